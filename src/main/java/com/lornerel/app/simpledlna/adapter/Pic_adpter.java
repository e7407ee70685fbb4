/*
 * Shows MediaModel entries as images only, in the item_pic_loaction_recycler_view layout, with
 * Glide loading each item's path into the iTem_img view; no name or date is bound.
 */
package com.lornerel.app.simpledlna.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;
import com.lornerel.app.simpledlna.entity.MediaModel;

import java.util.List;

public class Pic_adpter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {
    public Pic_adpter(List<MediaModel> videoModelList) {
        super(R.layout.item_pic_loaction_recycler_view, videoModelList);
    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        ImageView imageView=helper.getView(R.id.iTem_img);
        // The path is passed to Glide as is, so Glide decides how to read and decode it.
        Glide.with(getContext()).load(item.getPath()).into(imageView);
    }


}
