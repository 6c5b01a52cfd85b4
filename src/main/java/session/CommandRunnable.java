package session;

import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; hands the call on to its listener.
 */
class CommandRunnable
implements Runnable
{
	final MediaCallback outer;
	final int code;
	final Bundle extras;

	CommandRunnable(MediaCallback callback, int code, Bundle extras) {
		outer = callback;
		this.code = code;
		this.extras = extras;
	}

	@Override
	public void run(){
		outer.listener.onCommand(code, extras);
	}
}
