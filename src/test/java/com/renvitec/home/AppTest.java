/*
 * Robolectric tests that drive the widgets against a local BridgeServer, a seeded bridge row and
 * seeded preferences, and that drive the BLE plugin through a test messenger. The class itself is
 * the EventSink for every channel and appends each decoded event to events. place creates and
 * updates a widget, shows summarises what it displays, idle and await advance the paused main
 * looper, and listen attaches to a channel.
 */
package com.renvitec.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.*;
import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.*;
import android.os.*;
import android.view.View;
import android.widget.*;

import com.renvitec.home.widget.*;
import com.rensabex.hue.flutterreactiveble.*;
import com.rensabex.hue.flutterreactiveble.ProtobufModel.*;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAppWidgetManager;

import bridge.BridgeServer;
import database.BridgeDbHelper;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest implements EventChannel.EventSink {
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Posts a reapply of the RemoteViews onto the hosted view on the main looper, so a partial
         * update from any thread appears only once the test idles the looper.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            new Handler(Looper.getMainLooper()).post(() -> views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId)));
        }
    }

    /**
     * Fixed address used for both the scan result and the GATT shadows.
     */
    static final String DEVICE = "00:11:22:33:44:55";
    /**
     * One random UUID serves as both the service and the characteristic UUID in notify.
     */
    static final UUID ID = UUID.randomUUID();
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Events in arrival order: a status as an int, a scan result as DeviceScanInfo, a
     * characteristic event as CharacteristicValueInfo, an error as its code string and a parse
     * failure as the exception.
     */
    final List<Object> events = new ArrayList<>();
    EventChannel.StreamHandler handler;
    /**
     * Channel of the latest listen. success decodes every event by this value, so once listen
     * switches to another channel, events that still arrive on the older channel would be decoded
     * with the wrong message type.
     */
    String channel;
    BridgeServer bridge;

    @Before
    public void start() throws IOException {
        bridge = new BridgeServer(0);
        // Seeds the row mac AA, ip = the server address, key_prefix home1, selected 1, so widget
        // configs with bridgeMac:AA send their PUTs to this server.
        new BridgeDbHelper(app).getWritableDatabase().execSQL("INSERT INTO bridge VALUES ('AA', ?, 'home1', 1)", new Object[]{bridge.address()});
        // The buttons test expects its clicks to reach devices/hall, which comes from this value.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.home1_HOME", "hall").commit();
        // Attaching the plugin registers its three stream handlers on messenger.
        new ReactiveBlePlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
    }

    @After
    public void stopBridge() {
        bridge.stop();
    }

    /**
     * A null config creates the buttons widget; anything else creates a single-action widget. The
     * config is stored under widget_config_<id> before onUpdate so the provider can read it, and
     * idle(0) runs the posted reapply before the hosted view is returned.
     */
    View place(String config) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = config == null ? widgets.createWidget(AppWidget.class, R.layout.view_remote_app_widget)
                : widgets.createWidget(AppSingleWidget.class, R.layout.view_remote_app_single_widget);
        app.getSharedPreferences("widget_configs", 0).edit().putString("widget_config_" + id, config).commit();
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        idle(0);
        return widgets.getViewFor(id);
    }

    // Colour (on b06000, off 303030, default 195abe, placeholder 707070), texts, loading (0 shown).
    static String shows(View widget) {
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        ((ImageView) widget.findViewById(R.id.button_image)).getDrawable().draw(new Canvas(pixel));
        return Integer.toHexString(pixel.getPixel(0, 0)).substring(2) + " " + ((TextView) widget.findViewById(R.id.widget_title)).getText()
                + "|" + ((TextView) widget.findViewById(R.id.widget_subtitle)).getText() + " " + widget.findViewById(R.id.widget_loading).getVisibility();
    }

    /**
     * Advances the paused main-looper clock by millis and runs whatever falls due; idle(0) runs
     * only the tasks due now.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls up to 200 times at 25 ms (about 5 s), idling the main looper each round so posted UI
     * work can run, then fails if the condition is still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    void listen(String channel, Object arguments) {
        this.channel = channel;
        handler = messenger.streamHandlers.get("flutter_reactive_ble_" + channel);
        // Attaches this object as the sink; the handler may send events synchronously from inside
        // onListen.
        handler.onListen(arguments, this);
    }

    @Override
    public void success(Object event) {
        try {
            // Every channel sends protobuf bytes, so this cast holds for all of them.
            byte[] bytes = (byte[]) event;
            events.add(channel.equals("status") ? BleStatusInfo.parseFrom(bytes).getStatus()
                    : channel.equals("scan") ? DeviceScanInfo.parseFrom(bytes) : CharacteristicValueInfo.parseFrom(bytes));
        } catch (IOException e) {
            events.add(e);
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        events.add(errorCode);
    }

    /**
     * Changes the shadow adapter and sends the broadcast that BleClient's receiver listens for,
     * then idles so it is delivered.
     */
    void adapterTurns(boolean on) {
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle(0);
    }

    void scanFindsLamp() {
        // The name is set on the shadow device so getName returns "Lamp" in the scan result.
        shadowOf(adapter.getRemoteDevice(DEVICE)).setName("Lamp");
        // Takes the first registered scan callback, so a scan must already be running.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(0, new ScanResult(adapter.getRemoteDevice(DEVICE), null, -60, 0));
    }

    BluetoothGatt notify(String value) {
        listen("char_update", NotifyCharacteristicRequest.newBuilder().setCharacteristic(CharacteristicAddress
                .newBuilder().setDeviceId(DEVICE).setServiceUuid(ID.toString()).setCharacteristicUuid(ID.toString())).build().toByteArray());
        // The first GATT created by connectGatt when the listen started.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(DEVICE)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(ID, 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(ID, 0, 0);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // Lets setCharacteristicNotification return true; the characteristic has no descriptor, so
        // no descriptor write follows.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // Reports the connection to the GATT callback, which in BleClient starts service discovery
        // and then enables the characteristic.
        shadowOf(gatt).notifyConnection(DEVICE);
        characteristic.setValue(value);
        // Calls the changed-value callback directly, which sends one CharacteristicValueInfo
        // carrying the value's bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        return gatt;
    }

    @Test
    public void singleWidgetShowsItsConfig() {
        // Expects the on colour even without an actionType; a bare "{" shows ERROR as subtitle
        // with the placeholder colour.
        assertEquals("b06000 Hall|Lamp 8", shows(place("{actionRoomName:Hall,actionName:Lamp,imagePath:a.png}")));
        assertEquals("303030 |Lamp 8", shows(place("{actionType:OFF,actionName:Lamp}")));
        assertEquals("195abe | 8", shows(place("{actionType:SCENE}")));
        assertEquals("707070 | 8", shows(place("")));
        assertEquals("707070 |ERROR 8", shows(place("{")));
    }

    @Test
    public void singleWidgetShowsNetworkImageOrPlaceholder() throws Exception {
        // Serves on.png from a resource file; off.png has no context on this server, so its
        // request fails and the widget must show the placeholder.
        HttpServer images = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/on.png", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            Files.copy(Paths.get("src/main/res/mipmap/widget_bg_on.png"), exchange.getResponseBody());
            exchange.close();
        });
        images.start();
        String url = "{actionRoomName:Hall,imagePath:'http://127.0.0.1:" + images.getAddress().getPort();
        View loaded = place(url + "/on.png'}");
        View missing = place(url + "/off.png'}");
        // Images load off the main thread, so the check polls until both widgets have redrawn.
        await(() -> (shows(loaded) + shows(missing)).equals("b06000 Hall| 8707070 Hall| 8"));
        images.stop(0);
    }

    @Test
    public void singleWidgetClickRunsItsActionOrOpensTheApp() throws Exception {
        for (String data : new String[]{"ON,actionData:lamp", "SCENE,actionData:movie", "OFF"}) { // 404
            View widget = place("{bridgeMac:AA,actionType:" + data + "}");
            long clicked = System.currentTimeMillis();
            widget.performClick();
            idle(0);
            // Waits until a delayed task sits on the main looper, then advances to about 990 ms
            // after the click, e.g. 40 ms already passed gives idle(950). Loading must still show
            // (0) at that point and be gone (8) a second later.
            await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
            idle(Math.max(0, 990 - System.currentTimeMillis() + clicked));
            assertTrue(shows(widget).endsWith(" 0"));
            idle(1000);
            assertTrue(shows(widget).endsWith(" 8"));
        }
        // Only the two successful PUTs leave entries in the bridge state.
        assertEquals("{devices/lamp=true, scenes/movie=true}", bridge.state.toString());
        // An empty config and an unknown bridge mac CC must each start MainActivity on click and
        // leave loading hidden.
        for (String config : new String[]{"", "{bridgeMac:CC}"}) {
            View widget = place(config);
            widget.performClick();
            idle(1000);
            assertTrue(shows(widget).endsWith(" 8"));
            assertEquals(".MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        }
    }

    @Test
    public void buttonsWidgetSwitchesTheSelectedBridgesHomeDevice() throws Exception {
        View widget = place(null);
        widget.findViewById(R.id.widget_on_button).performClick();
        // The on button must PUT true for devices/hall and the off button false.
        await(() -> Boolean.TRUE.equals(bridge.state.get("devices/hall")));
        widget.findViewById(R.id.widget_off_button).performClick();
        await(() -> Boolean.FALSE.equals(bridge.state.get("devices/hall")));
    }

    @Test
    public void bleStatusIsSentThenEachChange() {
        shadowOf(adapter).setEnabled(true);
        listen("status", null);
        adapterTurns(false);
        // 2 is the initial READY sent at listen, and 1 is the POWERED_OFF sent after the
        // broadcast.
        assertEquals("[2, 1]", events.toString()); // READY, POWERED_OFF
    }

    @Test
    public void bleScanSendsResultsUntilCancelled() {
        // The first listen runs while the adapter is off and must yield ScanFailure as events[0];
        // the second listen actually scans.
        listen("scan", null);
        shadowOf(adapter).setEnabled(true);
        listen("scan", null);
        scanFindsLamp();
        handler.onCancel(null);
        // Cancelling must remove the scan callback from the scanner.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(DeviceScanInfo.newBuilder().setId(DEVICE).setName("Lamp").setRssi(-60).build(), events.get(1));
        assertEquals("ScanFailure", events.get(0)); // adapter off
    }

    @Test
    public void bleNotificationSendsValuesUntilCancelledOrDisconnected() {
        // "42" arrives as events[0]; the disconnection then arrives as a failure value in
        // events[1], not as an error code, and cancelling must close the GATT.
        BluetoothGatt gatt = notify("42");
        shadowOf(gatt).notifyDisconnection(DEVICE);
        handler.onCancel(null);
        assertTrue(shadowOf(gatt).isClosed());
        CharacteristicValueInfo value = (CharacteristicValueInfo) events.get(0);
        assertEquals(DEVICE + " 42", value.getCharacteristic().getDeviceId() + " " + value.getValue().toStringUtf8());
        assertEquals("Disconnected from " + DEVICE, ((CharacteristicValueInfo) events.get(1)).getFailure());
    }
}
