/*
 * Receives ImageLoadTask's result and redraws one single-action widget: the image or a
 * placeholder, then the title and subtitle, all in one partial update.
 */
package widgetimage;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.renvitec.home.R;

public final class WidgetImageCallback {
    private final Context context;
    private final String title;
    private final String subtitle;
    private final int appWidgetId;
    private final AppWidgetManager appWidgetManager;

    public WidgetImageCallback(Context context, String title, String subtitle, int appWidgetId,
                               AppWidgetManager appWidgetManager) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.appWidgetId = appWidgetId;
        this.appWidgetManager = appWidgetManager;
    }

    public void onImageLoaded(Bitmap bitmap) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_remote_app_single_widget);
        // Null means the download or decode failed, so the placeholder is shown instead; AppTest
        // sees it as the colour 707070.
        if (bitmap != null) {
            views.setImageViewBitmap(R.id.button_image, bitmap);
        } else {
            views.setImageViewResource(R.id.button_image, R.mipmap.widget_bg_placeholder);
        }
        views.setTextViewText(R.id.widget_title, title);
        views.setTextViewText(R.id.widget_subtitle, subtitle);
        // A partial update leaves the other views, such as widget_loading, as they were.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }
}
