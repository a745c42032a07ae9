/*
 * Shows how long the connection has lasted and refreshes that text about once a second while
 * connected. setConnectStatus drives it. CONNECTED starts a self-rescheduling message loop on a
 * Handler and shows the view after a delay. DISABLED and DISCONNECTING hide the view and cancel
 * everything queued. handleMessage re-posts only while the stored state is CONNECTED, so any other
 * state ends the loop after one more tick.
 */
package com.free.vpn.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.free.allconnect.ConnectManager;
import com.free.allconnect.service.AllStateService;
import com.free.base.helper.util.TimeUtils;
import com.free.base.utils.TimeFormatter;
import com.free.vpn.secure.proxy.R;

public class SmallTimeView extends FrameLayout implements Handler.Callback {

    private AllStateService.ConnectState connectState;
    /**
     * The Handler is built with this view as its callback and bound to the looper of the thread
     * that constructs the view, so every tick runs on that thread.
     */
    private Handler handler = new Handler(this);
    private TextView timeText;

    public SmallTimeView(@NonNull Context context) {
        super(context);
        setupViews(context);
    }

    public SmallTimeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public SmallTimeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void refreshTime() {
        // The duration comes from ConnectManager.getConnectTime() passed through
        // TimeUtils.getTimeSpanByNow with 1000 as the unit.
        long seconds = TimeUtils.getTimeSpanByNow(ConnectManager.getInstance().getConnectTime(),1000);
        String formatted = TimeFormatter.formatDuration(seconds);
        // Errors from setting the text are caught and printed, so handleMessage still reaches its
        // re-post step.
        try {
            timeText.setText(formatted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.small_time_layout, this);
        timeText = findViewById(R.id.tvConnectTime);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 1000 is both the message code and, in the re-post below, the delay in milliseconds,
        // which gives roughly one refresh per second.
        if (msg.what == 1000) {
            refreshTime();
            if (connectState == AllStateService.ConnectState.CONNECTED) {
                handler.sendEmptyMessageDelayed(1000, 1000);
            }
        }
        // Returning false lets the Handler's own handleMessage run as well; for a plain Handler
        // that does nothing.
        return false;
    }

    public void setConnectStatus(AllStateService.ConnectState status) {
        this.connectState = status;
        // States not listed here, such as CONNECTING, LOADING, SELECTING or TESTING, only update
        // connectState. That alone ends the loop at its next tick and leaves visibility unchanged.
        switch (status) {
            case DISABLED:
                setVisibility(GONE);
                // Passing null removes every pending message and runnable, including the delayed
                // show that CONNECTED may have posted.
                handler.removeCallbacksAndMessages(null);
                break;
            case CONNECTED:
                // 链接成功，延迟300ms之后显示时间
                handler.postDelayed(() -> setVisibility(VISIBLE), 300);
                // The first tick has no delay, so the text is filled in before the view appears
                // 300 ms later. A loop already running is dropped first, so only one ticks.
                handler.removeMessages(1000);
                handler.sendEmptyMessage(1000);
                break;
            case DISCONNECTING:
                setVisibility(GONE);
                handler.removeCallbacksAndMessages(null);
                break;
        }
    }
}
