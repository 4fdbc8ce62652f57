/*
 * Checks the help screen opened with the left soft key after a game: key 1 turns from page 0 to
 * page 1, which shows the high score; pound there clears it and moves to page 2, and key 1 then
 * returns to play.
 */
import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.*;
import org.junit.Test;

public class HelpTest extends HandsetTest {
    static final int LEFT_SOFT_KEY = -6;

    @Test
    public void theHelpPagesResetTheHighScoreWithPound() throws Exception {
        endGame(40);
        key(LEFT_SOFT_KEY);
        // State 2 is the help screen, and it opens on page 0.
        assertEquals(2, num("state"));
        assertEquals(0, num("helpPage"));
        key(Canvas.KEY_NUM1);
        assertEquals(1, num("helpPage"));
        assertEquals("High score is 40.", ((String[][]) get("helpText"))[1][0]);
        key(Canvas.KEY_POUND);
        assertEquals(2, num("helpPage"));
        assertEquals(0, num("highScore"));
        key(Canvas.KEY_NUM1);
        assertEquals(1, num("state"));
        assertEquals(0, num("helpPage"));
        // the play screen is drawn again, with the HELP button at the bottom left
        assertEquals(pixel(image("helpButton"), 0, 0), pixel(image("buffer"), 0, 105));
    }

    @Test
    public void anotherKeyOnTheResetPageReturnsWithoutResetting() throws Exception {
        endGame(40);
        key(LEFT_SOFT_KEY);
        key(Canvas.KEY_NUM1);
        // The second 1 on page 1 goes straight back to play, skips page 2 and keeps the high score
        // of 40.
        key(Canvas.KEY_NUM1);
        assertEquals(1, num("state"));
        assertEquals(40, num("highScore"));
    }
}
