/*
 * Keeps an off-screen image of the tile map and redraws or patches it. render makes the 240 by 232
 * image on first use and draws all 30 by 29 cells into it through TileMap.drawTiles. drawBuffer
 * copies the image to the screen, and breakBlocksAt paints cached frames over broken blocks and
 * clears them in the map. Map units become pixels by dividing by 64, so a 512-unit tile is 8
 * pixels.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.playw.pang.Mid;

public final class TileRenderer {

	public static Image buffer;
	public static Graphics bufferGraphics;
	public static int tilesAcross;
	public static int tilesDown;
	public static int offsetX;
	public static int offsetY;
	/**
	 * Set only by the constructor; until an instance exists, drawBuffer draws nothing.
	 */
	private static boolean enabled;

	public TileRenderer() {
		enabled = true;
	}

	public static void drawBuffer(Graphics graphics, int x, int y) {
		if (enabled) {
			graphics.drawImage(buffer, offsetX + x, offsetY + y, 20);
		}
	}

	public final void render(boolean redraw) {
		if (buffer == null) {
			createBuffer();
		}
		resetOffset();
		drawTileGrid(redraw);
	}

	private static void resetOffset() {
		offsetX = 0;
		offsetY = 4;
	}

	private static void createBuffer() {
		tilesAcross = 30;
		tilesDown = 29;
		buffer = Image.createImage(240, 232);
		bufferGraphics = buffer.getGraphics();
	}

	public static final void release() {
		buffer = null;
		bufferGraphics = null;
	}

	public static int scaleUnits(int i) {
		// Multiplying by 128 and then shifting right by 13 divides by 64, so 512 becomes 8 and
		// 1024 becomes 16.
		return i * 128 >> 13;
	}

	public static int toScreenX(int i) {
		return scaleUnits(i) + 0;
	}

	public static int toScreenY(int i) {
		return scaleUnits(i) + 4;
	}

	private static void drawBackground() {
		GameState.bgSprite.drawFrame(bufferGraphics, 0, 120, 232 - scaleUnits(512), 0);
	}

	private static void drawTileGrid(boolean redraw) {
		int unitX = scaleUnits(512);
		int unitY = scaleUnits(512);
		// Only a full redraw paints the background and, through drawTiles, caches the breakable
		// cells.
		if (redraw) {
			drawBackground();
		}

		int mapRow = 0;
		bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
		for (int screenRow = 0; screenRow < tilesDown; ++screenRow) {
			int mapCol = 0;

			for (int screenCol = 0; screenCol < tilesAcross; ++screenCol) {
				GameState.tileMap.drawTiles(bufferGraphics, screenCol * unitX, screenRow * unitY, mapRow, mapCol, false, redraw);
				++mapCol;
			}

			++mapRow;
		}

	}

	/**
	 * Draws only type-1 tiles over the current buffer, without clearing it or setting a clip.
	 * render must have created the buffer first.
	 */
	public static final void drawTileGridFast() {
		int unitX = scaleUnits(512);
		int unitY = scaleUnits(512);
		int mapRow = 0;

		for (int screenRow = 0; screenRow < tilesDown; ++screenRow) {
			int mapCol = 0;

			for (int screenCol = 0; screenCol < tilesAcross; ++screenCol) {
				GameState.tileMap.drawTiles(bufferGraphics, screenCol * unitX, screenRow * unitY, mapRow, mapCol, true, false);
				++mapCol;
			}

			++mapRow;
		}

	}

	public static void breakBlocksAt(int x, int y) {
		int singleTile = 0;
		Layer layer;
		short cell = (short) (layer = GameState.tileMap.getLayer(0)).cellAt(x, y);
		short kind = Layer.tileIdAt(x, y);
		GameState.advanceAchievement(9);
		GameState.advanceAchievement(10);
		GameState.advanceAchievement(11);
		int stepX;
		int stepY;
		// Layer cell 3 walks the run horizontally and 4 walks it vertically, one 512-unit tile per
		// step; any other value breaks just the cell that was hit.
		if (cell == 3) {
			stepX = 512;
			stepY = 0;
		} else if (cell == 4) {
			stepX = 0;
			stepY = 512;
		} else {
			stepX = 0;
			stepY = 0;
			singleTile = 1;
		}

		// walk back to the first cell of the run
		for (; Layer.isBreakable(cell) && kind != 24 && kind != 20 && singleTile == 0; cell = (short) layer.cellAt(x,
				y), kind = Layer.tileIdAt(x, y)) {
			x -= stepX;
			y -= stepY;
		}
		// a run without a start cap ends the walk on the cell before it: step back onto the run
		if (!Layer.isBreakable(cell)) {
			x += stepX;
			y += stepY;
		}

		int unitX = scaleUnits(512);
		int unitY = scaleUnits(512);
		short nextCell;
		short nextKind;
		do {
			int tx = x / 512;
			int ty = y / 512;
			bufferGraphics.drawImage(GameState.findCachedFrame(tx, ty), tx * unitX, ty * unitY, 20);
			Mid.gameState.addBlockBreak(GameState.clock, tx, ty);
			GameState.tileMap.setTile(ty, tx, (short) 0);
			Track.releaseHiddenItemAt(x, y);
			x += stepX;
			y += stepY;
			nextCell = (short) layer.cellAt(x, y);
			nextKind = Layer.tileIdAt(x, y);
		} while (Layer.isBreakable(nextCell) && nextKind != 27 && nextKind != 23 && singleTile == 0);

		// When the forward walk stops on a cell that is still breakable, that last cell is broken
		// the same way.
		if (Layer.isBreakable(nextCell)) {
			int tx = x / 512;
			int ty = y / 512;
			bufferGraphics.drawImage(GameState.findCachedFrame(tx, ty), tx * unitX, ty * unitY, 20);
			Mid.gameState.addBlockBreak(GameState.clock, tx, ty);
			GameState.tileMap.setTile(ty, tx, (short) 0);
			Track.releaseHiddenItemAt(x, y);
		}

	}
}
