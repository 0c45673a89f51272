/*
 * Runs the presenter screen: a full-screen activity that plays a live video stream behind a
 * drawing layer, mirrors strokes, undo and clear with a remote meeting connection, and sends
 * device commands over a second socket. Connecting through beginConnect or connect starts three
 * things together: a DrawTcpTask that owns the drawing connection and feeds remote events back to
 * the UI through progress updates, a thread that opens the command socket on port 23, and the VLC
 * player on the stream address. Toolbar taps and recognized voice phrases change the drawing state
 * or build Command objects that sendCmd runs in a CmdTcpTask, and some commands chain follow-up
 * commands that read replies. The fields ip, name, tcp and the command socket are shared between
 * the UI thread and these background threads, and tcpDisconnect clears them before closing the
 * connections.
 */
package com.dravator.presenter_control;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.pedro.vlc.VlcListener;
import com.pedro.vlc.VlcVideoLibrary;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Implements VlcListener so the video player reports failures to onError and completion to
 * onComplete.
 */
public class MainActivity extends AppCompatActivity implements VlcListener {

    /**
     * Starting pen colour; onCreate copies it into currColor.
     */
    public static final int INITIAL_COLOR = Color.RED;
    /**
     * Negative codes passed through DrawTcpTask.publishProgress; its onProgressUpdate switches on
     * them to pick which UI update to run on the main thread.
     */
    private static final int TCP_DRAW = -2;
    private static final int TCP_BACK = -1;
    private static final int TCP_CLEAR = -3;
    private static final int TCP_UNDO = -4;

    /**
     * Current drawing connection, set from the DrawTcpTask background thread and cleared by
     * tcpDisconnect; readers copy it into a local first because it can become null between a check
     * and a call.
     */
    private DrawTcp tcp = null;

    // NSD
    private CustomNsd customNsd;

    // TCP bluetooth control
    private Socket cmdSock;
    /**
     * Command stream and reader, null until the connect thread opens the socket and again after
     * cmdDisconnect; CmdTcpTask only writes while the socket and stream are set.
     */
    private BufferedOutputStream cmdOut;
    private BufferedReader cmdIn;
    /**
     * Task most recently started by sendCmd; List replies publish device maps through it, and
     * onPostExecute clears it only if no newer task replaced it.
     */
    private CmdTcpTask cmdTask;

    /**
     * Launch extras, kept because surfaceCreated reads the "ip" and "name" keys from them after
     * onCreate has returned.
     */
    Bundle extras;

    /**
     * Pen colour and width chosen by the user; drawPath restores them after painting a remote
     * stroke, and getColorIndex and getSize report them.
     */
    private int currColor;
    private float currSize;
    /**
     * True while eraser mode is on; iconClick reads it to decide which way the eraser button
     * toggles.
     */
    private boolean erasing;

    private SurfaceView surfaceView;
    /**
     * Measured surface size, zero until the post in onCreate runs after layout; setMinMax does
     * nothing while either value is zero.
     */
    public int surfaceHeight;
    public int surfaceWidth;

    private RelativeLayout toolbarTop;
    private RelativeLayout toolbarBottom;
    /**
     * Measured top toolbar size, filled by its own post; also zero until then, which holds
     * setMinMax back.
     */
    private int toolbarTopHeight;
    private int toolbarTopWidth;

    /**
     * Brush widths read from float dimension resources in onCreate; the width buttons copy one of
     * them into currSize.
     */
    private float smallFloat;
    private float medFloat;
    private float largeFloat;
    private DragAndDrawFragment drawFrag;

    private ServiceList serviceList;
    private BluetoothList bluetoothList;

    /**
     * Bounds of the drawable area: maxDraw starts as the display size and minDraw as the origin,
     * then setMinMax narrows them to the video surface below the top toolbar.
     */
    public Point maxDraw = new Point();
    public Point minDraw = new Point();

    /**
     * Palette indexed by the byte getColorIndex returns, for example BLUE sits at index 2 and
     * WHITE at index 10; several slots hold RED.
     */
    public final int[] colors = {Color.RED, Color.BLACK, Color.BLUE, Color.MAGENTA, Color.RED, Color.RED, Color.GREEN, Color.YELLOW, Color.RED, Color.RED, Color.WHITE};
    /**
     * Address and name of the connected server, empty when there is none; tcpDisconnect resets
     * both.
     */
    private String ip = "";
    private String name = "";

    private Thread bluetoothThread = new Thread(() -> {
        try {
            InetAddress serverAddr = InetAddress.getByName(this.ip);
            Socket socket = new Socket(serverAddr, 0);
            String inputLine;
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            inputLine = in.readLine();
        } catch (IOException e) { }
    });

    public String getIp() {
        return this.ip;
    }
    public String getName() {
        return this.name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Hide the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );

        setContentView(R.layout.activity_main);
        // Kept in a field because surfaceCreated needs it later.
        extras = getIntent().getExtras();

        surfaceView = findViewById(R.id.surfaceView);
        // The activity serves as both context and VlcListener, so player errors reach onError.
        vlcVideoLibrary = new VlcVideoLibrary(this, this, surfaceView);

        this.serviceList = findViewById(R.id.service_list);
        this.bluetoothList = findViewById(R.id.bluetooth_list);

        // Populate stylus widths
        TypedValue outValue = new TypedValue();
        // One TypedValue is reused for all three lookups; each getValue overwrites it before
        // getFloat reads the float dimension.
        this.getResources().getValue(R.dimen.brush_small, outValue, true);
        this.smallFloat = outValue.getFloat();
        this.getResources().getValue(R.dimen.brush_medium, outValue, true);
        this.medFloat = outValue.getFloat();
        this.getResources().getValue(R.dimen.brush_large, outValue, true);
        this.largeFloat = outValue.getFloat();

        // Set default parameters for drawing
        this.currSize = this.smallFloat;
        this.currColor = MainActivity.INITIAL_COLOR;

        // If layout includes a Draw fragment and nothing is being restored
        if ((findViewById(R.id.fragment_draw_container) != null) && savedInstanceState == null) {
            // Create new DragAndDrawFragment
            this.drawFrag = new DragAndDrawFragment();
            // The new fragment receives the same extras the activity was launched with.
            this.drawFrag.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_draw_container, this.drawFrag).commit();
        } else {
            // The fragment manager restores the Draw fragment itself
            this.drawFrag = (DragAndDrawFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_draw_container);
        }

        // Set minimum and maximum areas that can be drawn on
        this.getWindowManager().getDefaultDisplay().getSize(maxDraw);
        // Until setMinMax runs, the whole screen from the origin to the display size counts as
        // drawable.
        this.minDraw.set(0, 0);

        // Need to make sure main layout elements float above drawing fragment
        setZs();

        // Initialize NSD
        this.customNsd = new CustomNsd(this);

        // Want to make sure to get the height and width of buttons so that we can make the
        // surfaceView and drawFrag the same
        this.toolbarTop = findViewById(R.id.toolbar_top);
        this.toolbarBottom = findViewById(R.id.toolbar_bottom);

        // post runs after the view has been laid out, so the sizes are real rather than zero; this
        // and the toolbar post both call setMinMax, and only the call made once all four sizes are
        // known changes the bounds.
        this.surfaceView.post(() -> {
            this.surfaceHeight = this.surfaceView.getHeight();
            this.surfaceWidth = this.surfaceView.getWidth();
            Log.d("mainactivity", "surfaceWidth=" + surfaceWidth + " surfaceHeight=" + surfaceHeight);
            setMinMax();
        });
        // Same deferral for the toolbar; whichever of the two posts runs second is the one whose
        // setMinMax call takes effect.
        this.toolbarTop.post(()-> {
            this.toolbarTopHeight = toolbarTop.getHeight();
            this.toolbarTopWidth = toolbarTop.getWidth();
            setMinMax();
        });

        // When the video surface is done being drawn
        this.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A surface created again (back from another screen) keeps the running session
                if (MainActivity.this.tcp == null)
                    beginConnect(extras.getString("ip"), extras.getString("name"));
                // Runs on every surface creation, including ones that do not reconnect, so the
                // server list is rebuilt each time.
                serviceList.addButtons();

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    /**
     * True only when there is an active network that is connected and of Wi-Fi type; with no
     * active network getActiveNetworkInfo returns null and the result is false.
     */
    public boolean hasWifi() {
        ConnectivityManager connManager;
        NetworkInfo info;
        connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        info = connManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Places the video surface in screen coordinates: it starts at x 0 just below the top toolbar.
     * Example: toolbar height 120 and surface 1080 by 1600 give minDraw (0,120) and maxDraw
     * (1080,1720).
     */
    private void setMinMax() {
        // Called from both layout posts; waits until both have stored nonzero sizes.
        if (this.toolbarTopHeight == 0 || this.toolbarTopWidth == 0 || this.surfaceHeight == 0 || this.surfaceWidth == 0)
            return;

        int surfaceY = findViewById(R.id.toolbar_top).getMeasuredHeight();
        int surfaceX = 0;

        int maxX = surfaceX + this.surfaceView.getMeasuredWidth();
        int maxY = surfaceY + this.surfaceView.getMeasuredHeight();

        this.minDraw.set(surfaceX, surfaceY);
        this.maxDraw.set(maxX, maxY);
    }

    // <editor-fold desc="Button Click Handlers and helper methods">

    // Creates an intent to open the voice recognition window
    private void startVoice() {
        // The result comes back in onActivityResult under RequestCode.VOICE, which also turns the
        // mic icon off again.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, RequestCode.VOICE);
    }

    // When one of the icon buttons on the upper tool bar is clicked
    // TODO: don't make icons appear selected for net control
    public void iconClick(View view) {
        // newDrawable starts as the button's current icon, so cases that do not pick a new one
        // leave the icon unchanged when it is reassigned at the end.
        ImageButton button = (ImageButton) view;
        Drawable newDrawable = button.getDrawable();
        switch (button.getId()) {
            // Top row:
            // Change show/hide lines and colors buttons
            case R.id.button_pencil:
                // Visibility of the colours row decides the toggle: if hidden, both rows are shown
                // and the pencil turns on; otherwise both are hidden.
                if (findViewById(R.id.colors).getVisibility() == View.INVISIBLE) {
                    newDrawable = this.getDrawable(R.drawable.icon_pencil_on);
                    showLines();
                    showColors();
                } else {
                    newDrawable = this.getDrawable(R.drawable.icon_pencil_off);
                    hideLines();
                    hideColors();
                }
                break;

            // Toggle eraser on and off
            case R.id.button_eraser:
                // The flag is read before it flips; when leaving eraser mode the fragment's colour
                // is set back to currColor so strokes resume in the chosen colour.
                if (!this.erasing) {
                    newDrawable = this.getDrawable(R.drawable.icon_eraser_on);
                    showLines();
                    this.drawFrag.erase();
                } else {
                    newDrawable = this.getDrawable(R.drawable.icon_eraser_off);
                    hideLines();
                    this.drawFrag.notErase();
                    this.drawFrag.setDrawColor(this.currColor);
                }
                this.erasing = !this.erasing;
                break;

            // Clear all drawings from screen
            case R.id.button_clear:
                // Clears locally and, when a drawing connection exists, on the remote meeting too.
                this.clear();
                break;

            // Start audio recording
            case R.id.button_mic:
                // The mic icon turns on here and is turned off in onActivityResult once
                // recognition returns.
                startVoice();
                newDrawable = this.getDrawable(R.drawable.icon_mic_on);
                break;

            // Show USB camera
            case R.id.button_usb_camera:
                cmdUsbCam();
                break;

            // Show HDMI cable
            case R.id.button_hdmi:
                cmdHdmi();
                break;

            // Show chalkboard
            case R.id.button_chalkboard:
                cmdChalkboard();
                break;

            // Bluetooth stream
            case R.id.button_bluetooth:
                this.bluetooth();
                break;


            // Top left:
            // Show encoder
            case R.id.button_encoder:
                cmdEncoder();
                break;

            // Fast Reverse/Play
            case R.id.button_fast_reverse:
                cmdFastReverse();
                break;

            // Fast Forward/Pause
            case R.id.button_fast_forward:
                cmdFastForward();
                break;

            // Record
            case R.id.button_record:
                cmdRecord();
                break;

            // Change click handler for List button
            case R.id.button_wifi:
                // Toggles the server list with setVisibility directly, whereas list() calls open()
                // to show it.
                if (this.serviceList.getVisibility() == View.GONE) {
                    newDrawable = this.getDrawable(R.drawable.icon_wifi_on);
                    this.serviceList.setVisibility(View.VISIBLE);
                } else{
                    newDrawable = this.getDrawable(R.drawable.icon_wifi_off);
                    this.serviceList.setVisibility(View.GONE);
                }
                break;

            // Line Widths

            // Smallest width size
            case R.id.button_line_thin:
                // Resetting turns all three width icons off first; the chosen one is turned on
                // when newDrawable is applied at the end, so this order must stay.
                resetLineButtons();
                newDrawable = this.getDrawable(R.drawable.icon_line_thin_on);
                this.currSize = this.smallFloat;
                this.drawFrag.setDrawSize(this.currSize);
                break;

            // Middle width size
            case R.id.button_line_medium:
                resetLineButtons();
                newDrawable = this.getDrawable(R.drawable.icon_line_medium_on);
                this.currSize = this.medFloat;
                this.drawFrag.setDrawSize(this.currSize);
                break;

            // Largest width size
            case R.id.button_line_thick:
                resetLineButtons();
                newDrawable = this.getDrawable(R.drawable.icon_line_thick_on);
                this.currSize = this.largeFloat;
                this.drawFrag.setDrawSize(this.currSize);
                break;

            // Line Colors

            // Red
            case R.id.button_color_red:
                // Same pattern as the widths: all colour icons go off, then the clicked one is set
                // on at the end, and color() updates currColor and the fragment.
                resetColorButtons();
                newDrawable = this.getDrawable(R.drawable.icon_color_red_on);
                color(Color.RED);
                break;

            // Green
            case R.id.button_color_green:
                resetColorButtons();
                newDrawable = this.getDrawable(R.drawable.icon_color_green_on);
                color(Color.GREEN);
                break;

            // Blue
            case R.id.button_color_blue:
                resetColorButtons();
                newDrawable = this.getDrawable(R.drawable.icon_color_blue_on);
                color(Color.BLUE);
                break;

            // Yellow
            case R.id.button_color_yellow:
                resetColorButtons();
                newDrawable = this.getDrawable(R.drawable.icon_color_yellow_on);
                color(Color.YELLOW);
                break;

            // Magenta
            case R.id.button_color_magenta:
                resetColorButtons();
                newDrawable = this.getDrawable(R.drawable.icon_color_magenta_on);
                color(Color.MAGENTA);
                break;

            // White
            case R.id.button_color_white:
                resetColorButtons();
                newDrawable = this.getDrawable(R.drawable.icon_color_white_on);
                color(Color.WHITE);
                break;

            // Black
            case R.id.button_color_black:
                resetColorButtons();
                newDrawable = this.getDrawable(R.drawable.icon_color_black_on);
                color(Color.BLACK);
                break;

            default:
                break;
        }
        // Applies the chosen icon to the clicked button; invalidate requests a redraw.
        button.setImageDrawable(newDrawable);
        button.invalidate();
    }

    /**
     * Only icons change here; the caller sets the width value itself.
     */
    private void resetLineButtons() {
        final ImageButton thinButton = findViewById(R.id.button_line_thin);
        final ImageButton mediumButton = findViewById(R.id.button_line_medium);
        final ImageButton thickButton = findViewById(R.id.button_line_thick);

        Drawable thinDrawable = this.getDrawable(R.drawable.icon_line_thin_off);
        Drawable mediumDrawable = this.getDrawable(R.drawable.icon_line_medium_off);
        Drawable thickDrawable = this.getDrawable(R.drawable.icon_line_thick_off);

        thinButton.setImageDrawable(thinDrawable);
        mediumButton.setImageDrawable(mediumDrawable);
        thickButton.setImageDrawable(thickDrawable);

        findViewById(R.id.lines).invalidate();
    }

    /**
     * Only icons change here; the caller sets the colour through color().
     */
    private void resetColorButtons() {
        final ImageButton redButton = findViewById(R.id.button_color_red);
        final ImageButton greenButton = findViewById(R.id.button_color_green);
        final ImageButton blueButton = findViewById(R.id.button_color_blue);
        final ImageButton yellowButton = findViewById(R.id.button_color_yellow);
        final ImageButton magentaButton = findViewById(R.id.button_color_magenta);
        final ImageButton whiteButton = findViewById(R.id.button_color_white);
        final ImageButton blackButton = findViewById(R.id.button_color_black);

        Drawable redDrawable = this.getDrawable(R.drawable.icon_color_red_off);
        Drawable greenDrawable = this.getDrawable(R.drawable.icon_color_green_off);
        Drawable blueDrawable = this.getDrawable(R.drawable.icon_color_blue_off);
        Drawable yellowDrawable = this.getDrawable(R.drawable.icon_color_yellow_off);
        Drawable magentaDrawable = this.getDrawable(R.drawable.icon_color_magenta_off);
        Drawable whiteDrawable = this.getDrawable(R.drawable.icon_color_white_off);
        Drawable blackDrawable = this.getDrawable(R.drawable.icon_color_black_off);

        redButton.setImageDrawable(redDrawable);
        greenButton.setImageDrawable(greenDrawable);
        blueButton.setImageDrawable(blueDrawable);
        yellowButton.setImageDrawable(yellowDrawable);
        magentaButton.setImageDrawable(magentaDrawable);
        whiteButton.setImageDrawable(whiteDrawable);
        blackButton.setImageDrawable(blackDrawable);

        findViewById(R.id.colors).invalidate();
    }

    private void showLines() {
        findViewById(R.id.lines).setVisibility(View.VISIBLE);
    }

    private void showColors() {
        findViewById(R.id.colors).setVisibility(View.VISIBLE);
    }

    private void hideLines() {
        findViewById(R.id.lines).setVisibility(View.INVISIBLE);
    }

    private void hideColors() {
        findViewById(R.id.colors).setVisibility(View.INVISIBLE);
    }

    /**
     * Stores the colour so drawPath, the eraser toggle and getColorIndex use it, then passes it to
     * the fragment.
     */
    private void color(final int color) {
        this.currColor = color;
        this.drawFrag.setDrawColor(this.currColor);
    }

    // </editor-fold>

    public void beginConnect(String server_ip, String server_name) {
        // ip is recorded before anything starts because getRtspAddress, used by start(), builds
        // the stream address from it.
        this.ip = server_ip;
        this.name = server_name;

        Log.d("beginConnect", "" + ip + " name=" + name);

        // Starts the drawing connection with a fixed meeting name and password; the task sets tcp
        // from its background thread, so tcp stays null until that thread runs.
        DrawTcpTask drawTcpTask = new DrawTcpTask("Hmeeting", "123", server_ip);
        drawTcpTask.execute();

        // Opens the command socket off the UI thread, since Android forbids network access on it;
        // failures are only printed, leaving cmdSock and the streams null so commands are not
        // written.
        new Thread(() -> {
            try {
                InetAddress serverAddr = InetAddress.getByName(server_ip);
                cmdSock = new Socket(serverAddr, 23);
                cmdOut = new BufferedOutputStream(cmdSock.getOutputStream());
                cmdIn = new BufferedReader(new InputStreamReader(cmdSock.getInputStream()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

        // Video starts right away, without waiting for either connection.
        this.start();
    }

    /**
     * Tapping the current server's button disconnects and returns to login; tapping another drops
     * the current connection without leaving, repeats beginConnect's steps for the new server and
     * then toggles the server list.
     */
    public void connect(View view) {
        ServiceButton button = (ServiceButton) view;
        String host_ip = button.getHostAddress();
        if (host_ip.equals(this.ip)) {
            Log.d("connect", "disconnecting ip=" + ip);
            this.tcpDisconnect(true);

            this.list();

        } else {
            // First disconnect from current server (if any)
            if (this.tcp != null) {
                // false keeps this activity open instead of starting LoginActivity.
                this.tcpDisconnect(false);
            }

            this.ip = host_ip;
            this.name = button.getHostName();
            Log.d("connect", "" + ip + " name=" + name);

            DrawTcpTask drawTcpTask = new DrawTcpTask("Hmeeting", "123", ip);
            drawTcpTask.execute();

            new Thread(() -> {
                try {
                    InetAddress serverAddr = InetAddress.getByName(ip);
                    cmdSock = new Socket(serverAddr, 23);
                    cmdOut = new BufferedOutputStream(cmdSock.getOutputStream());
                    cmdIn = new BufferedReader(new InputStreamReader(cmdSock.getInputStream()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();

            this.start();

            this.list();
        }
    }


    /**
     * Showing the list also sends Scan, whose follow-ups poll the device and then refresh
     * bluetoothList with the devices found.
     */
    public void bluetooth() {
        if (this.bluetoothList.getVisibility() == View.GONE) {
            bluetoothList.open();
            this.cmdScan();
        } else {
            this.bluetoothList.setVisibility(View.GONE);
        }
    }

    /**
     * Called by SelectCheck when the device's final reply is "2".
     */
    private void cmdSelectError() {
        Log.d("SELECT_ERROR", "Error on command select :-:");
    }

    /**
     * Uses the thread-pool executor so a command does not queue behind other AsyncTasks on the
     * default serial executor, such as DrawTcpTask; each call replaces cmdTask.
     */
    private void sendCmd(Command cmd) {
        this.cmdTask = (CmdTcpTask) new CmdTcpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmd);
    }

    private void cmdHdmi() {
        // Each cmd method builds its command through the shared command field, which the inner
        // classes need as their enclosing Command instance.
        this.sendCmd(command.new Hdmi(this));
    }

    private void cmdUsbCam() {
        this.sendCmd(command.new UsbCam(this));
    }

    private void cmdChalkboard() {
        this.sendCmd(command.new Chalk(this));
    }

    private void cmdEncoder() {
        this.sendCmd(command.new Encoder(this));
    }

    private void cmdFastReverse() {
        this.sendCmd(command.new Left(this));
    }

    private void cmdFastForward() {
        this.sendCmd(command.new Right(this));
    }

    private void cmdRecord() {
        this.sendCmd(command.new Record(this));
    }

    private void cmdScan() {
        this.sendCmd(command.new Scan(this));
    }

    /**
     * The MAC must be stored on the shared command before Select is created, because Select's
     * constructor copies Command.this.mac into its payload; getBytes uses the platform default
     * charset.
     */
    public void cmdSelect(View view) {
        BluetoothButton button = (BluetoothButton) view;
        this.command.setMac(button.getHostAddress().getBytes());
        this.sendCmd(command.new Select(this));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // <editor-fold desc="Tcp and related methods">


    // Opens settings page of connected monocle
    public void openSettings() {
        // Only while a drawing connection exists; the settings path on the current ip is opened
        // over HTTP in whatever app handles ACTION_VIEW.
        if (this.tcp != null) {
            Uri webpage = Uri.parse("http://" + this.ip + "/settings");
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(intent);
        }
    }

    // Get list of available monocles
    public TreeMap<String, ServiceButton> getServices() {
        // Always holds one entry, for the current server, keyed by its name.
        TreeMap<String, ServiceButton> services = new TreeMap<>();

        new ServiceButton(this, this.name, this.ip).setOnClickListener(view -> this.tcpDisconnect(true));

        services.put(this.name, new ServiceButton(this, this.name, this.ip));

        return services;
    }

    /**
     * Builds the stream address from ip with port 8554 and the path /unicast; start() hands this
     * string to the VLC player.
     */
    public String getRtspAddress() {
        return "" + this.ip + ":8554/unicast";
    }

    // Used to make sure that main and drawing fragment layouts float over surface view
    private void setZs() {
        // Each child gets a Z equal to its index, so children declared later in main_layout draw
        // above earlier ones.
        RelativeLayout container = findViewById(R.id.main_layout);
        for (int i = 0; i < container.getChildCount(); i++) {
            container.getChildAt(i).setZ(i);
        }
    }

    /**
     * Playback failed: stop the player and return to login.
     */
    @Override
    public void onError() {
        this.stop();
        this.tcpDisconnect(true);
    }

    @Override
    public void onComplete() {

    }

    // Start the vlc player
    private void start() {

        // Swaps the video surface and whiteboard depths before playback; stop() swaps them back.
        switchBackground();

        // Start VLC
        String urlString = getRtspAddress();
        vlcVideoLibrary.play(urlString);
    }

    private void stop() {
        if (vlcVideoLibrary.isPlaying()) {
            vlcVideoLibrary.stop();
        }
        switchBackground();
    }

    /**
     * Exchanges the translationZ of the two views; a second call restores the original order, so
     * start and stop must stay paired.
     */
    private void switchBackground() {
        final View whiteboard = findViewById(R.id.whiteboard);
        float videoZ = surfaceView.getTranslationZ();
        float whiteboardZ = whiteboard.getTranslationZ();

        surfaceView.setTranslationZ(whiteboardZ);
        whiteboard.setTranslationZ(videoZ);
    }

    private void list() {
        // Toggles the server list and keeps the Wi-Fi icon in step; connect calls it after every
        // server tap.
        ImageButton button = findViewById(R.id.button_wifi);

        if (this.serviceList.getVisibility() == View.GONE) {
            Drawable newDrawable = this.getDrawable(R.drawable.icon_wifi_on);
            button.setImageDrawable(newDrawable);
            this.serviceList.open();
        } else {
            Drawable newDrawable = this.getDrawable(R.drawable.icon_wifi_off);
            button.setImageDrawable(newDrawable);
            this.serviceList.setVisibility(View.GONE);
        }
    }

    /**
     * Local undo happens at once; the remote one runs on a new thread because DrawTcp talks over
     * the network. tcp is read once into a local so a concurrent tcpDisconnect cannot null it
     * between check and use.
     */
    private void undo() {
        this.drawFrag.undo();
        DrawTcp tcp = this.tcp;
        if (tcp != null) {
            new Thread(tcp::undo).start();
        }
    }

    /**
     * Same order as undo: local first, then the remote clear on its own thread.
     */
    private void clear() {
        this.drawFrag.clear();
        DrawTcp tcp = this.tcp;
        if (tcp != null) {
            new Thread(tcp::clear).start();
        }
    }

    /**
     * Request codes passed to startActivityForResult; onActivityResult tells results apart by
     * them.
     */
    private static class RequestCode {
        public static final int SELECT_IMAGE = 1;
        public static final int VOICE = 2;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnData) {

        // The mic icon is reset for every voice result, including cancelled ones.
        if (requestCode == RequestCode.VOICE) {
            final ImageButton voiceButton = findViewById(R.id.button_mic);
            voiceButton.setImageDrawable(this.getDrawable(R.drawable.icon_mic_off));
            voiceButton.invalidate();
        }

        if (resultCode == RESULT_OK && requestCode == RequestCode.VOICE) {
            // The recognizer returns candidate phrases; the branches are tested in order, and only
            // the first whose phrases appear in the list runs.
            ArrayList<String> recognized = returnData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (recognized.contains("presenter clear") || recognized.contains("presentador borrar") || recognized.contains("")) {
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter chalkboard") || recognized.contains("presentador pizarra") || recognized.contains("")) {
                    this.cmdChalkboard();
                } else if (recognized.contains("presenter HDMI") || recognized.contains("presentador HDMI") || recognized.contains("")) {
                    this.cmdHdmi();
                } else if (recognized.contains("presenter USB") || recognized.contains("presentador USB") || recognized.contains("")) {
                    this.cmdUsbCam();
                } else if (recognized.contains("presenter stream") || recognized.contains("presentador stream") || recognized.contains("主持人视频流")) {
                    this.cmdEncoder();
                } else if (recognized.contains("presenter previous page") || recognized.contains("presentador pagina anterior") || recognized.contains("主持人上一页")) {
                    this.cmdFastReverse();
                } else if (recognized.contains("presenter next page") || recognized.contains("presentador siguiente página") || recognized.contains("主持人下一页")) {
                    this.cmdFastForward();
                } else if (recognized.contains("presenter red") || recognized.contains("presentador rojo") || recognized.contains("")) {
                    // Colour and width phrases reuse iconClick, so button icons, currColor or
                    // currSize and the fragment change exactly as for a tap before a command is
                    // also sent.
                    this.iconClick(findViewById(R.id.button_color_red));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter green") || recognized.contains("presentador verde") || recognized.contains("")) {
                    this.iconClick(findViewById(R.id.button_color_green));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter blue") || recognized.contains("presentador azul") || recognized.contains("")) {
                    this.iconClick(findViewById(R.id.button_color_blue));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter yellow") || recognized.contains("presentador amarillo") || recognized.contains("")) {
                    this.iconClick(findViewById(R.id.button_color_yellow));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter pink") || recognized.contains("presentador rosa") || recognized.contains("主持人粉红色")) {
                    this.iconClick(findViewById(R.id.button_color_magenta));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter white") || recognized.contains("presentador blanco") || recognized.contains("")) {
                    this.iconClick(findViewById(R.id.button_color_white));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter black") || recognized.contains("presentador negro") || recognized.contains("")) {
                    this.iconClick(findViewById(R.id.button_color_black));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter thin") || recognized.contains("presentador delgado") || recognized.contains("主持人薄字体")) {
                    this.iconClick(findViewById(R.id.button_line_thin));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter medium") || recognized.contains("presentador medio") || recognized.contains("主持人中号字体")) {
                    this.iconClick(findViewById(R.id.button_line_medium));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter thick") || recognized.contains("presentador grueso") || recognized.contains("主持人厚字体")) {
                    this.iconClick(findViewById(R.id.button_line_thick));
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter record") || recognized.contains("presentador grabar") || recognized.contains("")) {
                    this.cmdRecord();
                } else if (recognized.contains("presenter save") || recognized.contains("presentador salvar") || recognized.contains("")) {
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter calibrate") || recognized.contains("presentador calibrar") || recognized.contains("")) {
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter mute") || recognized.contains("presentador mudo") || recognized.contains("")) {
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter volume up") || recognized.contains("presentador sube el volumen") || recognized.contains("")) {
                    this.sendCmd(new Command(this, new byte[]{}));
                } else if (recognized.contains("presenter volume down") || recognized.contains("presentador bajar volumen") || recognized.contains("")) {
                    this.sendCmd(new Command(this, new byte[]{}));
                }
        }
    }

    /**
     * The path is copied (the PointF objects are shared) before the thread starts, so later
     * changes to the caller's list do not alter what serialPath sends; nothing is sent while
     * disconnected.
     */
    public void pathToBytes(ArrayList<PointF> newPath) {
        DrawTcp tcp = this.tcp;
        if (tcp != null) {
            final ArrayList<PointF> path = new ArrayList<>(newPath);
            new Thread(() -> tcp.serialPath(path)).start();
        }
    }

    private void tcpDisconnect(boolean toLogin) {
        // Cleared first so nothing treats any server as current from here on.
        this.ip = "";
        this.name = "";

        // Taken here, so that a connection made meanwhile is not the one closed
        DrawTcp tcp = this.tcp;
        this.tcp = null;
        // The command socket is closed on the calling thread; the drawing connection is closed on
        // a new thread below.
        synchronized (this) {
            this.cmdDisconnect();
        }
        if (tcp != null) {
            new Thread(tcp::disconnect).start();
        }

        // Switching servers passes false, so the activity stays and only the connections are
        // dropped.
        if (!toLogin)
            return;
        // Send back to login
        synchronized (this) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
        }
    }

    /**
     * A drawing-socket failure ends both connections and returns to login.
     */
    public void failedSocket() {
        this.tcpDisconnect(true);
    }

    /**
     * Applied locally only, so a remote undo or clear is not sent back to the meeting.
     */
    public void undoFromTcp() {
        this.drawFrag.undo();
    }

    public void clearFromTcp() {
        this.drawFrag.clear();
    }

    /**
     * Paints a stroke received from the meeting with its own colour and width, then restores
     * currColor and currSize so the user's next stroke is unaffected; called on the UI thread from
     * DrawTcpTask.onProgressUpdate.
     */
    public void drawPath(final ArrayList<PointF> path, final int color, final float width) {
        this.drawFrag.setDrawColor(color);
        this.drawFrag.setDrawSize(width);
        this.drawFrag.drawPath(path);
        this.drawFrag.setDrawColor(this.currColor);
        this.drawFrag.setDrawSize(this.currSize);
    }

    /**
     * Returns the position of currColor in colors, for example BLUE gives 2 and YELLOW 7; a colour
     * not listed falls back to 5, a RED slot.
     */
    public byte getColorIndex() {
        switch (currColor) {
            case Color.BLACK:
                return 1;
            case Color.BLUE:
                return 2;
            case Color.GREEN:
                return 6;
            case Color.MAGENTA:
                return 3;
            case Color.RED:
                return 5;
            case Color.WHITE:
                return 10;
            case Color.YELLOW:
                return 7;
            default:
            return 5;
        }
    }

    public float getSize() {
        return this.currSize;
    }

    /**
     * Shared enclosing instance for the command.new calls; it also carries the MAC that Select
     * reads.
     */
    private Command command = new Command(this);
    /**
     * A command is a byte payload that CmdTcpTask writes to the command socket, plus an afterSend
     * hook run on the same background thread; threadName names that thread for logs.
     */
    private class Command {
        /**
         * Starts empty; cmdSelect sets it before creating Select.
         */
        private byte[] mac = new byte[0];
        protected MainActivity parent;
        private byte[] bytes;
        public String threadName = "BASE_COMMAND";

        public Command(MainActivity parent) {
            this.parent = parent;
        }

        protected Command(MainActivity parent, byte[] bytes) {
            this.parent = parent;
            this.bytes = bytes;
        }

        public void setMac(byte[] mac) {
            this.mac = mac;
        }

        public byte[] getBytes() {
            return this.bytes;
        }

        /**
         * Default does nothing; subclasses override it to read replies or chain the next command.
         */
        public void afterSend() {
        }

        public class Scan extends Command {
            public Scan(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "SCAN";
            }

            /**
             * After Scan is written, ScanCheck is sent to poll until the scan finishes.
             */
            @Override
            public void afterSend() {
                MainActivity.this.sendCmd(command.new ScanCheck(this.parent));
            }
        }

        private class ScanCheck extends Command {
            private ScanCheck(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "SCAN_CHECK";
            }

            @Override
            public void afterSend() {
                String input;
                try {
                    // While the reply is "0", wait one second, resend this command's bytes and
                    // read again; any other reply ends the loop and List is requested. Example:
                    // replies "0", "0", "1" mean two resends, then List.
                    input = this.parent.cmdIn.readLine();
                    while (input.equals("0")) {
                        Thread.sleep(1000);
                        this.parent.cmdOut.write(this.getBytes());
                        this.parent.cmdOut.flush();
                        input = this.parent.cmdIn.readLine();
                    }
                    // Stop repeating and send list
                    MainActivity.this.sendCmd(command.new List(this.parent));
                } catch (IOException | InterruptedException e) {}
            }
        }

        public class Select extends Command {

            public Select(MainActivity parent) {
                // Payload is an empty prefix followed by the MAC bytes from the shared command, so
                // setMac must run first.
                super(parent, DrawTcp.concatByteArrays(new byte[0], Command.this.mac));
                this.threadName = "SELECT";
            }

            @Override
            public void afterSend() {
                MainActivity.this.sendCmd(command.new SelectCheck(this.parent));
            }
        }

        private class SelectCheck extends Command {

            private SelectCheck(MainActivity parent) {
                super(parent, new byte[]{});
                this.threadName = "SELECT_CHECK";
            }

            @Override
            public void afterSend() {
                String input;
                try {
                    // Keep asking while the device reports "0"
                    input = this.parent.cmdIn.readLine();
                    while (input.equals("0")) {
                        Thread.sleep(1000);
                        this.parent.cmdOut.write(this.getBytes());
                        this.parent.cmdOut.flush();
                        input = this.parent.cmdIn.readLine();
                    }
                    // A final "2" is logged as a selection error; other replies end the check
                    // without action.
                    if (input.equals("2")) {
                        cmdSelectError();
                    }
                } catch (IOException e) {
                    Log.d("SELECT_CHECK", "Socket error :-:");
                } catch (InterruptedException e) {
                    Log.d("SELECT_CHECK", "Thread sleep error :-:");
                }
            }
        }

        /**
         * Reads one device per line as address, tab, name until an empty line or end of stream;
         * entries are keyed by address, so a repeated address keeps the last name.
         */
        private class List extends Command {

            private List(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "LIST";
            }

            @Override
            public void afterSend() {
                TreeMap<String, BluetoothButton> devices = new TreeMap<>();
                String input;
                String[] parts;
                String address;
                String name;
                try {
                    input = this.parent.cmdIn.readLine();
                    while (input != null && !input.equals("")) {
                        parts = input.split("\t");
                        address = parts[0];
                        name = parts[1];
                        devices.put(address, new BluetoothButton(this.parent, address, name));
                        input = this.parent.cmdIn.readLine();
                    }
                    // Goes through cmdTask, the task sendCmd started last, whose onProgressUpdate
                    // refreshes bluetoothList on the UI thread.
                    this.parent.cmdTask.publish(devices);
                } catch (IOException e) {
                    Log.d("LIST", "Socket error");
                }
            }
        }

        private class General extends Command {
            private General(MainActivity parent, byte[] bytes) {
                super(parent, bytes);
                this.threadName = "GENERAL";
            }
        }

        private class Save extends Command {
            private Save(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "SAVE";
            }
        }

        public class Record extends Command {
            public Record(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "RECORD";
            }
        }

        public class Right extends Command {
            public Right(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "RIGHT";
            }
        }

        public class Left extends Command {
            public Left(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "LEFT";
            }
        }

        public class Encoder extends Command {
            public Encoder(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "ENCODER";
            }
        }

        public class Chalk extends Command {
            public Chalk(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "CHALK";
            }
        }

        public class UsbCam extends Command {
            public UsbCam(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "";
            }
        }

        public class Hdmi extends Command{
            public Hdmi(MainActivity parent) {
                super(parent, new byte[0]);
                this.threadName = "";
            }
        }

        }

    /**
     * Runs one Command per execution: writes its bytes if the command socket is open, calls
     * afterSend on the same background thread, and forwards any device map to bluetoothList on the
     * UI thread.
     */
    public class CmdTcpTask extends AsyncTask<Command, TreeMap, Void> {

        @Override // Runs on the UI thread before doInBackground
        protected void onPreExecute() {
            Log.d("CMD_TASK", "onPreExecute reached :-:");
        }

        @Override
        protected Void doInBackground(Command... commands) {
            // Only the first argument is used; sendCmd always passes exactly one.
            Command cmd = commands[0];

            // Renames the pool thread after the command so log lines show which one is running.
            Thread.currentThread().setName(cmd.threadName);

            Log.d("CMD_TASK", Thread.currentThread().getName() + " doInBackground reached :-:");

            try {
                if (cmdSock != null && cmdOut != null) {
                    cmdOut.write(cmd.getBytes());
                    cmdOut.flush();
                }
                // afterSend runs even when nothing was written because the socket is not open; any
                // exception from either step is dropped and the task simply ends.
                cmd.afterSend();
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Exposes the protected publishProgress so List.afterSend can report from inside
         * doInBackground.
         */
        public void publish(TreeMap devices) {
            this.publishProgress(devices);
        }

        /**
         * Runs on the UI thread, where bluetoothList may be changed.
         */
        @Override
        protected void onProgressUpdate(TreeMap... progress) {
            Log.d("CMD_TASK", "onProgressUpdate reached :-:");
            bluetoothList.refresh(progress[0]);
        }

        @Override // Runs on the UI thread after doInBackground
        protected void onPostExecute(Void ignored) {
            Log.d("CMD_TASK", "onPostExecute reached :-:");
            // Clears cmdTask only if no newer command replaced it, so later publishes keep
            // reaching the latest task.
            if (cmdTask == this) {
                cmdTask = null;
            }
        }
    }

    /**
     * Owns one drawing connection for its lifetime: doInBackground connects and runs it, and the
     * DrawTcp, which receives this task, signals events through changeImage, drawPath, clear and
     * undo, which hop to the UI thread via publishProgress.
     */
    public class DrawTcpTask extends AsyncTask<Void, Integer, Void> {

        private String ip;
        private String name;
        private String password;
        // This task's own meeting connection, which the progress updates read
        private DrawTcp tcp;

        DrawTcpTask(String name, String password, String ip) {
            this.name = name;
            this.password = password;
            this.ip = ip;
        }

        @Override
        protected Void doInBackground(Void... ignored) {
            // Names the background thread so its log lines can be told apart.
            Thread.currentThread().setName("DRAW");

            this.tcp = new DrawTcp(this.name, this.password, this.ip, MainActivity.this, DrawTcpTask.this);
            // Published on the activity so pathToBytes, undo and clear can send through it.
            MainActivity.this.tcp = this.tcp;

            tcp.connect();
            // The field is re-read after connect: if tcpDisconnect cleared it meanwhile, for
            // example through failedSocket, the meeting is neither created nor run.
            if(MainActivity.this.tcp != null) {
                tcp.createMeeting();
                tcp.run();
            }
            return null;
        }

        /**
         * These may be called from the background thread; the actual work happens in
         * onProgressUpdate on the UI thread.
         */
        public void changeImage() {
            this.publishProgress(TCP_BACK);
        }

        public void drawPath() {
            this.publishProgress(TCP_DRAW);
        }

        public void clear() {
            this.publishProgress(TCP_CLEAR);
        }

        public void undo() {
            this.publishProgress(TCP_UNDO);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            switch (progress[0]) {
                case TCP_BACK:
                    // Uses this task's own tcp, not MainActivity.tcp, so an update still reads the
                    // connection that produced it after the activity field is cleared or replaced;
                    // the bytes are decoded into a bitmap for the whiteboard fragment.
                    byte[] image = this.tcp.getImageBytes();
                    ((BackImageFragment) getSupportFragmentManager().findFragmentById(R.id.whiteboard))
                            .setImageBmp(BitmapFactory.decodeByteArray(image, 0, image.length));
                    break;
                case TCP_DRAW:
                    // Reads the path, colour and width that DrawTcp stored before signalling.
                    MainActivity.this.drawPath(this.tcp.newPath, this.tcp.newColor, this.tcp.newWidth);
                    break;
                case TCP_CLEAR:
                    clearFromTcp();
                    break;
                case TCP_UNDO:
                    undoFromTcp();
                    break;
            }
        }

        @Override
        protected void onPostExecute(Void ignored) {
            // When the connection's run returns, playback stops and the video and whiteboard
            // depths are swapped back.
            MainActivity.this.stop();
        }
    }

    /**
     * Closing a null socket throws inside the try and is ignored, so this also works when never
     * connected; the streams are nulled so CmdTcpTask skips writing.
     */
    private void cmdDisconnect() {
        try {
            this.cmdSock.close();
        } catch (Exception e) {
        }
        this.cmdOut = null;
        this.cmdIn = null;
        this.cmdSock = null;
    }

    public void disconnectFail() {

    }

    // </editor-fold>

    // <editor-fold desc="Vlc Related">
    private VlcVideoLibrary vlcVideoLibrary;
    // </editor-fold>
}
