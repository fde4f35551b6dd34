/*
 * Robolectric tests of how MainActivity reacts to the push stub's broadcasts. A pushed web link
 * loads at once while the activity runs, and on resume while it is paused. A payload that is no
 * web link changes nothing, and the client-id broadcast opens the login page only once, and not
 * while a pushed link waits. broadcast() builds the intent the stub's PushManager sends, then lets
 * 5 s of main-looper time pass, so each handler and its delayed work are done before the checks.
 */
package com.elvanor.mht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.igexin.sdk.PushConsts;
import com.igexin.sdk.PushManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sends the push service's broadcasts through the app's context, so that the manifest's PushReceiver gets them. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private static final String LINK = "http://www.shop.example/item/1.html";

    private final Context _context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> _controller;

    @After
    public void close() {
        _controller.close();
    }

    private MainActivity launch() {
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return _controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private void broadcast(int command, String payload) {
        // This is the stub PushManager's action, and setPackage keeps the broadcast inside this
        // app.
        Intent intent = new Intent("com.igexin.sdk.action.PUSH").setPackage(_context.getPackageName());
        intent.putExtra(PushConsts.CMD_ACTION, command);
        // Messages carry their text as bytes under payload; a null payload adds no extra, as in
        // the client-id broadcast.
        if (payload != null) {
            intent.putExtra("payload", payload.getBytes());
        }
        _context.sendBroadcast(intent);
        idle();
    }

    private String lastLoadedUrl() {
        return shadowOf(_controller.get()._webView).getLastLoadedUrl();
    }

    @Test
    public void pushedLinkOpensAtOnceWhileRunningAndOnResumeWhilePaused() {
        launch();
        broadcast(PushConsts.GET_MSG_DATA, LINK);
        assertEquals(LINK, lastLoadedUrl());

        // While paused, the link waits and the page keeps the earlier link until resume.
        _controller.pause();
        broadcast(PushConsts.GET_MSG_DATA, LINK + "?paused");
        assertEquals(LINK, lastLoadedUrl());
        _controller.resume();
        assertEquals(LINK + "?paused", lastLoadedUrl());
    }

    @Test
    public void payloadThatIsNoWebLinkIsIgnored() {
        launch();
        String page = lastLoadedUrl();
        broadcast(PushConsts.GET_MSG_DATA, "hello");
        assertEquals(page, lastLoadedUrl());
    }

    @Test
    public void clientIdOpensLoginPageOnceAndNotWhenALinkWaits() {
        MainActivity activity = launch();
        String loginPage = "http://www.shop.example/user/login.html?clientId=" + PushManager.getInstance().getClientid(_context);
        assertEquals(loginPage, lastLoadedUrl());
        // Loading another page first makes a second login-page load visible.
        activity._webView.loadUrl(LINK);
        broadcast(PushConsts.GET_CLIENTID, null);
        assertEquals("the login page opens once", LINK, lastLoadedUrl());
        _controller.close();

        // Sent with no activity running, so the link must wait for the next one.
        broadcast(PushConsts.GET_MSG_DATA, LINK + "?waiting");
        // create() alone shows the state before start and resume.
        _controller = Robolectric.buildActivity(MainActivity.class).create();
        assertNull("a waiting link keeps the login page closed", lastLoadedUrl());
        _controller.start().resume();
        assertEquals(LINK + "?waiting", lastLoadedUrl());
    }
}
