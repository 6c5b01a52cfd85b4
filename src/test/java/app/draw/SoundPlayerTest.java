/*
 * Checks that a background track paused and at once resumed is rebuilt as a new MediaPlayer that
 * plays. It uses ShadowMediaPlayer and reflection on SoundPlayer's private players array.
 */
package app.draw;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    /**
     * Polls every 10 ms for up to 5 s, idling the main looper each time, until slot 0 holds a
     * playing player. A released player's isPlaying throws IllegalStateException, which counts as
     * not yet playing.
     */
    static MediaPlayer music(SoundPlayer sound) throws Exception {
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            MediaPlayer player = ((MediaPlayer[]) players.get(sound))[0];
            try {
                if (player != null && player.isPlaying()) {
                    return player;
                }
            } catch (IllegalStateException released) {
            }
        }
        fail("no background track playing");
        return null;
    }

    @Test
    public void musicPausedAndResumedAtOnceIsBuiltAgainAndPlays() throws Exception {
        // Every data source reports a 500 ms duration and no preparation delay, so tracks can be
        // prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SoundPlayer sound = new SoundPlayer();
        sound.init(RuntimeEnvironment.getApplication(), new int[] {0});
        sound.play(0, true, false);
        MediaPlayer first = music(sound);
        sound.pause();
        sound.resume();
        // the stop and the new track's worker have both run by now
        Thread.sleep(300);
        assertNotSame(first, music(sound));
    }
}
