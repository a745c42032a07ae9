package com.free.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.free.base.dialog.BaseDialog;
import com.free.base.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** BaseDialog's listener routing and outside-touch rule, through ConfirmDialog as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void buttonsReachTheListenerAndClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        BaseDialog.OnDialogListener listener = new BaseDialog.OnDialogListener() {
            @Override public void onCancel() { calls.add("cancel"); }
            @Override public void onConfirm() { calls.add("confirm"); }
        };

        ConfirmDialog d = ConfirmDialog.show(activity, R.string.rate_dismiss);
        d.setOnDialogListener(listener);
        assertEquals(View.GONE, d.findViewById(R.id.tvDialogTitle).getVisibility());
        d.findViewById(R.id.btnDialogOk).performClick();
        assertFalse(d.isShowing());

        ConfirmDialog d2 = ConfirmDialog.show(activity, R.string.app_name, R.string.rate_dismiss, true);
        d2.setOnDialogListener(listener);
        assertEquals("Free VPN", ((TextView) d2.findViewById(R.id.tvDialogTitle)).getText().toString());
        assertTrue(shadowOf(d2).isCancelableOnTouchOutside());
        d2.findViewById(R.id.btnDialogCancel).performClick();
        assertFalse(d2.isShowing());
        assertEquals("[confirm, cancel]", calls.toString());

        // Without a cancel button; a dialog that turns outside touches off (as DisconnectDialog does) keeps it.
        ConfirmDialog d3 = new ConfirmDialog(activity, 0, R.string.rate_dismiss, false);
        d3.setCancelOnTouchOutside(false);
        d3.show();
        assertEquals(View.GONE, d3.findViewById(R.id.btnDialogCancel).getVisibility());
        assertFalse(shadowOf(d3).isCancelableOnTouchOutside());
        d3.findViewById(R.id.btnDialogOk).performClick(); // no listener: just closes
        assertFalse(d3.isShowing());
    }
}
