/*
 * Hosts the server lists in two swipeable tabs, free at index 0 and premium at index 1, each with
 * a custom icon-and-text tab header. The screen opens on the premium tab when ConnectManager
 * reports a fixed IP. Closing, whether from the toolbar back arrow or from a fragment through
 * ServerListCloseListener, may first show an ad if the screen was opened via launch(). The refresh
 * menu item is forwarded to whichever tab is showing. After a long press on the toolbar, its title
 * shows load and ping statistics from PrefStore and is updated on every PingFinishedEvent.
 */
package com.free.vpn.main.servers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.event.PingFinishedEvent;
import com.free.allconnect.ui.BaseConnectActivity;
import com.free.ads.AdManager;
import com.free.ads.listener.AdClickListener;
import com.free.base.helper.util.PrefStore;
import com.free.base.helper.util.TimeUtils;
import com.free.vpn.main.servers.list.ServerListFragment;
import com.free.vpn.main.servers.list.VipServerListFragment;
import com.free.vpn.secure.proxy.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import com.orhanobut.logger.Logger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServerListTabActivity extends BaseConnectActivity implements ServerListCloseListener {
    private Toolbar toolbar;
    private ViewPager viewPager;
    private SmartTabLayout tabLayout;
    private FragmentPagerItemAdapter pagerAdapter;
    /**
     * True only when the starting intent carries KEY_EXTRA_SHOW_CLOSE_AD, which launch() sets.
     */
    private boolean showCloseAd;

    public ServerListTabActivity() {
        super(R.layout.activity_servers_tab);
    }

    private void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        // The page order fixes the indices, and both the custom tab view and refreshCurrentTab
        // rely on free being 0 and premium being 1.
        FragmentPagerItems pages = FragmentPagerItems.with(this)
                .add(de.blinkt.openvpn.R.string.account_type_free, ServerListFragment.class)
                .add(de.blinkt.openvpn.R.string.account_type_premium, VipServerListFragment.class)
                .create();


        pagerAdapter = new FragmentPagerItemAdapter(fm, pages);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SmartTabLayout) findViewById(R.id.viewPagerTab);
        final LayoutInflater inflater = LayoutInflater.from(this);
        final Resources resources = getResources();

        // Each tab header is inflated and filled according to its page position.
        tabLayout.setCustomTabView((container, position, adapter) -> {
            View tab = inflater.inflate(R.layout.custom_tab_icon_and_text, container, false);
            ImageView icon = (ImageView) tab.findViewById(R.id.custom_tab_icon);
            TextView text = (TextView) tab.findViewById(R.id.custom_tab_text);

            switch (position) {
                case 0:
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_server_free));
                    text.setText(de.blinkt.openvpn.R.string.account_type_free);
                    break;
                case 1:
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_server_premium));
                    text.setText(de.blinkt.openvpn.R.string.account_type_premium);
                    break;
                case 2:
                    icon.setImageDrawable(resources.getDrawable(R.drawable.ic_server_video));
                    text.setText(de.blinkt.openvpn.R.string.account_type_stream);
                    break;
            }
            return tab;
        });

        tabLayout.setViewPager(viewPager);

        // This runs after the tab layout is attached to the pager, so the tab strip follows the
        // switch to the premium page.
        if (ConnectManager.getInstance().isFixIp()) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Casts the page at the current index to its fragment type; any failure in the lookup or the
     * cast is caught and only printed.
     */
    private void refreshCurrentTab() {
        int index = viewPager.getCurrentItem();
        try {
            if (index == 0) {
                ((ServerListFragment) pagerAdapter.getPage(0)).refresh();
            } else {
                ((VipServerListFragment) pagerAdapter.getPage(1)).requestRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening the screen through this method turns on the close ad.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ServerListTabActivity.class);
        intent.putExtra(ServerListTabActivity.KEY_EXTRA_SHOW_CLOSE_AD, true);
        activity.startActivity(intent);
    }

    private static final String KEY_EXTRA_SHOW_CLOSE_AD = "key_extra_show_close_ad";
    /**
     * Stays false until the toolbar is long-pressed, then stays true for the rest of the
     * activity's life.
     */
    private boolean pingTitleEnabled;

    /**
     * The title shows the load source, and the subtitle shows the load time as HH:mm:ss followed
     * by the load and ping cost strings, for example "12:03:45 l:800 p:1500".
     */
    private void updateToolbarTitle() {
        String loadSource = PrefStore.getInstance().getString("load_source");
        long loadTime = PrefStore.getInstance().getLong("load_time");
        String loadCost = PrefStore.getInstance().getString("load_cost_time");
        String pingCostTime = PrefStore.getInstance().getString("ping_cost_time");
        toolbar.setTitle(loadSource);
        toolbar.setSubtitle(TimeUtils.formatMillis(loadTime, new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)) + " l:" + loadCost + " p:" + pingCostTime);
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) findViewById(de.blinkt.openvpn.R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The back arrow uses the same close path that the fragments trigger through
        // ServerListCloseListener.
        toolbar.setNavigationOnClickListener(view -> {
            onCloseRequested();
        });

        // Returns false, so the long press is not reported as consumed.
        toolbar.setOnLongClickListener(view -> {
            pingTitleEnabled = true;
            updateToolbarTitle();
            return false;
        });

        // Defaults to false when the extra is missing, so no ad is shown on close.
        showCloseAd = getIntent().getBooleanExtra(KEY_EXTRA_SHOW_CLOSE_AD, false);
        setupTabs();
        // Registering here lets onEvent receive ping results; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStateUpdated() {
        Logger.d("connectionStatus = " + connectState);
    }

    @Override
    protected void onServiceReady() {
    }

    @Override
    public void onCloseRequested() {
        // The return value of showAdWithCallback is taken as whether an ad appeared. If one did,
        // finishing waits for onAdClosed; otherwise the activity finishes at once.
        boolean showed = false;
        if (showCloseAd) {
            showed = AdManager.getInstance().showAdWithCallback("vpn_msg", new AdClickListener() {
                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdClosed() {
                    finish();
                }
            });
        }
        if (!showed) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_server_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread because it changes the toolbar; it does nothing until a long
     * press has turned on the statistics title.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PingFinishedEvent event) {
        if (pingTitleEnabled) {
            updateToolbarTitle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshCurrentTab();
        }
        // Every item is reported as handled, including ones other than refresh.
        return true;
    }
}
