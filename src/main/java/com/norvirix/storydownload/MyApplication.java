package com.norvirix.storydownload;

import android.app.Application;

/**
 * The application named in the manifest. It holds the one FBhelper that the login screen uses.
 */
public class MyApplication extends Application {

    private static MyApplication app;
    private FBhelper helper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getApp() gives null until the application has been created.
        app = this;
        helper = new FBhelper();
    }

    public static MyApplication getApp() {
        return app;
    }

    public FBhelper getHelper() {
        return helper;
    }
}
