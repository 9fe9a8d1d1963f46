package com.raltelor.medpulse.Utils;

import com.raltelor.medpulse.Providers.SharedPreferenceProvider;

/**
 * Bundle keys, service addresses and page sizes. Every address is built from SERVER.
 */
public class Constants {

    /**
     * The one setting every service address comes from; the system property overrides it.
     */
    public static final String SERVER = System.getProperty("medpulse.server", "http://localhost:8089");

    public static final String BUNDLE_PAGE_URL = "bundle_key_page_url";
    public static final String BUNDLE_PAGE_TITLE = "bundle_key_page_title";
    public static final String BUNDLE_HIDE_HEADER = "bundle_key_hide_header";
    public static final String BUNDLE_DEST_URL = "bundle_key_dest_url";
    public static final String BUNDLE_OMNITURE_PAGENAME = "bundle_key_omniture_pagename";
    public static final String BUNDLE_SHOW_UP = "bundle_key_show_up";

    /**
     * Search results per page.
     */
    public static final int PAGE_COUNT = 20;

    /**
     * Article service, formatted with the article id and the user's token. Not final: the article
     * environment setter rebuilds it.
     */
    public static String CONTENT_SERVICE_URL = SERVER + "/article?id=%s&token=%s&env=";
    /**
     * Formatted with rows, page index and the URL-encoded query.
     */
    public static final String CONTENT_SEARCH_URL = SERVER + "/search?rows=%s&page=%s&q=%s";
    /**
     * Formatted with the image path.
     */
    public static final String ImageServiceUrl = SERVER + "/images/%s";
    public static final String THUMBNAIL_LOCATION = SERVER + "/images/";
    /**
     * Lead images of the Twitter lists.
     */
    public static final String LIST_URL = SERVER + "/twitter/images";
    /**
     * Lead images of the blogs.
     */
    public static final String PIPES_URL = SERVER + "/blogs/images";
    /**
     * Entries of one blog, formatted with the blog id.
     */
    public static final String RSS_URL = SERVER + "/blog?id=%s";
    public static final String TWITTER_URL = SERVER + "/twitter/list";

    public static final String LIVEFYRE_SCHEME = "http";
    public static final String LIVEFYRE_ADMIN = "admin";
    public static final String LIVEFYRE_BOOTSTRAP = "bootstrap";
    public static final String LIVEFYRE_QUILL = "quill";
    public static final String LIVEFYRE_STREAM = "stream";
    public static final String LIVEFYRE_NETWORKID = "medpulse.fyre.localhost";
    public static final String LIVEFYRE_SITEID = "303827";

    /**
     * Environment-dependent addresses. Each environment is "" for live, or "staging", "qa00",
     * "qa01", "qa02" or "dev".
     */
    public static class Config {

        private static String mFeedEnvironment = "";
        private static String mArticleEnvironment = "";
        private static String mConfigEnvironment = "";
        private static String mServiceEnvironment = "";

        /**
         * Loads the environments the debug screen saved ("DEBUGConfig_Feed" and so on, "" when
         * unset). Needs the application, so it runs from Application.onCreate.
         */
        public static void InitConfig() {
            SharedPreferenceProvider preferenceProvider = SharedPreferenceProvider.get();
            setmFeedEnvironment(preferenceProvider.get("DEBUGConfig_Feed", "").toLowerCase());
            setmArticleEnvironment(preferenceProvider.get("DEBUGConfig_Article", "").toLowerCase());
            setmConfigEnvironment(preferenceProvider.get("DEBUGConfig_Config", "").toLowerCase());
            setmServiceEnvironment(preferenceProvider.get("DEBUGConfig_Service", "").toLowerCase());
        }

        public static void setmFeedEnvironment(String environment) {
            mFeedEnvironment = environment == null ? "" : environment;
        }

        public static void setmArticleEnvironment(String environment) {
            mArticleEnvironment = environment == null ? "" : environment;
            CONTENT_SERVICE_URL = SERVER + "/article?id=%s&token=%s&env=" + mArticleEnvironment;
        }

        public static void setmConfigEnvironment(String environment) {
            mConfigEnvironment = environment == null ? "" : environment;
        }

        public static void setmServiceEnvironment(String environment) {
            mServiceEnvironment = environment == null ? "" : environment;
        }

        /**
         * Already holds a query; callers append "&specialties=...".
         */
        public static String getFeedUrl() {
            return SERVER + "/feed?env=" + mFeedEnvironment;
        }

        public static String getConfigUrl() {
            return SERVER + "/config?env=" + mConfigEnvironment;
        }

        public static String getDomain() {
            return SERVER;
        }

        /**
         * Base that promo item paths are appended to.
         */
        public static String getSlideShowUrl() {
            return SERVER + "/slideshow/";
        }

        /**
         * The comments network follows the service environment: "medpulse.fyre.localhost" for
         * live, e.g. "medpulse-qa01.fyre.localhost" otherwise.
         */
        public static String getLiveFyreNetworkId() {
            if (Extensions.IsNullOrEmpty(mServiceEnvironment)) {
                return LIVEFYRE_NETWORKID;
            }
            return "medpulse-" + mServiceEnvironment + ".fyre.localhost";
        }
    }
}
