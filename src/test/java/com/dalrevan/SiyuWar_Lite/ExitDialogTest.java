/*
 * Checks the back key's exit dialog and the activity lifecycle through GameView.visibilityState,
 * which reads 0 while the game is stopped and 2 while it runs. The dialog stops the game, and its
 * negative button or a cancel resumes it. Pause and resume from the controller stop and restart
 * input the same way, and the positive button finishes the activity.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = HostSurface.class, qualifiers = "w800dp-h480dp-land-mdpi")
public class ExitDialogTest {
    /**
     * Sends back and waits for a showing dialog other than last, so the one from the previous
     * round is not taken for the new one; by then the game must already be stopped.
     */
    AlertDialog back(GameHost host, AlertDialog last) {
        host.key(KeyEvent.KEYCODE_BACK);
        host.waitUntil("the exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != last
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        assertEquals("the game stops behind it", 0, host.view.visibilityState);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backAsksToLeaveAndTheLifecyclePausesTheGame() {
        GameHost host = new GameHost();
        host.toTitle();
        AlertDialog dialog = back(host, null);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dismissal takes effect through the main looper, so the test idles before reading the
        // state.
        host.idle(10);
        assertEquals("no resumes", 2, host.view.visibilityState);
        dialog = back(host, dialog);
        dialog.cancel();
        host.idle(10);
        assertEquals("cancel resumes", 2, host.view.visibilityState);

        host.controller.pause();
        assertEquals(0, host.view.visibilityState);
        int menu = host.view.menuIndex;
        host.pad(0, 1, 1);
        assertEquals("no input while paused", menu, host.view.menuIndex);
        host.controller.resume();
        assertEquals(2, host.view.visibilityState);
        host.pad(0, 1, 1);
        assertEquals(menu + 1, host.view.menuIndex);

        dialog = back(host, dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(10);
        assertTrue("yes leaves", host.activity.isFinishing());
        host.stop();
    }
}
