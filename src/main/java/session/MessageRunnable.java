package session;

import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; hands the call on to its listener.
 */
class MessageRunnable
implements Runnable
{
	final MediaCallback outer;
	final String message;
	final Bundle extras;

	MessageRunnable(MediaCallback callback, String message, Bundle extras) {
		outer = callback;
		this.message = message;
		this.extras = extras;
	}

	@Override
	public void run(){
		outer.listener.onMessage(message, extras);
	}
}
