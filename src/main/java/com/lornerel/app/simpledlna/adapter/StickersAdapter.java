/*
 * Each integer item is taken as a drawable resource id and set as the image of item_icon; the
 * adapter keeps no other state.
 */
package com.lornerel.app.simpledlna.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;

import java.util.List;

/**
 * Same binding as StickerAdapter, in the item_stickers layout.
 */
public class StickersAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public StickersAdapter(List<Integer> datas) {
        super(R.layout.item_stickers, datas);

    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.item_icon, item);

    }
}
