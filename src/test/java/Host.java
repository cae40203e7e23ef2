import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the real MIDlet in MicroEmulator's headless host and presses its keys. */
final class Host
{
    static App app;
    static int highestStage;
    static boolean sawIntroImage;

    static App start()
    {
        // Headless.main does not return while the MIDlet runs, so it gets its own thread. The
        // system class loader lets the test share the MIDlet's App class.
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "App.jad", "App"})).start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof App);
        app = (App) MIDletBridge.getCurrentMIDlet();
        waitFor("the main menu", 30000, () -> {
            SplashScreen splash = app.intro;
            if (splash != null)
            {
                // Loading steps are sampled on each 10 ms poll, and the intro is painted at each
                // new one, so a short stage can be missed.
                if (highestStage < splash.loadedSteps)
                {
                    paint();
                    highestStage = splash.loadedSteps;
                }
                sawIntroImage |= splash.state == 2 && splash.splashImage != null;
            }
            return app.gameState == 3;
        });
        return app;
    }

    /** Draws the current screen the way the host does, off screen. */
    static void paint()
    {
        app.canvas.paint(Image.createImage(176, 208).getGraphics());
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        waitFor(what, 10000, condition);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                // This reports the state and screen at the time of failure, so a hang shows where
                // it stopped.
                fail("timed out waiting for " + what + (app == null ? "" : " in game state " + app.gameState + " on " + app.canvas.screen));
            }
            sleep(10);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A key held for a little more than two ticks, as a player presses it. */
    static void press(int keyCode)
    {
        app.canvas.keyPressed(keyCode);
        sleep(250);
        app.canvas.keyReleased(keyCode);
        sleep(30);
    }

    static void pressAction(int gameAction)
    {
        press(app.canvas.getKeyCode(gameAction));
    }

    /** Back to a fresh main menu, the way the splash and the best-times table leave for it. */
    static void toMainMenu()
    {
        // A null displayable is passed, as for the canvas.
        app.commandAction(App.cancelCommand, null);
        waitFor("the main menu", () -> app.gameState == 3 && app.canvas.screen == app.mainMenu);
    }

    /** Picks a main-menu row by its case number in App.commandAction. */
    static void chooseMenuRow(int action)
    {
        toMainMenu();
        for (int i = action - app.menuOffset; i > 0; i--)
        {
            pressAction(Canvas.DOWN);
        }
        pressAction(Canvas.FIRE);
    }

    static void startRound(int level)
    {
        chooseMenuRow(1);
        for (int i = 0; i < level; i++)
        {
            pressAction(Canvas.DOWN);
        }
        pressAction(Canvas.FIRE);
        waitFor("the round", () -> app.gameState == 0 && app.canvas.screen == app.play);
        waitForPlayerTurn();
    }

    /** Dismisses the intro messages with a key and waits out the computer's move. */
    static void waitForPlayerTurn()
    {
        waitFor("the player's turn", 20000, () -> {
            if (app.play.remainingTicks != 0)
            {
                // Any key dismisses an intro message; 0 has no other effect here.
                press(Canvas.KEY_NUM0);
            }
            return app.play.state == 1 && app.play.playerFirst && PuzzleScreen.animFrame >= 5 && app.play.remainingTicks == 0;
        });
    }

    /** Moves the cursor to a cell with the arrow keys. */
    static void moveTo(int cell)
    {
        // Only DOWN and RIGHT are pressed, so this relies on the cursor wrapping past the last row
        // and column.
        while (app.play.cursorRow != cell / 4)
        {
            pressAction(Canvas.DOWN);
        }
        while (app.play.cursorCol != cell % 4)
        {
            pressAction(Canvas.RIGHT);
        }
    }

    /** Waits until the host shows the result form and has hidden the canvas. */
    static void waitForForm(int gameState)
    {
        waitFor("the result form", () -> app.gameState == gameState && app.canvas.paused);
    }

    /** Leaves the result form by one of its commands and waits until the host shows the canvas again. */
    static void leaveForm(Command command)
    {
        app.commandAction(command, app.form);
        // Waiting on both flags keeps the next key from reaching a hidden canvas.
        waitFor("the canvas", () -> !app.canvas.paused && Display.getDisplay(app).getCurrent() == app.canvas);
    }

    static int litCells()
    {
        int count = 0;
        for (int cell = 0; cell < 16; cell++)
        {
            count += app.play.board[cell] > 0 ? 1 : 0;
        }
        return count;
    }
}
