/*
 * Dialog cancel handler that passes 2 to GameView.onVisibilityChange, the same call the matching
 * click listener makes.
 */
package com.dalrevan.SiyuWar_Lite;

import android.content.DialogInterface;

class ReturnToMenuCancelListener implements DialogInterface.OnCancelListener {
    final GameView game;

    ReturnToMenuCancelListener(GameView game) {
        this.game = game;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        game.onVisibilityChange(2);
    }
}
