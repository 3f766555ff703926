import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, presses keys through the host and reads
 * GameWorld's static state. Surefire gives each test class a JVM of its own.
 */
public abstract class GameHarness {
    static final int LEFT = 50, RIGHT = 51, JUMP = 42, FIRE = 55, PAUSE = 35;
    static final int UP = GameView.keyUp, DOWN = GameView.keyDown, OK = GameView.keyFire;

    /** Starts the MIDlet in the host and waits for the title screen. */
    static void startGame() {
        launch();
        waitFor(() -> Game.instance != null && Game.instance.started && GameWorld.screenState == 9, 20000);
    }

    static void launch() {
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"}));
        host.setDaemon(true);
        host.start();
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting, screen " + GameWorld.screenState);
            sleep(20);
        }
    }

    static void waitScreen(int screen, long millis) {
        waitFor(() -> GameWorld.screenState == screen, millis);
    }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Holds a key for three frames of the game loop, then lets it go for three. */
    static void tap(int key) {
        press(key);
        sleep(200);
        release(key);
        sleep(200);
    }

    static void hold(int key, long millis) {
        press(key);
        sleep(millis);
        release(key);
    }

    /** Triggers the first command of the current screen (a form's "Uscita") through the host. */
    static void command() {
        DisplayAccess host = MIDletBridge.getMIDletAccess().getDisplayAccess();
        CommandUI first = (CommandUI) host.getCurrentUI().getCommandsUI().elementAt(0);
        host.commandAction(first.getCommand(), host.getCurrent());
    }

    /** Calls one of GameWorld's own methods, such as its record-store writers. */
    static Object call(String name) {
        try {
            Method m = GameWorld.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(GameWorld.instance);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field f = GameWorld.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = GameWorld.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }
}
