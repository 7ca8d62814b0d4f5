package com.norvirix.storydownload;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Cookie handling for the WebView login.
 */
public class FBhelper {

    /**
     * Makes the CookieManager accept cookies, so the login page can leave its session cookie.
     */
    public void createCookiManger(Context context) {
        // The context is ignored; CookieManager is one instance for the whole process.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    /**
     * True only for a cookie string that holds a sessionid, which Instagram sets once the user is
     * logged in. A page without cookies gives null.
     */
    public boolean valadateCooki(String cookie) {
        // A sessionid with an empty value, as in "sessionid=; csrftoken=t", also gives false.
        return !InstaProcess.getCookieValue(cookie, "sessionid").isEmpty();
    }
}
