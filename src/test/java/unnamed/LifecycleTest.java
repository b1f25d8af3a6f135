/*
 * Checks that the MIDlet lifecycle drives the game loop: pauseApp freezes frame ticks, startApp
 * restarts them, and destroyApp ends the loop thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tordetix.hor.MainMIDlet;

public class LifecycleTest extends Phone {

    /**
     * Finds the loop by searching every live thread's stack for a Game.run frame.
     */
    private static boolean loopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(Game.class.getName()) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pauseAppFreezesStartAppGoesOnDestroyAppEndsTheLoop() throws Exception {
        MainMIDlet midlet = MainMIDlet.instance;
        game.resume(0, 0);
        midlet.pauseApp();
        // Lets an update already under way finish before the tick count is sampled.
        Thread.sleep(100);
        int ticks = level.frameTicks;
        Thread.sleep(300);
        assertEquals(ticks, level.frameTicks);

        midlet.startApp();
        Thread.sleep(300);
        assertTrue(level.frameTicks > ticks);

        assertTrue(loopRuns());
        midlet.destroyApp(true);
        Thread.sleep(300);
        assertTrue(!loopRuns());
    }
}
