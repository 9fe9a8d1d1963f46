/*
 * Holds a profession's id and name plus two string-to-string maps for occupation and speciality,
 * each behind a plain getter and setter. All four fields stay null until set, and the getters
 * return the stored map objects themselves.
 */
package com.raltelor.medpulse.Models;

import java.util.Hashtable;
import java.util.Map;

/**
 * Model class for Profession
 */
public class Profession {

    private String mId;
    private String mName;
    /**
     * Hashtable rejects null keys and values, while the speciality map takes whatever Map
     * implementation the caller supplies.
     */
    private Hashtable<String, String> mOccupation;
    private Map<String, String> mSpeciality;


    public Map<String, String> getSpeciality() {
        return mSpeciality;
    }

    public void setSpeciality(Map<String, String> mSpeciality) {
        this.mSpeciality = mSpeciality;
    }

    public Hashtable<String, String> getOccupation() {
        return mOccupation;
    }

    public void setOccupation(Hashtable<String, String> mOccupation) {
        this.mOccupation = mOccupation;
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

}
