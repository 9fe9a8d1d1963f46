package com.raltelor.medpulse.Adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelor.medpulse.Models.Tweet;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Twitter.TwitterActivity;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Extensions;
import com.beltenex.imagelibrary.Trace;
import com.beltenex.imagelibrary.util.ImageFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adapter class for the tweets of the Twitter feed.
 */
public class TwitterListAdapter extends RecyclerView.Adapter<TwitterListAdapter.ViewHolder> {
    static final String TAG = "TwitterListAdapter";
    /**
     * Links in a tweet get this scheme, so a tap opens CustomWebViewActivity as a Twitter article.
     */
    static final String TWITTER_WEB_SCHEME = "twitterweb:";
    /**
     * Format of Twitter's created_at, e.g. "Wed Aug 27 13:08:45 +0000 2008".
     */
    static final String TWITTER_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

    /**
     * Receives taps on a tweet's favourite control.
     */
    public interface ITwitterListener {
        void onFavoriteClicked(Tweet tweet);
    }

    List<Tweet> mTweets;
    ImageFetcher mImageFetcher;
    ITwitterListener mListener;
    Context mContext;

    public TwitterListAdapter(List<Tweet> tweets, ImageFetcher imageFetcher, ITwitterListener listener) {
        mTweets = tweets != null ? new ArrayList<Tweet>(tweets) : new ArrayList<Tweet>();
        mImageFetcher = imageFetcher;
        mListener = listener;
    }

    /**
     * @return the adapter's own list; callers may change the tweets in it and then notify
     */
    public List<Tweet> getTwitterList() {
        return mTweets;
    }

    /**
     * Puts the new tweets, newest first as they come, above the ones already shown. The caller
     * notifies the change.
     */
    public void addNewTweets(List<Tweet> tweets) {
        if (tweets != null && tweets.size() > 0) {
            mTweets.addAll(0, tweets);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.twitter_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position >= 0 && position < getItemCount())
            holder.bindTweet(mTweets.get(position));
    }

    @Override
    public int getItemCount() {
        return mTweets.size();
    }

    /**
     * Relative time ("5 minutes ago") for Twitter's created_at; the raw value when it does not
     * parse.
     */
    static String getDisplayTime(String createdAt) {
        if (Extensions.IsNullOrEmpty(createdAt)) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(TWITTER_DATE_FORMAT, Locale.ENGLISH).parse(createdAt);
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (Exception e) {
            return createdAt;
        }
    }

    /**
     * The tweet text with every shown link (short urls and @handles, kept in the tweet's links)
     * made clickable.
     */
    static CharSequence getLinkedText(Tweet tweet) {
        CharSequence text = tweet.getDisplayTweetText();
        if (text == null) {
            text = tweet.getTweetText();
        }
        SpannableString linked = new SpannableString(text);
        if (tweet.getLinks() != null) {
            String plain = text.toString();
            for (Map.Entry<String, String> link : tweet.getLinks().entrySet()) {
                if (Extensions.IsNullOrEmpty(link.getKey()) || Extensions.IsNullOrEmpty(link.getValue())) {
                    continue;
                }
                int start = plain.indexOf(link.getKey());
                while (start >= 0) {
                    int end = start + link.getKey().length();
                    linked.setSpan(new URLSpan(TWITTER_WEB_SCHEME + link.getValue()), start, end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    start = plain.indexOf(link.getKey(), end);
                }
            }
        }
        return linked;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        ImageView ivAvatar, ivImage, ivFavorite, ivReply;
        TextView tvRetweetedBy, tvAuthorName, tvScreenName, tvTime, tvText, tvArticleTitle, tvArticleDomain;

        public ViewHolder(View v) {
            super(v);
            mView = v;
            ivAvatar = (ImageView) v.findViewById(R.id.ivTwAvatar);
            ivImage = (ImageView) v.findViewById(R.id.ivTwImage);
            ivFavorite = (ImageView) v.findViewById(R.id.ivTwFavorite);
            ivReply = (ImageView) v.findViewById(R.id.ivTwReply);
            tvRetweetedBy = (TextView) v.findViewById(R.id.tvTwRetweetedBy);
            tvAuthorName = (TextView) v.findViewById(R.id.tvTwAuthorName);
            tvScreenName = (TextView) v.findViewById(R.id.tvTwScreenName);
            tvTime = (TextView) v.findViewById(R.id.tvTwTime);
            tvText = (TextView) v.findViewById(R.id.tvTwText);
            tvArticleTitle = (TextView) v.findViewById(R.id.tvTwArticleTitle);
            tvArticleDomain = (TextView) v.findViewById(R.id.tvTwArticleDomain);
            tvText.setMovementMethod(LinkMovementMethod.getInstance());

            ivFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tweet tweet = getTweet();
                    if (tweet != null && mListener != null) {
                        mListener.onFavoriteClicked(tweet);
                    }
                }
            });
            ivReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tweet tweet = getTweet();
                    if (tweet != null) {
                        // Action 3 opens the compose box as a reply to this tweet.
                        Intent intent = new Intent(mContext, TwitterActivity.class);
                        intent.putExtra("twitteraction", 3);
                        intent.putExtra("twitterid", tweet.getId());
                        intent.putExtra("embedded_status", "@" + tweet.getTweetAuthUserName() + " ");
                        mContext.startActivity(intent);
                    }
                }
            });
            View.OnClickListener articleClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tweet tweet = getTweet();
                    if (tweet != null && !Extensions.IsNullOrEmpty(tweet.getmTweetLeadArticleUrl())) {
                        openLink(tweet.getmTweetLeadArticleUrl());
                    }
                }
            };
            tvArticleTitle.setOnClickListener(articleClick);
            ivImage.setOnClickListener(articleClick);
        }

        private Tweet getTweet() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION || position >= mTweets.size()) {
                return null;
            }
            return mTweets.get(position);
        }

        private void openLink(String url) {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_WEB_SCHEME + url)));
            } catch (Exception e) {
                Trace.e(TAG, e.getMessage());
            }
        }

        void bindTweet(Tweet tweet) {
            tvAuthorName.setText(tweet.getTweetAuthorName());
            tvScreenName.setText(Extensions.IsNullOrEmpty(tweet.getTweetAuthUserName()) ? ""
                    : "@" + tweet.getTweetAuthUserName());
            tvTime.setText(getDisplayTime(tweet.getTweetTimeStamp()));
            tvText.setText(getLinkedText(tweet));

            // A retweet shows who retweeted it above the original author.
            if (!Extensions.IsNullOrEmpty(tweet.getRetweetName())) {
                tvRetweetedBy.setText(tweet.getRetweetName() + " retweeted");
                tvRetweetedBy.setVisibility(View.VISIBLE);
            } else {
                tvRetweetedBy.setVisibility(View.GONE);
            }

            tvArticleTitle.setText(tweet.getTweetTitle());
            tvArticleTitle.setVisibility(Extensions.IsNullOrEmpty(tweet.getTweetTitle()) ? View.GONE : View.VISIBLE);
            tvArticleDomain.setText(tweet.getTweetDomainName());
            tvArticleDomain.setVisibility(Extensions.IsNullOrEmpty(tweet.getTweetDomainName()) ? View.GONE : View.VISIBLE);

            ivFavorite.setImageResource(tweet.getIsFavorited() ? android.R.drawable.btn_star_big_on
                    : android.R.drawable.btn_star_big_off);

            if (mImageFetcher != null && !Extensions.IsNullOrEmpty(tweet.getTweetAuthorAvatarUrl())) {
                mImageFetcher.loadImage(tweet.getTweetAuthorAvatarUrl(), ivAvatar);
            } else {
                ivAvatar.setImageDrawable(null);
            }
            // The parser prefixes an empty thumbnail with THUMBNAIL_LOCATION too, so that value
            // alone means the tweet has no image.
            String imageUrl = tweet.getTweetUtrl();
            if (mImageFetcher != null && !Extensions.IsNullOrEmpty(imageUrl)
                    && !imageUrl.equals(Constants.THUMBNAIL_LOCATION)) {
                ivImage.setVisibility(View.VISIBLE);
                mImageFetcher.loadImage(imageUrl, ivImage);
            } else {
                ivImage.setVisibility(View.GONE);
            }
        }
    }
}
