/*
 * A BitmapDrawable that, when built with shouldRound true, draws its bitmap as an oval filling its
 * bounds, using a paint with a clamped BitmapShader; otherwise each override defers to
 * BitmapDrawable. onBoundsChange keeps the oval rectangle matched to the bounds, so draw needs
 * bounds set first. In round mode, alpha, color filter, anti-alias, filter and dither settings go
 * to the private paint, and intrinsic size is the bitmap size captured at construction.
 */
package com.beltenex.imagelibrary;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

public class CustomImage extends BitmapDrawable {

	/**
	 * Set only in round mode, so getmBitmap returns null for unrounded images.
	 */
	private Bitmap mBitmap = null;
	private Paint mPaint = null;
	/**
	 * Empty until onBoundsChange runs, so a round image drawn before bounds are set draws nothing.
	 */
	private RectF mRectF = null;
	private int mBitmapWidth = -1;
	private int mBitmapHeight = -1;
	private boolean mShouldRound;

	@SuppressWarnings("deprecation")
	public CustomImage(Resources res, Bitmap bitmap, boolean shouldRound) {
		super(res, bitmap);
		mShouldRound = shouldRound;
		if (mShouldRound) {
			mBitmap = bitmap;
			mRectF = new RectF();
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			// The shader is not scaled to the bounds, so CLAMP repeats edge pixels when the bounds
			// exceed the bitmap.
			Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP);
			mPaint.setShader(shader);

			mBitmapWidth = mBitmap.getWidth();
			mBitmapHeight = mBitmap.getHeight();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (mShouldRound) {
			canvas.drawOval(mRectF, mPaint);
		} else {
			super.draw(canvas);
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		if (mShouldRound) {
			mRectF.set(bounds);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		if (mShouldRound) {
			// Skips invalidation when the alpha is unchanged.
			if (mPaint.getAlpha() != alpha) {
				mPaint.setAlpha(alpha);
				invalidateSelf();
			}
		} else {
			super.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (mShouldRound) {
			mPaint.setColorFilter(cf);
		} else {
			super.setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		if (mShouldRound) {
			// Pixels outside the oval are transparent, so a round image is never opaque.
			return PixelFormat.TRANSLUCENT;
		} else {
			return super.getOpacity();
		}

	}

	@Override
	public int getIntrinsicWidth() {
		if (mShouldRound) {
			return mBitmapWidth;
		} else {
			return super.getIntrinsicWidth();
		}

	}

	@Override
	public int getIntrinsicHeight() {
		if (mShouldRound) {
			return mBitmapHeight;
		} else {
			return super.getIntrinsicHeight();
		}

	}

	public void setAntiAlias(boolean aa) {
		if (mShouldRound) {
			mPaint.setAntiAlias(aa);
			invalidateSelf();
		} else {
			super.setAntiAlias(aa);
		}
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		if (mShouldRound) {
			mPaint.setFilterBitmap(filter);
			invalidateSelf();
		} else {
			super.setFilterBitmap(filter);
		}
	}

	@Override
	public void setDither(boolean dither) {
		if (mShouldRound) {
			mPaint.setDither(dither);
			invalidateSelf();
		} else {
			super.setDither(dither);
		}
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

}
