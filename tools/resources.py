#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the texts from tools/english.txt in the
format GameCanvas.loadText reads, and placeholder art and sound. The art is blank (transparent)
at the sizes the drawing code expects, the sounds are silent. Run it from anywhere; the output
is committed, so the build does not need it."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
FIGHTERS = 5
SPRITE_COUNTS = [34, 35, 36, 37, 38]   # GameConstants.spriteCounts
FRAME_COUNT = 34                        # GameConstants.frameCounts
PART_COUNT = 3                          # GameConstants.partCounts
EFFECT_IMAGES = 72


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(width, height):
    """A blank RGBA image."""
    raw = b''.join(b'\0' + b'\0' * 4 * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def texts():
    lines = open(os.path.join(HERE, 'english.txt'), encoding='ascii').read().split('\n')[:174]
    entries, index, offset = b'', b'', 3 + 2 * len(lines)
    for line in lines:
        data = line.encode('ascii')
        index += struct.pack('>H', offset + len(entries))
        entries += struct.pack('>H', len(data)) + data
    body = index + entries
    # length field, one skipped byte, then the table; offsets count from the file start
    return struct.pack('>H', len(body) + 1) + b'\0' + body


def palette():
    colours = b''.join(bytes((i, i, i)) for i in range(256))
    return chunk(b'PLTE', colours)


def sprite(width, height):
    """One /sprN record: the chunks MapRenderer.buildPng splices, for a blank palette image."""
    pixels = bytes(width * height)
    ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    size = (width + 1) * height
    idat_head = struct.pack('>I', size + 11) + b'IDAT' + b'\x78\x01' + struct.pack('<BHH', 1, size, size ^ 0xffff)

    def tail(rows):
        raw = b''.join(b'\0' + rows[r * width:(r + 1) * width] for r in range(height))
        adler = struct.pack('>I', zlib.adler32(raw))
        crc = zlib.crc32(idat_head[4:] + raw + adler)
        return adler + struct.pack('>I', crc)

    mirrored = b''.join(pixels[r * width:(r + 1) * width][::-1] for r in range(height))
    return bytes((width, height, 0, 0)) + ihdr + idat_head + pixels + tail(pixels) + tail(mirrored)


def frames(records):
    """/dataN and /effects_partsN: per frame a count byte, then six shorts per part."""
    out = b''
    for parts in records:
        out += struct.pack('>b', len(parts))
        for part in parts:
            out += struct.pack('>6h', *part)
    return out


def body_width(frame):
    if 18 <= frame <= 26 or frame == 33:
        return 40   # frames where an attack reaches out
    if frame == 31:
        return 60   # lying on the ground
    return 30


def wav(samples=80):
    data = b'\x80' * samples
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', len(data)) + data)


def main():
    os.makedirs(OUT, exist_ok=True)
    write('english', texts())
    images = {'iglogo': (100, 60), 'splash': (176, 220), 'arrows': (34, 15), 'beatthis': (110, 11),
              'title': (176, 220), 'icon': (176, 220), '60til': (8, 16),
              'foge': (92, 63), 'fire': (51, 24), 'flag': (87, 56)}
    # interface0..26: 0-4 loading screen, 5 portraits, 6-9 fonts, 11-13 menu, 14 arrow, 15 select
    # strip, 16-17 banners, 18 round intro, 19 power effect, 20 top panel, 21-25 fighters, 26 round
    interface = [(126, 20), (80, 150), (40, 20), (40, 20), (40, 100), (168, 32), (130, 96), (130, 96),
                 (234, 63), (104, 91), (8, 8), (176, 220), (150, 100), (176, 30), (7, 4), (180, 40),
                 (176, 40), (176, 40), (312, 90), (216, 18), (176, 30), (240, 100), (240, 100),
                 (240, 100), (240, 100), (240, 100), (8, 8)]
    for name, size in images.items():
        write(name + '.png', png(*size))
    for i, size in enumerate(interface):
        write('interface%d.png' % i, png(*size))
    for m in range(3):
        write('map%d' % m, bytes((6, 5)) + struct.pack('>2048h', *([0] * 2048)))
    for f in range(FIGHTERS):
        write('pal%d' % f, palette())
        write('spr%d' % f, b''.join(sprite(body_width(i) if i < FRAME_COUNT else 8, 70 if i < FRAME_COUNT else 8)
                                    for i in range(SPRITE_COUNTS[f])))
        write('data%d' % f, frames([[(i, -body_width(i) // 2, 0, 0, 0, 0)] for i in range(FRAME_COUNT)]))
        write('effects_parts%d' % f, frames([[(i, -8, 0, 0, 0, 0)] for i in range(PART_COUNT)]))
    write('efects_pal', palette())
    write('effects_spr', b''.join(sprite(16, 16) for _ in range(EFFECT_IMAGES)))
    for name in ['title', 'impact'] + ['music%d' % f for f in range(FIGHTERS)] + ['fx%d' % i for i in range(12)] \
            + ['track%d' % i for i in range(8)]:
        write(name + '.wav', wav())


main()
