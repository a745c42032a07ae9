/*
 * onCreateView attaches an adapter over the countries list, and buildCountryList fills that list
 * from ConnectManager's VIP servers. A swipe or requestRefresh may ask to disconnect first, then
 * refreshServers starts LoadDataService and a one-second ticker. A PingFinishedEvent rebuilds the
 * list and stops the spinner. Tapping a server or a country saves a VIP server with the fix-IP
 * flag set, sets RESULT_OK on the activity and asks the listener to close.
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

import com.chad.library.adapter.base.entity.AbstractExpandableItem;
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
import com.free.vpn.iap.IapActivity;
import com.free.vpn.iap.SubscriptionUtils;
import com.free.vpn.main.servers.ServerListAdapter;
import com.free.vpn.main.servers.ServerListCloseListener;

import de.blinkt.openvpn.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the VIP servers grouped into one expandable row per country. The host activity must
 * implement ServerListCloseListener (onAttach enforces this), and it is told to close the list
 * once a server is chosen.
 */
public class VipServerListFragment extends BaseConnectFragment implements SwipeRefreshLayout.OnRefreshListener, ServerListAdapter.OnServerClickListener {
    /**
     * Package-private and shared by reference with the adapter, so it must hold only CountryBean
     * entries.
     */
    List<MultiItemEntity> countries = new ArrayList<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ServerListAdapter adapter;
    private ServerListCloseListener listener;
    // 自动关闭重试倒计时
    private int retryCount;
    /**
     * Built without a looper argument, so it runs on the looper of the creating thread. Each
     * message 0 counts a tick and schedules the next one a second later only while the spinner
     * shows, so clearing the spinner ends the ticker. Traced: the first tick at 0 s sets
     * retryCount to 1, and the tick at about 24 s reaches 25, shows load_error and hides the
     * spinner.
     */
    @SuppressLint("HandlerLeak")
    private Handler retryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                retryCount++;
                if (retryCount < 25) {
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        retryHandler.sendEmptyMessageDelayed(0, 1000);
                    }
                } else {
                    ToastUtils.showShort(R.string.load_error);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }
    };

    /**
     * The loading dialog is dismissed first so that it also closes when the ping gives a null
     * server or the fragment is no longer active.
     */
    private void selectServer(ServerBean serverBean) {
        hideLoadingDialog();
        if (serverBean != null && active) {
            // Sets the fix-IP flag that onServiceReady later reads to decide whether to refresh on
            // its own.
            ConnectManager.getInstance().setFixIp(true);
            ConnectManager.getInstance().saveVipCurrentServer(serverBean);
            Activity activity = getActivity();
            if (activity != null) {
                // RESULT_OK tells the activity's caller that a server was chosen, before the close
                // request goes out.
                activity.setResult(Activity.RESULT_OK);
            }
            notifyServerSelected();
        }
    }

    /**
     * Rebuilds the country groups in place. The adapter holds this same list, so only a notify is
     * needed. A null server list leaves the old groups untouched. The first server seen for a
     * country supplies the ping and load shown on that country's row.
     */
    private void buildCountryList() {
        // 刷新服务器列表
        List<ServerBean> serverList = ConnectManager.getInstance().getVipServerList();
        if (serverList == null) {
            return;
        }
        countries.clear();
        // Worked example: servers US-a, DE-b, US-c give two rows, US holding a and c and DE
        // holding b. The US row shows a's ping and load.
        for (ServerBean server : serverList) {
            // findCountry returns null for an empty name, so each server without a country name
            // gets its own row.
            AbstractExpandableItem country = findCountry(server.getCountryName());
            if (country != null) {
                country.addSubItem(server);
                continue;
            }
            // A new row also copies the country code and premium flag from its first server.
            CountryBean countryBean = new CountryBean();
            countryBean.setCountry(server.getCountry());
            countryBean.setCountryName(server.getCountryName());
            countryBean.setPingTime(server.getPingTime());
            countryBean.setLoad(server.getLoad());
            countryBean.setPremium(server.isPremium());
            countryBean.addSubItem(server);
            countries.add(countryBean);
        }
        // The adapter is null until onCreateView creates it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refused while a load or ping is running. retryCount is reset before the first tick
     * so every refresh gets the full 25-tick budget.
     */
    private void refreshServers() {
        if (ConnectManager.getInstance().isLoadingOrPinging()) {
            ToastUtils.showShort(R.string.server_pinging);
            return;
        }
        // 1.设置加载进度框
        swipeRefreshLayout.setRefreshing(true);
        retryCount = 0;
        // A delay of 0 makes the first tick run on the next pass of the message loop. The ticker
        // and the refresh run independently: only a PingFinishedEvent or the 25th tick clears the
        // spinner.
        retryHandler.sendEmptyMessageDelayed(0, 0);
        // 2.更新服务器列表
        LoadDataService.startRefresh(Utils.getApp());
    }

    /**
     * The spinner is hidden while the dialog is up. On confirm, stopConnect runs before the
     * refresh. Cancel leaves the list as it is.
     */
    private void confirmRefresh() {
        swipeRefreshLayout.setRefreshing(false);
        ConfirmDialog.show(getActivity(), R.string.disconnect_to_refresh_msg).setOnDialogListener(new BaseDialog.OnDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                stopConnect();
                // If refreshServers then refuses because a load or ping is running, the spinner
                // stays on until a PingFinishedEvent clears it.
                swipeRefreshLayout.setRefreshing(true);
                refreshServers();
            }
        });
    }

    /**
     * hideLoadingDialog in selectServer closes this dialog again.
     */
    private void showPingingMessage() {
        showLoadingDialog(R.string.server_pinging_msg);
    }

    /**
     * Every entry in countries is cast to CountryBean, so nothing else may be added to that list.
     */
    private CountryBean findCountry(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        for (int i = 0; i < countries.size(); i++) {
            CountryBean country = (CountryBean) countries.get(i);
            // Matches on the display name, not the code, with an exact case-sensitive comparison.
            if (name.equals(country.getCountryName())) {
                return country;
            }
        }
        return null;
    }

    /**
     * 切换之后取消fragment
     */
    private void notifyServerSelected() {
        // listener is null after onDetach, so a selection that arrives late, such as a ping
        // result, closes nothing.
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    /**
     * A blocked tap still redraws the list. Without a valid VIP subscription the purchase screen
     * opens instead of saving the server.
     */
    @Override
    public void onServerClick(ServerBean serverBean) {
        if (ConnectManager.getInstance().isLoadingOrPinging()) {
            ToastUtils.showShort(R.string.server_pinging);
            adapter.notifyDataSetChanged();
            return;
        }

        // A single server is saved directly, with no ping.
        if (SubscriptionUtils.isVipValid()) {
            ConnectManager.getInstance().setFixIp(true);
            ConnectManager.getInstance().saveVipCurrentServer(serverBean);
            Activity activity = getActivity();
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
            }
            notifyServerSelected();
        } else {
            IapActivity.startFrom(getContext(), "billing_iap_page_enter_from_server");
        }
    }

    @Override
    public void onRefresh() {
        // With a live connection the confirm dialog comes first; otherwise the refresh starts at
        // once.
        if (isConnected()) {
            confirmRefresh();
        } else {
            refreshServers();
        }
    }

    /**
     * The spinner shows whenever there is no connection, but a refresh only starts when the fix-IP
     * flag is set. Otherwise the spinner waits for a PingFinishedEvent to clear it.
     */
    @Override
    protected void onServiceReady() {
        boolean isFixIp = ConnectManager.getInstance().isFixIp();

        if (!isConnected()) {
            if (isAdded() && swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }

            if (isFixIp) {
                refreshServers();
            }
        }
    }

    /**
     * Connection state changes leave this list unchanged.
     */
    @Override
    protected void onStateUpdated() {

    }

    /**
     * While connected, the lowest-ping server is picked from the stored ping times without a new
     * ping. While disconnected, a VIP user's tap pings the country's servers and connects to the
     * best result.
     */
    @Override
    public void onCountryClick(CountryBean countryBean) {
        if (ConnectManager.getInstance().isLoadingOrPinging()) {
            ToastUtils.showShort(R.string.server_pinging);
            adapter.notifyDataSetChanged();
            return;
        }

        if (ConnectManager.getInstance().isConnected()) {
            // Uses the stored ping times only; selectServer handles a null result by just closing
            // the loading dialog.
            ServerBean server = ServerSelector.lowestPingServer(countryBean);
            selectServer(server);
        } else if (SubscriptionUtils.isVipValid()) {
            // The ping covers only this country's servers. onStarted shows the loading dialog, and
            // onServerResult hands the best server to selectServer, which closes it.
            PingManager ping = new PingManager(countryBean.getSubItems());
            ping.setListener(new PingManager.PingListener() {
                @Override
                public void onStarted() {
                    showPingingMessage();
                }

                @Override
                public void onServerResult(ServerBean bestServer) {
                    selectServer(bestServer);
                }
            });
            ping.start();
        } else {
            IapActivity.startFrom(getContext(), "billing_iap_page_enter_from_server");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fail early, because closing the list depends on this listener.
        if (!(context instanceof ServerListCloseListener)) {
            throw new RuntimeException(context.toString() + " must implement ServerFragmentListener");
        }
        // Kept until onDetach clears it.
        listener = (ServerListCloseListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids come from the com.free.vpn.secure.proxy R class, while strings
        // come from de.blinkt.openvpn.R.
        View view = inflater.inflate(com.free.vpn.secure.proxy.R.layout.fragment_server_list, container, false);

        swipeRefreshLayout = view.findViewById(com.free.vpn.secure.proxy.R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner starts out visible if a load or ping is already running when the view is
        // created.
        swipeRefreshLayout.setRefreshing(ConnectManager.getInstance().isLoadingOrPinging());
        recyclerView = view.findViewById(com.free.vpn.secure.proxy.R.id.lv_server_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter shares the countries list itself, not a copy.
        adapter = new ServerListAdapter(countries, true);
        // Taps reach onServerClick and onCountryClick on this fragment.
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        // Runs each time the view is created.
        IntegrityChecker.reportIfInvalid();
        // Built after the adapter is attached, so the notify inside reaches it.
        buildCountryList();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a selection finishing after detach does not reach the old activity.
        listener = null;
    }

    /**
     * Delivered on the main thread. Events that arrive between onStop and onStart are missed,
     * because registration only lasts from onStart to onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingFinishedEvent event) {
        // Rebuilds from the current server list before hiding the spinner. Hiding it also stops
        // the retry ticker at its next tick.
        buildCountryList();
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so registration stays balanced; EventBus rejects
        // registering the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Needs the view to exist, since swipeRefreshLayout is used without a null check. A request is
     * ignored while the spinner is already showing.
     */
    public void requestRefresh() {
        if (swipeRefreshLayout.isRefreshing()) {
            ToastUtils.showShort(R.string.server_pinging);
            return;
        }
        // 如果已经连接上，就弹窗提示用户
        if (isConnected()) {
            confirmRefresh();
        } else {
            refreshServers();
        }
    }
}
