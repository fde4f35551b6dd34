/*
 * A white, clickable overlay that starts hidden and, when the android:src attribute names a
 * resource, fills itself with that drawable, center-cropped; show makes it visible, optionally
 * hiding it again after a delay, and hide takes it out of layout.
 */
package com.elvanor.mht.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SplashScreenView extends FrameLayout {

    private ImageView _imageView = null;

    public SplashScreenView(Context context) {
		this(context, null);
	}

	public SplashScreenView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SplashScreenView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        init(context, attrs, defStyle);
	}

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.setBackgroundColor(Color.WHITE);
        // Being clickable makes it consume touches, so views beneath it receive none while it is
        // shown.
        this.setClickable(true);

        // GONE keeps it out of layout until show is called.
        this.setVisibility(View.GONE);

        // Image comes from the android:src attribute, if any
        int resId = attrs != null ? attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0) : 0;

        initImageView(resId);
    }

    private void initImageView(int resId) {
        // resId is 0 when attrs is null or src is absent, so _imageView then stays null.
        if( resId != 0 ) {
            _imageView = new ImageView(getContext());
            _imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            _imageView.setImageDrawable(getResources().getDrawable(resId));
            this.addView(_imageView);
            // addView gave the image default layout params, which are widened here to fill this
            // view.
            ViewGroup.LayoutParams lp = _imageView.getLayoutParams();
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
        }
    }

	public void show() {
        this.setVisibility(View.VISIBLE);
	}

    public void show(final int durationInMillis) {
        this.setVisibility(View.VISIBLE);

        // The posted hide is not cancelled by later show or hide calls, so it still runs once
        // durationInMillis ends.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, durationInMillis);
    }

	public void hide() {
        this.setVisibility(View.GONE);
	}
}
