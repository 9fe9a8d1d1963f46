/*
 * Declares subscription operations. getSubscriptions returns its list for a SubscriptionType
 * synchronously. The other three methods answer through ICallbackEvent. Errors arrive as
 * MedpulseException, except from getResourceUpdates, which reports a String and is the only method
 * taking a Context.
 */
package com.raltelor.medpulse.Interfaces;

import android.content.Context;

import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.Utils.Enumerations;

import java.util.List;

/**
 * Subscription provider interface - defines operations to be performed for subscription
 */
public interface ISubscriptionProvider {
    List<Subscription> getSubscriptions(Enumerations.SubscriptionType type);
    void loadSubscriptionForUser(boolean useCache, ICallbackEvent<List<Subscription>, MedpulseException> callback);
    void getResourceUpdates(Context context, ICallbackEvent<Configuration, String> callback);
    void getPushPreferences(ICallbackEvent<List<Configuration.PushPreference>, MedpulseException> callback);
}
