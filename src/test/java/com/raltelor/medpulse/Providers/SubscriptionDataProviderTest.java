/*
 * Tests how SubscriptionDataProvider turns the configuration's specialities into subscription
 * lists, with the configuration parsed by Gson from the server stub's config.json. The home page
 * id saved in SharedPreferenceProvider is matched against each speciality's hpids to choose the
 * topic placed after Today. The first call saves the resulting keys under
 * "user_saved_subscription" and clears "lastlogin". From then on, saveUserData toggles keys in
 * that saved list and the list decides what later calls return.
 */
package com.raltelor.medpulse.Providers;

import com.beltenex.caching.CacheProvider;
import com.google.gson.Gson;
import com.raltelor.medpulse.Fragments.HomeFragment;
import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Utils.Enumerations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionDataProviderTest {

    /** The configuration the back-end replacement serves, as the app's GsonRequest reads it. */
    private static Configuration config() throws Exception {
        // Each call parses the file anew, so the hpids change made in the first test touches only
        // that test's copy.
        try (FileReader json = new FileReader("stubs/server/data/config.json")) {
            return new Gson().fromJson(json, Configuration.class);
        }
    }

    private static List<String> keys(List<Subscription> subscriptions) {
        List<String> keys = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            keys.add(subscription.getKey());
        }
        return keys;
    }

    private static List<Subscription> subscriptions() throws Exception {
        // setSelected marks the configuration's specialities and getSubscription builds
        // Subscription objects from them; callers compare only their keys through keys().
        return SubscriptionDataProvider.getSubscription(SubscriptionDataProvider.setSelected(config()).specialities);
    }

    /**
     * The lists of the Add screen's tabs: the home page topic leads its tab, also when it is the
     * first of its type, and the lists outlive the cached configuration.
     */
    @Test
    public void addScreenListsLeadWithTheHomePageTopicAndOutliveTheCache() throws Exception {
        // Home page id 11, together with hpids {11} on the "perspectives" speciality below, makes
        // perspectives the home page topic.
        SharedPreferenceProvider.get().saveEncrypted("homepageId", "11");
        Configuration config = config();
        for (Configuration.Speciality speciality : config.specialities) {
            if (speciality.id.equals("perspectives")) speciality.hpids = new int[]{11};
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java serialization needs Configuration to be Serializable; the cache holds the
        // configuration as these bytes under the key "config".
        new ObjectOutputStream(bytes).writeObject(config);
        CacheProvider.Entry entry = new CacheProvider.Entry();
        entry.key = "config";
        entry.data = bytes.toByteArray();
        // The expiry is 43200000 ms (twelve hours) after now, so the entry is still valid when the
        // provider reads it.
        entry.ExpireTime = System.currentTimeMillis() + 43200000L;
        RaltelorApplication.getAppCacheProvider().put(entry);

        SubscriptionDataProvider provider = new SubscriptionDataProvider();
        assertEquals(List.of("columnist_perspectives"), keys(provider.getSubscriptions(Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST)));
        // With the cached configuration removed, the feed tab must still come back in full, which
        // shows the lists do not depend on the cache entry.
        RaltelorApplication.getAppCacheProvider().removeKey("config");
        assertEquals(List.of("feed_today", "feed_cardiology", "feed_oncology", "feed_neurology"),
                keys(provider.getSubscriptions(Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED)));
    }

    @Test
    public void firstLoginSubscribesDefaultsAndTheHomePageTopicThenTheSavedListDecides() throws Exception {
        // Id 22 is found in the oncology speciality's hpids, which puts oncology right after
        // Today.
        SharedPreferenceProvider.get().saveEncrypted("homepageId", "22");
        // Today first, then the user's home page topic (hpids contain 22), then the other defaults.
        assertEquals(List.of("feed_today", "feed_oncology", "feed_cardiology"), keys(subscriptions()));
        assertEquals(List.of("feed_today", "feed_oncology", "feed_cardiology"),
                SubscriptionDataProvider.getSavedList("user_saved_subscription"));
        // The first call reset "lastlogin", so the next call reads the saved list instead of
        // building the defaults again.
        assertFalse(SharedPreferenceProvider.get().get("lastlogin", true));

        // saveUserData returns 1 when it removes a key that is already saved and 0 when it appends
        // a new one. Trace: [today, oncology, cardiology] loses cardiology, then clinicnotes is
        // added at the end.
        assertEquals(1, (int) SubscriptionDataProvider.saveUserData("feed_cardiology", "user_saved_subscription"));
        assertEquals(0, (int) SubscriptionDataProvider.saveUserData("blog_clinicnotes", "user_saved_subscription"));
        assertEquals(List.of("feed_today", "feed_oncology", "blog_clinicnotes"),
                SubscriptionDataProvider.getSavedList("user_saved_subscription"));
        List<Subscription> later = subscriptions();
        // The three saved keys decide the result; the default topics are not added back.
        assertEquals(3, later.size());

        // Home shows the tiles in the saved order, the Add tile (no key) last.
        HomeFragment home = new HomeFragment();
        home.setSubscriptionData(later);
        List<String> shown = new ArrayList<>();
        // Four positions cover the three subscriptions plus the Add tile, whose null key
        // String.valueOf turns into "null".
        for (int i = 0; i < 4; i++) {
            home.onSubscriptionSelected(i);
            shown.add(String.valueOf(home.getSelectedSubscription().getKey()));
        }
        assertEquals(List.of("feed_today", "feed_oncology", "blog_clinicnotes", "null"), shown);
    }
}
