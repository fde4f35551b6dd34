/*
 * Connects MainActivity's four view fields to the views with matching ids: inject looks each id up
 * in source through the finder, casts the view to the field's type and stores it on target. The
 * string passed with each lookup names the field it belongs to. reset sets the same four fields
 * back to null.
 */
package com.elvanor.mht;

import android.view.View;

import butterknife.ButterKnife;

import com.elvanor.mht.controls.SplashScreenView;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class MainActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final MainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field '_webView'");
    target._webView = (android.webkit.WebView) view;
    view = finder.findRequiredView(source, R.id.ptrFrame, "field '_ptrFrame'");
    target._ptrFrame = (PtrFrameLayout) view;
    view = finder.findRequiredView(source, R.id.progressBar, "field '_progressBar'");
    target._progressBar = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, R.id.splashScreen, "field '_splashScreen'");
    target._splashScreen = (SplashScreenView) view;
  }

  public static void reset(MainActivity target) {
    target._webView = null;
    target._ptrFrame = null;
    target._progressBar = null;
    target._splashScreen = null;
  }
}
