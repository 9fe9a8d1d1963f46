/*
 * Hands the refreshed Firebase instance ID token to Appboy each time Firebase reports a token
 * refresh, so this device is registered for Appboy push messages.
 */
package com.raltelor.medpulse.Appboy;

import com.appboy.Appboy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
    // Get updated InstanceID token.
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Appboy.getInstance(this).registerAppboyPushMessages(refreshedToken);
    }
}
