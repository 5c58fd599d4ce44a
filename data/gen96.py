#!/usr/bin/env python3
"""Writes data/96/: the data the 96x65 program (GameCanvas) reads, in plainest working form.

Run by hand from the worktree root:  python3 data/gen96.py
The folder data/96 goes on the classpath root, so /0 is data/96/0.

Files
  /0        the packed resources (GameCanvas.compactResources): per entry, in index order, a
            varint size (7-bit groups, high bit = more; the size counts the type byte), the type
            byte, then for type 3 a varint count of varint-length strings, else raw bytes.
  /a /b /c  sprite/data streams 0, 1, 2 (stream n is "/" + (char)('a' + n), as in DataSprite and
            Board). An id packs the stream in id>>20 and the byte offset in id&0xFFFFF. Each
            stream starts with an int header (count<<20 | size); stream 0 follows it with `count`
            ints, the packed ids that Resource.find(n) looks up (DataSprite.getSprite). A record at
            an offset is an int header (extra count<<20 | body size), `extra` ints (sprite: its
            image ids; image: its extra palette ids; tone list: the tone ids), then the body.
"""
import os
import struct
import zlib

from pack0 import entry, strings_body

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "96")

# ---------------------------------------------------------------------------------------------
# Readable input: working values, by name
# ---------------------------------------------------------------------------------------------
UNITS = 9                 # Unit2 records in resource 12: the player (index 0) and 8 characters
PLAYER = 0                # resource 12 byte 1
LOCATIONS = 7             # stages / map places (Unit2.frames rows, stageIds, levelNames)
ACTIVITIES = 29           # activity records in resource 11 (labels[29] names them)
TONES = 17                # Resource.find(0x37).ids: one tone per sound slot (sounds[17])
TONE_LIST_INDEX = 0x37    # GameCanvas.stopSound: Resource.find(0x37)

# string tables (type 3): resource -> row count; rows read "t<res>r<row>"
STRING_ROWS = {
    0: 25,    # UI: getText(0..24)
    1: 8,     # encyclopedia: getText(65536 + cursorPos)
    2: 9,     # item names: loadItemNames fills itemNames[9]
    3: 8,     # help lines: line 6 gets the version appended
    4: 3,     # about: getText(262144..262146)
    5: 7,     # relationship level names, one per threshold (levelNames[levelIndex])
    6: 24,    # messages: getText(393216..393234), 393221 + stats[4] / 12
    7: 4,     # new-game text: getText(458752..458755)
    8: 96,    # records / names: readName, getText(524288 + 0..78)
    9: 162,   # UI strings split by loadData: 29+65+12+7+7+7+17+8+6+4
}

# text control prefixes the code reads: "@" closes the talk once read (row 60 of the records is
# the message for a character not yet met, posted on every talk with one)
PREFIX = {(8, 60): "@"}

# activity table (resource 11): one 16-byte record per activity
# (duration in minutes; cost, shown as "$" + 2 * -cost; the player's x, y during the activity)
ACTIVITY = dict(duration=30, cost=-5, attack=0, flag0=0, flag3=0, flag2=0,
                level0=48, level1=50, box0=0, box1=0)
DOOR = 1                  # activity 1, a door: free, done at once; the room then opens the map
DOOR_ACTIVITY = dict(ACTIVITY, cost=0)

# Unit2 record (resource 12): a shown flag and 28 schedule bytes (4 six-hour slots a day for 7
# days), each the location the unit stands in at that time
# (characters stand in places 2..6 and 0; place 1 is left empty, since stageIds[1] names
# resource 0, a string list, which loadStage cannot read); the player's slots are -2, which
# Unit2.canUse accepts at any place, so the player's room answers keys wherever it travels
SPOTS = [0, 2, 3, 4, 5, 6]
ANYWHERE = -2
def unit_schedule(i):
    return [ANYWHERE if i == PLAYER else SPOTS[(i - 1) % len(SPOTS)]] * 28

# map places (frameDataB rows): x, y and the places reached with left, up, right, down
# (remapByValue), a ring over the places the map can pick (place 1 shows as place 0 there)
RING = SPOTS
def place(i):
    k = RING.index(i if i in RING else 0)
    prev, nxt = RING[k - 1], RING[(k + 1) % len(RING)]
    return [12 + 12 * i, 20 + 4 * (i % 3), prev, prev, nxt, nxt]
PLACES = [place(i) for i in range(LOCATIONS)]
# actor positions per stage (Unit2.frames rows): x, y for slot 0, x, y for slot 1
ACTOR_SLOTS = [[30, 50, 66, 50]] * LOCATIONS
STAGE_TINTS = [0x808080] * LOCATIONS   # tintA/B/C: colours by stage

# the other blob-14 byte tables: a count byte and that many bytes (plain working values)
DEFAULT_TABLE = [0] * 40       # per-activity / per-character / per-talk-action tables: 0 is valid
SCRIPT_BYTES = [1 if a == DOOR else 0 for a in range(40)]   # blobTable: a door names one place
                               # (unitTable, dataBuffer, unitClass: the player's animation, the
                               # prop's animation and the player's layer state per activity)
NO_ANIMATION = [0xFF] * ACTIVITIES   # menuActions: no item animation after an activity
THRESHOLDS = [0, 1, 2, 3, 4, 5, 6]                  # the 7 relationship levels; the wheel's
                                                    # root entry 58 + t needs level and stat >= [t]
CODES = list(range(8))                              # shop rows: labels[c], costs[c] (c < 29)
LOOKUP = [0] * 48                                   # (chapter-1)*12 + build*3 + column -> route
ROUTES = [0, 0, 0, 1, 1, 0]                         # routeTable: 6 ints per record
CELL_DEFAULTS = [0, 1, 1, 1]                        # cellTypes: slots 1..3 open (checkCondition)
ACTION_VALUES = [1] * 40                            # a met talk action gains 3 * 1 - 1 = 2
INVITE_ACTIVITIES = [3] * 19   # keyTableA: invitation 38 + i -> the activity done together
INVITE_PLACES = [2] * 6        # keyTableB (spellKinds): the place of invitation submenu i
# resource 13: the (level, stat) a talk action needs, per character 1..8 and action 0..37; all 0
# but the invitation of character 1 (an invitation's action is 28 + its place - 1: cast), which
# needs level 12: a new game meets the character at level 10, so its first invitation is
# refused, and after one talk action (+2) accepted
INVITE_ACTION = 28 + INVITE_PLACES[0] - 1
REQUIREMENTS = bytearray(8 * 38 * 2)
REQUIREMENTS[(1 - 1) * 38 * 2 + INVITE_ACTION * 2] = 12
# talk menus (codes: 0..27 actions, 57 back, 58..64 the submenus); loadPanels reads eight tables:
# the root (58..64, back), 58 with actions, 63 the invitations (28: submenu 0, invitation 38)
BACK = [57]
MENUS = [[58, 59, 60, 61, 62, 63, 64, 57], [0, 1, 2, 3, 57]] + [BACK] * 4 + [[28, 57], BACK]
INVITATIONS = [[38, 57]] + [BACK] * 5

# stage entries (resources 15..20): the room's size, place and start cell; its props are PROPS below
STAGE = dict(width=4, height=4, baseX=48, baseY=24, scrollY=4, scrollX=4)  # a 4x4 room; the
# player starts at iso cell (4, 4) (a new game forces it): x = baseX, y = baseY + 32

# ---------------------------------------------------------------------------------------------
# /0
# ---------------------------------------------------------------------------------------------

def strings_entry(rows):
    return entry(3, strings_body(rows))

def raw_entry(body):
    return entry(0, body)

def count_bytes(values):
    return bytes([len(values)] + [v & 0xFF for v in values])

def count_ints(values):
    return bytes([len(values)]) + b"".join(struct.pack(">i", v) for v in values)

def activity_table():
    a = ACTIVITY
    out = bytes([ACTIVITIES])
    for i in range(ACTIVITIES):
        a = DOOR_ACTIVITY if i == DOOR else ACTIVITY
        out += struct.pack(">hhBBBBhhhh", a["duration"], a["cost"], a["attack"], a["flag0"],
                           a["flag3"], a["flag2"], a["level0"], a["level1"], a["box0"], a["box1"])
    return out

def units_table():
    out = bytes([UNITS, PLAYER])
    for i in range(UNITS):
        out += bytes([1]) + bytes(v & 0xFF for v in unit_schedule(i))
    return out

def blob14():
    # field order of GameCanvas.loadData
    out = count_bytes(SCRIPT_BYTES)                          # blobTable (script lengths)
    for row in PLACES:
        out += count_bytes(row)                              # frameDataB[7]
    out += count_ints(STAGE_TINTS) * 3                       # tintA, tintB, tintC
    for row in ACTOR_SLOTS:
        out += count_bytes(row)                              # Unit2.frames[7]
    out += count_bytes(CELL_DEFAULTS)                        # defaults (cellTypes)
    for name in ("unitTable", "dataBuffer", "indexMap", "unitClass"):
        out += count_bytes(DEFAULT_TABLE)
    out += count_bytes(INVITE_PLACES)                        # keyTableB (spellKinds)
    out += count_bytes(THRESHOLDS)                           # thresholds
    out += count_bytes(CODES)                                # codes
    out += count_bytes(DEFAULT_TABLE)                        # ruleLevels (the talk actions' kinds)
    out += count_bytes(NO_ANIMATION)                         # menuActions (syncActors: 0xff, none)
    out += count_bytes(ACTION_VALUES)                        # tableF (the talk actions' values)
    out += count_bytes(DEFAULT_TABLE)                        # tableG (the talk actions' prices)
    out += count_bytes(INVITE_ACTIVITIES)                    # keyTableA (invitations: activities)
    out += count_ints(ROUTES)                                # routeTable
    out += count_bytes(LOOKUP)                               # lookup
    for script in MENUS:
        out += count_bytes(script)                           # tableH .. levelTable (loadPanels)
    for script in INVITATIONS:
        out += count_bytes(script)                           # actionScripts[6] (spellMenus)
    return out

# stage entries: a prop for a timed daily action, a bed (activity 2, sleep) and a door (activity
# 1, with the place its label names), each with a script naming its activity and a box the
# cursor picks it in (x, y, w, h)
DOOR_PLACE = 2
PROPS = [(3, 10, 44, (2, 30, 14, 20)), (2, 76, 24, (62, 10, 20, 16)),
         (DOOR, 46, 22, (40, 10, 14, 14))]

def stage(i):
    s = STAGE
    out = bytes([s["width"], s["height"], s["baseX"], s["baseY"], s["scrollY"], s["scrollX"]])
    out += bytes([len(PROPS)])                               # entry count
    for act, x, y, box in PROPS:
        # AnimatedSprite.readState: mode count, modes, id, x, y, flip X, flip Y, sequence
        out += bytes([0]) + struct.pack(">i", PROP) + bytes([x, y, 0, 0, 0])
        out += bytes([0])                                    # not drawn into the backdrop
        out += bytes([0, 0, 0])                              # spare1..3
        out += bytes([1, act])                               # script: the activity id,
        out += bytes([DOOR_PLACE] * SCRIPT_BYTES[act])       # then its blobTable[id] bytes
        out += bytes(box)                                    # bounds
    return out

def pack0():
    entries = []
    for res in range(21):
        if res in STRING_ROWS:
            entries.append(strings_entry([(PREFIX.get((res, r), "") + "t%dr%d" % (res, r)).encode()
                                          for r in range(STRING_ROWS[res])]))
        elif res == 11:
            entries.append(raw_entry(activity_table()))
        elif res == 12:
            entries.append(raw_entry(units_table()))
        elif res == 13:
            entries.append(raw_entry(REQUIREMENTS))          # limitTable (the talk requirements)
        elif res == 14:
            entries.append(raw_entry(blob14()))
        elif res >= 15:
            entries.append(raw_entry(stage(res - 15)))
        else:
            entries.append(raw_entry(b""))                   # 10: never read
    return b"".join(entries)

# ---------------------------------------------------------------------------------------------
# streams /a /b /c
# ---------------------------------------------------------------------------------------------
def record(extra, body):
    rec = struct.pack(">i", (len(extra) << 20) | len(body))
    rec += b"".join(struct.pack(">i", e) for e in extra) + body
    return rec + bytes(-len(rec) % 4)

def sprite(images, frames, sequences):
    """images: [(image id, side flags, [modules (x, y, w, h)])]; frames: [[(image, module)]] or
    [[(image, module, dx, dy)]]; sequences: [[frame, ...]] (each shown with delay 2, not looping)."""
    body = bytes([0, len(images)])
    for _, sides, modules in images:
        body += bytes([sides, len(modules)])
        # module: h << 24 | w << 16 | y << 8 | x (x, y: place in the image)
        body += b"".join(struct.pack(">I", h << 24 | w << 16 | y << 8 | x) for x, y, w, h in modules)
    body += bytes([len(frames)])
    for layers in frames:
        body += bytes([len(layers)])
        # channel: module << 24 | dy << 16 | dx << 8 | image << 5 | type 1 (drawn)
        body += b"".join(struct.pack(">I", l[1] << 24 | (l[3:] or (0,))[0] % 256 << 16
                                     | (l[2:] or (0,))[0] % 256 << 8 | l[0] << 5 | 1) for l in layers)
    body += bytes([len(sequences)])
    for seq in sequences:
        body += bytes([len(seq), 2]) + bytes(seq)
    return record([i for i, _, _ in images], body)

def tile(w, h, colours, pixels, extra=()):
    """TileImage: w-1, h-1, 0, transparent index 0, colour count-1, RGB colours, 4-bit pixels."""
    body = bytes([w - 1, h - 1, 0, 0, len(colours) - 1])
    body += b"".join(bytes([c >> 16, c >> 8 & 255, c & 255]) for c in colours)
    body += bytes(pixels)
    return record(list(extra), body)

def tone():
    """Smart Messaging ringing tone: 2 commands, basic song, no title, one pattern of one note."""
    bits = "00000010" + "0100101" + "0" + "0011101" + "001" + "0000" + "00000001"
    bits += "000" + "00" + "0000" + "00000001" + "001" + "0001" + "011" + "00"
    bits += "0" * (-len(bits) % 8)
    return bytes(int(bits[i:i + 8], 2) for i in range(0, len(bits), 8))

def png(w, h, rgb):
    row = b"\x00" + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))

class Stream:
    def __init__(self, n):
        self.n, self.data = n, bytearray(4)
    def put(self, rec, at=None):
        at = len(self.data) if at is None else at
        assert at >= len(self.data), "stream %d: record at %d overlaps (end %d)" % (self.n, at, len(self.data))
        self.data += bytes(at - len(self.data)) + rec
        return self.n << 20 | at
    def bytes(self, table=()):
        head = struct.pack(">i", len(table) << 20 | len(self.data))
        head += b"".join(struct.pack(">i", t) for t in table)
        return head + bytes(self.data[len(head):])

a, b, c = Stream(0), Stream(1), Stream(2)
a.data += bytes(4 * (TONE_LIST_INDEX + 1))   # stream 0: the id table sits after the header

# images and palettes (ids fixed here, placed after the code's fixed offsets below)
BLANK_AT, FONT_AT = 4000, 4048                # in stream 2
BLANK = 2 << 20 | BLANK_AT                     # 8x8, all transparent
FONT_IMG = 2 << 20 | FONT_AT                   # 4x6 solid block, palettes for modes 0..3
FONT_COLOURS = [0x000000, 0x31456B, 0xFFFFFF, 0xBCB5B5]  # blackFont, fontHighlight, fontSprite, redFont
FONT_PAL = [2 << 20 | (FONT_AT + 40 + 12 * k) for k in range(3)]

def blank_sprite(sequences, frames=1):
    return sprite([(BLANK, 15, [(0, 0, 8, 8)])], [[(0, 0)]] * frames, sequences)

def seqs(n):
    return [[0]] * n

ACTOR_SEQS = 40   # Unit2 layers: 19 (player), 19 + index, partner 20 + variant - 1 + 8
# stream 1, at the offsets the code names
b.put(blank_sprite(seqs(5)), 4)               # cmdPanel / actionPanel (0x100004): anims 0..4
b.put(blank_sprite(seqs(1)), 208)             # loading screen renderer: anim 0
b.put(blank_sprite(seqs(2)), 252)             # the room's cursor: anim 1
b.put(blank_sprite(seqs(19 + UNITS)), 1580)   # Unit2 overlay layer: 19 + index
b.put(blank_sprite(seqs(2)), 1708)            # Unit2 effect layer: anims 0, 1
b.put(blank_sprite(seqs(2)), 1820)            # clockSprite: anims 0, 1 (drawStatus: messages waiting)
MAP_AT = 4200                                 # in stream 2: the map, a plain 96x65 field,
MARKER_AT = MAP_AT + 3200                     # and its marker, a 4x4 block
MAP_IMG, MARKER_IMG = 2 << 20 | MAP_AT, 2 << 20 | MARKER_AT
MAP_PARTS = [(x, y, 24, 33 if y == 0 else 32) for y in (0, 33) for x in (0, 24, 48, 72)]  # the
# reader draws at most 1024 pixels of an image at a time (TileImage.pixelBuffer)
b.put(sprite([(MARKER_IMG, 15, [(0, 0, 4, 4)]), (MAP_IMG, 15, MAP_PARTS)],
             [[(0, 0, -2, -2)], [(1, k, x - 48, y - 32) for k, (x, y, _, _) in enumerate(MAP_PARTS)]],
             [[0], [1]]), 1888)                # marker: anim 0, map: anim 1
# stream 2
c.put(record([], png(96, 45, 0x203060)), 4)   # title logo (loadImage): plain 96x45 PNG
c.put(blank_sprite(seqs(1), 22), 908)         # fontSmall icons: drawCells 0..21
GLYPHS = 126 - 32                             # font glyphs for chars 33..126
c.put(sprite([(FONT_IMG, 1, [(0, 0, 3, 5)])], [[(0, 0)]] * GLYPHS, seqs(1)), 1840)
c.put(blank_sprite(seqs(ACTOR_SEQS)), 3420)   # actor layers (Unit2)
PROP = c.put(blank_sprite(seqs(4)))           # stage props: anims 0..3
c.put(tile(8, 8, [0], [0] * 32), BLANK_AT)
c.put(tile(4, 6, [0, FONT_COLOURS[0]], [0x11, 0x10] * 5 + [0, 0], FONT_PAL), FONT_AT)
for k in range(3):
    c.put(record([], b"".join(bytes([x >> 16, x >> 8 & 255, x & 255])
                              for x in (0, FONT_COLOURS[k + 1]))), FONT_PAL[k] & 0xFFFFF)

c.put(tile(96, 65, [0, 0x5A7A4A], [0x11] * (96 * 65 // 2 + 1)), MAP_AT)
c.put(tile(4, 4, [0, 0xFFFF00], [0x11] * 8), MARKER_AT)

# stream 0: the tone list (Resource.find(0x37)) and the tones
TONE_LIST_AT = len(a.data)
tone_ids = [0] * TONES
a.put(record(tone_ids, b""))
for t in range(TONES):
    tone_ids[t] = a.put(record([], tone()))
a.data[TONE_LIST_AT + 4:TONE_LIST_AT + 4 + 4 * TONES] = b"".join(struct.pack(">i", t) for t in tone_ids)
table = [0] * (TONE_LIST_INDEX + 1)
table[TONE_LIST_INDEX] = TONE_LIST_AT

os.makedirs(OUT, exist_ok=True)
for name, data in (("0", pack0()), ("a", a.bytes(table)), ("b", b.bytes()), ("c", c.bytes())):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print(name, len(data))
