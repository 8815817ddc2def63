/*
 * A button that tints its start, top, end and bottom compound drawables with one color from a
 * custom styled attribute, once, while the view is built. Each present drawable is wrapped with
 * DrawableCompat and mutated, so the tint also works on older API levels and does not reach other
 * users of the same drawable resource. All four slots are then set back in relative order.
 */
package com.zendavio.smasbaseuserapp.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zendavio.smasbaseuserapp.R;

public class ButtonCompatTint extends AppCompatButton {

    public ButtonCompatTint(Context context) {
        this(context, null);
    }

    public ButtonCompatTint(Context context, AttributeSet attrs) {
        // Falls back to the button style as the default style attribute, as AppCompatButton does.
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public ButtonCompatTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ButtonCompatTint, defStyleAttr, 0);
        // Without the attribute the drawables are left as they are.
        if (a.hasValue(R.styleable.ButtonCompatTint_bt_drawableTint)) {
            final int color = a.getColor(R.styleable.ButtonCompatTint_bt_drawableTint, 0);
            final Drawable[] drawables = getCompoundDrawablesRelative();
            // getCompoundDrawablesRelative returns four slots in start, top, end, bottom order,
            // which the indexed set call below relies on; empty slots stay null.
            for (int i = 0; i < drawables.length; i++) {
                Drawable d = drawables[i];
                if(d != null) {
                    Drawable wrappedDrawable = DrawableCompat.wrap(d).mutate();
                    DrawableCompat.setTint(wrappedDrawable, color);
                    // Before API 23 the wrapper is a new drawable, so it is set back on the view.
                    drawables[i] = wrappedDrawable;
                }
            }
            setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
        }
        // The array is obtained before the check, so it is recycled on both paths.
        a.recycle();
    }
}
