/*
 * A bottom sheet behavior whose user dragging can be switched off at run time through one flag,
 * while state changes made in code still go through the base behavior. The flag starts true, so
 * the sheet acts like a plain BottomSheetBehavior until setAllowUserDragging(false) is called.
 * Each hook returns false, which tells CoordinatorLayout the behavior did not take the event.
 */
package com.zendavio.smasbaseuserapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class UndraggableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean mAllowUserDragging = true;

    public UndraggableBottomSheetBehavior() {
    }

    /**
     * This two-argument form is the one CoordinatorLayout calls when the behavior is named in a
     * layout_behavior attribute.
     */
    public UndraggableBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The flag is read on every incoming event, so a change applies from the next event onward.
     */
    public void setAllowUserDragging(boolean allowUserDragging) {
        mAllowUserDragging = allowUserDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Interception, touches on the sheet itself and nested scrolls are all blocked, so while
        // disabled the sheet never starts a drag from a user gesture.
        if (!mAllowUserDragging) {
            return false;
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!mAllowUserDragging) {
            return false;
        }
        return super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        if (!mAllowUserDragging) {
            // Declining the nested scroll means no pre-scroll or fling callbacks follow for this
            // gesture, so a scrolling child inside the sheet cannot move it.
            return false;
        }
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
