package net.drametix.mcx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads cover art and station logos by URL into an ImageView. The view's tag holds the URL it
 * waits for, so a recycled row that has moved on to other art is left alone.
 */
final class ArtLoader {

    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    void load(String url, ImageView view) {
        view.setTag(url);
        view.setImageDrawable(null);
        pool.execute(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(20000);
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception ignored) {
                // No art is shown for an address that does not answer with an image.
            }
            Bitmap finalBitmap = bitmap;
            main.post(() -> {
                if (finalBitmap != null && url.equals(view.getTag())) view.setImageBitmap(finalBitmap);
            });
        });
    }
}
