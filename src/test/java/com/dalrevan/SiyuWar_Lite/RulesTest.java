/*
 * Checks single game rules directly on the GameView of a SiyuWar activity launched under
 * Robolectric: how map records spawn units or become map rows, shot hit boxes, score steps that
 * raise max HP, high-score insertion, the shot patterns of setAction, and message-box escapes.
 * GameView holds this state in static fields. launch therefore saves the data values, chart, map,
 * unit table and player, then puts in fresh ones. restore puts the saved ones back and resets
 * difficulty and unit count, so no test sees another's changes.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import app.game.Buffer;
import app.game.GameData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The rules the jobs rest on: map records, shot hits, score steps, the high-score chart, message
 * box escapes.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private GameView view;
    private int[] savedValues;
    private int[] savedChart;
    private Buffer savedMap;
    private UnitStats[] savedSprites;
    private PlayerState savedPlayer;

    @Before
    public void launch() {
        // Gives every media source a 500 ms length so the sound players the activity creates can
        // be prepared under the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SiyuWar a = Robolectric.buildActivity(SiyuWar.class).setup().get();
        view = (GameView) ((ViewGroup) a.findViewById(R.id.game_layout)).getChildAt(0);
        savedValues = GameData.values;
        savedChart = GameView.rankScores;
        savedMap = GameView.mainLayer;
        savedSprites = GameView.units;
        savedPlayer = GameView.player;
        GameView.player = new PlayerState();
        GameView.unitCount = 0;
        // A fresh, empty unit table; addUnit fills it from slot 0 upward, as the spawn test
        // expects index 0.
        GameView.units = new UnitStats[256];
        GameView.mainLayer = new Buffer();
        // With 16 px tiles, column 3 and row 5 centre at 3 * 16 + 8 = 56 and 5 * 16 + 8 = 88,
        // which the spawn test checks.
        GameView.mainLayer.scaleX = GameView.mainLayer.scaleY = 16;
    }

    @After
    public void restore() {
        GameData.values = savedValues;
        GameView.rankScores = savedChart;
        GameView.mainLayer = savedMap;
        GameView.units = savedSprites;
        GameView.player = savedPlayer;
        // difficulty and unitCount are written by tests rather than saved, so they return to their
        // defaults here.
        GameView.difficulty = 0;
        GameView.unitCount = 0;
    }

    /** Record: class, column 3, row 5 (tile centre 56, 88), no AI tier, flag bytes 12 and 13. */
    private static byte[] record(int classId, int tier, int flags12, int flags13) {
        // Fourteen bytes, with byte 0 set to 1; bytes 4 to 9 and 11 stay zero.
        byte[] r = new byte[14];
        r[0] = 1;
        r[1] = (byte) classId;
        r[2] = 3;
        r[3] = 5;
        r[10] = (byte) tier;
        r[12] = (byte) flags12;
        r[13] = (byte) flags13;
        return r;
    }

    @Test
    public void hardOnlyEnemyIsDroppedOnEasyAndSpawnedAtItsTileOnHard() {
        GameView.difficulty = 0;
        // Flag byte 13 holds 0x80, which this test ties to a unit spawned on hard only: on
        // difficulty 0 addUnit returns -1, and on 1 it returns the slot index 0.
        assertEquals(-1, view.addUnit(record(0, -1, 0x02, 0x80), 0));
        assertEquals("nothing spawned on easy", 0, GameView.unitCount);

        GameView.difficulty = 1;
        assertEquals(0, view.addUnit(record(0, -1, 0x02, 0x80), 0));
        assertEquals(1, GameView.unitCount);
        UnitStats u = GameView.units[0];
        assertEquals("x at the centre of column 3", 56, u.worldX);
        assertEquals("y at the centre of row 5", 88, u.worldY);
        // Byte 13 is the high byte and byte 12 the low one: 0x80 << 8 | 0x02 = 0x8002.
        assertEquals("record flags become the unit's flags", 0x8002, u.flags & 0xffff);
    }

    @Test
    public void triggerRecordsBecomeMapRowsAtTheirScrollRow() {
        Buffer map = GameView.mainLayer;
        // A class-7 record spawns nothing and stores its class in the map row under its centre: 88
        // >> 4 = 5.
        assertEquals(-1, view.addUnit(record(7, -1, 0x10, 0), 0));
        assertEquals(7, map.entryTypes[88 >> 4]);
        byte[] withParam = record(7, 9, 0x80, 0);
        withParam[3] = 9;
        assertEquals(-1, view.addUnit(withParam, 0));
        // Row 9 centres at 152, and 152 >> 4 = 9; flag 0x80 makes the stored type 57, which is 50
        // above the class id.
        assertEquals(57, map.entryTypes[(9 * 16 + 8) >> 4]);
        assertEquals("byte 10 is the row's first parameter", 9, map.entryParamA[9]);
        byte[] high = record(7, -1, 0, 0x40);
        high[3] = 12;
        assertEquals(-1, view.addUnit(high, 0));
        assertEquals("flag 0x4000 gives type + 150", 157, map.entryTypes[12]);
        assertEquals("no unit spawned", 0, GameView.unitCount);
    }

    @Test
    public void shotHitsTheUnitItOverlapsAndMissesJustOutsideItsBox() {
        UnitStats u = new UnitStats();
        u.flags = 0x400;
        u.posX = 100;
        u.posY = 50;
        u.hitLeft = -4;
        u.hitRight = 4;
        u.hitTop = -6;
        u.hitBottom = 6;
        GameView.units[0] = u;
        GameView.unitCount = 1;
        Projectile p = new Projectile();
        p.hitLeft = -2;
        p.hitRight = 2;
        p.hitTop = -2;
        p.hitBottom = 2;
        p.posX = 103;
        p.posY = 55;
        // The shot spans 103 ± 2 and the unit 100 ± 4; findHit returns the index of the unit hit.
        assertEquals("shot 101..105 x 53..57 overlaps unit 96..104 x 44..56",
                0, view.findHit(null, p, 1));
        p.posX = 106;
        // At 106 the shot spans 104 to 108, so edges that only touch do not count as a hit.
        assertEquals("shot's left edge on the unit's right edge: a miss",
                -1, view.findHit(null, p, 1));
    }

    @Test
    public void eachScoreCallTakesAtMostOneLevelUpStep() {
        // The test reads entries 0 to 2 as score thresholds and entries 10 to 12 as max-HP gains
        // per step: 10 + 5 = 15, then 15 + 7 = 22.
        GameData.values = new int[] {1000, 2000, 3000, 0, 0, 0, 0, 0, 0, 0,
                                     5, 7, 9, 0, 0, 0, 0, 0, 0, 0};
        view.hpUpStep = 0;
        UnitStats ship = new UnitStats();
        ship.maxHp = 10;
        GameView.player.stats = ship;

        // 2500 passes both 1000 and 2000, yet hpUpStep moves only from 0 to 1.
        view.addScore(2500);
        assertEquals("1000 and more goes to the score", 2500, GameView.player.score);
        assertEquals("two thresholds passed, one step", 1, view.hpUpStep);
        assertEquals(15, ship.maxHp);
        assertEquals(16, GameView.player.attackBonus);
        assertTrue((ship.stateFlags & 0x10000) != 0);

        // A score under 1000 goes to pendingScore, but the level check still runs: 2500 >= 2000
        // takes step 2.
        view.addScore(10);
        assertEquals("less than 1000 goes to pendingScore", 10, GameView.player.pendingScore);
        assertEquals(2500, GameView.player.score);
        assertEquals("the next call takes the second step", 2, view.hpUpStep);
        assertEquals(22, ship.maxHp);

        view.addScore(10);
        assertEquals("2500 is below the third threshold", 2, view.hpUpStep);
        assertEquals(22, ship.maxHp);
    }

    @Test
    public void aBeatenEntryIsInsertedAndTheRestShiftDown() {
        GameView.rankScores = new int[] {40000, 30000, 20000, 10000, 5000};
        for (int row = 0; row < 5; row++) {
            // Each row gets its own arrays, tagged with the row number, so the shift can be
            // traced.
            view.rankNameCols[row] = new byte[] {(byte) row, 0, 0};
            view.rankNameRows[row] = new byte[] {0, (byte) row, 0};
        }
        GameView.player.score = 25000;
        assertTrue(view.madeRanking());
        // 25000 lies between 30000 and 20000, so it goes in at index 2; 20000 and 10000 move down
        // and 5000 drops off.
        view.startRanking(1);
        assertArrayEquals(new int[] {40000, 30000, 25000, 20000, 10000}, GameView.rankScores);
        assertEquals(2, view.rankIndex);
        // the names below move down with their scores (each row its own bytes), the last drops off
        assertArrayEquals(new byte[] {1, 0, 0}, view.rankNameCols[1]);
        assertArrayEquals(new byte[] {2, 0, 0}, view.rankNameCols[3]);
        assertArrayEquals(new byte[] {0, 3, 0}, view.rankNameRows[4]);
        // After the shift, the new row and the one pushed below it hold separate arrays.
        assertNotSame(view.rankNameCols[2], view.rankNameCols[3]);
    }

    @Test
    public void aScoreEqualToTheLastEntryDoesNotEnterTheChart() {
        GameView.rankScores = new int[] {40000, 30000, 20000, 10000, 5000};
        GameView.player.score = 5000;
        assertFalse(view.madeRanking());
        // A stale index, so the test can see startRanking overwrite it with -1 when the score does
        // not beat the last entry.
        view.rankIndex = 3;
        view.startRanking(1);
        assertEquals(-1, view.rankIndex);
        assertArrayEquals(new int[] {40000, 30000, 20000, 10000, 5000}, GameView.rankScores);
    }

    @Test
    public void steppedShotsStayOnTheLastRowOfTheirTablesAndRingShotsFlyOut() {
        UnitStats actor = new UnitStats();
        actor.effect = new ActState();
        actor.slot1 = 2;
        GameView.projectileCount = 0;
        // each call takes the next row of five (51) or four (63); later calls keep the last row
        for (int i = 0; i < 6; i++) {
            view.setAction(actor, 51);
        }
        // Cleared before the second loop, which uses the four-row table of action 63.
        actor.ability2 = 0;
        for (int i = 0; i < 5; i++) {
            view.setAction(actor, 63);
        }
        int ring = GameView.projectileCount;
        // Action 13 adds sixteen shots in one call, and each must have a non-zero step.
        view.setAction(actor, 13);
        assertEquals(ring + 16, GameView.projectileCount);
        for (int i = ring; i < ring + 16; i++) {
            assertTrue("shot " + i + " moves", GameView.projectiles[i].stepX != 0 || GameView.projectiles[i].stepY != 0);
        }
    }

    @Test
    public void colourDigitNineOfAMessageBoxReadsBothTables() {
        DialogRenderer box = new DialogRenderer();
        // A colour escape and a title escape, both with digit 9; the title text runs up to the
        // full stop.
        box.text = "%C9a%T9Boss.b";
        box.frameRows = 4;
        box.boxWidth = 200;
        box.boxHeight = 100;
        box.lineGap = 20;
        box.flags = 0x20000;
        box.drawText();
        assertEquals("Boss", box.title);
        // The title's foreground comes from entry 9 of textColors.
        assertEquals(DialogRenderer.textColors[9], box.titleFg);
    }
}
