package raltelor.com.brandpromo.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import raltelor.com.brandpromo.R;
import raltelor.com.brandpromo.Utils.BrandUtil;
import raltelor.com.brandpromo.Views.CustomMenu;
import raltelor.com.brandpromo.Views.CustomWebView;

public class BrandWebActivity extends AppCompatActivity {

    /**
     * Message codes for h. handleMessage switches on these values, so they must stay distinct.
     */
    protected static final int HIDE_PROGRESS_BAR = 1;
    protected static final int HIDE_FOOTER = 2;
    protected static final int SHOW_ARTICLE_DOWNLOAD_ERROR_MSG = 3;

    public static final String EXTRA_ARTICLE = "article";
    protected CustomWebView articleWebView;
    private ProgressBar progressBar;

    // Stores the reference of the alert dialog builder.
    private AlertDialog.Builder builder;

    // If true this activity does not show title.
    private boolean dontShowTitle = false;

    private boolean mShouldAllowLinks = true;

    /**
     * Handler to handle the processing messages
     */
    public Handler h = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case HIDE_PROGRESS_BAR: // Message to hide progress bar.
                    progressBar.setVisibility(View.GONE);

                    break;

                case HIDE_FOOTER:// Message to hide the webview header and footer.
                    // Each javascript: URL runs separately, so a missing element id breaks only
                    // its own line, not the other two.
                    WebView engine = (WebView) findViewById(R.id.articleWebView);
                    engine
                            .loadUrl("javascript:document.getElementById('medscapeheader').style.display = 'none';");
                    engine
                            .loadUrl("javascript:document.getElementById('medscapefooter').style.display = 'none';");
                    engine
                            .loadUrl("javascript:document.getElementById('footerbar').style.display = 'none';");
                    break;
                case SHOW_ARTICLE_DOWNLOAD_ERROR_MSG:// Message to show error
                    // message.
                    if (!isFinishing()) {
                        // Article download network connection error dialog.
                        showDialog(16);
                    }
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate so the flag is set before setupActionBar reads it; an intent
        // without extras leaves it false.
        dontShowTitle = getIntent().getBooleanExtra("dontShowTitle", false);
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        setContentView(R.layout.rss_article_video);
        BrandUtil.setCookie(this);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        articleWebView = (CustomWebView) this
                .findViewById(R.id.articleWebView);
        articleWebView.getSettings().setUserAgentString(BrandUtil.addUserAgent(articleWebView));
        articleWebView.getSettings().setJavaScriptEnabled(true);
	    articleWebView.getSettings().setBuiltInZoomControls(true);
        articleWebView.setWebViewClient(new InsideWebViewClient());
        articleWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

        extras = getIntent().getExtras();
        if (extras != null)
            if (extras.containsKey("url")) {
                String mUrl = extras.getString("url");
                // Matches ".pdf" anywhere in the URL, query string included. Nothing is loaded, so
                // the progress bar is hidden here rather than in onPageFinished.
                if (mUrl.contains(".pdf")) {
                    if (!isFinishing()) {
                        // PDF not supported dialog.
                        showDialog(333);
                    }
                    h.sendEmptyMessage(HIDE_PROGRESS_BAR);
                } else {
                    // On recreation onRestoreInstanceState restores the page and its history;
                    // loading the URL again would replace them.
                    if (savedInstanceState == null) {
                        articleWebView.loadUrl(mUrl);
                    }

                }


            }
        // Runs after setContentView and after dontShowTitle is read, both of which it needs.
        setupActionBar();

    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return
     * false it will not be shown.
     */

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_page, menu);
        return true;
    }

    protected int getMenuItemsLayout() {
        return R.menu.content_page;
    }


    /**
     * Called when an action bar item is clicked.
     *
     * @param item The clicked item.
     * @return True if this call handled the data, false otherwise.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Consumed with no action.
        if (itemId == R.id.action_settings) {
            return true;
        }
        // Up follows the same history-then-finish rule as the back key, but skips the menu and
        // custom-view checks.
        if (itemId == android.R.id.home) {
            // Go backward on the history or finish the activity.
            WebView view = (WebView) findViewById(R.id.articleWebView);
            if (view != null && view.canGoBack()) {
                view.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Callback method that initiates the dialog.
     *
     * @param id The possible value of dialog.
     */

    public Dialog onCreateDialog(int id) {

        // Activity's default returns null, so a non-null result means the id is handled elsewhere
        // and takes precedence over the ids below.
        Dialog dialog = super.onCreateDialog(id);
        if (dialog != null) {
            return dialog;
        }

        int alert_dialog_confirmation_button_text_close = R.string.alert_dialog_confirmation_button_text_close;

        switch (id) {

            // Not cancelable, so back cannot dismiss it. OK only closes the dialog and the
            // activity stays open; dialogs 5 and 333 also finish it.
            case 16:
                // This alert dialog notifies an article download network error.
                builder = new AlertDialog.Builder(this);
                builder
                        .setMessage(
                                this.getResources()
                                        .getString(
                                                R.string.alert_dialog_rss_article_download_network_connection_error_message))
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                getString(R.string.alert_dialog_confirmation_ok_button_text),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                return builder.create();


            case 5:

                // This alert dialog notifies there is no network connection.
                builder = new AlertDialog.Builder(this);
                builder
                        .setMessage(
                                this.getResources()
                                        .getString(
                                                R.string.alert_dialog_rss_article_network_connection_error_message))
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                getString(alert_dialog_confirmation_button_text_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        finish();
                                    }
                                });
                return builder.create();
            case 333:
                // This alert dialog notifies PDF viewing is not supported.
                builder = new AlertDialog.Builder(this);
                builder
                        .setMessage("PDF viewing is not supported")
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                getString(alert_dialog_confirmation_button_text_close),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                        finish();
                                    }
                                });
                return builder.create();
        }
        return null;

    }

    /**
     * Back closes, in order, the custom menu, then a full-screen custom view, then one history
     * step, and finishes only when there is no history.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // By clicking back button if a menu is showing then hide the menu.
            if (CustomMenu.isShowing()) {
                CustomMenu.hide();
                return true;
            }
                // By clicking back button if a web page is showing then go
                // backward on the history or finish the activity.
            else {
                if (articleWebView != null && articleWebView.inCustomView()) {
                    hideCustomeView();
                    return true;
                } else {
                    WebView view = (WebView) findViewById(R.id.articleWebView);
                    if (view != null) {
                        if (view.canGoBack()) {
                            view.goBack();
                        } else
                            finish();

                    }
                }

            }
        }
        // Reached for every key other than those consumed above, including back after goBack or
        // finish.
        return false;
    }

    public void hideCustomeView() {
        if (articleWebView.inCustomView()) {
            articleWebView.hideCustomView();
        }
    }


    /**
     * This method configures the action bar icon and home button.
     */
    protected void setupActionBar() {

        // Both branches enable Up and hide the title. Only the icon differs: promo, medline and
        // dontShowTitle pages get the transparent button, others the news logo.
        if (isPromoContent()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.bttn_action_bar_transparent);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            if (isMedlineArticle() || dontShowTitle) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(R.drawable.bttn_action_bar_transparent);
            } else {
                getSupportActionBar().setIcon(R.drawable.news_logo);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }


    }

    public void saveContent() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with restoreState below and the savedInstanceState check in onCreate, so
        // navigation history survives recreation.
        articleWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        articleWebView.restoreState(savedInstanceState);
    }

    /**
     * Customized web view client, which takes care of
     * page loading , download error etc.
     */

    protected class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // False lets the WebView load the URL itself.
            if (url == null)
                return false;

            // These schemes are handed to other apps. "geo" and "mail" are matched without a
            // colon, so any URL with those prefixes leaves the WebView.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app takes this link; the page stays as it is.
                }
                return true;
            } else if (url.startsWith("geo")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app takes this link; the page stays as it is.
                }
                return true;
            } else if (url.startsWith("mail")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app takes this link; the page stays as it is.
                }
                return true;
            }
            // Checked after the scheme tests, so a mail link containing ".pdf" still goes to the
            // mail app.
            if (url.contains(".pdf")) {
                if (!isFinishing()) {
                    // PDF not supported dialog.
                    showDialog(333);
                }
                h.sendEmptyMessage(HIDE_PROGRESS_BAR);
                return true;
            } else if (!BrandUtil.isOnline(BrandWebActivity.this)) {
                if (!isFinishing()) {
                    // Network connection error dialog.
                    showDialog(5);
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Posted through h, so hiding runs after this callback returns, not inside it.
         */
        public void onPageFinished(WebView view, String url) {
            h.sendEmptyMessage(HIDE_PROGRESS_BAR);
            h.sendEmptyMessage(HIDE_FOOTER);
            BrandUtil.addZoomControl(view);
        }

        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // Only failures on URLs containing "raltelor.com" are replaced by a blank page and
            // dialog 16; other failures keep the WebView's own error page.
            if (failingUrl.contains("raltelor.com")) {
                view.stopLoading();
                // Display an empty webview instead of the error page.
                view.loadData("", null, null);
                h.sendEmptyMessage(SHOW_ARTICLE_DOWNLOAD_ERROR_MSG);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }


    // This activity can show the promo header if it's set in the caller
    private boolean isPromoContent() {
        boolean returnValue = false;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("contentType") != null) {
                if (extras.getString("contentType").contains("promo"))
                    returnValue = true;
            }
        }

        return returnValue;

    }


    /**
     * True when the url extra contains "medline" anywhere in it, host or path.
     */
    private boolean isMedlineArticle() {
        boolean isMedlineArticle = false;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras.getString("url") != null) {
                if (extras.getString("url").contains("medline"))
                    isMedlineArticle = true;
            }
        }

        return isMedlineArticle;
    }

    String mUrl = "";
}
