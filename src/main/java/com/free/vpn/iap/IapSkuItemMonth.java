/*
 * Selectable row that inflates the monthly product layout and shows a listing's price. Its active
 * flag is mirrored onto each text view's selected state, so state-based styling in the layout
 * follows it.
 */
package com.free.vpn.iap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.free.vpn.secure.proxy.R;

public class IapSkuItemMonth extends LinearLayout {
    private TextView durationView;
    private TextView durationUnitView;
    private TextView totalPriceView;
    private TextView unitPriceView;
    /**
     * Kept apart from the View's own selected state, which this class never sets on the container.
     */
    private boolean selected;

    public IapSkuItemMonth(Context context) {
        super(context);
        setupViews(context);
    }

    public IapSkuItemMonth(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public IapSkuItemMonth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void setupViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.iap_sku_month_layout, this);
        durationView = findViewById(R.id.tvDuration);
        durationUnitView = findViewById(R.id.tvDurationUnit);
        totalPriceView = findViewById(R.id.tvTotalPrice);
        unitPriceView = findViewById(R.id.tvUnitPrice);
    }

    public boolean isItemActive() {
        return selected;
    }

    /**
     * Only the four child text views are marked selected; the LinearLayout itself is not.
     */
    public void setItemActive(boolean active) {
        this.selected = active;
        durationView.setSelected(active);
        durationUnitView.setSelected(active);
        totalPriceView.setSelected(active);
        unitPriceView.setSelected(active);
    }

    public void setSkuDetail(SkuDetails skuDetails, double monthPriceVal) {
        // Both texts come from the listing's formatted priceText, with the per-unit one wrapped in
        // the iap_sub_price string.
        totalPriceView.setText(skuDetails.priceText);
        String unitPriceText = getContext().getString(R.string.iap_sub_price, skuDetails.priceText);
        unitPriceView.setText(unitPriceText);
    }
}
