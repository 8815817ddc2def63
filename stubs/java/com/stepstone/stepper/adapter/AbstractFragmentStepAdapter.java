// Stand-in for com.stepstone.stepper (Android stepper library): AbstractFragmentStepAdapter (not served by any registry; written from this app's callers).
package com.stepstone.stepper.adapter;

import android.content.Context;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.stepstone.stepper.Step;
import com.stepstone.stepper.viewmodel.StepViewModel;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes the steps of a StepperLayout: each step is a Fragment that implements Step. A step is
 * created on first show and then kept (hidden while another step shows), so its input survives
 * going back and forth.
 */
public abstract class AbstractFragmentStepAdapter {

    private static final String TAG_PREFIX = "com.stepstone.stepper:step:";

    private final FragmentManager fragmentManager;
    private final Context context;
    /**
     * Steps are kept in this array and shown by hide and show transactions, while the library's
     * adapter is a FragmentPagerAdapter whose findStep looks the fragment up in the fragment
     * manager. So here findStep gives null for any step this instance has not shown, even one that
     * a restored activity brought back.
     */
    private final SparseArray<Fragment> steps = new SparseArray<>();

    public AbstractFragmentStepAdapter(FragmentManager fm, Context context) {
        this.fragmentManager = fm;
        this.context = context;
    }

    /** Must return a Fragment that implements Step. */
    public abstract Step createStep(int position);

    public abstract int getCount();

    /** By default both the back and the next/complete button show. */
    public StepViewModel getViewModel(int position) {
        return new StepViewModel.Builder(context).create();
    }

    /** The step at this position, or null if it has not been shown yet. */
    public Step findStep(int position) {
        return (Step) steps.get(position);
    }

    public Context getContext() {
        return context;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    /**
     * Shows the step at this position in the container (creating it on first use) and hides this
     * adapter's other steps. onCommitted runs once the fragment transaction has run.
     */
    public Step showStep(int containerId, int position, Runnable onCommitted) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < steps.size(); i++) {
            if (steps.keyAt(i) != position) {
                transaction.hide(steps.valueAt(i));
            }
        }
        Fragment fragment = steps.get(position);
        if (fragment == null) {
            fragment = (Fragment) createStep(position);
            steps.put(position, fragment);
            transaction.add(containerId, fragment, TAG_PREFIX + position);
        } else {
            transaction.show(fragment);
        }
        transaction.runOnCommit(onCommitted);
        transaction.commitAllowingStateLoss();
        return (Step) fragment;
    }

    /**
     * Removes the step fragments left by an earlier adapter (also the ones a restored activity
     * brought back), before this adapter shows its first step.
     */
    public void removeStepsOf(AbstractFragmentStepAdapter previous) {
        Set<Fragment> stale = new LinkedHashSet<>();
        for (Fragment fragment : fragmentManager.getFragments()) {
            String tag = fragment.getTag();
            if (tag != null && tag.startsWith(TAG_PREFIX) && !isOwnStep(fragment)) {
                stale.add(fragment);
            }
        }
        if (previous != null && previous != this) {
            for (int i = 0; i < previous.steps.size(); i++) {
                stale.add(previous.steps.valueAt(i));
            }
            previous.steps.clear();
        }
        if (stale.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : stale) {
            transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    private boolean isOwnStep(Fragment fragment) {
        return steps.indexOfValue(fragment) >= 0;
    }
}
