// Stand-in for com.stepstone.stepper (Android stepper library): BlockingStep (not served by any registry; written from this app's callers).
package com.stepstone.stepper;

/**
 * A step that decides itself when a verified next, complete or back click really moves: the
 * stepper moves only when the step calls the callback it was given.
 */
public interface BlockingStep extends Step {

    void onNextClicked(StepperLayout.OnNextClickedCallback callback);

    void onCompleteClicked(StepperLayout.OnCompleteClickedCallback callback);

    void onBackClicked(StepperLayout.OnBackClickedCallback callback);
}
