/*
 * Stand-in for the comScore Analytics SDK (com.comscore:android-analytics), which no registry
 * here serves. It keeps the configuration it is given; it collects and sends nothing.
 */
package com.comscore;

import android.content.Context;

public class Analytics {

    private static final Configuration sConfiguration = new Configuration();

    public static Configuration getConfiguration() {
        return sConfiguration;
    }

    /**
     * Nothing to start: the stand-in collects no data and sends nothing.
     */
    public static void start(Context context) {
    }

    public static void notifyEnterForeground() {
    }

    public static void notifyExitForeground() {
    }
}
