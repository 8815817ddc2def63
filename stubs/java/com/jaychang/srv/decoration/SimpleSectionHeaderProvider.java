// Stand-in for com.jaychang.srv (SimpleRecyclerView library): SimpleSectionHeaderProvider (not served by any registry; written from this app's callers).
package com.jaychang.srv.decoration;

import android.view.View;

/**
 * Section headers of a SimpleRecyclerView: a header shows above the first cell of each section,
 * where a section ends at the first pair of neighbouring items that are not in the same section.
 */
public abstract class SimpleSectionHeaderProvider<T> {

    /** The header of the section that starts with this item at this adapter position. */
    public abstract View getSectionHeaderView(T item, int position);

    public abstract boolean isSameSection(T item, T nextItem);

    /** A sticky header stays pinned at the top while its section scrolls under it. */
    public boolean isSticky() {
        return false;
    }
}
