/*
 * Holds one process-wide Volley request queue with the image loader and cache provider built on
 * it. The first call to get builds the queue, a default image configuration, a cache provider from
 * that configuration's memory and disk caches, and a loader that shares the queue and cache. Later
 * calls return the same instance.
 */
package com.beltenex.imagelibrary;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.beltenex.imagelibrary.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.beltenex.imagelibrary.cache.CacheProvider;

 public class ImageRequestQueue {

	ImageLoader mImageLoader;
	CacheProvider mCacheProvider;
	
	public CacheProvider getCacheProvider() {
		return mCacheProvider;
	}

	final Context mContext;
	private ImageRequestQueue(Context context) {
		mContext = context.getApplicationContext();
		// init gets the caller's context for the default configuration, while the queue is built
		// from the stored application context.
		init(context);
	}

	/**
	 * Only the first call's context (its application context) is used; later contexts are ignored
	 * for the life of the instance.
	 */
	public static synchronized ImageRequestQueue get(Context context) {
		if (mInstance == null) {
			synchronized (ImageRequestQueue.class) {
				mInstance = new ImageRequestQueue(context);
			}
		}
		return mInstance;
	}

	private void init(Context context) {
		
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(mContext);

			ImageConfig mImageConfig = new ImageConfig();
			mImageConfig.createDefaultConfig(context);
 
			mCacheProvider = new CacheProvider(mImageConfig.getMemoryCache(), mImageConfig
					.getDiskCache());
			mImageLoader = new ImageLoader(mRequestQueue, mCacheProvider);
		}

	}

	RequestQueue mRequestQueue;
	static ImageRequestQueue mInstance;

	public void cancelAllRequests() {
		// The filter accepts every request, so all requests in this queue are cancelled, not only
		// image ones.
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});

	}

	public ImageLoader getImageLoader() {

		return mImageLoader;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.mImageLoader = imageLoader;
	}

	/**
	 * Only this field changes, and cancelAllRequests reads it; the loader built in init is not
	 * rebuilt.
	 */
	public void setRequestQueue(RequestQueue requestQueue) {
		this.mRequestQueue = requestQueue;
	}
}
