/*
 * Animates an image assembling itself tile by tile. The image is cut into a grid of frameWidth by
 * frameHeight cells, and each column drops its cells one at a time from startY, bottom image row
 * first, onto a stack that grows upward. init must run once before draw, because it sizes the
 * per-column arrays and picks speeds and delays from a 100-entry shuffled table; randomInRange
 * walks that table and reshuffles it when it runs out. draw is then called once per frame and both
 * moves and paints every column.
 */
package Heroes;

import java.util.Random;

import javax.microedition.lcdui.Image;

import sony20.RenderContext;

final class HeroGrid {
  int imageId;
  int rowCount;
  int colCount;
  int[] delays;
  int delay;
  int frameWidth;
  int frameHeight;
  int startY;
  int imageHeight;
  int minSpeed;
  int maxSpeed;
  /**
   * Per column: -1 while the column is still working and 0 once it is finished; draw returns the
   * sum of these.
   */
  int[] stopIndex;
  /**
   * Holds a shuffled permutation of 0..99, and randomInRange uses one entry per call.
   */
  int[] randomTable = new int[100];
  /**
   * Next entry to read from randomTable; -1 means the table is used up and gets reshuffled before
   * the next read.
   */
  int randomIndex;
  int[] speeds;
  int[] positions;
  int[] rowsDone;
  int imageWidth;
  int originX;
  int limitY;

  /**
   * Fills values[0..count-1] with 0..count-1. It then walks remaining down from count-1 to 1,
   * swapping that slot with one picked from 0..remaining-1, so every slot keeps a distinct value.
   */
  private static void shuffle(int[] values, int count) {
    Random random;
    int next = (random = new Random()).nextInt();
    int index = count - 1;

    int remaining;
    for(remaining = index; index >= 0; --index) {
      values[index] = index;
    }

    for(; remaining > 0; --remaining) {
      // Masking off the sign bit keeps the modulo non-negative, so index always falls in
      // 0..remaining-1.
      index = (next & Integer.MAX_VALUE) % remaining;
      if (remaining != index) {
        swap(values, remaining, index);
      }

      next = random.nextInt();
    }

  }

  /**
   * Swaps by addition and subtraction with no temporary. first and second must differ or the
   * element becomes 0; shuffle's guard ensures they differ.
   */
  private static void swap(int[] values, int first, int second) {
    values[first] += values[second];
    values[second] = values[first] - values[second];
    values[first] -= values[second];
  }

  final void init(ImageBank bank, int frameWidth, int frameHeight, int originX, int limitY, int startY, int imageId, int maxSpeed, int minSpeed, int delay) {
    this.imageId = imageId;
    Image image = bank.getImage(this.imageId);
    this.imageWidth = image.getWidth();
    this.imageHeight = image.getHeight();
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.originX = originX;
    this.limitY = limitY;
    this.startY = startY;
    // Ceiling division: a 50-pixel-high image with 16-pixel frames has 3 full rows plus a partial
    // one, so rowCount is 4.
    this.rowCount = this.imageHeight / this.frameHeight + (this.imageHeight % this.frameHeight > 0 ? 1 : 0);
    this.colCount = this.imageWidth / this.frameWidth + (this.imageWidth % this.frameWidth > 0 ? 1 : 0);
    this.limitY -= this.imageWidth % this.frameWidth;
    this.rowsDone = new int[this.colCount];
    this.positions = new int[this.colCount];
    this.speeds = new int[this.colCount];
    this.stopIndex = new int[this.colCount];
    this.delays = new int[this.colCount];
    this.minSpeed = minSpeed;
    this.maxSpeed = maxSpeed;
    this.delay = delay;
    // Shuffled before the loop so each init draws fresh speeds and delays.
    this.resetRandom();

    for(int column = 0; column < this.colCount; ++column) {
      this.speeds[column] = this.randomInRange(this.minSpeed, this.maxSpeed);
      if (this.delay > 0) {
        // With delay 1 or less, randomInRange returns its lower bound, 1. Otherwise the start
        // delay is 1 plus a table value modulo delay-1.
        this.delays[column] = this.randomInRange(this.delay, 1);
      }

      this.positions[column] = this.startY;
      this.stopIndex[column] = -1;
    }

  }

  /**
   * Returns lower plus the table value modulo (upper - lower), for example upper 8, lower 2 and
   * entry 17 give 17 % 6 + 2 = 7. If the range is not positive or the entry is 0, it returns
   * lower. After the 100th read the index becomes -1, so the next call reshuffles the table.
   */
  private int randomInRange(int upper, int lower) {
    if (this.randomIndex < 0) {
      this.resetRandom();
    }

    int range = upper - lower;
    int result;
    if (this.randomTable[this.randomIndex] > 0 && range > 0) {
      result = this.randomTable[this.randomIndex] % range + lower;
    } else {
      result = lower;
    }

    ++this.randomIndex;
    if (this.randomIndex == 100) {
      this.randomIndex = -1;
    }

    return result;
  }

  /**
   * Multiplies base into itself exponent-1 times, so power(3, 3) starts at 3 and multiplies twice
   * to reach 27. Exponent 0 gives 1, and a negative exponent returns base.
   */
  static int power(int base, int exponent) {
    int result = base;
    if (exponent == 0) {
      return 1;
    } else {
      for(exponent -= 2; exponent >= 0; --exponent) {
        result *= base;
      }

      return result;
    }
  }

  /**
   * Subtracts 3, 5, 7, ... from value-1 until the result goes negative and counts the
   * subtractions, which gives the integer square root. For 9 the steps are 8, 5, 0, -7, so the
   * result is 3; 8 gives 2, and 0 or less gives 0.
   */
  static int triangularSum(int value) {
    int steps = 0;
    int step = 3;

    for(--value; value >= 0; ++steps) {
      value -= step;
      step += 2;
    }

    return steps;
  }

  private void resetRandom() {
    this.randomIndex = 0;
    shuffle(this.randomTable, 100);
  }

  // Returns 0 once every column has settled, otherwise -1 for each column still falling.
  final int draw(RenderContext context, ImageBank bank) {
    Image image = bank.getImage(this.imageId);

    for(int column = this.colCount - 1; column >= 0; --column) {
      int x = column * this.frameWidth;
      // Height of the rows not yet landed: limitY + gap is the top of this column's stack, where
      // the falling cell must stop.
      int gap = this.frameHeight * (this.rowCount - this.rowsDone[column]);
      if (this.delays[column] > 0) {
        --this.delays[column];
      } else {
        if (this.rowsDone[column] < this.rowCount) {
          // The source is the lowest image row not yet landed, so rows land bottom first. It is
          // drawn at the old position, before the move.
          context.drawImageCropped(image, x, this.imageHeight - this.frameHeight * (this.rowsDone[column] + 1), this.frameWidth, this.frameHeight, this.originX + x, this.positions[column]);
        }

        // Moves only if the cell's bottom after this step stays above the stack top. Example:
        // frameHeight 16, limitY 100, rowCount 4 and rowsDone 1 put the stack top at 148, so a
        // cell at 120 with speed 12 lands, since 148 is not below 148.
        if (this.positions[column] + this.frameHeight + this.speeds[column] < this.limitY + gap) {
          this.positions[column] += this.speeds[column];
        } else {
          if (this.rowsDone[column] < this.rowCount) {
            ++this.rowsDone[column];
            this.positions[column] = this.startY;
            this.speeds[column] = this.randomInRange(this.minSpeed, this.maxSpeed);
            this.delays[column] = this.randomInRange(this.delay, 1);
          } else {
            // After the last row lands, the column keeps moving undrawn from startY until it
            // reaches limitY, and only then is it marked finished.
            this.stopIndex[column] = 0;
          }

          // Recomputed so the stack drawn below already includes a cell that landed this frame.
          gap = this.frameHeight * (this.rowCount - this.rowsDone[column]);
        }
      }

      int filled = this.frameHeight * this.rowsDone[column];
      // Draws the bottom rowsDone rows of this image column in one piece, with its top at the
      // stack top; with no rows landed the height is 0.
      context.drawImageCropped(image, x, this.imageHeight - filled, this.frameWidth, filled, this.originX + x, this.limitY + gap);
    }

    int total = 0;

    for(int column = 0; column < this.colCount; ++column) {
      total += this.stopIndex[column];
    }

    return total;
  }
}
