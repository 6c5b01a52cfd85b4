/*
 * Holds a Bitmap decoded from a byte range and reports its size. prepare and finish do nothing.
 */
package app.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image decoded from PNG bytes.
 */
public class DrawBuffer
{
    public Bitmap bitmap;
    
    public DrawBuffer(final byte[] data, final int offset, final int length) {
        // BitmapFactory returns null for bytes it cannot decode, and the size getters then throw.
        this.bitmap = BitmapFactory.decodeByteArray(data, offset, length);
    }
    
    public int getWidth() {
        return this.bitmap.getWidth();
    }
    
    public int getHeight() {
        return this.bitmap.getHeight();
    }
    
    public void prepare() {
    }
    
    public void finish() {
    }
}
