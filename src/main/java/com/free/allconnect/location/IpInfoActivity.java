/*
 * Shows where an IP address is located. The address is either passed in as an extra or, when
 * absent, is the device's own address. Two lookup services are queried in parallel, and the first
 * answer that parses fills the shared location fields, the text views and a Google Maps page in a
 * WebView. A native ad fragment fills the bottom container. Leaving through the toolbar can first
 * show a full-screen ad, and the screen finishes only once that ad closes. The refresh menu item
 * repeats the lookup round.
 */
package com.free.allconnect.location;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.free.ads.AdManager;
import com.free.ads.listener.AdClickListener;
import com.free.ads.fragment.NativeAdFragment;
import com.free.allconnect.R;
import com.free.base.BaseActivity;
import com.free.base.bean.IPApiBean;
import com.free.base.bean.IPBean;
import com.free.base.http.HttpClient;
import com.free.base.helper.util.AppInfo;
import com.free.base.utils.FlagUtils;
import com.squareup.picasso.Picasso;

import com.orhanobut.logger.Logger;

import java.util.Locale;

public class IpInfoActivity extends BaseActivity {

    private WebView webView;
    private View maskView;
    private ImageView flagImage;
    private TextView ipText;
    private TextView latText;
    private TextView lngText;
    private TextView cityText;
    private TextView regionText;
    private TextView countryText;
    private TextView postalText;
    private FrameLayout adContainer;
    /**
     * Address to look up. It starts from the intent extra and is then overwritten by each parsed
     * response, so a refresh queries the last resolved address rather than the device's own.
     */
    private String ip;

    private String city;
    private String latitude;
    private String longitude;
    /**
     * Coordinates as "lat,lng", dropped into the map URL's center parameter by updateViews and
     * openInMaps.
     */
    private String location;
    private String countryCode;
    private String region;
    private String postal;
    /**
     * Set from the intent; when true, closeWithAd tries to show a full-screen ad before finishing.
     */
    private boolean showCloseAd;

    private int adLayoutType;
    /**
     * Set by updateViews once one response has been shown; makes the other lookup's later success
     * ignored and stops onLoadError from counting.
     */
    private boolean infoLoaded;
    /**
     * Failed lookups in the current round; the error text appears only when it reaches 2, that is,
     * when both services failed.
     */
    private int failedCount;

    public IpInfoActivity() {
        super(R.layout.activity_ip_info);
    }

    @Override
    protected void initViews() {
        // An absent or empty value makes both lookups use the service URLs that take no address.
        ip = getIntent().getStringExtra("key_server_ip");

        adLayoutType = getIntent().getIntExtra("ad_layout_type", 0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        toolbar.setTitle("");
        // The up arrow goes through closeWithAd instead of finishing directly, so a close ad can
        // be shown first.
        toolbar.setNavigationOnClickListener(view -> {
            closeWithAd();
        });

        showCloseAd = getIntent().getBooleanExtra("key_extra_show_close_ad", false);

        flagImage = findViewById(R.id.ivCountryFlag);
        ipText = findViewById(R.id.tvIP);
        latText = findViewById(R.id.tvLat);
        lngText = findViewById(R.id.tvLng);
        cityText = findViewById(R.id.tvCity);
        regionText = findViewById(R.id.tvRegion);
        countryText = findViewById(R.id.tvCountry);
        postalText = findViewById(R.id.tvPostal);

        adContainer = findViewById(R.id.adContainer);

        maskView = findViewById(R.id.maskView);
        // The mask lies over the map; tapping it hands the current coordinates to the Maps app.
        maskView.setOnClickListener(view -> {
            openInMaps();
        });
        // openInMaps sends its intent only to the Maps package, so the mask is hidden when that
        // app is missing.
        if (!AppInfo.isAppInstalled("com.google.android.apps.maps")) {
            maskView.setVisibility(View.GONE);
        }

        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        });

        // A plain map without a center is shown until a lookup supplies coordinates.
        webView.loadUrl("https://www.google.com/maps/@?api=1&map_action=map");

        loadIpInfo();

        showAdFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_server_menu, menu);
        return true;
    }

    /**
     * Default launch: ad layout 0 and no ad on close.
     */
    public static void start(Context context) {
        startWithLayout(context, 0);
    }

    public static void startWithLayout(Context context, int layoutType) {
        startWithLayoutAndClose(context, layoutType, false);
    }

    /**
     * Every start variant ends here; the extras set match the keys read in initViews.
     */
    public static void startWithLayoutAndClose(Context context, int layoutType,
                                               boolean showAdOnClose) {
        Intent intent = new Intent(context, IpInfoActivity.class);
        intent.putExtra("ad_layout_type", layoutType);
        intent.putExtra("key_extra_show_close_ad", showAdOnClose);
        context.startActivity(intent);
    }

    public static void startWithCloseAd(Context context, boolean showCloseAd) {
        startWithLayoutAndClose(context, 0, showCloseAd);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.refresh) {
        	loadIpInfo();
        }

        return true;
    }

    private void closeWithAd() {
        // Thanks to short-circuiting, the ad is attempted only when showCloseAd is true. If
        // showAdWithCallback returns true, finishing waits for onAdClosed. If it returns false, or
        // no close ad was requested, the activity finishes at once.
        if (!showCloseAd || !AdManager.getInstance().showAdWithCallback("vpn_msg", new AdClickListener() {
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onAdClosed() {
                finish();
            }
        })) {
            finish();
        }
    }

    /**
     * Queries both services at once. Whichever response parses first fills the screen, and
     * infoLoaded makes every later one of this round ignored.
     */
    private void loadIpInfo() {
        // Resetting both flags lets a refresh go through a new round even after a previous answer
        // was shown.
        failedCount = 0;
        infoLoaded = false;
        String url = "http://ipinfo.io/json";
        if (!TextUtils.isEmpty(ip)) {
            url = String.format(Locale.ENGLISH, "http://ipinfo.io/%s/json", ip);
        }
        HttpClient.get(url, new HttpClient.HttpCallback() {
            @Override
            public void onError(String message) {
                onLoadError();
            }

            @Override
            public void onSuccess(String response) {
                Logger.d("ipinfo load success = " + response);
                runOnUiThread(() -> {
                    try {
                        // Parsing happens on the UI thread, so infoLoaded is checked and set
                        // without racing the other callback.
                        if (!infoLoaded) {
                            IPBean info = JSON.parseObject(response, IPBean.class);
                            ip = info.getIp();
                            city = info.getCity();
                            countryCode = info.getCountry();
                            region = info.getRegion();
                            location = info.getLoc();
                            // loc is expected as "lat,lng". A missing loc or comma throws here,
                            // the catch below swallows it, infoLoaded stays false, and the other
                            // service can still fill the screen.
                            String[] locInfo = info.getLoc().split(",");
                            latitude = locInfo[0];
                            longitude = locInfo[1];
                            postal = info.getPostal();

                            updateViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });

        String apiUrl = "http://ip-api.com/json";
        if (!TextUtils.isEmpty(ip)) {
            apiUrl = String.format(Locale.ENGLISH, "http://ip-api.com/json/%s", ip);
        }
        HttpClient.get(apiUrl, new HttpClient.HttpCallback() {
            @Override
            public void onError(String message) {
                onLoadError();
            }

            @Override
            public void onSuccess(String response) {
                Logger.d("ipapi load success = " + response);
                runOnUiThread(() -> {
                    try {
                        if (!infoLoaded) {
                            IPApiBean info = JSON.parseObject(response, IPApiBean.class);
                            // This service names the address "query" and gives latitude and
                            // longitude as separate numbers, which are joined into the same
                            // "lat,lng" form the first service returns.
                            ip = info.getQuery();
                            city = info.getCity();
                            countryCode = info.getCountryCode();
                            region = info.getRegionName();
                            location = info.getLat() + "," + info.getLon();
                            latitude = String.valueOf(info.getLat());
                            // postal is not assigned on this path, so the postal line keeps
                            // whatever the field held before, which is null on the first load.
                            longitude = String.valueOf(info.getLon());

                            updateViews();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * Called when a lookup fails. Once both have failed and no answer is shown, the address line
     * shows the error text.
     */
    private void onLoadError() {
        // When infoLoaded is already true, the short-circuit skips the increment. Example: the
        // first failure gives 1 and changes nothing; the second gives 2 and replaces the address
        // text with the error message.
        if (!infoLoaded && ++failedCount >= 2) {
            ipText.setText(R.string.ip_info_load_failed);
        }
    }

    private void showAdFragment() {
        try {
            adContainer.setVisibility(View.VISIBLE);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The ad layout type read from the intent picks the fragment's layout.
            NativeAdFragment fragment = NativeAdFragment.newInstanceWithLayout("vpn_shouye2",
                11, adLayoutType);
            fragmentTransaction.setCustomAnimations(R.anim.fab_slide_in_from_right_acc_dec, R.anim.fab_slide_out_to_left_acc_dec);
            fragmentTransaction.replace(R.id.adContainer, fragment);
            // Allows the commit even if the activity state has already been saved; any exception
            // here only leaves the ad out.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openInMaps() {
        // Create a Uri from an intent string. Use the result to create an Intent.
        String strUri = "https://www.google.com/maps/@?api=1&map_action=map&center=%s&zoom=12";
        // Example: location "51.5,-0.12" gives ...map_action=map&center=51.5,-0.12&zoom=12. Before
        // any lookup succeeds, location is null and the center text becomes "null".
        strUri = String.format(Locale.ENGLISH, strUri, location);
        Uri gmmIntentUri = Uri.parse(strUri);

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");

        // Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            // Without a matching activity the tap does nothing.
            startActivity(mapIntent);
        }
    }

    private void updateViews() {
        // Marked first, so any response arriving after this one is ignored.
        infoLoaded = true;
        String url = "https://www.google.com/maps/@?api=1&map_action=map&center=%s&zoom=12";
        // Recenters the embedded map on the resolved coordinates at zoom level 12.
        url = String.format(Locale.ENGLISH, url, location);
        Logger.d("url = " + url);
        webView.loadUrl(url);

        ipText.setText(ip);
        String country = FlagUtils.getCountryName(countryCode);
        // load the country flag
        try {
            String flagUrl = FlagUtils.getFlagUrl(countryCode);
            // The default flag shows while the image loads. If building the URL throws, the catch
            // sets the default flag directly.
            Picasso.get().load(flagUrl).placeholder(R.drawable.default_flag).into(flagImage);
        } catch (Exception ex) {
            ex.printStackTrace();
            // set default image
            flagImage.setImageResource(R.drawable.default_flag);
        }

        countryText.setText(country);
        postalText.setText(postal);
        cityText.setText(city);
        regionText.setText(region);

        latText.setText(latitude);
        lngText.setText(longitude);
    }
}
