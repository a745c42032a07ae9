/*
 * Shows the connection modes offered for the device's country in a grid and lets the user pick
 * one. The list starts with an AUTO entry, followed by the modes ConnectManager returns for the
 * country code. A pick is saved through ConnectManager and then read back to mark the current
 * item. Clicks are gated by the enabled flag, which setConnectStatus sets from the connection
 * state. In the CONNECTED state a click goes to the listener's onConnectedClick instead.
 * refreshModes rebuilds the list only when the country code differs from the one last used.
 */
package com.free.vpn.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.service.AllStateService;
import com.free.base.AppManager;
import com.free.vpn.adapter.ModeAdapter;
import com.free.vpn.bean.ModeBean;
import com.free.vpn.secure.proxy.R;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConnectModeAutoView extends FrameLayout {

  /**
   * Read once when the view is built; after that, only setConnectStatus changes it.
   */
  private AllStateService.ConnectState connectState = ConnectManager.getInstance().getConnectState();
  private RecyclerView recyclerView;
  private ModeAdapter modeAdapter;
  /**
   * Field initializers run after super() returns and before setupViews, so modes and enabled are
   * ready when setupViews uses them.
   */
  private List<ModeBean> modes = new ArrayList<>();
  private Context context;
  private String currentMode;
  private boolean enabled = true;
  @Nullable private OnModeChangeListener modeListener;
  private String region;

  public ConnectModeAutoView(@NonNull Context context) {
    super(context);
    setupViews(context);
  }

  public ConnectModeAutoView(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    setupViews(context);
  }

  public ConnectModeAutoView(@NonNull Context context, @Nullable AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setupViews(context);
  }


  /**
   * Saving first and then refreshing means the highlight shows the value ConnectManager now
   * returns.
   */
  private void setCurrentMode(@NonNull ModeBean bean) {
    ConnectManager.getInstance().saveConnectMode(bean.getMode());
    refreshModes();
  }

  private void setupViews(Context context) {
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.connect_mode_auto_view, this);

    // Storing region here makes the refreshModes call at the end of setup find it unchanged, so
    // that call only syncs the highlighted mode.
    region = AppManager.getCountryCode();
    List<String> autoList = ConnectManager.getInstance().getAutoModeList(region);
    // A null list leaves modes empty. For example, a list of UDP and TCP gives AUTO, UDP, TCP and
    // a grid span of 3, so all items sit in one row.
    if (autoList != null) {
      modes.clear();

      ModeBean autoModeBean = new ModeBean();
      autoModeBean.setMode("AUTO");
      modes.add(autoModeBean);

      for (String mode : autoList) {
        ModeBean bean = new ModeBean();
        bean.setMode(mode);
        modes.add(bean);
      }
    }

    recyclerView = (RecyclerView) findViewById(de.blinkt.openvpn.R.id.recycler_view);
    recyclerView.setLayoutManager(new GridLayoutManager(context, modes.size()));

    modeAdapter = new ModeAdapter(modes);
    modeAdapter.setShowSeparator(enabled);
    modeAdapter.bindToRecyclerView(recyclerView);
    modeAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // This check runs before the enabled check. setConnectStatus enables the view when
        // CONNECTED, so while a listener is set, this branch is what stops a connected user from
        // changing the mode.
        if (connectState == AllStateService.ConnectState.CONNECTED && modeListener != null) {
          modeListener.onConnectedClick();
          return;
        }

        ModeBean entity = (ModeBean) adapter.getData().get(position);
        if (entity == null || !enabled) {
          return;
        }
        setCurrentMode(entity);
        if (modeListener != null) {
          modeListener.onModeSelected(entity.getMode());
        }
      }
    });
    refreshModes();
  }

  public void refreshModes() {
    // A null list for the new country keeps the previous entries. Because region is updated
    // anyway, no rebuild happens again until the country code changes once more.
    if (!TextUtils.equals(region, AppManager.getCountryCode())) {
      region = AppManager.getCountryCode();
      List<String> autoList = ConnectManager.getInstance().getAutoModeList(region);
      if (autoList != null) {
        modes.clear();

        ModeBean autoModeBean = new ModeBean();
        autoModeBean.setMode("AUTO");
        modes.add(autoModeBean);

        for (String mode : autoList) {
          ModeBean bean = new ModeBean();
          bean.setMode(mode);
          modes.add(bean);
        }
      }

      // The span count follows the new size so that all items stay in one row.
      recyclerView.setLayoutManager(new GridLayoutManager(context, modes.size()));
    }
    currentMode = ConnectManager.getInstance().getConnectMode();
    Logger.d("currentMode = " + currentMode);
    if (modeAdapter != null) {
      modeAdapter.refreshCurrentMode(currentMode);
    }
  }

  public void setConnectStatus(AllStateService.ConnectState status) {
    connectState = status;
    Logger.d("setConnectStatus connectState = " + status);
    // Only CONNECTED and DISABLED allow picking; any in-between state, such as CONNECTING or
    // TESTING, disables the list.
    if (status == AllStateService.ConnectState.CONNECTED
        || status == AllStateService.ConnectState.DISABLED) {
      setEnable(true);
    } else {
      setEnable(false);
    }
  }

  /**
   * Besides gating clicks, the flag sets whether the adapter shows separators, so enabled and
   * disabled lists look different.
   */
  public void setEnable(boolean enable) {
    this.enabled = enable;
    if (modeAdapter != null) {
      modeAdapter.setShowSeparator(enable);
    }
  }

  public void setListener(@Nullable OnModeChangeListener modeListener) {
    this.modeListener = modeListener;
  }

  public interface OnModeChangeListener {

    void onModeSelected(String mode);

    void onConnectedClick();
  }

}
