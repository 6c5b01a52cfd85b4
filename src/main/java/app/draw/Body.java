package app.draw;

/**
 * One touch point of a frame, filled by GameEngine.addPoint.
 */
public class Body
{
    public int touchId;
    public int stateId;
    public int flags;
    public float touchX;
    public float touchY;
}
