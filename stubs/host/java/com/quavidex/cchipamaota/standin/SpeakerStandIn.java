/*
 * Stand-in for the Bluetooth speaker, a device that is not rebuilt here. Paired under Robolectric,
 * it answers the RFCOMM socket that the app opens to it (through the DeviceRadio shadow, which
 * robolectric.properties registers) over a byte link of its own, and plays a 3266 or a 3268
 * speaker:
 * - handshake: 22 11 01 -> 22 11 02 a b; 22 12 01 k1 k2 -> 22 12 02 55 when k1, k2 are the keys
 *   for a, b, else 22 12 02 00;
 * - versions: 22 13 01 -> 22 13 02 mcu, then 22 13 03 dsp in a write of its own;
 * - 3266: "APP_GET_VER" -> 8d 85 01 10 02 00 lo hi (the version bytes); the image: identify
 *   8d 85 01 10 10 00 header -> block request 8d 85 05 10 02 00 0 0; blocks 8d 85 05 10 12 00 lo hi
 *   data; after the last it checks the CRC and answers 8d 85 06 10 01 00 result (1 = good);
 * - 3268: 22 15 5a starts an update; 22 15 01 length -> 22 15 02 01 (or 00), 22 16 02 block length,
 *   then 22 17 02 index for each block (22 17 01 index data); the image names its model and
 *   version in its first bytes, up to a 0, and once it checks out the speaker answers 22 13 02 and
 *   that version.
 */
package com.quavidex.cchipamaota.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.quavidex.cchipamaota.utils.OTAcrcCalcul;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public class SpeakerStandIn {
    private static final Map<String, SpeakerStandIn> SPEAKERS = new ConcurrentHashMap<>();
    private static final int BLOCK_3268 = 128;

    public final BluetoothDevice device;
    private String mcuVersion;
    private final String dspVersion;
    /** The 3266 version as its two bytes, low first: 30 66 reads "6630". */
    private final byte[] version3266 = {0x30, 0x66};

    /** false: a speaker of another kind, whose keys differ, so it rejects the app's answer. */
    public volatile boolean genuine = true;
    /** true once it has answered the app's key answer. */
    public volatile boolean keyChecked;
    /** false: the radio refuses the connection. */
    public volatile boolean reachable = true;
    /** false: it keeps quiet when asked for its 3266 version. */
    public volatile boolean answers3266Version = true;
    /** The 3266 result byte once the image is in; null: no result at all. */
    public volatile Integer imageResult = 1;
    /** false: it answers 22 15 02 00 to an update request. */
    public volatile boolean takesUpdate = true;

    private final Random random = new Random();
    private byte keyA, keyB;
    private byte[] image;
    private int imageLength;
    private boolean updateStarted;
    private volatile Thread thread;

    private SpeakerStandIn(BluetoothDevice device, String mcuVersion, String dspVersion) {
        this.device = device;
        this.mcuVersion = mcuVersion;
        this.dspVersion = dspVersion;
    }

    /**
     * A loudspeaker with this name and address, bonded to the phone's adapter.
     */
    public static SpeakerStandIn pair(String name, String address, String mcuVersion, String dspVersion) {
        SpeakerStandIn speaker = new SpeakerStandIn(discoverable(name, address), mcuVersion, dspVersion);
        SPEAKERS.put(address, speaker);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(speaker.device);
        shadowOf(adapter).setBondedDevices(bonded);
        return speaker;
    }

    /**
     * A classic-Bluetooth loudspeaker as a scan finds it, not paired.
     */
    public static BluetoothDevice discoverable(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)));
        return device;
    }

    public static void unpairAll() {
        for (SpeakerStandIn speaker : SPEAKERS.values()) {
            speaker.thread = null;
        }
        SPEAKERS.clear();
    }

    public synchronized String getMcuVersion() {
        return mcuVersion;
    }

    private void attach(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (!reachable) {
            refuse(socket);
            return;
        }
        final Link toApp = new Link();
        final Link toSpeaker = new Link();
        ReflectionHelpers.setField(shadow, "inputStream", toApp.input);
        ReflectionHelpers.setField(shadow, "outputStream", toSpeaker.output);
        Thread serving = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(toSpeaker.input, toApp.output);
            }
        }, "speaker " + device.getAddress());
        serving.setDaemon(true);
        thread = serving;
        serving.start();
    }

    private void serve(InputStream fromApp, OutputStream toApp) {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            while (thread == Thread.currentThread() && (count = fromApp.read(buffer)) != -1) {
                pending.write(buffer, 0, count);
                byte[] bytes = pending.toByteArray();
                int used = 0;
                int length;
                while ((length = frameLength(bytes, used)) > 0 && used + length <= bytes.length) {
                    answer(Arrays.copyOfRange(bytes, used, used + length), toApp);
                    used += length;
                }
                pending.reset();
                pending.write(bytes, used, bytes.length - used);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the link
        }
    }

    /** The length of the frame at start, 0 while too few bytes are in to tell. */
    private int frameLength(byte[] b, int start) {
        int left = b.length - start;
        if (left >= 3 && b[start] == 0x22) {
            switch (b[start + 1]) {
                case 0x12:
                    return 5;
                case 0x15:
                    return b[start + 2] == 0x01 ? 7 : 3;
                case 0x17:
                    return 5 + Math.min(BLOCK_3268, imageLength - BLOCK_3268 * (((b[start + 3] & 0xFF) << 8) | (b[start + 4] & 0xFF)));
                default:
                    return 3;
            }
        }
        if (left >= 6 && (b[start] & 0xFF) == 0x8d) {
            return 6 + ((b[start + 4] & 0xFF) | (b[start + 5] & 0xFF) << 8);
        }
        if (left >= 1 && b[start] == 'A') {
            return "APP_GET_VER".length();
        }
        return left > 0 && left < 6 ? 0 : left;
    }

    private void answer(byte[] f, OutputStream toApp) throws IOException, InterruptedException {
        if (f[0] == 0x22 && f[1] == 0x11) {
            keyA = (byte) random.nextInt();
            keyB = (byte) random.nextInt();
            toApp.write(new byte[]{0x22, 0x11, 0x02, keyA, keyB});
        } else if (f[0] == 0x22 && f[1] == 0x12) {
            int salt = genuine ? 0 : 1;
            boolean right = f[3] == (byte) ((keyA ^ 0x24) + 15 + salt) && f[4] == (byte) ((keyB ^ 0x3f) + 12);
            toApp.write(new byte[]{0x22, 0x12, 0x02, (byte) (right ? 0x55 : 0x00)});
            keyChecked = true;
        } else if (f[0] == 0x22 && f[1] == 0x13) {
            toApp.write(concat(new byte[]{0x22, 0x13, 0x02}, getMcuVersion().getBytes()));
            Thread.sleep(50);
            toApp.write(concat(new byte[]{0x22, 0x13, 0x03}, dspVersion.getBytes()));
        } else if (f[0] == 0x22 && f[1] == 0x15 && f[2] == 0x5a) {
            updateStarted = true;
        } else if (f[0] == 0x22 && f[1] == 0x15) {
            imageLength = ((f[3] & 0xFF) << 24) | ((f[4] & 0xFF) << 16) | ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
            boolean takes = updateStarted && takesUpdate && imageLength > 0;
            toApp.write(new byte[]{0x22, 0x15, 0x02, (byte) (takes ? 1 : 0)});
            if (takes) {
                image = new byte[imageLength];
                toApp.write(new byte[]{0x22, 0x16, 0x02, 0, (byte) BLOCK_3268});
                toApp.write(new byte[]{0x22, 0x17, 0x02, 0, 0});
            }
        } else if (f[0] == 0x22 && f[1] == 0x17) {
            int index = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
            System.arraycopy(f, 5, image, index * BLOCK_3268, f.length - 5);
            if ((index + 1) * BLOCK_3268 < imageLength) {
                toApp.write(new byte[]{0x22, 0x17, 0x02, (byte) ((index + 1) >> 8), (byte) (index + 1)});
            } else {
                String named = new String(image, 0, indexOf0(image));
                boolean fits = named.startsWith(mcuVersion.substring(0, mcuVersion.indexOf('-') + 1));
                if (fits && named.contains("MCU")) {
                    synchronized (this) {
                        mcuVersion = named;
                    }
                }
                toApp.write(fits ? concat(new byte[]{0x22, 0x13, 0x02}, named.getBytes()) : new byte[]{0x22, 0x15, 0x02, 0});
                updateStarted = false;
            }
        } else if (f[0] == 'A' && answers3266Version) {
            toApp.write(new byte[]{(byte) 0x8d, (byte) 0x85, 0x01, 0x10, 0x02, 0x00, version3266[0], version3266[1]});
        } else if ((f[0] & 0xFF) == 0x8d && f[2] == 0x01) {
            int blocks = (f[6 + 6] & 0xFF) | (f[6 + 7] & 0xFF) << 8;
            image = new byte[blocks * 16];
            toApp.write(new byte[]{(byte) 0x8d, (byte) 0x85, 0x05, 0x10, 0x02, 0x00, 0x00, 0x00});
        } else if ((f[0] & 0xFF) == 0x8d && f[2] == 0x05) {
            int index = (f[6] & 0xFF) | (f[7] & 0xFF) << 8;
            System.arraycopy(f, 8, image, index * 16, 16);
            if ((index + 1) * 16 == image.length && imageResult != null) {
                byte[] check = image.clone();
                new OTAcrcCalcul(check, true, check.length);
                boolean good = check[0] == image[0] && check[1] == image[1] && imageResult == 1;
                // the speaker takes a moment to check the flash before it answers
                Thread.sleep(200);
                toApp.write(new byte[]{(byte) 0x8d, (byte) 0x85, 0x06, 0x10, 0x01, 0x00, (byte) (good ? 1 : 0)});
            }
        }
    }

    /** A shadow socket throws its connect exception once it is closed. */
    private static void refuse(BluetoothSocket socket) {
        ((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("connection refused"));
        try {
            socket.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int indexOf0(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                return i;
            }
        }
        return bytes.length;
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /**
     * The radio side of a device: an RFCOMM socket to a paired stand-in speaker reaches it; to any
     * other address the connection fails.
     */
    @Implements(BluetoothDevice.class)
    public static class DeviceRadio extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            SpeakerStandIn speaker = SPEAKERS.get(realDevice.getAddress());
            if (speaker == null) {
                refuse(socket);
            } else {
                speaker.attach(socket);
            }
            return socket;
        }
    }

    /**
     * A byte link that, unlike a pipe, minds no threads: what one end writes, the other reads,
     * until either end closes it; then, as on a closed socket, available() throws.
     */
    private static final class Link {
        private final ByteArrayOutputStream queued = new ByteArrayOutputStream();
        private byte[] unread = new byte[0];
        private int position;
        private boolean closed;

        final InputStream input = new InputStream() {
            @Override
            public int available() throws IOException {
                synchronized (Link.this) {
                    if (closed) {
                        throw new IOException("link closed");
                    }
                    return unread.length - position + queued.size();
                }
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Link.this) {
                    while (available() == 0 && !closed) {
                        try {
                            Link.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    if (position == unread.length) {
                        unread = queued.toByteArray();
                        queued.reset();
                        position = 0;
                    }
                    int count = Math.min(len, unread.length - position);
                    if (count == 0) {
                        return -1;
                    }
                    System.arraycopy(unread, position, b, off, count);
                    position += count;
                    return count;
                }
            }

            @Override
            public void close() {
                shut();
            }
        };

        final OutputStream output = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Link.this) {
                    if (closed) {
                        throw new IOException("link closed");
                    }
                    queued.write(b, off, len);
                    Link.this.notifyAll();
                }
            }

            @Override
            public void close() {
                shut();
            }
        };

        private synchronized void shut() {
            closed = true;
            notifyAll();
        }
    }
}
