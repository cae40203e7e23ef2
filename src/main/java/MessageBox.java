/*
 * Keeps a timed on-screen message and the last key pressed, and is driven by an outside loop that
 * calls tick. showMessage sets the text and a countdown in ticks. tick lowers the countdown and
 * repaints once it reaches zero, and paint draws the message only while the countdown is nonzero.
 * A key press closes a message that is showing instead of being recorded. The pound key toggles
 * sound and shows the app's status text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class MessageBox
{
    public App            app;
    public boolean        stopped;
    /**
     * Static, so it is shared by every instance; a value of 0 means no key is pending.
     */
    public static int     lastKey;
    public int            frameDelay, tickCount;
    public String         text;
    /**
     * A value of 0 means no message, -1 keeps it until a key press, and a positive value counts
     * down once per tick.
     */
    public int            remainingTicks;
    public Command        backCommand, okCommand;
    public MessageBox(App app_)
    {
        this.app = app_;
        // The box starts stopped, so the showMessage(null) call below clears the state without
        // repainting.
        stopped = true;
        lastKey = 0;

        this.frameDelay = 100;
        this.tickCount = 0;
        this.showMessage(null);
    }

    public void start()
    {
        this.stopped = false;
    }

    public void stop()
    {
        this.stopped = true;
        lastKey = 0;
    }

    public final boolean isRunning()
    {
        return !this.stopped;
    }

    public final void showMessage(String text)
    {
        this.showMessage(text, 20);
    }

    public final void showMessage(String text, int ticks)
    {
        // A null text sets the countdown to 0, so paint draws nothing.
        if (text != null)
        {
            this.text = text;
            this.remainingTicks = ticks;
        }
        else
        {
            this.text = null;
            this.remainingTicks = 0;
        }
        if (this.isRunning())
        {
            this.redraw();
        }
    }

    public void handleKey(int key)
    {
        if (key == Canvas.KEY_POUND)
        {
            //切换声音开关
            app.setSoundEnabled(!app.soundOn);
            this.showMessage(app.statusText);
            return;
        }
        // While a message is showing, a key only dismisses it and is not stored in lastKey.
        if (this.remainingTicks != 0)
        {
            this.showMessage(null);
        }
        else
        {
            lastKey = key;
        }
    }

    public final void clearLastKey(int key)
    {
        // The key argument is ignored.
        lastKey = 0;
    }

    public void tick()
    {
        if (this.isRunning())
        {

            if (this.remainingTicks != 0)
            {
                // -1 keeps the message on screen until a key is pressed
                if (this.remainingTicks != -1)
                {
                    this.remainingTicks--;
                }

                // This repaints only on the tick where the count reaches zero, which erases the
                // message once.
                if (this.remainingTicks == 0)
                {
                    this.redraw();
                }
            }
        }
    }

    public final void addCommand(Command command)
    {
        // A null command, or one of any other type, is ignored.
        if (command != null && command.getCommandType() == Command.BACK)
        {
            this.backCommand = command;
        }
        else if (command != null && command.getCommandType() == Command.OK)
        {
            this.okCommand = command;
        }
    }

    public final void removeCommand(Command command)
    {

        if (command == this.okCommand)
        {
            this.okCommand = null;
        }
        if (command == this.backCommand)
        {
            this.backCommand = null;
        }
    }

    public final void redraw()
    {
        if (this.app != null && this.app.canvas != null)
        {
            this.app.canvas.repaint();
            // serviceRepaints waits for the pending paint, so the screen is updated before this
            // returns.
            this.app.canvas.serviceRepaints();
        }
    }

    public void paint(Graphics g)
    {
        // This uses the same zero test as tick, so an expired or cleared message is not drawn.
        if (remainingTicks != 0)
        {
            app.play.drawMessageBox(g, text);
        }
    }
}
