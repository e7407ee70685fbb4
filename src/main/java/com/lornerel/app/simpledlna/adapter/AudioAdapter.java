/*
 * Binds each MediaModel to a row of the item_pic_recycler_view layout, showing a fixed icon rather
 * than a preview, the item's name, and the last-modified time of the file at its path.
 */
package com.lornerel.app.simpledlna.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;
import com.lornerel.app.simpledlna.entity.MediaModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AudioAdapter extends BaseQuickAdapter<MediaModel, BaseViewHolder> {

    public AudioAdapter(List<MediaModel> mediaModels) {
        super(R.layout.item_pic_recycler_view, mediaModels);

    }
    @Override
    protected void convert(BaseViewHolder helper, MediaModel item) {

        //文件图片
        helper.setImageResource(R.id.iTem_img,R.mipmap.vedio);

        //文件名称
        helper.setText(R.id.tv_file_name,item.getName());

        //文件修改时间
        final File file=new File(item.getPath());
        // File.lastModified returns 0 when the file is missing or unreadable, so such a row shows
        // the epoch instant in the device time zone.
        Long lastTime=file.lastModified();
        Date date=new Date(lastTime);
        SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       String dates= dateFormat.format(date);
        helper.setText(R.id.tv_file_update_time,dates
        );

    }
}
