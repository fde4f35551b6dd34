/*
 * Keeps a static handle to the running Application and a private preferences file that records
 * whether the app has launched before. onCreate sets both, so getInstance and getIsFirstLaunch
 * work only after it has run.
 */
package com.elvanor.mht;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class App extends Application {
    private static final String SHARED_PREFERENCES_FILE_NAME = "com.elvanor.hmt.AppSharedPreferences";
    private static final String IS_FIRST_LAUNCH_KEY = "isFirstLaunch";

    private SharedPreferences _sharedPreferences;
    private static App _instance;

    public static App getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        _instance = this;
        _sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean getIsFirstLaunch() {
        // A missing key counts as a first launch; the flag is then stored as false, so only the
        // first call ever returns true.
        boolean isFirstLaunch = _sharedPreferences.getBoolean(IS_FIRST_LAUNCH_KEY, true);

        if (isFirstLaunch) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putBoolean(IS_FIRST_LAUNCH_KEY, false);
            editor.commit();
        }

        return isFirstLaunch;
    }
}
