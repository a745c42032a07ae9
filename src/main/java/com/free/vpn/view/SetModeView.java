/*
 * Shows the connection mode stored in ConnectManager as a single text label. The label is read
 * when the view is built and again on each setSelectMode call.
 */
package com.free.vpn.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.free.allconnect.ConnectManager;

import de.blinkt.openvpn.R;

import com.orhanobut.logger.Logger;

/**
 * 配置Mode
 */
public class SetModeView extends FrameLayout {

    private TextView modeName;

    public SetModeView(@NonNull Context context) {
        super(context);
        setupViews(context);
    }

    public SetModeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public SetModeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    /**
     * Matching is exact and case-sensitive. Null, "AUTO" or any other unlisted value falls through
     * to the auto label.
     */
    private void updateModeText() {
        String currentConnectMode = ConnectManager.getInstance().getConnectMode();
        Logger.d("SwitchModeView currentConnectMode = " + currentConnectMode);
        if (TextUtils.equals(currentConnectMode, "IKEv2")) {
            modeName.setText(R.string.connect_mode_ike_v2);
        } else if (TextUtils.equals(currentConnectMode, "UDP")) {
            modeName.setText(R.string.connect_mode_open_udp);
        } else if (TextUtils.equals(currentConnectMode, "TCP")) {
            modeName.setText(R.string.connect_mode_open_tcp);
        } else  if (TextUtils.equals(currentConnectMode, "OPEN")){
            modeName.setText(R.string.connect_mode_open);
        } else {
            modeName.setText(R.string.connect_mode_auto);
        }
    }

    private void setupViews(Context context) {
        // The layout and the id come from com.free.vpn.secure.proxy.R, while the mode strings come
        // from the imported de.blinkt.openvpn R class.
        LayoutInflater.from(context).inflate(com.free.vpn.secure.proxy.R.layout.switch_mode_layout, this);
        modeName = findViewById(com.free.vpn.secure.proxy.R.id.tvModeName);
        updateModeText();
    }

    /**
     * The argument is only logged and the label comes from the stored mode, so the mode must be
     * saved in ConnectManager before this is called.
     */
    public void setSelectMode(String mode) {
        Logger.d("mode = " + mode);
        updateModeText();
    }
}
