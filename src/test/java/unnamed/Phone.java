/*
 * Gives tests static handles on the running game, its level and the player, plus helpers that keep
 * the loop paused and drive it by hand: update steps frames, press resumes the loop only for one
 * key, park isolates characters and effect finds their effects. Slot 0 is the player, slots 1 to
 * 50 hold characters and 51 onward hold effects.
 */
package unnamed;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import com.tordetix.hor.MainMIDlet;

/** Starts the real MIDlet in a headless MicroEmulator, once per test JVM, and pauses its loop. */
public abstract class Phone {
    protected static Game game;
    protected static Level level;
    protected static Sprite player;

    protected static void start(final String... extra) throws Exception {
        // Holds four fixed options, then the extras, then the MIDlet class last; one extra gives
        // six slots, with the class at index 5.
        final String[] args = new String[5 + extra.length];
        System.arraycopy(new String[]{"--rms", "memory", "--appclassloader", "system"}, 0, args, 0, 4);
        System.arraycopy(extra, 0, args, 4, extra.length);
        args[args.length - 1] = "com.tordetix.hor.MainMIDlet";
        Thread phone = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        phone.setDaemon(true);
        phone.start();
        // Polls every 100 ms for up to 300 tries, about 30 seconds, until both the MIDlet and its
        // canvas exist.
        for (int i = 0; i < 300 && (MainMIDlet.instance == null || MainMIDlet.instance.gameCanvas == null); i++) {
            Thread.sleep(100);
        }
        game = MainMIDlet.instance.gameCanvas;
        level = Game.level;
        player = level.sprites[0];
        pause();
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        // The fields are static and shared by all subclasses, so a later test class reuses the
        // phone already started.
        if (game == null) {
            start();
        }
    }

    /** Stops the loop and waits out the update it may be in. */
    protected static void pause() throws InterruptedException {
        game.pause(0);
        Thread.sleep(120);
    }

    /** Presses a key as the running game takes it, then pauses the game again. */
    protected static void press(int keyCode) throws InterruptedException {
        game.resume(0, 0);
        game.keyPressed(keyCode);
        pause();
    }

    /**
     * Cuts every character's attack short and moves all but the given ones into the walled
     * bottom-left corner, where none can move; clears the effects that earlier steps left.
     */
    protected static void park(Sprite... kept) {
        for (int i = 1; i < level.sprites.length; i++) {
            Sprite s = level.sprites[i];
            // Empties effect slots except type 12; characters only lose busy and, unless kept,
            // move to (0, 456); slot 0 is never touched.
            if (i > 50 && s != null && s.type != 12) {
                level.sprites[i] = null;
            } else if (i < 51 && s != null) {
                s.busy = false;
                if (!java.util.Arrays.asList(kept).contains(s)) {
                    s.setPosition(0, 456);
                }
            }
        }
    }

    /** The first sprite in the effect slots of the given type put over or in front of owner. */
    protected static Sprite effect(int type, Sprite owner) {
        for (int i = 51; i < level.sprites.length; i++) {
            Sprite s = level.sprites[i];
            if (s != null && s.type == type && s.target == owner) {
                return s;
            }
        }
        return null;
    }

    protected static void update(int times) {
        // Steps the level on the test thread, so the frame count is exact.
        for (int i = 0; i < times; i++) {
            level.update();
        }
    }
}
