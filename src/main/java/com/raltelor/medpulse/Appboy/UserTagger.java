/*
 * Pushes the signed-in user's identity and profile attributes to Appboy. registerUser sets the
 * email and switches the Appboy user to the decrypted stored token. tagUser sets profession,
 * content-preference and push-setting attributes. It uses three separate try blocks, so a failure
 * in one does not skip the later ones.
 */
package com.raltelor.medpulse.Appboy;

import android.content.Context;
import android.util.Log;

import com.appboy.Appboy;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.UserProfile;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.logging.Trace;
import com.beltenex.wbmdproffesionalauthentication.keychain.KeychainManager;

import java.util.List;

public class UserTagger {
    private static final String TAG = UserTagger.class.getSimpleName();
    private Context mContext;

    public UserTagger(Context context) {
        mContext = context;
    }

    public void registerUser() {
        try {
            // A null profile or basic profile throws on the email line and is only logged, so the
            // email and the user change are both skipped.
            UserProfile userInfo = RaltelorApplication.get().getUserProfile();
            //Reset Endpoint
            Appboy.setAppboyEndpointProvider(new EndpointProvider());
            Appboy.getInstance(mContext).getCurrentUser().setEmail(userInfo.getBasicProfile().getEmailAddress());
            String userId = SharedPreferenceProvider.get().getDecrypted("token", "");

            //Change anonymous user to user id.
            Appboy.getInstance(mContext).changeUser(userId);
        } catch (Exception ex) {
            Trace.e(TAG, ex.getMessage());
        }
    }

    public void tagUser() {
        //Adding custom attributes for country, state and specify preference of user.
        try {
            UserProfile userInfo = RaltelorApplication.get().getUserProfile();

            if(userInfo != null) {
                UserProfile.UserProfession userProfession = userInfo.getProfessionProfile();

                if(userProfession != null) {
                    //Reset Endpoint
                    Appboy.setAppboyEndpointProvider(new EndpointProvider());
                    // Country and state are lowercased; a null value throws, is logged, and skips
                    // the remaining attributes and the preference list.
                    Appboy.getInstance(mContext).getCurrentUser().setCustomUserAttribute("ct", userProfession.getCountryCode().toLowerCase());
                    Appboy.getInstance(mContext).getCurrentUser().setCustomUserAttribute("st", userProfession.getState().toLowerCase());
                    Appboy.getInstance(mContext).getCurrentUser().setCustomUserAttribute("profid", userProfession.getProfession());
                    Appboy.getInstance(mContext).getCurrentUser().setCustomUserAttribute("spid", userProfession.getSpeciality());
                }
            }

            //Get Content Preferences (Contents selected by the user during registration)
            List<String> prefList = Utilities.getSharedPreferecesValues("subscriptionids", "\\s*,\\s*");
            // The split pattern is a comma with any whitespace around it; the attribute is left
            // unset when no list is returned.
            if(prefList != null)
                Appboy.getInstance(mContext).getCurrentUser().setCustomAttributeArray("pref", prefList.toArray(new String[prefList.size()]));
        } catch (Exception ex) {
            Trace.e(TAG, ex.getMessage());
        }
        try {
            // Read before the keychain is overwritten below, so the attribute reports the value
            // stored before this call: only a case-insensitive true gives enabled, while null or
            // anything else gives disabled.
            String prefValue = KeychainManager.getValueFromKeychain(RaltelorApplication.get(), "raltelorPushEnabled");
            if(prefValue != null && prefValue.equalsIgnoreCase("true")) {
                prefValue = "enabled";
            } else {
                prefValue = "disabled";
            }
            Appboy.getInstance(mContext).getCurrentUser().setCustomUserAttribute("raltelorPush", prefValue);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            boolean pushChannelWasEnabled = Utilities.isNotificationChannelEnabled();
            Log.i("Appboy", "tagUser: "+pushChannelWasEnabled);
            // Stores the current channel state as true or false for the next call to read;
            // failures here are ignored.
            KeychainManager.saveToKeychain(mContext, "raltelorPushEnabled", String.valueOf(pushChannelWasEnabled));
        } catch (Exception ex) {

        }
    }
}
