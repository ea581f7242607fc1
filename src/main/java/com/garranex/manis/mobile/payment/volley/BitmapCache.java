package com.garranex.manis.mobile.payment.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache for bitmaps keyed by string, sized to a quarter of the heap the runtime allows this
 * app.
 */
public class BitmapCache {

    private LruCache<String, Bitmap> mMemoryCache;

    public BitmapCache(){

        // Sizes are counted in kilobytes so they fit an int; a 256 MB heap gives 262144 KB here
        // and a 65536 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize){

            @Override
            protected int sizeOf(String key, Bitmap bitmap){
                // Must use the same unit as cacheSize (KB), or eviction would happen far too early
                // or too late.
                return bitmap.getByteCount() / 1024;
            }

        };


    }

    public void addBitmap(String key, Bitmap bitmap){
        // An existing entry for the key is kept, not replaced; reading it also marks it most
        // recently used.
        if(getBitmap(key) == null)
            mMemoryCache.put(key, bitmap);
    }

    public Bitmap getBitmap(String key){
        return mMemoryCache.get(key);
    }

}
