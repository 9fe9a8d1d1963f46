package com.raltelor.medpulse;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Field;

/**
 * A new LocalBroadcastManager for every test, as a new process has: the support library keeps it
 * in a static field that Robolectric's reset between tests does not reach, so the receivers of an
 * earlier test's screens would get this test's broadcasts. Set for every test in
 * robolectric.properties.
 */
@Implements(className = "android.support.v4.content.LocalBroadcastManager")
public class FreshLocalBroadcasts {

    @Resetter
    public static void reset() throws Exception {
        Field instance = Class.forName("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
