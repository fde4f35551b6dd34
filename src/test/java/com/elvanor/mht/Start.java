/*
 * Takes MainActivity through create, start, resume and visible, runs due main-looper work once,
 * and prints the loaded URL and whether the splash shows, asserting nothing.
 */
package com.elvanor.mht;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Robolectric is the host that launches MainActivity (mvn -q test -Dtest=Start). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // idle() leaves the clock where it is, so work posted with a delay has not run yet.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("page: " + shadowOf(activity._webView).getLastLoadedUrl());
        System.out.println("splash screen shows: " + (activity._splashScreen.getVisibility() == View.VISIBLE));
    }
}
