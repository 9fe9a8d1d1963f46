/*
 * Shows a list of Feed items in a RecyclerView, dropping null or untitled entries whenever the
 * list is built by the constructor, setFeeds(List) or addFeeds. Each ViewHolder fills its card in
 * bindFeed, sizes the thumbnail from the screen and dims rows already recorded in
 * ArticleReadDatabase. A tap opens a web view, the slideshow viewer or ArticleActivity, depending
 * on the feed kind. A long press on a saved-type list starts a contextual action mode whose trash
 * item removes the selected feed through the feed provider and the local database. mContext is
 * captured in onCreateViewHolder, so binding, clicks and the action mode all rely on a holder
 * having been created first.
 */
package com.raltelor.medpulse.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Activities.CustomWebViewActivity;
import com.raltelor.medpulse.Activities.HomeActivity;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Database.ArticleReadDatabase;
import com.raltelor.medpulse.Utils.Database.FeedDataBaseManager;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.ImageRequest;
import com.beltenex.imagelibrary.Trace;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.imagelibrary.util.ImageWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import raltelor.com.brandpromo.Activities.SlideshowViewerActivity;
import raltelor.com.brandpromo.Utils.BrandUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter class for feed list items.
 */
public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.ViewHolder> {
    static final String TAG = "FeedListAdapter";
    // /Stores a reference to data which will be displayed by the adapter. Could be a string array,
    // a collection
    ArrayList<Feed> mFeeds;
    IFragmentListener mFragmentListener;
    Enumerations.SubscriptionType mType;
    Context mContext;
    ImageFetcher mImageFetcher;
    /**
     * Called with the now empty list after the trash action removes the last remaining feed.
     */
    IFeedRemoved mAllFeedRemoved;
    /**
     * Ids of read articles. hasReadFeed replaces this list with a fresh database query on every
     * bind, so ids added in onFeedClicked only last until the next bind.
     */
    List<String> mReadFeeds = new ArrayList<String>();
    private ArrayList<View> mSelectedViews = new ArrayList<>();
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode, so it is non-null exactly
     * while the contextual bar is open.
     */
    private ActionMode mMode;
    /**
     * Feed chosen by the last long press. The trash action removes it and onDestroyActionMode
     * clears it.
     */
    private Feed mSelectedFeed = null;
    private Activity mActivity;
    /**
     * Last position bound while animating. Only a position above it can slide in, so rows bound in
     * rising order animate and rows bound on the way back up do not.
     */
    private int lastPosition = -1;
    private boolean shouldAnimate = false;
    /**
     * Positions that have already slid in; each position animates at most once for the adapter's
     * lifetime.
     */
    private ArrayList<Integer> animatedPositions = new ArrayList<Integer>();

    /**
     * Delay in milliseconds for the next slide-in, shared by all rows still waiting to start.
     */
    private int animationDuration = 0;
    private static final int mAnimationDelta = 250;

    /**
     * Stores the given list as is, without the null and title filter. A call with an ArrayList
     * argument resolves to this overload rather than setFeeds(List), because ArrayList is the more
     * specific type.
     */
    public void setFeeds(ArrayList<Feed> feeds) {
        mFeeds = feeds;
    }

    /**
     * Copies the feeds into mFeeds first because sanitizeFeedList reads that field rather than
     * taking an argument, then replaces it with the filtered copy. Later removals and prepends
     * therefore work on the adapter's own list.
     */
    public FeedListAdapter(@NotNull List<Feed> feeds, @NotNull IFragmentListener listener, Activity activity, Enumerations.SubscriptionType type, ImageFetcher imageFetcher, IFeedRemoved allFeedRemoved) {
        // Constructor with feed items passed in
        mFeeds = new ArrayList<Feed>(feeds);
        mFragmentListener = listener;
        mActivity = activity;
        mType = type;
        mFeeds = sanitizeFeedList();
        mImageFetcher = imageFetcher;
        mAllFeedRemoved = allFeedRemoved;

    }

    public void setType(Enumerations.SubscriptionType stype) {
        mType = stype;
    }

    /**
     * Turns on the staggered slide-in in onBindViewHolder. While it is false, rows bind without
     * animation and lastPosition is not updated.
     */
    public void setShouldAnimate(boolean animate) {
        shouldAnimate = animate;
    }

    //Create new views
    @Override
    public FeedListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the custom layout
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.feed_list_item, parent, false);
        //call viewholder class
        return new ViewHolder(view);
    }

    //Replace the contents of a view
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // An out-of-range position leaves the holder's previous content in place.
        if (position >= 0 && position < getItemCount())
            holder.bindFeed(mFeeds.get(position));

        if (this.shouldAnimate) {
            // Example: binding positions 0, 1 and 2 in order animates all three. Binding position
            // 1 again afterwards fails both checks, and the row shows at once.
            if (position > lastPosition && !animatedPositions.contains(position)) {
                animatedPositions.add(position);
                final Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_right);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The row was hidden below until its delayed start, so it is made visible
                        // as the slide begins.
                        holder.mView.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        holder.mView.clearAnimation();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // Delays accumulate while earlier rows still wait: rows bound together wait 250,
                // 500 and 750 ms, and each start gives its 250 ms back.
                animationDuration = animationDuration + mAnimationDelta;
                // A Handler built without a Looper uses the calling thread's Looper, which is the
                // main thread during binding, so the runnable can touch the view.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animationDuration -= mAnimationDelta;
                        holder.mView.startAnimation(animation);
                    }
                }, animationDuration);
                // Hides the row until its delayed animation starts, so it does not show before
                // sliding in.
                holder.mView.setVisibility(View.GONE);
            }
            lastPosition = position;
        }


    }

    // Return the size of your data ( invoked by the layout manager )
    @Override
    public int getItemCount() {
        // A null list, which setFeeds(ArrayList) can store, counts as empty.
        if (mFeeds != null) return mFeeds.size();
        else return 0;

    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual, menu);
            // The activity's toolbar stays hidden while the contextual bar is shown, and
            // onDestroyActionMode restores it.
            if (mContext != null && mContext instanceof HomeActivity)
                ((HomeActivity) mContext).hideToolBar();
            mMode = mode;
            return true;
        }

        // Called each time  the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.trash:
                    if (mSelectedFeed != null) {
                        // The provider reports back through onCompleted, and only then is the feed
                        // dropped from the local database and the list and the view refreshed.
                        // onError leaves the list and database unchanged.
                        ProviderFactory.get().getFeedProvider().removeArticle(mSelectedFeed, new ICallbackEvent<Boolean, MedpulseException>() {
                            @Override
                            public void onCompleted(Boolean isDeleted) {

                                FeedDataBaseManager.removeFeed(mSelectedFeed);
                                mFeeds.remove(mSelectedFeed);
                                OmnitureManager.get().setBeacon("mp-bartool", "remove");
                                OmnitureManager.get().adHocTrackingWithDictionary(new HashMap<String, String>());
                                FeedListAdapter.this.notifyDataSetChanged();
                                // The empty list goes to the listener only when this removal left
                                // no rows.
                                if (mFeeds.size() == 0 && mAllFeedRemoved != null)
                                    mAllFeedRemoved.onFeedRemoved(mFeeds);
                            }


                            @Override
                            public void onError(MedpulseException exception) {
                            }
                        });
                    }
                    // Runs whether or not a feed was selected. Finishing triggers
                    // onDestroyActionMode, which clears mSelectedFeed and mMode and shows the
                    // toolbar.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mSelectedFeed = null;
            mMode = null;
            if (mContext != null && mContext instanceof HomeActivity)
                ((HomeActivity) mContext).showToolBar();
        }
    };

    /**
     * Invalidate contextual action bar if open.
     */
    public void hideActionModeIfOpen() {
        // mActionModeCallback is always assigned, so in practice this checks whether a mode is
        // open.
        if (mActionModeCallback != null && mMode != null) {
            mMode.finish();
        }
    }

    /**
     * add feeds (prepend)
     *
     * @param feeds feeds to put in front of the current list
     */
    public void addFeeds(List<Feed> feeds) {
        // Filters the incoming feeds with the same rule as sanitizeFeedList and inserts them at
        // index 0 in their given order. No notify call is made here, and mFeeds must be non-null.
        ArrayList<Feed> sanitizedFeeds = new ArrayList<Feed>();
        if (feeds != null) {
            for (Feed feed : feeds) {
                if (feed != null && !Extensions.IsNullOrEmpty(feed.getTitle())) {
                    sanitizedFeeds.add(feed);
                }
            }
        }
        this.mFeeds.addAll(0, sanitizedFeeds);
    }

    /**
     * Builds a new list from mFeeds, keeping only non-null feeds with a non-empty title. A null
     * mFeeds yields an empty list, never null.
     */
    private ArrayList<Feed> sanitizeFeedList() {
        ArrayList<Feed> sanitizedFeeds = new ArrayList<Feed>();
        if (mFeeds != null) {
            for (Feed feed : mFeeds) {
                // skip null feeds and feeds without a title
                if (feed != null && !Extensions.IsNullOrEmpty(feed.getTitle())) {
                    sanitizedFeeds.add(feed);
                }
            }
            return sanitizedFeeds;
        }
        return sanitizedFeeds;
    }

    /**
     * Copies and filters the new list, which must be non-null. It then closes any open action
     * mode, so the selection does not outlive the list it came from. No notify call is made here.
     */
    public void setFeeds(List<Feed> list) {
        mFeeds = new ArrayList<Feed>(list);
        mFeeds = sanitizeFeedList();
        hideActionModeIfOpen();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view
    // holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Card root view; the click and long-click listeners and the slide-in animation all act on
         * it.
         */
        public View mView;
        ImageView ivFeedThumbnail;
        TextView tvPublishDate, tvDetail, tvJobCode, tvTitle, tvComment;
        private int mWidth;
        private int mHeight;

        public ViewHolder(final View v) {
            // store each of the layout's views inside the view holder
            super(v);

            //mView is used for onclick listener
            this.mView = v;
            ivFeedThumbnail = (ImageView) mView.findViewById(R.id.ivFeed);
            tvPublishDate = (TextView) mView.findViewById(R.id.tvPublishDate);
            tvDetail = (TextView) mView.findViewById(R.id.tvDetail);
            tvJobCode = (TextView) mView.findViewById(R.id.tvJobCode);
            tvTitle = (TextView) mView.findViewById(R.id.tvTitle);
            tvComment = (TextView) mView.findViewById(R.id.tvComments);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View holderView) {
                    onFeedClicked();

                }
            });

            //long press listener
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The action mode needs an AppCompatActivity context. mSelectedFeed is set for
                    // every list type, but only saved lists open the contextual bar; otherwise
                    // false is returned and the long press is not consumed.
                    if (mContext != null && mContext instanceof AppCompatActivity) {
                        int pos = getLayoutPosition();
                        if (pos >= 0) {
                            mSelectedFeed = mFeeds.get(pos);
                            if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_SAVED) {
                                AppCompatActivity activity = (AppCompatActivity) mContext;
                                activity.startSupportActionMode(mActionModeCallback);

                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }

        /**
         * Blog feeds open CustomWebViewActivity, brand or slideshow feeds open
         * SlideshowViewerActivity, and all other feeds open ArticleActivity. The brand path
         * returns early, so only blog and article taps reach the tracking beacon and the read
         * bookkeeping at the end.
         */
        private void onFeedClicked() {
            // The position is -1 while the list is being changed.
            if (getPosition() < 0) return;
            Feed feedItem = mFeeds.get(getPosition());

            if (feedItem != null) {
                if (feedItem.getIsBlog()) {
                    Intent intent = new Intent(mContext, CustomWebViewActivity.class);
                    String url = feedItem.getUri();
                    intent.putExtra(Constants.BUNDLE_PAGE_URL, url);
                    intent.putExtra(Constants.BUNDLE_OMNITURE_PAGENAME, "blog-article/view/");
                    intent.putExtra(Constants.BUNDLE_DEST_URL, "app-mp_blg_" + feedItem.getUrl());
                    mContext.startActivity(intent);
                } else if (feedItem.isBrand() || feedItem.isSlideShow()) {
                    try {
                        // Brand settings are set up from the stored decrypted preference and the
                        // logged-in user id before the viewer starts. Any exception in this block
                        // is logged, and the tap then has no further effect.
                        String policyCode = SharedPreferenceProvider.get().getDecrypted("pref_cookie", "");
                        String docId = RaltelorApplication.get().getLoggedInUserId();
                        BrandUtil.InitBrandConfig(policyCode, docId, OmnitureManager.get());
                        String slideShowUrl = feedItem.getUrl();
                        if (feedItem.isSlideShow()) {
                            // Only slideshows get the suffix from BrandUtil.toAppend added to
                            // their url; brand items keep the url unchanged.
                            slideShowUrl = slideShowUrl + BrandUtil.toAppend(slideShowUrl);
                        }
                        // Article type 3 sets the isBrandPlay extra and type 4 sets the
                        // isEditorial extra; slideType carries the type as text.
                        boolean isBrandPlay = feedItem.getArticleType() == 3;
                        Intent slideShowIntent = new Intent(mContext, SlideshowViewerActivity.class)
                                .putExtra("slideshowUrl", slideShowUrl)
                                .putExtra("activityId", feedItem.getActivityId())
                                .putExtra("tacticId", feedItem.getTCID())
                                .putExtra("orientationLock", feedItem.getOrientationLock())
                                .putExtra("parId", feedItem.getParId())
                                .putExtra("slideType", feedItem.getArticleType() + "")
                                .putExtra("isEditorial", (feedItem.getArticleType() == 4))
                                .putExtra("isBrandPlay", isBrandPlay);
                        // The cast after starting the activity requires mContext to be an
                        // Activity; a failing cast is caught below like any other exception.
                        mContext.startActivity(slideShowIntent);
                        ((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } catch (Exception e) {
                        Trace.e(TAG, e.getMessage());
                    }
                    return;
                } else {
                    Intent articleIntent = null;
                    articleIntent = new Intent(mContext,
                            ArticleActivity.class);
                    articleIntent.putExtra("articleid", feedItem.getArticleId());
                    // Passes the whole adapter list and the row position along with the article
                    // id.
                    articleIntent.putParcelableArrayListExtra("articles", mFeeds);
                    articleIntent.putExtra("position", getPosition());
                    articleIntent.putExtra("articlethumbnail", feedItem.getThumbUrl());
                    articleIntent.putExtra("show_share_action", feedItem.ismShowsShareable());
                    mContext.startActivity(articleIntent);
                    ((Activity) mContext).overridePendingTransition(
                            R.anim.fade_in, R.anim.fade_out);
                }
                // Promo rows send only the promo beacon with their position. Other rows send the
                // section beacon and are stored as read for the logged-in user, which dims them on
                // the next bind.
                if (feedItem.isPromo()) {
                    OmnitureManager.get().setBeacon("mp-ad-prmhdln", "" + getPosition());
                } else {
                    OmnitureManager.get().setBeacon("mp-sctn-hdln", "" + getPosition());
                    ArticleReadDatabase.saveRead(feedItem, RaltelorApplication.get().getLoggedInUserId());
                    mReadFeeds.add(feedItem.getArticleId());
                }
            }
        }

        /**
         * Fills the card from one feed; a null feed hides the whole row instead.
         */
        public void bindFeed(Feed feedItem) {

            //note: description should be truncated based on predefined number of characters
            if (feedItem != null) {
                // if there is a valid description
                if (!Extensions.IsNullOrEmpty(feedItem.getDetails())) {
                    tvDetail.setVisibility(View.VISIBLE);
                    String description = feedItem.getDetails();

                    // Example: a 450-character description is cut to its first 300 characters plus
                    // three dots before being parsed as HTML. A description of 300 characters or
                    // fewer is shown whole.
                    if (description.length() > 300) {
                        description = description.substring(0, 300) + "...";
                    }
                    tvDetail.setText(Html.fromHtml(description));

                } else {
                    //if the description is empty, then set the visibility to gone, so there is no space on the screen
                    tvDetail.setVisibility(View.GONE);
                }

                //set tvTitle with proper span
                applyTextSpan(feedItem.getConfTag(), feedItem.getTitle());

                // Promo cards show only the publication text, on the promo background. The
                // background is set in both branches because holders are reused for other rows.
                if (feedItem.isPromo()) {
                    tvPublishDate.setText(feedItem.getPublication());
                    if (mView instanceof CardView)
                        ((CardView) mView).setCardBackgroundColor(mContext.getResources().getColor(R.color.promo_background));
                } else {
                    if (mView instanceof CardView)
                        ((CardView) mView).setCardBackgroundColor(mContext.getResources().getColor(R.color.card_background));

                    String publicationDate = Utilities.getFormattedDate(feedItem.getDate());
                    String pubTitle = feedItem.getPublication();
                    // Example: publication "P" and formatted date "D" give "P, D". An empty
                    // publication gives just the date, and an empty date gives just the
                    // publication.
                    if (pubTitle == null || pubTitle.trim().length() <= 0) {
                        pubTitle = "";
                    }
                    if (publicationDate != null && publicationDate.trim().length() > 0) {
                        if (pubTitle.length() > 0) {
                            pubTitle += ", ";
                        }
                        pubTitle += publicationDate;
                    }
                    tvPublishDate.setText(pubTitle);
                }
                // Example: a count of 1 gives "1 Comment" and 4 gives "4 Comments"; zero or a
                // negative count hides the view.
                if (feedItem.CommentCount > 0) {
                    tvComment.setVisibility(View.VISIBLE);
                    if (feedItem.CommentCount == 1) {
                        tvComment.setText("1 Comment");
                    } else
                        tvComment.setText(String.format("%s Comments", feedItem.CommentCount));
                } else
                    tvComment.setVisibility(View.GONE);

                if (!Extensions.IsNullOrEmpty(feedItem.getJobCode())) {
                    tvJobCode.setVisibility(View.VISIBLE);
                    tvJobCode.setText(feedItem.getJobCode());
                } else {
                    tvJobCode.setVisibility(View.GONE);
                }
                // The default image is set first because a reused holder may still show the
                // previous feed's thumbnail.
                ivFeedThumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.medpulse_default_image));
                initImageLayout();
                if (!Extensions.IsNullOrEmpty(feedItem.getThumbUrl())) {
                    // On tablets the shared fetcher is switched to no resizing, with a target size
                    // from Utilities.calculateSize; phone rows leave its settings alone.
                    if (!mContext.getResources().getBoolean(R.bool.isPhone)) {
                        Tuples.Tuple item = Utilities.calculateSize(mContext.getResources(), 0.2857, 0.22);
                        mImageFetcher.setScaleType(ImageWorker.ResizeActions.NO_RESIZE);
                        mImageFetcher.setImageSize((Integer) item.item1, (Integer) item.item2);
                    }

                    // The requested size is the device width capped at 800, at a 4:3 ratio.
                    // Example: a 1080-pixel wide screen asks for "800:600" and a 720-pixel one for
                    // "720:540".
                    double screenWidth = Utilities.getDeviceWidth();
                    //property for scaling the image (measured in pixels)
                    double multiCdnResizeFactor;
                    // image width is capped at 800 pixels
                    if (screenWidth > 800) {
                        multiCdnResizeFactor = 800;
                    } else {
                        multiCdnResizeFactor = Utilities.getDeviceWidth();
                    }

                    double multiCdnResizeFactorHeight = (multiCdnResizeFactor * 3) / 4;

                    String multiCdnSize = ((int) multiCdnResizeFactor) + ":" + ((int) multiCdnResizeFactorHeight);


                    if (!mContext.getResources().getBoolean(R.bool.isPhone)) {

                        // On tablets the capped width shrinks to a column share. The height is
                        // computed from the unscaled width first, so the two lines must stay in
                        // this order. Example: width 800 gives "264:198" in portrait and "200:150"
                        // in landscape.
                        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            //is portrait
                            multiCdnResizeFactorHeight = (0.99 * multiCdnResizeFactor) / 4;
                            multiCdnResizeFactor = 0.33 * multiCdnResizeFactor;

                        } else {
                            //is landscape
                            multiCdnResizeFactorHeight = (0.75 * multiCdnResizeFactor) / 4;
                            multiCdnResizeFactor = 0.25 * multiCdnResizeFactor;


                        }
                        multiCdnSize = ((int) multiCdnResizeFactor) + ":" + ((int) multiCdnResizeFactorHeight);

                    }

                    // The resized url is stored as the view's tag and handed to the fetcher
                    // together with the ImageView.
                    String thumbNailUrl = Utilities.getThumbnailResizedUrl(feedItem.getThumbUrl(), multiCdnSize);
                    ivFeedThumbnail.setTag(thumbNailUrl);
                    mImageFetcher.loadImage(thumbNailUrl, ivFeedThumbnail);

                }

                // Read rows are dimmed, and other rows get full alpha back, because holders are
                // reused.
                if (hasReadFeed(feedItem.getArticleId())) {
                    this.mView.setAlpha(0.65f);//Will modify transparency for feed item list only
                } else
                    this.mView.setAlpha(1.0f);
            } else {
                this.mView.setVisibility(View.GONE);
            }

        }

        /**
         * Picks the thumbnail's screen fractions: full width and 0.3 height on phones, 0.33 by
         * 0.18 in tablet portrait, and 0.25 by 0.35 in tablet landscape.
         */
        private void initImageLayout() {
            //is Phone
            if (mContext.getResources().getBoolean(R.bool.isPhone)) {
                applyLayout(1.0, 0.3);
            }
            //is Tablet
            else {
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    //is portrait
                    applyLayout(0.33, 0.18);

                } else {
                    //is landscape
                    applyLayout(0.25, 0.35);

                }
            }
        }

        /**
         * Density is multiplied in and divided out again, so the result is about widthPixels times
         * the width share, and heightPixels times the height share minus the status bar, apart
         * from int truncation. Example: a 1080 by 1920 phone with a 75-pixel status bar and
         * density 3 gives 3240/3 = 1080 wide and 1503/3 = 501 high.
         */
        private void applyLayout(double screenWidthPercentage, double heightScreenPercentage) {

            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

            int statusBarHeight = ImageRequest.getStatusBarHeight(mContext.getResources());
            int w = (int) ((metrics.widthPixels) * screenWidthPercentage * metrics.density);
            int h = (int) (((metrics.heightPixels) * heightScreenPercentage - statusBarHeight) * metrics.density);
            ViewGroup.LayoutParams params = ivFeedThumbnail.getLayoutParams();
            // Nothing changes if the ImageView has no layout params yet.
            if (params != null) {
                params.width = (int) (w / metrics.density);
                params.height = (int) (h / metrics.density);
                com.beltenex.logging.Trace.v(TAG, "W:" + params.width + " H: " + params.height);
                ivFeedThumbnail.setLayoutParams(params);
            }


        }

        /**
         * Method to check if current feed list item has been visited or viewed.
         *
         * @param Id The ID of feed
         * @return boolean to indicate if the feed has been viewed.
         */
        public boolean hasReadFeed(String Id) {

            // Replaces the cached list with the read ids for the logged-in user on every call; a
            // null result becomes an empty list.
            mReadFeeds = ArticleReadDatabase.getReadFeeds(RaltelorApplication.get().getLoggedInUserId());

            if (mReadFeeds == null) {
                mReadFeeds = new ArrayList<String>();
            }

            return mReadFeeds.contains(Id);

        }

        /**
         * Apply span to title TextView
         *
         * @param prefix first part of span
         * @param title  rest of title parameter
         */
        private void applyTextSpan(String prefix, String title) {
            // A non-empty prefix gets a trailing space to keep it apart from the title. Example:
            // prefix "Tag" and title "T" give "Tag T", green over the first four characters and
            // bold over all five; an empty prefix leaves only the bold span.
            if (Extensions.IsNullOrEmpty(prefix)) prefix = "";
            else
                prefix = prefix + " ";
            String customizedTitle = prefix + title;
            // Set
            Spannable spannableText = new SpannableStringBuilder(
                    customizedTitle);
            // Initialize the span settings
            ForegroundColorSpan greenSpan = new ForegroundColorSpan(Color.rgb(81,141,16));
            StyleSpan bss = new StyleSpan(Typeface.BOLD);

            // Update the text color for selective text
            if ((!Extensions.IsNullOrEmpty(prefix)))
                spannableText.setSpan(greenSpan, 0, prefix.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // Update the text style for bold
            spannableText.setSpan(bss, 0, customizedTitle.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvTitle.setText(spannableText);

        }

    }

    /**
     * Callback the trash action uses to report that the list has become empty.
     */
    public interface IFeedRemoved {
        void onFeedRemoved(List<Feed> feeds);
    }
}
