/*
 * Shows help text read from the "help.txt" asset, with a close button that finishes the screen.
 * Companion.launch adds no new-task flag, so it should be given an Activity context.
 */
package com.free.vpn.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.free.base.BaseActivity;
import com.free.base.utils.AssetUtils;
import com.free.vpn.secure.proxy.R;

public final class HelpActivity extends BaseActivity {

  public static final Companion companion = new Companion();

  @Override
  protected void initViews() {
    TextView view = findViewById(R.id.tvHelpContent);
    view.setText(AssetUtils.readAsset("help.txt"));

    findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public HelpActivity() {
    super(R.layout.activity_help);
  }

  public static final class Companion {

    public final void launch(Context context) {
      context.startActivity(new Intent(context, HelpActivity.class));
    }

    private Companion() {
    }

  }

}
