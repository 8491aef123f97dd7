/*
 * Base class for the Cast screen tests. It calls MediaBridge from separate threads, as the engine
 * does, while the test thread turns the main looper. launched() waits for the activity that an
 * engine call starts, builds that activity, and then lets the call return. drive() keeps the main
 * looper moving until a call ends, and reported() drains the states a session has reported. Every
 * activity a test starts is recorded in the shared STARTED list and destroyed after the test.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.media.bridge.MediaBridge;
import e.e.e.e.e.i_2;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import meltavo.CastReceiverInvokeHandler;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Drives the Cast screens the way the engine does: MediaBridge's static calls from a thread of its own. */
public abstract class CastScreenTest {
    /**
     * setUp registers this URL with ShadowMediaPlayer, giving a 90000 ms duration and no
     * preparation delay, so a session playing it can prepare.
     */
    static final String URL = "http://127.0.0.1:9/media";

    @Before
    public void setUp() {
        // A new handler is installed before every test, so no test depends on another's listener.
        MediaBridge.listener = new CastReceiverInvokeHandler(VeldeRexAppImpl.getInstance());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    /**
     * The list is static and shared by all subclasses; closeAll empties it after each test.
     */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();

    /** Destroys the activities a test started, so the next test starts its own. */
    @After
    public void closeAll() {
        for (ActivityController<?> c : STARTED) {
            // The lifecycle is wound down in order, pause then stop then destroy, as the system
            // would do.
            c.pause().stop().destroy();
        }
        STARTED.clear();
        // Runs work that the destroy calls posted, before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs r on a thread of its own, as the engine calls MediaBridge. */
    public static Thread engine(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    /** Idles the main looper until the engine call has returned. */
    public static void drive(Thread t) throws InterruptedException {
        // The engine call may block on work posted to the main thread, so the looper is idled
        // between short joins; 2000 rounds of 5 ms allow about 10 seconds.
        for (int i = 0; i < 2000 && t.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test if the engine call is still running after the final idle.
        assertFalse(t.isAlive());
    }

    /** Creates the activity the engine call started, then lets the call finish. */
    public static <T extends Activity> T launched(Class<T> cls, Thread t) throws InterruptedException {
        Intent intent = null;
        // Polls for the start request that the engine thread makes; if none comes within about 10
        // seconds, intent stays null and the next line fails.
        for (int i = 0; i < 2000 && intent == null; i++) {
            intent = shadowOf(VeldeRexAppImpl.getInstance()).getNextStartedActivity();
            t.join(5);
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume before the engine call is
        // allowed to finish.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        STARTED.add(controller);
        // The engine call is driven only once the activity exists, since the call may wait on that
        // activity.
        drive(t);
        return controller.get();
    }

    /** The states reported to the engine for a session since the last call (state -> reason). */
    public static Map<Object, Object> reported(long id) {
        Map<Object, Object> sessions = ReflectionHelpers.getStaticField(i_2.class, "sessions");
        Map<Object, Object> options = ReflectionHelpers.getField(sessions.get(id), "options");
        // A TreeMap sorts the states, so toString gives a stable order such as "{1=}".
        Map<Object, Object> copy = new TreeMap<>(options);
        // Clearing the live map means each call returns only the states reported since the
        // previous call.
        options.clear();
        return copy;
    }

    public static SurfaceHolder holder() {
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public android.view.Surface getSurface() {
                // A new Surface backed by texture name 0 is returned on every call.
                return new android.view.Surface(new android.graphics.SurfaceTexture(0));
            }
        };
    }
}
