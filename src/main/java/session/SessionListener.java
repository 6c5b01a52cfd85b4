package session;

import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the session's callbacks on the main thread.
 */
public interface SessionListener {
    void onEvent(String event, Bundle extras);

    void onCommand(int code, Bundle extras);

    void onMessage(String message, Bundle extras);

    void onExtrasChanged(Bundle extras);

    void onUri(int code, Uri uri, boolean active, Bundle extras);
}
