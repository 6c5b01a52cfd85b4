#!/usr/bin/env python3
"""Placeholder art: image.bin (EffectPool.loadImage) and pak/N.chr (EffectPool.loadChr).

Every PNG is paletted (PLTE + tRNS, index 0 transparent) so PaletteImageLoader can tint it, and
every image is embedded in image.bin (a zero-length entry breaks loadTintedImage).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'assets')

PAL = [(0, 0, 0), (0, 0, 0), (255, 255, 255), (128, 128, 128), (220, 40, 40), (240, 140, 30),
       (250, 226, 0), (60, 180, 60), (60, 220, 230), (50, 80, 200), (150, 60, 200), (20, 30, 80),
       (120, 80, 40), (30, 100, 40), (200, 200, 200), (60, 60, 60), (100, 150, 230), (200, 180, 120)]
T, BLACK, WHITE, GREY, RED, ORANGE, YELLOW, GREEN, CYAN, BLUE, PURPLE, NAVY, BROWN, DKGREEN, \
    LTGREY, DKGREY, SKY, SAND = range(18)

# 3x5 font: five rows of three bits, one octal digit per row
FONT = dict(zip('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:;?+<()!-. ', (
    '25755 65656 34443 65556 74647 74644 34553 55755 72227 11152 55655 44447 57755 65555 25552 '
    '65644 25563 65655 34216 72222 55557 55552 55775 55255 55222 71247 75557 26227 61247 61216 '
    '55711 74616 34757 71222 75757 75716 02020 02024 61202 02720 12421 24442 21112 22202 00700 '
    '00002 00000').split()))


class Img:
    def __init__(self, w, h, c=T):
        self.w, self.h = w, h
        self.px = [bytearray([c]) * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for yy in range(max(y, 0), min(y + h, self.h)):
            for xx in range(max(x, 0), min(x + w, self.w)):
                self.px[yy][xx] = c

    def box(self, x, y, w, h, c, line, t=1):  # filled box with an outline
        self.rect(x, y, w, h, line)
        self.rect(x + t, y + t, w - 2 * t, h - 2 * t, c)

    def disc(self, cx, cy, r, c):
        for yy in range(self.h):
            for xx in range(self.w):
                if (xx + 0.5 - cx) ** 2 + (yy + 0.5 - cy) ** 2 <= r * r:
                    self.px[yy][xx] = c

    def tri(self, x, y, w, h, c, down=False):  # isosceles triangle, apex up (or down)
        for i in range(h):
            half = (w * (i + 1) / h) / 2
            self.rect(int(x + w / 2 - half + 0.5), y + (h - 1 - i if down else i), max(1, int(2 * half + 0.5)), 1, c)

    def text(self, s, x, y, c, cw=3, ch=5, adv=None):  # glyphs scaled to cw x ch
        for i, chr_ in enumerate(s):
            g = FONT[chr_]
            for yy in range(ch):
                bits = int(g[yy * 5 // ch], 8)
                for xx in range(cw):
                    if bits & (4 >> (xx * 3 // cw)):
                        self.rect(x + i * (adv or cw + cw // 3 + 1) + xx, y + yy, 1, 1, c)

    def ctext(self, s, c, cw, ch, shadow=None):  # centred in the image
        adv = cw + cw // 3 + 1
        x, y = (self.w - len(s) * adv + cw // 3 + 1) // 2, (self.h - ch) // 2
        if shadow is not None:
            self.text(s, x + 1, y + 1, shadow, cw, ch)
        self.text(s, x, y, c, cw, ch)

    def paste(self, o, x, y):
        for yy in range(o.h):
            for xx in range(o.w):
                if o.px[yy][xx] != T:
                    self.rect(x + xx, y + yy, 1, 1, o.px[yy][xx])

    def png(self):
        def chunk(t, d):
            return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        raw = b''.join(b'\0' + bytes(r) for r in self.px)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', bytes(v for rgb in PAL for v in rgb)) + chunk(b'tRNS', b'\0')
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def label(w, h, s, c, cw, ch, bg=T, line=None, shadow=None):
    im = Img(w, h, bg)
    if line is not None:
        im.box(0, 0, w, h, bg, line)
    im.ctext(s, c, cw, ch, shadow)
    return im


def strip(frames):  # frames side by side in one row
    im = Img(sum(f.w for f in frames), max(f.h for f in frames))
    x = 0
    for f in frames:
        im.paste(f, x, 0)
        x += f.w
    return im


def ship(w, h, c):
    im = Img(w, h)
    im.tri(0, 0, w, h, c)
    im.rect(w // 2 - 1, h // 3, 2, h // 2, WHITE)
    return im


def disc(d, c, core=None):
    im = Img(d, d)
    im.disc(d / 2, d / 2, d / 2, c)
    if core is not None:
        im.disc(d / 2, d / 2, d / 4, core)
    return im


def grid_font(cell, cw, ch, c):  # 12x4 cells: A-Z, 0-9, ':' ';' '?' '+' blank '<' END
    im = Img(12 * cell, 4 * cell)
    for n, s in enumerate('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:;?+ <'):
        im.text(s, n % 12 * cell + (cell - cw) // 2, n // 12 * cell + (cell - ch) // 2, c, cw, ch)
    im.text('END', 6 * cell + 1, 3 * cell + (cell - 5) // 2, YELLOW, 3, 5, 4)
    return im


def dialog_frame():  # tiles TL,T,TR,L,R,BL,B,BR; fill read at x 40..51
    im = Img(96, 12, NAVY)
    sides = ['tl', 't', 'tr', 'l', 'r', 'bl', 'b', 'br']
    for i, s in enumerate(sides):
        x = i * 12
        if 't' in s: im.rect(x, 0, 12, 2, WHITE)
        if 'b' in s: im.rect(x, 10, 12, 2, WHITE)
        if 'l' in s: im.rect(x, 0, 2, 12, WHITE)
        if 'r' in s: im.rect(x + 10, 0, 2, 12, WHITE)
    return im


def tiles(colours):  # 8 tiles of 32x32 in a row, tile 0 unused, each with a darker edge
    im = Img(256, 32)
    for i, (c, edge) in enumerate(colours, 1):
        im.box(i * 32, 0, 32, 32, c, edge)
        im.rect(i * 32 + 12, 12, 8, 8, edge)
    return im


def pad(pressed):
    im = Img(80, 80)
    im.disc(40, 40, 39, LTGREY if pressed else GREY)
    im.rect(30, 8, 20, 64, DKGREY)
    im.rect(8, 30, 64, 20, DKGREY)
    for x, y, dn in ((33, 10, 0), (33, 62, 1)):
        im.tri(x, y, 14, 8, WHITE, dn)
    im.rect(12, 33, 6, 14, WHITE)
    im.rect(62, 33, 6, 14, WHITE)
    return im


def button(w, h, s, c, pressed):
    im = Img(w, h)
    if w == h:
        im.disc(w / 2, h / 2, w / 2 - 1, WHITE if pressed else c)
        im.disc(w / 2, h / 2, w / 2 - 3, c)
    else:
        im.box(0, 0, w, h, c, WHITE if pressed else DKGREY, 2)
    im.ctext(s, YELLOW if pressed else WHITE, 6, 10)
    return im


def images():
    im = {}
    im[1] = label(200, 60, 'DALREVAN', NAVY, 15, 25, WHITE)
    wipe = []
    for k in range(5):
        f = Img(32, 32)
        f.rect(16 - 4 * k, 16 - 4 * k, 8 * k, 8 * k, BLACK)
        wipe.append(f)
    im[2] = strip(wipe)
    im[3] = label(220, 60, 'SIYU WAR', YELLOW, 15, 25, shadow=RED)
    im[4] = label(100, 24, 'LITE', WHITE, 9, 15, RED, WHITE)
    bg = Img(87, 300, NAVY)
    for x, y in ((10, 20), (60, 55), (30, 100), (75, 140), (15, 180), (50, 220), (70, 260), (25, 285)):
        bg.rect(x, y, 2, 2, YELLOW)
    im[5] = bg
    im[6] = shot()
    im[7] = label(43, 16, 'READY', YELLOW, 6, 10, NAVY, WHITE)
    im[8] = label(160, 40, 'GAME OVER', YELLOW, 9, 15, NAVY, WHITE, RED)
    im[9] = label(200, 12, '(C) DALREVAN', WHITE, 6, 10)
    im[10] = label(120, 24, 'RANKING', YELLOW, 9, 15, shadow=RED)
    for n, c in ((11, WHITE), (12, YELLOW)):
        d = Img(80, 9)
        for i in range(10):
            d.text(str(i), i * 8 + 1, 0, c, 6, 9)
        im[n] = d
    im[13] = grid_font(10, 6, 8, WHITE)
    im[14] = Img(8, 8)
    im[14].tri(0, 1, 8, 6, YELLOW, True)
    im[15] = dialog_frame()
    im[16] = Img(16, 16)
    im[16].tri(0, 0, 16, 8, YELLOW)
    im[16].tri(0, 8, 16, 8, YELLOW, True)
    g = Img(22, 80)
    for k in range(4):
        g.box(0, k * 20, 22, 20, DKGREY, WHITE)
        for b in range(k):
            g.rect(3 + b * 6, k * 20 + 4, 4, 12, [GREEN, YELLOW, RED][b])
    im[17] = g
    im[18] = Img(28, 18)
    im[18].paste(ship(16, 18, CYAN), 0, 0)
    im[18].text('X', 19, 6, WHITE, 6, 9)
    b = Img(128, 10)
    b.box(0, 0, 128, 6, GREEN, WHITE)
    b.rect(0, 0, 2, 6, DKGREY)
    b.rect(0, 6, 128, 4, ORANGE)
    im[19] = b
    im[20] = disc(8, RED, YELLOW)
    im[22] = grid_font(8, 6, 7, WHITE)
    im[23] = Img(34, 34)
    im[23].box(0, 0, 34, 34, T, YELLOW, 2)
    im[24] = strip([Img(32, 32) for _ in range(4)])
    for k, d in enumerate((8, 16, 24, 32)):
        im[24].paste(disc(d, ORANGE, YELLOW), k * 32 + 16 - d // 2, 16 - d // 2)
    im[26] = ship(24, 24, CYAN)  # player ship as a plain image (art-requests.md)
    im[40] = tiles([(GREEN, DKGREEN), (DKGREEN, BLACK), (BROWN, DKGREY), (BLUE, NAVY),
                    (GREY, DKGREY), (DKGREY, BLACK), (SAND, BROWN)])
    im[41] = tiles([(SAND, BROWN), (BROWN, DKGREY), (ORANGE, BROWN), (SKY, BLUE),
                    (LTGREY, GREY), (GREY, DKGREY), (RED, BROWN)])
    im[55] = tiles([(NAVY, BLACK), (DKGREY, BLACK), (PURPLE, NAVY), (BLUE, BLACK),
                    (GREY, BLACK), (BLACK, DKGREY), (CYAN, NAVY)])
    im[69] = label(140, 24, 'CONTINUE?', YELLOW, 9, 15, shadow=RED)
    br = Img(32, 48, BROWN)
    br.rect(0, 20, 32, 2, SAND)
    br.rect(0, 26, 32, 2, SAND)
    im[71] = br
    fr = Img(480, 320, NAVY)
    fr.rect(116, 6, 248, 308, SKY)
    fr.rect(120, 10, 240, 300, T)
    im[90] = fr
    im[100] = strip([pad(False), pad(True)])
    for n, s, c in ((101, 'A', RED), (102, 'B', BLUE)):
        im[n] = strip([button(40, 40, s, c, False), button(40, 40, s, c, True)])
    im[103] = strip([button(60, 50, 'MENU', GREEN, False), button(60, 50, 'MENU', GREEN, True)])
    im[121] = Img(480, 320, WHITE)
    return im


def chrs():
    """id -> list of frame images; each frame is one tile drawn centred."""
    return {
        1: [ship(24, 24, CYAN)],
        2: [disc(20, RED, BLACK), disc(28, ORANGE, BROWN)],
        3: [disc(d, ORANGE, YELLOW) for d in (8, 16, 24, 32)],
        4: [label(16, 16, s, WHITE, 6, 10, c, WHITE) for s, c in (('P', RED), ('B', BLUE), ('S', GREEN), ('1', PURPLE))],
        5: [label(64, 48, 'BOSS', WHITE, 6, 10, PURPLE, WHITE)],
        6: [shot(), disc(8, RED, YELLOW), disc(12, PURPLE, WHITE), disc(64, SKY, WHITE)],
    }


def shot():
    f = Img(6, 14)
    f.box(0, 0, 6, 14, YELLOW, ORANGE)
    return f


def chr_bytes(frames):
    sheet = strip(frames)
    tiles_, recs, x = [b'\0\0\0\0'], b'', 0
    for n, f in enumerate(frames, 1):
        tiles_.append(struct.pack('BBbb', x, 0, f.w, f.h))
        recs += struct.pack('bbb', n, -(f.w // 2), -(f.h // 2)) + b'\0' * 9
        x += f.w
    png = sheet.png()
    return (b'\0' * 8 + bytes([len(tiles_)]) + b''.join(tiles_) + bytes([len(frames)]) + recs
            + struct.pack('<h', len(png)) + png)


def main():
    im = images()
    count = 257  # table covers every id 0..255, so no id reads PNG bytes as offsets
    blobs = [im[i].png() if i in im else b'' for i in range(count - 1)]
    offs, pos = [], 0
    for b in blobs:
        offs.append(pos)
        pos += len(b)
    offs.append(pos)
    os.makedirs(os.path.join(OUT, 'pak'), exist_ok=True)
    with open(os.path.join(OUT, 'image.bin'), 'wb') as f:
        f.write(struct.pack('<%di' % (count + 1), count, *offs) + b''.join(blobs))
    for n, frames in chrs().items():
        with open(os.path.join(OUT, 'pak', '%d.chr' % n), 'wb') as f:
            f.write(chr_bytes(frames))
    print('image.bin: %d entries, %d bytes; chr %s' % (count, pos, sorted(chrs())))


if __name__ == '__main__':
    main()
