/*
 * Hosts a WebView for web sign-in and checks each navigation for a session cookie. startWebview
 * takes the FBhelper from the application, turns on JavaScript, DOM storage and third-party
 * cookies, installs both clients and loads the signup page. WebCrome shows a spinner in place of
 * the page until loading reaches 100. WebViewClass sends every navigation through
 * overrideUrlLoading. When FBhelper.valadateCooki accepts a cookie, that method passes it to
 * InstaProcess, records the login and moves on to UserList.
 */
package com.norvirix.storydownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class LoginWithFB extends Activity {

    private WebView mWebview;
    private ProgressBar progressBar;
    private FBhelper fBhelper;
    String TAG = "LoginWithFB";
    /**
     * Built during field initialization with this activity; its callbacks reach progressBar and
     * mWebview, which initView sets before any page loads.
     */
    private WebCrome webCrome = new WebCrome(this);


    private void initView(){

        // initView must run before startWebview, which configures mWebview.
        mWebview = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);


    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWebview() {


        fBhelper = MyApplication.getApp().getHelper();
        // The cookie manager is set up before any settings are applied or any page loads.
        fBhelper.createCookiManger(this);

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);

        // Third-party cookies and mixed-content mode are API 21 settings, so they are applied only
        // on those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebview,true);
            mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebview.getSettings().setSavePassword(false);
        }
        mWebview.setWebViewClient(new WebViewClass(this));
        mWebview.setWebChromeClient(webCrome);
        mWebview.loadUrl("https://www.instagram.com/accounts/signup/");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login_with_fb);
        initView();
        startWebview();
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) mWebview.getParent()).removeView(mWebview);
        mWebview.destroy();
        super.onDestroy();
    }

    private class WebCrome extends WebChromeClient {
        /**
         * Reference to the hosting activity, used to toggle its progress bar and WebView.
         */
        LoginWithFB authWithFacebookActivity = null;

        private WebCrome(LoginWithFB authWithFacebookActivity) {
            this.authWithFacebookActivity = authWithFacebookActivity;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            // While progress is below 100, the spinner shows and the page is hidden.
            if (newProgress < 100) {
                this.authWithFacebookActivity.progressBar.setVisibility(View.VISIBLE);
                this.authWithFacebookActivity.mWebview.setVisibility(View.GONE);
                return;
            }
            this.authWithFacebookActivity.progressBar.setVisibility(View.GONE);
            this.authWithFacebookActivity.mWebview.setVisibility(View.VISIBLE);
        }
    }

    private class WebViewClass extends WebViewClient {
        LoginWithFB authWithFacebookActivity = null;

        // Redirects store links to the market, sends the Facebook dialog back to the login page,
        // and finishes the login once a valid session cookie is present
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        private boolean overrideUrlLoading(WebView webView, String url){
            // A store link opens the market app in a new task; the method then returns true, so
            // the WebView itself does not load the link.
            if (url.contains("play.google.com/store/apps/details?id=com.instagram.android")) {
                Log.e(TAG, "first_if");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.instagram.android"));
                startActivity(intent);
                Log.e(TAG, "play.google.com/store/apps/details?id=com.instagram.android");
            } else if (url.contains("https://m.facebook.com/v2.2/dialog/oauth?channel")) {
                webView.loadUrl("https://www.instagram.com/accounts/login/");
                return true;
            }else {
                // Any other URL is loaded by hand, and the cookies already stored for it are read
                // right after the load starts.
                webView.loadUrl(url);
                String cookie = CookieManager.getInstance().getCookie(url);
                Log.e(TAG,"cookie received");
                if (authWithFacebookActivity.fBhelper.valadateCooki(cookie)) {
                    InstaProcess.extractsetcookifb(cookie, LoginWithFB.this);
                    // Stops the page load once the cookie has been accepted, before this screen
                    // finishes.
                    webView.stopLoading();
                    Log.e(TAG, "success");
                    Helper.setStringPreference(LoginWithFB.this, "true", "value");
                    finish();
                    Intent intent = new Intent(authWithFacebookActivity.getApplicationContext(), UserList.class);
                    finish();
                    startActivity(intent);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }

            }
            // Returning true tells the WebView that this code has handled the navigation.
            return true;
        }

        private WebViewClass(LoginWithFB authWithFacebookActivity) {
            this.authWithFacebookActivity = authWithFacebookActivity;
        }

        @Override
        @Deprecated
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Both overloads route to overrideUrlLoading, so old and new API levels take the same
            // path.
            return overrideUrlLoading(webView, url);

        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Turns the request's URL into a string so both overloads share one path.
                return overrideUrlLoading(webView, request.getUrl().toString());
        }
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {

            // Load errors are only logged; the page and the spinner state are left as they are.
            Log.e(TAG, "onReceivedError");
        }
    }
}
