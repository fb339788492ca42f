/*
 * Drives a single-button home-screen widget whose look and tap action come from a per-widget JSON
 * config, stored in the "widget_configs" preferences under "widget_config_" plus the widget id.
 * updateWidget reads that config to set the title, subtitle and button image, or hands an http
 * image path to an ImageLoadTask on a new thread, and then binds the tap to a broadcast back to
 * this provider. onReceive turns the tap into a device switch or a scene run on the bridge found
 * by MAC. It shows a loading state first; the loadStartTimes map, written by showLoading and read
 * by hideLoading, keeps that state visible for at least one second. When there is no config or
 * bridge, or anything throws, loading is hidden and MainActivity is opened.
 */
package com.renvitec.home.widget;

import callbacks.WidgetUpdateCallback;

import imageloading.ImageLoadTask;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import widgetimage.WidgetImageCallback;

import actions.ActionExecutor;

import com.renvitec.home.MainActivity;
import com.renvitec.home.R;

import java.util.Arrays;
import java.util.HashMap;

import database.BridgeDbHelper;

import tasks.HideLoadingTask;

import org.json.JSONObject;

import bridge.BridgeInfo;

import loading.LoadingToggleTask;

public class AppSingleWidget extends AppWidgetProvider {
    public static final int INVALID_WIDGET_ID = 0;

    // 缓存每个widget的开始加载时间
    public final HashMap<Integer, Long> loadStartTimes = new HashMap<>();

    /**
     * Each id passed in is rebuilt on its own through updateWidget, using the same code the static
     * entry point exposes.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.e("Widget", "onUpdate appWidgetId=" + Arrays.toString(appWidgetIds));
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds a fresh RemoteViews on every call and pushes it with updateAppWidget, so each field
     * the widget shows must be set here each time; the tap binding at the end is attached whether
     * or not the config parsed.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_remote_app_single_widget
        );

        try {
            SharedPreferences prefs = context.getSharedPreferences("widget_configs", Context.MODE_PRIVATE);
            String config = prefs.getString("widget_config_" + appWidgetId, null);

            // A missing or empty config takes the placeholder branch, while malformed JSON throws
            // into the catch below.
            if (config != null && !config.isEmpty()) {
                JSONObject jsonConfig = new JSONObject(config);
                String path = jsonConfig.optString("imagePath", "");
                String buttonName = jsonConfig.optString("actionRoomName", "");
                String buttonInfo = jsonConfig.optString("actionName", "");
                // A missing actionType defaults to "ON", so such a config shows the on image.
                String buttonState = jsonConfig.optString("actionType", "ON");

                // Only paths starting with "http" (which includes "https") are loaded remotely;
                // this branch sets no image on views, and the downloaded result goes to the
                // WidgetImageCallback built with this widget's id and manager.
                if (path.startsWith("http")) {
                    // 网络图片使用回调
                    WidgetImageCallback callback =
                            new WidgetImageCallback(context, buttonName, buttonInfo,  appWidgetId, appWidgetManager);
                    if (path.isEmpty()) {
                        Log.e("GlideUtils", "图片路径为空");
                    } else {
                        // The fetch runs on a new thread rather than on the thread calling
                        // updateWidget.
                        new Thread(new ImageLoadTask(path, context, callback)).start();
                    }
                } else {
                    // The comparisons are case-sensitive, so "on", "SCENE" or any other value
                    // falls to the default background.
                    if (buttonState.equals("ON")) {
                        views.setImageViewResource(R.id.button_image, R.mipmap.widget_bg_on);
                    } else if (buttonState.equals("OFF")) {
                        views.setImageViewResource(R.id.button_image, R.mipmap.widget_bg_off);
                    } else {
                        views.setImageViewResource(R.id.button_image, R.mipmap.widget_bg_default);
                    }
                }

                // Both image branches fill the text from actionRoomName and actionName, which are
                // empty strings when the keys are missing.
                views.setTextViewText(R.id.widget_title, buttonName);
                views.setTextViewText(R.id.widget_subtitle, buttonInfo);
            } else {
                // 默认配置
                views.setTextViewText(R.id.widget_title, "");
                views.setImageViewResource(R.id.button_image, R.mipmap.widget_bg_placeholder);
                views.setTextViewText(R.id.widget_subtitle, "");
            }
        } catch (Exception e) {
            Log.e("Widget", "读取配置失败: " + e.getMessage());
            // On failure the title is left unset and only the image and subtitle are replaced.
            views.setImageViewResource(R.id.button_image, R.mipmap.widget_bg_placeholder);
            views.setTextViewText(R.id.widget_subtitle, "ERROR");
        }

        Intent intent = new Intent(context, AppSingleWidget.class);
        intent.setAction(ACTION_WIDGET_BUTTON_CLICK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is the request code; PendingIntents that differ only in extras count as
        // the same, so with a shared code FLAG_UPDATE_CURRENT would overwrite the widget id that
        // other widgets' taps deliver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.button_container, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The superclass routes standard widget broadcasts such as updates to onUpdate; only the
        // custom tap action is handled below.
        super.onReceive(context, intent);

        Log.e("Widget", "onReceive called with action: " + (intent.getAction() != null ? intent.getAction() : "null"));

        if (ACTION_WIDGET_BUTTON_CLICK.equals(intent.getAction())) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A tap broadcast without a widget id extra is ignored.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                return;
            }

            Log.e("Widget", "handleWidgetClick 被调用 widgetId=" + appWidgetId);

            try {
                // Loading is shown before the config is read so its start time is recorded, and
                // each failure path below calls hideLoading to undo it.
                showLoading(context, appWidgetId);

                SharedPreferences prefs = context.getSharedPreferences("widget_configs", Context.MODE_PRIVATE);
                String config = prefs.getString("widget_config_" + appWidgetId, null);

                if (config != null && !config.isEmpty()) {
                    JSONObject jsonConfig = new JSONObject(config);
                    String buttonState = jsonConfig.optString("actionType", "ON");
                    String buttonDeviceUid = jsonConfig.optString("actionData", "");
                    String bridgeMac = jsonConfig.optString("bridgeMac", "");

                    Log.d("Widget", "bridgeMac=" + bridgeMac + ",actionType=" + buttonState + ",actionData=" + buttonDeviceUid);

                    BridgeDbHelper dbHelper = new BridgeDbHelper(context);
                    // The bridge is looked up by the MAC saved in the config, which is an empty
                    // string when the key is absent.
                    BridgeInfo bridgeInfo = dbHelper.getBridgeByMac(bridgeMac);
                    if (bridgeInfo != null) {
                        // actionData is the device uid for ON and OFF and the scene id for SCENE;
                        // each call gets a WidgetUpdateCallback holding this provider and the
                        // widget id.
                        switch (buttonState) {
                            case "ON":
                                ActionExecutor.switchDevice(bridgeInfo, buttonDeviceUid, true,
                                        new WidgetUpdateCallback(this, context, appWidgetId));
                                break;
                            case "OFF":
                                ActionExecutor.switchDevice(bridgeInfo, buttonDeviceUid, false,
                                        new WidgetUpdateCallback(this, context, appWidgetId));
                                break;
                            case "SCENE":
                                ActionExecutor.runScene(bridgeInfo, buttonDeviceUid,
                                        new WidgetUpdateCallback(this, context, appWidgetId));
                                break;
                            default:
                                break;
                        }
                    } else {
                        Log.e("Widget", "配置信息不存在");
                        hideLoading(context, appWidgetId);
                        Intent startIntent = new Intent(context, MainActivity.class);
                        // NEW_TASK is needed because a broadcast receiver context is not an
                        // Activity.
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(startIntent);
                    }
                } else {
                    Log.e("Widget", "配置信息不存在");
                    hideLoading(context, appWidgetId);
                    Intent startIntent = new Intent(context, MainActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startIntent);
                }
            } catch (Exception e) {
                Log.e("Widget", "处理点击事件失败: " + e.getMessage());
                hideLoading(context, appWidgetId);
                Intent startIntent = new Intent(context, MainActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }
        }
    }

    /**
     * Stamps the start time, then posts the show toggle to the main looper.
     */
    public final void showLoading(Context context, int appWidgetId) {
        Log.e("Widget", "显示loading widgetId=" + appWidgetId);
        loadStartTimes.put(appWidgetId, System.currentTimeMillis());
        // 0 = show loading, 1 = hide loading
        new Handler(Looper.getMainLooper()).post(new LoadingToggleTask(context, appWidgetId, 0));
    }

    public final void hideLoading(Context context, int appWidgetId) {
        Log.e("Widget", "准备隐藏loading widgetId=" + appWidgetId);

        // With no recorded start, elapsed is 0 and the delay is the full 1000 ms. Shown 300 ms ago
        // gives elapsed 300 and delay 700; shown 1500 ms ago gives max(0, -500) = 0, so it hides
        // at once.
        long startTime = loadStartTimes.getOrDefault(appWidgetId, System.currentTimeMillis());
        long elapsed = System.currentTimeMillis() - startTime;
        long delay = Math.max(0, 1000 - elapsed);

        Log.e("Widget", "已显示时间:" + elapsed + "ms, 需要等待:" + delay + "ms");

        if (delay > 0) {
            // The delayed task is given this provider and the widget id, so it runs against the
            // same instance that holds the map.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new HideLoadingTask(this, context, appWidgetId), delay
            );
        } else {
            performHideLoading(context, appWidgetId);
        }
    }

    /**
     * Clears the stored start time so the next showLoading measures from a fresh stamp, then posts
     * the hide toggle to the main looper.
     */
    public final void performHideLoading(Context context, int appWidgetId) {
        loadStartTimes.remove(appWidgetId);
        Log.e("Widget", "执行隐藏loading widgetId=" + appWidgetId);
        new Handler(Looper.getMainLooper()).post(
                new LoadingToggleTask(context, appWidgetId, 1)
        );
    }

    /**
     * Used both for the tap Intent in updateWidget and for the action match in onReceive.
     */
    private static final String ACTION_WIDGET_BUTTON_CLICK = "com.renvitec.home.ACTION_WIDGET_BUTTON_CLICK";
}
