/*
 * Measures and lays out text with per-glyph widths read from a font record, while the glyph shapes
 * come from a MIDP system font. The constructor parses the record. prepare creates the font that
 * drawRun passes to Graphics, and setStyle picks the colour, which is 0 until it is called. wrap
 * splits text into {start, end} pairs using the same advances that drawRun uses, so measured and
 * drawn widths always agree. drawLines and drawWrapped place those lines in a box, and drawString
 * and drawChars draw one line without wrapping.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font: glyph widths and line metrics come from the font data, the glyphs are drawn with the
 * phone's own font at the start of their cells. Font data (big-endian): byte lineHeight, byte lineGap,
 * byte MIDP font style, byte MIDP font size, byte styleCount, per style an RGB int, short first
 * char, short count, count bytes of glyph width.
 */
public final class TextLayout {
	// extra px between glyphs
	public int spacing;
	public int lineHeight;
	public int lineGap;
	private int fontStyle;
	private int fontSize;
	private int[] colours;
	private int colour;
	private int firstChar;
	private byte[] widths;
	private Font font;

	public TextLayout(byte[] data, int offset, String name) {
		try {
			// Parsing starts at offset. Every readByte is signed, so each header byte must be
			// 0..127.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			lineHeight = in.readByte();
			lineGap = in.readByte();
			fontStyle = in.readByte();
			fontSize = in.readByte();
			colours = new int[in.readByte()];
			for (int i = 0; i < colours.length; i++) {
				colours[i] = in.readInt();
			}
			firstChar = in.readShort();
			// A record cut short makes readFully throw EOFException, an IOException, which
			// surfaces as "bad font" with the name.
			in.readFully(widths = new byte[in.readShort()]);
		} catch (IOException e) {
			throw new RuntimeException("bad font " + name);
		}
	}

	public void setStyle(int style) {
		// The style must be a valid index into the colours read from the record.
		colour = colours[style];
	}

	public void prepare() {
		font = Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize);
	}

	// characters the font lacks are shown as '?'
	private char glyph(char c) {
		// For example, with firstChar 32 and 95 widths, 'A' (65) uses widths[33]. The record must
		// itself give '?' a width, or advance and drawRun index outside widths.
		return c >= firstChar && c < firstChar + widths.length && widths[c - firstChar] > 0 ? c : '?';
	}

	private int advance(char c) {
		// The advance is the cell width plus spacing, so every glyph takes the same space in
		// measuring as in drawing.
		return widths[glyph(c) - firstChar] + spacing;
	}

	private int width(char[] text, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += advance(text[i]);
		}
		// The last glyph has no gap after it. With widths 5 and 6 and spacing 1, w = 6 + 7 = 13,
		// and 13 - 1 = 12. An empty range gives 0, not -spacing.
		return end > start ? w - spacing : 0;
	}

	public int stringWidth(char[] text) {
		return width(text, 0, text.length);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawChars(g, text.toCharArray(), x, y, anchor);
	}

	public void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
		drawRun(g, text, 0, text.length, x, y, anchor);
	}

	// one line; anchor is a MIDP anchor, VCENTER included
	private void drawRun(Graphics g, char[] text, int start, int end, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			// Shifts left by half the width, rounded down: a run 13 px wide moves 6 px.
			x -= width(text, start, end) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width(text, start, end);
		}
		// VCENTER is handled here because each glyph is always drawn with TOP | LEFT.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= lineHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= lineHeight;
		}
		g.setFont(font);
		g.setColor(colour);
		for (int i = start; i < end; i++) {
			char c = glyph(text[i]);
			g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			// The next glyph starts after the cell width from the record, whatever width the phone
			// font gives the glyph.
			x += widths[c - firstChar] + spacing;
		}
	}

	// lines of text as {start, end} that fit width; '\n' ends a line, long lines break after a space
	public short[][] wrap(char[] text, int width) {
		// Each pass of the outer loop produces one line starting at start.
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = start;
			// Starting at -spacing makes w, after each char, equal what width() would return for
			// start..end.
			int w = -spacing;
			int space = -1;
			while (end < text.length && text[end] != '\n') {
				w += advance(text[end]);
				if (text[end] == ' ') {
					space = end;
				}
				// At least one char is always kept (end > start), so a glyph wider than the box
				// still moves the scan forward. With spacing 0, width 10 and advances 6 and 6, the
				// second char makes w 12 and the line ends at end = start + 1. The space check
				// runs first, so an overflowing space still counts as a break point.
				if (w > width && end > start) {
					break;
				}
				end++;
			}
			int next = end;
			// A '\n' is skipped but not drawn. When the line overflowed, it is cut back to its
			// last space, which is dropped. A space at start does not count, so a long word with
			// no earlier space is cut mid-word.
			if (end < text.length && text[end] == '\n') {
				next++;
			} else if (end < text.length && space > start) {
				end = space;
				next = space + 1;
			}
			// The pairs are shorts, so the indices must stay within 32767.
			lines.addElement(new short[] {(short) start, (short) end});
			// Empty text gives one line {0, 0}. "ab\n" gives only {0, 2}, with no empty line after
			// it.
			if (next >= text.length) {
				break;
			}
			start = next;
		}
		short[][] result = new short[lines.size()][];
		lines.copyInto(result);
		return result;
	}

	// lines first .. first + count - 1, the first at y, aligned in x .. x + width by the anchor
	public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
		// The reference point moves to the box centre or right edge, and drawRun then shifts each
		// line by its own width.
		if ((anchor & Graphics.HCENTER) != 0) {
			x += width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += width;
		}
		for (int i = first; i < first + count && i < lines.length; i++) {
			// The vertical bits are masked off, so each line is drawn from its top at y.
			drawRun(g, text, lines[i][0], lines[i][1], x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
			// Lines past lines.length are ignored, so count may exceed the lines available.
			y += lineHeight + lineGap;
		}
	}

	public void drawWrapped(Graphics g, String text, int x, int y, int width, int height, int anchor) {
		drawWrapped(g, text.toCharArray(), x, y, width, height, anchor);
	}

	// wrapped to width and placed in the box x, y, width, height by the anchor
	public void drawWrapped(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
		short[][] lines = wrap(text, width);
		// n lines take n heights and n - 1 gaps: 3 lines with lineHeight 10 and lineGap 2 give 36
		// - 2 = 34.
		int h = lines.length * (lineHeight + lineGap) - lineGap;
		if ((anchor & Graphics.VCENTER) != 0) {
			// In a 50 px high box, 34 px of text is moved down by 8.
			y += (height - h) >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += height - h;
		}
		drawLines(g, text, lines, x, y, width, anchor, 0, lines.length);
	}
}
