/*
 * Shows a swipeable pager of article feeds passed in through intent extras, starting on the page
 * whose article id matches the "articleid" extra, after brand feeds are removed from the list. The
 * same filtered list backs the pager adapter and mCurrentFeed, so list indices are page indices.
 * Two image fetchers are built once in onCreate, shared with the pages through their getters,
 * paused in onPause and closed in onDestroy. Each resume records a page view for the visible feed.
 * In push mode the first feed's content is fetched asynchronously, the title is blank, and back or
 * up leads to HomeActivity.
 */
package com.raltelor.medpulse.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.raltelor.medpulse.Adapters.ArticlePagerAdapter;
import com.raltelor.medpulse.CustomViews.CustomViewPager;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.FeedProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.RequestHelper;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.imagelibrary.util.ImageWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ArticleActivity extends BaseActivity implements IFragmentListener {

    //region Fields
    private static final String TAG = ArticleActivity.class.getSimpleName();
    /**
     * Kept in step with hideToolbar and showToolbar, and read through isToolBarHidden.
     */
    public boolean mIsToolbarHidden = false;
    CustomViewPager mViewPager;
    /**
     * Feed on the visible page: set from the start position in onCreate and re-read in onResume;
     * setTitleBar and sendOmniture read it.
     */
    Feed mCurrentFeed;
    /**
     * List from the "articles" extra with brand feeds removed; the adapter gets this same list.
     */
    ArrayList<Feed> mFeeds;
    ArticlePagerAdapter mAdapter;

    /**
     * Sized from mArticleImageSize in onCreate; null before then and after onDestroy.
     */
    private ImageFetcher mImageFetcher;
    private ImageFetcher mThumbnailFetcher;
    /**
     * Set by sendOmnitureForPush so that later resumes track the current page instead.
     */
    private boolean mIsOmniturePushSent;
    private boolean mIsInitialized;
    /**
     * item1 is the width and item2 the height, in pixels.
     */
    private Tuples.Tuple<Integer, Integer> mArticleImageSize;

    /**
     * Defaults to true and is then replaced by the "show_share_action" extra.
     */
    private boolean mShowShare = true;
    /**
     * From the "viewing_push" extra; changes the content fetch, the title, the page-view tracking
     * and back navigation.
     */
    private boolean mIsPush;
    //endregion

    //region ImageFetcher Code
    public ImageFetcher getThumbnailFetcher() {
        return mThumbnailFetcher;
    }
    public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }

    //endregion

    //region Constructors


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Drops any requests still pending in RequestHelper before this screen issues its own.
        RequestHelper.getInstance().cancelPending();

        final Intent intent = getIntent();
        setContentView(R.layout.activity_article);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar b = getSupportActionBar();
        b.setDisplayHomeAsUpEnabled(true);

        mViewPager = (CustomViewPager)findViewById(R.id.vpPager);
        // Null when the extra is absent.
        mFeeds = intent.getParcelableArrayListExtra("articles");
        mShowShare = intent.getBooleanExtra("show_share_action",true);

        mIsPush = intent.getBooleanExtra("viewing_push",false);

        // Only the first feed is fetched. The call is asynchronous, so onCompleted runs after this
        // method has built the adapter, and it writes into the Feed object the list already holds.
        if(mIsPush && !Extensions.IsListNullOrEmpty(mFeeds))
        {

            final Feed firstFeed = mFeeds.get(0);
            FeedProvider.get().getArticle(firstFeed.getArticleId(), true,new ICallbackEvent<Article, MedpulseException>() {
                @Override
                public void onError(MedpulseException e) {
                   // On failure a short toast is shown and the feed keeps the details and title it
                   // arrived with.
                   e.showToast(getApplicationContext(),Toast.LENGTH_SHORT);
                }

                @Override
                public void onCompleted(Article result) {

                    //set the content on the first feed
                    firstFeed.setDetails( result.Content.toString() );
                    firstFeed.setTitle( result.Title );
                }
            });

        }

        if(mFeeds != null) {
            // Iterating over a copy lets the original be changed without a
            // ConcurrentModificationException; e.g. [A, brandB, C] becomes [A, C], so C is page 1.
            for (Feed feed : new ArrayList<>(mFeeds)) {
                if (feed.isBrand()) {
                    mFeeds.remove(feed);
                }
            }
        }

        //Set up the pager adapter
        mAdapter = new ArticlePagerAdapter(this,getSupportFragmentManager(),mFeeds,mShowShare,mIsPush);
        mViewPager.setAdapter(mAdapter);
        String articleId = intent.getStringExtra("articleid");

        // Stays 0 when no id matches, or when the extra is absent, because equalsIgnoreCase(null)
        // is false; e.g. ids [a1, a2, a3] with "A2" gives 1.
        int keyPosition = 0;
        //Find the position of the current featured article
        for(int i = 0;i < mFeeds.size();i++ )
        {
            if(mFeeds.get(i).getArticleId().equalsIgnoreCase(articleId)) {
                keyPosition = i;
                break;
            }
        }

        // The start page is set before the adapter is registered as page-change listener, so the
        // adapter gets no page-selected call for it.
        mViewPager.setCurrentItem(keyPosition);
        mCurrentFeed = mFeeds.get(keyPosition);
        // mCurrentFeed must be set first, because setTitleBar reads its article type.
        setTitleBar(keyPosition,mFeeds.size());

        mViewPager.setOnPageChangeListener(mAdapter);

        // The isPhone resource bool locks phones to portrait; larger screens may rotate.
        if(getResources().getBoolean(R.bool.isPhone))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Shared element transitions exist only from Lollipop; older versions skip the duration
        // setting.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getSharedElementEnterTransition().setDuration(getResources().getInteger (R.integer.transition_duration_millis));
        }

        // The true argument reverses the drawing order, so the left page is drawn above the page
        // that DepthPageTransformer shrinks and fades behind it.
        mViewPager.setPageTransformer (true, new DepthPageTransformer ());

        // The phone size is the full width and 28% of the height minus the status bar; e.g.
        // 1080x1920 with a 72 px bar gives (int)(537.6 - 72) = 465, so 1080x465. Tablets use 75%
        // of the width and 45% of the height.
        if(getResources().getBoolean(R.bool.isPhone))
        {
            mArticleImageSize = calculateSize(1,0.28);

        }
        else
        {
            mArticleImageSize = calculateSize(.75,0.45);
        }

        int imageHeight = mArticleImageSize.item2;
        int imageWidth = mArticleImageSize.item1;

        // The fetcher shares the application image cache and shows a placeholder that fades into
        // the loaded image.
        mImageFetcher = new ImageFetcher(this,imageWidth,imageHeight);
        mImageFetcher.setScaleType(ImageWorker.ResizeActions.NO_RESIZE);
        mImageFetcher.addImageCache(getSupportFragmentManager(), RaltelorApplication.getImageCache());
        mImageFetcher.setLoadingImage(R.drawable.placeholder_image);
        mImageFetcher.setImageFadeIn(true);

        //Initialize Thumbnail image loader
        mThumbnailFetcher = new ImageFetcher(this,100,75);
        mThumbnailFetcher.setScaleType(ImageWorker.ResizeActions.SAMPLESIZE4);
        mThumbnailFetcher.addImageCache(getSupportFragmentManager(), RaltelorApplication.getImageCache());


    }

    //endregion

    //region State Recovery
    @Override
    protected void onResume() {
        super.onResume();

        //Get the current feed on rotation and configuration change
        int currentPosition = mViewPager.getCurrentItem();
        mCurrentFeed = mFeeds.get(currentPosition);

        // The push page view is sent at most once per activity instance; every other resume tracks
        // the visible feed.
        if (mIsPush && !mIsOmniturePushSent) {
           sendOmnitureForPush();
        } else {
            sendOmniture();
        }

        //Imageloader code
        mImageFetcher.setExitTasksEarly(false);
        mThumbnailFetcher.setExitTasksEarly(false);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Image work stops early and the caches are flushed while the activity is not in front.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        mThumbnailFetcher.setExitTasksEarly(true);
        mThumbnailFetcher.flushCache();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the fetchers makes their getters return null after destruction.
        if (mImageFetcher != null) {
            mImageFetcher.flushMemoryCache();
            mImageFetcher.closeCache();
            mImageFetcher = null;
        }
        if (mThumbnailFetcher != null) {
            mThumbnailFetcher.flushMemoryCache();
            mThumbnailFetcher.closeCache();
            mThumbnailFetcher = null;
        }

    }

    /**
     * The flag is set before the checks, so a first feed that is skipped (empty id, slideshow or
     * promo) is still not retried. This method tracks the first feed, not the current page, under
     * a "view-push" page name.
     */
    private void sendOmnitureForPush() {
        mIsOmniturePushSent = true;
        if (mFeeds != null && mFeeds.size() > 0) {
            Feed singleFeed = mFeeds.get(0);
            //send Omniture
            if (singleFeed != null && !Extensions.IsNullOrEmpty(singleFeed.getArticleId()) && !singleFeed.isSlideShow() && !singleFeed.isPromo()) {
                HashMap hashMap = new HashMap();
                hashMap.put("pageName", "viewarticle/view-push/" + singleFeed.getArticleId());
                OmnitureManager.get().trackPage(hashMap);
            }

        }
    }

    /**
     * Sends "viewarticle/view/" plus the id of the current feed, e.g. "viewarticle/view/123".
     * Slideshows, promos and feeds with an empty id are not tracked.
     */
    public void sendOmniture() {
        if(!Extensions.IsNullOrEmpty(mCurrentFeed.getArticleId()) && !mCurrentFeed.isSlideShow() && !mCurrentFeed.isPromo() )
        {
            HashMap hashMap = new HashMap();
            hashMap.put("pageName", "viewarticle/view/" + mCurrentFeed.getArticleId());
            OmnitureManager.get().trackPage(hashMap);
        }
    }

    //endregion

    //region Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In push mode the title is blank; otherwise article type 1 gets a fixed info title and every
     * other type is formatted with position + 1 and size, e.g. index 1 of 3 passes 2 and 3.
     */
    private void setTitleBar(int position,int size)
    {
        if(mIsPush)             {
            ActionBar b = getSupportActionBar();
            b.setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");


        }
        else {

            //Article type 1 shows the default info title instead of the page position
            if(mCurrentFeed.getArticleType() == 1)
            {
                getSupportActionBar().setTitle(getString(R.string.article_default_info_title));
            }
            else {
                //Otherwise show the page position on top
                getSupportActionBar().setTitle(String.format(getString(R.string.article_page), position + 1,size));
            }

            ActionBar b = getSupportActionBar();
            b.setDisplayHomeAsUpEnabled(true);


        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed, so the push-mode redirect applies to it too.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    //endregion

    //region Interface Override Methods
    @Override
    public void onBackPressed() {
        // In push mode back opens HomeActivity with CLEAR_TOP, which removes activities above an
        // existing HomeActivity in the task, and then finishes this one.
        if(mIsPush)
        {
            Intent intent = new Intent(this,HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else
        {
            super.onBackPressed();
        }

    }

    @Override
    public void attachFragmentWithTag(Enumerations.FragmentTags fragment, Bundle extras) {

        // Any page can ask for the next article with this tag; the pager smooth-scrolls one page
        // on, and on the last page ViewPager clamps the index so nothing moves.
        if(fragment == Enumerations.FragmentTags.TAG_ARTICLE_FRAGMENT)
        {
            //Swipe to the next article
            int knownPage = mViewPager.getCurrentItem();
            mViewPager.setCurrentItem(knownPage + 1,true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public <K, V> void attachListFragmentWithData(Enumerations.FragmentTags fragmentTag, Enumerations.ListType type, Map<K, V> data, Bundle extras) {

    }

    @Override
    public void onListFragmentSelectedListener(Enumerations.ListType type, Object detail, int position) {

    }


    //endregion

    //region Methods

    /***
     * Hides the toolbar by sliding it up
     */
    public void hideToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Moving up by the toolbar's own height takes it fully off its place; the flag is set at
        // once, before the animation ends.
        toolbar.animate().translationY(-toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
        mIsToolbarHidden = true;
    }

    /***
     * Shows the toolbar by sliding it back down
     */
    public void showToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Translation 0 returns the toolbar to its laid-out position, decelerating as it arrives.
        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
        mIsToolbarHidden = false;
    }

    public boolean isToolBarHidden() {
        return mIsToolbarHidden;
    }

    /***
     * Method to calculate image height/width based on screen resolution
     * @param widthPercentage fraction of the screen width
     * @param heightPercentage fraction of the screen height, minus the status bar
     * @return the width and height in pixels
     */
    private Tuples.Tuple<Integer,Integer> calculateSize(double widthPercentage,double heightPercentage)
    {
        // The status bar height is taken off the height only, never off the width.
        int statusBarheight = ArticleActivity.getStatusBarHeight(getResources());

        // The cast truncates toward zero, so fractional pixels are dropped.
        int height = (int)(((getResources().getDisplayMetrics().heightPixels)  * heightPercentage) -  statusBarheight);
        int width = (int) ((getResources().getDisplayMetrics().widthPixels)  * widthPercentage);

        return new Tuples.Tuple<>(width,height);
    }


    //Method to calculate the status bar height
    public static int getStatusBarHeight(Resources res) {
        // getIdentifier returns 0 when the framework dimension is not found, and the height then
        // stays 0.
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /***
     * Method to turn ViewPager paging on or off
     * @param shouldEnableScroll
     */
    public void setArticlePagerEnabled(boolean shouldEnableScroll)
    {
        // mViewPager is null until onCreate finds it, so calls made earlier do nothing.
        if(mViewPager != null) {
            mViewPager.setPagingEnabled(shouldEnableScroll);
        }
    }


    //endregion

    //region Page Transformer
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        /**
         * Scale of a page at the point of fully leaving on the right; it grows to 1 as the page
         * reaches the centre.
         */
        private static final float MIN_SCALE = 0.75f;


        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // Position is relative to the centred page: 0 is centred, -1 one page to the left, 1
            // one page to the right.
            if (position <= -1 || position >= 1) { // off-screen on either side
                // Reset the page to its default state
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 0) { // (-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1)
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else {
                view.setAlpha(0);
            }
        }

    }

    //endregion

}
