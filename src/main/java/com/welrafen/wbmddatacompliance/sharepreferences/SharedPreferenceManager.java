package com.welrafen.wbmddatacompliance.sharepreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.welrafen.wbmddatacompliance.gdpr.GDPRState;

/**
 * Keeps the GDPR state in the library's own private preferences file, apart from the app's.
 */
public class SharedPreferenceManager {

    private static final String FILE_NAME = "wbmd.data.compliance.gdpr";
    private static final String KEY_ACCEPTED = "gdpr_accepted";
    private static final String KEY_GEO_LOCATED = "gdpr_geo_located";
    private static final String KEY_GEO_EU = "gdpr_geo_eu";
    private static final String KEY_FORCE_SHOW = "gdpr_force_show";

    /**
     * Writes every field of the state; a null state or context writes nothing.
     */
    public void saveGDRPState(GDPRState state, Context context) {
        if (state == null || context == null) {
            return;
        }
        getPreferences(context).edit()
                .putBoolean(KEY_ACCEPTED, state.isAccepted())
                .putBoolean(KEY_GEO_LOCATED, state.isGeoLocated())
                .putBoolean(KEY_GEO_EU, state.isGeoCodeEU())
                .putBoolean(KEY_FORCE_SHOW, state.isForceShowOverride())
                .commit();
    }

    /**
     * Fills the state from the saved values; anything never saved reads as false.
     */
    public void loadGDPRState(GDPRState state, Context context) {
        if (state == null || context == null) {
            return;
        }
        SharedPreferences preferences = getPreferences(context);
        state.setIsAccepted(preferences.getBoolean(KEY_ACCEPTED, false));
        state.setGeoLocated(preferences.getBoolean(KEY_GEO_LOCATED, false));
        state.setGeoCodeEU(preferences.getBoolean(KEY_GEO_EU, false));
        state.setForeceShowOverride(preferences.getBoolean(KEY_FORCE_SHOW, false));
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
