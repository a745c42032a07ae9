/*
 * Opens the server list from home's current-server row and checks its Free and Premium tabs as
 * server data arrives. openList reads the for-result intent home started and builds
 * ServerListTabActivity from it, keeping that intent in opened so the list's result can later be
 * handed back to home. tab finds a tab's fragment by type in the fragment manager, rows gets that
 * tab's RecyclerView and title a row's country text. The first test walks from empty tabs through
 * grouping, a refused premium pick and a free pick to home's reconnect. The second checks that a
 * refresh while connected first asks to disconnect.
 */
package com.free.vpn.main.servers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.free.allconnect.ConnectManager;
import com.free.base.helper.util.PrefStore;
import com.free.vpn.Host;
import com.free.vpn.iap.IapActivity;
import com.free.vpn.main.MainActivity;
import com.free.vpn.main.Start;
import com.free.vpn.main.servers.list.ServerListFragment;
import com.free.vpn.main.servers.list.VipServerListFragment;
import com.free.vpn.secure.proxy.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/** The Free and Premium server tabs, opened from home's current-server row. */
public class ServerListTabActivityTest extends Start {
    /**
     * Reset per test; opened outlives openList because the reconnect step returns the list's
     * result against that same intent.
     */
    private MainActivity home;
    private Intent opened;
    private ActivityController<ServerListTabActivity> list;

    @Before
    public void startAtHome() throws Exception {
        home = home().get();
    }

    private void openList() {
        home.findViewById(R.id.server_region_layout).performClick();
        // Home starts the list for a result, so the intent is read from home's own for-result
        // record, not from last, and the list is built by hand.
        opened = shadowOf(home).getNextStartedActivityForResult().intent;
        list = Robolectric.buildActivity(ServerListTabActivity.class, opened).setup();
        Host.idle(1);
    }

    private Fragment tab(Class<? extends Fragment> type) {
        for (Fragment f : list.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        // Fails the test, naming the missing fragment type, instead of returning null.
        throw new AssertionError(type);
    }

    private RecyclerView rows(Class<? extends Fragment> type) {
        return tab(type).getView().findViewById(R.id.lv_server_list);
    }

    private static TextView title(RecyclerView rows, int position) {
        // Works only for positions with a bound view holder; a position without one gives null and
        // a NullPointerException.
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_country_name);
    }

    private static String nextServiceAction() {
        // peek leaves the service start in the queue rather than consuming it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction();
    }

    @Test
    public void emptyBehindTheGateThenGroupedByCountryExpandAndSelectFreeOrPremium() throws Exception {
        openList();
        String texts = Host.texts(list.get());
        assertTrue(texts, texts.contains("Free") && texts.contains("Premium"));
        // The stored config is not read behind the gate: empty tabs, and the refresh gives up.
        assertFalse(PrefStore.getInstance().getString("pref_encode_server_response_key_6").isEmpty());
        RecyclerView free = rows(ServerListFragment.class);
        assertEquals(0, free.getAdapter().getItemCount());
        assertEquals(0, rows(VipServerListFragment.class).getAdapter().getItemCount());
        // The long idle lets that refresh attempt end; the latest toast then holds its error text.
        Host.idle(25);
        assertEquals(list.get().getString(R.string.load_error), ShadowToast.getTextOfLatestToast());

        // serversLoaded fills ConnectManager and posts PingFinishedEvent; the tabs already open
        // refill from it, so the same RecyclerView objects now have rows.
        serversLoaded();
        // Three rows, the first reading "United States (2)": each row is a country group with its
        // server count in brackets.
        assertEquals(3, free.getAdapter().getItemCount());
        assertEquals("United States (2)", title(free, 0).getText().toString());
        RecyclerView premium = rows(VipServerListFragment.class);
        assertEquals(3, premium.getAdapter().getItemCount());
        // The premium tab marks the country of the premium server in use.
        assertTrue(premium.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_radio_button).isSelected());
        // A premium pick asks a non-subscriber to subscribe and keeps the list open.
        premium.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_radio_button).performClick();
        Intent paywall = last();
        assertEquals(IapActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("billing_iap_page_enter_from_server", paywall.getStringExtra("key_from"));
        // isFixIp stays false after the refused premium pick.
        assertFalse(ConnectManager.getInstance().isFixIp());

        // Tapping the collapsed United States group inserts its two servers below it: 3 + 2 = 5
        // rows, with the second server at position 2.
        free.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle(1);
        assertEquals(5, free.getAdapter().getItemCount());
        assertEquals("United States 2", title(free, 2).getText().toString());
        // The row's radio button, not the row itself, picks the server; ConnectManager's current
        // server then carries its alias.
        free.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_radio_button).performClick();
        assertEquals("United States 2", ConnectManager.getInstance().getCurrentServer().getAliaName());
        assertEquals(Activity.RESULT_OK, shadowOf(list.get()).getResultCode());
        // The list closes once its close ad does.
        assertFalse(list.get().isFinishing());
        // follow opens the close ad the list started and does not destroy the list, which is not
        // finishing yet.
        closeAd(follow(list));
        assertTrue(list.get().isFinishing());

        // Home reconnects to the pick: the session is stopped, then VPN permission asked.
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, null);
        assertEquals("com.free.allconnect.ACTION_STOP", nextServiceAction());
        Host.idle(1);
        assertEquals(2000, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void pullToRefreshWhileConnectedAsksToDisconnectFirst() {
        // Servers are loaded and the VPN set connected before the list opens, so the list starts
        // in a connected state.
        serversLoaded();
        // The idle after the state change lets any queued reaction to it run before the list
        // opens.
        VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        Host.idle(1);
        openList();
        SwipeRefreshLayout pull = tab(ServerListFragment.class).getView().findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(list.get().getString(R.string.disconnect_to_refresh_msg),
                ((TextView) ask.findViewById(R.id.tvDialogMessage)).getText().toString());
        // The spinner stays off while the question is open; only OK stops the session and turns it
        // on.
        assertFalse(pull.isRefreshing());
        Host.idle(1);
        ask.findViewById(R.id.btnDialogOk).performClick();
        assertEquals("com.free.allconnect.ACTION_STOP", nextServiceAction());
        assertTrue(pull.isRefreshing());
    }
}
