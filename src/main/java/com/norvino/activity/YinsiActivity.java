/*
 * Shows a titled web page whose title and address arrive as intent extras. The page loads in a
 * WebView with JavaScript on and this activity exposed to page scripts under the name android.
 * start builds the intent and launches only when an address is given; onCreate reads both extras,
 * sets the toolbar title, then loads the page.
 */
package com.norvino.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norvino.R;
import com.norvino.util.AppUtils;

public class YinsiActivity extends BaseSuperActivity {
    /**
     * Extra keys shared by start, which writes them, and onCreate, which reads them back.
     */
    public final static String TITLE_EXTRA = "DATA_TITLE";
    public final static String URL_EXTRA = "DATA_URL";

    private Toolbar toolbar;
    public TextView titleText;
    private ActionBar actionBar;
    public WebView webView;
    private String title = "";
    public String url = "";

    /**
     * Loads url, enables JavaScript, exposes this activity to scripts as the object named android,
     * and sends every link click through shouldOverrideUrlLoading.
     */
    @SuppressLint("JavascriptInterface")
    private void initWebView() {
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app's own pages open here, beside the bridge; other links go to the browser.
                if (url.startsWith(AppUtils.getWebDir(YinsiActivity.this))) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returning true in both branches stops the WebView from navigating on its own,
                // since the page is either loaded explicitly or handed to another app.
                return true;
            }
        });
    }

    /**
     * Does nothing when url is null or empty, so no screen opens; the title is passed along as
     * given.
     */
    public static void start(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, YinsiActivity.class);
        if(!TextUtils.isEmpty(url)) {
            intent.putExtra(TITLE_EXTRA, title);
            intent.putExtra(URL_EXTRA, url);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yinsi);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (TextView) findViewById(R.id.toolbar_title);
        webView = (WebView) findViewById(R.id.content);

        // Both extras are read before initToolbar and initWebView, which use title and url.
        url = getIntent().getStringExtra(URL_EXTRA);
        title = getIntent().getStringExtra(TITLE_EXTRA);

        initToolbar();
        initWebView();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The action bar's own title is hidden, so the visible title is the one set on titleText.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);

        titleText.setText(title);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

}
