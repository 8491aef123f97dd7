package meltavo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velderex.receiver.app.BaseActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;

import mirror.MirrorSurfaceView;
import mirror.ReceiverEvents;

import airplay.AirplayServer;

public class AirMirrorActivity extends BaseActivity implements ReceiverEvents {
    private static Object lock = new Object();

    private static volatile AirMirrorActivity instance;

    private long sessionId;
    private MirrorSurfaceView surfaceView;
    private View maskView;

    /**
     * awaitMonitor blocks only while another thread runs inside lock outside of wait(), then the
     * launch loop runs on this thread.
     */
    public static void startMirrorSession(long sessionId) {
        awaitMonitor();
        launchMirrorActivity(sessionId);
    }

    public static void onSessionEnded(long sessionId) {
        runOnInstance(activity -> activity.close());
    }

    /**
     * The mirrored screen's size; the mask over the view goes once it is known.
     */
    public static void onMirrorResolution(long sessionId, int width, int height, int pixelRatio, int format) {
        runOnInstance(activity -> {
            activity.surfaceView.setVideoSize(width, height, 0);
            activity.maskView.setVisibility(View.GONE);
        });
    }

    private interface Action {
        void run(AirMirrorActivity activity);
    }

    /**
     * Runs action on the shown activity's main thread (at once when called there); does nothing
     * while none is shown. Failures are logged.
     */
    private static void runOnInstance(final Action action) {
        final AirMirrorActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    if (activity == instance) {
                        action.run(activity);
                    }
                } catch (Throwable th) {
                    Log.e("AirMirrorActivity", "", th);
                }
            });
        }
    }

    /**
     * Starts the activity up to three times, each followed by a wait of at most 7000 ms on lock
     * (about 21 s in all), until an instance is shown.
     */
    private static void launchMirrorActivity(long sessionId) {
        int attempts = 3;
        try {
            synchronized (lock) {
                while (instance == null && attempts-- > 0) {
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, AirMirrorActivity.class);
                    intent.putExtra("session_id", sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    try {
                        // wait() releases lock while waiting, so other synchronized(lock) sections
                        // can run meanwhile; an interrupt is logged and the next attempt follows.
                        lock.wait(7000);
                    } catch (InterruptedException e) {
                        Log.d("AirMirrorActivity", "", e);
                    }
                }

                // Reached once an instance is shown or the attempts run out.
                if (instance == null) {
                    Log.e("AirMirrorActivity", "Failed to initialize AirMirrorActivity");
                    AirplayServer.stopSessions(false, false, true);
                }
            }
        } catch (Throwable th) {
            // Any throwable, including from startActivity, is logged and not rethrown.
            Log.e("AirMirrorActivity", "", th);
        }
    }

    private static void awaitMonitor() {
        try {
            synchronized (lock) {
            }
        } catch (Throwable th) {
            Log.e("AirMirrorActivity", "", th);
        }
    }

    /**
     * Finishes this activity; it stops being the shown one at once, so a new session starts
     * another.
     */
    private void close() {
        synchronized (lock) {
            if (instance == this) {
                instance = null;
            }
        }
        finish();
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        // The engine draws this session into the surface.
        AirplayServer.setSurface(sessionId, surface);
    }

    @Override
    public void onSurfaceDestroyed() {
        AirplayServer.setSurface(sessionId, null);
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

        sessionId = getIntent().getLongExtra("session_id", 0);
        setContentView(R.layout.airmirror_player);

        RelativeLayout root = findViewById(R.id.root);
        RelativeLayout sessionView = (RelativeLayout) getLayoutInflater().inflate(R.layout.airmirror_session, root, false);
        maskView = sessionView.findViewById(R.id.mask);
        surfaceView = new MirrorSurfaceView(this);
        surfaceView.setSurfaceListener(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Index 0 keeps the surface below the mask, and the session below the fps text.
        sessionView.addView(surfaceView, 0, lp);
        root.addView(sessionView, 0);

        synchronized (lock) {
            instance = this;
            lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (lock) {
            if (instance == this) {
                instance = null;
                lock.notifyAll();
            }
        }
    }
}
