package com.norvirix.storydownload;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in session and the requests made with it to Instagram's API.
 */
public class InstaProcess {

    /**
     * The API's address. The system property "storydownload.api" points it elsewhere, such as the
     * stand-in in stubs/.
     */
    public static final String API_URL = "https://i.instagram.com/api/v1/";

    /**
     * Shared by the whole process and null until set; extractsetcookifb also copies them to
     * preferences so they can be restored on the next start.
     */
    static String cookies;
    static String csrf;
    static String ds_user_id;
    static String sessionId;

    /**
     * One story: its owner's username and the address of its image.
     */
    public static class Story {
        public final String username;
        public final String url;

        Story(String username, String url) {
            this.username = username;
            this.url = url;
        }

        /**
         * UserList's ArrayAdapter shows this text as the row label.
         */
        @Override
        public String toString() {
            return username;
        }
    }

    public static void setCookies(String cookies) {
        InstaProcess.cookies = cookies;
    }

    // The second argument is not used; LoginActivity passes null.
    public static void setCsrf(String csrf, Object unused) {
        InstaProcess.csrf = csrf;
    }

    public static void setDs_user_id(String ds_user_id) {
        InstaProcess.ds_user_id = ds_user_id;
    }

    public static void setSessionId(String sessionId) {
        InstaProcess.sessionId = sessionId;
    }

    /**
     * Returns the value of one cookie in a "name=value; name=value" string, or "" when it is not
     * there.
     */
    public static String getCookieValue(String cookie, String name) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                // The limit of 2 keeps any '=' inside the value, so "sessionid=1%3Aa=b" gives
                // "1%3Aa=b"; trim drops the space after each ';'.
                String[] pair = part.trim().split("=", 2);
                // The first match wins, and a part without '=' is skipped.
                if (pair.length == 2 && pair[0].equals(name))
                    return pair[1];
            }
        }
        return "";
    }

    /**
     * Keeps the session found in the login page's cookie and stores it under the keys that
     * LoginActivity restores from.
     */
    public static void extractsetcookifb(String cookie, Context context) {
        // A cookie that is missing is kept and stored as "", the same value getStringPreference
        // returns for an unset key.
        setCookies(cookie);
        setCsrf(getCookieValue(cookie, "csrftoken"), null);
        setDs_user_id(getCookieValue(cookie, "ds_user_id"));
        setSessionId(getCookieValue(cookie, "sessionid"));
        Helper.setStringPreference(context, cookies, "cooki");
        Helper.setStringPreference(context, csrf, "csrf");
        Helper.setStringPreference(context, ds_user_id, "userid");
        Helper.setStringPreference(context, sessionId, "sessionid");
    }

    /**
     * Fetches the stories tray of the accounts the user follows, one Story per item. A refused
     * session or a failed request throws, with the reason as the message.
     */
    public static List<Story> getStories() throws IOException, JSONException {
        // The property is read on every call, so it can change between requests.
        URL url = new URL(System.getProperty("storydownload.api", API_URL) + "feed/reels_tray/");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Cookie", cookies);
        connection.setRequestProperty("X-CSRFToken", csrf);
        connection.setRequestProperty("User-Agent", "Instagram 10.26.0 Android");
        try {
            int code = connection.getResponseCode();
            // On an error code the body comes from the error stream, which can be null; "{}" then
            // turns the message into "HTTP <code>".
            InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "{}" : read(in);
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(new JSONObject(body).optString("message", "HTTP " + code));
            List<Story> stories = new ArrayList<>();
            // A 200 body without "tray", or a reel without "user", throws JSONException.
            JSONArray tray = new JSONObject(body).getJSONArray("tray");
            for (int i = 0; i < tray.length(); i++) {
                JSONObject reel = tray.getJSONObject(i);
                String username = reel.getJSONObject("user").getString("username");
                // A reel without "items" adds no story; each item gives one Story.
                JSONArray items = reel.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONArray candidates = items.getJSONObject(j).getJSONObject("image_versions2").getJSONArray("candidates");
                    // Only the first candidate is used, and an empty candidates array throws.
                    stories.add(new Story(username, candidates.getJSONObject(0).getString("url")));
                }
            }
            return stories;
        } finally {
            // Runs after a return and after every throw.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        // The body is decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
