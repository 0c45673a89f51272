/*
 * Login screen. Discovered hosts appear as buttons added and removed by LoginNsd. Tapping a button
 * stores its name and address, then asks that host on port 23 whether a password is required. If
 * it is, the password box is shown and the typed password goes to check_secure_pw; otherwise, or
 * once the password is accepted, MainActivity starts with the name and ip. Socket exchanges run on
 * new threads with a 500 ms read timeout, and every view change is posted back with runOnUiThread.
 * wifi_toggle shows or hides the host list and starts or stops discovery.
 */
package com.dravator.presenter_control;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

public class LoginActivity extends AppCompatActivity{
    private LoginNsd loginNsd;
    private String name, ip;

    /**
     * Host name to button map mirroring the list's buttons; changed only inside runOnUiThread
     * blocks or by wifi_toggle.
     */
    private ServiceMap services = new ServiceMap();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        loginNsd = new LoginNsd(this);
        EditText password = findViewById(R.id.password);
        // The keyboard's Done action submits the password and hides the keyboard.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String pass = ((EditText)findViewById(R.id.password)).getText().toString();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.password).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    check_secure_pw(pass);
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * True only when the active network is connected and is Wi-Fi.
     */
    public boolean hasWifi() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }
    /**
     * Sends ESC '(' "SECC", the password and a newline, then expects a 7-byte reply; only
     * "<SECC>1" or "<SECC>2" counts as accepted, and a timeout or short reply counts as rejected.
     */
    private void check_secure_pw(String pass) {
       final byte byte_pass[] = pass.getBytes(StandardCharsets.US_ASCII);
        new Thread(() -> {
            Log.d("loginactivity", "check_secure_pw: name=" + name + " ip=" + ip);
            try (Socket sock = new Socket(InetAddress.getByName(ip), 23)) {
               sock.setSoTimeout(500);
                BufferedOutputStream out = new BufferedOutputStream(sock.getOutputStream());
                InputStream in = sock.getInputStream();
                byte[] input = new byte[10];
                // Sized 10 + password length; e.g. "abc" gives 13 bytes: 6 header bytes, 3
                // password bytes, 0x0A at index 9 and zeros after.
                byte[] pass_packet = new byte[10 + byte_pass.length];
                pass_packet[0] = 0x1B;
                pass_packet[1] = 0x28;
                pass_packet[2] = 0x53; //S
                pass_packet[3] = 0x45; //E
                pass_packet[4] = 0x43; //C
                pass_packet[5] = 0x43; //C
                int i = 6;
                int j = 0;
                while (j < byte_pass.length && i < pass_packet.length)
                    pass_packet[i++] = byte_pass[j++];
                // i is 6 plus the password length here, which is below length - 1 for every
                // password, so the newline is always written.
                if (i < pass_packet.length - 1)
                    pass_packet[i] = (byte) 0x0A;
                out.write(pass_packet);
                out.flush();
                boolean isValid = false;
                try {
                    new DataInputStream(in).readFully(input, 0, 7);
                    Log.d("loginactivity", "check_secure_pw: input.length=" + input.length);
                    if (input.length >= 7) {
                        String pwck = new String(input, 0, 7, StandardCharsets.US_ASCII);
                        Log.d("loginactivity", "check_secure_pw: pwck=" + pwck);
                        if (pwck.equals("<SECC>1") || pwck.equals("<SECC>2"))
                            isValid = true;
                    }
                } catch (Exception e) {}
                sock.close();
                // Failure calls wifi_toggle again, reversing the toggle made when
                // check_secure_mode showed the password box.
                if (isValid) {
                    runOnUiThread(() -> {
                        findViewById(R.id.password_box).setVisibility(View.GONE);
                        startMain();
                    });
                } else {
                    runOnUiThread(() -> {
                        wifi_toggle();
                        findViewById(R.id.password_box).setVisibility(View.GONE);
                        display_invalid_password();
                    });
                }
            } catch (IOException ex) {
                Log.e("CONNECT", ex.getMessage());
                runOnUiThread(() -> {
                    wifi_toggle();
                    findViewById(R.id.password_box).setVisibility(View.GONE);
                    display_invalid_password();
                });
            }
        }).start();
    }
    /**
     * Sends ESC '(' "SECEC" and a newline, then reads 8 bytes; only "<SECEC>1" forces the password
     * box. Any other reply, a timeout, or a failed connection all lead straight to MainActivity.
     */
    private void check_secure_mode() {
        new Thread(() -> {
            Log.d("loginactivity", "check_secure_mode: name=" + name + " ip=" + ip);
            try (Socket sock = new Socket(InetAddress.getByName(ip), 23)) {
                sock.setSoTimeout(500);
                BufferedOutputStream out = new BufferedOutputStream(sock.getOutputStream());
                InputStream in = sock.getInputStream();
                byte[] input = new byte[10];
                boolean force_password = false;
                byte[] packet = new byte[8];
                packet[0] = 0x1B; // ESC
                packet[1] = 0x28; // (
                packet[2] = 0x53; //S
                packet[3] = 0x45; //E
                packet[4] = 0x43; //C
                packet[5] = 0x45; //E
                packet[6] = 0x43; //C
                packet[7] = 0x0a; //\n
                out.write(packet);
                out.flush();
                try {
                    new DataInputStream(in).readFully(input, 0, 8);
                    Log.d("loginactivity", "check_secure_mode: input.length=" + input.length);
                    if (input.length >= 8) {
                        String str = new String(input, 0, 8, StandardCharsets.US_ASCII);
                        Log.d("loginactivity", "check_secure_mode: str=" + str);
                        if (str.equals("<SECEC>1"))
                            force_password = true;
                    }
                } catch (Exception e) {}
                sock.close();
                // Both branches toggle the host list, so discovery is stopped if the list was
                // showing.
                if (force_password) {
                    runOnUiThread(() -> {
                        wifi_toggle();
                        EditText password = findViewById(R.id.password);
                        password.setText("");
                        findViewById(R.id.password_box).setVisibility(View.VISIBLE);
                        password.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
                    });
                } else {
                    runOnUiThread(() -> {
                        wifi_toggle();
                        findViewById(R.id.password_box).setVisibility(View.GONE);
                        startMain();
                    });
                }
            } catch (IOException ex) {
                Log.e("CONNECT", ex.getMessage());
                runOnUiThread(() -> {
                    wifi_toggle();
                    findViewById(R.id.password_box).setVisibility(View.GONE);
                    startMain();
                });
            }
        }).start();
    }
    private void display_invalid_password() {
        final Toast toast = Toast.makeText(getApplicationContext(), "Wrong Password", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * Click handler for a host button; the stored name and ip feed both the port 23 checks and
     * startMain's extras.
     */
    public void connect(View v) {
        ServiceButton sb = (ServiceButton)v;
        sb.setBackgroundResource(R.drawable.service_button_connected);
        sb.setTextColor(Color.BLACK);
        name = sb.getHostName();
        ip = sb.getHostAddress();
        check_secure_mode();
    }
    /**
     * LoginActivity is not finished here, so it stays on the back stack beneath MainActivity.
     */
    public void startMain(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("ip", ip);
        startActivity(intent);
    }
    /**
     * May be called off the UI thread, so work is posted; while the map is empty, the list's
     * placeholder views are cleared before the first button is added.
     */
    public void addButton(ServiceButton button){
        runOnUiThread(() -> {
            ServiceList list = findViewById(R.id.service_list);
            if(services.size()==0)
                list.removeAllViews();
            list.addView(button);
            services.put(button.hostName, button);
        });
    }
    /**
     * Posted to the UI thread like addButton; removes the view found under hostName and then its
     * map entry.
     */
    public void removeButton(String hostName){
        runOnUiThread(() -> {
            ServiceList list = findViewById(R.id.service_list);
            if(services.size()==0)
                list.removeAllViews();
            list.removeView(services.get(hostName));
            services.remove(hostName);
        });
    }
    public boolean hasService(String hostName){
        return services.containsKey(hostName);
    }

    /**
     * Showing the list adds a loading entry, then shows "No wifi" or starts discovery. Hiding it
     * stops discovery and clears both the views and the map, so buttons are rebuilt next time.
     */
    private void wifi_toggle(){
        ServiceList list = findViewById(R.id.service_list);
        ImageButton img = findViewById(R.id.btn_list);
        if(list.getVisibility() == View.GONE) {
            list.setVisibility(View.VISIBLE);
            img.setImageDrawable(getDrawable(R.drawable.icon_wifi_on));
            list.addLoad();
            if (!hasWifi()) {
                list.setEmpty("No wifi");
            } else{
                loginNsd.begin();
            }
        } else {
            list.setVisibility(View.GONE);
            img.setImageDrawable(getDrawable(R.drawable.icon_wifi_off));
            loginNsd.stop();
            list.removeAllViews();
            services.clear();
        }
    }
    /**
     * Click handler for the list button; it only flips the list through wifi_toggle.
     */
    public void listClick(View v){
        wifi_toggle();
    }
    /**
     * TreeMap, so entries are kept sorted by host name.
     */
    private class ServiceMap extends TreeMap<String, ServiceButton>{

    }
}
