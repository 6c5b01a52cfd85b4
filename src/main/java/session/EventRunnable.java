package session;

import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; hands the call on to its listener.
 */
class EventRunnable
implements Runnable
{
	final MediaCallback callback;
	final String event;
	final Bundle extras;

	EventRunnable(MediaCallback callback, String event, Bundle extras) {
		this.callback = callback;
		this.event = event;
		this.extras = extras;
	}

	@Override
	public void run() {
		callback.listener.onEvent(event, extras);
	}
}
