#!/usr/bin/env python3
"""Writes the world's binaries into src/main/resources: /spr.tbd and /faceSpr.tbd (int count; per record
short id, UTF name, UTF animation, UTF "image,image"; the layout GameView.loadSprTable/loadFaceSprites read),
the flat-colour actor, portrait and effect animations (action/m_*.a, p_*.a) with their images, and the
tileset action/m_tiles.p. Actors: poses 0-3 walk up/down/left/right (2 frames), 4-7 stand. Portraits: pose 0
closed mouth, pose 1 talking, drawn at (0,272) as a 64x64 square at (8,160)."""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
ACT = os.path.join(RES, 'action')


def png(w, h, pix):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)
    raw = b''.join(b'\0' + b''.join(bytes(pix(x, y)) for x in range(w)) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def image(name, w, h, pix):
    """.p = PNG less its first 16 and last 12 bytes: u32 length, then the body in 100-byte blocks, last first."""
    body = png(w, h, pix)[16:-12]
    k = len(body) // 100
    out = struct.pack('>I', len(body)) + body[100 * k:] + b''.join(body[100 * i:100 * i + 100] for i in range(k - 1, -1, -1))
    open(os.path.join(ACT, name + '.p'), 'wb').write(out)


def rgb(c):
    return (c >> 16) & 255, (c >> 8) & 255, c & 255


def flat(name, w, h, c):
    image(name, w, h, lambda x, y: rgb(c))


def animation(name, layers, anims, w, h, poses):
    """layers: [[(x,y,w,h)]]; anims: [([(layer, rect, transform, dx, dy)], (bx,by,bw,bh))]; poses: [[anim]]."""
    b = struct.pack('>b', len(layers))
    for rects in layers:
        b += struct.pack('>h', len(rects)) + b''.join(struct.pack('>hhBB', *r) for r in rects)
    b += struct.pack('>h', len(anims))
    for parts, bounds in anims:
        b += struct.pack('>B', len(parts)) + b''.join(struct.pack('>BhBhh', *p) for p in parts)
        b += struct.pack('>?hhhh', False, *bounds)
    b += struct.pack('>BBh', w, h, len(poses))
    for frames in poses:
        b += struct.pack('>B', len(frames)) + b''.join(struct.pack('>h', f) for f in frames) + b'\0\0'
    open(os.path.join(ACT, name + '.a'), 'wb').write(b)


def table(path, recs):
    def utf(s):
        return struct.pack('>H', len(s.encode('utf-8'))) + s.encode('utf-8')
    out = struct.pack('>i', len(recs)) + b''.join(struct.pack('>h', i) + utf(n) + utf(a) + utf(im)
                                                  for i, (n, a, im) in enumerate(recs))
    open(os.path.join(RES, path), 'wb').write(out)


def actor(name, w, h, c, eyes):
    flat(name, w, h, c)
    eyepos = [[], [(w // 2 - 4, 5), (w // 2 + 1, 5)], [(2, 5)], [(w - 5, 5)]]
    anims = [([(0, 0, 0, 0, -f)] + [(1, 0, 0, ex, ey - f) for ex, ey in (eyepos[d] if eyes else [])], (0, 0, w, h))
             for d in range(4) for f in range(2)]
    layers = [[(0, 0, w, h)]] + ([[(0, 0, 3, 3)]] if eyes else [])
    animation(name, layers, anims, w, h, [[2 * d, 2 * d + 1] for d in range(4)] + [[2 * d] for d in range(4)])
    return name + (',m_eye' if eyes else '')


def light():
    """The one-shot light of a transformation: pose 0, 8 frames, centred on a 16x24 actor."""
    flat('m_guang', 24, 24, 0xFFFFFF)
    sizes = [4, 8, 12, 16, 20, 16, 8, 4]
    animation('m_guang', [[(0, 0, z, z) for z in sizes]],
              [([(0, i, 0, 8 - z // 2, 12 - z // 2)], (0, 0, 16, 24)) for i, z in enumerate(sizes)], 16, 24,
              [list(range(8))])
    return 'm_guang'


def face(name, c):
    flat(name, 64, 64, c)
    base = [(0, 0, 0, 8, -112), (1, 2, 0, 26, -92), (1, 2, 0, 44, -92)]
    animation(name, [[(0, 0, 64, 64)], [(0, 0, 16, 3), (0, 0, 16, 8), (0, 0, 6, 6)]],
              [(base + [(1, 0, 0, 32, -68)], (8, -112, 64, 64)), (base + [(1, 1, 0, 32, -70)], (8, -112, 64, 64))],
              64, 64, [[0], [1, 0]])
    return name + ',p_mouth'


TILES = [0x4A9A3A, 0xC8A064, 0x808080, 0x3060C0, 0xA0703C, 0x206020, 0xA03030, 0x604020, 0x705030, 0x2A7A2A]


def tile(x, y):
    t, tx = divmod(x, 16)
    c = 0x5A3A1A if t == 5 and 6 <= tx <= 9 and y >= 10 else TILES[t]
    if tx == 0 or y == 0 or (t in (0, 9) and (tx * 7 + y * 3) % 11 == 0):
        c = (c >> 1) & 0x7F7F7F
    return rgb(c)


def main():
    flat('m_eye', 3, 3, 0x101010)
    flat('p_mouth', 16, 8, 0x401010)
    people = [('白若飞', 'm_brf', 0x3050D0), ('李玉儿', 'm_lye', 0xE070A0), ('林可欣', 'm_lkx', 0x30A050),
              ('店小二', 'm_xiaoer', 0xE0C040), ('掌柜', 'm_zhanggui', 0xE08030), ('铁匠', 'm_tiejiang', 0x707070),
              ('村民', 'm_cunmin', 0xB09070)]
    sprites = [(n, a, actor(a, 16, 24, c, True)) for n, a, c in people]
    sprites += [('野猪', 'm_yezhu', actor('m_yezhu', 20, 16, 0x8A3A2A, True)),
                ('山贼', 'm_shanzei', actor('m_shanzei', 16, 24, 0x603080, True)),
                ('女娲', 'm_nvwa', actor('m_nvwa', 16, 24, 0xF0E0A0, True)),
                ('光', 'm_guang', light()),
                ('矿石', 'm_kuang', actor('m_kuang', 16, 16, 0x505058, False)),
                ('说书人', 'm_shuoshu', actor('m_shuoshu', 16, 24, 0x40A0A0, True))]
    table('spr.tbd', sprites)
    faces = [('白若飞', 'p_brf', 0x3050D0), ('李玉儿', 'p_lye', 0xE070A0), ('林可欣', 'p_lkx', 0x30A050),
             ('店小二', 'p_xiaoer', 0xE0C040), ('掌柜', 'p_zhanggui', 0xE08030), ('剑魂', 'p_jianhun', 0xA0C0E0),
             ('铁匠', 'p_tiejiang', 0x707070), ('女娲', 'p_nvwa', 0xF0E0A0), ('山贼', 'p_shanzei', 0x603080),
             ('说书人', 'p_shuoshu', 0x40A0A0)]
    table('faceSpr.tbd', [(n, a, face(a, c)) for n, a, c in faces])
    image('m_tiles', 16 * len(TILES), 16, tile)


if __name__ == '__main__':
    main()
