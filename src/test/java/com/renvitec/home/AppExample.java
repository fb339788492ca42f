/*
 * Scripted run of the whole app that prints results instead of asserting them. It builds the
 * activity, sets up an AppTest fixture by hand, clicks both kinds of widget, waits until the
 * bridge has recorded both commands, then drives BLE status, scanning and a notification and
 * prints every event.
 */
package com.renvitec.home;

import android.view.View;
import android.widget.Button;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

// Does the hosts' part and prints what comes back.
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        System.out.println("Started " + Robolectric.buildActivity(MainActivity.class).setup().get());
        AppTest hosts = new AppTest();
        // JUnit's @Before runs only for AppTest's own tests, so start is called directly here.
        hosts.start();
        View single = hosts.place("{actionRoomName:Hall,actionName:Lamp,actionData:lamp,bridgeMac:AA}");
        Button on = hosts.place(null).findViewById(R.id.widget_on_button);
        System.out.println("AppSingleWidget shows " + AppTest.shows(single) + ", AppWidget " + on.getText());
        single.performClick();
        on.performClick();
        // Two entries, one for each click.
        AppTest.await(() -> hosts.bridge.state.size() == 2);
        Thread.sleep(100);
        AppTest.idle(1000);
        System.out.println("Bridge: " + hosts.bridge.state + ", AppSingleWidget: " + AppTest.shows(single));
        hosts.stopBridge();
        hosts.listen("status", null);
        // The adapter must be on before scanning, since scanForDevices refuses any status but
        // READY.
        hosts.adapterTurns(true);
        hosts.listen("scan", null);
        hosts.scanFindsLamp();
        hosts.notify("W");
        System.out.println("Flutter side got " + hosts.events);
    }
}
