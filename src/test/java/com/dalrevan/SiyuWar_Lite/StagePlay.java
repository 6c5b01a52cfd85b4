package com.dalrevan.SiyuWar_Lite;

import static com.dalrevan.SiyuWar_Lite.GameView.*;
import static org.junit.Assert.assertTrue;

import app.draw.Snapshot;

import java.util.function.BooleanSupplier;

/** Plays stages as a person does, for StageTest and EndingTest. */
class StagePlay {
    /** Seen in play: 1 enemies, 2 their shots, 4 items, 8 the boss, 16 a bomb. */
    static int seen;

    /** A on the title, the difficulty menu (easy) and the story. */
    static void toStage(GameHost host) {
        host.toTitle();
        tap(host, "the difficulty menu", () -> host.view.newGameStep == 32);
        tap(host, "stage 1", () -> !host.view.menuMode && gameState >= 18);
    }

    /** Presses A until the game answers. */
    static void tap(GameHost host, String what, BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) press(host, 12, 0, 12, 3, 4);
        host.waitUntil(what, done, 5000);
    }

    /** Holds control c (dx quarters right of its centre) till the loop reads key k n passes. */
    static void press(GameHost host, int c, float dx, int k, int n, int rest) {
        Snapshot s = host.control(c);
        float x = s.left + s.width / 2f + dx * s.width / 4f, y = s.top + s.height / 2f;
        host.touch(0, x, y);
        for (int i = 0; i < 40 && engine.heldFrames[k] < n; i++) host.frames(1);
        host.touch(1, x, y);
        host.frames(rest);
    }

    /** pos < 0: my shots, else enemies and their shots (512) that will meet me at x = pos. */
    static int count(UnitStats me, int pos) {
        int n = 0;
        for (int k = 0; k < projectileCount; k++) {
            Projectile m = projectiles[k];
            if (m == null) continue;
            if (pos < 0) n += m.owner == me && (m.kind & 512) == 0 ? 1 : 0;
            else if ((m.kind & 512) != 0 && (m.kind & 0x2000100) == 0) {
                seen |= 2;
                // its course in the next 36 frames (speeds in 1/16 px a frame)
                int t = 0;
                while (t < 36 && (Math.abs(m.posX + m.stepX * t / 16 - pos) > 12
                        || Math.abs(m.posY + m.stepY * t / 16 - me.posY + 12) > 11)) t++;
                n += t < 36 ? 1 : 0;
            }
        }
        for (int k = 0; k < unitCount && pos >= 0; k++) {
            UnitStats u = units[k];
            n += u != null && u != me && (u.flags & 0x20a) == 2 && me.posY - u.posY < 70
                    && Math.abs(u.posX - pos) < 24 ? 1 : 0;
        }
        return n;
    }

    /** Fires, dodges shots, goes under the boss or items, bombs; A on boxes and saves. */
    static void play(GameHost host, BooleanSupplier until) {
        while (!until.getAsBoolean()) {
            int row = gameState, dir = 0, best = 1 << 30;
            assertTrue("the ship is not lost", row < 1000);
            if (row != 20) {
                if (row == 71 || row == 300 && host.view.saveMenuState == 20) press(host, 12, 0, 12, 3, 4);
                else host.frames(1);
                continue;
            }
            UnitStats me = player.stats, boss = null, item = null;
            for (int k = 0; k < unitCount; k++) {
                UnitStats u = units[k];
                if (u == null) continue;
                seen |= (u != me && (u.flags & 2) != 0 ? 1 : 0) | ((u.flags & 8) != 0 ? 4 : 0);
                boss = (u.flags & 0x200) != 0 ? u : boss;
                item = (u.flags & 8) != 0 && u.posY > 150 ? u : item;
            }
            seen |= boss != null ? 8 : 0;
            int x = me.posX, goal = item != null ? item.posX : boss != null ? boss.posX : 120;
            for (int c = -2; c <= 2; c++) {
                int pos = Math.max(12, Math.min(228, x + 16 * c));
                int score = 100 * count(me, pos) + Math.abs(goal - pos) + 4 * Math.abs(c);
                if (score < best) {
                    best = score;
                    dir = c;
                }
            }
            int here = count(me, x), bombs = player.bombs;
            boolean bossUp = boss != null && boss.posY > 60 && boss.hp > 40;
            // on a boss (one kept for the last) and on a shot that cannot be dodged
            if (bombs > 0 && (me.hp <= 30 && here > 0 && best >= 100
                    || bossUp && bombs > (currentStage < stageCount - 1 ? 1 : 0))) {
                press(host, 10, 0, 10, 3, 1);
                seen |= player.bombs < bombs ? 16 : 0;
            } else if (here == 0) {
                press(host, 12, 0, 12, 3, 1);
            }
            if (dir != 0) press(host, 0, Integer.signum(dir), dir > 0 ? 22 : 21, 2 * Math.abs(dir), 1);
            else host.frames(1);
        }
    }
}
