/*
 * Dialog button handler that calls GameView.onVisibilityChange(2) for any button, ignoring the
 * dialog and the button index.
 */
package com.dalrevan.SiyuWar_Lite;

import android.content.DialogInterface;

class ReturnToMenuClickListener implements DialogInterface.OnClickListener {
    final GameView game;

    ReturnToMenuClickListener(GameView game) {
        this.game = game;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        game.onVisibilityChange(2);
    }
}
