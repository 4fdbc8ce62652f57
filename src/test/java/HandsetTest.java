import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Hexa in MicroEmulator's headless handset before each test, as the handset starts it,
 * and reads or arranges the canvas's private state by reflection.
 */
public abstract class HandsetTest {
    Hexa midlet;
    GameCanvas canvas;
    Object lock;

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--device", "org/microemu/device/default/handset.xml", "Hexa"});
        midlet = (Hexa) MIDletBridge.getCurrentMIDlet();
        Field screen = Hexa.class.getDeclaredField("screen");
        screen.setAccessible(true);
        canvas = (GameCanvas) screen.get(midlet);
        lock = get("lock");
    }

    Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception {
        return field(name).get(canvas);
    }

    int num(String name) throws Exception {
        return field(name).getInt(canvas);
    }

    void set(String name, int value) throws Exception {
        field(name).setInt(canvas, value);
    }

    int[][] board() throws Exception {
        return (int[][]) get("board");
    }

    Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(canvas, new Object[0]);
    }

    void key(int code) {
        canvas.keyPressed(code);
    }

    /**
     * Polls, holding the lock for each read and for at most five seconds, until the int or long
     * field no longer holds the given value, and returns its value then.
     */
    long changed(String name, long from) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            long value;
            synchronized (lock) {
                value = field(name).getLong(canvas);
            }
            if (value != from || System.currentTimeMillis() > end) {
                return value;
            }
            Thread.sleep(10);
        }
    }

    Image image(String name) throws Exception {
        return (Image) get(name);
    }

    int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Leaves the title and starts a game at the start prompt, with the keys a player presses.
     */
    void newGame() {
        key(Canvas.KEY_NUM5);
        key(Canvas.KEY_NUM5);
    }

    /**
     * Plays a new game with the given score until the spawn cell fills.
     */
    void endGame(int score) throws Exception {
        newGame();
        synchronized (lock) {
            set("score", score);
            board()[0][4] = 1;
        }
        changed("gameOverTime", -1);
    }
}
