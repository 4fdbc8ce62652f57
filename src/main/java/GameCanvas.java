/*
 * Runs a falling-column block game on a MIDP canvas. A background thread, started once loading
 * finishes, drops a three-block vertical piece through a 9-by-15 grid and locks it on landing. It
 * then removes runs of three or more equal blocks in rows, columns and both diagonals, lets the
 * remaining blocks fall, and repeats for chain reactions. Key presses on the event thread move,
 * rotate or drop the piece, switch between the title, play and help screens, and toggle the
 * backlight. Board and piece changes from both threads are made under the shared lock object. All
 * drawing goes into a 128-by-112 off-screen image, which paint copies to the screen 30 pixels
 * down, sometimes along with top logo and bottom bar images.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    /**
     * Width of the off-screen image and of every full-width repaint.
     */
    private static final int screenWidth = 128;
    /**
     * Height of the off-screen image; paint places it at screen y 30, so it covers rows 30 to 141
     * and leaves the strip below for the bottom bar drawn at 142.
     */
    private static final int bufferHeight = 112;
    /**
     * Top-left of the shared window image behind the start and game-over prompts.
     */
    private static final int menuX = 23;
    private static final int menuY = 13;
    private static final int stateTitle = 0;
    private static final int statePlay = 1;
    private static final int stateHelp = 2;
    /**
     * Current screen; title, play and help are the only values, and keyPressed moves between them.
     */
    private int state = stateTitle;
    /**
     * Starts true so the first play screen shows the start prompt; the run loop blinks while it is
     * set, and a key press resets the board once it has been set for long enough.
     */
    private boolean gameOver = true;
    /**
     * Time game over was detected; -1 means the 1500 ms wait in keyPressed has already passed for
     * the very first game.
     */
    private long gameOverTime = -1;
    private boolean backLight = true;
    private static final int hintY = 70;
    private static final int startLevel = 1;
    private static final int boardCols = 9;
    private static final int boardRows = 15;
    private static final int cellSize = 7;
    private static final int blockSize = 7;
    private static final int boardOffsetX = 4;
    private static final int boardOffsetY = 3;
    /**
     * 9 columns of 7 pixels, 63 pixels wide.
     */
    private static final int frameWidth = boardCols * cellSize;
    /**
     * 15 rows of 7 pixels plus one, 106; fillColorRect adds another row when the board frame is
     * filled.
     */
    private static final int frameHeight = boardRows * cellSize + 1;
    private static final int nextX = 92;
    private static final int nextY = 14;
    /**
     * Block type of the power piece; normal types index blockImages, this one draws powerImage
     * instead and is never written into the board.
     */
    private static final int powerId = 5;
    /**
     * Grid indexed [row][col], row 0 at the top; -1 is empty, other values are block types.
     */
    private int[][] board = new int[boardRows][boardCols];
    /**
     * secondStep (1) marks a cell for clearing; -1 means unmarked.
     */
    private int[][] marks = new int[boardRows][boardCols];
    /**
     * Set while a clear round is in progress; the run loop skips its sleep, and key moves are
     * ignored until it is cleared.
     */
    boolean clearing = false;
    private static final int firstStep = 0;
    private static final int secondStep = 1;
    /**
     * The two steps of a clear round.
     */
    int phase = firstStep;
    /**
     * Queued piece shown in the preview; index 0 is its bottom block.
     */
    private int[] nextPiece = new int[3];
    /**
     * Falling piece as three block types stacked vertically: index i sits at row pieceRow - i in
     * column pieceCol, so index 0 is the bottom block.
     */
    private int[] currentPiece = new int[3];
    /**
     * Row of the bottom block; negative while the piece is still entering from above, and rows
     * above 0 are neither drawn nor checked.
     */
    private int pieceRow;
    private int pieceCol;
    /**
     * Every 30 cleared cells raise the level by one.
     */
    private static final int linesPerLevel = 30;
    /**
     * Tick length in milliseconds at level 0; increaseSpeed lowers it.
     */
    private static final int initialDelay = 330;
    private int delay = initialDelay;
    private int level = 0;
    private int score = 0;
    private int lines = 0;
    /**
     * Limits the power piece to one use per game; reset by resetBoard.
     */
    private boolean powerUsed = false;
    private static final int blinkX = 73;
    private static final int blinkY = 71;
    private static final int blinkInterval = 400;
    /**
     * Advanced once per blink; its parity picks which of the two blink images is shown.
     */
    private int blinkTick = 0;
    private static final int hudHeight = 24;
    private static final int hudPad = 7;
    private Image logo;
    private Image bottomBar;
    private Image helpButton;
    private Image quitButton;
    private Image okButton;
    /**
     * Guards loadAssets so images load and the game thread starts only once.
     */
    private boolean loaded = false;
    private Image openImage;
    private Image brandImage;
    private Image rightImage;
    private Image windowImage;
    private Image startImage;
    private Image gameOverImage;
    private Image powerImage;
    /**
     * Loaded from e1 and e2.
     */
    private Image[] blinkImages = new Image[2];
    /**
     * Block images for types 0 to 4, loaded from block0 to block4.
     */
    private Image[] blockImages = new Image[5];
    private Image[] digitImages = new Image[10];
    /**
     * Off-screen image that every draw method writes to; paint copies it to the screen.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Graphics.TOP | Graphics.LEFT (16 | 4).
     */
    private static final int anchorTopLeft = 20;
    private static final int colorBlack = 0;
    private static final int colorWhite = 0xffffff;
    private static final int colorGray = 0xaaaaaa;
    private static final int colorDarkGray = 0x444444;
    /**
     * When set, the next paint also draws the logo and bottom bar and widens the clip to the whole
     * screen; paint clears it.
     */
    private boolean fullRepaint = false;
    private Hexa midlet;
    /**
     * Paint blacks out the strip under the buffer on its first call only.
     */
    private boolean firstPaint = true;
    /**
     * Number of regions merged into the dirty box since the last flush; zero means the next
     * markDirty starts a new box.
     */
    private int dirtyCount = 0;
    /**
     * The dirty box is kept as inclusive left, top, right and bottom edges.
     */
    private int dirtyX;
    private int dirtyY;
    private int dirtyRight;
    private int dirtyBottom;
    /**
     * Number of drawLoading calls in loadAssets; the progress bar reaches full width on the last
     * one.
     */
    private int loadSteps = 5;
    private int loadStep = 0;
    /**
     * Shared between the game thread and key events; board and piece changes are made while
     * holding it.
     */
    private Object lock = new Object();
    private long lastTick = 0;
    /**
     * Source of block types for new pieces.
     */
    private Random random = new Random();
    private static final int boardPadX = 4;
    private static final int boardPadY = 5;
    private static final int previewCellX = 7;
    private static final int previewCellY = 7;
    private static final int scoreX = 118;
    private static final int scoreY = 62;
    private static final int hudPadX = 5;
    private static final int levelX = 118;
    private static final int levelY = 42;
    private static final int hudPadY = 5;
    /**
     * Page of the help screens: 0 key list, 1 high-score reset prompt, 2 reset confirmation.
     */
    private int helpPage = 0;
    private static final String[] helpTitles = {"HELP", "RESET", "RESET"};
    /**
     * Lines per help page; drawHelpScreen replaces the first line of page 1 with the current high
     * score on every draw.
     */
    private static final String[][] helpText = {
        {"Game Key", " 7,LEFT : move left", " 9,RIGHT: move right", " 0,DOWN : drop", " 8,UP   : change", " #      : power block", " *      : back light"},
        {"", "", "If you want to RESET", "high score,", "press '#' button NOW."},
        {"High score was reset.", "", "Press any key."}
    };
    private static final String[] emptyStrings = new String[0];
    /**
     * Best score since the last reset; raised by updateHighScore and zeroed by clearHighScore when
     * play starts from the title.
     */
    private int highScore = 0;

    /**
     * Creates the off-screen buffer before any drawing and fills the board with empty cells and
     * random current and next pieces; images are not loaded until initialize.
     */
    GameCanvas(Hexa app) {
        midlet = app;
        buffer = Image.createImage(screenWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        resetBoard(false);
    }

    /**
     * Loads images, on the first call only, and draws the current screen; it must run before
     * anything that draws images.
     */
    void initialize() {
        loadAssets();
        drawState();
    }

    /**
     * Copies the buffer to screen y 30. With fullRepaint set, the clip spans the full 160-pixel
     * height and the logo and bottom bar are redrawn; otherwise the clip is limited to the buffer
     * area so those images are left untouched.
     */
    public void paint(Graphics g) {
        if (firstPaint) {
            firstPaint = false;
            // fillColorRect adds a row, so this blacks out 17 rows starting at y 112.
            fillColorRect(g, 0, bufferHeight, screenWidth, 16, colorBlack);
        }
        if (fullRepaint) {
            g.setClip(0, 0, screenWidth, 160);
            g.drawImage(logo, 0, 0, anchorTopLeft);
            g.drawImage(bottomBar, 0, 142, anchorTopLeft);
            fullRepaint = false;
        } else {
            g.setClip(0, 30, screenWidth, bufferHeight);
        }
        g.drawImage(buffer, 0, 30, anchorTopLeft);
    }

    /**
     * Asks for a repaint matching what paint will draw: the whole screen on the title or when a
     * full repaint is pending in play, otherwise only the buffer area.
     */
    private void repaintGame() {
        if ((state == statePlay && fullRepaint) || state == stateTitle) {
            repaint(0, 0, screenWidth, 160);
        } else {
            repaint(0, 30, screenWidth, bufferHeight);
        }
    }

    private void repaintRegion(int x, int y, int width, int height) {
        repaint(x, y, width, height);
    }

    /**
     * Grows the dirty box to cover the rectangle. Example: (10, 20, 5, 5) then (0, 0, 3, 3) gives
     * left 0, top 0, right 14, bottom 24.
     */
    private void markDirty(int x, int y, int width, int height) {
        if (dirtyCount == 0) {
            dirtyX = x;
            dirtyY = y;
            dirtyRight = x + width - 1;
            dirtyBottom = y + height - 1;
        } else {
            if (x < dirtyX) {
                dirtyX = x;
            }
            if (y < dirtyY) {
                dirtyY = y;
            }
            int right = x + width - 1;
            int bottom = y + height - 1;
            if (right > dirtyRight) {
                dirtyRight = right;
            }
            if (bottom > dirtyBottom) {
                dirtyBottom = bottom;
            }
        }
        dirtyCount++;
    }

    private void markWholeScreen() {
        markDirty(0, 0, screenWidth, bufferHeight);
    }

    /**
     * Requests a repaint of the merged box and starts a new one; width and height are rebuilt from
     * the inclusive edges.
     */
    private void flushDirty() {
        dirtyCount = 0;
        repaintRegion(dirtyX, dirtyY, dirtyRight - dirtyX + 1, dirtyBottom - dirtyY + 1);
    }

    /**
     * Returns null instead of throwing when the resource cannot be read.
     */
    private Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    private Image loadPngImage(String name) {
        return loadImage("/png/" + name + ".png");
    }

    /**
     * Fills every slot from files named prefix plus a number counting up from startIndex; digits
     * use d0 to d9, blink frames e1 and e2.
     */
    private void loadImageSeries(Image[] arr, String prefix, int startIndex) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = loadImage("/png/" + prefix + (i + startIndex) + ".png");
        }
    }

    /**
     * Draws one step of the loading screen and forces it out with serviceRepaints, so it shows
     * while images load on this thread. The bar width is computed multiply-first in integers: step
     * 1 of 5 gives 108 * 1 / 5 = 21 pixels, and step 5 gives the full 108.
     */
    private void drawLoading(String message) {
        int maxWidth = 108;
        int barLeft = 10;
        int barTop = 51;
        int barHeight = 10;
        // Incremented before drawing, so the first call already shows a partial bar.
        loadStep++;
        drawFrame(bufferGraphics, barLeft - 1, barTop - 1, maxWidth + 2, barHeight + 2, colorBlack);
        fillColorRect(bufferGraphics, barLeft, barTop, maxWidth * loadStep / loadSteps, barHeight, colorDarkGray);
        // Blanks the message strip above the bar so a shorter message does not leave parts of the
        // previous one visible.
        fillColorRect(bufferGraphics, 0, barTop - 16, screenWidth, 15, colorWhite);
        bufferGraphics.setColor(colorBlack);
        bufferGraphics.drawString(message, 64, barTop - 16, Graphics.HCENTER | Graphics.TOP);
        bufferGraphics.drawString("Ever Hexa", 64, 10, Graphics.HCENTER | Graphics.TOP);
        repaintGame();
        serviceRepaints();
    }

    /**
     * Synchronized, together with the loaded flag, so a second call returns at once. Images load
     * in five stages with a progress step before each, and the game thread is started only after
     * every image load has been attempted.
     */
    private synchronized void loadAssets() {
        if (loaded) {
            return;
        }
        loaded = true;
        bufferGraphics.setColor(colorWhite);
        // Clears to white; the height runs past the buffer and is clipped.
        bufferGraphics.fillRect(0, 0, screenWidth, 160);
        drawLoading("Loading openning..");
        openImage = loadPngImage("open");
        brandImage = loadPngImage("javagame");
        logo = loadPngImage("logo");
        bottomBar = loadPngImage("bottom");
        drawLoading("Loading decorations..");
        windowImage = loadPngImage("mwindow");
        startImage = loadPngImage("start");
        gameOverImage = loadPngImage("gameover");
        rightImage = loadPngImage("right");
        powerImage = loadPngImage("power");
        loadImageSeries(blinkImages, "e", 1);
        drawLoading("Loading numbers..");
        loadImageSeries(digitImages, "d", 0);
        drawLoading("Loading blocks..");
        loadImageSeries(blockImages, "block", 0);
        drawLoading("Loading softkeys..");
        helpButton = loadPngImage("help");
        quitButton = loadPngImage("quit");
        okButton = loadPngImage("ok");
        // Starts the game loop; the loaded guard keeps this to one thread.
        new Thread(this).start();
    }

    /**
     * One tick per loop. Normal ticks sleep for delay, then land or lower the piece; while a clear
     * round runs, the sleep is skipped so its steps follow one another at once. Any exception ends
     * the loop and the thread.
     */
    public void run() {
        try {
            while (true) {
                if (!clearing) {
                    Thread.sleep(delay);
                }
                lastTick = System.currentTimeMillis();
                // Blocks here blinking until a key press resets the board or the screen leaves
                // play.
                if (state == statePlay && gameOver) {
                    animateGameOver();
                }
                synchronized (lock) {
                    if (state == statePlay && !gameOver) {
                        // A clear round: first the compacted board is redrawn, then the next pass
                        // checks for new runs formed by the fallen blocks, repeating until none
                        // remain.
                        if (clearing) {
                            if (phase == firstStep) {
                                // Grays each column above its top block, covering blocks that
                                // moved down, then draws every block at its new place.
                                drawColumnFill(bufferGraphics);
                                drawBoard(bufferGraphics);
                                repaintGame();
                                phase = secondStep;
                            } else if (phase == secondStep) {
                                // Chain step: clearRuns leaves clearing set if the shifted blocks
                                // formed new runs, and the next piece is brought in only when it
                                // does not.
                                clearRuns();
                                if (!clearing) {
                                    advanceQueue();
                                    drawNextPreview();
                                }
                            }
                        } else {
                            if (hasLanded()) {
                                // A power piece is not locked; it removes every block of the type
                                // it landed on.
                                if (currentPiece[0] == powerId) {
                                    eraseSameColor();
                                } else {
                                    lockPiece();
                                    clearRuns();
                                }
                                // The next piece waits until the clear round ends.
                                if (!clearing) {
                                    advanceQueue();
                                    drawNextPreview();
                                }
                            }
                            // Checked after each normal tick, including right after a new piece
                            // arrives; a block in the top cell of the middle column ends the game.
                            gameOver = isGameOver();
                            if (!gameOver) {
                                if (!clearing) {
                                    // Held back during a clear round so the piece stays put.
                                    stepDown();
                                }
                            } else {
                                // Stamps the time so keyPressed waits 1500 ms before a key can
                                // start a new game.
                                gameOverTime = System.currentTimeMillis();
                                updateHighScore();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the next blink frame every 400 ms, checking under the lock each time so it returns as
     * soon as a key press ends game over or changes the state; sleeping outside the lock lets key
     * presses get through.
     */
    private void animateGameOver() {
        try {
            while (true) {
                synchronized (lock) {
                    if (state != statePlay || !gameOver) {
                        return;
                    }
                    blinkTick++;
                    drawBlink();
                }
                Thread.sleep(blinkInterval);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the event thread. The star key is handled before taking the lock and works on every
     * screen; other keys are handled under the lock according to the current state.
     */
    public void keyPressed(int key) {
        int action = getGameAction(key);
        if (key == KEY_STAR) {
            backLight = !backLight;
            // Integer.MAX_VALUE keeps the backlight on; 0 turns it off.
            Display.getDisplay(midlet).flashBacklight(backLight ? Integer.MAX_VALUE : 0);
            return;
        }
        synchronized (lock) {
            // Any key on the title starts play; gameOver is still set from construction, so the
            // start prompt is shown and a further key starts the game.
            if (state == stateTitle) {
                clearHighScore();
                state = statePlay;
                fullRepaint = true;
                drawState();
            } else if (state == stateHelp) {
                handleHelpKey(key, action);
            } else if (state != statePlay) {
                return;
            } else {
                // device-specific quit key code
                if (key == 131) {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                    return;
                }
                // left soft key: the help and high-score reset pages
                if (key == -6) {
                    state = stateHelp;
                    drawHelpScreen();
                    return;
                }
                if (gameOver) {
                    // Ignores keys for 1500 ms after game over; for the first game gameOverTime is
                    // -1, so the wait has already passed.
                    if (gameOverTime + 1500 < System.currentTimeMillis()) {
                        resetBoard(true);
                        drawState();
                    }
                } else if (!clearing) {
                    boolean moved = false;
                    if (key == KEY_NUM7 || action == LEFT) {
                        moved = moveLeft();
                    } else if (key == KEY_NUM9 || action == RIGHT) {
                        moved = moveRight();
                    } else if (key == KEY_NUM0 || action == DOWN) {
                        // Counted as a move even though the piece only reaches its landing row; it
                        // is locked by the next tick of the run loop.
                        hardDrop();
                        moved = true;
                    } else if (key == KEY_NUM8 || action == UP || action == FIRE) {
                        moved = rotatePiece();
                    } else if (key == KEY_POUND && !powerUsed) {
                        powerUsed = true;
                        setPowerNext();
                        drawNextPreview();
                    }
                    if (moved) {
                        lastTick = System.currentTimeMillis();
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Checks the cell left of each of the three blocks; cells above the board are skipped, so a
     * piece still entering can move as long as its visible cells are free. The old cells are
     * grayed before the column changes, then the blocks are drawn in the new column.
     */
    private boolean moveLeft() {
        try {
            for (int i = 0; i < 3; i++) {
                int row = pieceRow - i;
                int col = pieceCol - 1;
                if (col < 0) {
                    return false;
                }
                if (row >= 0) {
                    if (board[row][col] != -1) {
                        return false;
                    }
                }
            }
            drawPieceCells(bufferGraphics, false);
            pieceCol--;
            drawPieceCells(bufferGraphics, true);
            repaintGame();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mirror of moveLeft, checking the column to the right against the right edge.
     */
    private boolean moveRight() {
        try {
            for (int i = 0; i < 3; i++) {
                int row = pieceRow - i;
                int col = pieceCol + 1;
                if (col >= boardCols) {
                    return false;
                }
                if (row >= 0) {
                    if (board[row][col] != -1) {
                        return false;
                    }
                }
            }
            drawPieceCells(bufferGraphics, false);
            pieceCol++;
            drawPieceCells(bufferGraphics, true);
            repaintGame();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cycles the block types upward: [a, b, c] becomes [b, c, a], so the old middle block moves to
     * the bottom. The cells stay the same, so they are redrawn without erasing, and true is
     * returned unless drawing throws.
     */
    private boolean rotatePiece() {
        try {
            int first = currentPiece[0];
            currentPiece[0] = currentPiece[1];
            currentPiece[1] = currentPiece[2];
            currentPiece[2] = first;
            drawPieceCells(bufferGraphics, true);
            repaintGame();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lowers the piece one row; the redraw also grays the cell the top block just left.
     */
    private void stepDown() {
        try {
            pieceRow++;
            drawFallingPiece(bufferGraphics);
            repaintGame();
        } catch (Exception e) {
        }
    }

    /**
     * Grays the piece, then moves it down until hasLanded reports the floor or a taken cell below,
     * and draws it there.
     */
    private void hardDrop() {
        try {
            drawPieceCells(bufferGraphics, false);
            while (true) {
                if (hasLanded()) {
                    drawPieceCells(bufferGraphics, true);
                    repaintGame();
                    return;
                }
                pieceRow++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the top cell of the middle column, where new pieces enter, is checked; when it is
     * filled, the game-over window is drawn over the board.
     */
    private boolean isGameOver() {
        if (board[0][boardCols / 2] != -1) {
            drawGameOverPrompt(bufferGraphics);
            repaintGame();
            return true;
        }
        return false;
    }

    // true when the cell below the piece is the floor or an occupied cell
    private boolean hasLanded() {
        // Only the bottom block's column matters, since the piece is one column wide. A piece
        // whose next row is still above the board has not landed; a piece on the bottom row has.
        int nextRow = pieceRow + 1;
        if (nextRow < boardRows) {
            if (nextRow < 0) {
                return false;
            }
            if (board[nextRow][pieceCol] == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes each block into the board at its row; blocks still above row 0 are dropped, so only
     * the visible part of the piece is kept.
     */
    private void lockPiece() {
        for (int i = 0; i < 3; i++) {
            int row = pieceRow - i;
            if (row >= 0) {
                board[row][pieceCol] = currentPiece[i];
            }
        }
    }

    /**
     * Handles a landed power piece: grays its cells, then marks every board cell matching the type
     * directly below it, clears them and compacts the columns as clearRuns does. A power piece
     * resting on the floor clears nothing.
     */
    private void eraseSameColor() {
        drawPieceCells(bufferGraphics, false);
        repaintGame();
        if (pieceRow + 1 >= boardRows) {
            return;
        }
        int cleared = 0;
        boolean hasMatch = false;
        // hasLanded and the floor check above guarantee this cell holds a block, so at least one
        // match exists.
        int color = board[pieceRow + 1][pieceCol];
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                if (board[row][col] == color) {
                    marks[row][col] = secondStep;
                    hasMatch = true;
                }
            }
        }
        clearing = hasMatch;
        if (hasMatch) {
            phase = firstStep;
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    if (marks[row][col] == secondStep) {
                        board[row][col] = -1;
                        marks[row][col] = -1;
                        cleared++;
                        fillColorRect(bufferGraphics, boardOffsetX + col * cellSize, boardOffsetY + row * cellSize, blockSize, blockSize, colorGray);
                    }
                }
            }
            repaintGame();
            for (int col = 0; col < boardCols; col++) {
                // Compacts each column downward: write is one below the lowest free row; a block
                // already at write - 1 stays, otherwise it moves there and its old cell is
                // emptied. Example: rows 14 and 13 empty, row 12 A, row 11 B gives A at 14 and B
                // at 13.
                int write = boardRows;
                for (int row = boardRows - 1; row >= 0; row--) {
                    if (board[row][col] != -1) {
                        if (write - 1 == row) {
                            write = row;
                        } else {
                            board[write - 1][col] = board[row][col];
                            board[row][col] = -1;
                            write--;
                        }
                    }
                }
            }
        }
        if (cleared == 0) {
            return;
        }
        // Score grows by 10 for each cleared cell beyond two: 3 cells give 10, 5 give 30.
        score += (cleared - 2) * 10;
        lines += cleared;
        // Raises the level at most one step per call, when lines crosses the next multiple of 30:
        // lines going from 28 to 31 gives 31 / 30 = 1, so level 0 becomes 1 and delay drops from
        // 330 to 300.
        if (level != lines / linesPerLevel) {
            level++;
            increaseSpeed();
        }
        drawScore(bufferGraphics);
        drawLevel(bufferGraphics);
        repaintGame();
    }

    // marks runs of three or more equal blocks in rows, columns and both diagonals
    private int clearRuns() {
        // Each line is scanned by comparing each cell with the one before it; streak counts equal
        // neighbour pairs, so a streak of 2 means three equal cells, and empty cells never start a
        // streak. Cells are only marked here, so a block in two crossing runs is cleared and
        // counted once.
        int cleared = 0;
        boolean hasMatch = false;
        for (int row = 0; row < boardRows; row++) {
            int streak = 0;
            int color = board[row][0];
            int start = 0;
            for (int col = 1; col < boardCols; col++) {
                // Example row [-1, 2, 2, 2, 0, ...]: at column 2 the run starts at 1, at column 3
                // the streak is 2, and the break at column 4 marks columns 1 to 3.
                if (color == -1 || board[row][col] != color) {
                    if (streak >= 2) {
                        for (int k = start; k < col; k++) {
                            marks[row][k] = secondStep;
                        }
                        hasMatch = true;
                    }
                    streak = 0;
                } else {
                    if (streak == 0) {
                        start = col - 1;
                    }
                    streak++;
                }
                color = board[row][col];
            }
            // A run reaching the last column has no break after it, so it is marked here.
            if (streak >= 2) {
                for (int k = start; k < boardCols; k++) {
                    marks[row][k] = secondStep;
                }
                hasMatch = true;
            }
        }
        // Same scan down each column.
        for (int col = 0; col < boardCols; col++) {
            int streak = 0;
            int color = board[0][col];
            int start = 0;
            for (int row = 1; row < boardRows; row++) {
                if (color == -1 || board[row][col] != color) {
                    if (streak >= 2) {
                        for (int k = start; k < row; k++) {
                            marks[k][col] = secondStep;
                        }
                        hasMatch = true;
                    }
                    streak = 0;
                } else {
                    if (streak == 0) {
                        start = row - 1;
                    }
                    streak++;
                }
                color = board[row][col];
            }
            if (streak >= 2) {
                for (int k = start; k < boardRows; k++) {
                    marks[k][col] = secondStep;
                }
                hasMatch = true;
            }
        }
        // Down-right diagonals from the left edge; starting rows 13 and 14 are skipped, since
        // their diagonals hold fewer than three cells.
        for (int startRow = 0; startRow < 13; startRow++) {
            int streak = 0;
            int color = board[startRow][0];
            int start = 0;
            for (int step = 1; startRow + step < boardRows && step < boardCols; step++) {
                int row = startRow + step;
                int col = step;
                if (color == -1 || board[row][col] != color) {
                    if (streak >= 2) {
                        for (int k = start; k < step; k++) {
                            marks[startRow + k][k] = secondStep;
                        }
                        hasMatch = true;
                    }
                    streak = 0;
                } else {
                    if (streak == 0) {
                        start = step - 1;
                    }
                    streak++;
                }
                color = board[row][col];
            }
            if (streak >= 2) {
                // The diagonal from startRow holds min(15 - startRow, 9) cells, so a run reaching
                // its end is marked up to there; startRow 10 gives 5.
                for (int k = start; k < Math.min(boardRows - startRow, boardCols); k++) {
                    marks[startRow + k][k] = secondStep;
                }
                hasMatch = true;
            }
        }
        // Down-right diagonals from the top row; columns 7 and 8 give fewer than three cells, and
        // column 0 was covered by the left-edge pass.
        for (int startCol = 1; startCol < 7; startCol++) {
            int streak = 0;
            int color = board[0][startCol];
            int start = 0;
            for (int step = 1; step < boardRows && startCol + step < boardCols; step++) {
                int row = step;
                int col = startCol + step;
                if (color == -1 || board[row][col] != color) {
                    if (streak >= 2) {
                        for (int k = start; k < step; k++) {
                            marks[k][startCol + k] = secondStep;
                        }
                        hasMatch = true;
                    }
                    streak = 0;
                } else {
                    if (streak == 0) {
                        start = step - 1;
                    }
                    streak++;
                }
                color = board[row][col];
            }
            if (streak >= 2) {
                // Rows outnumber columns, so these diagonals end at the right edge after 9 -
                // startCol cells.
                for (int k = start; k < boardCols - startCol; k++) {
                    marks[k][startCol + k] = secondStep;
                }
                hasMatch = true;
            }
        }
        // Up-right diagonals from the left edge; starting rows 0 and 1 are too short.
        for (int startRow = 2; startRow < boardRows; startRow++) {
            int streak = 0;
            int color = board[startRow][0];
            int start = 0;
            for (int step = 1; startRow - step >= 0 && step < boardCols; step++) {
                int row = startRow - step;
                int col = step;
                if (color == -1 || board[row][col] != color) {
                    if (streak >= 2) {
                        for (int k = start; k < step; k++) {
                            marks[startRow - k][k] = secondStep;
                        }
                        hasMatch = true;
                    }
                    streak = 0;
                } else {
                    if (streak == 0) {
                        start = step - 1;
                    }
                    streak++;
                }
                color = board[row][col];
            }
            if (streak >= 2) {
                // From startRow the diagonal holds min(startRow + 1, 9) cells; startRow 4 gives 5.
                for (int k = start; k < Math.min(startRow + 1, boardCols); k++) {
                    marks[startRow - k][k] = secondStep;
                }
                hasMatch = true;
            }
        }
        // Up-right diagonals from the bottom row 14; column 0 was covered by the previous pass.
        for (int startCol = 1; startCol < 7; startCol++) {
            int streak = 0;
            int color = board[14][startCol];
            int start = 0;
            for (int step = 1; 14 - step >= 0 && startCol + step < boardCols; step++) {
                int row = 14 - step;
                int col = startCol + step;
                if (color == -1 || board[row][col] != color) {
                    if (streak >= 2) {
                        for (int k = start; k < step; k++) {
                            marks[14 - k][startCol + k] = secondStep;
                        }
                        hasMatch = true;
                    }
                    streak = 0;
                } else {
                    if (streak == 0) {
                        start = step - 1;
                    }
                    streak++;
                }
                color = board[row][col];
            }
            if (streak >= 2) {
                for (int k = start; k < boardCols - startCol; k++) {
                    marks[14 - k][startCol + k] = secondStep;
                }
                hasMatch = true;
            }
        }
        // Clearing stays set while runs are found, which makes the run loop redraw the board and
        // call this again for chain reactions.
        clearing = hasMatch;
        if (hasMatch) {
            phase = firstStep;
            // Marked cells are emptied and grayed on screen now; the shifted blocks are drawn by
            // the next run-loop step.
            for (int row = 0; row < boardRows; row++) {
                for (int col = 0; col < boardCols; col++) {
                    if (marks[row][col] == secondStep) {
                        board[row][col] = -1;
                        marks[row][col] = -1;
                        cleared++;
                        fillColorRect(bufferGraphics, boardOffsetX + col * cellSize, boardOffsetY + row * cellSize, blockSize, blockSize, colorGray);
                    }
                }
            }
            repaintGame();
            for (int col = 0; col < boardCols; col++) {
                int write = boardRows;
                for (int row = boardRows - 1; row >= 0; row--) {
                    if (board[row][col] != -1) {
                        if (write - 1 == row) {
                            write = row;
                        } else {
                            board[write - 1][col] = board[row][col];
                            board[row][col] = -1;
                            write--;
                        }
                    }
                }
            }
        }
        if (cleared == 0) {
            return 0;
        }
        // Same scoring and level rule as eraseSameColor.
        score += (cleared - 2) * 10;
        lines += cleared;
        if (level != lines / linesPerLevel) {
            level++;
            increaseSpeed();
        }
        drawScore(bufferGraphics);
        drawLevel(bufferGraphics);
        repaintGame();
        // Returns the number of cells cleared; the run loop reads only the clearing flag.
        return cleared;
    }

    /**
     * Moves the queued piece into play and refills the queue with random.nextInt reduced modulo 5,
     * so power blocks never come from here. The new piece starts in the middle column with its
     * bottom block at row -2, entirely above the board.
     */
    private void advanceQueue() {
        for (int i = 0; i < 3; i++) {
            currentPiece[i] = nextPiece[i];
            nextPiece[i] = Math.abs(random.nextInt()) % 5;
        }
        pieceCol = boardCols / 2;
        pieceRow = -2;
    }

    /**
     * Turns the queued piece into three power blocks; it becomes the falling piece at the next
     * advanceQueue.
     */
    private void setPowerNext() {
        for (int i = 0; i < 3; i++) {
            nextPiece[i] = powerId;
        }
    }

    /**
     * Empties the board and marks and calls advanceQueue twice, so both the current and the queued
     * piece are fresh. With started false the game stays in game over, which shows the start
     * prompt; with true, play begins at once.
     */
    private void resetBoard(boolean started) {
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                board[row][col] = -1;
                marks[row][col] = -1;
            }
        }
        advanceQueue();
        advanceQueue();
        delay = initialDelay;
        level = 0;
        score = 0;
        lines = 0;
        powerUsed = false;
        clearing = false;
        phase = firstStep;
        gameOver = !started;
    }

    /**
     * Shortens the tick by 30 ms per level, with a floor of 30: starting from 330, the floor is
     * reached after 10 levels.
     */
    private void increaseSpeed() {
        delay -= 30;
        if (delay < 30) {
            delay = 30;
        }
    }

    /**
     * Draws the three blocks and grays the cell just above them (pieceRow - 3), which the top
     * block held before the last one-row step. Rows above the board are skipped.
     */
    private void drawFallingPiece(Graphics g) {
        int baseX = boardOffsetX + pieceCol * cellSize;
        for (int i = 0; i < 4; i++) {
            int row = pieceRow - i;
            if (row < 0) {
                continue;
            }
            int y = boardOffsetY + row * cellSize;
            if (i < 3) {
                drawBlock(g, currentPiece[i], baseX, y);
            } else {
                fillColorRect(g, baseX, y, blockSize, blockSize, colorGray);
            }
        }
    }

    /**
     * Draws the piece's blocks or, with show false, grays their cells so the piece can be moved.
     */
    private void drawPieceCells(Graphics g, boolean show) {
        int baseX = boardOffsetX + pieceCol * cellSize;
        for (int i = 0; i < 3; i++) {
            int row = pieceRow - i;
            if (row >= 0) {
                int y = boardOffsetY + row * cellSize;
                if (show) {
                    drawBlock(g, currentPiece[i], baseX, y);
                } else {
                    fillColorRect(g, baseX, y, blockSize, blockSize, colorGray);
                }
            }
        }
    }

    private void drawNextPreview() {
        drawNextPieces(bufferGraphics);
        repaintGame();
    }

    /**
     * Draws the queue top to bottom: index 0, the bottom block, lands lowest, at y 28.
     */
    private void drawNextPieces(Graphics g) {
        for (int i = 0; i < 3; i++) {
            drawBlock(g, nextPiece[i], nextX, nextY + (2 - i) * blockSize);
        }
    }

    private void drawDigit(Graphics g, int digit, int x, int y) {
        g.drawImage(digitImages[digit], x, y, anchorTopLeft);
    }

    /**
     * Type -1 would fall outside blockImages, so callers pass only non-empty cells.
     */
    private void drawBlock(Graphics g, int type, int x, int y) {
        if (type == powerId) {
            g.drawImage(powerImage, x, y, anchorTopLeft);
        } else {
            g.drawImage(blockImages[type], x, y, anchorTopLeft);
        }
    }

    /**
     * Draws digits right to left, the ones digit at scoreX, stepping 5 pixels left: 130 puts 0 at
     * 118, 3 at 113 and 1 at 108. A score of 0 still draws one digit, since the loop runs at least
     * once.
     */
    private void drawScore(Graphics g) {
        int value = score;
        int x = scoreX;
        do {
            int digit = value % 10;
            drawDigit(g, digit, x, scoreY);
            value = (value - digit) / 10;
            x -= hudPadX;
        } while (value > 0);
    }

    /**
     * Shows level + 1, so level 0 reads as 1; digits are laid out as in drawScore.
     */
    private void drawLevel(Graphics g) {
        int value = level + 1;
        int x = levelX;
        do {
            int digit = value % 10;
            drawDigit(g, digit, x, levelY);
            value = (value - digit) / 10;
            x -= hudPadX;
        } while (value > 0);
    }

    private void drawStartPrompt(Graphics g) {
        g.drawImage(windowImage, menuX, menuY, anchorTopLeft);
        g.drawImage(startImage, 32, 21, anchorTopLeft);
    }

    private void drawGameOverPrompt(Graphics g) {
        g.drawImage(windowImage, menuX, menuY, anchorTopLeft);
        g.drawImage(gameOverImage, 29, 21, anchorTopLeft);
    }

    private void drawBoardFrame(Graphics g) {
        fillColorRect(g, boardOffsetX, boardOffsetY, frameWidth, frameHeight, colorGray);
    }

    /**
     * For each column, grays the empty cells above its top block (cellSize * row pixels plus
     * fillColorRect's extra row); blocks below are redrawn by drawBoard.
     */
    private void drawColumnFill(Graphics g) {
        for (int col = 0; col < boardCols; col++) {
            int row = 0;
            while (row < boardRows && board[row][col] == -1) {
                row++;
            }
            fillColorRect(g, boardOffsetX + col * cellSize, boardOffsetY, cellSize, cellSize * row, colorGray);
        }
    }

    private void drawBoard(Graphics g) {
        for (int row = 0; row < boardRows; row++) {
            int y = boardOffsetY + row * cellSize;
            for (int col = 0; col < boardCols; col++) {
                if (board[row][col] != -1) {
                    drawBlock(g, board[row][col], boardOffsetX + col * cellSize, y);
                }
            }
        }
    }

    /**
     * Alternates the two blink images on odd and even ticks; a repaint is requested either way.
     */
    private void drawBlink() {
        if (gameOver) {
            int frame = blinkTick % 2;
            bufferGraphics.drawImage(blinkImages[frame], blinkX, blinkY, anchorTopLeft);
        }
        repaintGame();
    }

    private static void drawLeftButton(Graphics g, Image img) {
        g.drawImage(img, 0, 105, anchorTopLeft);
    }

    private static void drawRightButton(Graphics g, Image img) {
        g.drawImage(img, 104, 105, anchorTopLeft);
    }

    private void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private void drawFrame(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        // drawRect spans width - 1 plus one pixels, so width and height here are the outer size.
        g.drawRect(x, y, width - 1, height - 1);
    }

    private void fillColorRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        // One extra row is filled: height 7 covers 8 rows, so each rectangle overlaps the row
        // below by one.
        g.fillRect(x, y, width, height + 1);
    }

    /**
     * Redraws the whole buffer for the current state: the opening image on white for the title, or
     * the full play layout for play. The help screen is drawn by drawHelpScreen instead.
     */
    private void drawState() {
        if (state == stateTitle) {
            fillColorRect(bufferGraphics, 0, 0, screenWidth, bufferHeight, colorWhite);
            bufferGraphics.drawImage(openImage, screenWidth / 2, 56, Graphics.HCENTER | Graphics.VCENTER);
        } else if (state == statePlay) {
            fillColorRect(bufferGraphics, 0, 0, screenWidth, bufferHeight, colorBlack);
            drawFrame(bufferGraphics, 1, 0, 126, bufferHeight, colorWhite);
            drawFrame(bufferGraphics, 1, 0, 69, bufferHeight, colorWhite);
            drawFrame(bufferGraphics, 3, 2, 65, 108, colorWhite);
            bufferGraphics.drawImage(rightImage, 70, 1, anchorTopLeft);
            drawBoardFrame(bufferGraphics);
            drawBoard(bufferGraphics);
            drawNextPieces(bufferGraphics);
            drawLevel(bufferGraphics);
            drawScore(bufferGraphics);
            // In game over, only the start prompt is drawn here, not the game-over window.
            if (gameOver) {
                drawStartPrompt(bufferGraphics);
            }
            bufferGraphics.drawImage(quitButton, 101, 103, anchorTopLeft);
            drawLeftButton(bufferGraphics, helpButton);
        }
        repaintGame();
    }

    /**
     * Page 0 goes to the reset prompt on any key. On page 1 the pound key resets the high score:
     * with it at -1 and score at 0, updateHighScore sets it to 0. Any other key there, or any key
     * on page 2, returns to the play screen with a full redraw.
     */
    void handleHelpKey(int key, int action) {
        if (helpPage == 0) {
            helpPage++;
            drawHelpScreen();
            return;
        }
        if (helpPage == 1 && key == KEY_POUND) {
            highScore = -1;
            score = 0;
            updateHighScore();
            helpPage = 2;
            drawHelpScreen();
            return;
        }
        helpPage = 0;
        state = statePlay;
        fullRepaint = true;
        drawState();
    }

    void drawHelpScreen() {
        fillColorRect(bufferGraphics, 0, 0, screenWidth, 105, colorWhite);
        drawFrame(bufferGraphics, 0, 0, screenWidth, 105, colorBlack);
        fillColorRect(bufferGraphics, 0, 0, screenWidth, 14, colorBlack);
        bufferGraphics.setColor(colorWhite);
        bufferGraphics.drawString(helpTitles[helpPage], 2, 1, anchorTopLeft);
        int y = 15;
        // Rewritten on each draw so page 1 shows the current high score.
        helpText[1][0] = new StringBuffer().append("High score is ").append(highScore).append(".").toString();
        bufferGraphics.setColor(colorBlack);
        for (int i = 0; i < helpText[helpPage].length; i++) {
            bufferGraphics.drawString(helpText[helpPage][i], 2, y + i * 11, anchorTopLeft);
        }
        bufferGraphics.setColor(colorBlack);
        bufferGraphics.drawLine(0, 104, screenWidth, 104);
        fillColorRect(bufferGraphics, 0, 105, screenWidth, 7, colorWhite);
        bufferGraphics.drawImage(brandImage, 64, 105, Graphics.HCENTER | Graphics.TOP);
        drawRightButton(bufferGraphics, okButton);
        repaintGame();
    }

    /**
     * Reads the first four bytes as a big-endian int: {1, 2, 3, 4} gives 0x01020304. The masks
     * stop each byte's sign bit from spreading.
     */
    private int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24)
                + ((bytes[1] & 0xff) << 16)
                + ((bytes[2] & 0xff) << 8)
                + (bytes[3] & 0xff);
    }

    /**
     * Inverse of bytesToInt: splits the value into four bytes, most significant first.
     */
    private byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >> 24 & 0xff);
        bytes[1] = (byte) (value >> 16 & 0xff);
        bytes[2] = (byte) (value >> 8 & 0xff);
        bytes[3] = (byte) (value & 0xff);
        return bytes;
    }

    /**
     * Keeps the larger of the high score and the current score.
     */
    private void updateHighScore() {
        if (score > highScore) {
            highScore = score;
        }
    }

    /**
     * Called when play starts from the title.
     */
    private void clearHighScore() {
        highScore = 0;
    }
}
