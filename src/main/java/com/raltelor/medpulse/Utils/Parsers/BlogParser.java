/*
 * Turns a JSON array of blog entries into Feed objects for the feed list. Each element that is a
 * JSON object becomes one Feed carrying its title, details, an image URL built from the thumb
 * value, a date string built from epoch milliseconds, and its URI. Each Feed also gets a link and
 * a publication name taken from that link's domain. The returned list is never null, and it is
 * empty for a null or empty array.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogParser {
    static String TAG = "BlogParser";

    /**
     * Elements that are not JSON objects make optJSONObject return null and are dropped, so the
     * output can be shorter than the input.
     */
    public static List<Feed> parseBlogResponse(JSONArray blogs) {
        List<Feed> feeds = new ArrayList<>();
        if (blogs != null) {
            for (int i = 0; i < blogs.length(); i++) {
                JSONObject blog = blogs.optJSONObject(i);
                if (blog != null) {
                    Feed feed = new Feed();
                    String title = blog.optString("y:title");
                    String thumb = blog.optString("thumb");
                    String details = blog.optString("de");
                    String uri = blog.optString("url");
                    // optLong yields 0 when "date" is missing or not numeric, so such an entry is
                    // dated at the epoch start: "01/01/1970" in UTC, or the previous day in zones
                    // west of it.
                    long date = blog.optLong("date");
                    // Only a non-empty thumb is inserted into the image service format string; an
                    // empty thumb stays empty.
                    if (!Extensions.IsNullOrEmpty(thumb)) {
                        thumb = String.format(Constants.ImageServiceUrl, thumb);
                    }
                    Calendar calender = Calendar.getInstance();
                    calender.setTimeInMillis(date);
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                    feed.setDate(formatter.format(calender.getTime()));
                    feed.setTitle(title);
                    feed.setThumbUrl(thumb);
                    feed.setDetails(details);
                    feed.setUri(uri);
                    feed.setIsBlog(true);
                    // The article id reuses the entry URL, so two entries with the same URL share
                    // an id.
                    feed.setArticleId(uri);

                    // The link is origLink, or "link" when that is absent; it also gives the
                    // publication name.
                    String linkUrl = blog.optString("feedburner:origLink");
                    if (Extensions.IsNullOrEmpty(linkUrl)) {
                        linkUrl = blog.optString("link");
                    }
                    feed.setLinkUrl(linkUrl);

                    if (!Extensions.IsNullOrEmpty(linkUrl)) {
                        String publication = "";
                        // A failure while extracting the domain leaves the publication empty
                        // rather than aborting the whole list.
                        try {
                            publication = Utilities.getDomainName(linkUrl);
                        } catch (Exception e) {

                        }
                        feed.setPublication(publication);
                    }

                    feeds.add(feed);
                }
            }
        }
        return feeds;
    }
}
