/*
 * Builds Tweet models from a JSON array of tweets. Each entry gets its title, domain, URL and
 * thumbnail. Text and author come from the retweeted status when one is present, with the
 * retweeter recorded separately; otherwise they come from the tweet itself. Shortened URLs are
 * swapped for their display form, then profile links for @handles and an HTML-rendered display
 * text are added before the tweet joins the returned list.
 */
package com.raltelor.medpulse.Utils.Parsers;

import android.text.Html;
import android.text.Spanned;

import com.raltelor.medpulse.Models.Tweet;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterParser {

    /**
     * A JSONException, such as a missing "user" or "entities" object, is printed and stops the
     * loop, so the method returns the tweets parsed before it. Other exceptions propagate.
     */
    public static List<Tweet> parseTwitterResult(String response) throws Exception{
    	List<Tweet> tweetList = new ArrayList<Tweet>();
		try {
			JSONArray responseArray = new JSONArray(response);
			for(int i=0;i<responseArray.length();i++){
				JSONObject jsonObject = responseArray.getJSONObject(i);
				Tweet tweet = new Tweet();
				tweet.setTweetTitle(jsonObject.optString("article_title"));
				tweet.setTweetDomainName(jsonObject.optString("domainName"));
				tweet.setTweetLeadArticleUrl(jsonObject.optString("resolvedUrl"));
				String thumb = jsonObject.optString("thumbnailUrl");
				// This is the default thumbnail; a retweet with media replaces it with the first
				// media item's URL.
				tweet.setTweetUtrl(Constants.THUMBNAIL_LOCATION+thumb);			
				tweet.setTweetTimeStamp(jsonObject.optString("created_at"));
				tweet.setId(jsonObject.optString("id"));
				JSONObject retweetedTweet = jsonObject.optJSONObject("retweeted_status");
				if(retweetedTweet != null){
					String tweetText = retweetedTweet.optString("text");
					tweet.setTweetText(tweetText);
					JSONObject retweetedUser = retweetedTweet.getJSONObject("user");
					tweet.setTweetAuthorName(retweetedUser.optString("name"));
					tweet.setTweetAuthUserName(retweetedUser.optString("screen_name"));
					tweet.setTweetAuthorAvatarUrl(retweetedUser.optString("profile_image_url"));
					//check for url entities and media entities to set
					JSONObject entities = retweetedTweet.getJSONObject("entities");
					if(entities!=null){
						JSONArray media= entities.optJSONArray("media");
						if(media != null){
							JSONObject mediaObj = media.optJSONObject(0);
							if(mediaObj != null){
								tweet.setTweetUtrl(mediaObj.optString("media_url"));
							}
						}
						JSONArray urls = entities.optJSONArray("urls");
						if(urls != null && tweetText != null){
							for(int urlsCnt=0;urlsCnt<urls.length();urlsCnt++){
								JSONObject urlObj = urls.optJSONObject(urlsCnt);
								if(urlObj != null){
									String displayUrl = urlObj.optString("display_url");
									String url = urlObj.optString("url");
									// links maps each display URL to its full URL, and each short
									// URL in the text is replaced by its display form.
									tweet.getLinks().put(displayUrl, url);
									tweetText = tweetText.replace(url, displayUrl);
									tweet.setTweetText(tweetText);
								}
							}
						}

					}
					// In a retweet, the outer user is the retweeter; getString throws if
					// screen_name is missing.
					JSONObject user = jsonObject.getJSONObject("user");
					tweet.setRetweetName(user.optString("name"));
					tweet.setRetweetScreenName(user.getString("screen_name"));
				}
				else{
					String tweetText = jsonObject.optString("text");
					tweet.setTweetText(tweetText);
					JSONObject user = jsonObject.getJSONObject("user");
					tweet.setTweetAuthorName(user.optString("name"));
					tweet.setTweetAuthUserName(user.optString("screen_name"));
					tweet.setTweetAuthorAvatarUrl(user.optString("profile_image_url"));
					JSONObject entities = jsonObject.getJSONObject("entities");
					JSONArray urls = entities.optJSONArray("urls");
					if(urls != null && tweetText != null){
						for(int urlsCnt=0;urlsCnt<urls.length();urlsCnt++){
							JSONObject urlObj = urls.optJSONObject(urlsCnt);
							if(urlObj != null){
								String displayUrl = urlObj.optString("display_url");
								String url = urlObj.optString("url");
								tweet.getLinks().put(displayUrl, url);
								tweetText = tweetText.replace(url, displayUrl);
								tweet.setTweetText(tweetText);
							}
						}
					}

				}

				// Handle links are added after URL replacement, so handles are scanned in the
				// final text.
				setLinksForTwitterHandles(tweet.getTweetText(), tweet);
				tweet.setDisplayTweetText(getTextWithLinksForTweet(tweet.getTweetText(), tweet));

				tweetList.add(tweet);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tweetList;
    }

	/**
	 * Each "@" starts a handle ending at the next space. Surrounding parentheses are stripped,
	 * and each handle maps to its mobile profile URL in links.
	 */
	private static void setLinksForTwitterHandles(String tweetText, Tweet tweet){

		int tag = tweetText.indexOf("@");
		while(tag >= 0){
			String item = null;
			if(tweetText.indexOf(" ", tag) == -1){
				item = tweetText.substring(tag);
			}else {
				item = tweetText.substring(tag, tweetText.indexOf(" ", tag));
			}
			if(!Extensions.IsNullOrEmpty(item)) {
				// Example: "(@abc)" becomes "@abc" and maps to the profile URL ending in "abc". A
				// lone "@" is skipped by the length check.
				if(item.startsWith("(")){
					item = item.substring(1);
				}
				if(item.endsWith(")")){
					item = item.substring(0, item.length()-1);
				}
				if(item.length()>1) {
					String strUrl = "https://mobile.twitter.com/" + item.substring(1);
					tweet.getLinks().put(item, strUrl);
				}
			}
			// Searching from tag+1 moves past the current "@", so the loop ends when no more
			// remain.
			tag = tweetText.indexOf("@", tag+1);
		}
	}

	/**
	 * Converts HTML markup and entities in the text into a Spanned for display.
	 */
	private static Spanned getTextWithLinksForTweet(String text, Tweet tweet){
		return Html.fromHtml(text);
	}
}
