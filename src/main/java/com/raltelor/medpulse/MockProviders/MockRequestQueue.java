/*
 * Volley request queue backed by a NoCache store, so each request goes to a BasicNetwork wrapping
 * the supplied HttpStack.
 */
package com.raltelor.medpulse.MockProviders;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.NoCache;

public class MockRequestQueue extends RequestQueue {
    public MockRequestQueue(Context context, HttpStack httpStack) {
        super(new NoCache(), new BasicNetwork(httpStack));
    }
}
