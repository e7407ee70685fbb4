/*
 * Shows a palette of color ints as swatches, treating the last data entry as a footer that uses
 * the add-item layout instead of a swatch.
 */
package com.lornerel.app.simpledlna.adapter;

import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;

import java.util.List;

public class PaintAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
    private static final int VIEW_TYPE_FOOTER = 0x1;

    public PaintAdapter(List<Integer> mDatas) {
        super(R.layout.item_paint_item, mDatas);

    }

    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // Footer rows inflate item_paint_item_add; all other view types use the default layout.
        if (viewType == VIEW_TYPE_FOOTER) {
            return createBaseViewHolder(parent, R.layout.item_paint_item_add);
        }
        return super.onCreateDefViewHolder(parent, viewType);
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        int position = getItemPosition(item);
        // The footer gets no color; with 5 items, positions 0 to 3 are painted and position 4 is
        // the add button.
        if (position != getItemCount() - 1) {
            helper.setBackgroundColor(R.id.item_view, item);
        }

    }

    @Override
    protected int getDefItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        return super.getDefItemViewType(position);
    }
}
