package com.raltelor.medpulse.Utils.Parsers;

import java.util.List;

/**
 * Result of the login call as read by OAuthResponseParser. A successful parse leaves the error
 * code 0 and the error string null.
 */
public class OAuthResponse {

    private int mErrorCode;
    private String mErrorString;
    private int mStatus;
    private List<String> mCookieNames;
    private String mToken;

    public OAuthResponse() {
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }

    public void setErrorString(String errorString) {
        mErrorString = errorString;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * Names of the cookies to keep from the login response; null when none were listed.
     */
    public List<String> getCookieNames() {
        return mCookieNames;
    }

    public void setCookieNames(List<String> cookieNames) {
        mCookieNames = cookieNames;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
}
