/*
 * Loads the remote app configuration, marks the specialities and push preferences the user has
 * chosen, and turns them into ordered Subscription lists for the UI. User choices live in
 * SharedPreferences as encrypted, comma-joined id lists under names such as
 * "user_saved_subscription" and "subscriptionids". getSavedList reads these lists, and
 * saveUserData and addSubscription write them. Configuration fetched through RequestHelper is
 * serialized into the app cache under "config" for 12 hours; getSubscriptions, and
 * loadSubscriptionForUser when asked to, read that cache first. While the "lastlogin" flag is
 * true, its default, the user's home page speciality counts as selected, and getSubscription then
 * saves every subscription it builds and sets the flag to false.
 */
package com.raltelor.medpulse.Providers;

import android.content.Context;
import android.text.TextUtils;

import com.raltelor.medpulse.Callbacks.Provider.ConfigurationCallback;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.ISubscriptionProvider;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.FileUtils;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.caching.CacheProvider;
import com.beltenex.caching.ICacheProvider;
import com.beltenex.imagelibrary.util.AsyncTask;
import com.beltenex.logging.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubscriptionDataProvider implements
        ISubscriptionProvider {

    static String TAG = SubscriptionDataProvider.class.getSimpleName();
    /**
     * The last configuration this provider marked, empty at first. It is replaced when
     * getSubscriptionForCallback delivers a non-empty list or when getSubscriptions finds one in
     * the cache, and getPushPreferences answers straight from it once it holds push preferences.
     */
    Configuration mConfiguration = new Configuration();

    /**
     * Toggles key in the list stored under idName: an absent key is appended and 0 returned, a
     * present one is removed and 1 returned, and -1 means reading or encrypting failed. The list
     * is copied into an ArrayList first because getSavedList may return a fixed-size Arrays.asList
     * view that rejects add and remove. Example: stored "a,b" with key "b" saves "a" and returns
     * 1.
     */
    public static Integer saveUserData(String key, String idName) {
        Integer returnval = -1;
        try {
            List<String> lstfiltered;
            SharedPreferenceProvider prefprovider = SharedPreferenceProvider.get();
            List<String> subscriptionids = getSavedList(idName);

            lstfiltered = new ArrayList<String>(subscriptionids);
            if (!lstfiltered.contains(key)) {
                lstfiltered.add(key);
                prefprovider.saveEncrypted(idName, TextUtils.join(",", lstfiltered));
                returnval = 0;
            } else {
                lstfiltered.remove(key);
                prefprovider.saveEncrypted(idName, TextUtils.join(",", lstfiltered));
                returnval = 1;
            }

        } catch (Exception ex) {
            Trace.e(TAG, "Error saving subscription" + ex.getMessage());
        }
        return returnval;
    }

    /**
     * Add-only form of saveUserData: it appends key and returns 0 when the key is absent;
     * otherwise it leaves storage untouched and returns -1, the same value it returns on failure.
     */
    public static Integer addSubscription(String key, String idName) {
        Integer returnval = -1;
        try {
            List<String> lstfiltered;
            SharedPreferenceProvider prefprovider = SharedPreferenceProvider.get();
            List<String> subscriptionids = getSavedList(idName);

            lstfiltered = new ArrayList<String>(subscriptionids);
            if (!lstfiltered.contains(key)) {
                lstfiltered.add(key);
                prefprovider.saveEncrypted(idName, TextUtils.join(",", lstfiltered));
                returnval = 0;
            }

        } catch (Exception ex) {
            Trace.e(TAG, "Error saving subscription" + ex.getMessage());
        }
        return returnval;
    }

    /**
     * Decrypts the comma-joined string stored under idName and splits it on commas, trimming
     * spaces around each one, so "a, b" gives [a, b] and "a,,b" keeps an empty middle entry. When
     * nothing is stored or reading fails it returns an empty ArrayList; otherwise it returns a
     * fixed-size list, so callers copy it before changing it.
     */
    public static List<String> getSavedList(String idName) {
        List<String> subscriptionids = new ArrayList<String>();

        try {
            SharedPreferenceProvider prefprovider = SharedPreferenceProvider.get();

            String ids = prefprovider.getDecrypted(idName, "");
            if ((!Extensions.IsNullOrEmpty(ids)))
                subscriptionids = Arrays.asList(ids.split("\\s*,\\s*"));

        } catch (Exception ex) {
            Trace.e(TAG, "Error saving subscription" + ex.getMessage());
        }

        return subscriptionids;
    }

    /**
     * On a pending first login with no saved push ids, the user's home page id becomes the first
     * entry of "subscriptionids". Push preferences already held in mConfiguration are returned at
     * once; otherwise the configuration is requested and ConfigurationCallback handles the reply.
     * An exception anywhere here ends the call without notifying callbackEvent.
     */
    @Override
    public void getPushPreferences(ICallbackEvent<List<Configuration.PushPreference>, MedpulseException> callbackEvent) {
        try {
            SharedPreferenceProvider provider = SharedPreferenceProvider.get();
            boolean loginStatus = provider.get("lastlogin", true);

            String hpid = provider
                    .getDecrypted(
                            "homepageId",
                            "");

            if (loginStatus) {
                List<String> subscriptionids = getSavedList("subscriptionids");
                // saveUserData toggles, so calling it only when the list is empty makes this an
                // add.
                if (subscriptionids == null || subscriptionids.size() == 0)
                    saveUserData(hpid, "subscriptionids");
            }

            if (mConfiguration != null && mConfiguration.pushPreferences != null && mConfiguration.pushPreferences.size() > 0) {
                if (callbackEvent != null)
                    callbackEvent.onCompleted(mConfiguration.pushPreferences);
            } else {
                ConfigurationCallback callback = new ConfigurationCallback(true,false,mConfiguration,callbackEvent);
                RequestHelper.getInstance().addGSONObjectRequest(
                        Constants.Config.getConfigUrl(),
                        null,
                        callback,
                        Configuration.class);
            }
        } catch (Exception ex) {

        }
    }


    /**
     * With useCache set and an app cache present, a cached configuration that yields at least one
     * subscription is delivered and no request is made. Otherwise the configuration is fetched,
     * and a non-null result is cached and then converted; an empty conversion is reported as
     * "Service unavailable". Request errors containing "ParseError" become "Parsing Error", and
     * other errors pass through as their own text.
     */
    @Override
    public void loadSubscriptionForUser(boolean useCache,
                                        final ICallbackEvent<List<Subscription>, MedpulseException> callbackEvent) {
        ICacheProvider mAppCacheProvider = RaltelorApplication
                .get().getAppCacheProvider();
        if (useCache && mAppCacheProvider != null) {
            Configuration configuration = getConfigurationFromCache();
            if (getSubscriptionForCallback(callbackEvent, configuration))
                return;
        }
        RequestHelper.getInstance().addGSONObjectRequest(
                Constants.Config.getConfigUrl(),
                null,
                new ICallbackEvent<Configuration, String>() {
                    @Override
                    public void onError(String error) {
                        if (callbackEvent != null) {
                            if (error.contains("ParseError"))
                                callbackEvent.onError(new MedpulseException(
                                        "Parsing Error"));
                            else
                                callbackEvent.onError(new MedpulseException(error));
                        }
                    }

                    @Override
                    public void onCompleted(Configuration config) {
                        if (config != null) {
                            // Caching happens before getSubscriptionForCallback runs, so the
                            // stored bytes hold the configuration as fetched, before setSelected
                            // marks it.
                            if (mAppCacheProvider != null) {
                                CacheProvider.Entry configEntry = new CacheProvider.Entry();
                                // cached configuration expires after 12 hours
                                configEntry.ExpireTime = System
                                        .currentTimeMillis()
                                        + 43200000L;
                                configEntry.key = "config";
                                configEntry.data = serialize(config);
                                mAppCacheProvider.put(configEntry);
                            }
                            // This onError is the anonymous callback's own method, so the failure
                            // goes through the same mapping and null check as request errors.
                            if (!getSubscriptionForCallback(callbackEvent, config)) {
                                onError("Service unavailable");
                            }
                        } else
                            onError("No result was returned");
                    }

                }, Configuration.class);
    }

    /**
     * Returns true only when config has specialities, setSelected and getSubscription succeed, the
     * list is non-empty and callbackEvent is non-null, and only then is mConfiguration replaced.
     * getSubscription runs with its stored side effects even when its result is then discarded,
     * and a null callbackEvent always yields false.
     */
    private boolean getSubscriptionForCallback(
            final ICallbackEvent<List<Subscription>, MedpulseException> callbackEvent,
            Configuration config) {
        if (config != null && config.specialities != null && config.specialities.size() > 0) {

            try {
                Configuration markedConfig = setSelected(config);
                List<Subscription> subscription = getSubscription(markedConfig.specialities);
                if (subscription != null && subscription.size() > 0
                        && callbackEvent != null) {
                    callbackEvent.onCompleted(subscription);
                    mConfiguration = markedConfig;
                    return true;
                }
            } catch (Exception ex) {
                Trace.e(TAG, "Error marking specialities selected."
                        + ex.getMessage());
            }
        }
        return false;
    }

    /**
     * Passes whether the network is unavailable as the second argument of the cache lookup.
     * Returns null when the entry is missing or empty, when the bytes do not deserialize, or when
     * any step throws, including when the app has no cache provider.
     */
    private Configuration getConfigurationFromCache() {
        Configuration configuration = null;
        try {
            ICacheProvider cacheProvider = RaltelorApplication
                    .get().getAppCacheProvider();
            CacheProvider.Entry configEntry = cacheProvider.get(
                    "config",
                    !Utilities.isNetworkAvailable());
            if (configEntry != null && configEntry.data.length > 0) {
                configuration = deserialize(configEntry.data);
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Error in getting item from cache."
                    + ex.getMessage());
        }
        return configuration;
    }

    /**
     * Reads only the cache. When nothing usable is cached, the configuration this provider holds
     * (the last one it loaded, else an empty one) is used.
     */
    @Override
    public List<Subscription> getSubscriptions(Enumerations.SubscriptionType subscriptionType) {
        Configuration configuration = getConfigurationFromCache();
        if (configuration != null)
            mConfiguration = configuration;
        try {
            // setSelected only ever sets flags to true and assigns Order, so running it again on
            // the held configuration keeps any selection made earlier.
            mConfiguration = setSelected(mConfiguration);
        } catch (Exception e) {

        }
        // The result takes its subscribed state from the saved list, not from the flags
        // setSelected has just set.
        return getSubscriptionByType(mConfiguration.specialities, subscriptionType);
    }

    /**
     * Marks, in place, each speciality whose key matches an entry of "user_saved_subscription"
     * (ignoring case) and sets its Order to that entry's index. On a pending first login it also
     * marks each speciality listing the user's home page id. Push preferences whose id matches an
     * entry of "subscriptionids" are marked too, and the same object is returned. Example: the
     * saved list [cardio, today] gives the speciality keyed "Today" an Order of 1.
     */
    public static Configuration setSelected(Configuration config) throws Exception {
        List<String> savedSubscriptions = getSavedList("user_saved_subscription");

        List<String> savedSubscriptionIds = getSavedList("subscriptionids");
        if (config != null) {
            SharedPreferenceProvider provider = SharedPreferenceProvider.get();
            boolean loginStatus = provider.get("lastlogin", true);

            String hpid = provider
                    .getDecrypted(
                            "homepageId",
                            "");


            if (config.specialities != null) {
                for (Configuration.Speciality speciality : config.specialities) {
                    if (loginStatus && isUserHpid(speciality, hpid)) {
                        speciality.setIsSelected(true);
                    }

                    if (savedSubscriptions != null) {

                        // This copy is used only for indexOf, so Order is the position of the
                        // first equal entry in the saved list.
                        List<String> subscriptions = new ArrayList<String>(
                                savedSubscriptions);
                        for (String userSubscription : savedSubscriptions) {
                            if (speciality.getKey().equalsIgnoreCase(userSubscription)) {
                                speciality.setIsSelected(true);
                                speciality.Order = subscriptions.indexOf(userSubscription);
                                break;
                            }
                        }
                    }
                }
            }

            if (savedSubscriptionIds != null) {
                if (config.pushPreferences != null) {
                    for (Configuration.PushPreference push : config.pushPreferences) {
                        for (String savedid : savedSubscriptionIds) {
                            if (push.id.equalsIgnoreCase(savedid)) {
                                push.isSelected = true;
                                break;
                            }
                        }

                    }
                }
            }

        }
        return config;
    }

    /**
     * Compares the decimal text of each int id with hpid, so an hpid such as "042", or an empty
     * one, matches nothing.
     */
    private static boolean isUserHpid(Configuration.Speciality speciality, String hpid) {
        // true if one of the speciality's home page ids matches the given one

        if (speciality.hpids != null
                && speciality.hpids.length > 0) {
            for (int id : speciality.hpids) {
                if (Integer.valueOf(id).toString().equalsIgnoreCase(hpid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a Subscription for each speciality that is selected or, on a pending first login,
     * lists the user's home page id. While lastlogin is true or the saved list is empty, every
     * such speciality counts as subscribed; otherwise only those whose key is in the saved list
     * count.
     */
    public static List<Subscription> getSubscription(List<Configuration.Speciality> list) throws Exception {
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        SharedPreferenceProvider prefprovider = SharedPreferenceProvider.get();
        String hpid = prefprovider.getDecrypted(
                "homepageId", "");
        boolean loginStatus = prefprovider.get("lastlogin", true);
        List<String> savedSubscriptions = getSavedList("user_saved_subscription");
        List<Feed> savedFeeds = ProviderFactory.get().getFeedProvider().getSavedArticles();

        long uniqueid = 0;
        for (Configuration.Speciality speciality : list) {
            if (speciality.getIsSelected() || (loginStatus && isUserHpid(speciality, hpid))) {
                // if it is marked as selected

                Subscription subscription = new Subscription();
                subscription.setHomePageIds(speciality.hpids);
                subscription.setIsDefault(speciality.isdefault);
                subscription.setIsRequired(speciality.required);
                subscription.setKey(speciality.getKey());
                subscription.setSubscriptionId(speciality.id);
                subscription.setTitle(speciality.title);
                subscription.setType(speciality.getType());
                subscription.UniqueId = uniqueid;
                if (!loginStatus && savedSubscriptions.size() > 0) {
                    if (savedSubscriptions != null
                            && savedSubscriptions.contains(speciality.getKey()))
                        subscription.setIsSubscribed(true);
                } else
                    subscription.setIsSubscribed(true);

                //Set Order Property for Subscription List
                if (speciality.id.equalsIgnoreCase("today"))
                //speciality = Today then always put it on top
                {
                    subscription.Order = Integer.MAX_VALUE;
                } else if (loginStatus
                        && speciality.id != null
                        && isUserHpid(speciality, hpid))
                //if there is a speciality which is users hpid then put it next to the Today topic
                {
                    subscription.Order = Integer.MAX_VALUE - 1;
                } else {
                    // Other specialities keep the Order that setSelected gave them, their index in
                    // the saved list, so entries saved later sort earlier in the descending sort
                    // below.
                    subscription.Order = speciality.Order;
                }

                // Only subscribed entries are kept, and uniqueid advances only for them, so kept
                // items get 0, 1, 2 and so on in speciality order before sorting.
                if (subscription.isIsSubscribed()) {
                    subscriptions.add(subscription);
                    uniqueid++;
                }

            }
        }

        //populate saved articles
        if (savedFeeds != null && savedFeeds.size() > 0) {
            // If saved articles exist, a "user_saved_articles" entry is added with the first
            // non-empty thumbnail among them, and its key joins the saved list so later filtering
            // keeps it. No Order is assigned here.
            Subscription savedSubscription = new Subscription();
            savedSubscription.setIsSubscribed(true);
            savedSubscription.setTitle(RaltelorApplication.get()
                    .getApplicationContext().getString(R.string.saved_articles_title));
            savedSubscription.setSubscriptionId("user_saved_articles");
            for (Feed feed : savedFeeds) {
                if (!com.beltenex.utils.Extensions.IsNullOrEmpty(feed.getThumbUrl())) {
                    savedSubscription.ThumbnailUrl = feed.getThumbUrl();
                    break;
                }
            }
            savedSubscription.setType(Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_SAVED);
            savedSubscription.UniqueId = uniqueid;
            savedSubscription
                    .setKey("user_saved_articles");
            subscriptions.add(savedSubscription);
            addSubscription("user_saved_articles",
                    "user_saved_subscription");
        }
        // Sorts from highest Order to lowest; Collections.sort is stable, so equal Orders keep
        // their speciality order.
        Collections.sort(subscriptions, new Comparator<Subscription>() {
            @Override
            public int compare(Subscription subLeft, Subscription subRight) {
                if (subLeft.Order > subRight.Order)
                    return -1;
                if (subLeft.Order < subRight.Order)
                    return 1;
                return 0;
            }
        });

        // On a pending first login, each key just built is appended to the saved list in sorted
        // order unless it is already there. lastlogin is then set to false, so later runs filter
        // by that list.
        if (loginStatus) {
            for (Subscription subscription : subscriptions)
                addSubscription(subscription.getKey(), "user_saved_subscription");
            SharedPreferenceProvider.get().save("lastlogin", false);
        }
        return subscriptions;
    }

    /**
     * The user's home page id is 0 when it is missing or not numeric. Specialities whose hpids
     * contain it are inserted at index 1 onward (at the end while the list is shorter), in
     * encounter order; the others are appended.
     */
    private List<Subscription> getSubscriptionByType(List<Configuration.Speciality> list, Enumerations.SubscriptionType type) {
        List<Subscription> subscriptions = new ArrayList<>();
        int loggedInUserHomePageID = 0;
        try {
            loggedInUserHomePageID = Integer.parseInt(SharedPreferenceProvider.get()
                    .getDecrypted("homepageId", "0"));
        } catch (Exception ex) {
            Trace.e(TAG, "Error in getting Logged in user " +
                    "LOGIN_PREF_HOMEPAGEID");
        }
        List<String> savedSubscriptions = getSavedList("user_saved_subscription");
        // pos is the next slot for a home page match, starting after index 0. With X and Y before
        // matches A and B, the list becomes X, A, B, Y: A is inserted at 1, B at 2, and Y is
        // appended after them.
        int pos = 1;
        for (Configuration.Speciality speciality : list) {
            // Specialities of other types are skipped, and a match is subscribed only when its key
            // appears in the saved list with the exact case, unlike the case-insensitive match in
            // setSelected.
            if (speciality.getType() == type) {
                Subscription subscription = new Subscription();
                subscription.setHomePageIds(speciality.hpids);
                subscription.setIsDefault(speciality.isdefault);
                subscription.setIsRequired(speciality.required);
                if (savedSubscriptions != null && savedSubscriptions.contains(speciality.getKey())) {
                    subscription.setIsSubscribed(true);
                }
                subscription.setKey(speciality.getKey());
                subscription.setSubscriptionId(speciality.id);
                subscription.setTitle(speciality.title);
                subscription.setType(speciality.getType());
                if (speciality.hpids != null && Extensions.contains(speciality.hpids, loggedInUserHomePageID)) {
                    subscriptions.add(Math.min(pos, subscriptions.size()), subscription);
                    pos++;
                } else {
                    subscriptions.add(subscription);
                }
            }
        }

        return subscriptions;
    }

    /**
     * Fetches the configuration and refreshes the local resource pages. It stores URLs and header
     * flags for privacy and terms, then starts a background download for each of privacy, terms,
     * faq and about whose version differs from the stored one. pCallback receives the
     * configuration, or an error when the request fails or, when a context is given, when the
     * result is null.
     */
    @Override
    public void getResourceUpdates(final Context context,
                                   final ICallbackEvent<Configuration, String> pCallback) {
        RequestHelper.getInstance().addGSONObjectRequest(
                Constants.Config.getConfigUrl(),
                null,
                new ICallbackEvent<Configuration, String>() {
                    @Override
                    public void onError(String error) {
                        if (pCallback != null)
                            pCallback.onError(error);
                    }

                    @Override
                    public void onCompleted(Configuration config) {
                        // Stored versions, 0 when never saved, are read before any write below and
                        // compared with each update's version.
                        int privacyVersion = SharedPreferenceProvider.get()
                                .get("privacy", 0);
                        int usetermsVersion = SharedPreferenceProvider.get().get(
                                "terms", 0);
                        int faqVersion = SharedPreferenceProvider.get().get(
                                "faq", 0);
                        int aboutVersion = SharedPreferenceProvider.get().get(
                                "about", 0);
                        if (config != null) {
                            if (config.resourceUpdates != null) {

                                SharedPreferenceProvider.get().save(
                                        "PrivacyPath",
                                        config.resourceUpdates.privacyPolicy.url);
                                SharedPreferenceProvider.get().save(
                                        "HidePrivacyHeader",
                                        config.resourceUpdates.privacyPolicy.hideHeader);
                                SharedPreferenceProvider.get().save(
                                        "TermsPath",
                                        config.resourceUpdates.termsOfUse.url);
                                // The lowercased copy serves only the endsWith test below; the
                                // stored PrivacyPath keeps its original case.
                                String privacyPolicyURL;
                                if (!Extensions
                                        .IsNullOrEmpty(config.resourceUpdates.privacyPolicy.url)) {
                                    privacyPolicyURL = config.resourceUpdates.privacyPolicy.url
                                            .toLowerCase();
                                } else
                                    privacyPolicyURL = "";

                                String termsURL;
                                if (!Extensions.IsNullOrEmpty(config.resourceUpdates.termsOfUse.url)) {
                                    termsURL = config.resourceUpdates.termsOfUse.url.toLowerCase();
                                } else
                                    termsURL = "";

                                SharedPreferenceProvider
                                        .get()
                                        .save("HideTermsHeader",
                                                config.resourceUpdates.termsOfUse.hideHeader);
                                // When both URLs end with the expected names (for example
                                // ".../Privacy.html" and ".../TermsOfUse" after lowercasing), the
                                // stored paths become the local names "privacy" and "terms", and
                                // those files are refreshed on a version change. Otherwise the
                                // remote URLs saved above remain and neither file is downloaded.
                                if (privacyPolicyURL
                                        .endsWith("privacy.html")
                                        && termsURL
                                        .endsWith("termsofuse")) {
                                    SharedPreferenceProvider
                                            .get()
                                            .save("PrivacyPath",
                                                    "privacy");
                                    SharedPreferenceProvider
                                            .get()
                                            .save("TermsPath",
                                                    "terms");
                                    if (hasVersionChanged(
                                            config.resourceUpdates.privacyPolicy,
                                            privacyVersion)) {
                                        replaceFile(
                                                config.resourceUpdates.privacyPolicy,
                                                "privacy");
                                    }
                                    if (hasVersionChanged(
                                            config.resourceUpdates.termsOfUse,
                                            usetermsVersion)) {
                                        replaceFile(
                                                config.resourceUpdates.termsOfUse,
                                                "terms");
                                    }
                                }

                                // faq and about are checked whatever the result of the privacy and
                                // terms URL test.
                                if (hasVersionChanged(
                                        config.resourceUpdates.faq, faqVersion)) {
                                    replaceFile(config.resourceUpdates.faq, "faq");
                                }
                                if (hasVersionChanged(
                                        config.resourceUpdates.about,
                                        aboutVersion)) {
                                    replaceFile(config.resourceUpdates.about,
                                            "about");
                                }
                            }
                        } else if (context != null && pCallback != null) {
                            // A null configuration with a context reports the service-unavailable
                            // string and returns; with no context, pCallback.onCompleted(null) is
                            // called below instead.
                            pCallback.onError(context
                                    .getResources()
                                    .getString(R.string.error_service_unavailable));
                            return;
                        }
                        if (pCallback != null)
                            pCallback.onCompleted(config);
                    }

                    // Runs FileUtils on the shared thread-pool executor with the update URL and
                    // the local file name; onCompleted does not wait for it to finish.
                    private void replaceFile(Configuration.Update update, String fileName) {
                        FileUtils fileutility = new FileUtils(update);
                        fileutility.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, update.url, fileName);
                    }

                    // True for a present update with a non-empty URL whose version differs in
                    // either direction: a stored 0 against version 3 triggers a download, and so
                    // does a stored 3 against version 2.
                    private boolean hasVersionChanged(
                            Configuration.Update update, int version) {
                        return update != null && update.version != version
                                && !Extensions.IsNullOrEmpty(update.url);
                    }
                }, Configuration.class);
    }

    /**
     * Uses Java serialization, so the object and everything it references must be Serializable;
     * any failure yields null.
     */
    private byte[] serialize(Object obj) {
        ObjectOutputStream objectOutput;
        ByteArrayOutputStream bufferOutput;
        byte[] buffer = null;
        try {
            bufferOutput = new ByteArrayOutputStream();
            objectOutput = new ObjectOutputStream(bufferOutput);
            objectOutput.writeObject(obj);
            buffer = bufferOutput.toByteArray();
        } catch (Exception ex) {

        }
        return buffer;
    }

    /**
     * Reverses serialize; bytes that cannot be read, an incompatible class or a non-Configuration
     * object give null, which getConfigurationFromCache returns as a cache miss.
     */
    private Configuration deserialize(byte[] buffer) {
        ByteArrayInputStream bufferInput;
        ObjectInputStream objectInput;
        Configuration conf = null;
        try {
            bufferInput = new ByteArrayInputStream(buffer);
            objectInput = new ObjectInputStream(bufferInput);
            conf = (Configuration) objectInput.readObject();
        } catch (Exception e) {

        }
        return conf;
    }

}
