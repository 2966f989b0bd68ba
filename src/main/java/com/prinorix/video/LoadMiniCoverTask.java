/*
 * Downloads an image over HTTP off the main thread, decodes it, scales it to 128 by 128 pixels and
 * passes it to a callback on the main thread. The callback is held weakly, so a pending download
 * does not keep it alive, and it is skipped if already collected. Any IOException, including a
 * malformed URL, or data that does not decode yields null.
 */
package com.prinorix.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class LoadMiniCoverTask extends AsyncTask<Void, Void, Bitmap> {

    private WeakReference<LoadCoverCallback> reference;

    private String imageUrl;

    public LoadMiniCoverTask(String url, LoadCoverCallback callback) {
        reference = new WeakReference<>(callback);
        imageUrl = url;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        HttpURLConnection con = null;
        InputStream input = null;
        try {
            con = (HttpURLConnection) (new URL(imageUrl)).openConnection();
            con.setDoInput(true);
            con.connect();
            input = con.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap != null) {
                // A fixed square with filtering, so the source aspect ratio is not kept.
                final Bitmap b = Bitmap.createScaledBitmap(bitmap, 128, 128, true);
                // The full-size decode is freed right away, since only the scaled copy is
                // returned, unless scaling handed back the same bitmap.
                if (b != bitmap) {
                    bitmap.recycle();
                }
                return b;
            } else {
                return null;
            }
        } catch (IOException ex) {
            return null;
        } finally {
            // Closes the stream and drops the connection on every path, including the error and
            // failed-decode returns.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Null is delivered too, so the callback must handle a failed load.
        if (reference != null && reference.get() != null) {
            reference.get().onEpisodeMiniCoverLoaded(bitmap);
        }
    }

    public interface LoadCoverCallback {

        void onEpisodeMiniCoverLoaded(Bitmap result);
    }
}
