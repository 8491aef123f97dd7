/*
 * Turns raw touch events into zoom, pan and fling callbacks on one GestureListener. In the single
 * concrete tracker, onTouchEvent first feeds each event to a ScaleGestureDetector for zooms. The
 * active-pointer layer then picks which finger to follow. Last, the pointer layer turns that
 * finger's movement into pans and, on release, a fling. The layers share the listener and the
 * previous focus point, so the pointer index must be updated before any focus coordinate is read.
 */
package com.velderex.airshare.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class GestureTracker {

    GestureListener listener;

    /**
     * Always builds a ScaleGestureTracker. The listener is assigned after the constructor, which
     * works because no constructor in the chain dispatches events.
     */
    public static GestureTracker create(Context context, GestureListener listener) {
        GestureTracker tracker = new ScaleGestureTracker(context);
        tracker.listener = listener;
        return tracker;
    }

    public interface GestureListener  {

        void onZoom(float scaleFactor, float focusX, float focusY);

        void onPan(float diffX, float diffY);

        void onFling(float fromX, float fromY, float velocityX, float velocityY);
    }


    /**
     * A class that tracks a touch point and dispatches events to its listener. It handles fling detection,
     * panning.
     */
    private static abstract class PointerTracker extends GestureTracker {
        /**
         * Obtained on each ACTION_DOWN and recycled and nulled on up or cancel, so it is null
         * between gestures; the null checks cover moves that arrive without a preceding down.
         */
        private VelocityTracker velocityTracker;
        /**
         * The last point reported to onPan. Differences are measured from here, and it moves only
         * while dragging, so movement inside the slop keeps adding up until it crosses the slop.
         */
        float prevFocusX;
        float prevFocusY;
        private boolean dragging;

        final float minFlingVelocity;
        final float touchSlop;

        public PointerTracker(Context context) {
            ViewConfiguration configuration = ViewConfiguration.get(context);
            minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
            touchSlop = configuration.getScaledTouchSlop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    prevFocusX = focusX(event);
                    prevFocusY = focusY(event);
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float focusX = focusX(event);
                    float focusY = focusY(event);
                    float diffX = (focusX - prevFocusX);
                    float diffY = (focusY - prevFocusY);

                    // Example with an 8 px slop: a move of (3, 4) from the down point is 5 px
                    // away, so no pan yet; a later move to (6, 8) is 10 px away, starts dragging
                    // and reports onPan(6, 8) at once, including the movement made inside the
                    // slop.
                    if (!dragging) {
                        dragging = Math.sqrt(diffX * diffX + diffY * diffY) >= touchSlop;
                    }

                    if (dragging) {
                        listener.onPan(diffX, diffY);
                        prevFocusX = focusX;
                        prevFocusY = focusY;
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Velocity comes out in pixels per second from the moves recorded while
                    // dragging. It is negated before reaching onFling, e.g. velocities (-300,
                    // 1200) with a 50 px/s minimum give maxVelocity 1200 and onFling(x, y, 300,
                    // -1200).
                    if (dragging && velocityTracker != null) {
                        prevFocusX = focusX(event);
                        prevFocusY = focusY(event);
                        velocityTracker.addMovement(event);
                        velocityTracker.computeCurrentVelocity(1000 /* px/s */);
                        float velocityX = velocityTracker.getXVelocity();
                        float velocityY = velocityTracker.getYVelocity();
                        float maxVelocity = Math.max(Math.abs(velocityX), Math.abs(velocityY));
                        if (maxVelocity >= minFlingVelocity) {
                            listener.onFling(
                                    prevFocusX,
                                    prevFocusY,
                                    -velocityX,
                                    -velocityY);
                        }
                    }
                // Reached on cancel and also by falling through from ACTION_UP, so the velocity
                // tracker is recycled at the end of every gesture, whether or not it flung.
                case MotionEvent.ACTION_CANCEL:
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    break;
            }
            return true;
        }

        abstract float focusX(MotionEvent event);

        abstract float focusY(MotionEvent event);
    }

    private static abstract class ActivePointerTracker extends PointerTracker {
        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        /**
         * Ids stay fixed for a finger while indices can shift between events, so this index is
         * recomputed from the id before every dispatch.
         */
        private int activePointerIndex = 0;

        public ActivePointerTracker(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            // Masking strips the pointer-index bits, so ACTION_POINTER_UP is matched for any
            // finger.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    activePointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == activePointerId) {
                        // When the followed finger lifts, another finger still down is followed
                        // instead: index 1 if the lifted one was 0, else 0. The previous focus is
                        // reset to that finger so the next move does not pan by the gap between
                        // fingers.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        activePointerId = event.getPointerId(newPointerIndex);
                        prevFocusX = event.getX(newPointerIndex);
                        prevFocusY = event.getY(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
            }

            // Falls back to id 0 when no pointer is active. If the id is not in the event, the
            // catch in focusX/focusY falls back to getX()/getY(), which read the first pointer.
            activePointerIndex = event.findPointerIndex(
                    activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
            return super.onTouchEvent(event);
        }

        @Override
        float focusX(MotionEvent event) {
            try {
                return event.getX(activePointerIndex);
            } catch (Exception e) {
                return event.getX();
            }
        }

        @Override
        float focusY(MotionEvent event) {
            try {
                return event.getY(activePointerIndex);
            } catch (Exception e) {
                return event.getY();
            }
        }
    }

    /**
     * A scale gesture tracker that delegates to {@link ScaleGestureDetector}
     */
    private static class ScaleGestureTracker extends ActivePointerTracker {

        private final ScaleGestureDetector scaleDetector;

        /**
         * Returning true from onScale makes the detector measure each factor from the last handled
         * span, so onZoom gets step-by-step factors rather than a running total.
         */
        private final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
            public void onScaleEnd(ScaleGestureDetector detector) {
            }


            public boolean onScale(ScaleGestureDetector detector) {
                listener.onZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }


            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }
        };

        public ScaleGestureTracker(Context context) {
            super(context);
            scaleDetector = new ScaleGestureDetector(context, scaleListener);
        }

        @Override
        public boolean isScaling() {
            return scaleDetector.isInProgress();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees each event first, so the zoom callbacks for an event come before
            // its pan or fling callbacks.
            scaleDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }

    /**
     * Processes input events and dispatches events to listeners
     */
    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract boolean isScaling();

}
