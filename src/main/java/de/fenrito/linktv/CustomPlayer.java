package de.fenrito.linktv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.PlayerControlView;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import org.json.JSONObject;

public class CustomPlayer extends BaseController {
    protected ExoPlayer oPlayer;
    protected MediaItem oMediaItem;
    /**
     * Eine Referenz auf die View des PlayerView.
     */
    protected PlayerView oPlayerView = null;

    protected PlayerControlView oPlayerControlView;

    protected String sUserAgent = "M3U IPTV";
    /**
     * Definiere die Pufferlänge für den Player.
     */
    protected Integer iBufferSeconds = 30;
    /**
     * Diese Variable wird nur benötigt, wenn man das Fallback verwendet.
     */
    protected boolean bTryRedirect = false;
    protected boolean bSubtitleEnabled = true;

    protected SubtitleView oSubTitle;
    protected MediaSession oMediaSession;
    protected String sPlayingStreamUrl;
    protected MediaSession mediaSessionConnector;
    protected MediaData oMediaData;
    protected MediaItem.DrmConfiguration oDrmConfiguration = null;
    protected ProgressBar oLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Diese Methode initialisiert das PlayerView-Element und erstellt den Player.
     */
    protected void initPlayer() {
        // Setup runs only once per player; later calls leave the existing player and views
        // unchanged.
        if (this.oPlayer == null) {
            /**
             * oPlayerView bezieht sich auf das PlayerView aus dem Layout.
             * Die ID wird dabei wie folgt von findViewById eingebunden.
             */
            this.oPlayerView = this.findViewById(R.id.player);
            oLoader = this.findViewById(R.id.loader);

            /**
             * Deaktiviere die Untertitel (falls vorhanden).
             */

            oSubTitle = oPlayerView.getSubtitleView();
            // Subtitles start hidden. enablePlayerSubtitle and disablePlayerSubtitle need this
            // view to be present.
            if (oSubTitle != null) {
                log("Subtitle available");
                disablePlayerSubtitle();
            }

            // Any setup exception is only logged, so oPlayer may stay null or only partly
            // configured.
            try {
                /**
                 * Dieser DefaultRenderersFactory erlaubt es uns, einige Einstellungen des Players
                 * vorzunehmen, bevor der Player aktiviert wurde.
                 */
                DefaultRenderersFactory oDefaultRenderersFactory = new DefaultRenderersFactory(this).
                        forceEnableMediaCodecAsynchronousQueueing();

                /**
                 * Aktiviere die Extension-Renderer (z.B. FFmpeg).
                 */
                oDefaultRenderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

                int extractorsFactoryFlags = DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                        | DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES;
                DefaultExtractorsFactory oExtractorsFactory = new DefaultExtractorsFactory()
                        .setTsExtractorFlags(extractorsFactoryFlags);


                /**
                 * Objekt des Player erstellen.
                 */
                this.oPlayer = new ExoPlayer.Builder(this, oDefaultRenderersFactory).setMediaSourceFactory(new DefaultMediaSourceFactory(this, oExtractorsFactory)).build();

                /**
                 * Hinzufügen der Ereignis-Methoden
                 */
                this.oPlayer.addListener(new CustomPlayer.PlayerEventListener());

                if (this.bLogsEnabled) this.oPlayer.addAnalyticsListener(new EventLogger());

                this.oPlayer.setPlayWhenReady(true);

                // The controls start hidden. A timeout of 0 keeps them visible after show() until
                // hidePlayerControls is called.
                oPlayerControlView = this.findViewById(R.id.customPlaybackControls);
                oPlayerControlView.hide();
                oPlayerControlView.setShowTimeoutMs(0);
                oPlayerControlView.setShowFastForwardButton(true);
                oPlayerControlView.setPlayer(oPlayer);

                // The session wraps the player, so it has to be built after the player exists.
                initMediaSession();
                /**
                 * Weisen Sie dem PlayerView-Element mit der ID "player" das vorher erstellte
                 * Objekt zu.
                 */
                this.oPlayerView.setPlayer(this.oPlayer);

                log("FfmpegLibrary version: " + FfmpegLibrary.getVersion());
            } catch (Exception e) {
                this.log("Exo-Error: " + e.getMessage());
            }
        }
    }

    /**
     * Initialisiere die MediaSession.
     */
    private void initMediaSession() {
        oMediaSession = new MediaSession.Builder(this, oPlayer).setCallback(new CustomMediaSessionCallback()).build();
    }

    /**
     * Übergibt den laufenden Stream an eine App, die ihn auf einem Fernseher zeigt.
     */
    public void enableTvCast() {
        if (this.oMediaData != null) {
            Intent oIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(this.oMediaData.sStreamingUrl), "video/*");
            startActivity(Intent.createChooser(oIntent, null));
        }
    }

    @Override
    protected void onDestroy() {
        this.log("onDestroy");
        releaseExoPlayer();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // oMediaData is kept, so onStart can prepare and play the same stream again.
        if (this.oMediaData != null && this.oPlayer.isPlaying()) {
            this.oPlayer.stop();
        }
        log("onStop");
        super.onStop();
    }

    @Override
    public void onStart() {
        // The player is rebuilt here after onDestroy has released it and set it to null.
        if (this.oPlayer == null) {
            this.initPlayer();
        }
        if (this.oMediaData != null && !this.oPlayer.isPlaying()) {
            this.log("onStart load video");
            this.oPlayer.prepare();
            this.oPlayer.play();
        }
        this.log("onStart");
        super.onStart();
    }

    /**
     * Stoppt kompletten Player und setzt diesen zurück um ihn zu beenden.
     */
    public void resetExoPlayer() {
        // The player is stopped only when a session exists; oMediaData is cleared so onStart does
        // not restart playback.
        if (oMediaSession != null) {
            this.oPlayer.stop();
            oMediaSession.release();
        }

        this.oMediaData = null;

        log("resetExoPlayer");
    }

    /**
     * Stoppt, Reset und Release
     */
    public void releaseExoPlayer() {
        // Reset runs first so the session is released before the player it wraps; the field is set
        // to null so initPlayer builds a new player.
        this.resetExoPlayer();
        this.oPlayer.release();
        this.oPlayer = null;
        log("releaseExoPlayer");
    }

    /**
     * Bereitet den Player vor.
     */
    public void prepareHlsStream(MediaData oMediaData) {

        MediaItem.Builder oMediaItemBuilder = new MediaItem.Builder().setUri(oMediaData.sStreamingUrl);
        if (oDrmConfiguration != null) {
            oMediaItemBuilder.setDrmConfiguration(oDrmConfiguration);
        }
        // The buffer is kept as a live offset behind the edge, in milliseconds: 30 seconds gives a
        // target offset of 30,000 ms.
        oMediaItemBuilder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(iBufferSeconds * 1_000).build());
        oMediaItemBuilder.setMediaMetadata(this.getMetadata(oMediaData));

        this.oMediaItem = oMediaItemBuilder.build();
        // Cross-protocol redirects let a stream URL switch between http and https.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(this.sUserAgent).setAllowCrossProtocolRedirects(true);

        // With chunkless preparation off, media segments are loaded as part of preparation instead
        // of relying only on the playlist.
        final HlsMediaSource oHlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(false).createMediaSource(this.oMediaItem);
        this.oPlayer.setMediaSource(oHlsMediaSource);
    }

    /**
     * Playstream mit dem ExoPlayer.
     */
    public void playExoVideo(MediaData oMediaData) {
        // Passing null reuses the previous stream, which setPlayerBufferLength relies on to
        // rebuild the same channel with a new offset.
        if (oMediaData != null) {
            this.oMediaData = oMediaData;
        }

        this.prepareHlsStream(this.oMediaData);

        // Armed before each prepare so the first non-live-window error retries once through
        // playFallbackVideo; onPlayerError clears it, so a second failure shows the error in the
        // WebView instead of looping.
        bTryRedirect = true;
        this.oPlayer.prepare();
        this.oPlayer.play();

    }

    /**
     * Hands the stored MediaItem to the player's default media source factory (the extractors set
     * up in initPlayer) instead of the HLS factory, so the custom user agent and redirect settings
     * do not apply here. Needs a prior prepareHlsStream, or oMediaItem is null.
     */
    public void playFallbackVideo() {
        this.oPlayer.setMediaItem(this.oMediaItem);
        this.oPlayer.prepare();
        this.oPlayer.play();
    }

    /**
     * Ignored until initPlayer has created the player.
     */
    public void playStream(MediaData oMediaData) {
        if (this.oPlayer != null) {
            this.playExoVideo(oMediaData);
        }
    }

    public void stopStream() {
        try {
            this.oPlayer.stop();
        } catch (Exception e) {
            this.log("stopStream: " + e.getMessage());
        }
    }

    public void pauseStream() {
        try {
            this.oPlayer.pause();
        } catch (Exception e) {
            this.log("pauseStream: " + e.getMessage());
        }
    }

    public void resumeStream() {
        try {
            this.oPlayer.play();
        } catch (Exception e) {
            this.log("resumeStream: " + e.getMessage());
        }
    }

    public void resumeExoVideo() {
    }

    public void stopExoVideo() {
        this.oPlayer.stop();
        this.oPlayer.clearMediaItems();
    }

    public void pauseExoVideo() {
        this.oPlayer.pause();
    }

    /**
     * Verändere die Puffer-Länge für den Player.
     *
     */
    public void setPlayerBufferLength(String sPlaybackBuffer) {
        // Value is in seconds; a non-numeric string throws NumberFormatException before anything
        // changes.
        this.iBufferSeconds = Integer.parseInt(sPlaybackBuffer);
        this.log("Set Buffer: " + this.iBufferSeconds);
        // Restarts only while playing, because the offset is fixed into the MediaItem and takes
        // effect only when the item is rebuilt.
        if (this.oMediaData != null && this.oPlayer != null && this.oPlayer.isPlaying()) {
            this.playExoVideo(null);
        }
    }

    /**
     * Enable Subtitle im Player
     */
    public void enablePlayerSubtitle() {
        bSubtitleEnabled = true;
        oSubTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Disable Subtitle im Player
     */
    public void disablePlayerSubtitle() {
        bSubtitleEnabled = false;
        oSubTitle.setVisibility(View.GONE);
    }

    /**
     * Zeigt die Player-Steuerung an und setzt den Fokus darauf.
     */
    public void showPlayerControls() {
        oPlayerControlView.show();
        oPlayerControlView.requestFocus();
    }

    /**
     * Blendet die Player-Steuerung aus und gibt den Fokus an die WebView zurück.
     */
    public void hidePlayerControls() {
        oPlayerControlView.hide();
        // Focus goes back to the WebView so key input reaches the page again.
        oM3uWebView.requestFocus();
    }

    /**
     * Setzt die DRM-Lizenz für den Player (nur Widevine wird unterstützt).
     *
     */
    public void setPlayerDrmLicense(String sType, String sLicenseUrl) {
        // Cleared first so that any type other than Widevine removes a previous license. The
        // setting affects only the next prepareHlsStream.
        oDrmConfiguration = null;
        switch (sType) {
            case "com.widevine.alpha":
                oDrmConfiguration = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(sLicenseUrl).setMultiSession(true).build();
                break;
        }
    }

    public void resetPlayerEngine() {
        this.oPlayer.stop();
        this.oMediaData = null;
    }

    /**
     * Erstellt die Meta-Daten für die MediaSession.
     *
     * @param oMediaData
     *
     * @return MediaMetadata
     */
    private MediaMetadata getMetadata(MediaData oMediaData) {

        MediaMetadata.Builder oBuilder = new MediaMetadata.Builder();
        oBuilder.setDisplayTitle(oMediaData.sDisplayTitle);
        oBuilder.setSubtitle(oMediaData.sDisplaySubtitle);
        oBuilder.setArtist(oMediaData.artist);
        oBuilder.setTitle(oMediaData.title);

        // sIconUrl must not be null; an empty string means no artwork.
        if (!oMediaData.sIconUrl.isEmpty()) {
            oBuilder.setArtworkUri(Uri.parse(oMediaData.sIconUrl));
        }

        return oBuilder.build();
    }

    /**
     * ==========================================================================
     * BLOCK: Player and Media-Events
     * ==========================================================================
     */

    /**
     * Mit der Klasse "PlayerEventListener" besteht die Möglichkeit, auf verschiedene
     * Ereignisse im Player zu reagieren.
     */
    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            Player.Listener.super.onIsLoadingChanged(isLoading);
            log("onIsLoadingChanged: " + isLoading);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            Player.Listener.super.onIsPlayingChanged(isPlaying);
            // Runs on every start of playback, including after buffering, so the page callback can
            // fire more than once.
            if (isPlaying) {
                oLoader.setVisibility(View.GONE);
                oM3uWebView.evaluateJavascript("channelPlayingCallback();", null);
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {

            // A live stream that reports its end is told to play again instead of staying ended;
            // play() alone leaves an ended player ended, so it first goes back to the live edge.
            if (playbackState == Player.STATE_ENDED) {
                oPlayer.seekToDefaultPosition();
                resumeStream();
            }
            if (playbackState == Player.STATE_BUFFERING) {
                oLoader.setVisibility(View.VISIBLE);
            }
            if (playbackState == Player.STATE_READY || playbackState == Player.STATE_IDLE) {
                oLoader.setVisibility(View.GONE);
            }
            log("onPlaybackStateChanged: " + playbackState);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Falling behind the live window is recovered by jumping to the live default position
            // and preparing again. bTryRedirect is left unchanged, so the fallback stays
            // available.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                oPlayer.seekToDefaultPosition();
                oPlayer.prepare();
            } else {

                if (bTryRedirect) {
                    bTryRedirect = false;
                    log("Try URL-redirect");

                    playFallbackVideo();
                } else {
                    oLoader.setVisibility(View.GONE);
                    // Fehlermeldung als JS-String-Literal escapen
                    oM3uWebView.evaluateJavascript("var sError = getLang('channelLoadError'); showChannelError(sError, " + JSONObject.quote(String.valueOf(error.getMessage())) + ")", null);
                }

            }
            log("onPlayerError: " + error.errorCode);
            log("onPlayerError: " + error.getMessage());
        }

        @Override
        public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }
    }

    class CustomMediaSessionCallback implements MediaSession.Callback {
    }

    public void jumpStreamBackward() {
        this.oPlayer.seekBack();
    }

    public void jumpStreamForward() {
        this.oPlayer.seekForward();
    }

    /**
     * PlayerData mit ihren Informationen, um den Player bzw. die Notification
     * mit einigen Meta-Informationen anzureichern.
     */
    protected static class MediaData {
        /**
         * Die URL für den Player.
         */
        public String sStreamingUrl;

        /**
         * Feld muss existieren für die Notification - wird sonst nicht verwendet.
         */
        public String sDisplayTitle;

        /**
         * Feld muss existieren für die Notification - wird sonst nicht verwendet.
         */
        public String sDisplaySubtitle;

        /**
         * Feld muss existieren für die Notification - wird sonst nicht verwendet.
         */
        public String artist;

        /**
         * Feld muss existieren für die Notification - wird sonst nicht verwendet.
         */
        public String title;

        /**
         * Feld muss existieren für die Notification - wird sonst nicht verwendet.
         */
        public String sIconUrl;

        /**
         * Diese Methode setzt die Variablen.
         *
         * @param sStreamingUrl
         * @param sDisplayTitle
         * @param sDisplaySubtitle
         * @param sIconUrl
         */
        public void setStreamData(String sStreamingUrl, String sDisplayTitle, String sDisplaySubtitle, String sIconUrl) {
            this.sStreamingUrl = sStreamingUrl;
            this.sDisplayTitle = sDisplayTitle;
            this.sDisplaySubtitle = sDisplaySubtitle;
            this.sIconUrl = sIconUrl;
            // The notification fields title and artist mirror the display title and subtitle.
            this.title = sDisplayTitle;
            this.artist = sDisplaySubtitle;
        }

    }
}
