/*
 * Tests what the game shows and how it moves: map and bar colours, arrow-key walking on the
 * diagonals, the camera, collisions, the FIRE swing, and how characters behave by mode, side and
 * range. Most cases call level.update directly for exact step counts. The arrow-key case instead
 * lets the game's own thread run between resume and pause. Expected positions rely on the player's
 * 16 by 24 frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameTest extends Phone {

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsTheMapThePlayerWithBarsAndAnimates() {
        park();
        player.setPosition(64, 64);
        player.setDirection((byte)0, true);
        update(1);
        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        // Each point falls on a known part of the level's art at these positions.
        assertEquals("wall", 0x3a3a4a, pixel(screen, 4, 100));
        assertEquals("floor", 0x8a7f63, pixel(screen, 30, 30));
        assertEquals("player", 0x3060ff, pixel(screen, 70, 80));
        assertEquals("HP bar", 0xff0000, pixel(screen, 70, 57));
        assertEquals("MP bar", 0x0000ff, pixel(screen, 70, 61));
        assertTrue("map larger than the screen", level.rightBound > game.getWidth() && level.bottomBound > game.getHeight());

        // The file's first decoration takes slot 51, the first slot that place hands out.
        Sprite decoration = level.sprites[51];
        assertEquals(12, decoration.type);
        int frame = decoration.frameIndex;
        update(1);
        // One update must advance the decoration's animation.
        assertTrue(decoration.frameIndex != frame);
    }

    @Test
    public void arrowKeysWalkTheFourDiagonalsAndTheCameraFollows() throws Exception {
        park();
        player.setPosition(300, 240);
        // Each row holds a key, the expected sign of the x change and the expected sign of the y
        // change: UP goes right and up, RIGHT right and down, DOWN left and down, LEFT left and
        // up.
        int[][] signs = {{Canvas.UP, 1, -1}, {Canvas.RIGHT, 1, 1}, {Canvas.DOWN, -1, 1}, {Canvas.LEFT, -1, -1}};
        for (int[] sign : signs) {
            int x = player.posX;
            int y = player.posY;
            game.resume(0, 0);
            game.keyPressed(game.getKeyCode(sign[0]));
            // 400 ms lets the game thread run about eight 50 ms loops with the key held.
            Thread.sleep(400);
            game.keyReleased(game.getKeyCode(sign[0]));
            pause();
            assertEquals(sign[1], Integer.signum(player.posX - x));
            assertEquals(sign[2], Integer.signum(player.posY - y));
            // Two pixels of x for each pixel of y, the diagonal step.
            assertEquals(Math.abs(player.posX - x), 2 * Math.abs(player.posY - y));
        }
        // Matches Level.update's centring, with half the player's width (8) and half its height
        // (12).
        assertEquals(player.posX + 8 - game.getWidth() / 2, Game.cameraX);
        assertEquals(player.posY + 12 - game.getHeight() / 2, Game.cameraY);
        player.setPosition(20, 20);
        update(1);
        // At (20, 20) the centred camera would be negative, so it is clamped to 0.
        assertEquals(0, Game.cameraX);
        assertEquals(0, Game.cameraY);
    }

    private static void walk(int x, int y, int direction, int updates) {
        player.setPosition(x, y);
        for (int i = 0; i < updates; i++) {
            // Set again before every update, as Game.run does for a held key.
            player.setDirection((byte)direction, false);
            player.pendingMove = true;
            level.update();
        }
    }

    @Test
    public void wallsObjectsCharactersAndTheMapEdgeStopWalking() {
        park();
        // Wall: the left wall ends at x 16.
        walk(40, 100, 3, 30);
        assertEquals(16, player.posX);
        // The bottom wall stops the downward leg, so only x moves: a solid pillar at x 400 stops it.
        walk(360, 440, 1, 20);
        assertEquals(380, player.posX);
        // Through the gap in the right wall, the map's edge.
        walk(600, 400, 1, 30);
        // The player's 16-pixel width keeps its right edge on the map's edge.
        assertEquals(level.rightBound - 16, player.posX);
        // Another character, likewise.
        Sprite ally = level.sprites[5];
        ally.setPosition(240, 440);
        // Mode 2 keeps the ally in place while the player walks into it; mode 1 is restored
        // afterwards.
        ally.mode = 2;
        walk(200, 440, 1, 20);
        assertEquals(220, player.posX);
        ally.mode = 1;
        park();
    }

    @Test
    public void fireSwingsAndPutsAType14EffectInFrontThatFades() throws Exception {
        park();
        player.setPosition(300, 240);
        player.setDirection((byte)1, true);
        press(game.getKeyCode(Canvas.FIRE));
        assertTrue(player.busy);
        // The swing must run with the Game.playerLeft frames.
        assertTrue(player.frames == Game.playerLeft);
        Sprite swing = null;
        // The type 14 swing effect must appear within four updates.
        for (int i = 0; i < 4 && swing == null; i++) {
            update(1);
            swing = effect(14, player);
        }
        assertNotNull(swing);
        assertTrue(swing.posX > player.posX && swing.posY > player.posY);
        // Eight more updates must end both the effect and the player's action.
        update(8);
        assertFalse(swing.alive);
        assertNull(effect(14, player));
        assertFalse(player.busy);
    }

    private static int distance(Sprite s) {
        // Manhattan distance between the sprites' corners.
        return Math.abs(s.posX - player.posX) + Math.abs(s.posY - player.posY);
    }

    @Test
    public void inRangeMode1ComesMode2StandsMode3RunsAway() {
        int[] modes = {1, 2, 3};
        for (int i = 0; i < 3; i++) {
            Sprite enemy = level.sprites[i + 1];
            assertEquals(modes[i], enemy.mode);
            park(enemy);
            player.setPosition(200, 240);
            enemy.setPosition(264, 240);
            update(30);
            // They start 64 apart; after 30 updates mode 1 must be closer (sign -1), mode 2 still
            // exactly 64 (0), and mode 3 farther away (+1).
            assertEquals("mode " + modes[i], i - 1, Integer.signum(distance(enemy) - 64));
        }
    }

    @Test
    public void outOfRangeOrOnThePlayersSideCharactersOnlyWander() {
        Sprite enemy = level.sprites[1];
        Sprite ally = level.sprites[5];
        park(enemy, ally);
        player.setPosition(200, 240);
        // The ally stands close to the player, and the enemy 160 pixels below it.
        ally.setPosition(232, 260);
        enemy.setPosition(200, 400);
        boolean allyMoved = false;
        boolean enemyMoved = false;
        for (int i = 0; i < 100; i++) {
            update(1);
            // Neither may start an action in 100 updates, yet both must move.
            assertFalse(ally.busy || enemy.busy);
            allyMoved |= ally.posX != 232;
            enemyMoved |= enemy.posY != 400;
        }
        assertTrue(allyMoved && enemyMoved);
    }

    @Test
    public void nearThePlayerEnemiesAttackWithTheEffectOfTheirAttackKind() {
        // Follows Level.attack's choice: attackKind 0 gives type 4, 4 gives 13, and 1 falls
        // through to 3.
        int[] kinds = {0, 4, 1};
        int[] effects = {4, 13, 3};
        int[] slots = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            Sprite enemy = level.sprites[slots[i]];
            assertEquals(kinds[i], enemy.attackKind);
            park(enemy);
            player.setPosition(200, 240);
            enemy.setPosition(220, 250);
            Sprite strike = null;
            boolean animated = false;
            for (int u = 0; u < 40 && strike == null; u++) {
                update(1);
                // The enemy, standing to the player's right, must be seen busy with the
                // Game.enemyRight frames.
                animated |= enemy.busy && enemy.frames == Game.enemyRight;
                strike = effect(effects[i], enemy);
            }
            assertTrue(animated);
            assertNotNull("type " + effects[i], strike);
            // The strike must land left of the enemy, toward the player, and no more than 4 pixels
            // below it.
            assertTrue(strike.posX < enemy.posX && strike.posY < enemy.posY + 4);
        }
    }
}
