/*
 * Provides a two-button widget that switches on or off a device chosen on the Flutter side,
 * through the bridge currently marked selected. onUpdate binds each button to a broadcast back to
 * this class carrying "on" or "off" and the widget id. onReceive finds the bridge row with
 * selected = 1 and builds a key from its keyPrefix plus "_HOME". It reads "flutter." plus that key
 * from FlutterSharedPreferences and passes the stored string to ActionExecutor.switchDevice with
 * the shared ActionCallback. A tap is dropped when no selected bridge is found.
 */
package com.renvitec.home.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.widget.RemoteViews;

import actions.ActionExecutor;

import com.renvitec.home.R;

import database.BridgeDbHelper;

import bridge.BridgeInfo;

import handlers.ActionCallback;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidget extends AppWidgetProvider {
    /**
     * One ActionCallback is reused for every tap this provider instance receives.
     */
    public final ActionCallback callback = new ActionCallback();

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.e("Widget", "onUpdate");
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_remote_app_widget);

            // Set click intent for button1
            Intent intent1 = new Intent(context, AppWidget.class);
            intent1.setAction(ACTION_WIDGET_BUTTON_CLICK);
            intent1.putExtra("button_id", "on");
            intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The two buttons use request codes 0 and 1 because their Intents differ only in
            // extras, which do not tell PendingIntents apart.
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(
                    context,
                    0, // request code
                    intent1,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.widget_on_button, pendingIntent1);

            // Set click intent for button2
            Intent intent2 = new Intent(context, AppWidget.class);
            intent2.setAction(ACTION_WIDGET_BUTTON_CLICK);
            intent2.putExtra("button_id", "off");
            intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(
                    context,
                    1,
                    intent2,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.widget_off_button, pendingIntent2);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget broadcasts; only the custom tap action is
        // handled here.
        super.onReceive(context, intent);

        Log.e("Widget", "onReceive called with action: " + (intent.getAction() != null ? intent.getAction() : "null"));

        if (ACTION_WIDGET_BUTTON_CLICK.equals(intent.getAction())) {
            String buttonId = intent.getStringExtra("button_id");
            Log.e("Widget", "Button clicked: " + buttonId);

            // 读取配置数据库中的配置
            BridgeDbHelper dbHelper = new BridgeDbHelper(context);
            // The query runs only when the database opens, and the finally block closes it even if
            // the query throws.
            boolean opened = dbHelper.openDatabase();
            BridgeInfo bridgeInfo = null;
            if (opened) {
                try {
                    Cursor cursor = dbHelper.database
                            .rawQuery("SELECT * FROM bridge WHERE selected = ?", new String[]{String.valueOf(1)});
                    // Only the first matching row is used if several bridges are marked selected.
                    if (cursor.moveToFirst()) {
                        bridgeInfo = BridgeDbHelper.bridgeFromCursor(cursor);
                    }
                    cursor.close();
                } catch (Exception e) {
                    Log.e("BridgeDBHelper", "Error querying bridge by id: " + e.getMessage());
                } finally {
                    dbHelper.closeDatabase();
                }
            }
            // With no selected bridge, or a failed query, the tap does nothing.
            if (bridgeInfo == null) {
                return;
            }
            // 读取 SharedPreferences 中的配置
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "FlutterSharedPreferences",
                    Context.MODE_PRIVATE
            );
            String key = bridgeInfo.keyPrefix + "_HOME";
            // The Flutter shared_preferences plugin stores keys with a "flutter." prefix; a
            // keyPrefix of "abc" reads "flutter.abc_HOME", and a missing entry yields an empty
            // string.
            String config = sharedPreferences.getString("flutter." + key, "");

            Log.e("Widget", "Read from FlutterSharedPreferences flutter.your_key = " + config);

            // 根据按钮的id值调用相应方法
            if (buttonId.equals("on")) {
                // "on" switches the stored device on and "off" switches it off; any other button
                // id sends nothing.
                ActionExecutor.switchDevice(bridgeInfo, config, true, callback);
            } else if (buttonId.equals("off")) {
                ActionExecutor.switchDevice(bridgeInfo, config, false, callback);
            }
        }
    }

    private static final String ACTION_WIDGET_BUTTON_CLICK = "com.renvitec.home.ACTION_WIDGET_BUTTON_CLICK";
}
