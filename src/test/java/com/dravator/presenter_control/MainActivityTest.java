/*
 * Tests the main screen's drawing board, pen options, meeting traffic, video and session moves
 * against a PresenterDevice peer and raw sockets. Helpers render the board into a bitmap to read
 * pixels, drive strokes through Start, and join the device's meeting on port 10001 as another
 * participant. send wraps data in a five-byte header that ends in a 16-bit length, low byte first.
 * receive reads a 14-byte header whose bytes 10 and 11 hold the data length. point packs a
 * position, scaled to 2048 of the surface size, into 12-bit x and y in three bytes, and trace and
 * chunk build whole trace and image frames in that format.
 */
package com.dravator.presenter_control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import com.pedro.vlc.VlcVideoLibrary;

import device.PresenterDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends DeviceTest {
    private View board() {
        return main.findViewById(R.id.draw_interface);
    }

    /**
     * Renders the whole board view on each call; this needs native graphics mode and a board
     * already laid out with a non-zero size.
     */
    private int pixel(int x, int y) {
        Bitmap shown = Bitmap.createBitmap(board().getWidth(), board().getHeight(), Bitmap.Config.ARGB_8888);
        board().draw(new Canvas(shown));
        return shown.getPixel(x, y);
    }

    /** A stroke from (100, y) to (300, y); it is drawn from 100 to 225. */
    private void stroke(int y) {
        // Five touch points: down at 100, moves at 150, 200 and 250, then up at 300.
        Start.stroke(board(), new float[]{100, y}, new float[]{150, y}, new float[]{200, y}, new float[]{250, y}, new float[]{300, y});
    }

    /** Another participant of the device's meeting. */
    private Socket participant() throws Exception {
        // Joins the meeting as a second participant; the five-second timeout keeps receive from
        // blocking without end.
        Socket peer = new Socket(IP, 10001);
        peer.setSoTimeout(5000);
        // The device prints the local port of each participant that joins, so waiting for it
        // ensures the join is complete before anything is sent.
        awaitPrinted(peer.getLocalPort() + " joined");
        return peer;
    }

    private static void send(Socket peer, int... values) throws Exception {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Keeps the low byte of each value; for example, 0x1FF becomes 0xFF.
            data[i] = (byte) values[i];
        }
        send(peer, data);
    }

    private static void send(Socket peer, byte[] data) throws Exception {
        OutputStream out = peer.getOutputStream();
        // Two fixed lead bytes and a zero, then the length, low byte first; for example, 25 data
        // bytes give 0x19, 0x00.
        out.write(new byte[]{0x55, (byte) 0xAA, 0x00, (byte) data.length, (byte) (data.length >> 8)});
        out.write(data);
        out.flush();
    }

    /** The data of the next frame that the meeting relays to peer. */
    private static byte[] receive(Socket peer) throws Exception {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        byte[] head = new byte[14];
        in.readFully(head);
        // Bytes 10 and 11 are the length, low byte first: 0x19, 0x00 is 25.
        byte[] data = new byte[(head[10] & 0xFF) | (head[11] & 0xFF) << 8];
        in.readFully(data);
        return data;
    }

    /** A trace point at view position (x, y) as the meeting carries it, scaled to 2048. */
    private byte[] point(float x, float y) {
        // Scales into 0..2048; for example, x 100 on a 1024-wide surface gives 200.
        int px = (int) (x * 2048 / main.surfaceWidth);
        int py = (int) (y * 2048 / main.surfaceHeight);
        // Packs x's top eight bits, then x's low four bits above y's top four, then y's low eight.
        // For px 200 (0xC8) and py 300 (0x12C) this gives 0x0C, 0x81, 0x2C.
        return new byte[]{(byte) (px >>> 4), (byte) ((px << 4) + (py >>> 8)), (byte) py};
    }

    private void awaitPixel(int x, int y, int color) throws Exception {
        // Frames are drawn after background receipt, so this polls. The hex assert shows both
        // colours if they differ.
        await(() -> pixel(x, y) == color);
        assertEquals(Integer.toHexString(color), Integer.toHexString(pixel(x, y)));
    }

    @Test
    public void sessionJoinsMeetingAndCommandLinkPlaysVideoAndListsDevice() throws Exception {
        startDevice(null);
        openMain();
        awaitPrinted("create meeting name=Hmeeting password=123");
        VlcVideoLibrary player = (VlcVideoLibrary) field(main, "vlcVideoLibrary");
        // The session started the player on the device's stream at port 8554.
        assertTrue(player.isPlaying());
        assertEquals(IP + ":8554/unicast", field(player, "address"));
        // The video surface lies above the whiteboard.
        assertTrue(main.findViewById(R.id.surfaceView).getTranslationZ() > main.findViewById(R.id.whiteboard).getTranslationZ());
        ServiceList list = main.findViewById(R.id.service_list);
        ServiceButton connected = (ServiceButton) list.getChildAt(0);
        assertEquals("Presenter", connected.getText().toString());
        // The connected device is listed first, in black text.
        assertEquals(Color.BLACK, connected.getCurrentTextColor());

        // Creating the surface again must not start a second meeting or command link, so each
        // appears only once in the log.
        Start.createSurface(main);
        Start.idle(500);
        String log = printed.toString();
        assertEquals("one meeting", log.indexOf("create meeting"), log.lastIndexOf("create meeting"));
        assertEquals("one command link", log.indexOf("port 23: connection"), log.lastIndexOf("port 23: connection"));
    }

    @Test
    public void strokeIsDrawnAndSentToOtherParticipants() throws Exception {
        startDevice(null);
        openMain();
        Socket peer = participant();
        stroke(100);
        // With the default pen, the stroke is drawn locally in red at once.
        assertEquals(Color.RED, pixel(150, 100));
        byte[] trace = receive(peer);
        // The pen's width of 5 view pixels, scaled to the 2048 range like positions.
        float width = 5 * 2048f / main.surfaceWidth;
        // The trace begins with three lead bytes, then colour index 5, which is red.
        assertArrayEquals(new byte[]{0x00, (byte) 0x80, 0x00, 5}, Arrays.copyOf(trace, 4));
        // Byte 7 is the scaled width, rounded half up.
        assertEquals((int) (width + 0.5), trace[7]);
        // Unpacks the first point the way point packs it; the point is shifted back by half the
        // width, then rounded.
        int x = (trace[4] & 0xFF) << 4 | (trace[5] & 0xFF) >>> 4;
        int y = (trace[5] & 0x0F) << 8 | trace[6] & 0xFF;
        assertEquals((int) (100 * 2048f / main.surfaceWidth - width / 2.0 + 0.5), x);
        assertEquals((int) (100 * 2048f / main.surfaceHeight - width / 2.0 + 0.5), y);
        // 10 bytes hold the lead, first point and width, then 5 bytes for each further point; the
        // five touch points give three further points.
        assertEquals("the first point and three more", 10 + 3 * 5, trace.length);

        // Down and up at the same place, with no move between.
        Start.stroke(board(), new float[]{100, 200}, new float[]{100, 200});
        byte[] dot = receive(peer);
        assertEquals("a lone point is closed by itself", 10 + 5, dot.length);
        // The closing point repeats the first point's position.
        assertArrayEquals(Arrays.copyOfRange(dot, 4, 7), Arrays.copyOfRange(dot, 11, 14));
        peer.close();
    }

    @Test
    public void penOptionsShowAndSetWidthAndColour() throws Exception {
        openMain();
        // The pencil shows the line and colour rows and lights its own icon.
        tap(R.id.button_pencil);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lines).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.colors).getVisibility());
        assertEquals(ON, icon(R.id.button_pencil));
        tap(R.id.button_line_thick);
        tap(R.id.button_color_green);
        assertEquals(ON, icon(R.id.button_line_thick));
        assertTrue(icon(R.id.button_line_thin) != ON);
        // A chosen colour button shows its own colour, and red's icon no longer does.
        assertEquals(0xFF43A047, icon(R.id.button_color_green));
        assertTrue(icon(R.id.button_color_red) != 0xFFE53935);
        stroke(100);
        // With the thick line, the stroke covers a pixel 8 below its path, in green.
        assertEquals(Color.GREEN, pixel(150, 108));
        tap(R.id.button_pencil);
        // A second tap hides both rows, as INVISIBLE, and turns the icon off.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lines).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.colors).getVisibility());
        assertTrue(icon(R.id.button_pencil) != ON);
    }

    @Test
    public void penOptionsWorkAfterRotation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("name", "Presenter").putExtra("ip", IP);
        // recreate rebuilds the activity as on rotation; there is no peer or surface here, so only
        // the pen options are checked.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().recreate().get();
        tap(R.id.button_color_green);
        tap(R.id.button_line_thick);
        stroke(100);
        assertEquals(Color.GREEN, pixel(150, 108));
    }

    @Test
    public void eraserErasesUntilTappedAgain() throws Exception {
        openMain();
        stroke(100);
        tap(R.id.button_eraser);
        assertEquals(ON, icon(R.id.button_eraser));
        stroke(100);
        // The eraser leaves a fully transparent pixel, 0.
        assertEquals(0, pixel(150, 100));
        tap(R.id.button_eraser);
        assertTrue(icon(R.id.button_eraser) != ON);
        stroke(100);
        // Once the eraser is off, the pen draws red again.
        assertEquals(Color.RED, pixel(150, 100));
    }

    @Test
    public void clearEmptiesDrawingAndTellsMeeting() throws Exception {
        startDevice(null);
        openMain();
        stroke(100);
        tap(R.id.button_clear);
        assertEquals(0, pixel(150, 100));
        // Clearing sends a frame that the device prints as data 01.
        awaitPrinted("data 01 |");
    }

    /** A trace of another participant across y, from x 100 to 300, in colour index color and width 40 of 2048. */
    private byte[] trace(int color, int y) {
        // 25 bytes, matching the app's own layout: 10 for the lead, first point and width bytes,
        // then 5 for each of b, c and c again.
        byte[] a = point(100, y);
        byte[] b = point(200, y);
        byte[] c = point(300, y);
        return new byte[]{0x00, (byte) 0x80, 0x00, (byte) color, a[0], a[1], a[2], 40, 40, 0x09,
                0x00, b[0], b[1], b[2], 0x05, 0x00, c[0], c[1], c[2], 0x05, 0x00, c[0], c[1], c[2], 0x05};
    }

    @Test
    public void meetingTracesClearsAndUndosAreAppliedButOwnFramesIgnored() throws Exception {
        startDevice(null);
        openMain();
        Socket peer = participant();
        // Colour index 11 is unknown to the app, so that trace is dropped; index 2 draws blue.
        send(peer, trace(11, 200));
        send(peer, trace(2, 300));
        // Reads the two frames relayed back to the peer, so that the next receive gets the app's
        // own stroke.
        receive(peer);
        receive(peer);
        // Half the trace width in view pixels, because drawn points are offset by it. For example,
        // with a height of 1024: 40 * 1024 / 2048 = 20, plus 0.5 is 20.5, halved is 10.25, so 10.
        int off = (int) ((40 * main.surfaceHeight / 2048f + 0.5f) / 2);
        awaitPixel(150 + off, 300 + off, Color.BLUE);
        assertEquals("no such colour: dropped", 0, pixel(150 + off, 200 + off));

        stroke(100);
        // Takes the app's stroke as relayed to the peer.
        receive(peer);
        // A frame of 0x03 removes the last stroke: the app's red stroke goes and the blue trace
        // stays.
        send(peer, 0x03);
        awaitPixel(150, 100, 0);
        assertEquals(Color.BLUE, pixel(150 + off, 300 + off));

        // 0x01 clears the whole drawing, including other participants' traces.
        send(peer, 0x01);
        awaitPixel(150 + off, 300 + off, 0);
        peer.close();
    }

    @Test
    public void frameArrivingInPiecesIsStillDrawn() throws Exception {
        // The test listens on the meeting port itself, with no device, so it controls how the
        // bytes arrive.
        try (ServerSocket meeting = new ServerSocket(10001, 1, InetAddress.getByName(IP))) {
            meeting.setSoTimeout(5000);
            openMain();
            Socket app = meeting.accept();
            byte[] trace = trace(2, 300);
            int n = trace.length;
            OutputStream out = app.getOutputStream();
            // The 14 header bytes arrive in three writes with pauses between them, and the trace
            // comes last, so the app must assemble one frame from partial reads; bytes 10 and 11
            // carry n.
            for (byte[] piece : new byte[][]{{0x55, (byte) 0xAA, 0x06, 0x00, 0x01}, {10, 0, 0, 2, 0x01, (byte) n, 0}, {0, 0}, trace}) {
                out.write(piece);
                out.flush();
                Thread.sleep(200);
            }
            int off = (int) ((40 * main.surfaceHeight / 2048f + 0.5f) / 2);
            awaitPixel(150 + off, 300 + off, Color.BLUE);
            // Ends the session, then reads until the app closes its side, so the accepted socket
            // closes only after the disconnect.
            main.onError();
            while (app.getInputStream().read() >= 0) {
                // up to the app's disconnect
            }
            app.close();
        }
    }

    @Test
    public void sharedImageBecomesWhiteboard() throws Exception {
        startDevice(null);
        openMain();
        // A 4x4 green PNG, sent in two chunks.
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        int half = bytes.length / 2;
        Socket peer = participant();
        // The first chunk's last-chunk byte is 0x00; the second's is 0x80.
        send(peer, chunk(bytes, 0, half, 0x00));
        send(peer, chunk(bytes, half, bytes.length, 0x80));
        ImageView whiteboard = main.findViewById(R.id.back_image_view);
        // Waits for a bitmap 4 pixels wide, so that no earlier whiteboard image can satisfy the
        // check.
        await(() -> whiteboard.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) whiteboard.getDrawable()).getBitmap().getWidth() == 4);
        assertEquals(Color.GREEN, ((BitmapDrawable) whiteboard.getDrawable()).getBitmap().getPixel(1, 1));
        peer.close();
    }

    private static byte[] chunk(byte[] image, int from, int to, int last) {
        // Data is 0x02, the last-chunk byte, the start offset low byte first, two zero bytes, then
        // the slice; for example, from 300 gives 0x2C, 0x01.
        byte[] data = new byte[6 + to - from];
        data[0] = 0x02;
        data[1] = (byte) last;
        data[2] = (byte) from;
        data[3] = (byte) (from >> 8);
        System.arraycopy(image, from, data, 6, to - from);
        return data;
    }

    @Test
    public void tappingConnectedDeviceDisconnectsToLogin() throws Exception {
        startDevice(null);
        openMain();
        // The Wi-Fi button shows the device list, whose first entry is the connected device.
        tap(R.id.button_wifi);
        ServiceList list = main.findViewById(R.id.service_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.getChildAt(0).performClick();
        awaitPrinted("disconnect");
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        Start.idle(200);
        // The command socket is cleared shortly after the disconnect.
        assertTrue(field(main, "cmdSock") == null);
    }

    @Test
    public void tappingAnotherDeviceMovesSessionThereWithoutLogin() throws Exception {
        startDevice(null);
        openMain();
        ByteArrayOutputStream otherPrinted = new ByteArrayOutputStream();
        // A second device at another loopback address.
        try (PresenterDevice other = new PresenterDevice("127.0.0.2", null, new PrintStream(otherPrinted, true))) {
            // Tapping another device's button disconnects from the first device and sets up the
            // meeting and command link on the second, without going back to login.
            new ServiceButton(main, "Other", "127.0.0.2").performClick();
            awaitPrinted("disconnect");
            await(() -> otherPrinted.toString().contains("create meeting") && otherPrinted.toString().contains("port 23: connection"));
            Start.idle(300);
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertTrue(field(main, "cmdSock") != null && field(main, "tcp") != null);
            // Ends the session on the other device, so that it prints disconnect before it closes.
            main.onError();
            await(() -> otherPrinted.toString().contains("disconnect"));
        }
    }

    @Test
    public void meetingClosedByDeviceLeadsToLogin() throws Exception {
        startDevice(null);
        openMain();
        // When the device ends the meeting, the app returns to login.
        device.close();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        main = null; // the session is over; nothing to end
    }

    @Test
    public void unreachableMeetingLeadsToLogin() throws Exception {
        // No device is started, so the meeting cannot be reached.
        openMain();
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void stillPressOpensDeviceSettings() throws Exception {
        startDevice(null);
        openMain();
        board().dispatchTouchEvent(Start.touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Holding still for 3.1 s of main-looper time opens the device's settings page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + IP + "/settings", browser.getDataString());
        board().dispatchTouchEvent(Start.touch(MotionEvent.ACTION_UP, 100, 100));

        board().dispatchTouchEvent(Start.touch(MotionEvent.ACTION_DOWN, 100, 100));
        // 29 moves of 2 px, 110 ms apart, take 3.19 s in all; the movement keeps this from
        // counting as a still press.
        for (int x = 102; x <= 160; x += 2) {
            board().dispatchTouchEvent(Start.touch(MotionEvent.ACTION_MOVE, x, 100));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
        }
        assertNull("a slow stroke is no still press", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        board().dispatchTouchEvent(Start.touch(MotionEvent.ACTION_UP, 160, 100));
    }

    @Test
    public void playerErrorStopsVideoAndEndsSession() throws Exception {
        startDevice(null);
        openMain();
        main.onError();
        awaitPrinted("disconnect");
        // A player error stops the video, disconnects, and returns to login.
        assertFalse(((VlcVideoLibrary) field(main, "vlcVideoLibrary")).isPlaying());
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }
}
