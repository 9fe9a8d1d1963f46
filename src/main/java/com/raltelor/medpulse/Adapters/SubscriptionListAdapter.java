/*
 * Supplies the rows of a subscription grid: each Subscription becomes a card with an upper-cased
 * title, a subscribe toggle and a thumbnail. The constructor starts asynchronous requests on the
 * feed provider for feeds, blog images and Twitter images. Each request that completes sets shared
 * fields and calls notifyDataSetChanged, so onBindViewHolder runs again and loadImage can use the
 * data that has arrived. The row whose key is "feed_today" gets its own view type: its toggle is
 * hidden and it has no click listener. Clicking any other row saves the subscription through
 * SubscriptionDataProvider and updates both the model and the toggle.
 */
package com.raltelor.medpulse.Adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelor.medpulse.CustomViews.SubscriptionView;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.ImageRequest;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.imagelibrary.util.ImageWorker;
import com.beltenex.logging.Trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This adapter class provides the items to be displayed in recyclerview
 */
public class SubscriptionListAdapter extends RecyclerView.Adapter<SubscriptionListAdapter.ViewHolder> {
    /**
     * Log tag passed to Trace when a thumbnail request fails.
     */
    static String TAG = "SubscriptionListAdapter";
    private List<Subscription> mSubscriptions;
    private Context mContext;
    Enumerations.SubscriptionType mType;
    /**
     * View type codes returned by getItemViewType and checked in the ViewHolder constructor to
     * decide whether a row can be clicked.
     */
    int REQUIRED_TYPE = 0;
    int SUBSCRIBED_TYPE = 1;
    int UNSUBSCRIBED_TYPE = 2;
    /**
     * Set only by the specialities feed callback; until then non-blog, non-Twitter rows bind
     * without asking for a thumbnail.
     */
    boolean mFeedLoaded = false;
    /**
     * Maps a blog subscription id to its thumbnail URL; the whole map is replaced when
     * loadBlogImages completes.
     */
    HashMap<String, String> mBlogsThumbnail = new HashMap<String, String>();
    boolean mBlogsLoaded = false;
    ImageFetcher mImageFetcher;
    final IFeedProvider mFeedProvider;
    /**
     * One URL shared by every Twitter row; each completed Twitter request overwrites it, so all
     * Twitter rows show the URL that arrived last.
     */
    String mTwitterLeadImageUrl;


    public SubscriptionListAdapter(Context mContext, List<Subscription> subscriptions, Enumerations.SubscriptionType mType, ImageFetcher imageFetcher, IFeedProvider feedProvider) {
        this.mSubscriptions = subscriptions;
        this.mContext = mContext;
        this.mType = mType;
        mImageFetcher = imageFetcher;
        mFeedProvider = feedProvider;
        // Starts the loads as soon as the list is known; rows bound before the callbacks return
        // show no image until notifyDataSetChanged rebinds them.
        loadfeeds();
    }

    private void loadfeeds() {
        final List<String> specialities = new ArrayList<>();
        final List<String> blogs = new ArrayList<>();
        for (Subscription subscription : mSubscriptions) {
            // Tests the adapter's type, not the subscription's, so for a feed or columnist adapter
            // every subscription id is requested as a speciality, blogs and Twitter included.
            if (mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_FEED || mType == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_COLUMNIST) {
                specialities.add(subscription.getSubscriptionId());
            }
            if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
                blogs.add(subscription.getSubscriptionId());
            }
            if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_TWITTER) {
                // Issues a separate request for each Twitter subscription; errors are ignored, so
                // a failed request leaves the image empty.
                mFeedProvider.getTwitterImages(subscription.getSubscriptionId(), new ICallbackEvent<String, MedpulseException>() {

                    @Override
                    public void onCompleted(String result) {
                        mTwitterLeadImageUrl = result;
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(MedpulseException error) {

                    }
                });
            }
        }
        // Runs even when the speciality list is empty; the returned map is not kept, and
        // completion only sets mFeedLoaded so later thumbnail lookups go through
        // getThumbnailForSpeciality.
        mFeedProvider.getFeedForSpecialities(specialities, true, new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {
            @Override
            public void onCompleted(Map<String, List<Feed>> specialityFeeds) {
                mFeedLoaded = true;
                notifyDataSetChanged();
            }

            @Override
            public void onError(MedpulseException error) {

            }
        });
        // Blog images are requested only if at least one blog subscription exists, so mBlogsLoaded
        // stays false otherwise.
        if (blogs.size() > 0) {
            mFeedProvider.loadBlogImages(blogs, new ICallbackEvent<HashMap<String, String>, String>() {

                @Override
                public void onCompleted(HashMap<String, String> result) {
                    mBlogsLoaded = true;
                    mBlogsThumbnail = result;
                    notifyDataSetChanged();
                }

                @Override
                public void onError(String error) {

                }
            });
        }
    }

    @Override
    public SubscriptionListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate the subscription view  
        mContext = parent.getContext();
        // Inflating the layout
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // Inflated without attaching, but with the parent so the item gets layout params, which
        // initImageLayout then resizes.
        View view = mInflater
                .inflate(R.layout.subscription_item, parent, false);
        // Pass view to the viewholder
        return new SubscriptionListAdapter.ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(SubscriptionListAdapter.ViewHolder holder, int position) {
        // Guards against positions outside the list, for example after the list shrinks.
        if (position >= 0 && position < getItemCount())
            holder.bindSubscription(mSubscriptions.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < getItemCount()) {
            Subscription subscription = mSubscriptions.get(position);
            // The "feed_today" check comes before the subscribed flag, so that row is
            // REQUIRED_TYPE whatever its subscription state.
            if (isToday(subscription)) {
                return REQUIRED_TYPE;
            } else if (subscription.isIsSubscribed()) {
                return SUBSCRIBED_TYPE;
            } else return UNSUBSCRIBED_TYPE;
        }
        return UNSUBSCRIBED_TYPE;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows instead of throwing.
        return mSubscriptions == null ? 0 : mSubscriptions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        TextView mTitle;
        ImageView mSubscriptionImage;

        SubscriptionView mSubscriptionView;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.mView = itemView;
            mSubscriptionImage = (ImageView) itemView.findViewById(R.id.subscriptionImage);
            mTitle = (TextView) itemView.findViewById(R.id.tvTitle);

            mSubscriptionView = (SubscriptionView) itemView.findViewById(R.id.subscribe);

            initImageLayout();

            if (viewType == REQUIRED_TYPE) {
                // INVISIBLE rather than GONE keeps the toggle's space, so this row lines up with
                // the others.
                mSubscriptionView.setVisibility(View.INVISIBLE);
            } else if (viewType == UNSUBSCRIBED_TYPE || viewType == SUBSCRIBED_TYPE) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the position when the click happens, not when the holder was
                        // built, because holders are reused for different rows.
                        if (mSubscriptions != null && mSubscriptions != null && mSubscriptions.size() > getPosition() && getPosition() > -1) {
                            Subscription subscription = mSubscriptions.get(getPosition());
                            if (subscription != null && !isToday(subscription)) {
                                OmnitureManager.get().setBeacon("mp-mngsub", subscription.getSubscriptionId());
                                HashMap<String, String> data = new HashMap<String, String>();
                                // Sends an empty data map after the beacon that carries the
                                // subscription id.
                                OmnitureManager.get().adHocTrackingWithDictionary(data);
                                // A result of 0 marks the subscription as subscribed, 1 as
                                // unsubscribed, and any other value shows an error toast and
                                // leaves the model unchanged.
                                int result = SubscriptionDataProvider.saveUserData(subscription.getKey(), "user_saved_subscription");
                                if (result == 0) {
                                    subscription.setIsSubscribed(true);
                                    mSubscriptionView.setIsSubscribed(true);
                                } else if (result == 1) {
                                    subscription.setIsSubscribed(false);
                                    mSubscriptionView.setIsSubscribed(false);
                                } else {
                                    MedpulseException toastException = new MedpulseException("Error saving subscriptions");
                                    toastException.showToast(mContext, Toast.LENGTH_LONG);
                                }
                            }
                        }
                    }
                });
            }
        }

        public void bindSubscription(Subscription subscription) {
            if (subscription != null) {
                if (!Extensions.IsNullOrEmpty(subscription.getTitle())) {
                    mTitle.setText(subscription.getTitle().toUpperCase());
                } else {
                    mTitle.setText("");
                }
                mSubscriptionView.setIsSubscribed(subscription.isIsSubscribed());
                loadImage(subscription);
            } else {
                // A null entry hides the whole row instead of showing an empty card.
                mView.setVisibility(View.GONE);
            }
        }

        private void loadImage(Subscription subscription) {
            // Clears any background left from the subscription this recycled view showed before.
            mSubscriptionImage.setBackgroundDrawable(null);
            if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_TWITTER) {
                if (!Extensions.IsNullOrEmpty(mTwitterLeadImageUrl)) {
                    // Calls the thumbnail callback directly with the stored URL, so Twitter and
                    // blog rows share the resizing and fetch code used by the provider's callback.
                    new ThumbnailCallBack().onCompleted(mTwitterLeadImageUrl);
                }
            } else if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
                if (mBlogsLoaded && mBlogsThumbnail.containsKey(subscription.getSubscriptionId())) {
                    new ThumbnailCallBack().onCompleted(mBlogsThumbnail.get(subscription.getSubscriptionId()));
                }
            } else {
                if (mFeedLoaded) {
                    // Asynchronous; the callback loads the image into this holder's ImageView when
                    // the provider answers.
                    mFeedProvider.getThumbnailForSpeciality(subscription.getSubscriptionId(), true, new ThumbnailCallBack());
                }
            }
        }

        private void applyLayout(double horizontalRatio, double verticalRatio) {
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            int statusBarHeight = ImageRequest.getStatusBarHeight(mContext.getResources());
            int width = (int) ((metrics.widthPixels * horizontalRatio) * metrics.density);
            int height = (int) (((metrics.heightPixels * verticalRatio) - statusBarHeight) * metrics.density);
            ViewGroup.LayoutParams viewLayout = itemView.getLayoutParams();
            // Params are changed in place; if the item view has none, the default size from the
            // layout is kept.
            if (viewLayout != null) {
                viewLayout.width = (int) (width / metrics.density);
                viewLayout.height = (int) (height / metrics.density);
            }
        }

        private void initImageLayout() {
            // Phones use half the width and a quarter of the height; tablets use a third of the
            // width in portrait and a quarter in landscape, with a 4:3 box.
            if (mContext.getResources().getBoolean(R.bool.isPhone)) {
                applyLayout(0.5, 0.25);
            } else if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                applyTabletLayout(0.33f);
            } else {
                applyTabletLayout(0.25f);
            }
        }

        private void applyTabletLayout(float multiplier) {
            int width = (int) (multiplier * mContext.getResources().getDisplayMetrics().widthPixels);
            // Keeps a 4:3 shape: 1200 px wide at 0.33 gives 396 by 297.
            int height = (int) ((width * 3) / 4.0);
            ViewGroup.LayoutParams viewLayout = itemView.getLayoutParams();
            if (viewLayout != null) {
                viewLayout.width = width;
                viewLayout.height = height;
            }
        }

        class ThumbnailCallBack implements ICallbackEvent<String, MedpulseException> {

            @Override
            public void onError(MedpulseException error) {
                Trace.e(TAG, "Error getting image" + error);
            }

            @Override
            public void onCompleted(String result) {
                if (!Extensions.IsNullOrEmpty(result)) {
                    int thumbnailWidth = 800;
                    // Caps the base width at 800 px, so a 720 px device uses 720 and a 1440 px
                    // device uses 800.
                    if (Utilities.getDeviceWidth() <= 800) {
                        thumbnailWidth = Utilities.getDeviceWidth();
                    }
                    if (mContext.getResources().getBoolean(R.bool.isPhone)) {
                        int phonethumbnailWidth = (int) (thumbnailWidth * 0.5);
                        // Phone spec is half the base width by 1.5/4 of it: base 720 gives
                        // "360:270".
                        int phonethumbnailHeight = (int) (1.5 * thumbnailWidth / 4.0);
                        String phoneSizeSpec = phonethumbnailWidth + ":" + phonethumbnailHeight;
                        result = Utilities.getThumbnailResizedUrl(result, phoneSizeSpec);
                        // Stores the resized URL on the ImageView before the fetch starts.
                        mSubscriptionImage.setTag(result);
                        // NO_RESIZE is set on the shared fetcher because the URL already asks the
                        // server for the target size.
                        mImageFetcher.setScaleType(ImageWorker.ResizeActions.NO_RESIZE);
                        mImageFetcher.loadImage(result, mSubscriptionImage);
                    } else {
                        // Non-phone spec is a third of the base width in 4:3: base 800 gives 264
                        // and 198, so "264:198".
                        int imageWidth = (int) (thumbnailWidth * 0.33f);
                        int imageHeight = (3 * imageWidth) / 4;
                        String imageSizeSpec = imageWidth + ":" + imageHeight;
                        result = Utilities.getThumbnailResizedUrl(result, imageSizeSpec);
                        mSubscriptionImage.setTag(result);
                        mImageFetcher.setScaleType(ImageWorker.ResizeActions.NO_RESIZE);
                        mImageFetcher.loadImage(result, mSubscriptionImage);
                    }
                }
            }
        }
    }

    private boolean isToday(Subscription subscription) {
        // Matched without regard to case; a null or empty key is never the today row.
        return !Extensions.IsNullOrEmpty(subscription.getKey()) && subscription.getKey().equalsIgnoreCase("feed_today");
    }

}
