/*
 * Shows a loading image with a progress bar while the app's stages load one per tick, then an
 * intro image, then hands control back to the app. state selects what paint draws: 1 draws the
 * image and bar, 2 the image only, and 0 nothing. After the intro has shown for 20 ticks, the
 * image is released and cancelCommand is sent to the app.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends MessageBox {

	public Image splashImage;

	public int loadedSteps;
	public int totalSteps;

	public int state;

	public SplashScreen(App app) {
		super(app);

		frameDelay = 300;
		state = 0;

		totalSteps = this.app.getStageCount();
		splashImage = PuzzleScreen.loadImage("/load_" + this.app.language + ".png");

		state = 1;
	}

	public final void tick() {
		if (tickCount < totalSteps) {
			// Loads the stage indexed by loadedSteps; any exception sends exitCommand to the app.
			try {
				app.loadStage(loadedSteps);
				loadedSteps++;
				if (loadedSteps == 1)
					super.addCommand(App.exitCommand);

				if (!app.canvas.repaintPending)
					super.redraw();
			} catch (Exception e) {
				app.commandAction(App.exitCommand, null);
			}
		}
		if (tickCount == totalSteps) {
			super.removeCommand(App.exitCommand);
			splashImage = PuzzleScreen.loadImage("/intro_" + app.language + ".png");
			state = 2;
		}
		if (tickCount >= totalSteps + 20) {
			state = 0;
			splashImage = null;

			app.commandAction(App.cancelCommand, null);
		}

		if (super.isRunning())
			super.redraw();
	}

	public final void paint(Graphics g) {
		if (state == 0)
			return;

		if (splashImage != null)
			g.drawImage(splashImage, 88, 0, Graphics.TOP | Graphics.HCENTER);

		if (state == 2)
			return;

		// Progress bar sits just above the bottom edge of the loading image
		int y = splashImage.getHeight() - 16 - 3;
		int x = 13;

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

		// Bar width and percentage both scale by totalSteps: with 8 stages and 3 loaded, the fill
		// is 150*3/8 = 56 pixels and the text reads 37 %.
		int length = ((150 * loadedSteps) / totalSteps);

		g.setColor(0xFFFF00);
		g.fillRect(x, y, 150, 16);

		g.setColor(0xFF0000);
		g.drawRect(x, y, 150, 16);
		g.fillRect(x, y, length, 16);

		String str = "Loading ... " + (loadedSteps * 100 / totalSteps) + " %";
		// The label is drawn twice under two clips, yellow over the red fill and red over the
		// yellow remainder, so its colour switches where the fill ends.
		g.setClip(x, y, length, 16);
		g.setColor(0xFFFF00);
		g.drawString(str, 88, y + 3, Graphics.TOP | Graphics.HCENTER);

		g.setClip(x + length, y, 176, 16);
		g.setColor(0xFF0000);
		g.drawString(str, 88, y + 3, Graphics.TOP | Graphics.HCENTER);

		g.setClip(0, 0, 176, 208);
		super.paint(g);
	}
}
