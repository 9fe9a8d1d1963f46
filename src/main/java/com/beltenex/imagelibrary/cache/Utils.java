package com.beltenex.imagelibrary.cache;

import android.os.Build;

/**
 * Platform version checks used by the caches.
 */
public class Utils {

	private Utils() {
	}

	/** True on Honeycomb MR1 (API 12) and later, where Bitmap.getByteCount exists. */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/** True on KitKat (API 19) and later, where Bitmap.getAllocationByteCount exists. */
	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
