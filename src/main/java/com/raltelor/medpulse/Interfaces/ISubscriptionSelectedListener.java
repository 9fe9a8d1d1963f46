package com.raltelor.medpulse.Interfaces;

/**
 * Listener interface for a newly selected subscription
 */
public interface ISubscriptionSelectedListener {
    /**
     * position is the selected subscription's position in the list.
     */
    void onSubscriptionSelected(int position);
}
