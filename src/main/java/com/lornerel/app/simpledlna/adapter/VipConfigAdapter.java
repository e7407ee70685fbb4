/*
 * Lists VIP goods as selectable price cards with the first card preselected; the inherited
 * setCheckedPosition moves the selection and redraws the old and new rows so convert reapplies the
 * selected state.
 */
package com.lornerel.app.simpledlna.adapter;

import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;
import com.lornerel.app.simpledlna.loginAndVip.model.VipGoodsModel;

public class VipConfigAdapter extends BaseCheckPositionAdapter<VipGoodsModel, BaseViewHolder> {

    public VipConfigAdapter() {
        super(R.layout.item_vip_config);
        checkedPosition = 0;
    }

    @Override
    protected void convert(BaseViewHolder helper, VipGoodsModel item) {
        helper.setVisible(R.id.tv_paper_work, !TextUtils.isEmpty(item.getPaperWork()));
        helper.setText(R.id.tv_paper_work, item.getPaperWork());
        helper.setText(R.id.title, item.getAccName());
        helper.setText(R.id.desc, item.getProductPrice());
        // An original price is shown with a ¥ prefix and struck through; without one the text is
        // cleared so a recycled row shows no stale price.
        if (!TextUtils.isEmpty(item.getProductOriginalPrice())) {
            helper.setText(R.id.desc_origin, "¥" + item.getProductOriginalPrice());
            TextView textView = helper.getView(R.id.desc_origin);
            textView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            helper.setText(R.id.desc_origin, "");
        }

        // Selection is found by looking up the item's index in the data; with checkedPosition 2,
        // only the third card's views are marked selected.
        boolean selected = this.checkedPosition == getItemPosition(item);
        helper.getView(R.id.item).setSelected(selected);
        helper.getView(R.id.title).setSelected(selected);
        helper.getView(R.id.unit).setSelected(selected);
        helper.getView(R.id.desc).setSelected(selected);
    }
}
