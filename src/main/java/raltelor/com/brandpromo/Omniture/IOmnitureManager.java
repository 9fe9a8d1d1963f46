/*
 * Declares the contract for recording page views, beacons and ad hoc events, and the string keys
 * that callers use in the variable maps those calls take.
 */
package raltelor.com.brandpromo.Omniture;

import java.util.HashMap;
import java.util.Map;

public interface IOmnitureManager {

    /**
     * Interface fields are implicitly public static final, so each key is a compile-time constant
     * shared by all implementers and callers.
     */
    String PVID = "wapp.pvid";
    String SITE_CLASS = "wapp.class";
    String APP_NAME = "wapp.site";
    String HEIRARCHY = "wapp.hier1";
    String DESTINATION_URL = "wapp.desurl";
    String SEARCH_TERMS = "wapp.query";
    String SEARCH_FILTER = "wapp.filter";
    String SEARCH_RESULTS_COUNT = "wapp.results";
    String CHANNEL = "wapp.chnl";
    String MOBILE_BUILD = "wapp.build";
    String APPID = "msp";
    String APPID_APP = "mp-app";
    String REFERRING_PAGE = "wapp.mpage";
    String REFERRING_QUERY_TEXT = "wapp.querytext";
    String REFERRING_MODULE = "wapp.mmodule";
    String REFERRING_LINK = "wapp.mlink";
    String OTT_TEST_VAR = "wapp.test";
    String MODULE_ID_C_VAR = "wapp.module";
    String ACTION = "action";
    String REGISTERED_USERID = "wapp.regid";
    String USER_COUNTRY = "wapp.dcntry";
    String USER_PROFESSION = "wapp.dprofs";
    String USER_SPECIALTY = "wapp.dspclty";
    String BU = "wapp.bu";

    /**
     * This key and the next differ only in letter case; string map keys are case-sensitive, so
     * they form two separate entries.
     */
    String PAGENAME = "pageName";
    String FORMATTED_PAGENAME = "pagename";


    void trackPage(Map<String, ?> vars);


    void setBeacon(String beaconName, String channel);


    void setBeacon(String beaconName);


    /**
     * Takes any Map with values of any type (callers pass HashMap<String, Object> and
     * Map<String, String>); the values are read as strings.
     */
    void adHocTrackingWithDictionary(Map<String, ?> vars);


}
