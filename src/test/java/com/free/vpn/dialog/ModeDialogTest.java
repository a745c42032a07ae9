/*
 * Tests how the connection mode is picked. The mode dialog, the SetModeView label and the
 * ConnectModeAutoView row all read and write the mode stored in ConnectManager. The dialog's
 * listener here refreshes both views, as the connect screen's listener does. The first test picks
 * IKEv2 in the dialog and checks it is stored and shown on both views. The second sets the region
 * to IR, where only Auto and two OpenVPN transports are listed, and checks two things: a mode
 * stored earlier falls back to Auto, and a row tap while connected only asks to disconnect.
 */
package com.free.vpn.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.service.AllStateService;
import com.free.base.AppManager;
import com.free.base.bean.IPBean;
import com.free.vpn.app.AppTest;
import com.free.vpn.view.ConnectModeAutoView;
import com.free.vpn.view.SetModeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.blinkt.openvpn.R;

/** The mode dialog, the set-mode view and the auto-mode row, joined as ConnectFragment joins them. */
@RunWith(RobolectricTestRunner.class)
public class ModeDialogTest {
    private Activity activity;
    private SetModeView setModeView;
    private ConnectModeAutoView autoView;

    @Before
    public void start() {
        // Each test starts from a fresh install, so a mode or IP stored by another test cannot
        // leak in.
        AppTest.freshInstall().onCreate();
    }

    /** The home screen's two mode views, built after the region is known. */
    private void home() {
        // Must be called after any region is set, since the views take their mode list when built.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout home = new LinearLayout(activity);
        setModeView = new SetModeView(activity);
        autoView = new ConnectModeAutoView(activity);
        home.addView(setModeView);
        home.addView(autoView);
        activity.setContentView(home);
        // Idles so the views' posted setup and the row's RecyclerView layout finish before
        // children are counted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ConnectFragment.showSelectModeDialog. */
    private ModeDialog showModeDialog() {
        ModeDialog dialog = ModeDialog.show(activity);
        dialog.setListener(new ModeDialog.Listener() {
            @Override
            public void onModeSelected(String mode) {
                // The dialog only reports the chosen mode; keeping the label and the row in step
                // is left to this listener.
                setModeView.setSelectMode(mode);
                autoView.refreshModes();
            }

            @Override
            public void onDismiss() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Each row's label, "*" after the current one. */
    private static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        // Visits only laid-out children, so every mode must fit on screen to be listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvTitle);
            // For example, with IKEv2 chosen this gives "Auto,IKEv2*,OpenVPN,..."; trim removes
            // surrounding whitespace from each label.
            sb.append(i == 0 ? "" : ",").append(title.getText().toString().trim()).append(title.isSelected() ? "*" : "");
        }
        return sb.toString();
    }

    private static String label(SetModeView view) {
        return ((TextView) view.findViewById(com.free.vpn.secure.proxy.R.id.tvModeName)).getText().toString();
    }

    @Test
    public void dialogListsTheModesAndTheChoiceIsSavedAndShown() {
        home();
        ModeDialog dialog = showModeDialog();
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // Outside a limited region all five modes are listed, with Auto selected by default.
        assertEquals("Auto*,IKEv2,OpenVPN,OpenVPN UDP,OpenVPN TCP", rows(list));
        assertEquals("Auto", label(setModeView));

        // Index 1 is IKEv2 in the order just checked.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // For IKEv2 the stored value equals the label, unlike "AUTO" and "UDP" used in the other
        // test.
        assertEquals("IKEv2", ConnectManager.getInstance().getConnectMode());
        assertEquals("IKEv2", label(setModeView));
        // A second idle lets the row apply the refresh posted by refreshModes before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Auto,IKEv2*,OpenVPN,OpenVPN UDP,OpenVPN TCP",
                rows(autoView.findViewById(R.id.recycler_view)));
    }

    @Test
    public void regionListDecidesTheModesAndConnectedRowOnlyAsksToDisconnect() {
        IPBean ip = new IPBean();
        ip.setCountry("ir");
        // Set before home() so the views build the IR list.
        AppManager.setIpBean(ip);
        ConnectManager.getInstance().saveConnectMode("IKEv2"); // chosen elsewhere, not offered in IR
        home();
        // The stored IKEv2 is not in the IR list, so the label falls back to Auto.
        assertEquals("Auto", label(setModeView));
        RecyclerView row = autoView.findViewById(R.id.recycler_view);
        // In IR the order differs from the full list, with TCP before UDP.
        assertEquals("Auto*,OpenVPN TCP,OpenVPN UDP", rows(row));
        // The dialog offers the same three modes in the same order as the row.
        assertEquals("Auto*,OpenVPN TCP,OpenVPN UDP", rows(showModeDialog().findViewById(R.id.recycler_view)));

        final boolean[] askedToDisconnect = {false};
        autoView.setListener(new ConnectModeAutoView.OnModeChangeListener() {
            @Override
            public void onModeSelected(String mode) {
            }

            @Override
            public void onConnectedClick() {
                askedToDisconnect[0] = true;
            }
        });
        // While connected, a row tap must not change the mode.
        autoView.setConnectStatus(AllStateService.ConnectState.CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is OpenVPN UDP in the IR order.
        row.getChildAt(2).performClick();
        assertTrue(askedToDisconnect[0]);
        // The stored mode stays "AUTO", the value kept for Auto.
        assertEquals("AUTO", ConnectManager.getInstance().getConnectMode());

        // Once disconnected, the same tap selects the mode.
        autoView.setConnectStatus(AllStateService.ConnectState.DISABLED);
        shadowOf(Looper.getMainLooper()).idle();
        row.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OpenVPN UDP is stored as "UDP".
        assertEquals("UDP", ConnectManager.getInstance().getConnectMode());
        assertEquals("Auto,OpenVPN TCP,OpenVPN UDP*", rows(row));
    }
}
