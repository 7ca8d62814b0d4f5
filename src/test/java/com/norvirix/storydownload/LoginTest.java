/*
 * Checks the login flow under Robolectric: the first screen, the web login in LoginWithFB,
 * restoring a saved session, and the cookie parsing in FBhelper and InstaProcess. A session is
 * stored in two places, the default shared preferences under the keys value, cooki, csrf, userid
 * and sessionid, and InstaProcess's static fields. The tests therefore read both.
 */
package com.norvirix.storydownload;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void firstStartShowsTitleAndBothButtonsOpenWebLogin() {
        // Each button gets a freshly set-up activity because a click finishes the activity it is
        // on.
        for (int button : new int[]{R.id.txt_login, R.id.txt_login_fb}) {
            LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
            TextView title = (TextView) activity.findViewById(R.id.title_txt);
            // The title's typeface must report billabong.ttf as its family name.
            assertEquals("billabong.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
            assertTrue(activity.findViewById(button).performClick());
            ShadowActivity shadow = shadowOf(activity);
            assertEquals(LoginWithFB.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
            assertEquals(R.anim.trans_left_in, shadow.getPendingTransitionEnterAnimationResourceId());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void webLoginRoutesLinksAndKeepsTheSession() {
        LoginWithFB activity = Robolectric.setupActivity(LoginWithFB.class);
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://www.instagram.com/accounts/signup/", web.getLastLoadedUrl());
        // At 40 percent the progress bar shows and the WebView is hidden; at 100 the progress bar
        // is gone.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

        WebViewClient client = web.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=com.instagram.android"));
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.instagram.android", market.getDataString());
        // An oauth dialog link is not followed; the WebView loads the Instagram login page
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.facebook.com/v2.2/dialog/oauth?channel=1"));
        assertEquals("https://www.instagram.com/accounts/login/", web.getLastLoadedUrl());

        // A page loaded before the login holds no sessionid: nothing is kept.
        String page = "https://www.instagram.com/";
        CookieManager.getInstance().setCookie(page, "csrftoken=tok");
        assertTrue(client.shouldOverrideUrlLoading(webView, page));
        assertEquals(page, web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertEquals("", Helper.getStringPreference(activity, "value"));

        // CookieManager adds these cookies to the csrftoken already set for the page, so the
        // page's cookie string now holds all three. The cooki preference must equal that full
        // string exactly as CookieManager returns it.
        CookieManager.getInstance().setCookie(page, "ds_user_id=42");
        CookieManager.getInstance().setCookie(page, "sessionid=s3ss");
        assertTrue(client.shouldOverrideUrlLoading(webView, page));
        // "true" under value is the flag that the returning-user test sets so that LoginActivity
        // skips the login screen.
        assertEquals("true", Helper.getStringPreference(activity, "value"));
        assertEquals("tok", Helper.getStringPreference(activity, "csrf"));
        assertEquals("42", Helper.getStringPreference(activity, "userid"));
        assertEquals("s3ss", Helper.getStringPreference(activity, "sessionid"));
        assertEquals(CookieManager.getInstance().getCookie(page), Helper.getStringPreference(activity, "cooki"));
        assertEquals(UserList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningUserRestoresSessionAndOpensUserList() {
        Application app = RuntimeEnvironment.getApplication();
        // With value set to "true", LoginActivity copies the four saved strings into InstaProcess,
        // opens UserList at once and finishes.
        Helper.setStringPreference(app, "true", "value");
        Helper.setStringPreference(app, "csrftoken=c; sessionid=s", "cooki");
        Helper.setStringPreference(app, "c", "csrf");
        Helper.setStringPreference(app, "7", "userid");
        Helper.setStringPreference(app, "s", "sessionid");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("csrftoken=c; sessionid=s", InstaProcess.cookies);
        assertEquals("c", InstaProcess.csrf);
        assertEquals("7", InstaProcess.ds_user_id);
        assertEquals("s", InstaProcess.sessionId);
        assertEquals(UserList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyACookieWithASessionidIsAcceptedAndItIsReadInAnyOrder() {
        FBhelper helper = MyApplication.getApp().getHelper();
        // Traced through getCookieValue: null returns "", so the result is false. "sessionid="
        // splits into the name and an empty value, which also gives false. "1%3Aab" is nonempty,
        // so it gives true.
        assertFalse(helper.valadateCooki(null));
        assertFalse(helper.valadateCooki("csrftoken=t; ds_user_id=1"));
        assertFalse(helper.valadateCooki("sessionid=; csrftoken=t"));
        assertTrue(helper.valadateCooki("mid=m; sessionid=1%3Aab"));

        // split with a limit of 2 cuts only at the first '=', so the value 1%3Aa=b keeps its inner
        // '='. Each part is matched by name, so the order of the cookies does not matter.
        InstaProcess.extractsetcookifb("sessionid=1%3Aa=b; mid=m; ds_user_id=9; csrftoken=t", RuntimeEnvironment.getApplication());
        assertEquals("1%3Aa=b", InstaProcess.sessionId);
        assertEquals("9", InstaProcess.ds_user_id);
        assertEquals("t", InstaProcess.csrf);
    }
}
