/*
 * Holds a view only through a weak reference, so this wrapper does not keep the view from being
 * collected, and derives an id from whichever object is still reachable.
 */
package com.android.volley.toolbox;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class RecycleImageView {
    protected Reference<View> viewRef;
    protected boolean checkActualViewSize;

    public RecycleImageView(View view) {
        this(view, true);
    }

    public RecycleImageView(View view, boolean checkActualViewSize) {
        if (view == null) {
            throw new IllegalArgumentException("view must not be null");
        }

        this.viewRef = new WeakReference<View>(view);
        this.checkActualViewSize = checkActualViewSize;
    }

    public int getId() {
        final View view = viewRef.get();
        // While the view is alive the id is its hash code; after collection it falls back to the
        // wrapper's own hash, so the id can change during the wrapper's life.
        return view == null ? super.hashCode() : view.hashCode();
    }
}
