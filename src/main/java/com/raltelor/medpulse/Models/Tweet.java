/*
 * Holds the data for one tweet as private fields, each with a getter and setter, covering author,
 * retweet, timestamp, text, link and favorite details. Most string fields start empty rather than
 * null, the link map starts empty, and the id and display text start null. Unless a setter stores
 * null, readers must null-check only those two. No method checks or transforms its input.
 */
package com.raltelor.medpulse.Models;

import android.text.Spanned;

import java.util.HashMap;

/**
 * Model class for Tweet
 */

public class Tweet {

    /**
     * Has no default, so getId returns null until setId runs.
     */
    private String mId;
    /**
     * These string fields default to the empty string, so their getters return a non-null value
     * until a setter is given null.
     */
    private String mTweetTitle = "";
    private String mTweetDomainName = "";
    private String mTweetAuthorAvatarUrl = "";
    private String mTweetAuthorName = "";
    private String mTweetAuthUserName = "";
    private String mTweetTimeStamp = "";
    private String mTweetText = "";
    private String mTweetEntity = "";
    private String mRetweetName = "";
    private String mRetweetScreenName = "";
    /**
     * Starts as an empty map; getLinks hands out this same instance, so additions made through the
     * getter change this tweet, and setLinks replaces it outright.
     */
    private HashMap<String,String> mLinks = new HashMap<>();
    private String mTweetUtrl = "";
    /**
     * Stays null until setDisplayTweetText runs; it is stored apart from mTweetText and never
     * derived from it here.
     */
    private Spanned mDisplayTweetText;
    private String mTweetLeadArticleUrl = "";
    /**
     * Defaults to false until setIsFavorited is called.
     */
    private boolean mIsFavorited = false;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public boolean getIsFavorited(){
        return mIsFavorited;
    }
    public void setIsFavorited(boolean mIsFavorited){
        this.mIsFavorited = mIsFavorited;
    }

    public String getTweetAuthorAvatarUrl() {
        return mTweetAuthorAvatarUrl;
    }

    public void setTweetAuthorAvatarUrl(String mTweetAuthorAvatarUrl) {
        this.mTweetAuthorAvatarUrl = mTweetAuthorAvatarUrl;
    }

    public String getTweetAuthorName() {
        return mTweetAuthorName;
    }

    public void setTweetAuthorName(String mTweetAuthorName) {
        this.mTweetAuthorName = mTweetAuthorName;
    }

    public String getTweetAuthUserName() {
        return mTweetAuthUserName;
    }

    public void setTweetAuthUserName(String mTweetAuthUserName) {
        this.mTweetAuthUserName = mTweetAuthUserName;
    }

    public String getTweetTimeStamp() {
        return mTweetTimeStamp;
    }

    public void setTweetTimeStamp(String mTweetTimeStamp) {
        this.mTweetTimeStamp = mTweetTimeStamp;
    }

    public String getTweetText() {
        return mTweetText;
    }

    public void setTweetText(String mTweetText) {
        this.mTweetText = mTweetText;
    }

    public String getTweetEntity() {
        return mTweetEntity;
    }

    public void setTweetEntity(String mTweetEntity) {
        this.mTweetEntity = mTweetEntity;
    }

    public String getTweetTitle() {
        return mTweetTitle;
    }

    public void setTweetTitle(String mTweetTitle) {
        this.mTweetTitle = mTweetTitle;
    }

    public String getTweetDomainName() {
        return mTweetDomainName;
    }

    public void setTweetDomainName(String mTweetDomainName) {
        this.mTweetDomainName = mTweetDomainName;
    }

    /**
     * Reads mTweetLeadArticleUrl; its matching writer is setTweetLeadArticleUrl.
     */
    public String getmTweetLeadArticleUrl() {
        return mTweetLeadArticleUrl;
    }

    public void setTweetLeadArticleUrl(String mTweetLeadArticleUrl) {
        this.mTweetLeadArticleUrl = mTweetLeadArticleUrl;
    }

    public String getRetweetName() {
        return mRetweetName;
    }

    public void setRetweetName(String mRetweetName) {
        this.mRetweetName = mRetweetName;
    }

    public String getRetweetScreenName() {
        return mRetweetScreenName;
    }

    public void setRetweetScreenName(String mRetweetScreenName) {
        this.mRetweetScreenName = mRetweetScreenName;
    }

    public HashMap<String, String> getLinks() {
        return mLinks;
    }

    /**
     * May store null, after which getLinks returns null instead of the empty default.
     */
    public void setLinks(HashMap<String, String> mLinks) {
        this.mLinks = mLinks;
    }

    public Spanned getDisplayTweetText() {
        return mDisplayTweetText;
    }

    public void setDisplayTweetText(Spanned mDisplayTweetText) {
        this.mDisplayTweetText = mDisplayTweetText;
    }

    public String getTweetUtrl() {
        return mTweetUtrl;
    }

    public void setTweetUtrl(String mTweetUtrl) {
        this.mTweetUtrl = mTweetUtrl;
    }
}
