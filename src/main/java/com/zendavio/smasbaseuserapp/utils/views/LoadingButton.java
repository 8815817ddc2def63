/*
 * A compound view that inflates three styled buttons and a progress bar, keeps only one button
 * visible according to the type attribute, and sends text, click listener and enabled state to
 * that button. The type defaults to second when there are no attributes or no known value.
 * setLoading shows the progress bar and disables the button while loading, and
 * setDisableActiveButtonAndHideLoading clears loading but leaves the button disabled. The type is
 * only assigned in init, so getActiveButton returns the same button for the life of an instance.
 */
package com.zendavio.smasbaseuserapp.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.zendavio.smasbaseuserapp.R;

public class LoadingButton extends RelativeLayout {

    private View rootView;
    private AppCompatButton buttonHighlight;
    private AppCompatButton buttonSecond;
    private AppCompatButton buttonBorderless;
    private Type type;
    private ProgressBar progressBar;
    private boolean loading;
    /**
     * Compared with the integer read from the type attribute; any other value keeps the default
     * type.
     */
    private final static int TYPE_HIGHLIGHT = 0;
    private final static int TYPE_SECOND = 1;
    private final static int TYPE_BORDERLESS = 2;

    private enum Type {
        highlight, second, borderless
    }

    public LoadingButton(Context context) {
        super(context);
        init(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        type = Type.second;
        // With this view as root, inflate attaches the layout and returns this view, so rootView
        // is the LoadingButton itself.
        rootView = inflate(context, R.layout.view_loading_button, this);
        buttonHighlight = rootView.findViewById(R.id.loading_button_view_button);
        buttonSecond = rootView.findViewById(R.id.loading_button_view_button_second);
        buttonBorderless = rootView.findViewById(R.id.loading_button_view_button_borderless);
        progressBar = rootView.findViewById(R.id.loading_button_view_progressBar);
        // Raises the progress bar so it draws above the buttons; the value is in pixels.
        ViewCompat.setElevation(progressBar, 14);
        progressBar.setVisibility(GONE);

        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LoadingButton, 0, 0);

            try {
                // type
                switch  (a.getInt(R.styleable.LoadingButton_type, -1)) {
                    case TYPE_HIGHLIGHT: type = Type.highlight; break;
                    case TYPE_SECOND: type = Type.second; break;
                    case TYPE_BORDERLESS: type = Type.borderless; break;
                }

                // text
                String text = a.getString(R.styleable.LoadingButton_text);
                // Resolved after the type switch, so the text lands on the button that stays
                // visible.
                AppCompatButton button = getActiveButton();
                // A missing text attribute gives null, which TextView shows as empty text.
                button.setText(text);
            } finally {
                a.recycle();
            }
        }

        // Hides the two buttons not chosen; this also runs when attrs is null, leaving only the
        // second button.
        switch (type) {
            case highlight:
                buttonSecond.setVisibility(GONE);
                buttonBorderless.setVisibility(GONE);
                break;
            case second:
                buttonHighlight.setVisibility(GONE);
                buttonBorderless.setVisibility(GONE);
                break;
            case borderless:
                buttonHighlight.setVisibility(GONE);
                buttonSecond.setVisibility(GONE);
                break;
        }
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // The listener goes to the inner button, not to this layout, so taps on the layout outside
        // the button are not delivered.
        AppCompatButton button = getActiveButton();
        button.setOnClickListener(l);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if(loading) {
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(GONE);
        }
        AppCompatButton button = getActiveButton();
        // Disabling blocks repeat taps while loading; turning loading off enables the button
        // again, even if setEnabled(false) was called earlier.
        button.setEnabled(!loading);
    }

    public void setDisableActiveButtonAndHideLoading() {
        loading = false;
        progressBar.setVisibility(GONE);
        AppCompatButton button = getActiveButton();
        button.setEnabled(false);
    }

    private AppCompatButton getActiveButton() {
        switch (type) {
            case highlight: return buttonHighlight;
            case second: return buttonSecond;
            case borderless: return buttonBorderless;
        }
        // Reached only if type matches no case above.
        return buttonHighlight;
    }

    public void setTitle(String title) {
        AppCompatButton button = getActiveButton();
        button.setText(title);
    }

    public void setTitle(@StringRes int title) {
        AppCompatButton button = getActiveButton();
        button.setText(title);
    }

    @Override
    public void setEnabled(boolean enabled) {
        AppCompatButton button = getActiveButton();
        button.setEnabled(enabled);
    }
}
