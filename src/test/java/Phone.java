import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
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
            common.initParams(new ArrayList<String>(Arrays.asList("--logCallLocation", "false", "MainMidlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Device.class);
        }
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        buzzes = 0;
    }

    /** Starts the MIDlet as the emulator does; startApp goes through the ad SDK's start. */
    static void start() {
        common.initMIDlet(true);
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

    /** The colour of a playfield pixel on the phone's screen. */
    static int pixel(int x, int y) {
        BufferedImage shot = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        return shot.getRGB(X0 + x, Y0 + y) & 0xFFFFFF;
    }

    /** How many pixels of row y of the playfield have the colour. */
    static int count(int y, int rgb) {
        int n = 0;
        for (int x = 0; x < 128; x++)
            if (pixel(x, y) == rgb)
                n++;
        return n;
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
