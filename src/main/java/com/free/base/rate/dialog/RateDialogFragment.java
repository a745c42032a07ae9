/*
 * Shows a star-rating dialog whose dot view keeps flying toward the rating bar until the user
 * acts. A five-star choice goes to Connectivity's high-rating path and any lower value goes to the
 * low-rating path. The dialog then tells the Listener and dismisses itself, and any other
 * dismissal reports onCancelled instead. The hint loop runs on one static Handler: a
 * DialogDotAnimator is posted 400 ms after the dialog is built and reposts itself 300 ms after
 * each move ends, until the userInteracted or destroyed flag stops it. These flags are static, so
 * every instance of the class shares them.
 */
package com.free.base.rate.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.free.base.R;
import com.free.base.helper.util.AppInfo;
import com.free.base.rate.Connectivity;
import com.free.base.rate.anim.AnimatorFactory;

import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;

public class RateDialogFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = RateDialogFragment.class.getSimpleName();
    /**
     * Set by any user rating or any click other than the dismiss button, and read when each dot
     * move ends to decide whether the loop goes on.
     */
    private static boolean userInteracted;
    /**
     * Cleared in onCreateDialog and set in onDestroy, so a move that ends after the fragment is
     * gone does not repost.
     */
    private static boolean destroyed;
    /**
     * Once DialogDotAnimator sets this, every later run starts the dot from the left end of the
     * bar.
     */
    private static boolean shifted;
    /**
     * Every post of the dot loop goes through this one handler, so
     * removeCallbacksAndMessages(null) on it drops all pending runs at once.
     */
    private static Handler handler = new Handler();
    private static Runnable dotAnimator;

    private RatingBar ratingBar;
    private View dot;
    private boolean cancelable;
    private Listener listener;
    /**
     * True only when handleRating closed the dialog; onDismiss uses it to tell a rating from a
     * cancel.
     */
    boolean dismissedByChoice;

    /**
     * Puts cancelable in the arguments so it is restored when the fragment is recreated. When a
     * target fragment is given, onCreate prefers it as the Listener.
     */
    public static RateDialogFragment newInstance(Fragment targetFragment, boolean cancelable) {
        RateDialogFragment dialog = new RateDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_cancelable", cancelable);
        dialog.setArguments(bundle);
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }
        return dialog;
    }

    public static RateDialogFragment newInstance(boolean cancelable) {
        return newInstance(null, cancelable);
    }

    /**
     * Only exactly 5 takes the high path. The caller truncates the float, so 4.5 becomes 4 and
     * counts as low. The high path calls handle before on, and the low path calls them in the
     * reverse order.
     */
    private void handleRating(int rating) {
        if (rating == 5) {
            Connectivity.handleHighRating(getActivity());
            Connectivity.onHighRating();
        } else {
            Connectivity.onLowRating();
            Connectivity.handleLowRating(getActivity());
        }
        if (listener != null) {
            listener.onRated(rating);
        }
        // Set before dismiss(), because dismissal reaches onDismiss, which must not report this as
        // a cancel.
        dismissedByChoice = true;
        dismiss();
    }

    @Override
    public void onClick(View view) {
        // The dismiss button closes the dialog without setting dismissedByChoice, so onDismiss
        // reports onCancelled. Any other click, such as on the root view, only stops the dot loop.
        if (view.getId() == R.id.btnDismiss) {
            dismiss();
        } else {
            userInteracted = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target fragment, else the host activity, is the listener when it implements Listener.
        Object host = getTargetFragment() != null ? getTargetFragment() : getActivity();
        if (host instanceof Listener) {
            listener = (Listener) host;
        }
        Bundle extras = getArguments();
        if (extras != null) {
            // A missing key defaults to cancelable; with no arguments at all the field stays
            // false.
            cancelable = extras.getBoolean("key_cancelable", true);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // Reset here because the flag is static and an earlier instance's onDestroy may have set
        // it.
        destroyed = false;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.rate_dialog_fragment_layout, null);

        dot = view.findViewById(R.id.rate_dot);

        ratingBar = view.findViewById(R.id.rate_bar);

        // Only user changes count; ratings set from code arrive with fromUser false and are
        // ignored.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (fromUser) {
                userInteracted = true;
                Logger.d("rating = " + rating);
                handleRating((int) rating);
            }
        });

        view.findViewById(R.id.btnDismiss).setOnClickListener(this);

        TextView title = view.findViewById(R.id.rate_star_title_text);
        title.setText(getString(R.string.rate_us_title, AppInfo.getAppName()));

        view.setOnClickListener(this);
        Connectivity.onRateViewShown();

        // Kept in the static field because the end listener reposts the runnable through that
        // field.
        dotAnimator = new DialogDotAnimator(dot, ratingBar);
        // Drops any run still pending from an earlier dialog, so only one loop runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(dotAnimator, 400L);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Applied through DialogFragment so back presses and outside touches follow the argument.
        setCancelable(cancelable);
        // If setting the transparent window background fails, the error is only printed and the
        // dialog is still returned.
        try {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rate_background_transparent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Stops pending runs; because destroyed is now set, a move already under way will not
        // repost when it ends.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!dismissedByChoice && listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.onShown();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the slide-in window animation each time the dialog starts.
        getDialog().getWindow().setWindowAnimations(R.style.animation_slide_from_right);
    }

    /**
     * Holds both views weakly, so the posted runnable keeps neither view alive, and the run ends
     * quietly once either is collected. It picks a start point near one end of the bar and passes
     * AnimatorFactory the offset from that point to the dot's center.
     */
    private static class DialogDotAnimator implements Runnable {

        private final WeakReference<View> dot;
        private final WeakReference<RatingBar> ratingBar;

        public DialogDotAnimator(View dot, RatingBar ratingBar) {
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
            // Example: a bar from x=100 to x=600 has width 500 and padding 50, so startX is 550,
            // or 150 once shifted.
            int padding = (int) (ratingBarWidth / 10D);

            int startX = shifted ? barGlobalRect.left + padding : barGlobalRect.right - padding;
            int startY = barGlobalRect.centerY();

            int destX = dotGlobalRect.centerX() - startX;
            int destY = dotGlobalRect.centerY() - startY;

            // Start from the left end of the bar when the right end is too far away
            if (Math.abs(destX) > ratingBarWidth) {
                // Example: with the dot centered at x=20, destX = 20 - 550 = -530, which is beyond
                // 500, so startX becomes 150 and destX becomes -130.
                shifted = true;
                startX = barGlobalRect.left + padding;
                destX = dotGlobalRect.centerX() - startX;
            }

            view.setVisibility(View.VISIBLE);
            AnimatorSet animatorSet = AnimatorFactory.createMoveAnimator(view, destX, destY);
            if (animatorSet != null) {
                animatorSet.cancel();
                animatorSet.start();
                // When a move ends, the dot is hidden and the same runnable is posted again after
                // 300 ms. After any interaction or destruction, the handler is cleared instead,
                // which ends the loop.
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
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                });
            }
        }
    }


    /**
     * Implemented by the target fragment or the host activity. onRated comes just before the
     * dialog dismisses itself, onCancelled follows every other dismissal, and onShown fires on
     * each resume.
     */
    public interface Listener {
        void onRated(int rating);

        void onShown();

        void onCancelled();
    }
}
