/**
 * Controls one game character: it reads the character's stored record, keeps its sprites, and
 * moves it every frame. The player moves by keys and other characters follow a looped list of
 * waypoints, with collision checks against scenery pixels and other characters. Behaviour sits on
 * a small stack of action states in actionStack. runAction dispatches with nFlag 0 once per frame,
 * 2 on enter and 3 on exit, and updateSprite runs the top state and then places the sprite.
 * Movement flows from stepWaypoints to moveDirection and then to walkX/walkY or slideBy, with
 * findBlocker and isClearOf testing other characters. The static actors array, playerIndex,
 * waitingActor and repathTimer are shared by all instances, so initActors has to fill them before
 * any actor updates.
 */
public final class Actor {
    public Sprite currentSprite;
    public Sprite walkSprite;
    public Sprite actSprite;
    public Sprite idleSprite;
    public Sprite talkSprite;
    public Sprite stillSprite;
    public Sprite runSprite;
    /**
     * Bit set read through hasFlag; the code here uses bits 2, 4, 8, 16, 32, 64, 128 and 256. For
     * example, 8 together with 64 makes stepWaypoints walk back toward waypoint 0, and at the end
     * it clears 2.
     */
    public int flags;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int[] walkFrames;
    public byte[] colors;
    public byte facing;
    public int charIndex;
    /**
     * Copied from GameScreen.activeIndex when the waypoint state is entered, and returned by
     * currentTile while bit 2 is set.
     */
    public int savedTile;
    public byte[] tileTypes;
    /**
     * Equals wayIndex once the actor has arrived at the current waypoint; while the two differ,
     * stepWaypoints keeps walking toward wayIndex.
     */
    public int reachedWay;
    public int wayIndex;
    /**
     * Counts down by GameScreen.frameDelta; it is set to the waypoint's wait byte times 100 on
     * arrival, or to 2000 when a step makes no progress.
     */
    private int waitTimer;
    /**
     * When stepWaypoints calls moveDirection these hold the remaining offset to the waypoint;
     * moveDirection then overwrites them with the pre-move position so it can detect a step that
     * moved nothing.
     */
    private int targetX;
    private int targetY;
    /**
     * Stays -1 from the constructor until setRoom, and stepWaypoints does nothing while it is -1;
     * it selects a row of GameScreen.terrainTypes (3 bytes per waypoint: x, y, wait) and of
     * GameScreen.terrainHeaders.
     */
    private int roomIndex;
    /**
     * Slot 0 keeps its default 0 and loadFromBytes pushes into slot 1, so only one more push fits
     * before stackTop would reach 3.
     */
    public final int[] actionStack = new int[3];
    public int stackTop;
    public static int[] dirMasks;
    /**
     * Four (x, y) pairs read at index 2*nDir: (1,0), (0,-1), (-1,0), (0,1); stepWaypoints also
     * reads single entries of it.
     */
    public static int[] dirOffsets = {
        1, 0, 0, -1, -1, 0, 0, 1
    };
    /**
     * Two entries per direction code from moveDirection; codes 0 to 3 read zeros and so stop the
     * actor. Code 4, for example, reads 112 and 0, so velX = 112 << 12 = 458752, which
     * moveDirection shifts right by 16 to a step of 7.
     */
    public static byte[] stepTable = {
        0, 0, 0, 0, 0, 0, 0, 0, 112, 0, 0, -112, -112, 0, 0, 112, 112, 112, 112, -112,
        -112, -112, -112, 112
    };
    public static boolean paused = false;
    public static byte[] byteBuffer;
    public static int[] walkSpriteFrames;
    public static int[] actSpriteFrames;
    public static byte[] spritePalette;
    public static int defaultFlag;
    public static int spriteLayer;
    public static String label;
    public static boolean hurried;
    public static boolean sneaking;
    public static boolean reverse;
    /**
     * Holds at most one actor that found no free slot; the next waypoint actor that leaves while
     * this is set hands its slot over.
     */
    public static Actor waitingActor;
    public static int playerIndex;
    public static Actor[] actors;
    /**
     * Static, so every actor in the move state subtracts its frame delta from the same countdown.
     */
    public static int repathTimer;
    /**
     * Together with blockEnd this forms the half-open interval [blockStart, blockEnd) that
     * isTileAllowed compares with GameScreen.currentTime.
     */
    public static long blockStart;
    public static long blockEnd;
    public static boolean skipPathing;

    /**
     * Reads one 49-byte record: 4 skipped bytes, three values via GameScreen.readU32, 3 color
     * bytes, facing, a flag byte and 28 tile bytes. It returns the offset just past the record so
     * that initActors can chain the records.
     */
    private final int loadFromBytes(byte[] data, int nOffset) {
        int offset = nOffset;
        offset += 4;
        this.walkFrames = new int[3];
        for (int idx = 0; idx < walkFrames.length; idx++) {
            this.walkFrames[idx] = GameScreen.readU32(data, offset);
            offset += 4;
        }

        this.colors = new byte[3];
        System.arraycopy(data, offset, this.colors, 0, this.colors.length);
        offset += this.colors.length;
        this.facing = data[offset++]; //nFacing

        // For the player, defaultFlag replaces the stored byte, but the offset still advances past
        // it; bit 16 is set when the chosen value is 0.
        this.setFlag(16, (this.charIndex == playerIndex ? defaultFlag : data[offset]) == 0);
        offset++;

        this.tileTypes = new byte[28];

        System.arraycopy(data, offset, tileTypes, 0, tileTypes.length);
        offset += tileTypes.length;

        // Only the player gets walk and act sprites here, and the null checks keep any sprite
        // already loaded; other actors load walkSprite when they enter the waypoint state.
        if (this.charIndex == playerIndex) {
            if (this.walkSprite == null) {
                this.walkSprite = new Sprite();
                this.walkSprite.load(256620, walkSpriteFrames, null, spritePalette, 0);
                this.walkSprite.changeAllColors(spriteLayer);
            }
            if (this.actSprite == null) {
                this.actSprite = new Sprite();
                this.actSprite.load(202692, actSpriteFrames, null, spritePalette, 0);
                this.actSprite.changeAllColors(spriteLayer);
            }
            this.currentSprite = this.walkSprite;
        }

        // Resetting stackTop and pushing state 2 puts it in slot 1 and runs its enter step, which
        // clears bit 2.
        this.stackTop = 0;
        pushAction(2, null);
        return offset;
    };

    /**
     * Codes 0 and 1 reuse the cached sprites, while 2, 3 and 5 build a fresh sprite on each call
     * and make it current. Code 4 loads stillSprite without making it current, and any other code
     * does nothing.
     */
    public final void setAction(int nAction) {
        switch (nAction) {
            default:
                return;
            case 0:
                currentSprite = walkSprite;
                return;
            case 1:
                currentSprite = actSprite;
                return;
            case 2:
                idleSprite = new Sprite();
                idleSprite.load(247156, null, null, null, spriteLayer);
                currentSprite = idleSprite;
                return;
            case 3:
                talkSprite = new Sprite();
                talkSprite.load(254888, null, null, null, spriteLayer);
                currentSprite = talkSprite;
                return;
            case 4:
                stillSprite = new Sprite();
                stillSprite.loadKey(254984);
                DataSprite.closeAll();
                return;
            case 5:
                int nFrameMan;
                int aFrameMan[];
                // Bit 16 picks the first frame id of the set; createNpc makes the same choice for
                // its type 9.
                nFrameMan = hasFlag(16) ? 249892 : 252384;
                aFrameMan = (new int[]{
                nFrameMan, 184960, 197720
            });
                runSprite = new Sprite();
                runSprite.load(249648, aFrameMan, null, null, spriteLayer);
                currentSprite = runSprite;
                return;
        }
    }

    /**
     * Frees only the four sprites built on demand by setAction; walkSprite and actSprite stay
     * loaded.
     */
    public final void releaseSprites() {
        if (idleSprite != null) {
            idleSprite.releaseResources();
            idleSprite = null;
        }
        if (talkSprite != null) {
            talkSprite.releaseResources();
            talkSprite = null;
        }
        if (stillSprite != null) {
            stillSprite.releaseResources();
            stillSprite = null;
        }
        if (runSprite != null) {
            runSprite.releaseResources();
            runSprite = null;
        }
    }

    /**
     * True for any current sprite other than walkSprite, including null while walkSprite is set;
     * for the player, updateSprite then skips positioning.
     */
    public final boolean isActing() {
        return currentSprite != walkSprite;
    }

    private boolean isPlayer() {
        return charIndex == playerIndex;
    }

    /**
     * Starts the actor on waypoint 0 of the row, masking each byte to 0..255, and uses that
     * waypoint's wait byte unscaled as waitTimer.
     */
    public final void setRoom(int nWayIndex) {
        roomIndex = nWayIndex;
        this.wayIndex = 0;
        reachedWay = 0;
        System.out.println((new StringBuffer()).append("Game.pRoomWaysPoint.length: ").append(GameScreen.terrainTypes.length).toString());
        this.posX = GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 0] & 255;
        this.posY = GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 1] & 255;
        this.waitTimer = GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 2] & 255;
    }

    public final void setFlag(int nFlag, boolean bEnabled) {
        if (bEnabled) flags |= nFlag;
        else flags &= ~nFlag;
    }

    /**
     * Every bit of nFlag must be set: hasFlag(6) is false when only bit 2 is set.
     */
    public final boolean hasFlag(int nFlag) {
        return (flags & nFlag) == nFlag;
    }

    /**
     * A negative stackTop is clamped to 0 so the array read below stays in range; the top state
     * then gets its per-frame call (nFlag 0).
     */
    public final void updateSprite() {
        if (stackTop < 0) {
            stackTop = 0;
        }
        runAction(stackTop, actionStack[stackTop], 0, null);
        if (currentSprite != null && (!isPlayer() || !isActing())) {
            // stillSprite is drawn 48 above posY, and only while hurried, sneaking or reverse is
            // set.
            if ((hurried || sneaking || reverse) && stillSprite != null) {
                stillSprite.x = posX;
                stillSprite.y = posY - 48;
            }
            // While paused the sprite keeps its old place even though posX/posY may change.
            if (!paused) {
                currentSprite.x = posX;
                currentSprite.y = posY + 6;
            }
        }
    }

    /**
     * The first call, while bit 128 is clear, turns the actor toward oActor along the axis of
     * larger separation (dx > 0 means oActor lies at lower x, hence -1). It then restores the
     * position and zeroes the velocity, so only the new facing remains, and bit 128 stops this
     * from repeating. The final moveDirection(0, 0) switches to the standing code currentAction %
     * 4.
     */
    public final void avoidActor(Actor oActor) {
        int dx = this.posX - oActor.posX;
        int dy = this.posY - oActor.posY;
        if (!hasFlag(128)) {
            int ox = posX;
            int oy = posY;
            if (Math.abs(dx) > Math.abs(dy)) {
                moveDirection(dx > 0 ? -1 : 1, 0);
            } else {
                moveDirection(0, dy > 0 ? -1 : 1);
            }
            setFlag(128, true);
            posX = ox;
            posY = oy;
            velX = 0;
            velY = 0;
        }
        moveDirection(0, 0);
    }

    private void stepWaypoints() {
        int nX;
        int nY;
        nX = 0;
        nY = 0;
        // Bit 32 or a non-walk sprite keeps the actor standing for this frame.
        if (hasFlag(32) || isActing()) {
            moveDirection(0, 0);
            return;
        }
        // Held keys add up: keys for nDir 0 and 3 give (1, 1), and reverse negates the sum.
        if (isPlayer()) {
            for (int nDir = 0; nDir < 4; nDir++) {
                if ((GameScreen.currentKeys & dirMasks[nDir]) != 0) {
                    nX += dirOffsets[(nDir << 1) + 0];
                    nY += dirOffsets[(nDir << 1) + 1];
                }
            }
            int facing = reverse ? -1 : 1;
            moveDirection(facing * nX, facing * nY);
            return;
        }
        // Bit 4 replaces waypoint walking with facing the player.
        if (hasFlag(4)) {
            avoidActor(actors[playerIndex]);
            return;
        }
        if (roomIndex == -1) {
            System.out.println("invalid waypoint");
            return;
        }
        waitTimer -= GameScreen.frameDelta;
        if (waitTimer <= 0) {
            // Moves one unit per axis toward the waypoint, using dirOffsets[0] = 1, [4] = -1, [7]
            // = 1 and [3] = -1.
            if (reachedWay != this.wayIndex) {
                //waitTimer <= 0 && reachedWay != wayIndex
                targetX = (GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 0] & 255) - posX;
                targetY = (GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 1] & 255) - posY;
                if (targetX > 0) {
                    nX += dirOffsets[0];
                } else if (targetX < 0) {
                    nX += dirOffsets[4];
                }
                if (targetY > 0) {
                    nY += dirOffsets[7];
                } else if (targetY < 0) {
                    nY += dirOffsets[3];
                }
                // A tolerance of 4 applies only to waypoint 0 while leaving (bit 64); every other
                // arrival needs an exact match.
                int nTolerance = 0;
                if (hasFlag(64) && wayIndex == 0) {
                    nTolerance = 4;
                }
                if (Math.abs(posX - (GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 0] & 255)) <= nTolerance
                        && Math.abs(posY - (GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 1] & 255)) <= nTolerance) {
                    // On arrival the wait byte is scaled by 100, so 20 waits 2000 units of frame
                    // time.
                    waitTimer = (GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 2] & 255) * 100;
                    reachedWay = wayIndex;
                }
                moveDirection(nX, nY);
                return;
            }
            // waitTimer <= 0 &&reachedWay == wayIndex
            int newInc = (this.wayIndex + 1) % (GameScreen.terrainTypes[roomIndex].length / 3);
            if (hasFlag(8)) {
                // needs to get out
                if(!hasFlag(64)) {
                    // Leaving starts only from the header waypoint. With header 3, being at 3
                    // gives newInc 4, which sets bit 64, sets reachedWay to 3 and wayIndex to 2,
                    // and the actor then walks 2, 1, 0.
                    if (newInc == GameScreen.terrainHeaders[roomIndex][0] + 1) {
                        setFlag(64, true);
                        reachedWay = GameScreen.terrainHeaders[roomIndex][0];
                        this.wayIndex = reachedWay - 1;
                        return;
                    } else {
                        // Wrapping goes to the header index instead of 0, so waypoints below the
                        // header are walked only right after setRoom and while leaving.
                        if (newInc == 0) {
                            this.wayIndex = GameScreen.terrainHeaders[roomIndex][0];
                            return;
                        }
                        this.wayIndex = newInc;
                        return;
                    }
                }
                else if (wayIndex <= 0) {
                    System.out.println((new StringBuffer()).append("SetActiveInRoom(false); ").append(charIndex).toString());
                    setFlag(2, false);
                    return;
                }
                this.wayIndex--;
                return;
            } else {
                this.wayIndex = newInc;
                if (this.wayIndex == 0) {
                    this.wayIndex = GameScreen.terrainHeaders[roomIndex][0];
                    return;
                }
            }
        }
        return;
    }

    /**
     * Maps the signs of dx and dy to a direction code from 4 to 11, or to the standing code
     * currentAction % 4 when both are zero. Velocity is reloaded from stepTable only when the code
     * changes, and the step is velocity >> 16. Non-players move half steps clamped to the target
     * offset.
     */
    private void moveDirection(int dx, int dy) {
        byte align1 = 0;
        byte align2 = 0;
        byte align3 = 0;
        byte align4 = 0;
        byte align5 = 0;
        byte align6 = 0;
        byte align7 = 0;
        byte align8 = 0;
        byte align9 = 0;
        int dir = 0;
        if (dx == 0) {
            if (dy == 0) {
                dir = this.currentSprite.currentAction % 4;
            } else if (dy < 0) {
                dir = 5;
            } else {
                dir = 7;
            }
        } else if (dy == 0) {
            if (dx < 0) {
                dir = 6;
            } else {
                dir = 4;
            }
        } else if (dx < 0) {
            if (dy < 0) {
                dir = 10;
            } else {
                dir = 11;
            }
        } else {
            if (dy < 0) {
                dir = 9;
            } else {
                dir = 8;

            }
        }
        // Example: dx > 0 and dy < 0 give code 9, which reads 112 and -112, so velX = 458752, velY
        // = -458752 and the steps are 7 and -7.
        if (dir != this.currentSprite.currentAction) {
            velX = stepTable[(dir << 1) + 0] << 12;
            velY = stepTable[(dir << 1) + 1] << 12;
            this.currentSprite.setAction(dir);
        }
        int nStepX = velX >> 16;
        int nStepY = velY >> 16;
        // Integer division truncates toward zero: 7 becomes 3 and -7 becomes -3.
        if (!isPlayer()) {
            nStepX /= 2;
            nStepY /= 2;
        }
        if (!isPlayer()) {
            // Clamping: with targetX 2 a step of 3 becomes 2, and with targetX -1 a step of -3
            // becomes -1.
            if (targetX < 0) {
                nStepX = nStepX < targetX ? targetX : nStepX;
            } else {
                nStepX = nStepX > targetX ? targetX : nStepX;
            }
            if (targetY < 0) {
                nStepY = nStepY < targetY ? targetY : nStepY;
            } else {
                nStepY = nStepY > targetY ? targetY : nStepY;
            }
        }
        // The target is overwritten with the pre-move position so that the check below can tell
        // whether this step moved at all.
        if (!isPlayer()) {
            targetX = posX;
            targetY = posY;
        }
        // Equal magnitudes go to slideBy; otherwise x is walked first, then y from the updated
        // position.
        if (nStepX != 0 && Math.abs(nStepY) == Math.abs(nStepX)) {
            slideBy(nStepX, nStepY);
        } else {
            walkX(nStepX, 0);
            walkY(nStepY, 0);
        }
        if (!isPlayer()) {
            // No movement this step: the actor shows the standing pose and, if the waypoint has
            // not been reached, waits 2000 before trying again.
            if (targetX == posX && targetY == posY) {
                currentSprite.setAction(currentSprite.currentAction % 4);
                if (this.reachedWay != wayIndex) waitTimer = 2000;
            }
        }
    }

    /**
     * Moves 2 in x for each 1 in y after halving any |nStepY| above 1, so (7, 7) runs 3 iterations
     * for (+6, +3), while -7 >> 1 = -4 gives 4 iterations. Only the sign of nStepX matters. The
     * loop stops at the first blocked probe pixel or blocking actor and keeps the progress made so
     * far.
     */
    public final void slideBy(int nStepX, int nStepY) {
        if (nStepX == 0 || nStepY == 0) return;
        int nCurrentX = this.posX;
        int nCurrentY = this.posY;

        int nSignX = nStepX > 0 ? 2 : -2;
        int nSignY = nStepY > 0 ? 1 : -1;

        if (Math.abs(nStepY) > 1) nStepY >>= 1;
        for (;nStepY != 0;) {
            // Two probes per iteration: one at the leading vertical edge and one at the leading
            // horizontal edge, both taken at the next position.
            if (!GameScreen.isPixelPassable(nStepY < 0 ? -1 + nCurrentX + nSignX : nCurrentX + nSignX, nStepY < 0 ? -3 + nCurrentY + nSignY : 2 + nCurrentY + nSignY))
                break;
            if (!GameScreen.isPixelPassable(nStepX > 0 ? 5 + nCurrentX + nSignX : -6 + nCurrentX + nSignX,
                    nStepX > 0 ? nCurrentY + nSignY : nCurrentY + nSignY))
                break;
            // The actor check uses the same per-iteration offset (nSignX, nSignY) that the
            // position then moves by.
            if (findBlocker(nSignX, nSignY) != -1)
                break;
            nCurrentX += nSignX;
            nCurrentY += nSignY;
            nStepY -= nSignY;
        }
        this.posX = nCurrentX;
        this.posY = nCurrentY;
    }

    /**
     * Walks pixel by pixel, testing three probe pixels and then other actors; after a break,
     * nStepX still holds the steps not taken.
     */
    public final void walkX(int nStepX, int nStuckCount) {
        if (nStepX == 0) return;
        boolean bFoot;
        byte cDoor;
        int nStepInc;
        int nCurrentX;
        boolean bDoor;
        boolean bHead;
        bDoor = true;
        bFoot = true;
        cDoor = 0;
        int Blocker = -1;
        nStepInc = nStepX > 0 ? 1 : -1;
        nCurrentX = this.posX;
        for (; nStepX != 0; nStepX -= nStepInc) {
            bDoor = true;
            bFoot = GameScreen.isPixelPassable(nCurrentX + nStepInc + (-1), this.posY - 3);
            if (!bFoot) break;
            bHead = GameScreen.isPixelPassable(nCurrentX + nStepInc, this.posY + 2);
            if (!bHead) break;
            bDoor = GameScreen.isPixelPassable(nCurrentX + nStepInc + (nStepX < 0 ? -6 : 5),
                    nStepX < 0 ? this.posY : this.posY);
            if (!bDoor) break;
            if ((Blocker = this.findBlocker(nStepInc, 0)) != -1) break;
            nCurrentX += nStepInc;
        }

        // A call that moves nothing raises nStuckCount and returns once it reaches 4, while any
        // progress resets it to 0; this bounds the recursion through walkY below.
        if (nCurrentX == this.posX) {
            if (++nStuckCount >= 4) return;
        } else {
            nStuckCount = 0;
        }

        this.posX = nCurrentX;
        if (isPlayer() && nStepX != 0) {
            // Blocked by an actor: the player sidesteps one pixel vertically away from it, passing
            // a count of 4 so a failed sidestep returns at once, and then retries the remaining
            // steps.
            if (Blocker != -1) {
                walkY(this.posY - actors[Blocker].posY < 0 ? -1 : 1, 4);
                walkX(nStepX, nStuckCount);
                return;
            }

            // Blocked by scenery: this picks the vertical amount for slideBy. In the third-probe
            // case, if packTileCoords >> 8 is equal for the next and the current edge pixel the
            // sign is flipped, otherwise kept. A blocked probe at posY - 3 gives a positive amount
            // and one at posY + 2 a negative amount.
            if (bDoor == false) {
                nStepX = GameScreen.packTileCoords(nCurrentX + nStepInc + (nStepX < 0 ? -6 : 5),
                        nStepX < 0 ? this.posY : this.posY) >> 8
                    == GameScreen.packTileCoords(nCurrentX + (nStepX < 0 ? -6 : 5),
                        nStepX < 0 ? this.posY : this.posY) >> 8
                    ? nStepX > 0 ? -nStepX : -nStepX : nStepX > 0 ? nStepX : nStepX;
            } else if (bFoot == false) {
                nStepX = Math.abs(nStepX);
            } else {
                nStepX = -Math.abs(nStepX);
            }

            slideBy(nStepInc, nStepX);
        }
    }

    /**
     * Mirrors walkX on the y axis, with the same stuck counting and actor sidestep, here made
     * horizontally.
     */
    public final void walkY(int nStepY, int nStuckCount) {
        if (nStepY == 0) return;
        boolean bFoot;
        byte cDoor;
        int bDoor;
        int nStepInc;
        int nCurrentY;
        boolean bHead;
        bDoor = 1;
        bFoot = true;
        cDoor = 0;
        int Blocker = -1;
        nStepInc = nStepY > 0 ? 1 : -1;
        nCurrentY = this.posY;
        for (; nStepY != 0; nStepY -= nStepInc) {
            bDoor = 1;
            bFoot = GameScreen.isPixelPassable(this.posX + (-6), nCurrentY + nStepInc);
            if (!bFoot) break;
            bHead = GameScreen.isPixelPassable(this.posX + 5, nCurrentY + nStepInc);
            if (!bHead) break;
            bDoor = GameScreen.isPixelPassable(this.posX + (nStepY < 0 ? -1 : 0),
                    nCurrentY + (nStepY < 0 ? -3 : 2) + nStepInc) ? 1 : 0;
            if (bDoor == 0) break;
            if ((Blocker = this.findBlocker(0, nStepInc)) != -1) break;
            nCurrentY += nStepInc;
        }

        if (nCurrentY == this.posY) {
            if (++nStuckCount >= 4) return;
        } else {
            nStuckCount = 0;
        }

        this.posY = nCurrentY;
        if (isPlayer() && nStepY != 0) {
            if (Blocker != -1) {
                walkX(this.posX - actors[Blocker].posX < 0 ? -1 : 1, 4);
                walkY(nStepY, nStuckCount);
                return;
            }

            int nStepX;
            // In the third-probe case, equal packTileCoords >> 8 gives the sign opposite to
            // nStepY, otherwise the same sign. A blocked probe at posX - 6 slides to +1 and one at
            // posX + 5 to -1.
            if (bDoor == 0) {
                nStepX = GameScreen.packTileCoords(nStepY < 0 ? (-1) + this.posX : this.posX,
                        (nStepY < 0 ? -3 + nCurrentY : 2 + nCurrentY) + nStepInc) >> 8
                    == GameScreen.packTileCoords(nStepY < 0 ? (-1) + this.posX : this.posX,
                        nStepY < 0 ? -3 + nCurrentY : 2 + nCurrentY) >> 8
                    ? nStepY > 0 ? -1 : 1
                    : nStepY > 0 ? 1 : -1;
            } else if (!bFoot) {
                nStepX = 1;
            } else {
                nStepX = -1;
            }

            slideBy(nStepX, nStepY);
        }
    }

    // Builds a standing sprite for this character from its index and own colors.
    public final Sprite createCharacterSprite() {
        int frameIdx = charIndex - 1;
        int thirdFrameIdx;
        // The index is charIndex - 1, lowered by 4 more when bit 16 is clear, so that case needs
        // charIndex of at least 5. Example: charIndex 7 without bit 16 gives 2, and its third
        // index becomes 0; charIndex 4 with bit 16 gives 3, and its third index becomes 2.
        if (!hasFlag(16)) {
            frameIdx -= 4;
            thirdFrameIdx = frameIdx != 2 && frameIdx != 3 ? frameIdx : 0;
        } else {
            thirdFrameIdx = frameIdx != 2 && frameIdx != 3 ? frameIdx : frameIdx - 1;
        }
        int aFrames[] = {
            GameScreen.skinColors[hasFlag(16) ? 0 : 1][0][frameIdx],
            GameScreen.skinColors[hasFlag(16) ? 0 : 1][1][frameIdx],
            GameScreen.skinColors[hasFlag(16) ? 0 : 1][2][thirdFrameIdx], 184960
        };
        Sprite sprite;
        (sprite = new Sprite()).load(202692, aFrames, null, colors, facing);
        return sprite;
    }

    /**
     * Always false while GameScreen.currentLocation equals charIndex and the time is in [blockStart,
     * blockEnd). A tile type of -2 matches any nTile.
     */
    public final boolean isTileAllowed(int nTile) {
        if (GameScreen.currentIndex == charIndex && GameScreen.currentTime >= blockStart && GameScreen.currentTime < blockEnd) {
            System.out.println("Suitor blocked in location");
            return false;
        }
        // Schedule slot: (first clock field - 1) * 4 + second field / 6. Fields 2 and 13 give 4 +
        // 2 = 6; the index stays inside the 28 entries only while the first field is 1..7 and the
        // second 0..23.
        byte result = this.tileTypes[((GameScreen.getClockField(0L, 7) - 1) * 4 + (GameScreen.getClockField(0L, 11)) / 6)];
        if (result != nTile && result != -2)
            return false;
        return true;
    }

    /**
     * While bit 2 is set this returns the value saved on entering the waypoint state, not the
     * current schedule entry.
     */
    public final int currentTile() {
        if (hasFlag(2)) {
            return savedTile;
        }
        return this.tileTypes[((GameScreen.getClockField(0L, 7) - 1) * 4 + (GameScreen.getClockField(0L, 11)) / 6)];
    }

    /**
     * Only roomIndex differs from the field defaults; -1 keeps stepWaypoints inactive until
     * setRoom.
     */
    public Actor(int nIndex) {
        roomIndex = -1;
        reachedWay = 0;
        wayIndex = 0;
        waitTimer = 0;
        targetX = 0;
        targetY = 0;
        charIndex = nIndex;
    }

    /**
     * Formats the text table entry found for charIndex and then removes that entry, so a second
     * call finds nothing. If formatting throws, null is returned and the entry stays.
     */
    public final String loadDisplayName() {
        int nIndex;
        if ((nIndex = GameScreen.indexOfAction(charIndex)) == -1) return null;

        int nOffset = GameScreen.actionIds[nIndex] & 65535;
        try {
            String name = GameScreen.formatText(GameScreen.tableString(nOffset), charIndex, GameScreen.actionData[nIndex], 0);
            GameScreen.removeAction(nIndex);
            return name;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * currentSprite is nulled whenever it points at a sprite released here, so the last block
     * releases a current sprite only when none of these fields holds it, such as one made by
     * createNpc.
     */
    public final void deleteSprites() {
        if (walkSprite != null) {
            System.out.println("Delete walk actor: ");
            if (this.currentSprite == this.walkSprite) this.currentSprite = null;
            this.walkSprite.releaseResources();
            this.walkSprite = null;
        }
        if (actSprite != null) {
            System.out.println("Delete act actor: ");
            if (this.currentSprite == this.actSprite) this.currentSprite = null;
            this.actSprite.releaseResources();
            this.actSprite = null;
        }
        if (idleSprite != null) {
            if (currentSprite == this.idleSprite) this.currentSprite = null;
            this.idleSprite.releaseResources();
            this.idleSprite = null;
        }
        if (runSprite != null) {
            if (currentSprite == this.runSprite) this.currentSprite = null;
            this.runSprite.releaseResources();
            this.runSprite = null;
        }
        if (talkSprite != null) {
            if (currentSprite == this.talkSprite) this.currentSprite = null;
            this.talkSprite.releaseResources();
            this.talkSprite = null;
        }
        if (currentSprite != null) {
            this.currentSprite.releaseResources();
            this.currentSprite = null;
        }
    }

    /**
     * stackTop grows before the store, so it must be at most 1 here for the three-slot array; the
     * new state's enter step gets nParam.
     */
    public final void pushAction(int nAction, int[] nParam) {
        this.stackTop++;
        this.actionStack[this.stackTop] = nAction;
        runAction(this.stackTop, this.actionStack[this.stackTop], 2, nParam);
    }

    /**
     * nFlag 0 is the per-frame step, 2 entry (receives param) and 3 exit (param is null); an nTop
     * outside 0..stackTop is ignored. The handler is chosen from actionStack[nTop].
     */
    private void runAction(int nTop, int nAction, int nFlag, int[] param) {
        if (nTop < 0 || nTop > this.stackTop)
            return;
        // On exit, the action stacked above nTop is exited first. The exits therefore cascade from
        // the top down, and the chain ends at stackTop.
        if (nFlag == 3 && nTop < this.stackTop) {
            runAction(nTop + 1, this.actionStack[nTop + 1], nFlag, null);
        }
        switch (this.actionStack[nTop]) {
            case 0 :
                handleMoveState(nFlag, nTop, param);
                break;
            case 1 :
                handleWaitState(nFlag, nTop, param);
                break;
            case 2 :
                handleEnterState(nFlag, nTop, param);
                break;
            case 3 :
                handleIdleState(nFlag, nTop, param);
                break;
            default :
                break;
        }
    }

    /**
     * With false, the top state is discarded without its exit step; the state below is not
     * re-entered either way.
     */
    public final void popAction(boolean bRunForegroundAction) {
        if(bRunForegroundAction)
            runAction(this.stackTop, this.actionStack[this.stackTop], 3, null);
        this.stackTop--;
    }
    /**
     * Exit runs first, cascading down from any higher slot, and then the new state is entered in
     * the same slot.
     */
    public final void replaceAction(int nNewAction, int[] nParam) {
        runAction(this.stackTop, this.actionStack[this.stackTop], 3, null);
        this.actionStack[this.stackTop] = nNewAction;
        runAction(this.stackTop, this.actionStack[this.stackTop], 2, nParam);
    }

    /**
     * Per frame it walks, counts down the shared repath timer and registers in
     * GameScreen.unitList; entry sets bit 2 and exit clears it.
     */
    private void handleMoveState(int nFlag, int actionIndex, int[] nParam) {
        Object obj = null;
        if(nFlag == 0) {
            stepWaypoints();
            repathTimer -= GameScreen.frameDelta;
            // GameScreen.updateTargetPath runs once every 200 units of frame time.
            if(repathTimer < 0) {
                GameScreen.updateTargetPath(posX, posY);
                repathTimer = 200;
            }
            GameScreen.unitList[GameScreen.unitCount++] = this;
            // The time test means minutesOfDay() != 720, and the key test needs keyMasks[1]
            // pressed this frame but not the last (current & ~previous); together they push state
            // 3 on top.
            if(actionIndex == stackTop && (
                GameScreen.minutesOfDay() > 720 || GameScreen.minutesOfDay() < 720)
                && !skipPathing
                && GameScreen.commandBuffer != null
                && (GameScreen.currentKeys & ~GameScreen.previousKeys & GameScreen.keyMasks[1]) != 0)
                pushAction(3, nParam);
        }
        else if(nFlag == 2)
            setFlag(2, true);
        else if(nFlag == 3)
            setFlag(2, false);
    }

    /**
     * Per frame it walks the waypoints and manages the slot; entry loads the walk sprite and
     * places the actor; exit releases the slot and the sprites.
     */
    private void handleWaitState(int nFlag, int actionIndex, int[] nParam) {
        Object obj = null;
        if(nFlag == 0) {
            stepWaypoints();
            if(actionIndex == stackTop) {
                if (waitingActor != null
                    && !GameScreen.isTargeting(charIndex)) {
                    // replaceAction runs this actor's exit first, which calls GameScreen.freeSlot. That
                    // happens before findFreeWay is asked for a way for waitingActor.
                    replaceAction(2, nParam);
                    int wayIdx = GameScreen.allocateSlot();
                    waitingActor.replaceAction(1, new int[] {
                        wayIdx
                    });
                    waitingActor = null;
                    return;
                }
                // Bit 2 is cleared by stepWaypoints after the last waypoint while leaving, so this
                // returns the actor to state 2.
                if (!hasFlag(2)) {
                    System.out.println("no longer active");
                    replaceAction(2, nParam);
                    return;
                }
                // When the schedule no longer allows GameScreen.activeIndex, bit 8 starts the walk
                // out; actors with bit 256 or already leaving are left alone.
                if (!hasFlag(256) && !hasFlag(8) && !isTileAllowed(GameScreen.activeIndex)
                    && !GameScreen.isTargeting(charIndex)) {
                    System.out.println("SetNeedsToGetOut(true);");
                    setFlag(8, true);
                }
                GameScreen.unitList[GameScreen.unitCount++] = this;
            }
        } else if (nFlag == 2) {
            //ctor
            if(walkSprite != null)
                System.out.println("AIWander ctor: seems like pSpriteForWalking is already loaded...");
            walkSprite = new Sprite();
            walkSprite.load(256620, walkFrames, null, colors, facing);
            setAction(0);
            setFlag(2, true);
            setFlag(8, false);
            setFlag(64, false);
            // nParam must hold a slot from GameScreen.allocateSlot, which becomes roomIndex.
            setRoom(nParam[0]);
            // When unitsChanged or bit 256 is set, the walk-in is skipped and the actor is placed
            // directly on the header waypoint.
            if(GameScreen.unitsChanged || hasFlag(256)) {
                System.out.println("just entered room");
                wayIndex = GameScreen.terrainHeaders[roomIndex][0];
                posX = GameScreen.terrainTypes[roomIndex][wayIndex * 3] & 255;
                posY = GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 1] & 255;
                waitTimer = GameScreen.terrainTypes[roomIndex][wayIndex * 3 + 2] & 255;
            }
            if(actionStack[stackTop] == 13 || actionStack[stackTop] == 14) {
                setFlag(32, true);
            }
            savedTile = GameScreen.activeIndex;
        } else if (nFlag == 3) {
            System.out.println((new StringBuffer()).append("nCurrentWay: ").append(roomIndex).toString());
            // The slot is released before the sprites are deleted, and bit 256 is cleared last.
            GameScreen.freeSlot(roomIndex);
            deleteSprites();
            setFlag(256, false);
        }
    }

    /**
     * Per frame it tries to enter once the schedule allows, or at once with bit 256; entry clears
     * bit 2.
     */
    private void handleEnterState(int nFlag, int actionIndex, int[] nParam) {
        Object obj = null;
        if (nFlag == 0) {
            if(actionIndex == stackTop
                && (hasFlag(256) || isTileAllowed(GameScreen.activeIndex))) {
                if (isPlayer()) {
                    System.out.println("actor going in!!");
                    System.out.println((new StringBuffer()).append("nCharacterIndex: ").append(charIndex).toString());
                    replaceAction(0, nParam);
                    return;
                }
                // Non-players do not enter while the player shows a non-walk sprite.
                if (actors[playerIndex].isActing()) {
                    return;
                }
                int wayIdx;
                if ((wayIdx = GameScreen.allocateSlot()) >= 0) {
                    System.out.println((new StringBuffer()).append("actor: ").append(charIndex).append(" is back in action").toString());
                    replaceAction(1, new int[] {
                        wayIdx
                    });
                } else {
                    // Only actors with bit 256 wait in the single waitingActor field, and a later
                    // one replaces an earlier one.
                    if (hasFlag(256))
                        waitingActor = this;
                    System.out.println((new StringBuffer()).append("actor: ").append(charIndex).append(" wants in, but all the paths are reserved !!").toString());
                }
            }
        } else if (nFlag == 2) {
            setFlag(2, false);
        }
    }

    /**
     * Per frame it only registers in GameScreen.unitList; entry takes one waypoint step and then
     * pushes screen 11.
     */
    private void handleIdleState(int nFlag, int actionIndex, int[] nParam) {
        Object obj = null;
        if(nFlag == 0) {
            GameScreen.unitList[GameScreen.unitCount++] = this;
            if (actionIndex == stackTop)
                return;
        } else if (nFlag == 2) {
            stepWaypoints();
            GameScreen.instance.pushScreen(11, null);
        }
    }

    /**
     * The area resource is marked used and reloaded before the data is read, then marked unused
     * and reloaded afterwards.
     */
    public final static void initActors(int nAreaIndex, int nSearchIndex) {
        int offset = 0;
        GameScreen.markResourceUsed(nAreaIndex);
        GameScreen.reloadResources();
        byte[] data = GameScreen.getBytes(12);
        // Byte 0 holds the actor count and byte 1 the player index, so the first record starts at
        // offset 2.
        offset++;
        actors = new Actor[GameScreen.readU8(data, 0)];
        offset++;
        playerIndex = GameScreen.readU8(data, 1);
        for (int idx = 0; idx < actors.length; idx++) {
            actors[idx] = new Actor(idx);
            offset = actors[idx].loadFromBytes(data, offset);
        }
        GameScreen.markResourceUnused(nAreaIndex);
        GameScreen.reloadResources();
    }

    /**
     * The player checks every actor with bit 2 set and returns the first that is not clear, or -1;
     * others check only the player. The player's own entry always passes because isClearOf returns
     * true for itself.
     */
    public final int findBlocker(int nX, int nY) {
        int nResult = -1;
        if (isPlayer()) {
            for (int index = 0; index < actors.length; index++) {
                Actor SuitorBlocker;
                if ((SuitorBlocker = actors[index]).hasFlag(2)
                    && !isClearOf(index, nX, nY)) {
                    nResult = index;
                    break;
                }
            }
        } else {
            if (isClearOf(playerIndex, nX, nY)) {
                return -1;
            }
            nResult = playerIndex;
        }
        return nResult;
    }

    /**
     * Uses the offset after the move. Clear if it is over 12 in x or over 6 in y, or if the move
     * on either axis points away. Example: this at (100, 50), other at (95, 50): input (1, 0) is
     * clear, but (-1, 0) gives (4, 0), nothing points away, and it is blocked.
     */
    public final boolean isClearOf(int nCharIdx, int nInputX, int nInputY) {
        if (this == actors[nCharIdx]) {
            return true;
        }
        int nTargetX = posX + nInputX - actors[nCharIdx].posX;
        int nTargetY = posY + nInputY - actors[nCharIdx].posY;
        boolean bAlignX = (nTargetX >= 0 ? nInputX > 0 : nInputX < 0);
        boolean bAlignY = (nTargetY >= 0 ? nInputY > 0 : nInputY < 0);
        if (Math.abs(nTargetX) > 12 || Math.abs(nTargetY) > 6 || bAlignX || bAlignY) {
            return true;
        } else {
            return false;
        }
    }

    public final void createNpc(int nType) {
        byte nTypeInc = GameScreen.altData[nType];
        // Math.abs of nextInt() % 2 is 0 or 1, so bit 16 is set for 0.
        setFlag(16, Math.abs(GameScreen.random.nextInt() % 2) == 0);
        if (nTypeInc == 11) {
            currentSprite = new Sprite(247156);
            currentSprite.setFlag(32, true);
            currentSprite.setAction(Math.abs(GameScreen.random.nextInt() % 2) == 0 ? 2 : 5);
        } else if (nTypeInc == 9) {
            int nFrameMan;
            int aFrameMan[];
            nFrameMan = hasFlag(16) ? 249892 : 252384;
            aFrameMan = (new int[] {
                nFrameMan, 184960, 197720
            });
            currentSprite = new Sprite();
            currentSprite.loadWithDefaults(249648, aFrameMan, null, null);
            currentSprite.setAction(GameScreen.animTable[nTypeInc]);
        } else {
            int aFrameMan[];
            int group = hasFlag(16) ? 0 : 1;
            aFrameMan = (new int[] {
                GameScreen.skinColors[group][0][Math.abs(GameScreen.random.nextInt() % 4)],
                GameScreen.skinColors[group][1][Math.abs(GameScreen.random.nextInt() % 4)],
                GameScreen.skinColors[group][2][Math.abs(GameScreen.random.nextInt() % 4)], 184960
            });
            // Each color byte is 0..3, and each skinColors index above is drawn from the same
            // range.
            byte aColors[] = {
                (byte) Math.abs(GameScreen.random.nextInt() % 4), (byte) Math.abs(GameScreen.random.nextInt() % 4), (byte) Math.abs(GameScreen.random.nextInt() % 4)
            };
            currentSprite = new Sprite();
            currentSprite.load(202692, aFrameMan, null, aColors, 0);
            currentSprite.setAction(GameScreen.animTable[nTypeInc]);
        }
        // The position comes from GameScreen.positionTable for the mapped type and is copied to
        // the sprite at once, since createNpc does not go through updateSprite.
        this.posX = GameScreen.positionTable[nTypeInc][0];
        currentSprite.x = this.posX;
        this.posY = GameScreen.positionTable[nTypeInc][1];
        currentSprite.y = this.posY;
        if(nTypeInc == 15)
            currentSprite.setFlag(32, true);
        System.out.println("Unknown NPC created.");
    }

    /**
     * Exchanges the array references, so each actor now follows the other's schedule and later
     * writes to one array affect only its new holder.
     */
    public final void swapPathWith(Actor oActor) {
        byte[] tTileType = this.tileTypes;
        this.tileTypes = oActor.tileTypes;
        oActor.tileTypes = tTileType;
    }
}
