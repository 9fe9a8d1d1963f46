/*
 * When a broadcast arrives and a user is logged in, either refreshes subscribed content (app in
 * foreground) or only records a REFRESH_REQUIRED flag (app in background). In the foreground path
 * it loads the user's subscriptions and splits their ids into feed-or-columnist ids and blog ids.
 * loadFeeds then fetches all feed ids in one request, and refreshBlogs fetches each blog
 * separately. Each completed fetch sends a local contentupdate broadcast. Errors at every step are
 * swallowed and send no broadcast.
 */
package com.raltelor.medpulse.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Broadcast receiver for receiving updates to content
 */
public class ContentUpdateBroadcastReceiver extends BroadcastReceiver {

    Context mContext;
    static final String TAG = ContentUpdateBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext = context;
        Log.v(TAG, "Recieved");
        // With no logged-in user neither branch runs, so the broadcast is ignored.
        if (!RaltelorApplication.get().isBackground() && !Extensions.IsNullOrEmpty(RaltelorApplication.get().getLoggedInUserId())) {

            ProviderFactory factory = ProviderFactory.get();
            // Both lists are final so the anonymous callback can fill them, and they are built
            // fresh for each broadcast.
            final List<String> savedFeeds = new ArrayList<>();
            final List<String> savedBlogs = new ArrayList<>();
            // Subscriptions load asynchronously, and both follow-up loads start only from
            // onCompleted, so nothing more happens if onError fires.
            factory.getSubscriptionProvider().loadSubscriptionForUser(true, new ICallbackEvent<List<Subscription>, MedpulseException>() {

                @Override
                public void onError(MedpulseException exception) {
                }

                @Override
                public void onCompleted(List<Subscription> result) {
                    for (Subscription subscription : result) {
                        // Feed and columnist subscriptions share one list and one request; types
                        // other than feed, columnist and blog are dropped.
                        if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED || subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST) {
                            savedFeeds.add(subscription.getSubscriptionId());
                        } else if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
                            savedBlogs.add(subscription.getSubscriptionId());
                        }
                    }

                    // An empty list skips its request, so a user with only blog subscriptions
                    // never triggers the type 0 broadcast.
                    if (savedFeeds.size() > 0) {
                        loadFeeds(savedFeeds);
                    }
                    if (savedBlogs.size() > 0) {
                        refreshBlogs(savedBlogs);
                    }
                }
            });
        } else if (RaltelorApplication.get().isBackground() && !Extensions.IsNullOrEmpty(RaltelorApplication.get().getLoggedInUserId())) {

            // Only records that a refresh is pending; no network work is started while the app is
            // in the background.
            SharedPreferenceProvider.get().save("REFRESH_REQUIRED", true);
        }
    }

    /**
     * Load feeds for the given subscription ids
     * @param subscriptionIds
     */
    private void loadFeeds(List<String> subscriptionIds) {

        // One call covers every feed id; the result map is not read, only its completion is
        // signalled.
        ProviderFactory.get().getFeedProvider().getFeedForSpecialities(subscriptionIds, false, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
            @Override
            public void onError(MedpulseException exception) {
            }

            @Override
            public void onCompleted(Map<String, List<Feed>> result) {

                Intent intent = new Intent("com.raltelor.medpulse.contentupdate.BROADCAST");
                // Type 0 marks a feed update and carries no id, since one broadcast covers all
                // feed ids.
                intent.putExtra("com.raltelor.medpulse.contentupdatetype", 0);

                // LocalBroadcastManager keeps the broadcast inside this app's process.
                LocalBroadcastManager.getInstance(RaltelorApplication.get()).sendBroadcast(intent);
            }
        });
    }

    /**
     * Refresh blogs for the given subscription ids
     * @param subscriptionIds
     */
    private void refreshBlogs(List<String> subscriptionIds) {

        // One request per blog id, so N blogs give up to N broadcasts; id is final so each
        // callback reads its own value.
        for (final String id: subscriptionIds) {
            ProviderFactory.get().getFeedProvider().getFeedForBlogs(id, false, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
                @Override
                public void onError(MedpulseException exception) {
                }

                @Override
                public void onCompleted(Map<String, List<Feed>> result) {

                    Intent intent = new Intent("com.raltelor.medpulse.contentupdate.BROADCAST");
                    // Type 1 plus the blog id tells listeners which single blog finished.
                    intent.putExtra("com.raltelor.medpulse.contentupdatetype", 1);
                    intent.putExtra("com.raltelor.medpulse.contentupdatetypeid", id);

                    LocalBroadcastManager.getInstance(RaltelorApplication.get()).sendBroadcast(intent);
                }
            });
        }

    }
}
