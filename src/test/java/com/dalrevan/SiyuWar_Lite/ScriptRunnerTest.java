/*
 * Tests ScriptRunner without Android on hand-built script images placed in the static
 * ScriptRunner.script. act() lays out one act, an offset table and one program per actParam. Each
 * test then calls execute on an ActState several times and checks setter opcodes, waiting counts,
 * switching to a new param, child acts and broken tables. Since script is static, every test sets
 * it before its first call.
 */
package com.dalrevan.SiyuWar_Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ScriptRunnerTest {
    final ScriptRunner runner = new ScriptRunner();

    /** One act (id 0) whose actParam p runs programs[p]: count, offset table, param table, code. */
    static byte[] act(byte[]... programs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {1, 0, 0, 0, 0, 0, 0, 0}); // 1 act, its table starts at 8
        // Offsets count from the start of the offset table, two bytes per entry: programs of 19
        // and 4 bytes give entries 4 and 23, which the first test sees as dataOffset 12 and 31.
        int rel = programs.length * 2;
        for (byte[] p : programs) {
            // Each entry is written as a 16-bit value, low byte first.
            out.write(rel);
            out.write(rel >> 8);
            rel += p.length;
        }
        for (byte[] p : programs) out.writeBytes(p);
        return out.toByteArray();
    }

    /**
     * The cast keeps the low 8 bits, so 0xFC, 0xFF read as a 16-bit little-endian -4, and 200
     * stays 200 only when read unsigned.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    @Test
    public void programRunsSettersUntilAStopThenWaitsAndSwitchesParam() {
        ScriptRunner.script = act(
            b(5, 0, 2, /* imageId 7, size (3,-4) */ 3, 0, 7, 0, 3, 0, 0xFC, 0xFF, /* frame 200 */ 4, 0, 200, 127, 0, 112, 0, 1),
            b(16, 0, 119, 0));
        ActState a = new ActState();
        // The first call runs the setters up to the stop before the opcode 112 at offset 16; 600
        // is three times the unsigned frame 200.
        assertTrue(runner.execute(a));
        assertEquals(12, a.dataOffset);
        assertEquals(16, a.pc);
        assertEquals(7, a.imageId);
        assertEquals(-4, a.height);
        assertEquals("frame is unsigned", 600, a.srcX);
        assertEquals(2, a.repeatLeft);
        runner.execute(a);
        runner.execute(a);
        assertEquals("two waiting calls", 16, a.pc);
        assertEquals(0, a.repeatLeft);
        // The fourth call, with the count spent, runs the opcode at 16, which sets actParam 1 and
        // flags 1.
        runner.execute(a);
        assertEquals(1, a.actParam);
        assertEquals(1, a.flags);
        // The next call starts program 1 at dataOffset 8 + 23 = 31 and resets the state except
        // srcX.
        runner.execute(a);
        assertEquals("new param wipes the state", 32, a.flags);
        assertEquals(0, a.imageId);
        assertEquals("srcX survives the wipe", 600, a.srcX);
        assertEquals(31, a.dataOffset);
        assertEquals(0, a.pc);
    }

    @Test
    public void holdOpcodeSpendsItsCountInOneCallThenWaitsItOutAgain() {
        ScriptRunner.script = act(b(5, 0, 3, 113, 0));
        ActState a = new ActState();
        byte[] left = new byte[5];
        for (int call = 0; call < 5; call++) {
            runner.execute(a);
            left[call] = a.repeatLeft;
        }
        // pc stays on the 113 opcode at offset 3, and the count drops 3, 2, 1, 0 and then refills
        // to 3.
        assertArrayEquals(b(3, 2, 1, 0, 3), left);
        assertEquals(3, a.pc);
        assertEquals(1, a.flags);
    }

    @Test
    public void childIsCreatedOnceAndAdvancesOnEveryCallOfItsParent() {
        ScriptRunner.script = act(
            b(5, 0, 2, 127, 0),
            b(15, 0, /* child act 0 param 0 */ 0, 0, 0, 0, 9, 0, 4, 0, 119, 0));
        ActState a = new ActState();
        a.actParam = 1;
        runner.execute(a);
        ActState child = a.child;
        // The child runs act 0, param 0, once when it is made and stops at offset 5 with two waits
        // left.
        assertEquals("child ran once on creation", 5, child.pc);
        assertEquals(2, child.repeatLeft);
        runner.execute(a);
        runner.execute(a);
        // Later parent calls reuse the same child and spend its waits.
        assertSame(child, a.child);
        assertEquals(0, child.repeatLeft);
        assertEquals(0, a.pc);
    }

    @Test
    public void unresolvableActReturnsFalseAndBrokenScriptIsSurvived() {
        ScriptRunner.script = b(0, 0, 0, 0, 0xFC, 0xFF, 0xFF, 0xFF); // no acts, entry -4: offset 0
        assertFalse(runner.execute(new ActState()));
        // A one-act script cut off after four bytes: execute runs without throwing and still
        // returns true.
        ScriptRunner.script = b(1, 0, 0, 0);
        assertTrue(runner.execute(new ActState()));
    }
}
