package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.utils.ShutdownHelper;

/**
 * Saves the prior default handler, unless a is set, before installing this one, so crashes can be
 * passed on to it.
 */
class b_2 implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler b;

    private boolean a = false;

    void a() {
        // Store the default exception handler for later use
        if(a){
            b = null;
        }else{
            b = Thread.getDefaultUncaughtExceptionHandler();
        }

        // Become the new exception handler
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    void b() {
        Thread.setDefaultUncaughtExceptionHandler(b);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
            Crashes.getInstance().saveUncaughtException(thread, throwable);
            // The crash is reported first; with no prior handler the process is shut down.
            Thread.UncaughtExceptionHandler previousHandler = b;
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            } else {
                ShutdownHelper.shutdown(10);
            }
    }
}
