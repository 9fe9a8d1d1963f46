/*
 * Entry point that keeps one shared instance holding an application context. It hands out image
 * requests for URLs or resource ids and controls the shared queue. Stop, start and cancel reach
 * the request queue through the image request queue singleton, using this context.
 */
package com.beltenex.imagelibrary;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.android.volley.RequestQueue;

 /**
  * Main Class that takes requests and processes the commands
  * Use the with methods to get the shared instance.
  */
 public class Imager {

	private Imager(Context context) {
		mContext = context.getApplicationContext();
	}
	private Imager(Context mContext,
			FragmentManager fm) {
		this.mFragmentManager = fm;
		this.mContext = mContext.getApplicationContext();
	}
	/**
	 * The first context's application context is kept by the shared instance; later calls return
	 * it unchanged.
	 */
	public static Imager with(Context context) {
		synchronized (Imager.class) {
			if (Imager.mInstance == null)
				Imager.mInstance = new Imager(context);
		}
		return Imager.mInstance;
	}

	/**
	 * Although this is an instance method, it uses the static shared instance. The fragment
	 * manager is stored only if this call creates that instance.
	 */
	public Imager with(Context context, FragmentManager fm) {
		synchronized (Imager.class) {
			if (Imager.mInstance == null)
				Imager.mInstance = new Imager(
						context,fm);
		}
		return Imager.mInstance;
	}

	public ImageRequest load(final String url) {
		return new ImageRequest(url, this.mContext);
	}

	public synchronized void stopRequest() {
		// The runnable is run directly, so stopping happens synchronously on the calling thread,
		// under this object's lock.
		new Runnable() {

			@Override
			public void run() {
				RequestQueue queue = ImageRequestQueue.get(
						Imager.this.mContext).getImageLoader()
						.getRequestQueue();
				queue.stop();
			}
		}.run();
	}

	public synchronized void startRequest() {
		// As with stopRequest, the queue is restarted on the calling thread before this returns.
		new Runnable() {

			@Override
			public void run() {
				RequestQueue queue = ImageRequestQueue.get(
						Imager.this.mContext).getImageLoader()
						.getRequestQueue();
				queue.start();
			}
		}.run();

	}

	public void cancelAll() {
		new Runnable() {

			@Override
			public void run() {
				ImageRequestQueue.get(
						Imager.this.mContext)
						.cancelAllRequests();
			}
		}.run();
	}

	boolean mStopped = false;

	private Context mContext;
	private FragmentManager mFragmentManager;
	private static Imager mInstance;

	public void cleanMemory() {
		// Clears only the memory cache; cleanCache below does the same, so disk files stay in
		// place.
		ImageRequestQueue.get(mContext)
		.getCacheProvider().cleanKeys();		
	}
	public void cleanCache() {
		ImageRequestQueue.get(mContext)
		.getCacheProvider().cleanKeys();		
	}
	public ImageRequest load(int imageRes) {
		return new ImageRequest(imageRes, this.mContext);
	}

 }
