package com.beltenex.imagelibrary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltenex.imagelibrary.Trace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image worker that downloads images over HTTP, decodes them for the requested size and keeps
 * them in its {@link ImageCache}.
 */
public class ImageFetcher extends ImageWorker {
	private static final String TAG = "ImageFetcher";
	private static final int TIMEOUT_MS = 15000;
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	/**
	 * @param imageSize
	 *            width and height (pixels) images are decoded for
	 */
	public ImageFetcher(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	/**
	 * @param imageWidth
	 *            width (pixels) images are decoded for
	 * @param imageHeight
	 *            height (pixels) images are decoded for
	 */
	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context);
		setImageSize(imageWidth, imageHeight);
	}

	/**
	 * Decodes the image from the disk cache or, failing that, downloads it. Images decoded
	 * whole are saved in the disk cache, so later loads of any size can decode from the file.
	 */
	@Override
	protected Bitmap processBitmap(String data, String key, int sampleSize, int reqWidth, int reqHeight) {
		ImageCache cache = getImageCache();
		File file = cache != null ? cache.getDiskFile(key) : null;
		if (file != null) {
			Bitmap bitmap = decode(null, file, sampleSize, reqWidth, reqHeight);
			if (bitmap != null)
				return bitmap;
		}
		byte[] bytes = download(data);
		if (bytes == null)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = decode(bytes, null, sampleSize, reqWidth, reqHeight, options);
		if (bitmap == null)
			Trace.w(TAG, "Could not decode image " + data);
		else if (cache != null && options.inSampleSize <= 1)
			cache.addBitmapToDiskCache(key, bitmap);
		return bitmap;
	}

	private Bitmap decode(byte[] bytes, File file, int sampleSize, int reqWidth, int reqHeight) {
		return decode(bytes, file, sampleSize, reqWidth, reqHeight, new BitmapFactory.Options());
	}

	/**
	 * Decodes the bytes, or the file when bytes is null, with a fixed sample size, or with the
	 * largest power of two that keeps the image at least reqWidth x reqHeight when sampleSize
	 * is 0.
	 */
	private Bitmap decode(byte[] bytes, File file, int sampleSize, int reqWidth, int reqHeight,
			BitmapFactory.Options options) {
		if (sampleSize == 0) {
			options.inJustDecodeBounds = true;
			decodeWith(bytes, file, options);
			sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
		}
		options.inSampleSize = sampleSize;
		return decodeWith(bytes, file, options);
	}

	private static Bitmap decodeWith(byte[] bytes, File file, BitmapFactory.Options options) {
		return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options)
				: BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0 || options.outWidth <= 0 || options.outHeight <= 0)
			return inSampleSize;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * @return the body of a successful GET of the URL, or null
	 */
	private byte[] download(String urlString) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Trace.w(TAG, "Image request failed " + status + " " + urlString);
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException | ClassCastException e) {
			Trace.e(TAG, "Error downloading image " + urlString + " " + e.getMessage());
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
