/*
 * Stand-in for the Crashlytics SDK (com.crashlytics.sdk.android:crashlytics), which no registry
 * here serves: the kit given to Fabric.with. It reports no crashes.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
