package session;

import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; hands the call on to its listener.
 */
class MessageRunnable
implements Runnable
{
	final MediaCallback callback;
	final String message;
	final Bundle extras;

	MessageRunnable(MediaCallback callback, String message, Bundle extras) {
		this.callback = callback;
		this.message = message;
		this.extras = extras;
	}

	@Override
	public void run(){
		callback.listener.onMessage(message, extras);
	}
}
