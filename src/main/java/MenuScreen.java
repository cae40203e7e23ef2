/*
 * Displays a scrolling menu of at most ten rows between optional red title and footer bands. Each
 * row is a label with an optional icon or an adjustable value. Items are appended in order through
 * the add methods, and parallel arrays indexed by item position hold each row's label, icon, value
 * base and value. handleKey moves selectedIndex or stores whatever app.onMenuItemChanged returns
 * for the selected value, then requests a redraw. paint recomputes the row count, lays rows out
 * top to bottom by advancing drawY, and calls the base class last.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MenuScreen extends MessageBox {

	public int maxItems;
	public Image icons[];
	public String labels[];
	/**
	 * Per-item offset added to the value to pick, through app.getString, the text shown after the
	 * label; -1 means the item has no value.
	 */
	public int valueBases[];
	public int values[];

	public String title;
	public String footer;
	public int itemCount;
	public int selectedIndex;

	/**
	 * Running vertical position during paint; drawBand and drawItem advance it past whatever they
	 * draw.
	 */
	public int drawY;
	public int visibleRows;

	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static final Font itemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public static final int boldFontHeight = boldFont.getHeight();
	public static final int itemFontHeight = itemFont.getHeight();

	public MenuScreen(App app) {
		super(app);

		maxItems = 10;
		icons = new Image[maxItems];
		labels = new String[maxItems];
		valueBases = new int[maxItems];
		values = new int[maxItems];

		// -1 marks an item without an adjustable value
		for (int i = 0; i < maxItems; i++)
			valueBases[i] = -1;

		selectedIndex = 0;
		updateVisibleRows();
	}

	// Rows that fit in the screen height after the title and footer bands
	public final void updateVisibleRows() {
		// Example: with only a title, (187 - boldFontHeight) / itemFontHeight rows fit; both
		// bands each take one bold line.
		visibleRows = (187 - (title == null ? 0 : boldFontHeight) - (footer == null ? 0 : boldFontHeight)) / itemFontHeight;
	}

	public final void setTitle(String title) {
		this.title = title;
		updateVisibleRows();
	}

	public final void addItem(String label) {
		// A full menu silently ignores further items, as do the other add methods.
		if (itemCount == maxItems)
			return;

		labels[itemCount++] = label;
	}

	public final void addItemWithIcon(String label, Image icon) {
		if (itemCount == maxItems)
			return;

		labels[itemCount] = label;
		if (icon != null)
			icons[itemCount] = icon;

		itemCount++;
	}

	public final void addItemWithValue(String label, int valueBase, int value) {
		if (itemCount == maxItems)
			return;

		labels[itemCount] = label;
		// A base of 0 leaves the -1 marker in place, so the item is added as a plain label that
		// cannot be adjusted.
		if (valueBase != 0) {
			valueBases[itemCount] = valueBase;
			values[itemCount] = value;
		}

		itemCount++;
	}

	public final void handleKey(int keyCode) {
		super.handleKey(keyCode);

		switch (lastKey) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				if (selectedIndex != 0) {
					selectedIndex--;
					app.playSound(3);
					super.redraw();
				}
				break;

			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				if (selectedIndex < itemCount - 1) {
					selectedIndex++;
					app.playSound(3);
					super.redraw();
				}
				break;

			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				if (valueBases[selectedIndex] != -1) {
					values[selectedIndex] = app.onMenuItemChanged(selectedIndex, values[selectedIndex] - 1);
					super.redraw();
				}
				break;

			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				if (valueBases[selectedIndex] != -1) {
					values[selectedIndex] = app.onMenuItemChanged(selectedIndex, values[selectedIndex] + 1);
					super.redraw();
				}
				break;

			// Fire steps a value upward as Right does; on a plain item it reports a selection to
			// the app instead.
			case Canvas.FIRE:
				if (valueBases[selectedIndex] != -1) {
					values[selectedIndex] = app.onMenuItemChanged(selectedIndex, values[selectedIndex] + 1);
					super.redraw();
				} else
					app.commandAction(List.SELECT_COMMAND, null);
				break;
		}
		// Consumes the key, so a later press that does not set lastKey cannot repeat it.
		lastKey = 0;
	}

	public final void drawBand(Graphics g, String str) {
		if (str != null) {
			g.setFont(boldFont);
			g.setColor(0xFF0000);
			g.fillRect(0, drawY, 176, boldFontHeight);
			g.setColor(0xFFFFFF);
			g.drawString(str, 176 / 2, drawY + 2, Graphics.TOP | Graphics.HCENTER);
			drawY += boldFontHeight;
			g.setColor(0x000000);
			// drawY has already moved past the band here, so the black outline covers the area
			// just below it.
			g.drawRect(0, drawY, 175, boldFontHeight - 1);
		}
	}

	public final int drawItem(Graphics g, int index) {
		if (index < itemCount) {
			int textX = 2;
			String str = labels[index];
			if (valueBases[index] != -1)
				str += app.getString(valueBases[index] + values[index]);

			g.setFont(itemFont);

			g.setColor(index == selectedIndex ? 0xFFFF00 : 0x0000FF);
			g.fillRect(0, drawY, 176, itemFontHeight);

			if (icons[index] != null) {
				g.drawImage(icons[index], textX, drawY + (itemFontHeight / 2), Graphics.VCENTER | Graphics.LEFT);
				textX += icons[index].getWidth() + 2;
			}

			// The selected row gets a red copy shifted one pixel right and then blue text on top,
			// giving a shadowed label on the yellow highlight; other rows draw yellow text on
			// blue.
			if (index == selectedIndex) {
				g.setColor(0xFF0000);
				g.drawString(str, textX + 1, drawY + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x0000FF);
			} else
				g.setColor(0xFFFF00);

			g.drawString(str, textX, drawY + 1, Graphics.TOP | Graphics.LEFT);
			return itemFontHeight;
		}
		return 0;
	}

	public final void paint(Graphics g) {
		drawY = 0;
		updateVisibleRows();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 176, 187);
		drawBand(g, title);

		// Rows above the selection are skipped to keep it in view: with visibleRows 5 and
		// selectedIndex 6, rows 0 and 1 fail the test (6 and 5 are not below 5), so drawing starts
		// at row 2.
		for (int i = 0; i < itemCount; i++)
			if (selectedIndex - i < visibleRows)
				drawY += drawItem(g, i);

		drawBand(g, footer);

		// Base class painting runs last, so anything it draws lies on top of the menu.
		super.paint(g);
	}
}
