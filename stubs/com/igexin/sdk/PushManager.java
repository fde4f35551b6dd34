package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the push service SDK, which no registry here serves. initialize() registers this install as
 * the service would, with no server: it makes a client id on the device and, once registration completes on
 * the main looper, broadcasts GET_CLIENTID to the app's own package. A message reaches the app the same way:
 * a broadcast of ACTION with CMD_ACTION = GET_MSG_DATA and the message bytes under "payload".
 */
public class PushManager {
    private static final String ACTION = "com.igexin.sdk.action.PUSH";
    private static final String CLIENT_ID_KEY = "clientId";
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        final Context app = context.getApplicationContext();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = preferences(app);

                if (!preferences.contains(CLIENT_ID_KEY)) {
                    preferences.edit().putString(CLIENT_ID_KEY, UUID.randomUUID().toString().replace("-", "")).commit();
                }

                Intent intent = new Intent(ACTION).setPackage(app.getPackageName());
                app.sendBroadcast(intent.putExtra(PushConsts.CMD_ACTION, PushConsts.GET_CLIENTID));
            }
        });
    }

    public String getClientid(Context context) {
        return preferences(context).getString(CLIENT_ID_KEY, null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.igexin.sdk", Context.MODE_PRIVATE);
    }
}
