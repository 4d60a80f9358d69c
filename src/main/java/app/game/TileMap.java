/*
 * Loads one frame of a tile map and its event records from a binary resource, then lets the game
 * read, change and draw its tiles and replay its events. loadMap must run first: it fills mapSize
 * and tileIndex, a working copy of the chosen frame's cells used by tileAt, setTile and drawTiles.
 * runEvents then turns the frame's 7-byte records into the player, balls, weights and hidden items
 * in GameState. drawTiles gets each tile's type from the layers set through setLayer.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {

	private short[][][][] tileFrames;
	private byte[][][][] eventData;
	private short[] tileIndex;
	private Layer[] layers;
	private short[][] mapSize;

	public TileMap(byte mapCount, byte layerCount) {
		// With mapCount zero or less nothing is allocated, so a later loadMap fails on mapSize and
		// ends in its catch.
		if (mapCount > 0) {
			this.tileFrames = new short[mapCount][layerCount][][];
			this.eventData = new byte[mapCount][layerCount][][];
			this.mapSize = new short[mapCount][2];
			this.layers = new Layer[layerCount];
		}

	}

	/**
	 * Each frame in the file is cellCount big-endian shorts, then a signed event count byte, then
	 * that many 7-byte records. On a 30 by 29 map cellCount is 870, so passing an unwanted frame
	 * skips 1740 bytes plus 7 per event.
	 */
	public final void loadMap(String baseName, int wantedIndex) {
		try {
			ByteArrayInputStream byteStream = null;
			DataInputStream data = null;

			for (int mapIndex = 0; mapIndex < 1; ++mapIndex) {
				byteStream = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(new StringBuffer().append(baseName)
						.append("_").append(mapIndex).append(".mdf").toString(), true));
				data = new DataInputStream(byteStream);
				boolean firstMap = mapIndex == 0;
				this.mapSize[mapIndex][0] = (short) data.readByte();
				this.mapSize[mapIndex][1] = (short) data.readByte();
				int cellCount = this.mapSize[mapIndex][0] * this.mapSize[mapIndex][1];

				for (int layerIndex = 0; layerIndex < 1; ++layerIndex) {
					short frameCount = data.readShort();
					if (firstMap) {
						this.tileFrames[mapIndex][layerIndex] = new short[1][cellCount];
						this.eventData[mapIndex][layerIndex] = new byte[1][0];

						// keep only the wanted frame, skipping the others
						for (int frame = 0; frame < frameCount; ++frame) {
							// If wantedIndex is not below frameCount, no cells are read and the
							// kept frame stays zero with no events.
							if (frame != wantedIndex) {
								data.skip((long) (cellCount << 1));
								data.skip((long) (data.readByte() * 7));
							} else {
								for (int cell = 0; cell < cellCount; ++cell) {
									this.tileFrames[mapIndex][layerIndex][0][cell] = data.readShort();
								}

								byte eventCount;
								// The count is a signed byte; zero or negative leaves the event
								// array empty, and runEvents runs nothing.
								if ((eventCount = data.readByte()) > 0) {
									this.eventData[mapIndex][layerIndex][0] = new byte[eventCount * 7];
									data.read(this.eventData[mapIndex][layerIndex][0]);
								}

								// Setting frame to frameCount ends the loop, so later frames are
								// never read.
								frame = frameCount;
							}
						}
					} else {
						this.tileFrames[mapIndex][layerIndex] = new short[frameCount][cellCount];
						this.eventData[mapIndex][layerIndex] = new byte[frameCount][];

						for (int frame = 0; frame < frameCount; ++frame) {
							for (int cell = 0; cell < cellCount; ++cell) {
								this.tileFrames[mapIndex][layerIndex][frame][cell] = data.readShort();
							}
						}
					}
				}

				data.close();
				byteStream.close();
			}

			// setTile changes only this copy; tileFrames keeps the loaded cells.
			this.tileIndex = new short[this.tileFrames[0][0][0].length];

			for (int i = 0; i < this.tileFrames[0][0][0].length; ++i) {
				this.tileIndex[i] = this.tileFrames[0][0][0][i];
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// each event record is 7 bytes: x, y, type/flags, then parameters
	public final void runEvents() {
		int eventCount = this.eventData[0][0][0].length / 7;
		int eventIndex = 0;
		int offset = 0;

		while (eventIndex < eventCount) {
			int type = this.eventData[0][0][0][offset + 2] & 7;
			// Adding 256 and taking the remainder reads the signed byte as 0..255. Shifting by 6
			// scales it to map units, so byte 16 gives 1024, which is two 512-unit tiles.
			int px = (this.eventData[0][0][0][offset] + 256) % 256 << 6;//x
			int py = (this.eventData[0][0][0][offset + 1] + 256) % 256 << 6;//y
			int kind;
			int size;
			int index;
			// Types 6 and 7 match no case and are skipped.
			switch (type) {
				case 0:
					GameState.player = new Player(px, py + (Tables.playerHeights[GameState.difficulty] >> 1),
							this.eventData[0][0][0][offset + 3]);
					GameState.timeLimit = (this.eventData[0][0][0][offset + 4] + 256) % 256;
					break;
				case 1:
					// Byte 2 holds the type in bits 0-2, the ball kind in bit 3, the size in
					// bits 4-6 and a sign in bit 7; 2*bit-1 turns that sign into -1 or +1.
					kind = this.eventData[0][0][0][offset + 2] >> 3 & 1;
					size = this.eventData[0][0][0][offset + 2] >> 4 & 7;
					if (kind == 0) {
						GameState.addBall(px, py, kind, size,
								(2 * (this.eventData[0][0][0][offset + 2] >> 7 & 1) - 1) * Tables.dxA[size],
								this.eventData[0][0][0][offset + 3], GameState.ballColorIndexes[GameState.levelIndex], true);
					} else if (kind == 1) {
						GameState.addBall(px, py, kind, size,
								(2 * (this.eventData[0][0][0][offset + 2] >> 7 & 1) - 1) * Tables.dxB[size], Tables.dyB[size],
								GameState.ballColorIndexes[GameState.levelIndex], true);
					}
					break;
				case 2:
					// Bits 3-7 of byte 2 give a slot 0..31; the mask drops the sign bits that the
					// shift carries in.
					index = this.eventData[0][0][0][offset + 2] >> 3 & 31;
					GameState.pickupWeights[index] = this.eventData[0][0][0][offset + 3];
					break;
				case 3:
					index = this.eventData[0][0][0][offset + 2] >> 3 & 31;
					GameState.bonusWeights[index] = this.eventData[0][0][0][offset + 3];
					GameState.bonusTimes[index] = this.eventData[0][0][0][offset + 4];
					break;
				case 4:
					index = this.eventData[0][0][0][offset + 2] >> 3 & 31;
					// Dividing map units by 512 gives the tile row and column, so y 1024 is row 2.
					GameState.hideItem(py / 512, px / 512, index);
					break;
				case 5:
					// Only bits 3-6 form the index, since bit 7 is the dx sign; the ball kind is
					// index + 2, after kinds 0 and 1.
					index = this.eventData[0][0][0][offset + 2] >> 3 & 15;
					GameState.addBall(px, py, index + 2, Sprite.kindSizes[index],
							(2 * (this.eventData[0][0][0][offset + 2] >> 7 & 1) - 1) * Tables.dxA[Sprite.kindSizes[index]],
							this.eventData[0][0][0][offset + 3], GameState.ballColorIndexes[GameState.levelIndex], true);
			}

			++eventIndex;
			offset += 7;
		}

	}

	public final void setLayer(int index, String path) {
		this.layers[index] = new Layer(path);
	}

	public final void updateLayer(int index, String path) {
		if (index >= 0 && index <= 1) {
			if (this.layers[index] != null) {
				this.layers[index].load(path);
			}

		}
	}

	/**
	 * Cells are stored row by row with width mapSize[0][0], so row 2, column 5 on a 30-wide map is
	 * cell 65. A negative row or column gives -1, which drawTiles skips.
	 */
	public final short tileAt(int row, int col) {
		if (row >= 0 && col >= 0) {
			return this.tileIndex[row * this.mapSize[0][0] + col];
		} else {
			return -1;
		}
	}

	public final void setTile(int row, int col, short value) {
		this.tileIndex[row * this.mapSize[0][0] + col] = value;
	}

	/**
	 * Only layer 0 is drawn. With collisionOnly, only tiles of layer type 1 are drawn; otherwise
	 * all of them are. With cacheBreakables, each breakable tile is first cached by column and
	 * row, the same key breakBlocksAt reads through findCachedFrame.
	 */
	public final void drawTiles(Graphics graphics, int x, int y, int row, int col, boolean collisionOnly, boolean cacheBreakables) {
		byte layer = 0;
		while (true) {
			if (layer >= 1) {
				return;
			}
			short cell;
			if ((cell = this.tileAt(row, col)) != -1) {
				// low 10 bits: tile id, next 10 bits: image index
				int tileId = cell & 1023;
				int imageIndex = cell >> 10 & 1023;
				if (collisionOnly) {
					if (this.layers[layer].typeOf(tileId) == 1) {
						Layer.drawTile(graphics, x, y, tileId - 1, Images.sheets[imageIndex]);
					}
				} else {
					if (Layer.isBreakable(this.layers[layer].typeOf(tileId)) && cacheBreakables) {
						GameState.cacheFrame(GameState.bgSprite, col, row);
					}

					Layer.drawTile(graphics, x, y, tileId - 1, Images.sheets[imageIndex]);
				}
			}

			layer = (byte) (layer + 1);
		}
	}

	public final Layer getLayer(int index) {
		return this.layers[index];
	}
}
