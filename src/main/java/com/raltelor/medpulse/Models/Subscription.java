package com.raltelor.medpulse.Models;

import com.raltelor.medpulse.Utils.Enumerations;

/**
 * A topic tile of the user: the mutable copy of a Configuration.Speciality (or the saved-articles
 * tile). A blank instance is the "add" tile, so every field may stay unset.
 */
public class Subscription {

    /**
     * Sort key, higher first: Integer.MAX_VALUE for today, one less for the user's home page.
     */
    public int Order;

    public long UniqueId;

    /**
     * Thumbnail of the saved-articles tile.
     */
    public String ThumbnailUrl;

    private String mKey;
    private String mSubscriptionId;
    private String mTitle;
    private Enumerations.SubscriptionType mType;
    private int[] mHomePageIds;
    private boolean mIsDefault;
    private boolean mIsRequired;
    private boolean mIsSubscribed;
    private boolean mIsSelected;

    public Subscription() {
    }

    /**
     * "type_id", as Speciality.getKey builds it.
     */
    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getSubscriptionId() {
        return mSubscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        mSubscriptionId = subscriptionId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Null for the blank tile.
     */
    public Enumerations.SubscriptionType getType() {
        return mType;
    }

    public void setType(Enumerations.SubscriptionType type) {
        mType = type;
    }

    public void setHomePageIds(int[] homePageIds) {
        mHomePageIds = homePageIds;
    }

    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }

    public void setIsRequired(boolean isRequired) {
        mIsRequired = isRequired;
    }

    public boolean isIsSubscribed() {
        return mIsSubscribed;
    }

    public void setIsSubscribed(boolean isSubscribed) {
        mIsSubscribed = isSubscribed;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
