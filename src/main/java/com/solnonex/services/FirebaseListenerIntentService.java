/*
 * An IntentService whose onStartCommand passes each start intent straight to
 * TasksHandler.executeTask and returns START_STICKY, so a restart after being killed may deliver a
 * null intent.
 */
package com.solnonex.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

public class FirebaseListenerIntentService extends IntentService {

    public FirebaseListenerIntentService() {
        super("FirebaseListenerIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TasksHandler.executeTask(getApplicationContext(),intent);
        return START_STICKY;
    }

}
