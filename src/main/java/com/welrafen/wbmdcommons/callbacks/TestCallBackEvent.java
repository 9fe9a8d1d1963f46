/*
 * Records every error and completion value a callback receives in two public lists, and counts
 * down an optional latch on each call. A test can create the latch with the expected number of
 * callbacks, wait on it, then inspect both lists.
 */
package com.welrafen.wbmdcommons.callbacks;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Reusable test class that can be used to inspect returned values
 */

public class TestCallBackEvent<T, E> implements ICallbackEvent<T, E> {
    public List<E> onErrors;
    public List<T> onCompleted;
    /**
     * Null means nothing is counted down, so callers only inspect the lists.
     */
    @Nullable
    private CountDownLatch latch;

    public TestCallBackEvent(@Nullable CountDownLatch latch) {
        onErrors = new ArrayList<>();
        onCompleted = new ArrayList<>();
        this.latch = latch;

    }

    @Override
    public void onError(E e) {
        // Each callback counts down once, whichever kind it is, so a latch of 2 opens after any
        // two calls.
        onErrors.add(e);
        if (latch != null)
            latch.countDown();
    }

    @Override
    public void onCompleted(T t) {
        onCompleted.add(t);
        if (latch != null)
            latch.countDown();
    }
}
