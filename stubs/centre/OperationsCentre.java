/*
 * Stand-in for the operations centre that receives the devices' alarms and commands them. Written
 * for this project to try the app's link: it speaks the line protocol of the stand-in core
 * (documented at the top of stubs/core/navnetcore.c), prints each login, message and attachment,
 * acknowledges them, and sends the connected devices what is typed on standard input:
 *   doc <json>      a document, deflated, e.g. doc {"hbi":{"submit":"start"}}
 *   track on|off    the tracking command
 * Run: java stubs/centre/OperationsCentre.java <port>   (listens on the loopback address)
 */

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class OperationsCentre {
    // The app writes its documents and attachments in ISO-8859-1.
    static final Charset TEXT = StandardCharsets.ISO_8859_1;
    static final List<Device> devices = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java OperationsCentre.java <port>");
            System.exit(2);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        say("centre listening on " + server.getLocalSocketAddress());
        Thread console = new Thread(OperationsCentre::console, "console");
        console.setDaemon(true);
        console.start();
        for (;;) {
            Device device = new Device(server.accept());
            new Thread(device, "device").start();
        }
    }

    static synchronized void say(String text) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + text);
        System.out.flush();
    }

    static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String head;
                byte[] block = null;
                if (line.startsWith("doc ")) {
                    block = deflate(line.substring(4).trim().getBytes(TEXT));
                    head = "DOC " + block.length;
                } else if (line.equals("track on") || line.equals("track off")) {
                    head = "TRACK " + (line.endsWith("on") ? 1 : 0);
                } else {
                    say("commands: doc <json> | track on | track off");
                    continue;
                }
                if (devices.isEmpty()) say("no device connected");
                for (Device d : devices) d.send(head, block);
            }
        } catch (IOException e) {
            say("console: " + e);
        }
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    /** The attachment inflated, as the app deflates its texts; a photo comes as it is. */
    static String describe(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new DataFormatException("truncated");
                out.write(buf, 0, n);
            }
            return "inflated to " + out.size() + " bytes:\n" + out.toString(TEXT);
        } catch (DataFormatException e) {
            boolean jpeg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
            return jpeg ? "a JPEG image" : "not deflated";
        } finally {
            inflater.end();
        }
    }

    /** Fields from i on: latitude, longitude (millionths of a degree), speed, bearing, time. */
    static String position(String[] f, int i) {
        if (f.length < i + 5) return "no position";
        long time = Long.parseLong(f[i + 4]);
        return String.format("%.6f,%.6f speed %s km/h bearing %s, fix %s",
                Integer.parseInt(f[i]) / 1e6, Integer.parseInt(f[i + 1]) / 1e6, f[i + 2], f[i + 3],
                time == 0 ? "none" : Instant.ofEpochSecond(time).atZone(ZoneId.systemDefault()).toLocalDateTime());
    }

    static class Device implements Runnable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        String id = "?";

        Device(Socket socket) throws IOException {
            this.socket = socket;
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        synchronized void send(String line, byte[] block) {
            try {
                out.write((line + "\n").getBytes(TEXT));
                if (block != null) out.write(block);
                out.flush();
                if (!line.startsWith("ACK") && !line.startsWith("LOGIN")) say("sent to " + id + ": " + line);
            } catch (IOException e) {
                say("cannot send to " + id + ": " + e);
            }
        }

        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) {
                    if (line.size() == 0) return null;
                    throw new EOFException();
                }
                line.write(c);
            }
            return line.toString(TEXT);
        }

        public void run() {
            say("connection from " + socket.getRemoteSocketAddress());
            devices.add(this);
            try {
                for (String line; (line = readLine()) != null; ) handle(line.split(" "));
            } catch (IOException | RuntimeException e) {
                say("device " + id + ": " + e);
            }
            devices.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            say("device " + id + " disconnected");
        }

        void handle(String[] f) throws IOException {
            switch (f[0]) {
                case "LOGIN":
                    id = f[1];
                    say("login: device " + id + ("1".equals(f[2]) ? " (can be queried)" : ""));
                    send("LOGIN 0", null);
                    break;
                case "MSG":
                    say("message from " + id + ": event " + f[3] + " type " + f[2] + " attribute " + f[1]
                            + " attachment " + f[4] + " at " + position(f, 5));
                    send("ACK", null);
                    break;
                case "FILE":
                    int n = Integer.parseInt(f[3]);
                    byte[] data = in.readNBytes(n);
                    if (data.length < n) throw new EOFException();
                    say("attachment " + f[1] + " from " + id + " (event " + f[2] + "), " + n + " bytes, "
                            + describe(data));
                    send("ACKFILE " + f[1], null);
                    break;
                case "PING":
                    say("ping from " + id + " at " + position(f, 1));
                    break;
                case "TRACKED":
                    say("device " + id + " answered the tracking command: " + f[1]);
                    break;
                default:
                    say("unknown line from " + id + ": " + String.join(" ", f));
            }
        }
    }
}
