/*
 * Entry point that builds a single Game canvas, makes it the visible screen and runs it on its own
 * thread, then relays platform pause and resume events to it.
 */
package com.tordetix.hor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Game;

public class MainMIDlet extends MIDlet {

    public Game gameCanvas;
    public static MainMIDlet instance;
    public static boolean paused;


    /**
     * 类的构造函数。
     * 创建游戏画布，将其设置为当前 Displayable，并启动画布线程。
     */
    public MainMIDlet() {
        instance = this;
        gameCanvas = new Game(this);

        Display.getDisplay(this).setCurrent(gameCanvas);
        new Thread(gameCanvas).start();
    }

    /**
     * MIDlet 被销毁时调用，释放游戏画布。
     *
     * @param unconditional
     * 				是否无条件销毁
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Later pauseApp or startApp calls see null here and skip the canvas.
        gameCanvas = null;
    }

    /** MIDlet 被暂停时调用，暂停游戏并记录暂停状态。 */
    public void pauseApp() {

        if (gameCanvas != null)
            gameCanvas.pause(0);
        paused = true;
    }

    /**
     * MIDlet 启动或恢复时调用；若此前已暂停则恢复游戏。
     *
     * @throws MIDletStateChangeException
     */
    public void startApp() throws MIDletStateChangeException {
        // On the first startApp paused is still false, so resume runs only after pauseApp has set
        // it.
        if (gameCanvas != null && paused)  {
            gameCanvas.resume(0, 0);
        }
        paused = false;
    }
}
