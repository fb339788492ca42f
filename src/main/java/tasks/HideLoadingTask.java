/*
 * Runnable that defers AppSingleWidget.performHideLoading for one widget id, so the call can be
 * posted to a thread or handler and run later.
 */
package tasks;

import android.content.Context;

import com.renvitec.home.widget.AppSingleWidget;

public final class HideLoadingTask implements Runnable {
    private final AppSingleWidget widget;
    private final Context context;
    private final int appWidgetId;

    public HideLoadingTask(AppSingleWidget widget, Context context, int appWidgetId) {
        this.widget = widget;
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void run() {
        widget.performHideLoading(context, appWidgetId);
    }
}
