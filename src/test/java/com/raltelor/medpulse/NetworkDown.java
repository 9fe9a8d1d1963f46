package com.raltelor.medpulse;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.raltelor.medpulse.Utils.RequestHelper;

/**
 * A dropped connection for the app's Volley requests: while open, every request through
 * RequestHelper fails as it does with no network; close() brings the network back.
 */
public final class NetworkDown implements AutoCloseable {

    private final RequestQueue mLive = RequestHelper.getInstance().getRequestQueue();
    private final RequestQueue mDown = new RequestQueue(new NoCache(), request -> {
        throw new NoConnectionError();
    });

    public NetworkDown() {
        mDown.start();
        RequestHelper.getInstance().setRequestQueue(mDown);
    }

    @Override
    public void close() {
        RequestHelper.getInstance().setRequestQueue(mLive);
        mDown.stop();
    }
}
