// Stand-in for the BLE lock/relay device the app opens, not the real firmware.
// Plain Java: a GATT host (the tests' Robolectric glue) hands it reads and writes by characteristic
// UUID and passes its notifications on. It holds PIN (level 1), PUK (2) and master PUK (3), answers
// the random exchange with its own 8 bytes, checks the key written or decodes a raw code,
// decrypts the session writes and switches its two relays. A master session may send it
// to its bootloader, which advertises at MAC+1, takes an IV (0x12 + 16 bytes) and one application
// image through the legacy Nordic DFU protocol, then starts the application again. It reports the
// version of the application it runs: the text its image starts with, up to a 0 byte.
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class BleDevice {

    public static final String GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String OPEN_SERVICE = "4e6f0000-6c64-4f70-656e-446576696365";
    public static final String AUTH_SERVICE = "4e6f0000-6c64-5365-634c-617965722020";

    static final String NAME = "00002a00-0000-1000-8000-00805f9b34fb";
    static final String MODEL = "00002a24-0000-1000-8000-00805f9b34fb";
    static final String FIRMWARE = "00002a26-0000-1000-8000-00805f9b34fb";
    static final String HARDWARE = "00002a27-0000-1000-8000-00805f9b34fb";
    static final String CH_SELECT = "4e6f0100-6c64-4f70-656e-446576696365";
    static final String OPEN = "4e6f0110-6c64-4f70-656e-446576696365";
    static final String KEY = "4e6f0100-6c64-5365-634c-617965722020";
    static final String RESULT = "4e6f0101-6c64-5365-634c-617965722020";
    static final String LEVEL = "4e6f0102-6c64-5365-634c-617965722020";
    static final String RANDOM = "4e6f0103-6c64-5365-634c-617965722020";
    static final String DFU_SERVICE = "00001530-1212-efde-1523-785feabcd123";
    static final String DFU_CONTROL = "00001531-1212-efde-1523-785feabcd123";
    static final String DFU_PACKET = "00001532-1212-efde-1523-785feabcd123";

    /** Service UUID, then its characteristics, while the device runs its application. */
    public static final String[][] SERVICES = {
            {GENERIC_ACCESS, NAME},
            {DEVICE_INFO, MODEL, FIRMWARE, HARDWARE},
            {OPEN_SERVICE, CH_SELECT, state(1), state(2), closed(1), closed(2), OPEN, setting(1), setting(2),
                    setting(3), setting(4), setting(5)},
            {AUTH_SERVICE, KEY, RESULT, LEVEL, RANDOM},
            {DFU_SERVICE, DFU_CONTROL},
    };

    /** The bootloader's services: no DFU version characteristic, as in bootloaders before SDK 7. */
    public static final String[][] BOOTLOADER_SERVICES = {
            {GENERIC_ACCESS, NAME},
            {DFU_SERVICE, DFU_CONTROL, DFU_PACKET},
    };

    /** What the device's radio does for it: send a notification, run a task later, reset. */
    public interface Radio {
        void notify(String uuid, byte[] value);

        void schedule(long millis, Runnable task);

        /** The device restarts: the link drops and it advertises again, at advertised(). */
        void reset();
    }

    private final String address;
    private final byte[][] secrets = new byte[4][]; // [1] PIN, [2] PUK, [3] master PUK
    // per relay [1], [2]; out of the box both are bistable, with a 1 s pulse if set to pulse
    private final int[] state = new int[3], closed = new int[3], mode = {0, 2, 2}, delay = {0, 100, 100},
            autoClose = new int[3], detection = new int[3], function = new int[3];
    private int selected = 1, pulses;
    private Radio radio;
    private byte[] randomNew, randomOld, encryptor, subkey;
    private int level, counter;
    private boolean bootloader;
    private byte[] iv, firmware = "1.2.3\0".getBytes(); // the application: its version, 0, its code
    private ByteArrayOutputStream image;
    private int dfuStep, imageSize, prn, packets;

    public BleDevice(String address, String masterHex, String pukHex, String pinHex) {
        this.address = address.toUpperCase();
        secrets[3] = Crypto.unhex(masterHex);
        secrets[2] = Crypto.unhex(pukHex);
        secrets[1] = Crypto.unhex(pinHex);
    }

    public String address() {
        return address;
    }

    /** Where it advertises: its address, or MAC+1 while its bootloader runs. */
    public String advertised() {
        if (!bootloader) return address;
        String next = String.format("%012X", Long.parseLong(address.replace(":", ""), 16) + 1);
        return next.replaceAll("(..)(?!$)", "$1:");
    }

    public String[][] services() {
        return bootloader ? BOOTLOADER_SERVICES : SERVICES;
    }

    /** The IV its bootloader was given, or null. */
    public byte[] iv() {
        return iv;
    }

    /** The application image it runs: the factory one (version 1.2.3) or the one its bootloader took last. */
    public byte[] firmware() {
        return firmware;
    }

    /** Relay settings: mode 0/1 pulse (normal/inverted), 2/3 bistable; delay in 10 ms; function 1 = pool mode. */
    public BleDevice relay(int relay, int mode, int delay, int function) {
        this.mode[relay] = mode;
        this.delay[relay] = delay;
        this.function[relay] = function;
        return this;
    }

    /** The relay's settings: mode, delay (10 ms), auto-close, open detection, function. */
    public int[] settings(int relay) {
        return new int[]{mode[relay], delay[relay], autoClose[relay], detection[relay], function[relay]};
    }

    /** The door sensor on a relay's input: 1 = door closed, 0 = open. */
    public BleDevice sensor(int relay, int closed) {
        this.closed[relay] = closed;
        return this;
    }

    /** 1 = open (relay on), 0 = closed. */
    public int relayState(int relay) {
        return state[relay];
    }

    /** The code it holds for a level (1 PIN, 2 PUK, 3 master PUK), 32 hex. */
    public String code(int level) {
        return Crypto.hex(secrets[level]);
    }

    public void connect(Radio radio) {
        this.radio = radio;
        level = 0;
        randomNew = randomOld = encryptor = subkey = null;
    }

    public void disconnect() {
        connect(null);
    }

    public byte[] read(String uuid) {
        if (bootloader) return uuid.equals(NAME) ? "DfuTarg".getBytes() : new byte[0];
        switch (uuid) {
            case NAME: return "Nold Open".getBytes();
            case MODEL: return "1".getBytes();
            case FIRMWARE: return version();
            case HARDWARE: return "1.0".getBytes();
            case LEVEL: return new byte[]{(byte) level};
        }
        for (int r = 1; r <= 2; r++) {
            if (uuid.equals(state(r))) return new byte[]{(byte) state[r]};
            if (uuid.equals(closed(r))) return new byte[]{(byte) closed[r]};
        }
        int value = uuid.equals(CH_SELECT) ? selected : settingOf(uuid);
        if (value < 0 || level < 1 || subkey == null) return new byte[16];
        return Crypto.xor(block(value, 0), subkey); // [value LE, 0...] XOR the last subkey
    }

    /** A characteristic write; false when the device refuses it (GATT error). */
    public boolean write(String uuid, byte[] value) {
        if (bootloader) return dfu(uuid, value);
        if (uuid.equals(DFU_CONTROL)) {
            // start DFU, application: the device leaves for its bootloader after the reply
            if (level < 3 || !Arrays.equals(value, new byte[]{1, 4})) return false;
            bootloader = true;
            radio.reset();
            return true;
        }
        if (uuid.equals(RANDOM) && value.length == 8) {
            connect(radio);
            randomNew = value;
            randomOld = Crypto.random(8);
            notify(RANDOM, randomOld);
            return true;
        }
        if (uuid.equals(KEY) && value.length == 17 && randomOld != null && value[0] >= 1 && value[0] <= 3) {
            key(value[0], Arrays.copyOfRange(value, 1, 17));
            return true;
        }
        if (level < 1 || value.length != 16 || encryptor == null) return false;
        byte[] key = Crypto.aes(encryptor, block(++counter, 0)); // ctrBlk = [counter LE, 0...]
        byte[] plain = Crypto.xor(value, key);
        if (le(plain, 8) != counter) return false;
        subkey = key;
        int v = le(plain, 0);
        if (uuid.equals(CH_SELECT)) {
            if (v != 1 && v != 2) return false;
            selected = v;
        } else if (uuid.equals(OPEN)) {
            switchRelay(selected, v == 1 ? 1 : 0);
        } else {
            if (level < 2 || settingOf(uuid) < 0) return false;
            int[] target = uuid.equals(setting(1)) ? mode : uuid.equals(setting(2)) ? delay
                    : uuid.equals(setting(3)) ? autoClose : uuid.equals(setting(4)) ? detection : function;
            target[selected] = v;
        }
        return true;
    }

    /** NoldKey: a key for a level, "set PIN with PUK", or a raw encoded code. */
    private void key(int tag, byte[] data) {
        byte[] mixed = new byte[16];
        for (int i = 0; i < 8; i++) {
            mixed[2 * i] = randomNew[i];
            mixed[2 * i + 1] = randomOld[i];
        }
        counter = 0;
        byte[] session = Crypto.doubleEncrypt(mixed, secrets[tag]);
        if (Arrays.equals(Crypto.doubleEncrypt(session, secrets[tag]), data)) {
            grant(tag, session);
        } else if (level == 2 && tag == 1 && Arrays.equals(Crypto.doubleEncrypt(encryptor, secrets[1]), data)) {
            notify(RESULT, new byte[]{1}); // "set PIN with PUK" naming the PIN it holds
        } else if (level >= 2) {
            // an admin session stores the code, decoded with its own level's secret
            secrets[tag] = Crypto.xor(data, Crypto.doubleEncrypt(mixed, secrets[level]));
            notify(RESULT, new byte[]{1});
        } else if (Arrays.equals(Crypto.xor(data, Crypto.doubleEncrypt(mixed, secrets[tag])), secrets[tag])) {
            grant(tag, session);
        } else {
            notify(RESULT, new byte[]{(byte) 128});
        }
    }

    /** The bootloader: "set IV", then legacy DFU for one application image (no init packet). */
    private boolean dfu(String uuid, byte[] v) {
        if (uuid.equals(DFU_PACKET)) {
            if (dfuStep == 1) { // image sizes: soft device, bootloader, application (DFU v1: application only)
                imageSize = le(v, v.length - 4);
                dfuStep = 0;
                respond(1, v.length == 4 || le(v, 0) == 0 && le(v, 4) == 0 ? 1 : 3);
            } else if (dfuStep == 3) {
                image.write(v, 0, v.length);
                if (prn > 0 && ++packets % prn == 0) {
                    notify(DFU_CONTROL, new byte[]{0x11, (byte) image.size(), (byte) (image.size() >> 8),
                            (byte) (image.size() >> 16), (byte) (image.size() >> 24)});
                }
                if (image.size() >= imageSize) respond(3, image.size() == imageSize ? 1 : 4);
            } else {
                return false;
            }
            return true;
        }
        if (!uuid.equals(DFU_CONTROL) || v.length == 0) return false;
        switch (v[0]) {
            case 0x12: // set IV
                if (v.length != 17) return false;
                iv = Arrays.copyOfRange(v, 1, 17);
                return true;
            case 1: // start DFU
                image = new ByteArrayOutputStream();
                packets = 0;
                dfuStep = 1;
                return true;
            case 3: // receive the image
                dfuStep = 3;
                return true;
            case 4: // validate
                respond(4, image != null && image.size() == imageSize ? 1 : 6);
                return true;
            case 5: // activate and reset
                firmware = image.toByteArray();
                // fall through
            case 6: // reset
                bootloader = false;
                radio.reset();
                return true;
            case 8: // packet receipt notifications every n packets
                prn = v.length < 3 ? 0 : (v[1] & 0xff) | (v[2] & 0xff) << 8;
                return true;
            default:
                return false;
        }
    }

    /** A legacy DFU response: 0x10, the request's op code, status (1 = success). */
    private void respond(int op, int status) {
        notify(DFU_CONTROL, new byte[]{0x10, (byte) op, (byte) status});
    }

    private void grant(int tag, byte[] session) {
        level = tag;
        encryptor = session;
        notify(LEVEL, new byte[]{(byte) level});
    }

    private void switchRelay(int relay, int on) {
        state[relay] = on;
        notify(state(relay), new byte[]{(byte) on});
        int pulse = ++pulses;
        Radio r = radio;
        if (on == 1 && mode[relay] < 2 && r != null) {
            r.schedule(delay[relay] * 10L, () -> {
                if (pulse == pulses) {
                    state[relay] = 0;
                    notify(state(relay), new byte[]{0});
                }
            });
        }
    }

    private void notify(String uuid, byte[] value) {
        if (radio != null) radio.notify(uuid, value);
    }

    /** The selected relay's setting behind a characteristic, -1 if it is none. */
    private int settingOf(String uuid) {
        int[][] all = {mode, delay, autoClose, detection, function};
        for (int i = 1; i <= 5; i++) {
            if (uuid.equals(setting(i))) return all[i - 1][selected];
        }
        return -1;
    }

    private static String state(int relay) {
        return "4e6f010" + relay + "-6c64-4f70-656e-446576696365";
    }

    private static String closed(int relay) {
        return "4e6f010" + (relay + 2) + "-6c64-4f70-656e-446576696365";
    }

    /** Mode, Delay, AutoClose, EnableClosedDet, SpecialFunction: 4e6f0111..0115. */
    private static String setting(int i) {
        return "4e6f011" + i + "-6c64-4f70-656e-446576696365";
    }

    /** [value LE (4), 0 x4, counter LE (4), 0 x4] */
    private static byte[] block(int value, int count) {
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (value >> (8 * i));
            b[8 + i] = (byte) (count >> (8 * i));
        }
        return b;
    }

    /** The version of the application it runs: the text its image starts with, up to a 0 byte. */
    private byte[] version() {
        int end = 0;
        while (end < firmware.length && firmware[end] != 0) end++;
        return Arrays.copyOf(firmware, end);
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
