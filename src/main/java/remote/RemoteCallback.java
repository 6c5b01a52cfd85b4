package remote;

import android.net.Uri;
import android.os.Bundle;

/**
 * Callbacks of a remote media session.
 */
public interface RemoteCallback {
    void onEvent(String event, Bundle extras);

    void onCommand(int code, Bundle extras);

    void onMessage(String message, Bundle extras);

    void onExtrasChanged(Bundle extras);

    void onUri(int code, Uri uri, boolean active, Bundle extras);

    /**
     * Base of the local implementations that receive the calls.
     */
    abstract class Stub implements RemoteCallback {
    }
}
