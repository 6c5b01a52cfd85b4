/*
 * Drives the title menu through GameHost as a player would: pad touches move view.menuIndex, and a
 * press on the button of key slot 12 enters the item under the cursor, so the pad steps before
 * each press decide which menu opens.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class ControlsTest {
    @Test
    public void padAndButtonsDriveTheMenusThroughTheLoop() {
        GameHost host = new GameHost();
        host.toTitle();
        host.pad(0, 1, 1);
        assertEquals("pad down moves to the music item", 1, host.view.menuIndex);
        host.pad(0, -1, 1);
        assertEquals(0, host.view.menuIndex);
        host.press(12);
        host.waitUntil("the difficulty menu", () -> host.view.newGameStep == 32, 5000);
        // The difficulty menu opens with its cursor at 0, so two downward steps reach index 2.
        host.pad(0, 1, 1);
        host.pad(0, 1, 1);
        assertEquals("the back item", 2, host.view.menuIndex);
        host.press(12);
        host.waitUntil("the title again", () -> host.view.menuScene == 20, 5000);
        host.stop();
    }
}
