package game;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts game.GameMIDlet in MicroEmulator with no window and in-memory record stores, one game
 * per test class (Surefire gives each class its own JVM), sends keys down the host's key path and
 * waits on what the game shows.
 */
public abstract class GameHarness {
    /**
     * Key codes as the device sends them: -1 to -4 are the arrows, -6 and -7 the soft keys (F1,
     * F2), 42 is '*'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, F1 = -6, F2 = -7, STAR = 42;
    static GameCanvas game;

    @BeforeClass
    public static void startGame() {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        // The memory record store starts each class's JVM with no save; the system class loader
        // loads the MIDlet from the test classpath.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--usesystemclassloader",
            "game.GameMIDlet"})), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
            J2SEDevice.class);
        common.initMIDlet(true);
        // The MIDlet starts on its own thread, so the canvas is only read once it is current.
        waitFor("the game canvas", () -> MIDletBridge.getCurrentMIDlet() != null
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        game = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait fails after 20 seconds, naming what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            GameScreen.sleepMillis(10);
        }
    }

    /** Holds a key for millis, as a user does, then lets go. */
    static void hold(int key, int millis) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        GameScreen.sleepMillis(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // The 60 ms gap lets the frame loop see the release before the next key comes.
        GameScreen.sleepMillis(60);
    }

    /** Holds a key until the game shows what is waited for, then lets go. */
    static void holdUntil(int key, String what, BooleanSupplier condition) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        waitFor(what, condition);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        GameScreen.sleepMillis(60);
    }

    static void press(int... keys) {
        // 80 ms is long enough for the game to take each key as one press.
        for (int key : keys) hold(key, 80);
    }

    /** True once the text's box takes keys: the game sets the text before the box's first paint. */
    static boolean showing(String text) {
        String shown = game.engine.messageText;
        // menuState must be nonzero as well, since the text is set before its box is drawn.
        return game.engine.menuState != 0 && shown != null && shown.indexOf(text) >= 0;
    }

    /** Presses F2 until the shown text contains text. */
    static void pressUntil(String text) {
        // F2 is pressed only while the text is not shown, so it never closes the page waited for.
        waitFor(text, () -> { if (!showing(text)) press(F2); return showing(text); });
    }

    static boolean free() {
        // Field scene, gameState 3 and no box open: the player has control.
        return (GameCanvas.sceneMode & 0xF000) == 0x1000 && number("gameState") == 3 && game.engine.menuState == 0;
    }

    static int number(String name) {
        return ((Integer) field(name)).intValue();
    }

    /** Reads a private field of the canvas. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean battleCommand() {
        // Battle scene with the low 12 bits zero: a party member is choosing a command.
        return (GameCanvas.sceneMode & 0xF000) == 0x2000 && (GameCanvas.sceneMode & 0xFFF) == 0;
    }

    /** Sets a private field of the canvas. */
    static void set(String name, Object value) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int count(int item) {
        byte[][] inventory = (byte[][]) field("inventory");
        // Only the first inventoryCount rows count; rows past them are ignored.
        for (int i = 0; i < number("inventoryCount"); i++) {
            if (inventory[i][0] == item) return inventory[i][1];
        }
        return 0;
    }

    /** Leaves a game in play the way a user does: F1, 退出游戏, confirm; dialogs are closed first. */
    static void leave() {
        waitFor("the title or the main menu", () -> {
            int state = game.engine.menuState;
            // Boxes 2 and 7 close with F2, box 1 takes its second option, and F1 opens the menu
            // from the field or a battle.
            if (state == 2 || state == 7) press(F2);
            else if (state == 1) press(DOWN, F2);
            else if (state == 0 && (free() || battleCommand())) press(F1);
            return game.engine.menuState == 8 || game.engine.menuState == 3;
        });
    }

    /** The main menu, from the title screen or a game in play. */
    static void mainMenu() {
        leave();
        // Leaving can end on the title (8); F2 goes on to the main menu.
        if (game.engine.menuState == 8) press(F2);
        waitFor("the main menu", () -> game.engine.menuState == 3);
    }

    /** A new game from wherever the game is, its opening dialogs paged through. */
    static void newGame() {
        mainMenu();
        press(F2);
        pageToField();
    }

    /** Pages (F2) through the dialogs shown until the player has control. */
    static void pageToField() {
        // F2 goes only to dialogs (menuState 2), never to other menus on the way.
        waitFor("control handed to the player", () -> { if (game.engine.menuState == 2) press(F2); return free(); });
    }

    /** Attacks (up picks the attack command, F2 it and the target) until the game shows text. */
    static void fight(String text) {
        waitFor(text, () -> {
            // UP picks the attack command; F2 then confirms it and, in mode 0x2001, the target.
            if (game.engine.menuState == 0 && battleCommand()) press(UP);
            if (game.engine.menuState == 0 && (battleCommand() || GameCanvas.sceneMode == 0x2001)) press(F2);
            return showing(text);
        });
    }

    static Sprite player() {
        return GameCanvas.actors[0][0];
    }

    /** Puts the player on grid cell (p0, p1) of the current map. */
    static void place(int p0, int p1) {
        Sprite p = player();
        p.position = new int[] {p0, p1};
        // center is recomputed from the grid cell, as the game uses it as well as position.
        p.center = game.engine.gridToScreen(p.position);
    }
}
