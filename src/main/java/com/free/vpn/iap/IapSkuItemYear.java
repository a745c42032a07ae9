/*
 * Selectable row that inflates the yearly product layout and shows the yearly price, a discount
 * percentage against twelve monthly payments, and a per-month price. As in the monthly row, the
 * active flag is copied onto the selected state of the child views, here including the unit-price
 * wrapper.
 */
package com.free.vpn.iap;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.free.vpn.secure.proxy.R;

import com.orhanobut.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

public class IapSkuItemYear extends LinearLayout {
    private TextView durationView;
    private TextView durationUnitView;
    private TextView totalPriceView;
    private TextView unitPriceView;
    private TextView discountView;
    private View unitPriceWrapperView;

    private boolean selected;

    public IapSkuItemYear(Context context) {
        super(context);
        setupViews(context);
    }

    public IapSkuItemYear(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public IapSkuItemYear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }


    private void setupViews(Context context) {
        Logger.d("IapSkuYearItem setupViews");
        LayoutInflater.from(context).inflate(R.layout.iap_sku_year_layout, this);
        durationView = findViewById(R.id.tvDuration);
        durationUnitView = findViewById(R.id.tvDurationUnit);
        totalPriceView = findViewById(R.id.tvTotalPrice);
        discountView = findViewById(R.id.tvDiscount);

        unitPriceView = findViewById(R.id.tvUnitPrice);
        unitPriceWrapperView = findViewById(R.id.tvUnitPriceWrapper);
    }

    /**
     * Returns the flag set by setItemActive; it starts as false.
     */
    public boolean isItemActive() {
        return selected;
    }

    public void setItemActive(boolean active) {
        this.selected = active;
        durationView.setSelected(active);
        durationUnitView.setSelected(active);
        totalPriceView.setSelected(active);
        discountView.setSelected(active);
        unitPriceView.setSelected(active);
        unitPriceWrapperView.setSelected(active);
    }

    public void setSkuDetail(SkuDetails skuDetails, double monthPriceVal) {
        // Example: a monthly price of 9.99 and a yearly price of 59.99 give 119.88, a saving of
        // 59.89, a ratio of about 0.4996 and 50%. A zero monthly price makes the float division
        // yield infinity or NaN instead of throwing, and Math.round then gives Integer.MIN_VALUE
        // or 0.
        float monthYearTotalPrice = (float) (12 * monthPriceVal);
        float discountPrice = (float) (monthYearTotalPrice - skuDetails.priceValue);
        float discount = discountPrice / monthYearTotalPrice;
        Logger.d("monthYearTotalPrice = " + monthYearTotalPrice + " discountPrice = " + discountPrice + " discount = " + discount
                + " currency = " + skuDetails.currency + " priceText = " + skuDetails.priceText);
        int discountPercent = Math.round(100 * discount);
        String discountText = getContext().getString(R.string.iap_discount, discountPercent);
        discountView.setText(discountText);

        totalPriceView.setText(skuDetails.priceText);
        // For a yearly price of 59.99 this gives 4.999166…, which setScale(2, DOWN) truncates to
        // 4.99. The BigDecimal keeps the double's exact binary value before the truncation.
        double unitPrice = skuDetails.priceValue / 12;
        BigDecimal unitPriceBD = new BigDecimal(unitPrice);
        unitPriceBD = unitPriceBD.setScale(2, RoundingMode.DOWN);

        try {
            // Currency.getInstance turns the ISO code into a symbol in the default locale, for
            // example "USD" into "$", giving "$4.99". An unknown code throws, and the catch shows
            // the bare number instead. Going through doubleValue drops trailing zeros, so 5.00 is
            // shown as "5.0".
            Currency currency = Currency.getInstance(skuDetails.currency);
            String unitPriceText = getContext().getString(R.string.iap_sub_price, TextUtils.concat(currency.getSymbol(), String.valueOf(unitPriceBD.doubleValue())));
            unitPriceView.setText(unitPriceText);
        } catch (Exception e) {
            e.printStackTrace();
            String priceString = String.valueOf(unitPriceBD.doubleValue());
            String unitPriceText = getContext().getString(R.string.iap_sub_price, priceString);
            unitPriceView.setText(unitPriceText);
        }
    }
}
