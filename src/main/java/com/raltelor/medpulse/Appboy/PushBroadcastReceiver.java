package com.raltelor.medpulse.Appboy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltenex.logging.Trace;

public class PushBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = getClass().getName();
    public PushBroadcastReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Trace.d(TAG, "Broadcast Intent Received from Push");

        //Registered to listen for Intents from Pushes. Here we call the Notification Handler class.
        //The handler will only perform operations on Intents and determine where to direct the user.
        NotificationHandler notificationHandler = new NotificationHandler(context);
        notificationHandler.handPayload(intent);
    }
}
