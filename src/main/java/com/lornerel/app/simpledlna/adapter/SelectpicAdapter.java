/*
 * Shows MediaModel entries as thumbnails in the pic_sticker layout, where Glide loads the item's
 * path into item_select_image; the adapter binds nothing else and keeps no selection state.
 */
package com.lornerel.app.simpledlna.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;
import com.lornerel.app.simpledlna.entity.MediaModel;

import java.util.List;

public class SelectpicAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    public SelectpicAdapter(List<MediaModel> datas) {
        super(R.layout.pic_sticker, datas);

    }

    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {

        ImageView imageView=helper.getView(R.id.item_select_image);

        Glide.with(getContext()).load(item.getPath()).into(imageView);

    }
}
