/*
 * Shows the app's icon and name on a panel coloured from the info_background attribute or the
 * primary colour, then either shrinks a same-coloured mask or only waits, and calls the
 * AnimListener when done. startAnim drives the mask's width through a ViewWrapper after a delay of
 * a tenth of duration, so setDuration must come before it. startCountdown hides the mask and just
 * times out. endAnim can end only the animator made by the latest startAnim.
 */
package com.free.base.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.free.base.R;
import com.free.base.helper.util.AppInfo;
import com.free.base.helper.util.ScreenUtils;
import com.free.base.helper.util.DensityUtils;
import com.free.base.helper.util.Utils;

import com.orhanobut.logger.Logger;

public class AppInfoView extends FrameLayout {
    /**
     * Resolved once, when the class is first loaded, so Utils.getApp() must already return the
     * application by then; every view whose XML sets no info_background falls back to it.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = ContextCompat.getColor(Utils.getApp(), R.color.colorPrimary);

    private FrameLayout rootView;
    private View maskView;
    private ImageView ivAppIcon;
    private TextView tvAppName;
    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private long duration = 3000;

    private ObjectAnimator animator;
    private ViewWrapper viewWrapper;
    private AnimListener animListener;

    public AppInfoView(Context context) {
        super(context);
        setupViews(context, null);
    }

    public AppInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context, attrs);
    }

    public AppInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context, attrs);
    }

    private void setupViews(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.app_info_view, this);
        rootView = findViewById(R.id.rootView);
        maskView = findViewById(R.id.maskView);
        ivAppIcon = findViewById(R.id.ivAppIcon);
        tvAppName = findViewById(R.id.tvAppName);
        ivAppIcon.setImageDrawable(AppInfo.getAppIcon());
        tvAppName.setText(AppInfo.getAppName());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppInfoView);
            backgroundColor = a.getColor(R.styleable.AppInfoView_info_background, DEFAULT_BACKGROUND_COLOR);
            a.recycle();
        }
        rootView.setBackgroundColor(backgroundColor);
        maskView.setBackgroundColor(backgroundColor);
    }

    public void endAnim() {
        // isStarted is also true while the start delay runs, and end() jumps to the final width
        // and fires onAnimationEnd, so the listener's onAnimEnd still runs.
        if (animator != null && animator.isStarted()) {
            animator.end();
        }
    }

    public long getStartDelay() {
        // Integer division: the default 3000 ms gives a 300 ms delay, and a duration under 10
        // gives 0.
        return duration / 10;
    }

    public void setAnimListener(AnimListener animListener) {
        this.animListener = animListener;
    }

    public void setAppIcon(int resId) {
        ivAppIcon.setImageResource(resId);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void startAnim() {
        viewWrapper = new ViewWrapper(maskView);
        // The mask goes from this width down to 0; with a 1080-pixel screen and dpToPx returning
        // 300, it runs from 780 to 0.
        int maxWidth = ScreenUtils.getScreenWidth() - DensityUtils.dpToPx(100.0F);
        // ObjectAnimator applies each interpolated int by calling the wrapper's setWidth, so
        // ViewWrapper must offer that method.
        animator = ObjectAnimator.ofInt(viewWrapper, "width", maxWidth, 0);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.d("onAnimationEnd");
                if (animListener != null) {
                    animListener.onAnimEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            }
        });

        animator.setDuration(duration);
        animator.setStartDelay(getStartDelay());
        animator.start();
    }

    public interface AnimListener {
        void onAnimEnd();
    }


    public void startCountdown(int duration) {
        maskView.setVisibility(GONE);
        // Counts from the given milliseconds to 0 with no update listener, so it serves only as a
        // timer; it is kept local, so endAnim cannot end it.
        ValueAnimator animator = ValueAnimator.ofInt(duration, 0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animListener != null) {
                    animListener.onAnimEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Uses the parameter, not the duration field, and sets no start delay.
        animator.setDuration(duration);
        animator.start();
    }
}
