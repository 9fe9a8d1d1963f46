/*
 * Supplies drawables for images named in HTML text: each call returns a LevelListDrawable that
 * shows a placeholder shape at once and switches to the downloaded bitmap when ImageFetcher
 * delivers it. The load callback scales the bitmap to a share of the screen width, then sets
 * bounds and level on the same drawable object that was already returned. After that it calls
 * IOnImageAvailable so the owner learns the image has changed. The ImageView passed to the
 * two-argument getDrawable, or one created on first need, stays in a field and is the load target
 * for every later call.
 */
package com.raltelor.medpulse.Utils.Spans;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltelor.medpulse.R;
import com.beltenex.imagelibrary.util.ImageFetcher;
import com.beltenex.imagelibrary.util.ImageWorker;
import com.beltenex.logging.Trace;

public class ImageGetter implements Html.ImageGetter {
    static String TAG = ImageGetter.class.getSimpleName();
    final Context mContext;
    final ImageFetcher mImageFetcher;
    final TextView mTextView;
    /**
     * Optional; when null, nothing is notified after a load.
     */
    final IOnImageAvailable mIOnImageAvailable;

    public interface IOnImageAvailable {
        void onImageAvailable();
    }

    public ImageGetter(TextView tvText, ImageFetcher imageFetcher, IOnImageAvailable iOnImageAvailable) {
        mContext = tvText.getContext();
        mTextView = tvText;
        mImageFetcher = imageFetcher;
        mIOnImageAvailable = iOnImageAvailable;
    }

    /**
     * Shared by all calls: once set it is never cleared, so later calls reuse it and overwrite its
     * tag.
     */
    ImageView imageView;

    public Drawable getDrawable(String src, ImageView imageView) {
        this.imageView = imageView;
        return getDrawable(src);
    }
    @Override
    public Drawable getDrawable(String source) {

        // prepare the image to be drawn once it has been loaded
        // the image might be bigger than the space available to show it,
        // so prepare an appropriate scaler for it
        final LevelListDrawable d = new LevelListDrawable();
        // The placeholder sits at level 0 and gives the initial bounds, so the text reserves its
        // size until the bitmap arrives.
        Drawable empty = mContext.getResources().getDrawable(R.drawable.twitter_shape_dialog);
        d.addLevel(0, 0, empty);
        d.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());
        if(imageView==null)
            imageView = new ImageView(mContext);

        // The tag records the source of the latest request on the shared view.
        imageView.setTag(source);
        mImageFetcher.loadImage(source, imageView, new ImageWorker.IImageLoaded() {
            @Override
            public void onImageLoad(Bitmap bitmap) {
                // A null bitmap leaves the placeholder showing and sends no notification.
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                    // Level 1 holds the bitmap; setLevel(1) below makes it the visible layer.
                    d.addLevel(1, 1, drawable);
                    Trace.v(TAG, bitmap.getWidth() + " H:" + bitmap.getHeight());
                    // scale the image to a fraction of the screen width
                    int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                    // Phones use 75% of the screen width; other devices use 30% in landscape and
                    // 40% in portrait.
                    float ratio = 1f;
                    if (mContext.getResources().getBoolean(R.bool.isPhone)) {
                        ratio = 0.75f;
                    } else {
                        int orientation = mContext.getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            ratio = 0.3f;
                        } else {
                            ratio = 0.4f;
                        }
                    }
                    int dendity = (int) mContext.getResources().getDisplayMetrics().density;
                    int minImageWidth = (int) (screenWidth * ratio);
                    // Width is the smaller of the screen share and the bitmap width times the int
                    // density, and height keeps the aspect ratio. Example: a phone 1080 px wide
                    // gives 810; a 300x200 bitmap at density 2 gives 600, so the width is 600, the
                    // ratio is 2 and the height is 400.
                    int widthAllocated = minImageWidth < (bitmap.getWidth() * dendity) ? minImageWidth : (bitmap.getWidth() * dendity);
                    float percentRatio = widthAllocated * 1f / bitmap.getWidth() * 1f;
                    int newHeight = (int) (bitmap.getHeight() * percentRatio);
                    d.setBounds(0, 0, widthAllocated, newHeight);
                    d.setLevel(1);
                    // Runs only after bounds and level are set, so the owner sees the final size.
                    if (mIOnImageAvailable != null) {
                        mIOnImageAvailable.onImageAvailable();
                    }
                }
            }
        }, false, true);


        return d;
    }
}
