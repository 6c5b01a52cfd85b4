/*
 * Runs one screen transition effect per instance, chosen by a numeric type. initType sets the
 * fields for a type; update advances the state once per call and returns true when the effect has
 * ended; draw paints the current frame through the shared canvas, and for shutter, band and sweep
 * types it also advances the motion. Grid, animated-tile, shutter, band and jagged-sweep effects
 * share count, cells, rowLengths and offsets, whose meaning depends on the type. Grid, tile and
 * sweep effects end by switching to type 10, which draws nothing, or type 11, which fills the
 * whole view with colour 0, and release drops their arrays.
 */
package com.dalrevan.SiyuWar_Lite;

import app.draw.DrawBuffer;
import app.draw.SpriteRenderer;
import java.util.Random;

class Counter {
    static SpriteRenderer canvas;
    static EffectPool cache;
    /**
     * Shared by all instances; nextInt() & Integer.MAX_VALUE clears the sign bit, so % 20 gives a
     * jitter of 0 to 19 pixels.
     */
    static Random random = new Random();
    /**
     * Meaning depends on type: active grid rows (types 1, 2), animation frame (12, 13) or sweep
     * edge x position (14, 15).
     */
    int count;
    int cols;
    int rows;
    /**
     * For grid types, the number of cells already growing in each row; for types 14 and 15, a
     * jitter per scan line, one entry per view row.
     */
    int[] rowLengths;
    /**
     * Square size by size grid of per-cell progress, clamped to 0 to 32 for types 1 and 2 and
     * unclamped for 3 and 4.
     */
    int[][] cells;
    /**
     * Pixel position of grid index i, which is i * 32, used for both rows and columns, so the grid
     * arrays are square.
     */
    int[] offsets;
    int type;
    /**
     * Shutter and band step, advanced inside draw; phase 0 draws nothing.
     */
    public int phase;
    public int frameSize;
    public int width;
    public int height;
    public int x;
    public int y;
    public int slope;
    public int step;
    public int mode;
    /**
     * Upper limit for offset in the growing phases.
     */
    public int range;
    /**
     * Current travel of the shutter bars, or the band height, moved by step on each drawn frame.
     */
    public int offset;
    /**
     * Bit 1 draws a line of colour along band edges, bit 2 tells update the motion has finished,
     * and bit 4 holds offset still.
     */
    int flags;
    int color;
    /**
     * Bottom reference for the lower band and for the single band.
     */
    int baseY;
    /**
     * Amount added to cells or to count on each update.
     */
    int increment = 8;
    /**
     * Sets up a bar shutter with slope capped at frameSize; range is how far bars travel, e.g.
     * width 240, frameSize 32 and slope 10 give (32 - 10) * (240 / 32 - 1) = 22 * 6 = 132. flags
     * is cleared so an earlier finish or pause bit does not carry over.
     */
    void configure(int x, int y, int width, int height, int frameSize, int phase, int step, int slope, int mode) {
        this.flags = 0;
        if (slope > frameSize) {
            slope = frameSize;
        }
        this.range = (frameSize - slope) * (width / frameSize - 1);
        this.frameSize = frameSize;
        this.setParams(x, y, width, height, phase, step, slope, this.range, mode, 0, 0, 0, 0);
    }
    /**
     * Resets shared fields to defaults, then prepares the type; types 5 to 8, 14 and 15 return
     * early, and every other type falls through to building the cell grid.
     */
    void initType(int type) {
        int screenWidth;
        int screenHeight;
        this.type = type;
        this.count = 1;
        this.x = 0;
        this.y = 0;
        this.frameSize = 22;
        this.slope = 2;
        this.step = 2;
        this.phase = 0;
        this.increment = 8;
        switch (type) {
            case 14:
            case 15: {
                this.count = 0;
                this.rowLengths = new int[SpriteRenderer.viewHeight];
                for (int row = 0; row < SpriteRenderer.viewHeight; ++row) {
                    this.rowLengths[row] = (Counter.random.nextInt() & Integer.MAX_VALUE) % 20;
                }
                // Sweeps move 24 pixels per update, plus 3 more per draw.
                this.increment = 24;
                return;
            }
            case 5: {
                // Phase 3 starts the opening shutter, where bars shrink in phase 4; type 6 uses
                // phase 1, the closing shutter, where bars grow in phase 2.
                this.configure(0, 0, SpriteRenderer.viewWidth, SpriteRenderer.viewHeight, 32, 3, 6, 10, 0);
                return;
            }
            case 6: {
                this.configure(0, 0, SpriteRenderer.viewWidth, SpriteRenderer.viewHeight, 32, 1, 6, 10, 0);
                return;
            }
            case 7: {
                screenWidth = SpriteRenderer.viewWidth;
                screenHeight = SpriteRenderer.viewHeight;
                // Two bands, each half the view plus 3 pixels tall, start closed because phase 7
                // sets offset to height, then retract by 24 per frame; flags 1 adds edge lines in
                // colour 0xFFFFFF and baseY is the view bottom.
                this.setParams(0, 0, screenWidth, (screenHeight >> 1) + 3, 7, 24, 0, 0, 0, 1, 0xFFFFFF, screenWidth, screenHeight);
                return;
            }
            case 8: {
                screenWidth = SpriteRenderer.viewWidth;
                screenHeight = SpriteRenderer.viewHeight;
                // Bands grow by 24 per frame until offset passes range, half the view plus 3, and
                // phase 6 then rests in phase 9, which keeps drawing them.
                this.setParams(0, 0, screenWidth, screenHeight, 6, 24, 0, (screenHeight >> 1) + 3, 0, 1, 0xFFFFFF, screenWidth, screenHeight);
                return;
            }
            case 12: {
                // Type 12 counts animation frames down from 4 and falls through to the grid setup,
                // which supplies cols, rows and offsets for tiling; type 13 instead counts up from
                // 0.
                this.count = 4;
            }
            case 13: {
                if (type == 13) {
                    this.count = 0;
                }
            }
            default: {
                break;
            }
        }
        // grid of 32x32 cells covering the screen
        this.cols = SpriteRenderer.viewWidth / 32;
        // Rounds up so a partial cell at the edge is still covered, e.g. width 240 gives 8 columns
        // and height 330 gives 11 rows.
        if (SpriteRenderer.viewWidth % 32 > 0) {
            ++this.cols;
        }
        this.rows = SpriteRenderer.viewHeight / 32;
        if (SpriteRenderer.viewHeight % 32 > 0) {
            ++this.rows;
        }
        // Both dimensions share one size so offsets and rowLengths can be indexed by either a row
        // or a column.
        int size = this.cols > this.rows ? this.cols : this.rows;
        this.rowLengths = new int[size];
        this.cells = new int[size][size];
        this.offsets = new int[size];
        int row = 0;
        while (row < size) {
            // Every row starts with one growing cell at progress 0.
            this.rowLengths[row] = 1;
            this.offsets[row] = row * 32;
            int col = 0;
            while (col < size) {
                this.cells[row][col] = 0;
                ++col;
            }
            ++row;
        }
    }
    void setParams(int x, int y, int width, int height, int phase, int step, int slope, int range, int mode, int flags, int color, int viewWidth, int baseY) {
        this.mode = mode;
        this.phase = phase;
        this.range = range;
        this.width = width;
        this.height = height;
        this.step = step;
        this.x = x;
        this.y = y;
        this.slope = slope;
        this.flags = flags;
        this.color = color;
        this.baseY = baseY;
    }
    /**
     * Advances one step and returns true once the effect has ended, and on every later call for
     * types 10 and 11; grid types 1 to 4 always return false here because draw detects their end.
     */
    boolean update() {
        switch (this.type) {
            case 1:
            case 2: {
                int row = 0;
                while (row < this.count) {
                    int col = 0;
                    // Each active cell grows by increment and is clamped at 32, the full cell size
                    // draw uses.
                    while (col < this.rowLengths[row]) {
                        this.cells[row][col] = this.cells[row][col] + this.increment;
                        if (this.cells[row][col] > 32) {
                            this.cells[row][col] = 32;
                        }
                        ++col;
                    }
                    // When the row's last growing cell is half grown, the row spreads one cell to
                    // the right; the first spread of a row also starts the next row, so the wave
                    // moves diagonally from the top-left. With increment 8 a cell reaches 16 after
                    // two updates.
                    if (this.cells[row][this.rowLengths[row] - 1] >= 16 && this.rowLengths[row] < this.cols) {
                        if (this.rowLengths[row] == 1 && ++this.count >= this.rows) {
                            this.count = this.rows;
                        }
                        ++this.rowLengths[row];
                    }
                    ++row;
                }
                break;
            }
            case 3:
            case 4: {
                int row = 0;
                // All cells grow together with no clamp; draw ends the effect once the
                // bottom-right cell reaches 32.
                while (row < this.rows) {
                    int col = 0;
                    while (col < this.cols) {
                        this.cells[row][col] = this.cells[row][col] + this.increment;
                        ++col;
                    }
                    ++row;
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8: {
                // update only watches bit 2, which draw sets through markFinished when the shutter
                // or band motion completes.
                boolean finished = (this.flags & 2) != 0;
                if (finished) {
                    this.release();
                    return true;
                }
                return false;
            }
            case 12: {
                // Frames 4 down to 0 are shown before the effect becomes type 10.
                if (--this.count < 0) {
                    this.release();
                    this.type = 10;
                    return true;
                }
                return false;
            }
            case 13: {
                if (++this.count > 4) {
                    this.release();
                    this.type = 11;
                    return true;
                }
                return false;
            }
            case 14: {
                this.count += this.increment;
                // The 30-pixel margin exceeds the largest jitter of 19, so the ragged edge has
                // left the view before the switch.
                if (this.count > SpriteRenderer.viewWidth + 30) {
                    this.release();
                    this.type = 10;
                    return true;
                }
                break;
            }
            case 15: {
                this.count += this.increment;
                if (this.count > SpriteRenderer.viewWidth + 30) {
                    this.release();
                    this.type = 11;
                    return true;
                }
                break;
            }
            case 10:
            case 11: {
                return true;
            }
        }
        return false;
    }
    /**
     * Drops the effect's arrays; draw checks rowLengths for null before the grid pass, and types
     * 10 and 11 need no arrays.
     */
    void release() {
        this.rowLengths = null;
        this.cells = null;
        this.offsets = null;
    }
    /**
     * Paints the current frame; for types 5 to 8, 14 and 15 it also moves the state, so it must be
     * called every frame for those effects to finish.
     */
    void draw() {
        effects : {
            shutters : {
                sweeps : {
                    if (this.type == 14) {
                        // Type 14 uncovers the view by filling from x = count to the right edge,
                        // then gives each scan line a fresh random jitter so the edge looks
                        // ragged.
                        this.count += 3;
                        canvas.fillRectNormalized(this.count, 0, SpriteRenderer.viewWidth, SpriteRenderer.viewHeight, 0);
                        int line = 0;
                        while (line < SpriteRenderer.viewHeight) {
                            this.rowLengths[line] = (Counter.random.nextInt() & Integer.MAX_VALUE) % 20;
                            canvas.fillRectNormalized(this.count - this.rowLengths[line], line, SpriteRenderer.viewWidth, line + 1, 0);
                            ++line;
                        }
                        return;
                    }
                    if (this.type != 15) break sweeps;
                    // Type 15 covers the view from the left, with each scan line reaching past
                    // count by a fresh jitter.
                    this.count += 3;
                    canvas.fillRectNormalized(0, 0, this.count, SpriteRenderer.viewHeight, 0);
                    int line = 0;
                    while (line < SpriteRenderer.viewHeight) {
                        this.rowLengths[line] = (Counter.random.nextInt() & Integer.MAX_VALUE) % 20;
                        canvas.fillRectNormalized(this.count, line, this.count + this.rowLengths[line], line + 1, 0);
                        ++line;
                    }
                    return;
                }
                if (this.type == 12 || this.type == 13) {
                    DrawBuffer napImage = cache.loadImage(2);
                    int col = this.cols - 1;
                    while (col >= 0) {
                        int row = this.rows - 1;
                        while (row >= 0) {
                            // Each 32 by 32 grid cell gets frame count of image 2, whose frames
                            // are 32 by 32.
                            canvas.drawFrame(napImage, this.count, 32, 32, this.offsets[col], this.offsets[row]);
                            --row;
                        }
                        --col;
                    }
                    return;
                }
                if (this.type < 5 || this.type > 8) break shutters;
                int barCount;
                // Bars cover the width plus one partial bar; band phases, 5 and above, draw no
                // bars, and phase 0 or a zero frameSize draws nothing.
                if (this.phase < 5) {
                    if (this.phase == 0) return;
                    if (this.frameSize == 0) return;
                    barCount = this.width / this.frameSize + 1;
                } else {
                    barCount = 0;
                }
                // Moves the state: setup phases 1, 3, 7, 10 and 12 reset offset and go to the next
                // phase, while motion phases move offset by step and, on passing their limit,
                // clamp it, pick a resting phase and set bit 2. Bit 4 freezes all motion.
                switch (this.phase) {
                    case 1: 
                    case 3: {
                        this.offset = 0;
                        ++this.phase;
                        break;
                    }
                    case 4: {
                        if ((this.flags & 4) != 0) break;
                        this.offset += this.step;
                        if (this.offset <= this.range) break;
                        this.offset = this.range;
                        this.phase = 0;
                        this.markFinished();
                        break;
                    }
                    case 2: {
                        if ((this.flags & 4) != 0) break;
                        this.offset += this.step;
                        if (this.offset <= this.range) break;
                        this.offset = this.range;
                        // Phase 15 is the resting state after closing; it has no setup or motion
                        // case.
                        this.phase = 15;
                        this.markFinished();
                        break;
                    }
                    case 7: 
                    case 10: 
                    case 12: {
                        this.offset = this.height;
                        ++this.phase;
                        break;
                    }
                    case 6: {
                        if ((this.flags & 4) != 0) break;
                        this.offset += this.step;
                        if (this.offset <= this.range) break;
                        this.offset = this.range;
                        this.phase = 9;
                        this.markFinished();
                        break;
                    }
                    case 8: 
                    case 13: {
                        if ((this.flags & 4) != 0) break;
                        this.offset -= this.step;
                        if (this.offset >= 0) break;
                        this.offset = 0;
                        this.phase = 0;
                        this.markFinished();
                        break;
                    }
                    case 11: {
                        if ((this.flags & 4) != 0) break;
                        this.offset += this.step;
                        if (this.offset <= this.range) break;
                        this.offset = this.range;
                        this.phase = 14;
                        this.markFinished();
                    }
                }
                // Draws the phase just reached, so a finishing frame is drawn with the clamped
                // offset.
                switch (this.phase) {
                    case 4: {
                        int bar = 0;
                        while (bar < barCount) {
                            // Opening shutter: bar k starts at k * (frameSize - slope) + offset
                            // and is frameSize + k * slope - offset wide, floored at 0; with
                            // frameSize 32 and slope 10, bar 0 vanishes at offset 32 and bar 3 at
                            // offset 62.
                            int shift = this.slope * bar;
                            int left = this.frameSize * bar - shift + this.offset;
                            int open = shift + this.frameSize - this.offset;
                            int barWidth = open > 0 ? open : 0;
                            canvas.fillRectSimple(this.x + left, this.y, barWidth, this.height, this.mode);
                            ++bar;
                        }
                        break;
                    }
                    case 2: 
                    case 15: {
                        int bar = 0;
                        while (bar < barCount) {
                            int left = this.frameSize * bar;
                            // Closing shutter: bar k grows from frameSize / 3 - k * slope as
                            // offset rises, capped at frameSize; with frameSize 32 and slope 10,
                            // bar 0 is full at offset 22 and bar 2 at offset 42.
                            int grown = this.frameSize / 3 - this.slope * bar + this.offset;
                            int barWidth = grown < this.frameSize ? grown : this.frameSize;
                            canvas.fillRectSimple(this.x + left, this.y, barWidth, this.height, this.mode);
                            ++bar;
                        }
                        break;
                    }
                    case 9: 
                    case 6: 
                    case 8: {
                        // The top band grows down from y and the bottom band up from baseY, both
                        // offset tall; with bit 1 a line is drawn 3 pixels inside each band's
                        // moving edge.
                        canvas.fillRectSimple(this.x, this.y, this.width, this.offset, this.mode);
                        if ((this.flags & 1) != 0) {
                            canvas.strokeRectNormalized(this.x, this.y + this.offset - 3, this.width + this.x, this.y + this.offset - 3, this.color);
                        }
                        canvas.fillRectSimple(this.x, this.baseY - this.offset, this.width, this.offset, this.mode);
                        if ((this.flags & 1) != 0) {
                            canvas.strokeRectNormalized(this.x, this.baseY - this.offset + 3, this.width, this.baseY - this.offset + 3, this.color);
                        }
                        break;
                    }
                    case 11: 
                    case 13: 
                    case 14: {
                        // One band offset tall; the subtraction binds before >>, so its top is
                        // (baseY - offset) / 2.
                        canvas.fillRectSimple(this.x, this.baseY - this.offset >> 1, this.width, this.offset, this.mode);
                    }
                }
                return;
            }
            if (this.type != 11) break effects;
            // Type 11 is the covered end state: the whole view in colour 0.
            canvas.fillRectNormalized(0, 0, SpriteRenderer.viewWidth, SpriteRenderer.viewHeight, 0);
            return;
        }
        // Grid pass used by types 1 to 4; any other type reaching it draws squares of size 0.
        if (this.rowLengths == null) return;
        if (this.type == 10) return;
        int row = 0;
        while (row < this.rows) {
            int top = this.offsets[row];
            int col = 0;
            while (col < this.cols) {
                int left = this.offsets[col];
                // Types 2 and 4 draw squares that grow with progress to cover the view, and types
                // 1 and 3 draw shrinking ones to uncover it.
                int size = this.type == 2 || this.type == 4 ? this.cells[row][col] : (this.type == 1 || this.type == 3 ? 32 - this.cells[row][col] : 0);
                // The subtraction binds before >>, so each square is centred in its cell, e.g.
                // size 12 gives inset 10.
                int inset = 32 - size >> 1;
                canvas.fillRectNormalized(left + inset, top + inset, left + inset + size, top + inset + size, 0);
                ++col;
            }
            ++row;
        }
        // Once the bottom-right cell reaches 32, a covering effect (2, 4) ends as type 11 and an
        // uncovering one as type 10.
        if (this.cells[this.rows - 1][this.cols - 1] < 32) return;
        if (this.type == 2 || this.type == 4) {
            this.type = 11;
        } else {
            this.type = 10;
        }
        this.release();
    }
    /**
     * Sets bit 2, which update turns into a true return and a release.
     */
    void markFinished() {
        this.flags |= 2;
    }
}
