//----------------------------------------------------------------------------
// Entity of the various characters (player and enemies)
//
// Implements a simple state machine for managing the basic entity
// behavior over time, using pushdown style semantics:
//
//   States  Roles
//   ------  ----------
//     0     Player
//     1     Enemy
//     2     Spawn
//     3     Pause
//
// Transformations:
//
//   2 -> 0  Convert role to a player on spawn
//   2 -> 1  Convert role to an enemy on spawn
//   1 -> 2  Convert back to spawn once the enemy is no longer active
//   0 -> 3  Push the pause state on input
//----------------------------------------------------------------------------

public final class Character {
    /**
     * Stores only the index into allCharacters; every other per-entity field stays at its default
     * until readFrom fills it during initAll.
     */
    public Character(int type) {
        this.type = type;
    }

    /**
     * Parses one fixed-size record at offs and returns the offset just past it, so initAll can
     * chain records back to back. The layout is 4 skipped bytes, three 4-byte animation ints, 3
     * user bytes, 1 palette byte, 1 flag byte and 28 move-table bytes: 49 bytes in all, so a
     * record starting at 2 returns 51.
     */
    private final int readFrom(byte[] data, int offs) {
        offs += 4;                                            // skipped
        animations = new int[3];
        for (int i = 0; i < animations.length; i++, offs += 4) {
            animations[i] = Decoder.readInt(data, offs);
        }

        userValue = new byte[3];
        System.arraycopy(data, offs, userValue, 0, userValue.length);
        offs += userValue.length;

        paletteIndex = data[offs++];

        // FLAG4 is set when the chosen value is zero. The player type uses the static
        // playerPlayers instead of its record byte, but the byte is still skipped on the next line
        // so every record keeps the same length.
        setStatusFlag(Status.FLAG4, (type == playerType ? playerPlayers : data[offs]) == 0);
        offs++;

        // canEnter and currentMoveCode index this table with (Game.hashOf(0L, 7) - 1) * 4 +
        // Game.hashOf(0L, 11) / 6.
        moveTable = new byte[28];
        System.arraycopy(data, offs, moveTable, 0, moveTable.length);
        offs += moveTable.length;

        // Only the player gets the two prebuilt sprites here; an enemy gets its sprite0 later,
        // when enemyState receives PUSHED. The null checks keep a sprite that already exists
        // instead of building a second one.
        if (type == playerType) {
            if (sprite0 == null) {
                sprite0 = new Motion();
                sprite0.init(5984, spriteAnims, null, palette, 0);
                sprite0.setTimer(timer);
            }

            if (sprite1 == null) {
                sprite1 = new Motion();
                sprite1.init(3876, spriteFrightAnims, null, palette, 0);
                sprite1.setTimer(timer);
            }

            curSprite = sprite0;
        }

        // Resetting stateSP to 0 before the push puts SPAWN in slot 1 with stateSP 1. The push
        // sends PUSHED to spawnState, which clears ACTIVE, so a freshly loaded character starts
        // inactive.
        stateSP = 0;
        pushState(State.SPAWN);

        return offs;
    }

    /**
     * Modes 0 and 1 switch between the two sprites built earlier. Modes 2, 3 and 5 build a new
     * sprite on every call and make it current. Mode 4 builds scaredSprite without making it
     * current; updateSprite positions it above the entity while a global mode flag is on. Any
     * other value leaves curSprite unchanged.
     */
    public final void setMode(int mode) {
        switch (mode) {
        default:
            break;

        case 0:
            curSprite = sprite0;
            break;

        case 1:
            curSprite = sprite1;
            break;

        case 2:
            deadSprite = new Motion();
            deadSprite.init(5648, null, null, null, timer);
            curSprite = deadSprite;
            break;

        case 3:
            eyesSprite = new Motion();
            eyesSprite.init(8390128, null, null, null, timer);
            curSprite = eyesSprite;
            break;

        case 4:
            scaredSprite = new Motion();
            scaredSprite.init(8390224);
            Board.closeAll();
            break;

        case 5:
            // The first animation entry depends on FLAG4, the same choice resetToMode makes for
            // type 9.
            int[] tmp = new int[] {
                hasStatusFlag(Status.FLAG4) ? 1049688 : 1050864,
                5251484,
                5252384,
            };

            specialSprite = new Motion();
            specialSprite.init(1049444, tmp, null, null, timer);
            curSprite = specialSprite;
            break;
        }
    }

    /**
     * Frees only the per-mode sprites that setMode builds. sprite0 and sprite1 survive, so modes 0
     * and 1 can still be selected afterwards; releaseAllSprites is the full teardown.
     */
    public final void releaseSprites() {
        if (deadSprite != null) {
            deadSprite.release();
            deadSprite = null;
        }

        if (eyesSprite != null) {
            eyesSprite.release();
            eyesSprite = null;
        }

        if (scaredSprite != null) {
            scaredSprite.release();
            scaredSprite = null;
        }

        if (specialSprite != null) {
            specialSprite.release();
            specialSprite = null;
        }
    }

    /**
     * True whenever the current sprite is anything other than sprite0, so modes 1, 2, 3 and 5
     * count. updateSprite and updateMovement both treat that as a reason to leave the entity
     * alone.
     */
    public final boolean isInAlternateMode() {
        return curSprite != sprite0;
    }

    private boolean isPlayer() {
        return type == playerType;
    }

    /**
     * Route points are stored as flat triples of x, y and wait, each in the low 16 bits, so point
     * 2 reads entries 6, 7 and 8. Setting destination equal to pathIndex marks point 0 as already
     * reached. The first expiry of routeMs therefore advances to the next point instead of
     * walking. The raw wait is used here, while arriving at a point later multiplies it by 100.
     */
    public final void setRoute(int route) {
        routeId = route;
        pathIndex = 0;
        destination = 0;
        x = Decoder.animSequences[routeId][pathIndex * 3 + 0] & 0xffff;
        y = Decoder.animSequences[routeId][pathIndex * 3 + 1] & 0xffff;
        routeMs = Decoder.animSequences[routeId][pathIndex * 3 + 2] & 0xffff;
    }

    public final void setStatusFlag(int flag, boolean value) {
        if (value) {
            status |= flag;
        } else {
            status &= ~flag;
        }
    }

    /**
     * Every bit of the mask must be set, so hasStatusFlag(ACTIVE | RUSHING) is true only when both
     * flags are on.
     */
    public final boolean hasStatusFlag(int flag) {
        return (status & flag) == flag;
    }

    /**
     * Clamping stateSP keeps the dispatch from indexing slot -1 after extra pops. Only the top
     * state receives UPDATEWORLD; the positions it produces are then copied to the sprites.
     */
    public final void updateSprite() {
        if (stateSP < 0) {
            stateSP = 0;
        }

        dispatchState(stateSP, stateStack[stateSP], Msg.UPDATEWORLD, null);

        // Enemies are always repositioned, but the player only while it shows sprite0.
        if (curSprite != null && (!isPlayer() || !isInAlternateMode())) {
            if (powerMode || eatingMode || reversed) {
                if (scaredSprite != null) {
                    scaredSprite.posX = x;
                    // The scaredSprite is placed 48 pixels above the entity, while the current
                    // sprite sits 6 pixels below it.
                    scaredSprite.posY = y - 48;
                }
            }

            // frozen is static, so it stops sprite placement for every character at once while
            // their logic keeps running.
            if (!frozen) {
                curSprite.posX = x;
                curSprite.posY = y + 6;
            }
        }
    }

    /**
     * The first call, while LATCHED is clear, steps one unit toward the target along the larger
     * axis; a tie goes vertical. It then restores x and y and zeroes both velocities, so that step
     * changes only the facing. For example, dx 10 and dy 3 call tryMove(-1, 0). Every call then
     * runs tryMove(0, 0), which reduces the facing to 0..3; stepTable gives those directions zero
     * steps.
     */
    public final void followTarget(Character player) {
        int dx = this.x - player.x;
        int dy = this.y - player.y;

        if (!hasStatusFlag(Status.LATCHED)) {
            int xx = this.x;
            int yy = this.y;

            try {
                if (Math.abs(dx) > Math.abs(dy)) {
                    tryMove(dx > 0 ? -1 : 1, 0);
                } else {
                    tryMove(0, dy > 0 ? -1 : 1);
                }
            } catch (Exception err) {
            }

            setStatusFlag(Status.LATCHED, true);
            this.x = xx;
            this.y = yy;
            vely = 0;
            velx = 0;
        }

        try {
            tryMove(0, 0);
        } catch (Exception err) {
        }
    }

    private void updateMovement() {
        int dx = 0;
        int dy = 0;

        // GHOSTMODE or any alternate sprite suppresses both input-driven and route-driven
        // movement. The entity still passes through tryMove(0, 0) in the else branch.
        if (!hasStatusFlag(Status.GHOSTMODE) && !isInAlternateMode()) {
            if (isPlayer()) {
                // dirDx holds one input bit mask per direction 0..3, and each held direction adds
                // its dirDeltas pair. Opposite keys cancel: holding left and right gives dx 0.
                for (int dir = 0; dir < 4; dir++) {
                    int mask = dirDx[dir];
                    if ((Decoder.keyState & mask) != 0) {
                        dx += dirDeltas[(dir<<1)+0];
                        dy += dirDeltas[(dir<<1)+1];
                    }
                }

                // The global reversed flag flips the player's input direction.
                int s = reversed ? -1 : 1;
                try {
                    tryMove(s*dx, s*dy);
                } catch (Exception err) {
                }
            } else {
                try {
                    if (hasStatusFlag(Status.LATCHPLAYER)) {
                        followTarget(allCharacters[playerType]);
                        return;
                    }
                } catch (Exception err) {
                }

                // routeMs counts down by Game.msStep every tick. Nothing below runs until it
                // reaches zero; after that, each tick either walks toward pathIndex or, once
                // arrived (destination == pathIndex), picks the next point.
                if (routeId != -1) {
                    routeMs -= Decoder.frameDelta;
                    if (routeMs <= 0) {
                        if (destination == pathIndex) {
                            // The index wraps modulo the point count: with 5 points (15 entries),
                            // pathIndex 4 gives next 0.
                            int next = (pathIndex + 1) % (Decoder.animSequences[routeId].length / 3);
                            if (hasStatusFlag(Status.WAITSPAWN)) {
                                if (!hasStatusFlag(Status.RUSHING)) {
                                    // On a WAITSPAWN route, reaching the loop start and trying to
                                    // go past it turns on RUSHING and walks backwards. With loop
                                    // start 2, the enemy waits at point 2, then walks to 1 and
                                    // then 0. Once the wait at 0 expires, ACTIVE is cleared and
                                    // enemyState sends it back to SPAWN.
                                    if (next == Decoder.cellFlags[routeId][0] + 1) {
                                        setStatusFlag(Status.RUSHING, true);
                                        destination = Decoder.cellFlags[routeId][0];
                                        pathIndex = destination - 1;
                                    } else if (next == 0) {
                                        pathIndex = Decoder.cellFlags[routeId][0];
                                    } else {
                                        pathIndex = next;
                                    }
                                } else if (pathIndex <= 0) {
                                    setStatusFlag(Status.ACTIVE, false);
                                } else {
                                    pathIndex--;
                                }
                            } else {
                                // Wrapping to 0 is redirected to the loop start, so the points
                                // before it form an entry path walked once. With 6 points and loop
                                // start 2 the order is 0, 1, 2, 3, 4, 5, 2, 3 and so on.
                                pathIndex = next;
                                if (pathIndex == 0) {
                                    pathIndex = Decoder.cellFlags[routeId][0];
                                }
                            }
                        } else {
                            targetDeltaX = (Decoder.animSequences[routeId][pathIndex * 3 + 0] & 0xffff) - x;
                            targetDeltaY = (Decoder.animSequences[routeId][pathIndex * 3 + 1] & 0xffff) - y;
                            // dirDeltas[0] and [4] are the +1 and -1 x steps, and [7] and [3] are
                            // the +1 and -1 y steps, so each axis moves toward the point's sign.
                            if (targetDeltaX > 0) {
                                dx += dirDeltas[0];
                            } else if (targetDeltaX < 0) {
                                dx += dirDeltas[4];
                            }
                            if (targetDeltaY > 0) {
                                dy += dirDeltas[7];
                            } else if (targetDeltaY < 0) {
                                dy += dirDeltas[3];
                            }

                            // Arrival needs an exact match except at point 0 while rushing, where
                            // a 4-pixel tolerance applies.
                            int range = hasStatusFlag(Status.RUSHING) && pathIndex == 0 ? 4 : 0;
                            if (Math.abs(x - (Decoder.animSequences[routeId][pathIndex * 3 + 0] & 0xffff)) <= range &&
                                Math.abs(y - (Decoder.animSequences[routeId][pathIndex * 3 + 1] & 0xffff)) <= range) {
                                // A stored wait of 5 becomes 500, counted down by Game.msStep
                                // before the next point is chosen.
                                routeMs = (Decoder.animSequences[routeId][pathIndex * 3 + 2] & 0xffff) * 100;
                                destination = pathIndex;
                            }

                            try {
                                tryMove(dx, dy);
                            } catch (Exception err) {
                            }
                        }
                    }
                }
            }
        } else {
            // Unlike the other calls, this one is not wrapped in a try; the state handlers that
            // call updateMovement catch its exceptions.
            tryMove(0, 0);
        }
    }

    /**
     * Maps the signs of dx and dy to a direction code: 4 right, 5 up, 6 left, 7 down, and 8 to 11
     * for the diagonals. Zero input keeps the facing reduced modulo 4.
     */
    private void tryMove(int dx, int dy) {
        int dir = 0;
        if (dx == 0) {
            if (dy == 0) {
                dir = curSprite.animIndex % 4;
            } else {
                dir = dy < 0 ? 5 : 7;
            }
        } else if (dy == 0) {
            dir = dx < 0 ? 6 : 4;
        } else {
            if (dx < 0) {
                if (dy < 0) {
                    dir = 10;
                } else {
                    dir = 11;
                }
            } else if (dy < 0) {
                dir = 9;
            } else {
                dir = 8;
            }
        }

        // Velocity is reloaded only when the direction changes and otherwise persists. An entry of
        // 112 becomes 458752 after the shift by 12, and the shift by 16 below turns that into 7
        // pixels per call.
        if (dir != curSprite.animIndex) {
            velx = stepTable[(dir<<1)+0] << 12;
            vely = stepTable[(dir<<1)+1] << 12;
            curSprite.setAnimation(dir);
        }

        dx = velx >> 16;
        dy = vely >> 16;

        if (!isPlayer()) {
            // Enemies move at half speed: 7 / 2 gives 3, and -7 / 2 gives -3.
            dx /= 2;
            dy /= 2;
        }

        if (!isPlayer()) {
            // Clamping to the remaining distance stops an enemy from overshooting its route point.
            // A 3-pixel step with 2 pixels left becomes 2.
            if (targetDeltaX < 0) {
                dx = dx < targetDeltaX ? targetDeltaX : dx;
            } else {
                dx = dx > targetDeltaX ? targetDeltaX : dx;
            }
            if (targetDeltaY < 0) {
                dy = dy < targetDeltaY ? targetDeltaY : dy;
            } else {
                dy = dy > targetDeltaY ? targetDeltaY : dy;
            }
        }

        if (!isPlayer()) {
            // Once the clamp is done, targetDeltaX and targetDeltaY are reused to hold the
            // position before the move; the check after the move compares against them.
            targetDeltaX = x;
            targetDeltaY = y;
        }

        try {
            // A non-zero step with equal magnitudes on both axes is a diagonal and goes through
            // slideBy. Anything else is applied as x then y.
            if (dx != 0 && Math.abs(dy) == Math.abs(dx)) {
                slideBy(dx, dy);
            } else {
                stepX(dx, 0);
                stepY(dy, 0);
            }
        } catch (Exception err) {
        }

        if (!isPlayer() && targetDeltaX == x && targetDeltaY == y) {
            // did not move
            curSprite.setAnimation(curSprite.animIndex % 4);
            // An enemy blocked while walking is given a 2000 wait. updateMovement skips walking
            // until that counts down, so it pauses before retrying.
            if (destination != pathIndex) {
                routeMs = 2000;
            }
        }
    }

    /**
     * Moves 2 pixels in x for each pixel in y. |dy| is halved first, so dx 7 and dy 7 allow at
     * most three steps, reaching (+6, +3). Each step goes ahead only while both Game.isWall probes
     * return true and findBlockingCharacter returns -1. Movement stops at the first step that
     * fails.
     */
    public final void slideBy(int dx, int dy) {
        if (dx == 0 || dy == 0) {
            return;
        }

        int xx = this.x;
        int yy = this.y;

        int xn = dx > 0 ? 2 : -2;
        int yn = dy > 0 ? 1 : -1;

        if (Math.abs(dy) > 1) {
            dy = dy>>1;
        }

        int d = dy;
        while (d != 0) {
            if (!Decoder.isWall(d < 0 ? xx + xn - 1 : xx + xn, d < 0 ? yy + yn - 3 : yy + yn + 2) ||
                !Decoder.isWall(dx > 0 ? xx + xn + 5 : xx + xn - 6, dx > 0 ? yy + yn : yy + yn) || findBlockingCharacter(xn, yn) != -1) {
                break;
            }
            xx += xn;
            yy += yn;
            d -= yn;
        }

        this.x = xx;
        this.y = yy;
    }

    /**
     * Moves one pixel at a time, probing two lower points and the leading edge. After the loop, dx
     * holds the distance not covered, so a non-zero dx means the move was blocked. recursion
     * counts calls in a row that made no progress and ends the chain at 4.
     */
    public final void stepX(int dx, int recursion) {
        if (dx == 0) {
            return;
        }

        boolean topCollide = true;
        boolean bottomCollide = true;
        int player = -1;
        int downStep = dx > 0 ? 1 : -1;
        int xx = this.x;

        for (; dx != 0; dx -= downStep) {
            topCollide = true;
            if (!(bottomCollide = Decoder.isWall(xx + downStep - 1, y - 3)) ||
                !Decoder.isWall(xx + downStep, y + 2) ||
                !(topCollide = Decoder.isWall((dx < 0 ? xx - 6 : xx + 5) + downStep, y)) ||
                (player = findBlockingCharacter(downStep, 0)) != -1) {
                break;
            }
            xx += downStep;
        }

        if (xx == this.x) {
            recursion++;
            if (recursion >= 4) {
                return;
            }
        } else {
            recursion = 0;
        }

        this.x = xx;

        if (isPlayer() && dx != 0) {
            // When the player is blocked by a character, it is nudged one pixel vertically away
            // from that character, and then the rest of dx is retried. Passing 4 makes a failed
            // nudge return at once instead of chaining further.
            if (player != -1) {
                stepY(y - allCharacters[player].y < 0 ? -1 : 1, 4);
                stepX(dx, recursion);
            } else {
                int slide;

                // The slide direction depends on which probe failed. A blocked leading edge
                // compares the cell groups (cellAt >> 8) on both sides. A failed first lower probe
                // slides positive; any other wall slides negative. For example, 4 pixels left with
                // the lower probe failed calls slideBy(1, 4), which makes up to two (+2, +1)
                // steps.
                if (!topCollide) {
                    int side = dx < 0 ? xx - 6 : xx + 5;
                    int nextCell = Decoder.cellAt(side + downStep, y);
                    int curCell = Decoder.cellAt(side, y);
                    slide = (nextCell >> 8) == (curCell >> 8) ? -dx : dx;
                } else if (!bottomCollide) {
                    slide = Math.abs(dx);
                } else {
                    slide = -Math.abs(dx);
                }

                try {
                    slideBy(downStep, slide);
                } catch (Exception err) {
                }
            }
        }
    }

    /**
     * Mirrors stepX on the y axis, probing both side edges and the leading point, with the same
     * remaining-distance and recursion rules.
     */
    public final void stepY(int dy, int recursion) {
        if (dy == 0) {
            return;
        }

        boolean leftCollide = true;
        boolean bottomCollide = true;

        int downStep = dy > 0 ? 1 : -1;
        int yy = this.y;

        int player = -1;
        for (; dy != 0; dy -= downStep) {
            bottomCollide = true;
            if (!(leftCollide = Decoder.isWall(this.x - 6, yy + downStep)) ||
                !Decoder.isWall(this.x + 5, yy + downStep) ||
                !(bottomCollide = Decoder.isWall(dy < 0 ? this.x - 1 : this.x, (dy < 0 ? yy - 3 : yy + 2) + downStep)) ||
                (player = findBlockingCharacter(0, downStep)) != -1) {
                break;
            }
            yy += downStep;
        }

        if (yy == this.y) {
            recursion++;
            if (recursion >= 4) {
                return;
            }
        } else {
            recursion = 0;
        }

        this.y = yy;

        if (isPlayer() && dy != 0) {
            if (player != -1) {
                stepX(x - allCharacters[player].x < 0 ? -1 : 1, 4);
                stepY(dy, recursion);
            } else {
                int slide;

                // A blocked leading point compares the cell groups to pick the sideways sign. A
                // failed left probe slides right (+1) and any other wall slides left (-1). slideBy
                // then carries the remaining dy.
                if (!bottomCollide) {
                    int sideX = dy < 0 ? this.x - 1 : this.x;
                    int sideY = dy < 0 ? yy - 3 : yy + 2;
                    int nextCell = Decoder.cellAt(sideX, sideY + downStep);
                    int curCell = Decoder.cellAt(sideX, sideY);
                    if ((nextCell >> 8) == (curCell >> 8)) {
                        slide = dy > 0 ? -1 : 1;
                    } else {
                        slide = dy > 0 ? 1 : -1;
                    }
                } else if (!leftCollide) {
                    slide = 1;
                } else {
                    slide = -1;
                }

                try {
                    slideBy(slide, dy);
                } catch (Exception err) {
                }
            }
        }
    }

    /**
     * Returns a new sprite that the caller owns; curSprite is not changed. FLAG4 selects colour
     * set 0, otherwise set 1, and an extra 4 is taken off the animation index. For example, type 3
     * with FLAG4 set gives animation 2 and layer 1. Type 7 with FLAG4 clear also gives animation
     * 2, but layer 0.
     */
    public final Motion buildSprite() {
        int animation = type - 1;
        int layerIndex;
        if (!hasStatusFlag(Status.FLAG4)) {
            animation -= 4;
            layerIndex = (animation == 2 || animation == 3) ? 0 : animation;
        } else {
            layerIndex = (animation == 2 || animation == 3) ? animation - 1 : animation;
        }

        int[] tmp = new int[] {
            Decoder.frames[hasStatusFlag(Status.FLAG4) ? 0 : 1][0][animation],
            Decoder.frames[hasStatusFlag(Status.FLAG4) ? 0 : 1][1][animation],
            Decoder.frames[hasStatusFlag(Status.FLAG4) ? 0 : 1][2][layerIndex],
            5251484,
        };

        Motion sprite = new Motion();
        sprite.init(3876, tmp, null, userValue, paletteIndex);
        return sprite;
    }

    /**
     * Maps the mode through Game.typeByIndex, and the abs of nextInt() % 2 makes FLAG4 a coin flip
     * of 0 or 1. It builds a new curSprite by type and places both the entity and the sprite at
     * that type's spawn offset.
     */
    public final void resetToMode(int mode) {
        int modeType = Decoder.typeByIndex[mode];
        setStatusFlag(Status.FLAG4, Math.abs(Decoder.random.nextInt() % 2) == 0);

        if (modeType == 11) {
            curSprite = new Motion(5648);
            curSprite.setFlag(32, true);
            curSprite.setAnimation(Math.abs(Decoder.random.nextInt() % 2) == 0 ? 2 : 5);
        } else {
            if (modeType == 9) {
                int[] tmp = new int[] {
                    hasStatusFlag(Status.FLAG4) ? 1049688 : 1050864,
                    5251484,
                    5252384,
                };

                curSprite = new Motion();
                curSprite.init(1049444, tmp, null, null);
                curSprite.setAnimation(Decoder.sizeByType[modeType]);
            } else {
                // The abs of nextInt() % 4 is always 0..3, so each colour-map and user-value index
                // stays in range.
                int[] tmp = new int[] {
                    Decoder.frames[hasStatusFlag(Status.FLAG4) ? 0 : 1][0][Math.abs(Decoder.random.nextInt()%4)],
                    Decoder.frames[hasStatusFlag(Status.FLAG4) ? 0 : 1][1][Math.abs(Decoder.random.nextInt()%4)],
                    Decoder.frames[hasStatusFlag(Status.FLAG4) ? 0 : 1][2][Math.abs(Decoder.random.nextInt()%4)],
                    5251484,
                };

                byte[] user = new byte[] {
                    (byte) Math.abs(Decoder.random.nextInt()%4),
                    (byte) Math.abs(Decoder.random.nextInt()%4),
                    (byte) Math.abs(Decoder.random.nextInt()%4),
                };

                curSprite = new Motion();
                curSprite.init(3876, tmp, null, user, 0);
                curSprite.setAnimation(Decoder.sizeByType[modeType]);
            }
        }

        // The chained assignment moves the sprite at once, before updateSprite would later place
        // it 6 pixels lower.
        this.x = curSprite.posX = Decoder.spawnOffsets[modeType][0];
        this.y = curSprite.posY = Decoder.spawnOffsets[modeType][1];

        if (modeType == 15) {
            curSprite.setFlag(32, true);
        }
    }

    /**
     * Exchanges the array references without copying, so both characters keep 28-byte tables.
     */
    public final void swapMoveTable(Character other) {
        byte[] tmp = this.moveTable;
        this.moveTable = other.moveTable;
        other.moveTable = tmp;
    }

    /**
     * Block 12 begins with the character count and the playerType, one byte each, so records start
     * at offset 2. playerType must be set before the loop, because readFrom compares each type
     * against it. Each constructor receives its array index, so type always equals the slot in
     * allCharacters.
     */
    public static final void initAll(int level, int lives) {
        Decoder.lockResource(level);
        Decoder.reloadResources();

        int offs = 0;
        byte[] characters = Decoder.getByteResource(12);
        offs++;
        allCharacters = new Character[Decoder.readUnsignedByte(characters, 0)];

        offs++;
        playerType = Decoder.readUnsignedByte(characters, 1);

        for (int type = 0; type < allCharacters.length; type++) {
            allCharacters[type] = new Character(type);
            offs = allCharacters[type].readFrom(characters, offs);
        }
        Decoder.unlockResource(level);
        Decoder.reloadResources();
    }

    /**
     * The player checks every ACTIVE character and returns the first that blocks; its own slot is
     * passed over by isSafeFrom. An enemy checks only the player, whatever the player's flags are.
     * -1 means nothing blocks.
     */
    public final int findBlockingCharacter(int dx, int dy) {
        if (isPlayer()) {
            for (int i = 0; i < allCharacters.length; i++) {
                Character character = allCharacters[i];
                if (character.hasStatusFlag(Character.Status.ACTIVE) && !isSafeFrom(i, dx, dy)) {
                    return i;
                }
            }
        } else if (!isSafeFrom(playerType, dx, dy)) {
            return playerType;
        }

        return -1;
    }

    /**
     * Blocks only when the moved position falls within 12 pixels horizontally and 6 vertically of
     * the other character and the step does not move away on either axis. With a gap of -4 in x, a
     * step of -1 gives xx -5 and px 1, so the move is allowed. This lets overlapping characters
     * separate.
     */
    public final boolean isSafeFrom(int player, int dx, int dy) {
        if (this == allCharacters[player]) {
            return true;
        }

        int xx = (this.x + dx) - allCharacters[player].x;
        int yy = (this.y + dy) - allCharacters[player].y;
        int px = xx < 0 ? (dx < 0 ? 1 : 0) : (dx > 0 ? 1 : 0);
        int py = yy < 0 ? (dy < 0 ? 1 : 0) : (dy > 0 ? 1 : 0);

        if (Math.abs(xx) <= 12 && Math.abs(yy) <= 6 && px == 0 && py == 0) {
            return false;
        }
        return true;
    }

    /**
     * The current player unit is refused during [windowStart, windowEnd). Otherwise the move-table
     * entry must equal moval, or be -2, which matches any code. For example, hash values 2 and 13
     * read index 1*4+2 = 6.
     */
    public final boolean canEnter(int moval) {
        if (Decoder.currentIndex == type && Decoder.timestamp >= windowStart && Decoder.timestamp < windowEnd) {
            return false;
        }

        byte b = moveTable[(Decoder.getDateField(0L, 7) - 1)*4 + Decoder.getDateField(0L, 11) / 6];
        return b == moval || b == -2;
    }

    public final int currentMoveCode() {
        // While ACTIVE, this returns the speed stored when the enemy entered; otherwise it does
        // the same table lookup as canEnter.
        return hasStatusFlag(Status.ACTIVE) ? speed : moveTable[(Decoder.getDateField(0L, 7) - 1) * 4 + Decoder.getDateField(0L, 11) / 6];
    }

    /**
     * Returns null when no cache slot is available or decoding throws; the slot is freed after a
     * successful decode.
     */
    public final String readName() {
        int id = Decoder.indexOfOp(type);
        if (id == -1) {
            return null;
        }

        int offs = Decoder.queueArg[id] & 0xffff;
        try {
            String s = Decoder.formatMessage(Decoder.decodeString(offs), type, Decoder.pathData[id], 0);
            Decoder.removeOp(id);
            return s;
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * curSprite is cleared whenever it aliases one of the owned sprites, so the final block
     * releases only a sprite held solely by curSprite, such as one built by resetToMode, and never
     * releases one twice.
     */
    public final void releaseAllSprites() {
        if (sprite0 != null) {
            if (curSprite == sprite0) {
                curSprite = null;
            }
            sprite0.release();
            sprite0 = null;
        }

        if (sprite1 != null) {
            if (curSprite == sprite1) {
                curSprite = null;
            }
            sprite1.release();
            sprite1 = null;
        }

        if (deadSprite != null) {
            if (curSprite == deadSprite) {
                curSprite = null;
            }
            deadSprite.release();
            deadSprite = null;
        }

        if (specialSprite != null) {
            if (curSprite == specialSprite) {
                curSprite = null;
            }
            specialSprite.release();
            specialSprite = null;
        }

        if (eyesSprite != null) {
            if (curSprite == eyesSprite) {
                curSprite = null;
            }
            eyesSprite.release();
            eyesSprite = null;
        }

        if (scaredSprite != null) {
            if (curSprite == scaredSprite) {
                curSprite = null;
            }
            scaredSprite.release();
            scaredSprite = null;
        }

        if (curSprite != null) {
            curSprite.release();
            curSprite = null;
        }
    }

    public final void pushState(int state) {
        pushStateTailed(state, null);
    }

    /**
     * The stack has three slots. With SPAWN or a role in slot 1, there is room for only one more
     * push, such as PAUSE into slot 2. The new top receives PUSHED with args.
     */
    private void pushStateTailed(int state, int[] args) {
        stateStack[++stateSP] = state;
        dispatchState(stateSP, stateStack[stateSP], Msg.PUSHED, args);
    }

    /**
     * The state exposed underneath is not told that it is on top again.
     */
    public final void popState(boolean reactivate) {
        if (reactivate) {
            dispatchState(stateSP, stateStack[stateSP], Msg.POP, null);
        }
        stateSP--;
    }

    /**
     * Swaps the top entry in place, so stateSP stays the same. The old handler optionally gets POP
     * before the new one gets PUSHED with args; this is how SPAWN and the roles replace one
     * another.
     */
    private void replaceState(int state, boolean reactivate, int[] args) {
        if (reactivate) {
            dispatchState(stateSP, stateStack[stateSP], Msg.POP, null);
        }
        stateStack[stateSP] = state;
        dispatchState(stateSP, stateStack[stateSP], Msg.PUSHED, args);
    }

    /**
     * Levels outside 0..stateSP are ignored, and the handler is chosen from stateStack[level]
     * rather than the state argument. A POP first goes to the level above, so states above receive
     * POP before the one being removed. Exceptions from handlers are swallowed, and unknown state
     * values do nothing.
     */
    private void dispatchState(int level, int state, int msg, int[] args) {
        if (level < 0 || level > stateSP) {
            return;
        }

        if (msg == Msg.POP && level < stateSP) {
            dispatchState(level+1, stateStack[level+1], msg, null);
        }

        try {
            switch (stateStack[level]) {
            case State.PLAYER:
                playerState(msg, level, args);
                break;
            case State.ENEMY:
                enemyState(msg, level, args);
                break;
            case State.SPAWN:
                spawnState(msg, level, args);
                break;
            case State.PAUSE:
                pauseState(msg, level, args);
                break;
            }
        } catch (Exception err) {
        }
    }

    private void playerState(int msg, final int level, int[] args) {
        switch (msg) {
        case Msg.UPDATEWORLD:
            try {
                updateMovement();
            } catch (Exception err) {
            }

            // trailTimer is static and counts down by Game.msStep, so a position mark is recorded
            // about every 200 units of that step.
            trailTimer -= Decoder.frameDelta;
            if (trailTimer < 0) {
                Decoder.markPosition(x, y);
                trailTimer = 200;
            }

            Decoder.unitList[Decoder.unitCount++] = this;

            // Only a top-of-stack player can pause. The tick must differ from 720, the game must
            // not be finished and a human player must exist. The input must also be a bit in the
            // mask that is set in Game.inputs but not in Game.inputsWait.
            if (level == stateSP) {
                if (Decoder.minutesOfDay() > 720 || Decoder.minutesOfDay() < 720) {
                    if (!finished) {
                        if (Decoder.humanPlayer != null) {
                            if ((Decoder.keyState & ~Decoder.lastKeys & 0x208020) != 0) {
                                pushStateTailed(State.PAUSE, args);
                            }
                        }
                    }
                }
            }
            break;
        case Msg.POP:
            setStatusFlag(Status.ACTIVE, false);
            break;
        case Msg.PUSHED:
            setStatusFlag(Status.ACTIVE, true);
            break;
        }
    }

    private void enemyState(int msg, final int level, int[] args) {
        switch (msg) {
        case Msg.UPDATEWORLD:
            try {
                updateMovement();
            } catch (Exception err) {
            }

            // The hand-off to waitingCharacter comes first. This enemy is replaced by SPAWN, which
            // sends POP and releases its route and sprites, before Game.claimUnit is called, and
            // the waiting character then becomes an ENEMY with that code.
            if (level == stateSP) {
                if (waitingCharacter != null && !Decoder.isActiveRoom(type)) {
                    replaceState(State.SPAWN, true, args);
                    int reservedCode = Decoder.acquireSlot();
                    waitingCharacter.replaceState(State.ENEMY, true, new int[] { reservedCode });
                    waitingCharacter = null;
                } else if (!hasStatusFlag(Status.ACTIVE)) {
                    replaceState(State.SPAWN, true, args);
                } else {
                    // WAITSPAWN is set once, when the move table refuses the current mode code.
                    // That starts the return walk in updateMovement, which later clears ACTIVE.
                    if (!hasStatusFlag(Status.RESPAWN) && !hasStatusFlag(Status.WAITSPAWN) && !canEnter(Decoder.currentLevel) && !Decoder.isActiveRoom(type)) {
                        setStatusFlag(Status.WAITSPAWN, true);
                    }
                    Decoder.unitList[Decoder.unitCount++] = this;
                }
            }
            break;

        case Msg.POP:
            Decoder.releaseSlot(routeId);
            releaseAllSprites();
            setStatusFlag(Status.RESPAWN, false);
            break;

        // args must hold the unit code in slot 0, since it is passed to setRoute. spawnState and
        // the hand-off both pass one. If it is missing, the exception is swallowed by
        // dispatchState and the enemy is left half set up.
        case Msg.PUSHED:
            sprite0 = new Motion();
            sprite0.init(5984, animations, null, userValue, paletteIndex);
            setMode(0);

            setStatusFlag(Status.ACTIVE, true);
            setStatusFlag(Status.WAITSPAWN, false);
            setStatusFlag(Status.RUSHING, false);

            setRoute(args[0]);
            // A reset or a respawn skips the entry path and starts at the route's loop point.
            if (Decoder.resetPending || hasStatusFlag(Status.RESPAWN)) {
                pathIndex = Decoder.cellFlags[routeId][0];
                x = Decoder.animSequences[routeId][pathIndex * 3 + 0] & 0xffff;
                y = Decoder.animSequences[routeId][pathIndex * 3 + 1] & 0xffff;
                routeMs = Decoder.animSequences[routeId][pathIndex * 3 + 2] & 0xffff;
            }

            if (stateStack[stateSP] == 12 || stateStack[stateSP] == 13) {
                setStatusFlag(Status.GHOSTMODE, true);
            }

            // This saves the mode code at the moment of entry; currentMoveCode reports it while
            // the enemy is ACTIVE.
            speed = Decoder.currentLevel;
            break;
        }
    }

    private void spawnState(int msg, final int level, int[] args) {
        switch (msg) {
        case Msg.UPDATEWORLD:
            // Only the top state acts. Entry needs RESPAWN or a move-table match, and the player
            // always enters directly.
            if (level == stateSP) {
                if (hasStatusFlag(Status.RESPAWN) || canEnter(Decoder.currentLevel)) {
                    if (isPlayer()) {
                        replaceState(State.PLAYER, true, args);
                    } else {
                        // Enemies wait while the player shows an alternate sprite. A negative
                        // claim means no unit is free, and a RESPAWN enemy then records itself as
                        // the single static waitingCharacter, replacing any earlier one.
                        if (!allCharacters[playerType].isInAlternateMode()) {
                            int reservedCode = Decoder.acquireSlot();
                            if (reservedCode >= 0) {
                                replaceState(State.ENEMY, true, new int[] { reservedCode });
                            } else if (hasStatusFlag(Status.RESPAWN)) {
                                waitingCharacter = this;
                            }
                        }
                    }
                }
            }
            break;
        case Msg.PUSHED:
            // Clearing ACTIVE on entry hides spawning characters from the player's
            // findBlockingCharacter scan.
            setStatusFlag(Status.ACTIVE, false);
            break;
        }
    }

    /**
     * Entering the pause runs one movement step and shows HUD message 0xc. While paused,
     * UPDATEWORLD only queues the entity, so it does not move, and nothing in this handler pops
     * the pause.
     */
    private void pauseState(int msg, final int level, int[] args) {
        switch (msg) {
        case Msg.UPDATEWORLD:
            Decoder.unitList[Decoder.unitCount++] = this;
            if (level == stateSP) {
            }
            break;
        case Msg.PUSHED:
            try {
                updateMovement();
            } catch (Exception err) {
            }
            Decoder.instance.enterScreen(0xc);
            break;
        }
    }

    public int type;              // index in allCharacters

    public int x;                 // entity's world X
    public int y;                 // entity's world Y

    public int velx;              // entity's X velocity
    public int vely;              // entity's Y velocity

    public int status;            // bitfield of status flags for behaviors
    /**
     * Set to Game.modeCode when the enemy state is pushed.
     */
    public int speed;

    public final int[] stateStack = new int[3];
    /**
     * Index of the top state. Pops can drive it to -1, which updateSprite clamps back to 0.
     */
    public int stateSP;

    public int[] animations;      // entity spawns with three animations
    public byte[] userValue;      // entity spawns with three user values

    /**
     * -1 means no route, and updateMovement then skips route walking.
     */
    private int routeId = -1;
    /**
     * The point being walked toward. It equals destination while waiting at a point that has been
     * reached.
     */
    public int pathIndex;
    /**
     * Countdown for waiting and retrying. Walking happens only once it is zero or below.
     */
    private int routeMs;
    public int destination;
    /**
     * Each tick first holds the remaining distance to the route point, then the position before
     * the move.
     */
    private int targetDeltaX;
    private int targetDeltaY;

    public Motion curSprite;
    public Motion sprite0;
    public Motion sprite1;
    public Motion deadSprite;
    public Motion scaredSprite;
    public Motion eyesSprite;
    public Motion specialSprite;

    public byte[] moveTable;
    public byte paletteIndex;

    /**
     * One input bit mask per direction 0..3, tested against Game.inputs.
     */
    public static int[] dirDx;

    /**
     * (dx, dy) pairs for directions 0 to 3: right, up, left, down.
     */
    public static int[] dirDeltas = new int[] { 1, 0, 0, -1, -1, 0, 0, 1 };
    /**
     * (x, y) pairs per direction code 0 to 11. Codes 0 to 3 are zero, so they are the idle
     * facings; 4 to 7 are axis moves and 8 to 11 diagonal ones, each entry worth 7 pixels.
     */
    public static byte[] stepTable = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 112, 0, 0, -112, -112, 0, 0, 112, 112, 112,
        112, -112, -112, -112, -112, 112 };

    public static boolean frozen = false;

    public static byte[] sharedData;
    public static int[] spriteAnims;
    public static int[] spriteFrightAnims;
    public static byte[] palette;
    public static int playerPlayers;
    public static int timer;
    public static String cacheKey;
    public static boolean powerMode;
    public static boolean eatingMode;
    public static boolean reversed;
    public static int playerType;
    public static Character[] allCharacters;
    public static long windowStart;
    public static long windowEnd;
    public static boolean finished;
    public static int trailTimer;
    /**
     * At most one spawning enemy waits for a unit; enemyState hands it the next one freed.
     */
    public static Character waitingCharacter;

    public class Status {
        public static final int ACTIVE = 1 << 1;               // active and can be updated
        public static final int LATCHPLAYER = 1 << 2;          // follow the player
        /**
         * Set when the move table refuses the current mode; makes the route end by walking back to
         * point 0.
         */
        public static final int WAITSPAWN = 1 << 3;
        public static final int FLAG4 = 1 << 4;                // selects the first color set
        public static final int GHOSTMODE = 1 << 5;            // movement suspended
        public static final int RUSHING = 1 << 6;              // walking the route backwards
        public static final int LATCHED = 1 << 7;              // first follow step done
        /**
         * Lets spawnState enter without a move-table match and start at the route's loop point.
         * Cleared when the enemy state is popped.
         */
        public static final int RESPAWN = 1 << 8;
    }

    public class Msg {
        public static final int UPDATEWORLD = 0;
        public static final int PUSHED = 2;
        public static final int POP = 3;
    }

    public class State {
        public static final int PLAYER = 0;
        public static final int ENEMY = 1;
        public static final int SPAWN = 2;
        public static final int PAUSE = 3;
    }
}
