package session;

/**
 * The session side that a MediaCallback is created for.
 */
public class MediaSessionBridge {
}
