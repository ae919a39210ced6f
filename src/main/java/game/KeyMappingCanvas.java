/*
 * Canvas base that sends key presses, releases and repeats through mapKey to overridable onKey
 * hooks, and replaces the platform's game-action, key-code and key-name lookups with fixed tables
 * for the negative arrow, select and soft-key codes. It reports a logical 128 by 144 size instead
 * of the real one. Setting nativeKeys sends every lookup straight to the platform.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class KeyMappingCanvas
    extends Canvas {
    boolean fullScreen = false;
    boolean sizeLocked = false;
    boolean nativeKeys = false;
    int width = 0;
    int height = 0;
    /**
     * Key code per Canvas game action, indexed UP = 1 through GAME_D = 12; the defaults are keypad
     * digit codes, e.g. UP is KEY_NUM2 (50), and the constructor overwrites the nine valid
     * actions.
     */
    int[] keyMap = {
        0, 50, 52, 0, 0, 54, 56, 0,
        53, 49, 51, 55, 57
    };

    protected KeyMappingCanvas() {
        // Fixed logical size returned by getWidth and getHeight; sizeChanged replaces it only when
        // sizeLocked is true.
        fullScreen = true;
        sizeLocked = false;
        nativeKeys = false;
        width = 128;
        height = 144;
        super.setFullScreenMode(fullScreen);

        // Skipping these matters because Canvas.getKeyCode throws IllegalArgumentException for a
        // value that is not a game action.
        for (int iKey = 0; iKey < 13; ++iKey) {
            // indices 0, 3, 4 and 7 are not game actions
            if (iKey == 0 || iKey == 3 ||
                iKey == 4 || iKey == 7) {
                continue;
            }

            keyMap[iKey] = mapKey(super.getKeyCode(iKey));
        }
    }

    /**
     * Both font methods ignore their arguments and return the default font.
     */
    public static Font getFont(int font_size) {
        return Font.getDefaultFont();
    }

    public static Font createFont(int facetype, int style, int size) {
        return Font.getDefaultFont();
    }

    /**
     * Each branch returns its input, so in either mode the result equals code and the hooks see
     * device codes unchanged.
     */
    private int mapKey(int code) {
        if (nativeKeys) {
            return code;
        }

        int ret;

        switch (code) {
            case -1:
                ret = -1; /* KEY_UP */

                break;
            case -2:
                ret = -2;

                break; /* DOWN */
            case -3:
                ret = -3;

                break; /* LEFT */
            case -4:
                ret = -4;

                break; /* RIGHT */
            case Canvas.KEY_NUM5:
                ret = Canvas.KEY_NUM5;

                break;
            case -6:
                ret = -6;

                break; /* SOFT1 */
            case -7:
                ret = -7;

                break; /* SOFT2 */
            default:
                ret = code;

                break;
        }

        return ret;
    }


    /**
     * Keyboard events pass through mapKey to onKeyDown, onKeyUp or onKeyRepeat, which do nothing
     * until a subclass overrides them.
     */
    protected void keyPressed(int keyCode) {
        keyCode = mapKey(keyCode);
        this.onKeyDown(keyCode);
    }


    protected void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
        this.onKeyUp(keyCode);
    }


    protected void keyRepeated(int keyCode) {
        keyCode = mapKey(keyCode);
        this.onKeyRepeat(keyCode);
    }


    protected void onKeyDown(int keyCode) {
    }


    protected void onKeyUp(int keyCode) {
    }


    protected void onKeyRepeat(int keyCode) {
    }


    /**
     * Fixed answers for the negative device codes, e.g. -5 gives FIRE (8) and -4 gives RIGHT (5);
     * both soft keys give 0, no action, and any other code goes to the platform.
     */
    public int getGameAction(int keyCode) {
        if (nativeKeys) {
            return super.getGameAction(keyCode);
        }

        int ret;

        switch (keyCode) {
            case -5:
                ret = 8; // FIRE

                break;
            case -1:
                ret = 1; // KEY_UP

                break;
            case -2:
                ret = 6; // DOWN

                break;
            case -3:
                ret = 2; // LEFT

                break;
            case -4:
                ret = 5; // RIGHT

                break;
            case -7:
                ret = 0; // Soft 2

                break;
            case -6:
                ret = 0; // Soft 1

                break;
            default:
                ret = super.getGameAction(keyCode);
                break;
        }

        return ret;
    }


    /**
     * Expects a game action 0 to 12; a zero table entry, including the skipped indices, falls back
     * to the platform lookup, and a key outside 0 to 12 throws ArrayIndexOutOfBoundsException.
     */
    public int getKeyCode(int key) {
        if (nativeKeys) {
            return super.getKeyCode(key);
        }

        if (keyMap[key] == 0) {
            return super.getKeyCode(key);
        } else {
            return keyMap[key];
        }
    }

    /**
     * Names for codes -1 to -7; other codes use the platform name.
     */
    public String getKeyName(int keyCode) {
        if (nativeKeys) {
            return super.getKeyName(keyCode);
        }

        String ret;

        switch (keyCode) {
            case -1:
                ret = "Up";

                break;
            case -2:
                ret = "Down";

                break;
            case -3:
                ret = "Left";

                break;
            case -4:
                ret = "Right";

                break;
            case -5:
                ret = "OK";

                break;
            case -6:
                ret = "Soft1";

                break;
            case -7:
                ret = "Soft2";

                break;
            default:
                ret = super.getKeyName(keyCode);
                break;
        }

        return ret;

    }


    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;

    }


    /**
     * Full-screen mode is re-applied on every size change.
     */
    protected void sizeChanged(int w, int h) {
        if (sizeLocked) {
            height = h;
            width = w;
        }

        super.setFullScreenMode(fullScreen);
    }
}
