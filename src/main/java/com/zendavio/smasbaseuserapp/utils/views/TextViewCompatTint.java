/*
 * A text view that tints all four relative compound drawables with the color from its drawableTint
 * styled attribute, once, during construction. Each present drawable is wrapped and mutated, so
 * the tint works on older platforms without touching other views that share it. The four slots are
 * then set back in start, top, end, bottom order.
 */
package com.zendavio.smasbaseuserapp.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zendavio.smasbaseuserapp.R;

public class TextViewCompatTint extends AppCompatTextView {

    public TextViewCompatTint(Context context) {
        this(context, null);
    }

    public TextViewCompatTint(Context context, AttributeSet attrs) {
        // Falls back to the platform textViewStyle, the same default style AppCompatTextView uses.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewCompatTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCompatTint, defStyleAttr, 0);
        // Only drawables present once super has applied the layout attributes are tinted; ones set
        // later from code are not.
        if (a.hasValue(R.styleable.TextViewCompatTint_drawableTint)) {
            final int color = a.getColor(R.styleable.TextViewCompatTint_drawableTint, 0);
            final Drawable[] drawables = getCompoundDrawablesRelative();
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
        // Recycled whether or not the tint attribute was found.
        a.recycle();
    }
}
