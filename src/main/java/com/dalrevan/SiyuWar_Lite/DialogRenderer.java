/*
 * Draws a dialog window from 12-pixel frame tiles, reveals its text a character at a time, and
 * loads message strings from packed asset files. drawText is meant to be called once per frame: it
 * places the box, widens the frame, draws it through drawFrame, then lays out the current page
 * again from charIndex, drawing characters only up to pageEnd. pageEnd grows by one character each
 * time pauseCounter runs out. The int flags field carries the state between calls (page full,
 * advance requested, text ended, closed), and '%' escapes in the text control line breaks,
 * colours, a title and page breaks. loadMessage works alone, mapping a message id to a file and an
 * entry.
 */
package com.dalrevan.SiyuWar_Lite;

import android.content.res.AssetManager;

import app.draw.Config;
import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SpriteRenderer;

import java.io.InputStream;

class DialogRenderer {
    static GameEngine input;
    /**
     * Shared by every instance and dereferenced without null checks by drawFrame and drawText, so
     * painter, atlas and settings must be assigned before anything is drawn.
     */
    static SpriteRenderer painter;
    static EffectPool atlas;
    static Config settings;
    /**
     * Bit set kept between calls: drawText treats 0x1000000 as closed, 0x4000000 as page full,
     * 0x8000000 as a request to advance, 0x2000000 and 0x10000000 as end of text, and 0x20000 as
     * instant reveal.
     */
    int flags;
    int lineGap;
    int textX;
    int textY;
    short boxWidth;
    short boxHeight;
    short paddingX;
    short paddingY;
    String text;
    /**
     * Index where the current page starts; drawText restarts its layout here on every call and
     * moves it only when a page is turned.
     */
    int charIndex;
    int maxFrameCols;
    int frameCols;
    /**
     * Highest text index revealed on this page; characters past it wait for the pause countdown.
     */
    int pageEnd;
    int pauseCounter;
    int pauseFrames;
    int textColor;
    int shadowColor;
    int titleCols;
    int titleFg;
    int titleBg;
    int glyphStyle;
    int frameRows;
    /**
     * Snapshot of settings.currentTime taken by each drawText call and copied into startTime when
     * a page turns or the dialog closes.
     */
    long frameTime;
    long startTime;
    long lastTime;
    String title;
    /**
     * Static scratch buffer for parsing %T titles, so it is shared by all instances.
     */
    static StringBuffer textBuffer;
    static int[] textColors;
    static int[] shadowColors;

    DialogRenderer() {
    }

    static {
        DialogRenderer.textBuffer = new StringBuffer();
        // Indexed together with shadowColors by the digit after %C or %T, '0' to '9' giving 0 to
        // 9.
        DialogRenderer.textColors = new int[]{15786496, 0, 15728640, 15790320, 15790320, 15786496, 0, 0, 0, 0};
        // Entries here colour the offset copies of each glyph, drawn beneath the textColors
        // glyph.
        DialogRenderer.shadowColors = new int[]{13401088, 0, 0, 820480, 1776, 13401088, 0, 0, 0, 0};
    }

    // Draws a 12x12 tiled frame; arrowMode 1 adds the blinking "continue" marker.
    void drawFrame(final int x, final int y, final int cols, final int rows, final int arrowMode) {
        // Frame tiles come from atlas image 15; if it is missing nothing is drawn, not even the
        // arrow.
        final DrawBuffer frameImage = DialogRenderer.atlas.loadImage(15);
        if (frameImage == null) {
            return;
        }
        final int lastCol = cols - 1;
        final int lastRow = rows - 1;
        // Corner tiles are sheet cells 0, 2, 5 and 7, top and bottom edges 1 and 6, sides 3 and 4.
        // With cols 5, rightX is x + 48 and three top-edge tiles fill the gap; below 2 cols or
        // rows the corners land on each other.
        final int rightX = x + lastCol * 12;
        final int bottomY = y + lastRow * 12;
        DialogRenderer.painter.drawImage(frameImage, 0, 12, 12, x, y, 0);
        DialogRenderer.painter.drawImage(frameImage, 2, 12, 12, rightX, y, 0);
        DialogRenderer.painter.drawImage(frameImage, 5, 12, 12, x, bottomY, 0);
        DialogRenderer.painter.drawImage(frameImage, 7, 12, 12, rightX, bottomY, 0);
        int tileX = x + 12;
        for (int i = 1; i < lastCol; ++i) {
            DialogRenderer.painter.drawImage(frameImage, 1, 12, 12, tileX, y, 0);
            DialogRenderer.painter.drawImage(frameImage, 6, 12, 12, tileX, bottomY, 0);
            tileX += 12;
        }
        int tileY = y + 12;
        for (int j = 1; j < lastRow; ++j) {
            DialogRenderer.painter.drawImage(frameImage, 3, 12, 12, x, tileY, 0);
            DialogRenderer.painter.drawImage(frameImage, 4, 12, 12, rightX, tileY, 0);
            tileY += 12;
        }
        // Each inner cell is filled from the 12x12 region at (40, 0) of the same image.
        int fillY = y + 12;
        for (int k = 1; k < lastRow; ++k) {
            int fillX = x + 12;
            for (int l = 1; l < lastCol; ++l) {
                DialogRenderer.painter.drawRegion(frameImage, 40, 0, 12, 12, fillX, fillY, 0);
                fillX += 12;
            }
            fillY += 12;
        }
        if (arrowMode == 1) {
            // (tick & 3) >> 1 runs 0, 0, 1, 1, so the arrow drops one pixel every two ticks.
            DialogRenderer.painter.drawImageAt(DialogRenderer.atlas.loadImage(14), rightX - 8, bottomY + ((Config.tick & 0x3) >> 1));
        }
    }

    void drawText() {
        if ((this.flags & 0x1000000) != 0x0) {
            return;
        }
        if (this.text == null) {
            return;
        }
        // Local copies mean %C colours and pen moves last only for this call; since layout
        // restarts at charIndex each frame, escapes are parsed again every time.
        int textColor = this.textColor;
        int shadowColor = this.shadowColor;
        int charIndex = this.charIndex;
        int textX = this.textX;
        int textY = this.textY;
        if ((this.flags & 0x2) != 0x0) {
            // Subtraction binds before the shift, so textX acts as an offset: viewWidth 480, textX
            // 0 and boxWidth 300 give 90.
            textX = SpriteRenderer.viewWidth - (textX + this.boxWidth) >> 1;
        }
        if ((this.flags & 0x4) != 0x0) {
            textY = SpriteRenderer.viewHeight - (textY + this.boxHeight) >> 1;
        }
        int penX = textX + this.paddingX;
        int penY = textY + this.paddingY;
        // Wrap limit and page limit for the pen, both inset by the padding.
        final int lineEnd = textX + this.boxWidth - (this.paddingX << 1);
        final int pageBottom = textY + this.boxHeight - this.paddingY;
        this.frameTime = DialogRenderer.settings.currentTime;
        // Instant reveal also opens the frame to full width at once.
        if ((this.flags & 0x20000) != 0x0) {
            this.frameCols = this.maxFrameCols;
        }
        // The frame widens by 2 tiles per call until it reaches maxFrameCols.
        if ((this.flags & 0x18) != 0x0) {
            this.frameCols += 2;
            if (this.frameCols >= this.maxFrameCols) {
                this.frameCols = this.maxFrameCols;
            }
        }
        if ((this.flags & 0x20) != 0x0) {
            this.frameCols += 2;
            if (this.frameCols >= this.maxFrameCols) {
                this.frameCols = this.maxFrameCols;
            }
            // Recentres on the growing frame: viewWidth 480, frameCols 20 gives 240 px wide,
            // textX 120.
            textX = SpriteRenderer.viewWidth - this.frameCols * 12 >> 1;
        }
        // The continue arrow shows only while neither the advance request nor 0x80 is set.
        if ((this.flags & 0x8000000) != 0x0 || (this.flags & 0x80) != 0x0) {
            drawFrame(textX, textY, this.frameCols, this.frameRows, 0);
        } else {
            drawFrame(textX, textY, this.frameCols, this.frameRows, 1);
        }
        final char[] chars = this.text.toCharArray();
        final int length = this.text.length();
        while (true) {
            // Typing delay: with pauseFrames 3, the first two calls that reach pageEnd + 1 stop
            // there, and the third resets the counter and extends pageEnd, so one new character
            // shows every three calls. Instant reveal forces the counter to 0, making it -1 after
            // the decrement, so the rest of the page appears in one call.
            if (charIndex > this.pageEnd) {
                if ((this.flags & 0x20000) != 0x0) {
                    this.pauseCounter = 0;
                }
                if (--this.pauseCounter > 0) {
                    break;
                }
                this.pauseCounter = this.pauseFrames;
                this.pageEnd = charIndex;
            }
            // On a full page, instant reveal is cleared so it does not carry to the next page.
            // With an advance request the page start jumps to pageEnd, the pen resets, and both
            // bits are cleared.
            if ((this.flags & 0x4000000) != 0x0) {
                this.flags &= 0xFFFDFFFF;
                if ((this.flags & 0x8000000) != 0x0) {
                    charIndex = this.charIndex = this.pageEnd;
                    penX = textX + this.paddingX;
                    penY = textY + this.paddingY;
                    this.startTime = this.frameTime;
                    this.flags &= 0xF3FFFFFF;
                }
            }
            // Set by a '\0' on the previous pass. pageEnd drops back to the page start, and
            // 0x10000000 plus instant reveal make later calls redraw the whole last page at once.
            if ((this.flags & 0x2000000) != 0x0) {
                this.pageEnd = this.charIndex;
                this.flags &= 0xFDFFFFFF;
                this.flags |= 0x10020000;
                break;
            }
            // An advance request on finished text closes the dialog unless 0x200000 keeps it open.
            // Mask 0xE5FDFFFF clears 0x10000000, 0x8000000, 0x2000000 and 0x20000.
            if ((this.flags & 0x10000000) != 0x0) {
                this.flags |= 0x20000;
                if ((this.flags & 0x8000000) != 0x0 && (this.flags & 0x200000) == 0x0) {
                    this.flags |= 0x1000000;
                    this.text = null;
                    this.title = null;
                    this.startTime = this.frameTime;
                    this.flags &= 0xE5FDFFFF;
                    System.gc();
                    break;
                }
            }
            char ch;
            // Running past the end counts as '\0', so text without a terminator ends the same way.
            if (charIndex < length) {
                ch = chars[charIndex];
            } else {
                ch = '\0';
            }
            // charIndex is not advanced here; the loop comes round to the end-of-text check and
            // stops.
            if (ch == '\0') {
                this.flags |= 0x2000000;
            } else if (ch == '\t' || ch == '\b' || ch == '\ufeff') {
                ++charIndex;
            } else if (ch == '%') {
                // Escape codes: %N/%Q line break, %C colour, %T title, %t skipped title, %P page break
                this.pauseCounter = 0;
                // Zeroing pauseCounter lets the next reveal check pass at once, so escapes cost no
                // typing delay. A '%' as the final character stops the page.
                final int next = charIndex + 1;
                if (next >= length) {
                    break;
                }
                final char code = chars[next];
                // Page full once penY is no longer below pageBottom - lineGap: textY 0, paddingY
                // 8, boxHeight 100 and lineGap 20 give lines at 8, 28, 48 and 68, and the break to
                // 88 fills the page.
                if (code == 'N' || code == 'Q') {
                    penX = textX + this.paddingX;
                    penY += this.lineGap;
                    charIndex += 2;
                    if (penY < pageBottom - this.lineGap) {
                        continue;
                    }
                    this.pageEnd = charIndex;
                    this.flags |= 0x4000000;
                    break;
                } else if (code == 'C') {
                    if (charIndex + 2 >= length) {
                        break;
                    }
                    // The character after 'C' is a digit; subtracting '0' turns it into the table
                    // index.
                    final int colorIndex = chars[charIndex + 2] - 48;
                    textColor = DialogRenderer.textColors[colorIndex];
                    shadowColor = DialogRenderer.shadowColors[colorIndex];
                    charIndex += 3;
                } else if (code == 't') {
                    // Scans from the '%' through the next '.', so the title text is skipped
                    // without being drawn.
                    while (chars[charIndex] != '.') {
                        ++charIndex;
                    }
                    ++charIndex;
                } else if (code == 'T') {
                    chars[next] = 't';
                    charIndex += 2;
                    if (chars[charIndex] == '\ufeff') {
                        ++charIndex;
                    }
                    // A %T escape is an optional BOM, a colour digit, then title text ending at
                    // '.'.
                    final int colorIndex = chars[charIndex] - 48;
                    this.titleFg = DialogRenderer.textColors[colorIndex];
                    this.titleBg = DialogRenderer.shadowColors[colorIndex];
                    ++charIndex;
                    DialogRenderer.textBuffer.delete(0, DialogRenderer.textBuffer.length());
                    while (chars[charIndex] != '.') {
                        DialogRenderer.textBuffer.append(chars[charIndex]);
                        ++charIndex;
                    }
                    this.title = DialogRenderer.textBuffer.toString();
                    // Tab width rounds up to whole tiles: text 50 px wide plus 24 padding is 74,
                    // which gives 7 columns.
                    final int titleWidth = DialogRenderer.painter.textWidth(this.title) + 24;
                    this.titleCols = titleWidth / 12;
                    if (titleWidth % 12 != 0) {
                        ++this.titleCols;
                    }
                    ++charIndex;
                } else if (code == 'P') {
                    // The first %P marks the page full just past the escape. While the page is
                    // already full it stops without moving, so the advance path resumes right
                    // after %P.
                    if ((this.flags & 0x4000000) == 0x0) {
                        charIndex += 2;
                        this.pageEnd = charIndex;
                        this.flags |= 0x4000000;
                    }
                    break;
                }
            } else {
                // shadowColor paints the offset copies and textColor the glyph drawn on top.
                final int style = this.glyphStyle;
                final int drawX = penX + SpriteRenderer.offsetX;
                final int drawY = penY + SpriteRenderer.offsetY + SpriteRenderer.baselineOffset;
                // Style 3 puts the shadow below and below-right, style 6 also above and to the
                // left, and style 8 draws a wider outline plus the glyph twice one pixel apart.
                // Any other value draws the plain glyph.
                if (style == 3) {
                    SpriteRenderer.textPaint.setColor(SpriteRenderer.colorMask | shadowColor & 0xFFFFFF);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY + 1);
                    DialogRenderer.painter.drawChar(ch, drawX + 1, drawY + 1);
                    SpriteRenderer.textPaint.setColor(SpriteRenderer.colorMask | textColor & 0xFFFFFF);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY);
                } else if (style == 6) {
                    SpriteRenderer.textPaint.setColor(SpriteRenderer.colorMask | shadowColor & 0xFFFFFF);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY - 1);
                    DialogRenderer.painter.drawChar(ch, drawX - 1, drawY);
                    DialogRenderer.painter.drawChar(ch, drawX - 1, drawY + 1);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY + 1);
                    DialogRenderer.painter.drawChar(ch, drawX + 1, drawY + 1);
                    SpriteRenderer.textPaint.setColor(SpriteRenderer.colorMask | textColor & 0xFFFFFF);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY);
                } else if (style == 8) {
                    SpriteRenderer.textPaint.setColor(SpriteRenderer.colorMask | shadowColor & 0xFFFFFF);
                    DialogRenderer.painter.drawChar(ch, drawX + 1, drawY);
                    DialogRenderer.painter.drawChar(ch, drawX - 1, drawY);
                    DialogRenderer.painter.drawChar(ch, drawX - 1, drawY - 1);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY - 1);
                    DialogRenderer.painter.drawChar(ch, drawX + 2, drawY);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY + 1);
                    DialogRenderer.painter.drawChar(ch, drawX + 1, drawY + 1);
                    SpriteRenderer.textPaint.setColor(SpriteRenderer.colorMask | textColor & 0xFFFFFF);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY);
                    DialogRenderer.painter.drawChar(ch, drawX + 1, drawY);
                } else {
                    SpriteRenderer.textPaint.setColor(SpriteRenderer.colorMask | textColor & 0xFFFFFF);
                    DialogRenderer.painter.drawChar(ch, drawX, drawY);
                }
                ++charIndex;
                final int charWidth = DialogRenderer.painter.charWidth(ch);
                // The wrap test runs after drawing, so the glyph that crosses lineEnd stays on the
                // current line, and its width is not added before the pen moves down.
                if (penX < lineEnd) {
                    penX += charWidth;
                } else {
                    penX = textX + this.paddingX;
                    penY += this.lineGap;
                    if (penY < pageBottom - this.lineGap) {
                        continue;
                    }
                    this.pageEnd = charIndex;
                    this.flags |= 0x4000000;
                    break;
                }
            }
        }
        if (this.title != null) {
            // The title tab is drawn after the body and is two rows (24 px) tall at textY - 21, so
            // it overlaps the box top by 3 px; its text sits 10 px in.
            drawFrame(textX, textY - 18 - 3, this.titleCols, 2, 0);
            DialogRenderer.painter.drawStringOutline(this.title, textX + 10, textY + 4 - 18 - 3, this.titleFg, this.titleBg);
        }
    }

    // Each msgN.bin holds 128 messages: a count, an offset table, then the message data.
    String loadMessage(int offset) {
        final byte[] header = new byte[4];
        String message = null;
        try {
            final AssetManager assets = GameView.appContext.getAssets();
            // The id's high bits pick the file and the low 7 bits pick the entry: id 130 reads
            // msg2.bin, entry 2, and ids 0 to 127 read msg1.bin.
            final int fileIndex = (offset >> 7) + 1;
            final InputStream stream = assets.open("msg" + fileIndex + ".bin");
            GameEngine.readFully(stream, header);
            // The header holds the entry count, followed by one 4-byte offset per entry.
            final int count = GameEngine.readInt(header, 0);
            final int[] entryOffsets = new int[count];
            final int tableSize = count * 4;
            final byte[] table = new byte[tableSize];
            GameEngine.readFully(stream, table);
            for (int i = 0; i < count; ++i) {
                entryOffsets[i] = GameEngine.readInt(table, i * 4);
            }
            stream.close();
            // The file is opened again so the skip counts from byte 0.
            final InputStream messageStream = GameView.appContext.getAssets().open("msg" + fileIndex + ".bin");
            final int entry = offset & 0x7F;
            // Offsets are relative to the end of the table, so the skip is 4 header bytes + 4 *
            // count + the entry's offset. skip may return short, so the loop repeats until the
            // rest is consumed.
            long remaining = (short) (tableSize + 4) + entryOffsets[entry];
            try {
                do {
                    final long skipped = messageStream.skip(remaining);
                    if (skipped >= remaining) {
                        break;
                    }
                    remaining -= skipped;
                } while (remaining > 0L);
            } catch (Exception ex) {
            }
            // Size is the gap to the next offset, so the table needs an entry after the requested
            // one; an empty or negative size returns null.
            final int size = entryOffsets[entry + 1] - entryOffsets[entry];
            if (size <= 0) {
                messageStream.close();
                return null;
            }
            final byte[] data = new byte[size];
            GameEngine.readFully(messageStream, data);
            messageStream.close();
            message = GameEngine.decodeModifiedUtf8(data);
        } catch (Exception ex2) {
        }
        // Any exception on the way leaves message null.
        return message;
    }
}
