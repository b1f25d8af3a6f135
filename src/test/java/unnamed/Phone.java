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
        if (game == null) {
            start();
        }
    }

    /** Stops the loop and waits out the update it may be in. */
    protected static void pause() throws InterruptedException {
        game.pause(0);
        Thread.sleep(120);
    }

    /** Moves every character but the given ones into the walled top-left corner, where none can move. */
    protected static void park(Sprite... kept) {
        for (int i = 1; i < 51; i++) {
            if (level.sprites[i] != null && !java.util.Arrays.asList(kept).contains(level.sprites[i])) {
                level.sprites[i].setPosition(0, 0);
            }
        }
    }

    protected static void update(int times) {
        for (int i = 0; i < times; i++) {
            level.update();
        }
    }
}
