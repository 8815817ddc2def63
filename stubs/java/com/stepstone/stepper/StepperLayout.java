// Stand-in for com.stepstone.stepper (Android stepper library): StepperLayout (not served by any registry; written from this app's callers).
package com.stepstone.stepper;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.internal.widget.RightNavigationButton;
import com.stepstone.stepper.viewmodel.StepViewModel;

/**
 * A content area that shows the adapter's steps one at a time, above a navigation bar with back,
 * next and complete buttons (ids R.id.ms_stepPrevButton, ms_stepNextButton, ms_stepCompleteButton).
 * Next and complete first verify the shown step; a BlockingStep then decides through a callback
 * when the move happens.
 */
public class StepperLayout extends LinearLayout {

    public interface StepperListener {

        void onCompleted(View completeButton);

        void onError(VerificationError verificationError);

        void onStepSelected(int newStepPosition);

        /** Back was asked for on the first step. */
        void onReturn();
    }

    public abstract class AbstractOnButtonClickedCallback {

        public StepperLayout getStepperLayout() {
            return StepperLayout.this;
        }
    }

    public class OnNextClickedCallback extends AbstractOnButtonClickedCallback {

        public void goToNextStep() {
            if (adapter != null && currentStepPosition < adapter.getCount() - 1) {
                selectStep(currentStepPosition + 1);
            }
        }
    }

    public class OnCompleteClickedCallback extends AbstractOnButtonClickedCallback {

        public void complete() {
            listener.onCompleted(completeButton);
        }
    }

    public class OnBackClickedCallback extends AbstractOnButtonClickedCallback {

        public void goToPrevStep() {
            if (currentStepPosition > 0) {
                selectStep(currentStepPosition - 1);
            } else {
                listener.onReturn();
            }
        }
    }

    private static final StepperListener NO_LISTENER = new StepperListener() {
        @Override public void onCompleted(View completeButton) { }
        @Override public void onError(VerificationError verificationError) { }
        @Override public void onStepSelected(int newStepPosition) { }
        @Override public void onReturn() { }
    };

    private final Button prevButton;
    private final RightNavigationButton nextButton;
    private final RightNavigationButton completeButton;
    private final View progressView;
    private final TextView progressMessage;

    private AbstractFragmentStepAdapter adapter;
    private StepperListener listener = NO_LISTENER;
    private int currentStepPosition;
    private boolean backButtonEnabled = true;
    private boolean inProgress;
    private FragmentManager watchedFragmentManager;
    /** The step just shown whose onSelected waits for its view. */
    private Step pendingSelection;

    private final FragmentManager.FragmentLifecycleCallbacks viewCreatedCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                    if (f == pendingSelection) {
                        notifySelected();
                    }
                }
            };

    public StepperLayout(Context context) {
        this(context, null);
    }

    public StepperLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * This stub builds the whole layout in code and draws no step indicator such as tabs, dots or
     * a progress bar, and the AttributeSet only reaches super. The library inflates its own layout
     * and reads ms_ attributes such as the stepper type and button colours.
     */
    public StepperLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        FrameLayout contentArea = new FrameLayout(context);
        FrameLayout content = new FrameLayout(context);
        content.setId(R.id.ms_stepContent);
        contentArea.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout progress = new LinearLayout(context);
        progress.setOrientation(VERTICAL);
        progress.setGravity(Gravity.CENTER);
        progress.setClickable(true);
        progress.setVisibility(GONE);
        progress.addView(new ProgressBar(context));
        progressMessage = new TextView(context);
        progressMessage.setGravity(Gravity.CENTER);
        progress.addView(progressMessage);
        contentArea.addView(progress, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressView = progress;
        addView(contentArea, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout navigation = new LinearLayout(context);
        navigation.setOrientation(HORIZONTAL);
        navigation.setGravity(Gravity.CENTER_VERTICAL);
        prevButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        prevButton.setId(R.id.ms_stepPrevButton);
        prevButton.setText(R.string.ms_back);
        prevButton.setOnClickListener(v -> onBackClicked());
        navigation.addView(prevButton);
        navigation.addView(new Space(context), new LayoutParams(0, 0, 1f));
        nextButton = new RightNavigationButton(context);
        nextButton.setId(R.id.ms_stepNextButton);
        nextButton.setOnClickListener(v -> proceed());
        navigation.addView(nextButton);
        completeButton = new RightNavigationButton(context);
        completeButton.setId(R.id.ms_stepCompleteButton);
        completeButton.setText(R.string.ms_complete);
        completeButton.setOnClickListener(v -> proceed());
        navigation.addView(completeButton);
        addView(navigation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(AbstractFragmentStepAdapter adapter) {
        setAdapter(adapter, 0);
    }

    /** Replaces the steps of any earlier adapter and shows the step at currentStepPosition. */
    public void setAdapter(AbstractFragmentStepAdapter adapter, int currentStepPosition) {
        adapter.removeStepsOf(this.adapter);
        this.adapter = adapter;
        FragmentManager fm = adapter.getFragmentManager();
        if (fm != watchedFragmentManager) {
            if (watchedFragmentManager != null) {
                watchedFragmentManager.unregisterFragmentLifecycleCallbacks(viewCreatedCallbacks);
            }
            fm.registerFragmentLifecycleCallbacks(viewCreatedCallbacks, false);
            watchedFragmentManager = fm;
        }
        selectStep(currentStepPosition);
    }

    public AbstractFragmentStepAdapter getAdapter() {
        return adapter;
    }

    public void setListener(StepperListener listener) {
        this.listener = listener != null ? listener : NO_LISTENER;
    }

    public int getCurrentStepPosition() {
        return currentStepPosition;
    }

    /** Same as a click on the shown next or complete button; ignored while in progress. */
    public void proceed() {
        if (inProgress || adapter == null) {
            return;
        }
        Step step = adapter.findStep(currentStepPosition);
        if (step == null) {
            return;
        }
        VerificationError error = step.verifyStep();
        if (error != null) {
            step.onError(error);
            listener.onError(error);
            return;
        }
        boolean last = currentStepPosition == adapter.getCount() - 1;
        if (last) {
            OnCompleteClickedCallback callback = new OnCompleteClickedCallback();
            if (step instanceof BlockingStep) {
                ((BlockingStep) step).onCompleteClicked(callback);
            } else {
                callback.complete();
            }
        } else {
            OnNextClickedCallback callback = new OnNextClickedCallback();
            if (step instanceof BlockingStep) {
                ((BlockingStep) step).onNextClicked(callback);
            } else {
                callback.goToNextStep();
            }
        }
    }

    /** Back, as the back button does: one step back, or onReturn on the first step. */
    public void onBackClicked() {
        OnBackClickedCallback callback = new OnBackClickedCallback();
        Step step = adapter != null ? adapter.findStep(currentStepPosition) : null;
        if (step instanceof BlockingStep) {
            ((BlockingStep) step).onBackClicked(callback);
        } else {
            callback.goToPrevStep();
        }
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButtonEnabled = enabled;
        prevButton.setEnabled(enabled && !inProgress);
    }

    /** Disables the navigation buttons and shows a progress view with the message over the step. */
    public void showProgress(String progressMessage) {
        inProgress = true;
        this.progressMessage.setText(progressMessage);
        progressView.setVisibility(VISIBLE);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        completeButton.setEnabled(false);
    }

    public void hideProgress() {
        inProgress = false;
        progressView.setVisibility(GONE);
        prevButton.setEnabled(backButtonEnabled);
        nextButton.setEnabled(true);
        completeButton.setEnabled(true);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    private void selectStep(int position) {
        currentStepPosition = position;
        updateNavigation(position);
        // Each step is shown by a fragment transaction into the ms_stepContent frame. onSelected
        // and onStepSelected wait until the step's view exists, coming from either the commit
        // callback or the lifecycle callback registered in setAdapter. The library instead pages
        // its steps in a ViewPager.
        pendingSelection = adapter.showStep(R.id.ms_stepContent, position, () -> {
            if (pendingSelection != null && ((Fragment) pendingSelection).getView() != null) {
                notifySelected();
            }
        });
    }

    private void notifySelected() {
        Step step = pendingSelection;
        pendingSelection = null;
        step.onSelected();
        listener.onStepSelected(currentStepPosition);
    }

    private void updateNavigation(int position) {
        StepViewModel viewModel = adapter.getViewModel(position);
        boolean last = position == adapter.getCount() - 1;
        prevButton.setVisibility(position > 0 && viewModel.isBackButtonVisible() ? VISIBLE : INVISIBLE);
        // The next label is always ms_next, and the back and complete labels are fixed in the
        // constructor, whereas in the library a step's StepViewModel can set the end and back
        // button labels.
        nextButton.setText(R.string.ms_next);
        nextButton.setVisibility(!last && viewModel.isEndButtonVisible() ? VISIBLE : GONE);
        completeButton.setVisibility(last && viewModel.isEndButtonVisible() ? VISIBLE : GONE);
    }
}
