// Stand-in for com.stepstone.stepper (Android stepper library): VerificationError (not served by any registry; written from this app's callers).
package com.stepstone.stepper;

/** What a Step's verifyStep() returns when the step may not be left; its message may be null. */
public class VerificationError {

    private final String errorMessage;

    public VerificationError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
