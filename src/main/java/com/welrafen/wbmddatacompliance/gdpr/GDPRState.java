package com.welrafen.wbmddatacompliance.gdpr;

import android.content.Context;

import com.welrafen.wbmddatacompliance.sharepreferences.SharedPreferenceManager;

/**
 * The consent state shared by the whole process: whether the user accepted, whether the visitor
 * was located and found in the EU, and the debug switch that forces the prompt. The first
 * getInstance loads the saved state; changes stay in memory until SharedPreferenceManager saves
 * them.
 */
public class GDPRState {

    private static GDPRState sInstance;

    private boolean mIsAccepted;
    private boolean mGeoLocated;
    private boolean mGeoCodeEU;
    private boolean mForceShowOverride;

    public static synchronized GDPRState getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GDPRState();
            new SharedPreferenceManager().loadGDPRState(sInstance, context);
        }
        return sInstance;
    }

    public boolean isAccepted() {
        return mIsAccepted;
    }

    public void setIsAccepted(boolean isAccepted) {
        mIsAccepted = isAccepted;
    }

    public boolean isGeoLocated() {
        return mGeoLocated;
    }

    public void setGeoLocated(boolean geoLocated) {
        mGeoLocated = geoLocated;
    }

    public boolean isGeoCodeEU() {
        return mGeoCodeEU;
    }

    public void setGeoCodeEU(boolean geoCodeEU) {
        mGeoCodeEU = geoCodeEU;
    }

    public boolean isForceShowOverride() {
        return mForceShowOverride;
    }

    /**
     * Debug switch: while set, the prompt shows even after acceptance or outside the EU.
     */
    public void setForeceShowOverride(boolean forceShowOverride) {
        mForceShowOverride = forceShowOverride;
    }
}
