/**
 * Runs each unit of a level as a small stack-based state machine that places its animated sprites
 * and decides, from a per-unit 28-byte table and shared slots, when the unit becomes active. init
 * reads the unit count, player index and per-unit records, and every unit starts in state 2 above
 * the default state 0. Each tick updatePosition sends code 0 to the top state, whose handler may
 * change states with push, pop or replace; these send code 2 on entry and code 3 on exit. Handlers
 * register the unit in GameCanvas.units and share the static pendingUnit, the slot allocator and
 * the player unit.
 */
public final class Unit2 {
    public static boolean initialized = false;
    public static boolean paused;
    public static boolean hidden;
    public static int[] frameTable;
    public static byte[] sharedBytes;
    public static int countA;
    public static int countB;
    public static int playerIndex;
    public static long startTime;
    public static long endTime;
    public static boolean locked;
    /**
     * All units of the level; the entry at playerIndex is the player, whose current layer other
     * units compare against.
     */
    public static Unit2[] units;
    /**
     * A ready unit that found no free slot; the next unit leaving state 1 hands its freed slot to
     * it.
     */
    public static Unit2 pendingUnit;
    /**
     * Per location, x and y pairs indexed by twice the anim slot.
     */
    public static byte[][] frames;
    public static String label;

    public AnimatedSprite currentLayer;
    public AnimatedSprite normalLayer;
    public AnimatedSprite altLayer;
    public AnimatedSprite overlayLayer;
    public AnimatedSprite effectLayer;
    /**
     * Table of 28 bytes read by canUse and getFrame.
     */
    public byte[] data;
    /**
     * State codes per nesting level, three levels deep; depth indexes the top one, and level 0
     * keeps the default state 0.
     */
    public final int[] stack = new int[3];
    public int depth;
    public int index;
    public int flags;
    /**
     * Location recorded on entering state 1, returned by getFrame while loading.
     */
    public int frameIndex;
    public int x;
    public int y;

    /**
     * Slot given to setAnim on entering state 1 and freed on leaving it; -1 before then.
     */
    private int animIndex = -1;

    // constants
    private static final int FLAG_LOADING     = 0x2;
    private static final int FLAG_FADING      = 0x8;
    private static final int FLAG_READY       = 0x100;

    private static final int ANIM_PLAYER      = 0x13;

    public Unit2(int index) {
        this.index = index;
    }

    private final int load(byte[] data, int offset) {
        // Flag 16 marks a zero count; the player's count comes from countA instead of its record
        // byte, which is still skipped, so each record is 29 bytes.
        setFlag(16, (index == playerIndex ? countA : (int) data[offset]) == 0);
        offset++;
        this.data = new byte[28];
        System.arraycopy(data, offset, this.data, 0, this.data.length);
        offset += this.data.length;
        // Only the player gets its normal and alternate sprites here; other units get an alternate
        // layer on entering state 1.
        if (index == playerIndex) {
            if (normalLayer == null) {
                normalLayer = new AnimatedSprite();
                normalLayer.load(2100572);
                normalLayer.setSequence(ANIM_PLAYER);
            }
            if (altLayer == null) {
                altLayer = new AnimatedSprite();
                altLayer.load(2100572, frameTable, null, sharedBytes, 0);
            }
            currentLayer = normalLayer;
        }
        // Resets the stack and enters state 2 at level 1 with code 2, which clears FLAG_LOADING.
        depth = 0;
        push(2, null);
        return offset;
    }

    public final void setState(int val) {
        // Codes 0 and 1 switch between existing layers, 3 loads and shows a new overlay, 4 loads
        // an effect sprite without showing it and then releases all resources; other codes do
        // nothing.
        switch (val) {
            case 0:
                currentLayer = normalLayer;
                break;
            case 1:
                currentLayer = altLayer;
                break;
            case 3:
                overlayLayer = new AnimatedSprite();
                overlayLayer.load(1050156, null, null, null, countB);
                currentLayer = overlayLayer;
                break;
            case 4:
                effectLayer = new AnimatedSprite();
                effectLayer.load(1050284);
                Resource.releaseAll();
                break;
        }
    }

    public final void release() {
        if (overlayLayer != null) { overlayLayer.release(); overlayLayer = null; }
        if (effectLayer != null) { effectLayer.release(); effectLayer = null; }
    }

    public final boolean hasLayerChanged() {
        // True also when currentLayer is null or is the alternate or overlay sprite.
        return currentLayer != normalLayer;
    }

    private boolean isPlayer() {
        return index == playerIndex;
    }

    public final void setAnim(int anim) {
        // Example: anim 3 reads entries 6 and 7 of the current location's row.
        animIndex = anim;
        int i = animIndex * 2;
        x = frames[GameCanvas.currentLocation][i];
        y = frames[GameCanvas.currentLocation][i + 1];
    }

    public final void setFlag(int flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    public final boolean hasFlag(int flag) {
        // Every bit of a multi-bit mask must be set.
        return (flags & flag) == flag;
    }

    public final void updatePosition() {
        // Keeps the stack index valid after a pop below level 0.
        if (depth < 0) depth = 0;
        // Only the top state gets the code 0 update, and its handler may change the stack before
        // the anchors below are set.
        dispatch(depth, stack[depth], 0, null);
        // A player whose layer has been switched away from normal is not repositioned here.
        if (currentLayer != null && (!isPlayer() || !hasLayerChanged())) {
            if ((paused || hidden) && effectLayer != null) {
                effectLayer.anchorX = x;
                effectLayer.anchorY = y - 20;
            }
            if (!initialized) {
                currentLayer.anchorX = x;
                currentLayer.anchorY = y + 6;
            }
        }
    }

    // update animation layer, view direction etc
    private void updateLayer() {
        // Non-player units use sequence index + 19, set only when it differs.
        if (!isPlayer() && currentLayer.sequence != index + 19) {
            currentLayer.setSequence(index + 19);
        }
        // Flag 32 is set while this sprite is right of the player's sprite; the player's
        // currentLayer must exist.
        currentLayer.setFlag(32, currentLayer.anchorX > units[playerIndex].currentLayer.anchorX);
    }

    public final AnimatedSprite createLayer() {
        return new AnimatedSprite(2100572);
    }

    public final void swapData(Unit2 other) {
        byte[] tmp = data;
        data = other.data;
        other.data = tmp;
    }

    /**
     * playerIndex must be read before the loop because each load compares against it; records
     * start at offset 2 after the two header bytes.
     */
    public static final void init(int level, int channel) {
        GameCanvas.lockResource(level);
        GameCanvas.compactResources();
        byte[] data = GameCanvas.getBytes(12);
        int offset = 0;
        offset++;
        units = new Unit2[GameCanvas.readUByte(data, 0)];
        offset++;
        playerIndex = GameCanvas.readUByte(data, 1);
        for (int i = 0; i < units.length; i++) {
            units[i] = new Unit2(i);
            offset = units[i].load(data, offset);
        }
        GameCanvas.clearStage(level);
        GameCanvas.compactResources();
    }

    // check if actions are available at time
    public final boolean canUse(int time) {
        // While this unit is GameCanvas.phase2 and baseTime lies in [startTime, endTime) it is
        // never usable.
        if (GameCanvas.phase2 == index && GameCanvas.baseTime >= startTime && GameCanvas.baseTime < endTime) {
            return false;
        }
        // The index is (first field - 1) * 4 + second field / 6, which fits the 28 bytes for a
        // first field of 1 to 7 and a second of 0 to 23; e.g. 3 and 14 give index 10.
        int i = data[(GameCanvas.getCalendarField(0L, 7) - 1) * 4 +
            GameCanvas.getCalendarField(0L, 11) / 6];
        // An entry of -2 matches any time; otherwise it must equal the given value.
        if (i != time && i != -2) {
            return false;
        }
        return true;
    }

    public final int getFrame() {
        // While loading, the location recorded on entering state 1 replaces the table entry.
        return hasFlag(FLAG_LOADING) ? frameIndex :
            data[(GameCanvas.getCalendarField(0L, 7) - 1) * 4 + GameCanvas.getCalendarField(0L, 11) / 6];
    }

    public final String getName() {
        int j = GameCanvas.indexOfMessage(index);
        if (j == -1) {
            return null;
        }
        // Only the low 16 bits of the message id select the text.
        int i = GameCanvas.msgIds[j] & 0xffff;
        try {
            String s = GameCanvas.formatText(GameCanvas.readName(i), index,
                    GameCanvas.msgArgs[j], 0);
            // The message is removed only after formatting succeeds; any failure returns null and
            // keeps it.
            GameCanvas.removeMessage(j);
            return s;
        } catch (Exception exception) {
            return null;
        }
    }

    public final void releaseLayers() {
        if (normalLayer != null) {
            // Clearing currentLayer when it aliases a released sprite keeps the last block from
            // releasing it a second time.
            if (currentLayer == normalLayer) currentLayer = null;
            normalLayer.release();
            normalLayer = null;
        }
        if (altLayer != null) {
            if (currentLayer == altLayer) currentLayer = null;
            altLayer.release();
            altLayer = null;
        }
        if (overlayLayer != null) {
            if (currentLayer == overlayLayer) currentLayer = null;
            overlayLayer.release();
            overlayLayer = null;
        }
        // Releases a current sprite that is none of the three above; effectLayer is not touched
        // here.
        if (currentLayer != null) {
            currentLayer.release();
            currentLayer = null;
        }
    }

    public final void push(int i, int[] args) {
        // Fills the next level and sends it code 2; depth must be below 2 beforehand since the
        // stack holds three levels.
        stack[++depth] = i;
        dispatch(depth, stack[depth], 2, args);
    }

    private void dispatch(int i, int j, int k, int[] args) {
        // Codes are 0 for update, 2 for entry and 3 for exit; the state handled is read from
        // stack[i].
        if (i < 0 || i > depth) return;
        if (k == 3) {
            // Exit goes to the level above first, so a nested state leaves before its parent.
            // At the top level, no call is made.
            if (i < depth) dispatch(i + 1, stack[i + 1], k, null);
        }
        switch (stack[i]) {
            case 0: handleEnter(k, i, args); break;
            case 1: handleExit(k, i, args); break;
            case 2: handleWait(k, i, args); break;
            case 3: handleIdle(k, i, args); break;
        }
    }

    public final void pop(boolean flag) {
        if (flag) {
            // Without the flag the top level is dropped with no exit code.
            dispatch(depth, stack[depth], 3, null);
        }
        depth--;
    }

    public final void replace(int i, int[] args) {
        // Exit runs before the entry is overwritten so the old state's handler still sees its own
        // code.
        dispatch(depth, stack[depth], 3, null);
        stack[depth] = i;
        dispatch(depth, stack[depth], 2, args);
    }

    private void handleEnter(int state, int depth, int[] arg) {
        if (state == 0) {
            // Code 0 registers the unit for this tick, advancing unitCount.
            GameCanvas.units[GameCanvas.unitCount++] = this;
            // auto-enter interaction if conditions met
            if (depth == this.depth && (GameCanvas.currentMinutesOfDay() > 720 ||
                    GameCanvas.currentMinutesOfDay() < 720) &&
                    !locked && GameCanvas.pendingAction2 != null &&
                    (GameCanvas.keyState & ~GameCanvas.prevKeyState & 2129952) != 0) {
                // The time test passes at any minute count except exactly 720, and a key in the
                // mask must be newly pressed this tick rather than held.
                push(3, arg);
            }
        } else if (state == 2) {
            // Entering and leaving this state sets and clears FLAG_LOADING.
            setFlag(FLAG_LOADING, true);
        } else if (state == 3) {
            setFlag(FLAG_LOADING, false);
        }
    }

    private void handleExit(int state, int depth, int[] arg) {
        int slot;
        if (state == 0) {
            updateLayer();
            if (depth == this.depth) {
                if (pendingUnit != null && !GameCanvas.isActiveAt(index)) {
                    // Leaving state 1 frees this unit's slot first, so allocSlot can hand that
                    // same slot to the waiting unit.
                    replace(2, arg);
                    slot = GameCanvas.allocSlot();
                    pendingUnit.replace(1, new int[]{ slot });
                    pendingUnit = null;
                } else if (hasFlag(FLAG_LOADING)) {
                    // loading
                    if (hasFlag(FLAG_READY) || hasFlag(FLAG_FADING) ||
                            canUse(GameCanvas.currentLocation) || GameCanvas.isActiveAt(index)) {
                        // A loading unit stays registered either way; when none of these
                        // conditions holds it switches from loading to fading.
                        GameCanvas.units[GameCanvas.unitCount++] = this;
                    } else {
                        setFlag(FLAG_FADING, true);
                        setFlag(FLAG_LOADING, false);
                        GameCanvas.units[GameCanvas.unitCount++] = this;
                    }
                } else {
                    // Not loading, so the unit returns to waiting.
                    replace(2, arg);
                }
            }
        } else if (state == 2) {
            // Entry expects arg[0] to be the slot; it builds a fresh alternate sprite and shows
            // it.
            altLayer = createLayer();
            setState(1);
            setFlag(FLAG_LOADING, true);
            setFlag(FLAG_FADING, false);
            setFlag(64, false);
            setAnim(arg[0]);
            if (GameCanvas.rebuilding || hasFlag(FLAG_READY)) {
                int k = animIndex * 2;
                x = frames[GameCanvas.currentLocation][k];
                y = frames[GameCanvas.currentLocation][k + 1];
            }
            frameIndex = GameCanvas.currentLocation;
        } else if (state == 3) {
            // Exit returns the slot and drops the layers, so re-entry must build them again.
            GameCanvas.freeSlot(animIndex);
            releaseLayers();
            setFlag(FLAG_READY, false);
        }
    }

    private void handleWait(int state, int depth, int[] arg) {
        if (state == 0) {
            if (depth == this.depth) {
                // Ready units, or units whose table entry matches the location, leave waiting: the
                // player moves to state 0, others need a slot and stay while the player's layer is
                // switched.
                if (hasFlag(FLAG_READY) || canUse(GameCanvas.currentLocation)) {
                    if (isPlayer()) {
                        replace(0, arg);
                    } else if (!units[playerIndex].hasLayerChanged()) {
                        int slot = GameCanvas.allocSlot();
                        if (slot >= 0) {
                            replace(1, new int[]{ slot });
                        } else if (hasFlag(FLAG_READY)) {
                            // Only one unit can be queued; a later ready unit without a slot
                            // overwrites it.
                            pendingUnit = this;
                        }
                    }
                }
            }
        } else if (state == 2) {
            setFlag(FLAG_LOADING, false);
        }
    }

    private void handleIdle(int state, int depth, int[] arg) {
        if (state == 0) {
            // Registers every tick; nothing else happens while on top.
            GameCanvas.units[GameCanvas.unitCount++] = this;
            if (depth == this.depth) {
                return;
            }
        } else if (state == 2) {
            // Entry updates the sprite's sequence and side flag, then pushes GameCanvas state 11.
            updateLayer();
            GameCanvas.instance.pushState(11, null);
        }
    }
}
