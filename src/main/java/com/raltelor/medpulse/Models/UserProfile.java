/*
 * Builds a registration profile from three parts (profession, basic personal details and
 * education) and serializes it with toJSON into one nested JSON user object. Callers fill it by
 * picking list entries through updateUserProfile, which sends each value and id pair to the
 * matching part by list type. The part setters cascade: choosing a country clears the profession,
 * and choosing a profession clears occupation and speciality and replaces the whole education
 * part, so later choices never survive a change further up. The parts are inner classes, so they
 * can write into the enclosing profile. getSteps returns 3 or 2 depending on the profession id.
 */
package com.raltelor.medpulse.Models;

import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfile {

    private int mErrorCode;
    private String mErrorMessage = "";
    /**
     * Each part starts non-null, but the setters accept null, and only the profession getter
     * recreates its part in that case.
     */
    private UserProfession mProfessionProfile = new UserProfession();
    private BasicInfo mBasicProfile = new BasicInfo();
    private UserEducation mEducationProfile = new UserEducation();

    public UserProfile()
    {
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int mErrorCode) {
        this.mErrorCode = mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String mErrorMessage) {
        this.mErrorMessage = mErrorMessage;
    }

    public UserProfession getProfessionProfile() {

        // Recreates the part after setProfessionProfile(null), so updateUserProfile always has a
        // profession part to write into.
        if(mProfessionProfile == null) {
            mProfessionProfile = new UserProfession();
        }

        return mProfessionProfile;
    }

    public void setProfessionProfile(UserProfession mProfessionProfile) {
        this.mProfessionProfile = mProfessionProfile;
    }

    public BasicInfo getBasicProfile() {
        return mBasicProfile;
    }

    public void setBasicProfile(BasicInfo mBasicProfile) {
        this.mBasicProfile = mBasicProfile;
    }

    public UserEducation getEducationProfile() {
        return mEducationProfile;
    }

    public void setEducationProfile(UserEducation mEducationProfile) {
        this.mEducationProfile = mEducationProfile;
    }

    /**
     * Returns 3 when the profession id equals PROFESSION_ID_PHARMACIST ("10") or
     * PROFESSION_ID_USA_NURSE ("16"), ignoring case. Any other id, a null id or a null part gives
     * 2. For example, id "16" gives 3 and id "7" gives 2.
     */
    public int getSteps()
    {
        if(mProfessionProfile != null && (UserProfile.Constants.PROFESSION_ID_PHARMACIST.equalsIgnoreCase(mProfessionProfile.getProfessionId()) || UserProfile.Constants.PROFESSION_ID_USA_NURSE.equalsIgnoreCase(mProfessionProfile.getProfessionId())))
        {
            return 3;
        }
        return 2;
    }

    /**
     * Assembles the user object field by field, and any exception from put propagates to the
     * caller. The basic part is read with no null check, so it must be set before this is called.
     */
    public JSONObject toJSON() throws Exception
    {
        JSONObject userObject = new JSONObject();
        userObject.put("type", UserProfile.Constants.USER_TYPE_APP);
        userObject.put("registeredOn", UserProfile.Constants.REGISTERED_ON_DEFAULT);
        userObject.put("siteId", UserProfile.Constants.SITE_ID_APP);
        userObject.put("userName", mBasicProfile.mEmailAddress);
        userObject.put("password", mBasicProfile.mPassword);

        JSONObject professionObject = new JSONObject();
        // Profession and education ids share this one object, which is later stored under the
        // "en_us" key inside "professions", e.g.
        // {"professions":{"en_us":{"locale":"en_us","professionId":"10","gradYear":"2010"}}}.
        JSONObject professionEnus = new JSONObject();
        if(mProfessionProfile != null) {
            professionEnus.put("locale", UserProfile.Constants.PROFESSION_LOCALE_DEFAULT);
            professionEnus.put("professionId", mProfessionProfile.getProfessionId());
            // Sub-speciality is written only inside the speciality branch, so a sub-speciality id
            // is dropped when the speciality id is null or empty.
            if(!Extensions.IsNullOrEmpty(mProfessionProfile.getSpecialityId())){
                professionEnus.put("specialtyId", mProfessionProfile.getSpecialityId());
                if(!Extensions.IsNullOrEmpty(mProfessionProfile.getSubSpecialityId()))
                {
                    professionEnus.put("subSpecialtyId", mProfessionProfile.getSubSpecialityId());
                }
            }

            if(!Extensions.IsNullOrEmpty(mProfessionProfile.getOccupationId())){
                professionEnus.put("occupationId", mProfessionProfile.getOccupationId());
            }
        }

        // Education ids go into the same profession object, not a separate block, and each is left
        // out when Extensions.IsNullOrEmpty reports it as missing.
        if (mEducationProfile != null)
        {
            if(!Extensions.IsNullOrEmpty(mEducationProfile.getSchoolId())){
                professionEnus.put("medSchoolId", mEducationProfile.getSchoolId());
            }
            if(!Extensions.IsNullOrEmpty(mEducationProfile.getGraduationYear())){
                professionEnus.put("gradYear", mEducationProfile.getGraduationYear());
            }
        }

        professionObject.put(UserProfile.Constants.PROFESSION_LOCALE_DEFAULT,professionEnus);
        userObject.put("professions", professionObject);

        // Address is a one-element array that pairs the profession part's country code with the
        // basic part's zip code, with contactType fixed at 1. It is left out entirely when either
        // part is null.
        if(mProfessionProfile != null && mBasicProfile != null) {
            JSONArray addressObject = new JSONArray();
            addressObject.put(new JSONObject().put("contactType", 1)
                    .put("countryAbbreviation", mProfessionProfile.mCountryCode)
                    .put("zipCode", mBasicProfile.mZipCode));
            userObject.put("address", addressObject);
        }

        // memberDomains is a one-entry array holding the same "en_us" locale key used under
        // professions.
        JSONArray memberDomain = new JSONArray();
        memberDomain.put(UserProfile.Constants.PROFESSION_LOCALE_DEFAULT);
        userObject.put("memberDomains", memberDomain);

        JSONObject person = new JSONObject();
        person.put("lastName", mBasicProfile.mLastName);
        person.put("firstName", mBasicProfile.mFirstName);
        // The email appears twice in the output: once as the top-level userName and once as
        // person.email.address.
        person.put("email", new JSONObject().put("address", mBasicProfile.mEmailAddress));

        userObject.put("person", person);

        JSONObject marketInfo = new JSONObject();
        marketInfo.put("marketingId", UserProfile.Constants.MARKETING_ID);
        marketInfo.put("isUpdated", true);
        userObject.put("marketInfo", marketInfo);

        return userObject;
    }

    /**
     * Sends a picked list entry to the matching part, where value is the display text and id its
     * key. In each case the display setter runs first because some of them clear related fields,
     * and setting the id afterwards keeps it. GraduationYear and BirthYear store only the value
     * and ignore id. List types without a case leave the profile unchanged.
     */
    public void updateUserProfile(Enumerations.ListType listType, String value, String id)
    {
        // Fetched before the switch. In the Profession case, setProfession replaces the education
        // part, so this local then points at the old, detached part, although that case does not
        // use it.
        UserProfession profession = getProfessionProfile();
        UserEducation education = getEducationProfile();
        getBasicProfile();
        switch (listType)
        {
            case Country:
                profession.setCountry(value);
                profession.setCountryCode(id);

                break;
            case Profession:
                profession.setProfession(value);
                profession.setProfessionId(id);
                break;

            case Speciality:
                profession.setSpeciality(value);
                profession.setSpecialityId(id);
                break;

            case Occupation:
                profession.setOccupation(value);
                profession.setOccupationId(id);
                break;

            case SubSpeciality:
                profession.setSubSpecialty(value);
                profession.setSubSpecialityId(id);
                break;

            case SchoolState:
                education.setSchoolState(value);
                education.setSchoolStateId(id);
                break;

            case SchoolCountry:
                education.setSchoolCountry(value);
                education.setSchoolCountryId(id);
                break;

            case School:
                education.setSchool(value);
                education.setSchoolId(id);
                break;

            case GraduationYear:
                education.setGraduationYear(value);
                break;

            case BirthYear:
                education.setBirthYear(value);
                break;
        }
    }

    public class Constants
    {
        /**
         * These values are written verbatim by toJSON. REGISTERED_ON_DEFAULT and
         * PROFESSION_LOCALE_DEFAULT are both "en_us".
         */
        protected static final String USER_TYPE_APP = "app";
        protected static final String REGISTERED_ON_DEFAULT = "en_us";
        protected static final String SITE_ID_APP = "APP";
        protected static final String PROFESSION_LOCALE_DEFAULT = "en_us";
        public static final String MARKETING_ID = "medpulseapp-android";

        protected static final String PROFESSION_ID_PHARMACIST = "10";
        protected static final String PROFESSION_ID_USA_NURSE = "16";

    }

    /**
     * As a non-static inner class it needs an enclosing profile, created as profile.new
     * UserProfession(), and setProfession writes to that profile's education part. Country
     * defaults to "United States" with code "us".
     */
    public class UserProfession{
        private String mProfession;
        private String mProfessionId;
        private String mCountryCode = "us";
        private String mSpeciality;
        private String mSpecialityId;
        private String mSubSpecialty;
        private String mSubSpecialityId;
        private String mOccupation;
        private String mOccupationId;
        private String mCountry = "United States";
        private String mState;

        public String getSubSpecialityId() {
            return mSubSpecialityId;
        }

        public void setSubSpecialityId(String mSubSpecialityId) {
            this.mSubSpecialityId = mSubSpecialityId;
        }

        public String getCountry() {
            return mCountry;
        }

        /**
         * Clears the profession name and id, but leaves the country code alone, which is why
         * updateUserProfile sets the code right after.
         */
        public void setCountry(String mCountry) {
            this.mCountry = mCountry;
            setProfession(null);
            setProfessionId(null);
        }

        public String getState() {
            return mState;
        }

        public void setState(String mState) {
            this.mState = mState;
        }

        public String getCountryCode() {
            return mCountryCode;
        }

        public void setCountryCode(String mCountryCode) {
            this.mCountryCode = mCountryCode;
        }

        public String getSpeciality() {
            return mSpeciality;
        }

        /**
         * Clears the sub-speciality name and id, but not the speciality id, which the caller sets
         * next.
         */
        public void setSpeciality(String mSpeciality) {
            this.mSpeciality = mSpeciality;
            setSubSpecialty(null);
            setSubSpecialityId(null);
        }

        public String getSpecialityId() {
            return mSpecialityId;
        }

        public void setSpecialityId(String mSpecialityId) {
            this.mSpecialityId = mSpecialityId;
        }

        public String getProfession() {
            return mProfession;
        }

        /**
         * Clears occupation and speciality, and setSpeciality(null) in turn clears the
         * sub-speciality. It then drops every education choice by installing a fresh UserEducation
         * on the enclosing profile. The profession id is left unchanged.
         */
        public void setProfession(String mProfession) {
            this.mProfession = mProfession;
            setOccupation(null);
            setOccupationId(null);
            setSpeciality(null);
            setSpecialityId(null);

            mEducationProfile = new UserEducation();
        }

        public String getProfessionId() {
            return mProfessionId;
        }

        public void setProfessionId(String mProfessionId) {
            this.mProfessionId = mProfessionId;
        }

        public String getOccupation() {
            return mOccupation;
        }

        public void setOccupation(String mOccupation) {
            this.mOccupation = mOccupation;
        }

        public String getOccupationId() {
            return mOccupationId;
        }

        public void setOccupationId(String mOccupationId) {
            this.mOccupationId = mOccupationId;
        }

        public String getSubSpecialty() {
            return mSubSpecialty;
        }

        public void setSubSpecialty(String mSubSpecialty) {
            this.mSubSpecialty = mSubSpecialty;
        }
    }

    /**
     * toJSON reads these fields directly rather than through the getters, and it never reads
     * mUserId.
     */
    public class BasicInfo{
        private String mFirstName;
        private String mLastName;
        private String mEmailAddress;
        private String mZipCode;
        private String mUserId;
        private String mPassword;

        public String getPassword() {
            return mPassword;
        }

        public void setPassword(String mPassword) {
            this.mPassword = mPassword;
        }

        public String getEmailAddress() {
            return mEmailAddress;
        }

        public void setEmailAddress(String mEmailAddress) {
            this.mEmailAddress = mEmailAddress;
        }

        public String getZipCode() {
            return mZipCode;
        }

        public void setZipCode(String mZipCode) {
            this.mZipCode = mZipCode;
        }

        public String getUserId() {
            return mUserId;
        }

        public void setUserId(String mUserId) {
            this.mUserId = mUserId;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public void setFirstName(String mFirstName) {
            this.mFirstName = mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public void setLastName(String mLastName) {
            this.mLastName = mLastName;
        }
    }

    /**
     * Choices form chains: setting the school state clears the school country and its id, which in
     * turn clears the school and its id, and setting the birth year clears the graduation year.
     */
    public class UserEducation{
        private String mSchool;
        private String mSchoolId;
        private String mGraduationYear;
        private String mSchoolCountry;
        private String mSchoolCountryId;
        private String mSchoolState;
        private String mSchoolStateId;
        private String mBirthYear;

        public String getSchoolState() {
            return mSchoolState;
        }

        /**
         * Clears the school country, and through it the school, but keeps the state id, which
         * updateUserProfile sets afterwards.
         */
        public void setSchoolState(String mSchoolState) {
            this.mSchoolState = mSchoolState;
            setSchoolCountry(null);
            setSchoolCountryId(null);
        }

        public String getSchoolStateId() {
            return mSchoolStateId;
        }

        public void setSchoolStateId(String mSchoolStateId) {
            this.mSchoolStateId = mSchoolStateId;
        }

        public String getSchoolCountry() {
            return mSchoolCountry;
        }

        public void setSchoolCountry(String mSchoolCountry) {
            this.mSchoolCountry = mSchoolCountry;
            setSchool(null);
            setSchoolId(null);
        }

        public String getSchoolCountryId() {
            return mSchoolCountryId;
        }

        public void setSchoolCountryId(String mSchoolCountryId) {
            this.mSchoolCountryId = mSchoolCountryId;
        }

        public String getSchool() {
            return mSchool;
        }

        public void setSchool(String mSchool) {
            this.mSchool = mSchool;
        }

        public String getSchoolId() {
            return mSchoolId;
        }

        public void setSchoolId(String mSchoolId) {
            this.mSchoolId = mSchoolId;
        }

        public String getBirthYear() {
            return mBirthYear;
        }

        /**
         * Setting a birth year drops the graduation year, so pick the birth year first; picking it
         * after the graduation year would lose that year, e.g. graduation "2010" then birth "1985"
         * leaves the graduation year null.
         */
        public void setBirthYear(String mBirthYear) {
            this.mBirthYear = mBirthYear;
            setGraduationYear(null);
        }

        public String getGraduationYear() {
            return mGraduationYear;
        }

        public void setGraduationYear(String mGraduationYear) {
            this.mGraduationYear = mGraduationYear;
        }


    }

}
