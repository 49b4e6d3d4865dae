import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font: one strip image holding a glyph per character of chars, glyph i spanning
 * offsets[i] up to offsets[i + 1] (the last one runs to the strip's right edge).
 */
public final class Lines {
	private final Image strip;
	private final String chars;
	private final int[] offsets;
	private final int gap;
	// Line pitch: the strip's height.
	int height;
	// Advance of a character the strip does not hold, such as the space.
	int charSpacing;

	public Lines(String png, String chars, int[] offsets, int gap, int spaceWidth) throws IOException {
		strip = Image.createImage(png);
		this.chars = chars;
		this.offsets = offsets;
		this.gap = gap;
		height = strip.getHeight();
		charSpacing = spaceWidth;
	}

	private int glyphWidth(int i) {
		// Example: offsets {0, 5, 9} on a 14-pixel strip give glyph widths 5, 4 and 5.
		return (i + 1 < offsets.length ? offsets[i + 1] : strip.getWidth()) - offsets[i];
	}

	final int charWidth(char c) {
		int i = chars.indexOf(c);
		// gap is added only after strip glyphs. Other characters advance by charSpacing alone.
		return i < 0 ? charSpacing : glyphWidth(i) + gap;
	}

	final int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	// Draws the glyph with its top-left corner at (x, y); a character not in the strip draws nothing.
	final void drawChar(Graphics g, char c, int x, int y) {
		int i = chars.indexOf(c);
		if (i < 0) {
			return;
		}
		// The caller's clip is saved and put back so the one-glyph clip does not limit later
		// drawing.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(x, y, glyphWidth(i), height);
		// The strip is shifted left by the glyph's offset so that glyph's column lands at x.
		g.drawImage(strip, x - offsets[i], y, Graphics.LEFT | Graphics.TOP);
		g.setClip(cx, cy, cw, ch);
	}

	// y is the top; anchor is Graphics.LEFT, RIGHT or HCENTER.
	final void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// Halving rounds down: an 11-pixel string moves 5 to the left.
			x -= stringWidth(s) >> 1;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			drawChar(g, c, x, y);
			x += charWidth(c);
		}
	}

	/**
	 * Without an anchor the string is centred on x, as in drawCentered.
	 */
	final void drawString(Graphics g, String s, int x, int y) {
		drawString(g, s, x, y, Graphics.HCENTER);
	}

	final void drawCentered(Graphics g, String s, int x, int y) {
		drawString(g, s, x, y, Graphics.HCENTER);
	}

	/**
	 * Word-wraps text to width pixels; each '\n' ends a line. The result starts with two header
	 * elements, the width and the line height, followed by the lines.
	 */
	final Vector wrap(String text, int width) {
		Vector v = new Vector();
		v.addElement(new Integer(width));
		v.addElement(new Integer(height));
		int start = 0;
		// The comparison is <= so a trailing '\n' adds a final empty line, and empty text gives
		// one empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = "";
			int i = start;
			while (i < end) {
				int space = text.indexOf(' ', i);
				// A space past this line's end belongs to a later line.
				if (space < 0 || space > end) {
					space = end;
				}
				String word = text.substring(i, space);
				String joined = line.length() == 0 ? word : line + " " + word;
				// A word wider than width alone stays whole on its own line and overflows.
				if (line.length() > 0 && stringWidth(joined) > width) {
					v.addElement(line);
					line = word;
				} else {
					line = joined;
				}
				i = space + 1;
			}
			v.addElement(line);
			start = end + 1;
		}
		return v;
	}

	// Draws a wrap() result from (x, y): anchor Graphics.HCENTER centres each line in the wrap width.
	final void drawLines(Graphics g, Vector lines, int x, int y, int anchor) {
		// Element 0 is the wrap width and element 1 the line height. The lines start at index 2.
		int width = ((Integer) lines.elementAt(0)).intValue();
		for (int i = 2; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if ((anchor & Graphics.HCENTER) != 0) {
				drawString(g, line, x + width / 2, y, Graphics.HCENTER);
			} else {
				drawString(g, line, x, y, Graphics.LEFT);
			}
			y += height;
		}
	}

	static final int linesHeight(Vector lines) {
		// Example: three lines at height 12 make a vector of size 5 and give 36.
		return (lines.size() - 2) * ((Integer) lines.elementAt(1)).intValue();
	}
}
