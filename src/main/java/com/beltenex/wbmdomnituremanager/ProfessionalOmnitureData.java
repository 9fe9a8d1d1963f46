package com.beltenex.wbmdomnituremanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.mobile.Config;
import com.beltenex.wbmdprofessionalenvironmentswitcher.constants.SharePrefConstants;

/**
 * Applies the Omniture settings kept by the environment switcher to the Adobe Mobile library.
 */
public class ProfessionalOmnitureData {

    private final Context mContext;

    public ProfessionalOmnitureData(Context context) {
        mContext = context;
    }

    /**
     * Reads the "show omniture" switch (false when never set) and turns the Adobe debug log, which
     * prints every tracked call, on or off accordingly.
     */
    public void refreshInitialData() {
        SharedPreferences preferences = mContext.getSharedPreferences(SharePrefConstants.SHARED_PREF_PROF, Context.MODE_PRIVATE);
        Config.setDebugLogging(preferences.getBoolean(SharePrefConstants.PREF_SHOW_OMNITURE, false));
    }
}
