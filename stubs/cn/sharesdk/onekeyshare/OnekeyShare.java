/*
 * Setters only store values; show() throws unless ShareSDK.initSDK ran, and it builds one list row
 * per platform, plus a last row for the custom label, with the custom logo drawn only on that row.
 * Only the text reaches ShareParams, where the callback may change it; the title, URLs, image and
 * site go straight into the Toast, and disableLogo is never kept.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the social share SDK's share panel, which no registry here serves. show() lists the platforms
 * and the custom button; the custom button runs its listener; a platform gets the content, changed by the
 * callback, and, with no network to post to, a Toast shows what it would post.
 */
public class OnekeyShare {
    private static final String[] PLATFORMS = {"Wechat", "WechatMoments", "SinaWeibo", "QQ", "QZone"};

    private String _title;
    private String _titleUrl;
    private String _text;
    private String _imageUrl;
    private String _url;
    private String _site;
    private String _siteUrl;
    private ShareContentCustomizeCallback _callback;
    private Bitmap _customerLogo;
    private String _customerLabel;
    private View.OnClickListener _customerListener;

    public void setTitle(String title) { _title = title; }

    public void setTitleUrl(String titleUrl) { _titleUrl = titleUrl; }

    public void setText(String text) { _text = text; }

    public void setImageUrl(String imageUrl) { _imageUrl = imageUrl; }

    public void setUrl(String url) { _url = url; }

    public void setSite(String site) { _site = site; }

    public void setSiteUrl(String siteUrl) { _siteUrl = siteUrl; }

    // Nothing to sign in to here.
    public void disableSSOWhenAuthorize() { }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) { _callback = callback; }

    public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
        _customerLogo = enableLogo;
        _customerLabel = label;
        _customerListener = listener;
    }

    public void show(final Context context) {
        if (!ShareSDK.isStarted()) {
            throw new IllegalStateException("ShareSDK.initSDK was not called");
        }

        final List<String> labels = new ArrayList<>(Arrays.asList(PLATFORMS));
        if (_customerLabel != null) {
            labels.add(_customerLabel);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                boolean isCustomer = position == PLATFORMS.length && _customerLogo != null;
                view.setCompoundDrawablesWithIntrinsicBounds(isCustomer ? new BitmapDrawable(context.getResources(), _customerLogo) : null, null, null, null);
                return view;
            }
        };

        new AlertDialog.Builder(context).setTitle(_title).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which < PLATFORMS.length) {
                    share(context, new Platform(PLATFORMS[which]));
                } else {
                    _customerListener.onClick(null);
                }
            }
        }).show();
    }

    private void share(Context context, Platform platform) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setText(_text);

        if (_callback != null) {
            _callback.onShare(platform, params);
        }

        String post = String.format("%s: %s (%s)\n%s\n%s %s\n%s %s", platform.getName(), _title, _titleUrl, params, _url, _imageUrl, _site, _siteUrl);
        Toast.makeText(context, post, Toast.LENGTH_LONG).show();
    }
}
