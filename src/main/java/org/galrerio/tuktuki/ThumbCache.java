/*
 * Keeps video thumbnails in memory, keyed by file path, in an LRU cache whose budget and entry
 * sizes are both in kilobytes. The shared instance gets a quarter of the heap limit.
 */
package org.galrerio.tuktuki;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

public class ThumbCache extends LruCache<String, Bitmap> {

    private static final String TAG = "ThumbCache";

    private static ThumbCache instance;

    public ThumbCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // In kilobytes, as maxSize is.
        return value.getByteCount() / 1024;
    }


    public static ThumbCache getInstance() {

        if (instance == null) {
            // For example, a 256 MB heap limit gives 262144 KB here and a 65536 KB cache.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 4;
            Log.d(TAG, "max memory " + maxMemory + " cache size " + cacheSize);
            instance = new ThumbCache(cacheSize);

        }

        return instance;
    }

}
