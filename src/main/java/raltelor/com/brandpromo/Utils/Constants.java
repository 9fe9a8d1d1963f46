/*
 * String endpoints built on the shared SERVER base; CP_URL ends in "event=" and BI_URL in "?", so
 * callers append the value or query.
 */
package raltelor.com.brandpromo.Utils;

public class Constants {
	public static final int TIMEOUT = 60000;
	public static final String EXTRA_WEBVIEW_URL = "com.raltelor.android.EXTRA_WEBVIEW_URL";
	public static final String CP_URL = com.raltelor.medpulse.Utils.Constants.SERVER + "/promo/cp/events.json?event=";
	public static final String BI_URL = com.raltelor.medpulse.Utils.Constants.SERVER + "/promo/pi/global/mobileapp-1x1.gif?";
	public static final String WPENDPOINT_URL = com.raltelor.medpulse.Utils.Constants.SERVER + "/promo/activity/viewpresentation";
}
