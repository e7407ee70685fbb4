/*
 * Renders a menu of icons given as drawable resource ids, with a count badge that appears only on
 * the coupon tag row when the count is positive.
 */
package com.lornerel.app.simpledlna.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lornerel.app.simpledlna.R;

import java.util.List;

public class LoginMineAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {
    private int badgeCount = 0;

    public LoginMineAdapter(List<Integer> itemIcons) {
        super(R.layout.item_login_mine, itemIcons);

    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        helper.setImageResource(R.id.item_icon, item);
        TextView textView = helper.getView(R.id.item_right_badge);
        // Other rows hide the badge explicitly, since a recycled holder may still show one from a
        // coupon row.
        if (item == R.mipmap.ic_mine_coupon_tag) {
            if (badgeCount > 0) {
                textView.setVisibility(View.VISIBLE);
                // Counts above 99 are capped in text: 5 shows "5", 150 shows "99+".
                textView.setText(badgeCount > 99 ? "99+" : badgeCount + "");
            } else {
                textView.setVisibility(View.GONE);
            }
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Skips unchanged counts and otherwise redraws only the row holding the coupon tag id.
     */
    public void setBadgeCount(int badgeCount) {
        if (this.badgeCount == badgeCount) {
            return;
        }
        this.badgeCount = badgeCount;
        notifyItemChanged(getItemPosition(R.mipmap.ic_mine_coupon_tag));
    }
}
