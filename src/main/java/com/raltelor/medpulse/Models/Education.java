/*
 * Holds state and country each as an id plus a name, and schools as a Hashtable of string pairs.
 * Every getter and setter stores and returns the same reference it was given.
 */
package com.raltelor.medpulse.Models;

import java.util.Hashtable;

/**
 * model object for an education entry
 *
 */
public class Education {
    private String mStateId;

    private String mState;

    private String mCountryId;

    private String mCountry;

    /**
     * Hashtable rejects null keys and values, so callers filling this map must supply non-null
     * strings; the getter returns the live table, not a copy.
     */
    private Hashtable<String, String> mSchools;

    public String getStateId() {
        return mStateId;
    }

    public void setStateId(String mStateId) {
        this.mStateId = mStateId;
    }

    public String getState() {
        return mState;
    }

    public void setState(String mState) {
        this.mState = mState;
    }

    public String getCountryId() {
        return mCountryId;
    }

    public void setCountryId(String mCountryId) {
        this.mCountryId = mCountryId;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String mCountry) {
        this.mCountry = mCountry;
    }

    public Hashtable<String, String> getSchools() {
        return mSchools;
    }

    public void setSchools(Hashtable<String, String> mSchools) {
        this.mSchools = mSchools;
    }

}
