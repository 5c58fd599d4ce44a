#!/usr/bin/env python3
"""Writes data/352/, the data folder of the 352 program (GloftNYN / Decoder), in plainest form.

Run by hand from the repository root:  python3 data/gen352.py
The folder goes on the classpath root, so "/0" is data/352/0, stream n of the sprite archive
is "/" + chr(97 + n) (Board.openStream), sounds are "/<id>.mid" (Decoder.playSound).
Everything is placeholder: blank images/sprites, strings naming their table and row.
"""
import os, struct, zlib

from pack0 import entry, strings_body

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "352")

# ---------------------------------------------------------------------------------------------
# Input: strings of /0 (type 3 tables). table -> row count; each row reads "t<table>r<row>".
STRING_TABLES = {
    0: 54,    # general texts, rows used up to 0x35 (Decoder.handleMenuEvent); locked for good in updateScene
    1: 8,     # 65536 + cancelIndex, cancelIndex 0..7 (Decoder.updateCardGrid)
    2: 9,     # characterNames = new String[9] (Decoder.characterNames, loadStrings)
    3: 8,     # loseMessages (about/credits lines), row 7 gets the version appended (Decoder.updateState)
    5: 3,     # help text, rows 0..2 joined (Decoder.updateTextInput)
    6: 10,    # itemNames: itemNames[-100 + 'f'..'j'] = rows 2..6, item ids from records (Decoder.formatMessage)
    7: 40,    # rows used up to 39 (458791, Decoder.drawBestScore)
    8: 11,    # 524288..524297 + infoPage (infoPage 0..1, Decoder.handleGameEvent)
    9: 225,   # decodeString table, rows used up to 224 (read as plain text, Decoder.decodeString)
    10: 167,  # read in groups 29,65,12,7,7,7,18,8,6,4,4 (Decoder.loadStrings2)
}

# Resource 11 (Decoder.loadTable): a count byte, then 16-byte records, one per daily action.
# counts = new byte[29] and menuLabels has 29 rows, so 29 actions.
ACTIONS = 29
ACTION = dict(
    minutes=60,      # enabledFlags: duration, setDate(0, m / 60, m % 60) (Decoder.advanceTurn)
    money=-5,        # minValues: balance += minValues (Decoder.startTurn); menu shows -2*value dollars
    bonus=(1, 1, 1, 1),  # bonusA..D: stat changes through calcBonus (Decoder.computeBonuses)
    layouts=(176, 100), card=(0, 0),   # layouts: where the action places the player (performAction)
)

# Resource 13 (Decoder.loadSpriteTables): 2x3 int arrays of part image ids (frames: part
# images whose offset table holds 8 palette boards, Decoder.computeColor), 2x3 int arrays
# (animFrames2: second part ids, Decoder.fillDisplayData), then 8 tint byte arrays (pageData, copied into a
# palette by SpriteFrame when tint != 15).
CHOICES = 6          # choices per appearance slot (slot 1 starts at choice 4, Decoder.initGameState)
TINT = bytes([0x80, 0x80, 0x80, 0x60, 0x60, 0x60])  # two RGB entries per tint

# Resource 16 (Decoder.loadStrings2): length-prefixed arrays in this fixed order.
# Arrays the code only skips or never indexes are empty.
BANK_B = [0] * 9            # indexed by actor 0..8 and slots 1..8 (Decoder.enterRoom, findSlot, formatMessage)
# level thresholds (Decoder.getLevelIndex), the talk's 7 tier thresholds; six level labels, so a level
# (at most 125) stays below the last
BANK_D = [0, 10, 20, 40, 60, 90, 127]
# The talk screen's item tables (38 items, 65 wheel entries), read under bankA, bufferTwo,
# textData and iconData: each item's cost, gain and tier, and each wheel entry's icon animation.
ITEM_COST, ITEM_GAIN, ITEM_TIER, ITEM_ICON = [0] * 38, [1] * 38, [0] * 38, [0] * 65
# Resource 15 (Decoder.cache, the talk's requirements): level and stat needed per character 1..8
# and item, 0 = always met.
REQUIREMENTS = bytes(8 * 38 * 2)
CARD_MAP = [1, 2, 3, 4]     # menuLabels rows sold as cards; menuItems[38 + i], at most 27 (Decoder.loadStrings2)
BONUS_DATA = [0, 1, 2, 0]   # part index per cursorOffset (Decoder.process)
ACTION_EVENT = [-1] * ACTIONS   # actions[cursor2], -1 = no event (Decoder.resetPanels)
ACTION_ARGS = [0] * ACTIONS     # dataSizes: argument bytes after a layer's action type (loadLevelStep)
# The action runner places the player (performAction, the 208 port's startAnimation): per action
# the prop animation (categoryOf, -1 = none), the pose (bankC, Character.setMode: 1 = sprite1)
# and the person animation (bankE).
ACTION_PROP, ACTION_POSE, ACTION_ANIM = [-1] * ACTIONS, [1] * ACTIONS, [0] * ACTIONS

# Resource 18 (Decoder.updateMapLoadState): a count byte, then 11-byte places:
# id, title id (low 16 bits index the title table), score int, position (x << 8 | y), which the
# map uses only for travel distances (Decoder.updateMapState). Seven places, the rows of MAP_MOVES.
PLACES = [  # (id, title row, score, x, y): home in the middle, the rest at iconPositions / 2
    (0, 0, 0, 88, 104), (1, 1, 0, 134, 144), (2, 2, 0, 76, 60), (3, 3, 0, 134, 78),
    (4, 4, 0, 29, 81), (5, 5, 0, 28, 150), (6, 6, 0, 28, 30),
]
# byteRemapTable (first arrays of resource 16): per place id, the place reached with
# [left/4, up/2, right/6, down/8] (Decoder.moveSelection); itself where nothing lies that way.
MAP_MOVES = [[4, 2, 3, 1], [5, 3, 1, 1], [6, 2, 3, 0], [0, 2, 3, 1],
             [4, 6, 0, 5], [5, 4, 1, 5], [6, 6, 2, 4]]

# Resource 17: per place, the index of its level resource (loadLevelStep); the levels follow the
# last fixed index. A level: map width and height in cells, base x and y (u16), three panels
# (0 + colour int), the layer count, then route groups (point count, loop byte, x y wait per point).
LEVEL_BASE = 21
LEVEL_MAP = (64, 64, 176, 0)      # cellAt: the whole 352x416 screen within the cells
ENTRY = (5, 5)                    # entry cell (coins, cameraY): the player starts at (176, 40)
# One standing point per route: the two routes (Decoder.acquireSlot hands out two) stand within
# two cells of the player's start (176, 40), where markPosition offers to talk to them.
ROUTES = [[(192, 48, 0)], [(160, 48, 0)]] + [[(176, 300, 0)] for _ in range(7)]
# One layer (the popup falls back to layer 0): Motion.readState (no alphas, sprite id, x, y, two
# flips), kind, blocking flag, then its cells (left, top, width, height).
# After the kind byte: an action flag byte and, when nonzero, the action type and its
# dataSizes[type] argument bytes (none here).
LAYER = bytes([0]) + struct.pack(">i", 3372) + bytes([176, 200, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1])
PROP_ACTION = 3                  # the prop beside the player's start runs daily action 3
# Its cell (column 11, row 10) lies right of the player's after walking down to (176, 80).
PROP = bytes([0]) + struct.pack(">i", 3372) + bytes([176, 200, 0, 0, 0, 0, 1, PROP_ACTION, 0, 11, 10, 1, 1])

# Resources 19 / 20 (Decoder.loadTargets): a count byte, then (colour 0..3, delay) per target.
TARGETS = [(i % 4, 10) for i in range(8)]

# Resource 12 (Character.initAll via readBlock(12)): count, player type, then 49-byte records:
# 4 skipped bytes, 3 part image ids, 3 palette bytes, tint, flag byte, 28-byte move table.
CHARACTERS = 9
PLAYER_TYPE = 0

SOUNDS = [5, 9, 10, 11, 13, 20, 21, 22, 23, 24, 25, 26, 28, 29, 31, 32, 33, 34]  # "/<id>.mid"

# Sprites (Board.parse via Motion): id -> (frames, animations). Blank: one part of one 1x1
# module, frames without entries (draw nothing), animations of one frame (frame 0).
SPRITES = {
    0x70777C: (105, 44),  # arrowIcons frames 88+i, 101..104; arrowSprite anims 40..43, wheel 39
    0x1300004: (21, 1),   # iconPanel frames up to 20 (drawStatusBarParts), iconRenderer 8 + i, stripSprite 15
    0x130062C: (1, 1),    # activeScene (Decoder.updateScene)
    0x1300978: (1, 1),    # the font (Decoder.initFonts): no glyphs, every character advances 4
    0x100004: (8, 1),     # mainMenuSprite: header frames 0..5, menu icons 0..7 (drawSelectionScreen)
    0x1021F8: (32, 1),    # detailPanel frames entryFrames[n][0] (Decoder.updateListView)
    740: (1, 1),          # leftBadge / rightBadge (Decoder.handleMenuState)
    796: (2, 1),          # reelSprite frames 0, 1 (drawReels)
    928: (1, 2),          # menuPanel anim 1 (handleGameplayScreen)
    3372: (1, 1),         # background3 (Decoder.handlePhase)
    5896: (1, 2),         # detailSprite, the status indicator: anims 0, 1 (drawStatusBarParts)
    5984: (1, 37),        # defaultPanel / mainScene anim 7 (Decoder.initGameState, updateScene) and the
                          # characters' sprite0
    6612: (5, 1),         # resultIcons frames 0..4 (rhythm discs, code screen)
    # the characters' sprites: sprite1 3876 (Decoder resetGame, Character), 5648, 0x100364; their
    # anims reach 36 (Decoder.simpleSprite; 19 in processState, 20 in updateResultsState).
    3876: (1, 37), 5648: (1, 37), 0x100364: (1, 37),
    0x8005F0: (1, 24), 0x800650: (1, 24),
}
# Images read whole as PNG (Decoder.loadImage): id -> (width, height).
PNGS = {
    0x700004: (352, 416),  # splash (Decoder.drawSplash)
    0x201E7C: (352, 416),  # title background (Decoder.handleMainEvent)
    7348924: (32, 32), 7350160: (32, 32), 7351396: (32, 32),      # map icons images[0..5]
    7352772: (32, 32), 7356648: (32, 32), 7360612: (32, 32),      # (Decoder.updateMapLoadState)
    7364544: (32, 32), 7365744: (32, 32), 7366928: (32, 32),      # spinnerFrames (Decoder.updateResultsState)
}
PART_IMAGE = 0x505A54  # the fixed fourth part (Decoder.fillDisplayData, loadGame); also every part id
# Catalogue screen (AdSplash, gameCount 3): name -> (width, height).
AD_IMAGES = {
    "ig_spr": (512, 260),   # 352 layout: regions up to x 442, y 260; glyphs 16 x 32-px columns
    "ig_0": (200, 120), "ig_1": (200, 120), "ig_2": (200, 120),
    "ig_new": (32, 16), "logo_simulations": (200, 40), "complete_catalog": (200, 40),
}


# ---------------------------------------------------------------------------------------------
def table(res, rows):
    return entry(3, strings_body([("t%dr%d" % (res, r)).encode() for r in range(rows)]))


def arr8(values):
    return bytes([len(values)]) + bytes(v & 255 for v in values)


def arr32(values):
    return bytes([len(values)]) + b"".join(struct.pack(">i", v) for v in values)


def png(w, h):
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    raw = b"".join(b"\0" + b"\0" * (w * 4) for _ in range(h))  # transparent RGBA
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def board(body, offsets=()):
    """Board.parseHeader: int (count << 20 | size), count offset ints, then the body."""
    return struct.pack(">I", len(offsets) << 20 | len(body)) + \
        b"".join(struct.pack(">I", o) for o in offsets) + body


def sprite(frames, anims):
    body = bytes([0, 1, 1, 1]) + struct.pack(">I", 1 << 16 | 1 << 24)  # 1 part, 1 module 1x1
    body += bytes([frames]) + b"\0" * frames                           # frames without entries
    body += bytes([anims]) + bytes([1, 0, 0]) * anims                  # 1 frame each, frame 0
    return board(body, [PART_IMAGE])


def pack0():
    res = {n: table(n, rows) for n, rows in STRING_TABLES.items()}
    a = ACTION
    rec = struct.pack(">Hh4bhhhh", a["minutes"], a["money"], *a["bonus"], *a["layouts"], *a["card"])
    res[11] = entry(0, bytes([ACTIONS]) + rec * ACTIONS)
    chars = bytes([CHARACTERS, PLAYER_TYPE])
    for _ in range(CHARACTERS):
        chars += b"\0" * 4 + struct.pack(">3i", *[PART_IMAGE] * 3) + bytes([0, 0, 0, 15, 1]) + b"\0" * 28
    res[12] = entry(0, chars)
    t13 = b"".join(arr32([PART_IMAGE] * CHOICES) for _ in range(12)) + arr8(list(TINT)) * 8
    res[13] = entry(0, t13)
    t16 = arr8([]) + arr8(ACTION_ARGS) + arr8([]) + b"".join(arr8(m) for m in MAP_MOVES) + arr32([]) * 3 + arr8([]) * 7
    for a16 in ([0] * 4, ITEM_COST, ITEM_GAIN, BANK_B, ACTION_PROP, ACTION_POSE, ACTION_ANIM, BANK_D, CARD_MAP, [],
                BONUS_DATA, ITEM_TIER, [], [], ACTION_EVENT, ITEM_ICON):
        t16 += arr8(a16)   # cosTable bankA bufferTwo bankB categoryOf bankC bankE bankD cardMap
    res[16] = entry(0, t16)  # bankF bonusData textData bannerData menuData actions iconData
    res[17] = entry(0, bytes([len(PLACES)]) + b"".join(struct.pack(">H", LEVEL_BASE + i) for i in range(len(PLACES))))
    w, h, bx, by = LEVEL_MAP
    level = bytes([w, h]) + struct.pack(">HH", bx, by) + bytes(ENTRY) + (b"\0" + struct.pack(">i", 0x4888)) * 3 + bytes([2]) + LAYER + PROP
    level += bytes([len(ROUTES)]) + b"".join(bytes([len(r), 0]) + b"".join(struct.pack(">3H", *p) for p in r) for r in ROUTES)
    for i in range(len(PLACES)):
        res[LEVEL_BASE + i] = entry(0, level)
    res[18] = entry(0, bytes([len(PLACES)]) + b"".join(
        struct.pack(">BiiBB", i, t, s, x, y) for i, t, s, x, y in PLACES))
    res[19] = res[20] = entry(0, bytes([len(TARGETS)]) + b"".join(bytes(t) for t in TARGETS))
    res[15] = entry(0, REQUIREMENTS)
    # 4 and 14 are read by nothing: empty raw entries, so the index order holds. The levels end
    # the pack.
    return b"".join(res.get(n, entry(0, b"")) for n in range(LEVEL_BASE + len(PLACES)))


def streams():
    palette = board(b"\x80" * 48)                                  # 16 RGB entries
    part = bytes([0, 0, 4, 0, 15]) + b"\x80" * 48 + b"\0"          # 1x1, 4-bit, 16 colours
    blobs = {}
    for sid, (f, a) in SPRITES.items():
        blobs[sid] = sprite(f, a)
    for pid, (w, h) in PNGS.items():
        blobs[pid] = board(png(w, h))
    # The part image: raw pixels (SpriteFrame), offset table = 8 palette boards (Decoder.computeColor),
    # all the one palette board written right after it.
    pal_id = PART_IMAGE + len(board(part, [0] * 8))
    blobs[PART_IMAGE] = board(part, [pal_id] * 8) + palette
    files = {}
    for gid, blob in sorted(blobs.items()):
        s, off = gid >> 20, gid & 0xFFFFF
        data = files.setdefault(s, bytearray(4))
        assert off >= len(data), "id 0x%X overlaps the previous blob" % gid
        data += b"\0" * (off - len(data)) + blob
    files.setdefault(4, bytearray(4))    # preloaded at start (Decoder.start); no id reads it
    files.setdefault(3, bytearray(4))    # loaded whole on leaving a place (handleResultScreen)
    for s, data in files.items():
        struct.pack_into(">I", data, 0, len(data))   # size word: total length, no index (stream 0)
    return files


MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\0\xff\x2f\0"

if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    out = {"0": pack0()}
    for s, data in streams().items():
        out[chr(97 + s)] = bytes(data)
    for n in SOUNDS:
        out["%d.mid" % n] = MIDI
    for name, (w, h) in AD_IMAGES.items():
        out[name] = png(w, h)
    for name, data in out.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote", len(out), "files to", OUT)
