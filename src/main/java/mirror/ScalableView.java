/*
 * MirrorSurfaceView implements this, storing the swapped size and then requesting a new layout.
 */
package mirror;

/**
 * A view that fits itself to the size of the video shown in it. Rotation is in degrees; at 90 and
 * 270 width and height swap.
 */
public interface ScalableView {
    void setVideoSize(int width, int height, int rotation);
}
