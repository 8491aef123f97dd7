package com.velderex.receiver.app;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.receiver.castapp.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import meltavo.DeviceUtilities;
import meltavo.PipParamsFactory;
import meltavo.SettingsStore;
import app.media.bridge.MediaBridge;
import mirror.MirrorLayer;
import mirror.MirrorSurfaceView;
import mirror.ReceiverEvents;
import mirror.ScalableView;

/**
 * Fullscreen host for mirror sessions. Each session gets its own surface view inside mirrorLayer,
 * and the activity finishes when the last session is removed.
 */
public class CastMirrorActivity extends BaseActivity {

    private static final String TAG = "CastMirrorActivity";

    private static volatile CastMirrorActivity currentInstance = null;

    /**
     * Per-session state. The static methods fill in the size fields, and the views are created and
     * used only on the handler's thread.
     */
    private static class MirrorSession {
        public long sessionId;
        public String appId;
        public View container;
        public View maskView;
        public View surfaceView;
        public ScalableView scalableView;
        public int videoWidth;
        public int videoHeight;
        public int rotation;
        public int visibilityFlags;
    }

    /**
     * Guards currentInstance and every instance's sessions list. It is also the monitor that
     * startup and shutdown waiters block on.
     */
    private final static Object instanceLock = new Object();

    private final Handler handler = new MirrorMessageHandler(this);

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive. what: 1
     * add view, 2 apply size, 3 remove view, 4 stats.
     */
    private static class MirrorMessageHandler extends Handler {

        private final WeakReference activityRef;

        MirrorMessageHandler(CastMirrorActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CastMirrorActivity activity = (CastMirrorActivity) activityRef.get();
            Object payload = msg.obj;

            // Messages for a stale or collected activity are dropped, but the sender must still be
            // woken or it blocks for the full 7 s.
            if( activity == null || activity != currentInstance ) {
                if( payload != null ) {
                    synchronized (payload) {
                        payload.notifyAll();
                    }
                }
                return;
            }

            try {
                switch (msg.what) {

                    case 1:
    		            activity.addSessionView((MirrorSession) payload);
                        break;
                    case 2:
    		            activity.applySessionSize((MirrorSession) payload);
                        break;
                    case 3:
    		            activity.removeSessionView((MirrorSession) payload);
                        break;

                    case 4: {
    		            activity.updateStats();
                        break;
                    }

                }
            } catch (Throwable t) {
                Log.e(TAG, "", t);
            } finally {
                // wake up the thread waiting in sendMessageSync
                if( payload != null ) {
                    synchronized(payload) {
                        payload.notifyAll();
                    }
                }
            }
        }

    }

    /**
     * Holds MirrorSession entries. Access is only under instanceLock.
     */
    private ArrayList sessions = new ArrayList();

    private MirrorLayer mirrorLayer;

    private TextView fpsView;
    private SettingsStore licenseManager;

    private void initViews() {
        RelativeLayout root = findViewById(R.id.root);

        this.fpsView = root.findViewById(R.id.fps);


        mirrorLayer = new MirrorLayer(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Index 0 puts the mirror layer beneath the other views of the layout, such as the fps
        // text.
        root.addView(mirrorLayer, 0, lp);

        applyDecorPadding(this);
        DeviceUtilities.setSystemUiVisible(mirrorLayer, false);

        registerUiVisibilityListener();


        if( this.fpsView != null && this.licenseManager.isShowFps() ) {
            this.fpsView.setVisibility(View.VISIBLE);
            // Message 4 carries no obj, so no sender waits on it.
            Message reqMsg = Message.obtain(handler, 4);
            handler.sendMessageDelayed(reqMsg, 1000);
        }

        if( isTrialExpired() ) {
            // 5 * 60 * 1000 ms = 5 minutes. endTrial checks the license again before ending.
            handler.postDelayed(() -> CastMirrorActivity.this.endTrial(), 5 * 60 *1000);
        }
    }

    private boolean isTrialExpired() {
        return licenseManager.resetIabLicense() != 1;
    }

    private void endTrial() {
        if( isTrialExpired() ) {
            Toast.makeText(CastMirrorActivity.this, R.string.license_trial_title, Toast.LENGTH_LONG).show();
            // Session 0 is passed here, not a specific session id.
            MediaBridge.setSource(0, "");
            finish();
        }
    }



    private void updateStats() {
    }


    private Runnable hideSystemUiRunnable = new Runnable() {

        @Override
        public void run() {
            DeviceUtilities.setSystemUiVisible(mirrorLayer, false);
        }
    };

    private int systemUiFlags = 0;

    /**
     * Whenever the navigation bar becomes visible, it is hidden again 3000 ms later.
     */
    private void registerUiVisibilityListener() {

        try {
            if (!DeviceUtilities.supportsSystemUi) {
                return;
            }

            mirrorLayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    try {
                        // XOR leaves only the bits that changed since the last callback.
                        int mask = systemUiFlags ^ visibility;
                        systemUiFlags = visibility;

                        if ((mask & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                handler.postDelayed(hideSystemUiRunnable, 3000);
                            }
                        }
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            });
        } catch (Throwable t) {
            // ignore
        }
    }


    /**
     * Starts the activity once, then waits up to 3 × 7000 ms for onCreate to register. If it never
     * appears, the source for sessionId is set to "".
     */
    private static void ensureActivityStarted(long sessionId) {
        try {
            synchronized(instanceLock) {
                if( currentInstance == null || currentInstance.isFinishing() ) {
                    currentInstance = null;
                    Context ctx = VeldeRexAppImpl.getInstance();

                    Intent intent = new Intent(ctx, CastMirrorActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(intent);

                    int attempts = 3;
                    while (currentInstance == null && attempts-- > 0) {
                        try {
                            instanceLock.wait(7000);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "", e);
                        }
                    }
                    if( currentInstance == null ) {
                        Log.e(TAG, "Failed to initialize CastMirrorActivity");
                        MediaBridge.setSource(sessionId, "");
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * The aspect ratio comes from the first session, with width and height swapped at 90/270
     * rotation. For example, 1920x1080 at 90 gives 1080:1920. With no session, or while the first
     * has not reported its video size, the ratio is 1280:720 (16:9). Also sets the params on the
     * activity.
     */
    private PictureInPictureParams buildPipParams() {
        int width, height;
        synchronized(instanceLock) {
            MirrorSession session = sessions.size() > 0 ? (MirrorSession) sessions.get(0) : null;
            if ( session != null && session.videoWidth > 0 && session.videoHeight > 0) {
                if (session.rotation == 90 || session.rotation == 270) {
                    width = session.videoHeight;
                    height = session.videoWidth;
                } else {
                    width = session.videoWidth;
                    height = session.videoHeight;
                }
            } else {
                width = 1280;
                height = 720;
            }
        }
        PictureInPictureParams params = PipParamsFactory.newPipParamsBuilder()
                .setAspectRatio(new Rational(width, height)).build();
        setPictureInPictureParams(params);
        return params;
    }

    /**
     * Blocks up to 3 × 2000 ms (6 s) for onDestroy to clear currentInstance. If it is still set
     * after that, it only logs.
     */
    public static void waitForShutdown() {
        try {
            synchronized(instanceLock) {
                int attempts = 3;
                while (currentInstance != null && attempts-- > 0) {
                    try {
                        instanceLock.wait(2000);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "", e);
                    }
                }
                if( currentInstance != null ) {
                    Log.e(TAG, "CastMirrorActivity still alive");
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static void addSession(long sessionId, String appId) {
        try {
            // currentInstance is read after startup. If startup failed it is null and the session
            // is dropped.
            ensureActivityStarted(sessionId);
            CastMirrorActivity inst = currentInstance;
            if( inst != null ) {
                MirrorSession session = new MirrorSession();
                session.sessionId = sessionId;
                session.appId = appId;
                synchronized(instanceLock) {
                    // The session is listed before its view exists, so removeSession and
                    // buildPipParams can find it right away.
                    inst.sessions.add(session);
                }
                Message req = Message.obtain(inst.handler, 1);
                req.obj = session;
                sendMessageSync(inst.handler, req);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static void removeSession(long sessionId) {
        try {
            CastMirrorActivity inst = currentInstance;
            MirrorSession session = null;
            synchronized(instanceLock) {
                if( inst != null ) {
                    for (int i = 0; i < inst.sessions.size(); i++) {
                        MirrorSession candidate = (MirrorSession) inst.sessions.get(i);
                        if (candidate.sessionId == sessionId) {
                            session = candidate;
                            // Removed from the list before the view message, so removeSessionView
                            // sees the count without it and finishes on the last one.
                            inst.sessions.remove(i);
                            break;
                        }
                    }
                }
            }
            if( session != null ) {
                Message req = Message.obtain(inst.handler, 3);
                req.obj = session;
                sendMessageSync(inst.handler, req);
            }
        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    public static void updateSessionSize(long sessionId, int width, int height, int rotation) {
        try {
            CastMirrorActivity inst = currentInstance;
            MirrorSession session = null;
            synchronized(instanceLock) {
                if( inst != null ) {
                    for (int i = 0; i < inst.sessions.size(); i++) {
                        MirrorSession candidate = (MirrorSession) inst.sessions.get(i);
                        if (candidate.sessionId == sessionId) {
                            // No break: with duplicate ids the last match wins.
                            session = candidate;
                        }
                    }
                }
            }
            if( session != null ) {
                Message req = Message.obtain(inst.handler, 2);
                session.videoWidth = width;
                session.videoHeight = height;
                session.rotation = rotation;
                // Clearing the flags means applySessionSize hides the mask view (bit 0x40 unset).
                session.visibilityFlags = 0;
                req.obj = session;
                sendMessageSync(inst.handler, req);
            }

        } catch (Throwable t) {
            Log.e(TAG, "", t);
        }
    }

    /**
     * Runs msg inline on the handler's own thread. Otherwise it sends msg and waits up to 7000 ms
     * on msg.obj. The handler notifies msg.obj in its finally block.
     */
    private static void sendMessageSync(Handler handler, Message msg) throws InterruptedException {
        // If current thread is Activity's UI thread, then avoid sync waiting
        if( Looper.myLooper() == handler.getLooper() ) {
            handler.dispatchMessage(msg);
            return;
        }
        Object lock = msg.obj;
        if( lock != null ) {
            synchronized (lock) {
                // Sent while holding the lock, so the handler cannot notify before wait() has
                // started and released it.
                handler.sendMessage(msg);
                msg.obj.wait(7000);
            }
        } else {
            // don't wait for reply
            handler.sendMessage(msg);
        }
    }

    private void addSessionView(MirrorSession session) {

        ReceiverEvents eventListener = new ReceiverEvents() {
            @Override
            public void onSurfaceCreated(Surface surface) {
                // Each new surface is handed to the bridge for this session.
                MediaBridge.setSurface(session.sessionId, surface);
            }

            @Override
            public void onSurfaceDestroyed() {

            }

        };


        RelativeLayout sessionView = (RelativeLayout) getLayoutInflater().inflate(R.layout.airmirror_session, null);
        session.container = sessionView;
        MirrorSurfaceView surfaceView;
        session.surfaceView = surfaceView = new MirrorSurfaceView(this);
        surfaceView.setSurfaceListener(eventListener);
        session.scalableView = (ScalableView)session.surfaceView;
        session.maskView = sessionView.findViewById(R.id.mask);
        RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        slp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Index 0 keeps the surface below the layout's mask view.
        sessionView.addView(session.surfaceView, 0, slp);
        mirrorLayer.addView(sessionView);
    }

    private void applySessionSize(MirrorSession session) {

        // Sizes of 0 mean no size update yet, so scaling and picture-in-picture are skipped.
        if( session.videoWidth > 0 && session.videoHeight > 0 && session.scalableView != null ) {
            session.scalableView.setVideoSize(session.videoWidth, session.videoHeight, session.rotation);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && licenseManager.isPipSupported()) {
                buildPipParams();
            }
        }
        if( session.maskView != null ) {
            session.maskView.setVisibility(((session.visibilityFlags & 0x40) == 0x40) ? View.VISIBLE : View.GONE);
        }
    }

    private void removeSessionView(MirrorSession session) {
        if( session.container != null ) {
            mirrorLayer.removeView(session.container);
        }
        synchronized(instanceLock) {
            // The caller removed the session from the list before posting, so an empty list means
            // this was the last session.
            if (sessions.size() == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onExitConfirmed() {
        // Only the registered instance closes the bridge sessions. The list is copied to an array
        // first, under instanceLock.
        final CastMirrorActivity inst = currentInstance;
        if( inst == this ) {
            final MirrorSession[] snapshot;
            synchronized(instanceLock) {
                snapshot = (MirrorSession[]) sessions.toArray(new MirrorSession[0]);
            }
            for (final MirrorSession session : snapshot) {
                MediaBridge.close(session.sessionId);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();

        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawable(null);

        licenseManager = ((VeldeRexAppImpl)getApplication()).getSettings();

        setContentView(R.layout.airmirror_player);

        initViews();

        synchronized(instanceLock) {
            currentInstance = this;
            instanceLock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "onDestroy");
        synchronized(instanceLock) {
            if( currentInstance == this ) {
                currentInstance = null;
                instanceLock.notifyAll();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture needs API 26 and the setting. The params come from the current first
        // session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && licenseManager.isPipSupported()) {
            enterPictureInPictureMode(buildPipParams());
        }
    }


}
