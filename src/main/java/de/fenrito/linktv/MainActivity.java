/*
 * Hosts a full-screen WebView that runs a local HTML player page and links it to the native video
 * player inherited from CustomPlayer. onCreate picks the phone or TV page, then initPlayer and
 * initWebView build both sides. The page calls back through M3uJsConnector, whose methods move
 * each call onto the UI thread to drive playback, ads, subtitles and controls. Once the page
 * reports loadSuccess, bWebViewLoaded is set, and remote and media keys become doKey calls in the
 * page instead of getting default handling. File uploads from the page go through the system
 * picker or the app's file explorer, and the answer comes back in onActivityResult.
 */
package de.fenrito.linktv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebViewClientCompat;

import de.fenrito.linktv.file_explorer.FileExplorerActivity;

import java.io.File;

public class MainActivity extends CustomPlayer {

	/**
	 * Page loaded by initWebView and by the reload button; onCreate switches it to the TV page
	 * before initWebView first reads it.
	 */
	public String sPlayerUrl = "file:///android_asset/index.html";

	/**
	 * Holds the activity for the anonymous WebView clients, where this would mean the client; the
	 * WebView rebuild and the file explorer Intent use it as their Context.
	 */
	private MainActivity mainContext;

	/**
	 * Back has three levels: visible player controls are hidden by the page, then a loaded page
	 * gets an F2 key-down to handle back itself, and only before the page has loaded does the
	 * activity take its default back action.
	 */
	@Override
	public void onBackPressed() {
		if (oPlayerControlView.isVisible()) {
			oM3uWebView.evaluateJavascript("hideControls();", null);
		} else {
			if (bWebViewLoaded == true) {
				// The key goes straight to the WebView, not through this activity's
				// dispatchKeyEvent, so it reaches the page as a plain F2 press.
				oM3uWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Only key-down events are remapped, and only after the page has signalled loadSuccess. Key-up
	 * events and all keys before loading fall through to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int keyAction = event.getAction();
		int keyCode = event.getKeyCode();

		if (bWebViewLoaded == true) {
			if (keyAction == KeyEvent.ACTION_DOWN) {
				// Every key-down is echoed to the page's debug function, including keys that the
				// switch below does not handle.
				oM3uWebView.evaluateJavascript("debug('onKeyDown-Event: " + event.getKeyCode() + "');", null);
				switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						oM3uWebView.evaluateJavascript("doKey(1007)", null);
						return true;

					// Not consumed: break leads to super.dispatchKeyEvent, so the page is told and
					// the system still acts on the key.
					case KeyEvent.KEYCODE_HOME:
						// the home key is still passed on to the system
						oM3uWebView.evaluateJavascript("doKey(999)", null);
						break;

					// The TV key closes the player activity instead of being passed to the page.
					case KeyEvent.KEYCODE_TV:
						finish();
						return true;

					case KeyEvent.KEYCODE_MEDIA_NEXT:
					case KeyEvent.KEYCODE_CHANNEL_UP:
						oM3uWebView.evaluateJavascript("doKey(1011)",null);
						return true;

					case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					case KeyEvent.KEYCODE_CHANNEL_DOWN:
						oM3uWebView.evaluateJavascript("doKey(1012)",null);
						return true;

					// Play, stop and pause act on the native player directly, while play/pause
					// toggling is left to the page.
					case KeyEvent.KEYCODE_MEDIA_PLAY:
						resumeStream();
						return true;

					case KeyEvent.KEYCODE_MEDIA_STOP:
						stopStream();
						return true;

					case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
						oM3uWebView.evaluateJavascript("doKey(1015)", null);
						return true;

					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						pauseStream();
						return true;

					case KeyEvent.KEYCODE_PROG_RED: oM3uWebView.evaluateJavascript("doKey(1001)",null); return true;
					case KeyEvent.KEYCODE_PROG_GREEN: oM3uWebView.evaluateJavascript("doKey(1002)",null); return true;
					case KeyEvent.KEYCODE_PROG_YELLOW: oM3uWebView.evaluateJavascript("doKey(1003)",null); return true;
					case KeyEvent.KEYCODE_PROG_BLUE: oM3uWebView.evaluateJavascript("doKey(1004)",null); return true;

					case KeyEvent.KEYCODE_SEARCH:
						oM3uWebView.evaluateJavascript("doKey(1001)",null);
						return true;
					case KeyEvent.KEYCODE_CAPTIONS:
					case KeyEvent.KEYCODE_TV_TELETEXT:
						oM3uWebView.evaluateJavascript("doKey(1002)",null);
						return true;
					case KeyEvent.KEYCODE_INFO:
					case KeyEvent.KEYCODE_HELP:
						oM3uWebView.evaluateJavascript("doKey(1005)",null);
						return true;
					case KeyEvent.KEYCODE_GUIDE:
						oM3uWebView.evaluateJavascript("doKey(1006)",null);
						return true;
					case KeyEvent.KEYCODE_LAST_CHANNEL:
						oM3uWebView.evaluateJavascript("doKey(1017)",null);
						return true;
					case KeyEvent.KEYCODE_SETTINGS:
						oM3uWebView.evaluateJavascript("doKey(1007)",null);
						return true;

					default:
						break;
				}
			}
		}

		return super.dispatchKeyEvent(event);

	}

	/**
	 * Order matters here: the window feature must be requested before setContentView, and
	 * initWebView needs the inflated layout to find its views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// use the tv player page on tv devices
		if (bIsTv) sPlayerUrl = "file:///android_asset/index-tv.html";

		mainContext = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		// Player and WebView are only built when no player exists yet.
		if (oPlayer == null) {
			initPlayer();
			initWebView();
		}
	}

	/**
	 * Answers the callback stored by onShowFileChooser. Request 9 is the system picker, which
	 * returns a content Uri in getData. Request 10 is the file explorer, which returns a path in
	 * the selectedFilePath extra that is turned into a file Uri. A cancelled picker delivers null.
	 * The stored callback is cleared afterwards so a later result cannot answer the same request
	 * twice.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// No pending upload means the result is not for the page, so it is ignored.
		if (mUploadMessage == null) return;

		if (requestCode == 9)
		{
			log("old REQUEST_SELECT_FILE");

			Uri oUri = null;
			if (intent != null && resultCode == RESULT_OK) oUri = intent.getData();
			mUploadMessage.onReceiveValue(oUri == null ? null : new Uri[]{ oUri });
			mUploadMessage = null;
		}

		if (requestCode == 10)
		{
			if (resultCode == RESULT_OK && intent != null)
			{
				String sFilePath = intent.getStringExtra("selectedFilePath");
				if (sFilePath != null)
				{
					Uri oFileUri = Uri.fromFile(new File(sFilePath));
					mUploadMessage.onReceiveValue(new Uri[]{ oFileUri });
				}
			}
			else
			{
				mUploadMessage.onReceiveValue(null);
			}
			mUploadMessage = null;
		}
	}

	/**
	 * Configures the WebView from the layout and loads sPlayerUrl. It also runs again after the
	 * renderer process is lost, so it must work on a freshly created WebView and re-register the
	 * clients, the JS bridge and the reload button each time.
	 */
	protected void initWebView() {

		oM3uWebView = findViewById(R.id.m3uWebView);
		oM3uWebView.setBackgroundColor(Color.TRANSPARENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			oM3uWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
			WebView.setWebContentsDebuggingEnabled(true);
		}
		oM3uWebView.getSettings().setJavaScriptEnabled(true);
		oM3uWebView.getSettings().setDomStorageEnabled(true);
		oM3uWebView.getSettings().setDatabaseEnabled(true);
		oM3uWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		oM3uWebView.getSettings().setAllowFileAccess(true);
		oM3uWebView.getSettings().setAllowFileAccessFromFileURLs(true);
		oM3uWebView.getSettings().setAllowContentAccess(true);
		oM3uWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

		// Page scripts reach the native side as window.m3uConnector.
		oM3uWebView.addJavascriptInterface(new M3uJsConnector(this, oM3uWebView), "m3uConnector");

		oM3uWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

		// scale phone's player area
		oM3uWebView.setInitialScale(100);
		// use lower scale for smaller screens based on pixels
		if (Resources.getSystem().getDisplayMetrics().widthPixels < 1300) oM3uWebView.setInitialScale(70);

		oM3uWebView.getSettings().setLoadWithOverviewMode(true);
		oM3uWebView.getSettings().setUseWideViewPort(true);
		// A user agent set earlier by the page through setUserAgent is reapplied here after a
		// WebView rebuild.
		if (this.sUserAgent != null) oM3uWebView.getSettings().setUserAgentString(sUserAgent);
		oM3uWebView.setFocusable(true);
		oM3uWebView.setWebViewClient(new WebViewClientCompat() {

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceErrorCompat error) {
				super.onReceivedError(view, request, error);
				// only the page itself failing counts, not an image or other resource on it
				if (!request.isForMainFrame()) return;

				// The reload hint is only shown while the page has not loaded yet; the error flag
				// is set in both cases.
				if (bWebViewLoaded == false) {
					findViewById(R.id.loaderHint).setVisibility(View.VISIBLE);
				}

				bHasWebViewLoadingError = true;
			}

			@Override
			public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

				// Only a renderer killed by the system, rather than a crash, is recovered. The new
				// WebView takes the old one's index, layout params and id so that findViewById in
				// initWebView finds it. The old view is destroyed and the field is nulled before
				// initWebView runs. In every other case the method returns false, leaving the
				// outcome to the system.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {

					// Recreate the ui: a new WebView takes the destroyed one's place and id
					if (oM3uWebView != null) {
						ViewGroup oParent = (ViewGroup) oM3uWebView.getParent();
						WebView oNewWebView = new WebView(mainContext);
						oNewWebView.setId(R.id.m3uWebView);
						oParent.addView(oNewWebView, oParent.indexOfChild(oM3uWebView), oM3uWebView.getLayoutParams());
						oParent.removeView(oM3uWebView);
						oM3uWebView.destroy();
						oM3uWebView = null;
		}

					initWebView();

		return true;
}

				return false;
}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				log("SSL error");
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);

				int status = errorResponse.getStatusCode();
				log("Status" + status);
			}

			// No navigation happens inside the WebView: every link the page follows is handed to
			// an external app through ACTION_VIEW. Returning true cancels the load even when no
			// app can open the link.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					log("No app opens " + request.getUrl());
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The progress bar goes away when any page load finishes, including a failed one.
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
		});

		oM3uWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public Bitmap getDefaultVideoPoster() {
				return super.getDefaultVideoPoster();
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// The callback is kept until onActivityResult answers it with the request code
				// used here.
				mUploadMessage = filePathCallback;
				// a TV has no usable system picker: the app's own file explorer answers request 10
				if (bIsTv) {
					startActivityForResult(new Intent(mainContext, FileExplorerActivity.class), 10);
					return true;
				}
				// The picker Intent from the WebView is widened to any openable content through
				// ACTION_GET_CONTENT.
				Intent i = fileChooserParams.createIntent();
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setAction(Intent.ACTION_GET_CONTENT);

				try {
					startActivityForResult(i, 9);
					return true;
				}
				catch (ActivityNotFoundException e) {
					log("exception");
					return false;
				}
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				log("### console.log: " + consoleMessage.message());
				// Returning true marks the message as handled, so page console output only goes to
				// log.
				return true;
			}

		});

		oM3uWebView.loadUrl(sPlayerUrl);

		// The reload button retries sPlayerUrl, swapping the error hint for the progress bar until
		// onPageFinished or loadSuccess hides it again.
		findViewById(R.id.reloadButton).setOnClickListener(view -> {
			oM3uWebView.loadUrl(sPlayerUrl);
			findViewById(R.id.loaderHint).setVisibility(View.GONE);
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		});

	}

	/**
	 * JavaScript calls arrive on a WebView background thread, not the UI thread, so every method
	 * that touches views or the player posts its work with runOnUiThread.
	 */
	public class M3uJsConnector {

		private final Context oContext;

		public M3uJsConnector(Context context, WebView webView) {
			oContext = context;
}

		@JavascriptInterface
		public void printToast(String msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(oContext, msg, Toast.LENGTH_LONG).show();
				}
			});
}

		@JavascriptInterface
		public void setAdTimerRest(int iSeconds) { }

		@JavascriptInterface
		public void displayAd(int i) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playAd();
				}
			});
}

		@JavascriptInterface
		public void removeAd() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
						hideAd();
		}
			});
		}

		@JavascriptInterface
		public void closeApp() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
		}
			});
		}

        @JavascriptInterface
        public void loadSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					// Setting this flag switches on key remapping in dispatchKeyEvent and
					// onBackPressed; it happens before the views are revealed.
					bWebViewLoaded = true;
                    onRessourcesReady();
                }
            });
        }

		@JavascriptInterface
		public void setDrmLicense(String sType, String sLicenseUrl) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    setPlayerDrmLicense(sType, sLicenseUrl);
				}
			});
		}

		@JavascriptInterface
		public void setUserAgent(String sUa) {
			// An empty string is ignored. Any other value is stored in sUserAgent so that a
			// WebView rebuilt by initWebView keeps it.
			if (sUa.isEmpty() == false) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sUserAgent = sUa;
						if (oM3uWebView != null) oM3uWebView.getSettings().setUserAgentString(sUserAgent);
					}
				});
			}
		}

		@JavascriptInterface
		public void setBufferLength(String sBufferLength) {
			if (sBufferLength.isEmpty() == false) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setPlayerBufferLength(sBufferLength);
					}
				});
			}
		}

		@JavascriptInterface
		public void loadVideo(String sVideoUrl, String sDisplayTitle, String sDisplaySubtitle, String sIconUrl) {

			// The MediaData is filled on the calling thread, and only the playStream call is moved
			// to the UI thread.
			MediaData oMediaData = new MediaData();
			oMediaData.setStreamData(sVideoUrl, sDisplayTitle, sDisplaySubtitle, sIconUrl);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					playStream(oMediaData);
				}
			});
		}

		@JavascriptInterface
		public void stopVideo() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopStream();
				}
			});
		}

		@JavascriptInterface
		public void pauseVideo() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pauseStream();
				}
			});
		}

		@JavascriptInterface
		public void resumeVideo() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resumeStream();
				}
			});
		}

		@JavascriptInterface
		public void enableSubtitles() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enablePlayerSubtitle();
				}
			});
		}

		@JavascriptInterface
		public void disableSubtitles() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					disablePlayerSubtitle();
				}
			});
		}

		@JavascriptInterface
		public void stepForward() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					jumpStreamForward();
				}
			});
		}

		@JavascriptInterface
		public void stepBackward() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					jumpStreamBackward();
				}
			});
		}

		@JavascriptInterface
		public void tvCast() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enableTvCast();
				}
			});
		}

		@JavascriptInterface
		public void resetPlayer() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetPlayerEngine();
				}
			});
		}

		@JavascriptInterface
		public void showControls() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showPlayerControls();
				}
			});
		}

		@JavascriptInterface
		public void hideControls() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hidePlayerControls();
				}
			});
		}

	}

	/**
	 * Called once the page reports loadSuccess: hides the loading hint, the progress bar and any
	 * ad, then shows the WebView and the native player view.
	 */
	public void onRessourcesReady() {
		findViewById(R.id.loaderHint).setVisibility(View.GONE);
		findViewById(R.id.progressBar).setVisibility(View.GONE);
	  hideAd();
	  oM3uWebView.setVisibility(View.VISIBLE);
	  findViewById(R.id.player).setVisibility(View.VISIBLE);
	}

}
