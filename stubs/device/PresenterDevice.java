// Stand-in for the presenter device (a device, not rebuilt here), so that the app can run against
// this machine. Port 23 answers the secure-mode query (ESC ( S E C E C LF) with <SECEC>1 when a
// password is set and <SECEC>0 when none is, and the password query (ESC ( S E C C password LF)
// with <SECC>1 when it matches, else <SECC>0; every other byte it gets it prints, and each line
// given to send() (or on standard input) goes, with LF, to the command link: the connections that
// sent no query. Port 10001 is the drawing meeting: each data frame of one participant is relayed
// to all participants, tagged with the sender's id (its port and IPv4 address).
// Start: java stubs/device/PresenterDevice.java [address, default 127.0.0.1] [password]
package device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PresenterDevice implements Closeable {
    private static final byte[] SECURE_QUERY = {0x1B, 0x28, 'S', 'E', 'C', 'E', 'C', 0x0A};
    private static final byte[] PASSWORD_QUERY = {0x1B, 0x28, 'S', 'E', 'C', 'C'};

    private final String password;
    private final PrintStream log;
    private final ServerSocket control;
    private final ServerSocket meeting;
    private final List<Socket> commandLinks = new CopyOnWriteArrayList<>();
    private final List<Socket> participants = new CopyOnWriteArrayList<>();

    public PresenterDevice(String address, String password, PrintStream log) throws IOException {
        this.password = password;
        this.log = log;
        InetAddress host = InetAddress.getByName(address);
        control = listen(host, 23);
        meeting = listen(host, 10001);
        accept(control, true);
        accept(meeting, false);
    }

    private static ServerSocket listen(InetAddress host, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        return server;
    }

    private void accept(ServerSocket server, boolean isControl) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> {
                        try {
                            if (isControl) {
                                control(s);
                            } else {
                                participant(s);
                            }
                        } catch (IOException e) {
                            // the peer went away
                        } finally {
                            commandLinks.remove(s);
                            participants.remove(s);
                            closeQuietly(s);
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.start();
    }

    // Port 23: a query gets its answer; any other bytes make this connection a command link.
    private void control(Socket s) throws IOException {
        commandLinks.add(s);
        log.println("port 23: connection from " + s.getInetAddress().getHostAddress() + ":" + s.getPort());
        InputStream in = s.getInputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            byte[] got = Arrays.copyOf(buffer, n);
            if (startsWith(got, PASSWORD_QUERY) || startsWith(got, SECURE_QUERY)) {
                commandLinks.remove(s);
                while (indexOf(got, (byte) 0x0A) < 0 && (n = in.read(buffer)) > 0) {
                    got = concat(got, Arrays.copyOf(buffer, n));
                }
                String answer;
                if (startsWith(got, SECURE_QUERY)) {
                    answer = password != null ? "<SECEC>1" : "<SECEC>0";
                } else {
                    int end = indexOf(got, (byte) 0x0A);
                    String given = new String(got, PASSWORD_QUERY.length, Math.max(end, PASSWORD_QUERY.length) - PASSWORD_QUERY.length, StandardCharsets.US_ASCII);
                    answer = given.equals(password) ? "<SECC>1" : "<SECC>0";
                }
                log.println("port 23: query " + describe(got) + " answered " + answer);
                s.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
            } else {
                log.println("port 23: got " + describe(got));
            }
        }
    }

    // Port 10001: 55 AA 01 create, 55 AA 00 <length LE 2> <data>, 55 AA 04 disconnect.
    private void participant(Socket s) throws IOException {
        participants.add(s);
        String id = s.getInetAddress().getHostAddress() + ":" + s.getPort();
        log.println("meeting: " + id + " joined");
        DataInputStream in = new DataInputStream(s.getInputStream());
        int b;
        while ((b = in.read()) >= 0) {
            if (b != 0x55 || in.read() != 0xAA) {
                continue;
            }
            int type = in.read();
            if (type == 0x01) {
                in.read();
                String name = readToZero(in);
                String pass = readToZero(in);
                in.readFully(new byte[3]);
                log.println("meeting: " + id + " create meeting name=" + name + " password=" + pass);
            } else if (type == 0x00) {
                int length = in.read() | in.read() << 8;
                byte[] data = new byte[length];
                in.readFully(data);
                log.println("meeting: " + id + " data " + describe(data));
                relay(s, data);
            } else if (type == 0x04) {
                log.println("meeting: " + id + " disconnect");
                return;
            } else if (type < 0) {
                return;
            }
        }
    }

    // 55 AA 06 <sender port BE 2> <sender IPv4 4> 01 <length LE 4> <data>
    private void relay(Socket sender, byte[] data) {
        byte[] ip = sender.getInetAddress().getAddress();
        int port = sender.getPort();
        int n = data.length;
        byte[] head = {0x55, (byte) 0xAA, 0x06, (byte) (port >> 8), (byte) port, ip[0], ip[1], ip[2], ip[3],
                0x01, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
        byte[] frame = concat(head, data);
        for (Socket p : participants) {
            try {
                synchronized (p) {
                    p.getOutputStream().write(frame);
                    p.getOutputStream().flush();
                }
            } catch (IOException e) {
                participants.remove(p);
            }
        }
    }

    /** Sends one line, with LF, on each command link. */
    public void send(String line) {
        for (Socket s : commandLinks) {
            try {
                OutputStream out = s.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                log.println("port 23: sent " + line);
            } catch (IOException e) {
                commandLinks.remove(s);
            }
        }
    }

    @Override
    public void close() {
        closeQuietly(control);
        closeQuietly(meeting);
        for (Socket s : commandLinks) {
            closeQuietly(s);
        }
        for (Socket s : participants) {
            closeQuietly(s);
        }
    }

    private static String readToZero(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }

    private static String describe(byte[] data) {
        StringBuilder hex = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X ", b & 0xFF));
            text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return hex + "| " + text;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        return data.length >= prefix.length && Arrays.equals(Arrays.copyOf(data, prefix.length), prefix);
    }

    private static int indexOf(byte[] data, byte b) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws IOException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        String password = args.length > 1 ? args[1] : null;
        PresenterDevice device = new PresenterDevice(address, password, System.out);
        System.out.println("presenter device on " + address + ": port 23 (" + (password == null ? "no password" : "password " + password)
                + "), meeting on port 10001; lines typed here go to the command link");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            device.send(line);
        }
        // with no more input it serves on until it is stopped
    }
}
