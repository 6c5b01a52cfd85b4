package app.game;

import android.graphics.Canvas;

import app.draw.DrawBuffer;
import app.draw.GameEngine;
import app.draw.SpriteRenderer;

import com.dalrevan.SiyuWar_Lite.EffectPool;

/**
 * Tile-map layer: one map of the asset maps.dat, drawn scrolled into a viewport, and the map's
 * trigger table (one row per 16 pixels of scroll; row r is read while the scroll distance is
 * 16r to 16r+15).
 *
 * maps.dat, little-endian like every asset of the game, starts with a table of shorts: entry n is
 * the start of item n, counted from the start of the file. GameView.loadLevel reads its unit lists
 * through the same table; a map item at its offset is:
 *   short width, height           map size in cells
 *   short tileSize                cell width and height in pixels
 *   short imageId                 tile image (EffectPool.loadImage), tiles side by side in rows
 *   byte  cells[width * height]   top row first; 0 = empty cell, n = tile n of the image
 *   short rowCount                rows of the trigger table
 *   rowCount x { short type, short paramA, short paramB, short paramC }
 * A trigger row with type 0 does nothing.
 */
public class Buffer {
    // map size in cells
    public int width;
    public int height;
    // rows in use, rows that fit in the view, tile size in pixels
    public int usedRows;
    public int viewRows;
    public int tileSize;
    // cell width and height in pixels
    public int scaleX;
    public int scaleY;
    // scroll speed in pixels per frame
    public int speed = 1;
    // point the layer follows (world pixels)
    public int x;
    public int y;
    // alpha the tiles are drawn with
    public int alpha = 255;
    // world x at the left edge of the view
    public int originX;
    // trigger table: rows in use, type and three parameters of each row
    public int entryCount;
    public int[] entryTypes;
    public int[] entryParamA;
    public int[] entryParamB;
    public int[] entryParamC;

    private GameEngine loader;
    private EffectPool images;
    private SpriteRenderer renderer;
    private byte[] cells;
    private int imageId;
    private DrawBuffer tiles;
    // region of the map in use, in cells
    private int boundX;
    private int boundY;
    private int boundW;
    private int boundH;
    // viewport on the back buffer
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;

    public Buffer() {
    }

    public void init(GameEngine loader, EffectPool images, SpriteRenderer renderer) {
        this.loader = loader;
        this.images = images;
        this.renderer = renderer;
    }

    /**
     * Reads map item mapId of maps.dat. A missing file or id leaves an empty layer.
     */
    public void load(int mapId) {
        release();
        byte[] data = loader.readAsset("/maps.dat");
        if (data == null || mapId < 0 || mapId * 2 + 2 > data.length) {
            return;
        }
        int pos = GameEngine.readShort(data, mapId * 2);
        width = GameEngine.readShort(data, pos);
        height = GameEngine.readShort(data, pos + 2);
        tileSize = GameEngine.readShort(data, pos + 4);
        scaleX = tileSize;
        scaleY = tileSize;
        imageId = GameEngine.readShort(data, pos + 6);
        pos += 8;
        cells = new byte[width * height];
        System.arraycopy(data, pos, cells, 0, cells.length);
        pos += cells.length;
        int rows = GameEngine.readShort(data, pos);
        pos += 2;
        growEntries(rows);
        for (int i = 0; i < rows; i++, pos += 8) {
            entryTypes[i] = GameEngine.readShort(data, pos);
            entryParamA[i] = GameEngine.readShort(data, pos + 2);
            entryParamB[i] = GameEngine.readShort(data, pos + 4);
            entryParamC[i] = GameEngine.readShort(data, pos + 6);
        }
        tiles = images.loadImage(imageId);
        setBounds(0, 0, width, height);
    }

    /**
     * Limits the layer to a region of the map, in cells; its top-left cell is drawn at the view's
     * corner.
     */
    public void setBounds(int x, int y, int w, int h) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x + w > width) w = width - x;
        if (y + h > height) h = height - y;
        boundX = x;
        boundY = y;
        boundW = w > 0 ? w : 0;
        boundH = h > 0 ? h : 0;
        countRows();
    }

    /**
     * Viewport on the back buffer, in its own pixels (not moved by SpriteRenderer.offsetX/Y).
     */
    public void place(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
        countRows();
    }

    // usedRows = rows in use, viewRows = rows the view shows (the last one may be cut)
    private void countRows() {
        usedRows = boundH;
        viewRows = tileSize > 0 ? (viewH + tileSize - 1) / tileSize : 0;
        if (viewRows > usedRows) viewRows = usedRows;
    }

    /**
     * Follows the world point (x, y); the view is centred on x as far as the map allows.
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        follow(x);
    }

    /**
     * Centres the view on world x worldX and sets the followed point and the alpha.
     */
    public void setPosition(int worldX, int x, int y, int alpha) {
        follow(worldX);
        this.x = x;
        this.y = y;
        this.alpha = alpha;
    }

    private void follow(int worldX) {
        int max = boundW * tileSize - viewW;
        originX = worldX - (viewW >> 1);
        if (originX > max) originX = max;
        if (originX < 0) originX = 0;
    }

    /**
     * Moves the followed point to y pos; the second argument is not used.
     */
    public void scrollTo(int pos, int unused) {
        y = pos;
    }

    /**
     * Draws the layer with its top at map pixel y (the scroll position) and its left at x +
     * originX. Rows wrap around, so any y shows the map.
     */
    public void draw(int x, int y) {
        if (cells == null || tileSize <= 0 || boundW <= 0 || boundH <= 0) {
            return;
        }
        if (tiles == null) {
            tiles = images.loadImage(imageId);
        }
        Canvas canvas = SpriteRenderer.bufferCanvas;
        if (tiles == null || tiles.bitmap == null || canvas == null) {
            return;
        }
        int perRow = tiles.getWidth() / tileSize;
        if (perRow <= 0) {
            return;
        }
        int sx = x + originX;
        // first row in view and how much of it is above the view
        int row = y / tileSize;
        if (row * tileSize > y) row--;
        int top = row * tileSize - y;
        // drawRegion adds the renderer's offset, the view is placed without it
        int dx = viewX - SpriteRenderer.offsetX;
        int dy = viewY - SpriteRenderer.offsetY;
        int oldAlpha = SpriteRenderer.colorMask >>> 24;
        if (alpha < 255) renderer.setAlpha(alpha);
        canvas.save();
        canvas.clipRect(viewX, viewY, viewX + viewW, viewY + viewH);
        for (int py = top; py < viewH; py += tileSize, row++) {
            int r = row % boundH;
            if (r < 0) r += boundH;
            int cell = (boundY + r) * width + boundX;
            for (int c = 0; c < boundW; c++) {
                int px = c * tileSize - sx;
                if (px + tileSize <= 0 || px >= viewW) continue;
                int n = cells[cell + c] & 0xFF;
                if (n == 0) continue;
                renderer.drawRegion(tiles, (n % perRow) * tileSize, (n / perRow) * tileSize, tileSize, tileSize, dx + px, dy + py, 0);
            }
        }
        canvas.restore();
        if (alpha < 255) renderer.setAlpha(oldAlpha);
    }

    /**
     * Drops the map, its image and its trigger table.
     */
    public void release() {
        cells = null;
        tiles = null;
        imageId = 0;
        width = 0;
        height = 0;
        tileSize = 0;
        scaleX = 0;
        scaleY = 0;
        entryCount = 0;
        entryTypes = null;
        entryParamA = null;
        entryParamB = null;
        entryParamC = null;
        setBounds(0, 0, 0, 0);
    }

    /**
     * Rewrites the trigger row of scroll position pos (row pos >> 4) with type (0 = done) and
     * params[0..2], or zeros when params is null. A row past the table grows it.
     */
    public void setEntry(int pos, int type, int[] params) {
        if (pos < 0) {
            return;
        }
        int row = pos >> 4;
        if (row >= entryCount) {
            growEntries(row + 1);
        }
        entryTypes[row] = type;
        entryParamA[row] = params != null ? params[0] : 0;
        entryParamB[row] = params != null ? params[1] : 0;
        entryParamC[row] = params != null ? params[2] : 0;
    }

    // makes the table n rows long, keeping the rows it has; new rows are empty
    private void growEntries(int n) {
        int size = entryTypes != null ? entryTypes.length : 0;
        if (n > size) {
            size = Math.max(n, size * 2);
            entryTypes = copy(entryTypes, size);
            entryParamA = copy(entryParamA, size);
            entryParamB = copy(entryParamB, size);
            entryParamC = copy(entryParamC, size);
        }
        entryCount = n;
    }

    private static int[] copy(int[] old, int size) {
        int[] rows = new int[size];
        if (old != null) {
            System.arraycopy(old, 0, rows, 0, Math.min(old.length, size));
        }
        return rows;
    }
}
