/*
 * Draws sprites, rectangles and text into an off-screen RGB_565 back bitmap, then scales that
 * bitmap onto a locked SurfaceHolder canvas once per frame. Most state is public static, so game
 * code reads and writes the viewport offset, colorMask, textStyle and the canvases directly, while
 * instance methods share the srcRect/dstRect scratch rectangles. Calls must come in this order:
 * init creates the paints, the rects and optionally the buffers; measureFont sets text metrics;
 * beginFrame locks the surface; draw calls write to bufferCanvas; present copies the viewport area
 * to the screen and posts it. Most positioned draw methods add offsetX/offsetY and replace each
 * color's alpha with colorMask.
 */
package app.draw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

public class SpriteRenderer {
    /**
     * Scratch rectangles created in init and reused by measureFont, drawRegion and present, so
     * none of these may run before init.
     */
    private Rect srcRect = null;
    private Rect dstRect = null;

    // =========================================================================
    // 靜態全域狀態變數（遊戲端直接以欄位存取，故全部設為 public static）
    // =========================================================================

    // --- 引擎狀態 ---
    public static int offsetX = 0;       // 目前 viewport X
    public static int offsetY = 0;       // 目前 viewport Y
    public static int viewWidth = 0;     // 目前 viewport 寬度
    public static int viewHeight = 0;    // 目前 viewport 高度
    public static int screenWidth = 0;   // 實際螢幕寬度
    public static int screenHeight = 0;  // 實際螢幕高度（扣除上邊距）
    public static int baseHeight = 0;    // 初始化時的螢幕高度
    /**
     * Recomputed by setViewport and setTopMargin as viewWidth / screenWidth, so a 480-wide
     * viewport on a 960-wide screen gives 0.5.
     */
    public static float scaleX = 1;    // 水平縮放比
    public static float scaleY = 1;    // 垂直縮放比
    public static int topMargin = 0;

    // --- 繪圖尺寸 ---
    public static int clipWidth = 0;     // 裁切寬度（緩衝點陣圖寬度）
    /**
     * drawRegion culls against these sizes after the viewport offset is added, so they bound the
     * drawable area of the back buffer.
     */
    public static int clipHeight = 0;    // 裁切高度（緩衝點陣圖高度）
    public static int fontSize = 20;      // 字型大小
    public static int lineHeight = 20;    // 行高
    /**
     * Added to y by the text methods so callers can pass a top edge instead of a baseline;
     * measureFont sets it to glyph height plus 1.
     */
    public static int baselineOffset = 20;

    // --- 繪圖狀態 ---
    public static int colorMask = 0xFF000000; // 顏色的 alpha 遮罩，預設為不透明
    public static int outlineColor = 0;    // 陰影/描邊顏色
    /**
     * Read only by drawWrappedText; 3 draws two shadow copies and 6 draws five outline copies
     * before the main text.
     */
    public static int textStyle = 0;        // 文字樣式（3=陰影，6=描邊）

    // --- Android 圖形物件 ---
    public static Canvas screenCanvas = null;   // 螢幕畫布
    public static Canvas bufferCanvas = null;   // 後台緩衝畫布
    public static Canvas frontCanvas = null;    // 前景點陣圖畫布
    /**
     * Stays null when beginFrame fails, which makes present return without drawing or posting.
     */
    private Canvas surfaceCanvas = null;  // beginFrame 鎖定的畫布
    private SurfaceHolder surfaceHolder = null;
    public static Bitmap backBitmap = null;
    public static Bitmap frontBitmap = null;
    public static Paint textPaint = null;
    public static Paint bitmapPaint = null;
    public static boolean needsFlush = false;     // 已鎖定畫布、尚未 present

    // =========================================================================
    // 繪圖方法
    // =========================================================================

    /**
     * 設定 viewport 偏移與大小，並重新計算縮放比
     */
    public void setViewport(int x, int y, int vw, int vh) {
        // The scale uses float division, so a zero screenWidth or screenHeight before init gives
        // Infinity or NaN instead of throwing.
        offsetX = x;
        offsetY = y;
        viewWidth = vw;
        viewHeight = vh;
        scaleX = (float) vw / screenWidth;
        scaleY = (float) vh / screenHeight;
    }

    // 設定字型大小並量測字元尺寸
    // true=以英文字 A 量測，false=以中文字量測
    public void measureFont(int size, boolean eng) {
        // Needs srcRect from init. The paint keeps the requested size, but fontSize becomes the
        // measured glyph width; for example, a glyph 14 px tall gives baselineOffset 15 and
        // lineHeight 18.
        textPaint.setTextSize(size);
        baselineOffset = 0;
        String word;
        if (eng) {
            textPaint.getTextBounds("A", 0, 1, srcRect);
            word = "word eng:";
        } else {
            textPaint.getTextBounds("測", 0, 1, srcRect);
            word = "word chn:";
        }
        System.out.println(word + srcRect.top + ",l:" + srcRect.left + ",w:" + srcRect.width() + ",h:" + srcRect.height());
        fontSize = srcRect.width();
        int h = srcRect.height();
        baselineOffset = h + 1;
        lineHeight = h + 4;
    }

    /**
     * 字串超過最大寬度時，傳回一行可容納的字數（遇到 %Q 時含其 2 字元）；否則傳回 -1
     */
    public int charsThatFit(String word, int start, int len, int maxPixels) {
        // Returns -1 when the range is empty or its whole width is below maxPixels. Otherwise the
        // character that reaches the limit is excluded: at 10 px per char and maxPixels 30 it
        // returns 2. A line keeps at least its first character, so wrapping always moves on.
        if (len <= 0 || textWidth(word.substring(start, start + len)) < maxPixels) return -1;
        int width = 0;
        int end = start + len;
        int i = start;
        while (i < end) {
            char c = word.charAt(i);
            // The length check keeps a '%' at the very end of the string from reading past it; a
            // %Q counts as two characters and ends the line.
            if (c == '%' && i + 1 < word.length() && word.charAt(i + 1) == 'Q') {
                i += 2;
                break;
            }
            width += charWidth(c);
            if (width >= maxPixels && i > start) break;
            i++;
        }
        return i - start;
    }

    /**
     * --- 初始化 ---
     */
    public void init(int screenW, int screenH, int clipW, int clipH, boolean createBuffers) {
        // The paints and rects are rebuilt on every call, but the bitmaps and canvases are made
        // only while still null, so a later init with other clip sizes keeps the first buffers
        // while clipWidth/clipHeight change.
        textPaint = new Paint();
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStyle(Paint.Style.FILL);
        baselineOffset = 0;
        srcRect = new Rect();
        dstRect = new Rect();

        bitmapPaint = new Paint();
        bitmapPaint.setARGB(255, 255, 255, 255);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        // The new paints start opaque, so the mask is reset to match them.
        colorMask = 0xFF000000;

        textPaint.getTextBounds("A", 0, 1, srcRect);
        textPaint.getTextBounds("測", 0, 1, srcRect);

        offsetX = 0;
        offsetY = 0;
        topMargin = 0;
        needsFlush = false;

        screenWidth = screenW;
        screenHeight = screenH;
        // Kept as the full height so setTopMargin always subtracts from the original value: with
        // 600, a margin of 40 gives 560, and a later margin of 20 gives 580, not 540.
        baseHeight = screenH;
        Log.d("SpExSangoSP", "real wh:" + screenWidth + "," + screenHeight);

        clipWidth = clipW;
        clipHeight = clipH;

        // When false, bufferCanvas may stay null; beginFrame then returns null and present returns
        // at once.
        if (createBuffers) {
            if (backBitmap == null)
                backBitmap = Bitmap.createBitmap(clipW, clipH, Bitmap.Config.RGB_565);
            if (frontBitmap == null)
                frontBitmap = Bitmap.createBitmap(clipW, clipH, Bitmap.Config.RGB_565);
            if (bufferCanvas == null)
                bufferCanvas = new Canvas(backBitmap);
            if (frontCanvas == null)
                frontCanvas = new Canvas(frontBitmap);
        }
    }

    /**
     * --- 顏色 ---
     */
    public int makeColor(int R, int G, int B) {
        // Components are not masked, so a value above 255 spills into the next byte;
        // makeColor(0x12, 0x34, 0x56) gives 0xFF123456 with the default mask.
        return colorMask | (R << 16) | (G << 8) | B;
    }

    /**
     * --- 開始繪圖：鎖定 Surface 畫布 ---
     */
    public Canvas beginFrame(SurfaceHolder holder) {
        // Returns null before the buffers exist or when lockCanvas yields null or throws (the
        // exception is swallowed). On success the canvas stays locked until present().
        if (bufferCanvas == null) return null;
        // Kept so that present can unlock and post this same canvas.
        surfaceHolder = holder;
        try {
            surfaceCanvas = holder.lockCanvas(null);
        } catch (Exception e) {
            // no canvas this frame: the one posted last time must not be drawn or posted again
            surfaceCanvas = null;
        }
        if (surfaceCanvas == null) return null;
        int w = surfaceCanvas.getWidth();
        int h = surfaceCanvas.getHeight();
        // Set only after a successful lock, so it marks a frame that present still has to post.
        needsFlush = true;
        screenCanvas = surfaceCanvas;
        screenCanvas.clipRect(0, 0, w, h);
        return surfaceCanvas;
    }

    /**
     * --- 圖片繪製 ---
     */
    public void drawImage(DrawBuffer buf, int frame, int w, int h, int x, int y, int transform) {
        // Frames sit side by side in one strip: frame 3 at width 32 reads from srcX 96, row 0.
        drawRegion(buf, w * frame, 0, w, h, x, y, transform);
    }

    public void drawRegion(DrawBuffer buf, int srcX, int srcY, int w, int h,
                           int x, int y, int transform) {
        if (buf == null) return;
        // The offset is applied before culling, so the test below works in back-buffer
        // coordinates; for example, x -40 with w 32 ends at -8 and is skipped.
        x += offsetX;
        y += offsetY;
        if (x + w <= 0 || y + h <= 0 || x >= clipWidth | y >= clipHeight) return;

        int bitmapWidth = buf.getWidth();
        int bitmapHeight = buf.getHeight();
        if (srcX < 0) srcX = 0;
        if (srcY < 0) srcY = 0;
        // 裁切來源矩形
        int over = srcX + w - bitmapWidth;
        if (over > 0) {
            w -= over;
            if (w <= 0) w = 0;
        }
        over = srcY + h - bitmapHeight;
        if (over > 0) {
            h -= over;
            if (h <= 0) h = 0;
        }
        // After trimming, this pins the rectangle to the bitmap's far edge; with srcX 80 and w 20
        // it stays 80. The caps below handle a request larger than the whole bitmap.
        if (srcX + w >= bitmapWidth) srcX = bitmapWidth - w;
        if (srcY + h >= bitmapHeight) srcY = bitmapHeight - h;
        if (srcX < 0) srcX = 0;
        if (srcY < 0) srcY = 0;
        if (w > bitmapWidth) w = bitmapWidth;
        if (h > bitmapHeight) h = bitmapHeight;

        srcRect.set(srcX, srcY, srcX + w, srcY + h);
        // 1 mirrors horizontally, 0 draws plainly, 131072, 262144 and 524288 rotate by 90, 180 and
        // 270 degrees, and any other value is used directly as degrees.
        if (transform == 1) {
            // 以 x=0 為軸水平鏡像，目標位置先取負值
            int dstX = -w - x;
            // With x 10 and w 32 the rect spans -42..-10, and the flip maps it back to 10..42.
            dstRect.set(dstX, y, dstX + w, y + h);
            bufferCanvas.save();
            // The scale flips around x = 0, which is why the destination rectangle was negated
            // first.
            bufferCanvas.scale(-1f, 1f);
            bufferCanvas.drawBitmap(buf.bitmap, srcRect, dstRect, bitmapPaint);
            bufferCanvas.restore();
        } else {
            dstRect.set(x, y, x + w, y + h);
            if (transform == 0) {
                bufferCanvas.drawBitmap(buf.bitmap, srcRect, dstRect, bitmapPaint);
            } else {
                bufferCanvas.save();
                if (transform == 131072) {
                    // The pivot is the destination center, using integer halves. A 90-degree turn
                    // does not swap w and h, so a non-square image extends beyond its rectangle.
                    bufferCanvas.rotate(90f, (w / 2) + x, (h / 2) + y);
                } else if (transform == 262144) {
                    bufferCanvas.rotate(180f, (w / 2) + x, (h / 2) + y);
                } else if (transform == 524288) {
                    bufferCanvas.rotate(270f, (w / 2) + x, (h / 2) + y);
                } else {
                    // A negative angle is turned into 0, so for example -90 draws the image
                    // unrotated.
                    if (transform < 0) transform = 0;
                    bufferCanvas.rotate(transform, (w / 2) + x, (h / 2) + y);
                }
                bufferCanvas.drawBitmap(buf.bitmap, srcRect, dstRect, bitmapPaint);
                bufferCanvas.restore();
            }
        }
    }

    /**
     * --- 單字元繪製（需呼叫前先 measureFont() 設定字型）---
     */
    public void drawChar(char ch, int x, int y) {
        // Uses no viewport offset or baselineOffset; y is the raw baseline.
        bufferCanvas.drawText("" + ch, x, y, textPaint);
    }

    /**
     * --- 矩形 ---
     */
    public void strokeRect(int x, int y, int w, int h) {
        // The style change stays on the shared paint. Neither strokeRect nor fillRect adds the
        // viewport offset; the Normalized and Simple variants add it before calling them.
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bufferCanvas.drawRect(x, y, x + w, y + h, bitmapPaint);
    }

    public void fillRect(int x, int y, int w, int h) {
        bitmapPaint.setStyle(Paint.Style.FILL);
        bufferCanvas.drawRect(x, y, x + w, y + h, bitmapPaint);
    }

    /**
     * --- 字串繪製 ---
     */
    public int charWidth(char ch) {
        // Truncates to an int, so the sum of per-character widths in charsThatFit can come out
        // smaller than textWidth for the whole string.
        return (int) textPaint.measureText("" + ch);
    }

    public int textWidth(String s) {
        return (int) textPaint.measureText(s);
    }

    public void drawString(String s, int start, int len, int x, int y) {
        // The third argument is an end index, so the drawn range is [start, start + len). No
        // offset or baseline is added here.
        bufferCanvas.drawText(s, start, start + len, x, y, textPaint);
    }

    /**
     * Draws shadow copies at (0,+1) and (+1,+1), then the foreground on top. The alpha of fg and
     * shadow is ignored in favor of colorMask, and textPaint keeps the fg color afterwards.
     */
    public void drawStringShadow(String s, int gx, int y, int fg, int shadow) {
        gx += offsetX;
        y += offsetY;
        y = y + baselineOffset;

        //shadow
        textPaint.setColor(shadow & 0xFFFFFF | colorMask);
        bufferCanvas.drawText(s, gx, y + 1, textPaint);

        bufferCanvas.drawText(s, gx + 1, y + 1, textPaint);

        textPaint.setColor(fg & 0xFFFFFF | colorMask);
        bufferCanvas.drawText(s, gx, y, textPaint);
    }

    /**
     * The outline copies sit above, left, lower-left, below and lower-right of the text; the
     * foreground is drawn last so it covers them.
     */
    public void drawStringOutline(String s, int gx, int y, int fg, int shadow) {
        gx += offsetX;
        y += offsetY;
        y = y + baselineOffset;

        //outline
        textPaint.setColor(shadow & 0xFFFFFF | colorMask);
        bufferCanvas.drawText(s, gx, y - 1, textPaint);
        bufferCanvas.drawText(s, gx - 1, y, textPaint);
        bufferCanvas.drawText(s, gx - 1, y + 1, textPaint);
        bufferCanvas.drawText(s, gx, y + 1, textPaint);
        bufferCanvas.drawText(s, gx + 1, y + 1, textPaint);

        textPaint.setColor(fg & 0xFFFFFF | colorMask);
        bufferCanvas.drawText(s, gx, y, textPaint);
    }


    /**
     * The foreground is drawn at x and x+1 to thicken it, so the shadow is also drawn at x+2 to
     * frame the extra column.
     */
    public void drawStringThick(String s, int gx, int y, int fg, int shadow) {
        gx += offsetX;
        y += offsetY;
        y = y + baselineOffset;

        textPaint.setColor(shadow & 0xFFFFFF | colorMask);
        //outline
        bufferCanvas.drawText(s, gx + 1, y, textPaint);
        bufferCanvas.drawText(s, gx - 1, y, textPaint);
        bufferCanvas.drawText(s, gx - 1, y - 1, textPaint);
        bufferCanvas.drawText(s, gx, y - 1, textPaint);

        //thicken
        bufferCanvas.drawText(s, gx + 2, y, textPaint);

        //outline
        bufferCanvas.drawText(s, gx, y + 1, textPaint);
        bufferCanvas.drawText(s, gx + 1, y + 1, textPaint);

        textPaint.setColor(fg & 0xFFFFFF | colorMask);
        bufferCanvas.drawText(s, gx, y, textPaint);

        //thicken
        bufferCanvas.drawText(s, gx + 1, y, textPaint);
    }

    /**
     * --- 顏色矩形繪製 ---
     */
    public void fillRectNormalized(int x1, int y1, int x2, int y2, int color) {
        // Corners may be given in any order: (50,10)-(20,30) becomes x 20..50 and y 10..30, a
        // 30×20 fill. fillRect sets the FILL style itself.
        boolean swapX = false;
        boolean swapY = false;

        x1 += offsetX;
        x2 += offsetX;
        y1 += offsetY;
        y2 += offsetY;

        if (x2 < x1) swapX = true;
        if (y2 < y1) swapY = true;

        int t;
        if (swapX) {
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if (swapY) {
            t = y1;
            y1 = y2;
            y2 = t;
        }

        bitmapPaint.setColor(color & 0xFFFFFF | colorMask);
        fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void drawImageAt(DrawBuffer buf, int x, int y) {
        if (buf == null) return;
        drawRegion(buf, 0, 0, buf.getWidth(), buf.getHeight(), x, y, 0);
    }

    public void drawFrame(DrawBuffer buf, int frame, int w, int h, int x, int y) {
        if (buf == null) return;
        drawRegion(buf, w * frame, 0, w, h, x, y, 0);
    }

    public void drawImageRegion(DrawBuffer buf, int srcX, int srcY, int w, int h, int x, int y) {
        if (buf == null) return;
        drawRegion(buf, srcX, srcY, w, h, x, y, 0);
    }

    public void strokeRectNormalized(int x1, int y1, int x2, int y2, int color) {
        boolean swapX = false;
        boolean swapY = false;

        x1 += offsetX;
        x2 += offsetX;
        y1 += offsetY;
        y2 += offsetY;

        if (x2 < x1) swapX = true;
        if (y2 < y1) swapY = true;

        int t;
        if (swapX) {
            t = x1;
            x1 = x2;
            x2 = t;
        }
        if (swapY) {
            t = y1;
            y1 = y2;
            y2 = t;
        }

        // A degenerate corner pair is widened to 1 px so a vertical or horizontal line still gets
        // a stroke.
        if (x1 == x2) x2 = x1 + 1;
        if (y1 == y2) y2 = y1 + 1;

        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setColor(color & 0xFFFFFF | colorMask);
        strokeRect(x1, y1, x2 - x1, y2 - y1);
    }

    public void fillRectSimple(int x, int y, int w, int h, int color) {
        int x1 = x + offsetX;
        int y1 = y + offsetY;
        // A non-positive size returns before the shared paint is touched.
        if (w <= 0 || h <= 0) return;
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setColor(color & 0xFFFFFF | colorMask);
        fillRect(x1, y1, w, h);
    }


    /**
     * Splits text at %Q, wraps each piece at maxW, skips skipLines lines, then handles up to
     * maxLines lines and returns how many were actually drawn. The lineHeight and screenHeight
     * parameters hide the fields of the same name, and screenHeight serves as the top visibility
     * limit.
     */
    public int drawWrappedText(String text, int lineHeight, int screenHeight, int maxW, int skipLines, int maxLines, int x, int y, int color, int style) {
        int curX;
        int lineCount = 0;
        int viewBottom = viewHeight;
        if (text != null) {
            x += offsetX;
            y += offsetY;
            curX = x;
            int curY = y + baselineOffset;
            int lineIdx = 0;
            int start = 0;
            int next;
            do {
                int effectiveLen;
                int charsFit;
                // Skipped lines advance start exactly as drawn lines do, but curY does not move.
                if (skipLines > lineIdx) {
                    // 略過的行不前進 curY
                    next = text.indexOf("%Q", start);
                    effectiveLen = (next != -1 ? next : text.length()) - start;
                    charsFit = charsThatFit(text, start, effectiveLen, maxW);
                    if (charsFit >= 0) {
                        // After a wrap this sets next two characters short of the break, so start
                        // = next + 2 resumes exactly at start + charsFit and next stays non -1 so
                        // the loop continues.
                        next = (start + charsFit) - 2;
                    }
                    start = next + 2;
                } else if (lineIdx - skipLines < maxLines) {
                    next = text.indexOf("%Q", start);
                    effectiveLen = (next != -1 ? next : text.length()) - start;
                    charsFit = charsThatFit(text, start, effectiveLen, maxW);
                    if (charsFit >= 0) {
                        next = (start + charsFit) - 2;
                        effectiveLen = charsFit;
                    }
                    // Empty pieces (as in "%Q%Q") and lines outside the vertical window still move
                    // curY but are neither drawn nor counted. With lineHeight 20 and screenHeight
                    // 0, a line is drawn only when curY is at least -20 and below viewHeight + 40.
                    if (effectiveLen > 0 && curY >= screenHeight - lineHeight && curY < viewBottom + (lineHeight << 1)) {
                        int drawX = curX;
                        if ((style & 1) != 0) {
                            // Style bit 1 centers the line: with maxW 200 and a text width of 120,
                            // drawX moves right by 40.
                            drawX = curX + ((maxW - textWidth(text.substring(start, start + effectiveLen))) >> 1);
                        }
                        lineCount++;
                        // Styles 3 and 6 use the same offsets as drawStringShadow and
                        // drawStringOutline, but with the static outlineColor.
                        if (textStyle == 3) {
                            textPaint.setColor(outlineColor & 0xFFFFFF | colorMask);
                            drawString(text, start, effectiveLen, drawX, curY + 1);
                            drawString(text, start, effectiveLen, drawX + 1, curY + 1);
                            textPaint.setColor(color & 0xFFFFFF | colorMask);
                            drawString(text, start, effectiveLen, drawX, curY);
                        } else if (textStyle == 6) {
                            textPaint.setColor(outlineColor & 0xFFFFFF | colorMask);
                            drawString(text, start, effectiveLen, drawX, curY - 1);
                            drawString(text, start, effectiveLen, drawX - 1, curY);
                            drawString(text, start, effectiveLen, drawX - 1, curY + 1);
                            drawString(text, start, effectiveLen, drawX, curY + 1);
                            drawString(text, start, effectiveLen, drawX + 1, curY + 1);
                            textPaint.setColor(color & 0xFFFFFF | colorMask);
                            drawString(text, start, effectiveLen, drawX, curY);
                        } else {
                            textPaint.setColor(color & 0xFFFFFF | colorMask);
                            drawString(text, start, effectiveLen, drawX, curY);
                        }
                    }
                    start = next + 2;
                    curY += lineHeight;
                } else {
                    // Once maxLines lines have been handled, this ends the loop.
                    next = -1;
                }
                lineIdx++;
            } while (next != -1);
            return lineCount;
        }
        return 0;
    }


    /**
     * --- 畫面管理 ---
     *
     */
    public void drawBackBuffer() {
        if (bufferCanvas != null && frontBitmap != null) {
            // Overwrites the back buffer with the whole front bitmap at the origin, without
            // scaling, at full opacity because no paint is used.
            bufferCanvas.drawBitmap(frontBitmap, 0f, 0f, null);
        }
    }

    public void present() {
        // 緩衝區刷到螢幕
        if (bufferCanvas == null || surfaceCanvas == null) return;
        // Scales the viewWidth×viewHeight area to the full screen, shifted down by topMargin. A
        // 480×320 viewport, a 960×600 screen and topMargin 40 give a destination of
        // (0,40)-(960,640).
        srcRect.set(0, 0, viewWidth, viewHeight);
        int dstW = screenWidth;
        int dstH = topMargin + screenHeight;
        dstRect.set(0, topMargin, dstW, dstH);
        if (backBitmap != null) {
            // Clears the whole surface to black first, so the band above topMargin and any area
            // the scaled image misses show black.
            screenCanvas.drawRGB(0, 0, 0);
            screenCanvas.drawBitmap(backBitmap, srcRect, dstRect, null);
        }
        surfaceHolder.unlockCanvasAndPost(surfaceCanvas);
        // Cleared only after posting, so it stays true if present returns early.
        needsFlush = false;
    }

    public void setTopMargin(int margin) {
        topMargin = (int) (margin * 1f);
        // The scales are recomputed because the drawable height just changed.
        screenHeight = baseHeight - topMargin;
        scaleX = (float) viewWidth / screenWidth;
        scaleY = (float) viewHeight / screenHeight;
    }

    public void setAlpha(int alpha) {
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        // Clamped first, so setAlpha(300) gives 0xFF000000. Later setColor calls on the paints
        // take their alpha from colorMask.
        colorMask = alpha << 24;
        textPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
    }

    /**
     * countLines: 計算字串在指定最大寬度下的顯示行數
     */
    public int countLines(String s, int maxPixelWidth) {
        // Uses the same splitting as drawWrappedText, without drawing. "ab%Qcd" at a wide width
        // gives 2; an empty string gives 1, because an empty piece still counts.
        int start = 0;
        if (s == null) return 0;
        int lineCount = 0;
        int next;
        do {
            next = s.indexOf("%Q", start);
            int innerLen = (next != -1 ? next : s.length()) - start;
            int n = charsThatFit(s, start, innerLen, maxPixelWidth);
            if (n >= 0) {
                // 超出寬度時在此斷行；+2 後正好回到斷行位置
                next = (start + n) - 2;
                innerLen = n;
            }
            if (innerLen >= 0) {
                start = next + 2;
                lineCount++;
            }
        } while (next != -1);
        return lineCount;
    }
}
