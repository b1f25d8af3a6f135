/*
 * Checks that Difficulty 2 in the application properties speeds enemies up. The same chase runs
 * under difficulty 2 and then 0, and the harder run must walk farther in 12 updates and strike in
 * fewer updates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class DifficultyTest extends Phone {

    /** Hides Phone's: this phone starts with Difficulty 2 among the application's properties. */
    @BeforeClass
    public static void startPhone() throws Exception {
        // A temporary descriptor holding only the Difficulty line, passed to start as the source
        // of properties.
        File jad = File.createTempFile("hor", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("Difficulty: 2\n");
        writer.close();
        start("--propertiesjad", jad.getPath());
    }

    /** Updates until the chaser strikes; returns how many it took and how far it walked first. */
    private static int[] chase() {
        Sprite enemy = level.sprites[1];
        park(enemy);
        player.setPosition(200, 240);
        enemy.setPosition(264, 240);
        enemy.setDirection((byte)3, true);
        int walked = 0;
        // Returns 200 when no strike comes within 199 updates, so a run without a strike counts as
        // the slowest.
        for (int i = 1; i < 200; i++) {
            update(1);
            if (i == 12) {
                walked = 264 - enemy.posX;
            }
            if (effect(4, enemy) != null) {
                return new int[] {i, walked};
            }
        }
        return new int[] {200, walked};
    }

    @Test
    public void theDifficultyPropertyMakesEnemiesWalkFasterAndStrikeSooner() {
        assertEquals(2, Util.difficulty);
        int[] hard = chase();
        // Set directly, since the property is read only when Game is constructed.
        Util.difficulty = 0;
        int[] easy = chase();
        assertTrue(hard[1] > easy[1]);
        assertTrue(hard[0] < easy[0]);
    }
}
