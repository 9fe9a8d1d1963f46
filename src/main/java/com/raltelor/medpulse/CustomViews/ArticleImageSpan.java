package com.raltelor.medpulse.CustomViews;

import android.content.Context;

/**
 * Custom object to hold our image and the url of its full size image.
 */
public class ArticleImageSpan
{
    private String mImageUrl;
    private String mExtendendUrl;

    /**
     * Stores imageUrl as the image URL and url as the full-size image URL.
     */
    public ArticleImageSpan(final String imageUrl, final String url)
    {
        mImageUrl = imageUrl;
        mExtendendUrl = url;

    }

    public void drawImages(final Context context)
    {

    }
}
