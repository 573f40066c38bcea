/*
 * Shows the bundled help page from the app assets in a WebView under the help title, and reports
 * the screen to analytics each time it resumes.
 */
package com.mellabex.library.otheractivities;

import android.os.Bundle;
import android.webkit.WebView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;

public class Help extends UbiActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setWindowAnimations(0);
        setContentView(R.layout.help);
        
        setActionBarTitle(getString(R.string.help));

        WebView webView = (WebView) findViewById(R.id.webview1);
        webView.loadUrl("file:///android_asset/help.html");  
    }

    @Override
    protected void onResume() {
        super.onResume();
        UbiAnalytics.getInstance().trackScreen("Help");
    }
    
}
