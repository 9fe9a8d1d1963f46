/*
 * Gson-mapped configuration holding app version data keyed by string, the specialty catalogue,
 * push preferences and resource document updates. SerializedName sets the JSON keys where they
 * differ from field names. Speciality converts its raw type string to a SubscriptionType and keeps
 * default or required specialities reading as selected.
 */
package com.raltelor.medpulse.Models;

import com.google.gson.annotations.SerializedName;
import com.raltelor.medpulse.Utils.Enumerations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Configuration implements Serializable {


    @SerializedName("appVersion")
    public Map<String, AppUpdates> appVersion;
    @SerializedName("specialties")
    public List<Speciality> specialities = new ArrayList<Speciality>();

    @SerializedName("pushPreferences")
    public List<PushPreference> pushPreferences = new ArrayList<>();

    @SerializedName("resourceUpdates")
    public ResourceUpdates resourceUpdates;


    /**
     * Non-static inner class, so creating one in Java code needs an enclosing Configuration
     * instance.
     */
    public class AppUpdates implements Serializable{
        @SerializedName("en_us")
        public AppMessage appMessage;
        public int minAppVersion;
    }

    public class Speciality implements Serializable {

        @SerializedName("hpids")
        public int[] hpids;

        public String id;

        public boolean required;

        /**
         * "default" is a Java keyword, so this JSON key maps to isdefault.
         */
        @SerializedName("default")
        public boolean isdefault;

        public String title;

        public String type;

        public int Order = -1;

        private boolean mIsSelected;

        private Enumerations.SubscriptionType mType;

        private String mKey;

        /**
         * Joins the raw type string and the id with "_". For example, type "blog" with id "42"
         * gives "blog_42", and a null type gives "null_42".
         */
        public String getKey() {
            return type + "_" + id;
        }

        /**
         * Matches the type string case-sensitively, and unknown strings fall back to FEED. A null
         * type throws NullPointerException, because a switch on a String dereferences it.
         */
        public Enumerations.SubscriptionType getType() {
            switch (type) {
                case "blog":
                    return Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG;
                case "columnist":
                    return Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST;
                case "feed":
                    return Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED;
                case "twitter":
                    return Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_TWITTER;
                default:
                    return Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED;
            }
        }

        /**
         * Default or required specialities always report selected; only optional ones report the
         * stored flag, which starts false.
         */
        public boolean getIsSelected() {
            if (this.isdefault || this.required) {
                return true;
            } else {
                return mIsSelected;
            }
        }

        /**
         * Ignored for default or required specialities, so mIsSelected changes only for optional
         * ones and the others can never be deselected.
         */
        public void setIsSelected(boolean isSelected) {
            if (!this.isdefault && !this.required) {
                mIsSelected = isSelected;
            }
        }

    }


    public class AppMessage implements Serializable{
        public String message;
        public String title;
    }

    public class PushPreference implements Serializable {
        public String title;
        public String id;
        @SerializedName("hpids")
        public List<Integer> hpids;
        public boolean isSelected;
    }

    public class ResourceUpdates implements Serializable {
        public Update about;
        public Update faq;
        public Update termsOfUse;
        public Update privacyPolicy;
    }

    public class Update implements Serializable {
        public int version;
        public String url;
        public boolean hideHeader;
    }
}
