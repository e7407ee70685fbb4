/*
 * Binds each MediaModel to an item_pic_recycler_view row: Glide loads a preview from the item's
 * path, and the row shows the name and the file's last-modified time.
 */
package com.lornerel.app.simpledlna.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;
import com.lornerel.app.simpledlna.entity.MediaModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PicAdpter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    public PicAdpter(List<MediaModel> videoModelList) {
        super(R.layout.item_pic_recycler_view, videoModelList);

    }
    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {
        final ImageView imageView=helper.getView(R.id.iTem_img);

        // Glide loads asynchronously, so the image may appear after the text fields are set.
        Glide.with(getContext()).load(item.getPath()).into(imageView);

        helper.setText(R.id.tv_file_name,item.getName());
        //文件修改时间
        final File file=new File(item.getPath());
        // A missing file yields 0, which is formatted as the epoch instant in the local time zone.
        Long lastTime=file.lastModified();
        Date date=new Date(lastTime);
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dates= dateFormat.format(date);
        helper.setText(R.id.tv_file_update_time,dates
        );

    }
}
