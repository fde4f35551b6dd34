/*
 * Receives broadcasts from the push SDK and forwards them to MainActivity. A message payload
 * becomes a string passed to receivePushData, which keeps it only if it is a network URL; a
 * client-id event retries the login navigation on a live activity.
 */
package com.elvanor.mht;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igexin.sdk.PushConsts;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        switch (bundle.getInt(PushConsts.CMD_ACTION))
        {
            case PushConsts.GET_MSG_DATA:
                byte [] payload = bundle.getByteArray("payload");

                if (payload != null){
                    // Bytes are decoded with the platform's default charset.
                    String pushData = new String(payload);
                    MainActivity.receivePushData(pushData);
                }
                break;

            case PushConsts.GET_CLIENTID:
                MainActivity activity = MainActivity.getInstance();

                if (activity != null){
                    activity.navigateToLoginPage();
                }

                break;

            default:
                break;
        }
    }
}
