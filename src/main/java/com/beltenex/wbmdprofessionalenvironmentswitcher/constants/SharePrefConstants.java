/*
 * Gives the name of one shared-preferences file and the string keys for the values kept in it.
 * Five keys hold one environment choice each, and the rest hold other settings.
 */
package com.beltenex.wbmdprofessionalenvironmentswitcher.constants;

public class SharePrefConstants {
    /**
     * Name of the preferences file that the keys below belong to.
     */
    public static final String SHARED_PREF_PROF = "professional.environment.manager.shared.preferences";

    /***************Keys to access individual prefrences**************************/
    public static final String PREF_DATA_ENV = "professional.environment.content.env";
    /**
     * These keys line up with the EnvironmentType values; the content group uses the data key just
     * above.
     */
    public static final String PREF_FEED_ENV = "professional.environment.feed.env";
    public static final String PREF_SERVICE_ENV = "professional.environment.service.env";
    public static final String PREF_AD_ENV = "professional.environment.ad.env";
    public static final String PREF_MARKET_ENV = "professional.environment.market.env";
    /**
     * The keys from here down are not tied to an environment group.
     */
    public static final String PREF_CAROUSEL_CACHE = "professional.environment.carousel.cache";
    public static final String PREF_PROCLIVITY_TIMEOUT = "professional.environment.proclivity.timeout";
    public static final String PREF_BLUR_IMAGES = "professional.environment.blur.images";
    public static final String PREF_SHOW_OMNITURE = "professional.environment.showomniture.flag";
    public static final String PREF_SLIDESHOW_CACHE = "professional.environment.slideshow.cache";


}
