package session;

import android.net.Uri;
import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; only the callback reference is kept.
 */
class UriRunnable
implements Runnable
{
	final MediaCallback outer;

	UriRunnable(MediaCallback callback, int code, Uri uri, boolean active, Bundle extras) {
		outer = callback;
		
	}

	@Override
	public void run(){
		// The listener is never assigned, so dispatching always fails here
		throw null;
	}
}
