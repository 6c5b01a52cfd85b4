package session;

import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; hands the call on to its listener.
 */
class ExtrasRunnable
implements Runnable
{
	final MediaCallback callback;
	final Bundle extras;

	ExtrasRunnable(MediaCallback callback, Bundle extras) {
		this.callback = callback;
		this.extras = extras;
	}

	@Override
	public void run() {
		callback.listener.onExtrasChanged(extras);
	}
}
