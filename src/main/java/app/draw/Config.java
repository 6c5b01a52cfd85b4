package app.draw;

/**
 * Frame clock: counts loop passes and keeps the time of the current pass, and runs one
 * millisecond countdown.
 */
public class Config
{
    public static int tick;
    public static long tickTime;
    public static long currentTime;
    public static long touchTime;
    private long frameDelay;
    private long countdownEnd;
    
    public Config() {
        this.init();
    }
    
    public void init() {
        Config.tick = 0;
        Config.tickTime = Config.currentTime = Config.touchTime = System.currentTimeMillis();
        this.countdownEnd = 0L;
    }
    
    public void setFrameDelay(final long ms) {
        this.frameDelay = ms;
    }
    
    /**
     * Called once per loop pass.
     */
    public void tick() {
        ++Config.tick;
        Config.tickTime = Config.currentTime = Config.touchTime = System.currentTimeMillis();
    }
    
    public void start(final int ms) {
        this.countdownEnd = System.currentTimeMillis() + ms;
    }
    
    /**
     * True while the countdown started by start() is still running.
     */
    public boolean isRunning() {
        return System.currentTimeMillis() < this.countdownEnd;
    }
}
