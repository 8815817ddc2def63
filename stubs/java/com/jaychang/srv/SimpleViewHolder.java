// Stand-in for com.jaychang.srv (SimpleRecyclerView library): SimpleViewHolder (not served by any registry; written from this app's callers).
package com.jaychang.srv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The view holder a SimpleCell creates for its row view. */
public class SimpleViewHolder extends RecyclerView.ViewHolder {

    /** The cell last bound to this holder, unbound again when the holder is recycled. */
    SimpleCell<?, ?> cell;

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
