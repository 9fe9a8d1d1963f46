/*
 * Serves as the image loader's cache by combining a memory cache, which may be null, with a disk
 * cache. Lookups try memory first and fall back to decoding the file the disk cache returns.
 * Stores write to memory first, then to disk on the calling thread.
 */
package com.beltenex.imagelibrary.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.beltenex.imagelibrary.ImageLoader;
import com.beltenex.imagelibrary.Trace;
import com.beltenex.imagelibrary.cache.DiskCache.DiskCache;
import com.beltenex.imagelibrary.cache.MemoryCache.IMemoryCache;

import java.io.File;
import java.io.FileInputStream;

public class CacheProvider implements ImageLoader.ImageCache{
	static String TAG = "CacheProvider";
	final IMemoryCache mMemoryCache;
	final DiskCache mDiskCache;
	
	public CacheProvider(IMemoryCache memCache, DiskCache diskCache) {
		this.mMemoryCache = memCache;
		mDiskCache = diskCache;
	}
	
	/**
	 * Gets a cached bitmap for the particular request string 
	 * @param data 
	 * @return bitmap, returns null if not found
	 */
	@Override
	public Bitmap getBitmap(String data) {
		Bitmap returnBitmap = getBitmapFromMemCache(data);
		// On a memory miss, the disk file is decoded and returned; it is not put back into memory
		// here.
		if(returnBitmap == null)
		{
			File dataFile = getDiskBitmap(data);
			if(dataFile != null){
				Trace.v("TAG", "Found in disk cache");
				try (FileInputStream in = new FileInputStream(dataFile)) {
					BitmapFactory.Options options =  new BitmapFactory.Options();
					returnBitmap = BitmapFactory.decodeStream(in,null, options);
					
				}catch(OutOfMemoryError oomE){
					Trace.e("TAG", "error getting bitmap disk cache oom");
					mMemoryCache.clear(); // Clear memory on oom errors
				}
				catch(Exception e)
				{
					Trace.e("TAG", "error getting bitmap disk cache");
				}
			}
		}
		return returnBitmap;
	}
	
	@Override
	public void putBitmapToMemcache(String data, Bitmap value)
	{
		if(mMemoryCache != null)
			mMemoryCache.put(data, value);
	}

	@Override
	public File getDiskBitmap(String key) {
		return mDiskCache.get(key);
	}
	@Override
	public Bitmap getBitmapFromMemCache(String key) {
		 return mMemoryCache != null?mMemoryCache.get(key):null;
	}

	/**
	 * Puts the bitmap into the cache using provided key
	 * @param data
	 * @param value
	 */
	@Override
	public void putBitmap(final String data, final Bitmap value) {
		// A null key or bitmap stores nothing in either cache.
		if((data == null || value == null))
			return;
		if(mMemoryCache != null)
			mMemoryCache.put(data, value);
		if(mDiskCache != null)
		new Runnable() {
			
			@Override
			public void run() {
				try {
					mDiskCache.save(data, value);
				} catch(Exception e) {
					com.beltenex.logging.Trace.e(TAG,"Error saving in disk cache" + e.getMessage());
				}
			}
		}.run();
		
	}

	@Override
	public void cleanKeys() {
		Log.v("Test","Cleaning memory");
		if(mMemoryCache != null)
			mMemoryCache.clear();
		
	}

	public void cleanAll() {
		Log.v("Test","Cleaning memory");
		if(mMemoryCache != null)
			mMemoryCache.clear();
		if(mDiskCache != null)
			mDiskCache.clear();
		
	}



}
