import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The MIDlet started headless in MicroEmulator, as org.microemu.app.Headless does, with the
 * record store in memory. Keys reach the canvas the way the emulator hands them on; the game's
 * fields are read through the class that MicroEmulator's own class loader made for the MIDlet.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    private static Phone running;

    final Common emulator;
    final Displayable canvas;

    private Phone(Common emulator, Displayable canvas) {
        this.emulator = emulator;
        this.canvas = canvas;
    }

    /** Starts the MIDlet; the record store of an earlier run is handed on when given. */
    static Phone start(RecordStoreManager kept) throws Exception {
        if (running != null) {
            running.stop();
        }
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "Midlet"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (kept != null) {
            emulator.setRecordStoreManager(kept);
        }
        emulator.initMIDlet(true);
        for (int i = 0; i < 200 && display().getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        running = new Phone(emulator, display().getCurrent());
        return running;
    }

    /** Starts the MIDlet and answers the start-up screens up to the main menu. */
    static Phone atMainMenu() throws Exception {
        Phone phone = start(null);
        phone.waitMode(-7, 30000);
        phone.press(SELECT);
        phone.waitMode(-3, 5000);
        phone.press(SELECT);
        phone.waitMode(0, 5000);
        return phone;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            display().keyPressed(key);
            Thread.sleep(160);
            display().keyReleased(key);
            Thread.sleep(160);
        }
    }

    int mode() throws Exception {
        return number("mode");
    }

    void waitMode(int mode, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (mode() != mode) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("mode " + mode + " not reached, still " + mode());
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the round intro and cuts it short, as its last stage ends, up to the fight. */
    void fight() throws Exception {
        waitMode(33, 30000);
        cutIntro();
        waitMode(30, 5000);
    }

    /** Sets the intro's last stage at its end until the intro loop takes it and leaves mode 33. */
    void cutIntro() throws Exception {
        for (int i = 0; i < 300 && mode() == 33; i++) {
            set("subCursor", 5);
            set("slideStep", 176);
            Thread.sleep(100);
        }
    }

    /** Takes the side's health to the knock-out mark that the fight loop sets. */
    void knockOut(int side) throws Exception {
        fighters()[side][7] = -100;
    }

    /** Waits until the bits of the mask in the side's fighter state column hold the value. */
    void waitFighter(int side, int column, int mask, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while ((fighters()[side][column] & mask) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fighter " + side + " column " + column + " is " + fighters()[side][column]);
            }
            Thread.sleep(5);
        }
    }

    int number(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    Object get(String name) throws Exception {
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    void set(String name, Object value) throws Exception {
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }

    int[][] fighters() throws Exception {
        return (int[][]) get("fighterStates");
    }

    /** Closes the MIDlet as the phone does, then ends the game thread that it leaves running. */
    @SuppressWarnings("deprecation")
    void stop() throws Exception {
        running = null;
        if (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Midlet")) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        set("shuttingDown", true);
        try {
            ((Thread) get("thread")).stop();
        } catch (UnsupportedOperationException gone) {
            // newer Java: the run loops end on shuttingDown
        }
    }
}
