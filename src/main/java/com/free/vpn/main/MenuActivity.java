/*
 * Menu screen that binds each menu button to this activity as the single click listener. It
 * dispatches on the view id to open the account, premium, share, apps-proxy, feedback, privacy,
 * about, help or rate flows, or to close the menu. Other screens open it through the static
 * Launcher or through start().
 */
package com.free.vpn.main;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.free.base.BaseActivity;
import com.free.base.appmanager.AppsManagerActivity;
import com.free.base.rate.Connectivity;
import com.free.base.share.ShareHelper;
import com.free.base.rate.dialog.RateDialogFragment;
import com.free.base.settings.AboutUsActivity;
import com.free.vpn.iap.IapAccountActivity;
import com.free.vpn.iap.IapActivity;
import com.free.vpn.secure.proxy.R;

/***
 * 菜单
 */
public final class MenuActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Shared launcher instance. The Launcher constructor is private, so this field is the only way
   * to get one.
   */
  public static final Launcher launcher = new Launcher();

  public static void start(Context context) {
    launcher.launch(context);
  }

  public static final class Launcher {
    private Launcher() {
    }

    /**
     * Builds an explicit intent from whatever Context is passed in. A non-activity context would
     * need FLAG_ACTIVITY_NEW_TASK, which is not added here.
     */
    public final void launch(Context context) {
      context.startActivity(new Intent(context, MenuActivity.class));
    }
  }

  public MenuActivity() {
    // The layout resource id is handed to BaseActivity instead of being inflated here.
    super(R.layout.activity_menu);
  }

  @Override
  protected void initViews() {
    // Every button id used here must also have a case in onClick. An id with no case is silently
    // ignored there.
    findViewById(R.id.btnClose).setOnClickListener(this);
    findViewById(R.id.btnAccount).setOnClickListener(this);
    findViewById(R.id.btnPremium).setOnClickListener(this);
    findViewById(R.id.btnShare).setOnClickListener(this);
    findViewById(R.id.btnProxy).setOnClickListener(this);
    findViewById(R.id.btnFeedback).setOnClickListener(this);
    findViewById(R.id.btnPrivacyPolicy).setOnClickListener(this);
    findViewById(R.id.btnAbout).setOnClickListener(this);
    findViewById(R.id.btnHelp).setOnClickListener(this);
    findViewById(R.id.btnRate).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnClose: {
        finish();
        break;
      }

      case R.id.btnAccount: {
        IapAccountActivity.start(this);
        break;
      }

      case R.id.btnPremium: {
        // The string tells IapActivity which entry point opened the purchase page.
        IapActivity.startFrom(this, "billing_iap_page_enter_from_menu");
        break;
      }

      case R.id.btnShare: {
        ShareHelper.shareApp(this);
        break;
      }

      case R.id.btnProxy: {
        // The apps manager opens for a result, and 4000 is the request code used to tell its
        // result apart.
        startActivityForResult(new Intent(this, AppsManagerActivity.class), 4000);
        break;
      }

      case R.id.btnFeedback: {
        Connectivity.sendFeedback(this);
        break;
      }

      case R.id.btnPrivacyPolicy: {
        openPrivacyPolicy();
        break;
      }

      case R.id.btnAbout: {
        AboutUsActivity.start(this);
        break;
      }

      case R.id.btnHelp: {
        HelpActivity.companion.launch(this);
        break;
      }

      case R.id.btnRate: {
        // The dialog is added as a tagged fragment with no container view. commitAllowingStateLoss
        // avoids the IllegalStateException a plain commit throws after the state has been saved,
        // at the cost of possibly losing the add.
        RateDialogFragment rateDialog = RateDialogFragment.newInstance(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(rateDialog, RateDialogFragment.TAG);
        transaction.commitAllowingStateLoss();
        break;
      }
    }
  }
}
