package com.raltelor.medpulse.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.comscore.Analytics;
import com.raltelor.medpulse.Activities.SplashActivity;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Services.ContentUpdateBroadcastReceiver;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Handles various life events in the app not otherwise taken care of in the Activity lifecycle
 */
public class LifeCycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Milliseconds of the last pause or resume, or -1 before the first one.
     */
    private long mBackgroundTime = -1;

    @Override
    public void onActivityResumed(Activity activity) {
        Analytics.notifyEnterForeground();

        // Set the application's background state to false
        RaltelorApplication.get().setIsBackground(false);

	    // Defaults to true, so the first resume after a fresh install triggers a refresh. The flag
	    // is cleared before the broadcast so it fires once, and never from the splash screen.
	    if (SharedPreferenceProvider.get().get("REFRESH_REQUIRED", true)) {
		     // Trigger the content refresh from any activity other than the splash screen.
		    if(!(activity instanceof SplashActivity)) {
			    SharedPreferenceProvider.get().save("REFRESH_REQUIRED", false);
			    Intent intent = new Intent(RaltelorApplication.get(), ContentUpdateBroadcastReceiver.class);
			    RaltelorApplication.get().sendBroadcast(intent);
		    }
        }

        boolean backgroundPingSent = false;
        if (mBackgroundTime > 0) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Only send launch_bgrnd omniture ping after the app has been in the background for over 15 seconds.
            if (currentTime - mBackgroundTime > 15000L) {
                OmnitureManager.get().setBeacon("mp-launch_bgrnd");
                OmnitureManager.get().adHocTrackingWithDictionary(new HashMap<String, String>());
                backgroundPingSent = true;
            }
        }
        // The launch_open ping is skipped when a background ping was sent on this resume, and
        // fires only while the stored flag is "1".
        sendLaunchOpenOmniturePing(backgroundPingSent);
        // Also reset on resume, so the next gap is measured from whichever of pause or resume came
        // last.
        mBackgroundTime = Calendar.getInstance().getTimeInMillis();
    }

    private void sendLaunchOpenOmniturePing(final boolean backgroundPingSent) {
        String sendLaunchOpen = SharedPreferenceProvider.get().get("should_send_launch_open", "0");
        if ((!backgroundPingSent) && (sendLaunchOpen.equalsIgnoreCase("1"))) {
            OmnitureManager.get().setBeacon("mp-launch_open");
            OmnitureManager.get().adHocTrackingWithDictionary(new HashMap<String, String>());
            SharedPreferenceProvider.get().save("should_send_launch_open", "0");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Analytics.notifyExitForeground();

        RaltelorApplication.get().setIsBackground(true);

        mBackgroundTime = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stored as the string "1". Nothing in this class clears it.
        SharedPreferenceProvider.get().save("background_flag", "1");
    }

    // Not necessary to implement the rest of the methods in the interface.

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }
}
