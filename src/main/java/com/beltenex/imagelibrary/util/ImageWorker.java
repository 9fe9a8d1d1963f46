package com.beltenex.imagelibrary.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.beltenex.imagelibrary.Trace;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the main thread, through a memory and disk
 * {@link ImageCache}. Subclasses say how an image is produced ({@link #processBitmap}).
 */
public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";
	private static final int FADE_IN_TIME = 200;

	/**
	 * How the decoded image is sized.
	 */
	public enum ResizeActions {
		/** Decoded whole, halved only while it stays at least the requested image size. */
		NO_RESIZE,
		/** Decoded at a quarter of its width and height. */
		SAMPLESIZE4
	}

	/**
	 * Called on the main thread with the loaded bitmap.
	 */
	public interface IImageLoaded {
		void onImageLoad(Bitmap bitmap);
	}

	/** The task loading into each view; main thread and tasks both read it. */
	private static final Map<ImageView, BitmapWorkerTask> sViewTasks = Collections
			.synchronizedMap(new WeakHashMap<ImageView, BitmapWorkerTask>());

	protected final Resources mResources;
	private ImageCache mImageCache;
	private Drawable mLoadingDrawable;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	protected int mImageWidth;
	protected int mImageHeight;
	protected ResizeActions mResizeAction = ResizeActions.NO_RESIZE;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/**
	 * Loads the image of the URL into the view, with the fetcher's fade-in, at the fetcher's
	 * size and scale type.
	 */
	public void loadImage(String data, ImageView imageView) {
		loadImage(data, imageView, null, mFadeInBitmap, false);
	}

	/**
	 * Loads the image of the URL into the view.
	 *
	 * @param callback
	 *            told of the loaded bitmap on the main thread; may be null. Not called when the
	 *            load fails or is cancelled.
	 * @param fadeIn
	 *            whether the bitmap fades in over the loading image
	 * @param fullSize
	 *            true decodes the image at its own size, ignoring the image size and scale type
	 */
	public void loadImage(String data, ImageView imageView, IImageLoaded callback, boolean fadeIn,
			boolean fullSize) {
		if (data == null || data.length() == 0 || imageView == null)
			return;
		int sampleSize = fullSize ? 1 : (mResizeAction == ResizeActions.SAMPLESIZE4 ? 4 : 0);
		String key = getCacheKey(data);
		String memoryKey = sampleSize == 0 ? key : key + "#" + sampleSize;

		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(memoryKey) : null;
		if (bitmap != null) {
			cancelWork(imageView);
			imageView.setImageBitmap(bitmap);
			if (callback != null)
				callback.onImageLoad(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, key, memoryKey, sampleSize, mImageWidth,
					mImageHeight, imageView, callback, fadeIn);
			sViewTasks.put(imageView, task);
			// Without a loading image the view keeps the placeholder its caller set.
			if (mLoadingDrawable != null)
				imageView.setImageDrawable(mLoadingDrawable);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Sets the image shown while an image loads (may be any drawable resource).
	 */
	public void setLoadingImage(int resId) {
		mLoadingDrawable = mResources.getDrawable(resId);
	}

	/**
	 * Attaches the image cache of the params; fetchers given the same params share one cache.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(cacheParams);
	}

	/**
	 * Whether loaded bitmaps fade in over the loading image.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * Sets the size images are decoded for (pixels).
	 */
	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	public void setScaleType(ResizeActions resizeAction) {
		mResizeAction = resizeAction;
	}

	/**
	 * While true, loads still running finish without showing their images (e.g. when the
	 * screen is paused).
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/**
	 * Pauses the loads that have not started yet (e.g. while a list flings).
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork)
				mPauseWorkLock.notifyAll();
		}
	}

	/**
	 * @return the key the image of the URL is cached under
	 */
	public String getCacheKey(String data) {
		return ImageCache.hashKeyForDisk(data);
	}

	/**
	 * Removes the images cached under the key from memory and disk.
	 */
	public void removeCacheInternal(String key) {
		if (mImageCache != null && key != null)
			mImageCache.remove(key);
	}

	public void flushCache() {
		if (mImageCache != null)
			mImageCache.flush();
	}

	/**
	 * Empties the memory and the disk cache.
	 */
	public void clearCache() {
		if (mImageCache != null)
			mImageCache.clearCache();
	}

	public void flushMemoryCache() {
		if (mImageCache != null)
			mImageCache.clearMemoryCache();
	}

	public void closeCache() {
		if (mImageCache != null)
			mImageCache.close();
	}

	/**
	 * Cancels the load running for the view, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task = sViewTasks.remove(imageView);
		if (task != null) {
			task.cancel(true);
			Trace.v(TAG, "cancelWork - cancelled work for " + task.mData);
		}
	}

	/**
	 * Cancels the view's load of another URL.
	 *
	 * @return false when the view is already loading this URL
	 */
	private static boolean cancelPotentialWork(String data, ImageView imageView) {
		BitmapWorkerTask task = sViewTasks.get(imageView);
		if (task != null) {
			if (data.equals(task.mData) && !task.isCancelled())
				return false;
			cancelWork(imageView);
		}
		return true;
	}

	/**
	 * Produces the bitmap of the URL, e.g. from the disk cache or the network.
	 *
	 * @param sampleSize
	 *            fixed decode sample size, or 0 to fit the requested size
	 * @return the bitmap, or null when it cannot be had
	 */
	protected abstract Bitmap processBitmap(String data, String key, int sampleSize, int reqWidth,
			int reqHeight);

	protected ImageCache getImageCache() {
		return mImageCache;
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean fadeIn) {
		if (fadeIn) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Loads one image on the pool and hands it to its view and callback.
	 */
	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		final String mData;
		private final String mKey;
		private final String mMemoryKey;
		private final int mSampleSize;
		private final int mReqWidth;
		private final int mReqHeight;
		private final WeakReference<ImageView> mImageViewReference;
		private final IImageLoaded mCallback;
		private final boolean mFadeIn;

		BitmapWorkerTask(String data, String key, String memoryKey, int sampleSize, int reqWidth,
				int reqHeight, ImageView imageView, IImageLoaded callback, boolean fadeIn) {
			mData = data;
			mKey = key;
			mMemoryKey = memoryKey;
			mSampleSize = sampleSize;
			mReqWidth = reqWidth;
			mReqHeight = reqHeight;
			mImageViewReference = new WeakReference<ImageView>(imageView);
			mCallback = callback;
			mFadeIn = fadeIn;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			// A view already collected still feeds the callback (e.g. an inline image's span).
			if (isCancelled() || mExitTasksEarly || (getAttachedImageView() == null && mCallback == null))
				return null;
			Bitmap bitmap = null;
			try {
				bitmap = processBitmap(mData, mKey, mSampleSize, mReqWidth, mReqHeight);
			} catch (OutOfMemoryError e) {
				Trace.e(TAG, "Out of memory loading " + mData);
				flushMemoryCache();
			}
			if (bitmap != null && mImageCache != null)
				mImageCache.addBitmapToMemCache(mMemoryKey, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (isCancelled() || mExitTasksEarly || bitmap == null)
				return;
			ImageView imageView = getAttachedImageView();
			if (imageView != null) {
				sViewTasks.remove(imageView);
				setImageBitmap(imageView, bitmap, mFadeIn);
			}
			if (mCallback != null)
				mCallback.onImageLoad(bitmap);
		}

		/**
		 * @return the view while it still waits for this task, else null
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = mImageViewReference.get();
			return imageView != null && sViewTasks.get(imageView) == this ? imageView : null;
		}
	}
}
