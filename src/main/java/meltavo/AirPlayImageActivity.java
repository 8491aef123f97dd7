/*
 * Shows photos pushed over AirPlay in a full-screen activity. startImageActivity blocks the
 * calling thread while it starts the activity, waiting on lock until onCreate stores the new
 * activity in instance and notifies. The photo is then posted to that activity's main thread.
 * onPhotoEnd closes the screen, and onDestroy clears instance and wakes any waiting launcher. The
 * image and audio session hooks change nothing on screen.
 */
package meltavo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velderex.receiver.app.BaseActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.castapp.R;

import java.io.File;

import storage.StoragePaths;

public class AirPlayImageActivity extends BaseActivity {
    /**
     * Guards instance. The launch loop waits on this monitor, and onCreate and onDestroy notify
     * it.
     */
    private static Object lock = new Object();

    /**
     * The activity currently shown, or null. It is volatile so runOnInstance can read it without
     * taking lock.
     */
    private static volatile AirPlayImageActivity instance;

    private ImageView imageView;
    private View progressView;
    private ImageLoader imageLoader;
    /**
     * Built once in onCreate and reused for every photo this activity shows.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Runs the whole launch loop on the calling thread, then shows source (a file of the media
     * directory, or a URL) in place of the photo shown; failures are logged, never thrown.
     */
    public static void startImageActivity(long sessionId, String source) {
        try {
            launchImageActivity(sessionId);
            // If the launch gave up, instance is still null and runOnInstance drops the photo.
            runOnInstance(activity -> activity.showPhoto(source));
        } catch (Throwable th) {
            Log.e("AirPlayImageActivity", "", th);
        }
    }

    /**
     * These hooks, and the audio session ones below, are empty: those events change nothing on
     * this screen.
     */
    public static void onImageSessionStarted(long sessionId) {
    }

    public static void onImageSessionEnded(long sessionId) {
    }

    public static void onPhotoEnd(long sessionId) {
        runOnInstance(activity -> activity.close());
    }

    public static void onAudioSessionEnded(long sessionId) {
    }

    public static void onAudioSessionStarted(long sessionId) {
    }

    private interface Action {
        void run(AirPlayImageActivity activity);
    }

    /**
     * Runs action on the shown activity's main thread (at once when called there); does nothing
     * while none is shown. Failures are logged.
     */
    private static void runOnInstance(final Action action) {
        // Read once here. The posted task compares it with instance again, so a task queued for an
        // activity that has since closed or been replaced does nothing.
        final AirPlayImageActivity activity = instance;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    if (activity == instance) {
                        action.run(activity);
                    }
                } catch (Throwable th) {
                    Log.e("AirPlayImageActivity", "", th);
                }
            });
        }
    }

    /**
     * Up to three start attempts, each with a wait of at most 7000 ms (21 s max), until an instance
     * is shown; unlike the mirror launch, running out of attempts stops no sessions.
     */
    private static void launchImageActivity(long sessionId) {
        int attempts = 3;
        try {
            synchronized (lock) {
                // attempts-- > 0 tests before decrementing: the body runs with 3, 2 and 1 left, so
                // there are at most three starts.
                while (instance == null && attempts-- > 0) {
                    Context context = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(context, AirPlayImageActivity.class);
                    intent.putExtra("session_id", sessionId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    try {
                        // wait releases lock, so onCreate on the main thread can take it, set
                        // instance and notify. The loop rechecks instance after every wake-up,
                        // whether it timed out or was notified.
                        lock.wait(7000);
                    } catch (InterruptedException e) {
                        Log.d("AirPlayImageActivity", "", e);
                    }
                }

                if (instance == null) {
                    Log.e("AirPlayImageActivity", "Failed to initialize AirPlayImageActivity");
                }
            }
        } catch (Throwable th) {
            Log.e("AirPlayImageActivity", "", th);
        }
    }

    private void showPhoto(String source) {
        String uri = source.contains("://") ? source
                : Uri.fromFile(new File(StoragePaths.getMediaDir(this), source)).toString();
        // The listener shows the spinner while loading and hides it on success or failure. On
        // failure the options put the error drawable in the image view.
        imageLoader.displayImage(uri, imageView, imageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.e("AirPlayImageActivity", "Failed to load " + imageUri + ": " + failReason.getType());
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Finishes this activity; it stops being the shown one at once, so a new session starts
     * another.
     */
    private void close() {
        // Clearing instance before finish makes runOnInstance ignore this activity at once. The
        // next launch loop then starts a new activity rather than waiting for onDestroy.
        synchronized (lock) {
            if (instance == this) {
                instance = null;
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawable(null);
        setContentView(R.layout.dmr);

        View imageRoot = findViewById(R.id.image_root);
        imageRoot.setVisibility(View.VISIBLE);
        imageView = (ImageView) imageRoot.findViewById(R.id.image);
        progressView = imageRoot.findViewById(android.R.id.progress);
        imageLoader = ((AppContext) getApplication()).getImageLoader();
        // Not cached: the engine may write each new photo under the same name.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_error)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Stored only after every view field is set, so a task posted by runOnInstance never sees
        // a half-built activity. notifyAll then wakes the launch loop.
        synchronized (lock) {
            instance = this;
            lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a load still in progress, so its listener does not change this activity's views
        // after it is destroyed.
        imageLoader.cancelDisplayTask(imageView);
        synchronized (lock) {
            // Only the registered activity clears the field. An older activity destroyed after a
            // newer one registered leaves the newer one in place.
            if (instance == this) {
                instance = null;
                lock.notifyAll();
            }
        }
    }
}
