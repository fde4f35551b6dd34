package cn.sharesdk.framework;

import android.content.Context;

/** Stand-in for the social share SDK, which no registry here serves: it only tracks whether it is started. */
public class ShareSDK {
    private static boolean _isStarted = false;

    public static void initSDK(Context context) {
        _isStarted = true;
    }

    public static void stopSDK(Context context) {
        _isStarted = false;
    }

    public static boolean isStarted() {
        return _isStarted;
    }
}
