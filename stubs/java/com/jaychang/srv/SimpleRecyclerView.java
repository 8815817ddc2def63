// Stand-in for com.jaychang.srv (SimpleRecyclerView library): SimpleRecyclerView (not served by any registry; written from this app's callers).
package com.jaychang.srv;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.srv.decoration.SimpleSectionHeaderProvider;

import java.util.List;

/**
 * A RecyclerView (vertical list unless the layout sets a layout manager) that holds SimpleCells,
 * can ask for more cells near its end, and can draw section headers.
 */
public class SimpleRecyclerView extends RecyclerView {

    private final SimpleAdapter cellAdapter = new SimpleAdapter();
    private OnLoadMoreListener onLoadMoreListener;
    private int autoLoadMoreThreshold;
    private SectionHeaderDecoration sectionHeaderDecoration;

    public SimpleRecyclerView(Context context) {
        this(context, null);
    }

    public SimpleRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getLayoutManager() == null) {
            setLayoutManager(new LinearLayoutManager(context));
        }
        setAdapter(cellAdapter);
        cellAdapter.registerAdapterDataObserver(new AdapterDataObserver() {
            @Override
            public void onChanged() {
                clearSectionHeaders();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                clearSectionHeaders();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                clearSectionHeaders();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                clearSectionHeaders();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                clearSectionHeaders();
            }
        });
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                loadMoreIfNearEnd();
            }
        });
    }

    public void addCells(List<? extends SimpleCell<?, ?>> cells) {
        cellAdapter.addCells(cellAdapter.getItemCount(), cells);
    }

    public void addCells(int position, List<? extends SimpleCell<?, ?>> cells) {
        cellAdapter.addCells(position, cells);
    }

    public void removeAllCells() {
        cellAdapter.removeAllCells();
    }

    /**
     * The flag says whether an empty-state view should show once the list is empty; this
     * stand-in has no empty-state view, so both forms only remove the cells.
     */
    public void removeAllCells(boolean showEmptyStateView) {
        cellAdapter.removeAllCells();
    }

    public int getItemCount() {
        return cellAdapter.getItemCount();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /** How many cells before the last one the list may end its view and still ask for more. */
    public int getAutoLoadMoreThreshold() {
        return autoLoadMoreThreshold;
    }

    public void setAutoLoadMoreThreshold(int autoLoadMoreThreshold) {
        this.autoLoadMoreThreshold = autoLoadMoreThreshold;
    }

    public <T> void setSectionHeader(SimpleSectionHeaderProvider<T> provider) {
        if (sectionHeaderDecoration != null) {
            removeItemDecoration(sectionHeaderDecoration);
        }
        sectionHeaderDecoration = new SectionHeaderDecoration(cellAdapter, provider);
        addItemDecoration(sectionHeaderDecoration);
    }

    private void clearSectionHeaders() {
        if (sectionHeaderDecoration != null) {
            sectionHeaderDecoration.clearHeaders();
        }
    }

    /** Runs on every scroll and after every layout pass (RecyclerView reports both as scrolls). */
    private void loadMoreIfNearEnd() {
        if (onLoadMoreListener == null || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        if (lastVisible != NO_POSITION && lastVisible >= getItemCount() - 1 - autoLoadMoreThreshold
                && onLoadMoreListener.shouldLoadMore()) {
            onLoadMoreListener.onLoadMore();
        }
    }
}
