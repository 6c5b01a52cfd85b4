/*
 * Dialog button handler that ends the game: it stops the music, passes visibility state 3 to the
 * GameView, then finishes the hosting activity.
 */
package com.dalrevan.SiyuWar_Lite;

import android.content.DialogInterface;

class ExitGameClickListener implements DialogInterface.OnClickListener {
    final GameView game;

    ExitGameClickListener(GameView game) {
        this.game = game;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        GameView.soundPlayer.stopMusic();
        this.game.onVisibilityChange(3);
        this.game.activity.finish();
    }
}
