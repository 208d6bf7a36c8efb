/*
 * Keeps the state that the player activity and its page share: the WebView and its load flags,
 * whether the device is a TV, a logging switch, and the callback that waits for a chosen file.
 * onCreate sets the TV flag before any subclass builds its views. All logging goes through log.
 */
package de.fenrito.linktv;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Basis-Activity mit dem Zustand, den Player und WebView teilen.
 */
public class BaseController extends Activity {
    protected WebView oM3uWebView;
    /**
     * The tests expect the page's loadSuccess bridge call to set this to true.
     */
    protected boolean bWebViewLoaded = false;
    protected boolean bHasWebViewLoadingError = false;
    /**
     * Wahr, wenn die App auf einem Fernseher läuft (UI-Modus Television).
     */
    protected boolean bIsTv = false;
    /**
     * Logging is on by default; while it is false, log writes nothing.
     */
    protected boolean bLogsEnabled = true;
    /**
     * Wartet auf die Datei, die die Seite über ihr Datei-Feld angefordert hat.
     */
    protected ValueCallback<Uri[]> mUploadMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // uiMode packs the device type and the night-mode bits into one value. Masking with
        // UI_MODE_TYPE_MASK keeps only the type, so a TV in night mode still matches
        // UI_MODE_TYPE_TELEVISION.
        bIsTv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public void log(String sMessage) {
        // Every message goes to the debug log under the single tag LinkTV.
        if (bLogsEnabled) Log.d("LinkTV", sMessage);
    }

    /**
     * Stand-in for the ad service, which is not rebuilt here: it shows no ad and only logs.
     */
    public void playAd() {
        log("playAd: no ad service (stand-in)");
    }

    /**
     * Stand-in for the ad service, which is not rebuilt here: there is no ad to hide.
     */
    public void hideAd() {
        log("hideAd: no ad service (stand-in)");
    }
}
