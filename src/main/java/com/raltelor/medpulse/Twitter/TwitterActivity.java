/*
 * Screen that performs one Twitter action chosen by the twitteraction extra. Actions 1 and 4
 * favorite or unfavorite the tweet id on a worker thread and return a result code. Actions 2 and 3
 * show a compose dialog prefilled with the embedded_status text and post it, action 3 as a reply
 * to the id. Action 5 only looks up a tweet's status. onCreate reads the extras and creates
 * TwitterApp, and results and errors appear as toasts through postAsToast, which posts to the UI
 * thread so background threads can call it.
 */
package com.raltelor.medpulse.Twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.logging.Trace;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

public class TwitterActivity extends AppCompatActivity {

    static final String TAG = TwitterActivity.class.getSimpleName();
    /**
     * Replaced by PostTweetTask.onPreExecute before each post, so the instance that posts is not
     * the one holding the login listener.
     */
    private TwitterApp mTwitter;
    private String data;
    /**
     * Link included in the tweet. When it is set, the text budget shrinks to 118, and
     * runTweetAction turns null into "" for actions 2 and 3.
     */
    private String url;
    /**
     * Same object as this, kept as the toast context for inner classes.
     */
    private TwitterActivity mActivity;
    /**
     * Tweet to favorite or unfavorite, and the reply target for action 3.
     */
    private String id;
    private int action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;

        // Relaxes the thread policy so the status look-up of action 5 can do network work on the
        // main thread.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        data = getIntent()
                .getStringExtra("embedded_status");
        url = getIntent().getStringExtra(Constants.TWITTER_URL);
        id = getIntent().getStringExtra("twitterid");
        // Defaults to 3 when the extra is missing, so a bare launch opens the reply compose box.
        action = getIntent().getIntExtra("twitteraction", 3);
        mTwitter = new TwitterApp(this, "YOUR_TWITTER_CONSUMER_KEY",
                "YOUR_TWITTER_CONSUMER_SECRET");
        mTwitter.setListener(mTwLoginDialogListener);

        // Without a saved token, every action except 5 starts authorization, and the listener runs
        // runTweetAction once login completes.
        if (action != 5) {
            if (mTwitter.hasAccessToken()) {
                runTweetAction();
            } else {
                mTwitter.authorize();
            }
        } else {
            // Action 5 never starts authorization; without a token nothing is started.
            if (mTwitter.hasAccessToken()) {
                mTwitter.getTweetStatus();
            }
        }
    }

    /**
     * Login callbacks: completion runs the pending action, an error shows a failure toast and
     * closes the screen, and a cancel just closes it.
     */
    private TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
        @Override
        public void onComplete(String value) {
            runTweetAction();
        }

        @Override
        public void onError(String value) {
            postAsToast(FROM.TWITTER_LOGIN, MESSAGE.FAILED);
            // Clearing the token makes the next launch start authorization again.
            mTwitter.resetAccessToken();
            TwitterActivity.this.finish();
        }

        @Override
        public void onCancel(boolean cancelled) {
            TwitterActivity.this.finish();
        }
    };

    /**
     * Picks which set of messages postAsToast uses.
     */
    private enum FROM {
        TWITTER_POST, TWITTER_LOGIN, TWITTER_FAV
    }

    /**
     * Not every pairing has a toast; for example TWITTER_LOGIN with DUPLICATE shows nothing.
     */
    private enum MESSAGE {SUCCESS, DUPLICATE, FAILED, CANCELLED, UNFAVFAILED}

    /**
     * Text budget excluding the URL: 118 characters when a URL is set, otherwise 140.
     */
    private int getEditTextMaxLength() {
        return (url!=null && !url.isEmpty()) ? 118 : 140;
    }

    /**
     * For example, with a 23-character url and text "Nice read " followed by that url, removing
     * the url leaves 10 characters, well under 118.
     */
    private boolean isLengthValid(String data){
        int length = getEditTextMaxLength();
        // Counts only the text outside the URL. url must be non-null here; runTweetAction turns a
        // null url into "" before any click can reach this.
        return data.replace(url, "").length() <= length;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard opened for the compose box when the screen leaves the
        // foreground.
        hideKeyboard(this);
    }

    /**
     * Uses the application's input method service and the focused view's window token, and returns
     * quietly when there is no focus or no token.
     */
    public void hideKeyboard(Activity context) {
        if (context == null) {
            return;
        }
        Object systemService = RaltelorApplication.get().getSystemService(INPUT_METHOD_SERVICE);
        if (systemService == null || !(systemService instanceof InputMethodManager)) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) systemService;
        if (inputMethodManager != null
                && context.getCurrentFocus() != null
                && context.getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(context
                    .getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void runTweetAction() {
        EditText review;
        TextView save_btn;
        TextView cancel_btn;
        // Action 1 favorites and action 4 unfavorites.
        if (action == 1 || action == 4) {
            // The favorite call is network work, so it runs off the main thread. Toasts, the
            // result and finish go back to the main thread.
            new Thread() {
                @Override
                public void run() {
                    // Result code for the caller: it stays 4 after an unfavorite, becomes 1 after
                    // a favorite, takes the Twitter error code on a TwitterException (34 for codes
                    // 34 and 144), or 0 for any other exception.
                    int res = 4;
                    try {
                        if (action == 1) {
                            // Toasts go through runOnUiThread so they show from this thread.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    new MedpulseException(getString(R.string.twitter_favoriting)).showToast(mActivity, Toast.LENGTH_SHORT);
                                }
                            });

                            mTwitter.favoriteTweet(id);
                            res = 1;
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    new MedpulseException(getString(R.string.twitter_favorited)).showToast(mActivity, Toast.LENGTH_SHORT);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    new MedpulseException(getString(R.string.twitter_unfavoriting)).showToast(mActivity, Toast.LENGTH_SHORT);
                                }
                            });

                            mTwitter.unfavoriteTweet(id);
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    new MedpulseException(getString(R.string.twitter_favorite_removed)).showToast(mActivity, Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    } catch (TwitterException e) {
                        res = e.getErrorCode();
                        // Code 139 shows the already-favorited message and is returned unchanged.
                        if (e.getErrorCode() == 139) {
                            postAsToast(FROM.TWITTER_FAV, MESSAGE.DUPLICATE);
                        } else if(e.getErrorCode() == 34 || e.getErrorCode()==144) {
                            postAsToast(FROM.TWITTER_FAV, MESSAGE.UNFAVFAILED);
                            res = 34;
                        } else {
                            postAsToast(FROM.TWITTER_FAV, MESSAGE.FAILED);
                            Trace.e(TAG, e.getErrorMessage() + res);
                        }
                    } catch (Exception e) {
                        // Any other failure returns 0.
                        res = 0;
                        postAsToast(FROM.TWITTER_FAV, MESSAGE.FAILED);
                    }
                    final int result = res;
                    // setResult and finish run on the UI thread, and the caller receives the
                    // result code with the tweet id.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(result, new Intent().putExtra("id", id));
                            finish();
                        }
                    });
                }
            }.start();
        } else if (action == 3 || action == 2) {
            // Actions 2 and 3 show the compose layout over a transparent window background.
            setContentView(R.layout.twitter_custompost);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            save_btn = findViewById(R.id.save_button);
            cancel_btn = findViewById(R.id.cancel_button);
            review = findViewById(R.id.review);
            review.setText(data);
            // Puts the cursor at the end of the prefilled text.
            review.setSelection(review.getText().length());

            // Normalised here so the length math below and isLengthValid's replace never see null.
            url = (url == null) ? "" : url;
            // The filter allows the URL on top of the budget; for example, a 23-character url
            // gives 118 + 23 = 141 characters.
            int maxLength = getEditTextMaxLength() + url.length();
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] =
                    new InputFilter.LengthFilter(maxLength);
            review.setFilters(filterArray);

            save_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // if there is no Internet connection return.
                    if (!onInternetConnection())
                        return;
                    // The trimmed text must be non-empty and, once the URL is removed, within
                    // budget.
                    if (!review.getText().toString().trim().equals("")) {
                        if (isLengthValid(review.getText().toString().trim())) {
                            // With no token, the tap does nothing.
                            if (mTwitter.hasAccessToken()) {
                                // From API 11 on, the task runs on the thread pool so it can run
                                // alongside other AsyncTasks; older versions use plain execute.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new PostTweetTask(review.getText().toString()).executeOnExecutor(PostTweetTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new PostTweetTask(review.getText().toString()).execute();
                                }
                            }
                        } else {
                            new MedpulseException("Your Tweet must be less than 140 characters...").showToast(mActivity, Toast.LENGTH_LONG);
                        }
                    } else {
                        new MedpulseException("Please enter some text to tweet...").showToast(mActivity, Toast.LENGTH_LONG);
                    }
                }
            });
            cancel_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    TwitterActivity.this.finish();
                }
            });
            Utilities.toogleKeyboard(this);
        }

    }

    /**
     * Posts the untrimmed text on a background thread. flag stays 0 after a post that went through
     * and becomes 1 on failure or a missing token.
     */
    class PostTweetTask extends AsyncTask<Void, Void, Void> {
        String postData;
        int flag = 0;

        public PostTweetTask(String postData) {
            this.postData = postData;
        }

        @Override
        protected void onPreExecute() {

            // Builds a new TwitterApp on the UI thread with the same key and secret, and
            // doInBackground checks its token again.
            mTwitter = new TwitterApp(TwitterActivity.this, "YOUR_TWITTER_CONSUMER_KEY",
                    "YOUR_TWITTER_CONSUMER_SECRET");
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mTwitter.hasAccessToken()) {
                try {
                    StatusUpdate su = new StatusUpdate(postData);
                    // Only action 3 posts as a reply; action 2 posts a standalone tweet.
                    if (action == 3) {
                        try {
                            // A null or non-numeric id throws NumberFormatException, which is
                            // ignored, so the tweet posts without a reply target.
                            su.setInReplyToStatusId(Long.parseLong(id));
                        } catch (Exception e) {

                        }
                    }
                    mTwitter.updateStatus(su);
                    postAsToast(FROM.TWITTER_POST, MESSAGE.SUCCESS);
                } catch (Exception e) {
                    // A failure shows why and keeps the compose box open with the user's text.
                    if (e.getMessage().toString().contains("duplicate")) {
                        postAsToast(FROM.TWITTER_POST, MESSAGE.DUPLICATE);
                    } else {
                        postAsToast(FROM.TWITTER_POST, MESSAGE.FAILED);
                    }
                    flag = 1;
                    e.printStackTrace();
                }
            } else {
                // No token: nothing is posted and the screen stays open.
                flag = 1;

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Closes after a post that went through.
            if (flag == 0) {
                TwitterActivity.this.finish();
            }
        }
    }

    /**
     * Every toast goes through runOnUiThread, so this may be called from any thread; TWITTER_FAV
     * with FAILED reuses the "Posting Failed" text.
     */
    private void postAsToast(FROM from, MESSAGE message) {
        switch (from) {
            case TWITTER_POST:
                switch (message) {
                    case SUCCESS:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MedpulseException("Posted Successfully").showToast(mActivity, Toast.LENGTH_LONG);
                            }
                        });
                        break;

                    case DUPLICATE:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MedpulseException("Posting Failed because of duplicate message...").showToast(mActivity, Toast.LENGTH_LONG);
                            }
                        });
                        break;

                    case FAILED:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MedpulseException("Posting Failed").showToast(mActivity, Toast.LENGTH_LONG);
                            }
                        });
                        break;

                    default:
                        break;
                }
                break;

            case TWITTER_LOGIN:
                switch (message) {
                    case SUCCESS:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MedpulseException("Login Successful").showToast(mActivity, Toast.LENGTH_LONG);
                            }
                        });
                        break;
                    case FAILED:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MedpulseException("Login Failed").showToast(mActivity, Toast.LENGTH_LONG);
                            }
                        });
                        break;

                    default:
                        break;
                }
                break;

            case TWITTER_FAV:
                switch (message) {
                    case FAILED:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MedpulseException("Posting Failed").showToast(mActivity, Toast.LENGTH_LONG);
                            }
                        });
                        break;
                    case DUPLICATE:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MedpulseException(getString(R.string.twitter_already_favorited)).showToast(mActivity, Toast.LENGTH_LONG);
                            }
                        });
                        break;
                    case UNFAVFAILED:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new MedpulseException(getString(R.string.twitter_already_unfavorited)).showToast(mActivity, Toast.LENGTH_LONG);
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * When offline, shows the network error toast and returns false, which stops the save button's
     * handler.
     */
    public boolean onInternetConnection() {
        if (!Utilities.isNetworkAvailable()) {
            new MedpulseException(getResources().getString(R.string.msg_network_error)).showToast(mActivity, Toast.LENGTH_LONG);
            return false;
        } else {
            return true;
        }
    }
}
