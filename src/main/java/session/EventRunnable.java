package session;

import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; only the callback reference is kept.
 */
class EventRunnable
implements Runnable
{
	final MediaCallback outer;

	EventRunnable(MediaCallback callback, String event, Bundle extras) {
		outer = callback;
		
	}

	@Override
	public void run() {
		// The listener is never assigned, so dispatching always fails here
		throw null;
	}
}
