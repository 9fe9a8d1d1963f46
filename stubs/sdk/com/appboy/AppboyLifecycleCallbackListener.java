/*
 * Stand-in for the Appboy (Braze) Android SDK (com.appboy:android-sdk-ui), which no registry
 * here serves: opens an Appboy session when an activity starts and closes it when it stops.
 */
package com.appboy;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AppboyLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityStarted(Activity activity) {
        Appboy.getInstance(activity).openSession(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Appboy.getInstance(activity).closeSession(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
