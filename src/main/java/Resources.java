/*
 * Static helpers for classpath resources and byte data: loading images, raw bytes and data
 * streams, reading and writing numbers in either byte order, stamping a CRC-32 on a chunk laid out
 * as length, type, data and checksum, and wrapping text to a width with a BitmapFont. Load
 * failures are logged through GameScreen.logError and yield null. writeChecksum stores its result
 * through writeNumber, and splitLines measures each candidate line with BitmapFont.measureRange.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class Resources {

  public static boolean debug = true;

  // A positive size reads big-endian, a negative size little-endian, as writeNumber writes them.
  static long readNumber(byte data[], int position, int size) {
    long result = 0;
    int stride = 1;
    if (size < 0) {
      // With size -2 at position 10 the bytes read are 11 then 10, so data[10] is least
      // significant.
      position -= size + 1;
      stride = -1;
      size = -size;
    }
    // Each byte is shifted in below the earlier ones: bytes 0x12, 0x34 with size 2 give 0x1234.
    do {
      result <<= 8;
      result |= data[position] & 255;
      position += stride;
    } while (--size > 0);
    return result;
  }

  // A positive size writes big-endian, a negative size little-endian.
  private static void writeNumber(byte data[], int position, int size, long value) {
    // For a positive size writing starts at the last byte and walks back, least significant first:
    // value 0x1234 with size 2 at position 0 sets data[1] to 0x34 and data[0] to 0x12.
    int stride = 1;
    if (size > 0) {
      position += size - 1;
      stride = -1;
    } else {
      size = -size;
    }
    do {
      data[position] = (byte)(value & 255);
      position += stride;
      value >>>= 8;
    } while (--size > 0);
  }

  public static Image loadImage(String fileName) {
    Image image = null;

    try {
      // Names without a dot get ".png" appended, and every path is rooted at "/".
      image = Image.createImage(
          (fileName.indexOf('.') < 0 ? ("/" + fileName + ".png") : "/" + fileName));
    } catch (Exception e) {
      if (debug) {
        GameScreen.logError("can't load image " + fileName + " " + e);
      }
    }

    return image;
  }

  private static int crcTable[];

  // Computes the CRC-32 over the chunk's type and data and stores it in its last four bytes.
  static void writeChecksum(byte data[], int chunkPosition, int chunkSize) {
    int i;

    // The 256-entry table for the reflected CRC-32 polynomial is built once, on the first call.
    if (crcTable == null) {
      crcTable = new int[256];
      for (i = 0; i < 256; ++i) {
        long accum = i;
        for (int j = 0; j < 8; ++j) {
          if ((accum & 1) != 0) {
            accum = accum >>> 1 ^ 0xedb88320L;
          } else {
            accum >>>= 1;
          }
        }
        crcTable[i] = (int)accum;
      }
    }

    // chunkSize counts the four-byte length field and the checksum as well, so the loop covers
    // only type and data, starting after the length.
    i = chunkSize - 8;
    int crcValue = -1;
    int position = chunkPosition + 4;

    while (--i >= 0) {
      crcValue = (crcValue >>> 8)
              ^ crcTable[(crcValue ^ data[position++]) & 255];
    }
    // The CRC starts at all ones and is inverted at the end; only its low four bytes are written,
    // big-endian.
    writeNumber(data, chunkPosition + chunkSize - 4, 4, crcValue ^ 0xffffffffL);
  }

  public static byte[] readResourceBytes(String file) {
    try {
      System.gc();
      InputStream input = file.getClass().getResourceAsStream("/" + file);

      byte tmpData[] = new byte[512];

      ByteArrayOutputStream bytesout = new ByteArrayOutputStream();
      int bytesRead;

      while ((bytesRead = input.read(tmpData)) >= 0) {
        bytesout.write(tmpData, 0, bytesRead);
      }

      bytesout.close();
      input.close();
      return bytesout.toByteArray();
    } catch (Exception e) {
      // Any failure, including a missing resource, ends here and null is returned.
      GameScreen.logError("Can't read file " + file);
    }
    return null;
  }

  public static DataInputStream openResourceStream(String fileName) {
    DataInputStream reader = null;

    try {
      System.gc();
      InputStream rawReader = fileName.getClass().getResourceAsStream("/" + fileName);
      reader = new DataInputStream(rawReader);
    } catch (Exception e) {
      GameScreen.logError("Unable to getDIS " + fileName);
    }

    return reader;
  }

  // Each result entry packs a line as start << 16 | end; a form feed starts a new block.
  public static final int[][] splitLines(String text, int maxWidth,
      int fontId, BitmapFont font) {
    boolean breakNeeded;
    int lineStart = 0;
    int bestBreakEnd = 0;
    int bestBreakPos = 0;
    int lineNumber = 0;
    int wordCount = 0;
    int[][] lineBuffers = new int[20][];
    int charPos = 0;
    char currentChar;

    // The end of text acts as character 0 so the last line is flushed. With text "aa bb cc" and a
    // width that fits "aa bb" but not "aa bb cc", the entries are 0 << 16 | 5 then 6 << 16 | 8.
    while (charPos <= text.length()) {
      if (charPos == text.length()) {
        currentChar = 0;
      } else {
        currentChar = text.charAt(charPos);
      }
      // A period followed by a digit is not a break, so "3.5" stays together.
      boolean decimalPoint = currentChar == '.'
              && charPos < text.length() - 1
              && text.charAt(charPos + 1) >= '0' && text.charAt(charPos + 1) <= '9';
      // Characters from 0x7c0 up are break points and, like '-' and '.', stay at the end of the
      // line they end.
      boolean isMarker = currentChar >= 0x7c0;
      if (currentChar != ' ' && currentChar != '\n' && currentChar != '\f'
              && currentChar != '-' && currentChar != 0 && (currentChar != '.'
              || decimalPoint) && !isMarker) {
        ++charPos;
        continue;
      }
      breakNeeded = currentChar == '\f' || currentChar == '\n' || currentChar == 0;
      boolean breakAfter = currentChar == '-' || currentChar == '.' || isMarker;
      boolean lineFits = false;
      // Each candidate that still fits records where this line would end and where the next would
      // begin, just past the candidate.
      if (font.measureRange(text, lineStart << 16 | (breakAfter ? charPos + 1 : charPos)) <= maxWidth) {
        lineFits = true;
        bestBreakPos = breakAfter ? charPos + 1 : charPos;
        bestBreakEnd = charPos + 1;
      } else {
        breakNeeded = true;
      }

      boolean forceLineWrap = false;

      if (breakNeeded) {
        if (lineBuffers[lineNumber] == null) {
          lineBuffers[lineNumber] = new int[100];
        }
        // With no earlier fitting candidate the line ends at the current one, so a word wider than
        // maxWidth still gets a line of its own.
        lineBuffers[lineNumber][wordCount] = (lineStart << 16
                | (bestBreakPos > 0 ? bestBreakPos : breakAfter ? charPos + 1 : charPos));

        // A block holds at most 100 lines; a full one moves on to the next block.
        if (++wordCount >= 100) {
          wordCount = 0;
          ++lineNumber;
          forceLineWrap = true;
        }

        lineStart = bestBreakEnd > 0 ? bestBreakEnd : charPos + 1;
        bestBreakEnd = 0;
        bestBreakPos = 0;

        if (!lineFits) {
          // Rescan from the start of the new line.
          charPos = lineStart;
          continue;
        }

        // A form feed starts a new block unless the overflow above already did.
        if (currentChar == '\f' && !forceLineWrap) {
          wordCount = 0;
          ++lineNumber;
        }
      }
      ++charPos;
    }

    int totalLines = 0;

    // Blocks are counted up to the first unallocated one, and lines within a block up to the first
    // zero entry, which marks an unused slot.
    for (lineNumber = 0; lineNumber < lineBuffers.length
            && lineBuffers[lineNumber] != null; ++lineNumber) {
      ++totalLines;
    }

    int[][] resultLines = new int[totalLines][];

    for (lineNumber = 0; lineNumber < totalLines; ++lineNumber) {
      wordCount = 0;
      for (int col = 0; col < lineBuffers[lineNumber].length
              && lineBuffers[lineNumber][col] != 0; ++col) {
        ++wordCount;
      }
      resultLines[lineNumber] = new int[wordCount];
      for (wordCount = 0; wordCount < resultLines[lineNumber].length; ++wordCount) {
        resultLines[lineNumber][wordCount] = lineBuffers[lineNumber][wordCount];
      }
    }

    return resultLines;
  }

  public static final void sleep(int ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception ex) {
    }
  }

  public static final String getJadProperty(String key) {
    String prop = null;

    try {
      // Any failure, including no MIDlet instance, is logged and null returned.
      prop = MIDletBasic.instance.getAppProperty(key);
    } catch (Throwable ex) {
      GameScreen.logError("readJAD " + key);
    }

    return prop;
  }

}
