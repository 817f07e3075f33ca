/*
 * Draws screen transitions of several kinds, chosen by start(kind) and driven by per-frame calls.
 * For the strip and bar kinds 5 to 8, draw moves progress by speed and paints, and reaching the
 * end sets the halted bit that advance() reports. For grid kinds 1 to 4, advance() grows per-cell
 * sizes and paint() draws them as centered squares; kinds 12 and 13 step a tile frame index.
 * advance() returns true when a kind finishes and frees the cell arrays, leaving kind 10 (clear)
 * or 11 (covered). bind must run before paint, which draws through the shared static screen and
 * image bank.
 */
package Heroes;

import javax.microedition.lcdui.Image;

import sony20.RenderContext;

final class TransitionEffect {
    public int tileWidth;
    public int tileHeight;
    public int areaWidth;
    /**
     * State of draw: 0 draws nothing, and phases 1, 3, 7, 10 and 12 each set progress once and
     * move to the next phase.
     */
    public int phase;
    /**
     * Shared by all instances and set by bind; paint draws only through these two fields.
     */
    static ImageBank imageBank;
    static RenderContext screen;
    /**
     * Current extent of the wipe, moved by speed on each draw call and clamped to 0 or
     * maxProgress.
     */
    public int progress;
    public int fillColor;
    public int stepSize;
    /**
     * Bit 1 adds stroke lines to the bars, bit 2 is the halted mark set by halt, and bit 4 freezes
     * progress.
     */
    int options;
    int strokeColor;
    int bottom;
    public int speed;
    /**
     * Per-cell growth in pixels, indexed [row][column]; kinds 1 and 2 cap it at cellSize.
     */
    int[][] cells;
    int cellStep;
    int columns;
    int rows;
    int[] offsets;
    int cellSize;
    int kind;
    /**
     * Number of cells already growing in each row, for kinds 1 and 2.
     */
    int[] cellCounts;
    /**
     * Rows being grown by kinds 1 and 2; for kinds 12 and 13 it is instead the frame index of the
     * tile image.
     */
    int activeRows;
    public int maxProgress;
    public int left;
    public int top;

    /**
     * Cells are 32 pixels square and grow 8 pixels per advance call.
     */
    TransitionEffect() {
        this.cellSize = 32;
        this.cellStep = 8;
    }

    /**
     * Also puts the effect in kind 11, so paint covers the screen until start picks another kind.
     */
    final void bind(RenderContext ctx, ImageBank images) {
        screen = ctx;
        imageBank = images;
        this.kind = 11;
    }

    private void resetParams() {
        this.left = 0;
        this.top = 0;
        this.tileWidth = 22;
        this.stepSize = 2;
        this.speed = 2;
        this.phase = 0;
        this.progress = 0;
    }

    final void draw(RenderContext ctx) {
        int i = 0;
        if (this.phase < 5) {
            if (this.phase == 0 || this.tileWidth == 0) {
                return;
            }
            // Tile count for strip phases is one more than fit across areaWidth: 176 / 32 + 1 = 6.
            i = (this.areaWidth / this.tileWidth) + 1;
        }
        // This first switch moves the state. A growing phase clamps at maxProgress and a shrinking
        // one at 0, and either then marks the effect halted.
        switch (this.phase) {
            case 1:
            case 3:
                this.progress = 0;
                this.phase++;
                break;
            case 2:
                if ((this.options & 4) == 0) {
                    this.progress += this.speed;
                    if (this.progress > this.maxProgress) {
                        this.progress = this.maxProgress;
                        this.phase = 15;
                        halt();
                        break;
                    }
                }
                break;
            case 4:
                if ((this.options & 4) == 0) {
                    this.progress += this.speed;
                    if (this.progress > this.maxProgress) {
                        this.progress = this.maxProgress;
                        this.phase = 0;
                        halt();
                        break;
                    }
                }
                break;
            case 6:
                if ((this.options & 4) == 0) {
                    this.progress += this.speed;
                    if (this.progress > this.maxProgress) {
                        this.progress = this.maxProgress;
                        this.phase = 9;
                        halt();
                        break;
                    }
                }
                break;
            // Bar openings start fully closed at tileHeight and then shrink.
            case 7:
            case 10:
            case 12:
                this.progress = this.tileHeight;
                this.phase++;
                break;
            case 8:
            case 13:
                if ((this.options & 4) == 0) {
                    this.progress -= this.speed;
                    if (this.progress < 0) {
                        this.progress = 0;
                        this.phase = 0;
                        halt();
                        break;
                    }
                }
                break;
            case 11:
                if ((this.options & 4) == 0) {
                    this.progress += this.speed;
                    if (this.progress > this.maxProgress) {
                        this.progress = this.maxProgress;
                        this.phase = 14;
                        halt();
                        break;
                    }
                }
                break;
        }
        switch (this.phase) {
            case 2:
            case 15:
                // Each tile lags the one before by stepSize and is capped at tileWidth: with
                // tileWidth 32, stepSize 10 and progress 20, tiles 0, 1 and 2 are 30, 20 and 10
                // wide.
                for (int i2 = 0; i2 < i; i2++) {
                    int offsetX = this.tileWidth * i2;
                    int size = (((this.tileWidth / 3) + this.progress) - (this.stepSize * i2)) < this.tileWidth ? ((this.tileWidth / 3) + this.progress) - (this.stepSize * i2) : this.tileWidth;
                    ctx.fillRectAt(this.left + offsetX, this.top, size, this.tileHeight, this.fillColor);
                }
                return;
            case 4:
                for (int i3 = 0; i3 < i; i3++) {
                    // Tiles slide right by progress while shrinking, each later tile keeping
                    // stepSize more width, until all widths reach 0.
                    int offsetX2 = (this.tileWidth * i3) - (this.stepSize * i3);
                    int size2 = ((this.tileWidth + (this.stepSize * i3)) - this.progress) > 0 ? (this.tileWidth + (this.stepSize * i3)) - this.progress : 0;
                    ctx.fillRectAt(this.left + offsetX2 + this.progress, this.top, size2, this.tileHeight, this.fillColor);
                }
                return;
            case 5:
            case 7:
            case 10:
            case 12:
            default:
                return;
            case 6:
            case 8:
            case 9:
                // Two bars of height progress grow from the top and the bottom edge; with kind 8,
                // progress reaches half the height plus 3, so the bars meet and overlap.
                ctx.fillRectAt(this.left, this.top, this.areaWidth, this.progress, this.fillColor);
                if ((this.options & 1) != 0) {
                    ctx.drawRectBetween(this.left, (this.top + this.progress) - 3, this.left + this.areaWidth, (this.top + this.progress) - 3, this.strokeColor);
                }
                ctx.fillRectAt(this.left, this.bottom - this.progress, this.areaWidth, this.progress, this.fillColor);
                if ((this.options & 1) != 0) {
                    ctx.drawRectBetween(this.left, (this.bottom - this.progress) + 3, this.areaWidth, (this.bottom - this.progress) + 3, this.strokeColor);
                    return;
                }
                return;
            case 11:
            case 13:
            case 14:
                // One band of height progress, placed at (bottom - progress) / 2.
                ctx.fillRectAt(this.left, (this.bottom - this.progress) >> 1, this.areaWidth, this.progress, this.fillColor);
                return;
        }
    }

    /**
     * Clamps step to size and derives maxProgress: width 176, size 32 and step 10 give (5 - 1) *
     * 22 = 88.
     */
    private void setupStrip(int left, int top, int width, int height, int size, int phase, int speed, int step, int color) {
        this.options = 0;
        if (step > size) {
            step = size;
        }
        this.maxProgress = ((width / size) - 1) * (size - step);
        this.tileWidth = size;
        configure(left, top, width, height, phase, speed, step, this.maxProgress, color, 0, 0, 0, 0);
    }

    /**
     * Kinds 5 to 8 set up a strip or bar wipe and return; 12 and 13 set activeRows and, like all
     * other kinds, fall through to build the cell grid.
     */
    final void start(int kind) {
        this.kind = kind;
        this.activeRows = 1;
        resetParams();
        switch (this.kind) {
            case 5:
                setupStrip(0, 0, RenderContext.clipWidth, RenderContext.clipHeight, this.cellSize, 3, 6, this.cellSize / 3, 0);
                return;
            case 6:
                setupStrip(0, 0, RenderContext.clipWidth, RenderContext.clipHeight, this.cellSize, 1, 6, this.cellSize / 3, 0);
                return;
            case 7:
                // Kind 7 opens: bars start closed at half height plus 3 and shrink, in phase 7
                // then 8.
                configure(0, 0, RenderContext.clipWidth, (RenderContext.clipHeight >> 1) + 3, 7, 24, 0, 0, 0, 1, 16777215, RenderContext.clipWidth, RenderContext.clipHeight);
                return;
            case 8:
                // Kind 8 closes: bars grow from 0 to half height plus 3 in phase 6, then hold in
                // phase 9.
                configure(0, 0, RenderContext.clipWidth, RenderContext.clipHeight, 6, 24, 0, (RenderContext.clipHeight >> 1) + 3, 0, 1, 16777215, RenderContext.clipWidth, RenderContext.clipHeight);
                return;
            case 12:
            case 13:
                if (this.kind == 12) {
                    this.activeRows = 4;
                } else {
                    this.activeRows = 0;
                }
                break;
            default:
                break;
        }
        // Column and row counts round up so partial cells at the edge are covered: width 176 gives
        // 6 columns of 32.
        this.columns = RenderContext.clipWidth / this.cellSize;
        if (RenderContext.clipWidth % this.cellSize > 0) {
            this.columns++;
        }
        this.rows = RenderContext.clipHeight / this.cellSize;
        if (RenderContext.clipHeight % this.cellSize > 0) {
            this.rows++;
        }
        // Ten rows are allocated, and offsets[k] is k * 32, used for both row and column
        // positions; every row starts with one growing cell.
        this.cellCounts = new int[10];
        this.cells = new int[10][this.columns];
        this.offsets = new int[10];
        for (int i3 = 0; i3 < 10; i3++) {
            this.cellCounts[i3] = 1;
            this.offsets[i3] = i3 * this.cellSize;
            for (int i4 = 0; i4 < this.columns; i4++) {
                this.cells[i3][i4] = 0;
            }
        }
    }

    private void configure(int left, int top, int width, int height, int phase, int speed, int step, int max, int fillColor, int options, int strokeColor, int right, int bottom) {
        this.fillColor = fillColor;
        this.phase = phase;
        this.maxProgress = max;
        this.areaWidth = width;
        this.tileHeight = height;
        this.speed = speed;
        this.left = left;
        this.top = top;
        this.stepSize = step;
        this.options = options;
        this.strokeColor = strokeColor;
        this.bottom = bottom;
    }

    /**
     * Steps the grid kinds one frame and reports completion. It returns true for the finished
     * kinds 10 and 11, for kinds 5 to 8 once draw has halted, and when 12 or 13 end their frame
     * count; otherwise it returns false.
     */
    final boolean advance() {
        switch (this.kind) {
            case 1:
            case 2:
                for (int i = 0; i < this.activeRows; i++) {
                    for (int i2 = 0; i2 < this.cellCounts[i]; i2++) {
                        this.cells[i][i2] += this.cellStep;
                        if (this.cells[i][i2] > this.cellSize) {
                            this.cells[i][i2] = this.cellSize;
                        }
                    }
                    // When a row's newest cell is half grown, the row adds a cell; a row's first
                    // extension also wakes the next row, so the wipe spreads diagonally. With
                    // cellSize 32 and cellStep 8, this happens every second call.
                    if (this.cells[i][this.cellCounts[i] - 1] >= this.cellSize / 2 && this.cellCounts[i] < this.columns) {
                        if (this.cellCounts[i] == 1) {
                            this.activeRows++;
                            if (this.activeRows >= this.rows) {
                                this.activeRows = this.rows;
                            }
                        }
                        this.cellCounts[i]++;
                    }
                }
                break;
            case 3:
            case 4:
                // Kinds 3 and 4 grow every cell with no cap; paint ends them when the last cell
                // reaches cellSize.
                for (int i3 = 0; i3 < this.rows; i3++) {
                    for (int i4 = 0; i4 < this.columns; i4++) {
                        this.cells[i3][i4] += this.cellStep;
                    }
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                if (isHalted()) {
                    release();
                    return true;
                }
                return false;
            case 10:
            case 11:
                return true;
            case 12:
                // Counts the tile frame down from 4 and ends as kind 10 once it passes 0.
                this.activeRows--;
                if (this.activeRows < 0) {
                    release();
                    this.kind = 10;
                    return true;
                }
                return false;
            case 13:
                // Counts the tile frame up from 0; the call that reaches 5 ends as kind 11.
                this.activeRows++;
                if (this.activeRows > 4) {
                    release();
                    this.kind = 11;
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Drops the cell arrays and asks the VM to collect garbage; start rebuilds them for grid
     * kinds.
     */
    private void release() {
        this.cellCounts = null;
        this.cells = null;
        this.offsets = null;
        System.gc();
    }

    final void paint() {
        if (this.kind == 12 || this.kind == 13) {
            Image image = imageBank.getImage(18);
            for (int i = this.columns - 1; i >= 0; i--) {
                for (int i2 = this.rows - 1; i2 >= 0; i2--) {
                    // Every 32-pixel cell gets frame activeRows of image 18.
                    screen.drawImageOffset(image, this.activeRows, 32, 32, this.offsets[i], this.offsets[i2]);
                }
            }
        } else if (this.kind >= 5 && this.kind <= 8) {
            draw(screen);
        } else if (this.kind == 11) {
            // Kind 11 is the covered end state: the clip area filled with color 0.
            screen.fillRectBetween(0, 0, RenderContext.clipWidth, RenderContext.clipHeight, 0);
        } else if (this.cellCounts != null && this.kind != 10) {
            for (int i3 = 0; i3 < this.rows; i3++) {
                int i4 = this.offsets[i3];
                for (int i5 = 0; i5 < this.columns; i5++) {
                    int i6 = this.offsets[i5];
                    int size = 0;
                    // Kinds 2 and 4 draw squares that grow with the cell value, and kinds 1 and 3
                    // squares that shrink from full size, each centered in its cell: size 16 is
                    // inset by 8.
                    if (this.kind == 2 || this.kind == 4) {
                        size = this.cells[i3][i5];
                    } else if (this.kind == 1 || this.kind == 3) {
                        size = this.cellSize - this.cells[i3][i5];
                    }
                    int i7 = (this.cellSize - size) >> 1;
                    screen.fillRectBetween(i6 + i7, i4 + i7, i6 + i7 + size, i4 + i7 + size, 0);
                }
            }
            // Once the bottom-right cell is full, the growing kinds end covered (11) and the
            // shrinking ones clear (10).
            if (this.cells[this.rows - 1][this.columns - 1] >= this.cellSize) {
                if (this.kind == 2 || this.kind == 4) {
                    this.kind = 11;
                } else {
                    this.kind = 10;
                }
                release();
            }
        }
    }

    /**
     * True once halt has run for the current setup; configure clears the bit by replacing options.
     */
    private boolean isHalted() {
        if ((this.options & 2) != 0) {
            return true;
        }
        return false;
    }

    private void halt() {
        this.options |= 2;
    }
}
