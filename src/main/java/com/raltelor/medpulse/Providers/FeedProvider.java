/*
 * Loads medical feed lists per speciality, the "today" feed, single articles and blog feeds over
 * the network through RequestHelper, and stores serialized results in the application's cache
 * provider with an expiry time. For specialities, cached lists are collected first, only the
 * missing ones go out in one comma-joined request, prepareFeedResponse parses and caches each
 * list, and loadImageMap then picks one thumbnail URL per key. mImageMap and mTodayFeed are filled
 * by loadImageMap and the parse helpers and read by the thumbnail and today methods. Because get()
 * builds a new instance each time, this in-memory state belongs to one instance only. Saving and
 * removing articles go through FeedDataBaseManager.
 */
package com.raltelor.medpulse.Providers;

import android.text.TextUtils;

import com.android.volley.Request;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Database.FeedDataBaseManager;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.HtmlSpanConverter;
import com.raltelor.medpulse.Utils.Parsers.BlogParser;
import com.raltelor.medpulse.Utils.Parsers.MedpulseFeedParser;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.caching.CacheProvider;
import com.beltenex.caching.ICacheProvider;
import com.beltenex.logging.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FeedProvider implements IFeedProvider {
    FeedProvider mInstance;

    /**
     * Taken from the application in the constructor; the speciality paths check it for null before
     * use, but the article and blog cache reads call it directly.
     */
    ICacheProvider mCacheProvider;

    static String TAG = FeedProvider.class.getSimpleName();

    /**
     * One namespace of image URLs keyed by speciality name, "today", blog id and twitter id, so
     * equal strings from different sources overwrite each other.
     */
    final Map<String, String> mImageMap = new HashMap<String, String>();
    /**
     * First item of the "today" feed; once set, getTodayFeed answers from it without any request.
     */
    Feed mTodayFeed;

    private FeedProvider() {
        mCacheProvider = RaltelorApplication.get().getCacheProvider();
    }

    /**
     * Returns a fresh instance on every call, so callers holding different instances do not share
     * mImageMap or mTodayFeed.
     */
    public static FeedProvider get() {
        return new FeedProvider();
    }

    @Override
    public void getFeedForSpecialities(List<String> specialities, boolean useCache, ICallbackEvent<Map<String, List<Feed>>, MedpulseException> pCallback) {
        // An empty or null speciality list is reported as an error, and nothing is requested.
        if ((specialities == null || specialities.size() == 0) && pCallback != null) {
            pCallback.onError(new MedpulseException("No speciality was requested"));
            return;
        }
        // Shared between the cache step and the network callback: cached lists are placed first,
        // and the response later fills in the missing keys of the same map.
        final Map<String, List<Feed>> result = new HashMap<>();
        final List<String> mRequestingSpecialities = new ArrayList<>();

        if (useCache && mCacheProvider != null) {
            // Fills result with cached lists and null placeholders, and collects the misses. For
            // example, with ["cardio","today"] and only cardio cached, result is {cardio: list,
            // today: null} and only "today" is requested.
            populateResultSetFromCache(specialities, result, mRequestingSpecialities);
            loadImageMap(result);
            // The callback completes here only when every speciality was cached; otherwise it
            // fires once, after the network response, with the merged map.
            if (mRequestingSpecialities.size() == 0) {
                if (pCallback != null) {
                    pCallback.onCompleted(result);
                }
            }
        }

        if (!useCache || mCacheProvider == null) {
            // Without the cache, every requested speciality is fetched.
            mRequestingSpecialities.addAll(specialities);
        }

        if (mRequestingSpecialities.size() > 0) {
            // Joins names with commas, so ["a","b"] becomes "a,b" and is appended as the
            // specialties query parameter.
            String specialitiesStr = TextUtils.join(",", mRequestingSpecialities);
            String url = Constants.Config.getFeedUrl();
            url += "&specialties=" + specialitiesStr;
            RequestHelper.getInstance().addStringRequest(Request.Method.GET, url, null, null, false, new ICallbackEvent<String, String>() {
                @Override
                public void onCompleted(String response) {
                    // A null response calls neither pCallback method.
                    if (response != null) {
                        try {
                            prepareFeedResponse(response, mRequestingSpecialities, result);
                            loadImageMap(result);
                            if (pCallback != null) {
                                pCallback.onCompleted(result);
                            }
                        } catch (Exception ex) {
                            // Parse failures go through onError, which hands the caller a generic
                            // exception and logs only the original message.
                            onError(ex.getMessage());
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    if (pCallback != null) {
                        pCallback.onError(new MedpulseException("Error in getting feeds"));
                    }
                    Trace.e(TAG, error);
                }
            });
        }
    }

    @Override
    public void getTodayFeed(boolean useCache, ICallbackEvent<Feed, MedpulseException> pCallback) {
        if (mTodayFeed != null) {
            if (pCallback != null) {
                pCallback.onCompleted(mTodayFeed);
            }
            return;
        }
        // Uses an anonymous ArrayList subclass with an instance initializer to build the
        // one-element list ["today"].
        getFeedForSpecialities(new ArrayList<String>() {{
            add("today");
        }}, useCache, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
            @Override
            public void onCompleted(Map<String, List<Feed>> data) {
                // If the delivered map has no "today" key, the caller receives neither onCompleted
                // nor onError.
                if (data.containsKey("today")) {
                    List<Feed> todayFeed = data.get("today");
                    // loadImageMap has already stored this same first item before the callback
                    // runs.
                    mTodayFeed = todayFeed.get(0);
                    if (pCallback != null) {
                        pCallback.onCompleted(mTodayFeed);
                    }
                }
            }

            @Override
            public void onError(MedpulseException ex) {
                if (pCallback != null) {
                    Trace.e(TAG, "Error getting today's feed " + ex);
                    pCallback.onError(ex);
                }
            }
        });
    }

    @Override
    public void getThumbnailForSpeciality(String speciality, boolean useCache, final ICallbackEvent<String, MedpulseException> pCallback) {
        // The in-memory map is consulted only when useCache is true; otherwise the feed is fetched
        // so that the image is chosen again.
        if (useCache && mImageMap.containsKey(speciality)) {
            Trace.v(TAG, "Found image in memory image map");
            if (pCallback != null) {
                pCallback.onCompleted(mImageMap.get(speciality));
            }
        } else {
            List<String> specialities = new ArrayList<>();
            specialities.add(speciality);
            getFeedForSpecialities(specialities, useCache, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
                @Override
                public void onCompleted(Map<String, List<Feed>> data) {
                    // Runs a second time over the delivered map. If no item of this speciality
                    // qualifies (all are promos or repeat URLs already taken in that pass), the
                    // callback is never called.
                    loadImageMap(data);
                    if (mImageMap.containsKey(speciality)) {
                        Trace.v(TAG, "Found image in memory image map");
                        if (pCallback != null) {
                            pCallback.onCompleted(mImageMap.get(speciality));
                        }
                    }
                }

                @Override
                public void onError(MedpulseException ex) {
                    // Errors are only logged; pCallback gets no onError.
                    Trace.e(TAG, "Error getting images" + ex.getMessage());
                }
            });
        }
    }

    @Override
    public void getTwitterImages(final String twitterId, final ICallbackEvent<String, MedpulseException> pCallback) {
        // No return follows a hit, so the request below still runs and the callback can be called
        // a second time with the refreshed URL.
        if (mImageMap.containsKey(twitterId)) {
            if (pCallback != null) {
                pCallback.onCompleted(mImageMap.get(twitterId));
            }
        }
        RequestHelper.getInstance().addStringRequest(Request.Method.GET, Constants.LIST_URL, null, null, false, new ICallbackEvent<String, String>() {
            @Override
            public void onCompleted(String response) {
                if (response != null) {
                    try {
                        // A response that is not a JSON array throws here; the exception reaches
                        // the empty onError, so the caller hears nothing.
                        JSONArray images = new JSONArray(response);
                        if (images != null) {
                            // Matches entries on "_id", unlike the blog lookups, which use "id".
                            parseTwitterData(images, twitterId);
                            if (mImageMap.containsKey(twitterId)) {
                                if (pCallback != null) {
                                    pCallback.onCompleted(mImageMap.get(twitterId));
                                }
                            }
                        }
                    } catch (Exception ex) {
                        onError(ex.getMessage());
                    }
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    @Override
    public void loadBlogImages(final List<String> blogs, final ICallbackEvent<HashMap<String, String>, String> pCallback) {
        // Fetches one list of image entries and resolves thumbnails for every blog id in the blogs
        // list in a single pass.
        RequestHelper.getInstance().addStringRequest(Request.Method.GET, Constants.PIPES_URL, null, null, false, new ICallbackEvent<String, String>() {
            @Override
            public void onCompleted(String response) {
                if (response != null) {
                    try {
                        HashMap<String, String> results = new HashMap<>();
                        JSONArray images = new JSONArray(response);
                        if (images != null) {
                            for (int i = 0; i < images.length(); i++) {
                                JSONObject media = images.optJSONObject(i);
                                if (media != null) {
                                    String id = media.optString("id");
                                    // Only the first entry per blog id is used; later entries with
                                    // the same id are skipped by the results check.
                                    if (blogs.contains(id) && !results.containsKey(id)) {
                                        JSONArray thumbsArray = media.optJSONArray("thumbs");
                                        if (thumbsArray != null && thumbsArray.length() > 0) {
                                            JSONObject thumbs = thumbsArray.optJSONObject(0);
                                            if (thumbs != null) {
                                                String img = thumbs.optString("img");
                                                if (!Extensions.IsNullOrEmpty(img)) {
                                                    // The "img" value of the first thumb is inserted
                                                    // into ImageServiceUrl, and the URL goes both to
                                                    // mImageMap and to the map handed to the caller.
                                                    String url = String.format(Constants.ImageServiceUrl, img);
                                                    mImageMap.put(id, url);
                                                    results.put(id, url);
                                                }
                                            }
                                        }
                                    }
                                    // Runs inside the loop, once for each non-null entry, always
                                    // with the same growing results map. A list of three entries
                                    // therefore gives three callbacks.
                                    if (pCallback != null) {
                                        pCallback.onCompleted(results);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        onError(ex.getMessage());
                    }
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    @Override
    public void getBlogImages(String blogId, ICallbackEvent<String, MedpulseException> event) {
        // Answers only from memory; on a miss no callback is made and nothing is requested.
        if (mImageMap.containsKey(blogId)) {
            if (event != null) {
                event.onCompleted(mImageMap.get(blogId));
            }
            return;
        }
    }

    @Override
    public void getArticle(String articleId, boolean pUseCache, final ICallbackEvent<Article, MedpulseException> pCallback) {
        // Copied into a final local so the anonymous callback below can read it.
        final boolean useCache = pUseCache;
        // A null or empty id is reported as an error before any cache or network access.
        if (Extensions.IsNullOrEmpty(articleId)) {
            if (pCallback != null) {
                pCallback.onError(new MedpulseException("Article Id can't be null"));
            }
            return;
        }
        if (useCache) {
            // Articles are cached under "Article_" plus the id; this read passes false as the
            // second flag.
            CacheProvider.Entry entry = mCacheProvider.get("Article_" + articleId, false);
            if (entry != null && entry.data != null && entry.data.length > 0) {
                // deserializeArticle returns null on any failure, so an unreadable entry falls
                // through to the network request.
                Article article = deserializeArticle(entry.data);
                if (article != null) {
                    // When the cached article has no span content, it is rebuilt from its stored
                    // HTML before being returned.
                    if (article.Content == null || article.Content.toString().equals("")) {
                        try {
                            getSpannedContent(article);
                        } catch (Exception ex) {
                            if (pCallback != null) {
                                pCallback.onError(new MedpulseException(ex.getMessage()));
                                return;
                            }
                        }
                    }

                    if (pCallback != null) {
                        pCallback.onCompleted(article);
                    }
                    return;
                }
            }

        }
        try {

            SharedPreferenceProvider preferenceProvider = SharedPreferenceProvider.get();
            // The stored token is read decrypted, with "" as the default, and is inserted with the
            // article id into the content service URL.
            String token = preferenceProvider.getDecrypted("token", "");
            String url = String.format(Constants.CONTENT_SERVICE_URL, articleId, token);
            RequestHelper.getInstance().addStringRequest(Request.Method.GET, url, null, null, new ICallbackEvent<String, String>() {
                @Override
                public void onCompleted(String data) {
                    if (!Extensions.IsNullOrEmpty(data)) {
                        try {
                            Article article = MedpulseFeedParser.parseFeed(data);
                            // Spans are built before caching and before the callback, so both the
                            // cache and the caller receive the converted article.
                            getSpannedContent(article);
                            if (useCache) {
                                CacheProvider.Entry entry = new CacheProvider.Entry();
                                entry.data = serialize(article);
                                entry.key = "Article_" + articleId;
                                // The expiry is 12 hours ahead: 12 × 60 × 60 × 1000 = 43,200,000
                                // ms.
                                entry.ExpireTime = System.currentTimeMillis() + 12 * 60 * 60 * 1000;
                                mCacheProvider.put(entry);
                            }
                            if (pCallback != null) {
                                pCallback.onCompleted(article);
                            }
                        } catch (Exception ex) {
                            // Parse or conversion failures reuse onError, so the caller sees
                            // "Error getting article." followed by the exception message.
                            onError(ex.getMessage());
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    if (pCallback != null) {
                        pCallback.onError(new MedpulseException("Error getting article." + error));
                    }
                }
            });

        } catch (Exception ex) {
            if (pCallback != null) {
                pCallback.onError(new MedpulseException("Error getting article." + ex.getMessage()));
            }
        }
    }

    /**
     * Turns the article's HTML fields into span content for display. The article must be non-null.
     * Both conversions run only when ContentHtml is non-empty, so an article with empty content
     * gets neither field converted.
     */
    private void getSpannedContent(Article article) throws ParserConfigurationException, SAXException {
        if (!Extensions.IsNullOrEmpty(article.ContentHtml)) {
            // Removes control characters, such as line breaks and tabs, before parsing.
            article.ContentHtml = article.ContentHtml.replaceAll("\\p{Cc}", "");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Keep external entities out of the parsed content, where the reader supports it
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            // convert(null) returns the span content for the given HTML, parsed with the
            // configured reader.
            HtmlSpanConverter htmlConverter = new HtmlSpanConverter(article.ContentHtml, xr);
            article.Content = htmlConverter.convert(null);

            // The same reader is reused for the disclosure HTML.
            htmlConverter = new HtmlSpanConverter(article.DisclosureHtml, xr);
            article.Disclosure = htmlConverter.convert(null);

        }
    }

    @Override
    public void saveArticle(Feed article, ICallbackEvent<Boolean, MedpulseException> event) {

        // The database's boolean result is passed through as onCompleted(true/false); only
        // exceptions become onError.
        try {
            //save article
            if (FeedDataBaseManager.saveFeed(article)) {
                if (event != null) {
                    event.onCompleted(true);
                }
            } else {
                if (event != null) {
                    event.onCompleted(false);
                }
            }
        } catch (Exception ex) {
            if (event != null) {
                event.onError(new MedpulseException("Error saving article" + ex.getMessage()));
            }
        }
    }

    @Override
    public void removeArticle(Feed article, ICallbackEvent<Boolean, MedpulseException> event) {
        try {
            // On success, the caller is told first, and the saved-feed count is checked
            // afterwards.
            if (FeedDataBaseManager.removeFeed(article)) {
                //article removed successfully
                if (event != null) {
                    event.onCompleted(true);
                }
                List<Feed> savedArticles = getSavedArticles();
                // When no saved articles remain, SubscriptionDataProvider.saveUserData is called
                // with these two keys.
                if (savedArticles == null || savedArticles.size() == 0) {
                    SubscriptionDataProvider.saveUserData("user_saved_articles", "user_saved_subscription");
                }
            } else {
                //remove article failed
                if (event != null) {
                    event.onCompleted(false);
                }
            }
        } catch (Exception ex) {
            //remove article had error
            if (event != null) {
                event.onError(new MedpulseException("Error saving article" + ex.getMessage()));
            }
        }
    }

    @Override
    public List<Feed> getSavedArticles() {
        // Delegates to the database manager with an empty filter string.
        return FeedDataBaseManager.getSavedFeeds("");
    }

    @Override
    public void getFeedForBlogs(final String pBlogId, boolean pUseCache, final ICallbackEvent<Map<String, List<Feed>>, MedpulseException> pCallback) {
        if (Extensions.IsNullOrEmpty(pBlogId) && pCallback != null) {
            pCallback.onError(new MedpulseException("Blog id can't be null"));
            return;
        }
        final Map<String, List<Feed>> result = new HashMap<>();
        if (pUseCache) {
            // Blog feeds use the same "Feed_" key prefix as speciality feeds, so a blog id equal
            // to a speciality name reads and writes the same cache entry.
            CacheProvider.Entry entry = mCacheProvider.get("Feed_" + pBlogId, false);
            List<Feed> feeds = (entry != null) ? deserialize(entry.data) : null;
            // An empty or unreadable cached list counts as a miss and triggers the request.
            if (feeds != null && feeds.size() > 0) {
                Trace.v(TAG, "Found result in cache");
                if (pCallback != null) {
                    result.put(pBlogId, feeds);
                    pCallback.onCompleted(result);
                }
                return;
            }
        }
        // The blog id is inserted into RSS_URL, and the response is read as a JSON array.
        String url = String.format(Constants.RSS_URL, pBlogId);

        RequestHelper.getInstance().addJSONArrayRequest(Request.Method.GET, url, null, new ICallbackEvent<JSONArray, String>() {
            @Override
            public void onCompleted(JSONArray response) {
                try {
                    List<Feed> blogFeeds = BlogParser.parseBlogResponse(response);
                    result.put(pBlogId, blogFeeds);
                    // The callback runs before the cache write, so an exception from the write
                    // reaches the catch and triggers onError after onCompleted.
                    if (pCallback != null) {
                        pCallback.onCompleted(result);
                    }
                    if (mCacheProvider != null && blogFeeds != null) {
                        CacheProvider.Entry entry = new CacheProvider.Entry();
                        // Blog feeds stay cached for 12 hours, while speciality feeds are kept for
                        // 15 minutes.
                        entry.ExpireTime = System.currentTimeMillis() + 12 * 60 * 60 * 1000; //12 hours
                        entry.key = "Feed_" + pBlogId;
                        entry.data = serialize(blogFeeds);
                        mCacheProvider.put(entry);
                    }
                } catch (Exception ex) {
                    if (pCallback != null) {
                        pCallback.onError(new MedpulseException("Error getting blogs"));
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (pCallback != null) {
                    pCallback.onError(new MedpulseException("Error getting blogs"));
                }
            }
        });
    }

    /**
     * Splits the requested specialities into cache hits, which are stored in result, and misses,
     * which are placed in mRequestingSpecialities for the network request.
     */
    private void populateResultSetFromCache(List<String> specialities, Map<String, List<Feed>> result, List<String> mRequestingSpecialities) {
        for (String speciality : specialities) {
            // The flag passed to the cache is true exactly when no network is available.
            CacheProvider.Entry entry = mCacheProvider.get("Feed_" + speciality, !(Utilities.isNetworkAvailable()));
            List<Feed> feeds = (entry != null) ? deserialize(entry.data) : null;
            if (feeds != null && feeds.size() > 0) {
                Trace.v(TAG, "Found result in cache");
                result.put(speciality, feeds);
            } else {
                // The null placeholder keeps every requested key present in result, even if the
                // network response later omits it.
                result.put(speciality, null);
                Trace.v(TAG, "Found no result in cache");
                mRequestingSpecialities.add(speciality);
            }
        }
    }

    /**
     * Picks the first item whose thumbnail URL is not already mapped under a different key, stores
     * it under key, and records it as the today feed when key is "today".
     */
    private void parseImagesFromFeed(List<Feed> feed, String key) {
        if (feed != null) {
            for (Feed item : feed) {
                if (!Extensions.IsNullOrEmpty(item.getThumbUrl())) {
                    boolean containsImage = false;
                    for (Map.Entry<String, String> entry : mImageMap.entrySet()) {
                        if (!entry.getKey().equals(key)) {
                            if (entry.getValue().equals(item.getThumbUrl())) {
                                containsImage = true;
                                break;
                            }
                        }
                    }

                    if (!containsImage) {
                        mImageMap.put(key, item.getThumbUrl());
                        if (key.equalsIgnoreCase("today")) {
                            mTodayFeed = item;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Uses Java object serialization; any exception yields null, and the callers store that null
     * in the cache entry as is.
     */
    private byte[] serialize(Object obj) {
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(obj);
            data = bos.toByteArray();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Any failure, including null data or a class mismatch, returns null; the cast to List does
     * not check that the elements are Feed objects.
     */
    private List<Feed> deserialize(byte[] data) {
        List<Feed> result = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInput inObject = new ObjectInputStream(bis);
            result = (List) inObject.readObject();
        } catch (Exception ex) {
        }
        return result;
    }

    private Article deserializeArticle(byte[] data) {
        Article result = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInput inObject = new ObjectInputStream(bis);
            result = (Article) inObject.readObject();
        } catch (Exception ex) {
        }
        return result;
    }

    private void prepareFeedResponse(String response, List<String> mRequestingSpecialities, Map<String, List<Feed>> result) throws JSONException {

        // Trims first, then turns each CR, LF and tab into one space, so a body ending in ",\r\n}"
        // ends in ",  }" with two spaces.
        String sanitizeResponse = response.trim().replace("\r", " ").replace("\n", " ").replace("\t", " ");
        if (sanitizeResponse.endsWith(",  }")) {
            // replace removes every occurrence of ",  }", not just the trailing one, which turns
            // that example ending into "}" and makes it valid JSON.
            sanitizeResponse = sanitizeResponse.replace(",  }", "}");

        }
        JSONObject json = new JSONObject(sanitizeResponse);
        // Only the requested specialities are read; any other top-level keys in the response are
        // ignored.
        for (String speciality : mRequestingSpecialities) {
            if (json.has(speciality)) {
                List<Feed> speciality_feed = new ArrayList<>();
                JSONObject speciality_json = json.getJSONObject(speciality);
                Iterator<String> iterator = speciality_json.keys();
                // Only the first key that the iterator yields is used, and its value must be a
                // JSON array; a speciality object with no keys gives an empty list.
                if (iterator.hasNext()) {
                    JSONArray feed_json_array = speciality_json.getJSONArray(iterator.next());
                    for (int i = 0; i < feed_json_array.length(); i++) {
                        JSONObject feed_json = feed_json_array.getJSONObject(i);
                        speciality_feed.add(new Feed(feed_json));
                    }
                }
                // Replaces the null placeholder left by the cache step. Specialities missing from
                // the JSON keep that placeholder, or stay absent if the cache step did not run.
                result.put(speciality, speciality_feed);
                if (mCacheProvider != null && speciality_feed != null) {
                    CacheProvider.Entry entry = new CacheProvider.Entry();
                    // Speciality feeds expire after 15 minutes: 15 × 60 × 1000 = 900,000 ms.
                    entry.ExpireTime = System.currentTimeMillis() + 15 * 60 * 1000; //15 minutes
                    entry.key = "Feed_" + speciality;
                    entry.data = serialize(speciality_feed);
                    mCacheProvider.put(entry);
                }
            }
        }
    }

    private void parseTwitterData(JSONArray images, String twitterId) {
        for (int i = 0; i < images.length(); i++) {
            JSONObject media = images.optJSONObject(i);
            if (media != null) {
                String id = media.optString("_id");
                // optString gives "" for a missing "_id", so entries without it never match a
                // non-empty twitter id.
                if (id.equals(twitterId)) {
                    JSONArray thumbsArray = media.optJSONArray("thumbs");
                    if (thumbsArray != null && thumbsArray.length() > 0) {
                        JSONObject thumbs = thumbsArray.optJSONObject(0);
                        if (thumbs != null) {
                            String img = thumbs.optString("img");

                            if (!Extensions.IsNullOrEmpty(img)) {
                                String url = String.format(Constants.ImageServiceUrl, img);
                                mImageMap.put(id, url);
                                // The first matching entry with a non-empty image ends the search.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same lookup as parseTwitterData, but matches on the "id" field for one blog.
     */
    private void parseBlogData(JSONArray images, String blogId) {
        for (int i = 0; i < images.length(); i++) {
            JSONObject media = images.optJSONObject(i);
            if (media != null) {
                String id = media.optString("id");
                if (id.equals(blogId)) {
                    JSONArray thumbsArray = media.optJSONArray("thumbs");
                    if (thumbsArray != null && thumbsArray.length() > 0) {
                        JSONObject thumbs = thumbsArray.optJSONObject(0);
                        if (thumbs != null) {
                            String img = thumbs.optString("img");

                            if (!Extensions.IsNullOrEmpty(img)) {
                                String url = String.format(Constants.ImageServiceUrl, img);
                                mImageMap.put(id, url);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the first entry that has a non-empty thumb image; the break exits the whole loop, so
     * at most one id is stored per call.
     */
    private void parseBlogData(JSONArray images) {
        for (int i = 0; i < images.length(); i++) {
            JSONObject media = images.optJSONObject(i);
            if (media != null) {
                String id = media.optString("id");

                JSONArray thumbsArray = media.optJSONArray("thumbs");
                if (thumbsArray != null && thumbsArray.length() > 0) {
                    JSONObject thumbs = thumbsArray.optJSONObject(0);
                    if (thumbs != null) {
                        String img = thumbs.optString("img");

                        if (!Extensions.IsNullOrEmpty(img)) {
                            String url = String.format(Constants.ImageServiceUrl, img);
                            mImageMap.put(id, url);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigns each feed key one thumbnail URL, avoiding URLs already picked in this call. "today"
     * is handled first so that its image is claimed before any speciality can take it.
     */
    private void loadImageMap(final Map<String, List<Feed>> data) {
        List<String> urls = new ArrayList<>();
        if (data.containsKey("today")) {
            List<Feed> todayFeed = data.get("today");
            if (todayFeed != null && todayFeed.size() > 0 && todayFeed.get(0) != null) {
                // The today entry is stored even if its thumbnail URL is null, and mTodayFeed is
                // updated as a side effect.
                mImageMap.put("today", todayFeed.get(0).getThumbUrl());
                mTodayFeed = todayFeed.get(0);
                urls.add(todayFeed.get(0).getThumbUrl());
            }
        }

        // HashMap iteration order is unspecified, so when two specialities share a URL, which one
        // gets it depends on that order.
        for (String key : data.keySet()) {
            if (!key.equalsIgnoreCase("today")) {
                List<Feed> list = data.get(key);
                if (list != null && list.size() > 0) {
                    for (Feed feed : list) {
                        // Promos and URLs used earlier in this call are skipped. For example, if
                        // today took U1, a list [promo, item U1, item U2] gives the speciality U2.
                        // Keys with no eligible item keep their previous mImageMap value.
                        if (feed.isPromo() || urls.contains(feed.getThumbUrl())) {
                            continue;
                        } else {
                            mImageMap.put(key, feed.getThumbUrl());
                            urls.add(feed.getThumbUrl());
                            break;
                        }
                    }
                }
            }
        }
    }
}
