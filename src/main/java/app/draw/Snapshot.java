/*
 * Mutable record of one on-screen control's box, draw position, key slot, animation counters and
 * hit point, with reset letting an instance be reused.
 */
package app.draw;

/**
 * An on-screen control (pad or button): its box, the key slot it drives and its draw state.
 */
public class Snapshot
{
    public int flags;
    public int left;
    public int top;
    public int width;
    public int height;
    public int drawX;
    public int drawY;
    public int id;
    public int type;
    public int keySlot;
    public int frame;
    public int timer;
    public int counter;
    public int mode;
    public int layer;
    public int speed;
    public int extra;
    public int direction;
    public float hitX;
    public float hitY;
    public float angle;
    
    /**
     * Sets all 21 fields to zero, the floats to 0.0f; a new field must be added here or it
     * survives reuse.
     */
    public void reset() {
        this.flags = this.left = this.top = this.width = this.height = this.drawX = this.drawY = 0;
        this.id = this.type = this.keySlot = this.frame = this.timer = this.counter = 0;
        this.mode = this.layer = this.speed = this.extra = this.direction = 0;
        this.hitX = this.hitY = this.angle = 0.0f;
    }
}
