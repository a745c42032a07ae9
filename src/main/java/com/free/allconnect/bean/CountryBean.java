/*
 * Groups the servers of one country into a top-level expandable list item whose children are
 * ServerBean entries. The delay, ping and load getters ask ServerSelector to pick a child server
 * and return that server's value. When no server is returned, they fall back to this object's own
 * fields. Equality and hashing depend only on countryName, and the flag image is loaded from a URL
 * built from the country code.
 */
package com.free.allconnect.bean;

import android.widget.ImageView;

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.free.allconnect.R;
import com.free.allconnect.server.ServerSelector;
import com.free.base.utils.FlagUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CountryBean extends AbstractExpandableItem<ServerBean> implements MultiItemEntity {
    private String country;
    private String countryName;
    /**
     * Fallback for both getPingTime and getDelayTime when ServerSelector returns null; it stays
     * 1000 until setPingTime changes it.
     */
    private long pingTime = 1000;
    private int load;
    private boolean premium;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || CountryBean.class != obj.getClass())
            return false;
        CountryBean that = (CountryBean) obj;
        String nameToCompare = that.countryName;
        if (countryName == null) {
            return nameToCompare == null;
        }
        return countryName.equals(nameToCompare);
    }

    public String getCountry() {
        return country;
    }

    public String getCountryName() {
        return countryName;
    }

    public long getDelayTime() {
        // There is no separate delay field, so with no selected server the stored pingTime is
        // returned.
        ServerBean serverBean = ServerSelector.lowestDelayServer(this);
        if (serverBean != null) {
            return serverBean.getDelayTime();
        }
        return pingTime;
    }

    @Override
    public int getItemType() {
        // 0 equals ServerBean.TYPE_COUNTRY, and level 0 places country rows above their level-1
        // ServerBean children.
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    public int getLoad() {
        ServerBean serverBean = ServerSelector.leastLoadedServer(this);
        if (serverBean != null) {
            return serverBean.getLoad();
        }
        return load;
    }

    public long getPingTime() {
        ServerBean serverBean = ServerSelector.lowestPingServer(this);
        if (serverBean != null) {
            return serverBean.getPingTime();
        }
        return pingTime;
    }

    @Override
    public int hashCode() {
        return countryName != null ? countryName.hashCode() : 0;
    }

    public void inflateCountryFlag(ImageView imageView) {
        try {
            // The placeholder shows while Picasso loads. If building the request throws, the
            // default flag is set directly instead.
            RequestCreator request = Picasso.get().load(FlagUtils.getFlagUrl(country));
            request.placeholder(R.drawable.default_flag);
            request.into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
            imageView.setImageResource(R.drawable.default_flag);
        }
    }

    public boolean isPremium() {
        return premium;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }


    public void setPremium(boolean premium) {
        this.premium = premium;
    }


}
