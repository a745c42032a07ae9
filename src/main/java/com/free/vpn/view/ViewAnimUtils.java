/*
 * Animates a view opening from zero width to its measured natural width, then lets it fill its
 * parent.
 */
package com.free.vpn.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewAnimUtils {

  /**
   * 水平展开view
   */
  public static void expandWidth(final View view, long duration) {
    // UNSPECIFIED specs make the view report its natural width. The view must already have layout
    // params, because they are written directly below.
    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    final int width = view.getMeasuredWidth();

    view.getLayoutParams().width = 0;
    view.setVisibility(View.VISIBLE);
    Animation a = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, a natural width of 200 at interpolatedTime 0.5 gives 100. At 1 the width
        // becomes MATCH_PARENT instead of 200.
        view.getLayoutParams().width = interpolatedTime == 1
            ? ViewGroup.LayoutParams.MATCH_PARENT
            : (int) (width * interpolatedTime);
        view.requestLayout();
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    a.setDuration(duration);
    view.startAnimation(a);
  }
}
