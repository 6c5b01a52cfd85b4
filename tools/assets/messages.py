#!/usr/bin/env python3
"""Writes src/main/assets/msg1.bin, the messages DialogRenderer.loadMessage reads.

Layout (little-endian): int32 count, count int32 offsets (from the end of this table),
then the texts, UTF-8 (the 3-byte form for non-ASCII, what decodeModifiedUtf8 reads).
Message id N is entry N of msg(N//128+1).bin and ends where entry N+1 starts, so the
table has one closing offset after the last id. Unused ids are empty (loadMessage: null).
Line breaks are "%Q" (drawWrappedText and DialogRenderer both take it); a newline is dropped.
"""
import os, struct

MESSAGES = {
    1: "Invaders are coming!%QFly out and stop them!",            # story, after difficulty
    2: "The invaders retreat.%QThe border is safe.%QThanks for playing!",  # ending
    # stage titles: entry k-1 for stageTable[stage][0] = k; each ends with %Q. The spaces keep
    # the box wide enough that the last glyph does not wrap off (box = text + 36, line = box - 40).
    3: "   STAGE 1   %Q   STAGE 2   %Q   STAGE 3   %Q",
    5: "Pad: move. A: shoot.%QB: bomb. Back: exit.",               # help (helpText)
    # dialog boxes for map trigger codes 51-99 (id = code - 50), two lines of <= 16 chars a page
    10: "Enemy fleet ahead!%QShoot them down.",
    11: "A big ship comes!%QAim at its core.",
}

def build(msgs):
    count = max(msgs) + 2
    blobs = [msgs.get(i, "").encode("utf-8") for i in range(count - 1)]
    offsets, pos = [], 0
    for b in blobs:
        offsets.append(pos)
        pos += len(b)
    offsets.append(pos)
    return struct.pack("<%di" % (count + 1), count, *offsets) + b"".join(blobs)

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "assets")
os.makedirs(out, exist_ok=True)
files = {}
for mid, text in MESSAGES.items():
    files.setdefault(mid >> 7, {})[mid & 0x7F] = text
for n, msgs in files.items():
    with open(os.path.join(out, "msg%d.bin" % (n + 1)), "wb") as f:
        f.write(build(msgs))
