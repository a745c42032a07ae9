// Stand-in for cn.iwgang CountdownView: a view that shows a live countdown as hh:mm:ss, ticking
// each second on the main looper, with the start(millis) / stop() calls the app makes.
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * This stub is a TextView that always writes hh:mm:ss text; the library's CountdownView draws its
 * own text and takes which fields to show from layout attributes.
 */
public class CountdownView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long endTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long remaining = Math.max(0, endTime - SystemClock.elapsedRealtime());
            showRemaining(remaining);
            if (remaining > 0) {
                handler.postDelayed(this, Math.min(1000, remaining));
            }
        }
    };

    public CountdownView(Context context) {
        super(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Counts down from millis to zero; the text is updated once a second. */
    public void start(long millis) {
        handler.removeCallbacks(tick);
        endTime = SystemClock.elapsedRealtime() + millis;
        tick.run();
    }

    /** Stops the ticking; the text keeps the last value shown. */
    public void stop() {
        handler.removeCallbacks(tick);
    }

    private void showRemaining(long millis) {
        long seconds = (millis + 999) / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }
}
