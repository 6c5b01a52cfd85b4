/*
 * Drives the whole game through GameHost: on the title the pad moves to the music entry and A
 * switches music off. Tearing the activity down through pause, stop and destroy writes the cfg
 * file, whose first byte must be 0, and a second host must then start with musicOn false.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsTest {
    @Test
    public void musicOffIsSavedToCfgOnExitAndReadAtTheNextStart() throws Exception {
        GameHost host = new GameHost();
        host.toTitle();
        host.pad(0, 1, 1);
        host.press(12);
        host.controller.pause().stop().destroy();
        byte[] cfg = Files.readAllBytes(new File(host.activity.getFilesDir(), "cfg").toPath());
        // Byte 0 of cfg holds the music switch, and 0 means off.
        assertEquals(0, cfg[0]);

        GameHost next = new GameHost();
        assertFalse("music stays off", next.view.musicOn);
        next.toTitle();
        next.stop();
    }
}
