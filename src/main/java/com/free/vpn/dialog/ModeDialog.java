/*
 * Lets the user pick a connection mode: it lists "AUTO" plus the modes ConnectManager gives for
 * the current country code, marks the saved one, and on a tap saves the choice, tells the Listener
 * and closes. Tapping the root view or the close button only closes. Every close through
 * notifyDismissed calls onDismiss before dismissing, so a selection yields onModeSelected and then
 * onDismiss.
 */
package com.free.vpn.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.free.allconnect.ConnectManager;
import com.free.base.AppManager;
import com.free.base.dialog.BaseDialog;
import com.free.vpn.adapter.ModeAdapter;
import com.free.vpn.bean.ModeBean;

import de.blinkt.openvpn.R;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class ModeDialog extends BaseDialog implements View.OnClickListener {
    private Listener listener;
    private RecyclerView recyclerView;
    private String serverGroup;
    private String currentMode;
    private List<ModeBean> modes = new ArrayList<>();
    private ModeAdapter modeAdapter;
    /**
     * Only ever true here, so every row tap selects; it is also passed to setShowSeparator, which
     * ignores it.
     */
    private boolean clickable = true;

    public interface Listener {
        void onModeSelected(String mode);

        void onDismiss();
    }

    public static ModeDialog show(Activity activity) {
        ModeDialog dialog = new ModeDialog(activity);
        dialog.show();
        return dialog;
    }

    public ModeDialog(Activity activity) {
        super(activity, R.style.dialog_untran);
        setCancelable(true);

        setContentView(com.free.vpn.secure.proxy.R.layout.dialog_set_mode_layout);
        setupViews();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void notifyDismissed() {
        if (this.listener != null) {
            this.listener.onDismiss();
        }
        this.dismiss();
    }

    private void selectMode(ModeBean mode) {
        ConnectManager.getInstance().saveConnectMode(mode.getMode());
        updateCurrentMode();
    }

    private void setupViews() {
        serverGroup = AppManager.getCountryCode();

        List<String> modeList = ConnectManager.getInstance().getAutoModeList(serverGroup);
        // With a null list, modes stays empty and the adapter gets no rows.
        if (modeList != null) {
            modes.clear();
            String currentMode = ConnectManager.getInstance().getConnectMode();
            ModeBean autoModeBean = new ModeBean();
            autoModeBean.setMode("AUTO");
            // AUTO comes first; for example, with modes [UDP, TCP] and TCP saved, the rows are
            // AUTO, UDP, TCP with only TCP current.
            autoModeBean.setCurrent(TextUtils.equals(autoModeBean.getMode(), currentMode));
            modes.add(autoModeBean);
            for (String mode : modeList) {
                ModeBean bean = new ModeBean();
                bean.setCurrent(TextUtils.equals(mode, currentMode));
                bean.setMode(mode);
                modes.add(bean);
            }
        }

        findViewById(R.id.dialog_root_view).setOnClickListener(this);
        findViewById(com.free.vpn.secure.proxy.R.id.btnClose).setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        modeAdapter = new ModeAdapter(modes);
        modeAdapter.setShowSeparator(clickable);
        modeAdapter.bindToRecyclerView(recyclerView);
        modeAdapter.setOnItemClickListener((adapter, view, position) -> {
            // position indexes the adapter's data, which is the modes list passed in.
            ModeBean modeBean = (ModeBean) adapter.getData().get(position);
            if (modeBean != null && clickable) {
                // Saves to ConnectManager and re-marks the rows before the listener is told.
                selectMode(modeBean);

                if (listener != null) {
                    listener.onModeSelected(modeBean.getMode());
                }
                notifyDismissed();
            }
        });
        // Recomputes the current flags from ConnectManager, setting again those set in the loop
        // above.
        updateCurrentMode();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_root_view || v.getId() == com.free.vpn.secure.proxy.R.id.btnClose) {
            notifyDismissed();
        }
    }

    public void updateCurrentMode() {
        // Reads the saved mode again each time rather than trusting the cached field, so rows
        // match ConnectManager after selectMode.
        currentMode = ConnectManager.getInstance().getConnectMode();
        Logger.d("currentMode = " + currentMode);
        if (modeAdapter != null) {
            modeAdapter.refreshCurrentMode(currentMode);
            modeAdapter.notifyDataSetChanged();
        }
    }
}
