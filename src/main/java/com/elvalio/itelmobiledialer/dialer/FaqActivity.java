/*
 * Shows the FAQ page in a WebView with a percentage progress indicator and a back button. A
 * live-chat button builds visitor details for the chat client from the stored full name and
 * username. It stores them in VisitorHolder and only then starts ReveChatActivity, so they are
 * already in place when the chat screen opens.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.visitor.VisitorInfo;
import com.elvalio.revechatsdk.client.ClientInfo;
import com.elvalio.revechatsdk.ui.ReveChatActivity;

public class FaqActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        WebView myWebView = (WebView) findViewById(R.id.webViewFaq);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb);
        final TextView progressText = (TextView) findViewById(R.id.tvProgress);
        myWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                // Both progress views hide at 100; any lower value shows them, so 42 displays
                // "42%".
                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
                else
                {
                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText(newProgress+"%");
                }
            }
        });
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        myWebView.setWebViewClient(new WebViewClient());
        // the page's address is a setting (DialerPref faqURL), as the app's other addresses are
        myWebView.loadUrl(getSharedPreferences("DialerPref", MODE_PRIVATE).getString("faqURL", getString(R.string.faqURL)));
        myWebView.getSettings().setJavaScriptEnabled(true);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to the superclass's back handling.
                FaqActivity.super.onBackPressed();
            }
        });

        findViewById(R.id.rl_liveChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account id is set on the shared ClientInfo instance before the visitor is
                // built.
                ClientInfo.INSTANCE.setAccountId("YOUR_REVECHAT_ACCOUNT_ID");

                String name = AppPrefs.getFullName();
                String uniqueId = AppPrefs.getUsername();
                String gourpId = "";
                String token = "";
                // The normalised username becomes the group id when NetworkUtil recognises it as
                // one; otherwise the group id stays empty and the username is used as the token.
                uniqueId = NetworkUtil.normalize(uniqueId);
                if(NetworkUtil.isGroupId(uniqueId))
                    gourpId = uniqueId;

                // with a group id no token is sent
                if(!gourpId.isEmpty())
                    token = "";
                else
                    token = uniqueId;

                VisitorInfo.Builder visitorBuilder = new VisitorInfo.Builder();
                // visitorId is set to the full name, not the username; name, which the offline form
                // shows, too.
                visitorBuilder.visitorId = name;
                visitorBuilder.name = name;
                visitorBuilder.groupId = gourpId;
                visitorBuilder.token = token;
                // Stored before the chat activity starts, so the details are already set when that
                // screen opens.
                VisitorHolder.visitor = visitorBuilder.build();


                Intent i = new Intent(FaqActivity.this, ReveChatActivity.class);
                startActivity(i);
            }
        });
    }
}
