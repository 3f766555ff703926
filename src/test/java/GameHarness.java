import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, presses keys through the host and reads
 * GameWorld's static state. Surefire gives each test class a JVM of its own.
 */
public abstract class GameHarness {
    static final int LEFT = 50, RIGHT = 51, JUMP = 42, FIRE = 55, PAUSE = 35;
    static final int UP = GameView.keyUp, DOWN = GameView.keyDown, OK = GameView.keyFire;
    /** The host's arguments: record stores in memory, the MIDlet loaded from the test's classpath. */
    static final String[] HOST_ARGS = {"--rms", "memory", "--appclassloader", "system", "Game"};

    /** Starts the MIDlet in the host and waits for the title screen. */
    static void startGame() {
        launch();
        waitForTitle();
    }

    /** Waits until the started MIDlet shows the title screen. */
    static void waitForTitle() {
        waitFor(() -> Game.instance != null && Game.instance.started && GameWorld.screenState == 9, 20000);
    }

    /** From the title: opens the main menu and picks an entry by its place in the list. */
    static void menuPick(int entry) {
        sleep(1500);
        tapUntil(OK, 0, 5000);
        pick(entry);
    }

    /** Once the menu text has flown in, moves down to an entry and confirms it. */
    static void pick(int entry) {
        sleep(1500);
        for (int i = 0; i < entry; i++) tap(DOWN);
        tap(OK);
    }

    /** Starts a new game, skips the intro and waits through the title card into play. */
    static void newGame() {
        startGame();
        menuPick(0);
        introIntoPlay();
    }

    /** Skips a new game's intro and waits through the title card into play. */
    static void introIntoPlay() {
        waitScreen(20, 5000);
        tapUntil(OK, 5, 10000);
        waitScreen(16, 10000);
        sleep(300);
    }

    /** Saves a game at this world and level through the game's own code, then continues it. */
    static void continueFrom(int world, int level, int keys) {
        startGame();
        GameWorld.worldIndex = (byte) world;
        GameWorld.levelIndex = (byte) level;
        set("keyCount", keys);
        set("coins", 3);
        set("life", 3);
        call("saveRecord");
        menuPick(0);
        waitScreen(13, 5000);
        waitScreen(16, 10000);
        sleep(300);
    }

    /** Puts the player at a place of the level, at rest, as often as the game thread overwrites it. */
    static void teleport(int x, int y) {
        for (int i = 0; i < 5; i++) {
            set("velocityX", 0);
            set("velocityY", 0);
            set("worldX", x << 8);
            set("worldY", y << 8);
            sleep(70);
            if (Math.abs((num("worldX") >> 8) - x) < 3 && Math.abs((num("worldY") >> 8) - y) < 3) return;
        }
        throw new AssertionError("teleport failed");
    }

    /** Walks from past the first enemy over the three stones into the opened portal. */
    static void finishLevel() {
        teleport(260, 192);
        sleep(700);
        press(RIGHT);
        waitFor(() -> num("playerState") >= 4 || GameWorld.screenState != 16, 10000);
        release(RIGHT);
    }

    static int x() { return num("worldX") >> 8; }

    static int y() { return num("worldY") >> 8; }

    /** Headless.main's steps up to the MIDlet's start, so that a test can set up the host before it. */
    static Common prepareHost() {
        new Headless();
        Common host = (Common) MIDletBridge.getMicroEmulator();
        host.initParams(new ArrayList<>(List.of(HOST_ARGS)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return host;
    }

    static void launch() {
        Thread host = new Thread(() -> Headless.main(HOST_ARGS));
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

    /** Taps a key until the given screen shows, as a player does while text still flies in. */
    static void tapUntil(int key, int screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (GameWorld.screenState != screen) {
            if (System.currentTimeMillis() > end) throw new AssertionError("screen " + GameWorld.screenState + ", not " + screen);
            tap(key);
        }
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

    /** Calls one of GameWorld's own methods, such as its record-store readers and writers. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : GameWorld.class.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(GameWorld.instance, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field f = GameWorld.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(GameWorld.instance);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field f = GameWorld.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(GameWorld.instance, value);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }
}
