package raltelor.com.brandpromo.Utils;

public class Constants {
	public static final int TIMEOUT = 60000;
	public static final String EXTRA_WEBVIEW_URL = "com.raltelor.android.EXTRA_WEBVIEW_URL";
	public static final String CP_URL = "http://api.promo-host.example/cp/events.json?event=";
	public static final String BI_URL = "http://bi.promo-host.example/pi/global/mobileapp-1x1.gif?";
	public static final String WPENDPOINT_URL = "http://wp.promo-host.example/activity/viewpresentation";
}
