#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources/game/:
Data.dat (texts, sprite table, car tables, tracks), the image pack `a` (one flat-colour PNG
that every sprite is cut from) and the sounds S0 to S4 (one quiet MIDI note each).
Run from the project root: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'game')

TEXTS = {
    0: 'Menu', 1: 'Continue', 2: 'Leave race', 3: 'Main menu', 4: 'Start', 6: 'Select', 7: 'Back',
    12: 'Press a key',
    13: 'Single race', 14: 'Cup', 15: 'Records', 16: 'Sound', 17: 'Help', 18: 'About', 19: 'Exit',
    31: 'Controls', 32: 'Race',
    33: '2/Up: gas|8/Down: brake|4 6/Left Right: steer|5/Fire: use item|Left soft key: pause',
    34: '3 laps.|Boxes give items,|strips boost.|Keep out of water!',
    35: 'Kart racing|Version 1.0',
    38: 'Off', 39: 'Low', 40: 'Medium', 41: 'Loud',
    42: 'City &1', 43: 'Coast &1', 44: 'Desert &1',
    45: 'Hopper', 46: 'Bullet', 47: 'Comet', 48: 'Tank',
    49: 'New cup', 50: 'Go on', 51: 'Bronze cup', 52: 'Silver cup', 53: 'Gold cup',
    54: 'Race &1', 55: 'New record!', 56: 'Cup lost', 57: 'Cup won!', 58: 'Next cup open',
    59: 'Tracks open', 60: 'Bonus track open',
    61: 'ABCDEFGHIJKLMNOPQRSTUVWXYZ',
    62: ' 0', 63: '.1', 64: 'ABC2', 65: 'DEF3', 66: 'GHI4', 67: 'JKL5', 68: 'MNO6', 69: 'PQRS7',
    70: 'TUV8', 71: 'WXYZ9',
}
for n in range(7):
    TEXTS[20 + n] = '&%d' % (n + 1)

# Scale of a road object or car at each of the 7 distance steps.
SCALE = [100, 85, 70, 58, 46, 35, 25]

def sprites():
    s = {}
    def put(i, w, h, ax, ay):
        s[i] = (w, h, ax, ay)
    def bottom(i, w, h):
        put(i, w, h, w // 2, h)
    for d in range(7):
        k = SCALE[d]
        cw, ch = 40 * k // 100, 22 * k // 100
        bottom(1 + d, cw, ch // 3)              # car overlay
        bottom(16 + d, cw, 4 * k // 100 + 1)     # shadow
        bottom(67 + d, cw + 6, ch + 6)          # shield
        for base, w, h in ((74, 20, 40), (81, 36, 60), (88, 50, 40), (95, 50, 40)):
            bottom(base + d, w * k // 100, h * k // 100)   # roadside objects
        bottom(127 + d, 24 * k // 100, 24 * k // 100)      # item box
        bottom(134 + d, 16 * k // 100, 10 * k // 100)      # dropped item
        bottom(142 + d, 12 * k // 100, 12 * k // 100)      # thrown item
        bottom(149 + d, 36 * k // 100, 30 * k // 100)      # explosion
    bottom(0, 10, 6)
    for d in range(3):
        put(8 + d, 6, 6, -14, 6)                # sparks right
        put(12 + d, 6, 6, 20, 6)                # sparks left
    bottom(11, 40, 4)
    bottom(15, 12, 8)
    for car in range(4):
        b = 23 + car * 11
        for f in range(5):
            bottom(b + f, 40, 22)               # near frames by steering
        for d in range(6):
            k = SCALE[d + 1]
            bottom(b + 5 + d, 40 * k // 100, 22 * k // 100)  # far frames
    for i in range(102, 105):
        put(i, 114, 20, 0, 0)                   # sky, tiled
    for i in range(105, 109):
        put(i, 20, 12, 0, 0)                    # car icons
    for i in range(109, 114):
        put(i, 16, 16, 0, 0)                    # item icons
    for i in range(114, 124):
        put(i, 8, 12, 0, 0)                     # digits
    put(124, 4, 12, 0, 0)
    put(125, 8, 12, 0, 0)
    put(126, 8, 12, 0, 0)
    put(141, 1, 1, 0, 0)
    for i in (156, 157, 158):
        put(i, 40, 6, 0, 0)                     # stat names
    put(159, 8, 12, 0, 0)
    put(160, 8, 12, 0, 0)
    for d in range(3):
        k = SCALE[2 * d]
        bottom(161 + d, 40 * k // 100, 14 * k // 100)   # crashed car
        bottom(166 + d, 40 * k // 100, 14 * k // 100)
    put(164, 24, 24, -28, -18)
    put(165, 176, 20, 88, 0)
    put(169, 4, 6, 0, 3)
    put(170, 4, 6, 0, 3)
    put(171, 1, 1, 0, 0)
    put(172, 100, 14, 50, -3)
    put(173, 80, 14, 0, 0)
    for i in (174, 175, 176):
        put(i, 80, 60, 0, 0)                    # track group pictures
    put(177, 60, 20, 30, 10)
    put(178, 60, 20, 30, 10)
    for i in range(179, 185):
        put(i, 176, 8, 0, 0)                    # hills, tiled
    put(185, 100, 50, 0, 0)
    put(186, 100, 50, 0, 0)
    put(187, 140, 100, 0, 0)
    put(188, 140, 100, 0, 0)
    return [s[i] for i in range(189)]

# Per car type (stat bars: speed, acceleration, handling):
# top speed from the row length, gain per tick from acceleration, steering from handling.
CARS = [(80, 200, 255), (242, 128, 96), (200, 200, 100), (50, 150, 230)]

def car_tables():
    steer, rows = b'', b''
    for speed, accel, handling in CARS:
        steer += struct.pack('<HH', 256 + handling * 2, 1024 + handling * 4)
    for speed, accel, handling in CARS:
        length = 50 + speed * 10 // 255
        row = bytes([16 + accel // 6] * length)
        rows += row + bytes(65 - length)
    return steer + rows

# Segment flags: right kind | surface | left kind << 5
def seg(right, surface, left, curve_after, events=b''):
    return bytes([right | surface | left << 5]) + events + struct.pack('b', curve_after)

def ramp(pos, variant=0, length=32):
    return bytes([60, pos, 0, variant, length])

def boost(pos, x=-20, width=40, length=32):
    return bytes([61, pos, x & 0xff, width, length])

def box(pos, x=-12):
    return bytes([62, pos, x & 0xff])

def track(background, width, segments):
    body = bytes([background, width, 0])
    for i, s in enumerate(segments):
        body += s if i < len(segments) - 1 else s[:-1] + bytes([127])
    return body

TRACKS = [
    # 0: city, plain road
    track(0, 140, [seg(0, 0, 0, 0), seg(0, 0, 0, 2, box(128)), seg(0, 0, 0, 2), seg(3, 0, 3, 0, boost(64)),
                   seg(0, 0, 0, -2), seg(0, 0, 0, -2, box(96)), seg(3, 0, 3, 0), seg(0, 0, 0, 3),
                   seg(0, 0, 0, 0, box(160)), seg(0, 0, 0, -3), seg(0, 0, 0, 0), seg(0, 0, 0, 0)]),
    # 1: city, water on the right
    track(0, 140, [seg(0, 8, 0, 0), seg(1, 8, 0, 0, box(64)), seg(1, 8, 0, 2), seg(1, 8, 0, 2, boost(128)),
                   seg(2, 8, 2, 0), seg(0, 8, 0, -3), seg(0, 8, 0, 0, box(100)), seg(4, 8, 4, 2),
                   seg(4, 8, 4, 0), seg(1, 8, 0, -2), seg(1, 8, 0, 0), seg(0, 8, 0, 0)]),
    # 2: city, a ramp
    track(0, 150, [seg(0, 16, 0, 0), seg(0, 16, 0, 0, box(128)), seg(5, 16, 5, 3), seg(5, 16, 5, 0),
                   seg(0, 16, 0, 0, ramp(96, 0)), seg(0, 16, 0, -3), seg(2, 16, 2, 0, boost(80, 0)),
                   seg(2, 16, 2, 2), seg(0, 16, 0, 0, box(64, 8)), seg(0, 16, 0, -2), seg(3, 16, 3, 0),
                   seg(0, 16, 0, 0)]),
    # 3: coast, water on the left
    track(1, 140, [seg(0, 0, 1, 0), seg(0, 0, 1, -2, box(128)), seg(0, 0, 1, 0), seg(4, 0, 1, 2, boost(64, -40)),
                   seg(4, 0, 4, 0), seg(3, 0, 3, 3), seg(3, 0, 3, 0, box(96)), seg(0, 0, 1, -3),
                   seg(0, 0, 1, 0, ramp(128, 1)), seg(0, 0, 1, 0), seg(5, 0, 5, 0), seg(0, 0, 0, 0)]),
    # 4: coast, water both sides
    track(1, 150, [seg(1, 8, 1, 0), seg(1, 8, 1, 2, box(64)), seg(1, 8, 1, 0), seg(0, 8, 0, -2),
                   seg(2, 8, 2, 0, boost(128, 10)), seg(2, 8, 2, 3), seg(1, 8, 1, 0, box(96, -30)), seg(1, 8, 1, -3),
                   seg(5, 8, 5, 0), seg(5, 8, 5, 0, ramp(64, 0)), seg(0, 8, 0, 0), seg(0, 8, 0, 0)]),
    # 5: coast, long and winding
    track(1, 140, [seg(3, 0, 3, 0), seg(3, 0, 3, 3), seg(3, 0, 3, 0, box(128)), seg(0, 16, 0, -3),
                   seg(0, 16, 0, 0, boost(64)), seg(2, 16, 2, 2), seg(2, 16, 2, -2), seg(4, 0, 4, 0, box(80)),
                   seg(4, 0, 4, 3), seg(1, 0, 1, 0), seg(1, 0, 1, -3), seg(0, 0, 0, 0, ramp(128, 1)),
                   seg(0, 0, 0, 0), seg(0, 0, 0, 0)]),
    # 6: desert
    track(2, 150, [seg(5, 8, 5, 0), seg(5, 8, 5, 2, box(128)), seg(5, 8, 5, 0), seg(2, 8, 2, 0, ramp(64, 0)),
                   seg(2, 8, 2, -3), seg(5, 8, 5, 0, boost(128)), seg(5, 8, 5, 3), seg(4, 8, 4, 0, box(64, 20)),
                   seg(4, 8, 4, -2), seg(5, 8, 5, 0), seg(5, 8, 5, 0), seg(5, 8, 5, 0)]),
    # 7: desert, oasis
    track(2, 140, [seg(5, 16, 5, 0), seg(1, 16, 5, -3, box(128)), seg(1, 16, 5, 0), seg(5, 0, 1, 3, boost(64, -30)),
                   seg(5, 0, 1, 0), seg(0, 0, 0, 0, ramp(128, 1)), seg(0, 0, 0, 2), seg(3, 8, 3, 0, box(96)),
                   seg(3, 8, 3, -2), seg(5, 16, 5, 0), seg(5, 16, 5, 0), seg(5, 16, 5, 0)]),
    # 8: desert at night
    track(2, 150, [seg(0, 24, 0, 0), seg(0, 24, 0, -2, box(128)), seg(0, 24, 0, 0), seg(0, 24, 0, 2, boost(64)),
                   seg(0, 24, 0, 0), seg(0, 24, 0, 3, ramp(96, 0)), seg(0, 24, 0, 0), seg(0, 24, 0, -3, box(96)),
                   seg(0, 24, 0, 0), seg(0, 24, 0, 0), seg(0, 24, 0, 0), seg(0, 24, 0, 0)]),
]

def data_dat():
    out = b''
    for i in range(73):
        t = TEXTS.get(i, '')
        out += bytes([len(t)]) + t.encode('utf-16-be')
    assert len(out) <= 1145, len(out)
    out += bytes(1145 - len(out))
    table = sprites()
    out += bytes(4) + struct.pack('<i', len(table))
    for w, h, ax, ay in table:
        out += struct.pack('<HHHHhh', 0x8000, 0, w, h, ax, ay)
    assert len(out) <= 3530, len(out)
    out += bytes(3530 - len(out))
    out += car_tables()
    for t in TRACKS:
        out += t
    return out

def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def image_pack():
    sheet = png(176, 208, (96, 96, 112))
    # images 0 and 1 are both the sheet
    table = struct.pack('<iiii', 16, len(sheet), 16, len(sheet))
    return struct.pack('<i', 4 + len(table) + len(sheet)) + table + sheet

def midi(note):
    track = (b'\x00\xc0\x00' + b'\x00\x90' + bytes([note, 32]) + b'\x60\x80' + bytes([note, 0])
             + b'\x00\xff\x2f\x00')
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'Data.dat': data_dat(), 'a': image_pack()}
    for i, note in enumerate((60, 72, 48, 67, 64)):
        files['S%d' % i] = midi(note)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)

if __name__ == '__main__':
    main()
