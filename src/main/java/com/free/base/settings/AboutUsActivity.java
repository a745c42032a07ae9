/*
 * An activity whose layout id goes to the BaseActivity constructor. initViews then fills the icon,
 * name and version views from AppInfo. start is the entry point and works from any Context.
 */
package com.free.base.settings;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.base.BaseActivity;
import com.free.base.R;
import com.free.base.helper.util.AppInfo;

/**
 * Shows the app's icon, name and version.
 */
public class AboutUsActivity extends BaseActivity {

    public AboutUsActivity() {
        super(R.layout.activity_about_us);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        // Starting an activity from a context that is not an activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * about_version is a format string that receives the version name.
     */
    @Override
    protected void initViews() {
        ((ImageView) findViewById(R.id.ivAboutIcon)).setImageDrawable(AppInfo.getAppIcon());
        ((TextView) findViewById(R.id.tvAboutName)).setText(AppInfo.getAppName());
        ((TextView) findViewById(R.id.tvAboutVersion)).setText(getString(R.string.about_version, AppInfo.getAppVersionName()));
    }
}
