/*
 * Shows a title bar over word-wrapped text that can scroll, closing itself through okCommand in
 * auto-scroll mode. The constructor wraps the text, and setContent derives the scroll range from
 * the line count. tick moves scrollY by key or by itself and clamps it, and paint draws the
 * visible lines, a scrollbar when the text is taller than the view, and the title last. Mode 1
 * ignores scroll keys, mode 2 scrolls by key and mode 3 also scrolls by itself; PuzzleScreen also
 * uses wrapText and the bold font.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends MessageBox {
    public String title;
    public int scrollY;
    public int textTop;
    public int viewHeight;
    public int minScroll;
    public int maxScroll;
    public String[] lines;
    public int mode;
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int boldLineHeight = boldFont.getHeight();
    public static final int smallLineHeight = smallFont.getHeight();

    public TextScreen(App app, String title, String text, int mode) {
        super(app);
        super.addCommand(App.okCommand);
        this.setContent(title, wrapText(text, 168, smallFont), mode);
    }

    /**
     * scrollY runs from minScroll to maxScroll, and paint subtracts minScroll, so only the span
     * matters. Mode 3 stops when the last line reaches the top of the text area; other modes stop
     * when one spare line follows the last. With a line height of 20, 12 lines and textTop 22,
     * maxScroll is 260 - 187 + 22 = 95.
     */
    public final void setContent(String title, String[] lines, int mode) {
        this.title = title;
        this.mode = mode;
        this.lines = lines;
        this.textTop = boldLineHeight + 2;
        this.viewHeight = 187;
        this.minScroll = this.mode == 3 ? 2 * smallLineHeight : 0;
        this.maxScroll = this.mode == 3 ? this.minScroll + (this.lines.length - 1) * smallLineHeight : this.minScroll + (this.lines.length + 1) * smallLineHeight - this.viewHeight + this.textTop;
        if (this.maxScroll < this.minScroll) {
            this.maxScroll = this.minScroll;
        }

        this.scrollY = this.minScroll;
        // Text that fits in the view drops to mode 1, so it neither scrolls nor closes by itself.
        if (this.lines.length * smallLineHeight <= this.viewHeight - this.textTop && (this.mode == 2 || this.mode == 3)) {
            this.mode = 1;
        }

    }

    /**
     * Scroll keys move 5 pixels per tick outside mode 1, and with no scroll key mode 3 creeps 1
     * pixel per tick. After clamping, reaching the end in mode 3 fires okCommand, as if OK had
     * been pressed.
     */
    public final void tick() {
        super.tick();
        switch (lastKey) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (this.mode != 1) {
                    this.scrollY -= 5;
                }
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (this.mode != 1) {
                    this.scrollY += 5;
                }
                break;
            default:
                if (this.mode == 3) {
                    ++this.scrollY;
                }
        }

        if (this.scrollY < this.minScroll) {
            this.scrollY = this.minScroll;
        }

        if (this.scrollY > this.maxScroll) {
            this.scrollY = this.maxScroll;
        }

        super.redraw();
        if (this.scrollY == this.maxScroll && this.mode == 3) {
            this.app.commandAction(App.okCommand, null);
        }

    }

    /**
     * Splits the text on newlines, then fills each line greedily word by word up to width minus 4;
     * a word wider than that stays alone on its line. Null gives null and empty text gives no
     * lines. A trailing newline adds no empty line, while blank lines inside the text are kept.
     */
    public static String[] wrapText(String text, int width, Font font) {
        if (text == null) {
            return null;
        } else {
            int lineStart = 0;
            Vector wrapped = new Vector();

            for (int pos = 0; pos < text.length(); pos = lineStart) {
                int lineEnd = text.indexOf('\n', pos);
                if (lineEnd < 0) {
                    lineEnd = text.length();
                }

                while (pos < lineEnd) {
                    int wordEnd = text.indexOf(' ', pos);
                    if (wordEnd < 0) {
                        wordEnd = text.length();
                    }

                    if (lineEnd < wordEnd) {
                        wordEnd = lineEnd;
                    }

                    // When the text up to this word is too wide, the line is emitted up to the
                    // start of this word, unless the word is the first on the line.
                    if (pos > lineStart && font.stringWidth(text.substring(lineStart, wordEnd)) > width - 4) {
                        wrapped.addElement(text.substring(lineStart, pos));
                        lineStart = pos;
                    }

                    // pos skips the space, or steps past the line end, which ends the inner loop.
                    pos = wordEnd + 1;
                }

                wrapped.addElement(text.substring(lineStart, lineEnd));
                lineStart = lineEnd + 1;
            }

            String[] result = new String[wrapped.size()];

            for (int i = 0; i < wrapped.size(); ++i) {
                result[i] = (String)wrapped.elementAt(i);
            }

            return result;
        }
    }

    /**
     * Draws an 8 pixel wide blue track with a black top and left edge and a grey right and bottom
     * edge, then a 6 by 6 yellow thumb thumbOffset pixels below the inner top.
     */
    public static void drawScrollbar(Graphics graphics, int x, int y, int height, int thumbOffset) {
        graphics.setColor(0x0000AA);
        graphics.fillRect(x + 1, y + 1, 8 - 2, height);
        graphics.setColor(0xAAAAAA);
        graphics.drawLine(x + 8 - 1, y, x + 8 - 1, y + height - 1);
        graphics.drawLine(x, y + height - 1, x + 8 - 1, y + height - 1);
        graphics.setColor(0);
        graphics.drawLine(x, y, x + 8 - 1, y);
        graphics.drawLine(x, y, x, y + height - 1);
        ++x;
        ++y;
        graphics.setColor(0xFFFF00);
        graphics.fillRect(x, y + thumbOffset, 8 - 2, 8 - 2);
    }

    /**
     * Fills a red bar boldLineHeight + 2 high and switches to smallFont when the bold title plus 4
     * pixels would not fit in 176. The title gets a one-pixel black shadow; the bar height is
     * returned, or 0 for a null title.
     */
    public static int drawTitle(Graphics graphics, String title, int y) {
        if (title != null) {
            int barHeight = boldLineHeight + 2;
            graphics.setColor(0xFF0000);
            graphics.fillRect(0, y, 176, barHeight);
            if (boldFont.stringWidth(title) + 4 >= 176) {
                graphics.setFont(smallFont);
            } else {
                graphics.setFont(boldFont);
            }

            int textY = (barHeight - graphics.getFont().getHeight()) / 2;
            graphics.setColor(0);
            graphics.drawString(title, 88, textY + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFFFF00);
            graphics.drawString(title, 87, textY, Graphics.TOP | Graphics.HCENTER);
            return barHeight;
        } else {
            return 0;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0x0000FF);
        graphics.fillRect(0, 0, 176, 187);
        graphics.setFont(smallFont);
        graphics.setColor(0xFFFF00);
        // The text area narrows by 8 pixels when a scrollbar is needed, so centred lines stay
        // clear of it.
        int textWidth = 176;
        if (this.lines.length * smallLineHeight > this.viewHeight - this.textTop) {
            textWidth = 176 - 8;
        }

        // Starts at the first line that reaches the view and stops at the first one below it; the
        // top line may start above textTop, and the title drawn afterwards covers it.
        for(int line = (this.scrollY - this.minScroll) / smallLineHeight; line < this.lines.length && line * smallLineHeight - (this.scrollY - this.minScroll) < this.viewHeight - this.textTop; ++line) {
            graphics.drawString(this.lines[line], textWidth / 2, line * smallLineHeight - (this.scrollY - this.minScroll) + this.textTop, Graphics.TOP | Graphics.HCENTER);
        }

        if (this.lines.length * smallLineHeight > this.viewHeight - this.textTop) {
            // The thumb moves through the track height less 8, in proportion to scrollY within its
            // range.
            drawScrollbar(graphics, 176 - 8 - 1, this.textTop, this.viewHeight - this.textTop, (this.viewHeight - this.textTop - 6 - 2) * (this.scrollY - this.minScroll) / (this.maxScroll - this.minScroll));
        }

        drawTitle(graphics, this.title, 0);
        // MessageBox output is painted only while a message still has ticks left.
        if (this.remainingTicks != 0) {
            super.paint(graphics);
        }

    }


}
