package session;

/**
 * Receives the session's callbacks, the same calls a RemoteCallback takes, on the main thread.
 */
public interface SessionListener extends remote.RemoteCallback {
}
