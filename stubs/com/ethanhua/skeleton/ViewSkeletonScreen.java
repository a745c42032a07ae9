// Stand-in for ethanhua Skeleton (com.ethanhua:skeleton): shows a skeleton layout in place of a
// view (same parent, position and layout params) and puts the view back on hide(). The colour is
// laid over the skeleton as a translucent tint instead of the library's shimmer.
package com.ethanhua.skeleton;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class ViewSkeletonScreen implements SkeletonScreen {

    private final View actualView;
    private final View skeletonView;

    private ViewSkeletonScreen(Builder builder) {
        actualView = builder.view;
        FrameLayout holder = new FrameLayout(actualView.getContext());
        LayoutInflater.from(actualView.getContext()).inflate(builder.layoutResId, holder, true);
        if (builder.colorResId != 0) {
            holder.setForeground(new ColorDrawable(ContextCompat.getColor(actualView.getContext(), builder.colorResId)));
        }
        skeletonView = holder;
    }

    @Override
    public void show() {
        replace(actualView, skeletonView);
    }

    @Override
    public void hide() {
        replace(skeletonView, actualView);
    }

    private static void replace(View current, View next) {
        ViewGroup parent = (ViewGroup) current.getParent();
        if (parent == null || next.getParent() != null) {
            return;
        }
        int index = parent.indexOfChild(current);
        ViewGroup.LayoutParams params = current.getLayoutParams();
        parent.removeView(current);
        parent.addView(next, index, params);
    }

    /**
     * Has no shimmer, duration or angle setters, which the library's Builder offers.
     */
    public static class Builder {
        private final View view;
        private int layoutResId;
        private int colorResId;

        public Builder(View view) {
            this.view = view;
        }

        public Builder load(int skeletonLayoutResID) {
            this.layoutResId = skeletonLayoutResID;
            return this;
        }

        public Builder color(int colorResId) {
            this.colorResId = colorResId;
            return this;
        }

        public ViewSkeletonScreen show() {
            ViewSkeletonScreen screen = new ViewSkeletonScreen(this);
            screen.show();
            return screen;
        }
    }
}
