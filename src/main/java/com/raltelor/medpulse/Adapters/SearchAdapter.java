/*
 * Turns a search result into RecyclerView rows: one card per loaded feed, then a loading row at
 * the end while fewer feeds are held than the search's TotalItems. getItemCount adds that extra
 * slot, getItemViewType marks the position equal to mFeeds.size() as type 1, and
 * onCreateViewHolder and ViewHolder inflate and look up the views for each type. Binding a card
 * fills in its title, detail, publication line, comment count and a sized thumbnail through the
 * shared ImageFetcher, and dims articles already read. Tapping a card opens ArticleActivity with
 * the whole list. mContext is set only in onCreateViewHolder, so binding and clicks rely on a
 * holder having been created first.
 */
package com.raltelor.medpulse.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.Search;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Database.ArticleReadDatabase;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.imagelibrary.util.ImageWorker;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/*
 *	Adapter for the RecyclerView
 */

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    static final String TAG = FeedListAdapter.class.getSimpleName();
    Context mContext;
    ArrayList<Feed> mFeeds;
    IFragmentListener mFragmentListener;
    ImageFetcher mImageFetcher;
    private Activity mActivity;
    Search mSearch;
    /**
     * Replaced on every hasReadFeed call by a fresh database read, so its contents reflect only
     * the most recent lookup.
     */
    List<String> mReadFeeds = new ArrayList<>();

    /**
     * Keeps the caller's list as it is, whereas the List overload below copies it into a new
     * ArrayList; neither overload notifies the adapter of the change.
     */
    public void setFeeds(ArrayList<Feed> mFeeds) {
        this.mFeeds = mFeeds;
    }

    public void setSearch(Search mSearch) {
        this.mSearch = mSearch;
    }

    public SearchAdapter(@NotNull Search search,
                         @NotNull IFragmentListener listener,
                         Activity activity,
                         ImageFetcher iImageFetcher) {
        // Copies the search's feeds, so mFeeds is non-null from construction onward and later
        // edits to search.Feeds do not change the rows.
        this.mFeeds = new ArrayList<>(search.Feeds);
        this.mSearch = search;
        mFragmentListener = listener;
        mActivity = activity;
        mImageFetcher = iImageFetcher;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v;
        // This context is kept and reused by every later bind and click, including the loading
        // row's string lookup.
        mContext = parent.getContext();

        // Type 1 is the loading footer, matching getItemViewType.
        if (viewType == 1) {
            v = LayoutInflater.from(mContext)
                    .inflate(R.layout.loading_layout, parent, false);
        } else {
            v = LayoutInflater.from(mContext)
                    .inflate(R.layout.search_list_item, parent, false);
        }

        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Positions below mFeeds.size() are feeds; the one equal to the size is the footer, e.g.
        // 20 feeds with 50 total gives 21 rows and row 20 shows loading.
        if (position >= 0 && position < getItemCount() && (mFeeds.size() > position)) {
            Feed feed = mFeeds.get(position);
            holder.bindFeed(feed);
        } else if (position == mFeeds.size()) {
            holder.bindLoading();
        }
    }

    @Override
    public int getItemCount() {
        if (mFeeds != null) {
            // One extra row is reserved for the loading footer until every result is loaded; with
            // 50 of 50 loaded, the count is 50 and no footer appears.
            if (mFeeds.size() < mSearch.TotalItems)
                return mFeeds.size() + 1;
            else
                return mFeeds.size();
        } else
            return 0;
    }

    public void setFeeds(List<Feed> mFeeds) {
        this.mFeeds = new ArrayList<>(mFeeds);
    }

    @Override
    public int getItemViewType(int position) {
        // Once everything is loaded, no position reaches mFeeds.size(), so type 1 is never
        // requested.
        return (position == mFeeds.size()) ? 1 : 2;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        private int mHeight;
        private int mWidth;
        TextView tvTitle;
        TextView tvDetail;
        TextView tvPublishDate;
        ImageView ivFeedThumbnail;
        TextView mLoadingView;
        TextView tvComment;

        public ViewHolder(View v, int viewType) {
            super(v);
            mView = v;

            // Only the footer's text view is looked up here; the card fields stay null, so
            // bindFeed must never reach a type 1 holder.
            if (viewType == 1) {
                mLoadingView = (TextView) mView.findViewById(R.id.txtLoadCount);
            } else {
                ivFeedThumbnail = (ImageView) mView.findViewById(R.id.ivFeed);
                tvPublishDate = (TextView) mView.findViewById(R.id.tvPublishDate);
                tvDetail = (TextView) mView.findViewById(R.id.tvDetail);
                tvTitle = (TextView) mView.findViewById(R.id.tvTitle);
                tvComment = (TextView) mView.findViewById(R.id.tvComments);
                mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFeedClicked();
                    }
                });
            }
        }

        private void onFeedClicked() {
            // The adapter position indexes mFeeds directly, which holds because the footer is only
            // ever after the last feed. It is -1 while the list is being changed.
            if (getPosition() < 0) return;
            Feed selectedFeed = mFeeds.get(getPosition());
            if (selectedFeed != null) {
                // Sends the tapped row's position as the beacon value.
                OmnitureManager.get().setBeacon("mp-srch-results", "" + getPosition());
                Intent intent = new Intent(mContext, ArticleActivity.class);
                intent.putExtra("articleid", selectedFeed.getArticleId());
                // ArticleActivity gets the full list plus the position, so it can open at the
                // tapped article.
                intent.putParcelableArrayListExtra("articles", mFeeds);
                intent.putExtra("position", getPosition());
                intent.putExtra("articlethumbnail", selectedFeed.getThumbUrl());
                mContext.startActivity(intent);
                // The fade transition applies only when the context is an Activity.
                if (mContext != null && mContext instanceof Activity)
                    ((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }

        public void bindFeed(Feed feed) {
            if (feed != null) {
                if (!Extensions.IsNullOrEmpty(feed.getDetails())) {
                    String detail = feed.getDetails();
                    // Details are cut to 300 characters before HTML parsing, e.g. a 450-character
                    // text becomes its first 300 characters followed by "...".
                    if (detail.length() > 300)
                        detail = detail.substring(0, 300) + "...";
                    tvDetail.setText(Html.fromHtml(detail));
                } else
                    tvDetail.setText("");

                applyTextSpan(feed.getConfTag(), feed.getTitle());

                if (mView instanceof CardView)
                    ((CardView) mView).setCardBackgroundColor(mContext.getResources().getColor(R.color.card_background));

                String date = Utilities.getFormattedDate(feed.getDate());
                String publication = feed.getPublication();

                // Builds "publication, date", or just one part when the other is blank, e.g.
                // "Journal" and formatted date d give "Journal, d".
                if (publication == null || publication.trim().length() <= 0)
                    publication = "";

                if (date != null && date.trim().length() > 0) {
                    if (publication.length() > 0)
                        publication = publication + ", ";
                    publication = publication + date;
                }

                tvPublishDate.setText(publication);

                if (feed.CommentCount > 0) {
                    tvComment.setVisibility(View.VISIBLE);
                    // Uses the singular label for exactly one comment; zero or fewer hides the
                    // view.
                    if (feed.CommentCount == 1)
                        tvComment.setText("1 Comment");
                    else
                        tvComment.setText(String.format("%s Comments", feed.CommentCount));
                } else {
                    tvComment.setVisibility(View.GONE);
                }

                if (!Extensions.IsNullOrEmpty(feed.getThumbUrl())) {
                    int maxItemWidth = Utilities.getDeviceWidth();
                    // The requested width is capped at 800; a 1080-pixel device asks for 800 wide
                    // and 600 tall, i.e. "800:600".
                    if (maxItemWidth > 800) {
                        maxItemWidth = 800;
                    }
                    else {
                        maxItemWidth = Utilities.getDeviceWidth();
                    }
                    double imageHeightMultiplier = 0.75;
                    int width = maxItemWidth;
                    int height = (int) (width * imageHeightMultiplier);
                    String originalImageSize = width + ":" + height;

                    // On tablets in portrait, 800 wide becomes 264 by 198 (800 × 0.99 / 4); in
                    // landscape the width stays 800 and the height stays 600.
                    if (!mContext.getResources().getBoolean(R.bool.isPhone))
                    {
                        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            imageHeightMultiplier = 0.99;
                            height = (int) (width * imageHeightMultiplier / 4);
                            width = (int) (width * 0.33);
                        } else {
                            imageHeightMultiplier = 1.0;
                            width = (int) (width * imageHeightMultiplier);
                        }
                        originalImageSize = width + ":" + height;
                    }

                    String thumbUrl = Utilities.getThumbnailResizedUrl(feed.getThumbUrl(), originalImageSize);

                    // The placeholder and the URL tag are set before loading, so a recycled view
                    // does not keep showing the previous row's image.
                    ivFeedThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.placeholder_image));
                    ivFeedThumbnail.setVisibility(View.VISIBLE);
                    ivFeedThumbnail.setTag(thumbUrl);
                    initImageLayout();
                    // The fetcher is shared by every row, so on tablets these scale and size
                    // settings apply to every load that follows.
                    if (!mContext.getResources().getBoolean(R.bool.isPhone)) {
                        Tuples.Tuple image_dimension = Utilities.calculateSize(mContext.getResources(), 0.2857, 0.22);
                        mImageFetcher.setScaleType(ImageWorker.ResizeActions.NO_RESIZE);
                        mImageFetcher.setImageSize((int) image_dimension.item1, (int) image_dimension.item2);
                    }
                    ivFeedThumbnail.setTag(thumbUrl);
                    mImageFetcher.loadImage(thumbUrl, this.ivFeedThumbnail, null, false, false);

                } else {
                    ivFeedThumbnail.setImageDrawable(null);
                    ivFeedThumbnail.setVisibility(View.GONE);
                }
                // Alpha is set in both branches because recycled views would otherwise keep the
                // previous row's dimming.
                if (hasReadFeed(feed.getArticleId()))
                    mView.setAlpha(0.65f);
                else
                    mView.setAlpha(1f);
            } else
                mView.setVisibility(View.GONE);
        }

        /**
         * Phones and landscape tablets give the thumbnail 30% of the screen height, portrait
         * tablets 25%, always at full width.
         */
        private void initImageLayout() {

            if (mContext.getResources().getBoolean(R.bool.isPhone)) {
                applyLayout(1.0, 0.3);
            } else {
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    applyLayout(1.0, 0.25);
                } else {
                    applyLayout(1.0, 0.3);
                }
            }
        }

        public void bindLoading() {
            // The footer shows the next page's range, e.g. with StartItem 20, a page count of 20
            // and 50 total it shows 40 to 50.
            int from = mSearch.StartItem + Constants.PAGE_COUNT;
            int to = Math.min(mSearch.StartItem + Constants.PAGE_COUNT * 2, mSearch.TotalItems);
            String display = String.format(mContext.getResources().getString(R.string.search_loading), from, to, mSearch.TotalItems);
            this.mLoadingView.setText(display);
        }

        public boolean hasReadFeed(String articleId) {
            // Reads the logged-in user's read list from the database on every bind; a null result
            // counts as nothing read.
            mReadFeeds = ArticleReadDatabase.getReadFeeds(RaltelorApplication.get().getLoggedInUserId());
            if (mReadFeeds == null)
                mReadFeeds = new ArrayList<>();
            return mReadFeeds.contains(articleId);
        }

        private void applyTextSpan(String confTag, String title) {
            String heading;
            // The heading is the conference tag, a space, then the title, e.g. "ASCO Title", so
            // the color span covers the first five characters.
            if (Extensions.IsNullOrEmpty(confTag)) {
                heading = "";
            } else {
                heading = confTag + " ";
            }

            heading += title;
            Spannable wordToSpan = new SpannableStringBuilder(heading);
            ForegroundColorSpan color = new ForegroundColorSpan(Color.rgb(81, 141, 16));
            StyleSpan bold = new StyleSpan(Typeface.BOLD);
            // The conference tag and its trailing space are colored; the whole heading is bold
            if (!Extensions.IsNullOrEmpty(confTag))
                wordToSpan.setSpan(color, 0, confTag.length() + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // Bold covers the whole heading, tag included.
            wordToSpan.setSpan(bold, 0, heading.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tvTitle.setText(wordToSpan);
        }

        private void applyLayout(double imageWidthFraction, double imageHeightFraction) {
            DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
            int statusBarHeight = Utilities.getStatusBarHeight(mContext.getResources());
            // Multiplying by density here and dividing by it below leaves about widthPixels ×
            // fraction, e.g. 1920 × 0.3 minus a 63-pixel status bar gives a height of about 513;
            // integer truncation can move the result by one pixel.
            int width = (int) ((displaymetrics.widthPixels * imageWidthFraction) * displaymetrics.density);
            int height = (int) (((displaymetrics.heightPixels * imageHeightFraction) - statusBarHeight) * displaymetrics.density);


            ViewGroup.LayoutParams params = ivFeedThumbnail.getLayoutParams();
            // If the view has no layout params yet, its size is left unchanged.
            if(params != null) {
                params.width = (int) (width / displaymetrics.density);
                params.height = (int) (height / displaymetrics.density);
                ivFeedThumbnail.setLayoutParams(params);
            }

        }
    }
}
