package com.mellabex.library.profile;

import static com.mellabex.library.Host.find;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.facebook.internal.WebDialog;
import com.mellabex.library.Host;

import org.robolectric.shadows.ShadowDialog;

/** What a person does on the profile screens, shared by the profile and Facebook job tests. */
final class Steps {

    static final long WAIT = 30000;

    private Steps() {
    }

    /**
     * Facebook's sign-in page in the SDK's web dialog: Facebook's website can't be reached, so this does what
     * the page does once the person signs in: it redirects to the dialog's redirect URI with an access token
     * and signed request for a Facebook test user of stubs/data/backend.json.
     */
    static void facebookPage(Host host, String token, String userId) {
        host.runUntil("Facebook's sign-in page", () -> ShadowDialog.getLatestDialog() instanceof WebDialog
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null, WAIT);
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        String signed = "sig." + Base64.encodeToString(("{\"user_id\":\"" + userId + "\"}").getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getQueryParameter("redirect_uri")
                + "#access_token=" + token + "&expires_in=5183999&granted_scopes=public_profile&signed_request="
                + signed + "&state=" + Uri.encode(page.getQueryParameter("state")));
    }
}
