/*
 * Forces a mandatory update dialog from two triggers that share the mTitle and mMessage fields. On
 * each resume, a stored minimum version is compared with the installed versionCode. While the
 * activity is between onResume and onPause, a local broadcast can also arrive with an optional
 * title and message. The dialog cannot be cancelled and sends the user to the app's store listing.
 * onCreate also starts UpdateService each time any subclass is created.
 */
package com.raltelor.medpulse.Activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Services.UpdateService;
import com.raltelor.medpulse.Utils.Extensions;

public class BaseStateReceiverActivity extends BaseActivity {

    /**
     * Created in onCreate and created again in onResume if it is still null.
     */
    ResponseReceiver mDownloadStateReceiver;
    /**
     * The last custom or default title; onResume reuses it, so a title from a broadcast shows
     * again on later resumes.
     */
    String mTitle;
    String mMessage;
    /**
     * Held so that a second show request can tell whether a dialog is already open.
     */
    AlertDialog mUpdateDialog;

    /**
     * Activity state methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createReceiver();
        // Runs on every creation, including re-creation after a configuration change.
        startService(new Intent(this, UpdateService.class));

    }

    private void createReceiver() {
        this.mDownloadStateReceiver = new ResponseReceiver(new IBroadcastReceived() {

            @Override
            public void onBroadCastReceived(final String title, final String message) {

                // The dialog has to be built on the UI thread; when this already runs there,
                // runOnUiThread executes the runnable at once.
                BaseStateReceiverActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // A finishing activity gets no dialog, since its window is going away.
                        if (!BaseStateReceiverActivity.this.isFinishing()) {
                            showUpdateDialog(title, message);
                        }

                    }
                });
            }

        });
    }

    /**
     * Shows a mandatory update dialog to enforce user to upgrade the app.
     */
    private void showUpdateDialog(String title, String message) {
        // One dialog at a time: a resume or broadcast while it shows adds none.
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Not cancellable, so back and outside taps leave it open; pressing the button dismisses
        // it, and the next resume shows it again while the version is still too low.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_mandatoryupdate_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String appPackageName = getPackageName();
                        // The market scheme opens the store app; if no app handles it,
                        // ActivityNotFoundException falls back to the store's web page in a
                        // browser.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
        mUpdateDialog = builder.create();
        mUpdateDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.mDownloadStateReceiver == null) {
            createReceiver();

        }

        // Only broadcasts with exactly this action reach the receiver.
        IntentFilter mStatusIntentFilter = new IntentFilter(
                "com.raltelor.medpulse.appupdate.BROADCAST");

        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.mDownloadStateReceiver,
                mStatusIntentFilter);

        try {
            // Defaults to 1 when the key is unset, which no versionCode of 1 or more exceeds; e.g.
            // a stored 42 against versionCode 40 shows the dialog.
            int minAppVersion = SharedPreferenceProvider.get().get("MandatoryUpdateRequired", 1);
            int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            if (minAppVersion > appVersion) {
                //==========Mandatory update condition==========

                //Check if message is null or empty
                if (Extensions.IsNullOrEmpty(mTitle)) {
                    mTitle = getResources().getString(R.string.alert_mandatoryupdate_title);
                }
                if (Extensions.IsNullOrEmpty(mMessage)) {
                    mMessage = getResources().getString(R.string.alert_mandatoryupdate_message);
                }

                showUpdateDialog(mTitle, mMessage);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here matches the registration in onResume, so broadcasts reach only the
        // activity in front.
        if (this.mDownloadStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    this.mDownloadStateReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private class ResponseReceiver extends BroadcastReceiver {
        private IBroadcastReceived callback;

        public ResponseReceiver(IBroadcastReceived callback) {
            this.callback = callback;
        }

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {

            // Overwrites the shared fields; an extra that is missing or empty is replaced by the
            // default string below.
            mTitle = intent.getStringExtra("com.raltelor.medpulse.appupdate.customtitle");
            mMessage = intent.getStringExtra("com.raltelor.medpulse.appupdate.custommessage");
            //Check if message is null or empty
            if (Extensions.IsNullOrEmpty(mTitle)) {
                mTitle = getResources().getString(R.string.alert_mandatoryupdate_title);
            }
            if (Extensions.IsNullOrEmpty(mMessage)) {
                mMessage = getResources().getString(R.string.alert_mandatoryupdate_message);
            }

            if (callback != null) {
                callback.onBroadCastReceived(mTitle, mMessage);
            }
        }
    }


    /**
     * Lets the receiver hand the resolved title and message to the activity without showing UI
     * itself.
     */
    public interface IBroadcastReceived {
        void onBroadCastReceived(String title, String message);
    }
}
