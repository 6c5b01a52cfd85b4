/*
 * Checks through GameHost that the title, menu moves, confirming and stage start each hand the
 * media player their raw clip. The shadow player's info provider records every DataSource it is
 * asked about. raw() builds the same DataSource for a given clip, so a clip counts as played when
 * its source is in the list.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class SoundTest {
    final List<DataSource> played = new CopyOnWriteArrayList<>();

    DataSource raw(GameHost host, int n) {
        // Clip n is the raw resource n places after the first raw id; its source is built from the
        // file descriptor, offset and length, as the player's would be.
        AssetFileDescriptor fd = host.activity.getResources().openRawResourceFd(0x7f0a0000 + n);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Test
    public void musicAndEffectsPlayTheirRawSounds() throws Exception {
        // a clip is known by where it lies in the resource package
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        GameHost host = new GameHost();
        // Set after the host is built, so only sources given to the player from here on are
        // recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        host.toTitle();
        assertTrue("splash tune", played.contains(raw(host, 20)));
        host.waitUntil("the title music", () -> played.contains(raw(host, 0)), 5000);
        host.pad(0, 1, 1);
        assertTrue("menu move effect", played.contains(raw(host, 21)));
        host.pad(0, -1, 1);
        host.press(12);
        assertTrue("confirm effect", played.contains(raw(host, 22)));
        host.waitUntil("the difficulty menu", () -> host.view.newGameStep == 32, 5000);
        host.press(12);
        host.waitUntil("the story", () -> host.view.newGameStep == 20, 10000);
        host.press(12);
        // The stage music may be clip 1 or clip 4, and either one is accepted.
        host.waitUntil("the stage music", () -> played.contains(raw(host, 1)) || played.contains(raw(host, 4)), 20000);
        host.stop();
    }
}
