/*
 * Checks what the application's onCreate leaves behind under Robolectric: the application
 * singleton, App Center with Crashes enabled, the BC provider, a live billing thread, and an image
 * loader that is configured again after the receiver service stops.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.security.Security;

import meltavo.BillingLicenseThread;

import providerimpl.DefaultProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsUnderTheManifest() throws Exception {
        // Robolectric builds the application from the manifest and runs its onCreate before each
        // test.
        VeldeRexAppImpl app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
        assertSame(app, VeldeRexAppImpl.getInstance());
        assertTrue(AppCenter.isConfigured());
        assertTrue(Crashes.isEnabled().get());
        // The name BC must resolve to the app's provider rather than the platform's own.
        assertTrue(Security.getProvider("BC") instanceof DefaultProvider);

        // The billing thread started in onCreate answers unpaid after its first check.
        BillingLicenseThread billing = app.getDlnaService();
        assertTrue(billing.isAlive());
        // The first license check runs on the thread's looper, so the looper is idled before
        // readiness is checked.
        shadowOf(billing.getLooper()).idle();
        assertTrue(billing.isReady());
        assertEquals(0, app.getSettings().resetIabLicense());
        assertSame(billing, app.getDlnaService());
    }

    @Test
    public void imageLoaderIsConfiguredOnceAndAgainAfterStop() {
        VeldeRexAppImpl app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
        ImageLoader loader = app.getImageLoader();
        assertTrue(loader.isInited());
        MemoryCache cache = loader.getMemoryCache();
        // A second getImageLoader call keeps the same configuration, which the unchanged memory
        // cache shows.
        assertSame(cache, app.getImageLoader().getMemoryCache());

        app.stopReceiverService();
        assertFalse(loader.isInited());
        assertEquals(MeltaVoService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After the stop, the next getImageLoader call configures the loader anew, with a new
        // memory cache.
        assertNotSame(cache, app.getImageLoader().getMemoryCache());
        assertTrue(loader.isInited());
    }
}
