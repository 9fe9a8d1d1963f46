/*
 * Collects context data for Adobe Analytics and sends it as page views (trackState) or actions
 * (trackAction) through a single shared instance. Each tracking call rebuilds mData from the app
 * build, the user profile, fixed app values and the server string, then merges the caller's map
 * and any pending beacon. The beacon holds a module id of the form "page_module[_link]", set by
 * setBeacon, that applies to the next tracking call only. trackPage records the full page name in
 * mLastPageViewed, and later beacons and ad hoc actions use it as their page prefix. So a page
 * should be tracked before the module beacons or actions that belong to it.
 */
package com.raltelor.medpulse.Omniture;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.UserProfile;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.wbmdomnituremanager.ProfessionalOmnitureData;

import java.util.HashMap;
import java.util.Map;

import raltelor.com.brandpromo.Omniture.IOmnitureManager;

public class OmnitureManager implements IOmnitureManager {

    /**
     * Keys of the context data map sent to Analytics. The values are lower-cased before sending,
     * but the keys are not.
     */
    public static final String USER_PROFESSION = "wapp.dprofsn";
    public static final String USER_SPECIALTY = "wapp.dspclty";
    public static final String SITE_CLASS = "wapp.class";
    public static final String OTT_TEST_VAR = "wapp.test";
    public static final String HEIRARCHY = "wapp.hier1";
    public static final String CHANNEL = "wapp.chnl";
    public static final String APP_NAME = "wapp.site";
    public static final String BU = "wapp.bu";
    public static final String PVID = "wapp.pvid";
    private static final String MPAGE_NAME = "wapp.mpage";
    public static final String MOBILE_BUILD = "wapp.build";
    public static final String MODULE_ID_C_VAR = "wapp.module";
    private static final String MMODULE = "wapp.mmodule";
    private static final String MLINK = "wapp.mlink";
    /**
     * These three keys are the same strings as MPAGE_NAME, MMODULE and MLINK. Any caller value
     * under them is overwritten whenever a module id is split into those fields.
     */
    public static final String REFERRING_PAGE = "wapp.mpage";
    public static final String REFERRING_MODULE = "wapp.mmodule";
    public static final String REFERRING_LINK = "wapp.mlink";
    public static final String DESTINATION_URL = "wapp.desurl";
    public static final String REFERRING_QUERY_TEXT = "wapp.querytext";
    public static final String REGISTERED_USERID = "wapp.regid";
    public static final String USER_COUNTRY = "wapp.dcntry";
    public static final String SEARCH_TERMS = "wapp.query";
    public static final String SEARCH_FILTER = "wapp.filter";
    public static final String SEARCH_RESULTS_COUNT = "wapp.results";
    /**
     * This key is taken out of the data map and passed as the state name of trackState rather than
     * as context data.
     */
    public static final String PAGENAME = "pageName";
    public static final String ACTION = "action";


    public static final String USERSEG = "wapp.userseg";

    public static final String APPID = "msp";
    public static final String APPID_APP = "mp-app";

    private static final String KEY_SERVER = "wapp.server";
    private static final String KEY_VAPI = "wapp.vapi";
    private static final String VAPI = "VisitorAPI Present";

    /**
     * Created eagerly and reached only through get(), because the constructor is private.
     */
    private static final OmnitureManager mOmnitureManager = new OmnitureManager();

    /**
     * Pending module data for the next tracking call. Every tracking method merges it and then
     * replaces it with an empty map, so a beacon counts for one call only.
     */
    private HashMap<String, String> mBeacon = new HashMap<>();

    private String mLastPageNameViewed = "";

    private String mSection = "";
    private String mSubsection = "";
    private String mCurrentPageName = "";

    private Map<String, Object> mCurrentModuleData = new HashMap<>();
    /**
     * Each tracking method replaces this map with a new one, so what the constructor puts here is
     * discarded on the first call.
     */
    private Map<String, String> mData = new HashMap<>();

    /**
     * trackPage sets this to the full lower-cased page name. getFormattedModule uses it as the
     * module prefix, and adHocTrackingWithDictionary uses it as the action name.
     */
    private String mLastPageViewed;
    /**
     * Prefix for the action names built by trackMedpulseAction.
     */
    private static final String PREFIX = "raltelor.com/app/mp-app/";

    private OmnitureManager() {
        fillAppData(mData);

    }

    //Omniture specific functions
    public void setCurrentSection(String section) {
        // The subsection is cleared on every call, so call this before setCurrentSubSection. The
        // pair takes effect only in page names built by later trackPage calls.
        if (section != mSection) {
            mSection = section;
        }
        mSubsection = "";
    }

    public String getCurrentSection() {
        return mSection;
    }

    public void setCurrentSubSection(String subsection) {
        if (subsection != mSubsection) {
            mSubsection = subsection;
        }
    }

    public String getCurrentSubSection() {
        return mSubsection;
    }

    public String getmLastPageViewed() {
        return mLastPageViewed;
    }

    public void setmLastPageViewed(String mLastPageViewed) {
        this.mLastPageViewed = mLastPageViewed;
    }

    /**
     * The module id is later split on "_" into mpage, mmodule and mlink. Page
     * "raltelor.com/app/mp-app-news/home" with module "share" gives mpage
     * "raltelor.com/app/mp-app-news/home" and mmodule "share". An underscore inside the page name
     * would shift these fields. A null last page gives the prefix "null".
     */
    public String getFormattedModule(String module) {
        return mLastPageViewed + "_" + module;
    }

    /**
     * Stores a one-entry beacon holding "lastPage_module". It replaces any pending beacon rather
     * than adding to it.
     */
    @Override
    public void setBeacon(String module) {
        HashMap<String, String> data = new HashMap<>();
        data.put(MODULE_ID_C_VAR, getFormattedModule(module));
        setBeaconDictionary(data);
    }

    /**
     * Returns the pending module id, or null once a tracking call has reset the beacon to an empty
     * map.
     */
    public String getBeacon() {
        if (mBeacon != null) {
            return mBeacon.get(MODULE_ID_C_VAR);
        }
        return "";
    }

    /**
     * With last page "p", parent "menu" and module "share", the module id is "p_menu_share" and
     * the link is "menu". Once the id is split, the link becomes "share", taken from the third
     * field.
     */
    @Override
    public void setBeacon(String parent, String module) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put(MODULE_ID_C_VAR, getFormattedModule(parent + "_" + module));
        data.put(MLINK, parent);
        setBeaconDictionary(data);
    }

    /**
     * Replaces the whole pending map without copying it. A null map is skipped by the size checks
     * in the tracking methods.
     */
    public void setBeaconDictionary(HashMap<String, String> data) {
        mBeacon = data;
    }

    /**
     * Without a profile, the four user keys are still added, with null values. The tracking
     * methods later send these as empty strings.
     */
    private void fillUserData(Map<String, String> data) {
        UserProfile mUserProfile = RaltelorApplication.get().getUserProfile();
        if(mUserProfile != null) {
            data.put(REGISTERED_USERID, mUserProfile.getBasicProfile().getUserId());
            data.put(USER_COUNTRY, mUserProfile.getProfessionProfile().getCountryCode());
            data.put(USER_PROFESSION, mUserProfile.getProfessionProfile().getProfession());
            data.put(USER_SPECIALTY, mUserProfile.getProfessionProfile().getSpeciality());
        }else{
            data.put(REGISTERED_USERID, null);
            data.put(USER_COUNTRY, null);
            data.put(USER_PROFESSION, null);
            data.put(USER_SPECIALTY, null);
        }
    }
    /**
     * The test variable is null and so is always sent as an empty string.
     */
    private void fillAppData(Map<String, String> data) {
        data.put(OmnitureManager.APP_NAME, "app-mp");
        data.put(OmnitureManager.CHANNEL, "news");
        data.put(OmnitureManager.OTT_TEST_VAR, null);

    }
    /**
     * For example, app version "3.1" gives "app-mp_3.1_android".
     */
    private void fillContextData(Context context, Map<String, String> contextData){
        contextData.put(OmnitureManager.MOBILE_BUILD, "app-mp" + "_" + Utilities.getApplicationVersion(context) +"_android");
    }

    public static OmnitureManager get() {
        return mOmnitureManager;
    }

    /**
     * Sends a page view. Later merges override earlier ones: defaults first, then caller data,
     * then the beacon. The page name is then built from the section and subsection, and the module
     * id is split into page, module and link fields.
     */
    @Override
    public void trackPage(Map<String, ?> vars) {
        Map<String, String> data = (Map<String, String>) vars;
        mData = new HashMap<>();
        RaltelorApplication app = RaltelorApplication.get();
        // Fill with ContextData
        fillContextData(app, mData);
        // Fill with User Props
        fillUserData(mData);
        // Fill with App data
        fillAppData(mData);
        //following for loop is used to remove all the empty spaces from the values. if anyone has not taken care of space then it will take care of that
        if(data!=null) {
            // Changes the caller's map in place. Spaces are removed from values, so a page name
            // "Home Page" becomes "HomePage" before the section is added.
            for (String key : data.keySet()) {
                String value = data.get(key);
                if(value!=null) {
                    value = value.replaceAll(" ","");
                    data.put(key, value);
                }
            }
        }

        mData.put(KEY_VAPI, VAPI);
        mData.put(KEY_SERVER, getServer());

        if (data != null && data.size() > 0) {
            mData.putAll(data);
        }
        // Because the beacon is merged after the caller data, a pending beacon's module id
        // overrides one passed in vars.
        if (mBeacon != null && mBeacon.size() > 0) {
            mData.putAll(mBeacon);
        }

        //reset after tracking
        setBeaconDictionary(new HashMap<String, String>());

        //build the full page name and make sure it is lower case
        String pageValue = "";
        // The page name may come from vars or from the beacon. Without one, no page prefix is
        // built, no module split is done, and the module id is sent unchanged.
        if (mData.get(PAGENAME) != null) {
            pageValue = mData.get(PAGENAME).toString();

            // For example, section "News", subsection "Top" and page "Home" give
            // "raltelor.com/app/mp-app-news-top/home" after lower-casing.
            String section = "raltelor.com/app/mp-app";
            if (mSection != null && !mSection.equalsIgnoreCase("")) {
                section = "raltelor.com/app/" + "mp-app-" + mSection;
                if (mSubsection != null && !mSubsection.equalsIgnoreCase("")) {
                    section += "-" + mSubsection;
                }
            }

            pageValue = section + "/" + pageValue;
            // This unlowered value is replaced at the later setmLastPageViewed call by the
            // lower-cased name.
            setmLastPageViewed(pageValue);


            if (pageValue != null) {
                pageValue = pageValue.toLowerCase();
                // Caller values no longer contain spaces, so only spaces in the section or
                // subsection become hyphens. For example, section "Top Stories" gives
                // "mp-app-top-stories".
                pageValue = pageValue.replaceAll(" ", "-");
                mData.put(PAGENAME, pageValue);
            }

            //set mpage, mmodule, and mlink values
            String module = mData.get(MODULE_ID_C_VAR);
            // With module "raltelor.com/app/mp-app-news/home_menu_share", mpage is the page,
            // mmodule is "menu" and mlink is "share". Fields after the third are dropped.
            if (module != null && module.contains("_")) {
                String[] delim = module.split("_");

                if (delim[0] != null) {
                    mData.put(MPAGE_NAME, delim[0]);
                } else {
                    mData.put(MPAGE_NAME, "Unknown");
                }

                if (delim.length > 1) {
                    if (delim[1] != null) {
                        mData.put(MMODULE, delim[1]);
                    }
                }
                if (delim.length > 2) {
                    if (delim[2] != null) {
                        mData.put(MLINK, delim[2]);
                    }
                }

            }
            // The module id is removed only when a page name was present.
            mData.remove(OmnitureManager.MODULE_ID_C_VAR);
        }


        // Null when no page name was tracked. That null is then stored as the last page, and later
        // module ids begin with "null".
        String pageName = mData.get(OmnitureManager.PAGENAME);
        this.setmLastPageViewed(pageName);
        mData.remove(OmnitureManager.PAGENAME);
        // Every value is lower-cased, and null values, such as missing profile fields, are sent as
        // empty strings.
        HashMap<String, Object> lcData = new HashMap<>();
        for (String key : mData.keySet()) {
            String value = mData.get(key);
            if (value != null) {
                lcData.put(key, value.toLowerCase());
            } else {
                lcData.put(key, "");
            }
        }
        Analytics.trackState(pageName, lcData);
    }

    /**
     * Sends an action named after the last tracked page. Unlike trackPage, the beacon is merged
     * before the caller data, so caller values win, and the module id is always split and removed.
     */
    @Override
    public void adHocTrackingWithDictionary(Map<String, ?> vars) {
        Map<String, String> data = (Map<String, String>) vars;

        mData = new HashMap<>();
        RaltelorApplication app = RaltelorApplication.get();
        // Fill with ContextData
        fillContextData(app, mData);
        // Fill with User Props
        fillUserData(mData);

        // Only the app name is added. The channel and test keys that trackPage sends are left out.
        mData.put(APP_NAME, "app-mp");

        if (mBeacon != null && mBeacon.size() > 0) {
            mData.putAll(mBeacon);
        }

        mData.put(KEY_VAPI, VAPI);
        mData.put(KEY_SERVER, getServer());

        //reset after tracking
        setBeaconDictionary(new HashMap<String, String>());
        //following for loop is used to remove all the empty spaces from the values. if anyone has not taken care of space then it will take care of that
        if(data!=null) {
            for (String key : data.keySet()) {
                String value = data.get(key);
                if(value!=null) {
                    value = value.replaceAll(" ","");
                    data.put(key, value);
                }
            }
        }
        if (data != null && data.size() > 0) {
            mData.putAll(data);
        }

        String module = mData.get(MODULE_ID_C_VAR);
        if (module != null && module.contains("_")) {
            String[] delim = module.split("_");

            if (delim[0] != null) {
                String tempPage = delim[0];
                // An empty first field, or "null" from a module id formatted before any page was
                // tracked, falls back to the base app page.
                if (Extensions.IsNullOrEmpty(tempPage) || tempPage.equalsIgnoreCase("null")) {
                    tempPage = "raltelor.com/app/mp-app";
                }
                String pageValue  = tempPage;
                mData.put(MPAGE_NAME, tempPage);
                mData.put("&&" + PAGENAME, pageValue);

            } else {
                mData.put(MPAGE_NAME, "Unknown");
                mData.put("&&" + PAGENAME, "Unknown");
            }
            if (delim.length > 1) {
                if (delim[1] != null) {
                    mData.put(MMODULE, delim[1]);
                }
            }

            if (delim.length > 2) {
                if (delim[2] != null) {
                    mData.put(MLINK, delim[2]);
                }
            }
        }

        mData.remove(MODULE_ID_C_VAR);

        HashMap<String, Object> lcData = new HashMap<>();
        for (String key : mData.keySet()) {
            String value = mData.get(key);
            if (value != null) {
                lcData.put(key, value.toLowerCase());
            } else {
                lcData.put(key, "");
            }
        }

        // Uses the last page from trackPage, not the page taken from the module id.
        String pageName = getmLastPageViewed();
        if (Extensions.IsNullOrEmpty(pageName)) {
            pageName = "raltelor.com/app/mp-app";
        }

        Analytics.trackAction(pageName, lcData);
    }

    /**
     * Builds the same data as adHocTrackingWithDictionary, but names the action from PREFIX and
     * the given action, not from the last page. The caller's map is changed in place by removing
     * spaces.
     */
    public void trackMedpulseAction(String action, Map<String, String> data) {

        mData = new HashMap<>();
        RaltelorApplication app = RaltelorApplication.get();
        // Fill with ContextData
        fillContextData(app, mData);
        // Fill with User Props
        fillUserData(mData);

        mData.put(APP_NAME, "app-mp");

        if (mBeacon != null && mBeacon.size() > 0) {
            mData.putAll(mBeacon);
        }

        mData.put(KEY_VAPI, VAPI);
        mData.put(KEY_SERVER, getServer());

        //reset after tracking
        setBeaconDictionary(new HashMap<String, String>());

        if(data!=null) {
            for (String key : data.keySet()) {
                String value = data.get(key);
                if(value!=null) {
                    value = value.replaceAll(" ","");
                    data.put(key, value);
                }
            }
        }

        if (data != null && data.size() > 0) {
            mData.putAll(data);
        }

        String module = mData.get(MODULE_ID_C_VAR);
        if (module != null && module.contains("_")) {
            String[] delim = module.split("_");

            if (delim[0] != null) {
                String tempPage = delim[0];
                if (Extensions.IsNullOrEmpty(tempPage) || tempPage.equalsIgnoreCase("null")) {
                    tempPage = "raltelor.com/app/mp-app";
                }
                String pageValue  = tempPage;
                mData.put(MPAGE_NAME, tempPage);
                mData.put("&&" + PAGENAME, pageValue);

            } else {
                mData.put(MPAGE_NAME, "Unknown");
                mData.put("&&" + PAGENAME, "Unknown");
            }

            if (delim.length > 1) {
                if (delim[1] != null) {
                    mData.put(MMODULE, delim[1]);
                }
            }

            if (delim.length > 2) {
                if (delim[2] != null) {
                    mData.put(MLINK, delim[2]);
                }
            }
        }

        mData.remove(MODULE_ID_C_VAR);

        HashMap<String, Object> lcData = new HashMap<>();
        for (String key : mData.keySet()) {
            String value = mData.get(key);
            if (value != null) {
                lcData.put(key, value.toLowerCase());
            } else {
                lcData.put(key, "");
            }
        }

        // The action is not lower-cased. For example, "share" gives
        // "raltelor.com/app/mp-app/share".
        String omnitureLink = PREFIX + action;
        Analytics.trackAction(omnitureLink, lcData);

    }

    /**
     * Wraps the module in a module id under the last page and sends it at once as an ad hoc
     * action, without touching the pending beacon.
     */
    public void adHocTrackingWithModule(String heciModule) {
        HashMap<String, String> dictionary = new HashMap<>();
        dictionary.put(MODULE_ID_C_VAR, getFormattedModule(heciModule));
        adHocTrackingWithDictionary(dictionary);

    }

    /**
     * For example, SDK version "4.8" gives "mp|mobileappsdk|4.8".
     */
    private String getServer(){
        return "mp" + "|mobileappsdk|" + Config.getVersion();
    }

    /**
     * Refreshes the professional data through ProfessionalOmnitureData for the given context. No
     * state of this class is changed.
     */
    public void setOmnitureModuleData(Context context) {
        ProfessionalOmnitureData professionalOmnitureData = new ProfessionalOmnitureData(context);
        professionalOmnitureData.refreshInitialData();
    }
}
