#!/usr/bin/env python3
"""Writes data/208/, the data folder of the 208 program (Midlet / GameScreen).

Run by hand from the worktree root:  python3 data/gen208.py
The folder goes on the classpath root, so "/0" is data/208/0 and "/a" is data/208/a.

Blank placeholders only: every sprite draws nothing, every image is transparent or black,
strings name their table and row ("t9r12"), numbers are plain working values named below.

Readers (first-commit files):
  /0  GameScreen.reloadResources: per resource a varint length (type byte included), the
      type byte, then type 3 = varint row count + varint-length rows, else raw bytes.
      getString(id) = row id & 0xFFFF of resource id >>> 16.
  /a  DataSprite (one stream, 'a' + 0): int header (count << 20 | size), count ints of the
      index table (getSprite / getIndexTable(106)), then objects at byte offsets.
      An id is a byte offset (loadSprite: id >> 20 = stream 0, id & 0xFFFFF = offset).
      Object = int header (extraCount << 20 | dataSize), extraCount ints, body.
"""
import os, struct, zlib

from pack0 import entry, strings_body

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "208")

# ---------------------------------------------------------------- /0 text tables
# resource -> row count (rows are "t<res>r<row>")
TEXT_ROWS = {
    0: 41,    # getString(0..40): menu words, "..." labels
    1: 8,     # getString(65536 + selectedSlot): one text per character, slots 0..7 (updateSlotScreen)
    2: 9,     # loadTextTable -> labels[9]: [0] player name, [1..8] the characters
    3: 8,     # hintTexts: every row is read (updateHelpScreen)
    5: 4,     # getString(327680..327683) (updateItemScreen)
    6: 8,     # messages: every row is read (loadGameData)
    7: 40,    # getString(458752..458791), 458772 + level/12
    8: 16,    # getString(524288..524297 + levelIndex 0..6) (handleGameEvent)
    9: 225,   # stringTable / tableString: rows up to 224, map names
    10: 166,  # loadGameData: 29+65+12+7+7+7+17+8+6+4+4 rows; rows 128..146 read too
}

# ---------------------------------------------------------------- /a art
# Blank image: 1x1, 4 bits, key colour 0 (transparent), 16-entry palette, 8 palette deps
# (ModuleImage: palette index 1..8 -> extraData[index - 1]; GameScreen.updateColor: indices[0..7]).
PALETTE_ENTRIES = 16   # updateColor reads palette entry 13 (bytes 39..41)
IMAGE_PALETTES = 8

# The appearance editor cycles distinct values and starts at index 4 (GameScreen.startNewGame),
# so each editor row holds 5 distinct image ids.
EDITOR_CHOICES = 5

# Sprites at the ids the code loads: id -> (module slots, actions, frames, who loads it)
# Frames have no channels (nothing drawn); each action is one frame (frame 0), delay 1.
SPRITES = {
    94736:  (1, 24, 32,  "iconSprite / menuRenderer / scrollSprite"),
    96032:  (1, 24, 8,   "fontSprite (updateMenu), draw frames 0..5"),
    97348:  (2, 44, 105, "arrowSprite / cardPanel / wheelPanel, actions up to 43, frames up to 104"),
    114540: (1, 24, 8,   "splashSprite (splashScreen)"),
    118960: (1, 16, 8,   "map point sprites, animations 8 and 10 (handleLoadEvent)"),
    135952: (1, 24, 8,   "menuSprite1 / characterPowerUp"),
    136572: (1, 24, 8,   "trackSprite (handleGameEvent2)"),
    139824: (1, 24, 1,   "bigFont (handleGameScreen)"),
    195624: (1, 24, 8,   "backgroundSprite (updateRhythmGame)"),
    202692: (4, 24, 8,   "character act / NPC sprite (Actor, 3 parts + 184960)"),
    215044: (1, 24, 1,   "three fonts, palettes 2, 1, 0 (initFonts)"),
    218236: (1, 24, 8,   "unit overlay text (resetState)"),
    247156: (1, 24, 8,   "idle sprite, actions 2 and 5 (Actor)"),
    249648: (3, 24, 24,  "run sprite, keys {249892|252384, 184960, 197720} (Actor)"),
    254888: (1, 20, 16,  "talk sprite, action 19 (updateState: talkSprite.setAction(19)); 96 bytes free"),
    254984: (1, 24, 8,   "still sprite (Actor)"),
    256620: (3, 24, 24,  "walk sprite (Actor)"),
    262700: (3, 24, 24,  "partner sprite (startAnimation)"),
    265192: (3, 24, 24,  "partner parts sprite (startAnimation)"),
    271284: (1, 24, 32,  "currentPanel (updateListScreen)"),
    271652: (1, 24, 8,   "backSprite (handleGameScreen)"),
    272164: (3, 24, 24,  "player body: intro (splashScreen) and editor (startNewGame), action 7"),
    319352: (1, 24, 8,   "resultSprite (loadSprites)"),
}
# Images (module keys) at the ids the code names
FIXED_IMAGES = [184960, 197720, 200492, 213252, 249892, 252384, 265436, 267928]

# Full-screen indexed images drawn by GameScreen.drawPaletteImage: 208x208, 4 bits, black
SCREEN_IMAGES = {600: "renderFrame base", 48148: "title box (handleOptionsEvent)"}
NIGHT_PALETTE = 44008   # palette override for renderFrame (updateState, handleLoadEvent), 16 RGB entries
LOGO_PNG = 44780        # loadImage -> Image.createImage (handleOptionsEvent): 1x1 transparent PNG

ART_BASE = 320000       # free area after the last fixed id for the images and MIDI below
INDEX_TABLE = 107       # getIndexTable(106) reads index entry 106 (loadMidiData)
MIDI_TRACK = 106        # entry 106: a table listing the 36 MIDI tracks (loadPlayers)
MIDI_TRACKS = 36

# ---------------------------------------------------------------- /0 numbers
ACTIONS = 29            # usageCounts = new byte[29], itemNames 29 rows (loadData)
CHARACTERS = 8          # labels[1..8], getString(65536 + slot) slots 0..7
ROOMS = 7               # levels 21..27 (GameScreen.keyCodes), map point types 0..6
PLAYER = 0              # actor index of the player

# Resource 11: 16-byte action records (GameScreen.loadData)
ACTION_MINUTES = 60     # shortTable: duration shown by drawTimeAndOffset
ACTION_MONEY = -10      # penalties: money change (shop shows 2 * -price)
ACTION_STATS = (2, 1, 0, 0)   # the four stat effects (GameScreen.computeSortedBonus: slots 1, 0, 3, 2)

# Resource 16 (GameScreen.loadGameData): byte arrays in read order, plain zeros of these lengths
# levelParams (GameScreen.loadLevel): argument bytes per action type; type 1 reads one (a
# stringTable row, drawHud command[3]); the rest take none.
ACTION_ARGS = [0, 1] + [0] * (ACTIONS - 2)
RES16_BYTE_ARRAYS = [
    ("skip0", 0), ("levelParams", ACTIONS), ("skip1", 0),
] + [("levelRow%d" % i, ACTIONS) for i in range(ROOMS)]
RES16_U32_SKIPPED = 3
RES16_SKIPPED_ROWS = ROOMS
ITEMS = 38              # the talk's items: dialogBytes rows of 38; item costs, gains, kinds
RES16_TAIL = [
    ("actionCosts", ACTIONS), ("dataBuffer", ITEMS), ("auxBuffer", ITEMS),
    ("digitSlots", ACTIONS), ("delays", ACTIONS), ("altData", ACTIONS),
    ("animTable", ACTIONS), ("rowIds", 4), ("shopItems", 19), ("levelData", ACTIONS),
    ("digitWeights", 7), ("moveKinds", ITEMS), ("setWeights", ACTIONS),
    ("stepTable", 16), ("itemFrames", 65), ("keyRows", 3),
]
SHOP_ITEMS = list(range(19))    # item indices shown as menuTexts[38 + i], wheel codes 38..56
# Resource 13 key blocks: RGB triples written over palette entries 1, 2 (ModuleImage); the
# second is the base colour updateSecondColor reads (bytes 3..5), one per choice 0..7
KEY_BLOCKS = [((0x40, 0x40, 0x40), (0x30 * i % 256, 0x80, 0xFF - 0x20 * i)) for i in range(8)]
# Relationship tiers: the level thresholds (levelTier) are the code's levelThresholds
# {0, 30, 65, 125}; keyRows = level and stat needed to reach tiers 1.. (scheduled tier events,
# GameScreen.runEvents case 0); levels go up to 125
TIERS = [0, 30, 65, 125]
# The talk's item wheel: level and stat each root entry 58..64 needs (digitWeights; tiers 0..3
# open entries 0, 1, 2 and 4), one arrowSprite action per wheel code 0..64 (itemFrames), and
# each item's gain (auxBuffer: a met requirement gives (3 * gain - 1) * 2 levels)
WEIGHTS = [0, 30, 65, 100, 125, 125, 125]
ITEM_GAIN = 1
STEP_NONE = -1                  # stepTable entry meaning "no frame" (applySettings)

RANGE_CELLS, RANGE_ITEMS = CHARACTERS, 38   # resource 15: (cell - 1) * 76 + item * 2 (scoreCell)
RHYTHM_BALLS = 16               # resources 19, 20: count, then (colour 0/1, delay) (loadBalls)
RHYTHM_DELAY = 1

# Rooms (resources 21..27, GameScreen.loadLevel)
ROOM_COLS, ROOM_ROWS = 8, 8
ROOM_ANCHOR = (104, 80)
ROOM_COLOURS = (0x808080, 0xA0A0A0, 0x606060)   # kind 0 = plain colour, no image
# The second group (character 6, met from the start) keeps to the room's left corner (tile
# row 7, column 0 of the 16x8 diamond grid at ROOM_ANCHOR), where the player can walk up to
# talk, out of reach from the prop by the player's start; the first group stays outside.
ROOM_WAYS = [            # terrain groups: start index, then (x, y, wait) points
    (0, [(60, 150, 10), (90, 130, 20), (120, 140, 10)]),
    (0, [(48, 112, 10), (50, 113, 20), (48, 112, 10)]),
]
ROOM_ACTION = 3          # room r's prop offers action 3 + r (0..2 are special in drawHud)
FURNITURE = 330000       # blank sprite for the one layer of each room (readFrom key)

# Map points (resource 18, GameScreen.handleLoadEvent): type (= room, selects level 21 + type and the highlight
# animation), name row in resource 9, area x, y, w, h on the 208-px map, and the travel
# position (x << 8 | y: travel minutes = Manhattan distance / 3), here the area's centre.
def map_point(r):
    x, y, w, h = 20 + (r % 4) * 45, 30 + (r // 4) * 80, 30, 30
    return (r, r, x, y, w, h, (x + w // 2) << 8 | (y + h // 2))
MAP_POINTS = [map_point(r) for r in range(ROOMS)]


# ================================================================= writers
def table(rows):
    return 3, strings_body(rows)


def raw(data):
    return 0, bytes(data)


# Rows read as a character's dialogue line start with a marker the talk screen acts on
# (GameScreen.updateState mode 0): "@" shows the line, then closes the talk. Resource 9 rows 179..186
# (590003 + cell - 1) are the line a character not yet met says (bufferD[cell] != 1).
MARKED_ROWS = {(9, 179 + c): "@" for c in range(CHARACTERS)}


def text(res, count):
    return table([(MARKED_ROWS.get((res, i), "") + "t%dr%d" % (res, i)).encode() for i in range(count)])


def u8(*v):
    return bytes(x & 255 for x in v)


def u16(v):
    return struct.pack(">h", v) if v < 0 else struct.pack(">H", v)


def u32(v):
    return struct.pack(">i", v) if v < 0 else struct.pack(">I", v)


def byte_array(values):
    return u8(len(values), *values)


def u32_array(values):
    return u8(len(values)) + b"".join(u32(v) for v in values)


class Stream:
    """Stream /a: objects placed at fixed byte offsets, zeros between them."""

    def __init__(self):
        self.buf = bytearray()
        self.used = []

    def put(self, offset, extra, body):
        blob = u32((len(extra) << 20) | len(body)) + b"".join(u32(e) for e in extra) + body
        blob += bytes(-len(blob) % 4)
        for a, b in self.used:
            assert offset + len(blob) <= a or offset >= b, "overlap at %d" % offset
        self.used.append((offset, offset + len(blob)))
        if len(self.buf) < offset + len(blob):
            self.buf.extend(bytes(offset + len(blob) - len(self.buf)))
        self.buf[offset:offset + len(blob)] = blob
        return offset + len(blob)


def sprite_body(slots, actions, frames):
    body = u8(0, slots)                       # unused byte, module count
    for _ in range(slots):
        body += u8(1, 1) + u32(0x01010000)    # flags (direction 0), 1 module of 1x1
    body += u8(frames) + bytes(frames)        # frames with no channels
    body += u8(actions)
    for _ in range(actions):
        body += u8(1, 1, 0)                   # length 1 more, delay 1, frame 0
    return body


def image_body():
    # width-1, height-1, 4 bits per pixel, key colour 0, palette entries-1, palette, pixels
    return u8(0, 0, 4, 0, PALETTE_ENTRIES - 1) + bytes(3 * PALETTE_ENTRIES) + u8(0)


def screen_image_body(w=208, h=208):
    return u8(w - 1, h - 1, 4, 0, PALETTE_ENTRIES - 1) + bytes(3 * PALETTE_ENTRIES) + bytes(w * h // 2)


def png_1x1():
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\0\0\0\0\0")) + chunk(b"IEND", b""))


def midi():
    # format 0, one track, 96 ticks; track: name "m" + digit, end of track (32 bytes in all)
    track = b"\x00\xff\x03\x02m0" + b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def build_stream():
    s = Stream()
    pos = ART_BASE
    palette = pos
    pos = s.put(palette, [], bytes(3 * PALETTE_ENTRIES))
    images = []
    for _ in range(EDITOR_CHOICES):
        images.append(pos)
        pos = s.put(pos, [palette] * IMAGE_PALETTES, image_body())
    for off in FIXED_IMAGES:
        s.put(off, [palette] * IMAGE_PALETTES, image_body())
    for off, (slots, actions, frames, _who) in SPRITES.items():
        s.put(off, [images[0]] * slots, sprite_body(slots, actions, frames))
    s.put(FURNITURE, [images[0]], sprite_body(1, 4, 1))    # props: actions 0..3
    for off in SCREEN_IMAGES:
        s.put(off, [], screen_image_body())
    s.put(NIGHT_PALETTE, [], bytes(3 * PALETTE_ENTRIES))
    s.put(LOGO_PNG, [], png_1x1())
    pos = max(pos, FURNITURE + 64)
    track = pos
    pos = s.put(track, [], midi())
    midi_table = pos
    pos = s.put(midi_table, [track] * MIDI_TRACKS, b"")
    # header and index table at offset 0 (read by openStream before anything else)
    index = [0] * INDEX_TABLE
    index[MIDI_TRACK] = midi_table
    head = u32((INDEX_TABLE << 20) | len(s.buf)) + b"".join(u32(v) for v in index)
    assert len(head) <= 600
    s.buf[0:len(head)] = head
    assert len(s.buf) < 1 << 20
    return bytes(s.buf), images


def build_pack(images):
    res = [raw(b"")] * 30
    for r, n in TEXT_ROWS.items():
        res[r] = text(r, n)

    # 11: count, then per action: duration, money, 4 attribute bytes, position, offset
    rec = u8(ACTIONS)
    for _ in range(ACTIONS):
        rec += u16(ACTION_MINUTES) + u16(ACTION_MONEY) + u8(*ACTION_STATS) + u16(0) * 4
    res[11] = raw(rec)

    # 12: actor count, player index, 49-byte records (Actor.loadFromBytes)
    act = u8(1 + CHARACTERS, PLAYER)
    for c in range(1 + CHARACTERS):
        room = -2 if c == PLAYER else (c - 1) % ROOMS    # where the actor is, all 28 slots (-2: any room)
        act += bytes(4) + b"".join(u32(images[i]) for i in range(3))
        act += u8(0, 0, 0)                                # palette indexes
        act += u8(0)                                      # facing (key block 0)
        act += u8(0 if c <= 4 else 1)                     # flag byte: 0 sets flag 16
        act += u8(*([room] * 28))
    res[12] = raw(act)

    # 13: skin colours (2 sets x 3 parts), alternative parts (same shape), 8 key blocks
    col = b""
    for _ in range(2 * 2 * 3):
        col += u32_array(images)
    for rgb1, rgb2 in KEY_BLOCKS:
        col += byte_array(list(rgb1 + rgb2))                    # palette entries 1 and 2

    res[13] = raw(col)

    # 15: requirements per (character cell, item): level and base needed, all 0
    res[15] = raw(bytes(RANGE_CELLS * RANGE_ITEMS * 2))

    # 16: loadGameData arrays
    d = b""
    for name, n in RES16_BYTE_ARRAYS:
        d += byte_array(ACTION_ARGS if name == "levelParams" else [0] * n)
    for _ in range(RES16_U32_SKIPPED):
        d += u32_array([])
    for _ in range(RES16_SKIPPED_ROWS):
        d += byte_array([0] * ACTIONS)
    for name, n in RES16_TAIL:
        if name == "shopItems":
            d += byte_array(SHOP_ITEMS)
        elif name == "digitWeights":
            d += byte_array(WEIGHTS)
        elif name == "auxBuffer":
            d += byte_array([ITEM_GAIN] * n)
        elif name == "keyRows":
            d += byte_array(TIERS[-n:])
        elif name == "stepTable":
            d += byte_array([STEP_NONE] * n)
        else:
            d += byte_array([0] * n)
    res[16] = raw(d)

    # 17: u16 array, one value per action
    res[17] = raw(u8(ACTIONS) + u16(0) * ACTIONS)

    # 18: map points, 11 bytes each
    mp = u8(len(MAP_POINTS))
    for t, name, x, y, w, h, packed in MAP_POINTS:
        mp += u8(t) + u32(name) + u8(x, y, w, h) + u16(packed)
    res[18] = raw(mp)

    # 19, 20: rhythm discs: count, then colour and spawn delay per ball
    balls = u8(RHYTHM_BALLS) + b"".join(u8(i % 2, RHYTHM_DELAY) for i in range(RHYTHM_BALLS))
    res[19] = raw(balls)
    res[20] = raw(balls)

    # 21..27: rooms
    for r in range(ROOMS):
        lv = u8(ROOM_COLS, ROOM_ROWS, ROOM_ANCHOR[0], ROOM_ANCHOR[1], 5, 5)
        for c in ROOM_COLOURS:
            lv += u8(0) + u32(c)
        lv += u8(1)                                       # one layer
        lv += u8(0) + u32(FURNITURE) + u8(104, 100, 0, 0, 0)   # Sprite.readFrom record
        lv += u8(0)                                       # visibility 0: not pre-drawn
        lv += u8(0, 0, 0)                                 # type, subType, variant
        lv += u8(1, ROOM_ACTION + r)                      # an action (no argument bytes)
        lv += u8(1) + u8(3, 3, 2, 2)                      # blocking, bounds in the grid
        lv += u8(len(ROOM_WAYS))
        for start, points in ROOM_WAYS:
            lv += u8(len(points), start) + b"".join(u8(*p) for p in points)
        res[21 + r] = raw(lv)

    out = b""
    for kind, body in res:
        out += entry(kind, body)
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    stream, images = build_stream()
    with open(os.path.join(OUT, "a"), "wb") as f:
        f.write(stream)
    with open(os.path.join(OUT, "0"), "wb") as f:
        f.write(build_pack(images))


if __name__ == "__main__":
    main()
