/*
 * Keeps one Volley request queue and image loader for the process, created on the first
 * getInstance and reused afterwards. The image loader is wired to a BitmapCache through an
 * ImageCache adapter whose two methods forward to it.
 */
package com.garranex.manis.mobile.payment.volley;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader for the whole app; the images are kept in a BitmapCache.
 */
public class MySingleton {
    private static MySingleton instance;
    private final Context context;
    private RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private MySingleton(Context context) {
        // Only the application context is kept, so the singleton holds no activity. It must be
        // assigned before getRequestQueue is called below.
        this.context = context.getApplicationContext();
        final BitmapCache cache = new BitmapCache();
        imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return cache.getBitmap(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.addBitmap(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so two threads cannot both create an instance. The context of the first call is
     * the one kept, and later ones are ignored.
     */
    public static synchronized MySingleton getInstance(Context context) {
        if (instance == null) instance = new MySingleton(context);
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
