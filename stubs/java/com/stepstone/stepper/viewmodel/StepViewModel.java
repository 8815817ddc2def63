// Stand-in for com.stepstone.stepper (Android stepper library): StepViewModel (not served by any registry; written from this app's callers).
package com.stepstone.stepper.viewmodel;

import android.content.Context;

/** How the navigation bar looks on one step: which of its buttons show. */
public class StepViewModel {

    private final boolean endButtonVisible;
    private final boolean backButtonVisible;

    private StepViewModel(boolean endButtonVisible, boolean backButtonVisible) {
        this.endButtonVisible = endButtonVisible;
        this.backButtonVisible = backButtonVisible;
    }

    /** The next button, or the complete button on the last step. */
    public boolean isEndButtonVisible() {
        return endButtonVisible;
    }

    public boolean isBackButtonVisible() {
        return backButtonVisible;
    }

    public static class Builder {

        private boolean endButtonVisible = true;
        private boolean backButtonVisible = true;

        /**
         * The context is ignored and only the two visibility flags can be set, whereas the
         * library's builder also sets a title and button labels.
         */
        public Builder(Context context) {
        }

        public Builder setEndButtonVisible(boolean endButtonVisible) {
            this.endButtonVisible = endButtonVisible;
            return this;
        }

        public Builder setBackButtonVisible(boolean backButtonVisible) {
            this.backButtonVisible = backButtonVisible;
            return this;
        }

        public StepViewModel create() {
            return new StepViewModel(endButtonVisible, backButtonVisible);
        }
    }
}
