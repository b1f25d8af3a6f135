/*
 * Runs the game on a phone canvas: a thread loop calls Level.update and repaints about every 50
 * ms, and key events feed that loop. The constructor must build the Level first, because loading
 * the level fills stats, which then set the current HP and MP. An arrow key only records a held
 * direction, which the loop re-applies to the player at every update, so walking continues while
 * the key is down. Digit keys spend MP and act at once through Level.canMove and Level.attack, and
 * FIRE starts the player's action. Camera, HP, MP and tile costs are static so that Level can read
 * and write them directly.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.tordetix.hor.MainMIDlet;

public class Game extends Canvas implements Runnable {
    public static Level level;
    /**
     * Top-left corner of the view in map pixels; Level.update centres it on the player and clamps
     * it to the map.
     */
    public static int cameraX;
    public static int cameraY;
    /** Each tile's cost, by row and column; 0 is a wall. */
    public static byte[][] costs;
    /** The player's: [4] max HP, [5] max MP, [10] the enemies' attack pace. */
    public static short[] stats;
    /**
     * Level.update lowers it when the player is hit, and the player dies at 0 or below.
     */
    public static int hpCurrent;
    public static int mpCurrent;

    // Frame ids into a character sheet: 0-7 face right, 8-15 are the same frames mirrored.
    // Action animations, loaded by startAction.
    public static byte[] playerDown = {4, 4, 5};
    public static byte[] playerLeft = {6, 6, 7};
    public static byte[] playerUp = {14, 14, 15};
    public static byte[] playerRight = {12, 12, 13};
    // Walking animations, loaded by setDirection.
    public static byte[] playerAttackDown = {0, 1};
    public static byte[] playerAttackLeft = {2, 3};
    public static byte[] playerAttackUp = {10, 11};
    public static byte[] playerAttackRight = {8, 9};
    // Every character sheet has the same layout.
    public static byte[] enemyDown = playerDown;
    public static byte[] enemyLeft = playerLeft;
    public static byte[] enemyUp = playerUp;
    public static byte[] enemyRight = playerRight;
    public static byte[] enemyAttackDown = playerAttackDown;
    public static byte[] enemyAttackLeft = playerAttackLeft;
    public static byte[] enemyAttackUp = playerAttackUp;
    public static byte[] enemyAttackRight = playerAttackRight;

    private MainMIDlet midlet;
    private boolean paused;
    /** The sprite direction of the held arrow key, -1 for none. */
    private byte heldDirection = -1;

    public Game(MainMIDlet midlet) {
        this.midlet = midlet;
        // Level's load sets stats, so this line must come before the two reads below it.
        level = new Level(getWidth(), getHeight());
        hpCurrent = stats[4];
        mpCurrent = stats[5];
        String difficulty = midlet.getAppProperty("Difficulty");
        // A missing property means 0; a value that is not a whole number makes parseInt throw.
        Util.difficulty = difficulty == null ? 0 : Integer.parseInt(difficulty.trim());
    }

    /**
     * Reads big-endian, with the first byte high. The masks stop sign extension: bytes 0x01, 0x2C
     * give 300, and 0xFF, 0xFF give -1 after the cast.
     */
    public static short readShort(byte[] data, int offset) {
        return (short)(((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    public void run() {
        // destroyApp nulls gameCanvas, which ends the loop.
        while (midlet.gameCanvas == this) {
            if (!paused) {
                // Re-applied at every tick so the player keeps walking while the key is down; a
                // dead player is not steered.
                if (heldDirection >= 0 && level.sprites[0].alive) {
                    level.sprites[0].setDirection(heldDirection, false);
                    level.sprites[0].pendingMove = true;
                }
                level.update();
            }
            // Repaints even while paused, so the screen stays drawn.
            repaint();
            try {
                // Sets the pace at about 20 updates a second at most, and fewer when an update
                // runs long.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Only stops updates; the thread keeps looping and repainting.
     */
    public void pause(int arg) {
        paused = true;
    }

    public void resume(int arg1, int arg2) {
        paused = false;
    }

    /** UP, RIGHT, DOWN and LEFT walk the diagonals 0 to 3 of Sprite.move; -1 for other keys. */
    private byte direction(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP: return 0;
            case RIGHT: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        Sprite player = level.sprites[0];
        if (paused || !player.alive) {
            return;
        }
        // Digits first: on a phone 2, 4, 5, 6 and 8 are game actions too.
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM7) {
            // KEY_NUM1 to KEY_NUM7 are consecutive codes, so the key maps to actions 0 to 6; for
            // example, KEY_NUM3 gives action 2.
            byte action = (byte)(keyCode - KEY_NUM1);
            int cost = level.canMove(player, action, true);
            // MP is spent, and the action happens, only when canMove allows it; with 1 MP even
            // action 0, which costs 2, does nothing.
            if (cost != -1) {
                mpCurrent -= cost;
                level.attack(player, action);
            }
        } else if (getGameAction(keyCode) == FIRE) {
            // A press while the player is busy is dropped, not queued.
            if (!player.busy) {
                player.startAction(false);
            }
        } else if (direction(keyCode) >= 0) {
            heldDirection = direction(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        // Only releasing the held key stops walking: hold UP, press RIGHT, release UP, and the
        // player keeps walking RIGHT.
        if (direction(keyCode) == heldDirection) {
            heldDirection = -1;
        }
    }

    protected void paint(Graphics g) {
        try {
            // An exception while drawing is printed and swallowed, so it never leaves paint.
            level.paint(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
