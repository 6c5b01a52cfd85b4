/*
 * Checks that MediaCallback hands each session callback to a SessionListener later, on the main
 * looper, rather than on the calling thread. A recording listener logs each call as a string along
 * with the thread it ran on. The first test fires five callbacks from a separate thread and checks
 * that nothing arrives until the Robolectric main looper is idled. It then checks their order and
 * their thread. The second test passes a null listener and idles the looper.
 */
package session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MediaCallbackTest {
    final List<String> calls = new ArrayList<>();
    /**
     * Filled in step with calls, so each index pairs a call with the thread that delivered it.
     */
    final List<Thread> threads = new ArrayList<>();

    SessionListener recorder() {
        return new SessionListener() {
            void record(String call) {
                calls.add(call);
                threads.add(Thread.currentThread());
            }

            public void onEvent(String event, Bundle extras) { record("event " + event + " " + extras.getInt("k")); }
            public void onCommand(int code, Bundle extras) { record("command " + code); }
            public void onMessage(String message, Bundle extras) { record("message " + message); }
            public void onExtrasChanged(Bundle extras) { record("extras " + extras.getInt("k")); }
            public void onUri(int code, Uri uri, boolean active, Bundle extras) { record("uri " + code + " " + uri + " " + active); }
        };
    }

    @Test
    public void eachCallReachesTheListenerOnTheMainThreadInOrder() throws Exception {
        final MediaCallback callback = new MediaCallback(new MediaSessionBridge(), recorder());
        final Bundle extras = new Bundle();
        extras.putInt("k", 7);
        Thread binder = new Thread(() -> {
            callback.onEvent("play", extras);
            callback.onCommand(3, extras);
            callback.onMessage("hi", extras);
            callback.onExtrasChanged(extras);
            callback.onUri(2, Uri.parse("content://a/b"), true, extras);
        });
        binder.start();
        binder.join();
        // The binder thread has already finished, so a direct call would already be logged; an
        // empty list shows the calls were queued instead.
        assertTrue("nothing runs before the main looper turns", calls.isEmpty());
        // Runs every task queued on the main looper, in the order it was posted.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // With "k" set to 7, the event and extras calls read "event play 7" and "extras 7".
        assertEquals(List.of("event play 7", "command 3", "message hi", "extras 7", "uri 2 content://a/b true"), calls);
        for (Thread t : threads) {
            assertEquals(Looper.getMainLooper().getThread(), t);
        }
    }

    @Test
    public void callsWithoutListenerAreDropped() {
        MediaCallback callback = new MediaCallback(new MediaSessionBridge(), null);
        callback.onCommand(1, new Bundle());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
