/*
 * Activity that fills a WebView with the publisher's terms from the shared app configuration once,
 * when created, and reports the screen to analytics every time it comes to the front.
 */
package com.mellabex.library.otheractivities;

import android.os.Bundle;
import android.webkit.WebView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.model.dynamicAppConfigModels.PublisherParams;

/**
 * Shows the publisher's terms and conditions from the app configuration: the configured HTML
 * when there is any, else the page at the configured URL.
 */
public class Terms extends UbiActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A value of 0 means no animation resource, so this window opens and closes without a
        // transition.
        getWindow().setWindowAnimations(0);
        setContentView(R.layout.terms);

        setActionBarTitle(getString(R.string.terms_title));

        WebView webView = (WebView) findViewById(R.id.terms_text);
        PublisherParams publisher = DynamicApplicationConfiguration.getInstance().getPublisherParams();
        String html = publisher.getTermsAndConditionsHtml();
        String url = publisher.getTermsAndConditionsUrl();
        // When both HTML and URL are null or empty, nothing is loaded and the WebView stays blank.
        if (html != null && html.length() > 0) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } else if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not just on creation, so returning to this screen counts as a
        // new view.
        UbiAnalytics.getInstance().trackScreen("Terms");
    }
}
