/*
 * Background service whose only work is to log, on its worker thread, whether the app is in the
 * background when an intent arrives; it fetches nothing.
 */
package com.raltelor.medpulse.Services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.raltelor.medpulse.RaltelorApplication;

public class ContentUpdateService extends IntentService {

    static String TAG = UpdateService.class.getSimpleName();

    public ContentUpdateService() {
        super("ContentUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("ContentUpdateService", "Calling Message Service" + RaltelorApplication.get().isBackground());

    }
}
