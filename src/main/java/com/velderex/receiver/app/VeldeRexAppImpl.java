/*
 * Application object that owns the app-wide services: a settings store, the MeltaVoProcess, the
 * license thread and the image loader. onCreate records the singleton, starts App Center with
 * analytics and crash reporting, runs the app initializer, starts the license thread and installs
 * the default provider. The other objects are built lazily by synchronized getters, so each is
 * created once and shared.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import meltavo.AppContext;
import meltavo.MeltaVoProcess;
import meltavo.BillingLicenseThread;
import meltavo.SettingsStore;

import base.BaseApplication;
import base.ContextInstaller;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import provider.Providers;

import providerimpl.DefaultProvider;

import startup.AppInitializer;

import util.Logger2;

public class VeldeRexAppImpl extends BaseApplication implements AppContext {

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static VeldeRexAppImpl instance;

    private SettingsStore settings;
    private MeltaVoProcess networkController;
    private BillingLicenseThread dlnaService;

    public static VeldeRexAppImpl getInstance() {
        return instance;
    }

    private void initImageLoader() {
        // An eighth of the maximum heap caps the in-memory image cache, e.g. 32 MB for a 256 MB
        // heap.
        int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        LruMemoryCache memoryCache = new LruMemoryCache(memoryCacheSize);
        // Three loader threads, LIFO order so the newest request is served first, and hashed file
        // names in a 50 MB disk cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .memoryCache(memoryCache)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new BaseImageDownloader(this))
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs when the base context is attached, before onCreate.
        ContextInstaller.install(this);
    }

    @Override
    public synchronized ImageLoader getImageLoader() {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Set up on first use; synchronized so two threads cannot both run initImageLoader.
        if (!imageLoader.isInited()) {
            initImageLoader();
        }
        return imageLoader;
    }

    @Override
    public synchronized SettingsStore getSettings() {
        if (settings == null) {
            settings = new SettingsStore(this);
        }
        return settings;
    }

    public synchronized void stopReceiverService() {
        try {
            final ImageLoader imageLoader = ImageLoader.getInstance();
            // The loader is destroyed only if it was set up, and a later getImageLoader call sets
            // it up again; any error here is logged, not thrown.
            if (imageLoader.isInited()) {
                imageLoader.destroy();
            }
            stopService(new Intent(this, MeltaVoService.class));
        } catch (Throwable e) {
            Logger2.warning(VeldeRexAppImpl.class.getSimpleName(), "", e);
        }
    }

    public synchronized BillingLicenseThread getDlnaService() {
        if (dlnaService == null) {
            // onCreate already assigns this field, so this branch runs only while it is still
            // null.
            dlnaService = new BillingLicenseThread(this);
            dlnaService.start();
        }
        return dlnaService;
    }

    public synchronized MeltaVoProcess getNetworkController() {
        if (networkController == null) {
            networkController = new MeltaVoProcess(this);
            // Started right after creation, so every caller receives a process that has been
            // started.
            networkController.start();
        }
        return networkController;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppCenter.start(this, "<APP_CENTER_SECRET>", Analytics.class, Crashes.class);
        AppInitializer.init(this);
        // Created directly rather than through getDlnaService, so the license thread starts at
        // launch.
        dlnaService = new BillingLicenseThread(this);
        dlnaService.start();
        Providers.install(new DefaultProvider());
    }

}
