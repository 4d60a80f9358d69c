/*
 * Draws a framed window that grows over STEPS updates. paintBack scales the size by step/STEPS
 * around the centre, fills it, and then draws the double frame through paintFront, which callers
 * may also use alone over the contents. The shared shade row must stay loaded while see-through
 * windows draw, or they fall back to the solid fill.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The window of menus and popups. It grows from its centre to full size, one step per update; the
 * contents are drawn between paintBack and paintFront once it is open. Popups in a level have a
 * solid back; menu windows get a see-through back while load() has made its shade.
 */
public final class Overlay {
	private static final int STEPS = 6;
	private static int[] shade;
	private int centerX;
	private int centerY;
	private int width;
	private int height;
	private boolean solid;
	private int step;

	public Overlay(int centerX, int centerY, int width, int height, boolean solid) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.width = width;
		this.height = height;
		this.solid = solid;
	}

	public static void load() {
		// One row of 320 pixels is reused for every line of the window, so a see-through window
		// can be at most 320 wide.
		shade = new int[320];
		for (int i = 0; i < 320; i++) {
			// Alpha 0xC0 lets the picture below show through, since drawRGB is called with
			// processAlpha true.
			shade[i] = 0xC0101838;
		}
	}

	public static void unload() {
		shade = null;
	}

	// skips the opening, for a window that was open before
	public void open() {
		step = STEPS;
	}

	public void update() {
		if (step < STEPS) {
			step++;
		}
	}

	public boolean isOpen() {
		return step >= STEPS;
	}

	public void paintBack(Graphics g) {
		// A width of 200 at step 3 gives 100, centred on centerX.
		int w = width * step / STEPS;
		int h = height * step / STEPS;
		int x = centerX - (w >> 1);
		int y = centerY - (h >> 1);
		if (solid || shade == null) {
			g.setColor(0x101838);
			g.fillRect(x, y, w, h);
		} else {
			for (int i = 0; i < h; i++) {
				g.drawRGB(shade, 0, 320, x, y + i, w, 1, true);
			}
		}
		paintFront(g);
	}

	public void paintFront(Graphics g) {
		int w = width * step / STEPS;
		int h = height * step / STEPS;
		int x = centerX - (w >> 1);
		int y = centerY - (h >> 1);
		g.setColor(0xFFFFFF);
		// The white outer frame is drawn first, then a blue one a pixel inside it.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0x5078C8);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
}
