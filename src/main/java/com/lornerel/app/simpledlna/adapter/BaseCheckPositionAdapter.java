/*
 * Base for single-choice lists: it holds the selected row index, which starts at 0 as an int
 * field, and moves it while redrawing the old and new rows.
 */
package com.lornerel.app.simpledlna.adapter;

import androidx.annotation.LayoutRes;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public abstract class BaseCheckPositionAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {
    protected int checkedPosition;
    public BaseCheckPositionAdapter(@LayoutRes int layoutResId) {
        super(layoutResId);
    }

    /**
     * 设置当前选定的位置
     * @param position
     */
    public boolean setCheckedPosition(int position){
        if(checkedPosition == position){
            return false;
        }
       // Indices past the last row are rejected; with 3 items, position 3 returns false and
       // nothing changes.
       if(position > getItemCount() - 1){
            return false;
        }
        int tempPosition = checkedPosition;
        checkedPosition = position;
        notifyItemChanged(tempPosition);
        notifyItemChanged(checkedPosition);
        return true;
    }
}
