/*
 * Runs one projectile or effect whose behaviour depends on the Mover state set by start. start
 * places the body, resets the phase counter and, for modes 3, 0 and 10, builds a ParticleEmitter
 * held in animation. update then advances that state once per tick and returns true when the run
 * is over. tryMove and hits can end a flight early by setting phase to -1. isOnScreen keeps
 * several states alive until their own end condition. start must run before update, hits or paint,
 * and reset clears the emitter and the active flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bomb extends Mover {
    /**
     * update does nothing while this is false; only start sets it and only reset clears it.
     */
    public boolean active = false;
    /**
     * Null for modes other than 3, 0 and 10. paint and the default case of update check for null,
     * but cases 0 and 10 of update call it without a check.
     */
    private ParticleEmitter animation;
    /**
     * Per-state counter. State 1 counts it up to 14; state 0 counts up while flying and down from
     * -1 after impact; states 2 and 11 use -1 as a marker.
     */
    private byte phase;

    public Bomb() {
        // Only sets up the Mover; the bomb stays inactive, and its origin point is replaced, when
        // start runs.
        super((byte) 13, new Point(0, 0), (byte) 0, true);
    }

    /**
     * Returns getState(), the same value that update and isOnScreen switch on.
     */
    public final byte getKind() {
        return getState();
    }

    /**
     * Hidden bombs never hit; states 12 and 13 set hidden while waiting to reappear.
     */
    public final boolean canHit() {
        if (hidden == true) {
            return false;
        }
        return true;
    }

    /**
     * The arguments cellCount, minDelay and delayRange go straight to the emitter, and startHeight
     * becomes the height used by hits and paint offsets.
     */
    public final void start(byte mode, Point position, int startHeight, boolean facingLeft, int cellCount, int minDelay,
            int delayRange) {
        // Place the body so that its centre height matches the given point
        int centerOffset = getCenter().y - body.position.y;
        // Example: if the centre is 20 below body.position.y and position.y is 100, the body y
        // becomes 80, so the centre lands on 100.
        body.position.y = position.y - centerOffset;
        body.position.x = position.x;
        // Keeps the Mover position equal to the body position after the move.
        this.position.setFromPoint(body.position);
        height = startHeight;
        setFacingLeft(facingLeft);
        hidden = false;
        // phase starts at 0, which states 0 and 1 count up from.
        phase = 0;
        setMode(mode);
        if (mode == 3) {
            // Moves the caller's Point itself up by half the frame bottom, then uses it as the
            // emitter origin.
            position.y -= (body.getFrameBottom() / 2);
            animation = new ParticleEmitter(cellCount, position, minDelay, delayRange, (byte) -1);
            animation.populate((byte) 0);
        } else if (mode == 0) {
            // Origin at the trailing edge: x plus the right-edge distance when facing left, else
            // minus the left-edge distance. The emitter direction is the opposite of the 7 or 3
            // that update moves in. update case 0 repeats this formula every tick to follow the
            // body.
            animation = new ParticleEmitter(
                    cellCount,
                    new Point(
                            body.copyPosition().x
                                    + (isFacingLeft() ? body.getDistanceToRightEdge() : -body.getDistanceToLeftEdge()),
                            body.position.y + body.getFrameHeight() - (body.getFrameBottom() / 2)), minDelay, delayRange,
                    facingLeft ? (byte) 3 : (byte) 7);
            animation.populate((byte) 1);
        } else if (mode == 10) {
            animation = new ParticleEmitter(cellCount, getCenter(), minDelay, delayRange, facingLeft ? (byte) 3 : (byte) 7);
            animation.populate((byte) 4);
        } else {
            // Any other mode has no emitter, so no particles are drawn.
            animation = null;
        }
        active = true;
    }

    public final void reset() {
        animation = null;
        active = false;
    }

    /**
     * Always returns false.
     */
    public final boolean fall() {
        return false;
    }

    /**
     * Only states 8, 0 and 2 react to being blocked, and the result is false in every path.
     */
    public final boolean tryMove() {
        byte state = this.getState();
        if (state == 8 || state == 0 || state == 2) {
            if (this.isBlocked() == true) {
                if (state == 0) {
                    // Impact: phase -1 starts the countdown in update, and all particles burst at
                    // once. The same steps run in hits on a collision.
                    phase = -1;
                    this.hide();

                    animation.spawnAll();
                    animation.active = false;
                } else if (state == 2) {
                    // update case 2 sees -1 on its next tick and finishes.
                    phase = -1;
                } else if (state == 8) {
                    // Ground height is shifted by 12 bits to match height. A negative result means
                    // no ground, and savedHeight is used instead.
                    height = GameState.controller.groundHeightAt(getCenter()) << 12;
                    if (height < 0) {
                        height = Mover.savedHeight;
                    }
                }
            }
            return false;
        } else
            return false;
    }

    /**
     * Returns false while inactive. Otherwise it returns true on the tick the current state
     * reaches its end condition.
     */
    public final boolean update() {
        boolean finished = false;
        if (active == true) {
            switch (this.getState()) {
            case 0:
                // After impact phase counts down from -1 while the animation plays out. The bomb
                // finishes when phase reaches -1 minus getEffect(0).getLifetime(), or when
                // isOnScreen fails.
                if (phase != -(animation.getEffect(0).getLifetime()) - 1 && isOnScreen(true)) {
                    if (phase < 0) {
                        --phase;
                        animation.update();
                    } else {
                        ++phase;
                        // Flies at speed 8192 in the facing direction, with the emitter kept on
                        // the trailing edge.
                        this.moveSteered((isFacingLeft()) ? (byte) 7 : (byte) 3, 8192, false);
                        animation.moveTo(new Point(
                                body.copyPosition().x
                                        + (isFacingLeft() ? body.getDistanceToRightEdge() : -body.getDistanceToLeftEdge()),
                                body.position.y + body.getFrameHeight() - (body.getFrameBottom() / 2)));
                        animation.update();
                    }
                } else {
                    finished = true;
                }
                break;
            // These only animate; isOnScreen always reports true for them, so they never finish
            // here.
            case 7:
            case 14:
                body.nextFrame();
                break;
            case 8:
                int roll;
                // Speed drops by a random amount: a remainder of 0 gives 6144, 1 gives 4096 and 2
                // gives 8192. Math.abs leaves Integer.MIN_VALUE negative, and its remainder of -2
                // also gives 8192.
                moveSteered((byte) 4, 8192 - (((roll = Math.abs(GameCanvasBase.random.nextInt())) % 3 == 0) ? 2048
                        : ((roll % 3 == 1) ? 4096 : 0)), false);
                body.nextFrame();
                {
                    height = GameState.controller.groundHeightAt(getCenter()) << 12;
                    if (height < 0) {
                        // Unlike tryMove, missing ground here falls back to -65536 rather than
                        // savedHeight.
                        height = -65536;
                    }
                }
                // Ends once body x + 48 passes the right edge of the screen. This matches
                // isOnScreen for state 8.
                if (this.body.position.x + 48 > GameState.camera.x
                        + GameState.screenWidth) {
                    finished = true;
                }
                break;
            // phase runs 1 to 14. Up to 11, frames swing between the last frame and the one before
            // it. At 12 it jumps to the last frame and advances twice, at 13 it steps back once,
            // and at 14 it finishes.
            case 1:
                ++phase;
                if (phase == 14) {
                    finished = true;
                } else {
                    if (phase == 12) {
                        body.seekLastFrame();
                        body.nextFrame();
                        body.nextFrame();
                    } else if (phase == 13) {
                        body.prevFrame();
                    } else {
                        if (body.isLastFrame() == true) {
                            body.prevFrame();
                        } else {
                            body.nextFrame();
                        }
                    }
                }
                break;
            case 2:
                // Ends when tryMove set phase to -1 or when the bomb leaves the screen.
                if (phase == -1 || isOnScreen(true) == false) {
                    finished = true;
                } else {
                    byte state;
                    // Homes on the player when the direction is 1 or 5, or lies in 2 to 4 while
                    // facing right, or 6 to 8 while facing left. These ranges hold 3 and 7, the
                    // straight-ahead directions. Any other direction keeps the bomb flying
                    // straight.
                    if ((state = this.directionTo(GameState.player.current.getCenter())) == 1 || state == 5
                            || (isFacingLeft() == false && state >= 2 && state <= 4)
                            || (isFacingLeft() == true && state >= 6 && state <= 8)) {
                        this.moveSteered(state, 4096, false);
                    } else {
                        this.moveSteered((isFacingLeft()) ? (byte) 7 : (byte) 3, 4096, false);
                    }
                }
                break;
            case 10:
                this.moveSteered((isFacingLeft()) ? (byte) 7 : (byte) 3, 8192, false);
                animation.moveTo(getCenter());
                animation.update();
                // The frame steps back on any nonzero remainder, including negative ones, which is
                // about two ticks in three.
                if (GameCanvasBase.random.nextInt() % 3 != 0) {
                    body.prevFrame();
                }
                // Past the right edge it turns left once, and the emitter is reset to direction 7
                // with fresh particles. After turning, it finishes when its x minus 32 passes the
                // left edge.
                if ((body.position.x + 32) > GameState.camera.x + GameState.screenWidth) {
                    setFacingLeft(true);
                    animation.direction = 7;
                    animation.populate((byte) 4);
                } else if (isFacingLeft() && (body.position.x - 32) < GameState.camera.x) {
                    finished = true;
                }
                break;
            case 11:
                // After the left edge is passed, the bomb drifts up-left 4 and 2 per tick until
                // Mover.isOnScreen(false) fails.
                if (phase == -1) {
                    body.position.x -= 4;
                    body.position.y -= 2;
                    if (isOnScreen(false) == false) {
                        finished = true;
                    }
                } else if ((body.position.x + body.getDistanceToRightEdge()) > GameState.camera.x
                        + GameState.screenWidth) {
                    body.position.x -= 5;
                    if ((body.position.y - GameState.camera.y) < GameState.screenHeight / 3) {
                        body.position.y += 8;
                    }
                } else {
                    body.position.x -= 4;
                    body.nextFrame();
                    // Frame 0 is skipped during the crossing.
                    if (body.frameIndex == 0) {
                        body.nextFrame();
                    }
                    if ((body.position.x + body.getDistanceToLeftEdge()) < GameState.camera.x) {
                        this.phase = -1;
                        // Restarting the current sequence resets the frames for the exit drift.
                        body.setSequence(body.sequenceIndex);
                    }
                }
                break;
            case 12:
            case 13:
                // While hidden the frame stays on the last one, so a new roll happens on every
                // tick until one hits.
                if (body.isLastFrame() == true) {
                    int offset = Math.abs(GameCanvasBase.random.nextInt());
                    // Reappear at a random spot in a third of the cases
                    if ((offset % 3) == 0) {
                        int centerOffset = getCenter().y - body.position.y;
                        // Example: with screenHeight 240 the y offset is the roll mod 80, so the
                        // centre lands in the top third below camera.y plus centerY. x is the roll
                        // mod screenWidth.
                        body.position.y = GameState.camera.y + offset % (GameState.screenHeight / 3)
                                + GameState.centerY - centerOffset;
                        body.position.x = GameState.camera.x + (offset % GameState.screenWidth);
                        this.position.setFromPoint(body.position);
                        height = 0;
                        // Leaves the last frame so the next ticks animate again.
                        body.nextFrame();
                        hidden = false;
                    } else {
                        hidden = true;
                    }
                } else {
                    body.nextFrame();
                }
                break;
            default:
                if (animation != null) {
                    animation.update();
                }
                break;
            }
        }
        return finished;
    }

    /**
     * States 1, 7, 8, 10, 11, 12, 13 and 14 report true until their own end condition, then defer
     * to Mover. For state 8, x + 48 equal to the right edge also defers to Mover.
     */
    public final boolean isOnScreen(boolean simple) {
        switch (this.getState()) {
        case 1:
            if (phase != 14) {
                return true;
            }
            break;
        case 7:
        case 14:
            return true;
        case 8:
            if (this.body.position.x + 48 < GameState.camera.x
                    + GameState.screenWidth) {
                return true;
            }
            break;
        case 10:
            if (isFacingLeft() && body.position.x - 32 < GameState.camera.x) {
                break;
            }
            return true;
        case 11:
            if (phase != -1) {
                return true;
            }
            break;
        case 12:
        case 13:
            return true;
        default:
            break;
        }
        return super.isOnScreen(simple);
    }

    public final byte getSpeedLevel() {
        return 3;
    }

    public final boolean moveBody() {
        if (this.getState() == 8) {
            // Only state 8 reshapes the step vector: it adds FixedMath.divide(x, 8192) to x and
            // subtracts FixedMath.divide(y, 5120) from y before the shared move.
            Mover.scratchVector.x += FixedMath.divide(Mover.scratchVector.x, 8192);
            Mover.scratchVector.y -= FixedMath.divide(Mover.scratchVector.y, 5120);
        }
        return super.moveBody();
    }

    /**
     * A cheap centre-distance check comes first. Then both bodies, and any mount, are lifted by
     * their rounded heights so overlap is tested where they are drawn, and each shift is undone
     * afterwards.
     */
    public final boolean hits(Combatant other) {
        boolean collide = false;
        int dx = other.getCenter().x - this.getCenter().x;
        int dy = other.getCenter().y - this.getCenter().y;
        if (Math.abs(dx) < body.getFrameWidth()
                && Math.abs(dy) <= this.getFootPoint().y) {
            this.body.position.y -= FixedMath.roundToInt(height);
            other.body.position.y -= FixedMath.roundToInt(other.height);
            if (other.hasMount() == true) {
                (other.mount).body.position.y -= FixedMath.roundToInt(other.mount.height);
                // The mount is tested first; the rider's body is checked only if the mount missed.
                collide |= this.body.overlaps(other.mount.body);
                (other.mount).body.position.y += FixedMath.roundToInt(other.mount.height);
            }
            if (collide == false) {
                collide = this.body.overlaps(other.body);
            }
            other.body.position.y += FixedMath.roundToInt(other.height);
            body.position.y += FixedMath.roundToInt(height);
        }
        // A hit in state 0 bursts the bomb just as tryMove does.
        if (collide && this.getState() == 0) {
            phase = -1;
            this.hide();

            animation.spawnAll();
            animation.active = false;
        }
        return collide;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        if (animation != null) {
            // Particles are drawn over the body.
            animation.render(g);
        }
    }
}
