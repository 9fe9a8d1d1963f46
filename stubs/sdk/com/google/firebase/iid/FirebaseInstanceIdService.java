/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry here
 * serves: the service the app extends to hear of a new push token. Nothing binds to it.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the token changes; the stand-in's token never does.
     */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
