package com.beltenex.imagelibrary.cache.DiskCache;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

/**
 * Interface for disk cache
 *
 */
public interface DiskCache
{
    /** Returns root directory of disk cache */
    File getDirectory();

    /**
     * Returns file of cached image
     * 
     * @param key
     * @return File of cached image or null if image wasn't cached
     */
    File get(String key);

    /**
     * Saves image bitmap in disk cache.
     * 
     * @param key
     * @param bitmap
     *            Image bitmap
     * @return <b>true</b> - if image was saved successfully; <b>false</b> - if
     *         image wasn't saved in disk cache
     * @throws IOException
     */
    boolean save( String key, Bitmap bitmap ) throws IOException;

    /**
     * Removes image file associated with incoming key
     * 
     * @param key
     * @return <b>true</b> - if image file is deleted successfully; <b>false</b>
     *         - if image file is failed to delete or not exist
     */
    boolean remove( String key );

    /** Removes all cached image files from disk */
    void clear();

    /**
     * Some may require close storage
     */
    void close();
}
