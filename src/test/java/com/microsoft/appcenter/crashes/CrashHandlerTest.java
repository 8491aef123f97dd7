/*
 * Checks that an uncaught exception reaching the newly registered default handler is saved as a
 * stored error log, and is then handed to the handler that was the default before registration.
 */
package com.microsoft.appcenter.crashes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.utils.ErrorLogHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsSavedThroughCrashesThenPassedToThePreviousHandler() throws Exception {
        // AppCenter stays configured across the tests of a sandbox, and Robolectric drops a
        // background looper's pending work (such as the start of Crashes) when a test ends: start a
        // fresh Crashes on it as the app's onCreate does, and wait until it runs.
        Crashes.unsetInstance();
        AppCenter.start(Crashes.class);
        assertTrue(Crashes.isEnabled().get());
        // The JVM-wide default handler is saved here and restored in finally, so later tests in
        // the same process keep theirs.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // This recording handler is the one the registered handler must pass the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            b_2 handler = new b_2();
            handler.register();
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
            // Counting the stored logs before the crash lets the test expect exactly one more
            // afterwards, whatever earlier tests left behind.
            int stored = ErrorLogHelper.getStoredErrorLogFiles().length;

            // As the JVM does for a thread that dies of an uncaught exception.
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), crash);

            assertEquals(List.of(crash), passedOn);
            assertEquals(stored + 1, ErrorLogHelper.getStoredErrorLogFiles().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
