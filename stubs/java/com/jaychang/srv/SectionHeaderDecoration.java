// Stand-in for com.jaychang.srv (SimpleRecyclerView library): draws SimpleSectionHeaderProvider's headers (not served by any registry; written from this app's callers).
package com.jaychang.srv;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jaychang.srv.decoration.SimpleSectionHeaderProvider;

/**
 * Reserves room above the first cell of each section and draws the provider's header view there;
 * with a sticky provider the header of the topmost section is also pinned to the top, pushed up
 * by the next section's header.
 */
@SuppressWarnings("unchecked")
final class SectionHeaderDecoration extends RecyclerView.ItemDecoration {

    private final SimpleAdapter adapter;
    private final SimpleSectionHeaderProvider<Object> provider;
    /** Header views by adapter position; cleared whenever the cells change. */
    private final SparseArray<View> headers = new SparseArray<>();

    SectionHeaderDecoration(SimpleAdapter adapter, SimpleSectionHeaderProvider<?> provider) {
        this.adapter = adapter;
        this.provider = (SimpleSectionHeaderProvider<Object>) provider;
    }

    void clearHeaders() {
        headers.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.setEmpty();
        int position = parent.getChildAdapterPosition(view);
        if (isSectionStart(position)) {
            outRect.top = header(parent, position).getMeasuredHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int firstIndex = -1;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
                continue;
            }
            if (firstIndex < 0) {
                firstIndex = i;
            }
            if (isSectionStart(position)) {
                View header = header(parent, position);
                draw(c, header, left, child.getTop() - header.getMeasuredHeight());
            }
        }
        if (firstIndex >= 0 && provider.isSticky()) {
            drawSticky(c, parent, firstIndex, left);
        }
    }

    private void drawSticky(Canvas c, RecyclerView parent, int firstIndex, int left) {
        View first = parent.getChildAt(firstIndex);
        int firstPosition = parent.getChildAdapterPosition(first);
        int sectionStart = firstPosition;
        while (!isSectionStart(sectionStart)) {
            sectionStart--;
        }
        View header = header(parent, sectionStart);
        int height = header.getMeasuredHeight();
        int top = parent.getPaddingTop();
        if (sectionStart == firstPosition && first.getTop() - height >= top) {
            return; // the header already shows in place
        }
        for (int i = firstIndex + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position < adapter.getItemCount() && isSectionStart(position)) {
                int nextHeaderTop = child.getTop() - header(parent, position).getMeasuredHeight();
                if (nextHeaderTop < top + height) {
                    top = nextHeaderTop - height;
                }
                break;
            }
        }
        draw(c, header, left, top);
    }

    private boolean isSectionStart(int position) {
        if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
            return false;
        }
        return position == 0 || !provider.isSameSection(adapter.getCell(position - 1).getItem(), adapter.getCell(position).getItem());
    }

    private View header(RecyclerView parent, int position) {
        View header = headers.get(position);
        if (header == null) {
            header = provider.getSectionHeaderView(adapter.getCell(position).getItem(), position);
            headers.put(position, header);
        }
        int width = parent.getWidth() > 0 ? parent.getWidth() : parent.getMeasuredWidth();
        width -= parent.getPaddingLeft() + parent.getPaddingRight();
        if (header.isLayoutRequested() || header.getWidth() != width) {
            int widthSpec = width > 0
                    ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        return header;
    }

    private static void draw(Canvas c, View header, int left, int top) {
        c.save();
        c.translate(left, top);
        header.draw(c);
        c.restore();
    }
}
