/*
 * Keeps the shared state for a touch-driven game: per-slot press timing for 128 input slots, a
 * fixed pool of 32 touch points, and up to 32 copied control snapshots. Native code or a frame
 * loop feeds raw press and release samples into registerTap, and the query methods then read the
 * held-frame and click counts it leaves behind. Static helpers do little-endian byte packing,
 * modified UTF-8 decoding, asset loading and a single save file. That file's path is set by
 * ensureFile and read by readFile and writeFile, and the Context it needs is stored by initialize,
 * so initialize must run before any file or asset call.
 */
package app.draw;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class GameEngine
{
    /**
     * Static, so every instance shares it; initialize overwrites it each time it runs.
     */
    static Context appContext;
    public static int fileFlags;
    private static String filePath;
    private static FileInputStream inStream;
    /**
     * Static table that initialize fills with the identity mapping for indexes 0 to 54; the
     * remaining entries stay 0.
     */
    public static int[] keyCodes;
    private static FileOutputStream outStream;
    /**
     * Per-slot time of the first release sample after a hold, or 0 while the slot is held or
     * before any release is seen.
     */
    public long[] releaseTimes;
    /**
     * Per-slot click number of the current press (1 = single, 2 = double or more), cleared on the
     * second release sample.
     */
    public int[] clickCounts;
    public int[] clickLevels;
    /**
     * Per-slot count of consecutive held samples, starting at 1 on the first held sample and reset
     * to 0 by any release sample.
     */
    public int[] heldFrames;
    public int[] stateFlags;
    public int[] levelSteps;
    public int pointCount;
    public Body[] points;
    public int controlCount;
    public int touchCount;
    public Snapshot[] controls;
    
    static {
        GameEngine.fileFlags = 0;
        GameEngine.keyCodes = new int[128];
    }
    
    public GameEngine() {
        this.releaseTimes = new long[128];
        this.clickCounts = new int[128];
        this.clickLevels = new int[128];
        this.heldFrames = new int[128];
        this.stateFlags = new int[128];
        // Next click level indexed by the current one: 0 goes to 1, and 1 and above go to 2, so
        // levels never pass 2.
        this.levelSteps = new int[] { 1, 2, 2, 2 };
        this.pointCount = 0;
        this.points = new Body[32];
        this.controlCount = 0;
        this.touchCount = 0;
        this.controls = new Snapshot[32];
    }
    
    /**
     * Little-endian: the byte at offset is lowest. Because + binds tighter than <<, the terms nest
     * as ((b3<<8 + b2)<<8 + b1)<<8 | b0, so bytes 01 00 00 00 give 1.
     */
    public static int readInt(final byte[] array, final int offset) {
        return (((array[offset + 3] & 0xFF) << 8) + (array[offset + 2] & 0xFF) << 8) + (array[offset + 1] & 0xFF) << 8 | (array[offset] & 0xFF);
    }
    
    /**
     * Little-endian 16-bit read, sign-restored by the cast: bytes FF FF give -1.
     */
    public static short readShort(final byte[] array, final int offset) {
        return (short)(((short)(array[offset + 1] & 0xFF) << 8) + (array[offset] & 0xFF));
    }
    
    /**
     * Inverse of readInt, lowest byte first; it needs offset + 3 to be inside the array.
     */
    public static void writeInt(int value, final byte[] array, final int offset) {
        array[offset + 3] = (byte)(value >> 24 & 0xFF);
        array[offset + 2] = (byte)(value >> 16 & 0xFF);
        array[offset + 1] = (byte)(value >> 8 & 0xFF);
        array[offset] = (byte)(value & 0xFF);
    }
    
    public static void writeShort(short value, final byte[] array, final int offset) {
        array[offset + 1] = (byte)(value >> 8 & 0xFF);
        array[offset] = (byte)(value & 0xFF);
    }
    
    /**
     * Loops because a single read may return fewer bytes than asked. Any exception is swallowed,
     * so the array can be left partly filled with no signal to the caller.
     */
    public static void readFully(InputStream stream, final byte[] array) {
        int i = 0;
        try {
            int read;
            do {
                read = stream.read(array, i, array.length - i);
                i += read;
            } while (read != -1 && i < array.length);
        }
        catch (Exception ex) {}
    }
    
    public static String decodeModifiedUtf8(final byte[] array) throws UTFDataFormatException {
        final StringBuffer sb = new StringBuffer();
        final int length = array.length;
        int i = 0;
        while (i < length) {
            final int next = i + 1;
            // Adding 256 and masking turns the signed byte into 0 to 255; the top nibble then
            // selects the sequence length.
            final int lead = array[i] + 256 & 0xFF;
            // Nibbles 8 to 11 (continuation bytes used as leads) and 15 fall to default and throw.
            switch ((lead & 0xF0) >> 4) {
                default: {
                    throw new UTFDataFormatException("format error");
                }
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    final char c = (char)lead;
                    // line breaks, tabs and backspaces are dropped
                    if (c != '\n' && c != '\r' && c != '\t' && c != '\b') {
                        sb.append(c);
                    }
                    i = next;
                    break;
                }
                case 12:
                case 13: {
                    // Two-byte form: i moves past both bytes before the length check. Example C3
                    // A9 gives (3 << 6) + 0x29 = 0xE9.
                    i = next + 1;
                    if (i > length) {
                        throw new UTFDataFormatException("truncated 2");
                    }
                    final int second = array[next] + 256 & 0xFF;
                    if ((second & 0xC0) != 0x80) {
                        throw new UTFDataFormatException("invalid format");
                    }
                    sb.append((char)(((lead & 0x1F) << 6) + (second & 0x3F)));
                    break;
                }
                case 14: {
                    if (next + 2 > length) {
                        throw new UTFDataFormatException("truncated 3");
                    }
                    final int second = array[next] + 256 & 0xFF;
                    final int third = array[next + 1] + 256 & 0xFF;
                    // Three bytes are consumed in total; both trailing bytes must match 10xxxxxx.
                    i = next + 1 + 1;
                    if ((second & 0xC0) != 0x80 || (third & 0xC0) != 0x80) {
                        throw new UTFDataFormatException("invalid format");
                    }
                    final char c = (char)(((lead & 0xF) << 12) + ((second & 0x3F) << 6) + (third & 0x3F));
                    // A decoded U+FEFF is skipped wherever it occurs, not only at the start.
                    if (c != '\ufeff') {
                        sb.append(c);
                        break;
                    }
                    break;
                }
            }
        }
        return sb.toString();
    }
    
    // fileFlags: bit 0 = file already existed, bit 1 = file available, bit 2 = checked
    public static boolean ensureFile(final String s) {
        // Builds the path under the app's private files directory; readFile and writeFile reuse it
        // until the next call.
        GameEngine.filePath = GameEngine.appContext.getFilesDir() + "/" + s;
        boolean exists;
        try {
            (GameEngine.inStream = new FileInputStream(GameEngine.filePath)).close();
            exists = true;
        }
        catch (IOException ex) {
            exists = false;
        }
        if (GameEngine.inStream == null) {
            exists = false;
        }
        if (exists) {
            GameEngine.inStream = null;
            GameEngine.fileFlags |= 0x1 | 0x2;
        }
        else {
            boolean written = false;
            try {
                GameEngine.outStream = new FileOutputStream(GameEngine.filePath);
                final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(GameEngine.outStream);
                // A missing file is created as 1024 zero bytes, so later reads of up to that
                // length find data.
                bufferedOutputStream.write(new byte[1024], 0, 1024);
                bufferedOutputStream.close();
                GameEngine.outStream.close();
                written = true;
            }
            catch (IOException ex) {
                try { GameEngine.outStream.close(); } catch (Exception e) {}
            }
            if (GameEngine.outStream != null && written) {
                GameEngine.outStream = null;
                GameEngine.fileFlags |= 0x2;
            }
        }
        // fileFlags is only ever ORed, so bits set by an earlier call stay set and the return
        // value can reflect a previous file.
        GameEngine.fileFlags |= 0x4;
        return (GameEngine.fileFlags & 0x1) != 0x0;
    }
    
    public static void readFile(final byte[] array, final int n) {
        try {
            GameEngine.inStream = new FileInputStream(GameEngine.filePath);
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(GameEngine.inStream);
            // A single read on the buffered stream; it may return fewer than n bytes, and errors
            // leave the array as it was.
            bufferedInputStream.read(array, 0, n);
            bufferedInputStream.close();
            GameEngine.inStream.close();
        }
        catch (IOException ex) {}
        GameEngine.inStream = null;
    }
    
    /**
     * Replaces the whole file with the first n bytes of array; IO errors are swallowed.
     */
    public static void writeFile(final byte[] array, final int n) {
        try {
            GameEngine.outStream = new FileOutputStream(GameEngine.filePath);
            final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(GameEngine.outStream);
            bufferedOutputStream.write(array, 0, n);
            bufferedOutputStream.close();
            GameEngine.outStream.close();
        }
        catch (IOException ex) {
            try { GameEngine.outStream.close(); } catch (Exception e) {}
        }
        GameEngine.outStream = null;
    }
    
    /**
     * Feeds one sample per slot per frame. A held sample after a recorded release starts a new
     * press, stepping clickLevels through levelSteps. The first release sample only stores time; a
     * later one clears clickCounts and, if more than 150 after that stored release, resets the
     * level. Example: release stored at 1000, next release sample at 1200 resets the level, so the
     * next press counts as 1; a sample at 1100 keeps it and the next press counts as 2. Returns
     * the held count, 0 on any release sample.
     */
    public int registerTap(final long time, final int index, final boolean held) {
        if (held) {
            if (this.releaseTimes[index] != 0L) {
                // Only reached on the first held sample after a release, so the level advances
                // once per press.
                this.clickLevels[index] = this.levelSteps[this.clickLevels[index]];
                this.clickCounts[index] = this.clickLevels[index];
                this.heldFrames[index] = 0;
            }
            ++this.heldFrames[index];
            this.releaseTimes[index] = 0L;
            return this.heldFrames[index];
        }
        this.heldFrames[index] = 0;
        if (this.releaseTimes[index] == 0L) {
            this.releaseTimes[index] = time;
            return this.heldFrames[index];
        }
        this.clickCounts[index] = 0;
        if (time - this.releaseTimes[index] > 150L) {
            this.clickLevels[index] = 0;
        }
        return this.heldFrames[index];
    }
    
    /**
     * Must run before addPoint, which writes into the Body objects created here, and before any
     * file or asset helper.
     */
    public void initialize(final Context appContext) {
        GameEngine.appContext = appContext;
        for (int i = 0; i < 128; ++i) {
            this.clickCounts[i] = 0;
            this.releaseTimes[i] = 0L;
            this.clickLevels[i] = 0;
            this.heldFrames[i] = 0;
            this.stateFlags[i] = 0;
        }
        for (int j = 0; j < 32; ++j) {
            this.points[j] = new Body();
        }
        this.pointCount = 0;
        for (int k = 0; k < 55; ++k) {
            GameEngine.keyCodes[k] = k;
        }
    }
    
    /**
     * True only on the first held sample of a press counted as a single click.
     */
    public boolean isJustPressed(final int n) {
        return this.heldFrames[n] == 1 && this.clickCounts[n] == 1;
    }
    
    /**
     * Auto-repeat test: true on sample 1 and then on multiples of interval above it, so interval
     * 10 fires at 1, 20, 30. interval must be positive; 0 makes the modulo throw once a count
     * reaches 2.
     */
    public boolean isPulse(final int n, final int interval) {
        return this.heldFrames[n] == 1 || (this.heldFrames[n] > interval && this.heldFrames[n] % interval == 0);
    }
    
    public boolean isActive(final int n) {
        return this.clickCounts[n] != 0;
    }
    
    /**
     * Scans all 128 slots, including ones never fed by registerTap.
     */
    public boolean anyPulse(final int n) {
        for (int i = 127; i >= 0; --i) {
            if (this.isPulse(i, n)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True on sample 1 and then on every even sample: 1, 2, 4, 6.
     */
    public boolean isTriggered(final int n) {
        return this.heldFrames[n] == 1 || (this.heldFrames[n] > 1 && (this.heldFrames[n] & 0x1) == 0x0);
    }
    
    /**
     * Points must already exist from initialize(). Points beyond 32 are dropped silently.
     */
    public void addPoint(final float x, final float y, final int code, final long time, final int flags) {
        if (this.pointCount >= 32) {
            return;
        }
        // touchId is the pool index; the time argument is not stored.
        this.points[this.pointCount].touchId = this.pointCount;
        this.points[this.pointCount].touchX = x;
        this.points[this.pointCount].touchY = y;
        this.points[this.pointCount].stateId = code;
        this.points[this.pointCount].flags = flags;
        ++this.pointCount;
    }
    
    public int pushSnapshot(final Snapshot snapshot) {
        if (this.controlCount >= 32) {
            return -1;
        }
        // A fresh Snapshot is stored, so later changes to the argument do not reach the stored
        // entry.
        this.controls[this.controlCount] = new Snapshot();
        this.controls[this.controlCount].flags = snapshot.flags;
        // centred entries are turned into corner position and full size
        if ((snapshot.flags & 0x1100000) != 0x0) {
            // This edits the caller's object in place: left 100 with width 20 becomes left 80 with
            // width 40, and pushing the same object again shifts it again.
            snapshot.left -= snapshot.width;
            snapshot.top -= snapshot.height;
            snapshot.width *= 2;
            snapshot.height *= 2;
        }
        this.controls[this.controlCount].left = snapshot.left;
        this.controls[this.controlCount].top = snapshot.top;
        this.controls[this.controlCount].drawX = snapshot.drawX;
        this.controls[this.controlCount].drawY = snapshot.drawY;
        this.controls[this.controlCount].width = snapshot.width;
        this.controls[this.controlCount].height = snapshot.height;
        this.controls[this.controlCount].id = snapshot.id;
        this.controls[this.controlCount].type = snapshot.type;
        this.controls[this.controlCount].keySlot = snapshot.keySlot;
        this.controls[this.controlCount].frame = snapshot.frame;
        this.controls[this.controlCount].timer = snapshot.timer;
        this.controls[this.controlCount].counter = snapshot.counter;
        this.controls[this.controlCount].mode = snapshot.mode;
        this.controls[this.controlCount].layer = snapshot.layer;
        this.controls[this.controlCount].speed = snapshot.speed;
        this.controls[this.controlCount].extra = snapshot.extra;
        // Returns the new entry's index; -1 when all 32 entries are used.
        return this.controlCount++;
    }
    
    public boolean hasFlag(final int n) {
        return (this.stateFlags[n] & 0x1) != 0x0;
    }
    
    public void clearStates() {
        for (int i = 127; i >= 0; --i) {
            this.clickCounts[i] = 0;
            this.releaseTimes[i] = 0L;
            this.clickLevels[i] = 0;
            this.heldFrames[i] = 0;
            this.stateFlags[i] = 0;
        }
    }
    
    public void setFlag(final int n, final byte flag) {
        if (n >= 128 || n < 0) {
            return;
        }
        // The byte is sign-extended, so a negative flag ORs in all upper bits; bit 0 is what
        // hasFlag reads.
        this.stateFlags[n] |= flag;
    }
    
    /**
     * Returns null if the asset cannot be opened or read.
     */
    public byte[] readAsset(String s) {
        // s must be non-empty: this substring call is outside the try and throws on an empty
        // string.
        if (s.substring(0, 1).equals("/")) {
            s = s.substring(1);
        }
        byte[] array = null;
        try {
            final InputStream open = GameEngine.appContext.getAssets().open(s);
            // The buffer is sized from available() before reading.
            array = new byte[open.available()];
            GameEngine.readFully(open, array);
            open.close();
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    public boolean contains(final float x, final float y, final float left, final float top, final float right, final float bottom) {
        return x >= left && y >= top && x < right && y < bottom;
    }
}
