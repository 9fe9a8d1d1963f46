/*
 * Holds shared constant values and no behavior: namespaced string keys, three integer screen
 * codes, a cookie header name and a country code.
 */
package com.beltenex.wbmdproffesionalauthentication.utilities;

public class AuthComponentConstants {
    public static final String EXTRA_LOGIN_DATA = "com.beltenex.wbmdprofessionalauthentication.login_data";
    public static final String LOGIN_STATUS = "com.beltenex.wbmdprofessionalauthentication.login_status";
    public static final String LOGIN_SUCCESS = "com.beltenex.wbmdprofessionalauthentication.login_success";
    public static final String LOGIN_FAIL = "com.beltenex.wbmdprofessionalauthentication.login_fail";

    /**
     * DEFAULT_SCREEN is -1, outside the positive values of the two named screens, so it cannot be
     * mistaken for either of them.
     */
    public static final int DEFAULT_SCREEN = -1;
    public static final int LOGIN_SCREEN = 1;
    public static final int REGISTER_SCREEN = 2;

    public static final String EXTRA_LOGIN_BROADCAST = "com.beltenex.wbmdprofessionalauthentication.login_broadcast_event";
    public static final String EXTRA_LANDING_FLAG = "com.beltenex.wbmdprofessionalauthentication.landing_flag";
    public static final String TRIGGER_SCREEN = "com.beltenex.wbmdprofessionalauthentication.trigger_screen";
    public static final String EXTRA_TITLE = "com.beltenex.wbmdprofessionalauthentication.title";
    public static final String EXTRA_LINK = "com.beltenex.wbmdprofessionalauthentication.link";

    /**
     * Matches the standard HTTP request header name for cookies.
     */
    public static final String COOKIE_KEY = "Cookie";

    public static final String COUNTRY_CODE_US = "en_us";

    public static final String EXTRA_WEBVIEW_URL = "com.raltelor.android.EXTRA_WEBVIEW_URL";
}
