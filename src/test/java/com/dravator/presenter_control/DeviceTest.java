package com.dravator.presenter_control;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import device.PresenterDevice;

/** Tests with the device stand-in on 127.0.0.1 as the peer; what it prints tells what it got. */
abstract class DeviceTest {
    static final String IP = "127.0.0.1";
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PresenterDevice device;
    MainActivity main;

    /** The colour of an icon that is on (a colour button's is its own colour). */
    static final int ON = 0xFFFFB300;

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    void tap(int id) {
        Start.tap(main.findViewById(id));
    }

    /** The colour that a toolbar icon shows, under native graphics. */
    int icon(int id) {
        return ((BitmapDrawable) ((ImageButton) main.findViewById(id)).getDrawable()).getBitmap().getPixel(48, 8);
    }

    void startDevice(String password) throws IOException {
        device = new PresenterDevice(IP, password, new PrintStream(printed, true));
    }

    /** The main screen as LoginActivity opens it, with the host's Wi-Fi and video surface. */
    MainActivity openMain() throws Exception {
        Start.wifi();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("name", "Presenter").putExtra("ip", IP);
        main = (MainActivity) Start.open(intent);
        if (device != null) {
            awaitPrinted("create meeting");
            awaitPrinted("port 23: connection from");
        }
        return main;
    }

    /** Lets the app work, up to 5 s, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Start.idle(50);
        }
    }

    static Intent awaitStarted() throws InterruptedException {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    void awaitPrinted(String text) throws InterruptedException {
        await(() -> printed.toString().contains(text));
        if (!printed.toString().contains(text)) {
            fail("the device did not print " + text + " in:\n" + printed);
        }
    }

    /** Ends the app's session before its peer goes away. */
    @After
    public void closeDevice() throws Exception {
        if (main != null && printed.toString().contains("create meeting")) {
            main.onError();
            awaitPrinted("disconnect");
        }
        if (device != null) {
            device.close();
        }
    }
}
