package session;

import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; hands the call on to its listener.
 */
class CommandRunnable
implements Runnable
{
	final MediaCallback callback;
	final int code;
	final Bundle extras;

	CommandRunnable(MediaCallback callback, int code, Bundle extras) {
		this.callback = callback;
		this.code = code;
		this.extras = extras;
	}

	@Override
	public void run(){
		callback.listener.onCommand(code, extras);
	}
}
