/*
 * Runnable that downloads a URL, decodes it into a Bitmap and hands the result to
 * WidgetImageCallback. The callback always runs exactly once, and it gets null when the stream
 * fails with an IOException or decodeStream cannot decode the data.
 */
package imageloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.net.URL;

import widgetimage.WidgetImageCallback;

public final class ImageLoadTask implements Runnable {
    private final String url;
    private final WidgetImageCallback callback;

    public ImageLoadTask(String url, Context context, WidgetImageCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(new URL(url).openStream());
        } catch (IOException e) {
            Log.e("GlideUtils", "图片加载失败: " + e);
        }
        callback.onImageLoaded(bitmap);
    }
}
