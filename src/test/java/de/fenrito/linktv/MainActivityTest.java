/*
 * Drives MainActivity under Robolectric through its JavaScript bridge, its WebView clients, its
 * keys and its lifecycle, and checks what reaches the player, the views and the page. Each test
 * builds the activity with the shared controller. Streams come from a local HttpServer started by
 * serve, which logs every request's path and user agent into requests. waitFor pumps the main
 * looper while the player loads on its own threads. The @After hook stops the server and destroys
 * the activity.
 */
package de.fenrito.linktv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import de.fenrito.linktv.file_explorer.FileExplorerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A finished HLS media playlist of two 10-second segments that both point at seg.ts. This
     * gives a 20 s stream that can be seeked, which the step checks need.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg.ts\n#EXTINF:10,\nseg.ts\n#EXT-X-ENDLIST\n";

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * The server thread adds to this list while the test thread reads it, hence the copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @After
    public void stopServerAndActivity() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        if (server != null) server.stop(0);
        // a media session must be released before another one is built
        if (!controller.get().isDestroyed()) controller.destroy();
    }

    /** Serves a small HLS stream on 127.0.0.1 and records each request's path and user agent. */
    private String serve(String path) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL uses the bound port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // Each entry is the path, a space and the user agent, for example "/live.m3u8 M3U
            // IPTV".
            requests.add(name + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = null;
            // Only two paths have a body. Any other path gets 404 with no body, which is how the
            // failing-channel test causes a source error.
            if (name.equals("/live.m3u8")) body = PLAYLIST.getBytes();
            if (name.equals("/seg.ts")) {
                try (InputStream in = getClass().getResourceAsStream("/hls/seg.ts")) { body = in.readAllBytes(); }
            }
            // A length of -1 sends no body; a positive length sets the exact Content-Length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private MainActivity start() {
        // setup runs create, start, resume and the first layout, so the page, the bridge and the
        // player exist when a test begins.
        return controller.setup().get();
    }

    private static MainActivity.M3uJsConnector bridge(MainActivity activity) {
        // Returns the object registered under the name the page uses. Tests call its methods on
        // the test thread, as the page would.
        return (MainActivity.M3uJsConnector) shadowOf(activity.oM3uWebView).getJavascriptInterface("m3uConnector");
    }

    private static String lastJs(MainActivity activity) {
        return shadowOf(activity.oM3uWebView).getLastEvaluatedJavascript();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds, each advancing the looper clock by 20 ms plus a 2 ms real sleep for
        // the player and server threads. That is about 40 s of looper time before the assertion
        // fails.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl and isForMainFrame get real answers; getUrl returns the URL and
        // isForMainFrame returns true. Every other method also gets false from the name
        // comparison, so only boolean methods besides these two may be called.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame"));
    }

    private static boolean shown(Activity activity, int id) {
        // INVISIBLE and GONE both count as hidden here.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startLoadsThePageAndBuildsThePlayerWithControlsAndSubtitlesHidden() {
        MainActivity activity = start();
        // Off TV the page is index.html; the television test expects index-tv.html.
        assertEquals("file:///android_asset/index.html", shadowOf(activity.oM3uWebView).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        assertSame(activity.oPlayer, activity.oPlayerView.getPlayer());
        assertSame(activity.oPlayer, activity.oPlayerControlView.getPlayer());
        assertNotNull(activity.oMediaSession);
        assertFalse(activity.oPlayerControlView.isVisible());
        assertEquals(View.GONE, activity.oPlayerView.getSubtitleView().getVisibility());
        assertTrue(shown(activity, R.id.progressBar));
        // Until the page reports loaded, only the progress bar shows.
        assertFalse(shown(activity, R.id.m3uWebView) || shown(activity, R.id.player) || shown(activity, R.id.loaderHint));
    }

    @Test
    public void loadSuccessShowsThePageAndThePlayer() {
        MainActivity activity = start();
        bridge(activity).loadSuccess();
        assertTrue(activity.bWebViewLoaded);
        assertTrue(shown(activity, R.id.m3uWebView) && shown(activity, R.id.player));
        assertFalse(shown(activity, R.id.progressBar) || shown(activity, R.id.loaderHint));
    }

    @Test
    public void aLoadErrorShowsTheHintAndReloadLoadsThePageAgain() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.oM3uWebView).getWebViewClient();
        client.onPageFinished(activity.oM3uWebView, activity.sPlayerUrl);
        // The fake request answers isForMainFrame with true, so the error counts for the page
        // itself and brings up the hint.
        client.onReceivedError(activity.oM3uWebView, request(activity.sPlayerUrl), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        assertTrue(shown(activity, R.id.loaderHint));
        assertFalse(shown(activity, R.id.progressBar));
        // Loading another URL first makes the next assertion prove that the reload button loaded
        // sPlayerUrl again.
        activity.oM3uWebView.loadUrl("about:blank");
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals(activity.sPlayerUrl, shadowOf(activity.oM3uWebView).getLastLoadedUrl());
        assertTrue(shown(activity, R.id.progressBar));
        assertFalse(shown(activity, R.id.loaderHint));
    }

    @Test
    public void aChannelPlaysAndIsStoppedPausedResumedSteppedAndReset() throws Exception {
        MainActivity activity = start();
        MainActivity.M3uJsConnector bridge = bridge(activity);
        bridge.loadSuccess();
        String url = serve("/live.m3u8");
        bridge.loadVideo(url, "One", "News", "");
        // The loader appears as soon as loadVideo is called, before the stream buffers.
        assertTrue(shown(activity, R.id.loader));
        waitFor(activity.oPlayer::isPlaying);
        // Once the player plays, the activity tells the page through channelPlayingCallback.
        assertEquals("channelPlayingCallback();", lastJs(activity));
        assertFalse(shown(activity, R.id.loader));
        MediaItem item = activity.oPlayer.getCurrentMediaItem();
        assertEquals(url, item.localConfiguration.uri.toString());
        // With no buffer length set, the live offset is 30 s; a later test sets 12 and expects 12
        // 000 ms.
        assertEquals(30_000, item.liveConfiguration.targetOffsetMs);
        assertEquals("One", item.mediaMetadata.title.toString());
        assertEquals("News", item.mediaMetadata.artist.toString());

        bridge.stepForward();
        long forward = activity.oPlayer.getCurrentPosition();
        // The checks only bound the step sizes: forward lands at 10 s or later, and backward at
        // least 5 s before that. The 20 s stream allows both.
        assertTrue(forward >= 10_000);
        bridge.stepBackward();
        assertTrue(activity.oPlayer.getCurrentPosition() <= forward - 5_000);

        bridge.pauseVideo();
        assertFalse(activity.oPlayer.getPlayWhenReady());
        bridge.resumeVideo();
        assertTrue(activity.oPlayer.getPlayWhenReady());
        // The media keys act like the bridge calls: pause clears playWhenReady, play sets it, and
        // stop drops the player to idle.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(activity.oPlayer.getPlayWhenReady());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(activity.oPlayer.getPlayWhenReady());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        assertEquals(Player.STATE_IDLE, activity.oPlayer.getPlaybackState());
        bridge.resumeVideo();
        bridge.stopVideo();
        assertEquals(Player.STATE_IDLE, activity.oPlayer.getPlaybackState());
        bridge.resetPlayer();
        // resetPlayer clears the stored media data.
        assertNull(activity.oMediaData);
    }

    @Test
    public void aFailingChannelIsTriedOnceMoreThenThePageShowsTheError() throws Exception {
        MainActivity activity = start();
        bridge(activity).loadVideo(serve("/missing.m3u8"), "Gone", "", "");
        waitFor(() -> String.valueOf(lastJs(activity)).contains("showChannelError"));
        // The exact script the page gets: it looks up a localised message and passes "Source
        // error" along with it.
        assertEquals("var sError = getLang('channelLoadError'); showChannelError(sError, \"Source error\")", lastJs(activity));
        // The first request carries the app's own agent "M3U IPTV". At least one later request
        // uses another agent, which is the one extra try. bTryRedirect is false again afterwards.
        assertTrue(requests.contains("/missing.m3u8 M3U IPTV"));
        assertTrue(requests.stream().anyMatch(line -> !line.endsWith("M3U IPTV")));
        assertFalse(activity.bTryRedirect);
        assertFalse(shown(activity, R.id.loader));
    }

    @Test
    public void userAgentAndBufferLengthReachTheNextStreamAndLifecycleKeepsIt() throws Exception {
        MainActivity activity = start();
        MainActivity.M3uJsConnector bridge = bridge(activity);
        bridge.loadVideo(serve("/live.m3u8"), "One", "", "");
        waitFor(activity.oPlayer::isPlaying);
        // Before any setUserAgent call, streams go out with "M3U IPTV".
        assertTrue(requests.contains("/live.m3u8 M3U IPTV"));

        bridge.setUserAgent("Agent/2");
        // An empty agent is ignored, and the WebView keeps Agent/2.
        bridge.setUserAgent("");
        assertEquals("Agent/2", activity.oM3uWebView.getSettings().getUserAgentString());
        bridge.setBufferLength("12");
        // "12" seconds becomes 12 000 ms on the current item at once. The new requests carry
        // Agent/2, so the stream was loaded again.
        assertEquals(12_000, activity.oPlayer.getCurrentMediaItem().liveConfiguration.targetOffsetMs);
        waitFor(activity.oPlayer::isPlaying);
        assertTrue(requests.contains("/live.m3u8 Agent/2"));

        controller.stop();
        // Stopping the activity puts the player into idle. Starting it again resumes playback
        // without a bridge call, and destroying it clears oPlayer.
        assertEquals(Player.STATE_IDLE, activity.oPlayer.getPlaybackState());
        controller.start();
        waitFor(activity.oPlayer::isPlaying);
        controller.destroy();
        assertNull(activity.oPlayer);
    }

    @Test
    public void aWidevineLicenceReachesTheNextStreamAndAnotherTypeClearsIt() {
        MainActivity activity = start();
        MainActivity.M3uJsConnector bridge = bridge(activity);
        // A Widevine type with a licence URL becomes the DrmConfiguration of the next loaded item.
        // The .invalid hosts never resolve, but the test only looks at the item.
        bridge.setDrmLicense("com.widevine.alpha", "https://licence.invalid/wv");
        bridge.loadVideo("https://tv.invalid/one.m3u8", "One", "", "");
        MediaItem.DrmConfiguration drm = activity.oPlayer.getCurrentMediaItem().localConfiguration.drmConfiguration;
        assertEquals(Uri.parse("https://licence.invalid/wv"), drm.licenseUri);
        assertEquals(androidx.media3.common.C.WIDEVINE_UUID, drm.scheme);
        // Empty values leave the next item without DRM.
        bridge.setDrmLicense("", "");
        bridge.loadVideo("https://tv.invalid/one.m3u8", "One", "", "");
        assertNull(activity.oPlayer.getCurrentMediaItem().localConfiguration.drmConfiguration);
    }

    /** Records the keys that reach the page, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class KeyRecordingWebView extends ShadowWebView {
        /**
         * Static, so the test can read the keys that the Robolectric-created shadow recorded.
         */
        static final List<Integer> keys = new ArrayList<>();

        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            // ArrayList.add returns true, so every key counts as handled by the page.
            return keys.add(event.getKeyCode());
        }
    }

    @Test
    @Config(shadows = KeyRecordingWebView.class)
    public void subtitlesControlsKeysAndBackReachThePlayerAndThePage() {
        MainActivity activity = start();
        MainActivity.M3uJsConnector bridge = bridge(activity);
        bridge.loadSuccess();
        bridge.enableSubtitles();
        assertEquals(View.VISIBLE, activity.oSubTitle.getVisibility());
        bridge.disableSubtitles();
        assertEquals(View.GONE, activity.oSubTitle.getVisibility());

        bridge.showControls();
        assertTrue(activity.oPlayerControlView.isVisible());
        // showControls also moves focus into the controls, so D-pad keys land there.
        assertTrue(activity.oPlayerControlView.hasFocus());
        activity.onBackPressed();
        // While the controls show, Back goes to the page as hideControls(). The page answers
        // through the bridge, and the controls hide after a delay, hence the one-second idle.
        assertEquals("hideControls();", lastJs(activity));
        bridge.hideControls();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.oPlayerControlView.isVisible());

        // Pairs of an Android key code and the number that doKey receives, for example
        // KEYCODE_CHANNEL_UP → doKey(1011).
        int[][] keys = {{KeyEvent.KEYCODE_CHANNEL_UP, 1011}, {KeyEvent.KEYCODE_CHANNEL_DOWN, 1012}, {KeyEvent.KEYCODE_PROG_RED, 1001},
                {KeyEvent.KEYCODE_GUIDE, 1006}, {KeyEvent.KEYCODE_LAST_CHANNEL, 1017}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1015}};
        for (int[] key : keys) {
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0])));
            assertEquals("doKey(" + key[1] + ")", lastJs(activity));
        }

        activity.onBackPressed();
        // With the controls hidden, Back reaches the page as the key F2 through the WebView and
        // does not finish the activity. It is the only key the WebView got, so the mapped keys
        // above travelled by script.
        assertEquals(List.of(KeyEvent.KEYCODE_F2), KeyRecordingWebView.keys);
        assertFalse(activity.isFinishing());
        // The TV key ends the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TV));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAppFinishes() {
        MainActivity activity = start();
        bridge(activity).closeApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void printToastShowsTheMessage() {
        MainActivity activity = start();
        bridge(activity).printToast("3 channels loaded.");
        // The text reaches the toast unchanged.
        assertEquals("3 channels loaded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGoneRendererGetsANewWebViewWithThePage() {
        MainActivity activity = start();
        WebView old = activity.oM3uWebView;
        // Returning true means the app handled the lost renderer and keeps running. The activity
        // destroys the old view, puts a new one in its place under the same id, loads the page
        // again and registers the bridge again.
        assertTrue(shadowOf(old).getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            public boolean didCrash() { return false; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertNotSame(old, activity.oM3uWebView);
        assertSame(activity.oM3uWebView, activity.findViewById(R.id.m3uWebView));
        assertEquals(activity.sPlayerUrl, shadowOf(activity.oM3uWebView).getLastLoadedUrl());
        assertNotNull(bridge(activity));
    }

    @Test
    public void aLinkOpensInAnotherApp() {
        MainActivity activity = start();
        WebViewClient client = shadowOf(activity.oM3uWebView).getWebViewClient();
        // Returning true stops the WebView from loading the link; the link goes out as ACTION_VIEW
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.oM3uWebView, request("https://example.invalid/help")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.invalid/help", intent.getDataString());
        // a device without a browser: the link is dropped, the app keeps running
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.oM3uWebView, request("https://example.invalid/help")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tvCastHandsThePlayingStreamOn() {
        MainActivity activity = start();
        bridge(activity).tvCast();
        // With no channel loaded, tvCast starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge(activity).loadVideo("https://tv.invalid/one.m3u8", "One", "", "");
        bridge(activity).tvCast();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://tv.invalid/one.m3u8", view.getDataString());
        assertEquals("video/*", view.getType());
    }

    /**
     * Minimal chooser params: open one file with .m3u or .m3u8, and createIntent offers
     * GET_CONTENT for any type.
     */
    private static final class ChooserParams extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{".m3u", ".m3u8"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    private static List<Uri[]> choose(MainActivity activity) {
        List<Uri[]> chosen = new ArrayList<>();
        // Stores whatever array the activity delivers, null included, so a test can tell a cancel
        // from a pick.
        ValueCallback<Uri[]> callback = chosen::add;
        // A true result means the activity keeps the callback and will call it later.
        assertTrue(shadowOf(activity.oM3uWebView).getWebChromeClient().onShowFileChooser(activity.oM3uWebView, callback, new ChooserParams()));
        return chosen;
    }

    @Test
    public void offTvThePlaylistComesFromTheSystemPicker() {
        MainActivity activity = start();
        List<Uri[]> chosen = choose(activity);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Off TV the system picker starts with request code 9; on TV the explorer starts with 10.
        // The result is routed back by that code.
        assertEquals(9, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri playlist = Uri.parse("content://files/list.m3u");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(playlist));
        assertArrayEquals(new Uri[]{playlist}, chosen.get(0));
    }

    @Test
    @Config(qualifiers = "television")
    public void onTvThePageIsTheTvPageAndThePlaylistComesFromTheFileExplorer() {
        MainActivity activity = start();
        assertEquals("file:///android_asset/index-tv.html", shadowOf(activity.oM3uWebView).getLastLoadedUrl());
        List<Uri[]> chosen = choose(activity);
        ShadowActivity.IntentForResult explorer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10, explorer.requestCode);
        assertEquals(FileExplorerActivity.class.getName(), explorer.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(explorer.intent, Activity.RESULT_OK, new Intent().putExtra("selectedFilePath", "/sdcard/tv.m3u"));
        assertArrayEquals(new Uri[]{Uri.parse("file:///sdcard/tv.m3u")}, chosen.get(0));

        List<Uri[]> cancelled = choose(activity);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel hands the callback null.
        assertNull(cancelled.get(0));
    }
}
