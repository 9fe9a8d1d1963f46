/*
 * Shows one article either as native spanned text, fetched through the feed provider, or as a
 * WebView page for blogs, slideshows, article type 1 and failed native loads. newInstance stores
 * the feed, listener and push flag. onCreateView binds the views, takes both image fetchers from
 * the hosting ArticleActivity and calls loadArticle; its native path later runs setViewValues
 * again and starts the comment count and LiveFyre authentication. onResume and setUserVisibleHint
 * reapply the text size and night mode saved in SharedPreferenceProvider, and the options menu
 * drives save, text settings and share tracking. The fragment is also the MediaPlayerControl for
 * one inline video, whose player and controller are shared by the inline and fullscreen
 * TextureViews and dropped by stopVideo on every pause.
 */
package com.raltelor.medpulse.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Activities.CommentsActivity;
import com.raltelor.medpulse.Activities.DisclosureActivity;
import com.raltelor.medpulse.CustomViews.CustomMediaController;
import com.raltelor.medpulse.CustomViews.CustomScrollView;
import com.raltelor.medpulse.CustomViews.ReferencePopUp;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFeedProvider;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.Interfaces.IScrollCallback;
import com.raltelor.medpulse.LiveFyre.LiveFyreClient;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Article;
import com.raltelor.medpulse.Models.CommentUser;
import com.raltelor.medpulse.Models.Feed;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.ProviderFactory;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.CommunicationPlatformHelper;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.CustomShareActivityProvider;
import com.raltelor.medpulse.Utils.Database.ArticleReadDatabase;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Extensions;
import com.raltelor.medpulse.Utils.HtmlSpanConverter;
import com.raltelor.medpulse.Utils.Spans.ImageGetter;
import com.raltelor.medpulse.Utils.Spans.MockImageSpan;
import com.raltelor.medpulse.Utils.Spans.ReferenceUrlSpan;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.imagelibrary.util.ImageWorker;
import com.beltenex.logging.Trace;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import raltelor.com.brandpromo.Activities.SlideshowViewerActivity;
import raltelor.com.brandpromo.Utils.BrandUtil;

/**
 * Fragment used to display the article page
 */
public class ArticleFragment extends Fragment implements View.OnClickListener, MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener {
    public IFragmentListener getFragmentListener() {
        return mFragmentListener;
    }

    /**
     * Also set by newInstance. The next-article preview click and onNextClick both route through
     * this listener and do nothing while it is null.
     */
    public void setFragmentListener(IFragmentListener mFragmentListener) {
        this.mFragmentListener = mFragmentListener;
    }

    /**
     * Imageview used to display the article image on the top of the article
     **/
    ImageView ivArticle;

    /**
     * View containing the textview objects to display next article title,image and info
     **/
    View llNextArticleContainer;
    /**
     * View containing all the UI coponenets of the Article fragment
     **/
    View mCvArticleContainer;
    /**
     * view containing the UI components for the Article next article UI
     **/
    View mllNextArticleContainer;
    /**
     * Kept from onCreateOptionsMenu so markAsSaved can swap the bookmark icon after an
     * asynchronous save or remove finishes; while it is null, markAsSaved changes nothing.
     */
    Menu mMenu;

    /**
     * TextureView to preview the video in the article
     * **/
    TextureView mVideoView;

    /**
     * TextureView used for the fullscreen video view
     * **/
    TextureView mVideoFullPlayer;

    /**
     * Frame layout holding the inline video player
     * **/
    FrameLayout mVideoContainer2;

    /**
     * Frame layout holding the fullscreen video player
     * **/
    FrameLayout mFullScreenContainer;

    /**
     * Overlay image to show on top of the video play button
     * **/
    View mIvVideoOverlay;

    /**
     * TextView showing the next article description
     **/
    TextView tvNextArticleDesc;
    /**
     * Label that opens every article reference in one popup; setViewValues shows it only when the
     * loaded article has at least one reference.
     */
    TextView mTvReferences;
    /**
     * TextView showing the next article title
     **/
    TextView tvNextArticleTitle;
    /**
     * ImageView containing the image representation of the next article
     **/
    ImageView ivNextArticleImage;
    /**
     * Bool set to show or not the share intent on this article
     **/
    boolean mShowShare = true;
    /**
     * View Loading before the article loads
     **/
    View mLoadingView;
    /**
     * ScrollView containing the article information
     **/
    CustomScrollView svArticleContent;
    /**
     * TextView holding the value of the article text
     **/
    TextView tvArticleContent;

    /**
     * No Network UI component to be shown when data is not available!
     */
    View mNoNetworkView;


    /**
     * LinearLayout container for the article text
     **/
    LinearLayout llContainer;
    /**
     * FrameLayout container containing the ScrollView used for positioning of next article
     **/
    FrameLayout articleLayout;
    /**
     * TextView holding the title of the article
     **/
    TextView tvArticleTitle;
    /**
     * TextView holding the publication information and date for the article
     **/
    TextView tvPublication;
    /**
     * Textview holding the contributor information for the article
     **/
    TextView tvContributor;
    /**
     * Container holding the text size and night mode settings
     **/
    LinearLayout llSettingContainer;
    /**
     * Seekbar containing the different font size of the article content
     **/
    SeekBar sbTextSize;
    /**
     * Reference to the root view in the article
     **/
    View mRootView;
    /**
     * Id of the article
     **/
    String mArticleId;
    /**
     * Switch toggling article mode
     **/
    SwitchCompat swNightBox;
    /**
     * Mainlayout holding all the article items
     **/
    View mllArticleContainer;
    /**
     * Image fetcher used for the article image
     **/
    ImageFetcher mImageFetcher;
    /**
     * Image fetcher used for the next article image
     **/
    ImageFetcher mThumbnailImageFetcher;

    /**
     * Reference to the next feed object to be used for navigation
     **/
    Feed mNextFeed;
    /**
     * Reference to the fragment listener to be used for handling fragment navigation
     **/
    IFragmentListener mFragmentListener;
    /**
     * Reference to the comments tag
     **/
    TextView tvComments;

    /**
     * WebView used for slideshows and web content
     **/
    WebView wvSlideShow;

    /**
     * Feed object rendered by this article
     **/
    Feed mFeed;

    /**
     * Button used for the full screen image caption done button
     */
    Button btnExpandedDone;

    /**
     * Container around the expandedImageSrc ImageView
     */
    View expandedImageSrcContainer;

    /**
     * Instance of the custom share activity provider for sharing the article
     **/
    private CustomShareActivityProvider mShareActionProvider;

    /**
     * Whether the article was opened from a push notification
     */
    private boolean mIsPush;

    private static String TAG = "ArticleFragment";
    /**
     * True until the first "viewarticle" tracking call goes out; either setUserVisibleHint or
     * onCreateView clears it, so each instance reports the view once.
     */
    boolean isSendCP = true;
    /**
     * Set by setUserVisibleHint when the fragment became visible before the article metadata was
     * available; onCreateView then sends the deferred call and clears both flags.
     */
    private boolean mIsFirstCpSend;
    /**
     * Filled only by authenticateUserForLiveFyre when the returned user has a collection id; the
     * comments label click needs it non-null before it opens CommentsActivity.
     */
    CommentUser mCommentUser;
    /**
     * Created lazily by getmLiveFyreClient and reused for authentication; the comment count
     * request in initLiveFyre uses its own new client.
     */
    LiveFyreClient mLiveFyreClient;
    /**
     * Built by setArticle as "viewarticle/view/" followed by the article id.
     */
    String mPageName;
    /**
     * Thumbnail URL of the feed, used for the header image and for the cache entry that onDestroy
     * evicts.
     */
    private String mArticleImage;
    /**
     * Set only when the provider returns non-empty ContentHtml, so it stays null while loading,
     * for WebView-rendered feeds and after a failed load; onDestroy nulls it again.
     */
    private Article mArticle;
    /**
     * Records the phone toolbar state when an inline image is expanded, so the Done button shows
     * the toolbar again only if it was visible before.
     */
    private boolean wasToolBarHiddenBeforeImageExpand = false;
    /**
     * Created on each tap of the video overlay and nulled by stopVideo and onDestroy, which is why
     * every MediaPlayerControl method checks it for null.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Built once per player by initMediaController and nulled together with the player; touch
     * handlers rebuild it if it is missing.
     */
    CustomMediaController mMediaController;
    /**
     * Article Image
     **/
    ImageView expandedImageSrc;
    /**
     * Caption for Article image.
     **/
    TextView mtxtImgCaption;
    /**
     * ProgressBar for video loading bar.
     **/
    View mVideoLoadingProgress;
    /**
     * Drawables of the inline article images
     **/
    List<WeakReference<Drawable>> mInLineImages = new ArrayList<>();

    private ImageWorker.IImageLoaded mImageLoadCallback = new ImageWorker.IImageLoaded() {
        @Override
        public void onImageLoad(Bitmap bitmap) {
            if (!getResources().getBoolean(R.bool.isPhone)) {
                int ratio = bitmap.getWidth() / bitmap.getHeight();
            }
        }
    };

    /**
     * Opens the reference popup for the references linked in the article text
     **/
    private ReferenceUrlSpan.ReferencePopupClickListener mReferencePopupClickListener = new ReferenceUrlSpan.ReferencePopupClickListener() {
        @Override
        public void onreferenceClicked(View view, String url, int x, int y) {
            if (url.contains("openreference://localhost?id=")) {
                String[] ids = url.replace("openreference://localhost?id=", "").split(",");
                // LinkedHashMap keeps the ids in the order they appear in the link, so popup rows
                // follow that order; ids missing from mArticle.References are skipped.
                HashMap<String, String> references = new LinkedHashMap<>();
                if (ids != null && ids.length > 0) {
                    for (String id : ids) {
                        if (mArticle != null && mArticle.References.containsKey(id)) {
                            references.put(id, mArticle.References.get(id));
                        }
                    }
                    if (references != null && references.size() > 0) {
                        // A single match is shown without its numeric prefix (isText false); two
                        // or more matches get numbered rows. If no id matches, no popup opens.
                        if (references.size() == 1) {
                            createReferences(x, y, references, false);
                        } else {
                            createReferences(x, y, references, true);
                        }
                    }
                }
            } else if (url.contains("disclosure://localhost") && mArticle != null && !Extensions.IsNullOrEmpty(mArticle.DisclosureHtml)) {
                // Inline disclosure links open the disclosures like the byline's label does.
                Intent intent = new Intent(getActivity(), DisclosureActivity.class);
                intent.putExtra("disclosures", mArticle.DisclosureHtml);
                startActivity(intent);
            }
        }
    };

    /**
     * Factory function to initialize this fragment with provided parameters and callbacks
     *
     * @param arguments Arguments to be passed to the fragment
     * @param feed      Feed parameter that is rendered
     * @return ArticleFragment newInstance of the article fragment
     **/
    public static ArticleFragment newInstance(Bundle arguments, Feed feed, IFragmentListener listener, boolean isPush) {
        // Arguments may carry "show_share_action". setArticle derives the id, header image and
        // page name from the feed, so the feed must be set before onCreateView calls loadArticle.
        ArticleFragment instance = new ArticleFragment();
        instance.setArguments(arguments);
        instance.setArticle(feed);
        instance.setFragmentListener(listener);
        // Read by setShareIntent, which for push-opened articles rewrites the feed URI and uses
        // the title as the share body.
        instance.mIsPush = isPush;
        return instance;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloading the header image lets the tablet layout recompute the content width from the
        // new screen width after rotation.
        setArticleImage();
        // When fullscreen video is on screen the surface and layout params are rebuilt, so
        // getVideoFullScreenParams can switch between the landscape and portrait sizing.
        if (mMediaPlayer != null && mFullScreenContainer != null && mFullScreenContainer.getVisibility() == View.VISIBLE) {
            prepareFullSurface();
        }
    }

    /**
     * Inflates the resources for the article fragment
     *
     * @param inflater           Inflater used to inflate resources
     * @param savedInstanceState State of the saved bundle
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are inflated again on each call, while the fields outside the views survive
        // configuration changes because onCreate sets setRetainInstance(true).
        mRootView = inflater.inflate(R.layout.fragment_article, container, false);
        mLoadingView = mRootView.findViewById(R.id.LoadingView);
        initializeViews(mRootView);
        svArticleContent.setClickable(true);
        // Hide-on-scroll toolbar handling applies only on phones and not to feeds of article type
        // 1, which loadArticle renders in the WebView.
        if (getResources().getBoolean(R.bool.isPhone) && mFeed != null && mFeed.getArticleType() != 1) {
            svArticleContent.setOnScrollCallBack(new IScrollCallback() {
                @Override
                public void onScrollDown() {
                    // Because && binds tighter than ||, either a visible expanded image or visible
                    // fullscreen video suppresses the toolbar change, keeping the state those
                    // overlays set.
                    if (expandedImageSrcContainer != null && expandedImageSrcContainer.getVisibility() == View.VISIBLE || mFullScreenContainer != null && mFullScreenContainer.getVisibility() == View.VISIBLE)
                        return;
                    if (getActivity() instanceof ArticleActivity && !((ArticleActivity) getActivity()).isToolBarHidden()) {
                        ((ArticleActivity) getActivity()).hideToolbar();
                    }
                }

                @Override
                public void onScrollUp() {
                    if (expandedImageSrcContainer != null && expandedImageSrcContainer.getVisibility() == View.VISIBLE || mFullScreenContainer != null && mFullScreenContainer.getVisibility() == View.VISIBLE)
                        return;
                    if (getActivity() instanceof ArticleActivity && ((ArticleActivity) getActivity()).isToolBarHidden()) {
                        ((ArticleActivity) getActivity()).showToolbar();
                    }
                }
            });
        }
        tvComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comments open only when the article id is known and LiveFyre authentication
                // produced a user with a collection id; otherwise the tap does nothing.
                if (!Extensions.IsNullOrEmpty(mArticleId) && mCommentUser != null && !Extensions.IsNullOrEmpty(mCommentUser.CollectionId)) {
                    OmnitureManager.get().setBeacon("mp-comm", "view");
                    Intent commentIntent = new Intent(getActivity(), CommentsActivity.class);
                    commentIntent.putExtra("articleid", mArticleId);
                    commentIntent.putExtra("CollectionId", mCommentUser.CollectionId);
                    commentIntent.putExtra("commentuser", mCommentUser.Author.AuthorId);
                    startActivity(commentIntent);
                }
            }
        });
        Bundle arguments = getArguments();
        // Share defaults to true when the argument is absent; onCreateOptionsMenu hides the share
        // item when it is false and saveArticle stores it on the feed.
        if (arguments != null)
            mShowShare = arguments.getBoolean("show_share_action", true);
        // The cast requires the host to be an ArticleActivity; both fetchers must be assigned
        // before loadArticle, because setViewValues and the image spans use them.
        mImageFetcher = ((ArticleActivity) getActivity()).getImageFetcher();
        mThumbnailImageFetcher = ((ArticleActivity) getActivity()).getThumbnailFetcher();
        loadArticle(mFeed);
        Button _buttonNoNetworkRetry = (Button) mNoNetworkView.findViewById(R.id.noNetworkBtn);
        if (_buttonNoNetworkRetry != null)
            _buttonNoNetworkRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry only reloads when the network is back; otherwise the no-network view
                    // stays up.
                    if (Utilities.isNetworkAvailable()) {
                        loadArticle(mFeed);
                        mNoNetworkView.setVisibility(View.GONE);
                    }
                }
            });


        // Sends the tracking call deferred by setUserVisibleHint, which ran before the view
        // existed.
        if (isSendCP && mIsFirstCpSend) {
            sendCPTracking("viewarticle", "view");
            isSendCP = false;
            mIsFirstCpSend = false;
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The no-network view is shown offline only when there is no article content yet, so an
        // already loaded article stays readable without a connection.
        if (!Utilities.isNetworkAvailable()) {
            if (mArticle == null || Extensions.IsNullOrEmpty(mArticle.ContentHtml)) {
                mNoNetworkView.setVisibility(View.VISIBLE);
            }
        } else {
            mNoNetworkView.setVisibility(View.GONE);
        }
        // Text size defaults to 14 and the seek bar stores size minus 10, so size 14 maps to
        // progress 4 and progress 6 maps back to 16.
        int sharedPrefTextSize = SharedPreferenceProvider.get().get("articleTextSize", 14);
        tvArticleContent.setTextSize(sharedPrefTextSize);
        sbTextSize.setProgress((sharedPrefTextSize - 10));
        // Reapplied here because another page may have changed the shared night mode setting while
        // this fragment was in the background.
        boolean sharedPrefArticleMode = SharedPreferenceProvider.get().get("articleMode", false);
        swNightBox.setChecked(sharedPrefArticleMode);
        switchMode(sharedPrefArticleMode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the player on every pause, so returning to the article shows the play overlay
        // again instead of resuming.
        stopVideo();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the feed, listener and player state across rotation;
        // setHasOptionsMenu is needed for onCreateOptionsMenu to be called.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_article_save:
                saveArticle();
                return true;
            case R.id.menu_article_size:
                showHideSettingsContainer();
                return true;
            // Tapping share refreshes the intent so it reflects the article title once the article
            // has loaded.
            case R.id.menu_item_share:
                setShareIntent();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending loads and drops the drawables so the image views no longer hold the
        // bitmaps.
        if (ivArticle != null) {
            ImageWorker.cancelWork(ivArticle);
            ivArticle.setImageDrawable(null);
        }
        if (ivNextArticleImage != null) {
            ImageWorker.cancelWork(ivNextArticleImage);
            ivNextArticleImage.setImageDrawable(null);
        }

        // clear inline images
        try {
            Log.v(TAG, "OnDestroy called");
            // Wrapped in try so a failure here does not skip the cache eviction and listener
            // cleanup that follow.
            clearInMemoryImages();
        } catch (Exception e) {
            Trace.e(TAG, "error removing in article images" + e.getMessage());
        }
        //  remove prev article data
        if (mImageFetcher != null && !Extensions.IsNullOrEmpty(mArticleImage)) {
            String key = mImageFetcher.getCacheKey(mArticleImage);
            mImageFetcher.removeCacheInternal(key);
        }

        //  remove next article data
        if (mThumbnailImageFetcher != null && mNextFeed != null && !Extensions.IsNullOrEmpty(mNextFeed.getThumbUrl())) {
            String key = mImageFetcher.getCacheKey(mNextFeed.getThumbUrl());
            mThumbnailImageFetcher.removeCacheInternal(key);
        }
        //  remove article object
        if (mArticle != null) {
            mArticle = null;
        }
        if (mShareActionProvider != null) {
            // Detaches the share listener, which holds a reference back to this fragment.
            mShareActionProvider.setOnShareTargetSelectedListener(null);
            mShareActionProvider = null;
        }
        if (mReferencePopupClickListener != null) {
            mReferencePopupClickListener = null;
        }
        // Only the references are dropped here; the player itself is reset and released by
        // stopVideo during onPause.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer = null;
            mMediaController = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Creates the article menu and sets up the share action provider
     **/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_article, menu);
        mMenu = menu;
        MenuItem item = mMenu.findItem(R.id.menu_item_share);
        // menu_article is expected to declare a CustomShareActivityProvider on the share item;
        // setShareIntent runs at once so the provider has an intent before the first tap.
        mShareActionProvider = (CustomShareActivityProvider) MenuItemCompat.getActionProvider(item);
        setShareIntent();
        mShareActionProvider.setOnShareTargetSelectedListener(new CustomShareActivityProvider.OnShareTargetSelectedListener() {

            @Override
            public boolean onShareTargetSelected(CustomShareActivityProvider source, Intent intent) {

                // Both values stay empty when the chosen intent has no component, and then no
                // tracking is sent.
                String omnitureTrackableAttribute = "";
                String eVarValue = "";
                if (intent.getComponent() != null) {
                    String name = intent.getComponent().getPackageName();
                    if (name == null) name = "";
                    // Branches are tested in order and the first match wins: a package containing
                    // "message" counts as "msg" even if it also contains "mail". Messaging sets
                    // only the eVar, so no CP tracking is sent for it.
                    if (name.contains("message") || name.contains("com.android.mms")) {
                        eVarValue = "msg";

                    } else if (name.contains("mail") || name.equalsIgnoreCase("com.google.android.gm")) {
                        eVarValue = "email";
                        omnitureTrackableAttribute = "emailthis";
                    } else if (name.contains("facebook")) {
                        eVarValue = "fb";
                        omnitureTrackableAttribute = "facebook";

                    } else if (name.contains("twitter")) {
                        eVarValue = "tw";
                        omnitureTrackableAttribute = "twitter";

                    } else {
                        eVarValue = "other";
                        omnitureTrackableAttribute = "other";
                    }
                }
                if (!Extensions.IsNullOrEmpty(omnitureTrackableAttribute)) {
                    sendCPTracking("social-functions", omnitureTrackableAttribute);
                }
                if (!Extensions.IsNullOrEmpty(eVarValue)) {
                    OmnitureManager.get().setBeacon("mp-bartool", eVarValue);
                    OmnitureManager.get().adHocTrackingWithDictionary(new HashMap<String, Object>());
                }

                // Returning false lets the share provider go on and launch the chosen target.
                return false;
            }
        });
        if (!mShowShare)
            item.setVisible(false);
        // Feeds of article type 1 are shown in the WebView, where saving and text size do not
        // apply, so both items are hidden.
        if (mFeed != null && mFeed.getArticleType() == 1) {
            mMenu.findItem(R.id.menu_article_save).setVisible(false);
            mMenu.findItem(R.id.menu_article_size).setVisible(false);
        }
        // Sets the filled or outline bookmark icon from the saved-articles list.
        markAsSaved();
    }

    /**
     * Click listener for the views in the current fragment
     **/
    @Override
    public void onClick(View v) {
        // The only view registered with this listener is llSettingContainer, so tapping the
        // settings panel closes it.
        llSettingContainer.setVisibility(View.GONE);
    }

    /**
     * receives a callback when the fragment is brought into view
     **/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // With a pager this can run before the view exists; isVisible() keeps the view access
        // below from running until it does.
        if (isVisible() && isVisibleToUser) {
            // set manually the value of the checkbox for night mode
            boolean sharedPrefArticleMode = SharedPreferenceProvider.get().get("articleMode", false);
            swNightBox.setChecked(sharedPrefArticleMode);
            switchMode(sharedPrefArticleMode);
            sendOmniturePing();
        }
        if (isVisibleToUser) {
            // Tracking is sent only once and only when the article metadata is loaded; otherwise
            // mIsFirstCpSend defers it to onCreateView.
            if (isSendCP && mArticle != null && mArticle.MetaSegvarAttributes != null) {
                sendCPTracking("viewarticle", "view");
                isSendCP = false;
            } else {
                mIsFirstCpSend = true;
            }
        }
    }

    /**
     * Sends the Omniture page view for the current feed
     **/
    private void sendOmniturePing() {
        // Slideshow feeds report "features/slideshow/<id>" and other feeds
        // "viewarticle/view/<id>"; nothing is sent without a feed.
        if (mFeed != null) {
            HashMap<String, Object> beaconMap = new HashMap<String, Object>();
            if (mFeed.isSlideShow()) {
                beaconMap.put("pageName", "features/slideshow/" + mFeed.getArticleId());
                OmnitureManager.get().trackPage(beaconMap);
            } else {
                beaconMap.put("pageName", "viewarticle/view/" + mFeed.getArticleId());
                OmnitureManager.get().trackPage(beaconMap);
            }
        }

    }

    /**
     * Method to inialize and cache instances of UI elements
     **/
    private void initializeViews(View root) {
        ivArticle = (ImageView) root.findViewById(R.id.ivArticle);
        tvArticleTitle = (TextView) root.findViewById(R.id.tvArticleTitle);
        tvPublication = (TextView) root.findViewById(R.id.tvPublication);
        tvContributor = (TextView) root.findViewById(R.id.tvContributor);
        mCvArticleContainer = root.findViewById(R.id.cvArticleContainer);
        tvArticleContent = (TextView) root.findViewById(R.id.tvArticleContent);
        svArticleContent = (CustomScrollView) root.findViewById(R.id.svArticleContent);
        llContainer = (LinearLayout) root.findViewById(R.id.llContainer);
        wvSlideShow = (WebView) root.findViewById(R.id.wvSlideShow);
        tvComments = (TextView) root.findViewById(R.id.tvComments);
        tvArticleContent.setClickable(true);
        articleLayout = (FrameLayout) root.findViewById(R.id.articleLayout);
        tvNextArticleDesc = (TextView) root.findViewById(R.id.tvNextArticleDesc);
        tvNextArticleTitle = (TextView) root.findViewById(R.id.tvNextArticleTitle);
        ivNextArticleImage = (ImageView) root.findViewById(R.id.ivNextArticleImage);
        llNextArticleContainer = root.findViewById(R.id.llNextArticle);

        // LinkMovementMethod makes the ClickableSpans in the content (reference links and inline
        // images) respond to taps.
        tvArticleContent.setMovementMethod(LinkMovementMethod.getInstance());

        mVideoView = (TextureView) root.findViewById(R.id.videoViewPlayer);
        mVideoFullPlayer = (TextureView) root.findViewById(R.id.videoFullPlayer);
        mVideoContainer2 = (FrameLayout) root.findViewById(R.id.videoContainer2);
        mFullScreenContainer = (FrameLayout) root.findViewById(R.id.fullScreenContainer);
        mIvVideoOverlay = root.findViewById(R.id.ivVideoOverlay);
        llSettingContainer = (LinearLayout) root.findViewById(R.id.llSettingContainer);
        sbTextSize = (SeekBar) root.findViewById(R.id.sbTextSize);
        mVideoLoadingProgress = root.findViewById(R.id.videoLoadingProgress);
        mtxtImgCaption = (TextView) root.findViewById(R.id.txtImgCaption);

        sbTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's zero position maps to size 10; the result is applied and saved at
                // once. This also fires when setProgress is called from code, which saves the same
                // value back.
                progress = progress + 10;
                tvArticleContent.setTextSize(progress);
                SharedPreferenceProvider.get().save("articleTextSize", progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Tints the seek bar track by multiplying it with the overlay colour.
        sbTextSize.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.black_overlay), PorterDuff.Mode.MULTIPLY));
        swNightBox = (SwitchCompat) root.findViewById(R.id.swNightBox);
        mllArticleContainer = root.findViewById(R.id.llArticleContainer);
        swNightBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean sharedPrefArticleMode = SharedPreferenceProvider.get().get("articleMode", false);
                // Saves and applies only when the value differs from the stored one, so setting
                // the switch from preferences in onResume does not write back.
                if (isChecked != sharedPrefArticleMode) {
                    SharedPreferenceProvider.get().save("articleMode", isChecked);
                    switchMode(isChecked);
                }
            }
        });
        // Disabling view state saving stops Android from restoring the switch on recreation; its
        // value always comes from preferences instead.
        swNightBox.setSaveEnabled(false);
        mllNextArticleContainer = root.findViewById(R.id.llNextArticleContainer);
        // Applied here and again in onResume, so the text has the stored size before the first
        // resume.
        int sharedPrefTextSize = SharedPreferenceProvider.get().get("articleTextSize", 14);
        tvArticleContent.setTextSize(sharedPrefTextSize);
        sbTextSize.setProgress((sharedPrefTextSize - 10));
        llSettingContainer.setOnClickListener(ArticleFragment.this);
        svArticleContent.setSmoothScrollingEnabled(true);
        tvContributor.setLinkTextColor(getResources().getColor(R.color.link_color));
        tvArticleContent.setLinkTextColor(getResources().getColor(R.color.link_color));
        mNoNetworkView = root.findViewById(R.id.nonetwork);
        expandedImageSrc = (ImageView) root.findViewById(R.id.expandedImageSrc);
        expandedImageSrcContainer = root.findViewById(R.id.expandedImageSrcContainer);
        btnExpandedDone = (Button) root.findViewById(R.id.btnExpandedDone);
        // Done closes the expanded image: it drops the bitmap, hides the overlay and re-enables
        // the article controls and pager.
        btnExpandedDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                expandedImageSrc.setImageBitmap(null);
                expandedImageSrcContainer.setVisibility(View.GONE);
                setArticleEnabled(true);
                // show toolbar
                if (getActivity() != null && getActivity() instanceof ArticleActivity) {
                    // Phones restore the collapsing toolbar only if it was visible before the
                    // image opened; tablets always show the action bar again.
                    if (getResources().getBoolean(R.bool.isPhone)) {
                        if (!wasToolBarHiddenBeforeImageExpand) {
                            ((ArticleActivity) getActivity()).showToolbar();
                        }
                    } else {
                        ((ArticleActivity) getActivity()).getSupportActionBar().show();
                    }
                }
            }
        });
        mTvReferences = (TextView) root.findViewById(R.id.tvReferences);
        mTvReferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup for the label is placed at the label's on-screen position and lists
                // all references numbered.
                final int[] location = new int[2];
                view.getLocationOnScreen(location);

                if (mArticle != null && mArticle.References != null && mArticle.References.size() > 0) {
                    createReferences(location[0], location[1], mArticle.References, true);
                }
            }
        });
        // Hides the comments label when the user cannot post comments.
        if (!CommentUser.canPost()) {
            tvComments.setVisibility(View.GONE);
        }
    }

    /**
     * Method used to set values for the current fragment
     **/
    private void setViewValues() {
        // Runs twice on the native path: from loadArticle before the article arrives, when
        // mArticle is null and only the image, next article, video and references parts apply, and
        // again after the content is loaded.
        if (mArticle != null) {
            if (mArticle.Content != null)
                tvArticleContent.setText(mArticle.Content);

            if (!Extensions.IsNullOrEmpty(mArticle.Title)) {
                tvArticleTitle.setText(mArticle.Title);
            }
            // Missing article date and publication fall back to the feed's values, and are written
            // into mArticle, so saveArticle later stores them too.
            if (Extensions.IsNullOrEmpty(mArticle.PublicationDate)) {
                mArticle.PublicationDate = mFeed.getDate();
            }
            if (Extensions.IsNullOrEmpty(mArticle.Publication)) {
                mArticle.Publication = mFeed.getPublication();
            }

            // If the publication is still empty after the fallback, the line shows only the date
            // instead of a leading ", ".
            String publicationText = String.format("%s, %s", mArticle.Publication, mArticle.PublicationDate);
            if (Extensions.IsNullOrEmpty(mArticle.Publication)) {
                publicationText = String.format("%s", mArticle.PublicationDate);
            }
            tvPublication.setText(publicationText);
            if (!Extensions.IsNullOrEmpty(mArticle.Authors)) {
                SpannableStringBuilder _sb = new SpannableStringBuilder();
                _sb.append(mArticle.Authors.trim());
                // The disclosure label follows " | " after the authors; for authors "A B" (3
                // chars) the separator takes indices 3 to 6, so the clickable span starts at 6 and
                // ends after the label text.
                if (mArticle != null && mArticle.Disclosure != null && mArticle.Disclosure.length() > 0) {
                    _sb.append(" | ");

                    int clickingStartAt = _sb.length();

                    _sb.append(getResources().getString(R.string.article_disclosures));
                    int clickingEndAt = _sb.length();

                    _sb.setSpan(new DisclosureClickable() {
                        @Override
                        public void onClick(View widget) {
                            // The check uses Disclosure but the activity is given DisclosureHtml,
                            // the same extra as the inline disclosure link.
                            if (mArticle != null && mArticle.Disclosure != null && mArticle.Disclosure.length() > 0) {
                                Intent intent = new Intent(getActivity(), DisclosureActivity.class);
                                intent.putExtra("disclosures", mArticle.DisclosureHtml);
                                startActivity(intent);
                            }
                        }
                    }, clickingStartAt, clickingEndAt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvContributor.setText(_sb);
                // LinkMovementMethod is needed for the disclosure ClickableSpan to receive taps.
                tvContributor.setMovementMethod(LinkMovementMethod.getInstance());
                tvContributor.setClickable(true);
                tvContributor.setLinksClickable(true);
            }
        }

        // Without a header image URL the image view is removed from the layout.
        if (!Extensions.IsNullOrEmpty(mArticleImage)) {
            setArticleImage();
        } else {
            ivArticle.setVisibility(View.GONE);
        }
        // The next-article preview is shown only for a next feed that is not of article type 1.
        if (mNextFeed != null && mNextFeed.getArticleType() != 1) {
            llNextArticleContainer.setVisibility(View.VISIBLE);
            tvNextArticleTitle.setText(mNextFeed.getTitle());
            tvNextArticleDesc.setText(mNextFeed.getDetails());
            if (!Extensions.IsNullOrEmpty(mNextFeed.getThumbUrl())) {
                ivNextArticleImage.setTag(mNextFeed.getThumbUrl());
                // The thumbnail loads through the separate thumbnail fetcher, whose cache entry
                // onDestroy evicts.
                mThumbnailImageFetcher.loadImage(mNextFeed.getThumbUrl(), ivNextArticleImage);
            }
            llNextArticleContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mFragmentListener != null) {
                        // On phones the click flips the toolbar state before moving to the next
                        // article.
                        if (getResources().getBoolean(R.bool.isPhone)) {
                            if (getActivity() instanceof ArticleActivity && ((ArticleActivity) getActivity()).isToolBarHidden()) {
                                ((ArticleActivity) getActivity()).showToolbar();
                            } else {
                                ((ArticleActivity) getActivity()).hideToolbar();
                            }
                        }
                        OmnitureManager.get().setBeacon("bar-nav", "next");
                        // Attaching a fresh article fragment through the listener is how the next
                        // article opens.
                        mFragmentListener.attachFragmentWithTag(Enumerations.FragmentTags.TAG_ARTICLE_FRAGMENT, new Bundle());
                    }
                }
            });
        } else {
            // The hide path sets mllNextArticleContainer, the outer container, while the show path
            // above sets llNextArticleContainer.
            mllNextArticleContainer.setVisibility(View.GONE);
        }
        // Article type 1 never shows the header image or next article, even when a next feed is
        // set.
        if (mFeed != null && mFeed.getArticleType() == 1) {
            mllNextArticleContainer.setVisibility(View.GONE);
            ivArticle.setVisibility(View.GONE);
        }

        setVideoView();


        // The references label appears only when the article has at least one reference.
        if (mArticle != null && mArticle.References != null && mArticle.References.size() > 0) {
            mTvReferences.setVisibility(View.VISIBLE);
        } else {
            mTvReferences.setVisibility(View.GONE);
        }

    }

    /**
     * Setter function used to set the feed value for the fragment
     *
     * @param feed Feed object used
     **/
    public void setArticle(Feed feed) {
        try {
            // A null feed throws at getThumbUrl after mFeed is set to null; the exception is
            // logged and the id, image and page name keep their previous values.
            mFeed = feed;
            mArticleImage = feed.getThumbUrl();
            mArticleId = feed.getArticleId();
            mPageName = String.format("viewarticle/view/%s", mArticleId);
        } catch (Exception ex) {
            Trace.v(TAG, ex.getMessage());
        }
    }

    /**
     * setViewValues runs first so the header image, next article preview and references label show
     * before any content arrives.
     */
    private void loadArticle(Feed feed) {
        if (feed != null) {
            setViewValues();
            // Slideshows get a local HTML card, while article type 1 and blogs load their URL in
            // the WebView; all other feeds are fetched natively.
            if (feed.getIsBlog() || feed.isSlideShow() || feed.getArticleType() == 1) {
                if (feed.isSlideShow()) {
                    loadSlideShowWebView();
                } else if (feed.getArticleType() == 1) {
                    loadUrl(feed.getUrl());
                    mllNextArticleContainer.setVisibility(View.GONE);
                } else if (feed.getIsBlog()) {
                    loadUrl(feed.getUrl());
                    mllNextArticleContainer.setVisibility(View.GONE);
                }
            } else {
                IFeedProvider _provider = ProviderFactory.get().getFeedProvider();
                // The provider returns the parsed Article asynchronously; an error or empty
                // content falls back to loading the feed URL in the WebView when online.
                _provider.getArticle(feed.getArticleId(), true, new ICallbackEvent<Article, MedpulseException>() {
                    @Override
                    public void onError(MedpulseException error) {
                        Trace.e(TAG, error.getMessage());
                        // Offline errors show the no-network view and hide the spinner; online
                        // errors load the web page instead.
                        if (!Utilities.isNetworkAvailable()) {
                            mNoNetworkView.setVisibility(View.VISIBLE);
                            if (mLoadingView != null)
                                mLoadingView.setVisibility(View.GONE);
                        } else {
                            loadUrl(mFeed.getUrl());
                        }
                    }

                    @Override
                    public void onCompleted(Article entity) {
                        try {
                            // Empty ContentHtml is treated like an error, which sends the article
                            // to the WebView.
                            if (!Extensions.IsNullOrEmpty(entity.ContentHtml)) {
                                mArticle = entity;
                                // The content is wrapped in a SerializableSpan and each reference
                                // span is given the popup listener so its taps reach
                                // mReferencePopupClickListener.
                                Article.SerializableSpan span = new Article.SerializableSpan(entity.Content);

                                ReferenceUrlSpan[] spans = span.getSpans(0, span.length(), ReferenceUrlSpan.class);
                                for (ReferenceUrlSpan referenceSpan : spans)
                                    referenceSpan.setReferencePopupClickListener(mReferencePopupClickListener);
                                // When an inline image finishes loading, the text is set to itself
                                // on the UI thread so the TextView lays out again with the new
                                // drawable.
                                ImageGetter mImageGetter = new ImageGetter(tvArticleContent, mImageFetcher, new ImageGetter.IOnImageAvailable() {
                                    @Override
                                    public void onImageAvailable() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                tvArticleContent.setText(tvArticleContent.getText());
                                            }
                                        });
                                    }
                                });
                                // The text is set before removeTableSpans changes the span;
                                // entity.Content then points at the changed span, so the second
                                // setViewValues call shows the final version.
                                tvArticleContent.setText(span);
                                removeTableSpans(span, mImageGetter);
                                entity.Content = span;
                                setViewValues();
                                if (mLoadingView != null)
                                    mLoadingView.setVisibility(View.GONE);
                                // The swipe hint is shown once ever, and only when a next article
                                // exists.
                                boolean _hasSeenSwipeHint = SharedPreferenceProvider.get().get("has_seen_swipe_hint", false);
                                if (!_hasSeenSwipeHint && mNextFeed != null) {
                                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.article_swipe_hint), Toast.LENGTH_SHORT);
                                    toast.getView().setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.toast));
                                    toast.show();
                                    SharedPreferenceProvider.get().save("has_seen_swipe_hint", true);
                                }
                            } else {
                                onError(new MedpulseException("Load webview"));
                            }
                        } catch (Exception error) {
                            Trace.e(TAG, error.getMessage());
                            onError(new MedpulseException("Load webview"));
                        }
                    }

                    // Each table span is replaced by a bitmap of its rendered grid: the ImageSpan
                    // covers the table's first character and the rest of the table text is
                    // deleted. A table at 100 to 180 becomes an image on 100 to 101, and the spans
                    // after it move left by 79.
                    private void removeTableSpans(Article.SerializableSpan span, ImageGetter mImageGetter) {
                        HtmlSpanConverter.Table[] spans = span.getSpans(0, span.length(), HtmlSpanConverter.Table.class);
                        if (spans != null && spans.length > 0) {
                            for (HtmlSpanConverter.Table table : spans) {
                                int start = span.getSpanStart(table);
                                int end = span.getSpanEnd(table);
                                span.removeSpan(table);
                                View view = getTableView(table);
                                Display display = getActivity().getWindowManager().getDefaultDisplay();
                                // Measuring the grid gives its natural size, which is then drawn
                                // at that size.
                                view.measure(display.getWidth(), display.getHeight());

                                int width = view.getMeasuredWidth();
                                int height = view.getMeasuredHeight();
                                // The width to height ratio keeps the table's shape when it is
                                // scaled; a 500 by 250 table gives 2.0.
                                float ratio = (float) width / (float) height;

                                // The target width is the screen width minus 20dp, capped at 800
                                // pixels on tablets. On a 1080-pixel phone at density 3 this is
                                // 1020, so a 2.0 table becomes 1020 by 510.
                                int scaleWidth = display.getWidth() - (int) Utilities.dpToPixel(getContext(), 20);

                                if (scaleWidth > 800 && !Utilities.isPhone()) {
                                    scaleWidth = 800;
                                }

                                int scaleHeight = (int) (scaleWidth / ratio);
                                // The grid is drawn into an ARGB_8888 bitmap at its natural size
                                // and then scaled to the target size.
                                Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(returnedBitmap);
                                view.layout(0, 0, width, height);
                                view.draw(c);
                                Bitmap resizedbitmap = Bitmap.createScaledBitmap(returnedBitmap, scaleWidth, scaleHeight, true);
                                ImageSpan image = new ImageSpan(getContext(), resizedbitmap);
                                span.setSpan(image, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                span.replace(start + 1, end, "");
                                Log.i(TAG, "removeTableSpans: ");
                            }
                        }

                        // Placeholder image spans are replaced in loadImageSpans by real
                        // ImageSpans plus a click span over the same range.
                        MockImageSpan[] imageSpans = span.getSpans(0, span.length(), MockImageSpan.class);
                        for (MockImageSpan imageSpan : imageSpans) {
                            int start = span.getSpanStart(imageSpan);
                            int end = span.getSpanEnd(imageSpan);
                            span.removeSpan(imageSpan);
                            loadImageSpans(span, mImageGetter, imageSpan, start, end);
                        }
                    }

                    private void onClickSpan(MockImageSpan imageSpan) {
                        // Opening the expanded image disables the article controls and the pager,
                        // so taps and swipes do not reach the content under the overlay.
                        setArticleEnabled(false);
                        expandedImageSrcContainer.setVisibility(View.VISIBLE);
                        expandedImageSrc.setVisibility(View.VISIBLE);

                        if (getActivity() != null && getActivity() instanceof ArticleActivity) {
                            if (getResources().getBoolean(R.bool.isPhone)) {
                                // The current phone toolbar state is stored before hiding it, so
                                // the Done button can restore it.
                                wasToolBarHiddenBeforeImageExpand = ((ArticleActivity) getActivity()).isToolBarHidden();
                                ((ArticleActivity) getActivity()).hideToolbar();
                            } else {
                                ((ArticleActivity) getActivity()).getSupportActionBar().hide();
                            }
                        }
                        String src = imageSpan.ExpandedSrc;

                        if (!com.beltenex.utils.Extensions.IsNullOrEmpty(imageSpan.ExpandedSrc)) {
                            // A non-empty expanded source is resolved against the feed's domain;
                            // an empty one is passed to the fetcher unchanged.
                            src = Utilities.getImageUrl(src, mFeed.getDom());
                        }
                        expandedImageSrc.setTag(src);
                        mImageFetcher.loadImage(src, expandedImageSrc, new ImageWorker.IImageLoaded() {
                            @Override
                            public void onImageLoad(final Bitmap bitmap) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewGroup.LayoutParams params = expandedImageSrc.getLayoutParams();
                                        int deviceWidth = getResources().getDisplayMetrics().widthPixels;
                                        // The density is cut to an int, so 2.625 becomes 2.
                                        int density = (int) getResources().getDisplayMetrics().density;

                                        int width;
                                        // The width is the smaller of 85% of the screen and the
                                        // bitmap width times density. On a 1080 screen (limit 918)
                                        // at density 2, a 400-pixel bitmap gives 800 and scale 2,
                                        // while a 600-pixel one gives 918 and scale 1.53.
                                        if (deviceWidth * .85f < bitmap.getWidth() * density) {
                                            width = (int) (deviceWidth * .85f);
                                        } else {
                                            width = bitmap.getWidth() * density;
                                        }
                                        // The height uses the same scale as the width, so the
                                        // image keeps its proportions.
                                        float scale = width * 1.0f / bitmap.getWidth() * 1.0f;
                                        params.height = (int) (scale * bitmap.getHeight());
                                        params.width = width;

                                        expandedImageSrc.setLayoutParams(params);
                                    }
                                });
                            }
                        }, false, true);

                        // The caption is set only when the span has one.
                        if (!Extensions.IsNullOrEmpty(imageSpan.Caption)) {
                            mtxtImgCaption.setText(imageSpan.Caption);
                        }
                    }

                    private void loadImageSpans(Article.SerializableSpan span, ImageGetter mImageGetter, final MockImageSpan imageSpan, int start, int end) {
                        String imageUrl = imageSpan.ImageUrl;
                        // A non-empty image URL is resolved against the feed's domain before
                        // loading.
                        if (!com.beltenex.utils.Extensions.IsNullOrEmpty(imageSpan.ImageUrl)) {
                            imageUrl = Utilities.getImageUrl(imageUrl, mFeed.getDom());
                        }

                        // The ImageGetter loads into a throwaway ImageView and returns a drawable
                        // that refreshes the content through the onImageAvailable callback.
                        Drawable d = mImageGetter.getDrawable(imageUrl, new ImageView(getActivity()));
                        ImageSpan image = new ImageSpan(d, imageUrl);
                        // The ImageSpan and the ClickableSpan share one range, so tapping the
                        // inline image opens the expanded view through onClickSpan.
                        span.setSpan(image, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ClickableSpan clickReadMore = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                onClickSpan(imageSpan);
                            }
                        };

                        // Only a weak reference is kept, so this list does not hold the drawable
                        // alive; clearInMemoryImages empties it in onDestroy.
                        mInLineImages.add(new WeakReference<Drawable>(d));
                        span.setSpan(clickReadMore, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                });
                // The comment count and LiveFyre authentication start only on the native path,
                // right after the article request is made.
                initLiveFyre();
            }
        }
    }

    public View getTableView(HtmlSpanConverter.Table table) {
        Context context = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Each table becomes a GridLayout whose column count is the widest row's cell count.
        GridLayout gridLayout = (GridLayout) layoutInflater.inflate(R.layout.native_news_table_view_holder, null, false);
        gridLayout.setColumnCount(getNumberOfColumns(table));
        HtmlSpanConverter.Cell[] cells = table.getSpans(0, table.length(), HtmlSpanConverter.Cell.class);
        if (cells != null && cells.length > 0) {
            // Cells are added in span order, each a centred TextView 125dp wide with 10dp padding
            // and a right and bottom border.
            for (int i = 0; i < cells.length; i++) {
                TextView textView = new TextView(getContext());
                textView.setText(cells[i].content);
                textView.setTextColor(Color.BLACK);
                int paddingleftright = (int) Utilities.dpToPixel(context, 10);
                int paddingTopBottom = (int) Utilities.dpToPixel(context, 10);
                textView.setPadding(paddingleftright, paddingTopBottom, paddingleftright, paddingTopBottom);
                textView.setBackgroundResource(R.drawable.right_bottom_table_border);
                textView.setGravity(Gravity.CENTER);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                int dynamicWdith = (int) Utilities.dpToPixel(getContext(), 125);
                params.width = dynamicWdith;
                params.setGravity(Gravity.FILL);
                // Span values are parsed with Integer.valueOf, so a non-numeric value throws. When
                // both spans are set, the column block runs last and resets the row span to 1.
                if (cells[i].rowSpan != null) {
                    params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, Integer.valueOf(cells[i].rowSpan), 1f);
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
                }
                if (cells[i].columnSpan != null) {
                    params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1f);
                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, Integer.valueOf(cells[i].columnSpan), 1f);
                }
                gridLayout.addView(textView, params);
            }
        }
        return gridLayout;
    }

    /**
     * Returns the largest cell count among the rows, and at least 1; rows with 2, 4 and 3 cells
     * give 4.
     */
    private int getNumberOfColumns(HtmlSpanConverter.Table table) {
        int maxColumns = 1;
        HtmlSpanConverter.Row[] rows = table.getSpans(0, table.length(), HtmlSpanConverter.Row.class);
        for (int i = 0; i < rows.length; i++) {
            HtmlSpanConverter.Cell[] cells = rows[i].getSpans(0, rows[i].length(), HtmlSpanConverter.Cell.class);
            if (cells.length > maxColumns) {
                maxColumns = cells.length;
            }
        }
        return maxColumns;
    }

    private void setArticleImage() {
        // On tablets the content column is set to 75% of the screen width, so 1600 pixels gives
        // 1200, and the header image loads even if the URL is empty. On phones it loads only for a
        // non-empty URL.
        if (!getResources().getBoolean(R.bool.isPhone)) {
            ViewGroup.LayoutParams params = llContainer.getLayoutParams();
            if (params != null) {
                params.width = (int) (getResources().getDisplayMetrics().widthPixels * .75);
                llContainer.setLayoutParams(params);
            }
            ivArticle.setTag(mArticleImage);
            // The fetcher is taken from the activity again each time, so after rotation the
            // current ArticleActivity's fetcher is used.
            mImageFetcher = ((ArticleActivity) getActivity()).getImageFetcher();

            mImageFetcher.loadImage(mArticleImage, ivArticle);
        } else {
            if (!Extensions.IsNullOrEmpty(mArticleImage)) {
                mImageFetcher = ((ArticleActivity) getActivity()).getImageFetcher();
                ivArticle.setTag(mArticleImage);
                mImageFetcher.loadImage(mArticleImage, ivArticle);
            }
        }
    }

    public void onImageLoad(Drawable drawable) {
        // Resets the expanded image to wrap its content, on the UI thread because the layout
        // params of a view are changed.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = expandedImageSrc.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                expandedImageSrc.setLayoutParams(params);
            }
        });
    }

    /**
     * Clearing a WeakReference only drops that reference; the drawables stay reachable for as long
     * as the spans in the text hold them.
     */
    public void clearInMemoryImages() {
        if (mInLineImages != null && mInLineImages.size() > 0) {
            for (WeakReference<Drawable> drawableRef : mInLineImages) {
                drawableRef.clear();
            }
            mInLineImages.clear();
        }
    }

    /**
     * Handler used to enable disable article
     */
    private void setArticleEnabled(boolean enabled) {
        if (tvArticleContent != null)
            tvArticleContent.setEnabled(enabled);
        if (mTvReferences != null)
            mTvReferences.setEnabled(enabled);
        if (tvPublication != null)
            tvPublication.setEnabled(enabled);
        if (tvComments != null)
            tvComments.setEnabled(enabled);
        if (llNextArticleContainer != null)
            llNextArticleContainer.setEnabled(enabled);
        if (tvContributor != null)
            tvContributor.setEnabled(enabled);
        if (getActivity() != null && (getActivity() instanceof ArticleActivity)) {
            ((ArticleActivity) getActivity()).setArticlePagerEnabled(enabled);
        }
    }

    /**
     * Reads the ids read by the logged-in user; a null list counts as nothing read, and the match
     * is exact and case-sensitive.
     */
    public boolean hasReadFeed(String articleid) {
        List<String> rlst = ArticleReadDatabase.getReadFeeds(RaltelorApplication.get().getLoggedInUserId());
        if (rlst == null)
            rlst = new ArrayList<String>();
        if (rlst.contains(articleid)) return true;
        return false;
    }

    /**
     * Method to switch between night and day mode for the content of the article
     * * @param value
     */
    public void switchMode(boolean value) {
        if (value) {
            svArticleContent.setBackgroundColor(getResources().getColor(android.R.color.black));
            tvArticleContent.setTextColor(getResources().getColor(android.R.color.white));
            tvArticleTitle.setTextColor(getResources().getColor(android.R.color.white));
            tvNextArticleDesc.setTextColor(getResources().getColor(android.R.color.white));
            tvNextArticleTitle.setTextColor(getResources().getColor(android.R.color.white));
            llNextArticleContainer.setBackgroundColor(getResources().getColor(android.R.color.black));
            mllArticleContainer.setBackgroundColor(getResources().getColor(android.R.color.black));
            tvContributor.setBackgroundColor(getResources().getColor(android.R.color.black));
            tvContributor.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            svArticleContent.setBackgroundColor(getResources().getColor(android.R.color.white));
            tvArticleContent.setTextColor(getResources().getColor(android.R.color.black));
            tvArticleTitle.setTextColor(getResources().getColor(android.R.color.black));
            tvNextArticleDesc.setTextColor(getResources().getColor(android.R.color.black));
            tvNextArticleTitle.setTextColor(getResources().getColor(android.R.color.black));
            llNextArticleContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
            mllArticleContainer.setBackgroundColor(getResources().getColor(android.R.color.white));
            tvContributor.setBackgroundColor(getResources().getColor(android.R.color.white));
            tvContributor.setTextColor(getResources().getColor(android.R.color.black));
        }
    }

    /**
     * Updates the save menu icon depending on whether the article is saved
     **/
    private void markAsSaved() {
        // Does nothing while the menu is not created; otherwise the filled bookmark marks a saved
        // article and the outline one an unsaved article. The saved list may be scanned twice.
        if (mMenu != null && isArticleSaved()) {
            MenuItem item = mMenu.findItem(R.id.menu_article_save);
            if (item != null) {
                item.setIcon(getResources().getDrawable(R.drawable.ic_action_action_bookmark));
            }
        } else if (mMenu != null && !isArticleSaved()) {
            MenuItem item = mMenu.findItem(R.id.menu_article_save);
            if (item != null) {
                item.setIcon(getResources().getDrawable(R.drawable.ic_action_action_bookmark_outline));
            }
        }
    }

    /**
     * Same navigation as the next-article preview click, without the toolbar toggle or tracking
     * beacon.
     */
    public void onNextClick(View view) {
        if (mFragmentListener != null) {
            mFragmentListener.attachFragmentWithTag(Enumerations.FragmentTags.TAG_ARTICLE_FRAGMENT, new Bundle());
        }
    }

    /**
     * Must be set before setViewValues runs for the preview and the one-time swipe hint to appear.
     */
    public void setNextFeed(Feed nextFeed) {
        mNextFeed = nextFeed;
    }

    /**
     * Method to load the html for slideshow on the webview
     */

    public void loadSlideShowWebView() {
        if (!Extensions.IsNullOrEmpty(mArticleImage)) {
            setArticleImage();
        }
        // The HTML is built before the activity check; the slideshow is shown as a tappable card
        // and the article container is hidden.
        String content = getHtmlForSlideShow();
        if (getActivity() == null || getActivity().isFinishing())
            return;
        mCvArticleContainer.setVisibility(View.GONE);
        initWebView(wvSlideShow);
        wvSlideShow.loadData(content, "text/html", "UTF-8");
        wvSlideShow.setVisibility(View.VISIBLE);
    }


    /**
     * Skips the load once the activity is gone or finishing, since the WebView belongs to it.
     */
    private void loadUrl(String url) {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        // Cookies are set before the first request so the page receives the session.
        initCookies(url);
        mCvArticleContainer.setVisibility(View.GONE);
        initWebView(wvSlideShow);
        // add the default params..
        String versionNumber = "1.0";
        int sdkVersion = Build.VERSION.SDK_INT;
        try {
            PackageInfo pInfo = RaltelorApplication.get().getPackageManager().getPackageInfo(RaltelorApplication.get().getPackageName(), 0);
            // The app version defaults to "1.0" when the package lookup fails.
            versionNumber = pInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String newurl = url;
        // The app query string is appended only when the URL does not already contain it, so
        // reloading an already suffixed URL does not append it twice.
        if (!url.contains("?appversion=" + versionNumber + "&osversion=" + sdkVersion + "&src=medpulseapp-android&devicetype=android")) {
            newurl = url + "?appversion=" + versionNumber + "&osversion=" + sdkVersion + "&src=medpulseapp-android&devicetype=android";
        }
        wvSlideShow.loadUrl(newurl);
        wvSlideShow.setVisibility(View.VISIBLE);
    }

    private void initCookies(String url) {
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        try {
            // The stored cookie is a "name=value; name=value" string; an empty preference yields
            // one empty entry after the split.
            String cookie = SharedPreferenceProvider.get().getDecrypted(
                    "pref_cookie", "");
            Uri appUri = Uri.parse(url);
            appUri.getHost();
            String domainName = appUri.getHost();
            String[] domain = new String[]{"domain=portal-one.example;",
                    "domain=portal-two.example;"};
            String[] host = new String[]{"portal-one.example", "portal-two.example"};
            // By default each cookie goes to the first and second host; a URL on one of the two
            // regional hosts swaps the first host and domain for that region and rewrites the
            // stored cookie text to match.
            if (domainName != null && domainName.contains("portal-fr.example")) {
                cookie = cookie.replaceAll("portal-one.example","portal-fr.example");
                domain = new String[] { "domain=portal-fr.example;", "domain=portal-two.example;" };
                host = new String[] { "portal-fr.example", "portal-two.example" };
            }else if(domainName != null && domainName.contains("portal-de.example")){
                cookie = cookie.replaceAll(".portal-one.example","portal-de.example");
                domain = new String[] { "domain=portal-de.example;", "domain=portal-two.example;" };
                host = new String[] { "portal-de.example", "portal-two.example" };

            }
            // Each entry is set on every host with that host's domain attribute, so "a=1; b=2"
            // leads to four setCookie calls.
            String[] cookies = cookie.split(";\\s*");
            for (int i = 0; i < cookies.length; i++) {
                for(int j = 0; j < host.length; j++){
                    cookieManager.setCookie(host[j], cookies[i]+"; " +domain[j]);
                }
            }

            // The sync pushes the cookies to storage before the WebView requests the page; any
            // failure is only logged.
            cookieSyncManager.sync();
        } catch (Exception ex) {
            Trace.e(TAG, "Error getting session cookie");
        }
    }

    private void initWebView(final WebView webView) {
        // The loading view stays visible until the page finishes or reports an error.
        mLoadingView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        String ua = webView.getSettings().getUserAgentString();
        // The user agent gets an app suffix so pages can tell the app apart from a browser.
        webView.getSettings().setUserAgentString(ua + " medpulseapp/1.0");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mLoadingView != null)
                    mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mLoadingView != null)
                    mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("slideshow://")) {
                    Uri _uri = Uri.parse(url);
                    if (_uri != null) {
                        try {
                            String contentUrl = _uri.getQueryParameter("contentURL");
                            if (contentUrl != null) {
                                // BrandUtil is set up with the stored cookie, user id and tracking
                                // manager before the viewer starts.
                                BrandUtil.InitBrandConfig(SharedPreferenceProvider.get().getDecrypted("pref_cookie", ""), RaltelorApplication.get().getLoggedInUserId(), OmnitureManager.get());
                                Intent intent = new Intent(getActivity(), SlideshowViewerActivity.class).putExtra("slideshowUrl", contentUrl)
                                        .putExtra("activityId", mFeed.getActivityId())
                                        .putExtra("tacticId", mFeed.getTCID())
                                        .putExtra("slideType", mFeed.getArticleType() + "")
                                        .putExtra("isEditorial", mFeed.getArticleType() == 4)
                                        .putExtra("parId", mFeed.getParId());
                                getActivity().startActivity(intent);
                            }
                        } catch (Exception ex) {
                            ex.getCause();
                        }
                    }
                    return true;
                }
                // Any other URL is handled by the default WebViewClient behaviour.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    /**
     * Returns the HTML for the slideshow feed orientation of the feed type appears on th article page
     */

    public String getHtmlForSlideShow() {
        // The feed URL plus the BrandUtil suffix is URI-encoded and then HTML-escaped before going
        // into the href, so it survives as one query value.
        String url = mFeed.getUrl();
        url = url + BrandUtil.toAppend(url);
        StringBuilder builder = new StringBuilder();
        builder.append("<head><meta name='viewport' content='width=device-width, user-scalable=no' /></head>");
        builder.append("<body style='margin:0px;padding:10px;background-color:rgb(240,240,240);'>");
        // "o" is true only for article type 4, matching the isEditorial extra sent when the link
        // is tapped.
        builder.append(String.format("<a style='text-decoration:none;color:black' href='slideshow://?contentURL=%s&o=%s&activityId=%s&tcid=%s&parId=%s&slideType=%s'>"
                , htmlEncode(Uri.encode(url)), mFeed.getArticleType() == 4, mFeed.getActivityId(), mFeed.getTCID(), mFeed.getParId(), mFeed.getArticleType()));
        builder.append("<div style='background-color:white;border:1px solid rgb(204,204,204);padding:5px 10px 10px'>");
        builder.append(String.format("<div style='font-family:Avenir-Heavy;font-size:21px;'>%s</div>", htmlEncode(mFeed.getTitle())));
        // The date line shows only the formatted date when there is no publication, otherwise
        // "publication, date".
        if (com.beltenex.utils.Extensions.IsNullOrEmpty(mFeed.getPublication())) {
            builder.append(String.format("<div style='font-family:Helvetica;font-size:13px;color:grey;padding-bottom:5px;'>%s</div>", Utilities.getFormattedDate(mFeed.getDate())));
        } else {
            builder.append(String.format("<div style='font-family:Helvetica;font-size:13px;color:grey;padding-bottom:5px;'>%s, %s</div>", htmlEncode(mFeed.getPublication()), Utilities.getFormattedDate(mFeed.getDate())));
        }
        builder.append("<div style='font-family:Helvetica;font-size:15px;color:rgb(0,89,130)'>Tap to open</div>");
        builder.append("</div></a></body>");
        return builder.toString();
    }

    /**
     * Keeps null as null; String.format then prints it as "null".
     */
    private static String htmlEncode(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Method to set the intent on the ShareActionProvider. This method can be used to dynamically set the share intent
     */
    public void setShareIntent() {
        // Nothing happens until both the menu's provider and the feed exist; onCreateOptionsMenu
        // and each share tap call it again.
        if (mShareActionProvider != null && mFeed != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String subject = mFeed.getTitle();
            // The subject uses the feed title, or the article title when the feed title is empty
            // and the article has loaded.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Medpulse: " + (com.beltenex.utils.Extensions.IsNullOrEmpty(subject) && mArticle != null ? mArticle.Title : subject));
            String body = "";
            if (mIsPush) {
                mFeed.setUri(mFeed.getUri().replace("medpulse://", "http://www.portal-one.example/"));
                if (Extensions.IsNullOrEmpty(mFeed.getTitle()))
                    mFeed.setTitle("");
                body = mFeed.getTitle();
            } else {
                body = mFeed.getDetails();
            }
            // The share text is the URL, a newline and the body, or only the URL when the body is
            // empty.
            if (!com.beltenex.utils.Extensions.IsNullOrEmpty(body))
                shareIntent.putExtra(Intent.EXTRA_TEXT, mFeed.getUrl() + "\n" + body);
            else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, mFeed.getUrl());
            }
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * To show or hidinng the setting container for configuring the text size and font
     **/
    private void showHideSettingsContainer() {
        // Toggled by the text size menu item; onClick on the panel itself only closes it.
        if (llSettingContainer.getVisibility() == View.VISIBLE) {
            llSettingContainer.setVisibility(View.GONE);
        } else {
            llSettingContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * To get the bool value for whether the article is already added in the db or not
     *
     * @return bool value indicating if article is saved or not
     **/
    private boolean isArticleSaved() {
        // Scans the saved feeds for a case-insensitive id match; no provider or no id counts as
        // not saved.
        IFeedProvider feedProvider = ProviderFactory.get().getFeedProvider();
        if (feedProvider != null) {
            List<Feed> lstArticles = feedProvider.getSavedArticles();
            for (Feed lstArticle : lstArticles) {
                if (lstArticle != null && lstArticle.getArticleId() != null && mArticleId != null) {
                    if (mArticleId.equalsIgnoreCase(lstArticle.getArticleId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Method used to save or remove article based on already previous status
     **/
    private void saveArticle() {
        // Acts as a toggle: a saved article is removed, otherwise it is saved. The tracking beacon
        // goes out before the provider call finishes.
        if (isArticleSaved()) {
            OmnitureManager.get().setBeacon("mp-bartool", "remove");
            OmnitureManager.get().adHocTrackingWithDictionary(new HashMap<String, Object>());
            if (mFeed != null) {
                IFeedProvider tileProvider = ProviderFactory.get().getFeedProvider();
                tileProvider.removeArticle(mFeed, new ICallbackEvent<Boolean, MedpulseException>() {
                    @Override
                    public void onError(MedpulseException error) {
                        MedpulseException ex = new MedpulseException("Error removing article");
                        ex.showToast(getActivity(), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onCompleted(Boolean isRemoved) {
                        if (isRemoved) {
                            // After a successful remove the icon returns to the outline bookmark;
                            // a false result is reported like an error.
                            markAsSaved();
                        } else onError(new MedpulseException("Error removed"));
                    }
                });
            }

        } else {
            OmnitureManager.get().setBeacon("mp-bartool", "save");
            OmnitureManager.get().adHocTrackingWithDictionary(new HashMap<String, Object>());
            if (mFeed != null) {
                final IFeedProvider feedProvider = ProviderFactory.get().getFeedProvider();
                if (mArticle != null) {
                    // The loaded article's title, publication and date are copied onto the feed so
                    // the saved list shows them.
                    mFeed.setTitle(mArticle.Title);
                    mFeed.setPublication(mArticle.Publication);
                    mFeed.setDate(mArticle.PublicationDate);
                    mFeed.setShowsShareable(mShowShare);
                } else {
                    // Without a loaded article these setters write back the feed's own values, so
                    // only the shareable flag changes.
                    mFeed.setTitle(mFeed.getTitle());
                    mFeed.setPublication(mFeed.getPublication());
                    mFeed.setDate(mFeed.getDate());
                    mFeed.setShowsShareable(mShowShare);
                }

                feedProvider.saveArticle(mFeed, new ICallbackEvent<Boolean, MedpulseException>() {
                    @Override
                    public void onError(MedpulseException error) {
                        MedpulseException ex = new MedpulseException(getString(R.string.article_saved_failure));
                        ex.showToast(getActivity(), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onCompleted(Boolean isSaved) {
                        // A true result shows the success toast and switches the icon to the
                        // filled bookmark.
                        if (isSaved) {
                            MedpulseException ex = new MedpulseException(getString(R.string.article_saved_success));
                            ex.showToast(getActivity(), Toast.LENGTH_LONG);
                            markAsSaved();
                        } else onError(new MedpulseException("Error saving"));
                    }
                });
            }
        }
    }


    /**
     * Base class for the byline disclosure link; onClick is overridden where it is used, and
     * updateDrawState keeps the link colour but removes the underline.
     */
    public class DisclosureClickable extends ClickableSpan {
        @Override
        public void onClick(View widget) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    private void initLiveFyre() {
        if (!Extensions.IsNullOrEmpty(mArticleId)) {
            LiveFyreClient client = new LiveFyreClient();
            // The count arrives as a map keyed by article id; 1 uses the singular label, more uses
            // the plural, and 0 or a missing key leaves the label as it was.
            client.commentCountForArticle(mArticleId, new ICallbackEvent<Map<String, Integer>, String>() {
                @Override
                public void onError(String error) {
                    Trace.e(TAG, "Errror getting comments count for article");
                }

                @Override
                public void onCompleted(Map<String, Integer> entity) {
                    if (entity != null && entity.containsKey(mArticleId) && tvComments != null) {
                        int cnt = entity.get(mArticleId);
                        // The view is updated only while the fragment is still attached, since the
                        // callback may arrive after the user has left.
                        if (getActivity() != null && isAdded()) {
                            if (cnt > 1) {
                                tvComments.setText(cnt + " " + getString(R.string.comments_plurar));
                                tvComments.setVisibility(View.VISIBLE);
                            } else if (cnt == 1) {
                                tvComments.setText(cnt + " " + getString(R.string.comments_single));
                                tvComments.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            // Authentication runs in parallel with the count request and decides whether the
            // comments label stays.
            authenticateUserForLiveFyre();
        }
    }

    /**
     * Synchronized so concurrent callers share one client.
     */
    private synchronized LiveFyreClient getmLiveFyreClient() {
        if (mLiveFyreClient == null) {
            mLiveFyreClient = new LiveFyreClient();
        }
        return mLiveFyreClient;
    }

    private void authenticateUserForLiveFyre() {
        if (!Extensions.IsNullOrEmpty(mArticleId)) {
            getmLiveFyreClient().authenticateUser(mArticleId, new ICallbackEvent<CommentUser, String>() {
                @Override
                public void onError(String error) {
                    // An authentication error or a user without a collection id hides the comments
                    // label; success stores the user so the label click opens comments.
                    tvComments.setVisibility(View.GONE);
                }

                @Override
                public void onCompleted(CommentUser user) {
                    if (user == null || Extensions.IsNullOrEmpty(user.CollectionId))
                        tvComments.setVisibility(View.GONE);
                    else
                        mCommentUser = (user);
                }
            });
        }
    }


    /**
     * To create a popup window containing the reference details based on view clicked
     *
     * @param x      Xposition of the view
     * @param y      YPosition of the view
     * @param values Value to display
     * @param isText To check if it contains the text
     */
    public void createReferences(final int x, final int y, HashMap<String, String> values, boolean isText) {
        // An empty map shows nothing; entries with an empty text are skipped, so a popup can open
        // with no rows.
        if (values.size() > 0) {
            final LinearLayout referenceList = new LinearLayout(getActivity());
            referenceList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            referenceList.setOrientation(LinearLayout.VERTICAL);

            for (Iterator<String> keys = values.keySet().iterator(); keys.hasNext(); ) {
                String key = keys.next();
                String value = values.get(key);
                if (!Extensions.IsNullOrEmpty(value)) {
                    LinearLayout referenceRow = new LinearLayout(getActivity());
                    referenceRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    referenceRow.setOrientation(LinearLayout.HORIZONTAL);
                    TextView tvId = new TextView(getActivity());
                    TextView tv = new TextView(getActivity());

                    tvId.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // The "id. " prefix is shown only when isText is true, that is for multiple
                    // references or the full list.
                    tvId.setText(key + ". ");
                    tvId.setPadding(5, 5, 5, 5);
                    if (!isText)
                        tvId.setVisibility(View.GONE);
                    tv.setPadding(5, 5, 5, 5);
                    tv.setText(ReferencePopUp.getClickableSpan(getActivity(), value));
                    tv.setLinkTextColor(referenceList.getResources().getColor(R.color.medscapeblue));
                    tv.setLinksClickable(true);
                    final Pattern webPattern = Patterns.WEB_URL;
                    // Web URLs in the text become links using the "medpulseweb:" scheme, which
                    // Linkify adds to matches that do not already start with it.
                    Linkify.addLinks(tv, webPattern, "medpulseweb:");
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    referenceRow.addView(tvId);
                    referenceRow.addView(tv);
                    referenceList.addView(referenceRow);
                }
            }

            final ReferencePopUp mPopUp = new ReferencePopUp(getActivity(), referenceList);

            // A half-transparent black layer is added over the article; tapping it removes the
            // layer and dismisses the popup, which is anchored to the layer at x and y.
            final LinearLayout dimLayer = new LinearLayout(getActivity());
            dimLayer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            dimLayer.setAlpha(.5f);
            dimLayer.setBackgroundColor(getResources().getColor(android.R.color.black));
            dimLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    articleLayout.removeView(dimLayer);
                    if (mPopUp != null)
                        mPopUp.dismiss();
                }
            });
            articleLayout.addView(dimLayer);
            mPopUp.showView(dimLayer, x, y);
        }
    }

    private void sendCPTracking(String action, String OmnitureDetailAction) {
        try {
            // The content service URL is built from the article id and the stored decrypted token;
            // if mArticle is null the call throws, is logged, and nothing is sent.
            String token = SharedPreferenceProvider.get().getDecrypted("token", "");
            String contentUrl = String.format(Constants.CONTENT_SERVICE_URL, mArticleId, token);
            CommunicationPlatformHelper.sendActivityID(mArticleId, action, OmnitureDetailAction, contentUrl, mArticle.MetaSegvarAttributes, mArticle.BlockCodes);

        } catch (Exception ex) {
            Trace.e(TAG, ex.getMessage());
        }
    }


    private void setVideoView() {
        // Only the first video URL is used; the overlay stays hidden when the article has no
        // videos.
        if (mArticle != null && mArticle.Videos != null && mArticle.Videos.size() > 0) {
            mIvVideoOverlay.setVisibility(View.VISIBLE);
            final Uri mVideoUrl = Uri.parse(mArticle.Videos.get(0));

            mIvVideoOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps while a video is already playing are ignored, so a second player is not
                    // created.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                        return;
                    mIvVideoOverlay.setVisibility(View.GONE);
                    mVideoLoadingProgress.setVisibility(View.VISIBLE);
                    initMediaPlayer(mVideoUrl);
                    mVideoContainer2.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.VISIBLE);
                    mVideoView.requestFocus();
                }
            });
        }
    }

    private void initMediaPlayer(Uri uri) {
        // A new player is made on each start; onPrepared hides the progress bar and starts
        // playback once preparation finishes.
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(getActivity(), uri);
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(this);
            // The controller is created once per player and anchored to the inline container.
            if (mMediaController == null) {
                initMediaController();
            }
            prepareSurface();
            mMediaController.setAnchorView(mVideoContainer2);
            mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // While fullscreen is hidden, video size changes resize the inline view; 640
                    // by 360 at density 2 becomes 1280 by 720.
                    if (mFullScreenContainer != null && mFullScreenContainer.getVisibility() == View.GONE && mVideoFullPlayer != null) {
                        float factor = getResources().getDisplayMetrics().density;
                        int _videoWidth = (int) (width * factor);
                        int _videoHeight = (int) (height * factor);
                        setVideoViewParams(_videoWidth, _videoHeight);
                    }

                }
            });
        } catch (IOException e) {
            // A failed data source is only logged, leaving the progress bar shown with no
            // playback.
            e.printStackTrace();
        }
    }

    private void prepareSurface() {
        mVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The listener removes itself on first availability, so later surface events do
                // not rebind the player.
                mVideoView.setSurfaceTextureListener(null);
                mMediaPlayer.setSurface(new Surface(surface));
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        // Any touch on the video shows the controller; returning false leaves the touch to the
        // view.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mMediaController == null)
                    initMediaController();
                mMediaController.show();
                return false;
            }
        });
        // If the texture already exists its callback will not fire again, so the listener is
        // called directly to attach the player.
        if (mVideoView.isAvailable()) {
            mVideoView.getSurfaceTextureListener().onSurfaceTextureAvailable(mVideoView.getSurfaceTexture(), mVideoView.getWidth(), mVideoView.getHeight());
        }
    }

    private void prepareFullSurface() {
        if (mVideoFullPlayer == null || mMediaPlayer == null)
            return;
        mVideoFullPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The fullscreen view is resized when the surface becomes available, before the
                // player draws into it.
                mVideoFullPlayer.setLayoutParams(getVideoFullScreenParams());
                mVideoFullPlayer.setSurfaceTextureListener(null);
                mMediaPlayer.setSurface(new Surface(surface));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        mVideoFullPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mMediaController == null)
                    initMediaController();
                mMediaController.show();
                return false;
            }
        });
        // If the fullscreen texture already exists, for example after rotation, the listener is
        // called directly to move the player onto it.
        if (mVideoFullPlayer.isAvailable()) {
            mVideoFullPlayer.getSurfaceTextureListener().onSurfaceTextureAvailable(mVideoFullPlayer.getSurfaceTexture(), mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        }
    }

    private FrameLayout.LayoutParams getVideoFullScreenParams() {
        // Defaults to 640 by 360 dp and uses the video's own size times density once it is known.
        int videoWidth = 640, videoHeight = 360;
        float scale = getResources().getDisplayMetrics().density;
        videoWidth = (int)(videoWidth * scale);
        videoHeight = (int)(videoHeight * scale);
        if (mMediaPlayer != null && mMediaPlayer.getVideoHeight() > 0 && mMediaPlayer.getVideoWidth() > 0) {
            videoWidth = (int)(mMediaPlayer.getVideoWidth() * scale);
            videoHeight = (int)(mMediaPlayer.getVideoHeight() * scale);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoFullPlayer.getLayoutParams();
        if (params == null)
            params = new FrameLayout.LayoutParams(videoWidth, videoHeight);
        // Landscape wraps the content; portrait fills the device width with a proportional height.
        // A 1280 by 720 video at density 2 gives 2560 by 1440, so a 1080-wide device gets 1080 by
        // 607.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        } else {
            int height = videoHeight * Utilities.getDeviceWidth() / videoWidth;
            params.width = Utilities.getDeviceWidth();
            params.height = height;
        }
        return params;
    }

    private void setVideoViewParams(int videoWidth, int videoHeight) {
        float scale = getResources().getDisplayMetrics().density;
        int _videoWidth = 640, _videoHeight = 360;
        _videoWidth = (int)(_videoWidth * scale);
        _videoHeight = (int)(_videoHeight * scale);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
        if (params == null)
            params = new FrameLayout.LayoutParams(_videoWidth, _videoHeight);
        // The available width is the inline view's measured width, or the header image width
        // before the first measure.
        int mVideoViewWidth = mVideoView.getMeasuredWidth();
        if (mVideoViewWidth < 1)
            mVideoViewWidth = ivArticle.getWidth();
        int height;
        // A video narrower than the space keeps its own size; otherwise it is scaled to the width.
        // 1280 by 720 in a 1000-pixel space becomes 1000 by 562.
        if (mVideoViewWidth > videoWidth) {
            params.width = videoWidth;
            params.height = videoHeight;
        } else {
            height = videoHeight * mVideoViewWidth / videoWidth;
            params.width = mVideoViewWidth;
            params.height = height;
        }
        height = params.height;
        params.height = height;
        mVideoView.setLayoutParams(params);
    }

    private void initMediaController() {
        mMediaController = new CustomMediaController(getActivity(), new CustomMediaController.IVideoClickListner() {
            @Override
            public void onClick(boolean isFullScreen) {
                // isFullScreen is the current state: false enters fullscreen by filling the
                // parent, unlocking orientation, moving the surface and anchor and disabling the
                // article.
                if (!isFullScreen) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    mFullScreenContainer.setLayoutParams(params);
                    mFullScreenContainer.setVisibility(View.VISIBLE);
                    prepareFullSurface();
                    mMediaController.setAnchorView(mFullScreenContainer);
                    mMediaController.hide();
                    setArticleEnabled(false);
                    // Phones hide the collapsing toolbar and tablets the action bar while the
                    // video fills the screen.
                    if (getResources().getBoolean(R.bool.isPhone)) {
                        if (getActivity() != null && getActivity() instanceof ArticleActivity && !((ArticleActivity) getActivity()).isToolBarHidden()) {
                            ((ArticleActivity) getActivity()).hideToolbar();
                        }
                    } else {
                        if (getActivity() != null && getActivity() instanceof ArticleActivity) {
                            ((ArticleActivity) getActivity()).getSupportActionBar().hide();
                        }
                    }
                } else {
                    // Leaving fullscreen locks phones to portrait, moves the surface back inline,
                    // re-anchors the controller and re-enables the article.
                    mFullScreenContainer.setVisibility(View.GONE);
                    if(getResources().getBoolean(R.bool.isPhone))
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    prepareSurface();
                    mMediaController.setAnchorView(mVideoContainer2);
                    mMediaController.hide();
                    setArticleEnabled(true);
                    if (getResources().getBoolean(R.bool.isPhone)) {
                        if (getActivity() != null && getActivity() instanceof ArticleActivity && ((ArticleActivity) getActivity()).isToolBarHidden()) {
                            ((ArticleActivity) getActivity()).showToolbar();
                        }
                    } else {
                        if (getActivity() != null && getActivity() instanceof ArticleActivity) {
                            ((ArticleActivity) getActivity()).getSupportActionBar().show();
                        }
                    }
                }
            }
        });
        // The controller drives playback through this fragment's MediaPlayerControl methods below.
        mMediaController.setMediaPlayer(this);
    }

    @Override
    public void start() {
        if (mMediaPlayer != null)
            mMediaPlayer.start();
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Every control method tolerates a null player, answering 0 or false when no video is
        // loaded.
        if (mMediaPlayer != null)
            return mMediaPlayer.getDuration();
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer != null) {
            try {
                // Position errors, such as querying a player that is not prepared, are swallowed
                // and reported as 0.
                return mMediaPlayer.getCurrentPosition();
            } catch (Exception ex) {

            }
        }
        return 0;
    }

    @Override
    public void seekTo(int i) {
        if (mMediaPlayer != null)
            mMediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        if (mMediaPlayer != null)
            return mMediaPlayer.isPlaying();
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress or audio session is reported, and pause and seeking in both
        // directions are always offered.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Hides the loading indicator and starts playback once asynchronous preparation is done.
        mVideoLoadingProgress.setVisibility(View.GONE);
        // start the video player.
        if (!mediaPlayer.isPlaying())
            mediaPlayer.start();
    }

    public void stopVideo() {
        try {
            if (mMediaPlayer != null) {
                // The controller is hidden before the player is reset and released; any exception
                // is swallowed, and the cleanup in the finally block still runs.
                mMediaController.hide();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
        } catch (Exception ex) {

        } finally {
            // The finally block always drops the player and controller references and resets the
            // video UI, even when release threw. The play overlay is shown again
            // only if the article has a video.
            mMediaPlayer = null;
            mMediaController = null;
            mVideoContainer2.setVisibility(View.GONE);
            if (mArticle != null && mArticle.Videos != null && mArticle.Videos.size() > 0) {
                mIvVideoOverlay.setVisibility(View.VISIBLE);
                mFullScreenContainer.setVisibility(View.GONE);
            }
        }
    }
}
