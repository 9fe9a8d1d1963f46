/*
 * Turns an Appboy push intent into the intent for the screen to open, or null when none fits.
 * getActivityToStart checks login first and then the uri extra. A logged-out user goes to the
 * splash screen with a flag to show login, a non-empty uri is matched by getActivityFromDeepLink,
 * and anything else opens the home screen. Every returned intent carries FLAG_ACTIVITY_NEW_TASK,
 * since NotificationHandler starts it from the context it was given.
 */
package com.raltelor.medpulse.Appboy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Activities.SplashActivity;
import com.raltelor.medpulse.Activities.WebActivity;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.Push.SlideShowPush;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Utils.Extensions;
import com.beltenex.logging.Trace;
import com.beltenex.wbmdproffesionalauthentication.providers.AccountProvider;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * Parses intent extras and determines whether an activity should be started, if so - which activity to start.
 * Can also override the notification and redirect the user to a different activity, or redirect non-logged in users to the login page when applicable.
 */

public class NotificationParser {
    private static final String TAG = NotificationParser.class.getSimpleName();
    private Context mContext;

    public NotificationParser(Context context) {
        mContext = context;
    }

    public Intent getActivityToStart(Intent pushIntent) {
        if(pushIntent == null) {
            return null;
        }

        Bundle extras = getPushExtrasBundle(pushIntent);
        String deepLink;
        deepLink = pushIntent.getStringExtra("uri");

        // Login is checked before the link, so a logged-out user never reaches a deep-linked
        // screen, whatever the uri holds.
        if (!AccountProvider.isUserLoggedIn(mContext)) {
            Intent destinationIntent = new Intent(mContext, SplashActivity.class);
            destinationIntent.putExtra("com.raltelor.cme.android.EXTRA_GO_TO_LOGIN", true);
            destinationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return destinationIntent;
        }

        else if (!Extensions.IsNullOrEmpty(deepLink)) { //Go to deep link activity
            return getActivityFromDeepLink(extras, deepLink);
        }

        else return getHomeActivity();
    }

    private Intent getActivityFromDeepLink(Bundle extras, String deepLink) {
        Uri uri;
        try {
            uri = Uri.parse(deepLink);

            if (deepLink.contains("medpulse://viewarticle")) {
                String articleId = uri.getLastPathSegment();
                ArrayList<Feed> articleList = new ArrayList<>();
                Feed feed = new Feed();
                feed.setLinkUrl(uri.toString());
                feed.setUri(uri.toString());
                feed.setArticleId(articleId);
                feed.setShowsShareable(true);
                articleList.add(feed);
                Intent articleIntent = new Intent(mContext, ArticleActivity.class);
                articleIntent.putExtra("articleid", articleId);
                articleIntent.putParcelableArrayListExtra("articles", articleList);
                articleIntent.putExtra("position", 0);
                articleIntent.putExtra("viewing_push", true);
                articleIntent.putExtra("show_share_action", true);
                articleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return articleIntent;
            } else if (deepLink.contains("slideshow")) {
                String queryParam = uri.getQueryParameter("contentURL");
                // A missing contentURL makes the decode throw, which the catch turns into null; an
                // encoded value such as a%2Fb decodes to a/b and becomes
                // a/b?responsetype=manifest.
                String decodedContentUrl = URLDecoder.decode(queryParam,"UTF-8");
                String finalContentUrl = decodedContentUrl + "?responsetype=manifest";

                Trace.d("pushe-test", "notification parser opening home activity");
                SlideShowPush slideShowPush = new SlideShowPush(finalContentUrl);
                Intent homeIntent = new Intent(mContext, HomeActivity.class);
                homeIntent.putExtra("slide_show_push_object", slideShowPush);
                homeIntent.putExtra("redirect_push_medpulse", true);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SharedPreferenceProvider.get().save("slideshow_redirect_is_shown", false); //reset so the slideshow redirect gets shown
                return homeIntent;
            } else if (deepLink.contains("medpulse://customweb")) { //open web url baked into deeplink
                String customWebUrl = uri.toString().replace("medpulse://customweb/", "");
                Intent customWebIntent = new Intent(mContext, WebActivity.class);
                customWebIntent.putExtra("bundle_key_web_url", customWebUrl);
                customWebIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                customWebIntent.putExtra("viewing_push", true);
                return customWebIntent;
            }
            else return null;
        } catch (Exception ex) {
            Trace.e(TAG, ex.getMessage());
            return null;
        }
    }

    /**
     * Fallback for a logged-in user whose uri is null or empty.
     */
    private Intent getHomeActivity() {
        Intent destinationIntent = new Intent(mContext, HomeActivity.class);
        destinationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return destinationIntent;
    }

    /**
     * Uses the extra bundle when present, else an empty one, then always sets cid from the intent
     * and source to Appboy, overwriting any cid already in the bundle.
     */
    private Bundle getPushExtrasBundle(Intent pushIntent) {
        Bundle pushBundle = pushIntent.getBundleExtra("extra");

        if(pushBundle == null) {
            pushBundle = new Bundle();
        }
        pushBundle.putString("cid", pushIntent.getStringExtra("cid"));
        pushBundle.putString("source", "Appboy");
        return pushBundle;
    }
}
