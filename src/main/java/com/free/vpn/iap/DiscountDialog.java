/*
 * Non-cancelable dialog that counts down to the device's local midnight, shows a free-trial tip
 * built from the given price, and forwards its three buttons to an optional
 * DiscountDialogListener. The start-trial and get-premium buttons notify the listener first and
 * then stop the countdown and dismiss. Exit does those two steps before notifying. The static
 * factories build and show the dialog in one call.
 */
package com.free.vpn.iap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.free.base.dialog.BaseDialog;

import de.blinkt.openvpn.R;

import java.util.Calendar;

public class DiscountDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Optional; when null the buttons only stop the countdown and dismiss.
     */
    private DiscountDialogListener listener;
    private CountdownView countdownView;
    private TextView titleView;
    private TextView freeTrialTipsView;

    private String price;

    public interface DiscountDialogListener {
        void onExit();

        void onStartFreeTrial();

        void onGetPremium();
    }

    public DiscountDialog(Activity activity, String price) {
        this(activity, "type_exit_tips", price);
    }

    public DiscountDialog(Activity activity, String type, String price) {
        super(activity, R.style.dialog_untran);
        this.price = price;
        // Together with setCancelOnTouchOutside(false) below, this leaves the buttons as the only
        // way to close the dialog.
        setCancelable(false);
        setContentView(com.free.vpn.secure.proxy.R.layout.dialog_iap_discount);
        initViews();

        setCancelOnTouchOutside(false);
    }

    private void stopCountdownAndDismiss() {
        countdownView.stop();
        dismiss();
    }

    private void initViews() {
        freeTrialTipsView = findViewById(com.free.vpn.secure.proxy.R.id.tvStartFreeTrialTips);
        countdownView = findViewById(com.free.vpn.secure.proxy.R.id.countdownView);
        titleView = findViewById(R.id.tvTitle);

        // Clicks on the root view reach onClick but fall into the final branch, which returns
        // without dismissing.
        findViewById(R.id.dialog_root_view).setOnClickListener(this);
        findViewById(R.id.btnExit).setOnClickListener(this);
        findViewById(com.free.vpn.secure.proxy.R.id.btnStartFreeTrial).setOnClickListener(this);
        findViewById(com.free.vpn.secure.proxy.R.id.btnGetPremium).setOnClickListener(this);

        updateFreeTrialTips();

        try {
            // Count down to the end of the current day
            Calendar now = Calendar.getInstance();
            // At 22:15:30, hours is 2 and the time is 7,200,000 − (15·60+30)·1000 = 6,270,000 ms,
            // which is 1 h 44 min 30 s, exactly the time left until midnight.
            int hours = 24 - now.get(Calendar.HOUR_OF_DAY);
            long time = hours * 60 * 60 * 1000L - (now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)) * 1000L;
            countdownView.start(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void updateFreeTrialTips(){
        try {
            // A null or empty price leaves the tip text from the layout unchanged.
            if (!TextUtils.isEmpty(price) && freeTrialTipsView != null) {
                String tips = getContext().getString(com.free.vpn.secure.proxy.R.string.iap_start_free_trial_yearly_tips, price);
                freeTrialTipsView.setText(tips);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DiscountDialog showExitTipsDialog(Activity activity, String price) {
        DiscountDialog dialog = new DiscountDialog(activity, price);
        dialog.show();
        return dialog;
    }

    public static DiscountDialog showYearlyTrialDialog(Activity activity, String from, String price) {
        DiscountDialog dialog = new DiscountDialog(activity, from, price);
        dialog.show();
        return dialog;
    }

    public void setListener(DiscountDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Start-trial and get-premium fall through to stopCountdownAndDismiss after notifying.
        // Exit handles its own dismissal and returns. Any other view returns without dismissing.
        if (id == com.free.vpn.secure.proxy.R.id.btnStartFreeTrial) {
            if (listener != null) {
                listener.onStartFreeTrial();
            }
        } else if (id == com.free.vpn.secure.proxy.R.id.btnGetPremium) {
            if (listener != null) {
                listener.onGetPremium();
            }
        } else if (id == R.id.btnExit) {
            // For exit, the countdown stops and the dialog closes before onExit runs.
            stopCountdownAndDismiss();
            if (listener != null) {
                listener.onExit();
            }
            return;
        } else {
            return;
        }
        stopCountdownAndDismiss();
    }
}
