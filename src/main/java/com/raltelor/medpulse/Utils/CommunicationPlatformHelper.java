package com.raltelor.medpulse.Utils;

import android.content.Context;

import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.RaltelorApplication;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import raltelor.com.brandpromo.CommunicationPlatform.EventsRequestHelper;
import raltelor.com.brandpromo.Utils.BrandUtil;

/**
 * Sends Communication Platform (CP) events for articles and feed items through the brand-promo
 * library's EventsRequestHelper. Failures are only logged.
 */
public class CommunicationPlatformHelper {
    static final String TAG = CommunicationPlatformHelper.class.getSimpleName();

    /**
     * Activity name of the event sent for each brand or promo item shown in a feed.
     */
    static final String IMPRESSION = "impression";

    /**
     * Gives the library the signed-in user's cookie and id, which every event carries.
     */
    private static Context initBrandConfig() throws Exception {
        BrandUtil.InitBrandConfig(SharedPreferenceProvider.get().getDecrypted("pref_cookie", ""),
                RaltelorApplication.get().getLoggedInUserId(), OmnitureManager.get());
        return RaltelorApplication.get();
    }

    /**
     * Sends an article activity, e.g. ("viewarticle", "view") for a view or
     * ("social-functions", "emailthis") for a share, as activity name "action/detail".
     * The article's segment attributes and block codes have no field in a CP event and are not
     * sent.
     */
    public static void sendActivityID(String articleId, String action, String omnitureDetailAction,
                                      String contentUrl, Hashtable<String, String> metaSegvarAttributes,
                                      ArrayList<String> blockCodes) {
        try {
            Context context = initBrandConfig();
            String activityName = Extensions.IsNullOrEmpty(omnitureDetailAction) ? action
                    : action + "/" + omnitureDetailAction;
            new EventsRequestHelper().sendCPEvent(context, context.getPackageName(), articleId,
                    activityName, null, null, contentUrl, null);
        } catch (Exception e) {
            Trace.e(TAG, "sendActivityID failed: " + e.getMessage());
        }
    }

    /**
     * Sends one impression event for each shown feed item that carries a CP activity id (brand
     * and promo items); other items are skipped.
     */
    public static void sendCPImpressionJsonForFeedItems(List<Feed> feeds, String subscriptionId) {
        if (feeds == null || feeds.isEmpty()) {
            return;
        }
        try {
            Context context = initBrandConfig();
            EventsRequestHelper events = new EventsRequestHelper();
            for (Feed feed : feeds) {
                if (feed == null || Extensions.IsNullOrEmpty(feed.getActivityId())) {
                    continue;
                }
                Trace.v(TAG, "impression of " + feed.getActivityId() + " in " + subscriptionId);
                events.sendCPEvent(context, context.getPackageName(), feed.getActivityId(), IMPRESSION,
                        feed.getParId(), feed.getTCID(), feed.getUrl(), null);
            }
        } catch (Exception e) {
            Trace.e(TAG, "sendCPImpressionJsonForFeedItems failed: " + e.getMessage());
        }
    }
}
