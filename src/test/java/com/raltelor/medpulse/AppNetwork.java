package com.raltelor.medpulse;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.raltelor.medpulse.Utils.RequestHelper;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * The app's Volley requests (through RequestHelper) under the test's control: while open, each
 * request waits until release(), then goes to the back end, or fails as it does with no network
 * when the network is down. close() gives the app its own queue back.
 */
public final class AppNetwork implements AutoCloseable {

    private final RequestQueue mLive = RequestHelper.getInstance().getRequestQueue();
    private final CountDownLatch mGate = new CountDownLatch(1);
    private final RequestQueue mQueue;

    private AppNetwork(boolean down) {
        BasicNetwork network = new BasicNetwork(new HurlStack());
        mQueue = new RequestQueue(new NoCache(), request -> {
            try {
                mGate.await();
            } catch (InterruptedException e) {
                throw new NoConnectionError(e);
            }
            if (down) throw new NoConnectionError();
            return network.performRequest(request);
        });
        mQueue.start();
        RequestHelper.getInstance().setRequestQueue(mQueue);
    }

    /** Every request fails at once, as with a dropped connection. */
    public static AppNetwork down() {
        AppNetwork network = new AppNetwork(true);
        network.release();
        return network;
    }

    /** Requests wait for release(); then they fail when down, else reach the back end. */
    public static AppNetwork held(boolean down) {
        return new AppNetwork(down);
    }

    public void release() {
        mGate.countDown();
    }

    /** Gets the address of each request of this queue once its answer (or failure) was delivered. */
    public void onFinished(Consumer<String> listener) {
        mQueue.addRequestFinishedListener(request -> listener.accept(request.getUrl()));
    }

    @Override
    public void close() {
        release();
        RequestHelper.getInstance().setRequestQueue(mLive);
        mQueue.stop();
    }
}
