package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMidlet in MicroEmulator without a display (as org.microemu.app.Headless does, on a
 * 240x320 device with memory RMS) and plays it with keys through the GameView it made current.
 * The game's classes live in the emulator's MIDlet class loader, so its state is read by name.
 * One game per JVM: surefire forks a fresh JVM for each test class.
 */
final class GameHarness {
    /**
     * Key codes passed to keyPressed and keyReleased as they stand.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * URLs the game asked the platform to open. They are recorded, and nothing is opened.
     */
    final List<String> requestedUrls = new ArrayList<String>();
    private ClassLoader loader;
    private MIDlet midlet;

    static GameHarness start() {
        GameHarness h = new GameHarness();
        h.boot();
        return h;
    }

    private void boot() {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // A slot, because J2SEDeviceDisplay needs the context that returns it, so the display is
        // filled in after the context exists.
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // Resources come from the current MIDlet's class, so they are found through its
                // class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requestedUrls.add(url);
                return false;
            }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common emulator = new Common(context);
        // Memory RMS keeps no saves between JVMs. The 240x320 size matches the screenshot size.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--resizableDevice", "240", "320", "com.mobai.client.GameMidlet")), null, J2SEDevice.class);
        emulator.initMIDlet(true);
        // Compared by name because this GameView is loaded by the MIDlet's class loader, not the
        // test's.
        waitFor(() -> view() != null && view().getClass().getName().equals("unnamed.GameView"), 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Every game class is looked up through this loader by type().
        loader = midlet.getClass().getClassLoader();
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    Displayable view() {
        try {
            return display().getCurrent();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** True while the game's MIDlet is still the running one (exitApp hands over to the launcher). */
    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Presses and releases a key, leaving the game a few frames to see each; the release goes to the same display though the key quit the game. */
    void press(int keyCode) {
        DisplayAccess pressed = display();
        pressed.keyPressed(keyCode);
        // 150 ms on each edge gives the game a few frames to see it.
        sleep(150);
        pressed.keyReleased(keyCode);
        sleep(150);
    }

    void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        // A last check after the deadline, so a condition that turns true during the final sleep
        // still counts.
        return condition.getAsBoolean();
    }

    /** Starts the game, turns sound on and skips the intro: the title menu (scene 4, state 100). */
    static GameHarness toTitle() {
        GameHarness game = start();
        game.waitScene(1, 10000);
        game.press(SOFT_LEFT);
        game.waitScene(3, 10000);
        game.press(SOFT_RIGHT);
        game.waitFor(() -> game.getInt("GameView", "scene") == 4 && game.getInt("MenuScreen", "state") == 100, 10000);
        return game;
    }

    /** Records every value GameView.scene takes from now on (sampled every few ms). */
    List<Integer> recordScenes() {
        // Copy-on-write because the sampling thread appends while the test reads.
        final List<Integer> seen = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
        seen.add(getInt("GameView", "scene"));
        Thread t = new Thread(() -> {
            while (true) {
                int scene = getInt("GameView", "scene");
                // Only changes are kept. A value that lasts less than a sample period can be
                // missed.
                if (seen.isEmpty() || seen.get(seen.size() - 1) != scene) {
                    seen.add(scene);
                }
                sleep(2);
            }
        });
        // Daemon, since the loop never ends and must not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return seen;
    }

    /** Waits until GameView.scene has the value. */
    boolean waitScene(int scene, long ms) {
        return waitFor(() -> getInt("GameView", "scene") == scene, ms);
    }

    Class<?> type(String name) {
        try {
            // A name without a dot is taken as a game class: "Inventory" becomes
            // unnamed.Inventory, and "billing.SmsBilling" stays as given. Static initializers run
            // on loading.
            return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // getDeclaredField sees only a class's own fields, so each superclass is searched in turn.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    Object get(String className, String name) {
        try {
            return field(type(className), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of a game object. */
    Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    int getInt(String className, String name) {
        return ((Number) get(className, name)).intValue();
    }

    int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    void set(String className, String name, Object value) {
        try {
            field(type(className), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name on a game object, or a static one when target is a class name. */
    Object call(Object target, String name, Object... args) {
        // Any String target is read as a class name, so methods of a String object cannot be
        // called this way.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Matched by name and argument count only. invoke rejects wrong argument types,
                // and the next overload is tried.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(self, args);
                    } catch (IllegalArgumentException e) {
                        // another overload
                    } catch (ReflectiveOperationException e) {
                        // Unwraps the game's own exception out of InvocationTargetException.
                        throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name);
    }

    /** Paints the current screen into a PNG file (for looking at what a player sees). */
    void screenshot(String path) {
        // Same size as the emulated device.
        Image image = Image.createImage(240, 320);
        display().paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 240, 320, rgb, 0, 240);
        try {
            File file = new File(path);
            file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(out, "png", file);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
