/*
 * Image cache double that ignores keys and stores nothing. Every getBitmap call decodes the same
 * drawable resource through the held context. The put and clean methods discard their input, and
 * the disk and memory lookups return null.
 */
package com.raltelor.medpulse.MockProviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltenex.imagelibrary.ImageLoader;
import com.raltelor.medpulse.R;

import java.io.File;

public class MockImageCache implements ImageLoader.ImageCache {
    private Context mContext;

    public MockImageCache(Context context) {
        this.mContext = context;
    }

    /**
     * Decodes afresh on each call, so each lookup hands back a new Bitmap rather than a shared
     * instance.
     */
    @Override
    public Bitmap getBitmap(String key) {
        return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.subscriptionmock);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {

    }

    @Override
    public void putBitmapToMemcache(String key, Bitmap data) {

    }

    @Override
    public void cleanKeys() {

    }

    @Override
    public File getDiskBitmap(String key) {
        return null;
    }

    @Override
    public Bitmap getBitmapFromMemCache(String key) {
        return null;
    }
}
