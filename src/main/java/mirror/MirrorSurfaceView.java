/*
 * Connects one surface's lifecycle to a ReceiverEvents listener and sizes the view to the video.
 * setVideoSize stores the size after applying rotation and requests layout, and onMeasure then
 * shortens one side to match the ratio. The listener gets only create and destroy events, and gets
 * the create event only if it was set before the surface appeared.
 */
package mirror;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface of one mirror session. The surface is passed to the listener as it comes and goes, and
 * the view keeps the video's aspect ratio inside the space it is given.
 */
public class MirrorSurfaceView extends SurfaceView implements ScalableView, SurfaceHolder.Callback {
    private ReceiverEvents listener;
    /**
     * Both are 0 until setVideoSize is called, and while either is 0 onMeasure applies no aspect
     * correction.
     */
    private int videoWidth;
    private int videoHeight;

    public MirrorSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setSurfaceListener(ReceiverEvents listener) {
        this.listener = listener;
    }

    @Override
    public void setVideoSize(int width, int height, int rotation) {
        if (rotation == 90 || rotation == 270) {
            videoWidth = height;
            videoHeight = width;
        } else {
            videoWidth = width;
            videoHeight = height;
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED spec, getDefaultSize yields the video size itself; with any other
        // spec it takes the spec size.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Letterbox: the side that would overflow is shortened to keep the aspect ratio.
            if (videoWidth * height > width * videoHeight) {
                // Example: a 1920x1080 video in 1000x1000 gets height 1000*1080/1920 = 562 after
                // integer division, while a 1080x1920 video takes the else branch and gets width
                // 562.
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (listener != null) {
            // Nothing is replayed, so a listener set after this callback never receives the
            // current surface.
            listener.onSurfaceCreated(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
    }
}
