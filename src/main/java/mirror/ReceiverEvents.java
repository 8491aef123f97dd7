/*
 * Callback pair that MirrorSurfaceView invokes from its own SurfaceHolder callbacks.
 */
package mirror;

import android.view.Surface;

/**
 * Told when the surface a receiver session draws into comes and goes.
 */
public interface ReceiverEvents {
    void onSurfaceCreated(Surface surface);

    void onSurfaceDestroyed();
}
