/*
 * Tests damage in Level.update: a player swing against enemies and an ally, an enemy strike
 * against the player, and the death of each. swing and strikePlayer set fixed positions and run
 * updates until the hit has landed. count tallies sprites in slots 51 and up by type and by the
 * target that place records. Damage is random from 5 to 10, so the assertions check ranges and
 * colours rather than exact numbers.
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

public class CombatTest extends Phone {

    /** The player, facing right-down, swings once at whatever stands there. */
    private static void swing() throws InterruptedException {
        // 20 pixels left and 10 up from the characters placed at (220, 250), so a swing in
        // direction 1 reaches them.
        player.setPosition(200, 240);
        player.setDirection((byte)1, true);
        press(game.getKeyCode(Canvas.FIRE));
        update(8);
    }

    private static int count(int type, Sprite target) {
        int n = 0;
        // Starts at 51 because place never uses a lower slot.
        for (int i = 51; i < level.sprites.length; i++) {
            if (level.sprites[i] != null && level.sprites[i].type == type && level.sprites[i].target == target) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aSwingHitsAnEnemyOnceItFlinchesThenStrikesBackAtOnce() throws Exception {
        Sprite enemy = level.sprites[1];
        park(enemy);
        enemy.setPosition(220, 250);
        short hitPoints = level.hitPoints[1];
        // The level file gives this character 30 hit points.
        assertEquals(30, hitPoints);
        swing();
        Sprite text = effect(6, enemy);
        assertNotNull(text);
        assertEquals(1, count(6, enemy));
        // Yellow marks damage to a character, and red marks damage to the player.
        assertEquals(0xffff00, text.textColor);
        int damage = hitPoints - level.hitPoints[1];
        assertTrue(damage >= 5 && damage <= 10);
        // A surviving character flinches through startAction(true), which must leave it busy and
        // urgent.
        assertTrue(enemy.busy && enemy.urgent);

        for (int i = 0; i < 60 && enemy.busy; i++) {
            update(1);
        }
        // One update after the flinch ends, the strike-back must appear as type 4.
        update(1);
        assertNotNull(effect(4, enemy));
        assertFalse(enemy.busy || enemy.urgent);
    }

    @Test
    public void anEnemyHitDownToZeroDiesAndFreesItsSlot() throws Exception {
        Sprite enemy = level.sprites[2];
        park(enemy);
        enemy.setPosition(220, 250);
        level.hitPoints[2] = 1;
        swing();
        assertFalse(enemy.alive);
        // The slot is freed by the first pass of a following update.
        assertNull(level.sprites[2]);
        assertEquals(1, count(5, enemy));
    }

    @Test
    public void theSwingSparesACharacterOnThePlayersSide() throws Exception {
        Sprite ally = level.sprites[5];
        park(ally);
        ally.setPosition(220, 250);
        // Set for this case and restored at the end, since other cases read this character's mode.
        ally.mode = 2;
        short hitPoints = level.hitPoints[5];
        swing();
        assertEquals(hitPoints, level.hitPoints[5]);
        assertEquals(0, count(6, ally));
        assertFalse(ally.busy);
        ally.mode = 1;
    }

    /** Runs the game until an enemy strike has hit the player. */
    private static void strikePlayer(Sprite enemy) {
        player.setPosition(200, 240);
        enemy.setPosition(220, 250);
        // At most 40 updates; the loop stops once a damage number appears over the player.
        for (int i = 0; i < 40 && effect(6, player) == null; i++) {
            update(1);
        }
    }

    @Test
    public void anEnemyStrikeHurtsThePlayerNotAnotherEnemy() {
        Sprite enemy = level.sprites[4];
        Sprite bystander = level.sprites[2];
        park(enemy, bystander);
        // The bystander overlaps the player, so the strike also covers it; it is on the attacker's
        // side and must lose nothing.
        bystander.setPosition(196, 236);
        short[] hitPoints = {level.hitPoints[2], level.hitPoints[4]};
        Game.hpCurrent = Game.stats[4];
        strikePlayer(enemy);
        Sprite text = effect(6, player);
        assertNotNull(text);
        assertEquals(0xff0000, text.textColor);
        assertTrue(Game.hpCurrent < Game.stats[4]);
        assertEquals(hitPoints[0], level.hitPoints[2]);
        assertEquals(hitPoints[1], level.hitPoints[4]);
    }

    @Test
    public void atZeroHpThePlayerIsDeadUndrawnAndDeafToKeys() throws Exception {
        Sprite enemy = level.sprites[4];
        park(enemy);
        Game.hpCurrent = 1;
        strikePlayer(enemy);
        assertFalse(player.alive);
        park();
        update(20);

        Image screen = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(screen.getGraphics());
        int[] rgb = new int[1];
        // The centre of the player's 16 by 24 frame shows the floor colour, so the dead player is
        // not drawn.
        screen.getRGB(rgb, 0, 1, player.posX - Game.cameraX + 8, player.posY - Game.cameraY + 12, 1, 1);
        assertEquals(0x8a7f63, rgb[0] & 0xffffff);

        press(game.getKeyCode(Canvas.FIRE));
        press(game.getKeyCode(Canvas.UP));
        update(10);
        assertFalse(player.busy);
        // Still 200: the dead player ignored UP and FIRE.
        assertEquals(200, player.posX);
        player.alive = true;
        Game.hpCurrent = Game.stats[4];
    }
}
