/*
 * Static helpers for an ad and promotion feature, built on shared static state: InitBrandConfig
 * stores a cookie string, a user id and a tracking manager that later calls read. openExternalApp
 * parses a call-to-action URI into ExternalAppParams and builds an intent through
 * externalAppIntent. It launches that intent when isAppExists finds a handler, and otherwise falls
 * back to openAppStore, showing a confirmation dialog first when a message is given. setCookie
 * copies the stored cookie into the WebView cookie store, and the tracking methods forward to the
 * manager only after it has been set. The remaining methods are small device, WebView, hashing and
 * URL helpers.
 */
package raltelor.com.brandpromo.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.beltenex.utils.Extensions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raltelor.com.brandpromo.Activities.SlideshowViewerActivity;
import raltelor.com.brandpromo.Model.ExternalAppParams;
import raltelor.com.brandpromo.Omniture.IOmnitureManager;

public class BrandUtil {
	public static boolean isFullScreenAd = false;
	/**
	 * Semicolon-separated cookie string set by InitBrandConfig; setCookie splits it and replays
	 * each part per host.
	 */
	public static String mCookie = "";
	public static String mLoginUserId = "";
	public static final String AD_DEFAULT_NAV_BAR_TITLE = "Advertisement";
	public static final String AD_DEFAULT_NAV_BAR_BUTTON_TITLE = "Close";
	/**
	 * Six hex digits with no leading '#'.
	 */
	public static final String AD_DEFAULT_NAV_BAR_COLOR = "dcdcdc";
	/**
	 * Null until InitBrandConfig runs; every tracking method below checks it and does nothing
	 * while it is null.
	 */
	static IOmnitureManager mOmnitureManager;

	/**
	 * Run this before setCookie, getLoginUserId or any tracking call. Until then the cookie and
	 * user id stay empty strings and tracking is skipped.
	 */
	public static void InitBrandConfig(String cookie, String loginUsertId,
			IOmnitureManager omnitureManager) {
		mCookie = cookie;
		mLoginUserId = loginUsertId;
		mOmnitureManager = omnitureManager;
	}

	public static boolean isOnline(Context context) {
		boolean isOnline = false;
		// Reports true when the active network is connected or still connecting, and false when
		// there is no active network at all.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// check system wide network connection status
		if (connectivityManager.getActiveNetworkInfo() != null
				&& connectivityManager.getActiveNetworkInfo()
						.isConnectedOrConnecting()) {
			isOnline = true;
		}
		return isOnline;
	}

	public static String addUserAgent(WebView webView) {
		String newUA = "";

		WebSettings webSettings = webView.getSettings();
		String systemUA = webSettings.getUserAgentString();
		// The check stops the marker from being appended a second time if the same WebView is
		// passed again; either way the user agent now in effect is returned.
		if (-1 == systemUA.indexOf("medpulseapp")) {
			newUA = systemUA + "  medpulseapp/1.0 ";
			webSettings.setUserAgentString(newUA);
		} else {
			newUA = systemUA;
		}

		return newUA;
	}

	/**
	 * Checks whether other application with provided <code>intent</code> exists
	 * on the device.
	 * 
	 * @param context
	 *            App context
	 * @param intent
	 *            Intent for application to check for
	 * @return True if such application exists
	 */
	public static boolean isAppExists(Context context, Intent intent) {

		if (intent == null) {
			return false;
		}

		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY limits matches to activities that accept the default category, which
		// is what startActivity resolves against.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens external application with provided call to action
	 * 
	 * @param context
	 *            App context
	 * @param uri
	 *            Action String in the uri parameter
	 */
	public static void openExternalApp(final Context context, Uri uri) {
		ExternalAppParams appParams = new ExternalAppParams();
		appParams.setActionString(uri.getQueryParameter("action"));
		appParams.setTargetUri(uri.getHost());
		appParams.setButtonText(uri.getQueryParameter("button"));
		appParams.setMarketUri(uri.getQueryParameter("link"));
		appParams.setPackagerId(uri.getQueryParameter("packageid"));
		appParams.setMessage(uri.getQueryParameter("message"));

		// no target, so no point of doing anything
		if ((appParams.getTargetUri() == null)
				|| appParams.getTargetUri().equals("")) {
			return;
		}
		// This can be null when a package id names an app that is not installed; isAppExists then
		// returns false and control falls through to the store path.
		Intent replyIntent = externalAppIntent(context, appParams);
		// if an app on the device is ready to receive call to
		// action
		if (isAppExists(context, replyIntent)) {
			context.startActivity(replyIntent);
		} else if ((appParams.getMarketUri() == null)
				|| (appParams.getMarketUri().equals(""))) {
			// can't do something useful, so return
			return;
		} else {
			String message = appParams.getMessage();
			String buttonText;
			if ((appParams.getButtonText() == null)
					|| appParams.getButtonText().equals("")) {
				// Fallback label used when the URI gives no "button" parameter.
				buttonText = "Download";
			} else {
				buttonText = appParams.getButtonText();
			}
			// no app is ready to handle this. If there is a message ask user
			// and open it in store
			if ((message == null) || message.equals("")) {
				openAppStore(context, appParams.getMarketUri());
			} else {
				// Copied into a final local so the anonymous click listener can read it.
				final ExternalAppParams params = appParams;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message).setPositiveButton(buttonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								openAppStore(context, params.getMarketUri());
							}
						});
				builder.show();
			}
		}
	}

	public static Intent externalAppIntent(Context context,
			ExternalAppParams appParams) {
		Intent returnIntent;

		final String packageId = appParams.getPackagerId();
		final String actionString = appParams.getActionString();
		final String target = appParams.getTargetUri();

		// Precedence is a package id first, then an explicit action on the target URI, then plain
		// ACTION_VIEW on the target.
		if ((packageId != null) && !packageId.equals("")) {
			PackageManager manager = context.getPackageManager();
			// Returns null when no launchable app with this package id is installed, so the caller
			// must handle a null intent.
			returnIntent = manager.getLaunchIntentForPackage(packageId);
			if (returnIntent != null) {
				returnIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			}
		} else if ((actionString != null) && !actionString.equals("")) {
			returnIntent = new Intent(actionString, android.net.Uri.parse(target));
		} else {
			returnIntent = new Intent(Intent.ACTION_VIEW,
					android.net.Uri.parse(target));
		}

		return returnIntent;
	}

	public static void openAppStore(Context context, String marketUri) {
		// Null or empty store links are ignored, so callers need not check them first.
		if ((marketUri != null) && !marketUri.equals("")) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					android.net.Uri.parse(marketUri)));
		}
	}

	/**
	 * Prepare string to decide whether rendering will get applied on url
	 * 
	 * @param urlString
	 *            url to append to
	 * @return "&responsetype=manifest" or "?responsetype=manifest" for
	 *         Honeycomb and higher, otherwise an empty string
	 */
	public static String toAppend(String urlString) {
		String returnString = "";
		if (isHoneyCombOrHigher()) {
			if (!Extensions.IsNullOrEmpty(urlString)) {
				if (urlString.contains("?")) {
					returnString = "&responsetype=manifest";
				} else {
					returnString = "?responsetype=manifest";
				}
			}
		}
		return returnString;
	}

	public static void setCookie(Context context) {
		String host = "promo-host.example";
		String[] customdomains = { "domain=promo-host.example;", "domain=promo-host-org.example;" };
		String[] customhosts = { "promo-host.example", "promo-host-org.example" };
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		// "a=1; b=2" splits into "a=1" and "b=2", and each part is stored for both custom hosts
		// with the matching domain attribute added, for example "a=1; domain=...;".
		String[] cookielist = getCookieString().split(";\\s*");
		for (int i = 0; i < cookielist.length; i++) {
			for (int j = 0; j < customhosts.length; j++) {
				cookieManager.setCookie(customhosts[j], cookielist[i] + "; "
						+ customdomains[j]);
			}
		}
		// The whole, unsplit string is also stored once for the main host, without a domain
		// attribute.
		cookieManager.setCookie(host, getCookieString());
		// Flushes the cookies just set into the WebView's persistent store.
		CookieSyncManager.getInstance().sync();
	}

	public static String getCookieString() {
		return mCookie;
	}

	public static String getLoginUserId() {
		return mLoginUserId;
	}

	public static void addZoomControl(WebView webView) {
		if (null == webView) {
			return;
		}
	}

	/**
	 * Converts dp to pixel
	 * 
	 * @param context
	 *            App context
	 * @param dp
	 *            value in dp
	 * @return : pixels as float
	 */
	public static float dpToPixel(final Context context, final int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, context.getResources().getDisplayMetrics());
	}

	public static boolean isTestDriveTimeSet() {
		return true;
	}

	public static boolean isTestDriveTimeFinished() {
		return true;
	}

	public static String MD5(String string) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] array = md.digest(string.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing with 0x100 forces three hex digits so leading zeros survive: byte 0x0A
				// gives "10a", and substring(1, 3) keeps "0a".
				sb.append(Integer.toHexString(
						(array[i] & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// On failure this logs a warning and returns an empty string instead of throwing.
			Log.w("Util", e.getMessage());
		}
		return "";
	}

	public static boolean isHoneyCombOrHigher() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static String getApplicationVersion(Context ctx) {
		String versionName = "";
		try {
			// The component's package is the context's own package, so this reads the running
			// app's versionName; it returns "" if the lookup fails.
			ComponentName comp = new ComponentName(ctx,
					SlideshowViewerActivity.class);
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
					comp.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static String getPhoneOSVersion() {
		String osVersion = "";
		try {
			osVersion = Build.VERSION.RELEASE;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return osVersion;
	}

	public static String getPhoneModel() {
		String phoneModel = "";
		try {
			phoneModel = Build.MODEL;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return phoneModel;
	}

	public static void trackPage(Map<String, String> data) {
		if (null != mOmnitureManager)
			mOmnitureManager.trackPage(data);
	}

	public static void setBeacon(String eventName, String data) {
		if (null != mOmnitureManager)
			mOmnitureManager.setBeacon(eventName, data);
	}

	public static void setBeacon(String eventName) {
		if (null != mOmnitureManager)
			mOmnitureManager.setBeacon(eventName);
	}

	public static void adHocTrackingWithDictionary(String eventName,
			String data, HashMap<String, String> dataDictionary) {
		if (null != mOmnitureManager) {
			// The beacon is sent before the dictionary.
			mOmnitureManager.setBeacon(eventName, data);
			mOmnitureManager.adHocTrackingWithDictionary(dataDictionary);
		}
	}

	public static void adHocTrackingWithDictionary(String eventName,
			HashMap<String, String> dataDictionary) {
		if (null != mOmnitureManager) {
			mOmnitureManager.setBeacon(eventName);
			mOmnitureManager.adHocTrackingWithDictionary(dataDictionary);
		}
	}

	public static String getContentUrlFromSchemeSpecificPart(
			String schemeSpecificPart) {
		String result = "";
		if (null == schemeSpecificPart) {
			return result;
		}
		// "//host/path" yields "host/path"; a bare "//", or any input not starting with "//",
		// yields "".
		if (schemeSpecificPart.startsWith("//")
				&& schemeSpecificPart.length() > 2) {
			result = schemeSpecificPart.substring(2);
		}
		return result;
	}

}
