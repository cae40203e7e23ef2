/*
 * Runs a take-away game on a 4 by 4 grid of tiles against the computer, drawn into an off-screen
 * buffer and driven by the tick calls of MessageBox. startRound fills the board and queues intro
 * messages, and tick then steps a state machine that hands control to processTurn once the tile
 * animation finishes. processTurn applies the player's keys or, on the computer's turn, calls
 * chooseOpponentMove, which rates candidate runs through readBit and the patternData table.
 * Committed runs blink and are removed before the turn passes. The round ends when the board is
 * empty or 300 seconds pass, and showResultForm then builds the score form.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class PuzzleScreen extends MessageBox
{
    public Random random = new Random();
    public TextField nameField;
    public Image buffer;
    public Graphics bufferGraphics;
    /**
     * Shared by all instances and raised only on the first round of each screen; once it exceeds
     * 5, the intro message is skipped.
     */
    public static int gamesPlayed = 0;
    public int score;
    public int level;
    public int cursorCol;
    public int cursorRow;
    /**
     * Cell index 0..15 of the first chosen cell, or 16 for none; pendingCell uses 16 the same way,
     * and a run spans selected to pendingCell within one row or column.
     */
    public int selected;
    public int pendingCell;
    /**
     * processTurn derives elapsedSeconds from startTime, and resume moves startTime forward by the
     * paused span so paused time is not counted.
     */
    public long startTime;
    public long elapsedSeconds;
    /**
     * Raised once per processTurn call; only its lowest bit is read, to shift the dotted sand
     * streams by one pixel every other tick.
     */
    public int tick;
    public long pauseTime;
    public boolean playerFirst;
    /**
     * Permutation of 0..3 from shuffle, giving the order in which markRun tries run lengths 1 to
     * 4.
     */
    public int[] lengthOrder;
    /**
     * Permutation of 0..15 giving the order in which the computer tries starting cells.
     */
    public int[] cellOrder;
    /**
     * 8192 bytes hold 65536 bits, one for each 16-bit mask of cells built by readBit.
     */
    public byte[] patternData;
    /**
     * Scratch copy of which cells are occupied; markRun clears entries as it walks, so syncMarks
     * rebuilds it from board before each reuse.
     */
    public boolean[] marked;
    /**
     * Set by prepareMove; markRun compares each looked-up bit with it, and a run length counts as
     * good when the two differ.
     */
    public boolean parity;
    public boolean moved;
    public int roundsStarted;
    /**
     * Steps from 0 to 5 at round start; while it is below 5, tiles are drawn with animation icons
     * and tick does not call processTurn.
     */
    public static int animFrame;
    public Image poleImage;
    public Image cursorImage;
    public Image upImage;
    public Image downImage;
    public Image goldImage;
    public static Image[] tileImages;
    /**
     * Cell values: 0 empty, 1 occupied, 2 chosen, 3 being removed, and -1 drawn with goldImage;
     * isOn treats only values above 0 as occupied, so -1 counts as empty.
     */
    public int[] board;
    public final boolean isOn(int value)
    {
        return value > 0;
    }
    public final boolean isMarked(int value)
    {
        return value == 2;
    }
    public final boolean isRemoving(int value)
    {
        return value == 3;
    }
    public int[] nextBoard;
    /**
     * 0 before the first round, 2 to 4 while intro messages show, 1 during play, 7 while a
     * committed run is removed, 5 when the board is empty and 6 when time runs out.
     */
    public int state;
    /**
     * Counts 0 to 4 through the removal animation; the tick that finds it at 4 clears the removing
     * cells.
     */
    public int blinkPhase;
    /**
     * Drawn as one-pixel rings from the box edge outward, so the array length also sets how far
     * the shadow extends.
     */
    public static final int[] outlineColors = new int[] {0xffff00, 0xff0000, 0x000000};

    /**
     * selected and pendingCell start at 0 here and become 16 only in startRound. The 176 by 187
     * buffer matches the area that every drawing routine here fills and clips to.
     */
    public PuzzleScreen(App app)
    {
        super(app);
        this.state = 0;
        this.board = new int[16];
        tileImages = new Image[5];
        this.lengthOrder = new int[4];
        this.cellOrder = new int[16];
        this.patternData = new byte[8192];
        this.marked = new boolean[16];
        this.nextBoard = new int[16];
        this.level = 0;
        super.addCommand(App.menuCommand);
        super.addCommand(App.aboutCommand);
        this.buffer = Image.createImage(176, 187);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    /**
     * Tries Image.createImage up to five times and returns the first image obtained, or null when
     * every attempt throws IOException.
     */
    public static Image loadImage(String path)
    {
        Image image = null;

        for (int attempt = 0; attempt < 5; ++attempt)
        {
            try
            {
                image = Image.createImage(path);
            }
            catch (IOException ignored)
            {
            }

            if (image != null)
            {
                break;
            }
        }

        return image;
    }

    /**
     * Indices 0 to 4 load /index.png into the shared tileImages array, 6 to 10 load the named
     * images and 11 fills patternData; other indices load nothing.
     */
    public final void loadResource(int index)
    {
        if (index < 5)
        {
            tileImages[index] = loadImage("/" + index + ".png");
        }
        else
        {
            switch (index)
            {
                case 6:
                    this.poleImage = loadImage("/Pole.png");
                    break;

                case 7:
                    this.cursorImage = loadImage("/Kursor.png");
                    break;

                case 8:
                    this.goldImage = loadImage("/Gold.png");
                    break;

                case 9:
                    this.upImage = loadImage("/up.png");
                    break;

                case 10:
                    this.downImage = loadImage("/down.png");
                    break;

                case 11:
                    InputStream stream = this.getClass().getResourceAsStream("/Opponent.ini");

                    // A missing resource leaves patternData unchanged.
                    if (stream == null)
                    {
                        return;
                    }

                    try
                    {
                        // Reads until the array is full, however many chunks the stream returns.
                        new DataInputStream(stream).readFully(this.patternData);
                        // An IOException, including the stream ending before the array is full,
                        // skips close and leaves patternData holding whatever was read so far.
                        stream.close();
                    }
                    catch (IOException ignored)
                    {
                    }

                default:
                    break;
            }
        }
    }

    /**
     * Once a round has started, the board is redrawn into the buffer on every paint and copied to
     * the screen; super.paint runs afterwards, so MessageBox output lands on top of the board.
     */
    public final void paint(Graphics graphics)
    {
        if (this.bufferGraphics != null && this.state != 0)
        {
            this.drawBoard(this.bufferGraphics);
            graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        super.paint(graphics);
    }

    /**
     * Columns and rows are 33 pixels apart from an origin of (8, 46); cell 6, in row 1 and column
     * 2, gives x 74 and y 79.
     */
    public final int cellX(int cell)
    {
        return 8 + cell % 4 * 33;
    }

    public final int cellY(int cell)
    {
        return 46 + cell / 4 * 33;
    }

    /**
     * Centres a smaller icon in the area of tileImages[1], using the height difference for both x
     * and y.
     */
    public final void drawCellIcon(Graphics graphics, int cell, int imageIndex)
    {
        int offset = (tileImages[1].getHeight() - tileImages[imageIndex].getHeight()) / 2;
        graphics.drawImage(tileImages[imageIndex], this.cellX(cell) + offset, this.cellY(cell) + offset, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawCell(Graphics graphics, int cell)
    {
        int value = this.board[cell];

        // Gold cells ignore the animation and blink state.
        if (value == -1)
        {
            graphics.drawImage(this.goldImage, this.cellX(cell), this.cellY(cell), Graphics.TOP | Graphics.LEFT);
        }
        else if (this.isOn(value))
        {
            // During the round-start animation each occupied cell shows icon 5 - animFrame, so
            // frame 1 shows icon 4 and frame 4 shows icon 1; frame 0 draws nothing.
            if (animFrame < 5)
            {
                if (animFrame > 0)
                {
                    this.drawCellIcon(graphics, cell, 5 - animFrame);
                }
            }
            else if (this.isRemoving(value))
            {
                // Removing cells show icons 1 to 4 while blinkPhase runs from 0 to 3, and draw
                // nothing at phase 4, just before processTurn clears them.
                if (this.blinkPhase < 4)
                {
                    this.drawCellIcon(graphics, cell, 1 + this.blinkPhase);
                }
            }
            else if (this.isMarked(value))
            {
                graphics.drawImage(tileImages[1], this.cellX(cell), this.cellY(cell), Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                graphics.drawImage(tileImages[0], this.cellX(cell), this.cellY(cell), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Clears to white and lays the Pole background, then the cells, cursor and HUD, so each later
     * layer overlaps the earlier ones.
     */
    private final void drawBoard(Graphics graphics)
    {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 176, 187);
        graphics.drawImage(this.poleImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        for (int cell = 0; cell < 16; ++cell)
        {
            this.drawCell(graphics, cell);
        }

        // The cursor shows only on the player's turn during play, one pixel up and left of the
        // cell origin.
        if (this.playerFirst && this.state == 1)
        {
            graphics.drawImage(this.cursorImage, 7 + 33 * this.cursorCol, 45 + 33 * this.cursorRow, Graphics.TOP | Graphics.LEFT);
        }

        this.drawHud(graphics);
    }

    /**
     * Formats seconds as minutes and two-digit seconds, so 125 gives 2:05; any value above 300 is
     * shown as 5:00.
     */
    private final String formatTime(long seconds)
    {
        String text = Long.toString(seconds / 60L) + ":";

        if (seconds % 60L < 10L)
        {
            text = text + "0";
        }

        String result = text + seconds % 60L;

        if (seconds > 300L)
        {
            result = "5:00";
        }

        return result;
    }

    private final void drawHud(Graphics graphics)
    {
        graphics.setFont(TextScreen.boldFont);
        graphics.setColor(0);
        // The upper time counts down from 300 seconds and the lower one counts up.
        graphics.drawString(this.formatTime(300L - this.elapsedSeconds), 175, 44, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(this.formatTime(this.elapsedSeconds), 175, 176, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setStrokeStyle(Graphics.DOTTED);
        graphics.setColor(0x993300);

        // The dotted streams are skipped at zero elapsed time; adding tick & 1 to their top moves
        // the dots by one pixel every other tick.
        if (this.elapsedSeconds != 0L)
        {
            graphics.drawLine(158, 109 + (this.tick & 1), 158, 134);
        }

        graphics.setColor(0xFFC26A);

        if (this.elapsedSeconds != 0L)
        {
            graphics.drawLine(157, 109 + (this.tick & 1) + 3, 157, 134);
            graphics.drawLine(159, 109 + (this.tick & 1) + 4, 159, 134);
        }

        graphics.setStrokeStyle(Graphics.SOLID);
        // sandLevel rises by one every 30 seconds, from 0 to 10 at the limit. At 90 seconds it is
        // 3: the upper image is clipped to rows 100 to 108 and the lower image is drawn at y 131
        // inside its fixed clip, so less of the top and more of the bottom shows.
        int sandLevel = (int)this.elapsedSeconds / 30;
        graphics.setClip(149, 97 + sandLevel, 19, 12 - sandLevel);
        graphics.drawImage(this.upImage, 149, 97, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(149, 109, 19, 26);
        graphics.drawImage(this.downImage, 149, 135 - sandLevel - 1, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full buffer so later drawing is not cut off.
        graphics.setClip(0, 0, 176, 187);
    }

    /**
     * Wraps the message to 156 pixels and sizes the box to the widest line plus 8 by the line
     * count times boldLineHeight plus 8, centred on the 176 by 187 area.
     */
    public final void drawMessageBox(Graphics graphics, String message)
    {
        String[] lines = TextScreen.wrapText(message, 156, TextScreen.boldFont);
        int lineCount = lines.length;
        int boxWidth = 0;

        for (int line = 0; line < lineCount; ++line)
        {
            if (boxWidth < TextScreen.boldFont.stringWidth(lines[line]))
            {
                boxWidth = TextScreen.boldFont.stringWidth(lines[line]);
            }
        }

        boxWidth += 8;
        int boxHeight = lineCount * TextScreen.boldLineHeight + 8;
        graphics.setFont(TextScreen.boldFont);
        int boxX = (176 - boxWidth) / 2;
        int boxY = (187 - boxHeight) / 2;
        graphics.setColor(0x505050);
        // The grey shadow is offset by 2 pixels and enlarged by the ring count so it still shows
        // past the outermost outline.
        graphics.fillRect(boxX + 2, boxY + 2, boxWidth + outlineColors.length, boxHeight + outlineColors.length);
        graphics.setColor(0x0000CF);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);

        // Ring 0 lies on the box edge and each later ring one pixel further out.
        for (int ring = 0; ring < outlineColors.length; ++ring)
        {
            graphics.setColor(outlineColors[ring]);
            graphics.drawRect(boxX - ring, boxY - ring, boxWidth + 2 * ring, boxHeight + 2 * ring);
        }

        boxY += 4;

        for (int line = 0; line < lineCount; ++line)
        {
            graphics.setColor(0xFF0000);
            // Each line is drawn in red one pixel right and down, then in yellow at centre x 88,
            // which gives a drop shadow.
            graphics.drawString(lines[line], 89, boxY + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFFFF00);
            graphics.drawString(lines[line], 88, boxY, Graphics.TOP | Graphics.HCENTER);
            boxY += TextScreen.boldLineHeight;
        }
    }

    /**
     * MessageBox updates first. While a message still has ticks left, nothing else advances, so
     * each intro or result message is held for its full time before the next state acts.
     */
    public final void tick()
    {
        super.tick();

        if (this.remainingTicks != 0)
        {
            return;
        }

        // Once the countdown has ended, any message is cleared before the state acts.
        super.showMessage(null);

        switch (this.state)
        {
            case 1:
            case 7:
                if (animFrame < 5)
                {
                    ++animFrame;
                }
                else
                {
                    this.processTurn();
                }

                break;

            // States 2, 3 and 4 form the intro chain: each shows the next message and waits for it
            // to expire on later ticks.
            case 2:
                this.state = 3;
                super.showMessage(this.app.getString(16));
                break;

            case 3:
                this.state = 4;
                super.showMessage(this.playerFirst ? this.app.getString(17) : this.app.getString(18));
                break;

            // The clock restarts here so time spent on the intro messages is not counted, and keys
            // pressed during them are dropped.
            case 4:
                this.startTime = System.currentTimeMillis();
                lastKey = 0;
                this.state = 1;
                break;

            // After the result message expires, the result form replaces this screen.
            case 5:
            case 6:
                this.showResultForm();
        }

        if (super.isRunning())
        {
            super.redraw();
        }
    }

    /**
     * Called once per tick during play or removal. It applies one key press or the computer's
     * choice, rebuilds the cell marks, advances the removal blink, passes the turn and updates the
     * clock, then checks both end conditions.
     */
    private final void processTurn()
    {
        this.moved = false;

        if (this.playerFirst && this.state == 1)
        {
            switch (lastKey)
            {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    // Moves wrap around the grid: adding 3 modulo 4 steps back by one, so moving
                    // up from row 0 gives row 3.
                    this.cursorRow = (this.cursorRow + 3) % 4;
                    this.app.playSound(3);
                    break;

                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    this.cursorCol = (this.cursorCol + 3) % 4;
                    this.app.playSound(3);
                    break;

                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    this.cursorCol = (this.cursorCol + 1) % 4;
                    this.app.playSound(3);
                    break;

                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    this.cursorRow = (this.cursorRow + 1) % 4;
                    this.app.playSound(3);
                    break;

                case Canvas.FIRE:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM9:
                    // Presses act only on occupied cells; moved tells the code below to rebuild
                    // the marks from selected and pendingCell.
                    if (this.isOn(this.board[4 * this.cursorRow + this.cursorCol]))
                    {
                        this.moved = true;

                        if (this.selected == 16)
                        {
                            this.selected = 4 * this.cursorRow + this.cursorCol;
                        }
                        else if (this.pendingCell == 16)
                        {
                            // With one cell chosen, pressing it again clears the selection, and
                            // pressing another cell tries to extend it into a run.
                            if (this.selected == 4 * this.cursorRow + this.cursorCol)
                            {
                                this.selected = 16;
                            }
                            else
                            {
                                // A run needs both cells in one row or column with every cell
                                // between them occupied. For example, selected 1 with the cursor
                                // on cell 3 checks cells 1, 2 and 3, and if cell 2 is empty the
                                // run fails.
                                boolean validRun = false;

                                if (this.selected / 4 == this.cursorRow || this.selected % 4 == this.cursorCol)
                                {
                                    validRun = true;
                                    this.pendingCell = 4 * this.cursorRow + this.cursorCol;

                                    if (this.cursorCol == this.selected % 4)
                                    {
                                        for (int row = Math.min(this.selected, this.pendingCell) / 4; row <= Math.max(this.selected, this.pendingCell) / 4; ++row)
                                        {
                                            if (!this.isOn(this.board[4 * row + this.cursorCol]))
                                            {
                                                validRun = false;
                                            }
                                        }
                                    }

                                    if (this.cursorRow == this.selected / 4)
                                    {
                                        for (int col = Math.min(this.selected % 4, this.pendingCell % 4); col <= Math.max(this.selected % 4, this.pendingCell % 4); ++col)
                                        {
                                            if (!this.isOn(this.board[4 * this.cursorRow + col]))
                                            {
                                                validRun = false;
                                            }
                                        }
                                    }
                                }

                                // A rejected second cell becomes the new single selection instead.
                                if (!validRun)
                                {
                                    this.selected = 4 * this.cursorRow + this.cursorCol;
                                    this.pendingCell = 16;
                                }
                            }
                        }
                        else
                        {
                            // When a run is already chosen, a press starts a new selection at the
                            // cursor.
                            this.selected = 4 * this.cursorRow + this.cursorCol;
                            this.pendingCell = 16;
                        }

                        this.app.playSound(4);
                    }

                    break;

                case Canvas.KEY_NUM5:
                    // Key 5 commits the selection; a single cell or a run is removed by entering
                    // state 7.
                    if (this.selected != 16)
                    {
                        this.state = 7;
                        this.app.playSound(1);
                    }
            }
        }

        if (this.state == 1 && !this.playerFirst)
        {
            // The computer's turn: chooseOpponentMove marks its run and sets moved so the marks are
            // applied below.
            this.chooseOpponentMove();
            this.state = 7;
            this.app.playSound(1);
        }

        int cell;

        // Marks are rebuilt from scratch: every non-empty cell is reset to 1 and the current
        // choice is written as 2. On every path that sets moved with a run, the cursor sits on
        // pendingCell, so the loops use cursorRow and cursorCol as the far end.
        if (this.moved)
        {
            for (cell = 0; cell < 16; ++cell)
            {
                if (this.board[cell] != 0)
                {
                    this.board[cell] = 1;
                }
            }

            if (this.selected != 16)
            {
                if (this.pendingCell == 16)
                {
                    this.board[this.selected] = 2;
                }
                else
                {
                    if (this.cursorCol == this.selected % 4)
                    {
                        for (cell = Math.min(this.selected, this.pendingCell) / 4; cell <= Math.max(this.selected, this.pendingCell) / 4; ++cell)
                        {
                            this.board[4 * cell + this.cursorCol] = 2;
                        }
                    }

                    if (this.cursorRow == this.selected / 4)
                    {
                        for (cell = Math.min(this.selected % 4, this.pendingCell % 4); cell <= Math.max(this.selected % 4, this.pendingCell % 4); ++cell)
                        {
                            this.board[4 * this.cursorRow + cell] = 2;
                        }
                    }
                }
            }
        }

        boolean anyRemoving = false;

        // nextBoard starts empty and gets -1 wherever a cell is removing, so when the last cells
        // vanish the final board shows them in gold.
        for (cell = 0; cell < 16; ++cell)
        {
            this.nextBoard[cell] = 0;
        }

        // On the commit tick the chosen cells become 3. Each later tick that finds a 3 raises
        // blinkPhase, and the tick that finds phase 4 clears those cells, so a run vanishes on the
        // fifth tick after commit.
        for (cell = 0; cell < 16; ++cell)
        {
            if (this.isRemoving(this.board[cell]))
            {
                anyRemoving = true;
                this.nextBoard[cell] = -1;

                if (this.blinkPhase == 4)
                {
                    this.board[cell] = 0;
                }
            }
            else if (this.state == 7 && this.isMarked(this.board[cell]))
            {
                // On commit, selected cells are set to be removed, blinking from the next tick.
                this.board[cell] = 3;
            }
        }

        if (anyRemoving)
        {
            ++this.blinkPhase;
        }

        // Phase 5 occurs only on the clearing tick, so it wraps back to 0, ready for the next
        // removal.
        if (this.blinkPhase > 4)
        {
            this.blinkPhase = 0;
        }

        // Once no cell is removing, play resumes with the selection cleared and the turn passed to
        // the other side.
        if (this.state == 7 && this.noneRemoving())
        {
            this.state = 1;
            this.pendingCell = 16;
            this.selected = 16;
            this.playerFirst = !this.playerFirst;
        }

        // Elapsed time comes from the wall clock rather than from tick counts.
        this.elapsedSeconds = (System.currentTimeMillis() - this.startTime) / 1000L;
        ++this.tick;

        // The board empties only on the clearing tick, which has already passed the turn, so
        // playerFirst here names the side that did not take the last cells. Only when that is the
        // player within 300 seconds is a score set, at 300 minus elapsed, so 85 seconds gives 215.
        if (this.boardCleared())
        {
            if (this.playerFirst && this.elapsedSeconds < 300L)
            {
                this.score = 300 - (int)this.elapsedSeconds;
            }

            // Copying nextBoard leaves -1 on the cells removed last, which drawCell shows in gold.
            for (cell = 0; cell < 16; ++cell)
            {
                this.board[cell] = this.nextBoard[cell];
            }

            if (this.playerFirst)
            {
                this.app.playSound(5);
                super.showMessage(this.app.getString(20));
            }
            else
            {
                this.app.playSound(6);
                super.showMessage(this.app.getString(21));
            }

            this.state = 5;
        }
        else if (this.state == 1 && this.elapsedSeconds >= 300L)
        {
            // The time limit applies only in state 1, so a removal in progress finishes first; all
            // remaining occupied cells then turn to -1 and show in gold.
            for (cell = 0; cell < 16; ++cell)
            {
                if (this.isOn(this.board[cell]))
                {
                    this.board[cell] = -1;
                }
            }

            this.app.playSound(6);
            super.showMessage(this.app.getString(19));
            this.state = 6;
        }

        // The key is consumed whether or not it was used, so one press acts on one tick only.
        lastKey = 0;
    }

    /**
     * State 7 waits until this is true before passing the turn.
     */
    private final boolean noneRemoving()
    {
        for (int cell = 0; cell < 16; ++cell)
        {
            if (this.isOn(this.board[cell]) && this.isRemoving(this.board[cell]))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * True when no cell is above 0, so gold cells at -1 count as cleared.
     */
    private final boolean boardCleared()
    {
        for (int cell = 0; cell < 16; ++cell)
        {
            if (this.isOn(this.board[cell]))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Tries starting cells in shuffled order; for each occupied one it tries a random direction
     * and then the other, stopping at the first run markRun accepts. syncMarks runs before each
     * attempt because markRun leaves marked altered. If no run is accepted, it falls back to the
     * first occupied cell alone, which exists because an empty board ends the round before the
     * computer moves.
     */
    private final void chooseOpponentMove()
    {
        this.prepareMove();
        this.shuffle(this.lengthOrder, 4);
        this.shuffle(this.cellOrder, 16);
        int index = 0;

        do
        {
            this.syncMarks();

            if (this.marked[this.cellOrder[index]])
            {
                boolean horizontal = this.randomBelow(2) == 1;

                if (this.markRun(this.cellOrder[index], horizontal))
                {
                    return;
                }

                this.syncMarks();

                if (this.markRun(this.cellOrder[index], !horizontal))
                {
                    return;
                }
            }
        }
        while (++index != 16);

        for (index = 0; !this.isOn(this.board[index]); ++index)
        {
        }

        this.selected = index;
        this.moved = true;
    }

    /**
     * Sets marked from the board and looks up parity for the current occupancy; a full board
     * forces parity to false. When parity is true and more cells remain than the level's threshold
     * (3, 5, 8 or 11 for levels 0 to 3), it is cleared at random, with chance 3 in 4 at level 0
     * and 1 in 2 above.
     */
    private final void prepareMove()
    {
        int occupied = 0;

        for (int cell = 0; cell < 16; ++cell)
        {
            if (this.isOn(this.board[cell]))
            {
                this.marked[cell] = true;
                ++occupied;
            }
            else
            {
                this.marked[cell] = false;
            }
        }

        if (occupied < 16)
        {
            this.parity = this.readBit();

            if (this.parity && (this.level == 0 && occupied > 3 || this.level == 1 && occupied > 5 || this.level == 2 && occupied > 8 || this.level == 3 && occupied > 11))
            {
                if (this.level == 0 && this.randomBelow(4) > 0 || this.level > 0 && this.randomBelow(2) > 0)
                {
                    this.parity = false;
                }
            }
        }
        else
        {
            this.parity = false;
        }
    }

    /**
     * Fills the first count entries with a random permutation of 0..count-1: each value draws a
     * random slot and probes forward, wrapping, to the next free one. For count 4, if values 0 and
     * 1 both draw slot 2, value 1 lands in slot 3.
     */
    private final void shuffle(int[] values, int count)
    {
        int value;

        for (value = 0; value < count; ++value)
        {
            // The -1 fill marks every slot free; without it the probe loop would treat stale
            // entries as taken.
            values[value] = -1;
        }

        for (value = 0; value < count; ++value)
        {
            int slot;

            for (slot = this.randomBelow(count); values[slot] >= 0; slot = (slot + 1) % count)
            {
            }

            values[slot] = value;
        }
    }

    private final void syncMarks()
    {
        for (int cell = 0; cell < 16; ++cell)
        {
            this.marked[cell] = this.isOn(this.board[cell]);
        }
    }

    /**
     * Walks right or down from cell while the cells stay on the grid and occupied, clearing each
     * one from marked so that readBit sees the board after a run of that length is removed.
     * Lengths past the occupied stretch stay false; for cell 13 going right, at most three
     * lengths, over columns 1 to 3, are checked.
     */
    private final boolean markRun(int cell, boolean horizontal)
    {
        int col = cell % 4;
        int row = cell / 4;
        int length = 0;
        boolean[] goodLengths = new boolean[] {false, false, false, false};

        // Evaluate each possible run length starting at the cell
        while (col < 4 && row < 4 && this.marked[col + 4 * row])
        {
            this.marked[col + 4 * row] = false;
            goodLengths[length++] = this.readBit() != this.parity;

            if (horizontal)
            {
                ++col;
            }
            else
            {
                ++row;
            }
        }

        for (length = 0; length < 4; ++length)
        {
            // The run lengths are tried in the shuffled lengthOrder, so the first good length found
            // is taken.
            if (goodLengths[this.lengthOrder[length]])
            {
                // marked is restored because the walk above changed it.
                this.syncMarks();
                // lengthOrder holds 0-based indices, so entry k marks k + 1 cells.
                int remaining = this.lengthOrder[length] + 1;

                while (remaining-- > 0)
                {
                    this.board[cell] = 2;

                    if (horizontal)
                    {
                        ++cell;
                    }
                    else
                    {
                        cell += 4;
                    }
                }

                return true;
            }
        }

        return false;
    }

    // Looks up the precomputed table bit for the current set of occupied cells
    private final boolean readBit()
    {
        int mask = 0;

        for (int cell = 0; cell < 16; ++cell)
        {
            if (this.marked[cell])
            {
                mask |= 1 << cell;
            }
        }

        // Bit c of the mask is set for each marked cell c, and the table is read at byte mask >>
        // 3, bit mask % 8; cells 0 and 3 marked give mask 9, byte 1, bit 1.
        return (this.patternData[mask >> 3] & 1 << mask % 8) != 0;
    }

    /**
     * Records the level for the score table and builds a Form whose text depends on how the round
     * ended: the time-out text, the time the player took, or a third fixed text. It then adds the
     * rank text and, when the score ranks, a name field.
     */
    public final void showResultForm()
    {
        this.app.highScores.setLevel(this.level);
        boolean askName = false;
        this.app.menuOffset = 1;
        this.app.form = new Form(null);
        this.app.form.setCommandListener(this.app);
        String text = "";

        if (this.state == 6)
        {
            text = text + this.app.getString(14) + "\n";
        }
        else if (this.playerFirst)
        {
            text = text + this.app.getString(8);

            if (this.elapsedSeconds > 300L)
            {
                text = text + "5:00";
                text = text + "\n";
            }
            else
            {
                // The time taken is recovered as 300 - score, so a score of 215 gives 85 seconds,
                // shown as 1 : 25.
                String minutes = (300 - this.score) / 60 + " : ";

                if ((300 - this.score) % 60 < 10)
                {
                    minutes = minutes + "0";
                }

                String time = minutes + (300 - this.score) % 60;
                text = text + "= " + time + "\n";
            }
        }
        else
        {
            text = text + this.app.getString(9) + "\n";
        }

        // A non-negative rank from findRank means the score qualifies; rank 0 gets its own text,
        // and other ranks show their 1-based position.
        if (this.app.highScores.findRank(this.score) >= 0)
        {
            if (this.app.highScores.findRank(this.score) == 0)
            {
                text = text + this.app.getString(10) + "\n" + this.app.getString(13);
            }
            else
            {
                text = text + this.app.getString(11) + "#" + (this.app.highScores.findRank(this.score) + 1) + this.app.getString(12) + "\n" + this.app.getString(13);
            }

            askName = true;
        }
        else
        {
            text = text + this.app.getString(7);
        }

        this.app.form.append(text);

        if (askName)
        {
            // The name field is prefilled with the stored default name and limited to 6
            // characters.
            this.nameField = new TextField(null, this.app.highScores.getDefaultName(), 6, TextField.ANY);
            this.app.form.append(this.nameField);
        }

        // gameState 11 offers saving or returning to the menu, and 12 only offers cancelling.
        if (this.app.highScores.findRank(this.score) >= 0)
        {
            this.app.form.addCommand(App.saveCommand);
            this.app.form.addCommand(App.backToMenuCommand);
            this.app.gameState = 11;
        }
        else
        {
            this.app.form.addCommand(App.cancelEntryCommand);
            this.app.gameState = 12;
        }

        this.app.canvas.showDisplayable(this.app.form);
    }

    /**
     * Resets the round to a full board, with the cursor at the top left, nothing selected, the
     * tile animation restarted and a random first mover.
     */
    public final void startRound()
    {
        if (this.roundsStarted == 0)
        {
            ++PuzzleScreen.gamesPlayed;
        }

        this.score = 0;
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.pendingCell = 16;
        this.selected = 16;
        animFrame = 0;

        for (int cell = 0; cell < 16; ++cell)
        {
            this.board[cell] = 1;
        }

        if (this.randomBelow(2) > 0)
        {
            this.playerFirst = true;
        }
        else
        {
            this.playerFirst = false;
        }

        // Because of the post-increment, the intro with string 15 shows only on the first two
        // rounds of this screen, and only while gamesPlayed is at most 5; otherwise only the
        // message about who moves first is shown.
        if (this.roundsStarted++ < 2 && gamesPlayed <= 5)
        {
            this.state = 2;
            super.showMessage(this.app.getString(15));
        }
        else
        {
            this.state = 4;
            super.showMessage(this.playerFirst ? this.app.getString(17) : this.app.getString(18));
        }

        this.blinkPhase = 0;
        this.pauseTime = 0L;
        this.elapsedSeconds = 0L;
        this.tick = 0;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Reduces Math.abs of the next random int modulo bound.
     */
    public final int randomBelow(int bound)
    {
        return Math.abs(this.random.nextInt()) % bound;
    }

    /**
     * Adds the paused span to startTime, so a 12 second pause moves it 12000 ms later and
     * elapsedSeconds carries on where it stopped; a pauseTime of 0 means there is nothing to
     * restore.
     */
    public final void resume()
    {
        if (super.isRunning() && this.pauseTime != 0L)
        {
            this.startTime += System.currentTimeMillis() - this.pauseTime;
            this.pauseTime = 0L;
        }
    }

    /**
     * Records when the pause began only if the screen was running and drops any pending key; when
     * app.gameState is 0 it also opens the menu through the menu command.
     */
    public final void stop()
    {
        if (super.isRunning())
        {
            this.pauseTime = System.currentTimeMillis();
        }

        this.stopped = true;
        lastKey = 0;

        if (this.app.gameState == 0)
        {
            this.app.commandAction(App.menuCommand, null);
        }
    }

    /**
     * Clears stopped first, then lets resume apply any stored pause.
     */
    public final void start()
    {
        this.stopped = false;
        this.resume();
    }
}
