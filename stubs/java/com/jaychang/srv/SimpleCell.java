// Stand-in for com.jaychang.srv (SimpleRecyclerView library): SimpleCell (not served by any registry; written from this app's callers).
package com.jaychang.srv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a SimpleRecyclerView: an item, the layout its row inflates, and how a holder of
 * that layout is made and bound to the item.
 */
public abstract class SimpleCell<T, VH extends SimpleViewHolder> {

    private final T item;

    public SimpleCell(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public abstract int getLayoutRes();

    /** cellView is the inflated getLayoutRes() layout. */
    public abstract VH onCreateViewHolder(ViewGroup parent, View cellView);

    /** payload is null for a full bind. */
    public abstract void onBindViewHolder(VH holder, int position, Context context, Object payload);

    /** Called when the holder bound to this cell is recycled. */
    public void onUnbindViewHolder(VH holder) {
    }
}
