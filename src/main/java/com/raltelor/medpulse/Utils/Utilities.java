package com.raltelor.medpulse.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.Providers.SubscriptionDataProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.RaltelorApplication;
import com.beltenex.logging.Trace;

import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers. The no-argument ones take their context from RaltelorApplication.get().
 */
public class Utilities {

    private static final String TAG = Utilities.class.getSimpleName();

    /**
     * Horizontal padding of the article text on each side, in dp.
     */
    private static final int ARTICLE_PADDING_DP = 16;

    /**
     * Date layouts the feeds, blogs, search and articles use, tried in this order. "M/d/yy" reads
     * "4/27/15" as 2015 and "04/27/2015" as 2015 too.
     */
    private static final String[] DATE_FORMATS = {
            "M/d/yy",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "EEE, d MMM yyyy HH:mm:ss Z",
            "MMM d, yyyy"
    };
    private static final String DISPLAY_DATE_FORMAT = "MMM d, yyyy";
    private static final String DISPLAY_DATE_TIME_FORMAT = "MMM d, yyyy h:mm a";

    /**
     * The user's preferences that logout removes. They are stored encrypted.
     */
    private static final String[] USER_PREFERENCES = {
            "token", "pref_cookie", "userGuid", "homepageId", "firstName", "lastName",
            "workOccupation", "userOccupationString", "workProfession", "userProfessionString",
            "userSpecialty", "userSpecialtyString", "workCountr", "workState", "targetLists",
            "adSegvars", "subscriptionids", "user_saved_subscription"
    };

    /**
     * False when there is no connection, or before the application has started.
     */
    public static boolean isNetworkAvailable() {
        Context context = RaltelorApplication.get();
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isPhone() {
        return RaltelorApplication.get().getResources().getBoolean(R.bool.isPhone);
    }

    /**
     * Screen width in pixels.
     */
    public static int getDeviceWidth() {
        return RaltelorApplication.get().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Width in pixels a drawn table may take: the article column (the whole screen on a phone,
     * 75% of it on a tablet) less its padding.
     */
    public static float getTableWidth() {
        Context context = RaltelorApplication.get();
        float width = getDeviceWidth();
        if (!isPhone()) {
            width = width * .75f;
        }
        return width - 2 * dpToPixel(context, ARTICLE_PADDING_DP);
    }

    public static float dpToPixel(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Status bar height in pixels, 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(Resources res) {
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Image size in pixels for fractions of the screen: width = widthPixels * widthPercentage,
     * height = heightPixels * heightPercentage less the status bar.
     */
    public static Tuples.Tuple<Integer, Integer> calculateSize(Resources res, double widthPercentage, double heightPercentage) {
        int statusBarHeight = getStatusBarHeight(res);
        int height = (int) ((res.getDisplayMetrics().heightPixels * heightPercentage) - statusBarHeight);
        int width = (int) (res.getDisplayMetrics().widthPixels * widthPercentage);
        return new Tuples.Tuple<>(width, height);
    }

    /**
     * Asks the image service for the image at a size given as "width:height", e.g.
     * ".../images/a.jpg?resize=264:198". Null or empty urls and sizes come back unchanged.
     */
    public static String getThumbnailResizedUrl(String url, String size) {
        if (Extensions.IsNullOrEmpty(url) || Extensions.IsNullOrEmpty(size)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "resize=" + size;
    }

    /**
     * Resolves an inline image source against the article's domain; absolute sources come back
     * unchanged and "//host/a.jpg" gets "http:". Without a domain the service domain is used.
     */
    public static String getImageUrl(String src, String domain) {
        if (Extensions.IsNullOrEmpty(src) || src.startsWith("http://") || src.startsWith("https://")) {
            return src;
        }
        if (src.startsWith("//")) {
            return "http:" + src;
        }
        String base = Extensions.IsNullOrEmpty(domain) ? Constants.Config.getDomain() : domain;
        if (!base.startsWith("http")) {
            base = "http://" + base;
        }
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        try {
            return new URL(new URL(base), src).toString();
        } catch (Exception ex) {
            Trace.e(TAG, "Error resolving image url " + ex.getMessage());
            return base + src;
        }
    }

    /**
     * Shows a feed date as e.g. "Apr 27, 2015". Blank input gives ""; a date in none of the
     * known layouts is shown as it is.
     */
    public static String getFormattedDate(String date) {
        if (date == null || date.trim().length() == 0) {
            return "";
        }
        String value = date.trim();
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            Date parsed = parser.parse(value, new ParsePosition(0));
            if (parsed != null) {
                return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(parsed);
            }
        }
        return value;
    }

    /**
     * Shows an epoch time in milliseconds with its time, e.g. "Apr 27, 2015 3:05 PM".
     */
    public static String getFormattedDate(long millis) {
        return new SimpleDateFormat(DISPLAY_DATE_TIME_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * Host of a link without "www.", e.g. "http://www.example.org/a" gives "example.org".
     */
    public static String getDomainName(String url) throws Exception {
        String host = new URI(url.trim()).getHost();
        if (host == null) {
            throw new IllegalArgumentException("No host in " + url);
        }
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * Base64 of the UTF-8 bytes on one line, as it goes into URL paths and parameters.
     */
    public static String generateBase64String(String value) {
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    public static String getApplicationVersion(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, "Error reading the version " + e.getMessage());
        }
        return versionName;
    }

    /**
     * Reads an encrypted preference and splits it, e.g. "a, b,c" with "\\s*,\\s*" gives [a, b, c].
     * Null when the preference is missing, empty or unreadable.
     */
    public static List<String> getSharedPreferecesValues(String key, String splitRegex) {
        try {
            String value = SharedPreferenceProvider.get().getDecrypted(key, "");
            if (!Extensions.IsNullOrEmpty(value)) {
                return Arrays.asList(value.split(splitRegex));
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Error reading " + key + " " + ex.getMessage());
        }
        return null;
    }

    /**
     * Whether the user lets the app show notifications.
     */
    public static boolean isNotificationChannelEnabled() {
        return NotificationManagerCompat.from(RaltelorApplication.get()).areNotificationsEnabled();
    }

    /**
     * Omniture data for leaving the subscription editor: the user's topics, joined with ",". A new
     * map each call, so callers may add to it.
     */
    public static HashMap<String, String> getSubscriptionDoneOmnitureData() {
        HashMap<String, String> data = new HashMap<>();
        List<String> subscriptions = SubscriptionDataProvider.getSavedList("user_saved_subscription");
        data.put("wapp.subscriptions", TextUtils.join(",", subscriptions));
        return data;
    }

    /**
     * Shows the soft keyboard, or hides it when it is showing.
     */
    public static void toogleKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Forgets the signed-in user: the stored profile, token, cookie and topics, the user in
     * memory, the comment personas and the article and feed cache. The next sign-in counts as a
     * fresh login again. Saved articles and read marks stay on the device.
     */
    public static void clearUserData() {
        SharedPreferenceProvider preferenceProvider = SharedPreferenceProvider.get();
        for (String key : USER_PREFERENCES) {
            try {
                // A null value removes the entry, whatever type it was stored as.
                preferenceProvider.save(SimpleCrypto.encrypt(key), (String) null);
            } catch (Exception ex) {
                Trace.e(TAG, "Error clearing " + key + " " + ex.getMessage());
            }
        }
        preferenceProvider.save("lastlogin", true);
        RaltelorApplication application = RaltelorApplication.get();
        application.setUser(null);
        application.setLiveFyrePersonas(null);
        if (RaltelorApplication.getCacheProvider() != null) {
            RaltelorApplication.getCacheProvider().clear();
        }
    }
}
