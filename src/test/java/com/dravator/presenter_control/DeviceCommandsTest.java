/*
 * Drives the main screen's toolbar, Bluetooth list and voice button against a PresenterDevice
 * peer, then checks which commands reached the command task. Each test starts the device, opens
 * the main screen and then acts. ran reads the CMD_TASK log lines that end with the RAN suffix,
 * waiting until enough of them have appeared. It returns the command names sorted, so the order in
 * which background tasks finish does not matter. Bluetooth traffic is checked through what the
 * device prints and through SELECT_ERROR log entries.
 */
package com.dravator.presenter_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceCommandsTest extends DeviceTest {
    /**
     * Suffix of the CMD_TASK messages that ran counts and strips; whatever comes before it is
     * taken as the command name.
     */
    private static final String RAN = " doInBackground reached :-:";

    /** The names of the commands that CmdTcpTask ran, sorted, once there are count of them. */
    private static List<String> ran(int count) throws InterruptedException {
        // Waits at most as long as await allows; if fewer lines come, the list below is just
        // shorter and the caller's assertEquals shows the difference.
        await(() -> ShadowLog.getLogsForTag("CMD_TASK").stream().filter(item -> item.msg.endsWith(RAN)).count() >= count);
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CMD_TASK")) {
            if (item.msg.endsWith(RAN)) {
                // Strips the suffix: "CHALK doInBackground reached :-:" gives "CHALK", and a
                // message that is only the suffix gives an empty name.
                names.add(item.msg.substring(0, item.msg.length() - RAN.length()));
            }
        }
        // Sorting makes the result independent of which task logged first.
        Collections.sort(names);
        return names;
    }

    @Test
    public void toolbarCommandsRunOnCommandLink() throws Exception {
        startDevice(null);
        openMain();
        for (int id : new int[]{R.id.button_hdmi, R.id.button_usb_camera, R.id.button_chalkboard, R.id.button_encoder,
                R.id.button_fast_reverse, R.id.button_fast_forward, R.id.button_record}) {
            tap(id);
        }
        // Seven taps give seven names; two of the taps log an empty name, and the rest are listed
        // in sorted order, not tap order.
        assertEquals(Arrays.asList("", "", "CHALK", "ENCODER", "LEFT", "RECORD", "RIGHT"), ran(7));
        // Read by reflection; it must be set by the time the commands have run.
        assertTrue(field(main, "cmdOut") != null);
    }

    @Test
    public void bluetoothListsDevicesAndSelectsOne() throws Exception {
        startDevice(null);
        openMain();
        tap(R.id.button_bluetooth);
        BluetoothList list = main.findViewById(R.id.bluetooth_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Until the device answers, the list's first child is a panel that holds a progress bar.
        assertTrue(((RelativeLayout) list.getChildAt(0)).getChildAt(0) instanceof ProgressBar);

        // The device's replies come in two parts with a pause between them; the device entry is
        // sent as address, a tab, then name, followed by an empty line.
        device.send("0");
        device.send("1");
        Start.idle(1500);
        device.send("AA:BB:CC:DD:EE:01\tSpeaker");
        device.send("");
        // The list shows a BluetoothButton once the entry has been handled.
        await(() -> list.getChildAt(0) instanceof BluetoothButton);
        Button speaker = (Button) list.getChildAt(0);
        assertEquals("Speaker", speaker.getText().toString());

        speaker.performClick();
        // Choosing the speaker makes the device print its address.
        awaitPrinted("| AA:BB:CC:DD:EE:01");
        device.send("0");
        device.send("2");
        // The device's reply to the choice leads the app to log SELECT_ERROR, and the count checks
        // that this happens just once.
        await(() -> !ShadowLog.getLogsForTag("SELECT_ERROR").isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("SELECT_ERROR").size());

        // A second tap on the Bluetooth button hides the list.
        tap(R.id.button_bluetooth);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void voiceRunsKnownPhrasesAndTurnsMicOff() throws Exception {
        startDevice(null);
        openMain();
        tap(R.id.button_mic);
        // The tap lights the mic icon and asks for speech recognition.
        assertEquals(ON, icon(R.id.button_mic));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        // Start.say answers that request; "presenter next page" runs RIGHT and turns the mic icon
        // off.
        Start.say(main, "presenter next page");
        assertEquals(Arrays.asList("RIGHT"), ran(1));
        assertTrue(icon(R.id.button_mic) != ON);

        // Green is chosen first, so that the spoken change to red shows in the red icon and in the
        // colour index.
        tap(R.id.button_color_green);
        tap(R.id.button_mic);
        Start.say(main, "presenter red");
        // ran returns every name logged so far, so RIGHT stays in the list and BASE_COMMAND is the
        // new one.
        assertEquals(Arrays.asList("BASE_COMMAND", "RIGHT"), ran(2));
        assertEquals(0xFFE53935, icon(R.id.button_color_red));
        assertEquals(5, main.getColorIndex());

        tap(R.id.button_mic);
        // An unknown phrase runs nothing: after 300 ms the same two names remain, and the mic is
        // off again.
        Start.say(main, "presenter dance");
        Start.idle(300);
        assertEquals(Arrays.asList("BASE_COMMAND", "RIGHT"), ran(2));
        assertTrue(icon(R.id.button_mic) != ON);
    }
}
