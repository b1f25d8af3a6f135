/*
 * Shared helpers: one small system font, the difficulty level, a single random source, and a call
 * that draws coloured text.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Util {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** 0, 1 or 2; Game sets it from the Difficulty property. */
    public static int difficulty;
    private static Random random = new Random();

    /** Both ends included. */
    public static int randomInt(int min, int max) {
        // nextInt excludes its bound, hence the +1: randomInt(5, 10) calls nextInt(6) and gives 5
        // to 10.
        return min + random.nextInt(max - min + 1);
    }

    public static void drawString(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
