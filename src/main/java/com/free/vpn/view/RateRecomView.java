/*
 * Every constructor inflates rate_recom_view into this FrameLayout, so the view works both from
 * code and from XML. The inflated children become children of this view.
 */
package com.free.vpn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.free.vpn.secure.proxy.R;

/**
 * Container that only inflates the rate_recom_view layout. It has no behaviour of its own.
 */
public class RateRecomView extends FrameLayout {

    public RateRecomView(@NonNull Context context) {
        super(context);
        setupViews(context);
    }

    public RateRecomView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public RateRecomView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void setupViews(Context context) {
        // Passing this as the root with the two-argument inflate attaches the inflated views to it
        // directly.
        LayoutInflater.from(context).inflate(R.layout.rate_recom_view, this);
    }
}
