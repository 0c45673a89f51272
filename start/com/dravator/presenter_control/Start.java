// The app's start under Robolectric (its Android host): it launches LoadActivity as Android's
// launcher would, follows each activity that the app starts, and plays the host's part: a Wi-Fi
// network, the presenter device announced through NSD at -Ddevice (127.0.0.1 by default) under
// -Dname, the video surface created, the speech recognizer's answer. A person's steps come in
// -Dsteps, separated by ';':
//   tap ID-OR-TEXT | type TEXT (then Done) | draw X,Y X,Y ... | hold (3 s still press) |
//   say PHRASE | lose (the device leaves the network) | wait MS
// After the launch and each step it saves the screen as target/start-N.png and prints the path.
// Run: mvn -B -q test -Dtest=Start -Dsteps="tap btn_list"
package com.dravator.presenter_control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * The service type under which discoveries and resolves are looked up.
     */
    static final String SERVICE_TYPE = "_pointmaker._tcp.";
    /**
     * Listeners that announce has already answered, so each discovery and resolve gets only one
     * answer even though announce runs after every step; start clears this at its beginning.
     */
    private static final Set<Object> told = new HashSet<>();

    @Test
    public void start() throws Exception {
        told.clear();
        wifi();
        // follow opens LoginActivity, which LoadActivity starts at once.
        Activity activity = follow(Robolectric.buildActivity(LoadActivity.class).setup().get());
        String device = System.getProperty("device", "127.0.0.1");
        String name = System.getProperty("name", "Presenter");
        String toast = null;
        String given = System.getProperty("steps", "");
        // An empty -Dsteps gives no steps, so only pass 0 runs and only the launch screen is
        // saved.
        String[] steps = given.isEmpty() ? new String[0] : given.split(";");
        // n runs up to steps.length inclusive: pass 0 saves the launch screen, and pass n first
        // runs step n. For example, two steps give start-0, start-1 and start-2.
        for (int n = 0; n <= steps.length; n++) {
            if (n > 0) {
                String step = steps[n - 1].trim();
                System.out.println("step " + n + ": " + step);
                step(activity, step, name);
            }
            // Each pass lets background work run for a second, answers any new discovery or
            // resolve, then follows any activity started meanwhile.
            idle(1000);
            announce(name, device);
            activity = follow(activity);
            // The shadow keeps the latest toast, so a toast is printed only when it differs from
            // the last one printed.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("toast: " + toast);
            }
            System.out.println("screen: " + shot(activity, "target/start-" + n + ".png"));
        }
    }

    private void step(Activity activity, String step, String name) throws Exception {
        // The verb runs up to the first space: "draw 10,20 30,40" gives verb draw and arg "10,20
        // 30,40", and a step with no space has an empty arg.
        String verb = step.split(" ", 2)[0];
        String arg = step.length() > verb.length() ? step.substring(verb.length() + 1) : "";
        View decor = activity.getWindow().getDecorView();
        switch (verb) {
            case "tap":
                // getIdentifier gives 0 when no id has that name; the arg is then matched as exact
                // text instead.
                int id = activity.getResources().getIdentifier(arg, "id", activity.getPackageName());
                View view = id != 0 ? decor.findViewById(id) : withText(decor, arg);
                if (view == null) {
                    System.out.println("no view: " + arg);
                } else {
                    tap(view);
                }
                break;
            case "type":
                // Types into whichever view has focus, which must be an EditText.
                EditText field = (EditText) decor.findFocus();
                field.setText(arg);
                field.onEditorAction(EditorInfo.IME_ACTION_DONE);
                break;
            case "draw":
                ArrayList<float[]> points = new ArrayList<>();
                // Points are separated by whitespace, each written as X,Y.
                for (String p : arg.trim().split("\\s+")) {
                    String[] xy = p.split(",");
                    points.add(new float[]{Float.parseFloat(xy[0]), Float.parseFloat(xy[1])});
                }
                stroke(activity.findViewById(R.id.draw_interface), points.toArray(new float[0][]));
                break;
            case "hold":
                View board = activity.findViewById(R.id.draw_interface);
                // A still press: down, 3.1 s of main-looper time, then up at the same spot.
                board.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
                board.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
                break;
            case "say":
                say(activity, arg);
                break;
            case "lose":
                lose(name);
                break;
            case "wait":
                idle(Long.parseLong(arg));
                break;
            default:
                System.out.println("unknown step: " + step);
        }
    }

    /**
     * Depth-first in child order; the first TextView whose whole text equals text wins.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap: IconButtons answer the touch itself, other views their click. */
    static void tap(View view) {
        if (view instanceof IconButton) {
            // (1, 1) lies inside any view at least two pixels wide and tall.
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        } else {
            view.performClick();
        }
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A finger stroke: down at the first point, moves through the rest, up at the last. */
    static void stroke(View view, float[]... points) {
        for (int i = 0; i < points.length; i++) {
            // One point gives only a down, and two give a down and an up; each event's time is
            // taken when it is built.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(touch(action, points[i][0], points[i][1]));
        }
    }

    /** The recognizer's answer to the app's last request. */
    static void say(Activity activity, String phrase) {
        // Takes the app's pending request off the queue, so each say needs a new request; with
        // none pending the result is null and reading .intent throws.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The recognizer returns a single result, the phrase.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrase)));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, result);
    }

    /** The host's network is Wi-Fi. */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The login tests show that discovery runs only with a connected Wi-Fi network like this
        // one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static ShadowNsdManager nsd() {
        return shadowOf((NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE));
    }

    /** The app's running discoveries. */
    static List<NsdManager.DiscoveryListener> discoveries() {
        List<NsdManager.DiscoveryListener> listeners = nsd().getDiscoveryListeners(SERVICE_TYPE);
        // The shadow can return null when nothing runs, so callers get an empty list instead.
        return listeners == null ? new ArrayList<NsdManager.DiscoveryListener>() : listeners;
    }

    private static NsdServiceInfo info(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(SERVICE_TYPE);
        return info;
    }

    /** The device answers each running discovery, then each resolve, with its address. */
    static void announce(String name, String address) throws Exception {
        // Discoveries come first: onServiceFound makes the app ask for a resolve, which the second
        // loop answers in the same call.
        for (NsdManager.DiscoveryListener listener : discoveries()) {
            if (told.add(listener)) {
                listener.onServiceFound(info(name));
            }
        }
        NsdServiceInfo resolved = info(name);
        resolved.setHost(InetAddress.getByName(address));
        // Port 23 is the port of the command link that the device reports.
        resolved.setPort(23);
        List<NsdManager.ResolveListener> resolves = nsd().getResolveListeners(info(name));
        for (NsdManager.ResolveListener listener : resolves == null ? new ArrayList<NsdManager.ResolveListener>() : resolves) {
            if (told.add(listener)) {
                listener.onServiceResolved(resolved);
            }
        }
        // Runs what the listeners posted to the main thread, so the list shows the result on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device leaves the network. */
    static void lose(String name) {
        for (NsdManager.DiscoveryListener listener : discoveries()) {
            // Every running discovery hears of the loss, including those already told of the
            // service.
            listener.onServiceLost(info(name));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work go on for ms, running what it posts to the main thread. */
    static void idle(long ms) throws InterruptedException {
        // Wall-clock time, not looper time, because background threads need real time to run. The
        // loop body runs at least once, so idle(0) still drains the main looper twice.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app's activity that the given one asked for, as Android would; prints any other. */
    static Activity follow(Activity from) {
        // Takes every started intent in turn; those with no component or outside the app's
        // package, such as browser or speech requests, are printed rather than opened.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity to = from;
        while (next != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(from.getPackageName())) {
                System.out.println("intent: " + next.getAction() + " " + next.getData());
            } else {
                // The last app activity opened becomes the current one.
                to = open(next);
            }
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return to;
    }

    /** Starts the app's activity for the intent; the main screen's video surface gets created. */
    static Activity open(Intent intent) {
        Activity activity;
        try {
            // Builds the activity with the intent and its extras, and runs it up to resumed.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (activity instanceof MainActivity) {
            // The surface callbacks run right after setup, as the host would call them once the
            // surface exists.
            createSurface(activity);
        }
        return activity;
    }

    /** The host creates the main screen's video surface. */
    static void createSurface(Activity activity) {
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // Every callback registered on the fake holder is told of creation only; no size change
        // follows.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    static String shot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view with a non-zero size; native graphics mode supplies real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its folder must already exist.
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}
