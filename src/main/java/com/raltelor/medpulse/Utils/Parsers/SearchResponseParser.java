/*
 * Converts a search service's JSON reply into a Search model. When data.response.numFound is
 * positive, each doc becomes a Feed; otherwise spelling suggestions from data.spellcheck fill
 * Suggestions and Hints. Any exception is logged, and the Search built so far is returned.
 */
package com.raltelor.medpulse.Utils.Parsers;

import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.Search;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;
import com.beltenex.logging.Trace;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResponseParser {

	static String TAG = "SearchResponseParser";

	/**
	 * A missing "data" object throws at once, so the returned Search keeps its constructor
	 * defaults.
	 */
	public Search parseSearchResponse(JSONObject response) {
		Search search = null;
		try {
			search = new Search();
			
			JSONObject data = response.getJSONObject("data");
			JSONObject searchResponse = data.optJSONObject("response");
			if(searchResponse != null) {
				search.TotalItems = searchResponse.optInt("numFound");
				// Feeds is assigned only when there are hits, and Suggestions and Hints only when
				// there are none.
				if(search.TotalItems > 0) {
					search.StartItem = searchResponse.optInt("start");
					JSONArray docs = searchResponse.optJSONArray("docs");
					search.Feeds = new ArrayList<Feed>();
					if(docs != null && docs.length() > 0) {
						for(int count=0; count < docs.length(); count++) {
							JSONObject jFeed = docs.optJSONObject(count);
							if(jFeed != null) {
								Feed feed = new Feed();
								feed.setTitle(jFeed.optString("title", ""));
								feed.setDetails(jFeed.optString("description", ""));
								feed.setPublication(jFeed.optString("pubDisplay", ""));
								feed.setDate(jFeed.optString("publicationDate", ""));
								String CT = jFeed.optString("origContentType", "");
								feed.setCT(CT);
								feed.setUri(jFeed.optString("clientUrl", ""));
								feed.setShowsShareable(true);
								if("blog".equalsIgnoreCase(CT)) {
									feed.setIsBlog(true);
								}
								String contentGroup = jFeed.optString("contentGroup", "");
								if("slideshow".equalsIgnoreCase(contentGroup)) {
									// Type 4 marks slideshows; other content groups keep the
									// Feed's own value.
									feed.setArticleType(4);
								}
								JSONArray images = jFeed.optJSONArray("multimedia");
								if(images != null && images.length() > 0) {
									// Only the first multimedia entry is used. A non-string entry
									// throws ClassCastException, which ends the parse with the
									// feeds added so far.
									String imgUrl = (String) images.get(0);
									if(!Extensions.IsNullOrEmpty(imgUrl)) {
										// A ".com" after the first character marks an absolute
										// URL. Otherwise the value is taken as a server path, so
										// "/img/a.jpg" becomes Constants.SERVER + "/img/a.jpg".
										int hasExt = imgUrl.indexOf(".com");
										if(hasExt > 0) {
											feed.setThumbUrl(imgUrl);
										}
										else {
											feed.setThumbUrl(Constants.SERVER + imgUrl);
										}											
									}
								}
								search.Feeds.add(feed);
							}							
						}
					}
				}
				else {
					search.Suggestions = new ArrayList<String>();
					search.Hints = new ArrayList<String>();
					JSONObject spellcheck = data.optJSONObject("spellcheck");
					if(spellcheck != null) {
						JSONArray suggestions = spellcheck.optJSONArray("suggestions");
						if(suggestions != null && suggestions.length() > 0) {
							for(int count=0; count < suggestions.length(); count++) {
								JSONObject item = suggestions.optJSONObject(count);
								if(item != null && item.has("suggestion")) {
									JSONObject suggestion = item.getJSONObject("suggestion");
									String suggQ = suggestion.optString("query");
									int hits = suggestion.optInt("hits");	
									if(!Extensions.IsNullOrEmpty(suggQ)) {
										// Example: query "asthma" with 12 hits shows as "asthma
										// (12)", while Hints keeps just "asthma" at the same
										// index.
										search.Suggestions.add(String.format("%s (%d)", suggQ, hits));
										search.Hints.add(suggQ);	
									}
								}								
							}
						}
					}
				}
			}						
		} catch(Exception ex){
			Trace.e(TAG, "Error parsing search response." + ex.getMessage());
		}
		return search;
	}


}
