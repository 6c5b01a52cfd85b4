package com.dalrevan.SiyuWar_Lite;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	
	// Draws a node and then its chain of children, each offset from the parent's base position.
	void drawNode(ActState sp, int baseX, int baseY) {
		// Also ends the child recursion.
		if (sp==null)
			return;
		
		if((sp.mode&MODE_SCALE)!=0) {
			SpriteRenderer.bufferCanvas.save();
			SpriteRenderer.bufferCanvas.scale(sp.durationSec, sp.timeSec);
		}
		
		// Values above 1000 refer to character images rather than plain images
		if (sp.delay > 1000) {
			// Delay 1005 draws character 5; exactly 1000 stays a plain image.
			imageBank.drawChr(sp.delay-1000, 
					sp.speedScale, baseX + sp.accelX, baseY + sp.accelY, 
					sp.mode, 0, 0, 0);
		} else if ((sp.flags & ACTION_FRAME_FLAG_AFFINE)==0) {
			imageBank.drawImage(sp.delay, sp.deltaX, sp.deltaY, sp.velocityX, sp.velocityY, baseX + sp.accelX, baseY + sp.accelY, sp.mode);
		} else {
            imageBank.drawImage(sp.delay, 0, sp.speedScale * sp.velocityY, sp.velocityX, sp.velocityY, baseX + sp.accelX, baseY + sp.accelY, sp.mode);
		}
		if ((sp.mode & MODE_SCALE) != 0) SpriteRenderer.bufferCanvas.restore();
		
		if(sp.hitParam!=0) {
			GameView.soundPlayer.playEffect(sp.hitParam);
			// Cleared so the effect plays once per assignment, not on every redraw.
			sp.hitParam = 0;
		}
		
		if (sp.child!=null) {
			// Offsets add up along the chain, without this node's accel offset: base 10, child
			// frameCount 5 gives 15; grandchild frameCount 3 gives 18.
			drawNode(sp.child, baseX + sp.child.frameCount, baseY + sp.child.loopCount);
		}
		
	}
	 
}
