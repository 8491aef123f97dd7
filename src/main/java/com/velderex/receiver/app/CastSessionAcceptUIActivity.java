package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

public class CastSessionAcceptUIActivity extends BaseActivity {

    /**
     * Set in onCreate under instanceLock, and waiters on instanceLock are woken then; cleared in
     * onDestroy.
     */
    private static CastSessionAcceptUIActivity currentInstance = null;
    private static Object instanceLock = new Object();
    private Handler handler;

    private boolean accepted;

    private AlertDialog dialog;

    public CastSessionAcceptUIActivity() {
        handler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialog = new AlertDialog.Builder(this)
            .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // accepted is written before notify, so a thread waiting on this same dialog
                    // object sees the choice once it wakes.
                    accepted = true;
                    synchronized (dialog) {
                        dialog.notify();
                    }
                }
            })
            .setNegativeButton("Reject", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    accepted = false;
                    synchronized (dialog) {
                        dialog.notify();
                    }
                }
            })
            .setCancelable(false).create();

        synchronized(instanceLock) {
            currentInstance = this;
            instanceLock.notifyAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized(instanceLock) {
            if (currentInstance == this) {
                currentInstance = null;
            }
        }
    }
}
