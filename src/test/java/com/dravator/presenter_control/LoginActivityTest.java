/*
 * Exercises the login screen's device list and password flow, using Start's Wi-Fi and NSD helpers
 * and a PresenterDevice peer. openList builds the activity and taps the list button. tapDevice
 * adds Wi-Fi, announces a device named Presenter at the test address and taps its entry. The tests
 * check that discovery starts and stops, how resolve failures are handled, and the no-Wi-Fi
 * message. They also check that MainActivity starts when the device has no password, is
 * unreachable or stays silent, and starts after a password only when it is right.
 */
package com.dravator.presenter_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends DeviceTest {
    /**
     * Set by openList, and the other helpers read it, so openList must run first.
     */
    private LoginActivity login;

    private ServiceList openList() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With Wi-Fi, opening the list starts exactly one discovery.
        login.findViewById(R.id.btn_list).performClick();
        return login.findViewById(R.id.service_list);
    }

    private void tapDevice() throws Exception {
        // Wi-Fi must be set before the list opens; without it the list shows only its no-Wi-Fi
        // text and no discovery runs.
        Start.wifi();
        ServiceList list = openList();
        // announce answers the discovery and then the resolve that it triggers, so the first child
        // is the device's button.
        Start.announce("Presenter", IP);
        list.getChildAt(0).performClick();
    }

    private void typePassword(String text) throws Exception {
        // The box appears after the tap, asynchronously; the field must start empty and focused so
        // that typing goes into it.
        await(() -> login.findViewById(R.id.password_box).getVisibility() == View.VISIBLE);
        EditText password = login.findViewById(R.id.password);
        assertEquals("", password.getText().toString());
        assertTrue(password.isFocused());
        password.setText(text);
        // Done on the keyboard submits the password.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void listShowsResolvedDevicesUntilLostAndSecondTapStopsDiscovery() throws Exception {
        Start.wifi();
        ServiceList list = openList();
        assertEquals(View.VISIBLE, list.getVisibility());
        // Before any result, the only child is the list's loading panel.
        assertSame(list.loadPanel, list.getChildAt(0));
        assertEquals(1, Start.discoveries().size());

        Start.announce("Presenter", IP);
        ServiceButton button = (ServiceButton) list.getChildAt(0);
        assertEquals("Presenter", button.getText().toString());
        assertEquals(IP, button.getHostAddress());

        // Losing the service removes its button and leaves the list empty.
        Start.lose("Presenter");
        assertEquals(0, list.getChildCount());

        // A second tap closes the list and stops the discovery.
        login.findViewById(R.id.btn_list).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(Start.discoveries().isEmpty());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void failedResolveIsTriedAgainOnlyWhileResolverIsBusy() throws Exception {
        Start.wifi();
        openList();
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Presenter");
        found.setServiceType(Start.SERVICE_TYPE);
        // Reports a found service to the running discovery, which makes the app start a resolve.
        Start.discoveries().get(0).onServiceFound(found);
        ShadowNsdManager nsd = shadowOf((NsdManager) login.getSystemService(Context.NSD_SERVICE));
        // The shadow keeps a resolve listener registered until it is removed; this non-public
        // method removes it before each failure, so any resolve that the app starts again shows up
        // as a new listener.
        Method done = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
        done.setAccessible(true);
        // After ALREADY_ACTIVE a new resolve is expected and fetched on the next pass;
        // INTERNAL_ERROR must not lead to one.
        for (int error : new int[]{NsdManager.FAILURE_ALREADY_ACTIVE, NsdManager.FAILURE_INTERNAL_ERROR}) {
            NsdManager.ResolveListener resolve = nsd.getResolveListeners(found).get(0);
            done.invoke(nsd, resolve);
            resolve.onResolveFailed(found, error);
        }
        assertTrue("no retry after the resolver failed for good", nsd.getResolveListeners(found).isEmpty());
    }

    @Test
    public void withoutWifiListSaysSoAndSecondTapClosesIt() throws Exception {
        ServiceList list = openList();
        // Without Wi-Fi the list holds a single text saying so, and no discovery starts.
        assertEquals("No wifi", ((TextView) list.getChildAt(0)).getText().toString());
        assertTrue(Start.discoveries().isEmpty());

        login.findViewById(R.id.btn_list).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void deviceWithoutPasswordOpensMainWithNameAndIp() throws Exception {
        startDevice(null);
        tapDevice();
        Intent started = awaitStarted();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Presenter", started.getStringExtra("name"));
        assertEquals(IP, started.getStringExtra("ip"));
        // The device prints this query, which it received from the login step.
        awaitPrinted("query 1B 28 53 45 43 45 43 0A");
    }

    @Test
    public void unreachableDeviceOpensMainAsWell() throws Exception {
        // No device is started, so nothing listens at the address, yet the app still goes on to
        // MainActivity.
        tapDevice();
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void silentDeviceOpensMainAsWell() throws Exception {
        // Accepts connections on port 23 but never answers, and the app must still go on to
        // MainActivity.
        try (ServerSocket silent = new ServerSocket(23, 1, InetAddress.getByName(IP))) {
            tapDevice();
            assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        }
    }

    @Test
    public void rightPasswordOpensMain() throws Exception {
        startDevice("secret");
        tapDevice();
        typePassword("secret");
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // The password box is hidden again once the password is accepted.
        assertEquals(View.GONE, login.findViewById(R.id.password_box).getVisibility());
    }

    @Test
    public void wrongPasswordSaysSoAndListsDevicesAgain() throws Exception {
        startDevice("secret");
        tapDevice();
        typePassword("guess");
        // A wrong password leads to a toast, no new activity, and the device list shown again with
        // the password box hidden.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.service_list).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.password_box).getVisibility());
    }
}
