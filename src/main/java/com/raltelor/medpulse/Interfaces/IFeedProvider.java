/*
 * Declares the feed operations used by the app. Every method except getSavedArticles returns
 * nothing and reports through an ICallbackEvent. getSavedArticles is the only synchronous member
 * and returns its list directly. Five methods take a useCache flag. All callbacks carry
 * MedpulseException as their error type, except loadBlogImages, which reports a plain String.
 */
package com.raltelor.medpulse.Interfaces;

import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Feed provider interface - defines operations to be performed to get / save / remove articles from feed
 */
public interface IFeedProvider {
    void getTodayFeed(boolean useCache, ICallbackEvent<Feed, MedpulseException> callback);
    void getFeedForSpecialities(List<String> specialities, boolean useCache, ICallbackEvent<Map<String, List<Feed>>, MedpulseException> callback);
    List<Feed> getSavedArticles();
    void getArticle(String articleId, boolean useCache, ICallbackEvent<Article, MedpulseException> callback);
    void saveArticle(Feed feed, ICallbackEvent<Boolean, MedpulseException> callback);
    void removeArticle(Feed feed, ICallbackEvent<Boolean, MedpulseException> callback);
    void getBlogImages(String blogName, ICallbackEvent<String, MedpulseException> callback);
    /**
     * This is the batch form of getBlogImages: it takes a list of names, answers with a HashMap
     * and reports errors as strings.
     */
    void loadBlogImages(List<String> blogs, ICallbackEvent<HashMap<String, String>, String> callback);
    void getTwitterImages(String twitterId, ICallbackEvent<String, MedpulseException> callback);
    void getThumbnailForSpeciality(String speciality, boolean useCache, ICallbackEvent<String, MedpulseException> callback);
    /**
     * blogId is a single String here, while loadBlogImages takes a List of names.
     */
    void getFeedForBlogs(String blogId, boolean useCache, final ICallbackEvent<Map<String, List<Feed>>, MedpulseException> callback);
}
