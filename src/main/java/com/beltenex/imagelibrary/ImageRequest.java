package com.beltenex.imagelibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.beltenex.imagelibrary.ImageLoader;
import com.android.volley.toolbox.RecycleImageView;

/**
 * Fluent request that loads a URL into a view through the Volley ImageLoader. Sizes in mData are
 * held in pixels.
 */
public class ImageRequest {
	public class ImageData {

		public double mPercentWidth;

		public double mPercentHeight;

		public int mWidth;

		public int mHeight;

		public int mImageResId;

		public String mImageUrl;

		public int mDefaultDrawable;

		public boolean mHasImage;
	}

	Context mContext;

	/**
	 * ImageData fields default to 0, meaning no size, no resource id and no placeholder.
	 */
	ImageData mData = new ImageData();

	private static final int FADE_IN_TIME_MS = 100;

	final DisplayMetrics mDisplayMetrics;

	public static String TAG = "ImageRequest";

	/**
	 * Constructs an image request.
	 * 
	 * @param url
	 *            image url.
	 * @param context
	 *            The context used for resources and the request queue.
	 */

	public ImageRequest(String url, Context context) {

		mData.mImageUrl = url;
		mContext = context;

		Resources r = context.getResources();
		mDisplayMetrics = r.getDisplayMetrics();

		Trace.v(TAG, "Device W: " + mDisplayMetrics.widthPixels + " H: "
				+ mDisplayMetrics.heightPixels);
	}

	/**
	 * Constructs an image request.
	 * 
	 * @param resourceId
	 *            drawable resource Id
	 * @param context
	 *            The context used for resources and the request queue.
	 */

	public ImageRequest(int resourceId, Context context) {

		// With a positive resource id, the load methods skip the network request and only apply
		// layout sizing.
		mData.mImageResId = resourceId;
		mContext = context;

		Resources r = context.getResources();
		mDisplayMetrics = r.getDisplayMetrics();
	}

	/**
	 * Set the image size in dp; converted to pixels when both are positive.
	 * 
	 * @param width
	 * @param height
	 * @return this request
	 */

	public ImageRequest size(int width, int height) {
		mData.mHeight = height;
		mData.mWidth = width;
		// Example: 100 x 50 dp at density 2.0 becomes 200 x 100 px. Non-positive values such as
		// WRAP_CONTENT (-2) are kept unconverted so calculateSize can still recognise them.
		if (mData.mWidth > 0 && mData.mHeight > 0 ) {
			mData.mWidth = (int) (mData.mWidth * mDisplayMetrics.density);
			mData.mHeight = (int) (mData.mHeight * mDisplayMetrics.density);
		}
		return this;
	}

	/**
	 * Set the image size as a fraction of the screen size.
	 * 
	 * @param width
	 * @param height
	 * @return this request
	 */

	public ImageRequest sizePercent(double width, double height) {
		// Used only when both are positive, and then they overwrite any size() values during
		// calculateSize.
		mData.mPercentHeight = height;
		mData.mPercentWidth = width;
		return this;
	}

	/**
	 * Set the place holder drawable
	 * 
	 * @param drawable
	 * @return this request
	 */
	public ImageRequest setPlaceHolder(int drawable) {

		mData.mDefaultDrawable = drawable;
		return this;
	}

	/*
	 * Load the image into ImageView
	 */
	public void into(ImageView view, ImageView.ScaleType scaleType) {
		loadImage(view, scaleType, null);

	}

	/*
	 * Load the image into ImageView
	 */
	public void into(ImageView img) {
		loadImage(img, ImageView.ScaleType.CENTER_CROP, null);
	}
	
	
	/*
	 * Load the image into ImageView with result callback
	 */
	public void into(ImageView img, IImageLoadCallback callback) {
		loadImage(img, ImageView.ScaleType.CENTER_CROP, callback);
	}

	/**
	 * Load the image into virtual view.
	 */
	public void into(View view) {
		loadView(view, ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * Load the image into virtual view.
	 */
	public void into(View view,ImageView.ScaleType scaleType) {
		loadView(view, scaleType);
	}

	/**
	 * Load the image into virtual view.
	 */
	public void loadView(final View view,
			ImageView.ScaleType scaleType) {
 
		 //calculate the desired height & width.
		boolean isWrapContent = calculateSize();

		// When both sides are WRAP_CONTENT, neither the placeholder nor the request runs.
		if(isWrapContent) {
		 return;
		}

		// Load the place holder first
		drawplaceholder(view);

		// Before downloading check if the local drawable is requested.
		if (mData.mImageResId <= 0) {
			ImageLoader loader = ImageRequestQueue.get(mContext).getImageLoader();
			// The pixel sizes are divided back to dp and truncated for the request, e.g. 200 px at
			// density 2.0 gives 100.
			loader.getImageAsync(mData.mImageUrl, new ImageLoader.ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Trace.e("ImageRequest", error.getMessage());
					drawplaceholder(view);
				}

				@SuppressLint("NewApi")
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

					Trace.v(TAG, "Got response");
					// An immediate answer without a bitmap leaves the placeholder in place.
					if (response.getBitmap() == null) {
						return;
					}
					// An ImageView fades in from transparent over FADE_IN_TIME_MS; any other view
					// gets the bitmap as its background with no fade.
					if (view instanceof ImageView) {
						TransitionDrawable td = new TransitionDrawable(
								new Drawable[] {
										new ColorDrawable(
												Color.TRANSPARENT),
										new BitmapDrawable(
												response.getBitmap()) });
						((ImageView)view).setImageDrawable(td);
						td.startTransition(FADE_IN_TIME_MS);

					} else {
						BitmapDrawable bitmapDrawable = new BitmapDrawable(
								response.getBitmap());
						view.setBackgroundDrawable(bitmapDrawable);
					}
				}
			},

					(int) (mData.mWidth / mDisplayMetrics.density),
					(int) (mData.mHeight / mDisplayMetrics.density), scaleType, new RecycleImageView(view));
		}
	}

	private void loadImage(ImageView img) {
				loadImage(img, ImageView.ScaleType.CENTER_CROP,null);
	}

	/**
	 * Scales to reqWidth / density wide, keeping the aspect ratio unless the height exceeds
	 * reqHeight / density. Example: a 400x300 bitmap with reqWidth 200, reqHeight 100 and density
	 * 2 gives factor 0.25 and height 75. That is above 50, so the result is 100 x 60.
	 */
	private Bitmap decodeSampledBitmapForWidth(Bitmap bitmap, int reqWidth,
			int reqHeight) {

		if (bitmap != null) {

			final int height = bitmap.getHeight();
			final int width = bitmap.getWidth();
			int calculatedHeight;
			float factor = 1.0f;

			factor = reqWidth / mDisplayMetrics.density;
			factor /= width;
			calculatedHeight = Math.round(height * factor);
			if (calculatedHeight > (reqHeight / mDisplayMetrics.density)) {
				// The compound assignment truncates back to int: 75 * 0.8 = 60.
				calculatedHeight *= 0.8;
			}
			return Bitmap.createScaledBitmap(bitmap,
					(int) (reqWidth / mDisplayMetrics.density),
					calculatedHeight, true);
		}

		return null;

	}

	/**
	 * Unlike loadView, the calculateSize result is ignored, so a WRAP_CONTENT pair still sends a
	 * request.
	 */
	private void loadImage(final ImageView imageView,
			ImageView.ScaleType scaleType, final IImageLoadCallback callback) {

		//calculate the desired height & width.
		calculateSize();
		
		// Load the place holder first
		drawplaceholder(imageView);

		// Before downloading check if the local drawable is requested.
		if (mData.mImageResId <= 0) {
			ImageLoader loader = ImageRequestQueue.get(mContext)
					.getImageLoader();
			loader.getImageAsync(mData.mImageUrl, new ImageLoader.ImageListener() {

				@Override
				public void onErrorResponse(VolleyError error) {					
					drawplaceholder(imageView);
					if(callback != null) {
						callback.onImageError();
					}
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// A response with no bitmap leaves the placeholder in place and fires no
					// callback.
					if (response.getBitmap() != null ) {
						imageView.setImageBitmap(response.getBitmap());
						if (callback != null) {
							callback.onImageLoaded();
						}
					}
				}
			}, (int) (mData.mWidth / mDisplayMetrics.density),
					(int) (mData.mHeight / mDisplayMetrics.density), scaleType, new RecycleImageView(imageView));
		}
	}

	/**
	 * Does two operation 
	 * 1. If width and height are both requested as WRAP_CONTENT,
	 *   returns true so that no image is loaded.
	 * 2. If size has been requested in percentage,
	 *   computes the pixel size from the screen size minus the status bar.
	 */
	private boolean calculateSize() {
		
		if(mData.mWidth == ViewGroup.LayoutParams.WRAP_CONTENT && 
		   mData.mHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			
			return true;
		}
		else if(mData.mPercentHeight > 0 && mData.mPercentWidth > 0) {
		int statusBarHeight = getStatusBarHeight(mContext.getResources());
		mData.mWidth = (int) (mDisplayMetrics.widthPixels * mData.mPercentWidth);
		mData.mHeight = (int) ((mDisplayMetrics.heightPixels * mData.mPercentHeight) - statusBarHeight); 
			
		}
		else if( mData.mWidth > 0 && mData.mHeight > 0 ) {
			
		}
		return false;
	}

	/**
	 * A placeholder drawable is shown; without one only layout params change, and only when both
	 * sides are positive. Without requestLayout the change takes effect on the next layout pass.
	 */
	private void drawplaceholder(ImageView img) {

		if (mData.mDefaultDrawable <= 0) {
			if (mData.mHeight > 0 && mData.mWidth > 0) {

				ViewGroup.LayoutParams params = img.getLayoutParams();

				if (params != null) {
					 params.width = mData.mWidth;
					 params.height = mData.mHeight;
				}
			}
		} else {
			img.setImageResource(mData.mDefaultDrawable);
		}
	}

	private void drawplaceholder(View view) {

		// Set sizes are copied, layout constants (negative) included; unset (zero) sizes leave the
		// view's own. A placeholder drawable becomes the background.
		if (mData.mDefaultDrawable <= 0) {

				ViewGroup.LayoutParams params = view.getLayoutParams();

				if (params != null && mData.mWidth != 0 && mData.mHeight != 0) {
					 params.width = mData.mWidth;
					 params.height = mData.mHeight;
				}
			view.invalidate();
		} else {
			view.setBackgroundResource(mData.mDefaultDrawable);
		}
	}
	

	/**
	 * Stops the queue returned for this context, not only this request's load.
	 */
	public void stop() {
		ImageRequestQueue.get(mContext).getImageLoader().getRequestQueue().stop();
	}

	public static int getStatusBarHeight(Resources res) {

		int mStatusBarHeight = 0;

		// Returns 0 when the platform dimension is not found.
		int resourceId = res.getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			mStatusBarHeight = res.getDimensionPixelSize(resourceId);
		}
		return mStatusBarHeight;
	}
 

	public static interface IImageLoadCallback {
		void onImageLoaded();

		void onImageError();
	}
	
	public void start() {
		
	}

	public void loadImageQualityOptimized(final ImageView imageView,
			final IImageLoadCallback callback) {
		
		calculateSize();
		
		
		
		drawplaceholder(imageView);
		
		
		
		    // Before downloading check if the local drawable is requested.
			if (mData.mImageResId <= 0) {
				ImageLoader loader = ImageRequestQueue.get(mContext).getImageLoader();
				loader.get(mData.mImageUrl, new ImageLoader.ImageListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						if (callback != null) {
							callback.onImageError();
						}
					}

					@SuppressLint("NewApi")
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						
						Bitmap bitmapOrg = response.getBitmap();
						
						if(bitmapOrg != null) {
							// Downscale to roughly half size before caching.
							Matrix matrix = new Matrix();
							// Example: 1000x800 becomes 505x404.
							matrix.setScale(0.505f, 0.505f);
							Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
							    bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);
							
							// Keyed with the pixel size and MATRIX, so it does not collide with
							// entries stored for other scale types.
							String key = getCacheKey(mData.mImageUrl, mData.mWidth, mData.mHeight, ImageView.ScaleType.MATRIX);
							
							imageView.setImageBitmap(bitmap);

							ImageRequestQueue.get(mContext).getCacheProvider().putBitmapToMemcache(key, bitmap);
							if (callback != null) {
								callback.onImageLoaded();
							}
						}
					}
				});
				
			}
	}
	private static String getCacheKey(String url, int width, int height,
            ImageView.ScaleType scaleType) {
        // Example: url "u", 200, 100 and MATRIX (ordinal 0) give "#W200#H100#S0u". Because the key
        // uses the ordinal, reordering ScaleType would change every key.
        return (new StringBuilder(url.length() + 12)).append("#W").append(width)
                .append("#H").append(height).append("#S").append(scaleType.ordinal())
                .append(url).toString();
    }
}
