package com.dalrevan.SiyuWar_Lite;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.game.GameData;

/**
 * Counters and player state are static, so every GameView instance shares them.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    
	// Spawns the projectiles and effects of the given action for an actor.
	void setAction(UnitStats actor, int type) {    
		// Both vectors start at (0,0). The cases reuse them as scratch, and each case sets what it
		// reads before the first use.
		int[] offset1 = new int[2]; 
		int[] offset2 = new int[2]; 
		byte arg_frame = 0; 
		byte arg_part = 0; 
		byte arg_arc = 0; 
		byte arg_move = 0; 

		// Only types below 80 take their four draw arguments from records; higher types pass
		// zeros.
		if (type < 80) {
			arg_frame = GameData.records[type][2]; 
			arg_part = GameData.records[type][4]; 
			arg_arc = GameData.records[type][3]; 
			arg_move = GameData.records[type][5]; 
		}
		// This reads the table row for every type, so records needs a row for each type passed
		// in. dragState keeps its old value unless the low bit of price is set and column 6
		// is positive.
		if (((actor.price & 1) != 0) && (GameData.records[type][6] > 0)) {
			dragState = GameData.records[type][6];
		}

		switch (type) {
		case 0: {
			// Every case allocates fresh Projectiles owned by the actor, each with its own ActState.
			// Types without a case, such as 45 or 52, spawn nothing.
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 34, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 33554695, 0, 0, null, 1);
		}
			break;
		case 1: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, 0, 16, null, 1);
		}
			break;
		case 2: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			UnitStats m = player.stats;

			// This is the midpoint of two of the player's fields plus their ability6, for example
			// 10 and 30 give 20 + ability6. It is passed as the point this effect is aimed at.
			int offsetX = ((m.maxHealth + m.manaCost) >> 1) + m.ability6; 
			int offsetY = ((m.healthRegen + m.manaRegen) >> 1) + m.ability7;

			prepareDraw(effect[0], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					offsetX, offsetY, 512 + ((GameData.shapeTable[actor.classId][15] == 0) ? 2 : 15), 0,
					0, null, 0);

			effect[0].alpha = 0;

			effect[0].flags = 0;
		}
			break;
		case 3: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			prepareDraw(effect[0], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, 0, offset1[1], null, 1);

			// Both rotations take the same input, so effect[2] is the mirror image of effect[1] (x
			// negated), giving a centre shot plus two at plus and minus 30.
			rotatePoint(offset1[0], offset1[1], offset2, 30); 
			prepareDraw(effect[1], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 30);
			prepareDraw(effect[2], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 4: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			prepareDraw(effect[0], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, 0, offset1[1], null, 1);

			// Both side shots negate x, so they lean the same way at 20 and 40 instead of
			// mirroring each other.
			rotatePoint(offset1[0], offset1[1], offset2, 20);
			prepareDraw(effect[1], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, -offset2[0], offset2[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 40);
			prepareDraw(effect[2], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 5: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			prepareDraw(effect[0], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, 0, offset1[1], null, 1);

			// Both side shots keep x positive, so this fan leans the opposite way from case 4.
			rotatePoint(offset1[0], offset1[1], offset2, 20);
			prepareDraw(effect[1], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 40);
			prepareDraw(effect[2], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

		}
			break;
		case 6: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			// Only the mirrored pair is fired, with no centre shot.
			rotatePoint(offset1[0], offset1[1], offset2, 30);
			prepareDraw(effect[0], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			prepareDraw(effect[1], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 7:
		case 8:
		case 9: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 31, 0, actor.ability6, actor.ability7 - 10, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 515, 0, 16, null, 1);

			// Types 7, 8 and 9 map to flags 10, 11 and 12.
			effect[0].flags = (short) (type + 3);
		}
			break;
		case 10: {

			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;

			rotatePoint(offset1[0], offset1[1], offset2, 45);
			prepareDraw(effect[0], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			for (i = 1; i < effect.length; ++i) {
				// offset2 is rotated in place, so the turns add up: the four shots sit at 45,
				// 45+90=135, 135+180=315 and 315+270=585 from the starting vector, not at evenly
				// added steps from it.
				rotatePoint(offset2[0], offset2[1], offset2, i * 90);
				prepareDraw(effect[i], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}

		}
			break;
		case 11: {

			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;

			prepareDraw(effect[0], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset1[0], offset1[1], null, 1);

			for (i = 1; i < effect.length; ++i) {
				// Unlike case 10, each shot is rotated from the unchanged offset1, so the angles
				// are exactly 90, 180 and 270 from the first shot.
				rotatePoint(offset1[0], offset1[1], offset2, i * 90);
				prepareDraw(effect[i], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}

		}
			break;
		case 12: {

			Projectile[] effect = new Projectile[8]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;

			prepareDraw(effect[0], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset1[0], offset1[1], null, 1);

			int radius = 45;
			for (i = 1; i < effect.length; ++i, radius += 45) { 
				rotatePoint(offset1[0], offset1[1], offset2, radius);
				prepareDraw(effect[i], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}

		}
			break;
		case 13: {

			Projectile[] effect = new Projectile[16]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, 16, 0, null, 1);

			offset1[0] = 16; offset1[1] = 0;
			int radius = 225; 
			for (i = 1; i < effect.length; i++) { 
				// radius is in tenths and integer division truncates, so the fifteen turns are 22,
				// 45, 67, 90, ... rather than exact 22.5 steps.
				rotatePoint(offset1[0], offset1[1], offset2, radius / 10);
				radius += 225;
				prepareDraw(effect[i], 21, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}
		}
			break;
		case 14: {

			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			UnitStats p = player.stats;
			int offsetX = ((p.maxHealth + p.manaCost) >> 1) + p.ability6;
			int offsetY = ((p.healthRegen + p.manaRegen) >> 1) + p.ability7;

			prepareDraw(effect[0], 3, 0, actor.ability6 + 8, actor.ability7 + 3, arg_frame, arg_part, arg_arc,
					arg_move, offsetX, offsetY, 514, 0, 0, null, 0);
			// The two shots start 8 to either side and aim at the same player point.
			effect[0].alpha = 10;
			prepareDraw(effect[1], 3, 0, actor.ability6 - 8, actor.ability7 + 3, arg_frame, arg_part, arg_arc,
					arg_move, offsetX, offsetY, 514, 0, 0, null, 0);
			effect[1].alpha = 10;

		}
			break;
		case 15:
		case 16: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			prepareDraw(effect[0], 48, 1, actor.ability6, actor.ability7 + 5, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, 0, 16, null, 1);
		}
			break;
		case 17: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			byte[] params = GameData.options;
			int[] dirs = new int[6];
			// Multiplying by 10 before halving keeps the half-step for odd values: params[8] = 5
			// gives 25, and 25/10 = 2 once it is divided back.
			dirs[0] = params[8] * 10 / 2;
			dirs[1] = 0;
			dirs[2] = -(params[8] * 10) / 2;
			dirs[3] = params[8] * 10;
			dirs[4] = -(params[8] * 10);
			dirs[5] = -(params[8] * 10) / 2;

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}

			// ability2 cycles through dirs 0..5 and has to be within that range on entry. Only
			// negatives are reset. With params[8] = 20, dirs is {100, 0, -100, 200, -200, -100},
			// which gives angles 10, 0, -10, 20, -20, -10.
			rotatePoint(0, 16, offset2, dirs[actor.ability2] / 10);
			prepareDraw(effect[0], 47, 0, actor.ability6, actor.ability7 + 8, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 526, offset2[0], offset2[1], null, 1);

			// After the sixth call the index goes back to 0, so the fan repeats every six calls.
			if (++actor.ability2 >= 6) { 
				actor.ability2 = 0;
			}
		}
			break;
		case 18: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			// These start at (-80, -80), outside the top-left corner of the screen.
			prepareDraw(effect[0], 48, 0, -80, -80, arg_frame, arg_part, arg_arc, arg_move, 0, 0, 33554698, 0, 16, null, 0);
		}
			break;
		case 19: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 49, 0, -80, -80, arg_frame, arg_part, arg_arc, arg_move, 0, 0, 33816843, 0, 16, null, 0);
		}
			break;
		case 20: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[1] = -16;
			prepareDraw(effect[0], 27, 0, actor.ability6, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, offset1[1], null, 1);

			// Side shots tilt 10 from straight up and mirror in x, but they start at +8 and -6, so
			// the pair sits off-centre.
			rotatePoint(0, offset1[1], offset2, 10);
			prepareDraw(effect[1], 27, 0, actor.ability6 + 8, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, offset2[0], offset2[1], null, 1);

			prepareDraw(effect[2], 27, 0, actor.ability6 - 6, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 21: {
			Projectile[] effect = new Projectile[5]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 27, 0, actor.ability6, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
			rotatePoint(0, -16, offset2, 10);
			prepareDraw(effect[1], 27, 0, actor.ability6 + 8, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[2], 27, 0, actor.ability6 - 6, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, -offset2[0], offset2[1], null, 1);
			rotatePoint(0, -16, offset2, 30);
			prepareDraw(effect[3], 27, 0, actor.ability6 + 10, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[4], 27, 0, actor.ability6 - 8, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 22: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			// The offsets reduce to ability6 - 1 and ability7 - 26.
			prepareDraw(effect[0], 0, 7, actor.ability6 - 4 + 3, actor.ability7 - 36 + 10, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 23: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 0, 7, actor.ability6 + 2, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[1], 0, 7, actor.ability6 - 6, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 24: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 40, 0, actor.ability6, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 25: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 40, 0, actor.ability6, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[1], 0, 7, actor.ability6 - 3 + 3, actor.ability7 - 36 + 10, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 26: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 40, 0, actor.ability6, actor.ability7 - 36 + 4, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
			// The side shots end up at ability6 + 7 and ability6 - 8, 34 above the actor.
			prepareDraw(effect[1], 0, 7, actor.ability6 + 4 + 3, actor.ability7 - 44 + 10, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[2], 0, 7, actor.ability6 - 12 + 1 + 3, actor.ability7 - 44 + 10,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 27: {
			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 40, 0, actor.ability6 + 6 - 3, actor.ability7 - 36 + 4, arg_frame, arg_part,
					arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[1], 40, 0, actor.ability6 - 2 - 3, actor.ability7 - 36 + 4, arg_frame, arg_part,
					arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			// The left and right extras reduce to ability6 + 10 and ability6 - 13.
			prepareDraw(effect[2], 0, 7, actor.ability6 + 4 + 8 - 2 + 3 - 3, actor.ability7 - 44 + 10, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[3], 0, 7, actor.ability6 - 12 - 4 + 2 + 1 + 3 - 3, actor.ability7 - 44 + 10,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 28: {
			Projectile[] effect = new Projectile[5]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 40, 0, actor.ability6 + 2 - 3, actor.ability7 - 36 - 11, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[1], 40, 0, actor.ability6 + 6 - 3, actor.ability7 - 36 + 4, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[2], 40, 0, actor.ability6 - 2 - 3, actor.ability7 - 36 + 4, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[3], 0, 7, actor.ability6 + 4 + 8 - 2 + 3 - 3, actor.ability7 - 44 + 10,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			// This reduces to ability6 - 14, one pixel further out than in case 27.
			prepareDraw(effect[4], 0, 7, actor.ability6 - 12 - 4 + 2 + 3 - 3, actor.ability7 - 44 + 10,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 29: {
			Projectile[] effect = new Projectile[6]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 40, 0, actor.ability6 + 2 - 3, actor.ability7 - 36 - 11, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[1], 40, 0, actor.ability6 + 6 - 3, actor.ability7 - 36 + 4, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[2], 40, 0, actor.ability6 - 2 - 3, actor.ability7 - 36 + 4, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[3], 0, 7, actor.ability6 + 4 + 8 - 2 + 3 - 3, actor.ability7 - 44 + 10,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[4], 0, 7, actor.ability6 - 12 - 4 + 2 + 3 - 3, actor.ability7 - 44 + 10,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 30:
		case 31: {
			Projectile[] effect = new Projectile[7]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 40, 0, actor.ability6 + 2 - 3, actor.ability7 - 36 - 11, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[1], 40, 0, actor.ability6 + 6 - 3, actor.ability7 - 36 + 4, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[2], 40, 0, actor.ability6 - 2 - 3, actor.ability7 - 36 + 4, arg_frame,
					arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			// The side extras reduce to ability6 + 12 and ability6 - 16, the widest of the 27-31
			// family.
			prepareDraw(effect[3], 0, 7, actor.ability6 + 4 + 8 + 3 - 3, actor.ability7 - 44 + 10,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			prepareDraw(effect[4], 0, 7, actor.ability6 - 12 - 4 + 3 - 3, actor.ability7 - 44 + 10,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 32: {

			Projectile[] effect = new Projectile[6]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 27, 0, actor.ability6, actor.ability7 - 36, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 258, 0, -16, null, 1);
			rotatePoint(0, -16, offset2, 10);
			prepareDraw(effect[1], 27, 0, actor.ability6 + 8, actor.ability7 - 36, arg_frame, arg_part,
					arg_arc, arg_move, 0, 0, 258, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[2], 27, 0, actor.ability6 - 6, actor.ability7 - 36, arg_frame, arg_part,
					arg_arc, arg_move, 0, 0, 258, -offset2[0], offset2[1], null, 1);
			prepareDraw(effect[3], 27, 0, actor.ability6, actor.ability7 - 36, arg_frame, arg_part,
					arg_arc, arg_move, 0, 0, 258, 0, -16, null, 1);
			rotatePoint(0, -16, offset2, 10);
			prepareDraw(effect[4], 27, 0, actor.ability6 + 8, actor.ability7 - 36, arg_frame, arg_part,
					arg_arc, arg_move, 0, 0, 258, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[5], 27, 0, actor.ability6 - 6, actor.ability7 - 36, arg_frame, arg_part,
					arg_arc, arg_move, 0, 0, 258, -offset2[0], offset2[1], null, 1);
			for (i = 3; i < 6; i++) {
				effect[i].alpha = 1; 
			}

		}
			break;
		case 33: {

			Projectile[] effect = new Projectile[10]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] dirs = { 0, 10, -10, 30, -30 };
			int[] offsetX = { 0, 8, -6, 10, -8 };
			offset1[0] = 0;
			offset1[1] = -16;
			for (i = 0; i < effect.length; ++i) {

				// The ten shots reuse the five-entry angle and x tables twice through i % 5.
				rotatePoint(offset1[0], offset1[1], offset2, dirs[i % 5]); 

				prepareDraw(effect[i], 27, 0, offsetX[i % 5] + actor.ability6,
						actor.ability7 - 36, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
						258, offset2[0], offset2[1], null, 1);
				// i >> 2 gives alpha 0,0,0,0,1,1,1,1,2,2. The grouping is by four, while the angle
				// pattern repeats every five (i % 5).
				effect[i].alpha = (byte) (i >> 2); 
			}
		}
			break;
		case 34: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			prepareDraw(effect[0], 1, 24, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 16645, 0, 0, null, 1);
		}
			break;
		case 35: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			prepareDraw(effect[0], 1, 24, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 8453, 0, 0, null, 1);
			prepareDraw(effect[1], 1, 24, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 16645, 0, 0, null, 1);
		}
			break;
		case 36: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			prepareDraw(effect[0], 1, 23, actor.ability6, actor.ability7 - 32, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 16646, 0, 0, null, 1);
		}
			break;
		case 37: {

			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 1, 23, actor.ability6 + 16, actor.ability7 - 32, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 16646, 0, 0, null, 1);
			prepareDraw(effect[1], 1, 23, actor.ability6 - 16, actor.ability7 - 32, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 8454, 0, 0, null, 1);
		}
			break;
		case 38: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}

			// ability2 is an angle in tenths that steps 450 per call and wraps at 3600. The shots
			// therefore turn by 0, -45, -90, ... -315 on successive calls.
			rotatePoint(-16, -16, offset2, -actor.ability2 / 10);
			prepareDraw(effect[0], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[1], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[1].alpha = 1;

			// After the negative reset above, this test always holds, so the step is applied on
			// every call.
			if (actor.ability2 >= 0) {
				actor.ability2 += 450; 
			}

			if (actor.ability2 >= 3600) { 
				actor.ability2 = 0;
			}
		}
			break;
		case 39: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			UnitStats p = player.stats;
			int offsetX = ((p.maxHealth + p.manaCost) >> 1) + p.ability6;
			int offsetY = ((p.healthRegen + p.manaRegen) >> 1) + p.ability7;
			prepareDraw(effect[0], 28, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move, offsetX,
					offsetY, 514, 0, 0, null, 0);

		}
			break;
		case 40: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = 16; 
			prepareDraw(effect[0], 30, 5, actor.ability6, actor.ability7 - 4, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 66050, offset2[0], offset2[1], null, 1);
		}
			break;
		case 41: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = 16; 

			prepareDraw(effect[0], 30, 6, actor.ability6 + 1, actor.ability7 - 8, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 66057, offset2[0], offset2[1], null, 1);
		}
			break;
		case 42: {

			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = 16; 
			prepareDraw(effect[0], 22, 0, actor.ability6 - 4, actor.ability7, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[1], 22, 0, actor.ability6 - 4, actor.ability7, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[1].alpha = 1;

			prepareDraw(effect[2], 22, 0, actor.ability6 + 4, actor.ability7, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[3], 22, 0, actor.ability6 + 4, actor.ability7, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[3].alpha = 1;

		}
			break;
		case 43: {

			Projectile[] effect = new Projectile[9]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] dirs = { 0, 45, -45 };
			int[] offsetX = { 0, 6, -6 };
			for (i = 0; i < 3; ++i) {
				rotatePoint(0, 16, offset2, dirs[i]); 

				// Nine effects form three triples, one triple per direction. Slot 0 of each triple
				// uses sprite 28, and slots 1 and 2 use sprite 22 with alpha 1 and 2.
				prepareDraw(effect[i * 3 + 0], 28, 0, actor.ability6 + offsetX[i] + 1,
						actor.ability7, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
						514, offset2[0], offset2[1], null, 1);

				prepareDraw(effect[i * 3 + 1], 22, 0, offsetX[i] + actor.ability6, actor.ability7,
						arg_frame, arg_part, arg_arc, arg_move, 0, 0,
						514, offset2[0], offset2[1], null, 1);
				effect[i * 3 + 1].alpha = 1; 

				prepareDraw(effect[i * 3 + 2], 22, 0, offsetX[i] + actor.ability6, actor.ability7,
						arg_frame, arg_part, arg_arc, arg_move, 0, 0,
						514, offset2[0], offset2[1], null, 1);
				effect[i * 3 + 2].alpha = 2; 
			}
		}
			break;
		case 44: {

			Projectile[] effect = new Projectile[15]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] dirs = { 0, 225, 450, -225, -450 };
			int[] offsetX = { 0, 6, 8, -6, -8 };
			for (i = 0; i < 5; ++i) {

				// Division truncates toward zero, so 225 and -225 become 22 and -22, and 450 and
				// -450 become 45 and -45.
				rotatePoint(0, 16, offset2, dirs[i] / 10); 

				prepareDraw(effect[i * 3 + 0], 28, 0, actor.ability6 + offsetX[i] + 1,
						actor.ability7, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
						514, offset2[0], offset2[1], null, 1);

				prepareDraw(effect[i * 3 + 1], 22, 0, offsetX[i] + actor.ability6, actor.ability7,
						arg_frame, arg_part, arg_arc, arg_move, 0, 0,
						514, offset2[0], offset2[1], null, 1);
				effect[i * 3 + 1].alpha = 1; 

				prepareDraw(effect[i * 3 + 2], 22, 0, offsetX[i] + actor.ability6, actor.ability7,
						arg_frame, arg_part, arg_arc, arg_move, 0, 0,
						514, offset2[0], offset2[1], null, 1);
				effect[i * 3 + 2].alpha = 2; 
			}

		}
			break;
		case 46: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = 16;

			prepareDraw(effect[0], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[1], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			effect[1].alpha = 1; 
		}
			break;
		case 47: {

			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			UnitStats p = player.stats;
			int offsetX = ((p.maxHealth + p.manaCost) >> 1) + p.ability6;
			int offsetY = ((p.healthRegen + p.manaRegen) >> 1) + p.ability7;

			// offset2 is handed to this call and the next two read offset2 only after it returns,
			// so this call has to stay first.
			prepareDraw(effect[0], 28, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					offsetX, offsetY, 514, 0, 0, offset2, 0);

			prepareDraw(effect[1], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[1].alpha = 1;

			prepareDraw(effect[2], 22, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[2].alpha = 2;

		}
			break;
		case 48: {

			Projectile[] effect = new Projectile[6]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] dirs = { 0, 20, -20 };
			int[] offsetX = { 0, 4, -4 };
			int[] sides = { 16, -16 };

			offset1[0] = 0;
			offset1[1] = 16;
			for (int side = 0; side < 2; side++) {
				for (i = 0; i < 3; i++) {
					rotatePoint(offset1[0], offset1[1], offset2, dirs[i]);
					// Two groups of three, one at x+16 and one at x-16, each fanned at 0, 20 and
					// -20 around (0,16).
					prepareDraw(effect[side * 3 + i], 24, 0, actor.ability6 + offsetX[i] + sides[side], actor.ability7,
							arg_frame, arg_part, arg_arc, arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
				}
			}

		}
			break;
		case 49: {

			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}

			// The parity of ability2 picks the starting angle, so successive calls alternate
			// between 0 and 45. ability2 then goes up by one on every call.
			if ((actor.ability2 & 0x01) == 0) {
				rotatePoint(offset1[0], offset1[1], offset2, 0);
			} else {
				rotatePoint(offset1[0], offset1[1], offset2, 45);
			}
			++actor.ability2;

			prepareDraw(effect[0], 24, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);
			for (i = 1; i < effect.length; i++) {
				// This rotates offset2 in place, so angles add up as in case 10: start, +90, +180
				// more, +270 more. Only the starting vector changes with the parity of ability2.
				rotatePoint(offset2[0], offset2[1], offset2, i * 90);
				prepareDraw(effect[i], 24, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc,
						arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			}
		}
			break;
		case 50: {
			Projectile[] effect = new Projectile[8]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;
			int radius = 0;

			for (i = 0; i < effect.length; i++, radius += 45) { 
				rotatePoint(offset1[0], offset1[1], offset2, radius);
				prepareDraw(effect[i], 24, 0, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}

		}
			break;
		case 51: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] dirs = { 225, 450, 900, 1350, 1575 };
			int[] offsetX = { 32, 24, 4, -12, -36 };
			int[] offsetY = { -22, -6, 4, 10, 4 };

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}

			// ability2 selects one row of the dirs/offsetX/offsetY tables per call, so successive
			// calls step through a fixed sequence of angle and position. Negatives are reset to 0
			// first.
			rotatePoint(16, 0, offset2, dirs[actor.ability2] / 10);
			prepareDraw(effect[0], 43, 0, offsetX[actor.ability2] + actor.ability6,
					offsetY[actor.ability2] + actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			if (actor.ability2 >= 0 && ++actor.ability2 > 4) {
				actor.ability2 = 4;
			}

		}
			break;
		case 53: {

			Projectile[] effect = new Projectile[7]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] offsetX = { 0, 0, 0, 0, 0, 0, 0 };
			int[] offsetY = { 0, 0, 0, 0, 0, 0, 0 };
			int radius = -675;
			offset1[0] = 0;
			offset1[1] = 16;

			for (i = 0; i < effect.length; i++, radius += 225) {
				// radius runs from -675 to 675 in steps of 225, giving turns of -67, -45, -22, 0,
				// 22, 45, 67. Each shot also uses its own sprite, 21 through 27.
				rotatePoint(offset1[0], offset1[1], offset2, radius / 10);
				prepareDraw(effect[i], i + 21, 0, actor.ability6 + offsetX[i], actor.ability7 + offsetY[i],
						arg_frame, arg_part, arg_arc, arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);
			}
		}
			break;
		case 54: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			prepareDraw(effect[0], 32, 0, actor.ability6 + 12, actor.ability7 + 14, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 33282, offset1[0], offset1[1], null, 1);
		}
			break;
		case 56: {

			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] dirs = { 0, 30, -30 };
			int[] offsetX = { 0, -24, 24 };

			for (i = 0; i < effect.length; ++i) {

				rotatePoint(0, 16, offset2, dirs[i]); 

				prepareDraw(effect[i], 51, 0, actor.ability6 + offsetX[i], 
						actor.ability7 + 0, arg_frame, arg_part, arg_arc, arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);

			}

		}
			break;
		case 57: {

			Projectile[] effect = new Projectile[5]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] dirs = { 0, 30, 60, -30, -60 };
			int[] offsetX = { 0, -10, -24, 10, 24 };

			for (i = 0; i < effect.length; i++) {

				rotatePoint(0, 16, offset2, dirs[i]); 

				prepareDraw(effect[i], 51, 0, actor.ability6 + offsetX[i], 
						actor.ability7 + 0, arg_frame, arg_part, arg_arc, arg_move, 0, 0, 514, offset2[0], offset2[1], null, 1);

			}

		}
			break;
		case 58: {

			// One strip is spawned per 16 pixels of screen height, for example 480 gives 30. A
			// screen shorter than 16 gives an empty array and nothing is drawn.
			Projectile[] effect = new Projectile[screenHeight / 16]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			for (i = 0; i < effect.length; ++i) {
				// Strips stack downward 16 pixels apart, starting 27 below the actor.
				prepareDraw(effect[i], 35, 1, actor.ability6 - 3, 
						i * 16 + (actor.ability7 + 27), arg_frame, arg_part, arg_arc, arg_move, 0, 0, 66056,
						0, 0, null, 0);
			}

		}
			break;
		case 61: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = -16;
			prepareDraw(effect[0], 45, 0, actor.ability6, 
					actor.ability7 - 32, arg_frame, arg_part, arg_arc, arg_move, 0, 0, 66060,
					offset2[0], offset2[1], null, 1);
		}
			break;
		case 62: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			offset2[0] = 0;
			offset2[1] = 16;

			prepareDraw(effect[0], 45, 1, actor.ability6 + 1, actor.ability7 + 14, arg_frame, arg_part, arg_arc,
					arg_move, 0, 0, 66057, offset2[0], offset2[1], null, 1);
		}
			break;
		case 63: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int[] dirs = { 225, -225, -450, 450 };
			int[] offsetX = { -8, 28, 18, -30 };
			int[] offsetY = { 36, 18, 18, 10 };

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}
			// Same per-call stepping as case 51, with four-entry tables indexed by ability2.
			rotatePoint(0, 16, offset2, dirs[actor.ability2] / 10);
			prepareDraw(effect[0], 44, 0, offsetX[actor.ability2] + actor.ability6, 
					offsetY[actor.ability2] + actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			if (actor.ability2 >= 0 && ++actor.ability2 > 3) { 
				actor.ability2 = 3;
			}

		}
			break;
		case 64: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			// Bit 0 of elapsedTicks works as a once-only latch. The shot is spawned only if the
			// bit is clear, and the bit stays set afterwards, so later calls spawn nothing until
			// the bit is cleared elsewhere. The effect array is allocated either way.
			if ((elapsedTicks & 0x01) == 0) {
				elapsedTicks |= 0x01;

				prepareDraw(effect[0], 41, 0, actor.ability6 - 14, actor.ability7 - 24 + 10, arg_frame, arg_part,
						arg_arc, arg_move, 0, 0, 2308, 0, -16, null, 1);
			}
		}
			break;
		case 65: {

			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			if ((elapsedTicks & 0x01) == 0) {
				elapsedTicks |= 0x01;
				prepareDraw(effect[0], 41, 0, actor.ability6 - 14, actor.ability7 - 24 + 10, arg_frame, arg_part,
						arg_arc, arg_move, 0, 0, 2308, 0, -16, null, 1);
			}

			// Bit 1 latches the right-hand shot on its own, so either side can fire while the
			// other is still latched.
			if ((elapsedTicks & 0x02) == 0) {
				elapsedTicks |= 0x02;
				// This reduces to ability6 + 16, mirroring the -14 shot above.
				prepareDraw(effect[1], 41, 0, actor.ability6 + 16 + 2 - 4 + 2, actor.ability7 - 24 + 10, arg_frame, arg_part,
						arg_arc, arg_move, 0, 0, 4356, 0, -16, null, 1);
			}
		}
			break;
		case 66: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			prepareDraw(effect[0], 10, 14, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, 0, offset1[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 30);
			prepareDraw(effect[1], 10, 14, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 30);
			prepareDraw(effect[2], 10, 14, actor.ability6, actor.ability7, arg_frame, arg_part, arg_arc, arg_move,
					0, 0, 514, -offset2[0], offset2[1], null, 1);
		}
			break;
		case 67: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			offset2[0] = 0;
			offset2[1] = -96;
			// The x position moves 8 pixels per step of ability4, for example ability4 3 gives
			// ability6 + 24.
			placeSprite(effect[0], 1, 29, (actor.ability4 << 3) + actor.ability6, actor.ability7,
					35782934, offset2[0], offset2[1]);
			effect[0].layer = 0;
			effect[0].flags = actor.ability2;
			// This copies spacing as it stands after placeSprite, so it has to stay below that
			// call.
			effect[0].top = effect[0].spacing;
			// The byte cast wraps once ability4 exceeds 63.
			effect[0].alpha = (byte) (actor.ability4 * 2);
			effect[0].left = 22;
		}
			break;
		case 68: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			placeSprite(effect[0], actor.effect.actId, actor.effect.actParam, actor.ability6,
					actor.ability7, 42205463, 0, 0);
			effect[0].left = 3;
		}
			break;
		case 69: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			prepareDraw(effect[0], 1, 23, actor.ability6,
					actor.ability7 - actor.effect.velocityY, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					73986, 0, -16, null, 1);
		}
			break;
		case 70: {

			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = -16;
			prepareDraw(effect[0], 1, 23, actor.ability6,
					actor.ability7 - actor.effect.velocityY, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					73986, offset1[0], offset1[1], null, 1);
			// The centre shot uses 73986, and the two shots at plus and minus 30 use 65794.
			rotatePoint(offset1[0], offset1[1], offset2, 30);

			prepareDraw(effect[1], 1, 23, actor.ability6,
					actor.ability7 - actor.effect.velocityY, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					65794, offset2[0], offset2[1], null, 1);
			prepareDraw(effect[2], 1, 23, actor.ability6,
					actor.ability7 - actor.effect.velocityY, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					65794, -offset2[0], offset2[1], null, 1);
		}
			break;
		case 71: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}
			prepareDraw(effect[0], 1, 24, actor.ability6,
					actor.ability7 - actor.effect.velocityY, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					73986, 0, -16, null, 1);
		}
			break;
		case 72: {

			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = -16;
			prepareDraw(effect[0], 1, 24, actor.ability6,
					actor.ability7 - actor.effect.velocityY, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					73986, offset1[0], offset1[1], null, 1);
			rotatePoint(offset1[0], offset1[1], offset2, 30);
			prepareDraw(effect[1], 1, 24, actor.ability6, actor.ability7 - actor.effect.velocityY,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 65794, offset2[0],
					offset2[1], null, 1);
			prepareDraw(effect[2], 1, 24, actor.ability6, actor.ability7 - actor.effect.velocityY,
					arg_frame, arg_part, arg_arc, arg_move, 0, 0, 65794, -offset2[0],
					offset2[1], null, 1);
		}
			break;
		case 73: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			offset1[0] = 0;
			// The speed is (r + 8) * -16, so r = 1 gives -144, pointing straight up before the
			// random tilt.
			offset1[1] = (nextRandom(3) + 5 + 3) * -16;
			// The tilt magnitude comes from nextRandom(30) and the sign from a separate coin flip.
			// A magnitude of 0 leaves the shot vertical whatever the sign.
			rotatePoint(offset1[0], offset1[1], offset2,
					nextRandom(30) * ((nextRandom(2) & 1) == 0 ? -1 : 1));
			int startX = nextRandom(screenWidth);
			// The shot starts 42 pixels below the bottom edge at a random x.
			int startY = screenHeight + 42;
			prepareDraw(effect[0], 0, 28, startX, startY, 0, 0, 0, 0, 0, 0,
					33816834, offset2[0], offset2[1], null, 1);
		}
			break;
		case 74: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			// The sprite id falls as value6 rises, for example value6 0 gives 67 and value6 3
			// gives 64.
			int t_id = 3 - actor.value6 + 64;
			prepareDraw(effect[0], t_id, 0, actor.value4 + actor.ability6, actor.value5 + actor.ability7,
					0, 0, 0, 0, 0, 0, 33816853, 0, 0, null, 1);
		}
			break;
		case 75: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int movFlg = 0x0;
			// A gold value of 65 is a special case: it adds bit 24 to the flags and uses layer 99.
			// Any other value is copied straight into layer.
			if (player.gold == 65) {
				movFlg = 16777216;
			}
			// This effect is placed at the player's position, not at the actor's.
			prepareDraw(effect[0], 1, 27, player.stats.ability6, 
					player.stats.ability7, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					movFlg | 0x400114, 0, 0, null, 1);
			short gold = player.gold;
			if (gold == 65) {
				effect[0].layer = 99;
			} else {
				// The byte cast wraps: gold values above 127 become negative layers.
				effect[0].layer = (byte) gold;
			}
		}
			break;
		case 76: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			// This starts 50 pixels past the right edge and moves left at -16, at mid-screen
			// height less 13.
			prepareDraw(effect[0], 1, 26, screenWidth + 50, 
					screenHeight / 2 - 13, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					33554707, -16, 0, null, 1);
		}
			break;
		case 78: {

			Projectile[] effect = new Projectile[40]; // 描画オブジェクトの生成
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			for (i = 0; i < effect.length; i++) {

				int angVar = actor.ability4;
				// Forty points are placed i*9 apart: 0, 9, ... 351. Each one is then aimed back at
				// (ability6, ability7 + value3) by computeVelocity.
				computeOffset(angVar, 0, offset2, i * 9, actor.ability4 + nextRandom(20));
				// The start position is kept in pivotY/spacing so that the velocity and the draw
				// call below both use the same point. Keep this order: position first, velocity
				// from it second, draw third.
				effect[i].pivotY = (short) (offset2[0] + actor.ability6 + 0);
				effect[i].spacing = (short) (offset2[1] + actor.ability7 + actor.value3);

				computeVelocity(effect[i].pivotY, effect[i].spacing,
						0 + actor.ability6, actor.value3 + actor.ability7, offset2);
				prepareDraw(effect[i], actor.value1, actor.value2, effect[i].pivotY,
						effect[i].spacing, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
						33554705, offset2[0], offset2[1], null, 1);

				int velCoeff = nextRandom(6) + 6;
				// offset2 still holds the computeVelocity result here: prepareDraw receives its
				// elements by value and null as its array argument. With velCoeff 8 and a step of
				// (2,-3), originY/wide become (16,-24).
				effect[i].originY = offset2[0] * velCoeff;
				effect[i].wide = offset2[1] * velCoeff;

			}
		}
			break;
		case 79: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			prepareDraw(effect[0], 38, 2, actor.ability6, 
					actor.ability7, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					33554960, 0, 0, null, 0);
		}
			break;
		case 80: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].mask = actor;
				effect[i].palette = new ActState();
				i++;
			}

			int offsetX = 0, offsetY = 0;
			if (actor.slot0 > 0) {
				// Jitter applies only when slot0 is positive. The x range is velocityX/2 -
				// velocityX/4 with a random sign, for example velocityX 40 gives nextRandom(10).
				// The y range is velocityY - velocityY/2, for example 30 gives 15.
				offsetX = nextRandom((actor.effect.velocityX >> 1) - (actor.effect.velocityX >> 2))
						* (nextRandom(2) != 0 ? -1 : 1);
				offsetY = nextRandom(actor.effect.velocityY - (actor.effect.velocityY >> 1));
			}
			prepareDraw(effect[0], 38, 0, offsetX + actor.ability6, 
					actor.ability7 - offsetY, arg_frame, arg_part, arg_arc, arg_move, 0, 0,
					34734354, 0, 0, null, 1);
			if (actor.slot0 > 0) {
				// The random alpha is also applied only when the jitter branch ran.
				effect[0].alpha = (byte) nextRandom(20);
			}

		}
			break;
		default:

			break;
		}
	}

}
