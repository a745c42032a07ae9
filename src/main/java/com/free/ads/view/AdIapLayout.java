/*
 * A clickable block that inflates the in-app-purchase guide layout into itself and, when tapped
 * anywhere, opens the activity handling the app's IabAction action. The one- and two-argument
 * constructors both chain to the three-argument one, which sets the background, inflates the
 * content and attaches the click listener.
 */
package com.free.ads.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.free.ads.R;
import com.free.base.helper.util.AppInfo;
import com.free.base.utils.ActionUtils;

public class AdIapLayout extends RelativeLayout {

    public AdIapLayout(Context context) {
        this(context, null);
    }

    public AdIapLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdIapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    private void openIapAction() {
        Intent intent = new Intent();
        intent.setAction(ActionUtils.buildAction(".IabAction"));
        // Limits the implicit intent to this app's own package, so it resolves only to an activity
        // in this app.
        intent.setPackage(AppInfo.getAppPackageName());
        getContext().startActivity(intent);
    }

    private void setupViews(Context context) {
        setBackgroundResource(R.drawable.ad_content_bg);
        LayoutInflater.from(context).inflate(R.layout.ad_content_iap_guide, this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openIapAction();
            }
        });
    }
}
