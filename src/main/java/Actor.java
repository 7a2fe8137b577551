/**
 * Holds one on-map actor's position, health, hitbox and per-layer animation cursors, and advances
 * it as a small state machine that update steps once per tick. Orders arrive through setCommand,
 * which chooses the next state: turning, moving, turning the turret, firing or idling. Draw then
 * renders the layers that belong to that state. Animation lives in parallel arrays indexed by
 * layer: 0 destruction, 1 body, 2 wreck, 3 firing and 4 turret, each advanced through
 * GameScreen.computeNextFrame into the shared scratch pair. Turning and moving consult isBlocked,
 * which tests map edges, MissionScene.wallMask tiles and neighbouring entries of
 * MissionScene.allSprites, while addHealth drives the path into the destruction states 7, 8 and 9.
 */
public final class Actor {

    /**
     * Static and mutable, so a change affects both the starting health of every later kind 0 actor
     * and the healing cap in addHealth.
     */
    public static short maxHealthPlayer = 800;
    public static short pauseDuration = 160;
    /**
     * Same double role as maxHealthPlayer, but for kind 10.
     */
    public static short maxHealthEnemy = 500;

    /**
     * Set by setState (true in states 1 and 4), recomputed every tick of state 4 by update, and
     * set by fire once the firing sequence has run out.
     */
    public boolean ready;
    /**
     * False only in state 9, and in states 7 and 8 for every kind but 30; isBlocked skips other
     * sprites whose flag is false, so a hidden actor no longer blocks anything.
     */
    public boolean visible;
    /**
     * Used by isBlocked as this actor's own index into MissionScene.allSprites, from which it
     * scans outward in both directions.
     */
    public short slot;
    public byte kind;
    public byte behavior;
    /**
     * State code written only by setState; update and draw both switch on it.
     */
    public byte state;
    /**
     * Body direction on the 12-step circle; advancePosition moves only for 0, 3, 6 and 9.
     */
    public byte facing;
    /**
     * Aim direction 0..11, used to index the offset tables and the GameScreen.animSeq tables;
     * chooseTurn and turnTurret copy it from the turret frame once a turn ends.
     */
    public byte phase;
    public short health;
    public byte rate;
    public short posX;
    public short posY;
    /**
     * -1 means nothing is pending; otherwise it is handed to MissionScene.spawnEffect once
     * destruction finishes, then cleared.
     */
    public byte pendingAction;
    public byte command;
    public byte targetDir;
    /**
     * Hitbox in map pixels. updateBox recomputes it from a frame, while advancePosition shifts it
     * by the same amount as the position.
     */
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    /**
     * Sequence id per layer; -1 marks a layer this kind does not have.
     */
    private byte[] animFrames;
    /**
     * Current frame index per layer; for layers 1 and 4 of behavior 1 the index doubles as a
     * direction, so it is compared with targetDir.
     */
    private byte[] animState;
    private byte[] animTimer;
    /**
     * Per-layer flag passed as 1 or 0 in the last argument of drawFrameAt and getHitboxes.
     */
    public boolean[] flags;
    /**
     * Output pair of computeNextFrame ([0] new frame, [1] new timer); each result must be copied
     * out before the next call overwrites it.
     */
    private final byte[] scratch = new byte[2];
    /**
     * Movement remainder in tenths of a pixel, carried between ticks and cleared by setState(1).
     */
    private byte moveAccum;
    /**
     * Ticks spent in the current state; setState sets it back to 0.
     */
    private byte stepCount;

    // Shot spawn offsets, indexed by one of the 12 facing directions
    public static final byte[] circleDx = {0, 11, 22, 29, 23, 15, 0, -15, -23, -29, -22, -11};
    public static final byte[] circleDy = {-23, -19, -14, 0, 14, 19, 23, 19, 14, 0, -14, -19};
    public static final byte[] cornerDx = {-3, 9, 21, 29, 24, 17, 3, -13, -22, -29, -23, -13};
    public static final byte[] cornerDy = {-23, -20, -16, -3, 12, 18, 23, 20, 16, 3, -12, -16};
    public static final byte[] altDx   = {3, 13, 24, 29, 22, 13, -3, -17, -24, -29, -21, -9};
    public static final byte[] altDy   = {-23, -18, -12, 3, 16, 20, 23, 18, 12, -3, -16, -20};
    public static final byte[] ringDx  = {0, 11, 22, 29, 23, 15, 0, -15, -23, -29, -22, -11};
    public static final byte[] ringDy  = {-23, -19, -14, 0, 13, 18, 22, 18, 13, 0, -14, -19};
    public static final byte[] stepDx  = {0, 11, 22, 29, 23, 15, 0, -15, -23, -29, -22, -11};
    public static final byte[] stepDy  = {-23, -19, -14, 0, 13, 18, 22, 18, 13, 0, -14, -19};
    /**
     * Used only by kind 30.
     */
    public static final byte[] wideDx  = {0, 11, 18, 22, 16, 11, 0, -11, -16, -22, -18, -11};
    public static final byte[] wideDy  = {-23, -21, -16, -8, -1, 5, 8, 5, -1, -8, -16, -21};

    /**
     * Fills the kind-specific health, speed (rate, in tenths of a pixel per tick) and layer
     * sequences, seeds the body and turret frames from the start direction, computes the first
     * hitbox and enters state -1.
     */
    public Actor(short slot, byte kind, short startX, short startY, int facing, int pendingAction) {
        this.ready = false;
        this.visible = false;
        this.moveAccum = 0;
        this.slot = slot;
        this.kind = kind;
        posX = startX;
        posY = startY;
        this.facing = (byte) facing;
        // The turret starts aligned with the body.
        phase = (byte) facing;
        this.pendingAction = (byte) pendingAction;

        switch (kind) {
            case 0:
                health = maxHealthPlayer;
                rate = 60;
                // Slot 3 is a placeholder: loadFireAnimation overwrites it before every firing
                // run.
                animFrames = new byte[]{0, 57, 1, 65, 56};
                // Creating a kind 0 actor resets MissionScene's gauge timer and weapon level, so
                // it starts firing at level 0.
                MissionScene.gaugeTimer = 0;
                MissionScene.weaponLevel = 0;
                behavior = 1;
                break;

            case 10:
                health = maxHealthEnemy;
                rate = 60;
                animFrames = new byte[]{0, 115, 1, -1, 114};
                behavior = 1;
                break;

            case 11:
                health = 15;
                rate = 36;
                animFrames = new byte[]{0, 88, 1, 89, 87};
                behavior = 1;
                break;

            case 12:
                health = 25;
                rate = 30;
                animFrames = new byte[]{0, 97, 1, 98, 96};
                behavior = 1;
                break;

            case 13:
                health = 50;
                rate = 60;
                animFrames = new byte[]{0, 105, 1, 107, 106};
                behavior = 1;
                break;

            case 14:
                health = 100;
                rate = 72;
                animFrames = new byte[]{0, 116, 1, 118, 117};
                behavior = 1;
                break;

            case 20:
                health = 1;
                rate = 25;
                // Only four layers and no turret; resetFrames replaces slot 1 according to facing
                // right after this.
                animFrames = new byte[]{80, 78, 86, 81};
                behavior = 2;
                break;

            case 30:
                health = 25;
                rate = 0;
                // With no body sequence, drawBody draws the turret layer 4 in its place and the
                // hitbox is taken from layer 4.
                animFrames = new byte[]{48, -1, 47, 49, 46};
                behavior = 3;
                break;

            case 50:
                health = 1;
                rate = 0;
                // Two layers only; updateDestruction sends kinds 50 and 51 straight to state 9, so
                // they never use a wreck layer.
                animFrames = new byte[]{73, 72};
                behavior = 4;
                break;

            case 51:
                health = 1;
                rate = 0;
                animFrames = new byte[]{73, 74};
                behavior = 4;
                break;

            case 52:
                health = 40;
                rate = 0;
                // Kind 52 is the one behavior 4 kind with a wreck layer, and updateDestruction
                // sends it to state 8.
                animFrames = new byte[]{126, 125, 127};
                behavior = 4;
                break;
        }

        // All per-layer arrays share the sequence count, so higher layer indices do not exist for
        // kinds with shorter lists.
        animState = new byte[animFrames.length];
        animTimer = new byte[animFrames.length];
        flags = new boolean[animFrames.length];

        // For behavior 1 the frame index equals the direction, which lets chooseTurn and
        // turnTurret stop when a frame equals targetDir.
        if (behavior == 1) {
            animState[4] = phase;
            animState[1] = this.facing;
            updateBox((short) 1);
        } else if (behavior == 2) {
            resetFrames();
            updateBox((short) 1);
        } else if (behavior == 4) {
            updateBox((short) 1);
        } else if (behavior == 3) {
            animState[4] = phase;
            updateBox((short) 4);
        }

        // In state -1 the actor is visible, so it blocks others in isBlocked, yet update and draw
        // do nothing for it.
        setState((byte) -1);
    }

    /**
     * Picks kind 20's body sequence from facing. Facing 3 and 9 share one sequence and differ only
     * by flags[1], which is set for 9. The sequence restarts at frame 0 and the hitbox is
     * refreshed.
     */
    private void resetFrames() {
        if (facing == 0) {
            animFrames[1] = 78;
        } else if (facing == 6) {
            animFrames[1] = 77;
        } else {
            animFrames[1] = 79;
        }
        flags[1] = (facing == 9);
        animTimer[1] = 0;
        animState[1] = 0;
        updateBox((short) 1);
    }

    /**
     * Ignored while destruction or wreck is running. Any change wakes an actor in state 0 into
     * state 1. A delta of 0 takes the healing branch. On damage that drops health to 0 or below,
     * layer 0 is restarted, state 7 begins and the matching MissionScene destroyed counter is
     * bumped. Healing is clamped only for kinds 0 and 10; every other kind returns before the
     * clamp. Example: kind 0 at 790 healed by 30 reaches 820, then is cut to 800.
     */
    public final void addHealth(short delta) {
        if (state == 7 || state == 8) {
            return;
        }
        health += delta;
        if (state == 0) {
            setState((byte) 1);
        }
        if (delta < 0) {
            if (health <= 0) {
                // Frame 0 with timer -1 is the same restart loadFireAnimation uses before a
                // sequence.
                animState[0] = 0;
                animTimer[0] = -1;
                setState((byte) 7);
                switch (kind) {
                    case 11:
                        MissionScene.destroyedKind11++;
                        break;
                    case 12:
                        MissionScene.destroyedKind12++;
                        break;
                    case 13:
                        MissionScene.destroyedKind13++;
                        break;
                    case 14:
                        MissionScene.destroyedKind14++;
                        break;
                    case 20:
                        MissionScene.destroyedKind20++;
                        break;
                    case 30:
                        MissionScene.destroyedKind30++;
                        break;
                }
            }
        } else {
            short maxHealth;
            switch (kind) {
                case 0:
                    maxHealth = maxHealthPlayer;
                    break;
                case 10:
                    maxHealth = maxHealthEnemy;
                    break;
                default:
                    return;
            }
            if (health > maxHealth) {
                health = maxHealth;
            }
        }
    }

    /**
     * Every transition zeroes stepCount and sets ready and visible for the new state. Entering 7
     * plays sound 4 for behavior 4 actors while sceneState is 4, and stops Music for kind 0. A
     * code not listed is still stored, with ready and visible left as they were.
     */
    public final void setState(byte newState) {
        stepCount = 0;
        switch (newState) {
            case -1:
                ready = false;
                visible = true;
                break;
            case 0:
                ready = false;
                visible = true;
                break;
            case 1:
                ready = true;
                // Dropping the remainder keeps leftover sub-pixel movement from carrying into the
                // next move.
                moveAccum = 0;
                visible = true;
                break;
            case 2:
                ready = false;
                visible = true;
                break;
            case 3:
                ready = false;
                visible = true;
                break;
            case 4:
                ready = true;
                visible = true;
                break;
            case 5:
                ready = false;
                visible = true;
                break;
            case 7:
                ready = false;
                visible = (kind == 30);
                if (behavior == 4 && MissionScene.sceneState == 4) {
                    GameScreen.requestSound((byte) 4, false, GameScreen.missionPriority);
                }
                if (kind == 0) {
                    Music.stop();
                }
                break;
            case 8:
                ready = false;
                visible = (kind == 30);
                break;
            case 9:
                ready = false;
                visible = false;
                break;
            case 10:
                ready = false;
                visible = true;
                break;
        }
        state = newState;
    }

    /**
     * One tick of the current state. States -1, 0 and 1 and state 9 do nothing; state 8 runs
     * updateWreck.
     */
    public final void update() {
        switch (state) {
            case -1:
                break;
            case 0:
                break;
            case 1:
                break;
            case 2:
                chooseTurn();
                break;
            case 3:
                turnTurret();
                break;
            case 4:
                // Evaluated before the increment, so for kinds other than 0 ready stays false on
                // the first five ticks of a move (stepCount 0 to 4) and turns true on the sixth.
                // Kind 0 can take a new order on any tick.
                ready = (kind == 0 || stepCount >= 5);
                advancePosition();
                stepCount++;
                break;
            case 5:
                fire();
                break;
            case 7:
                updateDestruction();
                break;
            case 8:
                updateWreck();
            case 9:
                break;
            case 10:
                updateBlockedTurn();
                break;
        }
    }

    /**
     * State 10, entered from setCommand when the turned body would collide. Body and turret step
     * two ticks toward targetDir (stepCount 0 and 1), then two ticks the other way (2 and 3). On
     * the fourth tick the actor returns to state 1 with facing and phase unchanged.
     */
    private void updateBlockedTurn() {
        boolean isCounter = true;

        if (behavior == 1) {
            // isCounter becomes false when targetDir lies one to five steps above facing, wrapping
            // past 11. Example: facing 0, target 3 gives false; facing 9, target 0 takes the
            // second test (0 < 3) and also gives false; facing 3, target 0 keeps true.
            if (targetDir > facing && targetDir < facing + 6) {
                isCounter = false;
            } else if (targetDir < facing - 6) {
                isCounter = false;
            }

            if (stepCount < 2) {
                GameScreen.computeNextFrame(animFrames[1], animState[1], animTimer[1], isCounter, scratch);
                animState[1] = scratch[0];
                animTimer[1] = scratch[1];
                GameScreen.computeNextFrame(animFrames[4], animState[4], animTimer[4], isCounter, scratch);
                animState[4] = scratch[0];
                animTimer[4] = scratch[1];
            } else {
                GameScreen.computeNextFrame(animFrames[1], animState[1], animTimer[1], !isCounter, scratch);
                animState[1] = scratch[0];
                animTimer[1] = scratch[1];
                GameScreen.computeNextFrame(animFrames[4], animState[4], animTimer[4], !isCounter, scratch);
                animState[4] = scratch[0];
                animTimer[4] = scratch[1];
                if (stepCount == 3) {
                    setState((byte) 1);
                }
            }
        }

        stepCount++;
    }

    /**
     * State 2. For behavior 1, body and turret advance together by one stop frame per tick. The
     * hitbox is refreshed on each stop. When the body frame reaches targetDir, facing and phase
     * settle there, and the actor idles (kind 0) or starts moving (others). Because the turret
     * turns with the body, the turret's offset from the body is preserved. Other behaviors snap to
     * the new direction at once and start moving.
     */
    private void chooseTurn() {
        boolean isCounter = true;

        if (behavior == 1) {
            if (targetDir > facing && targetDir < facing + 6) {
                isCounter = false;
            } else if (targetDir < facing - 6) {
                isCounter = false;
            }

            while (true) {
                GameScreen.computeNextFrame(animFrames[1], animState[1], animTimer[1], isCounter, scratch);
                animState[1] = scratch[0];
                animTimer[1] = scratch[1];
                GameScreen.computeNextFrame(animFrames[4], animState[4], animTimer[4], isCounter, scratch);
                animState[4] = scratch[0];
                animTimer[4] = scratch[1];
                // Skip the in-between diagonal frames
                if (animState[1] != 1 && animState[1] != 5 && animState[1] != 7 && animState[1] != 11) {
                    updateBox((short) 1);
                    if (animState[1] == targetDir) {
                        facing = targetDir;
                        phase = animState[4];
                        if (kind == 0) {
                            setState((byte) 1);
                        } else {
                            setState((byte) 4);
                        }
                    }
                    return;
                }
            }
        } else {
            facing = targetDir;
            phase = targetDir;
            resetFrames();
            setState((byte) 4);
        }
    }

    /**
     * State 3. The turret moves one frame per tick, forward for command 3 and reversed for command
     * 4; the caller's choice of command fixes the way round. The state ends in 1 once the turret
     * frame equals targetDir.
     */
    private void turnTurret() {
        if (behavior == 1 || kind == 30) {
            if (command == 3) {
                GameScreen.computeNextFrame(animFrames[4], animState[4], animTimer[4], false, scratch);
                animState[4] = scratch[0];
                animTimer[4] = scratch[1];
            } else if (command == 4) {
                GameScreen.computeNextFrame(animFrames[4], animState[4], animTimer[4], true, scratch);
                animState[4] = scratch[0];
                animTimer[4] = scratch[1];
            }
            if (animState[4] == targetDir) {
                phase = targetDir;
                setState((byte) 1);
            }
        }
    }

    /**
     * Speed is rate in tenths of a pixel. Rate 60 gives 6 pixels every tick. Rate 25 alternates 2
     * and 3 pixels, because the remainders run 25 to 2 px rest 5, then 30 to 3 px rest 0. Any
     * targetDir other than 0, 3, 6 or 9 leaves the position unchanged.
     */
    private void advancePosition() {
        int steps = 0;

        // Only behavior 1 bodies stay still while moving; others animate the body layer each tick.
        if (behavior != 1) {
            GameScreen.computeNextFrame(animFrames[1], animState[1], animTimer[1], false, scratch);
            animState[1] = scratch[0];
            animTimer[1] = scratch[1];
        }

        moveAccum += rate;
        while (moveAccum >= 10) {
            moveAccum -= 10;
            steps++;
        }

        // The start point goes into MissionScene statics so the back-off loop knows where to stop;
        // they hold meaningful values only during this call.
        MissionScene.moveStartX = posX;
        MissionScene.moveStartY = posY;

        if (steps > 0) {
            switch (targetDir) {
                case 0:
                    boxTop -= steps;
                    boxBottom -= steps;
                    posY -= steps;
                    break;
                case 3:
                    boxLeft += steps;
                    boxRight += steps;
                    posX += steps;
                    break;
                case 6:
                    boxTop += steps;
                    boxBottom += steps;
                    posY += steps;
                    break;
                case 9:
                    boxLeft -= steps;
                    boxRight -= steps;
                    posX -= steps;
                    break;
            }
            // Step back one pixel at a time until no longer blocked or back at the start
            do {
                if (!isBlocked((short) targetDir, boxLeft, boxTop, boxRight, boxBottom)) {
                    return;
                }
                switch (targetDir) {
                    case 0:
                        boxTop++;
                        boxBottom++;
                        posY++;
                        break;
                    case 3:
                        boxLeft--;
                        boxRight--;
                        posX--;
                        break;
                    case 6:
                        boxTop--;
                        boxBottom--;
                        posY--;
                        break;
                    case 9:
                        boxLeft++;
                        boxRight++;
                        posX++;
                        break;
                }
            } while (posX != MissionScene.moveStartX || posY != MissionScene.moveStartY);
        }
    }

    /**
     * State 5. Once the firing sequence has ended, ready is set and the actor returns to state 1,
     * except kind 20, which stays in state 5. Otherwise the sequence advances one frame. Shots
     * spawn only on the tick a given frame begins (timer 0): frame 3 for kind 0, frame 2 for the
     * rest. Kind 0 passes false as spawnShot's last argument and every other kind passes true.
     */
    private void fire() {
        if (GameScreen.isLastFrame(animFrames[3], animState[3], animTimer[3])) {
            ready = true;
            if (kind != 20) {
                setState((byte) 1);
            }
            return;
        }

        GameScreen.computeNextFrame(animFrames[3], animState[3], animTimer[3], false, scratch);
        animState[3] = scratch[0];
        animTimer[3] = scratch[1];

        switch (kind) {
            case 0:
                if (animState[3] == 3 && animTimer[3] == 0) {
                    // Command 5 spawns a single type 1 shot and sets the gauge timer from the
                    // weapon level (100, 60 or 30); a higher level leaves the timer as it was.
                    if (command == 5) {
                        MissionScene.spawnShot((byte) 1, posX + circleDx[phase], posY + circleDy[phase], (short) phase, false);
                        switch (MissionScene.weaponLevel) {
                            case 0:
                                MissionScene.gaugeTimer = 100;
                                break;
                            case 1:
                                MissionScene.gaugeTimer = 60;
                                break;
                            case 2:
                                MissionScene.gaugeTimer = 30;
                                break;
                        }
                        MissionScene.updateGauge();
                    } else {
                        // Level 0 fires one shot. Level 1 fires two parallel shots from the two
                        // offset tables. Any higher level adds two type 2 shots angled one
                        // direction to each side; the directions wrap, so phase 11 plus one
                        // becomes 0 and phase 0 minus one becomes 11.
                        if (MissionScene.weaponLevel == 0) {
                            MissionScene.spawnShot((byte) 0, posX + circleDx[phase], posY + circleDy[phase], (short) phase, false);
                        } else if (MissionScene.weaponLevel == 1) {
                            MissionScene.spawnShot((byte) 0, posX + cornerDx[phase], posY + cornerDy[phase], (short) phase, false);
                            MissionScene.spawnShot((byte) 0, posX + altDx[phase], posY + altDy[phase], (short) phase, false);
                        } else {
                            int dir = (phase == 11) ? 0 : phase + 1;
                            MissionScene.spawnShot((byte) 2, posX + altDx[phase], posY + altDy[phase], (short) dir, false);
                            dir = (phase == 0) ? 11 : phase - 1;
                            MissionScene.spawnShot((byte) 2, posX + cornerDx[phase], posY + cornerDy[phase], (short) dir, false);
                            MissionScene.spawnShot((byte) 0, posX + cornerDx[phase], posY + cornerDy[phase], (short) phase, false);
                            MissionScene.spawnShot((byte) 0, posX + altDx[phase], posY + altDy[phase], (short) phase, false);
                        }
                    }
                }
                break;
            case 11:
                if (animState[3] == 2 && animTimer[3] == 0) {
                    MissionScene.spawnShot((byte) 2, posX + ringDx[phase], posY + ringDy[phase], (short) phase, true);
                }
                break;
            case 12:
                if (animState[3] == 2 && animTimer[3] == 0) {
                    MissionScene.spawnShot((byte) 5, posX + stepDx[phase], posY + stepDy[phase], (short) phase, true);
                }
                break;
            case 13:
                if (animState[3] == 2 && animTimer[3] == 0) {
                    MissionScene.spawnShot((byte) 4, posX + stepDx[phase], posY + stepDy[phase], (short) phase, true);
                }
                break;
            case 14:
                if (animState[3] == 2 && animTimer[3] == 0) {
                    MissionScene.spawnShot((byte) 5, posX + stepDx[phase], posY + stepDy[phase], (short) phase, true);
                    // Three-way spread: straight, then one direction either side, with the same
                    // wrap as kind 0.
                    int dir = (phase == 11) ? 0 : phase + 1;
                    MissionScene.spawnShot((byte) 5, posX + altDx[phase], posY + altDy[phase], (short) dir, true);
                    dir = (phase == 0) ? 11 : phase - 1;
                    MissionScene.spawnShot((byte) 5, posX + cornerDx[phase], posY + cornerDy[phase], (short) dir, true);
                }
                break;
            case 30:
                if (animState[3] == 2 && animTimer[3] == 0) {
                    MissionScene.spawnShot((byte) 3, posX + wideDx[phase], posY + wideDy[phase], (short) phase, true);
                }
                break;
        }
        stepCount++;
    }

    /**
     * Returns true when the box, moved in direction dir, meets a map edge, a wall tile or a
     * visible sprite ahead. For each direction two corner tests are active: 0 uses top-left and
     * top-right, 3 the two right corners, 6 the two bottom corners, 9 the two left corners. Edge
     * tests run before the tile lookups, so the leading corners index inside the map.
     */
    public final boolean isBlocked(short dir, int left, int top, int right, int bottom) {
        boolean isLeft = (dir == 0 || dir == 9);
        boolean isTop = (dir == 0 || dir == 3);
        boolean isRight = (dir == 6 || dir == 9);
        boolean isBottom = (dir == 6 || dir == 3);

        // Tiles are 18 pixels square, and rows are pre-multiplied by the current stage's width so
        // row plus column indexes wallMask row-major. Example: a stage width of 30 with top 40 and
        // left 20 gives 2 * 30 + 1 = 61. Top and left are clamped at 0 here; negative values are
        // rejected by the edge tests that follow.
        int topRow = Math.max(top, 0) / 18 * GameScreen.stageWidth[GameScreen.levelStage[MissionScene.levelIndex]];
        int bottomRow = bottom / 18 * GameScreen.stageWidth[GameScreen.levelStage[MissionScene.levelIndex]];
        int leftCol = Math.max(left, 0) / 18;
        int rightCol = right / 18;

        if (isLeft && (left < 0 || top < 0)) {
            return true;
        }
        if (isTop && (right >= MissionScene.mapWidthPx || top < 0)) {
            return true;
        }
        if (isRight && (left < 0 || bottom >= MissionScene.mapHeightPx)) {
            return true;
        }
        if (isBottom && (right >= MissionScene.mapWidthPx || bottom >= MissionScene.mapHeightPx)) {
            return true;
        }

        if ((isLeft && MissionScene.wallMask[topRow + leftCol] != 0)) {
            return true;
        }
        if ((isTop && MissionScene.wallMask[topRow + rightCol] != 0)) {
            return true;
        }
        if ((isRight && MissionScene.wallMask[bottomRow + leftCol] != 0)) {
            return true;
        }
        if ((isBottom && MissionScene.wallMask[bottomRow + rightCol] != 0)) {
            return true;
        }

        // The mid-edge tile catches a wall lying between the two corner tiles. Example: columns 1
        // to 3 have corners at 1 and 3 and midpoint (1 + 3) >> 1 = 2.
        switch (dir) {
            case 0:
                if (MissionScene.wallMask[(leftCol + rightCol >> 1) + topRow] != 0) {
                    return true;
                }
                break;
            case 3:
                if (MissionScene.wallMask[(top + bottom >> 1) / 18 * GameScreen.stageWidth[GameScreen.levelStage[MissionScene.levelIndex]] + rightCol] != 0) {
                    return true;
                }
                break;
            case 6:
                if (MissionScene.wallMask[(leftCol + rightCol >> 1) + bottomRow] != 0) {
                    return true;
                }
                break;
            case 9:
                if (MissionScene.wallMask[(top + bottom >> 1) / 18 * GameScreen.stageWidth[GameScreen.levelStage[MissionScene.levelIndex]] + leftCol] != 0) {
                    return true;
                }
                break;
        }

        // Sprites are sorted by Y; only neighbours within 50 pixels are checked
        for (int i = slot - 1; i >= 0; i--) {
            if (Math.abs(posY - MissionScene.allSprites[i].posY) >= 50) {
                break;
            }
            if (MissionScene.allSprites[i].visible && MissionScene.rectsOverlap(left, top, right, bottom,
                    MissionScene.allSprites[i].boxLeft, MissionScene.allSprites[i].boxTop,
                    MissionScene.allSprites[i].boxRight, MissionScene.allSprites[i].boxBottom)) {
                // Sprites earlier in the list always block a move toward 0 and never a move toward
                // 6. For 3 or 9 they block only when they lie ahead horizontally.
                boolean blocked = true;
                if (dir != 0) {
                    if (dir == 3 && posX < MissionScene.allSprites[i].posX) {
                        blocked = true;
                    } else if (dir == 9 && posX > MissionScene.allSprites[i].posX) {
                        blocked = true;
                    } else {
                        blocked = false;
                    }
                }
                // An overlap that does not block returns false at once, without checking the
                // remaining sprites. A kind 0 or 10 actor pushing into a kind 20 sprite damages it
                // by 1 instead of stopping, marks on the sprite which side it was hit from, and
                // keeps scanning. Kind 20 starts at health 1, so one contact sends it to state 7,
                // where it turns invisible and stops blocking.
                if (!blocked || (kind != 0 && kind != 10) || MissionScene.allSprites[i].kind != 20) {
                    return blocked;
                }
                MissionScene.allSprites[i].addHealth((short) -1);
                MissionScene.allSprites[i].flags[0] = posX < MissionScene.allSprites[i].posX;
                MissionScene.allSprites[i].flags[2] = MissionScene.allSprites[i].flags[0];
                if (MissionScene.sceneState == 4) {
                    GameScreen.requestSound((byte) 5, false, GameScreen.missionPriority);
                }
            }
        }

        // Mirror scan over sprites later in the list, where the roles of 0 and 6 are swapped.
        for (int i = slot + 1; i < MissionScene.allSprites.length; i++) {
            if (Math.abs(posY - MissionScene.allSprites[i].posY) >= 50) {
                break;
            }
            if (MissionScene.allSprites[i].visible && MissionScene.rectsOverlap(left, top, right, bottom,
                    MissionScene.allSprites[i].boxLeft, MissionScene.allSprites[i].boxTop,
                    MissionScene.allSprites[i].boxRight, MissionScene.allSprites[i].boxBottom)) {
                boolean blocked = true;
                if (dir != 6) {
                    if (dir == 3 && posX - MissionScene.allSprites[i].posX < 0) {
                        blocked = true;
                    } else if (dir == 9 && posX - MissionScene.allSprites[i].posX > 0) {
                        blocked = true;
                    } else {
                        blocked = false;
                    }
                }
                if (!blocked || (kind != 0 && kind != 10) || MissionScene.allSprites[i].kind != 20) {
                    return blocked;
                }
                MissionScene.allSprites[i].addHealth((short) -1);
                MissionScene.allSprites[i].flags[0] = posX < MissionScene.allSprites[i].posX;
                MissionScene.allSprites[i].flags[2] = MissionScene.allSprites[i].flags[0];
                if (MissionScene.sceneState == 4) {
                    GameScreen.requestSound((byte) 5, false, GameScreen.missionPriority);
                }
            }
        }
        return false;
    }

    /**
     * Here the parameter is a layer index, not this actor's list slot. The box comes from that
     * layer's current frame at posX and posY.
     */
    private void updateBox(short slot) {
        int[] box = GameScreen.getHitboxes(animFrames[slot], animState[slot], 0, posX, posY, flags[slot] ? 1 : 0);
        boxLeft = box[0];
        boxTop = box[1];
        boxRight = box[2];
        boxBottom = box[3];
    }

    /**
     * Command 1 moves toward targetDir, 2 and 5 fire, 3 and 4 turn the turret, -1 idles; any other
     * value is stored without changing state. A move along the current facing starts at once. For
     * behavior 1, reversing (0 and 6, or 3 and 9) also moves at once, keeping facing, since
     * advancePosition follows targetDir. For other turns, the body hitbox at the target frame is
     * tested: if clear the actor turns (state 2), else it wobbles in state 10. Other behaviors
     * always go to state 2.
     */
    public final void setCommand(byte command, byte targetDir) {
        this.command = command;
        this.targetDir = targetDir;

        switch (this.command) {
            case 1:
                if (facing == this.targetDir) {
                    stepCount = 0;
                    setState((byte) 4);
                } else if (behavior == 1) {
                    boolean blocked;
                    if ((this.targetDir == 0 || facing == 0) && (this.targetDir == 6 || facing == 6)) {
                        blocked = true;
                    } else if ((this.targetDir == 3 || facing == 3) && (this.targetDir == 9 || facing == 9)) {
                        blocked = true;
                    } else {
                        blocked = false;
                    }
                    if (blocked) {
                        setState((byte) 4);
                    } else {
                        // The target direction is passed as the body frame index, relying on frame
                        // index and direction being equal for behavior 1.
                        int[] box = GameScreen.getHitboxes(animFrames[1], this.targetDir, 0, posX, posY, flags[1] ? 1 : 0);
                        if (!isBlocked((short) this.targetDir, box[0], box[1], box[2], box[3])) {
                            setState((byte) 2);
                        } else {
                            setState((byte) 10);
                        }
                    }
                } else {
                    setState((byte) 2);
                }
                break;
            case 2:
            case 5:
                // The sequence must be loaded before state 5 so fire steps the new run from its
                // start.
                loadFireAnimation();
                stepCount = 0;
                setState((byte) 5);
                break;
            case 3:
            case 4:
                stepCount = 0;
                setState((byte) 3);
                break;
            case -1:
                setState((byte) 1);
                break;
        }
    }

    /**
     * Chooses the firing sequence per kind from GameScreen tables indexed by phase; kind 0 uses
     * animSeqB for command 5, otherwise animSeqA. flags[3] is set for phases 7 to 11. Kind 20
     * indexes by targetDir instead. Every case restarts the layer at frame 0 with timer -1.
     */
    private void loadFireAnimation() {
        if (behavior == 1 || kind == 30) {
            flags[3] = phase > 6;
            switch (kind) {
                case 0:
                    if (command == 5) {
                        animFrames[3] = GameScreen.animSeqB[phase];
                    } else {
                        animFrames[3] = GameScreen.animSeqA[phase];
                    }
                    break;
                case 11:
                    animFrames[3] = GameScreen.animSeqC[phase];
                    break;
                case 12:
                    animFrames[3] = GameScreen.animSeqD[phase];
                    break;
                case 13:
                    animFrames[3] = GameScreen.animSeqE[phase];
                    break;
                case 14:
                    animFrames[3] = GameScreen.animSeqF[phase];
                    break;
                case 30:
                    animFrames[3] = GameScreen.animSeqH[phase];
                    break;
            }
        } else if (kind == 20) {
            flags[3] = targetDir > 6;
            animFrames[3] = GameScreen.animSeqG[targetDir];
        }
        animState[3] = 0;
        animTimer[3] = -1;
    }

    /**
     * State 7. With no destruction sequence, or once it has ended, the actor moves on to the wreck
     * (state 8) or is removed (state 9): behavior 4 goes to 9 except kind 52. The pending effect
     * is spawned once and cleared so it never repeats. Until then the sequence advances one frame
     * per tick.
     */
    private void updateDestruction() {
        if (animFrames[0] == -1) {
            if (behavior == 4) {
                setState((byte) 9);
            } else {
                setState((byte) 8);
            }
            if (pendingAction != -1) {
                MissionScene.spawnEffect(pendingAction, posX, posY);
                pendingAction = -1;
            }
            return;
        }

        if (GameScreen.isLastFrame(animFrames[0], animState[0], animTimer[0])) {
            if (behavior != 4 || kind == 52) {
                setState((byte) 8);
            } else {
                setState((byte) 9);
            }
            if (pendingAction != -1) {
                MissionScene.spawnEffect(pendingAction, posX, posY);
                pendingAction = -1;
            }
            return;
        }

        GameScreen.computeNextFrame(animFrames[0], animState[0], animTimer[0], false, scratch);
        animState[0] = scratch[0];
        animTimer[0] = scratch[1];

        // The sound plays once, on timer 10 of frame 0, and only for kinds outside behavior 4,
        // kind 20, kind 0 and kind 10.
        if (MissionScene.sceneState == 4 && behavior != 4 && kind != 20 && kind != 0 && kind != 10
                && animState[0] == 0 && animTimer[0] == 10) {
            GameScreen.requestSound((byte) 4, false, GameScreen.missionPriority);
        }
    }

    /**
     * State 8. Kinds 52 and 30 loop their wreck sequence and never leave state 8. Other kinds
     * leave for 9 when the sequence ends, and a missing wreck layer goes to 9 at once.
     */
    private void updateWreck() {
        if (animFrames[2] == -1) {
            setState((byte) 9);
            return;
        }

        if (kind == 52 || kind == 30) {
            GameScreen.computeNextFrame(animFrames[2], animState[2], animTimer[2], false, scratch);
            animState[2] = scratch[0];
            animTimer[2] = scratch[1];
        } else if (GameScreen.isLastFrame(animFrames[2], animState[2], animTimer[2])) {
            setState((byte) 9);
        } else {
            GameScreen.computeNextFrame(animFrames[2], animState[2], animTimer[2], false, scratch);
            animState[2] = scratch[0];
            animTimer[2] = scratch[1];
        }
    }

    /**
     * Position minus the view offset gives screen coordinates. States -1, 9 and any unlisted code
     * draw nothing.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        int x = posX - offsetX;
        int y = posY - offsetY;

        switch (state) {
            case -1:
                return;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
                drawBody(g, x, y);
                return;
            case 5:
                drawFiring(g, x, y);
                return;
            case 7:
                drawDestruction(g, x, y);
                return;
            case 8:
                drawWreck(g, x, y);
                return;
        }
    }

    /**
     * Behavior 1 draws the body, then the turret on top. While moving with GameScreen.idleTimer
     * below 1, the body is drawn one pixel lower. Kind 20 alone passes its layer flag; kind 30
     * draws only its turret.
     */
    private void drawBody(Graphics g, int x, int y) {
        if (behavior == 1) {
            if (GameScreen.idleTimer < 1 && state == 4) {
                GameScreen.drawFrameAt(g, animFrames[1], animState[1], x, y + 1, 0);
            } else {
                GameScreen.drawFrameAt(g, animFrames[1], animState[1], x, y, 0);
            }
        } else if (behavior == 4) {
            GameScreen.drawFrameAt(g, animFrames[1], animState[1], x, y, 0);
            return;
        } else if (kind == 20) {
            GameScreen.drawFrameAt(g, animFrames[1], animState[1], x, y, flags[1] ? 1 : 0);
            return;
        } else if (kind == 30) {
            GameScreen.drawFrameAt(g, animFrames[4], animState[4], x, y, 0);
            return;
        } else {
            return;
        }
        GameScreen.drawFrameAt(g, animFrames[4], animState[4], x, y, 0);
    }

    /**
     * Kind 30 swaps layer order by aim. For phases 2 to 9 the firing frame goes over the turret;
     * for the rest it goes under.
     */
    private void drawFiring(Graphics g, int x, int y) {
        if (behavior == 1) {
            GameScreen.drawFrameAt(g, animFrames[1], animState[1], x, y, flags[1] ? 1 : 0);
            GameScreen.drawFrameAt(g, animFrames[3], animState[3], x, y, flags[3] ? 1 : 0);
        } else if (kind == 30) {
            if (phase > 1 && phase < 10) {
                GameScreen.drawFrameAt(g, animFrames[4], animState[4], x, y, flags[4] ? 1 : 0);
                GameScreen.drawFrameAt(g, animFrames[3], animState[3], x, y, flags[3] ? 1 : 0);
            } else {
                GameScreen.drawFrameAt(g, animFrames[3], animState[3], x, y, flags[3] ? 1 : 0);
                GameScreen.drawFrameAt(g, animFrames[4], animState[4], x, y, flags[4] ? 1 : 0);
            }
        } else {
            GameScreen.drawFrameAt(g, animFrames[3], animState[3], x, y, flags[3] ? 1 : 0);
        }
    }

    /**
     * The underlying body and turret blink on odd timer ticks of frame 0 (timer 3 shows, timer 4
     * hides), show steadily for frames 1 to 4, and are absent afterward. The destruction frame is
     * always drawn on top.
     */
    private void drawDestruction(Graphics g, int x, int y) {
        if (animFrames[0] != -1) {
            if ((animState[0] == 0 && (animTimer[0] & 1) > 0) || (animState[0] > 0 && animState[0] < 5)) {
                if (behavior == 1) {
                    GameScreen.drawFrameAt(g, animFrames[1], animState[1], x, y, flags[1] ? 1 : 0);
                    GameScreen.drawFrameAt(g, animFrames[4], animState[4], x, y, flags[4] ? 1 : 0);
                }
                if (behavior == 3) {
                    GameScreen.drawFrameAt(g, animFrames[4], animState[4], x, y, flags[4] ? 1 : 0);
                }
            }
            GameScreen.drawFrameAt(g, animFrames[0], animState[0], x, y, flags[0] ? 1 : 0);
        }
    }

    private void drawWreck(Graphics g, int x, int y) {
        if (animFrames[2] != -1) {
            GameScreen.drawFrameAt(g, animFrames[2], animState[2], x, y, flags[2] ? 1 : 0);
        }
    }
}
