/*
 * Robolectric tests that drive MainActivity from outside. They call the WebView clients held by
 * ShadowWebView directly to fake page finishes, errors, progress, link clicks and file choosers,
 * then check what the activity loads, shows, starts or reports. Each test begins with launch(),
 * which sets the three fields, and close() shuts the controller the field holds after each test.
 * The main looper is paused, so idle() moves its clock by exact amounts, which is how splash
 * timing is measured.
 */
package com.elvanor.mht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.igexin.sdk.PushManager;

import in.srain.cube.views.ptr.header.StoreHouseHeader;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity loads this page with "?clientId=" and the push client id appended.
     */
    private static final String LOGIN_PAGE_URL = "http://www.shop.example/user/login.html";
    private static final String ITEM_URL = "http://www.shop.example/item/1";

    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;
    private WebView _webView;

    @After
    public void close() {
        // Every test calls launch(), so _controller is set here; after a relaunch this closes the
        // newer activity.
        _controller.close();
    }

    private void launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible;
        // idle(0) then runs work already posted for now without moving the clock.
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        _activity = _controller.get();
        _webView = _activity._webView;
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then; calls add
        // up, so idle(2000) then idle(6000) checks a point 8000 ms after launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ShadowWebView web() {
        return shadowOf(_webView);
    }

    private static String messageOf(AlertDialog dialog) {
        // Reads the text the dialog shows in the framework's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchShowsSplashAndOpensLoginPageWithClientId() {
        launch();
        String clientId = PushManager.getInstance().getClientid(_activity);
        assertNotNull(clientId);
        // The client id is read after launch, so the login URL must carry whatever id the push
        // stub had stored by then.
        assertEquals(LOGIN_PAGE_URL + "?clientId=" + clientId, web().getLastLoadedUrl());
        // Worked timing: the first splash still shows at 2000 ms and is gone by 8000 ms.
        idle(2000);
        assertEquals("the first launch has the long splash", View.VISIBLE, _activity._splashScreen.getVisibility());
        idle(6000);
        assertEquals(View.GONE, _activity._splashScreen.getVisibility());

        // Relaunching keeps the same application and its stored data, so this launch is not the
        // first and its splash is gone by 2000 ms.
        _controller.close();
        launch();
        assertEquals(View.VISIBLE, _activity._splashScreen.getVisibility());
        idle(2000);
        assertEquals(View.GONE, _activity._splashScreen.getVisibility());
    }

    @Test
    public void launchWithoutNetworkPromptsAndLoadsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        // No active network is set before launch, so the activity's start-up check finds none.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("网络不可用。", messageOf(dialog));
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Not cancelable, so back or an outside touch cannot dismiss it, only its button.
        assertFalse(shadowOf(dialog).isCancelable());
        // Four seconds later the WebView has still loaded no URL, so no delayed load runs without
        // a network.
        idle(4000);
        assertNull(web().getLastLoadedUrl());
    }

    @Test
    public void pullToRefreshStartsAtTopReloadsAndEndsWithThePage() {
        launch();
        // A non-empty item list shows the header was given something to draw at start-up.
        assertFalse(((StoreHouseHeader) _activity._ptrFrame.getHeaderView()).mItemList.isEmpty());

        // With the page scrolled 100 px down, the frame must leave the drag to the WebView, so no
        // reload happens.
        _webView.scrollTo(0, 100);
        pull();
        assertEquals("no pull while scrolled down", 0, web().getReloadInvocations());
        _webView.scrollTo(0, 0);
        pull();
        assertTrue(_activity._ptrFrame.isRefreshing());
        assertEquals(1, web().getReloadInvocations());
        // The frame delays completing a refresh until its minimum loading time has passed, which
        // the paused clock would never reach here, so the minimum is set to 0.
        _activity._ptrFrame.setLoadingMinTime(0);
        // A finished page ends the refresh.
        web().getWebViewClient().onPageFinished(_webView, LOGIN_PAGE_URL);
        assertFalse(_activity._ptrFrame.isRefreshing());
    }

    private void pull() {
        // Down, two moves and up, each 100 px lower than the last: y runs 10, 110, 210, 310, a 300
        // px drag down at x = 10.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            _activity._ptrFrame.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10, 10 + 100 * i, 0));
        }
    }

    @Test
    public void progressBarShowsLoadProgressAndHidesAtHundred() {
        launch();
        // Calls the chrome client as the WebView would while loading.
        web().getWebChromeClient().onProgressChanged(_webView, 40);
        assertEquals(40, _activity._progressBar.getProgress());
        assertEquals(View.VISIBLE, _activity._progressBar.getVisibility());
        web().getWebChromeClient().onProgressChanged(_webView, 100);
        assertEquals(View.GONE, _activity._progressBar.getVisibility());
    }

    @Test
    public void failedLoadShowsOneErrorDialogWhoseRefreshReloads() {
        launch();
        // WebResourceRequest is an interface, so a dynamic proxy implements it: isForMainFrame
        // answers true, so the error counts as the page's own, and every other method returns the
        // login page's Uri, which is what getUrl needs.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? true : Uri.parse(LOGIN_PAGE_URL));
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        // Counting before and after checks that one error opens exactly one dialog, whatever
        // dialogs were shown earlier.
        int dialogs = ShadowDialog.getShownDialogs().size();
        web().getWebViewClient().onReceivedError(_webView, request, error);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("连接服务器失败。", messageOf(dialog));
        assertEquals("重启", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button reloads; the dialog hands clicks to its listener through a posted
        // message, so idle(0) runs it before the count is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(1, web().getReloadInvocations());
    }

    @Test
    public void shareLinkOpensSharePanelAndOtherActionsDoNot() {
        launch();
        // Five parts joined by ?$$$?: the action, the URL-encoded title, the text, the item link
        // and the image link.
        String link = "native://share?$$$?" + Uri.encode("标题") + "?$$$?Text?$$$?" + ITEM_URL + "?$$$?http://www.shop.example/1.jpg";
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(_webView, link));
        // Returning true means the app handled the link and the WebView stays on the login page.
        assertTrue(web().getLastLoadedUrl().startsWith(LOGIN_PAGE_URL));

        android.app.AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("标题", shadowOf(panel).getTitle().toString());
        // Index 2 of the stub's platform list is SinaWeibo.
        shadowOf(panel).clickOnItem(2);
        // The stub writes name: title (titleUrl), then the params, then url and image, then site
        // and site URL; the second and third lines show the activity's callback turned SinaWeibo's
        // text Text into Text, a line break and the item link, with no web-page type.
        assertEquals("SinaWeibo: 标题 (" + ITEM_URL + ")\nText\n" + ITEM_URL + "\n" + ITEM_URL + " http://www.shop.example/1.jpg\n"
                + "MHT http://www.shop.example", ShadowToast.getTextOfLatestToast());
        // Index 5 is past the five platforms, so it is the custom button, which opens the item
        // link in a browser.
        shadowOf(panel).clickOnItem(5);
        Intent browser = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ITEM_URL, browser.getDataString());

        // A share link with only four parts is still handled but opens no panel.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(_webView, "native://share?$$$?title?$$$?text?$$$?url"));
        assertEquals("fewer parts open no panel", panel, ShadowAlertDialog.getLatestAlertDialog());
        // Any other native action is handled with an unknown-action toast.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(_webView, "native://pay"));
        assertEquals("未知行动。", ShadowToast.getTextOfLatestToast());

        _controller.close();
        // Closing the activity stops the share SDK.
        assertFalse(ShareSDK.isStarted());
    }

    @Test
    public void telLinkOpensDialerAndWebLinksLoadInPage() {
        launch();
        // Phone links go to the dialer as ACTION_VIEW intents, while ordinary web links return
        // false so the WebView loads them itself.
        assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(_webView, "tel:10086"));
        Intent dial = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(_webView, ITEM_URL));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileChooserHandsBackCameraPhotoChosenFileOrNull() throws Exception {
        // Mounted storage, set before launch, lets the activity offer a camera photo file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        Uri[][] chosen = new Uri[1][];
        WebChromeClient.FileChooserParams images = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        // Returning true means the activity took the callback and will answer it.
        assertTrue(web().getWebChromeClient().onShowFileChooser(_webView, value -> chosen[0] = value, images));
        Intent chooser = shadowOf(_activity).getNextStartedActivity();
        assertEquals("选择文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The chooser offers the camera first, with EXTRA_OUTPUT naming the file the photo is to
        // be written to.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // createNewFile throws if the folder is missing and returns false if the file exists, so
        // this also proves the activity made the mht/camera folder and chose a new name.
        assertTrue(photo.getParent().endsWith("/mht/camera") && photo.createNewFile());
        // RESULT_OK with no data intent means the camera was picked, so the callback gets the
        // photo file's Uri and its path goes to the media scanner.
        shadowOf(_activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), chosen[0][0]);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));

        // The older WebView's form, with no accept type; its callback gets one value.
        Uri[] uploaded = new Uri[2];
        // The one-argument openFileChooser overrides no public method, so it is found by name;
        // setAccessible lets invoke reach it through the client's class, which need not be public.
        Method openFileChooser = web().getWebChromeClient().getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        // The first value lands in slot 0 and any later one in slot 1, to catch a second call.
        openFileChooser.invoke(web().getWebChromeClient(), (ValueCallback<Uri>) value -> uploaded[uploaded[0] == null ? 0 : 1] = value);
        chooser = shadowOf(_activity).getNextStartedActivity();
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        // Two results for the same request: only the first reaches the callback, so the activity
        // drops it after one answer.
        for (int i = 0; i < 2; i++) {
            shadowOf(_activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/" + i)));
        }
        assertEquals(Uri.parse("content://files/0"), uploaded[0]);
        assertNull(uploaded[1]);

        // A cancelled chooser still answers the callback, with null; chosen[0] held the photo
        // before, so null proves the call happened.
        web().getWebChromeClient().onShowFileChooser(_webView, value -> chosen[0] = value, images);
        shadowOf(_activity).receiveResult(shadowOf(_activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void backKeyGoesBackInPageElseLeavesActivity() {
        launch();
        // With history, back steps the page back and keeps the activity; without it, the goBack
        // count stays 1 and the activity finishes.
        web().setCanGoBack(true);
        back();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(_activity.isFinishing());

        web().setCanGoBack(false);
        back();
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(_activity.isFinishing());
    }

    private void back() {
        // A full press, down then up, since the framework's back handling acts on the up that
        // follows a tracked down.
        _activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        _activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
