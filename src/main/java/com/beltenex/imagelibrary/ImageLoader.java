package com.beltenex.imagelibrary;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RecycleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley's ImageLoader with what the image library adds: access to its queue, loads bound to a
 * recycled view, and a cache with separate memory and disk levels. Call it on the main thread.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {

	/**
	 * Volley's image cache with the memory and disk levels reachable on their own.
	 */
	public interface ImageCache extends com.android.volley.toolbox.ImageLoader.ImageCache {
		/** Puts the bitmap in memory only */
		void putBitmapToMemcache(String key, Bitmap bitmap);

		/** @return the disk file of the key, or null */
		File getDiskBitmap(String key);

		/** @return the bitmap of the key held in memory, or null */
		Bitmap getBitmapFromMemCache(String key);

		/** Empties the memory level */
		void cleanKeys();
	}

	private final RequestQueue mRequestQueue;

	/** The pending load of each view, by {@link RecycleImageView#getId()}. */
	private final Map<Integer, ImageContainer> mViewRequests = new HashMap<Integer, ImageContainer>();

	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
		mRequestQueue = queue;
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	/**
	 * Loads the image for a view that may be recycled: a pending load of another URL for the
	 * same view is cancelled first, so a reused list row only gets its last image.
	 *
	 * @return the container of the load
	 */
	public ImageContainer getImageAsync(String requestUrl, final ImageListener listener, int maxWidth,
			int maxHeight, ImageView.ScaleType scaleType, RecycleImageView target) {
		final Integer viewId = target.getId();
		ImageContainer previous = mViewRequests.remove(viewId);
		if (previous != null && !requestUrl.equals(previous.getRequestUrl()))
			previous.cancelRequest();

		ImageContainer container = get(requestUrl, new ImageListener() {
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null && mViewRequests.get(viewId) == response)
					mViewRequests.remove(viewId);
				listener.onResponse(response, isImmediate);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onErrorResponse(error);
			}
		}, maxWidth, maxHeight, scaleType);
		if (container.getBitmap() == null)
			mViewRequests.put(viewId, container);
		return container;
	}
}
