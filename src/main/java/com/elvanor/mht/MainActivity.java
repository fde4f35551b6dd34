/*
 * Hosts a single WebView and bridges it to native features: pull-to-refresh, back navigation
 * through web history, phone links, file upload from a picker or the camera, sharing, and
 * push-driven navigation. onCreate shows a splash, and only when a network is available does it
 * register the instance, set up the push client, refresh frame and WebView, then try the login
 * page. The login URL carries the push client id, so loading waits until that id exists, and a
 * pending push URL or any earlier navigation takes precedence. Static fields hold the push URL,
 * the live instance and a running flag so the push receiver can reach the activity.
 */
package com.elvanor.mht;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.igexin.sdk.PushManager;
import com.elvanor.mht.controls.SplashScreenView;
import com.elvanor.mht.utils.FileUtils;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.StoreHouseHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    private static final String HOME_PAGE_URL = "http://www.shop.example";
    private static final String LOGIN_PAGE_URL = "http://www.shop.example/user/login.html";
    private static final String PTR_HEADER_TEXT = "MHT";
    /**
     * Used twice: as the normal splash length in milliseconds and as the delay between retries
     * while the push client id is still missing.
     */
    private static final int SPLASH_SCREEN_DURATION = 2000;
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    /**
     * Built once when the class loads, from the external storage root; camera photos are written
     * here by getTakePhotoIntent.
     */
    private static final String CAMERA_ALBUM_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mht/camera/";

    private static final String HTML_ACTION_PREFIX = "native://";
    private static final String HTML_ACTION_SEPARATOR = "\\?\\$\\$\\$\\?";
    private static final String HTML_ACTION_SHARE = "share";

    @InjectView(R.id.webView)
    WebView _webView;
    @InjectView(R.id.ptrFrame)
    PtrFrameLayout _ptrFrame;
    @InjectView(R.id.progressBar)
    ProgressBar _progressBar;
    @InjectView(R.id.splashScreen)
    SplashScreenView _splashScreen;

    /**
     * Each file request stores only one of these two callbacks, the other being null: the first
     * for the older single-Uri chooser path, the second for onShowFileChooser. Each is set to null
     * once it has been answered.
     */
    private ValueCallback<Uri> _uploadFile;
    private ValueCallback<Uri[]> _filePathCallback;
    /**
     * File the camera is told to write to; because it is deleted before the camera starts, its
     * existence on return means a photo was taken.
     */
    private File _cameraPhoto;
    /**
     * Becomes true on the first navigate call and stays true, so navigateToLoginPage does nothing
     * afterwards.
     */
    private boolean _webViewHasContent = false;
    /**
     * Static so PushReceiver can hand over a URL even when no activity is alive; handlePushData
     * consumes it, and while pending it also blocks the login page.
     */
    private static String _pushData = null;
    private static MainActivity _instance = null;
    /**
     * True only between onResume and onPause, so pushes arriving while paused wait for the next
     * onResume.
     */
    private static boolean _isRunning = false;

    public static MainActivity getInstance() {
        return _instance;
    }

    /**
     * Ignores anything that is not an http or https URL. If the activity is in the foreground the
     * URL is loaded at once; otherwise it stays in _pushData.
     */
    public static void receivePushData(String pushData) {
        if (!URLUtil.isNetworkUrl(pushData)) {
            return;
        }

        _pushData = pushData;

        if (_isRunning && _instance != null) {
            _instance.handlePushData();
        }
    }

    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network yields null, which counts as unavailable.
        return networkInfo != null && networkInfo.isAvailable();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        ButterKnife.inject(this);
        showSplashScreen();

        // Without a network, _instance stays null and the WebView is never set up; the dialog's
        // only button ends the process.
        if (isNetworkAvailable(this)){
            _instance = this;
            init();
            navigateToLoginPage();
        }
        else {
            promptNetworkUnavailable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        _isRunning = true;
        // Loads a push URL that arrived while the activity was paused or before it existed.
        handlePushData();
    }

    @Override
    protected void onPause() {
        super.onPause();

        _isRunning = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After this, receivePushData and the client-id broadcast can no longer reach this
        // activity; pushes are kept for the next instance.
        _instance = null;

        closeShareSdk();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            handleFileChooserResult(resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first; only when there is none does the default handling
        // run.
        if(keyCode == KeyEvent.KEYCODE_BACK && doneWebGoBack()){
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void showSplashScreen() {
        // First launch gets 8000 ms (2000 × 4), later launches 2000 ms; reading the flag also
        // clears it for good.
        int splashDuration = App.getInstance().getIsFirstLaunch() ? SPLASH_SCREEN_DURATION * 4 : SPLASH_SCREEN_DURATION;
        _splashScreen.show(splashDuration);
    }

    private void promptNetworkUnavailable(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Not cancelable, so the only way out is the button, which kills the process.
        dialog.setCancelable(false);
        dialog.setMessage("网络不可用。");
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApp();
            }
        });

        dialog.show();
    }

    private void exitApp(){
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void init() {
        initGetui();
        initPtrFrame();
        initWebView();
    }

    private void initGetui() {
        PushManager.getInstance().initialize(this);
    }

    private void closeShareSdk(){
        ShareSDK.stopSDK(this);
    }

    private void initPtrFrame() {
        initPtrFrameHeader();
        initPtrFrameAction();
    }

    private void initPtrFrameHeader() {
        StoreHouseHeader header = new StoreHouseHeader(this);
        header.setPadding(0, PtrLocalDisplay.dp2px(20), 0, PtrLocalDisplay.dp2px(20));
        header.initWithString(PTR_HEADER_TEXT);

        _ptrFrame.setHeaderView(header);
        // Registering the header as a UI handler lets its text animation follow the pull gesture.
        _ptrFrame.addPtrUIHandler(header);
    }

    private void initPtrFrameAction() {
        _ptrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                _webView.reload();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is allowed only when the page is scrolled to the very top;
                // otherwise the gesture scrolls the page.
                return _webView.getScrollY() == 0;
            }
        });
    }

    private void initWebView() {
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Ends the refresh animation after every page load, whether or not a pull started
                // it.
                _ptrFrame.refreshComplete();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                promptErrorOfConnectToServer();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                promptErrorOfConnectToServer();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return doneHtmlAction(url) || donePhoneCall(url) ? true : super.shouldOverrideUrlLoading(view, url);
            }
        });

        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                showProgress(newProgress);
            }

            // File chooser callbacks used by older WebView versions
            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                openFileChooser(uploadFile, null, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
                openFileChooser(uploadFile, acceptType, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                // The capture hint is dropped and only the single-Uri callback is stored.
                showFileChooser(uploadFile, null, acceptType);
            }

            //For Android 5.0+
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String acceptType = fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0 ? fileChooserParams.getAcceptTypes()[0] : null;
                showFileChooser(null, filePathCallback, acceptType);

                // Returning true means filePathCallback must later get a value, which
                // handleFileChooserResult or closeUploadFile provides.
                return true;
            }
        });
    }

    private void promptErrorOfConnectToServer(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setMessage("连接服务器失败。");
        dialog.setPositiveButton("刷新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _webView.reload();
            }
        });

        dialog.setNegativeButton("重启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitApp();
            }
        });

        dialog.show();
    }

    private boolean doneHtmlAction(String url) {
        boolean handled = false;
        boolean isHtmlAction = url.startsWith(HTML_ACTION_PREFIX);

        if (isHtmlAction) {
            String[] params = Uri.decode(url).substring(HTML_ACTION_PREFIX.length()).split(HTML_ACTION_SEPARATOR);
            String actionType = params[0];

            switch (actionType){
                case HTML_ACTION_SHARE:
                    executeHtmlActionShare(params);
                    break;
                default:
                    Toast.makeText(this, "未知行动。", Toast.LENGTH_SHORT).show();
                    break;
            }

            handled = true;
        }

        return handled;
    }

    private boolean donePhoneCall(String url) {
        boolean isPhoneCall = url.startsWith("tel:");
        boolean handled = false;

        if (isPhoneCall) {
            // The tel: URL is handed to whichever app views it instead of being loaded in the
            // WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            handled = true;
        }

        return handled;
    }

    private void showProgress(int progress) {
        _progressBar.setProgress(progress);
        // The bar hides once loading reaches 100 and reappears for any lower value.
        _progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
    }

    private void showFileChooser(ValueCallback<Uri> uploadFile, ValueCallback<Uri[]> filePathCallback, String acceptType) {
        // Both fields are replaced, so the one this request does not use becomes null.
        _uploadFile = uploadFile;
        _filePathCallback = filePathCallback;

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "选择文件");
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getChooseFileIntent(acceptType));

        boolean isChooseImage = TextUtils.equals(acceptType, "image/*");

        if (isChooseImage) {
            Intent takePhotoIntent = getTakePhotoIntent();

            if (takePhotoIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{getTakePhotoIntent()});
            }
        }

        // The result comes back through onActivityResult under FILE_CHOOSER_REQUEST_CODE.
        startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
    }

    private Intent getChooseFileIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // An empty or null type lets the picker offer any file.
        intent.setType(TextUtils.isEmpty(type) ? "*/*" : type);

        return intent;
    }

    private Intent getTakePhotoIntent() {
        boolean isExternalStorageWritable = FileUtils.isExternalStorageWritable();
        Intent intent = null;

        // Returns null when external storage is not writable, so no camera option is offered. The
        // file name is the current time in milliseconds plus .jpg.
        if (isExternalStorageWritable) {
            _cameraPhoto = new File(CAMERA_ALBUM_DIR + System.currentTimeMillis() + ".jpg");
            // Creates the album folder, then removes any file already at this path so a later
            // exists() check reflects only the camera's output.
            FileUtils.createFileDir(_cameraPhoto);
            _cameraPhoto.delete();
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(_cameraPhoto));
        }

        return intent;
    }

    private void handleFileChooserResult(int resultCode, Intent data) {
        // A result with no pending callback is ignored.
        if (_uploadFile != null || _filePathCallback != null) {
            if (resultCode == Activity.RESULT_OK) {
                Uri fileUrl = null;

                // A photo file that now exists takes priority over any picked content.
                if (_cameraPhoto != null && _cameraPhoto.exists()) {
                    FileUtils.addImageToGallery(this, _cameraPhoto);
                    fileUrl = Uri.fromFile(_cameraPhoto);
                } else if (data != null) {
                    fileUrl = data.getData();
                }

                uploadFile(fileUrl);
            } else {
                // Cancel or failure still answers the page with null so its pending request is
                // closed.
                closeUploadFile();
            }
        }
    }

    private void uploadFile(Uri uri) {
        // A successful result with neither a photo nor returned data arrives here as null and is
        // handled like a cancel.
        if (uri == null) {
            closeUploadFile();
        } else {
            if (_uploadFile != null) {
                _uploadFile.onReceiveValue(uri);
                _uploadFile = null;
            }

            if (_filePathCallback != null) {
                _filePathCallback.onReceiveValue(new Uri[]{uri});
                _filePathCallback = null;
            }

            // Clearing the photo path means the next request starts without a stale file.
            _cameraPhoto = null;
        }
    }

    private void closeUploadFile() {
        if (_uploadFile != null) {
            _uploadFile.onReceiveValue(null);
            _uploadFile = null;
        }

        if (_filePathCallback != null) {
            _filePathCallback.onReceiveValue(null);
            _filePathCallback = null;
        }

        _cameraPhoto = null;
    }

    private void navigate(String url){
        _webView.loadUrl(url);
        _webViewHasContent = true;
    }

    public void navigateToLoginPage(){
        // A page already loaded or a pending push URL wins over the login page.
        if (_webViewHasContent || _pushData != null){
            return ;
        }

        // The login URL carries the push client id as a clientId query parameter. Until the id
        // exists the method re-posts itself every 2000 ms on the WebView; a client-id broadcast
        // from PushReceiver can also call it earlier.
        String clientId = PushManager.getInstance().getClientid(this);
        if (clientId != null) {
            navigate(String.format("%s?clientId=%s", LOGIN_PAGE_URL, clientId));
        } else {
            _webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateToLoginPage();
                }
            }, SPLASH_SCREEN_DURATION);
        }
    }

    private boolean doneWebGoBack(){
        boolean handled;

        if (!_webView.canGoBack()){
            handled = false;
        }
        else {
            _webView.goBack();
            handled = true;
        }

        return handled;
    }

    private void handlePushData() {
        // Cleared after loading so the same push URL is opened only once.
        if (_pushData != null) {
            navigate(_pushData);
            _pushData = null;
        }
    }

    private void executeHtmlActionShare(String[] params) {
        // Fewer than five parts are ignored. Java's split drops trailing empty strings, so an
        // empty imageUrl at the end leaves four parts and nothing is shared.
        if (params != null && params.length >= 5) {
            String title = params[1];
            String content = params[2];
            String url = params[3];
            String imageUrl = params[4];

            showShare(title, content, url, imageUrl);
        }
    }

    private void showShare(String title, String content, String url, String imageUrl) {
        // The SDK is started on every share and stopped in onDestroy.
        ShareSDK.initSDK(this);

        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(title);
        oks.setTitleUrl(url);
        oks.setText(content);
        oks.setImageUrl(imageUrl);
        oks.setUrl(url);
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(HOME_PAGE_URL);
        oks.disableSSOWhenAuthorize();
        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                // Per-platform tweaks: the first two names share as a web page, the third gets the
                // URL appended to its text on a new line, and the rest keep the defaults.
                switch (platform.getName()){
                    case "Wechat":
                        paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                        break;
                    case "WechatMoments":
                        paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                        break;
                    case "SinaWeibo":
                        paramsToShare.setText(paramsToShare.getText() + "\n" + url);
                        break;
                    case "QQ":
                        break;
                    case "QZone":
                        break;
                }
            }
        });

        addOpenInBrowserButton(oks, url);
        oks.show(this);
    }

    private void addOpenInBrowserButton(OnekeyShare onekeyShare, final String url){
        // Adds a custom entry to the share panel that opens the shared URL in a browser app.
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_browser);
        onekeyShare.setCustomerLogo(logo, logo, "浏览器", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }
}
