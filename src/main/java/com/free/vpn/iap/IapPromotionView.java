/*
 * A tappable promotion banner that opens IapActivity tagged as coming from the promotion. Every
 * constructor inflates the same layout through setupViews. The view hides itself at construction
 * when the user is VIP or promotions are disabled. hideIfPremium repeats only the VIP check for
 * later calls.
 */
package com.free.vpn.iap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.free.base.AppManager;
import com.free.vpn.secure.proxy.R;

public class IapPromotionView extends FrameLayout {

    private Context context;

    private ImageView iconView;
    private View promotionLayout;

    public IapPromotionView(Context context) {
        super(context);
        setupViews(context);
    }

    public IapPromotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public IapPromotionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void setupViews(Context context) {
        // The context is stored so the click listener can start IapActivity with it.
        this.context = context;

        // Inflating with this as the root attaches the layout directly as the view's child.
        LayoutInflater.from(context).inflate(R.layout.iap_promotion_view, this);

        promotionLayout = findViewById(R.id.promotionLayout);
        iconView = (ImageView) findViewById(de.blinkt.openvpn.R.id.ivIcon);

        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IapActivity.startFrom(IapPromotionView.this.context, "billing_iap_page_enter_from_promotion");
            }
        });
        boolean promotionDisabled = AppManager.isPromotionDisabled();
        // Visibility is decided once here; this class only ever hides the banner and has no call
        // that shows it again.
        if (SubscriptionUtils.isVipValid() || promotionDisabled) {
            this.setVisibility(View.GONE);
        }
    }

    public void hideIfPremium() {
        if (SubscriptionUtils.isVipValid()) {
            this.setVisibility(View.GONE);
        }
    }
}
