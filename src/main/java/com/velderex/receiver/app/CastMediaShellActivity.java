package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velderex.receiver.castapp.R;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import meltavo.DeviceUtilities;
import meltavo.SettingsStore;
import app.media.bridge.MediaBridge;
import util.Logger2;

public class CastMediaShellActivity extends BaseActivity {

    /**
     * Tag shared by every log line from this activity.
     */
    private static final String TAG = "CastMediaShellActivity";

    /**
     * The single live shell activity, or null. Reads, writes and waits on it happen under
     * instanceLock, and onCreate/onDestroy wake the waiters.
     */
    private static volatile CastMediaShellActivity currentInstance = null;
    private static Object instanceLock = new Object();

    private long sessionId = 0;
    private String appId;
    private WebView webView;


    private int castPort;
    private final AtomicBoolean scriptInjected = new AtomicBoolean();
    private boolean injectEnabled;
    private SettingsStore licenseManager;
    private final Handler mainHandler = new Handler();

    private ViewGroup rootLayout;
    private String appUrl;


    /**
     * Configures the WebView for a cast web receiver. onCreate calls it after setContentView, so
     * appId and sessionId are already read from the intent.
     */
    private void setupWebView() {

        rootLayout = (ViewGroup) findViewById(R.id.root);
        webView = (WebView) findViewById(R.id.webview);

        // Fully transparent, so the window behind shows until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = webView.getSettings();

        // Called by name rather than directly because newer SDKs no longer have this method.
        DeviceUtilities.invokeMethod(webSettings, "setAppCacheEnabled", Boolean.TRUE);
        webSettings.setDatabaseEnabled(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        TextUtils.isEmpty(webSettings.getUserAgentString());
        // The page sees appId and the session id in hex inside the user agent, e.g. session 255
        // appears as "ff".
        webSettings.setUserAgentString("Mozilla/5.0 (X11; Linux armv7l) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.58 Safari/537.36 CrKey/1.29.104827 MeltaVo(" + appId + "," + Long.toHexString(sessionId) + ")");


        webView.setWebViewClient(new WebViewClient() {

            private void scheduleScriptInjection(final WebView view) {
                CastMediaShellActivity.this.injectCastScript(view);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset on every navigation, so each new page gets one injection.
                scriptInjected.set(false);
           }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with a blank one instead of showing the WebView
                // error page.
                view.loadUrl("about:blank");
            }

            // Runs off the UI thread. evaluateJavascript must run on the UI thread, so the
            // injection is posted to the view.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                // inject the script once the cast receiver framework is being loaded
                if (injectEnabled && (url.endsWith("cast_receiver.js") || url.endsWith("cast_receiver_framework.js"))
                        && scriptInjected.compareAndSet(false, true)) {
                    view.post(() -> scheduleScriptInjection(view));
                }

                return super.shouldInterceptRequest(view, url);
          }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                String[] resources = request.getResources();
                for (int i = 0; i < resources.length; i++) {
                    if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resources[i])) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                        return;
                    }
                }
                super.onPermissionRequest(request);
            }

            @Override
            public void onCloseWindow(WebView window)
            {
                // window.close() from the page ends the activity.
                finish();
            }

        });

        webView.requestFocus();
        DeviceUtilities.setSystemUiVisible(webView, false);

        applyDecorPadding(this);

        // Checked again when the timer fires, 5 * 60 * 1000 = 300000 ms (5 minutes) later.
        // onDestroy removes the callback if the activity ends first.
        if( isTrialExpired() ) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if( isTrialExpired() ) {
                        Toast.makeText(CastMediaShellActivity.this, R.string.license_trial_title, Toast.LENGTH_LONG).show();
                        MediaBridge.setSource(sessionId, "");
                        finish();
                    }
                }
            }, 5 * 60 *1000);
        }
    }



    private void injectCastScript(final WebView view) {
        try {
            String script = MediaBridge.getInfo();
            view.evaluateJavascript(script, null);
        } catch (Throwable t) {
            Logger2.exception(TAG, "", t);
        }
    }

    /**
     * True unless resetIabLicense() returns 1 or appId equals the fixed id.
     */
    private boolean isTrialExpired() {
        return !(licenseManager.resetIabLicense() == 1 || "233637DE".equals(appId));
    }



    private void finishActivity(DialogInterface dialog, int which) {
        finish();
    }



    /**
     * Finishes any current instance whatever its session (0 matches all), then starts a new one
     * for this session.
     */
    public static void startSession(long sessionId, String appId, String url) {
    	closeActivity(0);
    	launchActivity(sessionId, appId, url);
    }

    /**
     * Only finishes the instance if it belongs to sessionId. appId is not used.
     */
    public static void stopSession(long sessionId, String appId) {
    	closeActivity(sessionId);
    }

    /**
     * Sends the intent up to 3 times, waiting up to 7000 ms each (21 s at most). wait() releases
     * instanceLock so onCreate can register. Must not run on the main thread, which onCreate
     * needs.
     */
    private static void launchActivity(long sessionId, String appId, String url) {
        try {
            synchronized(instanceLock) {
                if( currentInstance == null || currentInstance.isFinishing() ) {
                    currentInstance = null;
                    int attempts = 3;
                    while (currentInstance == null && attempts-- > 0) {
                        Context ctx = VeldeRexAppImpl.getInstance();
                        Intent intent = new Intent(ctx, CastMediaShellActivity.class);
                        intent.putExtra("session_id", sessionId);
                        intent.putExtra("CAST_APP_ID", appId);
                        intent.putExtra("CAST_WEB_APP_URL", url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        try {
                            instanceLock.wait(7000);
                        } catch (InterruptedException e) {
                        	Logger2.debug(TAG, "", e);
                        }
                    }
                    if( currentInstance == null ) {
                        Logger2.error(TAG, "Failed to initialize YouTubeDialActivity");
                    }
                }
            }
        } catch (Throwable t) {
            Logger2.exception(TAG, "", t);
        }
    }
    private static void closeActivity(long sessionId) {
        try {
            synchronized(instanceLock) {
                if( currentInstance != null ) {
                	// A sessionId of 0 means any session. Clearing currentInstance here makes this
                	// instance's onDestroy skip MediaBridge.close.
                	if( sessionId == 0 || currentInstance.sessionId == sessionId ) {
	                    currentInstance.finish();
	                    currentInstance = null;
               	 }
                }
            }
        } catch (Throwable t) {
            Logger2.exception(TAG, "", t);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();

        // requestFeature must come before setContentView or the framework throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);


        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // switch off the button backlight
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(lp);
        window.setBackgroundDrawable(null);


        sessionId = getIntent().getLongExtra("session_id", 0);
        appId = getIntent().getStringExtra("CAST_APP_ID");

        this.appUrl = getIntent().getStringExtra("CAST_WEB_APP_URL");

        this.castPort = VeldeRexAppImpl.getInstance().getNetworkController().getCastPortA();

        licenseManager = ((VeldeRexAppImpl) getApplication()).getSettings();
        this.injectEnabled = licenseManager.isJsEnabled();

        try {

            Map<String, String> extraHeaders = MediaBridge.getOptions();

            setContentView(R.layout.youtube_dial);

            setupWebView();

             Logger2.info(TAG, "loadUrl(" + appUrl  + ")");
             webView.loadUrl(appUrl, extraHeaders);

        } catch (Exception e) {

            new AlertDialog.Builder(this)
                    .setMessage(e.getMessage())
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.ok, this::finishActivity)
                    .create()
                    .show();
        }

        // Registered even when loading failed, so launchActivity stops waiting.
        synchronized(instanceLock) {
            currentInstance = this;
            instanceLock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
        	webView.stopLoading();
        	// The WebView is detached before destroy().
        	rootLayout.removeView(webView);
        	webView.destroy();
        	webView = null;
        }

        mainHandler.removeCallbacksAndMessages(null);

        synchronized(instanceLock) {
            // Only the registered instance closes its bridge session. One already replaced or
            // unregistered leaves it alone.
            if( currentInstance == this ) {
                MediaBridge.close(sessionId);

                currentInstance = null;
                instanceLock.notifyAll();
            }
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	if (webView != null) {
    		webView.onPause();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (webView != null) {
    		webView.onResume();
    	}
    }
    

}
