/*
 * Tests the numbered action keys in a running game: each press goes through Game.keyPressed, and
 * the result is read from the level's sprites, MP and timers. ready puts the player in a fixed
 * spot facing direction 1, with full MP and no auras, so each case starts the same way whatever
 * ran before it. Markers over enemies are checked for appearing in range, following their target,
 * and going away when the target leaves or time runs out.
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

public class ActionTest extends Phone {

    private static void paint() {
        // Paints into an off-screen image the size of the canvas; the assertions read sprite
        // positions after drawing, not pixels.
        game.paint(Image.createImage(game.getWidth(), game.getHeight()).getGraphics());
    }

    private static void ready() {
        park();
        player.setPosition(300, 240);
        player.setDirection((byte)1, true);
        // -1 means no alert or rage is running, so canMove allows actions 2 and 3.
        player.alertStart = -1;
        player.rageStart = -1;
        update(1);
        // Refilled to the maximum after the update, so the case under test starts with full MP.
        Game.mpCurrent = Game.stats[5];
    }

    @Test
    public void withoutTheDifficultyPropertyDifficultyIs0() {
        assertEquals(0, Util.difficulty);
    }

    @Test
    public void keys1And5StrikeKey2ShootsEachAtItsMpCost() throws Exception {
        ready();
        int mp = Game.mpCurrent;
        // KEY_NUM1 is action 0, a strike, expected as a type 4 effect to the player's right.
        press(Canvas.KEY_NUM1);
        Sprite strike = effect(4, player);
        assertNotNull(strike);
        assertTrue(strike.posX > player.posX);
        assertTrue(Game.mpCurrent < mp);

        ready();
        mp = Game.mpCurrent;
        press(Canvas.KEY_NUM5);
        assertNotNull(effect(4, player));
        assertTrue(Game.mpCurrent < mp);

        ready();
        mp = Game.mpCurrent;
        // KEY_NUM2 is action 1, a type 7 shot; direction 1 moves it two pixels of x for each pixel
        // of y, as the assertion below checks.
        press(Canvas.KEY_NUM2);
        Sprite shot = effect(7, player);
        int x = shot.posX;
        int y = shot.posY;
        update(2);
        assertEquals(2 * (shot.posY - y), shot.posX - x);
        assertTrue(shot.posX > x);
        assertTrue(Game.mpCurrent < mp);

        ready();
        // 1 MP is below both costs, 2 and 5, so canMove refuses and nothing is spent or spawned.
        Game.mpCurrent = 1;
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_NUM2);
        assertEquals(1, Game.mpCurrent);
        assertNull(effect(4, player));
        assertNull(effect(7, player));
    }

    @Test
    public void keys3And4MarkEnemiesWithin60PxUntilTheyLeaveOrTimeRunsOut() throws Exception {
        int[] keys = {Canvas.KEY_NUM3, Canvas.KEY_NUM4};
        int[] markers = {9, 10};
        for (int k = 0; k < 2; k++) {
            ready();
            Sprite enemy = level.sprites[2];
            park(enemy);
            enemy.setPosition(340, 240);
            // Key 3 is action 2 and key 4 is action 3; they start the player's alert or rage
            // timer.
            press(keys[k]);
            int mp = Game.mpCurrent;
            assertTrue(mp < Game.stats[5]);
            update(1);
            Sprite marker = effect(markers[k], enemy);
            assertNotNull(marker);
            paint();
            int x = marker.posX;
            update(5);
            paint();
            assertTrue("sways", marker.posX != x);
            // A second press while the timer runs is refused by canMove, so MP stays the same.
            press(keys[k]);
            assertEquals(mp, Game.mpCurrent);

            // 70 pixels away, beyond the 60 in the test name, so the marker must go.
            enemy.setPosition(370, 240);
            update(2);
            assertFalse(marker.alive);
            enemy.setPosition(340, 240);
            update(1);
            marker = effect(markers[k], enemy);
            assertNotNull(marker);
            if (k == 0) {
                // Backdates the start by 31 s; the test then expects the marker gone and the start
                // back at -1.
                player.alertStart -= 31000;
            } else {
                player.rageStart -= 31000;
            }
            update(2);
            assertFalse(marker.alive);
            assertEquals(-1, k == 0 ? player.alertStart : player.rageStart);
        }
    }

    @Test
    public void keys6And7PutMarkersOverThePlayerThatFollowItFor60s() throws Exception {
        ready();
        int mp = Game.mpCurrent;
        press(Canvas.KEY_NUM6);
        // Keys 6 and 7 are actions 5 and 6, which put types 8 and 11 over the player.
        press(Canvas.KEY_NUM7);
        assertTrue(Game.mpCurrent < mp);
        Sprite[] markers = {effect(8, player), effect(11, player)};
        player.setPosition(360, 200);
        update(1);
        paint();
        for (Sprite marker : markers) {
            // 16 is the player's frame width, so the marker must still be centred across the
            // player after it moves.
            assertEquals(player.posX + (16 - marker.getWidth()) / 2, marker.posX);
            assertTrue(marker.posY < player.posY + 40 && marker.posY > player.posY - 40);
        }
        // Backdates past 60 s, so both markers must be dead after one update.
        markers[0].healStart -= 61000;
        markers[1].boostStart -= 61000;
        update(1);
        assertFalse(markers[0].alive || markers[1].alive);
    }

    @Test
    public void anEnemyUsingActions2Or3AfterAFlinchMarksThePlayer() {
        ready();
        Sprite enemy = level.sprites[2];
        park(enemy);
        enemy.setPosition(320, 250);
        enemy.alertStart = -1;
        enemy.rageStart = -1;
        // Flinches the enemy up to 200 times, refilling the player's HP and allowing up to 60
        // updates each time, until a strike-back sets the enemy's alert or rage start.
        for (int i = 0; i < 200 && enemy.alertStart < 0 && enemy.rageStart < 0; i++) {
            Game.hpCurrent = Game.stats[4];
            enemy.startAction(true);
            for (int u = 0; u < 60 && (enemy.busy || enemy.urgent); u++) {
                update(1);
            }
        }
        update(1);
        assertTrue(effect(9, player) != null || effect(10, player) != null);

        park(enemy);
        player.alerted = false;
        player.noticed = false;
        // With the player dead, one tick of the enemy must neither alert nor notice it nor mark
        // it; alive is restored at once afterwards.
        player.alive = false;
        enemy.tick();
        player.alive = true;
        assertFalse(player.alerted || player.noticed);
        assertTrue(effect(9, player) == null && effect(10, player) == null);
    }
}
