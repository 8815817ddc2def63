// Stand-in for com.jaychang.srv (SimpleRecyclerView library): the adapter behind SimpleRecyclerView (not served by any registry; written from this app's callers).
package com.jaychang.srv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Lays out each cell by its layout resource; cells of one class share a view type. */
@SuppressWarnings({"rawtypes", "unchecked"})
final class SimpleAdapter extends RecyclerView.Adapter<SimpleViewHolder> {

    private final List<SimpleCell> cells = new ArrayList<>();
    /** One cell of each view type, whose class makes that type's holders. */
    private final List<SimpleCell> viewTypeCells = new ArrayList<>();

    SimpleCell getCell(int position) {
        return cells.get(position);
    }

    void addCells(int position, List<? extends SimpleCell<?, ?>> newCells) {
        cells.addAll(position, newCells);
        notifyItemRangeInserted(position, newCells.size());
    }

    void removeAllCells() {
        int count = cells.size();
        cells.clear();
        notifyItemRangeRemoved(0, count);
    }

    @Override
    public int getItemCount() {
        return cells.size();
    }

    @Override
    public int getItemViewType(int position) {
        SimpleCell cell = cells.get(position);
        for (int type = 0; type < viewTypeCells.size(); type++) {
            if (viewTypeCells.get(type).getClass() == cell.getClass()) {
                viewTypeCells.set(type, cell);
                return type;
            }
        }
        viewTypeCells.add(cell);
        return viewTypeCells.size() - 1;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SimpleCell cell = viewTypeCells.get(viewType);
        View cellView = LayoutInflater.from(parent.getContext()).inflate(cell.getLayoutRes(), parent, false);
        return cell.onCreateViewHolder(parent, cellView);
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        SimpleCell cell = cells.get(position);
        if (holder.cell != null && holder.cell != cell) {
            ((SimpleCell) holder.cell).onUnbindViewHolder(holder);
        }
        holder.cell = cell;
        cell.onBindViewHolder(holder, position, holder.itemView.getContext(), null);
    }

    @Override
    public void onViewRecycled(SimpleViewHolder holder) {
        if (holder.cell != null) {
            ((SimpleCell) holder.cell).onUnbindViewHolder(holder);
            holder.cell = null;
        }
    }
}
