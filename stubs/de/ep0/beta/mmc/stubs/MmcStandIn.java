/*
 * Stand-in for the MMC e-bike motor controller, a device that this project cannot have. It plays
 * the device's side of the serial protocol that TestActivity speaks over Bluetooth: lines ended by
 * "\r", the password answered by "ok", at-commands, and one data line a second while pushing.
 * Its readings come from a small model of a ride; ShadowMmcBluetoothSocket joins it to the app.
 */
package de.ep0.beta.mmc.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MmcStandIn {

    private static final Map<String, MmcStandIn> DEVICES = new ConcurrentHashMap<String, MmcStandIn>();

    /** Makes the stand-in reachable at a Bluetooth address; null removes whatever is there. */
    public static void register(String address, MmcStandIn mmc) {
        if (mmc == null) {
            DEVICES.remove(address);
        } else {
            DEVICES.put(address, mmc);
        }
    }

    static MmcStandIn at(String address) {
        return DEVICES.get(address);
    }

    public final String password;
    /** 13 sends seven fields per data line, 12 the first five. */
    public final int firmware;
    /** Every line received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** The MMC's settings by name; it starts with its wheel calibration, mm. */
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private Link link;
    private boolean loggedIn, push, light;
    private int profile;
    private double speed, usedMas, distanceCount;

    public MmcStandIn(String password, int firmware) {
        this.password = password;
        this.firmware = firmware;
        settings.put("mm", "2000");
    }

    /** A new connection: the previous one ends, and the new one starts logged out. */
    synchronized Link connect() {
        if (link != null) {
            link.close();
        }
        final Link l = new Link();
        link = l;
        loggedIn = false;
        push = false;
        new Thread(new Runnable() {
            public void run() {
                read(l);
            }
        }, "mmc-reader").start();
        new Thread(new Runnable() {
            public void run() {
                pushData(l);
            }
        }, "mmc-push").start();
        return l;
    }

    /** Ends the connection from the device's side, as when the bike moves out of range. */
    public synchronized void drop() {
        if (link != null) {
            link.close();
        }
    }

    private void read(Link l) {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = l.toMmc.take()) >= 0) {
            if (b == '\r') {
                received.add(line.toString());
                answer(l, line.toString());
                line.setLength(0);
            } else {
                line.append((char) b);
            }
        }
    }

    private synchronized void answer(Link l, String line) {
        if (!loggedIn) {
            if (line.equals(password)) {
                loggedIn = true;
                l.send("ok");
            }
            return;
        }
        if (line.equals("at-logout")) {
            l.close();
        } else if (line.equals("at-ccap")) {
            usedMas = 0;
        } else if (line.equals("at-cdist")) {
            distanceCount = 0;
        } else if (line.equals("at-?")) {
            for (Map.Entry<String, String> setting : settings.entrySet()) {
                l.send(setting.getKey() + "=" + setting.getValue());
            }
        } else if (line.startsWith("at-") && line.indexOf('=') > 3) {
            String name = line.substring(3, line.indexOf('='));
            String value = line.substring(line.indexOf('=') + 1);
            if (name.equals("push")) {
                push = value.equals("1");
            } else if (name.equals("pr")) {
                profile = Integer.parseInt(value);
            } else if (name.equals("light")) {
                light = value.equals("1");
            } else {
                settings.put(name, value);
            }
        }
    }

    private void pushData(Link l) {
        while (!l.closed) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (push && link == l) {
                    l.send(ride(1.0));
                }
            }
        }
    }

    /**
     * Advances the ride by the given seconds and returns the data line: the bike speeds up towards
     * 20 km/h (25 in profile 1), the current follows the speed and the light, the voltage sags
     * under the current, and used charge (in mAs, which the app turns into mAh) and distance grow
     * from current and speed.
     */
    private String ride(double seconds) {
        double target = profile == 1 ? 25 : 20;
        speed = Math.min(target, speed + 2 * seconds);
        int currentMa = (int) (speed * 400) + (light ? 300 : 0);
        int millivolts = 37000 - currentMa / 5;
        usedMas += currentMa * seconds;
        String mm = settings.get("mm");
        double wheelMm = mm.matches("[1-9][0-9]*") ? Double.parseDouble(mm) : 2000;
        distanceCount += speed / 3.6 * 1000 * seconds / 50 / wheelMm * 1000;
        String line = millivolts / 100 + "\t" + currentMa + "\t" + (int) (speed * 10) + "\t"
                + (int) usedMas + "\t" + millivolts;
        if (firmware == 13) {
            line += "\t" + (int) distanceCount + "\t" + profile;
        }
        return line;
    }

    /** Both directions of one connection; closing it ends both. */
    static class Link {
        final Pipe toApp = new Pipe(), toMmc = new Pipe();
        volatile boolean closed;

        void send(String line) {
            for (byte b : (line + "\r\n").getBytes()) {
                toApp.put(b & 0xff);
            }
        }

        void close() {
            closed = true;
            toApp.put(-1);
            toMmc.put(-1);
        }

        InputStream appInput() {
            return toApp.input();
        }

        OutputStream appOutput() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    if (closed) {
                        throw new IOException("connection closed");
                    }
                    toMmc.put(b & 0xff);
                }
            };
        }
    }

    /** Bytes in order; -1 marks the end and stays for every later read. */
    static class Pipe {
        private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();

        void put(int b) {
            bytes.add(b);
        }

        int take() {
            try {
                int b = bytes.take();
                if (b < 0) {
                    bytes.add(b);
                }
                return b;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        InputStream input() {
            return new InputStream() {
                @Override
                public int read() {
                    return take();
                }

                @Override
                public int read(byte[] buffer, int offset, int length) {
                    if (length == 0) {
                        return 0;
                    }
                    int n = 0;
                    int b = take();
                    while (b >= 0) {
                        buffer[offset + n++] = (byte) b;
                        Integer next = n < length ? bytes.peek() : null;
                        if (next == null || next < 0) {
                            break;
                        }
                        b = take();
                    }
                    return n == 0 ? -1 : n;
                }
            };
        }
    }
}
