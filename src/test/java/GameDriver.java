/*
 * Starts the game jar named by the gameJar system property in MicroEmulator's Headless launcher
 * inside the test JVM, then drives the game canvas directly. Key events and ticks are reflective
 * calls on the test's own thread, and screen(), action() and the get, set and call helpers read
 * and invoke private members. Classes are resolved through the game object's class loader, so
 * names refer to the running game's classes.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Boots the packaged game in MicroEmulator (Headless, in this JVM), presses its keys and reads its state by reflection. */
public final class GameDriver {

    public final Object game;
    private final DisplayAccess display;

    public GameDriver() throws Exception {
        Headless.main(new String[] {System.getProperty("gameJar")});
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("the game screen", () -> display.getCurrent() != null);
        // The first displayable the MIDlet sets is kept as the game canvas that every other helper
        // works on.
        game = display.getCurrent();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms and fails through the assertion if the condition is still false after
        // 20 seconds; an exception from the condition propagates at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Hands the key to the Canvas at once, as MicroEmulator's event thread does. */
    public void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    public void hold(int key) throws Exception {
        call(game, "keyPressed", key);
    }

    public void release(int key) throws Exception {
        call(game, "keyReleased", key);
    }

    /** Runs the game loop's tick here, as its thread does. */
    public void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call(game, "tick");
        }
    }

    public int screen() throws Exception {
        return ((Number) get(game, "screen")).intValue();
    }

    public Object action() throws Exception {
        // actions is indexed by screen number, so this returns the handler object of the current
        // screen.
        return ((Object[]) get(game, "actions"))[screen()];
    }

    /** Answers No to "Enable Sound?", waits out the logo and "Press Any Key" to the main menu. */
    public GameDriver toMenu() throws Exception {
        return toMenu(-7);
    }

    /** Answers "Enable Sound?" with this soft key, then goes on to the main menu. */
    public GameDriver toMenu(int answer) throws Exception {
        press(answer);
        // The game reaches screen 2 on its own after the logo; the 5 key (53) then opens the menu,
        // screen 3.
        waitFor("Press Any Key", () -> screen() == 2);
        press(53);
        waitFor("the main menu", () -> screen() == 3);
        return this;
    }

    /** Opens the main menu's item with this label. */
    public void open(String label) throws Exception {
        String[] items = (String[]) get(action(), "items");
        // Presses down (-2) until the selected item has the label, stopping after items.length
        // presses even if the label is never reached, then presses 5 to open it.
        for (int i = 0; i < items.length && !items[((Number) get(action(), "selected")).intValue()].equals(label); i++) {
            press(-2);
        }
        press(53);
    }

    /** Counts Display.vibrate calls: MicroEmulator's device is wrapped in a proxy that hands every call on. */
    public static AtomicInteger countVibrations() {
        Device device = DeviceFactory.getDevice();
        AtomicInteger count = new AtomicInteger();
        // Counts calls named vibrate and passes every call on to the original device, rethrowing
        // the wrapped cause so callers see the device's own exception.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                count.incrementAndGet();
            }
            try {
                return method.invoke(device, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
        return count;
    }

    public Image paint() {
        // Paints whatever is current into a new 176 by 208 image, which exercises the paint code
        // without a window.
        Image image = Image.createImage(176, 208);
        display.paint(image.getGraphics());
        return image;
    }

    public void exit() throws Exception {
        call(game, "exitGame");
    }

    public Class<?> type(String name) throws Exception {
        // Initialises the class as it loads, so static fields read through it belong to the
        // running game.
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    public Object getStatic(String type, String name) throws Exception {
        return get(type(type), null, name);
    }

    public void setStatic(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    public static Object get(Object target, String name) throws Exception {
        return get(target.getClass(), target, name);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        return field(type, name).get(target);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Walks up the superclasses, so inherited private fields are found; the first field with
        // the name wins.
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            for (Field f : t.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        // A Class target means a static call with a null receiver. Methods match by name and
        // argument count only, so among overloads of equal arity the first declared one is used.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> t = type; t != null; t = t.getSuperclass()) {
            for (Method m : t.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
