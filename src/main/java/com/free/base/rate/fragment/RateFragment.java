/*
 * Embeds the star-rating prompt in a screen as a fragment, with the layout chosen by an argument.
 * A user rating sends 5 stars to Connectivity's high-rating path and lower values to the low path,
 * then tells the Callback. The fragment is not removed at that moment; on its next resume, any
 * recorded interaction hides the root view and removes the fragment with slide animations. The dot
 * hint loop keeps its flags and Handler per instance, and the inner FragmentDotAnimator reads them
 * directly. The loop starts 400 ms after the view is built and repeats 300 ms after each move
 * until interaction or view destruction stops it.
 */
package com.free.base.rate.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.free.base.R;
import com.free.base.helper.util.AppInfo;
import com.free.base.rate.Connectivity;
import com.free.base.rate.anim.AnimatorFactory;

import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;

public class RateFragment extends Fragment implements View.OnClickListener {

    private RatingBar ratingBar;
    private View dot;
    /**
     * 0 picks the card layout; any other value picks the plain one.
     */
    private int layoutType = 0;
    /**
     * Set only through setCallback; while it is null, nothing is notified.
     */
    private Callback listener;
    private View rootView;
    private Runnable dotAnimator;
    /**
     * Set by a user rating or a tap on the view. It stops the dot loop, and it makes the next
     * onResume remove the fragment.
     */
    private boolean userInteracted;
    /**
     * True from onDestroyView until the next onResume.
     */
    private boolean destroyed;
    /**
     * Once set, every later pass of this instance starts the dot from the bar's left end.
     */
    private boolean shifted;
    private Handler handler = new Handler();

    /**
     * layoutType travels in the arguments so a recreated fragment picks the same layout.
     */
    public static RateFragment newInstance(int layoutType) {
        RateFragment rateFragment = new RateFragment();
        Bundle args = new Bundle();
        args.putInt("rate_layout_type", layoutType);
        rateFragment.setArguments(args);
        return rateFragment;
    }

    private void removeFragment() {
        FragmentActivity act = getActivity();
        // Skipped when the fragment is detached, since there is then no fragment manager to commit
        // to.
        if (isAdded() && act != null) {
            try {
                FragmentTransaction transaction =
                        act.getSupportFragmentManager().beginTransaction();
                // The order is enter, exit, pop-enter, pop-exit; a plain remove plays the exit
                // animation.
                transaction.setCustomAnimations(R.anim.fab_slide_in_from_right_slow,
                        R.anim.fab_slide_out_to_left,
                        R.anim.fab_slide_in_from_right,
                        R.anim.fab_slide_out_to_left);
                transaction.remove(RateFragment.this);
                // commit can throw, for example IllegalStateException once the activity has saved
                // its state; the error is only printed.
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignored once the fragment is detached, so no rating reaches Connectivity without an
     * activity. The caller truncates the float rating, so only a full 5 counts as high.
     */
    private void handleRating(int rating) {
        FragmentActivity act = getActivity();
        if (isAdded() && act != null) {
            if (rating == 5) {
                Connectivity.handleHighRating(act);
                Connectivity.onHighRating();
            } else {
                Connectivity.onLowRating();
                Connectivity.handleLowRating(act);
            }
            if (listener != null) {
                listener.onRated(rating);
            }
        }
    }

    private void cancelDotAnimation() {
        // Removes every pending post on this handler, not only the dot runnable.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View view) {
        userInteracted = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            layoutType = getArguments().getInt("rate_layout_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("RateTipsFragment onCreateView");

        View view = layoutInflater.inflate(layoutType == 0 ? R.layout.rate_fragment_layout_card : R.layout.rate_fragment_layout, container, false);

        rootView = view.findViewById(R.id.rateRootView);
        dot = view.findViewById(R.id.rate_dot);

        ratingBar = view.findViewById(R.id.rate_bar);

        // Only user changes count; ratings set from code arrive with fromUser false.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (fromUser) {
                    userInteracted = true;
                    Logger.d("rating = " + rating);
                    handleRating((int) rating);
                }
            }
        });

        TextView title = view.findViewById(R.id.rate_star_title_text);
        title.setText(getString(R.string.rate_us_title, AppInfo.getAppName()));

        // A tap anywhere on the inflated view marks interaction, which ends the dot loop after the
        // current move.
        view.setOnClickListener(this);
        Connectivity.onRateViewShown();

        dotAnimator = new FragmentDotAnimator(dot, ratingBar);
        // Clears an earlier post so a rebuilt view does not run two loops.
        cancelDotAnimation();
        handler.postDelayed(dotAnimator, 400L);

        return view;
    }

    @Override
    public void onDestroyView() {
        Logger.d("RateTipsFragment onDestroyView");
        // With destroyed set, a move that ends after the view is gone does not repost.
        destroyed = true;
        cancelDotAnimation();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d("RateTipsFragment onResume isDestroy = " + destroyed);
        // Cleared because by the time the fragment resumes, onCreateView has built a fresh view.
        destroyed = false;

        // If an interaction was recorded earlier, rootView is hidden at once and the fragment is
        // removed. Otherwise the Callback gets onShown on each resume.
        if (userInteracted) {
            rootView.setVisibility(View.GONE);
            removeFragment();
        } else if (listener != null) {
            listener.onShown();
        }
    }

    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    /**
     * As an inner class, it uses the fragment's userInteracted, destroyed, shifted, handler and
     * dotAnimator. It holds the views weakly, and the run ends if either is collected. Example: a
     * bar from x=100 to x=600 gives padding 50 and startX 550, or 150 once shifted.
     */
    private class FragmentDotAnimator implements Runnable {

        private final WeakReference<View> dot;
        private final WeakReference<RatingBar> ratingBar;

        public FragmentDotAnimator(View dot, RatingBar ratingBar) {
            this.dot = new WeakReference<>(dot);
            this.ratingBar = new WeakReference<>(ratingBar);
        }

        @Override
        public void run() {
            View view = this.dot.get();

            if (view == null) {
                return;
            }

            Rect dotGlobalRect = new Rect();
            view.getGlobalVisibleRect(dotGlobalRect);

            RatingBar ratingBar = this.ratingBar.get();

            if (ratingBar == null) {
                return;
            }

            Rect barGlobalRect = new Rect();
            ratingBar.getGlobalVisibleRect(barGlobalRect);

            int ratingBarWidth = barGlobalRect.right - barGlobalRect.left;

            int padding = (int) (ratingBarWidth / 10D);

            int startX = shifted ? barGlobalRect.left + padding : barGlobalRect.right - padding;
            int startY = barGlobalRect.centerY();

            int destX = dotGlobalRect.centerX() - startX;
            int destY = dotGlobalRect.centerY() - startY;

            // Start from the left end of the bar when the right end is too far away
            if (Math.abs(destX) > ratingBarWidth) {
                // Example: with the dot centered at x=20, destX = -530 exceeds the width of 500,
                // so startX becomes 150 and destX becomes -130.
                shifted = true;
                startX = barGlobalRect.left + padding;
                destX = dotGlobalRect.centerX() - startX;
            }

            view.setVisibility(View.VISIBLE);
            AnimatorSet animatorSet = AnimatorFactory.createMoveAnimator(view, destX, destY);

            if (animatorSet != null) {
                animatorSet.cancel();
                animatorSet.start();
                // While the prompt is idle and its view alive, the runnable is reposted 300 ms
                // after each move; otherwise the handler is cleared.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!userInteracted && !destroyed) {
                            View view = dot.get();
                            if (view == null) {
                                return;
                            }
                            view.setVisibility(View.INVISIBLE);
                            handler.postDelayed(dotAnimator, 300L);
                        } else {
                            cancelDotAnimation();
                        }
                    }
                });
            }
        }
    }

    /**
     * onRated comes after Connectivity has handled the rating; onShown comes on every resume with
     * no earlier interaction.
     */
    public interface Callback {
        void onRated(int rating);

        void onShown();
    }
}
