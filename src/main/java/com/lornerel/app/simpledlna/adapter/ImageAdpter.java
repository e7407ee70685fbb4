/*
 * Shows LocalMedia picks as images: each row resolves a file path with FileUtils.getPath and lets
 * Glide load it into the image view.
 */
package com.lornerel.app.simpledlna.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.luck.picture.lib.entity.LocalMedia;
import com.moor.imkf.R;
import com.lornerel.app.simpledlna.util.FileUtils;

public class ImageAdpter extends BaseQuickAdapter<LocalMedia, BaseViewHolder> {


    @Override
    protected void convert(BaseViewHolder helper, LocalMedia item) {
        ImageView imageView = helper.getView(R.id.image);
        String path = FileUtils.getPath(item);

        Glide.with(getContext()).load(path).into(imageView);


    }

    /**
     * Starts without a data list, so items must be supplied later through the adapter's data
     * methods.
     */
    protected ImageAdpter() {
        super(R.layout.item_image);
    }
}
