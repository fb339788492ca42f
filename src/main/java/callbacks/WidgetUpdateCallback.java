/*
 * Action callback for one single-action widget that keeps the base logging, then asks the widget
 * to hide its loading indicator for appWidgetId.
 */
package callbacks;

import android.content.Context;

import com.renvitec.home.widget.AppSingleWidget;

import handlers.ActionCallback;

public class WidgetUpdateCallback extends ActionCallback {
    private final AppSingleWidget widget;
    private final Context context;
    private final int appWidgetId;

    public WidgetUpdateCallback(AppSingleWidget widget, Context context, int appWidgetId) {
        this.widget = widget;
        this.context = context;
        this.appWidgetId = appWidgetId;
    }

    @Override
    public void onResult(boolean success, String answer) {
        // hideLoading runs on whatever thread delivers the result, which for ActionExecutor is its
        // worker thread.
        super.onResult(success, answer);
        widget.hideLoading(context, appWidgetId);
    }
}
