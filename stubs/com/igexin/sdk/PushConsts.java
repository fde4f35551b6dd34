package com.igexin.sdk;

/**
 * Stand-in for the push service SDK, which no registry here serves: the extras key and command codes
 * of the broadcasts that {@link PushManager} sends to the app.
 */
public class PushConsts {
    public static final String CMD_ACTION = "action";
    public static final int GET_MSG_DATA = 1;
    public static final int GET_CLIENTID = 2;
}
