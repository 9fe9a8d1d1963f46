/*
 * Loads a slideshow manifest as JSON, sending the shared cookie, and turns each object in its
 * "slides" array into a Slide shown on one ViewPager page that the adapter builds in code.
 * onCreate reads the extras and wires the pager listener and the counter before loadManifest
 * starts the request. The reply goes to showSlides, which fills mSlides, sets the adapter and
 * reports the first page; each later page change goes through onSlideShown. mSlides is the one
 * list read by the adapter, the counter and the slide menu. Links in slide text open a browser
 * activity chosen by the orientationLock extra.
 */
package raltelor.com.brandpromo.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.beltenex.logging.Trace;
import com.beltenex.utils.Extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raltelor.com.brandpromo.CommunicationPlatform.EventsRequestHelper;
import raltelor.com.brandpromo.R;
import raltelor.com.brandpromo.Utils.BrandUtil;
import raltelor.com.brandpromo.Utils.ICallbackEvent;
import raltelor.com.brandpromo.Utils.RequestHelper;
import raltelor.com.brandpromo.Views.CustomMenu;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a slideshow: loads its manifest from the "slideshowUrl" extra and shows the slides
 * (title, text, image) one per page. The view of the slideshow and of each slide is reported
 * as a CP/WP event with the activityId, parId and tacticId extras.
 * <p>
 * Manifest: {"title": "...", "slides": [{"title": "...", "text": "(html)", "image": "url"}, ...]}
 */
public class SlideshowViewerActivity extends AppCompatActivity {
    static final String TAG = SlideshowViewerActivity.class.getSimpleName();
    /**
     * The marker getManifestUrl looks for; a URL that already contains it is requested as given.
     */
    static final String MANIFEST_PARAMETER = "responsetype=manifest";

    /**
     * Filled from the extras in onCreate: a missing string reads as null and a missing boolean as
     * false. A null or empty slideshow URL makes loadManifest stop with a message, and a null or
     * empty activity id turns off every event report.
     */
    private String mSlideshowUrl;
    private String mActivityId;
    private String mTacticId;
    private String mParId;
    /**
     * The slide type and the brand-play flag are used only in the log line of showSlides.
     */
    private String mSlideType;
    /**
     * Editorial slideshows start with a blank title and take the manifest title; all others keep
     * the default ad title.
     */
    private boolean mIsEditorial;
    private boolean mIsBrandPlay;

    private ViewPager mPager;
    private TextView mCounter;
    private View mProgress;
    private TextView mMessage;
    /**
     * Filled by showSlides. The adapter count, the counter total and the slide menu all read this
     * list, so it must be complete before the adapter is set.
     */
    private List<Slide> mSlides = new ArrayList<Slide>();
    private EventsRequestHelper mEvents = new EventsRequestHelper();

    /**
     * One page of the slideshow.
     */
    static class Slide {
        /**
         * Filled with optString, so a missing key gives an empty string rather than null.
         */
        String mTitle;
        String mText;
        String mImageUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch without extras gets an empty Bundle, so the reads below give null or false
        // instead of failing.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        mSlideshowUrl = extras.getString("slideshowUrl");
        mActivityId = extras.getString("activityId");
        mTacticId = extras.getString("tacticId");
        mParId = extras.getString("parId");
        mSlideType = extras.getString("slideType");
        mIsEditorial = extras.getBoolean("isEditorial");
        mIsBrandPlay = extras.getBoolean("isBrandPlay");
        lockOrientation(extras.getString("orientationLock"));

        setContentView(R.layout.slideshow_viewer);
        mPager = (ViewPager) findViewById(R.id.slideshowPager);
        mCounter = (TextView) findViewById(R.id.slideshowCounter);
        mProgress = findViewById(R.id.slideshowProgress);
        mMessage = (TextView) findViewById(R.id.slideshowMessage);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Sponsored slideshows are marked as such until the manifest gives an editorial title.
            getSupportActionBar().setTitle(mIsEditorial ? "" : BrandUtil.AD_DEFAULT_NAV_BAR_TITLE);
        }

        // The listener covers only page changes made after the adapter is set; showSlides reports
        // the first page itself.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onSlideShown(position);
            }
        });
        // The counter opens the list of slides to jump to one.
        mCounter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSlideMenu();
            }
        });
        // Started last, once the views and listeners its reply uses exist.
        loadManifest();
    }

    /**
     * Any value other than portrait or landscape (case ignored), including null, leaves the
     * orientation as it is.
     */
    private void lockOrientation(String orientationLock) {
        if ("portrait".equalsIgnoreCase(orientationLock)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equalsIgnoreCase(orientationLock)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Asks for the manifest rendering of the slideshow, unless the caller already did.
     */
    static String getManifestUrl(String url) {
        // Example: a URL containing responsetype=manifest is returned unchanged; any other URL
        // comes back with BrandUtil.toAppend(url) added. A null url would throw here, so
        // loadManifest checks it first.
        if (url.contains(MANIFEST_PARAMETER)) {
            return url;
        }
        return url + BrandUtil.toAppend(url);
    }

    private void loadManifest() {
        // Both failures show a message in place of the pager and send no request.
        if (Extensions.IsNullOrEmpty(mSlideshowUrl)) {
            showMessage(getString(R.string.alert_dialog_rss_article_download_network_connection_error_message));
            return;
        }
        if (!BrandUtil.isOnline(this)) {
            showMessage(getString(R.string.alert_dialog_rss_article_network_connection_error_message));
            return;
        }
        // The spinner stays visible until showMessage or showSlides hides it.
        mProgress.setVisibility(View.VISIBLE);
        Map<String, String> headers = new HashMap<String, String>();
        // The body is null because this is a GET; only the shared cookie header goes with it.
        headers.put("Cookie", BrandUtil.getCookieString());
        RequestHelper.getInstance(this).addJSONObjectRequest(Request.Method.GET, getManifestUrl(mSlideshowUrl), null, headers,
                new ICallbackEvent<JSONObject, String>() {
                    @Override
                    public void onCompleted(JSONObject response) {
                        // A reply that arrives after the activity began finishing is dropped, so
                        // no views are touched.
                        if (isFinishing()) {
                            return;
                        }
                        showSlides(response);
                    }

                    @Override
                    public void onError(String error) {
                        Trace.e(TAG, "manifest failed: " + error);
                        if (!isFinishing()) {
                            showMessage(getString(R.string.alert_dialog_rss_article_download_network_connection_error_message));
                        }
                    }
                });
    }

    private void showMessage(String message) {
        mProgress.setVisibility(View.GONE);
        mMessage.setText(message);
        mMessage.setVisibility(View.VISIBLE);
    }

    private void showSlides(JSONObject manifest) {
        mProgress.setVisibility(View.GONE);
        // Cleared first so a new manifest replaces the slides instead of adding to them.
        mSlides.clear();
        JSONArray slides = manifest.optJSONArray("slides");
        // A missing "slides" array gives no slides, and entries that are not objects are skipped,
        // so positions count only valid entries; for example, [object, 5, object] yields two
        // slides.
        for (int i = 0; slides != null && i < slides.length(); i++) {
            JSONObject item = slides.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Slide slide = new Slide();
            slide.mTitle = item.optString("title");
            slide.mText = item.optString("text");
            slide.mImageUrl = item.optString("image");
            mSlides.add(slide);
        }
        // A manifest with no usable slide is shown as a download error, and no event is sent.
        if (mSlides.isEmpty()) {
            showMessage(getString(R.string.alert_dialog_rss_article_download_network_connection_error_message));
            return;
        }
        String title = manifest.optString("title");
        if (mIsEditorial && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        Trace.v(TAG, "slideshow " + title + " type " + mSlideType + (mIsBrandPlay ? " (brand play)" : "")
                + ": " + mSlides.size() + " slides");
        // Set only after mSlides is filled, because getCount reads it.
        mPager.setAdapter(new SlidesAdapter());
        // The presentation is viewed once per load; each slide is reported as it is shown.
        if (!Extensions.IsNullOrEmpty(mActivityId)) {
            mEvents.sendWPPresenation(this, mActivityId, "view", mParId);
        }
        // Setting the adapter does not call onPageSelected, so the page shown first is counted
        // here.
        onSlideShown(mPager.getCurrentItem());
    }

    private void onSlideShown(int position) {
        // The counter and the event both use 1-based positions: position 0 of 5 slides shows "1 /
        // 5" and reports "1".
        mCounter.setText((position + 1) + " / " + mSlides.size());
        if (!Extensions.IsNullOrEmpty(mActivityId)) {
            // One CP view event for each page shown, so returning to a page reports it again.
            mEvents.sendCPEvent(this, getPackageName(), mActivityId, "view", mParId, mTacticId,
                    mSlideshowUrl, String.valueOf(position + 1));
        }
    }

    private void showSlideMenu() {
        // Before the manifest loads, or when it has no slides, a tap on the counter does nothing.
        if (mSlides.isEmpty()) {
            return;
        }
        String[] titles = new String[mSlides.size()];
        for (int i = 0; i < titles.length; i++) {
            String title = mSlides.get(i).mTitle;
            // A slide without a title is listed by number only, for example "3. ".
            titles[i] = (i + 1) + ". " + (Extensions.IsNullOrEmpty(title) ? "" : title);
        }
        // The titles follow mSlides order, so the tapped position is the slide index; CustomMenu
        // closes itself before calling back.
        CustomMenu.show(mCounter, titles, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPager.setCurrentItem(position);
            }
        });
    }

    /**
     * Makes each link of a slide's text open in the link browser of the slideshow's orientation.
     */
    private Spanned linkToBrowser(Spanned html) {
        // Each URLSpan from Html.fromHtml is replaced by a ClickableSpan over the same range, so a
        // tap starts the in-app browser instead of the default link handling.
        SpannableString text = new SpannableString(html);
        for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The extra is read at tap time: portrait or landscape (case ignored) picks
                    // the matching locked browser, and anything else picks BrandWebActivity.
                    String orientationLock = getIntent().getStringExtra("orientationLock");
                    Class<?> browser = "portrait".equalsIgnoreCase(orientationLock) ? LinkBrowserPortraitActivity.class
                            : "landscape".equalsIgnoreCase(orientationLock) ? LinkBrowserLandscapeActivity.class : BrandWebActivity.class;
                    startActivity(new Intent(SlideshowViewerActivity.this, browser).putExtra("url", link.getURL())
                            .putExtra("orientationLock", orientationLock).putExtra("dontShowTitle", true));
                }
            }, text.getSpanStart(link), text.getSpanEnd(link), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The old span is removed only after the new one is set, because its start and end are
            // read from it as arguments; removing it first would give -1 for both.
            text.removeSpan(link);
        }
        return text;
    }

    /**
     * Builds each slide's page: image, title and text.
     */
    class SlidesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mSlides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages match by identity: instantiateItem returns the ScrollView it added, and
            // destroyItem removes that same view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Slide slide = mSlides.get(position);
            // 16 dp of padding around the page; the title gets half of it above and below.
            int padding = (int) BrandUtil.dpToPixel(SlideshowViewerActivity.this, 16);
            LinearLayout page = new LinearLayout(SlideshowViewerActivity.this);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setPadding(padding, padding, padding, padding);

            // The image view is added only when there is a URL. The request caps the width at the
            // screen width, a height of 0 sets no height limit in Volley, and the bitmap is
            // decoded as RGB_565.
            if (!Extensions.IsNullOrEmpty(slide.mImageUrl)) {
                final ImageView image = new ImageView(SlideshowViewerActivity.this);
                image.setAdjustViewBounds(true);
                page.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                RequestHelper.getInstance(SlideshowViewerActivity.this).getRequestQueue().add(
                        new ImageRequest(slide.mImageUrl, new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                image.setImageBitmap(bitmap);
                            }
                        }, getResources().getDisplayMetrics().widthPixels, 0, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.RGB_565,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed image hides its view, so the page shows only
                                        // its title and text.
                                        image.setVisibility(View.GONE);
                                    }
                                }));
            }
            TextView title = new TextView(SlideshowViewerActivity.this);
            title.setText(slide.mTitle);
            title.setTextSize(20);
            title.setPadding(0, padding / 2, 0, padding / 2);
            page.addView(title);
            TextView text = new TextView(SlideshowViewerActivity.this);
            // The text is HTML; linkToBrowser rewires its links, and LinkMovementMethod makes
            // those spans respond to taps.
            text.setText(linkToBrowser(Html.fromHtml(slide.mText)));
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setTextSize(16);
            page.addView(text);

            // Wrapped in a ScrollView so long text scrolls inside its page.
            ScrollView scroll = new ScrollView(SlideshowViewerActivity.this);
            scroll.addView(page);
            container.addView(scroll);
            return scroll;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the ScrollView that instantiateItem added, once the pager drops that page.
            container.removeView((View) object);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_page, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Consumed with no action, as in BrandWebActivity.
        if (itemId == R.id.action_settings) {
            return true;
        }
        if (itemId == android.R.id.home) {
            // Up closes the viewer, which returns to the screen below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the slide list.
        if (keyCode == KeyEvent.KEYCODE_BACK && CustomMenu.isShowing()) {
            CustomMenu.hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Hides the shared static popup so it does not outlive this activity's window.
        CustomMenu.hide();
        super.onDestroy();
    }
}
