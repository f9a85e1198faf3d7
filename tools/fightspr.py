#!/usr/bin/env python3
"""Writes src/main/resources/fightSpr.tbd, the binary GameView.loadFightSprites reads, from fightSpr.txt beside it.

Layout (big-endian): int count; per row: byte id, UTF name, 15 x int stats, int exp, int gold,
UTF skill ids, UTF "model,images", UTF description (UTF = u16 length + UTF-8 bytes, as writeUTF)."""
import os
import struct

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def main():
    with open(os.path.join(RES, 'fightSpr.txt'), encoding='utf-8') as f:
        rows = [line.rstrip('\n').split('|') for line in f if line.strip() and not line.startswith('#')]
    out = bytearray(struct.pack('>i', len(rows)))
    for i, (rid, name, stats, exp, gold, skills, images, desc) in enumerate(rows):
        values = [int(v) for v in stats.split(',')]
        if int(rid) != i or len(values) != 15:
            raise SystemExit('row %s: ids must run 0..n-1 and have 15 stats' % rid)
        out += struct.pack('>b', i) + utf(name) + struct.pack('>15i', *values)
        out += struct.pack('>ii', int(exp), int(gold)) + utf(skills) + utf(images) + utf(desc)
    with open(os.path.join(RES, 'fightSpr.tbd'), 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
