/*
 * Stand-in for the comScore Analytics SDK (com.comscore:android-analytics), which no registry
 * here serves. It keeps the configuration it is given and counts the foreground changes the app
 * reports; it sends nothing over the network.
 */
package com.comscore;

import android.content.Context;

public class Analytics {

    private static final Configuration sConfiguration = new Configuration();
    private static int sForegroundEnterCount;
    private static int sForegroundExitCount;

    public static Configuration getConfiguration() {
        return sConfiguration;
    }

    /**
     * Nothing to start: the stand-in collects no data and sends nothing.
     */
    public static void start(Context context) {
    }

    public static synchronized void notifyEnterForeground() {
        sForegroundEnterCount++;
    }

    public static synchronized void notifyExitForeground() {
        sForegroundExitCount++;
    }

    /**
     * Stand-in only (not in the SDK): how often the app reported entering and leaving the
     * foreground, for tests.
     */
    public static synchronized int getForegroundEnterCount() {
        return sForegroundEnterCount;
    }

    public static synchronized int getForegroundExitCount() {
        return sForegroundExitCount;
    }
}
