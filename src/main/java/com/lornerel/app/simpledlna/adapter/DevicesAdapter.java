/*
 * Lists discovered DeviceInfo entries by name and marks the one whose adapter position equals the
 * stored checked index with a selected image.
 */
package com.lornerel.app.simpledlna.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;
import com.lornerel.lib.screening.bean.DeviceInfo;

import java.util.List;

public class DevicesAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {
    /**
     * -1 matches no row, so nothing is marked until a position is set.
     */
    private int checkedPosition = -1;

    public DevicesAdapter(List<DeviceInfo> deviceList) {
        super(R.layout.item_device, deviceList);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceInfo item) {
        helper.setText(R.id.device_name, item.getName());
        if(helper.getAbsoluteAdapterPosition() == checkedPosition){
            helper.setImageResource(R.id.device_select_image, R.mipmap.select);
        }else {

            helper.setImageResource(R.id.device_select_image, R.mipmap.no_select);
        }
    }

    /**
     * Only stores the index; rows show the new mark once they are rebound, so the caller must
     * trigger a refresh.
     */
    public void setCheckedPosition(int checkedPosition) {
        this.checkedPosition = checkedPosition;
    }
}
