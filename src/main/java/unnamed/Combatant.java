/*
 * Models one fighting unit through a plan, apply and update cycle. Planning methods store a
 * requested state in pendingAction and a direction, delay or start frame in actionParam.
 * applyAction turns that request into a state through setMode, and update advances the state by
 * one game tick, stepping the unit or moving it along an arc table. While mount is set, position,
 * facing, state, reach and edge queries come from the Mount, and update places the rider back on
 * it at the end of each tick. Stats come from unitStats by body.typeId and body.variant, and
 * attack resolves hits by choosing the target's reaction state and calling takeDamage.
 */
package unnamed;

/**
 * Every stat lookup indexes unitStats by body.typeId and then body.variant, so the type must be
 * below 11 and the variant below that row's length. For example, type 9 has only variants 0 and 1,
 * and any other value throws ArrayIndexOutOfBoundsException.
 */
public class Combatant extends Mover {

	// indexed by type and layer: speed level, damage, frames to advance, health step, score value
	private static short[][][] unitStats = {
		{{3, 1, 0, 0, 0}},
		{{3, 1, 0, 0, 0}},
		{{3, 1, 0, 0, 0}},
		{{0, 2, 0, 0, 15}, {0, 1, 1, 0, 40}, {1, 1, 2, 1, 50}, {0, 1, 2, 2, 60}, {1, 1, 2, 1, 75}, {1, 1, 2, 1, 75}},
		{{0, 1, 0, 0, 15}, {0, 1, 1, 0, 40}, {1, 1, 2, 1, 50}, {0, 1, 3, 2, 75}, {1, 1, 2, 1, 75}, {1, 1, 2, 1, 75}},
		{{0, 1, 0, 1, 40}, {1, 1, 0, 1, 50}, {1, 1, 1, 2, 60}, {2, 1, 1, 2, 75}},
		{{4, 0, 0, 0, 0}, {4, 0, 0, 0, 0}},
		{{0, 1, 0, 2, 100}, {0, 1, 0, 4, 150}, {0, 1, 1, 6, 200}},
		{{0, 1, 0, 4, 100}, {1, 1, 0, 4, 150}, {1, 1, 0, 7, 250}},
		{{0, 1, 0, 6, 500}, {0, 1, 0, 10, 1000}},
		{{2, 1, 0, 1, 100}, {2, 1, 0, 3, 250}, {1, 1, 0, 0, 0}}
	};

	/**
	 * Index 2 of DASH_ARC and KNOCKDOWN_ARC is the frame from which a falling unit ends its
	 * jump or arc in update.
	 */
	private static final byte[] DASH_ARC = new byte[] {-1, 2, 6, 11, 14};
	/**
	 * update moves states 10 with this table, and it is the only table whose index 2 ends a
	 * knockdown or throw arc.
	 */
	public static final byte[] KNOCKDOWN_ARC = new byte[] {-1, 4, 5, 10, 12};
	/**
	 * Passed to move for state 11 instead of KNOCKDOWN_ARC. The landing check in update still
	 * reads KNOCKDOWN_ARC[2], whichever table moved the unit.
	 */
	private static final byte[] THROW_ARC = new byte[] {-1, -1, 7, 9, 10};

	/**
	 * Per-state tick counter. Jumps and dashes pass it to move as the arc position, and
	 * applyAction copies actionParam into it. In states 10 and 11, negative values count the down
	 * phase, starting at -1.
	 */
	public byte animFrame;
	/**
	 * State requested for the next applyAction. A value of 0 means idle, and update clears it
	 * after a step or landing.
	 */
	public byte pendingAction;
	/**
	 * For states 1 to 3 this holds the direction of one step, and -1 means that step was already
	 * taken. In state 0 it is an idle delay that update counts down to 0.
	 */
	public byte actionParam;
	/**
	 * While true, a unit of kind above 2 in state 0 does not turn toward the player in update.
	 * resetFlags clears it.
	 */
	public boolean waiting;

	// tick until which a walk counts as recent
	public int runningUntil;

	/**
	 * The state that chooseAction requests by default. It is 4 on foot and 5 mounted, and 6 is set
	 * after a landed hit in states 5 and 19 or through the mounted delay in setMode.
	 */
	public byte stance;

	// tick of the last landed attack
	public int lastHitTick;

	// health points
	public byte hp;

	/**
	 * Linked both ways: the mounted constructor sets mount.rider, and setMode state 10 clears this
	 * field after mount.dismount().
	 */
	public Mount mount;
	/**
	 * Tick at which a delayed mounted request for state 4 or 5 sets stance 6. A value of 0 means
	 * no delay is running.
	 */
	private int stanceTimer;

	public Combatant(byte type, Point p, byte variant, boolean hidden) {
		super(type, p, variant, hidden);
		init();
	}

	/**
	 * init clears mount, so the link to the Mount must be made after it. The unit starts at the
	 * mount body's position with the mounted stance 5.
	 */
	public Combatant(byte type, Mount mount, byte variant, boolean hidden) {
		super(type, mount.body.position, variant, hidden);
		init();
		this.mount = mount;
		mount.rider = this;
		stanceTimer = 0;
		stance = 5;
	}

	/**
	 * Runs once from each constructor and reads unitStats through body. It therefore depends on
	 * the Mover constructor having set typeId and variant.
	 */
	private void init() {
		pendingAction = 0;
		waiting = true;
		// Example: with health step 2 and isBonusLevel false, hp is 8 + (2 << 3) / 2 = 16. With
		// isBonusLevel true it is 8 + (3 << 3) / 2 = 20. The largest table step, 10, gives 52, which
		// fits in a byte.
		hp = (byte) (8 + ((unitStats[body.typeId][body.variant][3] + (GameState.controller.isBonusLevel() ? 1 : 0)) << 3) / 2);
		stance = 4;
		mount = null;
		// A value of -1 means no hit has landed yet. canHit and the dash and attack cases in
		// update test it against 0.
		lastHitTick = -1;
	}

	/**
	 * Column 0 of unitStats, used by update as an index into speedTable to scale dash and
	 * knockdown speed.
	 */
	public final byte getSpeedLevel() {
		return (byte) unitStats[body.typeId][body.variant][0];
	}

	/**
	 * Column 1 of unitStats: the base damage that getAttackDamage uses or doubles.
	 */
	private short getDamage() {
		return unitStats[body.typeId][body.variant][1];
	}

	public final boolean isActive() {
		if (!hidden) return true;
		return false;
	}

	/**
	 * A unit can hit while it has no recorded hit, or again during the same tick as its last hit,
	 * so one swing can strike several targets. On later ticks it cannot hit until resetUnit or a
	 * landing sets lastHitTick back to -1.
	 */
	public final boolean canHit() {
		if (lastHitTick < 0 || lastHitTick == GameState.tickCount) {
			if (hasMount()) return mount.canHit();
			return body.isAttackFrame();
		}
		return false;
	}

	/**
	 * Maps the current state to damage, and states not listed give 0. Example: on foot in state 6
	 * with base damage 2 the result is 4, while mounted state 6 always gives 4.
	 */
	public byte getAttackDamage() {
		byte cost = 0;
		switch (getState()) {
			case 4:
			case 5:
			case 19:
			case 20:
			case 23:
				cost = (byte) getDamage();
				break;
			case 6:
				if (hasMount()) cost = 4;
				else cost = (byte)(2 * getDamage());
				break;
			case 12:
				cost = 2;
				break;
			case 17:
				cost = 3;
				break;
			case 18:
				cost = 8;
				break;
			case 21:
				cost = 4;
				break;
		}
		return cost;
	}

	/**
	 * Base value 0, which makes the pair-spawning loop in update add no Items.
	 */
	public byte getMagicLevel() {
		return 0;
	}

	/**
	 * Base value -1, which matches none of the cases 0 to 2 in update's magic switch.
	 */
	public byte getMagicType() {
		return -1;
	}

	/**
	 * The subtraction is narrowed back to a byte and then clamped. Example: hp 5 with damage 8
	 * gives -3, which becomes 0. This class always returns false, so attack does not treat the
	 * target as disabled from this result alone.
	 */
	public boolean takeDamage(byte damage) {
		hp -= damage;
		if (hp < 0) hp = 0;
		if (GameState.controller.isBonusLevel()) GameState.controller.hudDirty = true;
		return false;
	}

	public boolean canMove() {
		return true;
	}

	public boolean canBeGrabbed() {
		return true;
	}

	/**
	 * Free means unmounted and not of kind 10.
	 */
	public boolean isFree() {
		if (mount == null && getKind() != 10) return true;
		return false;
	}

	public final boolean hasMount() {
		if (mount != null) return true;
		return false;
	}

	public final Mount getMount() {
		return mount;
	}

	/**
	 * Clears only this unit's side of the link and returns the stance to the on-foot value 4.
	 */
	public final void dismount() {
		stance = 4;
		mount = null;
	}

	public Point getFootPoint() {
		if (hasMount()) return mount.getFootPoint();
		return super.getFootPoint();
	}

	public final boolean isFacingLeft() {
		if (hasMount()) return mount.isFacingLeft();
		return body.facingLeft;
	}

	public final void setFacingLeft(boolean facing) {
		if (hasMount()) {
			mount.setFacingLeft(facing);
			return;
		}
		body.facingLeft = facing;
	}

	public final Point getCenter() {
		if (hasMount()) return mount.getCenter();
		return body.getBasePoint();
	}

	/**
	 * When mounted this is the mount's state, so every switch on getState in this class follows
	 * the mount.
	 */
	public byte getState() {
		if (hasMount()) return mount.getState();
		return body.sequenceIndex;
	}

	/**
	 * The facing is copied while mount is still unset, so setFacingLeft writes the rider's own
	 * body. Setting the link before setMode makes state 13 take the mounted branch, which also
	 * starts the mount's state 13 and sets stance 5.
	 */
	public final void mountOn(Mount mount) {
		setFacingLeft(mount.isFacingLeft());
		mount.mount(this);
		this.mount = mount;
		setMode((byte) 13);
	}

	/**
	 * Column 4 of unitStats. Example: type 9 variant 1 gives 1000.
	 */
	public final int getScoreValue() {
		return unitStats[body.typeId][body.variant][4];
	}

	public final byte getStance() {
		return stance;
	}

	/**
	 * update's sequence 16 branch reads entries 0 to 3 of this array.
	 */
	public Bomb[] getSummons() {
		return null;
	}

	/**
	 * Doubles speedTable[3] and multiplies it by DASH_ARC[4] (14) shifted left 12 like the other
	 * fixed-point values here. The product is rounded to an int and the reach of mode 12 is added.
	 */
	public int getDashRange() {
		return FixedMath.roundToInt(FixedMath.multiply(
				speedTable[3] << 1,
				DASH_ARC[4] << 12)) + getAttackReach((byte) 12);
	}

	public final int getAttackReach(byte mode) {
		if (hasMount()) return mount.getAttackReach(mode);
		return body.getReachOf(mode);
	}

	/**
	 * Returns the height still shifted left 12, without rounding.
	 */
	public final int getFixedHeight() {
		if (hasMount()) return mount.height;
		return super.height;
	}

	public final void setPosition(Point p) {
		// This keeps the current gap between getBasePoint().y and position.y. Example: with a
		// gap of 20 and p.y of 100, position.y becomes 80.
		int centerOffset = body.getBasePoint().y - body.position.y;
		body.position.y = p.y - centerOffset;
		body.position.x = p.x;
		// The position vector follows the body, so the next move starts from the new point.
		position.setFromPoint(body.position);
	}

	/**
	 * The height argument is in whole units and is shifted into fixed point. When mounted, the
	 * mount is placed first and the rider takes the mount's rider height.
	 */
	public final void placeAt(Point p, int height) {
		if (hasMount()) {
			mount.placeAt(p, height);
			setPosition(p);
			super.height = mount.getRiderHeight();
			return;
		}
		super.height = height << 12;
		setPosition(p);
	}

	/**
	 * When mounted the mount body's edges are used, so range checks measure the mount's sprite.
	 */
	public final int getDistanceToRightEdge() {
		if (hasMount()) return mount.body.getDistanceToRightEdge();
		return body.getDistanceToRightEdge();
	}

	public final int getDistanceToLeftEdge() {
		if (hasMount()) return mount.body.getDistanceToLeftEdge();
		return body.getDistanceToLeftEdge();
	}

	public void setMode(byte state) {
		if (MenuScreen.noKnockdown) {
			// With noKnockdown (a debug key) the hero is never knocked down (state 10).
			if (state == 10 && this == GameState.player.current) return;
		}
		// While mounted, each request is translated into mount and rider sequences. Most cases
		// return early, and only 4, 5 (kind 2 or lower) and 6 fall to the check after the switch.
		if (hasMount()) {
			switch (state) {
				case 0:
					mount.setMode(state);
					return;
				case 1:
				case 2:
					// The mount plays the walk while the rider holds the last frame of sequence
					// 13.
					mount.body.setSequenceAt(state);
					body.setSequence((byte) 13);
					body.seekLastFrame();
					return;
				case 3:
				case 15:
					mount.setMode(state);
					body.setSequence((byte) 13);
					body.seekLastFrame();
					return;
				case 4:
				case 5:
					if (getKind() > 2) {
						// the first request only starts a delay; the stance changes when it expires
						if (stanceTimer < GameState.tickCount) {
							// Example: a request at tick 50 sets the timer to 56. Requests at
							// ticks 51 to 55 do nothing, and one at tick 56 sets stance 6. A
							// request after 56 starts a new delay.
							stanceTimer = GameState.tickCount + 6;
							return;
						} else if (stanceTimer == GameState.tickCount) {
							stance = 6;
							return;
						}
						return;
					}
					break;
				case 6:
					break;
				case 10:
					// A knockdown throws the rider off: the mount is released and the link is
					// cleared before the on-foot path could run.
					body.setSequence(state);
					stance = 4;
					mount.dismount();
					mount = null;
					return;
				case 12:
					body.setSequence((byte) 14);
					mount.setMode(state);
					return;
				case 13:
					mount.setMode(state);
					body.setSequence(state);
					stance = 5;
					stanceTimer = 0;
					return;
				case 16:
					body.setSequence(state);
					// Converts the rider's height from mounted to relative to the mount's rider
					// height, both in fixed point.
					height -= mount.getRiderHeight();
					return;
				// Other states, such as 7, 8 and 9, are ignored while mounted.
				default:
					return;
			}
			// States 4, 5 (kind 2 or lower) and 6 get here. They change anything only while the
			// rider is still in the mounting sequence 13.
			if (body.sequenceIndex == 13) {
				body.setSequence((byte) 14);
				mount.setMode((byte) 6);
				stance = 5;
			}
			return;
		}
		// On foot, walk states 1 and 2 use setSequenceAt and every other state uses setSequence.
		if (state == 2 || state == 1) {
			body.setSequenceAt(state);
			return;
		}
		body.setSequence(state);
	}

	public void clearAction() {
		pendingAction = 0;
		actionParam = 0;
	}

	/**
	 * Unlike show, this also clears waiting, which lets update turn the unit toward the player
	 * while idle.
	 */
	public void resetFlags() {
		if (hasMount()) mount.hidden = false;
		hidden = false;
		waiting = false;
	}

	public final void show() {
		if (hasMount()) mount.hidden = false;
		hidden = false;
	}

	public final void hide() {
		if (hasMount()) mount.hidden = true;
		hidden = true;
	}

	/**
	 * Requires both sequence 0 and no hp. update's fall-off branch sets exactly this pair.
	 */
	public final boolean isDead() {
		if (body.sequenceIndex == 0 && hp <= 0) return true;
		return false;
	}

	/**
	 * Exact equality between the ground height at the center and the rounded height of the mount
	 * or unit, so any height above the ground counts as airborne.
	 */
	public final boolean isOnGround() {
		if (GameState.controller.groundHeightAt(getCenter()) == (hasMount() ?
				FixedMath.roundToInt(mount.height) : FixedMath.roundToInt(height))) return true;
		return false;
	}

	public final void planWalk(byte direction) {
		// In state 2 the request stays 2, so the current walk keeps going.
		pendingAction = getState() != 2 ? (byte) 1 : (byte) 2;
		actionParam = direction;
	}

	public final void planRun(byte dir) {
		pendingAction = 3;
		// A dir of -1 runs the way the unit faces, 7 for left and 3 for right. Other values below
		// 5 give 3 and the rest give 7. Example: dir 2 gives 3 and dir 6 gives 7.
		if (dir == -1) actionParam = isFacingLeft() ? (byte) 7 : (byte) 3;
		else if (dir < 5) actionParam = 3;
		else actionParam = 7;
	}

	public final void chooseAction() {
		if (getKind() == 10) {
			Combatant enemy = GameState.player.current;
			// A kind-10 unit in stance 6 follows up when the player is in state 9, or is in state
			// 8 and within reach of attack 19. It requests 20 instead of 19 when the player's
			// animFrame is 1.
			if (stance == 6 && ((isInAttackRange(enemy, (byte) 19) &&
					enemy.getState() == 8) || enemy.getState() == 9)) {
				if (enemy.animFrame != 1) pendingAction = 19;
				else pendingAction = 20;
			} else if (getState() != 15 && stance == 4
					&& GameCanvasBase.random.nextInt() % 3 == 0 && isInAttackRange(GameState.player.current, (byte) 17)) {
				// perform a pounce
				pendingAction = 17;
				// applyAction copies this into animFrame, so the pounce starts with animFrame at
				// jumpArc[0] minus 2. The return skips the reset of actionParam below.
				actionParam = (byte) (jumpArc[0] - 2);
				return;
			} else {
				pendingAction = stance;
			}
		} else {
			pendingAction = stance;
		}
		actionParam = 0;
	}

	public final void planJump() {
		if (getState() != 15) {
			pendingAction = 15;
			// Jumping within 8 ticks of a run step, or while in state 3, starts animFrame at -2
			// instead of 0.
			if (GameState.tickCount < runningUntil || getState() == 3) {
				actionParam = -2;
				return;
			}
			actionParam = 0;
		}
	}

	public final void planDashAttack() {
		// About half the calls of a kind-10 unit choose state 18 over the plain dash 12.
		if (getKind() == 10 && GameCanvasBase.random.nextInt() % 2 == 0) {
			pendingAction = 18;
			actionParam = -2;
			return;
		}
		pendingAction = 12;
		actionParam = 0;
	}

	/**
	 * Returns the unit to idle. idleDelay is left in actionParam for update's state 0 to count
	 * down. Example: resetUnit(24) waits 24 ticks before the idle sequence advances.
	 */
	public void resetUnit(byte idleDelay) {
		setMode((byte) 0);
		lastHitTick = -1;
		runningUntil = 0;
		animFrame = -1;
		pendingAction = 0;
		actionParam = idleDelay;
	}

	/**
	 * Base version: the grabbed unit is the current player unit.
	 */
	public Combatant getGrabbed() {
		return GameState.player.current;
	}

	public void releaseGrabbed(boolean thrown) {}

	public void applyAction() {
		// A request for the current state is ignored, so repeated plans do not restart the state.
		// States without a case here ignore requests until update returns them to idle.
		if (getState() == pendingAction) return;
		// The cases fall through on purpose. State 0 may reset stance and then acts as 1 and 2.
		// States 1 and 2 hold the stance action until isOnGround, then share state 3's switch.
		switch (getState()) {
			case 0:
				if (stance != pendingAction) stance = hasMount() ? (byte) 5 : (byte) 4;
			case 1:
			case 2:
				if (pendingAction == stance && !isOnGround()) break;
			case 3:
				setMode(pendingAction);
				animFrame = actionParam;
				break;
			// While jumping, only kind 10 reacts: the stance request becomes the pounce 17, and
			// the dash requests 12 or 18 become 18.
			case 15:
				if (getKind() == 10) {
					if (pendingAction == stance) {
						setMode((byte) 17);
					} else if (pendingAction == 18 || pendingAction == 12) {
						setMode((byte) 18);
					}
				}
				break;
		}
	}

	// runs one tick for the unit and returns whether its last move succeeded
	public boolean update() {
		boolean moved = false;
		// Captured before any movement so restorePosition can undo this tick. When mounted, it is
		// replaced by the mount's height below.
		savedHeight = height;

		// Sequence 16 casts magic. The tick with animFrame 0 sets the controller's magic values,
		// removes obstacles of kinds 0 to 2, spawns Items and summons, and enters phase 5. Later
		// ticks update the four summons until the phase changes, then remove the summons and
		// return the unit to idle.
		if (body.sequenceIndex == 16) {
			if (animFrame == 0) {
				byte magicType = getMagicType();
				GameState.controller.magicLevel = getMagicLevel();
				GameState.controller.magicType = magicType;
				for (int i = 0; i < GameState.controller.staticEntities.size; i++) {
					Mover obstacle = (Mover) GameState.controller.staticEntities.items[i];
					byte kind = obstacle.getKind();
					if (kind == 2 || kind == 1 || kind == 0) {
						GameState.controller.remove(obstacle);
						// Decrementing i makes the loop read the same index again after each
						// removal.
						i--;
					}
				}
				if (GameState.player.current.body.sequenceIndex == 16) {
					// An odd magic level adds one Item with 1, then pairs with i and 10 - i. Example:
					// magic level 5 gives 1, then 2 and 8, then 3 and 7. Level 0 adds none.
					int units = GameState.player.current.magicLevel;
					if (units % 2 == 1) {
						GameState.controller.add(new Item((byte) 6, GameState.player.current, (byte) 1));
						units--;
					}
					for (byte i = 2; units > 0; i++) {
						GameState.controller.add(new Item((byte) 6, GameState.player.current, i));
						GameState.controller.add(new Item((byte) 6, GameState.player.current, (byte)(10 - i)));
						units -= 2;
					}
				}
				if (GameState.controller.magicType == 1) {
					if (GameState.controller.magicLevel == 9) GameState.controller.targetColor = 0;
				}
				GameState.controller.setPhase((byte) 5);
				animFrame++;
				switch (magicType) {
					case 0:
						// Example: level 6 starts summon 0 with 60 and 4 - 3 = 1, and level 8 with
						// 80 and 0.
						if (getMagicLevel() > 4) {
							getSummons()[0].start((byte) 3, new Point(GameState.camera.x + GameState.centerX,
									GameState.camera.y + 2 * GameState.screenHeight / 3), 0, false, 10 * getMagicLevel(),
									4 - getMagicLevel() / 2, 2);
							GameState.controller.add(getSummons()[0]);
						} else {
							int index = 0;
							// Levels 1 to 4 start one hidden summon per level.
							for (int i = 0; i < getMagicLevel() && i < 4; i++) {
								getSummons()[index].start((byte) 12, new Point(0, 0), 0, false, 0, 0, 0);
								getSummons()[index].hidden = true;
								GameState.controller.add(getSummons()[index]);
								index++;
							}
						}
						break;
					case 1:
						if (getMagicLevel() == 9) {
							getSummons()[0].start((byte) 11, new Point(GameState.camera.x + 3 * GameState.centerX,
									GameState.camera.y - GameState.centerY), 0, true, 0, 0, 0);
							GameState.controller.add(getSummons()[0]);
						} else if (getMagicLevel() > 5) {
							// Example: magic level 7 uses three summons.
							for (int i = 0; i < getMagicLevel() - 4 && i < 4; i++) {
								// Example x offsets from camera.x for i = 0 to 3 are -16, 16, 0
								// and 16, and the y offsets from centerY are 24, 32, 0 and 8.
								getSummons()[i].start((byte) 8, new Point(GameState.camera.x - 16 + 16 * (i % 2 + (i == 0 ? 0 : 1)),
									GameState.camera.y + GameState.centerY + 8 * ((i + 3) % 5)), 0, false, 0, 0, 0);
								// Each summon is advanced i frames, so their animations are
								// staggered.
								for (int m = 0; m < i; m++) getSummons()[i].body.nextFrame();
								GameState.controller.add(getSummons()[i]);
							}
						} else {
							for (int i = 0; i < 4; i++) {
								// Summons are spaced a fifth of the screen width apart. Even
								// indexes sit 16 above the base height and odd ones sit on it.
								getSummons()[i].start((byte) 7, new Point(GameState.camera.x + GameState.screenWidth / 5 + GameState.screenWidth / 5 * i,
									GameState.camera.y + 2 * GameState.screenHeight / 3 - 16 + 16 * (i % 2)), 0, false, 0, 0, 0);
								GameState.controller.add(getSummons()[i]);
							}
						}
						break;
					case 2:
						if (getMagicLevel() > 2) {
							byte index = 0;
							for (int i = 0; i < getMagicLevel(); i++) {
								// Example: i = 2 starts 64 left of the camera and 32 above the
								// base height.
								getSummons()[index].start((byte) 10, new Point(GameState.camera.x - (i << 5), GameState.camera.y + 3 * GameState.centerY / 2 - (i << 4)),
									0, false, 25, 0, 2);
								for (int m = 0; m < i; m++) getSummons()[i].body.nextFrame();
								GameState.controller.add(getSummons()[index]);
								index++;
							}
						} else {
							int index = 0;
							// Twice the magic level, capped at four.
							for (int i = 0; i < getMagicLevel() << 1 && i < 4; i++) {
								getSummons()[index].start((byte) 13, new Point(0, 0), 0, false, 0, 0, 0);
								getSummons()[index].hidden = true;
								GameState.controller.add(getSummons()[index]);
								index++;
							}
						}
						break;
				}
				// The casting tick ends here, so none of the movement, turning or fall checks
				// below run on it.
				pendingAction = 0;
				return false;
			}
			if (GameState.controller.phase == 5) {
				for (int i = 0; i < 4; i++) getSummons()[i].update();
				return false;
			} else {
				// Once the phase is over, active summons are removed and reset. The unit goes idle
				// and then runs the rest of this tick normally.
				for (int i = 0; i < 4; i++) {
					if (getSummons()[i].active) {
						GameState.controller.remove(getSummons()[i]);
						getSummons()[i].reset();
					}
				}
			}
			resetUnit((byte) 0);
		}
		if (hasMount()) {
			savedHeight = mount.height;

			switch (mount.getState()) {
				case 0:
					// Same idle countdown as on foot. At 0 the mount advances a frame, the rider
					// holds the last frame of 13, and both counters become -1. The mount falls
					// every tick.
					if (actionParam == 0) {
						mount.body.nextFrame();
						body.setSequence((byte) 13);
						body.seekLastFrame();
						animFrame = actionParam = -1;
					} else if (actionParam > 0) actionParam--;
					mount.fall();
					break;
				case 1:
				case 2:
				case 3:
					// One step is taken per request, at double speed when running. On the next
					// tick without a new request the unit goes idle, with no delay after a run or
					// a 24-tick delay after a walk.
					if (actionParam != -1) {
						if (getState() == 3) {
							// State 3 moves at twice the 4096 step and starts the 8-tick walk
							// window that planJump reads.
							moved = mount.move(actionParam, 8192);
							runningUntil = GameState.tickCount + 8;
						} else moved = mount.move(actionParam, 4096);
						animFrame = actionParam;
						actionParam = -1;
						break;
					}
					pendingAction = 0;
					if (getState() == 3) actionParam = 0;
					else actionParam = 24;
					setMode((byte) 0);
					break;
				case 6:
					mount.updateAttack();
					break;
				case 12:
					int direction = -1;
					// After a landed hit, direction and speed drop to -1 and 0, so the rest of the
					// dash only follows the arc's height.
					if (lastHitTick < 0) direction = isFacingLeft() ? 7 : 3;
					if (lastHitTick < 0) moved = mount.move(DASH_ARC, animFrame, direction,
							FixedMath.divide(speedTable[3] << 1,
							speedTable[getSpeedLevel()]));
					else moved = mount.move(DASH_ARC, animFrame, -1, 0);
					// The jump ends once frame DASH_ARC[2] is reached and the mount is
					// back on the ground.
					if (animFrame >= DASH_ARC[2] && mount.snapToGround()) {
						lastHitTick = -1;
						setMode((byte) 1);
						pendingAction = 1;
						actionParam = -1;
					}
					animFrame++;
					break;
				case 13:
					if (body.isLastFrame()) {
						resetUnit((byte) 0);
						break;
					}
					if (body.nextFrame()) {
						if (!mount.body.isLastFrame()) mount.body.nextFrame();
					}
					break;
				case 15:
					moved = mount.move(jumpArc, animFrame,
							pendingAction != 2 && pendingAction != 1 && pendingAction != 3 ? -1 : actionParam, 4096);
					pendingAction = 0;
					if (animFrame >= jumpArc[2] && mount.snapToGround()) {
						// A player-kind unit that lands where tryEnterHiddenRoom succeeds leaves
						// the mount, and the mount's weapon is removed.
						if (getKind() <= 2 && GameState.controller.tryEnterHiddenRoom()) {
							Bomb weapon = mount.getWeapon();
							if (weapon != null) GameState.controller.remove(weapon);
							dismount();
							setMode((byte) 15);
						} else {
							resetUnit((byte) 1);
						}
					}
					animFrame++;
					break;
			}
			if (hasMount()) {
				// The rider follows the mount's x and center y, and its height is set from the
				// mount.
				setPosition(new Point(mount.body.position.x, mount.getCenter().y));
				super.height = mount.getRiderHeight();
			}
		} else {
			switch (getState()) {
				case 0:
					// When the delay reaches 0, the sequence advances one frame and the stance
					// returns to 4. With actionParam at -1, the idle sequence then advances every
					// tick.
					if (actionParam == 0) {
						body.nextFrame();
						animFrame = -1;
						actionParam = -1;
						stance = 4;
					} else if (actionParam > 0) actionParam--;
					else if (actionParam == -1) body.nextFrame();
					fall();
					break;
				case 4:
					if (body.isLastFrame()) {
						// Without a hit the last frame is left one more time. With a hit the
						// stance becomes 5. Either way the unit idles for 24 ticks.
						if (lastHitTick < 0) body.nextFrame();
						else stance = 5;
						resetUnit((byte) 24);
						break;
					}
					if (body.nextFrame()) advanceMove();
					break;
				case 1:
				case 2:
				case 3:
					if (actionParam != -1) {
						if (body.sequenceIndex == 3) {
							moved = move(actionParam, 8192);
							runningUntil = GameState.tickCount + 8;
						} else moved = move(actionParam, 4096);
						animFrame = actionParam;
						actionParam = -1;
						break;
					}
					if (getState() == 3) actionParam = 0;
					else actionParam = 24;
					pendingAction = 0;
					setMode((byte) 0);
					break;
				case 5:
				case 19:
					if (body.isLastFrame()) {
						// A landed hit sets stance 6 with a 12-tick delay, so the next
						// chooseAction requests the follow-up state 6.
						if (lastHitTick > -1) {
							stance = 6;
							resetUnit((byte) 12);
							break;
						}
						resetUnit((byte) 0);
						break;
					}
					if (body.nextFrame()) advanceMove();
					break;
				case 6:
					if (body.isLastFrame()) {
						// After state 6 the stance goes back to 4 with a 24-tick idle delay.
						stance = 4;
						resetUnit((byte) 24);
						break;
					}
					if (body.nextFrame()) advanceMove();
					break;
				case 7:
				case 8:
				case 9:
					if (body.isLastFrame()) {
						resetUnit((byte) 0);
						break;
					}
					body.nextFrame();
					break;
				case 12:
					// Dash on foot, with the same speed ratio and ending as the mounted case 12.
					if (lastHitTick < 0) moved = move(DASH_ARC, animFrame, body.facingLeft ? 7 : 3,
							FixedMath.divide(speedTable[3] << 1, speedTable[getSpeedLevel()]));
					else moved = move(DASH_ARC, animFrame, -1, 0);
					if (animFrame >= DASH_ARC[2] && snapToGround()) {
						lastHitTick = -1;
						setMode((byte) 1);
						pendingAction = 1;
						actionParam = -1;
					}
					animFrame++;
					break;
				case 23:
					// Each time nextFrame returns true, the grabbed unit is turned to face this
					// one, lifted, moved to this unit's center and advanced one frame. At the
					// second such tick it is released as thrown and the hit tick is recorded.
					if (body.nextFrame()) {
						animFrame++;
						if (getGrabbed() != null) {
							getGrabbed().setFacingLeft(!isFacingLeft());
							// The grabbed unit is lifted by this unit's depth, converted to fixed point.
							getGrabbed().height = height + (body.getFrameHeight() << 12);
							getGrabbed().setPosition(getCenter());
							getGrabbed().body.nextFrame();
							if (animFrame == 2) {
								releaseGrabbed(true);
								lastHitTick = GameState.tickCount;
							}
						}
					}
					if (body.isLastFrame()) resetUnit((byte) 0);
					break;
				case 17:
					if (body.isLastFrame()) {
						// At the end of the pounce animation the unit switches to plain jump state
						// 15 and continues the shared arc below.
						setMode((byte) 15);
						if (animFrame > jumpArc[3]) body.nextFrame();
					}
					// fall through
				case 18:
					if (!body.isLastFrame()) body.nextFrame();
					// fall through
				case 15:
					moved = move(jumpArc, animFrame,
							pendingAction != 2 && pendingAction != 1 && pendingAction != 3 ? -1 : actionParam, 4096);
					// A plain jump advances its sequence exactly once, when animFrame reaches
					// jumpArc[3].
					if (getState() == 15 && animFrame == jumpArc[3]) body.nextFrame();
					pendingAction = 0;
					// On landing, a player-kind unit may enter a hidden room. Otherwise the unit
					// goes idle with a one-tick delay.
					if (animFrame >= jumpArc[2] && snapToGround()) {
						boolean fire = false;
						if (getKind() <= 2) fire = GameState.controller.tryEnterHiddenRoom();
						if (!fire) {
							setMode((byte) 15);
							resetUnit((byte) 1);
						}
					}
					animFrame++;
					break;
				case 20:
					if (body.isLastFrame()) {
						resetUnit((byte) 0);
						break;
					}
					body.nextFrame();
					break;
				case 10:
				case 11:
					// animFrame from 0 to 99 is the airborne part of a knockdown or throw.
					// Negative values are the down phase handled below.
					if (animFrame > -1 && animFrame < 100) {
						if ((getKind() == 7 || getKind() == 9) && getState() == 11) {
							// Flip facing if the arc changes
							if (animFrame == 0) setFacingLeft(!isFacingLeft());
							moved = move(getState() == 10 ? KNOCKDOWN_ARC : THROW_ARC, animFrame, !isFacingLeft() ?
									3 : 7, FixedMath.divide(speedTable[4],
									speedTable[getSpeedLevel()]));
						} else {
							moved = move(getState() == 10 ? KNOCKDOWN_ARC : THROW_ARC, animFrame, !isFacingLeft() ? 7
									: 3, FixedMath.divide(speedTable[4],
									speedTable[getSpeedLevel()]));
							setFacingLeft(!isFacingLeft());
						}
						// At KNOCKDOWN_ARC[2] (10) the body advances one frame. From then on,
						// touching the ground advances another frame and sets -2, which the
						// increment turns into -1 for the down phase.
						if (animFrame == KNOCKDOWN_ARC[2]) body.nextFrame();
						if (animFrame >= KNOCKDOWN_ARC[2]) if (snapToGround()) {
							body.nextFrame();
							animFrame = -2;
						}
						animFrame++;
						break;
					}
					if (animFrame < 0) {
						// A unit with no hp counts down from -1 one step per tick. It toggles
						// hidden at -6, -12 and so on up to -42, which is 7 blinks, and at -48 it
						// stays hidden and goes idle.
						if (hp <= 0) {
							// Sounds and spawned Items fire only on the first down tick.
							if (animFrame == -1) {
								if (getKind() != 5 && getKind() != 1) {
									if (getKind() != 10) Battlefield.playSound(3, 1);
									else if (getKind() == 10 && GameState.controller.phase == 2) {
										GameState.controller.add(new Item((byte) 5, this, (byte) 8));
										GameState.controller.add(new Item((byte) 4, this, (byte) 1));
										GameState.controller.add(new Item((byte) 5, this, (byte) 2));
									}
								} else Battlefield.playSound(4, 1);
							}
							if (getKind() == 10 && body.variant == 2) {
								byte targetHealth = 0;
								// Reads the hp of the first active slot whose unit has kind 9.
								for (int i = 0; i < UnitController.activeSlots.length; i++) {
									if (UnitController.activeSlots[i] != -1) {
										if (UnitController.units[UnitController.activeSlots[i]].unit.getKind() == 9) {
											targetHealth = UnitController.units[UnitController.activeSlots[i]].unit.hp;
											break;
										}
									}
								}
								// The break comes before the decrement. So the countdown pauses
								// while any pending target with kind 9 still has hp.
								if (targetHealth > 0) break;
							}
							if (animFrame == -48) {
								hidden = true;
								resetUnit((byte) 0);
							} else if (animFrame % 6 == 0) hidden = !hidden;
							animFrame--;
							break;
						}
						// A surviving unit plays its sound once, and the -2 keeps it from
						// repeating. Player-kind units also vibrate, and the sequence then plays
						// to its last frame before the unit goes idle.
						if (animFrame == -1) {
							Battlefield.playSound(6, 1);
							animFrame = -2;
							if (getKind() <= 2) Battlefield.vibrate(2);
						}
						body.nextFrame();
						if (body.isLastFrame()) resetUnit((byte) 0);
						break;
					}
					break;
			}
		}
		// turn toward the player unit
		if (getKind() > 2) {
			if (getState() == 1 || getState() == 2 || getState() == 3 || getState() == 15
					|| getState() == 0 && !waiting) {
				byte alignment = directionTo(GameState.player.current.getCenter());
				// directionTo values 2 to 4 face right and values above 5 face left. Values 0, 1
				// and 5 keep the current facing, and any pending request is dropped.
				if (alignment > 1 && alignment < 5) setFacingLeft(false);
				else if (alignment > 5) setFacingLeft(true);
				pendingAction = 0;
			}
		}

		// A unit below height 0 that is on screen is removed as dead. Its mount is freed first.
		if (height < 0 && !isOnScreen(true)) {
			if (hasMount()) {
				mount.dismount();
				mount = null;
			}
			// hp 0 in sequence 0 is exactly what isDead checks.
			hp = 0;
			hidden = true;
			body.setSequence((byte) 0);
		}
		return moved;
	}

	private final void advanceMove() {
		// advance twice as far from the first frame
		boolean speedUp = body.frameIndex == 0;
		// Example: with column 2 at 2, the body advances up to 4 frames from frame 0 and up to 2
		// frames otherwise. It stops early at the last frame, and if nextFrame returns true that
		// frame is undone with prevFrame.
		int frames = unitStats[body.typeId][body.variant][2] + (speedUp ? unitStats[body.typeId][body.variant][2] : 0);
		for (int i = 0; i < frames; i++) {
			if (body.isLastFrame()) return;
			if (body.nextFrame()) {
				body.prevFrame();
				return;
			}
		}
	}

	/**
	 * Moves the unit's body step by step.
	 *
	 * @return true if the unit moved
	 */
	public final boolean tryMove() {
		boolean moved = false;
		boolean blocked = true;
		byte state = getState();
		// Pushing applies only to walk and run states with a horizontal step and a height of at
		// least 0 at the start of the tick.
		boolean pushing = (Mover.scratchVector.x != 0 && (state == 1 || state == 2 || state == 3) && savedHeight >= 0);

		carry = 0;
		int i = 0;
		// i advances only for the player unit. Other units keep stepping until isBlocked returns
		// false.
		while (blocked && i < 2) {
			blocked = isBlocked();

			// the player unit takes at most one step per call
			if (blocked) {
				if (this == GameState.player.current && i > 0) break;
				moved = true;
			} else continue;

			if (pushing) {
				// While pushing, the collision point's x on one side of the facing, or a height
				// below 0, turns the walk into a jump through cancelAction.
				if (!isFacingLeft() && Battlefield.collisionPoint.x < 0
						|| isFacingLeft() && Battlefield.collisionPoint.x > 0 || height < 0) cancelAction();
			}
			stepPosition();
			body.position.setFromVector(position);

			if (this == GameState.player.current) i++;
		}
		// A player-kind unit that took no step while pushing also jumps when the ground height at
		// its center is below 0.
		if (!moved && getKind() <= 2) {
			if (pushing && GameState.controller.groundHeightAt(getCenter()) < 0) cancelAction();
		}
		return moved;
	}

	/**
	 * Requests a jump and applies it at once. From states 1 to 3 the jump starts in the same call,
	 * and applyAction then replaces animFrame with actionParam.
	 */
	public final void cancelAction() {
		planJump();
		animFrame = -2;
		applyAction();
	}

	/**
	 * Returns true if the other Combatant is in front of this one and within
	 * the reach of the given attack.
	 */
	public final boolean isInAttackRange(Combatant t, byte attackType) {
		boolean match = false;
		int fixedDiff = getFixedHeight() - t.getFixedHeight();
		// The height gap must be under half the frame height on foot, or the full frame height
		// when mounted, shifted into fixed point. Example: frame height 40 on foot allows a gap
		// below 20 << 12 = 81920.
		if ((fixedDiff < 0 ? -fixedDiff : fixedDiff) < (hasMount() ? body.getFrameHeight() : body.getFrameHeight() / 2) << 12) {
			int actualDiff = getCenter().x - t.getCenter().x;
			if (Math.abs(getCenter().y - t.getCenter().y) <= getFootPoint().y) {
				if (!isFacingLeft()) {
					// Facing right, the target must be to the right, and the distance between
					// centers minus the target's left-edge distance must be under the reach.
					// Example: centers 50 apart, edge 10 and reach 45 give 40 < 45, which is a
					// match.
					if (actualDiff < 0 && (-actualDiff - t.getDistanceToLeftEdge()) < getAttackReach(attackType)) match = true;
				} else if (actualDiff > 0) if ((actualDiff - t.getDistanceToRightEdge()) < getAttackReach(attackType)) match = true;
			}
		}
		return match;
	}

	/**
	 * Attacks another Combatant if it can be hit.
	 */
	public final void attack(Combatant t) {
		if (t.hidden) return;

		// The current state is used as the attack type for the reach check.
		if (isInAttackRange(t, getState())) {
			// Both bodies, and any mounts, are raised by their heights so the overlap tests use
			// drawn positions. Every shift is undone on both the hit and miss paths.
			int[] y = new int[] {FixedMath.roundToInt(height), FixedMath.roundToInt(t.height)};
			body.position.y -= y[0];
			t.body.position.y -= y[1];
			boolean overlapping = false;
			if (hasMount()) {
				int wy = mount.height >> 12;
				mount.body.position.y -= wy;
				if (t.hasMount()) {
					int ty = FixedMath.roundToInt(t.mount.height);
					t.mount.body.position.y -= ty;
					overlapping = mount.body.overlaps(t.mount.body);
					t.mount.body.position.y += ty;
				}
				if (!overlapping) overlapping = mount.body.overlaps(t.body);
				mount.body.position.y += wy;
			} else {
				if (t.hasMount()) {
					int ty = FixedMath.roundToInt(t.mount.height);
					t.mount.body.position.y -= ty;
					overlapping = body.overlaps(t.mount.body);
					t.mount.body.position.y += ty;
				}
				if (!overlapping) overlapping = body.overlaps(t.body);
			}
			if (overlapping) {
				byte state = getState();
				byte targetState = t.getState();
				byte attackerKind = getKind();
				body.position.y += y[0];
				t.body.position.y += y[1];
				t.body.facingLeft = !isFacingLeft();
				boolean disabled = t.takeDamage(getAttackDamage());
				if (t.getState() == 23 && t.getGrabbed() != null) {
					t.releaseGrabbed(false);
				}
				// Strong hits, mounted fights, dead or disabled targets, and attackers of kinds 7
				// to 9 knock the target down. State 19 causes reaction 9, a target already in 7 or
				// 8 goes to 8, and everything else goes to 7.
				if (disabled || t.hp <= 0 || hasMount() || t.hasMount() || state == 20 || state == 17
						|| state == 18 || state == 6 || state == 12 || state == 21 || targetState == 12 || targetState == 15
						|| targetState == 17 || targetState == 18 || (attackerKind >= 7 && attackerKind <= 9)) t.setMode((byte) 10);
				else if (state == 19) {
					if (targetState == 9) t.animFrame = 1;
					else t.animFrame = 0;
					t.setMode((byte) 9);
				} else if (targetState == 7 || targetState == 8) t.setMode((byte) 8);
				else t.setMode((byte) 7);
				lastHitTick = GameState.tickCount;
				// State 9 keeps the animFrame chosen above, which is 1 when the target was already
				// in 9.
				if (t.getState() != 9) t.animFrame = 0;
				if (attackerKind > 2) Battlefield.playSound(2, 1);
				else Battlefield.playSound(7, 1);
			} else {
				body.position.y += y[0];
				t.body.position.y += y[1];
			}
		}
	}

	/**
	 * Any grabbed unit is dropped first. A unit already down in state 10 with no hp and a negative
	 * animFrame is not launched or damaged again. The HUD is marked for refresh either way.
	 */
	public final void knockDown(int damage) {
		if (getState() == 23 && getGrabbed() != null) {
			getGrabbed().resetUnit((byte) 0);
		}
		if (getState() != 10 || hp > 0 || animFrame >= 0) {
			setMode((byte) 10);
			takeDamage((byte) damage);
			animFrame = 0;
		}
		GameState.controller.hudDirty = true;
	}

	/**
	 * Undoes the last scratchVector step and restores the height saved at the start of update.
	 * When mounted it moves the mount back and places the rider on it again.
	 */
	public final void restorePosition() {
		if (hasMount()) {
			mount.position.y -= scratchVector.y;
			mount.position.x -= scratchVector.x;
			mount.body.position.setFromVector(mount.position);
			mount.height = savedHeight;
			setPosition(new Point(mount.body.position.x, mount.getCenter().y));
			height = mount.getRiderHeight();
			return;
		}
		position.y -= scratchVector.y;
		position.x -= scratchVector.x;
		height = savedHeight;
		body.position.setFromVector(position);
	}
}
