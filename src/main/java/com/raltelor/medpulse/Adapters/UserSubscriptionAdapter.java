/*
 * Shows the user's subscriptions as cards in a RecyclerView: on phones position 0 is a larger
 * "today" card, the last position is an "add subscription" card, and the rest are regular items.
 * The constructor and setSubscriptionData call loadfeeds, which starts async requests for
 * speciality feeds, blog thumbnails and Twitter lead images. Each completion stores a flag or URL
 * in shared fields and calls notifyDataSetChanged, so bindFeed runs again and loadThumbnail can
 * pick the image source that is now ready. Dragging reorders the list and persists the order
 * through saveSubscriptions; clicks select an item and attach a fragment through the fragment
 * listener.
 */
package com.raltelor.medpulse.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.SubscriptionActivity;
import com.raltelor.medpulse.CustomViews.AddSubscriptionView;
import com.raltelor.medpulse.Fragments.HomeFragment;
import com.raltelor.medpulse.Fragments.SubscriptionTabFragment;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.Interfaces.ISubscriptionSelectedListener;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Subscription;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserSubscriptionAdapter extends
        RecyclerView.Adapter<UserSubscriptionAdapter.ViewHolder> implements
        HomeFragment.TouchListener {
	/**
	 * Receives the fragment to attach when a card is clicked; setFragmentListener can swap it
	 * later.
	 */
	IFragmentListener mFragmentListener;
	final IFeedProvider mFeedProvider;
	/**
	 * The last element stands for the add card: getItemViewType, bindFeed, onItemMove and
	 * saveSubscriptions all treat index size()-1 specially.
	 */
	List<Subscription> mSubscriptionData;
	static String TAG = UserSubscriptionAdapter.class.getSimpleName();
	/**
	 * Becomes true once the speciality feed request completes; until then loadThumbnail does not
	 * ask for speciality thumbnails.
	 */
	boolean mFeedDataLoaded = false;
	/**
	 * Blog thumbnail URLs keyed by subscription id, replaced as a whole by the loadBlogImages
	 * callback.
	 */
	HashMap<String, String> mBlogsThumbnail = new HashMap<String, String>();
	boolean mBlogsLoaded = false;
	boolean mTwitterImage = false;
	/**
	 * Taken from the parent in onCreateViewHolder, so it is null until the first view holder is
	 * created.
	 */
	Context mContext;
	FragmentManager mFragmentManager;
	ImageFetcher mImageFetcher;
	ISubscriptionSelectedListener mSelectionListener;
	
	/*************** Twitter ********************/
	String mTwitterLeadImageUrl;

	public UserSubscriptionAdapter(List<Subscription> subscriptionData,
			IFragmentListener fragmentListener, FragmentManager fragmentManager,
			ImageFetcher imageFetcher, ISubscriptionSelectedListener selectionListener,
			IFeedProvider feedProvider) {
		mSubscriptionData = subscriptionData;
		mFragmentListener = fragmentListener;
		mFeedProvider = feedProvider;
		mFragmentManager = fragmentManager;
		mImageFetcher = imageFetcher;
		mSelectionListener = selectionListener;
		// Ids come from Subscription.UniqueId in getItemId, which lets RecyclerView keep views
		// matched to items across reorders.
		setHasStableIds(true);
		loadfeeds();
	}

	/**
	 * Clears the loaded flags and the Twitter URL so thumbnails are not drawn from the previous
	 * list's data; the refresh itself comes from the notifyDataSetChanged calls in the loadfeeds
	 * callbacks.
	 */
	public void setSubscriptionData(List<Subscription> sData){
		mSubscriptionData = sData;
		mFeedDataLoaded = false;
		mBlogsLoaded = false;
		mTwitterLeadImageUrl = "";
		loadfeeds();
	}
	
	public void setFragmentListener(IFragmentListener listener) {
		mFragmentListener = listener;
	}

	/**
	 * Sorts subscriptions into requests. For example, [speciality A, blog B, twitter T, saved S]
	 * gives specialityIds [A], blogIds [B] and one Twitter image request for T; a speciality with
	 * an empty id is left out.
	 */
	private void loadfeeds() {

		List<String> specialityIds = new ArrayList<String>();
		List<String> blogIds = new ArrayList<String>();
		if (mSubscriptionData != null) {
			for (Subscription s : mSubscriptionData) {
				if (s.getType() != Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_TWITTER
						&& s.getType() != Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG
						&& s.getType() != Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_SAVED
						&& !Extensions.IsNullOrEmpty(s
								.getSubscriptionId()))
					specialityIds.add(s.getSubscriptionId());

				if (s.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG)
					blogIds.add(s.getSubscriptionId());

				if (s.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_TWITTER) {
					// Each Twitter subscription starts its own request, but every result goes into
					// the same mTwitterLeadImageUrl field.
					mFeedProvider.getTwitterImages(s.getSubscriptionId(),
							new ICallbackEvent<String, MedpulseException>() {

								@Override
								public void onCompleted(String Url) {
									mTwitterLeadImageUrl = Url;
									notifyDataSetChanged();
								}

								// Errors are ignored, so the Twitter card simply keeps no image.
								@Override
								public void onError(MedpulseException error) {

								}
							});
				}

			}

			// Runs even when specialityIds is empty; the result map is not kept here, only the
			// flag, and loadThumbnail later fetches each speciality's thumbnail from the provider.
			mFeedProvider.getFeedForSpecialities(specialityIds, true,
					new ICallbackEvent<Map<String, List<Feed>>, MedpulseException>() {

						@Override
						public void onCompleted(Map<String, List<Feed>> result) {
							mFeedDataLoaded = true;
							notifyDataSetChanged();
						}

						@Override
						public void onError(MedpulseException error) {

						}

					});

			// The blog request is made only when there is at least one blog subscription.
			if (blogIds.size() > 0)
				mFeedProvider.loadBlogImages(blogIds,
						new ICallbackEvent<HashMap<String, String>, String>() {

							@Override
							public void onCompleted(
									HashMap<String, String> blogThumbnails) {
								mBlogsLoaded = true;
								mBlogsThumbnail = blogThumbnails;
								notifyDataSetChanged();
							}

							@Override
							public void onError(String error) {

							}
						});
		}
	}

	@Override
	public void onItemMove(int fromPosition, int toPosition) {
		// Drops moves onto the first or the last index, keeping the top card and the add card in
		// place; with 5 items, a move to 0 or to 4 is ignored.
		if(toPosition == 0 || toPosition == mSubscriptionData.size() -1)
			return;
		// Remove then insert at toPosition shifts the items in between by one, which matches what
		// notifyItemMoved animates.
		Subscription item = mSubscriptionData.remove(fromPosition);
		mSubscriptionData.add(toPosition, item);
		notifyItemMoved(fromPosition, toPosition);
		// Every accepted move persists the new order at once.
		saveSubscriptions();
	}

	/**
	 * viewtype 0 is the phone "today" card, 1 a regular item and 2 the add card; only types 0 and
	 * 1 look up the text, image and highlight views.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements
			HomeFragment.ItemTouchHelperViewHolder {

		public View mView;
		TextView tvTitle;
		ImageView ivImage;
		TextView tvFeed;
		CardView cardView;
		LinearLayout layout;
		AddSubscriptionView customAdd;
		private View mLeftHighlight;
		private View mRightHighlight;
        private View mBottomHighlight;
		private View mTwitterLogo;
		private View mBlogLogo;

		ViewHolder(View v, int viewtype) {
			super(v);

			cardView = (CardView) v.findViewById(R.id.card_view);
			// Uses the adapter's mContext, which onCreateViewHolder sets before creating the
			// holder.
			initImageLayout(viewtype);
			if (viewtype == 0 || viewtype == 1) {
				layout = (LinearLayout) v.findViewById(R.id.llText);				
				tvTitle = (TextView) v.findViewById(R.id.tvTitle);
				ivImage = (ImageView) v.findViewById(R.id.subscriptionImage);
				tvFeed = (TextView) v.findViewById(R.id.tvFeed);
				mTwitterLogo = v.findViewById(R.id.twitter_logo);
				mBlogLogo = v.findViewById(R.id.blog_logo);
				mLeftHighlight = v.findViewById(R.id.left_hightlight);
				mRightHighlight = v.findViewById(R.id.right_hightlight);
				mBottomHighlight = v.findViewById(R.id.bottom_hightlight);
				mView = v;
				
				//Add clicklistner for item
				v.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Clears selection on every subscription before marking this one, so at
						// most one stays selected after the click.
						int pos = getPosition();
						Subscription s = mSubscriptionData.get(pos);
						if (s != null) {
							for (Subscription o : mSubscriptionData) {
								o.setIsSelected(false);
							}
							s.setIsSelected(true);
	                        mSelectionListener.onSubscriptionSelected(pos);
							Bundle extras = new Bundle();
							extras.putString("subscriptionid",
									s.getSubscriptionId());
							extras.putString("subscriptiontitle", s.getTitle());
							// The type ordinal is only put into the extras when the type is
							// non-null; Twitter subscriptions open the Twitter fragment, and
							// everything else opens the feed list.
							if (s.getType() != null)
								extras.putInt("subscriptiontype", s.getType()
										.ordinal());
							if (s.getType() != null
									&& s.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_TWITTER)
								mFragmentListener.attachFragmentWithTag(
										Enumerations.FragmentTags.TAG_TWITTER_FRAGMENT,
										extras);
							else
								mFragmentListener.attachFragmentWithTag(
										Enumerations.FragmentTags.TAG_FEED_LIST, extras);
							// Rebinds every card so the selection highlight moves on tablets.
							notifyDataSetChanged();
						}
					}
				});
					
			}else if(viewtype == 2) {
				customAdd = (AddSubscriptionView) v.findViewById(R.id.customAdd);
				
				v.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Phones open SubscriptionActivity with a fade; the cast requires mContext
						// to be an Activity. Other devices show SubscriptionTabFragment as a
						// dialog whose change callback re-attaches the user subscription fragment.
						if (mContext.getResources().getBoolean(R.bool.isPhone)) {
							Intent intent = new Intent(mContext,
									SubscriptionActivity.class);
							mContext.startActivity(intent);
							((Activity) mContext).overridePendingTransition(R.anim.fade_in,
									R.anim.fade_out);
						} else {
							
							SubscriptionTabFragment.newInstance(new SubscriptionTabFragment.ISubscriptionChangedCallback() {
								
								@Override
								public void subscriptionChanged() {
									mFragmentListener.attachFragmentWithTag(Enumerations.FragmentTags.TAG_USER_SUBSCRIPTION, new Bundle());
								}
							}).show(mFragmentManager, "subscriptionadd");
							
						}						
					}
				});
			}
		}

		/**
		 * Highlights change only when all three views exist in the inflated layout.
		 */
		private void showHighlights() {
			if (mLeftHighlight != null && mBottomHighlight != null && mRightHighlight != null)
			{
				mLeftHighlight.setVisibility(View.VISIBLE);
				mRightHighlight.setVisibility(View.VISIBLE);
				mBottomHighlight.setVisibility(View.VISIBLE);
			}
		}
		
		private void hideHightlights() {
			if (mLeftHighlight != null && mBottomHighlight != null && mRightHighlight != null)
			{
				mLeftHighlight.setVisibility(View.GONE);
				mRightHighlight.setVisibility(View.GONE);
				mBottomHighlight.setVisibility(View.GONE);
			}
		}

		/**
		 * The last position only redraws the add view; a null subscription hides its card;
		 * highlight and background colour are set only on non-phone devices.
		 */
		public void bindFeed(Subscription subscription, int position) {
			if (position == mSubscriptionData.size() - 1) {
				if(customAdd != null)
					customAdd.invalidate();
			} else if (subscription != null) {
				tvTitle.setText(subscription.getTitle());
				loadText(subscription,position);
				loadThumbnail(subscription,position);
				if (!mContext.getResources().getBoolean(R.bool.isPhone)){
				    if (subscription.isSelected()){
				    	showHighlights();
				    	layout.setBackgroundColor(mContext.getResources().getColor(R.color.medscapeblue));
				    }else{
				    	hideHightlights();
				    	layout.setBackgroundColor(mContext.getResources().getColor(R.color.list_item_title_overlay));
				    }
				}

				if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_TWITTER) {
					if (mTwitterLogo != null)
						mTwitterLogo.setVisibility(View.VISIBLE);
				} else {
					if (mTwitterLogo != null)
						mTwitterLogo.setVisibility(View.GONE);
				}
				if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
					if (mBlogLogo != null)
						mBlogLogo.setVisibility(View.VISIBLE);
				} else {
					if (mBlogLogo != null)
						mBlogLogo.setVisibility(View.GONE);
				}
			} else {
				mView.setVisibility(View.GONE);
			}
		}

		private void loadText(Subscription subscription, int position) {
			// Only the phone top card gets a text line: the title of today's feed, set when the
			// provider returns a non-null feed.
			if(mContext.getResources().getBoolean(R.bool.isPhone) && position == 0){
				List<String> topFeed = new ArrayList<String>(); 
				topFeed.add(subscription.getSubscriptionId());

				mFeedProvider.getTodayFeed(true, new ICallbackEvent<Feed, MedpulseException>() {
					
					@Override
					public void onError(MedpulseException error) {
						Trace.e(TAG,error.getMessage());
					}

					@Override
					public void onCompleted(Feed result) {
						if(result != null){
							tvFeed.setText(result.getTitle());
						}
					}
				});
			}
		}

		private void loadThumbnail(Subscription subscription, int position) {

			// Clearing first keeps a recycled view from showing the previous item's image while
			// the new one loads or when no source is ready yet.
			ivImage.setImageDrawable(null);

			// The saved-articles entry is matched by its id and uses the first saved article that
			// has a thumbnail URL, or the default image if there is none.
			if (subscription.getSubscriptionId().equals("user_saved_articles")) {
				
				List<Feed> favorites = mFeedProvider.getSavedArticles();

				boolean isImageAvailable = false;
				for(Feed feed : favorites){
					if(!com.beltenex.utils.Extensions.IsNullOrEmpty(feed.getThumbUrl()) && !isImageAvailable){
						isImageAvailable = true;
						new ImageCallback(position).onCompleted(feed.getThumbUrl());
					}
				}
				
				if(!isImageAvailable)
					ivImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.medpulse_default_image));
					
			} else if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_TWITTER) {
				// Shows nothing until the Twitter callback has stored a non-empty URL; that later
				// notifyDataSetChanged rebinds the card.
				if (!Extensions
						.IsNullOrEmpty(mTwitterLeadImageUrl)) {

					new ImageCallback(position).onCompleted(mTwitterLeadImageUrl);
				}
			} else if (subscription.getType() == Enumerations.SubscriptionType.SUBSCRIPTION_TYPE_BLOG) {
				if (mBlogsLoaded
						&& mBlogsThumbnail.containsKey(subscription
								.getSubscriptionId()))
					new ImageCallback(position).onCompleted(mBlogsThumbnail.get(subscription
							.getSubscriptionId()));
			} else {
				// Speciality thumbnails are requested only after the speciality feed load has
				// finished, and the provider answers through ImageCallback.
				if (mFeedDataLoaded)
					mFeedProvider.getThumbnailForSpeciality(
							subscription.getSubscriptionId(), true, new ImageCallback(position));
			}
		}

		@Override
		public void onItemSelected() {

		}

		@Override
		public void onItemClear() {

		}
		
		/**
		 * Keeps the bound position so the image size can be chosen; it serves as the provider's
		 * async callback and is also called directly with known URLs.
		 */
		class ImageCallback implements ICallbackEvent<String, MedpulseException>
		{		int position = 0;
			public ImageCallback(int pos) {
				position = pos;
					}
			
			@Override
			public void onError(MedpulseException error) {
				Trace.e(TAG, error.getMessage());
				
			}

			@Override
			public void onCompleted(String image) {
			if (!Extensions.IsNullOrEmpty(image)) {

					// The requested width is the device width capped at 800, and the height is 3/4
					// of it: 1080 gives "800:600", and 600 gives "600:450".
					String imageSize = "";
					double width = 0;
					if (Utilities.getDeviceWidth() > 800) {
						width = 800;
					} else {
						width = Utilities.getDeviceWidth();
					}
					imageSize = (int) width
							+ ":" + (int) (width * (0.75));
					
					if(mContext.getResources().getBoolean(R.bool.isPhone)){
						// On phones the top card requests the full-width string; other phone cards
						// use half the device width, capped at 800, so 1080 gives 540 and
						// "540:405".
						if(position == 0){

							Tuples.Tuple size = Utilities.calculateSize(
									mContext.getResources(),1, 0.45);
							mImageFetcher.setImageSize((Integer) size.item1, (Integer) size.item2);
							String resizedUrl = Utilities.getThumbnailResizedUrl(image,
									imageSize);
							// The tag records the URL this view was last asked to show.
							ivImage.setTag(resizedUrl);
							mImageFetcher.setScaleType(ImageWorker.ResizeActions.NO_RESIZE);
							mImageFetcher.loadImage(resizedUrl, ivImage);
						}else{
							
							int newWidth = (int) (0.5 * Utilities.getDeviceWidth());
							
							if(newWidth > 800)
								newWidth = 800;
							
							imageSize = newWidth + ":" + (int) (newWidth * (0.75));
							Tuples.Tuple size = Utilities.calculateSize(
									mContext.getResources(),0.5, 0.25);
							mImageFetcher.setImageSize((Integer) size.item1, (Integer) size.item2);
							mImageFetcher.setScaleType(ImageWorker.ResizeActions.NO_RESIZE);
							String resizedUrl = Utilities.getThumbnailResizedUrl(image,
									imageSize);
							ivImage.setTag(resizedUrl);
							mImageFetcher.loadImage(resizedUrl, ivImage);
						}
					}else{
						// Tablet cards use about 2/7 of the width and a height of 0.8571/4 of it:
						// width 800 gives "228:171".
						imageSize = (int) (width * 0.2857) + ":"
						+ (int) ((width * 0.8571) / 4);
						Tuples.Tuple size = Utilities.calculateSize(
								mContext.getResources(), 0.2857, 0.22);
						mImageFetcher.setScaleType(ImageWorker.ResizeActions.NO_RESIZE);
						mImageFetcher.setImageSize((Integer) size.item1, (Integer) size.item2);
						String resizedUrl = Utilities.getThumbnailResizedUrl(image,
								imageSize);
						ivImage.setTag(resizedUrl);
						mImageFetcher.loadImage(resizedUrl, ivImage);
					}
						
				}
				else
					ivImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.medpulse_default_image));
				
			}
		}
		
		/**
		 * Chooses card size factors by device and view type, and on tablets by orientation; the
		 * phone and tablet-portrait factors match the calculateSize calls in ImageCallback.
		 */
		private void initImageLayout(int viewType){
			if(mContext.getResources().getBoolean(R.bool.isPhone)){
				if(viewType == 0)
					applyLayout(1,0.45);
				else
					applyLayout(0.5,0.25);
			}else{
				if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					applyLayout(0.2857,0.22);
				else
					applyLayout(0.25, 0.35);
			}
		}
		
		private void applyLayout(double widthFactor, double heightFactor){
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			int statusBarHeight = ImageRequest.getStatusBarHeight(mContext.getResources());
	
			// Multiplying by density here and dividing by it below cancels out, apart from
			// truncation. For 1080x1920, density 3, factors 1 and 0.45 and a 72px status bar,
			// width is 3240/3 = 1080 and height is (864-72)*3/3 = 792.
			int widthPixels = (int) (metrics.widthPixels * widthFactor * metrics.density);
			int heightPixels = (int) (((metrics.heightPixels * heightFactor) - statusBarHeight) * metrics.density);
			ViewGroup.LayoutParams params = itemView.getLayoutParams();
			// Views without layout params keep their inflated size.
			if(params != null){
				params.width = (int)(widthPixels / metrics.density);
				params.height = (int) (heightPixels / metrics.density);
				Trace.v(TAG, "W:" + params.width + " H: " + params.height);
			}
		}
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Positions outside 0..getItemCount()-1 are skipped rather than read from the list.
		if (position >= 0 && position < getItemCount())
			holder.bindFeed(mSubscriptionData.get(position), position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		View v = null;
		mContext = parent.getContext();
		if (viewType == 0) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.user_subscription_today, parent, false);
			return new ViewHolder(v, 0);
		} else if (viewType == 1) {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.user_subscription_item, parent, false);
			return new ViewHolder(v, 1);
		} else {
			v = LayoutInflater.from(mContext).inflate(
					R.layout.user_subscription_add, parent, false);
			return new ViewHolder(v, 2);
		}
	}

	@Override
	public int getItemCount() {
		return mSubscriptionData == null ? 0 : mSubscriptionData.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The phone top-card check comes before the last-position check, so on a phone with a
		// single item position 0 returns 0.
		if (position == 0 && Utilities.isPhone())
			return 0;
		else if (position == mSubscriptionData.size() - 1)
			return 2;
		return 1;
	}

	@Override
	public long getItemId(int position) {
        // Stable ids depend on UniqueId being distinct for each subscription.
        return mSubscriptionData.get(position).UniqueId;
	}

    /**
     * Linear search by UniqueId; returns -1 when no subscription has that id.
     */
    public int getPositionForId(long value) {
        for (int i=0; i < mSubscriptionData.size(); i++) {
            if (mSubscriptionData.get(i).UniqueId == value) {
                return i;
            }
        }
        return -1;
    }

	public void saveSubscriptions() {
		// LinkedHashSet keeps list order and drops repeated keys: keys a, b, a plus the add card
		// are saved as "a,b".
		Set<String> savedKeys = new LinkedHashSet<String>();
		// Stops before the last element so the add card is not saved.
		for (int i=0; i < mSubscriptionData.size() - 1; i ++) {
			Subscription subscription = mSubscriptionData.get(i);
			savedKeys.add(subscription.getKey());	
		}		
		// Any exception while joining or saving is swallowed, so a failed save leaves the previous
		// stored order.
		try {
			String subscriptions = TextUtils.join(",", savedKeys);
			SharedPreferenceProvider.get().saveEncrypted("user_saved_subscription", subscriptions);
		} catch (Exception e) {
		}
	}
}
