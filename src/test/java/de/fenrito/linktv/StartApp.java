/*
 * Starts the app as a launcher would and prints a short report. It finds the launcher activity
 * through the package manager's launch intent, so it follows the manifest instead of naming a
 * class. It then prints the page the WebView loaded and whether each named view is visible.
 * Nothing is asserted; the test fails only if start-up throws.
 */
package de.fenrito.linktv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the manifest's launcher activity under Robolectric and prints what it shows (README). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.fenrito.linktv");
        // asSubclass throws if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(launcher.getSimpleName() + " started, page: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.m3uWebView)).getLastLoadedUrl());
        for (String name : new String[]{"player", "m3uWebView", "customPlaybackControls", "loader", "progressBar", "loaderHint"}) {
            // getIdentifier gives 0 for an unknown name, and then no view is found. Every name in
            // the list must exist in the launcher's layout.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
            System.out.println("  " + name + ": " + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
    }
}
