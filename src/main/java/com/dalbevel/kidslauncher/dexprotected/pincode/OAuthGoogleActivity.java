/*
 * Runs the Google OAuth sign-in in a full-screen WebView and returns the authorization code to the
 * caller. It clears cookies, loads the authorize endpoint built by addParamsToUrl, and inspects
 * each page as it starts loading. The first URL under the callback address finishes the activity.
 * The result is RESULT_OK with the code only when that URL has no error parameter. This class does
 * not exchange the code for tokens.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalbevel.kidslauncher.R;

import org.androidannotations.annotations.EActivity;

@EActivity
public class OAuthGoogleActivity extends AppCompatActivity {

    /**
     * Query parameter of the callback URL that carries the authorization code.
     */
    private static final String URL_GOOGLE_OAUTH_CODE = "code";
    public static final String URL_GOOGLE_OAUTH_TOKEN = "access_token";
    public static final String URL_GOOGLE_OAUTH_REFRESH_TOKEN = "refresh_token";

    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
    public static final String GOOGLE_CLIENT_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    // The authorize, token and userinfo endpoints are settings: R.string.google_oauth_url,
    // google_token_url and google_userinfo_url.
    public static final String GOOGLE_CALLBACK_URL = "http://localhost/oauth2callback";

    /**
     * Intent extra key under which the code is returned to the caller.
     */
    public static final String EXTRA_GOOGLE_OAUTH_CODE = "extra_google_oauth_code";

    /**
     * Set on the first callback URL, so that later page starts for the same redirect do not set a
     * result or finish again.
     */
    private boolean mCodeReceived = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.sign_in));

        CookieSyncManager.createInstance(OAuthGoogleActivity.this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Clearing cookies forces a fresh sign-in instead of reusing an account already signed in
        // inside the WebView.
        cookieManager.removeAllCookie();

        WebView webview = new WebView(this);

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Window progress runs from 0 to 10000, so the WebView's 0–100 value is scaled by
                // 100; for example, 45 becomes 4500.
                OAuthGoogleActivity.this.setProgress(progress * 100);
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Checking at page start catches the redirect before the WebView tries to load the
                // local callback address.
                parseUrl(url);
            }
        });

        setContentView(webview);
        webview.loadUrl(addParamsToUrl(getString(R.string.google_oauth_url)));
    }

    private void parseUrl(String url) {
        try {
            if (url == null)
                return;
            if (!mCodeReceived && url.startsWith(GOOGLE_CALLBACK_URL)) {
                mCodeReceived = true;

                String code = null;

                if (!url.contains("error=")) {
                    Uri uri = Uri.parse(url);
                    code = uri.getQueryParameter(URL_GOOGLE_OAUTH_CODE);

                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_GOOGLE_OAUTH_CODE, code);

                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the scheme, host and path of url and drops any existing query. The authority is
     * taken encoded, so a port (host:port) is not escaped.
     * access_type=offline asks for a refresh token along with the code.
     */
    private String addParamsToUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = new Uri.Builder();
        // Each appended value is percent-encoded by the builder; for example, the redirect_uri
        // value has its colon and slashes escaped.
        builder.scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority()).path(uri.getPath())
                .appendQueryParameter("client_id", GOOGLE_CLIENT_ID)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", "email")
                .appendQueryParameter("redirect_uri", GOOGLE_CALLBACK_URL)
                .appendQueryParameter("access_type", "offline");
        return  builder.build().toString();
    }
}
