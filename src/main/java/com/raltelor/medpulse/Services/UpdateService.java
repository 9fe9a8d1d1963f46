/*
 * Checks whether an app update is required. It clears the stored mandatory-update value, asks the
 * subscription provider for remote configuration, and reads the android entry from it. That
 * entry's minimum version, title and message are saved to shared preferences. If the installed
 * version code is below the minimum, a local appupdate broadcast carries the title and message to
 * in-app listeners. Request errors and exceptions while reading the entry are only logged.
 */
package com.raltelor.medpulse.Services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.beltenex.logging.Trace;

public class UpdateService extends IntentService {

    static String TAG = UpdateService.class.getSimpleName();

    public UpdateService() {
        super("UpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "Calling Message Service");

        // Reset before the request, so if the result is null, lacks an android entry or fails, the
        // stored value stays false.
        SharedPreferenceProvider.get().save("MandatoryUpdateRequired", false);
        ProviderFactory.get().getSubscriptionProvider().getResourceUpdates(getBaseContext(), new ICallbackEvent<Configuration, String>() {
            @Override
            public void onError(String error) {

                Trace.e(TAG, error);
            }

            @Override
            public void onCompleted(Configuration result) {

                // Any missing level ends the check silently, with nothing more saved.
                if (result == null || result.appVersion == null || !result.appVersion.containsKey("android")) {

                    return;
                }

                Configuration.AppUpdates updates = result.appVersion.get("android");
                try {
                    // getPackageInfo can throw NameNotFoundException, which the catch below
                    // handles.
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    // Saved before the comparison, so the minimum is stored even when no update is
                    // needed.
                    SharedPreferenceProvider.get().save("MandatoryUpdateRequired", updates.minAppVersion);
                    SharedPreferenceProvider.get().save("mandatoryUpdateRequiredTitle", updates.appMessage.title);
                    SharedPreferenceProvider.get().save("mandatoryUpdateRequiredMessage", updates.appMessage.message);
                    // For example, installed 40 with minimum 42 sends the broadcast; 42 with 42
                    // does not.
                    if (versionCode < updates.minAppVersion) {
                        Intent intent = new Intent("com.raltelor.medpulse.appupdate.BROADCAST")
                                .putExtra("com.raltelor.medpulse.appupdate.customtitle", updates.appMessage.title)
                                .putExtra("com.raltelor.medpulse.appupdate.custommessage", updates.appMessage.message);
                        LocalBroadcastManager.getInstance(UpdateService.this.getApplicationContext()).sendBroadcast(intent);
                        // App update required
                    }
                } catch (Exception ex) {
                    // Any exception in the block, including one from null fields in the entry,
                    // ends here and stops the later saves and the broadcast.
                    Trace.e(TAG, ex.getMessage());
                }

            }
        });
    }
}
