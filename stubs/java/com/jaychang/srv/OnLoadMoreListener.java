// Stand-in for com.jaychang.srv (SimpleRecyclerView library): OnLoadMoreListener (not served by any registry; written from this app's callers).
package com.jaychang.srv;

/** Asked by SimpleRecyclerView when the list is scrolled near its end. */
public interface OnLoadMoreListener {

    boolean shouldLoadMore();

    void onLoadMore();
}
