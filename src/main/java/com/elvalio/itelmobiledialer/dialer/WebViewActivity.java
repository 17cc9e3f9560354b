/*
 * Shows a web page inside the app, with a title header and a theme-colored loading bar. launch
 * builds an intent carrying the url and header extras from the app-wide context, and onCreate
 * reads them back to set the header text and load the url into a WebView with JavaScript enabled.
 * The chrome client drives the progress bar, hiding it at 100, and the view client keeps link
 * navigation inside the same WebView. The back button runs the normal back handling.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.countrycom.bubbletone.R;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.elvalio.itelmobiledialer.theme.ThemeManager;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.TagLogger;

/**
 * this activity loads a web page from the given url and handles its navigation
 */
public class WebViewActivity extends BaseActivity {
    private static final TagLogger log = new TagLogger("WebViewLog");
    NumberProgressBar progressBar;

    /**
     * Starts the activity from the holder's application context, so callers need no activity of
     * their own.
     */
    public static void launch(String url, String title) {
        log.log("url : "+url);
        log.log("title : "+title);

        Intent intent = new Intent(AppContextHolder.getInstance().context, WebViewActivity.class);

        // The keys "url" and "header" must match the ones onCreate reads.
        intent.putExtra("url", url);
        intent.putExtra("header", title);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getInstance().context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because the window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        findViewById(R.id.button_back).setOnClickListener(this::onBackClicked);
        progressBar = findViewById(R.id.pb);
        progressBar.setProgress(0);
        // The blue accent is the default, so any theme other than Bounty or Graphite keeps it.
        int progressBarColor  = ContextCompat.getColor(this, R.color.accentBlue);
        switch(ThemeManager.getTheme()){
            case Bounty:
                progressBarColor = ContextCompat.getColor(this, R.color.accentBounty);
                break;
            case Graphite:
                progressBarColor = ContextCompat.getColor(this, R.color.accentGraphite);
                break;
        }

        // The filled part of the bar and its percentage text share the accent color.
        progressBar.setReachedBarColor(progressBarColor);
        progressBar.setProgressTextColor(progressBarColor);

        if (getIntent() != null) {
            // The header text is set only when the extra is present; otherwise the layout's own
            // text stays.
            if (getIntent().getStringExtra("header") != null) {
                TextView header = findViewById(R.id.header);
                header.setSelected(true);
                header.setText(getIntent().getStringExtra("header"));
                Log.e("url", " " + getIntent().getStringExtra("url"));
            }
        }

        final WebView webView = findViewById(R.id.webview);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // For example, progress 40 shows the bar at 40 and 100 hides it. A later load
                // below 100 makes the bar visible again.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the url here and returning true keeps followed links in this WebView
                // rather than passing them to another app.
                view.loadUrl(url);
                return true;
            }
        });

        if (getIntent() != null) {
            Log.e("url", " " + getIntent().getStringExtra("url"));
            webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    /**
     * Bound through the method reference in onCreate to the header's back button.
     */
    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
