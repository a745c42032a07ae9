/*
 * Binds ModeBean rows, showing each mode's title string padded to a fixed width, selected when
 * current, with a separator under every row but the last.
 */
package com.free.vpn.adapter;

import android.text.TextUtils;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.free.base.helper.util.Utils;
import com.free.vpn.bean.ModeBean;
import com.free.vpn.secure.proxy.R;

import java.util.List;

public class ModeAdapter extends BaseQuickAdapter<ModeBean, BaseViewHolder> {

    public ModeAdapter(List<ModeBean> mList) {
        super(R.layout.item_mode_layout, mList);
    }

    private String padTitle(String s) {
        // Left-justifies to at least 12 characters: a 4-letter title gets 8 trailing spaces, and
        // longer titles are kept whole.
        return String.format("%-12s", s);
    }

    @Override
    protected void convert(BaseViewHolder holder, ModeBean item) {
        TextView tvTitle = holder.getView(de.blinkt.openvpn.R.id.tvTitle);
        tvTitle.setText(padTitle(Utils.getApp().getString(item.getModeTitleResId())));
        // The selected state marks the current row; refreshCurrentMode sets the flag read here.
        tvTitle.setSelected(item.isCurrent());

        // With 3 rows, positions 0 and 1 show the separator and position 2 hides it.
        holder.setVisible(R.id.separate, holder.getAdapterPosition() != getItemCount() - 1 );
    }

    /**
     * Marks the row of the given mode as current (the others not) and rebinds every row.
     */
    public void refreshCurrentMode(String mode) {
        for (ModeBean bean : getData()) {
            bean.setCurrent(TextUtils.equals(bean.getMode(), mode));
        }
        notifyDataSetChanged();
    }

    /**
     * Ignores its argument and rebinds every row.
     */
    public void setShowSeparator(boolean showSeparator) {
        notifyDataSetChanged();
    }
}
