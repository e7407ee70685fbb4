/*
 * Shows stickers given as drawable resource ids, setting each id as the image of the item_icon
 * view in the item_expression_stickers_desc layout.
 */
package com.lornerel.app.simpledlna.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;

import java.util.List;

public class StickerAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public StickerAdapter(List<Integer> datas) {
        super(R.layout.item_expression_stickers_desc, datas);

    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.item_icon, item);

    }
}
