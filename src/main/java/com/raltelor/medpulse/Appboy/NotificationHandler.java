/*
 * Routes Appboy push broadcasts and holds back an opened notification until data-privacy consent
 * is settled. The constructor registers one local receiver for the consent-accepted and
 * blocker-view actions. handPayload keeps the push intent and, for an opened notification, asks
 * GDPRStateManager whether the acceptance prompt is needed. If it is, AcceptActivity starts and
 * the stored intent waits until the accept broadcast reaches the receiver, which routes it through
 * handleNotification; otherwise the intent is routed at once. handleNotification asks
 * NotificationParser for the destination, starts it and unregisters the receiver, and a plain
 * push-received broadcast also unregisters it.
 */
package com.raltelor.medpulse.Appboy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.raltelor.medpulse.Activities.SplashActivity;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.welrafen.wbmddatacompliance.activities.AcceptActivity;
import com.welrafen.wbmddatacompliance.callbacks.IShowAcceptDialogCallback;
import com.welrafen.wbmddatacompliance.gdpr.GDPRStateManager;
import com.beltenex.logging.Trace;

import java.util.HashMap;
import java.util.Map;

public class NotificationHandler {
    private static final String TAG = NotificationHandler.class.getSimpleName();
    private Context mContext;
    /**
     * Holds the last payload given to handPayload; the accept receiver routes this one, so it must
     * be set before any consent broadcast arrives.
     */
    private Intent pushIntent;

    public NotificationHandler(Context context) {
        mContext = context;
        // The field initializer for gdprReceiver runs before this constructor body, so the
        // receiver passed here is never null.
        LocalBroadcastManager.getInstance(context).registerReceiver(gdprReceiver, new IntentFilter("com.beltenex.android.intent.GDPR_ACCEPT_ACTION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(gdprReceiver, new IntentFilter("com.beltenex.android.intent.GDPR_OPEN_BLOCKER_VIEW"));
    }

    public void handPayload(Intent intent) {
        Trace.d("pushe-test", "handling payload");
        pushIntent = intent;
        if (mContext == null) {
            Trace.e(TAG, "Cannot handle payload, context is null");
            return;
        }

        String packageName = mContext.getPackageName();
        String action = intent.getAction();
        //Branching logic based on type of broadcasted action
        if(isPushReceivedAction(packageName, action)) {
            Trace.d(TAG, "Received push notification.");
            // Nothing waits for consent here, so this handler listens no longer.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(gdprReceiver);
        } else if(isNotificationOpenedAction(packageName, action)) {
            GDPRStateManager gdprStateManager = new GDPRStateManager(mContext);
            gdprStateManager.shouldShowAcceptancePrompt(new IShowAcceptDialogCallback() {
                @Override
                public void shouldShowAcceptancePromptResult(boolean showAcceptPrompt) {
                    if (showAcceptPrompt) {
                        Intent acceptActivityIntent = new Intent(mContext, AcceptActivity.class);
                        acceptActivityIntent.putExtra("extra_application_type", "professional");
                        // The context may not be an Activity, and starting an activity from such a
                        // context needs FLAG_ACTIVITY_NEW_TASK.
                        acceptActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(acceptActivityIntent);
                    } else {
                        handleNotification(intent);
                    }
                }
            });
        }
    }

    /**
     * Unregisters in both branches, so the receiver stops after one routing attempt whether or not
     * a destination was found.
     */
    private void handleNotification(Intent intent) {
        NotificationParser notificationParser = new NotificationParser(mContext);
        Intent destinationIntent = notificationParser.getActivityToStart(intent);

        if(destinationIntent != null) {
            mContext.startActivity(destinationIntent);
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(gdprReceiver);
        } else {
            Trace.e(TAG, "Could not find activity from deeplink");
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(gdprReceiver);
        }
    }

    private BroadcastReceiver gdprReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Accept routes the held push intent and then reports the acceptance; the blocker-view
            // action only reports a page view named gdpr-roadblock.
            if (intent == null || intent.getAction() == null) {
                return;
            } else if (intent.getAction().equals("com.beltenex.android.intent.GDPR_ACCEPT_ACTION")) {
                handleNotification(pushIntent);
                OmnitureManager.get().setBeacon("mp-gdpr-accept");
                Map<String, String> omnitureParams = new HashMap<>();
                OmnitureManager.get().trackMedpulseAction("mp-gdpr-accept", omnitureParams);
            } else if (intent.getAction().equals("com.beltenex.android.intent.GDPR_OPEN_BLOCKER_VIEW")) {
                Map<String, String> omnitureParams = new HashMap<>();
                omnitureParams.put("pageName", "gdpr-roadblock");
                OmnitureManager.get().trackPage(omnitureParams);
            }
        }
    };

    private Intent getSplashActivity() {
        Intent destinationIntent = new Intent(mContext, SplashActivity.class);
        destinationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return destinationIntent;
    }

    /**
     * Matches only the exact action built from the package name: for package P that is
     * P.intent.APPBOY_PUSH_RECEIVED, and a null action gives false.
     */
    private boolean isPushReceivedAction(String packageName, String action) {
        String APPBOY_PUSH_RECEIVED_ACTION = "intent.APPBOY_PUSH_RECEIVED";
        return (packageName + "." + APPBOY_PUSH_RECEIVED_ACTION).equals(action);
    }

    private boolean isNotificationOpenedAction(String packageName, String action) {
        String APPBOY_NOTIFICATION_OPENED_ACTION = "intent.APPBOY_NOTIFICATION_OPENED";
        return (packageName + "." + APPBOY_NOTIFICATION_OPENED_ACTION).equals(action);
    }
}
