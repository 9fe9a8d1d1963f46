/*
 * Hands out data providers through a stateless factory: every get() builds a new factory, each
 * subscription request constructs a new SubscriptionDataProvider, and the feed provider is
 * whatever FeedProvider.get() returns.
 */
package com.raltelor.medpulse;

import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.ISubscriptionProvider;
import com.raltelor.medpulse.Providers.FeedProvider;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;

public class ProviderFactory {
    private static String TAG = ProviderFactory.class.getName();

    public static ProviderFactory get() {
        return new ProviderFactory();
    }

    private ProviderFactory() {
    }

    public ISubscriptionProvider getSubscriptionProvider() {
        return new SubscriptionDataProvider();
    }

    public IFeedProvider getFeedProvider() {
        return FeedProvider.get();
    }
}
