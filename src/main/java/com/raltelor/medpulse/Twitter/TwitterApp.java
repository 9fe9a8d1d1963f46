package com.raltelor.medpulse.Twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter account of the user: OAuth sign-in through a web dialog, the stored access token, and
 * the calls the app makes with it (favourites, posts). Twitter's addresses all come from
 * Constants.SERVER.
 */
public class TwitterApp {
    static final String TAG = TwitterApp.class.getSimpleName();

    /**
     * Where the authorization page sends the user back; the dialog catches it and never loads it.
     */
    public static final String CALLBACK_URL = "twitterapp://connect";

    static final String PREF_ACCESS_TOKEN = "twitter_access_token";
    static final String PREF_ACCESS_TOKEN_SECRET = "twitter_access_token_secret";
    static final String PREF_SCREEN_NAME = "twitter_screen_name";

    /**
     * Sign-in result callbacks, called on the main thread.
     */
    public interface TwDialogListener {
        void onComplete(String value);

        void onError(String value);

        void onCancel(boolean cancelled);
    }

    private Twitter mTwitter;
    private Activity mActivity;
    private TwDialogListener mListener;
    private RequestToken mRequestToken;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Call init before any other member.
     */
    public TwitterApp() {
    }

    public TwitterApp(Activity context, String consumerKey, String secretKey) {
        init(context, consumerKey, secretKey);
    }

    /**
     * Sets up the twitter4j client for the consumer and, when one is stored, the user's token.
     */
    public void init(Activity context, String consumerKey, String secretKey) {
        mActivity = context;
        String base = Constants.SERVER + "/twitter";
        ConfigurationBuilder builder = new ConfigurationBuilder()
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(secretKey)
                .setRestBaseURL(base + "/api/1.1/")
                .setOAuthRequestTokenURL(base + "/oauth/request_token")
                .setOAuthAuthorizationURL(base + "/oauth/authorize")
                .setOAuthAccessTokenURL(base + "/oauth/access_token")
                .setOAuthAuthenticationURL(base + "/oauth/authenticate");
        mTwitter = new TwitterFactory(builder.build()).getInstance();
        AccessToken accessToken = getStoredAccessToken();
        if (accessToken != null) {
            mTwitter.setOAuthAccessToken(accessToken);
        }
    }

    public void setListener(TwDialogListener listener) {
        mListener = listener;
    }

    private AccessToken getStoredAccessToken() {
        try {
            String token = SharedPreferenceProvider.get().getDecrypted(PREF_ACCESS_TOKEN, "");
            String secret = SharedPreferenceProvider.get().getDecrypted(PREF_ACCESS_TOKEN_SECRET, "");
            if (!Extensions.IsNullOrEmpty(token) && !Extensions.IsNullOrEmpty(secret)) {
                return new AccessToken(token, secret);
            }
        } catch (Exception e) {
            Trace.e(TAG, e.getMessage());
        }
        return null;
    }

    private void storeAccessToken(AccessToken accessToken) throws Exception {
        SharedPreferenceProvider.get().saveEncrypted(PREF_ACCESS_TOKEN, accessToken.getToken());
        SharedPreferenceProvider.get().saveEncrypted(PREF_ACCESS_TOKEN_SECRET, accessToken.getTokenSecret());
        SharedPreferenceProvider.get().save(PREF_SCREEN_NAME, accessToken.getScreenName());
    }

    /**
     * @return true when the user has signed in to Twitter and the token is stored
     */
    public boolean hasAccessToken() {
        return getStoredAccessToken() != null;
    }

    /**
     * Forgets the stored token; the next action signs in again.
     */
    public void resetAccessToken() {
        try {
            SharedPreferenceProvider.get().saveEncrypted(PREF_ACCESS_TOKEN, "");
            SharedPreferenceProvider.get().saveEncrypted(PREF_ACCESS_TOKEN_SECRET, "");
        } catch (Exception e) {
            Trace.e(TAG, e.getMessage());
        }
        SharedPreferenceProvider.get().save(PREF_SCREEN_NAME, "");
        if (mTwitter != null) {
            // twitter4j keeps a token once set, so a fresh client without one replaces it.
            mTwitter = new TwitterFactory(mTwitter.getConfiguration()).getInstance();
        }
    }

    /**
     * Starts the OAuth sign-in: gets a request token, shows Twitter's authorization page and,
     * once the user allows access, gets and stores the access token. The result goes to the
     * listener.
     */
    public void authorize() {
        new Thread() {
            @Override
            public void run() {
                try {
                    mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
                    // RequestToken.getAuthorizationURL reads twitter4j's global configuration, not
                    // this client's, so the address is built from the one setting here.
                    final String authUrl = Constants.SERVER + "/twitter/oauth/authorize?oauth_token=" + mRequestToken.getToken();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoginDialog(authUrl);
                        }
                    });
                } catch (Exception e) {
                    Trace.e(TAG, "request token failed: " + e.getMessage());
                    postError("Failed to get request token");
                }
            }
        }.start();
    }

    private void showLoginDialog(String authUrl) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(mActivity);
        WebView webView = new WebView(mActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith(CALLBACK_URL)) {
                    dialog.setOnCancelListener(null);
                    dialog.dismiss();
                    onCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (mListener != null) {
                    mListener.onCancel(true);
                }
            }
        });
        dialog.setContentView(webView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
        webView.loadUrl(authUrl);
    }

    /**
     * The authorization page came back: a verifier means the user allowed access, "denied"
     * means they refused.
     */
    private void onCallback(Uri uri) {
        final String verifier = uri.getQueryParameter("oauth_verifier");
        if (uri.getQueryParameter("denied") != null || Extensions.IsNullOrEmpty(verifier)) {
            if (mListener != null) {
                mListener.onCancel(true);
            }
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    final AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                    storeAccessToken(accessToken);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onComplete(accessToken.getScreenName());
                            }
                        }
                    });
                } catch (Exception e) {
                    Trace.e(TAG, "access token failed: " + e.getMessage());
                    postError("Failed to get access token");
                }
            }
        }.start();
    }

    private void postError(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onError(message);
                }
            }
        });
    }

    /**
     * @return the ids of the tweets the user has favourited, or null when they cannot be read
     */
    public List<String> getTweetStatus() {
        try {
            List<String> ids = new ArrayList<String>();
            for (Status status : mTwitter.getFavorites(new Paging(1, 200))) {
                ids.add(String.valueOf(status.getId()));
            }
            return ids;
        } catch (Exception e) {
            Trace.e(TAG, "favorites failed: " + e.getMessage());
            return null;
        }
    }

    public void favoriteTweet(String id) throws TwitterException {
        mTwitter.createFavorite(Long.parseLong(id));
    }

    public void unfavoriteTweet(String id) throws TwitterException {
        mTwitter.destroyFavorite(Long.parseLong(id));
    }

    public void updateStatus(StatusUpdate status) throws TwitterException {
        mTwitter.updateStatus(status);
    }
}
