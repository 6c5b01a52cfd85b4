/*
 * Interprets per-act bytecode from the static script buffer, writing an ActState's drawing state
 * and, when an actor is passed, the actor's hit box and position. Each run resets the act if its
 * id or parameter changed, runs any child act first and resolves the act's data offset once. It
 * then either counts down a held frame or decodes opcodes until one ends the frame. It returns
 * false only when the resolved offset is 0; decode errors are printed and still return true.
 */
package com.dalrevan.SiyuWar_Lite;

import app.draw.GameEngine;

class ScriptRunner {
    /**
     * As read by run: an int count N at 0, then N int act offsets from byte 4, then, per act, a
     * table of unsigned shorts indexed by actParam.
     */
    static byte[] script;
    static UnitStats sharedState = new UnitStats();

    ScriptRunner() {
    }

    /**
     * No actor is given, so opcodes 7 and 9 skip their actor effects but still advance pc.
     */
    boolean execute(ActState act) {
        return run(act, null);
    }

    boolean run(ActState act, UnitStats actor) {
        int pos;
        try {
            int actId = act.actId;
            // Only the low 7 bits pick the table entry, so actId 130 uses entry 2.
            int actIndex = actId & 127;
            // reset zeroes actParam, so it is saved in pos and restored along with actId. The
            // cleared dataOffset forces the offset lookup below.
            if (actId != act.lastActId || act.actParam != act.lastActParam) {
                pos = act.actParam;
                reset(act);
                act.actId = actId;
                act.actParam = pos;
            }
            act.lastActId = act.actId;
            act.lastActParam = act.actParam;
            ActState child = act.child;
            if (child != null) {
                // Children run with no actor, so they never move it or set its hit box.
                run(child, null);
            }
            byte[] code = script;
            if (act.dataOffset == 0) {
                // Locate this act's bytecode through the offset tables
                int base = GameEngine.readInt(code, 0) * 4 + 4 + GameEngine.readInt(code, (actIndex * 4) + 4);
                // The short is read as unsigned: 0x0100 at 244 + actParam*2 gives dataOffset 244 +
                // 256 = 500.
                act.dataOffset = base + ((GameEngine.readShort(code, (act.actParam * 2) + base) + 65536) & 0xFFFF);
                // Because 0 also means unresolved, such an act repeats the lookup and returns
                // false on every call.
                if (act.dataOffset == 0) {
                    act.pc = 0;
                    return false;
                }
                act.pc = 0;
            }
            // Holds a frame: with repeatLeft 3, the next three calls only count down and return
            // true, and the fourth decodes again.
            pos = act.repeatLeft;
            if (pos > 0) {
                act.repeatLeft = (byte) (pos - 1);
                return true;
            }
            boolean notComplete = true;
            while (notComplete) {
                // Operands start two bytes after the opcode. Opcodes that continue advance pc and
                // keep decoding in the same call; the rest fall through and end this call's frame.
                pos = act.dataOffset + act.pc;
                byte opcode = code[pos];
                // Loops the act, so the next frame starts again from pc 0.
                if (opcode == 119) {
                    act.repeatLeft = act.repeatDefault;
                    act.pc = 0;
                } else if (opcode == 113) {
                    if (--act.repeatLeft > 0) {
                        continue;
                    }
                    act.repeatLeft = act.repeatDefault;
                    act.flags |= 1;
                } else if (opcode == 112) {
                    act.repeatLeft = act.repeatDefault;
                    act.actParam = code[pos + 2];
                    act.pc = 0;
                    act.flags |= 1;
                } else if (opcode == 3) {
                    act.imageId = GameEngine.readShort(code, pos + 2);
                    act.srcX = 0;
                    act.srcY = 0;
                    act.width = GameEngine.readShort(code, pos + 4);
                    act.height = GameEngine.readShort(code, pos + 6);
                    act.pc += 8;
                    // Clears flag bit 8, which opcode 32 sets.
                    act.flags &= 0xF7;
                    continue;
                } else if (opcode == 4) {
                    // The byte is read unsigned, so frame is 0 to 255.
                    short frame = (short) ((code[pos + 2] + 256) & 0xFF);
                    act.frame = frame;
                    act.srcX = 0;
                    act.srcY = 0;
                    // imageId of 1000 or more marks opcodes 11 and 12, which add 1000 or 2000; those
                    // leave srcX at 0.
                    if (act.imageId < 1000 && frame > 0) {
                        // Example: width 32 and frame 3 give srcX 96.
                        act.srcX = (short) (act.width * frame);
                    }
                    act.pc += 3;
                    continue;
                } else if (opcode == 5) {
                    // Sets both the live count and the reload value of the hold.
                    act.repeatLeft = act.repeatDefault = code[pos + 2];
                    act.pc += 3;
                    continue;
                } else if (opcode == 6) {
                    act.drawOffsetX = GameEngine.readShort(code, pos + 2);
                    act.drawOffsetY = GameEngine.readShort(code, pos + 4);
                    act.pc += 6;
                    continue;
                } else if (opcode == 7) {
                    // Hit box edges are signed bytes, -128 to 127. Without an actor, the operands
                    // are skipped and flag 4 is not set.
                    if (actor != null) {
                        actor.hitLeft = (short) code[pos + 2];
                        actor.hitTop = (short) code[pos + 3];
                        actor.hitRight = (short) code[pos + 4];
                        actor.hitBottom = (short) code[pos + 5];
                        act.flags |= 4;
                    }
                    act.pc += 6;
                    continue;
                } else if (opcode == 9) {
                    if (actor != null) {
                        // Moves the actor by signed byte steps each time this opcode runs.
                        byte dx = code[pos + 2];
                        byte dy = code[pos + 3];
                        actor.worldX += dx;
                        actor.worldY += dy;
                    }
                    act.pc += 4;
                    continue;
                } else if (opcode == 10) {
                    act.srcX = GameEngine.readShort(code, pos + 2);
                    act.srcY = GameEngine.readShort(code, pos + 4);
                    act.width = GameEngine.readShort(code, pos + 6);
                    act.height = GameEngine.readShort(code, pos + 8);
                    act.pc += 10;
                    continue;
                } else if (opcode == 11) {
                    // Source x and y keep their values, unlike with opcode 3.
                    act.imageId = (short) (GameEngine.readShort(code, pos + 2) + 1000);
                    act.width = GameEngine.readShort(code, pos + 4);
                    act.height = GameEngine.readShort(code, pos + 6);
                    act.pc += 8;
                    continue;
                } else if (opcode == 12) {
                    // Image id, width and height all come from signed bytes here.
                    act.imageId = (short) (code[pos + 2] + 2000);
                    act.width = (short) code[pos + 3];
                    act.height = (short) code[pos + 4];
                    act.pc += 5;
                    continue;
                } else if (opcode == 15) {
                    // The child is built and run only once; later calls run it at the top of run
                    // until a reset clears it.
                    if (act.child == null) {
                        act.child = new ActState();
                        act.child.actId = GameEngine.readShort(code, pos + 2);
                        act.child.actParam = GameEngine.readShort(code, pos + 4);
                        act.child.relX = GameEngine.readShort(code, pos + 6);
                        act.child.relY = GameEngine.readShort(code, pos + 8);
                        execute(act.child);
                    }
                    act.pc += 10;
                    continue;
                } else if (opcode == 16) {
                    act.flags |= 32;
                    act.pc += 2;
                    continue;
                } else if (opcode == 20) {
                    // Opcodes 20 and 21 overwrite mode, dropping the 256 bit set by opcode 24.
                    act.mode = 0;
                    act.pc += 2;
                    continue;
                } else if (opcode == 21) {
                    act.mode = 1;
                    act.pc += 2;
                    continue;
                } else if (opcode == 24) {
                    act.mode |= 256;
                    // Scale operands are in thousandths; for example, 1500 becomes 1.5.
                    act.scaleX = GameEngine.readShort(code, pos + 2) / 1000.0f;
                    act.scaleY = GameEngine.readShort(code, pos + 4) / 1000.0f;
                    act.pc += 6;
                    continue;
                } else if (opcode == 30) {
                    // 253 clears only bit 2.
                    act.flags &= 253;
                    act.pc += 2;
                    continue;
                } else if (opcode == 31) {
                    // Replaces all flags with 2, unlike the OR and AND updates elsewhere.
                    act.flags = 2;
                    act.pc += 2;
                    continue;
                } else if (opcode == 32) {
                    act.imageId = GameEngine.readShort(code, pos + 2);
                    act.offsetX = GameEngine.readShort(code, pos + 4);
                    act.offsetY = GameEngine.readShort(code, pos + 6);
                    act.width = GameEngine.readShort(code, pos + 8);
                    act.height = GameEngine.readShort(code, pos + 10);
                    act.pc += 12;
                    // Also replaces all flags, here with 8.
                    act.flags = 8;
                    continue;
                } else if (opcode == 60) {
                    act.soundId = (short) code[pos + 2];
                    act.pc += 3;
                    continue;
                } else if (opcode == 127) {
                    // Ends the frame and steps past itself, so the next frame continues with the
                    // following opcode.
                    act.repeatLeft = act.repeatDefault;
                    act.pc += 2;
                } else {
                    // Any other opcode ends the frame and restarts the act from its first opcode.
                    act.pc = 0;
                }
                notComplete = false;
            }
        } catch (Exception e) {
            // Errors such as an index past the end of script are printed with the act id and
            // parameter, and the method still returns true.
            e.printStackTrace();
            System.out.println(new StringBuilder("get_act(...) 解碼錯誤!! Act( ").append(act.actId).append(",").append(act.actParam).append(" )").toString());
        }
        return true;
    }

    /**
     * Passes the static sharedState as the actor, so every such call moves and sizes the same
     * UnitStats.
     */
    boolean executeShared(ActState act) {
        return run(act, sharedState);
    }

    /**
     * srcX, srcY, scaleY, scaleX and soundId are left unchanged.
     */
    void reset(ActState act) {
        act.actId = 0;
        act.actParam = 0;
        act.mode = 0;
        act.flags = 0;
        act.imageId = 0;
        act.width = 0;
        act.height = 0;
        act.drawOffsetX = 0;
        act.drawOffsetY = 0;
        act.frame = 0;
        act.relX = 0;
        act.repeatLeft = 0;
        act.repeatDefault = 0;
        act.offsetX = 0;
        act.offsetY = 0;
        act.relY = 0;
        act.dataOffset = 0;
        act.pc = 0;
        act.child = null;
        act.lastActId = 0;
        act.lastActParam = 0;
    }
}
