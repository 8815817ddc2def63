// Stand-in for com.stepstone.stepper (Android stepper library): RightNavigationButton (not served by any registry; written from this app's callers).
package com.stepstone.stepper.internal.widget;

import android.content.Context;
import android.widget.Button;

/** The next and complete buttons at the right end of StepperLayout's navigation bar. */
public class RightNavigationButton extends Button {

    public RightNavigationButton(Context context) {
        super(context, null, android.R.attr.borderlessButtonStyle);
    }
}
