/*
 * Full-screen canvas that owns the game loop and the current screen. A thread started in the
 * constructor calls the screen's tick every frameDelay milliseconds while unpaused, until stop
 * ends it. showNotify and hideNotify resume and pause that loop. Key presses become App commands
 * for the two soft keys, or game actions for other negative codes, before reaching the screen.
 * paint draws the screen and, when it has commands, a label bar for the soft keys.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
    public App app;
    public boolean stopped;
    public boolean paused;
    public MessageBox screen;
    public static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * The key currently held, or 0 when none. Further presses are ignored until it is released, so
     * only one key is handled at a time.
     */
    public int lastKey;
    public boolean repaintPending;

    public GameCanvas(App app)
    {
        this.app = app;
        stopped = false;
        // Starts paused, so the loop only ticks after showNotify.
        paused = true;
        new Thread(this).start();
    }

    public final void stop()
    {
        paused = false;
        stopped = true;
    }

    public final void showNotify()
    {
        if (screen != null)
        {
            screen.start();
        }
        paused = false;
    }

    public final void hideNotify()
    {
        // Sound is stopped along with the screen whenever the canvas is hidden.
        app.stopSound();
        if (screen != null)
        {
            screen.stop();
        }
        paused = true;
    }

    public final void keyPressed(int key)
    {
        if (lastKey != 0)
        {
            return;
        }
        // -6 and -7 are the left and right soft keys
        if (screen != null && screen.okCommand != null && key == -6)
        {
            app.commandAction(screen.okCommand, this);
            return;
        }
        if (screen != null && screen.backCommand != null && key == -7)
        {
            app.commandAction(screen.backCommand, this);
            return;
        }
        lastKey = key;
        try
        {
            // Negative device codes are converted to game actions, and a failed conversion keeps
            // the raw code. Positive codes reach the screen unchanged.
            if (lastKey < 0)
            {
                lastKey = getGameAction(key);
            }
        }
        catch (Exception e)
        {
        }
        if (screen != null)
        {
            screen.handleKey(lastKey);
        }
    }

    public final void keyReleased(int key)
    {
        if (lastKey == 0)
        {
            return;
        }
        // The released key is converted the same way, so the screen can match it to the press.
        lastKey = key;
        try
        {
            if (lastKey < 0)
            {
                lastKey = getGameAction(key);
            }
        }
        catch (Exception e)
        {
        }
        if (screen != null)
        {
            screen.clearLastKey(lastKey);
        }
        lastKey = 0;
    }

    public final void run()
    {
        while (!stopped)
        {
            if (!paused && screen != null)
            {
                screen.tick();
                if (screen != null)
                {
                    screen.tickCount++;
                }
            }
            try
            {
                // Without a screen the loop idles at 100 ms per pass.
                Thread.sleep(screen != null ? screen.frameDelay : 100L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public final void showDisplayable(Displayable d)
    {
        if (screen != null)
        {
            screen.stop();
        }
        Display.getDisplay(app).setCurrent(d);
        // Until setScreen is called again, ticks and keys go to no screen.
        screen = null;
    }

    public final void setScreen(MessageBox screen)
    {
        if (Display.getDisplay(app).getCurrent() != this)
        {
            Display.getDisplay(app).setCurrent(this);
        }
        // Setting the screen that is already current does nothing, so it is not restarted.
        if (this.screen != screen)
        {
            if (this.screen != null)
            {
                this.screen.stop();
            }
            this.screen = screen;
            if (this.screen != null)
            {
                this.screen.start();
                this.screen.redraw();
            }
        }
    }

    public final void paint(Graphics g)
    {
        if (screen != null)
        {
            screen.paint(g);
        }
        if (screen != null && (screen.okCommand != null || screen.backCommand != null))
        {
            // soft key bar below the screen area
            g.setColor(0xFFFFFF);
            // The bar is 21 pixels tall at y 187, spanning a 176-pixel width.
            g.setClip(0, 187, 176, 21);
            g.fillRect(0, 187, 176, 21);
            g.setFont(FONT);
            g.setColor(0);
            if (screen.okCommand != null)
            {
                g.drawString(screen.okCommand.getLabel(), 1, 189, Graphics.TOP | Graphics.LEFT);
            }
            if (screen.backCommand != null)
            {
                g.drawString(screen.backCommand.getLabel(), 175, 189, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }
}
