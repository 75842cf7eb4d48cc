/*
 * Loads a bitmap font from a ".fbd" metrics stream and an atlas image that share one name, then
 * measures and draws text with it. The stream holds a table of atlas rectangles and then a table
 * of glyphs; each glyph is made of parts that point at a rectangle with an offset, and charToIndex
 * turns a character into a glyph index through the charmap ranges. Drawing clips to each part's
 * rectangle and draws the whole atlas shifted so that rectangle lands in place. Measure and draw
 * calls take a range packed as start << 16 | end.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

  /**
   * Atlas rectangle tables, indexed by rectangle number: the rectangle's position in the atlas
   * image and its size.
   */
  private byte[] glyphWidths;
  byte[] glyphHeights;
  private short[] glyphOffsetX;
  private short[] glyphOffsetY;
  byte[] charToIndex;
  private Image atlas;
  /**
   * Largest ascent; each glyph is pushed down by maxAscent minus its own ascent so baselines line
   * up.
   */
  private int maxAscent;
  private byte[] ascents;
  /**
   * Part tables keep two slots per glyph, at (glyph << 1) + part, holding a rectangle number and
   * its offset within the glyph.
   */
  byte[] partOffsetX;
  private byte[] partOffsetY;
  short[] partIndex;
  byte[] partCount;
  byte[] advance;
  private int glyphCount;
  int lineHeight;
  public int letterSpacing = 0;
  public int spaceWidth;

  // charmap holds pairs of first and last character of each mapped range.
  public BitmapFont(String name, String charmap, int[] unused1, int[] unused2) {
    DataInputStream reader = null;
    try {
      reader = Resources.openResourceStream(name + ".fbd");

      int totalGlyphs = reader.readInt();

      glyphOffsetX = new short[totalGlyphs];
      glyphOffsetY = new short[totalGlyphs];
      glyphWidths = new byte[totalGlyphs];
      glyphHeights = new byte[totalGlyphs];

      for (int i = 0; i < totalGlyphs; ++i) {
        glyphOffsetX[i] = reader.readShort();
        glyphOffsetY[i] = reader.readShort();
        glyphWidths[i] = reader.readByte();
        glyphHeights[i] = reader.readByte();
      }

      // Glyph table: per glyph an ascent, a part count, then for each part a rectangle number and
      // an x and y offset.
      glyphCount = reader.readInt();

      partOffsetX = new byte[glyphCount << 1];
      partOffsetY = new byte[glyphCount << 1];
      ascents = new byte[glyphCount];
      partIndex = new short[glyphCount << 1];
      partCount = new byte[glyphCount];

      for (int i = 0; i < glyphCount; ++i) {
        ascents[i] = reader.readByte();

        byte numParts = reader.readByte();
        partCount[i] = numParts;

        for (byte part = 0; part < numParts; ++part) {
          partIndex[(i << 1) + part] = reader.readShort();

          partOffsetX[(i << 1) + part] = reader.readByte();
          partOffsetY[(i << 1) + part] = reader.readByte();
        }
      }

      lineHeight = reader.readInt();
    } catch (Exception e) {
      // A read failure is only logged and construction goes on.
      GameScreen.logError("error reading font's binary data");
    } finally {
      try {
        reader.close();
      } catch (Exception e) {
      }
    }

    char maxCharCode = 0;

    for (int i = 0; i < charmap.length() - 1; i += 2) {
      char endChar;

      if ((endChar = charmap.charAt(i + 1)) > maxCharCode) {
        maxCharCode = endChar;
      }
    }

    charToIndex = new byte[maxCharCode + 1];

    int mapIndex = 0;

    // Glyph indexes are handed out consecutively in charmap order: charmap " ~" maps ' ' (32) to 0
    // and '~' (126) to 94, and characters in no range keep index 0.
    for (int i = 0; i < charmap.length() - 1; i += 2) {
      char startChar = charmap.charAt(i);
      char endChar = charmap.charAt(i + 1);

      for (int code = startChar; code <= endChar; ) {
        charToIndex[code++] = (byte)mapIndex++;
      }
    }

    if (mapIndex != glyphCount) {
      GameScreen.logError("Bad decode " + "d=" + mapIndex + ", l=" + glyphCount);
    }

    maxAscent = 0;
    for (int i = 0; i < ascents.length; ++i) {
      if (ascents[i] > maxAscent) {
        maxAscent = ascents[i];
      }
    }

    try {
      atlas = Resources.loadImage(name);
    } catch (Exception e) {
      GameScreen.logError("error reading image");
    }

    advance = new byte[glyphCount];

    for (int i = 0; i < glyphCount; ++i) {
      int left = 1000000;
      int right = 0;

      // Advance is the span from the leftmost part edge to the rightmost: parts at x 0 width 5 and
      // x 3 width 4 give left 0, right 7, advance 7.
      for (int j = 0; j < partCount[i]; ++j) {
        short tilePartID = partIndex[(i << 1) + j];

        // A part with zero height is a blank whose width is the advance.
        if (glyphHeights[tilePartID] == 0) {
          right = glyphWidths[tilePartID];

          left = 0;
          break;
        }
        if (right < partOffsetX[(i << 1) + j] + glyphWidths[tilePartID]) {
          right = partOffsetX[(i << 1) + j] + glyphWidths[tilePartID];
        }
        if (left > partOffsetX[(i << 1) + j]) {
          left = partOffsetX[(i << 1) + j];
        }
      }

      advance[i] = (byte)(right - left);
    }

    // Measured only after advance is filled, since measureText reads it.
    spaceWidth = measureText(" ");
  }

  // range packs start << 16 | end.
  public final int measureRange(String text, int range) {
    // Range 2 << 16 | 5 covers characters 2, 3 and 4.
    int start = range >> 16;
    int end = range & 0xFFFF;

    // Only end is clamped to the text length; start is used as given.
    if (end > text.length()) {
      end = text.length();
    }

    int width = 0;
    for (int i = start; i < end; ++i) {
      char currentChar;
      if ((currentChar = text.charAt(i)) == '\u2122') {
        currentChar = '\u00b0';
      }

      if (currentChar >= 0 && currentChar < charToIndex.length) {
        width += advance[charToIndex[currentChar] & 0xff] + letterSpacing;
      } else {
        GameScreen.logError(
                "Bad decode char " + currentChar + "(" + (int)currentChar + ") N" + i + " at '" + text + "'");
      }
    }

    return width;
  }

  public final int measureText(String text) {
    return measureRange(text, text.length());
  }

  public final void drawRangeClipped(Graphics g, int range, String text, int x, int y, boolean clipToCurrent) {
    // Here end is not clamped, so it must not exceed the text length.
    int left = range >> 16;
    int right = range & 0xFFFF;

    // The caller's clip is saved to restore at the end and, when clipToCurrent is set, to
    // intersect with every part's clip.
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int clipX = g.getClipX();
    int clipY = g.getClipY();

    for (int i = left; i < right; ++i) {
      char letter;
      if ((letter = text.charAt(i)) == '\u2122') {
        letter = '\u00b0';
      }

      if (letter <= 0 || letter >= charToIndex.length) {
        GameScreen.logError("Bad decode char " + letter + " N" + i + " at '" + text + "'");
        continue;
      }

      int glyphIndex = charToIndex[letter] & 0xFF;
      // A glyph whose ascent equals maxAscent starts at y; one with an ascent 2 smaller starts 2
      // pixels lower.
      int glyphBaseY = maxAscent - ascents[glyphIndex];

      for (int partIndexLoop = 0; partIndexLoop < partCount[glyphIndex]; ++partIndexLoop) {
        int quadIndex = partIndex[(glyphIndex << 1) + partIndexLoop];

        // Zero-height parts are blanks: nothing is drawn, but the glyph still advances.
        if (glyphHeights[quadIndex] == 0) {
          continue;
        }

        int posX = x + partOffsetX[(glyphIndex << 1) + partIndexLoop];
        int posY = y + glyphBaseY + partOffsetY[(glyphIndex << 1) + partIndexLoop];
        g.setClip(posX, posY, glyphWidths[quadIndex], glyphHeights[quadIndex]);

        if (clipToCurrent) {
          g.clipRect(clipX, clipY, clipWidth, clipHeight);
        }

        // Shifting the atlas by the rectangle's atlas position puts that rectangle at posX, posY;
        // anchor 0 is treated as top left.
        g.drawImage(atlas, posX - glyphOffsetX[quadIndex],
                posY - glyphOffsetY[quadIndex], 0);
      }

      x += advance[glyphIndex] + letterSpacing;
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public final void drawText(Graphics g, String text, int x, int y) {
    drawRangeClipped(g, text.length(), text, x, y, false);
  }

  public final void drawRange(Graphics g, int range, String text, int x, int y) {
    drawRangeClipped(g, range, text, x, y, false);
  }

  // alignment bits: 1 horizontal center, 2 right, 4 vertical center, 8 bottom.
  public final void drawAligned(Graphics g, String text, int x, int y, int alignment) {
    // Horizontal centering wins over right alignment, and vertical centering over bottom; text 40
    // wide with bit 1 starts 20 left of x.
    if ((alignment & 1) != 0) {
      x -= measureText(text) >> 1;
    } else if ((alignment & 2) != 0) {
      x -= measureText(text);
    }
    if ((alignment & 4) != 0) {
      y -= lineHeight >> 1;
    } else if ((alignment & 8) != 0) {
      y -= lineHeight;
    }

    drawRangeClipped(g, text.length(), text, x, y, false);
  }

}
