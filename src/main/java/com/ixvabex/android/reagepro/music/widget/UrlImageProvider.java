/*
 * Loads images by URL into ImageViews using two process-wide LRU caches, one for decoded bitmaps
 * and one for raw downloaded bytes. request checks the bitmap cache first, then decodes from the
 * byte cache, and only otherwise starts an AsyncTask download. Each view's tag records the URL it
 * currently wants, so a late download for a reused view is cached but not shown. The callback runs
 * only when an image is set on the view.
 */
package com.ixvabex.android.reagepro.music.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

final class UrlImageProvider {

    /**
     * LruCache's default sizeOf counts each entry as 1, so these limits are entry counts: at most
     * 5 bitmaps and 100 byte arrays.
     */
    private static final int CACHE_SIZE_BMP = 5;
    private static final LruCache<String, Bitmap> CACHE_BMP
            = new LruCache<String, Bitmap>(CACHE_SIZE_BMP);
    private static final int CACHE_SIZE_BIN = 100;
    private static final LruCache<String, byte[]> CACHE_BIN
            = new LruCache<String, byte[]>(CACHE_SIZE_BIN);

    public interface ImageProvideCallback {
        void onImageProvided();
    }

    private UrlImageProvider() {
    }

    static void request(ImageView imageView, String imageUrl) {
        request(imageView, imageUrl, null);
    }

    static void request(ImageView imageView, String imageUrl, ImageProvideCallback callback) {
        // A null view or a null or empty URL returns without touching the view or calling the
        // callback.
        if (imageView == null || imageUrl == null || "".equals(imageUrl)) {
            return;
        }
        Bitmap existingBmp = CACHE_BMP.get(imageUrl);
        if (existingBmp == null) {
            byte[] existingBin = CACHE_BIN.get(imageUrl);
            if (existingBin != null) {
                // Bytes are decoded again when their bitmap has been evicted. Because the byte
                // cache is larger, an image pushed out of the bitmap cache can come back without a
                // network fetch.
                existingBmp = BitmapFactory.decodeByteArray(existingBin, 0, existingBin.length);
                if (existingBmp != null) {
                    CACHE_BMP.put(imageUrl, existingBmp);
                }
            }
        }
        if (existingBmp != null) {
            // The tag is also set on a cache hit, so a task still running for an older URL sees
            // the mismatch and skips this view.
            imageView.setTag(imageUrl);
            imageView.setImageBitmap(existingBmp);
            if (callback != null) {
                callback.onImageProvided();
            }
        } else {
            imageView.setTag(imageUrl);
            // Must run on the main thread, as AsyncTask requires. The URL reaches doInBackground
            // through mImageUrl, not through execute's parameters.
            new BitmapLoadTask(imageView, imageUrl, callback).execute();
        }
    }

    private static final class BitmapLoadTask extends AsyncTask<String, Void, byte[]> {
        /**
         * Held weakly so a pending download does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mReference;
        private final String mImageUrl;
        private final ImageProvideCallback mCallback;

        BitmapLoadTask(ImageView imageView, String imageUrl, ImageProvideCallback callback) {
            mReference = new WeakReference<ImageView>(imageView);
            mImageUrl = imageUrl;
            mCallback = callback;
        }

        /**
         * Returns null on any failure. onPostExecute then does nothing, and the callback never
         * fires.
         */
        @Override
        protected byte[] doInBackground(String... params) {
            byte[] imageData = null;
            InputStream in = null;
            try {
                URL url = new URL(mImageUrl);
                in = url.openStream();
                imageData = readAllBytes(in);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return imageData;
        }

        @Override
        protected void onPostExecute(byte[] imageData) {
            if (imageData != null) {
                // Another task for the same URL may have finished first; the entry stored first is
                // kept.
                if (CACHE_BIN.get(mImageUrl) == null) {
                    CACHE_BIN.put(mImageUrl, imageData);
                }
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (imageBitmap != null && CACHE_BMP.get(mImageUrl) == null) {
                    CACHE_BMP.put(mImageUrl, imageBitmap);
                }
                if (mReference != null) {
                    ImageView img = mReference.get();
                    // If decoding fails, imageBitmap is null. The view is then cleared and the
                    // callback still fires.
                    if (img != null && img.getTag().equals(mImageUrl)) {
                        img.setImageBitmap(imageBitmap);
                        if (mCallback != null) {
                            mCallback.onImageProvided();
                        }
                    }
                }
            }
        }

        private static final int BUFFER_SIZE = 1024;

        private static byte[] readAllBytes(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // read returns -1 at end of stream; a read of 0 bytes just writes nothing.
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }
}
