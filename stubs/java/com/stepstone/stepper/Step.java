// Stand-in for com.stepstone.stepper (Android stepper library): Step (not served by any registry; written from this app's callers).
package com.stepstone.stepper;

/** One page of a StepperLayout (a Fragment made by the adapter). */
public interface Step {

    /** Null lets the stepper move on; an error keeps it on this step and is passed to onError. */
    VerificationError verifyStep();

    /** Called each time the step becomes the shown one, once its view exists. */
    void onSelected();

    void onError(VerificationError error);
}
