/*
 * Drives a GestureTracker with synthetic touch events and records its callbacks as strings. It
 * checks that a drag pans only once it passes the touch slop, that a quick release flings, and
 * that a two-finger spread zooms in.
 */
package com.velderex.airshare.widget;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.ViewConfiguration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GestureTrackerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> calls = new ArrayList<>();
  private final GestureTracker tracker = GestureTracker.create(context, new GestureTracker.GestureListener() {
    public void onZoom(float scale, float x, float y) { calls.add("zoom " + (scale > 1)); }
    public void onPan(float dx, float dy) { calls.add("pan " + dx + " " + dy); }
    public void onFling(float x, float y, float vx, float vy) { calls.add("fling " + (vx < 0) + " " + (vy > 0)); }
  });

  /**
   * Coordinates come in x,y pairs, one pointer per pair with ids 0, 1 and so on; every event uses
   * down time 0 and precision 1.
   */
  private void send(long t, int action, float... xy) {
    int n = xy.length / 2;
    PointerProperties[] p = new PointerProperties[n];
    PointerCoords[] c = new PointerCoords[n];
    for (int i = 0; i < n; i++) {
      p[i] = new PointerProperties();
      p[i].id = i;
      c[i] = new PointerCoords();
      c[i].x = xy[2 * i];
      c[i].y = xy[2 * i + 1];
    }
    tracker.onTouchEvent(obtain(0, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  @Test
  public void dragPastSlopPansAndFastReleaseFlings() {
    int slop = ViewConfiguration.get(context).getScaledTouchSlop();
    send(0, ACTION_DOWN, 100, 100);
    send(10, ACTION_MOVE, 100 + slop / 2f, 100);
    assertTrue(calls.isEmpty());
    // The first pan reports the whole slop measured from the down point, and the next reports the
    // 40, -10 step. The finger moves right and up, yet the fling is recorded with vx below zero
    // and vy above zero.
    send(20, ACTION_MOVE, 100 + slop, 100);
    send(30, ACTION_MOVE, 140 + slop, 90);
    send(40, ACTION_UP, 180 + slop, 80);
    assertEquals(List.of("pan " + (float) slop + " 0.0", "pan 40.0 -10.0", "fling true true"), calls);
  }

  @Test
  public void pinchZooms() {
    send(0, ACTION_DOWN, 300, 300);
    // The second finger goes down as pointer index 1; each move spreads the fingers 40 px further
    // apart, from 200 px to 600 px by the fifth move.
    send(10, ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), 300, 300, 500, 300);
    for (int i = 1; i <= 5; i++) send(10 + 20 * i, ACTION_MOVE, 300 - 40 * i, 300, 500 + 40 * i, 300);
    assertTrue(tracker.isScaling());
    assertTrue(calls.contains("zoom true"));
  }
}
