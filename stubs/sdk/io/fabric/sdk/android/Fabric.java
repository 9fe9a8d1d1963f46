/*
 * Stand-in for the Fabric SDK (io.fabric.sdk.android:fabric), which no registry here serves.
 * Its kits do nothing and it reports nothing over the network.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric sInstance;

    private Fabric() {
    }

    /**
     * The first call starts Fabric; later calls return the same instance.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
