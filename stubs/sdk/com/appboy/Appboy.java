/*
 * Stand-in for the Appboy (Braze) Android SDK (com.appboy:android-sdk-base), which no registry
 * here serves. It keeps the users, their attributes, the push token and the open sessions it is
 * given, in memory; it sends nothing over the network and shows no pushes.
 */
package com.appboy;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Appboy {

    private static Appboy sInstance;
    private static IAppboyEndpointProvider sEndpointProvider;

    private final Map<String, AppboyUser> mUsers = new HashMap<>();
    private AppboyUser mCurrentUser = new AppboyUser(null);
    private String mPushToken;
    private int mOpenSessions;

    private Appboy() {
    }

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    /**
     * Kept, though the stand-in calls no endpoint.
     */
    public static synchronized void setAppboyEndpointProvider(IAppboyEndpointProvider endpointProvider) {
        sEndpointProvider = endpointProvider;
    }

    public synchronized AppboyUser getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * Switches to the user with this id, creating it on first use. What an anonymous user
     * collected moves to the first identified user it changes to. Null switches to a new
     * anonymous user.
     */
    public synchronized void changeUser(String userId) {
        if (userId == null) {
            mCurrentUser = new AppboyUser(null);
            return;
        }
        if (userId.equals(mCurrentUser.getUserId())) {
            return;
        }
        AppboyUser user = mUsers.get(userId);
        if (user == null) {
            if (mCurrentUser.getUserId() == null) {
                user = mCurrentUser;
                user.setUserId(userId);
            } else {
                user = new AppboyUser(userId);
            }
            mUsers.put(userId, user);
        }
        mCurrentUser = user;
    }

    public synchronized void registerAppboyPushMessages(String registrationId) {
        mPushToken = registrationId;
    }

    public synchronized String getAppboyPushMessageRegistrationId() {
        return mPushToken;
    }

    /**
     * Sessions are counted per started activity. True when this opened the app's session.
     */
    public synchronized boolean openSession(Activity activity) {
        mOpenSessions++;
        return mOpenSessions == 1;
    }

    /**
     * True when this closed the app's session, i.e. no started activity is left.
     */
    public synchronized boolean closeSession(Activity activity) {
        if (mOpenSessions == 0) {
            return false;
        }
        mOpenSessions--;
        return mOpenSessions == 0;
    }
}
