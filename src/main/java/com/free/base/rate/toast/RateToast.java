/*
 * Opens the Play Store page for a package. When the store app itself opened, it shows a
 * full-screen toast 1.2 s later whose content zooms in, rises and fades. launchRating first
 * targets the store app's activity directly; if that fails, it falls back to a market URI and then
 * to the web page. The toast inflates its view in the constructor and attaches it in show(), then
 * starts a ValueAnimator that drives the inner layout's alpha, scale and upward movement. cancel()
 * stops that animator.
 */
package com.free.base.rate.toast;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;

import com.free.base.R;

public class RateToast extends Toast {
    private final Context context;
    private final ViewGroup layout;
    private final View view;
    /**
     * The current animation; null before show() and after cancel().
     */
    private ValueAnimator animator;
    Interpolator interpolator;

    public RateToast(Context context) {
        super(context);
        this.context = context;

        view = LayoutInflater.from(context).inflate(R.layout.rate_gp_tip_toast_layout, null);

        layout = view.findViewById(R.id.rate_translation_layout);

        interpolator = new AccelerateDecelerateInterpolator();

        // FILL gravity stretches the toast over the screen so the layout has room to travel half
        // the screen height.
        setGravity(Gravity.FILL, 0, 0);
        setDuration(LENGTH_LONG);
    }

    public static void launchRating(Context context, String pkg) {
        // The toast follows only the direct store-app launch; the fallbacks open without it.
        if (openPlayStoreApp(context, pkg)) {
            showDelayedToast(context);
        } else {
            openMarket(context, pkg);
        }
    }

    public static void openMarket(Context context, String pkg) {
        try {
            Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            // startSafely swallows every exception, so the failure is thrown again here to reach
            // the web fallback.
            if (!startSafely(context, rate)) {
                throw new ActivityNotFoundException();
            }
        } catch (ActivityNotFoundException e) {
            Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            startSafely(context, rate);
        }
    }

    public static boolean openPlayStoreApp(Context context, String pkg) {
        final Intent rate = new Intent(Intent.ACTION_VIEW);
        rate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With an explicit component, this starts only if that activity exists; otherwise
        // startSafely returns false. The NEW_TASK flag lets a context that is not an activity
        // start it.
        rate.setClassName("com.android.vending",
                "com.google.android.finsky.activities.MainActivity");
        rate.setData(Uri.parse("market://details?id=" + pkg));
        return startSafely(context, rate);
    }

    private static void showDelayedToast(final Context context) {

        if (context == null) {
            return;
        }

        // Handler() binds to the calling thread's Looper, so the calling thread must have one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new RateToast(context).show();
            }
        }, 1200L);
    }

    /**
     * Returns false on any exception, not only ActivityNotFoundException.
     */
    public static boolean startSafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void cancel() {
        if (null != animator)
            animator.cancel();
        // Cleared so a later startAnimation builds a new animator.
        animator = null;
        super.cancel();
    }

    public void setToastView() {
        super.setView(this.view);
    }

    public void startAnimation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Half the screen height. A 1920 px display gives 960 px.
        int animTo = windowManager.getDefaultDisplay().getHeight() / 2;

        if (null != animator && animator.isRunning()) {
            animator.cancel();
        }

        // value runs linearly from 0 to 1 over 1500 ms, and runs twice because of repeat count 1
        // with restart, 3000 ms in all. In the first quarter, scale goes from 1.5 to 1 and alpha
        // from 0 to 1; for example, value 0.1 gives scale 1.3 and alpha 0.4. In the last quarter,
        // alpha falls from 1 to 0; for example, 0.9 gives 0.4.
        animator = ValueAnimator.ofFloat(0F, 1F);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                float alpha = 1f, scale = 1f;

                if (value <= 0.25) {//从1.5倍缩小并渐显
                    scale = 1.5f - 0.5f * (value * 4);
                    alpha = value * 4;
                }
                if (value >= 0.75) {//渐隐
                    alpha = (1 - value) * 4;
                }

                // The rise spans the last three quarters with easing. Value 0.625 maps to 0.5,
                // which eases to 0.5, so y is half of animTo; value 1 lifts the layout by the full
                // animTo.
                int y = (int) (interpolator.getInterpolation(Math.max(value - 0.25f, 0) / 0.75f) * animTo);

                layout.setAlpha(alpha);
                layout.setScaleX(scale);
                layout.setScaleY(scale);
                // A negative translation moves the layout upward.
                layout.setTranslationY(-y);

            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                RateToast.this.animator.cancel();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setDuration(1500);
        animator.setRepeatCount(1);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    @Override
    public void show() {
        // The custom view is attached before super.show() displays the toast.
        setToastView();
        super.show();
        startAnimation();
    }

}
