package session;

import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; hands the call on to its listener.
 */
class ExtrasRunnable
implements Runnable
{
	final MediaCallback outer;
	final Bundle extras;

	ExtrasRunnable(MediaCallback callback, Bundle extras) {
		outer = callback;
		this.extras = extras;
	}

	@Override
	public void run() {
		outer.listener.onExtrasChanged(extras);
	}
}
