/*
 * Passes its layout to BaseActivity, finds the log view in initViews, and fills the view from
 * VpnStatus in every onResume, so new engine lines appear when the user returns. An empty log
 * shows a placeholder string instead of a blank screen.
 */
package com.free.allconnect.logger;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.free.allconnect.R;
import com.free.base.BaseActivity;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * The log window: shows the VPN engine's log (the states it reported, oldest first), read again
 * each time the screen comes to the front.
 */
public class LoggerActivity extends BaseActivity {

    private TextView logText;

    public LoggerActivity() {
        super(R.layout.activity_logger);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LoggerActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, such as a service or the application.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.logger_title);
        logText = findViewById(R.id.tvLog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // logText must already be set by initViews at this point; the lines are joined with
        // newlines into one text.
        String log = TextUtils.join("\n", VpnStatus.getLogLines());
        logText.setText(TextUtils.isEmpty(log) ? getString(R.string.logger_empty) : log);
    }
}
