/*
 * Parses a sprite sheet from bytes in the constructor, keeping the PNG bytes and tables but making
 * Image objects only when needed. image() calls build while images is null, and setPalette clears
 * them so the next draw rebuilds them in the new colours. drawFrame cuts a region and moves the
 * anchor for flips and rotations. frameAt walks an animation's timed entries, and drawAnimation
 * combines the two. Layer fills the static sheets array used for map tiles.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames cut from the sheet's images and drawn around their offset point,
 * animations as timed frame lists, palettes as recolourings of the images. Sheet data
 * (big-endian): byte imageCount, per image int length + PNG bytes; short frameCount, per frame
 * short image, x, y, width, height, offsetX, offsetY; short animationCount, animationCount + 1
 * shorts frameIndex, per entry byte frame + short ms (0 holds the frame for good); byte
 * paletteCount, byte colourCount, per palette colourCount RGB ints (palette 0 = the PNG colours).
 */
public final class Images {
	// tile sheets of the map (Images.sheets[cell >> 10]), filled by the Layer constructor
	public static Images[] sheets;
	// animation a runs over frameData[frameIndex[a]] .. frameData[frameIndex[a + 1] - 1]
	public int[] frameIndex;
	public byte[] frameData;
	private short[] frameTimes;
	private short[] frames;
	private byte[][] pngs;
	private int[][] palettes;
	private int palette;
	private Image[] images;

	public Images(byte[] data, int offset, int a, boolean b, boolean c) {
		this(data, offset, a, b, c, "");
	}

	// the arguments after offset are 1, true and false in every call and select nothing here
	public Images(byte[] data, int offset, int a, boolean b, boolean c, String name) {
		try {
			// Reads from offset to the end of the array.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			pngs = new byte[in.readByte()][];
			for (int i = 0; i < pngs.length; i++) {
				in.readFully(pngs[i] = new byte[in.readInt()]);
			}
			// Seven shorts per frame, addressed as frame*7 plus field: image, x, y, width, height,
			// offsetX, offsetY.
			frames = new short[in.readShort() * 7];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = in.readShort();
			}
			frameIndex = new int[in.readShort() + 1];
			for (int i = 0; i < frameIndex.length; i++) {
				frameIndex[i] = in.readShort();
			}
			// The last frameIndex entry is the total entry count, so it sizes frameData and
			// frameTimes.
			int n = frameIndex[frameIndex.length - 1];
			frameData = new byte[n];
			frameTimes = new short[n];
			for (int i = 0; i < n; i++) {
				frameData[i] = in.readByte();
				frameTimes[i] = in.readShort();
			}
			// The palette count is read before the colour count, as Java evaluates dimensions left
			// to right.
			palettes = new int[in.readByte()][in.readByte()];
			for (int p = 0; p < palettes.length; p++) {
				for (int i = 0; i < palettes[p].length; i++) {
					palettes[p][i] = in.readInt();
				}
			}
		} catch (IOException e) {
			// Any truncated data surfaces as a RuntimeException naming the sheet.
			throw new RuntimeException("bad sheet " + name);
		}
	}

	// the images are made again with this palette when next needed
	public void setPalette(int p) {
		palette = p;
		images = null;
	}

	public void build() {
		images = new Image[pngs.length];
		for (int i = 0; i < pngs.length; i++) {
			Image img = Image.createImage(pngs[i], 0, pngs[i].length);
			// Palette 0 keeps the PNG as decoded.
			if (palette > 0) {
				int w = img.getWidth();
				int h = img.getHeight();
				int[] rgb = new int[w * h];
				img.getRGB(rgb, 0, w, 0, 0, w, h);
				int[] from = palettes[0];
				int[] to = palettes[palette];
				for (int k = 0; k < rgb.length; k++) {
					for (int j = 0; j < from.length; j++) {
						// Alpha is ignored when matching and kept on the result; the first
						// matching colour wins, and pixels that match no colour stay unchanged.
						if ((rgb[k] & 0xFFFFFF) == from[j]) {
							rgb[k] = rgb[k] & 0xFF000000 | to[j];
							break;
						}
					}
				}
				img = Image.createRGBImage(rgb, w, h, true);
			}
			images[i] = img;
		}
	}

	private Image image(int i) {
		if (images == null) {
			build();
		}
		return images[i];
	}

	// frame shown by animation anim at time ms, -1 once a non-looping animation has ended
	public int frameAt(int anim, long time, boolean loop) {
		int start = frameIndex[anim];
		int end = frameIndex[anim + 1];
		long total = 0;
		for (int i = start; i < end; i++) {
			total += frameTimes[i];
		}
		// Looping wraps the time around the total length: with entries of 100 and 200 ms, time 450
		// becomes 150, which passes the first entry and shows the second.
		if (loop && total > 0) {
			time %= total;
		}
		for (int i = start; i < end; i++) {
			if (frameTimes[i] == 0 || time < frameTimes[i]) {
				return frameData[i];
			}
			time -= frameTimes[i];
		}
		// Reached only when a non-looping animation has run past its end; callers take -1 as
		// finished.
		return -1;
	}

	public boolean isAnimationDone(int anim, long time) {
		return frameAt(anim, time, false) == -1;
	}

	public int drawAnimation(Graphics g, int anim, long time, int x, int y, int transform, boolean loop) {
		int f = frameAt(anim, time, loop);
		if (f >= 0) {
			drawFrame(g, f, x, y, transform);
		}
		return f;
	}

	// transform is a javax.microedition.lcdui.game.Sprite.TRANS_* value; the offset point moves
	// with the flip or rotation
	public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
		int f = frame * 7;
		int w = frames[f + 3];
		int h = frames[f + 4];
		// Offsets are measured from the top-left of the unflipped frame. Bit 2 (mirror) measures
		// from the right edge instead, bit 1 from the bottom, and bit 4 (axis swap) exchanges
		// them, so the offset point stays on the same pixel: a width of 20 with offsetX 5,
		// mirrored, gives 15.
		int ax = (transform & 2) != 0 ? w - frames[f + 5] : frames[f + 5];
		int ay = (transform & 1) != 0 ? h - frames[f + 6] : frames[f + 6];
		if ((transform & 4) != 0) {
			int t = ax;
			ax = ay;
			ay = t;
		}
		g.drawRegion(image(frames[f]), frames[f + 1], frames[f + 2], w, h, transform, x - ax, y - ay, Graphics.TOP | Graphics.LEFT);
	}

	public int frameWidth(int frame) {
		return frames[frame * 7 + 3];
	}

	public int frameHeight(int frame) {
		return frames[frame * 7 + 4];
	}

	public int frameOffsetY(int frame) {
		return frames[frame * 7 + 6];
	}

	public int getImageWidth(int i) {
		return image(i).getWidth();
	}

	// the whole image i with its top-left corner at x,y
	public void drawImage(Graphics g, int i, int x, int y, int transform) {
		Image img = image(i);
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
