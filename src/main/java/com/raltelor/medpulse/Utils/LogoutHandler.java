/*
 * Logs the user out: resets stored flags, clears user data, removes Appboy custom attributes, logs
 * out of the account provider, then restarts at SplashActivity with the back stack cleared.
 */
package com.raltelor.medpulse.Utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.raltelor.medpulse.Activities.SplashActivity;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.beltenex.wbmdproffesionalauthentication.providers.AccountProvider;

public class LogoutHandler {

    public static void logout(final Context context){
        SharedPreferenceProvider.get().save("launch_count", 0, "persistent");
        SharedPreferenceProvider.get().save("is_notification_shown", false);
        Utilities.clearUserData();
        clearAppBoyTags(context);
        AccountProvider.logOut(context);
        Intent i = new Intent(context, SplashActivity.class);
        // NEW_TASK allows starting from a non-Activity context, and together with CLEAR_TASK it
        // discards the existing task so the splash screen becomes the only activity and Back
        // cannot return to signed-in screens.
        int mFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        i.setFlags(mFlags);
        i.putExtra("com.raltelor.cme.android.EXTRA_GO_TO_LOGIN", true);
        context.startActivity(i);
    }

    private static void clearAppBoyTags(final Context context) {
        try {
            AppboyUser user = Appboy.getInstance(context).getCurrentUser();
            if (user != null) {

                user.unsetCustomUserAttribute("ct");
                user.unsetCustomUserAttribute("st");

                user.unsetCustomUserAttribute("profid");
                user.unsetCustomUserAttribute("spid");

                user.unsetCustomUserAttribute("pref");
                user.unsetCustomUserAttribute("raltelorPushEnabled");
                user.unsetCustomUserAttribute("raltelorPush");
            }
            // Runs even when there is no current user; any exception in this block is caught and
            // logged so it cannot stop the account logout and restart that follow.
            Appboy.getInstance(context).changeUser(null);
        }catch(Exception e){
            Log.e("Appboy", e.getMessage());
        }
    }
}
