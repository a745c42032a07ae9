/*
 * Builds a slide-in animation that plays X and Y translation together on one view.
 */
package com.free.base.rate.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public final class AnimatorFactory {

    private AnimatorFactory() {
    }

    /**
     * Moves the view from (-dx, -dy) back to its own place in 800 ms; null without a view.
     */
    public static AnimatorSet createMoveAnimator(View view, int dx, int dy) {
        if (view == null) {
            return null;
        }
        AnimatorSet set = new AnimatorSet();
        // Both animators start at the negated offsets, so positive dx and dy bring the view in
        // from above and to the left. The caller must start the returned set.
        set.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -dx, 0f),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -dy, 0f));
        set.setDuration(800L);
        return set;
    }
}
