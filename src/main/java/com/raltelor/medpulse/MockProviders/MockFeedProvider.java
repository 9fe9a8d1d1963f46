/*
 * Stands in for the feed provider by swapping the app-wide request plumbing instead of answering
 * calls itself. The constructor builds a MockHttpStack, wraps it in a MockRequestQueue bound to
 * the application context, starts that queue and installs it on the RequestHelper singleton. As a
 * result, requests that other code later sends through RequestHelper reach the mock stack. Every
 * IFeedProvider method here has an empty body, so none of them invokes its callback, and
 * getSavedArticles returns null.
 */
package com.raltelor.medpulse.MockProviders;

import com.android.volley.RequestQueue;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Utils.RequestHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockFeedProvider implements IFeedProvider {

    /**
     * Held as fields so the stack and queue live as long as the provider; the queue's network
     * talks only to this stack.
     */
    MockHttpStack mockStack;
    RequestQueue mockQueue;
    public MockFeedProvider(){
        mockStack = new MockHttpStack();
        mockQueue = new MockRequestQueue(RaltelorApplication.get(), mockStack);
        // Volley dispatches nothing until start() launches its dispatcher threads, so the queue is
        // started before it is handed to RequestHelper.
        mockQueue.start();
        RequestHelper.getInstance().setRequestQueue(mockQueue);
    }
    @Override
    public void getFeedForSpecialities(List<String> specialityId, boolean useCache, ICallbackEvent<Map<String, List<Feed>>, MedpulseException> callbackEvent) {

    }

    @Override
    public void getFeedForBlogs(String blogId, boolean useCache, ICallbackEvent<Map<String, List<Feed>>, MedpulseException> callbackEvent) {

    }

    @Override
    public void getThumbnailForSpeciality(final String specialityId, boolean useCache, final ICallbackEvent<String, MedpulseException> callbackEvent) {

    }

    @Override
    public void getTodayFeed(boolean useCache, ICallbackEvent<Feed, MedpulseException> callbackEvent) {

    }

    @Override
    public void getArticle(String articleId, boolean useCache, ICallbackEvent<Article, MedpulseException> callbackEvent) {

    }

    @Override
    public void getBlogImages(String url, ICallbackEvent<String, MedpulseException> callbackEvent) {

    }

    @Override
    public void getTwitterImages(String url, ICallbackEvent<String, MedpulseException> callbackEvent) {

    }

    @Override
    public void loadBlogImages(List<String> thumbUrls, ICallbackEvent<HashMap<String, String>, String> callbackEvent) {

    }

    @Override
    public void saveArticle(Feed article, ICallbackEvent<Boolean, MedpulseException> callbackEvent) {

    }

    @Override
    public void removeArticle(Feed article, ICallbackEvent<Boolean, MedpulseException> callbackEvent) {

    }

    @Override
    public List<Feed> getSavedArticles() {
        return null;
    }
}
