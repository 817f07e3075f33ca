/*
 * Shows a framed message box built from 12-pixel tiles and types its text in one character at a
 * time, handling inline percent codes, paging, a cursor animation and an optional link frame.
 * setup stores the renderer, image bank, clock, input source, script runner and game data in
 * static fields that every box shares, so it must run before any other call. setText or setTextId
 * then loads a box and replaces its flag word. Each frame, updateFlags turns key presses and the
 * timeout into flag bits, and draw reads those bits to paint the box and advance the text. finish
 * hides the box and isFinished reports that state.
 */
package Heroes;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import sony20.Clock;
import sony20.CompressedStore;
import sony20.RenderContext;

final class HeroTextBox {
  /**
   * Text and background colours indexed by the digit after %C. Both tables have 10 entries, so the
   * digit must be 0 to 9.
   */
  static int[] fgColors;
  static int[] bgColors;
  short boxHeight;
  int columns;
  short boxWidth;
  int originX;
  int visibleColumns;
  int originY;
  int blockHeight;
  /**
   * Frames to wait before confirming on its own; 0 or less turns this off. elapsed counts the
   * frames updateFlags has seen.
   */
  long timeout;
  long elapsed;
  /**
   * Index into GameData.portalTable, set by %T; -1 means no link icon or link frame is drawn.
   */
  int linkIndex;
  int fgColor;
  int bgColor;
  int font;
  int lineHeight;
  /**
   * Position in text up to which characters are revealed. draw extends it by one character per
   * delay frames, and at a page break it marks where the next page starts.
   */
  int lineStart;
  /**
   * Position the current page is drawn from; it only moves when a page break is confirmed.
   */
  int charPos;
  String text;
  short marginX;
  short marginY;
  static GameData tables;
  static ActScriptRunner painter;
  static ImageBank imageBank;
  static RenderContext graphics;
  static Clock clock;
  static CompressedStore input;
  int flags;
  /**
   * delay is the reload value and delayReset the per-character countdown; setDelay sets both.
   */
  int delay;
  int delayReset;
  /**
   * Animation state that painter runs for the cursor drawn beside or above the text.
   */
  UnitData cursor = new UnitData();
  int style;

  static {
    fgColors = new int[]{16777215, 0, 15728640, 15790320, 15790320, 0, 16777215, 0, 0, 0};
    bgColors = new int[]{0, 0, 0, 820480, 1776, 13369344, 0, 0, 0, 0};
  }

  HeroTextBox() {
  }

  final void setup(RenderContext renderContext, ImageBank bank, Clock gameClock, CompressedStore inputSource, ActScriptRunner runner, GameData data) {
    graphics = renderContext;
    imageBank = bank;
    clock = gameClock;
    input = inputSource;
    painter = runner;
    tables = data;
    this.delay = 3;
    this.delayReset = 3;
    // Starts hidden; setText or setTextId must pass flags without this bit for the box to show.
    this.flags = 16777216;
    this.text = null;
    this.linkIndex = -1;
  }

  /**
   * Rounds width and height up to whole 12-pixel tiles and sizes the box to them, so width 100
   * gives 9 columns and a 108-pixel box. Colours and margins are reset only when both are zero, so
   * values from an earlier %C carry over. Colour index 1, whose two entries are 0, falls back to
   * index 0 on the next call.
   */
  final void setText(String message, int x, int y, int unusedFirst, int unusedSecond, int unusedThird, int width, int height, long timeout, int flags) {
    this.linkIndex = -1;
    this.text = message;
    this.flags = flags;
    this.font = 1;
    this.lineHeight = graphics.lineHeight + 1;
    this.visibleColumns = width / 12;
    if (width % 12 != 0) {
      ++this.visibleColumns;
    }

    this.blockHeight = height / 12;
    if (height % 12 != 0) {
      ++this.blockHeight;
    }

    this.boxWidth = (short)(this.visibleColumns * 12);
    this.boxHeight = (short)(this.blockHeight * 12);
    this.columns = this.visibleColumns;
    // Any of bits 16, 32 or 64 makes the box start with no columns and grow in draw.
    if ((this.flags & 112) != 0) {
      this.visibleColumns = 0;
    }

    this.timeout = timeout;
    this.elapsed = 0L;
    this.originX = x;
    this.originY = y;
    if (this.fgColor == 0 && this.bgColor == 0) {
      this.fgColor = fgColors[0];
      this.bgColor = bgColors[0];
    }

    if (this.marginX == 0 && this.marginY == 0) {
      this.marginX = 10;
      this.marginY = 10;
    }

    this.charPos = 0;
    this.lineStart = 0;
    this.cursor.actId = 592;
    this.cursor.sequence = 0;
    painter.runSimple(this.cursor);
  }

  /**
   * Same as setText, but loads the message by id and uses the exact width and height as the box
   * size rather than the rounded tile size.
   */
  final void setTextId(int messageId, int x, int y, int unusedFirst, int unusedSecond, int unusedThird, int width, int height, long timeout, int flags) {
    this.linkIndex = -1;
    this.text = this.loadMessage(messageId);
    this.flags = flags;
    this.font = 1;
    this.lineHeight = graphics.lineHeight + 1;
    this.boxWidth = (short)width;
    this.boxHeight = (short)height;
    this.visibleColumns = width / 12;
    if (width % 12 != 0) {
      ++this.visibleColumns;
    }

    this.blockHeight = height / 12;
    if (height % 12 != 0) {
      ++this.blockHeight;
    }

    this.columns = this.visibleColumns;
    if ((this.flags & 112) != 0) {
      this.visibleColumns = 0;
    }

    this.timeout = timeout;
    this.elapsed = 0L;
    this.originX = x;
    this.originY = y;
    if (this.fgColor == 0 && this.bgColor == 0) {
      this.fgColor = fgColors[0];
      this.bgColor = bgColors[0];
    }

    if (this.marginX == 0 && this.marginY == 0) {
      this.marginX = 10;
      this.marginY = 10;
    }

    this.charPos = 0;
    this.lineStart = 0;
    this.cursor.actId = 592;
    this.cursor.sequence = 0;
    painter.runSimple(this.cursor);
  }

  /**
   * Call once per frame; it does nothing while hidden. Keys are read only while bit 1024 is clear:
   * any key tested with isRepeatedEveryOther requests the rest of the text at once, and the
   * just-pressed keys also confirm. A positive timeout counts frames and forces both once elapsed
   * reaches it.
   */
  final void updateFlags() {
    if ((this.flags & 16777216) == 0) {
      int confirm = 0;
      int advance = 0;
      if ((this.flags & 1024) == 0) {
        if (input.isRepeatedEveryOther(65) || input.isRepeatedEveryOther(114)) {
          advance = 1;
        }

        if (input.isRepeatedEveryOther(70) || input.isRepeatedEveryOther(120)) {
          advance = 1;
        }

        if (input.isRepeatedEveryOther(66) || input.isRepeatedEveryOther(116)) {
          advance = 1;
        }

        if (input.isRepeatedEveryOther(69) || input.isRepeatedEveryOther(118)) {
          advance = 1;
        }

        if (input.isJustPressed(117) || input.isJustPressed(58) || input.isJustPressed(72)) {
          confirm = 1;
          advance = 1;
        }
      }

      if (this.timeout > 0L) {
        if (this.elapsed >= this.timeout) {
          confirm = 1;
          advance = 1;
        } else {
          ++this.elapsed;
        }
      }

      if (advance == 1) {
        this.flags |= 131072;
      }

      // A confirm only becomes bit 134217728 while a page break (67108864) or the end of the text
      // (268435456) is pending; otherwise it is dropped.
      if ((this.flags & 67108864) != 0 && confirm == 1) {
        this.flags |= 134217728;
      }

      if ((this.flags & 268435456) != 0 && confirm == 1) {
        this.flags |= 134217728;
      }

    }
  }

  /**
   * Hides the box, drops the text and link, and sets elapsed to timeout. The mask 436338696 is the
   * sum of 268435456, 134217728, 33554432, 131072 and 8, which are bits that draw sets.
   */
  final void finish() {
    this.flags |= 16777216;
    this.text = null;
    this.linkIndex = -1;
    this.elapsed = this.timeout;
    this.flags &= CompressedStore.complement(436338696);
    System.gc();
  }

  final boolean isFinished() {
    return (this.flags & 16777216) != 0;
  }

  // Messages are stored 128 per file: an offset table followed by the encoded strings.
  final String loadMessage(int id) {
    byte[] header = new byte[2];
    InputStream stream = null;

    try {
      int count;
      // The file number is id / 128 + 1 and the entry is id mod 128, so id 300 reads /msg3.bin,
      // entry 44. The 2-byte header holds the number of offsets.
      CompressedStore.readFully(stream = this.getClass().getResourceAsStream((new StringBuffer()).append("/msg").append((id >> 7) + 1).append(".bin").toString()), header);
      short[] offsets = new short[count = CompressedStore.readShort(header, 0)];
      byte[] table = new byte[count * 2];
      CompressedStore.readFully(stream, table);

      for(int index = 0; index < count; ++index) {
        offsets[index] = CompressedStore.readShort(table, index * 2);
      }

      stream.close();
      short dataStart = (short)(count * 2 + 2);
      // Reopened so the skip counts from the file start: past the 2-byte header, the offset table,
      // then the entry's offset.
      stream = this.getClass().getResourceAsStream((new StringBuffer()).append("/msg").append((id >> 7) + 1).append(".bin").toString());
      int entry = id & 127;
      CompressedStore.skipBytes(stream, dataStart + offsets[entry]);
      // The entry length is the next offset minus this one, so the table needs one offset past the
      // last entry. Any exception here yields an empty string.
      byte[] data = new byte[offsets[entry + 1] - offsets[entry]];
      CompressedStore.readFully(stream, data);
      stream.close();
      return CompressedStore.decodeUTF(data);
    } catch (Exception e) {
      return "";
    }
  }

  final void setDelay(int ticks) {
    this.delayReset = ticks;
    this.delay = ticks;
  }

  /**
   * Chooses a drawing path from the unit. imageId above 1000 draws a frame of image imageId-1000,
   * and drawMode bit 8 crops at sourceX/sourceY. Otherwise, bit 2 clear draws by frame index, and
   * bit 2 set crops row frameIndex of a vertical strip at y = frameIndex * frameHeight. Every path
   * adds the offsets, and null draws nothing.
   */
  static void drawCursor(UnitData unit, int x, int y) {
    if (unit != null) {
      if (unit.imageId > 1000) {
        imageBank.drawFrame(unit.imageId - 1000, unit.frameIndex, x + unit.offsetX, y + unit.offsetY, unit.transform);
      } else if ((unit.drawMode & 8) != 0) {
        imageBank.drawImageFlipped(unit.imageId, unit.sourceX, unit.sourceY, unit.frameWidth, unit.frameHeight, x + unit.offsetX, y + unit.offsetY, 0, unit.transform);
      } else if ((unit.drawMode & 2) == 0) {
        imageBank.drawImageEx(unit.imageId, unit.frameIndex, unit.frameWidth, unit.frameHeight, x + unit.offsetX, y + unit.offsetY, 0, unit.transform);
      } else {
        imageBank.drawImageFlipped(unit.imageId, 0, unit.frameIndex * unit.frameHeight, unit.frameWidth, unit.frameHeight, x + unit.offsetX, y + unit.offsetY, 0, unit.transform);
      }

    }
  }

  // Draws a box from 12x12 tiles: corners, edges, then the centre.
  static void drawFrame(int x, int y, int cols, int rows, int style, int imageId) {
    // Style bit 8 suppresses the frame entirely, as does an image that cannot be found.
    if ((style & 8) == 0) {
      Image tiles;
      if ((tiles = imageBank.getImage(imageId)) != null) {
        int spanX = (cols - 1) * 12;
        int spanY = (rows - 1) * 12;
        int rightX = x + spanX;
        int bottomY = y + spanY;
        // Tile indices 0, 2, 6 and 8 are the corners, 1 and 7 the top and bottom edges, 3 and 5
        // the sides, and 4 the fill. With cols or rows equal to 1, the corners overlap.
        graphics.drawRegionRow(tiles, 0, 12, 12, x, y, 0);
        graphics.drawRegionRow(tiles, 2, 12, 12, rightX, y, 0);
        graphics.drawRegionRow(tiles, 6, 12, 12, x, bottomY, 0);
        graphics.drawRegionRow(tiles, 8, 12, 12, x + spanX, bottomY, 0);

        for(int col = 1, tileX = x + 12; col < cols - 1; ++col, tileX += 12) {
          graphics.drawRegionRow(tiles, 1, 12, 12, tileX, y, 0);
          graphics.drawRegionRow(tiles, 7, 12, 12, tileX, bottomY, 0);
        }

        for(int row = 1, tileY = y + 12; row < rows - 1; ++row, tileY += 12) {
          graphics.drawRegionRow(tiles, 3, 12, 12, x, tileY, 0);
          graphics.drawRegionRow(tiles, 5, 12, 12, rightX, tileY, 0);
        }

        for(int row = 1, tileY = y + 12; row < rows - 1; ++row, tileY += 12) {
          for(int col = 1, tileX = x + 12; col < cols - 1; ++col, tileX += 12) {
            graphics.drawRegionRow(tiles, 4, 12, 12, tileX, tileY, 0);
          }
        }

        // Style bit 1 adds a bobbing arrow at the bottom right: (ticks & 3) >> 1 gives 0, 0, 1, 1,
        // a 1-pixel step every two ticks.
        if ((style & 1) != 0) {
          Image arrow = imageBank.getImage(39);
          graphics.drawImageCropped(arrow, 0, 4, 7, 4, x + spanX - 4, y + spanY + ((Clock.ticks & 3) >> 1));
        }

      }
    }
  }

  static void drawFrameDefault(int x, int y, int cols, int rows, int style) {
    drawFrame(x, y, cols, rows, style, 22);
  }

  /**
   * Each call repaints the box and the current page from charPos, and reveals one more character
   * per delay frames.
   */
  final void draw() {
    if ((this.flags & 16777216) == 0) {
      int expanded = 0;
      String message = this.text;
      int foreground = this.fgColor;
      int background = this.bgColor;
      int pos = this.charPos;
      int boxX = this.originX;
      int boxY = this.originY;
      // Bit 2 centres horizontally around originX, so clipWidth 176 and boxWidth 120 give originX
      // + 28. Bit 4 centres vertically with originY subtracted, so clipHeight 208, originY 0 and
      // boxHeight 48 give 80.
      if ((this.flags & 2) != 0) {
        boxX = this.originX + (RenderContext.clipWidth - this.boxWidth >> 1);
      }

      if ((this.flags & 4) != 0) {
        boxY = RenderContext.clipHeight - (this.originY + this.boxHeight) >> 1;
      }

      // Text starts 2 pixels inside the margin, or flush with it when bit 8 draws the cursor above
      // the box.
      int indent = 2;
      if ((this.flags & 8) != 0) {
        if (this.cursor != null) {
          painter.runSimple(this.cursor);
        }

        indent = 0;
      }

      int penX = boxX + this.marginX + indent;
      int penY = boxY + this.marginY;
      // The right limit subtracts the margin twice, while the left side adds it once.
      int right = boxX + this.boxWidth - (this.marginX << 1);
      int bottom = boxY + this.boxHeight - this.marginY;
      // Bit 131072 makes a growing box jump straight to full width.
      if ((this.flags & 131072) != 0) {
        this.visibleColumns = this.columns;
      }

      // Bit 32 grows the box by 2 columns per frame and recentres it; bits 16 or 64 grow it
      // without recentring. Once full width is reached, expanded becomes 1 and is passed as frame
      // style bit 1, which draws the arrow.
      if ((this.flags & 32) != 0) {
        this.visibleColumns += 2;
        if (this.visibleColumns >= this.columns) {
          this.visibleColumns = this.columns;
          expanded = 1;
        }

        boxX = RenderContext.clipWidth - this.visibleColumns * 12 >> 1;
      }

      if ((this.flags & 80) != 0) {
        this.visibleColumns += 2;
        if (this.visibleColumns >= this.columns) {
          this.visibleColumns = this.columns;
          expanded = 1;
        }
      }

      // Bit 2048 maps to frame style 8, which hides the frame. A confirmed box or bit 128 gets no
      // arrow.
      int frameStyle = (this.flags & 2048) != 0 ? 8 : 0;
      if ((this.flags & 134217728) == 0 && (this.flags & 128) == 0) {
        if ((this.flags & 64) == 0) {
          drawFrameDefault(boxX, boxY, this.visibleColumns, this.blockHeight, expanded | frameStyle);
        } else {
          int frameX;
          // Bit 64 anchors the frame to the right: its x is clipWidth minus the frame width minus
          // boxX, and bit 256 drops the arrow there.
          if ((frameX = RenderContext.clipWidth - this.visibleColumns * 12) > RenderContext.clipWidth) {
            frameX = RenderContext.clipWidth;
          }

          if ((this.flags & 256) != 0) {
            drawFrameDefault(frameX - boxX, boxY, this.visibleColumns, this.blockHeight, frameStyle);
          } else {
            drawFrameDefault(frameX - boxX, boxY, this.visibleColumns, this.blockHeight, expanded | frameStyle);
          }
        }
      } else {
        drawFrameDefault(boxX, boxY, this.visibleColumns, this.blockHeight, frameStyle);
      }

      // Text and icons wait until the box has grown to full width.
      if (this.visibleColumns < this.columns) {
        return;
      }

      int cursorX = 0;
      Image icon;
      if (this.linkIndex >= 0) {
        icon = imageBank.getImage(27);
        graphics.drawImageAt(icon, boxX + 34, boxY - 14);
      }

      if ((this.flags & 8) != 0 && this.cursor != null) {
        drawCursor(this.cursor, this.cursor.offsetX, boxY - this.cursor.frameHeight + this.cursor.offsetY);
      }

      // Bit 256 places the cursor inside the right edge, vertically centred, with a bobbing icon
      // to its left until confirmed or bit 128. Text then wraps 20 pixels before the cursor.
      if ((this.flags & 256) != 0) {
        if (this.cursor != null) {
          cursorX = boxX + this.visibleColumns * 12 - this.cursor.frameWidth - 12;
          drawCursor(this.cursor, cursorX + this.cursor.offsetX, boxY + (this.blockHeight * 12 - this.cursor.frameHeight) / 2 + this.cursor.offsetY);
        }

        if ((this.flags & 134217856) == 0) {
          icon = imageBank.getImage(14);
          graphics.drawImageAt(icon, cursorX - 20, boxY + this.blockHeight * 12 - 12 + ((Clock.ticks & 3) >> 1));
        }
      }

      graphics.resetClip();
      // toCharArray returns a new copy on each call, so the code-letter rewrites below last only
      // for this draw.
      char[] chars = message.toCharArray();
      int length = message.length();

      // Characters up to lineStart are drawn freely. Past it, each new one waits for delayReset to
      // count down, so with delay 3 one appears every third frame. Bit 131072 zeroes the
      // countdown, so the rest appears in one frame.
      while(true) {
        if (pos > this.lineStart) {
          if ((this.flags & 131072) != 0) {
            this.delayReset = 0;
          }

          --this.delayReset;
          if (this.delayReset > 0) {
            break;
          }

          this.delayReset = this.delay;
          this.lineStart = pos;
        }

        // While a page break is pending, bit 131072 is cleared each pass. A confirm restarts
        // drawing at lineStart with a fresh pen, sets elapsed to timeout, and clears both the page
        // and confirm bits.
        if ((this.flags & 67108864) != 0) {
          this.flags &= CompressedStore.complement(131072);
          if ((this.flags & 134217728) != 0) {
            pos = this.charPos = this.lineStart;
            penX = boxX + this.marginX + indent;
            penY = boxY + this.marginY;
            this.elapsed = this.timeout;
            this.flags &= CompressedStore.complement(201326592);
          }
        }

        // End of string was seen on the previous pass: lineStart rewinds to charPos unless bit 512
        // is set, and bits 268435456 and 131072 are set.
        if ((this.flags & 33554432) != 0) {
          if ((this.flags & 512) == 0) {
            this.lineStart = this.charPos;
          }

          this.flags &= CompressedStore.complement(33554432);
          this.flags |= 268566528;
          break;
        }

        // Once the end is reached, a confirm hides the box through finish unless bit 2097152 or
        // 512 is set.
        if ((this.flags & 268435456) != 0) {
          this.flags |= 131072;
          if ((this.flags & 134217728) != 0 && (this.flags & 2097152) == 0 && (this.flags & 512) == 0) {
            this.finish();
            break;
          }
        }

        char current = '\0';
        if (pos < length) {
          current = chars[pos];
        }

        // Running past the end, or meeting an embedded NUL, counts as end of string; the next pass
        // handles it.
        if (current == '\0') {
          this.flags |= 33554432;
          continue;
        }

        // Tabs, backspaces and byte-order marks are skipped without being drawn.
        if (current == '\t' || current == '\b' || current == '\ufeff') {
          ++pos;
          continue;
        }

        // Markup: %N/%Q new line, %T/%E link icon on/off, %I cursor image, %C colour, %P page break.
        if (current == '%') {
          // Codes take no reveal time, and a trailing % with nothing after it is skipped.
          this.delayReset = 0;
          if (pos + 1 < length) {
            char code;
            if ((code = chars[pos + 1]) != 'N' && code != 'Q') {
              if (code == 'E') {
                this.linkIndex = -1;
                pos += 2;
                continue;
              }

              if (code == 'T') {
                chars[pos + 1] = 't';
                pos += 2;
                // Two ASCII digits follow, so %T12 sets linkIndex 12. The code letter is lowered
                // in the local copy, which the lower-case branches below handle.
                this.linkIndex = (chars[pos] - 48) * 10 + (chars[pos + 1] - 48);
                pos += 2;
                continue;
              }

              if (code == 't') {
                pos += 2;
                continue;
              }

              if (code == 'I') {
                chars[pos + 1] = 'i';
                pos += 2;
                this.cursor.sequence = (chars[pos] - 48) * 10 + (chars[pos + 1] - 48);
                painter.runSimple(this.cursor);
                indent = 0;
                penX = boxX + this.marginX + 0;
                this.flags |= 8;
                pos += 2;
                continue;
              }

              if (code == 'i') {
                pos += 3;
                continue;
              }

              if (code == 'S') {
                pos += 2;
                continue;
              }

              // %C takes one digit and sets both the local and stored colours, so the colour lasts
              // into later frames and later setText calls. If %C ends the string, drawing stops
              // for this frame.
              if (code == 'C') {
                if (pos + 2 < length) {
                  char colorIndex = chars[pos + 2];
                  foreground = fgColors[colorIndex - 48];
                  background = bgColors[colorIndex - 48];
                  this.fgColor = foreground;
                  this.bgColor = background;
                  pos += 3;
                  continue;
                }
              } else {
                // Any other code letter is skipped along with its %.
                if (code != 'P') {
                  pos += 2;
                  continue;
                }

                // %P starts a page break unless one is already pending; either way drawing stops
                // for this frame.
                if ((this.flags & 67108864) == 0) {
                  pos += 2;
                  this.lineStart = pos;
                  this.flags |= 67108864;
                }
              }
            } else {
              // %N and %Q start a new line. If that line would cross bottom - lineHeight, the page
              // ends here with lineStart just after the code.
              penX = boxX + this.marginX + indent;
              penY += this.lineHeight;
              pos += 2;
              if (penY < bottom - this.lineHeight) {
                continue;
              }

              this.lineStart = pos;
              this.flags |= 67108864;
            }
          } else {
            ++pos;
            continue;
          }
        } else {
          // The character is drawn first; if its right edge passes the wrap limit, the pen then
          // moves to a new line, so wrapping happens per character, not per word.
          graphics.drawCharStyled(current, penX, penY, foreground, background, this.font);
          ++pos;
          int advance = graphics.charWidth(current);
          int wrapX;
          if ((this.flags & 256) != 0) {
            wrapX = cursorX - 20;
          } else {
            wrapX = right - advance;
          }

          if (penX <= wrapX) {
            penX += advance;
            continue;
          }

          penX = boxX + this.marginX + indent;
          // A full page records lineStart after the last drawn character and sets the page-break
          // bit; later frames stop at the same place.
          if ((penY += this.lineHeight) < bottom - this.lineHeight) {
            continue;
          }

          this.lineStart = pos;
          this.flags |= 67108864;
        }

        break;
      }

      if (this.linkIndex >= 0) {
        // The link frame from portalTable[linkIndex] is drawn last, 26 pixels right of the icon at
        // boxX + 34.
        imageBank.drawFrame(GameData.portalTable[this.linkIndex][0], GameData.portalTable[this.linkIndex][1], boxX + 54 + 6, boxY - 14, 0);
      }

    }
  }
}
