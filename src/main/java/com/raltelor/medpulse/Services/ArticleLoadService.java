/*
 * Background service that takes a list of article ids from its start intent and asks the feed
 * provider to fetch each one. IntentService runs onHandleIntent on a worker thread, one intent at
 * a time.
 */
package com.raltelor.medpulse.Services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.ProviderFactory;

import java.util.ArrayList;

public class ArticleLoadService extends IntentService {

    static String TAG = "ArticleLoadService";

    public ArticleLoadService() {
        super("ArticleLoadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "Calling Message Service");
        // A missing extra or an empty list does nothing.
        ArrayList<String> articleIds = intent.getStringArrayListExtra("com.raltelor.medpulse.ArticleIDs");
        if (articleIds != null && articleIds.size() > 0) {
            IFeedProvider feedProvider = ProviderFactory.get().getFeedProvider();
            for (String articleId : articleIds) {
                // No callback is passed, so nothing is reported back to this service.
                feedProvider.getArticle(articleId, true, null);
            }
        }
    }
}
