/*
 * Runnable that shows (mode 0) or hides (any other mode) the loading view of one single-action
 * widget. It uses a partial update, so only widget_loading's visibility changes and the other
 * views keep their content.
 */
package loading;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.renvitec.home.R;

public final class LoadingToggleTask implements Runnable {
    private final Context context;
    private final int appWidgetId;
    private final int mode;

    public LoadingToggleTask(Context context, int appWidgetId, int mode) {
        this.context = context;
        this.appWidgetId = appWidgetId;
        this.mode = mode;
    }

    @Override
    public void run() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_remote_app_single_widget);
        views.setViewVisibility(R.id.widget_loading, mode == 0 ? View.VISIBLE : View.GONE);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
    }
}
