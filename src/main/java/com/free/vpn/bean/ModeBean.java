/*
 * Holds one VPN connection mode choice: a mode key, enable and current flags, and an optional
 * title string. Equality and hashing depend on the mode key alone. The display text resource is
 * worked out from the key on each call rather than stored.
 */
package com.free.vpn.bean;

import android.text.TextUtils;

import de.blinkt.openvpn.R;

public class ModeBean {
    private String mode; // 关键 "OPEN", "UDP", "TCP"

    //标题
    private String modeTitle;

    private boolean enable;
    private boolean current;

    public ModeBean(){

    }

    public ModeBean(String mode){
        this.mode = mode;
    }
    //根据vpn类型，返回相应的文字资源
    private int getModeNameResIdByType(String type) {
        // Matching is exact and case-sensitive, so "udp", null or any unlisted key falls through
        // to connect_mode_auto; "IKEv2" is recognised here though the field comment lists only
        // three keys.
        int resId;
        if(TextUtils.equals(type, "OPEN")){
            resId = R.string.connect_mode_open;
        }else if(TextUtils.equals(type, "UDP")){
            resId = R.string.connect_mode_open_udp;
        }else if(TextUtils.equals(type, "TCP")){
            resId = R.string.connect_mode_open_tcp;
        }else if(TextUtils.equals(type, "IKEv2")){
            resId = R.string.connect_mode_ike_v2;
        }else {
            resId = R.string.connect_mode_auto;
        }
        return resId;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeBean)) return false;

        ModeBean modeBean = (ModeBean) o;

        // Only mode counts, so two beans with mode "TCP" but different enable, current or
        // modeTitle values are equal and hash alike, and list lookups find a bean by its mode.
        return mode != null ? mode.equals(modeBean.mode) : modeBean.mode == null;
    }

    @Override
    public int hashCode() {
        return mode != null ? mode.hashCode() : 0;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isCurrent() {
        return current;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Ignores the modeTitle field; the resource id always comes from the current mode key.
     */
    public int getModeTitleResId() {
        return getModeNameResIdByType(mode);
    }

    public String getModeTitle() {
        return modeTitle;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setModeTitle(String modeTitle) {
        this.modeTitle = modeTitle;
    }

}
