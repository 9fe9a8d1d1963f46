/*
 * Replaces Volley's network stack with answers built in process from MockSubscriptionProvider.
 * executeRequest checks whether the URL starts with the configured feed URL, reads its specialties
 * query parameter, and builds the body through getFeedResponse, which calls toJson for each feed.
 * jsonResponse wraps that body with JSON headers. A JSONException while building gives an empty
 * 500, and any other URL gives an empty 404.
 */
package com.raltelor.medpulse.MockProviders;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Utils.Constants;
import com.beltenex.logging.Trace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP stack that answers in process, without a network, from the mock providers' data: the
 * speciality feed request ("&specialties=a,b") is answered with the feeds of
 * MockSubscriptionProvider in the feed service's JSON form. Every other request gets 404.
 */
public class MockHttpStack extends BaseHttpStack {

    private static final String TAG = MockHttpStack.class.getSimpleName();

    /**
     * Created once with the stack and queried on every feed request.
     */
    private final MockSubscriptionProvider mSubscriptionProvider = new MockSubscriptionProvider();

    public MockHttpStack() {
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        String url = request.getUrl();
        String feedUrl = Constants.Config.getFeedUrl();
        Trace.d(TAG, "Mock request " + url);
        try {
            // A prefix match means any path or query after the feed URL comes here; a null URL or
            // a null configured URL falls through to the 404.
            if (url != null && feedUrl != null && url.startsWith(feedUrl)) {
                // A missing parameter gives null, which getFeedResponse answers with {} in a 200
                // response.
                String specialities = Uri.parse(url).getQueryParameter("specialties");
                return jsonResponse(getFeedResponse(specialities));
            }
        } catch (JSONException ex) {
            Trace.e(TAG, "Error building mock response " + ex.getMessage());
            // The body is empty and no headers are sent.
            return new HttpResponse(500, new ArrayList<Header>(), new byte[0]);
        }
        return new HttpResponse(404, new ArrayList<Header>(), new byte[0]);
    }

    /**
     * {"<speciality>": {"items": [feed, ...]}} for each requested speciality the mock provider has
     * feeds for.
     */
    private JSONObject getFeedResponse(String specialities) throws JSONException {
        JSONObject response = new JSONObject();
        // A null or empty list yields an empty object rather than an error.
        if (TextUtils.isEmpty(specialities)) {
            return response;
        }
        // The list is split on commas without trimming, so "a, b" looks up " b"; a repeated name
        // writes the same key again, replacing the earlier entry.
        for (String speciality : specialities.split(",")) {
            List<Feed> feeds = mSubscriptionProvider.getFeedsForSpeciality(speciality);
            // A speciality with no feeds is left out rather than given an empty items array.
            if (feeds == null || feeds.isEmpty()) {
                continue;
            }
            JSONArray items = new JSONArray();
            for (Feed feed : feeds) {
                items.put(toJson(feed));
            }
            response.put(speciality, new JSONObject().put("items", items));
        }
        return response;
    }

    /**
     * The keys Feed(JSONObject) reads; unset values are left out.
     */
    private JSONObject toJson(Feed feed) throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips null values, so unset strings are absent and Feed(JSONObject) reads them
        // back as ""; ints and booleans use put and are always written.
        json.putOpt("articleId", feed.getArticleId());
        json.put("articleType", feed.getArticleType());
        json.putOpt("title", feed.getTitle());
        json.putOpt("details", feed.getDetails());
        json.putOpt("thumbUrl", feed.getThumbUrl());
        json.putOpt("date", feed.getDate());
        json.putOpt("publication", feed.getPublication());
        json.putOpt("uri", feed.getUri());
        json.put("isBlog", feed.getIsBlog());
        // isSlideShow() is also true for type 4, so the written flag can be true even when the
        // source item set none.
        json.put("isSlideShow", feed.isSlideShow());
        json.put("isBrand", feed.isBrand());
        json.put("isPromo", feed.isPromo());
        json.put("isEditorial", feed.isIsEditorial());
        // This key is always written, so the true default in Feed(JSONObject) never applies to
        // mock items.
        json.put("showsShareable", feed.ismShowsShareable());
        json.putOpt("confTag", feed.getConfTag());
        json.putOpt("jobCode", feed.getJobCode());
        json.putOpt("activityId", feed.getActivityId());
        json.putOpt("parId", feed.getParId());
        json.putOpt("tcid", feed.getTCID());
        json.putOpt("orientationLock", feed.getOrientationLock());
        json.putOpt("dom", feed.getDom());
        return json;
    }

    private HttpResponse jsonResponse(JSONObject body) {
        // Content-Length counts the encoded bytes, not the characters; "é" is one character but 2
        // bytes in UTF-8.
        byte[] content = body.toString().getBytes(Charset.forName("UTF-8"));
        List<Header> headers = new ArrayList<>();
        headers.add(new Header("Content-Type", "application/json; charset=utf-8"));
        headers.add(new Header("Content-Length", String.valueOf(content.length)));
        return new HttpResponse(200, headers, content);
    }
}
