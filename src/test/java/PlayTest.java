/*
 * Drives games through the canvas's key handler and its tick, then checks the board, piece, score
 * and level fields and pixels of the drawn buffer. The board is read as board[row][col], 15 rows
 * by 9 columns, with -1 for an empty cell. Tests that race the game thread arrange and assert
 * while holding the canvas lock, and wait for a tick with changed on pieceRow or gameOverTime. The
 * clearing tests call the private clearRuns directly, so no tick is needed for them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.*;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest extends HandsetTest {
    /**
     * Handset codes for the arrow keys and fire; the tests expect each to act like a numeric key:
     * LEFT like 7, RIGHT like 9, DOWN like 0, and UP and FIRE like 8.
     */
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    /**
     * One empty row: -1 in each of the nine columns.
     */
    static final int[] EMPTY_ROW = {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    @Test
    public void leavingTheTitleClearsTheHighScoreAndShowsTheStartPrompt() throws Exception {
        set("highScore", 40);
        // From the title, 1 moves to state 1 with gameOver still set, which is the start prompt,
        // and the high score read back is 0.
        key(Canvas.KEY_NUM1);
        assertEquals(1, num("state"));
        assertEquals(0, num("highScore"));
        assertTrue(field("gameOver").getBoolean(canvas));
        // The start prompt window is drawn with its corner at 23, 13 of the buffer.
        assertEquals(pixel(image("windowImage"), 0, 0), pixel(image("buffer"), 23, 13));
    }

    @Test
    public void aKeyAtTheStartPromptStartsAnEmptyGameWithAFallingPiece() throws Exception {
        key(Canvas.KEY_NUM1);
        // Leftover board, score and level are set at the prompt, so the next key must reset each
        // of them.
        board()[14][0] = 2;
        set("score", 30);
        set("level", 2);
        key(Canvas.KEY_NUM1);
        // Holding the lock keeps the game thread from ticking between the new game and these
        // checks.
        synchronized (lock) {
            assertFalse(field("gameOver").getBoolean(canvas));
            for (int row = 0; row < 15; row++) {
                assertArrayEquals(EMPTY_ROW, board()[row]);
            }
            assertEquals(0, num("score"));
            assertEquals(0, num("level"));
            assertEquals(4, num("pieceCol"));
            // A new piece enters in column 4 with its bottom at row -2, above the board; the first
            // tick moves it to -1.
            assertEquals(-2, num("pieceRow"));
            int[] next = (int[]) get("nextPiece");
            // the preview shows nextPiece[0] lowest, at 92, 28
            Image[] blocks = (Image[]) get("blockImages");
            assertEquals(pixel(blocks[next[0]], 0, 0), pixel(image("buffer"), 92, 28));
        }
        assertEquals(-1, changed("pieceRow", -2));
    }

    @Test
    public void movesStopAtTheWallsAndAtBlocks() throws Exception {
        newGame();
        synchronized (lock) {
            set("pieceRow", 5);
            key(Canvas.KEY_NUM7);
            assertEquals(3, num("pieceCol"));
            key(LEFT);
            assertEquals(2, num("pieceCol"));
            // 7 then LEFT take the piece from 4 to 2; 9 then RIGHT bring it back to 4.
            key(Canvas.KEY_NUM9);
            key(RIGHT);
            assertEquals(4, num("pieceCol"));
            set("pieceCol", 0);
            key(Canvas.KEY_NUM7);
            assertEquals(0, num("pieceCol"));
            set("pieceCol", 8);
            key(Canvas.KEY_NUM9);
            assertEquals(8, num("pieceCol"));
            // A piece spans pieceRow and the two rows above, so at row 5 its top block sits in row
            // 3, and the block at row 3, column 7 stops a move left from column 8.
            board()[3][7] = 1;
            key(LEFT);
            assertEquals(8, num("pieceCol"));
        }
    }

    /** Gives the named piece the given colours, bottom first, and returns it. */
    int[] colour(String piece, int[] colours) throws Exception {
        int[] blocks = (int[]) get(piece);
        // Writes into the canvas's own array instead of replacing it, so the returned reference
        // shows later changes such as a colour cycle.
        System.arraycopy(colours, 0, blocks, 0, 3);
        return blocks;
    }

    /** Puts a piece of the given colours in column col with its bottom block on the floor. */
    void landOnFloor(int[] colours, int col) throws Exception {
        colour("currentPiece", colours);
        set("pieceCol", col);
        set("pieceRow", 14);
    }

    @Test
    public void changeCyclesTheBottomColourToTheTop() throws Exception {
        newGame();
        synchronized (lock) {
            int[] piece = colour("currentPiece", new int[] {0, 1, 2});
            // 8 moves the bottom colour to the top: {0, 1, 2} becomes {1, 2, 0}.
            key(Canvas.KEY_NUM8);
            assertArrayEquals(new int[] {1, 2, 0}, piece);
            // UP and FIRE each cycle once more, and three cycles restore the first order.
            key(UP);
            key(FIRE);
            assertArrayEquals(new int[] {0, 1, 2}, piece);
        }
    }

    @Test
    public void dropPutsThePieceOnTheStackAndTheNextTickLocksIt() throws Exception {
        newGame();
        int[] next;
        synchronized (lock) {
            // Copied so the comparison after the tick uses the values from before it.
            next = (int[]) ((int[]) get("nextPiece")).clone();
            colour("currentPiece", new int[] {0, 1, 2});
            board()[14][4] = 3;
            // 0 drops the piece onto the block at row 14, column 4, leaving its bottom at row 13.
            key(Canvas.KEY_NUM0);
            assertEquals(13, num("pieceRow"));
        }
        // Waits for the tick that locks the piece and brings in the next one, whose pieceRow is no
        // longer 13.
        changed("pieceRow", 13);
        synchronized (lock) {
            // Locked bottom first: colour 0 at row 13, then 1 and 2 above it.
            assertEquals(0, board()[13][4]);
            assertEquals(1, board()[12][4]);
            assertEquals(2, board()[11][4]);
            assertArrayEquals(next, (int[]) get("currentPiece"));
            // DOWN drops the new piece onto the locked stack, so its bottom stops at row 10.
            key(DOWN);
            assertEquals(10, num("pieceRow"));
        }
    }

    @Test
    public void aRunOfThreeClearsAndTheColumnAboveCollapses() throws Exception {
        newGame();
        synchronized (lock) {
            board()[14][0] = 2;
            board()[14][1] = 2;
            // The piece's bottom 2 lands in column 2 and completes three 2s in row 14.
            landOnFloor(new int[] {2, 0, 1}, 2);
        }
        changed("pieceRow", 14);
        synchronized (lock) {
            // Three cleared cells score 10, and the 0 and 1 above the cleared cell each fall one
            // row.
            assertEquals(10, num("score"));
            assertArrayEquals(new int[] {-1, -1, 0, -1, -1, -1, -1, -1, -1}, board()[14]);
            assertArrayEquals(new int[] {-1, -1, 1, -1, -1, -1, -1, -1, -1}, board()[13]);
            assertEquals(-1, board()[12][2]);
        }
    }

    @Test
    public void aChainMadeByTheCollapseClearsOnTheFollowingTicks() throws Exception {
        newGame();
        synchronized (lock) {
            board()[14][0] = 1;
            board()[14][1] = 1;
            board()[14][3] = 3;
            board()[14][4] = 3;
            // The piece locks as 1 at row 14 and 3s at rows 13 and 12 of column 2.
            landOnFloor(new int[] {1, 3, 3}, 2);
        }
        changed("pieceRow", 14);
        synchronized (lock) {
            // The row 14 run of 1s in columns 0 to 2 scores 10; column 2 then falls, lining up 3s
            // in columns 2 to 4 for a second 10, and the last 3 settles on the floor.
            assertEquals(20, num("score"));
            assertArrayEquals(new int[] {-1, -1, 3, -1, -1, -1, -1, -1, -1}, board()[14]);
            assertEquals(-1, board()[13][2]);
        }
    }

    /** Fills the given cells with colour 1 on an empty board and returns what clearRuns clears. */
    int clear(int[][] cells) throws Exception {
        for (int row = 0; row < 15; row++) {
            // Resets the rows in place, because board() returns the canvas's own row arrays.
            System.arraycopy(EMPTY_ROW, 0, board()[row], 0, 9);
        }
        for (int i = 0; i < cells.length; i++) {
            board()[cells[i][0]][cells[i][1]] = 1;
        }
        // The result is the number of cells cleared, with a cell that lies in two runs counted
        // once.
        return ((Integer) call("clearRuns")).intValue();
    }

    @Test
    public void runsClearInEveryDirectionUpToTheEdges() throws Exception {
        // Rows, columns and both diagonals, each touching a wall, the floor, the top row or a
        // corner, plus one diagonal in mid-board.
        int[][][] runs = {
            {{14, 0}, {14, 1}, {14, 2}},
            {{14, 6}, {14, 7}, {14, 8}},
            {{0, 3}, {1, 3}, {2, 3}},
            {{12, 0}, {13, 0}, {14, 0}},
            {{5, 1}, {6, 2}, {7, 3}},
            {{12, 0}, {13, 1}, {14, 2}},
            {{0, 6}, {1, 7}, {2, 8}},
            {{9, 4}, {8, 5}, {7, 6}},
            {{2, 0}, {1, 1}, {0, 2}},
            {{14, 6}, {13, 7}, {12, 8}},
        };
        for (int i = 0; i < runs.length; i++) {
            assertEquals("run " + i, 3, clear(runs[i]));
            for (int row = 0; row < 15; row++) {
                assertArrayEquals("run " + i, EMPTY_ROW, board()[row]);
            }
        }
        // Two cells in a row are not a run, so nothing clears.
        assertEquals(0, clear(new int[][] {{14, 0}, {14, 1}}));
        // (14, 0) stands in a row and a column and is counted once
        assertEquals(5, clear(new int[][] {{14, 0}, {14, 1}, {14, 2}, {13, 0}, {12, 0}}));
    }

    @Test
    public void theLevelRisesWhenLinesOverThirtyChangesAndTheTickShortens() throws Exception {
        set("lines", 28);
        // This test starts no game; clearRuns alone updates lines, level and delay.
        clear(new int[][] {{14, 0}, {14, 1}, {14, 2}});
        assertEquals(1, num("level"));
        assertEquals(300, num("delay"));
        // One clear from 28 lines raises the level to 1 with a delay of 300; this second clear
        // leaves both as they are, so the level does not rise with every clear.
        clear(new int[][] {{14, 0}, {14, 1}, {14, 2}});
        assertEquals(1, num("level"));
        assertEquals(300, num("delay"));
    }

    @Test
    public void aPowerPieceErasesEveryBlockOfTheColourUnderIt() throws Exception {
        newGame();
        synchronized (lock) {
            // Pound turns the next piece into the power piece of three 5s.
            key(Canvas.KEY_POUND);
            assertArrayEquals(new int[] {5, 5, 5}, (int[]) get("nextPiece"));
            board()[14][0] = 3;
            board()[13][0] = 1;
            board()[14][4] = 3;
            board()[14][6] = 3;
            // The first piece locks in column 8, where it forms no run, so the power piece becomes
            // current.
            landOnFloor(new int[] {0, 1, 2}, 8);
        }
        changed("pieceRow", 14);
        synchronized (lock) {
            assertArrayEquals(new int[] {5, 5, 5}, (int[]) get("currentPiece"));
            // Dropped in spawn column 4, the power piece rests on the 3 at row 14, so pieceRow
            // becomes 13.
            key(Canvas.KEY_NUM0);
        }
        changed("pieceRow", 13);
        synchronized (lock) {
            // All three 3s are erased for 10, the same score as a run of three; the 1 in column 0
            // falls to the floor, the power piece leaves no block at row 13, column 4, and the 0
            // in column 8 stays.
            assertEquals(10, num("score"));
            assertArrayEquals(new int[] {1, -1, -1, -1, -1, -1, -1, -1, 0}, board()[14]);
            assertEquals(-1, board()[13][4]);
        }
    }

    @Test
    public void powerComesOnceAGameAndOnTheFloorErasesNothing() throws Exception {
        newGame();
        synchronized (lock) {
            key(Canvas.KEY_POUND);
            int[] next = colour("nextPiece", new int[] {0, 1, 2});
            // After the first pound, another pound in the same game leaves the next piece
            // unchanged.
            key(Canvas.KEY_POUND);
            assertArrayEquals(new int[] {0, 1, 2}, next);
            board()[14][0] = 3;
            // With nothing under it, the power piece erases nothing: the 3 in column 0 stays, the
            // score stays 0, and none of its own blocks stay on the board.
            landOnFloor(new int[] {5, 5, 5}, 2);
        }
        changed("pieceRow", 14);
        synchronized (lock) {
            assertEquals(0, num("score"));
            assertArrayEquals(new int[] {3, -1, -1, -1, -1, -1, -1, -1, -1}, board()[14]);
        }
    }

    @Test
    public void aFilledSpawnCellEndsTheGameAndTheHighScoreKeepsTheBest() throws Exception {
        endGame(70);
        long ended;
        synchronized (lock) {
            assertTrue(field("gameOver").getBoolean(canvas));
            assertEquals(70, num("highScore"));
            assertEquals(pixel(image("gameOverImage"), 0, 0), pixel(image("buffer"), 29, 21));
            // A key pressed just after the game ends does not start a new one.
            key(Canvas.KEY_NUM1);
            assertTrue(field("gameOver").getBoolean(canvas));
            // Setting the end time back 1501 ms lets the next key start a new game, which clears
            // the spawn cell.
            field("gameOverTime").setLong(canvas, System.currentTimeMillis() - 1501);
            key(Canvas.KEY_NUM1);
            assertFalse(field("gameOver").getBoolean(canvas));
            assertEquals(-1, board()[0][4]);
            set("score", 30);
            board()[0][4] = 1;
            // Read while holding the lock, so the wait below detects when the second game ends.
            ended = field("gameOverTime").getLong(canvas);
        }
        assertTrue(changed("gameOverTime", ended) != ended);
        // The lower score of 30 leaves the high score at 70.
        assertEquals(70, num("highScore"));
    }

    @Test
    public void theQuitKeyDestroysTheMidlet() throws Exception {
        key(Canvas.KEY_NUM1);
        // Key code 131 destroys the MIDlet, and the bridge then holds no context for it.
        key(131);
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
