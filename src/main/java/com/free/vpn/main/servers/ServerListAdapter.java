/*
 * Shows a two-level server list in which type 0 rows are countries that group their servers and
 * type 1 rows are single servers. Tapping a country row expands or collapses its servers, while
 * tapping a row's radio button passes that country or server to the registered
 * OnServerClickListener. Each bind reads the selected server from ConnectManager, using the VIP
 * selection when the adapter was built as premium, to decide which radio button shows as selected.
 * Ping time and load are coloured by fixed thresholds, and a country row also gets a signal icon
 * from its ping time.
 */
package com.free.vpn.main.servers;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.bean.CountryBean;
import com.free.allconnect.bean.ServerBean;
import com.free.base.helper.util.Utils;
import com.free.vpn.secure.proxy.R;

import java.util.List;

public class ServerListAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * Set once in the constructor; it decides which current server convert compares rows against.
     */
    private boolean premium;
    /**
     * Null until setClickListener is called; radio button taps do nothing while it is null.
     */
    private OnServerClickListener clickListener;

    public ServerListAdapter(List<MultiItemEntity> data, boolean premiumServer) {
        super(data);

        premium = premiumServer;

        // The numbers 0 and 1 are the same values convert switches on, so items must report type 0
        // for countries and 1 for servers.
        addItemType(0, com.free.vpn.secure.proxy.R.layout.server_item);
        addItemType(1, R.layout.server_sub_item);
    }

    /**
     * Bounds are inclusive: 200 ms gets the best colour, 201 to 400 ms the good colour, anything
     * above that the bad one; for example 350 ms gives the good colour.
     */
    private int getPingColor(long pingTime) {
        if (pingTime <= 200) {
            return Utils.getApp().getResources().getColor(com.free.vpn.secure.proxy.R.color.color_best);
        } else if (pingTime <= 400) {
            return Utils.getApp().getResources().getColor(com.free.vpn.secure.proxy.R.color.color_good);
        }
        return Utils.getApp().getResources().getColor(com.free.vpn.secure.proxy.R.color.color_bad);
    }

    /**
     * Same three-way split for load with inclusive bounds 30 and 60: a load of 30 is best, 45 is
     * good and 61 is bad.
     */
    private int getLoadColor(int load) {
        if (load <= 30) {
            return Utils.getApp().getResources().getColor(com.free.vpn.secure.proxy.R.color.color_best);
        } else if (load <= 60) {
            return Utils.getApp().getResources().getColor(com.free.vpn.secure.proxy.R.color.color_good);
        }
        return Utils.getApp().getResources().getColor(com.free.vpn.secure.proxy.R.color.color_bad);
    }

    /**
     * Uses different thresholds from getPingColor, so the two can disagree: 180 ms gets the best
     * colour but ic_signal_3, and 320 ms falls in the 301 to 450 range and gets ic_signal_2.
     */
    private int getSignalIcon(long pingTime) {
        if (pingTime <= 150) {
            return com.free.vpn.secure.proxy.R.drawable.ic_signal_4;
        } else if (pingTime <= 300) {
            return com.free.vpn.secure.proxy.R.drawable.ic_signal_3;
        } else if (pingTime <= 450) {
            return R.drawable.ic_signal_2;
        }
        return com.free.vpn.secure.proxy.R.drawable.ic_signal_1;
    }

    @Override
    protected void convert(final BaseViewHolder holder, MultiItemEntity item) {
        // The value can be null, in which case no radio button in the list is selected.
        ServerBean current = ConnectManager.getInstance().getCurrentServer();
        if (premium) {
            current = ConnectManager.getInstance().getVipCurrentServer();
        }

        switch (holder.getItemViewType()) {
            case 0:
                // The cast relies on type 0 items being CountryBean instances.
                final CountryBean bean = (CountryBean) item;

                // The title is built from the country name and the number of servers grouped under
                // it.
                holder.setText(com.free.vpn.secure.proxy.R.id.item_country_name, Utils.getApp().getString(de.blinkt.openvpn.R.string.country_item_title,
                        bean.getCountryName(), bean.getSubItems().size()));
                holder.setText(com.free.vpn.secure.proxy.R.id.item_server_load, Utils.getApp().getString(de.blinkt.openvpn.R.string.server_usage_format, bean.getLoad()));
                holder.setTextColor(com.free.vpn.secure.proxy.R.id.item_server_load, getLoadColor(bean.getLoad()));
                long pingTime = bean.getPingTime();
                holder.setText(com.free.vpn.secure.proxy.R.id.item_ping_time, Utils.getApp().getString(com.free.vpn.secure.proxy.R.string.server_delay_time, pingTime));
                holder.setTextColor(com.free.vpn.secure.proxy.R.id.item_ping_time, getPingColor(pingTime));

                bean.inflateCountryFlag((ImageView) holder.getView(com.free.vpn.secure.proxy.R.id.item_regionFlag));
                ((ImageView) holder.getView(com.free.vpn.secure.proxy.R.id.ivSignal)).setImageResource(getSignalIcon(pingTime));

                TextView title = (TextView) holder.getView(com.free.vpn.secure.proxy.R.id.item_country_name);

                Drawable drawable;
                // The arrow is picked again on every bind, so a recycled view always shows the
                // current expansion state.
                if (bean.isExpanded()) {
                    drawable = ContextCompat.getDrawable(Utils.getApp(), com.free.vpn.secure.proxy.R.drawable.arrow_up);
                } else {
                    drawable = ContextCompat.getDrawable(Utils.getApp(), com.free.vpn.secure.proxy.R.drawable.arrow_down);
                }

                // setCompoundDrawables only draws a drawable that has bounds, so they are set to
                // its minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                title.setCompoundDrawables(null, null, drawable, null);

                View radioButtonCountry = holder.getView(com.free.vpn.secure.proxy.R.id.item_radio_button);
                // A country is marked only if its premium flag and country name both match the
                // current server, so free and premium groups for the same country are not both
                // selected.
                if (current != null && current.isPremium() == bean.isPremium() && TextUtils.equals(current.getCountryName(), bean.getCountryName())) {
                    radioButtonCountry.setSelected(true);
                } else {
                    radioButtonCountry.setSelected(false);
                }

                // The position is read at click time because it may have shifted since binding; a
                // negative position, meaning the holder is no longer bound, is skipped.
                holder.itemView.setOnClickListener(view -> {
                    try {
                        int pos = holder.getAdapterPosition();
                        if (pos >= 0 && bean.isExpanded()) {
                            collapse(pos);
                        } else if (pos >= 0) {
                            expand(pos);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                // The radio button has its own listener, so tapping it reports the country rather
                // than toggling the row.
                holder.getView(com.free.vpn.secure.proxy.R.id.item_radio_button).setOnClickListener(view -> {
                    if (clickListener != null) {
                        clickListener.onCountryClick(bean);
                    }
                });
                break;
            case 1:
                final ServerBean serverBean = (ServerBean) item;
                holder.setText(com.free.vpn.secure.proxy.R.id.item_country_name, serverBean.getAliaName());
                holder.setText(com.free.vpn.secure.proxy.R.id.item_server_load, Utils.getApp().getString(de.blinkt.openvpn.R.string.server_usage_format, serverBean.getLoad()));
                holder.setTextColor(com.free.vpn.secure.proxy.R.id.item_server_load, getLoadColor(serverBean.getLoad()));
                holder.setText(com.free.vpn.secure.proxy.R.id.item_ping_time, Utils.getApp().getString(com.free.vpn.secure.proxy.R.string.server_delay_time, serverBean.getPingTime()));
                holder.setTextColor(com.free.vpn.secure.proxy.R.id.item_ping_time, getPingColor(serverBean.getPingTime()));
                serverBean.inflateCountryFlag((ImageView) holder.getView(com.free.vpn.secure.proxy.R.id.item_regionFlag));
                View radioButton = holder.getView(com.free.vpn.secure.proxy.R.id.item_radio_button);
                // Server rows are matched on host alone, unlike country rows, which also compare
                // the premium flag.
                if (current != null && TextUtils.equals(current.getHost(), serverBean.getHost())) {
                    radioButton.setSelected(true);
                } else {
                    radioButton.setSelected(false);
                }
                holder.getView(com.free.vpn.secure.proxy.R.id.item_radio_button).setOnClickListener(view -> {
                    if (clickListener != null) {
                        clickListener.onServerClick(serverBean);
                    }
                });
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off the radio button callbacks.
     */
    public void setClickListener(OnServerClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Radio button taps are reported through these two callbacks, one for a single server and one
     * for a whole country group.
     */
    public interface OnServerClickListener {
        void onServerClick(ServerBean serverBean);

        void onCountryClick(CountryBean countryBean);
    }
}
