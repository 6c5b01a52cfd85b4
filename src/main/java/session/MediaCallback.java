/*
 * Receives remote callback calls and hands each one to a SessionListener on the main thread. Every
 * method drops the call when no listener is set; otherwise it wraps the arguments in a Runnable
 * posted to a main-looper Handler, so calls reach the listener in the order they were posted. Each
 * Runnable reads callback.listener when it runs, not when it is posted.
 */
package session;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

class MediaCallback
extends remote.RemoteCallback.Stub
{
	SessionListener listener;
	/**
	 * Bound to the main looper, so every listener call happens on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	MediaCallback(MediaSessionBridge bridge,SessionListener listener){
		this.listener=listener;
	}

	@Override
	public void onEvent(String event,Bundle extras){
		if(listener==null)
			return;
		handler.post(new EventRunnable(this,event,extras));
	}
	@Override
	public void onCommand(int code,Bundle extras){
		if(listener==null)
			return;
		handler.post(new CommandRunnable(this,code,extras));
	}
	@Override
	public void onMessage(String message,Bundle extras){
		if(listener==null)
			return;
		handler.post(new MessageRunnable(this,message,extras));
	}
	@Override
	public void onExtrasChanged(Bundle extras){
		if(listener==null)
			return;
		handler.post(new ExtrasRunnable(this,extras));
	}
	@Override
	public void onUri(int code,Uri uri,boolean active,Bundle extras){
		if(listener==null)
			return;
		handler.post(new UriRunnable(this,code,uri,active,extras));
	}
}
