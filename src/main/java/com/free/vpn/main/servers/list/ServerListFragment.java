/*
 * Lists free servers grouped by country and lets the user refresh the list or pick a server or a
 * whole country. Servers come from ConnectManager.getServerList and are grouped by refreshItems
 * into serverItems, the same list the adapter displays. Each PingFinishedEvent regroups the list
 * and stops the refresh spinner. A refresh starts LoadDataService along with a once-per-second
 * timeout tick, and first asks for confirmation and disconnects when a VPN connection is up.
 * Picking a server or country saves it through ConnectManager, clears the fixed IP flag, sets
 * RESULT_OK and asks the host, which must implement ServerListCloseListener, to close.
 */
package com.free.vpn.main.servers.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.free.allconnect.ConnectManager;
import com.free.allconnect.bean.CountryBean;
import com.free.allconnect.bean.ServerBean;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.ping.PingManager;
import com.free.allconnect.server.ServerSelector;
import com.free.allconnect.service.LoadDataService;
import com.free.allconnect.ui.BaseConnectFragment;
import com.free.base.dialog.BaseDialog;
import com.free.base.dialog.ConfirmDialog;
import com.free.base.helper.util.ToastUtils;
import com.free.base.helper.util.Utils;
import com.free.vpn.integrity.IntegrityChecker;
import com.free.vpn.main.servers.ServerListAdapter;
import com.free.vpn.main.servers.ServerListCloseListener;

import de.blinkt.openvpn.R;

import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServerListFragment extends BaseConnectFragment implements SwipeRefreshLayout.OnRefreshListener, ServerListAdapter.OnServerClickListener {
    private ServerListCloseListener closeListener;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ServerListAdapter adapter;

    /**
     * This same list instance is passed to the adapter, so refreshItems changes it in place and
     * notifies the adapter instead of replacing it.
     */
    List<MultiItemEntity> serverItems = new ArrayList<>();

    /**
     * Hides the loading dialog first, even when nothing is saved. The server is saved only when it
     * is non-null and the inherited active flag is set.
     */
    private void selectServer(ServerBean bestServer) {
        hideLoadingDialog();
        if (null != bestServer && active) {
            ConnectManager.getInstance().setFixIp(false);
            ConnectManager.getInstance().saveCurrentServer(bestServer);

            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
            }
            notifyServerSelected();
        }
    }

    /**
     * Groups servers by country name in list order. The first server of each country creates a
     * CountryBean and seeds its ping and load, and later servers are only appended. For example,
     * [A-US 80 ms, B-DE, C-US 40 ms] becomes US (ping 80, [A, C]) and DE ([B]). A null list leaves
     * the current items untouched, and each server with an empty country name gets its own group.
     */
    private void refreshItems() {
        List<ServerBean> beans = ConnectManager.getInstance().getServerList();
        if (beans == null) {
            return;
        }

        serverItems.clear();

        for (ServerBean bean : beans) {
            CountryBean itemParent = findCountry(bean.getCountryName());
            if (itemParent != null) {
                itemParent.addSubItem(bean);
            } else {
                itemParent = new CountryBean();
                itemParent.setCountry(bean.getCountry());
                itemParent.setCountryName(bean.getCountryName());
                itemParent.setPingTime(bean.getPingTime());
                itemParent.setLoad(bean.getLoad());
                itemParent.addSubItem(bean);
                serverItems.add(itemParent);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts timeout ticks; startLoading resets it to zero.
     */
    private int retryCount;

    // Polls once per second while refreshing; gives up after 25 attempts.
    @SuppressLint("HandlerLeak")
    private Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick adds one and re-posts itself while the spinner is still on, so it stops
            // silently once a ping event clears the spinner. The first tick is posted with no
            // delay, so the 25th tick, which shows the load error and stops the spinner, comes
            // about 24 seconds after loading starts.
            if (msg.what == 0) {
                retryCount++;
                if (retryCount < 25) {
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        retryHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                } else {
                    ToastUtils.showShort(R.string.load_error);
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }
        }
    };

    private void startLoading() {
        // A second load is refused while servers are still being pinged.
        if (ConnectManager.getInstance().isPinging()) {
            ToastUtils.showShort(R.string.server_pinging);
        } else {
            refreshLayout.setRefreshing(true);
            retryCount = 0;
            // The tick is posted after the spinner is switched on because the handler only keeps
            // polling while the spinner is showing.
            retryHandler.sendEmptyMessageDelayed(0, 0);
            LoadDataService.startRefresh(Utils.getApp());
        }
    }

    private void confirmRefresh() {
        // The spinner is turned off while the dialog is open; only confirming turns it back on, so
        // cancelling leaves it off.
        refreshLayout.setRefreshing(false);
        ConfirmDialog.show(getActivity(),
                R.string.disconnect_to_refresh_msg)
                .setOnDialogListener(new BaseDialog.OnDialogListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        // The VPN is stopped before the server data is reloaded.
                        stopConnect();
                        refreshLayout.setRefreshing(true);
                        startLoading();
                    }
                });
    }

    /**
     * Called by the host's refresh menu item. Unlike a swipe, it first refuses when a refresh is
     * already showing.
     */
    public void refresh() {
        if (refreshLayout.isRefreshing()) {
            ToastUtils.showShort(R.string.server_pinging);
        } else {
            if (isConnected()) {
                confirmRefresh();
            } else {
                startLoading();
            }
        }
    }

    private void showPingingMessage() {
        showLoadingDialog(R.string.server_pinging_msg);
    }

    /**
     * Linear search by exact country name; an empty or null name always returns null, so such
     * servers are never merged into a group.
     */
    private CountryBean findCountry(String countryName) {
        if (TextUtils.isEmpty(countryName)) {
            return null;
        }

        for (int i = 0; i < serverItems.size(); ++i) {
            CountryBean item = (CountryBean) serverItems.get(i);
            if (countryName.equals(item.getCountryName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The host decides how to close; after onDetach the listener is null and nothing happens.
     */
    private void notifyServerSelected() {
        if (closeListener != null) {
            closeListener.onCloseRequested();
        }
    }

    @Override
    public void onServerClick(ServerBean serverBean) {
        // While pinging, the choice is refused and the rows are rebound so the radio buttons still
        // reflect the unchanged current server.
        if (ConnectManager.getInstance().isPinging()) {
            ToastUtils.showShort(R.string.server_pinging);
            adapter.notifyDataSetChanged();
        } else {
            ConnectManager.getInstance().setFixIp(false);
            ConnectManager.getInstance().saveCurrentServer(serverBean);

            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
            }
            notifyServerSelected();
        }
    }

    @Override
    public void onRefresh() {
        // A swipe has already shown the spinner, so no busy check is done before starting.
        Logger.d("isVpnConnected = " + isConnected());
        if (isConnected()) {
            confirmRefresh();
        } else {
            startLoading();
        }
    }

    @Override
    public void onCountryClick(CountryBean countryBean) {
        if (ConnectManager.getInstance().isPinging()) {
            ToastUtils.showShort(R.string.server_pinging);
            adapter.notifyDataSetChanged();
        } else {
            // When connected, the server with the lowest ping in the group is picked from the
            // existing results. Otherwise the group's servers are pinged again, with a loading
            // dialog shown, and the result is passed to selectServer.
            if (ConnectManager.getInstance().isConnected()) {
                ServerBean bestServer = ServerSelector.lowestPingServer(countryBean);
                selectServer(bestServer);
            } else {
                PingManager pingManager = new PingManager(countryBean.getSubItems());
                pingManager.setListener(new PingManager.PingListener() {
                    @Override
                    public void onStarted() {
                        showPingingMessage();
                    }

                    @Override
                    public void onServerResult(ServerBean server) {
                        selectServer(server);
                    }
                });
                pingManager.start();
            }
        }
    }

    @Override
    protected void onServiceReady() {
        boolean isFixIp = ConnectManager.getInstance().isFixIp();
        // The spinner is only turned on while disconnected; a load is started only when no fixed
        // IP is set.
        if (!isConnected()) {
            // isAdded and the null check cover the service becoming ready before the view exists.
            if (isAdded() && null != refreshLayout)
                refreshLayout.setRefreshing(true);

            if (!isFixIp) {
                startLoading();
            }
        }
    }

    /**
     * unimplemented
     */
    @Override
    protected void onStateUpdated() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement ServerListCloseListener throws, so selection
        // can always request a close.
        if (context instanceof ServerListCloseListener) {
            closeListener = (ServerListCloseListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement ServerFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(com.free.vpn.secure.proxy.R.layout.fragment_server_list, container, false);

        refreshLayout = view.findViewById(com.free.vpn.secure.proxy.R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        // If a ping is already running, the spinner starts on so the screen matches that state.
        refreshLayout.setRefreshing(ConnectManager.getInstance().isPinging());

        recyclerView = view.findViewById(com.free.vpn.secure.proxy.R.id.lv_server_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // false makes the adapter compare rows against the free current server rather than the VIP
        // one.
        adapter = new ServerListAdapter(serverItems, false);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        IntegrityChecker.reportIfInvalid();

        // Fills the list from whatever server data ConnectManager already holds, without waiting
        // for a ping event.
        refreshItems();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a late selection callback does not call a host it is no longer attached
        // to.
        closeListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingFinishedEvent event) {
        refreshItems();
        // Stopping the spinner here also ends the retry handler at its next tick.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment only listens between onStart and onStop, so ping results that arrive while
        // it is stopped are not applied until a later event or refresh.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
