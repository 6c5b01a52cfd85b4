package session;

import android.net.Uri;
import android.os.Bundle;

/**
 * Queued on the main looper by MediaCallback; hands the call on to its listener.
 */
class UriRunnable
implements Runnable
{
	final MediaCallback callback;
	final int code;
	final Uri uri;
	final boolean active;
	final Bundle extras;

	UriRunnable(MediaCallback callback, int code, Uri uri, boolean active, Bundle extras) {
		this.callback = callback;
		this.code = code;
		this.uri = uri;
		this.active = active;
		this.extras = extras;
	}

	@Override
	public void run(){
		callback.listener.onUri(code, uri, active, extras);
	}
}
