#!/usr/bin/env python3
"""Game data: misc.dat and ai.dat (GameView constructor), ACT.bin (ScriptRunner), maps.dat
(Buffer.load and GameView.loadLevel). All little-endian.
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'assets')
h = lambda *v: struct.pack('<%dh' % len(v), *v)
b = lambda *v: struct.pack('<%db' % len(v), *v)

# ---- misc.dat: 9 header shorts = table offsets (0 stages, 4 shapes, 6 items, 10 skill slots,
# 12 actions, 14 options, 16 values); a table is short id, byte count, then records ----------
# stage: title label (msg 3 entry k-1, 0 none), map item, spawn list item (>0), start cell x, y,
# intro/sub-layer flag, unused. Stage 3 flies stage 1's map again, so that an interstitial comes
# between stages (startStage shows one from the third on); its map is also the ranking background.
STAGES = [(1, 3, 1, 3, 8, 0, 0), (2, 4, 2, 3, 8, 0, 0), (3, 3, 1, 3, 8, 0, 0)]
# unit class: {slot: value}. 0 hp, 1 contact damage (+ added to its shots), 3 score, 4 drop %,
# 6 fire chance %, 7 death bursts, 9-12 hit box x0 y0 x1 y1 (from the bottom centre), 13 start
# pause, 18 first action, 19 shot speed+, 22 shots a volley, 23 frames between shots/volleys,
# 24 wait before a volley
SHAPES = [{},                                                     # 0 owner of shots from nobody
          {0: 60, 1: 1, 7: 2, 9: -4, 10: -18, 11: 4, 12: -6, 18: 22},             # 1 player
          {0: 2, 1: 5, 3: 100, 4: 25, 6: 40, 9: -9, 10: -18, 11: 9, 12: -2, 18: 2,
           22: 1, 23: 20, 24: 2},                                 # 2 small enemy, aimed shot
          {0: 8, 1: 5, 3: 300, 4: 100, 6: 70, 9: -13, 10: -26, 11: 13, 12: -2, 18: 39,
           22: 2, 23: 16, 24: 2},                                 # 3 medium enemy, big shot
          {0: 80, 1: 10, 3: 5000, 6: 100, 7: 6, 9: -30, 10: -44, 11: 30, 12: -4, 13: 1,
           18: 39},                                               # 4 boss 1 (ai.dat row 0)
          {0: 110, 1: 10, 3: 8000, 6: 100, 7: 6, 9: -30, 10: -44, 11: 30, 12: -4, 13: 1,
           18: 39}]                                               # 5 boss 2 (ai.dat row 1)
# item (drop id): kind (2 power, 3 bomb, 4 shield, 5 hp), amount, duration, act
ITEMS = [(5, 0, 0, 107), (2, 0, 0, 104), (3, 1, 0, 105), (2, 0, 0, 104), (4, 8, 0, 106),
         (5, 30, 0, 107)]
# power level 0-6 -> shot action 22-28 (PlayerState.skillIndexTable row); charged shots row 0
SKILLS = [1, 2, 3, 4, 5, 6, 7, 7, 7, 7] + [0] * 10 + [1] * 20
# action: damage, speed, box x0, x1, y0, y1, player: frames between shots
ACTIONS = {2: (3, 3, -3, 3, -3, 3, 0), 39: (2, 3, -5, 5, -5, 5, 0),
           7: (10, 4, -6, 6, -6, 6, 0), 8: (10, 4, -6, 6, -6, 6, 0), 9: (10, 4, -6, 6, -6, 6, 0),
           10: (8, -1, -3, 3, -3, 3, 0), 11: (8, -1, -3, 3, -3, 3, 0), 12: (8, -1, -3, 3, -3, 3, 0),
           20: (3, 10, -6, 6, -6, 6, 2), 21: (3, 10, -6, 6, -6, 6, 2), 73: (0, 1, 0, 0, 0, 0, 0),
           75: (0, 0, -16, 16, -28, 4, 0)}
for a in range(22, 29):
    ACTIONS[a] = (1, 12, -3, 3, -7, 7, 3)
# 0 scrolling map, 1 debug, 2/3/16 continues easy/hard/special, 4 sub-layer stage, 5 debug
# colour, 6/7 patrol speed, 8 fan spread, 9 logo splash, 10 stage count, 12 item life/20,
# 13/14 dive speed, 15 first stage
OPTIONS = [0, 0, 3, 1, 1, 0, 16, 24, 20, 1, 3, 0, 6, 2, 2, 1, 1]
VALUES = [3000, 8000, 15000, 25000, 40000, 60000, 80000, 100000, 150000, 200000] + [10] * 10


def table(rid, rows):
    return h(rid) + b(len(rows)) + b''.join(h(rid) + r for r in rows)


def shape(d):
    v = [d.get(i, 0) for i in range(30)]
    return h(*v[:4]) + b(*v[4:29]) + h(v[29])


tables = [table(1, [b(*s) for s in STAGES]), b'', table(10, [shape(s) for s in SHAPES]),
          table(20, [b(*i) for i in ITEMS]), b'', h(0) + b(*SKILLS),
          table(50, [b(*ACTIONS.get(a, (0,) * 7)) for a in range(100)]),
          h(0) + b(*OPTIONS), h(0) + struct.pack('<20i', *VALUES)]
misc, offs = b'', []
for t in tables:
    offs.append(18 + len(misc))
    misc += t

# ---- ai.dat: id-70 rows of 12 steps (6 normal, 6 below half hp) of action, delay, volley,
# interval, wait, pose, shot speed+; a step with action -1 ends the list -----------------------
END = (-1, 0, 0, 0, 0, -1, 0)
AI = [[(24, 10, 3, 5, 4, 21, 0), (22, 10, 1, 1, 4, 21, 0)] + [END] * 4
      + [(24, 6, 5, 3, 2, 21, 1), (20, 6, 2, 8, 2, 21, 0), (22, 6, 1, 1, 2, 21, 0)] + [END] * 3,
      [(24, 8, 3, 4, 4, 21, 1), (21, 8, 2, 8, 4, 21, 0)] + [END] * 4
      + [(24, 5, 5, 3, 2, 21, 1), (22, 5, 1, 1, 2, 21, 0), (21, 5, 2, 6, 2, 21, 0)] + [END] * 3]
ai = h(2) + table(70, [b''.join(b(*s) for s in row) for row in AI])

# ---- ACT.bin: int act count, count int offsets (from the end of that table); an act is 32
# param shorts (code offsets from the act start), then bytecode: opcode, pad, operands ---------
img = lambda i, w, hh: b(3, 0) + h(i, w, hh)           # plain image i, w x h
chr_ = lambda i, w, hh: b(11, 0) + h(i, w, hh)         # chr sheet i (imageId 1000 + i)
frame = lambda n: b(4, 0, n)
acc = lambda x, y: b(6, 0) + h(x, y)                   # draw offset
wait = lambda n: b(5, 0, n)                            # later ends (127) pause n calls
STEP, LOOP, DONE = b(127, 0), b(119, 0), b(113, 0)      # end call / restart / flag 1 and hold
go = lambda p: b(112, 0, p)                            # switch to param p, flag 1
glyph = lambda i: b(32, 0) + h(i, 0, 0, 8, 8)          # 8x8 cell, source set by the code


def anim(sheet, size, frames, dy, delay, end=DONE):
    return (chr_(sheet, size, size) + acc(0, dy) + wait(delay)
            + b''.join(frame(f) + STEP for f in frames) + end)


ship = img(26, 24, 24) + acc(-12, -24)
boom = anim(3, 32, (0, 1, 2, 3), 0, 1)


def unit(sheet, f, size):  # 0 idle, 10 shot pose (back to 0), 2 death (flag 1: removed)
    pose = chr_(sheet, size, size) + frame(f) + acc(0, -size // 2)
    return {0: pose + LOOP, 10: pose + go(0), 2: anim(3, 32, (0, 1, 2, 3), -size // 2, 1)}


def shot(sheet, f, w, hh):
    return {0: chr_(sheet, w, hh) + frame(f) + LOOP}


ctl = {0: img(100, 80, 80) + acc(-40, -40) + LOOP}
for p in range(10, 19):
    ctl[p] = img(100, 80, 80) + frame(1) + acc(-40, -40) + LOOP
for p, (i, w, hh) in ((20, (101, 40, 40)), (22, (102, 40, 40)), (24, (103, 60, 50))):
    ctl[p] = img(i, w, hh) + acc(-w // 2, -hh // 2) + LOOP
    ctl[p + 1] = img(i, w, hh) + frame(1) + acc(-w // 2, -hh // 2) + LOOP
shield = chr_(3, 32, 32) + frame(3) + acc(0, -12)
ACTS = {0: {0: shot(6, 0, 6, 14)[0], 28: chr_(6, 64, 64) + frame(3) + LOOP},   # player shot, bomb
        1: {0: anim(3, 8, (0,), 0, 2), 27: shield + LOOP, 30: shield + go(27),
            29: glyph(22) + LOOP, 31: anim(3, 16, (1, 2), 0, 1)},   # shield, text, pickup
        21: shot(6, 1, 8, 8), 27: shot(6, 2, 12, 12), 28: shot(6, 2, 12, 12),
        31: shot(3, 1, 16, 16), 34: shot(3, 1, 16, 16), 40: shot(6, 0, 6, 14),
        38: {0: boom, 2: anim(3, 8, (0, 1), 0, 1)},              # death burst, hit spark
        69: {0: ship + LOOP},                                    # save screen ship
        # player; 12 bomb (flag 1 ends it), 2 death: flag 1 once (112) so the continue screen
        # is entered once, then 1 (nothing drawn) until the respawn sets 0. The death ends on an
        # empty plain image: the code shifts the frame of a chr left on the ship under param 1
        100: {0: ship + LOOP, 12: ship + wait(24) + STEP + DONE, 1: LOOP,
              2: anim(3, 32, (0, 1, 2, 3), -12, 2, img(0, 0, 0) + go(1))},
        101: unit(2, 0, 20), 102: unit(2, 1, 28), 103: unit(5, 0, 64),
        104: unit(4, 0, 16), 105: unit(4, 1, 16), 106: unit(4, 2, 16), 107: unit(4, 3, 16),
        121: ctl}                                                # touch controls


def act(params):  # params without code run the lowest one given
    code, pos, offs = b'', 64, {}
    for p, c in params.items():
        offs[p] = pos + len(code)
        code += c
    return h(*[offs.get(p, offs[min(params)]) for p in range(32)]) + code


acts, data = [], b''
for i in range(122):                                    # ids 0-121; unused ones draw nothing
    acts.append(len(data))
    data += act(ACTS.get(i, {0: LOOP}))
actbin = struct.pack('<%di' % (len(acts) + 1), len(acts), *acts) + data

# ---- maps.dat: short offsets of items; items 0-2 spawn lists of 16-byte records (marker, 14
# bytes: level, class, x, y short, pattern, act, delay, wait, speed, ai row, drop, flags lo/hi)
# ending at marker 32767; items 3, 4 tile maps; items 21+ trigger lists (trigger type c -> c+20)
EASY, HARD, ENEMY, PLAYER, BOSS = 0x100, 0x8000, 2, 1, 0x200


def rec(cls, x, y, pat, act_, speed, delay=0, wait_=0, ai_=-1, drop=0, flags=ENEMY | EASY | HARD):
    return h(1) + b(1, cls, x) + h(y) + b(pat, act_, delay, wait_, speed, ai_, drop) + struct.pack('<H', flags)


def spawn(*recs):
    return b''.join(recs) + h(32767)


S, M = lambda *a, **k: rec(2, *a, **k), lambda *a, **k: rec(3, *a, **k)
WAVES = {  # top edge is y 5 (screen y -10); x in 32-px columns from the centre
    21: [S(-2, 5, 3, 101, 3), S(0, 5, 3, 101, 3, 6, drop=2), S(2, 5, 3, 101, 3, 12)],
    22: [S(-3, 5, 5, 101, 2), S(3, 5, 4, 101, 2), S(-3, 5, 5, 101, 2, 10, drop=5),
         S(3, 5, 4, 101, 2, 10)],
    23: [M(-2, 5, 12, 102, 2, 0, 40, drop=1), M(2, 5, 12, 102, 2, 0, 40, drop=1)],
    24: [S(x, 5, 20, 101, 3, 4 * i, 20, drop=2) for i, x in enumerate((-3, -1, 1, 3))]
        + [S(0, 5, 3, 101, 4, 0, flags=ENEMY | HARD)],
    25: [M(-3, 5, 7, 102, 2, drop=4), M(3, 5, 6, 102, 2, 8, drop=2), S(0, 5, 3, 101, 3, 16)],
    26: [rec(4, 0, 5, 3, 103, 2, ai_=0, flags=ENEMY | EASY | HARD | BOSS)],
    27: [S(x, 5, 3, 101, 3, 5 * i) for i, x in enumerate((-3, -1, 1, 3))],
    28: [M(-2, 5, 20, 102, 2, 0, 30, drop=1), S(3, 5, 4, 101, 3, 0, drop=5),
         S(-3, 5, 5, 101, 3, 8)],
    29: [S(-3, 5, 7, 101, 3), S(3, 5, 6, 101, 3), S(-1, 5, 3, 101, 4, 10),
         S(1, 5, 3, 101, 4, 10, drop=2), M(0, 5, 12, 102, 2, 20, 30, drop=4, flags=ENEMY | HARD)],
    30: [M(-2, 5, 12, 102, 2, 0, 40, drop=1), M(2, 5, 12, 102, 2, 0, 40, drop=5),
         S(0, 5, 3, 101, 3, 10)],
    31: [S(x, 5, 20, 101, 3, 3 * i, 15) for i, x in enumerate((-3, -2, -1, 1, 2, 3))],
    32: [rec(5, 0, 5, 3, 103, 2, ai_=1, flags=ENEMY | EASY | HARD | BOSS)],
}
# tiles: 1 grass, 2 dark grass, 3 dirt, 4 water, 5 rock, 6 road, 7 building
ROW, TOWN = [1, 2, 3, 6, 6, 3, 4, 4], [7, 7, 3, 6, 6, 3, 5, 4]


def tilemap(image, first, msg):
    cells = bytes((TOWN if r % 8 == 4 else ROW)[c] for r in range(32) for c in range(8))
    rows = [(0, 0, 0, 0)] * 40
    rows[2] = (50 + msg, 0, 0, 0)                  # message box msg at the bottom
    for i, r in enumerate((6, 11, 16, 21, 26, 32)):
        rows[r] = (first + i, 0, 0, 0)             # spawn list first + i + 20
    rows[36] = (500, 0, 0, 0)                       # halt until the boss is gone
    return h(8, 32, 32, image) + cells + h(len(rows)) + b''.join(h(*r) for r in rows)


items = {0: spawn(rec(1, 3, 8, 30, 100, 4, ai_=-1, flags=PLAYER)), 1: spawn(), 2: spawn(),
         3: tilemap(40, 1, 10), 4: tilemap(41, 7, 11)}
items.update({k: spawn(*v) for k, v in WAVES.items()})
n = max(items) + 1
mapdat, offs2 = b'', []
for i in range(n):
    offs2.append(2 * n + len(mapdat))
    mapdat += items.get(i, spawn())

os.makedirs(OUT, exist_ok=True)
for name, blob in (('misc.dat', h(*offs) + misc), ('ai.dat', ai), ('ACT.bin', actbin),
                   ('maps.dat', h(*offs2) + mapdat)):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(blob)
