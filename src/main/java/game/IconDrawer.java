package game;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the speaker's picture in a dialog box. The position is a screen position, not a view
 * offset.
 */
public interface IconDrawer {
    /**
     * x and y are already screen pixels; implementations must not add the camera offset.
     */
    public void drawAt(Graphics g, int x, int y);
}
