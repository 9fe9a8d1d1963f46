package com.raltelor.medpulse.Interfaces;

/**
 * Listener interface for a newly selected subscription
 */
public interface ISubscriptionSelectedListener {
    /**
     * subscriptionType is a plain int, not the Enumerations.SubscriptionType used by
     * ISubscriptionProvider.
     */
    void onSubscriptionSelected(int subscriptionType);
}
