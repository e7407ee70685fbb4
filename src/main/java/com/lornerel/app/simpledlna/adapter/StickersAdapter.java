package com.lornerel.app.simpledlna.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;

import java.util.List;

/**
 * Same binding as StickerAdapter, but the layout is passed as a raw numeric resource id.
 */
public class StickersAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    public StickersAdapter(List<Integer> datas) {
        super(2131427445, datas);

    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.item_icon, item);

    }
}
