/*
 * Drives one running MIDlet with Host's key presses through its main menu, rounds, result forms
 * and text screens, then checks the game's public fields, strings and record store against the
 * expected outcome. All tests share the static app started once in startTheGame, so each
 * key-driven test first returns to a known place with Host.toMainMenu, chooseMenuRow or
 * startRound. Some tests write board cells or the clock directly to reach an end state quickly,
 * then wait on the game's own ticks with Host.waitFor. The last tests call HighScores, loadStrings
 * and wrapText directly, with no keys.
 */
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** What the game does and the rules it rests on, on one MIDlet started in MicroEmulator's headless host. */
public class GameTest
{
    /**
     * Assigned only in startTheGame, so whatever one test leaves behind is still there for the
     * next.
     */
    static App app;

    @BeforeClass
    public static void startTheGame()
    {
        // Host.start returns only once the game state is 3, the state Host waits for as the main
        // menu, and records the loading stages and intro image it saw on the way.
        app = Host.start();
    }

    @Test
    public void startLoadsEveryStageShowsTheIntroAndReachesTheMainMenu()
    {
        // Host.start raises highestStage whenever the splash shows a higher loadedSteps, so 16
        // means the splash reached its sixteenth step before the menu.
        assertEquals(16, Host.highestStage);
        assertTrue(Host.sawIntroImage);
        assertEquals(57, app.stringCount);
        Host.toMainMenu();
        assertEquals(app.getString(44), app.mainMenu.title);
        for (int i = 0; i < app.mainMenu.itemCount; i++)
        {
            assertNotNull(app.mainMenu.labels[i]);
        }
        // Menu rows sit menuOffset below their action numbers, so action 1 is at row 1 -
        // menuOffset; an offset of 1, for example, puts it at row 0.
        assertEquals(app.getString(33), app.mainMenu.labels[1 - app.menuOffset]);
        Host.paint();
        // A status message over the loading bar is drawn in full, not clipped to the bar.
        SplashScreen splash = new SplashScreen(app);
        splash.loadedSteps = 8;
        splash.showMessage(app.statusText);
        Image image = Image.createImage(176, 208);
        splash.paint(image.getGraphics());
        // Only the top 168 of the 208 rows are read, and the mask drops the alpha byte that getRGB
        // returns.
        int[] pixels = new int[176 * 168];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 168);
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xFFFFFF) == 207));
    }

    @Test
    public void newGameTakesThePlayersRunAndTheComputerAnswers()
    {
        // Level index 2 is two DOWN presses in the level menu; startRound returns only once it is
        // the player's turn.
        Host.startRound(2);
        assertEquals(2, app.play.level);
        int before = Host.litCells();
        int cell = 0;
        while (app.play.board[cell] <= 0)
        {
            cell++;
        }
        Host.moveTo(cell);
        // FIRE on a lit cell marks it, which sets its value to 2.
        Host.pressAction(Canvas.FIRE);
        assertEquals(2, app.play.board[cell]);
        Host.paint();
        Host.press(Canvas.KEY_NUM5);
        // litCells counts every value above zero, so the marked cell alone drops the count to
        // before - 1; anything lower means the computer took cells too.
        Host.waitFor("the computer's answer", () -> Host.litCells() < before - 1 || app.play.state == 5);
        // Confirming clears the marked cell to 0 rather than leaving it at 2.
        assertEquals(0, app.play.board[cell]);
    }

    @Test
    public void aQualifyingWinAsksForANameAndSavesItIntoTheLevelsBestTimes()
    {
        Host.startRound(1);
        // A cell's index is 4 * row + column; the second lit cell is one down and one right of the
        // cursor, wrapping at the edges, so the two never share a line. From row 0, column 0 that
        // is cells 0 and 5.
        int mine = 4 * app.play.cursorRow + app.play.cursorCol;
        int last = 4 * ((app.play.cursorRow + 1) % 4) + (app.play.cursorCol + 1) % 4;
        for (int cell = 0; cell < 16; cell++)
        {
            app.play.board[cell] = cell == mine || cell == last ? 1 : 0;
        }
        // The player takes the cursor cell, leaving the computer only the last one to take.
        Host.pressAction(Canvas.FIRE);
        Host.press(Canvas.KEY_NUM5);
        // waitForForm also waits until the host has hidden the canvas behind the form.
        Host.waitForForm(11);
        // A non-negative rank means this score enters the level's table.
        int rank = app.highScores.findRank(app.play.score);
        assertTrue(rank >= 0);
        assertEquals(app.highScores.getDefaultName(), app.play.nameField.getString());

        // A blank name is refused: the form stays in state 11 and the field goes back to the
        // default name.
        app.play.nameField.setString(" ");
        app.commandAction(App.saveCommand, app.form);
        assertEquals(11, app.gameState);
        assertEquals(app.highScores.getDefaultName(), app.play.nameField.getString());

        app.play.nameField.setString("Tester");
        Host.leaveForm(App.saveCommand);
        assertEquals(5, app.gameState);
        assertSame(app.highScores, app.canvas.screen);
        assertEquals(rank, app.highScores.selectedRow);
        // Index 1 is the level this round was played on; a freshly built HighScores must hold the
        // same name as the shared table.
        assertEquals("Tester", app.highScores.names[1][rank]);
        assertEquals("Tester", new HighScores(app).names[1][rank]);
        // Key code -6 is the left soft key; from the table it leads back to state 3.
        Host.press(-6);
        assertEquals(3, app.gameState);
    }

    @Test
    public void aRoundPastFiveMinutesEndsAsTimeUpAndItsTimeGetsOnlyOk()
    {
        Host.startRound(0);
        // Moving the start back by 301000 ms, five minutes and one second, puts the round past its
        // limit without waiting.
        app.play.startTime -= 301000;
        Host.waitFor("time up", () -> app.play.state == 6);
        // At time up no cell is left lit: each is zero or below.
        for (int cell = 0; cell < 16; cell++)
        {
            assertTrue(app.play.board[cell] <= 0);
        }
        assertEquals(app.getString(19), app.play.text);
        Host.waitForForm(12);
        // The time-up form has no name field, so this time is never offered to the table.
        assertNull(app.play.nameField);
        Host.leaveForm(App.cancelEntryCommand);
        assertEquals(3, app.gameState);
    }

    @Test
    public void bestTimesShowsTheTableThatTheRecordStoreKeeps()
    {
        Host.chooseMenuRow(3);
        assertEquals(app.getString(49), app.levelMenu.title);
        // One DOWN in the level menu picks level index 1.
        Host.pressAction(Canvas.DOWN);
        Host.pressAction(Canvas.FIRE);
        assertEquals(5, app.gameState);
        assertSame(app.highScores, app.canvas.screen);
        assertEquals(1, app.highScores.currentLevel);
        // Opened from the menu, the table highlights no row, unlike after a save.
        assertEquals(-1, app.highScores.selectedRow);
        HighScores reread = new HighScores(app);
        assertArrayEquals(app.highScores.scores[1], reread.scores[1]);
        assertArrayEquals(app.highScores.names[1], reread.names[1]);
        Host.press(-6);
        assertEquals(3, app.gameState);
    }

    @Test
    public void theMenuInARoundHoldsTheClockUntilResumeOrBack()
    {
        Host.startRound(0);
        long start = app.play.startTime;
        // The left soft key in a round opens the main menu, whose first row is then a resume
        // entry.
        Host.press(-6);
        assertEquals(3, app.gameState);
        assertEquals(app.getString(32), app.mainMenu.labels[0]);
        // The second spent on the menu must push startTime forward by at least as much, so menu
        // time doesn't count against the round.
        Host.sleep(1000);
        Host.pressAction(Canvas.FIRE);
        assertEquals(0, app.gameState);
        assertSame(app.play, app.canvas.screen);
        assertTrue(app.play.startTime - start >= 1000);

        start = app.play.startTime;
        Host.press(-6);
        Host.sleep(1000);
        // The right soft key on this menu also goes back to the round, with the clock held the
        // same way.
        Host.press(-7);
        assertEquals(0, app.gameState);
        assertSame(app.play, app.canvas.screen);
        assertTrue(app.play.startTime - start >= 1000);
    }

    @Test
    public void aboutOpensFromTheMenuAndFromARoundAndReturnsThere()
    {
        Host.chooseMenuRow(2);
        assertEquals(2, app.gameState);
        assertEquals(app.getString(46), app.alert.title);
        Host.press(-6);
        assertEquals(3, app.gameState);

        Host.startRound(0);
        // From a round the right soft key opens the same alert under state 16, and -6 there
        // returns to the round, not to the menu.
        Host.press(-7);
        assertEquals(16, app.gameState);
        assertSame(app.alert, app.canvas.screen);
        Host.press(-6);
        assertEquals(0, app.gameState);
        assertSame(app.play, app.canvas.screen);
    }

    @Test
    public void rulesScrollByThemselvesAndCloseAtTheirEnd()
    {
        Host.chooseMenuRow(4);
        assertEquals(14, app.gameState);
        TextScreen rules = app.alert;
        assertEquals(3, rules.mode);
        int top = rules.scrollY;
        // The scroll must advance by more than 3 with no key pressed.
        Host.waitFor("scrolling", () -> rules.scrollY > top + 3);
        int down = app.canvas.getKeyCode(Canvas.DOWN);
        // DOWN is held without release until the rules close, which is allowed up to 30 s.
        app.canvas.keyPressed(down);
        Host.waitFor("the end of the rules", 30000, () -> app.gameState == 3);
        app.canvas.keyReleased(down);
        assertEquals(rules.maxScroll, rules.scrollY);
    }

    @Test
    public void infoShowsTheDescriptorsVersion() throws Exception
    {
        String version = null;
        for (String line : Files.readAllLines(Paths.get("App.jad")))
        {
            if (line.startsWith("MIDlet-Version:"))
            {
                // 15 is the length of "MIDlet-Version:", so the trimmed rest is the version.
                version = line.substring(15).trim();
            }
        }
        Host.chooseMenuRow(5);
        assertEquals(4, app.gameState);
        // One line of the info screen must be string 52, a space and that version.
        assertTrue(Arrays.asList(app.alert.lines).contains(app.getString(52) + " " + version));
        Host.press(-6);
        assertEquals(3, app.gameState);
    }

    @Test
    public void theSoundRowAndThePoundKeyToggleTheSound()
    {
        Host.toMainMenu();
        // Action 6's row, shifted by menuOffset like every other row.
        int row = 6 - app.menuOffset;
        for (int i = 0; i < row; i++)
        {
            Host.pressAction(Canvas.DOWN);
        }
        boolean before = app.soundOn;
        Host.pressAction(Canvas.RIGHT);
        assertEquals(!before, app.soundOn);
        assertEquals(app.soundOn ? 1 : 0, app.mainMenu.values[row]);
        // Leaving the menu with -6 puts the sound setting back to what it was before RIGHT.
        Host.press(-6);
        assertEquals(before, app.soundOn);
        Host.press(Canvas.KEY_POUND);
        assertEquals(!before, app.soundOn);
        assertEquals(app.soundOn ? 1 : 0, app.mainMenu.values[row]);
        // The pound key shows string 54 and, on a second line, 55 when sound was on before the
        // press or 56 when it was off.
        assertEquals(app.getString(54) + "\n" + app.getString(before ? 55 : 56), app.mainMenu.text);
        assertTrue(app.mainMenu.remainingTicks != 0);
        Host.paint();
    }

    @Test
    public void pauseInARoundGoesToTheMenuAndStartResumesWithoutTheSplash() throws Exception
    {
        Host.startRound(0);
        app.pauseApp();
        assertEquals(3, app.gameState);
        assertSame(app.mainMenu, app.canvas.screen);
        // Pausing in a round records a pause time and hides the canvas.
        assertTrue(app.play.pauseTime != 0);
        assertTrue(app.canvas.paused);
        app.startApp();
        assertFalse(app.canvas.paused);
        assertSame(app.mainMenu, app.canvas.screen);
        // Starting again keeps the menu and builds no new splash.
        assertNull(app.intro);
    }

    @Test
    public void aSecondCellInTheAnchorsLineMarksTheRunOnlyWhenAllBetweenAreLit()
    {
        Host.startRound(3);
        for (int cell = 0; cell < 16; cell++)
        {
            // Every cell is lit except cell 1, leaving a gap in row 0 between cells 0 and 3.
            app.play.board[cell] = cell == 1 ? 0 : 1;
        }
        Host.moveTo(0);
        Host.pressAction(Canvas.FIRE);
        assertEquals(0, app.play.selected);
        Host.moveTo(3);
        // Cell 3 shares row 0 with anchor 0 but cell 1 between is dark, so it only becomes the new
        // anchor; pendingCell stays at 16, one past the last cell.
        Host.pressAction(Canvas.FIRE);
        assertEquals(3, app.play.selected);
        assertEquals(16, app.play.pendingCell);
        Host.moveTo(5);
        // Cell 5 shares neither row nor column with anchor 3, so it too only moves the anchor.
        Host.pressAction(Canvas.FIRE);
        assertEquals(5, app.play.selected);
        assertEquals(16, app.play.pendingCell);
        Host.moveTo(13);
        // Cell 13 shares column 1 with anchor 5 and cell 9 between is lit, so 5, 9 and 13 are
        // marked with 2.
        Host.pressAction(Canvas.FIRE);
        assertEquals(13, app.play.pendingCell);
        for (int cell = 0; cell < 16; cell++)
        {
            assertEquals("cell " + cell, cell == 5 || cell == 9 || cell == 13 ? 2 : app.play.board[cell] == 0 ? 0 : 1, app.play.board[cell]);
        }
    }

    @Test
    public void atTheTopLevelTheComputerLeavesALosingBoardWheneverItCan()
    {
        // Every straight run of 1 to 4 adjacent cells in a row or a column, as a mask.
        List<Integer> runs = new ArrayList<>();
        for (int line = 0; line < 4; line++)
        {
            for (int start = 0; start < 4; start++)
            {
                for (int end = start; end < 4; end++)
                {
                    int row = 0;
                    int column = 0;
                    for (int k = start; k <= end; k++)
                    {
                        row |= 1 << (4 * line + k);
                        column |= 1 << (4 * k + line);
                    }
                    runs.add(row);
                    runs.add(column);
                }
            }
        }
        // The side to move wins on an empty board, and wherever a run leaves the other side losing.
        boolean[] wins = new boolean[65536];
        wins[0] = true;
        // mask & ~run is smaller than mask whenever run is non-zero and inside mask, so with masks
        // taken in increasing order every lookup is already final.
        for (int mask = 1; mask < 65536; mask++)
        {
            for (int run : runs)
            {
                // With one lit cell the only run inside it leaves 0, a win for the other side, so
                // a single cell is a loss; two adjacent cells win by taking one of them.
                wins[mask] |= (mask & run) == run && !wins[mask & ~run];
            }
        }
        Host.toMainMenu();
        PuzzleScreen play = app.play;
        for (int mask = 0; mask < 65536; mask++)
        {
            // patternData holds one bit per board, in byte mask >> 3 at bit mask % 8, and must
            // match the computed table for all 65536 boards.
            assertEquals("Opponent.ini bit " + mask, wins[mask], (play.patternData[mask >> 3] & 1 << mask % 8) != 0);
        }
        // Level 4 is the top level; 5 is the animFrame value that Host.waitForPlayerTurn waits for
        // before the player's turn.
        play.level = 4;
        play.showMessage(null);
        PuzzleScreen.animFrame = 5;
        for (int mask = 1; mask < 65535; mask++)
        {
            // Only boards with a winning move are checked, since from a losing board every move
            // leaves a win.
            if (!wins[mask])
            {
                continue;
            }
            for (int cell = 0; cell < 16; cell++)
            {
                play.board[cell] = mask >> cell & 1;
            }
            // State 1 with playerFirst false, then one tick, lets the computer make exactly the
            // move under test.
            play.state = 1;
            play.playerFirst = false;
            play.tick();
            int left = 0;
            for (int cell = 0; cell < 16; cell++)
            {
                left |= (play.board[cell] == 1 ? 1 : 0) << cell;
            }
            // The cells taken must form a single run, and what is left must be a losing board for
            // the player.
            assertTrue("a run from " + mask, runs.contains(mask & ~left));
            assertFalse("the computer's move from " + mask, wins[left]);
        }
    }

    @Test
    public void bestTimesRankByTimeLeftKeepOlderTiesAndDropTheLastEntry()
    {
        HighScores table = new HighScores(app);
        table.setLevel(4);
        // Six times for level 4 in descending order, the best first.
        table.scores[4] = new int[] {240, 210, 180, 150, 120, 90};
        // findRank gives the first row whose time is below the new one, so an equal time goes
        // after it: 240 ranks 1, 91 ranks 5 and 90, tying the last entry, gets -1.
        assertEquals(0, table.findRank(241));
        assertEquals(1, table.findRank(240));
        assertEquals(5, table.findRank(91));
        assertEquals(-1, table.findRank(90));

        // Ann enters at row 2, the rows below move down, and 90 falls off the end.
        assertEquals(2, table.addScore("Ann", 200));
        assertArrayEquals(new int[] {240, 210, 200, 180, 150, 120}, table.scores[4]);
        // Names are padded with spaces to six characters.
        assertEquals("Ann   ", table.names[4][2]);
        assertEquals(2, table.selectedRow);
        // 120 only ties the last entry, so it doesn't qualify and the table stays as it was.
        assertEquals(-1, table.addScore("Bob", 120));
        assertArrayEquals(new int[] {240, 210, 200, 180, 150, 120}, table.scores[4]);
        // Only the shared app's own table is saved; the copy holding Ann is never written.
        app.highScores.save();
    }

    @Test
    public void stringsWithoutTheBigEndianMarkOrWithAnotherEscapeLeaveTheOldStrings()
    {
        String[] strings = app.strings;
        // Each failed load must keep the very same array and count as before.
        app.loadStrings("little-endian");
        assertSame(strings, app.strings);
        app.loadStrings("bad-escape");
        assertSame(strings, app.strings);
        assertEquals(57, app.stringCount);
    }

    @Test
    public void textWrapsAtSpacesAndBreaksAtNewlines()
    {
        int width = TextScreen.smallFont.stringWidth("one two") + 4;
        // Each wrapped line keeps its trailing space, and the newline puts four on a line of its
        // own.
        assertArrayEquals(new String[] {"one two ", "three", "four"}, TextScreen.wrapText("one two three\nfour", width, TextScreen.smallFont));
        // A word wider than the limit gets a line to itself rather than being split.
        assertArrayEquals(new String[] {"one ", "unbreakable ", "two"}, TextScreen.wrapText("one unbreakable two", TextScreen.smallFont.stringWidth("one") + 4, TextScreen.smallFont));
    }
}
