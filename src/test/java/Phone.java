import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The phone in the tests: MicroEmulator, headless, running the real MainMidlet. Each start loads
 * the game's classes anew, as a phone starts a fresh VM; the record stores stay until wipe().
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // The 128x128 playfield is centred on the 176x220 screen.
    public static final int X0 = 24, Y0 = 46;

    static Common common;
    static NoUiDisplayComponent screen = new NoUiDisplayComponent();
    static int buzzes;

    /** The emulator's device, with a vibrator that counts its buzzes. */
    public static class Device extends J2SEDevice {
        public boolean vibrate(int duration) {
            buzzes++;
            return true;
        }
    }

    /** A new phone with empty record stores. */
    static void wipe() {
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                InputMethod inputMethod = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fontManager = new J2SEFontManager();

                public org.microemu.DisplayComponent getDisplayComponent() { return screen; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            common.initParams(new ArrayList<String>(Arrays.asList("--logCallLocation", "false")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Device.class);
        }
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        buzzes = 0;
    }

    /**
     * Starts the MIDlet as the emulator does; startApp goes through the ad SDK's start. The game's
     * classes come from a class loader of their own, as in a fresh VM; the emulator's are shared.
     */
    static void start() throws Exception {
        URL classes = Phone.class.getResource("/MainMidlet.class");
        URL[] path = {new URL(classes.toString().replace("MainMidlet.class", ""))};
        ClassLoader loader = new URLClassLoader(path, Phone.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    try {
                        return c != null ? c : findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        startMidlet.setAccessible(true);
        startMidlet.invoke(common, loader.loadClass("MainMidlet"), MIDletBridge.getMIDletAccess());
        waitFor("the game started", () -> game() != null);
    }

    static Class<?> gameClass(String name) throws ClassNotFoundException {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    /** A static field of the running game, read as the screens' state. */
    static Object get(String className, String field) {
        try {
            return gameClass(className).getField(field).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    static int getInt(String className, String field) {
        return (Integer) get(className, field);
    }

    /** A field of one of the game's objects. */
    static int field(Object object, String field) throws Exception {
        return (Integer) object.getClass().getField(field).get(object);
    }

    static Object game() {
        return MIDletBridge.getCurrentMIDlet() == null ? null : get("MainMidlet", "game");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int keyCode) {
        display().keyPressed(keyCode);
        pause(60);
        display().keyReleased(keyCode);
        pause(60);
    }

    static void hold(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static int[] shot = new int[0];
    static long shotTime;

    /** The screen as last painted in full: two copies in a row agree, or the frame moves on. */
    static int[] look() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        int[] last = image.getRGB(0, 0, 176, 220, null, 0, 176);
        for (int i = 0; i < 5; i++) {
            pause(3);
            int[] now = image.getRGB(0, 0, 176, 220, null, 0, 176);
            if (Arrays.equals(now, last))
                break;
            last = now;
        }
        shotTime = System.currentTimeMillis();
        return shot = last;
    }

    /** The colour of a playfield pixel on the phone's screen. */
    static int pixel(int x, int y) {
        if (System.currentTimeMillis() - shotTime > 20)
            look();
        return shot[(Y0 + y) * 176 + X0 + x] & 0xFFFFFF;
    }

    /** How many columns of the playfield have the colour somewhere in rows y0 to y1. */
    static int width(int y0, int y1, int rgb) {
        int n = 0;
        for (int x = 0; x < 128; x++)
            for (int y = y0; y <= y1; y++)
                if (pixel(x, y) == rgb) {
                    n++;
                    break;
                }
        return n;
    }

    /** The settings record the game keeps in the record store. */
    static byte[] saved() throws Exception {
        return common.getRecordStoreManager().openRecordStore("cosmo", false).getRecord(1);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, 20000, condition);
    }

    static void waitFor(String what, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds())
                    return;
            } catch (Exception e) {
            }
            pause(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The phone's end key: the MIDlet is destroyed and its VM, the game thread with it, ends. */
    static void stop() throws Exception {
        if (game() != null) {
            Class<?> canvas = gameClass("GameCanvas");
            MIDletBridge.getMIDletAccess().destroyApp(true);
            canvas.getField("active").set(null, false);
            MIDletBridge.notifyDestroyed();
        }
    }
}
