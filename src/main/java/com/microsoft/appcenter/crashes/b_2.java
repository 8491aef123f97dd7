package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.utils.ShutdownHelper;

/**
 * Saves the prior default handler, unless ignoreDefaultExceptionHandler is set, before installing
 * this one, so crashes can be passed on to it.
 */
class b_2 implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    private boolean ignoreDefaultExceptionHandler = false;

    void register() {
        // Store the default exception handler for later use
        if(ignoreDefaultExceptionHandler){
            defaultUncaughtExceptionHandler = null;
        }else{
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        // Become the new exception handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    void unregister() {
        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
            Crashes.getInstance().saveUncaughtException(thread, throwable);
            // The crash is reported first; with no prior handler the process is shut down.
            Thread.UncaughtExceptionHandler previousHandler = defaultUncaughtExceptionHandler;
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            } else {
                ShutdownHelper.shutdown(10);
            }
    }
}
