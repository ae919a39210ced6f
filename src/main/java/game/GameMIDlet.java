/*
 * MIDlet entry that creates one GameCanvas, shows it on start, and on destroy stops MIDI through
 * the canvas engine and clears the static running flag.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private static GameMIDlet instance = null;
    private GameCanvas screen = null;
    
    public GameMIDlet() {
        screen = null;
        instance = this;
        screen = new GameCanvas();
    }
    
    public void startApp() {
        Display.getDisplay(this).setCurrent(screen);
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
        screen.engine.stopMidi();
        GameCanvas.running = false;
    }
    
    /**
     * Ends the app from any code through the stored instance, running destroyApp before
     * notifyDestroyed; it clears instance, so it can be called only once.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
