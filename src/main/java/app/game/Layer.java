/*
 * Ties map cells to tile graphics and tile types. The constructor loads one Images sheet per line
 * of a list resource, load reads the type-code table, and cellAt turns a world point into a type
 * code through the map's tile id. The static tests classify the codes for balls, shots and falling
 * bonuses. The map is 30 by 29 tiles of 512 world units.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Tile graphics and tile types of the level map. Type codes: 0 empty, 1 wall, 2 floor, 3 horizontal
 * breakable run, 4 vertical breakable run, 5 single breakable block.
 */
public final class Layer {
	private byte[] codes = new byte[0];

	// Each line of the named resource is "<sheet name> <palette>" and fills one entry of Images.sheets.
	public Layer(String name) {
		String[] lines = GameState.split(new String(ResourceLoader.getInstance().loadBytes(name, true)).trim(), '\n');
		Images.sheets = new Images[lines.length];
		for (int i = 0; i < lines.length; i++) {
			String[] parts = GameState.split(lines[i].trim(), ' ');
			Images sheet = new Images(ResourceLoader.getInstance().loadSpriteData(parts[0], false), 0, 1, true, false);
			sheet.setPalette(Integer.parseInt(parts[1]));
			// Built at once, so the images exist before the first draw.
			sheet.build();
			Images.sheets[i] = sheet;
		}
	}

	// one type code per tile id, index 0 being the empty id
	public final void load(String name) {
		codes = ResourceLoader.getInstance().loadBytes(name, true);
	}

	public final byte typeOf(int tileId) {
		// Ids beyond the table count as empty, 0.
		return tileId >= 0 && tileId < codes.length ? codes[tileId] : 0;
	}

	// The type code at a world point; outside the map everything counts as wall.
	public final byte cellAt(int x, int y) {
		if (x < 0 || y < 0 || x >= 15360 || y >= 14848) {
			return 1;
		}
		return typeOf(tileIdAt(x, y));
	}

	// The tile id at a world point, 0 outside the map.
	public static short tileIdAt(int x, int y) {
		if (x < 0 || y < 0 || x >= 15360 || y >= 14848) {
			return 0;
		}
		// Row comes from y and column from x, 512 units each; only the low ten bits are the id,
		// and the bits above select the sheet in Images.sheets.
		return (short) (GameState.tileMap.tileAt(y >> 9, x >> 9) & 1023);
	}

	// Falling things rest on it and shots destroy it: the breakable types and the floor.
	public static boolean isSolid(int type) {
		// The floor, type 2, counts as well as the breakable types.
		return type >= 2;
	}

	// stops shots without breaking
	public static boolean isBlocking(int type) {
		return type == 1 || type == 2;
	}

	public static boolean isBreakable(int type) {
		return type >= 3;
	}

	// tile is the map's tile id - 1, so an empty cell gives -1 and draws nothing
	public static void drawTile(Graphics g, int x, int y, int tile, Images sheet) {
		if (tile >= 0) {
			sheet.drawFrame(g, tile, x, y, 0);
		}
	}
}
