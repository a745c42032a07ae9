/*
 * Base for screens whose layout is passed to the constructor. onCreate applies the window options
 * chosen through the protected setters, records the launcher intent, inflates the layout and then
 * calls initViews, so subclasses find their views ready there. The options are read only once, in
 * onCreate. activityVisible and activityAlive mirror the lifecycle for code that runs later, such
 * as callbacks.
 */
package com.free.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen base: sets the layout given to the constructor, then calls initViews(). The window flags
 * (full screen, translucent or light status bar) are set by subclasses before super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Layout inflated by onCreate, fixed per subclass through the constructor.
     */
    private final int layoutId;
    private boolean fullScreen;
    private boolean fullScreenLayout;
    private boolean translucentStatusBar;
    private boolean statusBarLight;
    /**
     * True between onResume and onPause.
     */
    protected boolean activityVisible;
    /**
     * True between onCreate and onDestroy.
     */
    protected boolean activityAlive;
    /**
     * The app's launcher intent, started to bring the app back from the background.
     */
    protected Intent launchIntent;

    public BaseActivity(@LayoutRes int layoutId) {
        this.layoutId = layoutId;
    }

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (translucentStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The system UI options are collected in one int and applied in a single
        // setSystemUiVisibility call, because each call replaces the earlier flags. Example:
        // fullScreenLayout and statusBarLight on API 23 give LAYOUT_FULLSCREEN | LAYOUT_STABLE |
        // LIGHT_STATUS_BAR.
        int uiFlags = 0;
        if (fullScreenLayout) {
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        // Dark status bar icons exist only from API 23 (M); below that this option is ignored.
        if (statusBarLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // With no option set, the decor view keeps its current visibility instead of being reset
        // to 0.
        if (uiFlags != 0) {
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
        activityAlive = true;
        // May be null when the package manager finds no launcher activity for this package.
        launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The layout is set before initViews, so findViewById calls there find the inflated views.
        setContentView(layoutId);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code that checks the flag during the pause already sees
        // the screen as hidden.
        activityVisible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activityAlive = false;
        super.onDestroy();
    }

    protected void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    protected void setFullScreenLayout(boolean fullScreenLayout) {
        this.fullScreenLayout = fullScreenLayout;
    }

    protected void setTranslucentStatusBar(boolean translucentStatusBar) {
        this.translucentStatusBar = translucentStatusBar;
    }

    protected boolean isTranslucentStatusBar() {
        return translucentStatusBar;
    }

    protected void setStatusBarLight(boolean statusBarLight) {
        this.statusBarLight = statusBarLight;
    }

    /**
     * Opens the privacy policy page in a browser.
     */
    protected void openPrivacyPolicy() {
        // With no browser installed, the ActivityNotFoundException is caught and the tap only
        // prints a stack trace.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
