/*
 * Draws a connect control whose look follows the connection state. The child views of the inflated
 * layout are looked up once. Each public setter then touches all nine of them, so the last setter
 * called alone decides what is shown. Each setter also passes a matching state to the embedded
 * SmallTimeView, which starts, stops, shows or hides its elapsed-time text. No setter reads the
 * previous state, so they can be called in any order and repeatedly.
 */
package com.free.vpn.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.free.allconnect.service.AllStateService;
import com.free.vpn.secure.proxy.R;

public class ConnectButton extends FrameLayout {

    /**
     * Of the two spinners, this one shows while connecting, loading, selecting or testing, and the
     * reverse one shows only while disconnecting; every other state hides both.
     */
    private ProgressBar progressBar;
    private ProgressBar progressBarReverse;
    private ImageView connectIcon;
    private ImageView successIcon;
    /**
     * The ring turns green only in setConnected and is purple in every other state.
     */
    private ImageView ringImage;
    private View animationView;
    private TextView connectText;
    private View timeLayout;
    private SmallTimeView timeView;

    public ConnectButton(@NonNull Context context) {
        super(context);
        setupViews(context);
    }

    public ConnectButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public ConnectButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    /**
     * All three constructors call this. Every setter dereferences the fields found here, so each
     * id must exist in the inflated layout.
     */
    private void setupViews(Context context) {
        // Passing this as the root attaches the inflated views as children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.connect_button_layout, this);
        connectIcon = (ImageView) findViewById(R.id.iv_connect);
        successIcon = (ImageView) findViewById(R.id.iv_connect_success);
        // This id is taken from the de.blinkt.openvpn R class, while every other lookup here uses
        // this app's R.
        progressBar = (ProgressBar) findViewById(de.blinkt.openvpn.R.id.progress_bar);
        progressBarReverse = (ProgressBar) findViewById(R.id.progress_bar_reverse);
        ringImage = findViewById(R.id.connectRing);
        animationView = findViewById(R.id.lottieAnimationView);
        connectText = findViewById(R.id.tvConnectText);
        timeLayout = findViewById(R.id.connectTimeLayout);
        timeView = findViewById(R.id.smallTimeView);

        // 逆时针显示进度条
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setLayoutDirection exists only from API 17, so devices older than that keep the
            // default direction for the reverse bar.
            progressBarReverse.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * This is the only state that shows the success icon and the time layout. The status text is
     * hidden but not reset, so it keeps the string set by the previous setter.
     */
    public void setConnected() {
        progressBar.setVisibility(View.GONE);
        progressBarReverse.setVisibility(View.GONE);
        ringImage.setImageResource(R.drawable.ic_connect_ring_green);
        animationView.setVisibility(View.GONE);

        connectIcon.setVisibility(View.GONE);
        successIcon.setVisibility(View.VISIBLE);
        connectText.setVisibility(GONE);
        timeLayout.setVisibility(VISIBLE);
        // CONNECTED starts the time view's one-second refresh loop and shows that view after its
        // short delay.
        timeView.setConnectStatus(AllStateService.ConnectState.CONNECTED);
    }

    public void setConnecting() {
        progressBar.setVisibility(View.VISIBLE);
        progressBarReverse.setVisibility(View.GONE);
        ringImage.setImageResource(R.drawable.ic_connect_ring_purple);
        animationView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift while
        // the spinner and animation are shown.
        connectIcon.setVisibility(View.INVISIBLE);
        successIcon.setVisibility(View.GONE);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.connect_btn_text_waiting);
        timeLayout.setVisibility(GONE);
        // The time view only records CONNECTING, and its refresh loop then stops at its next tick.
        // What the user sees here is driven by hiding timeLayout.
        timeView.setConnectStatus(AllStateService.ConnectState.CONNECTING);
    }

    /**
     * setDefault and setDisable produce the same display. Both report DISABLED, on which the time
     * view hides itself and cancels all its queued work.
     */
    public void setDefault() {
        progressBar.setVisibility(View.GONE);
        progressBarReverse.setVisibility(View.GONE);
        ringImage.setImageResource(R.drawable.ic_connect_ring_purple);
        animationView.setVisibility(View.GONE);
        connectIcon.setVisibility(View.VISIBLE);
        successIcon.setVisibility(View.GONE);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.connect_btn_text_start);
        timeLayout.setVisibility(GONE);
        timeView.setConnectStatus(AllStateService.ConnectState.DISABLED);
    }

    public void setDisable() {
        progressBar.setVisibility(View.GONE);
        progressBarReverse.setVisibility(View.GONE);
        ringImage.setImageResource(R.drawable.ic_connect_ring_purple);
        animationView.setVisibility(View.GONE);
        connectIcon.setVisibility(View.VISIBLE);
        successIcon.setVisibility(View.GONE);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.connect_btn_text_start);
        timeLayout.setVisibility(GONE);
        timeView.setConnectStatus(AllStateService.ConnectState.DISABLED);
    }

    public void setDisconnecting() {
        progressBar.setVisibility(View.GONE);
        // Only the reverse spinner runs here, which is how disconnecting looks different from
        // connecting. The time view treats DISCONNECTING like DISABLED: it hides and drops all
        // pending work.
        progressBarReverse.setVisibility(View.VISIBLE);
        ringImage.setImageResource(R.drawable.ic_connect_ring_purple);
        animationView.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        successIcon.setVisibility(View.GONE);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.connect_btn_text_waiting);
        timeLayout.setVisibility(GONE);
        timeView.setConnectStatus(AllStateService.ConnectState.DISCONNECTING);
    }

    /**
     * Loading, selecting and testing share the connecting look and differ only in the state passed
     * to the time view, which records it without changing its own display.
     */
    public void setLoading() {
        progressBar.setVisibility(View.VISIBLE);
        progressBarReverse.setVisibility(View.GONE);
        ringImage.setImageResource(R.drawable.ic_connect_ring_purple);
        animationView.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        successIcon.setVisibility(View.GONE);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.connect_btn_text_waiting);
        timeLayout.setVisibility(GONE);
        timeView.setConnectStatus(AllStateService.ConnectState.LOADING);
    }

    public void setSelecting() {
        progressBar.setVisibility(View.VISIBLE);
        progressBarReverse.setVisibility(View.GONE);
        ringImage.setImageResource(R.drawable.ic_connect_ring_purple);
        animationView.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        successIcon.setVisibility(View.GONE);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.connect_btn_text_waiting);
        timeLayout.setVisibility(GONE);
        timeView.setConnectStatus(AllStateService.ConnectState.SELECTING);
    }

    public void setTesting() {
        progressBar.setVisibility(View.VISIBLE);
        progressBarReverse.setVisibility(View.GONE);
        ringImage.setImageResource(R.drawable.ic_connect_ring_purple);
        animationView.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        successIcon.setVisibility(View.GONE);
        connectText.setVisibility(VISIBLE);
        connectText.setText(R.string.connect_btn_text_waiting);
        timeLayout.setVisibility(GONE);
        timeView.setConnectStatus(AllStateService.ConnectState.TESTING);
    }
}
