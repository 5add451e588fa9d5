package unnamed;

/**
 * Player-side combatant. Heights here are fixed-point with 12 fractional bits, so 4096 is one unit
 * and -4096 marks "no ground found yet".
 */
public final class Hero extends Combatant {

	private Bomb[] summons = new Bomb[4];
	private static final byte[] turnFrames = new byte[] {2, 4, 0};
	private static final byte[][] offsetTable = new byte[][]{new byte[] {0, -10, 14, 0, 0, -16, -8}, new byte[] {0, 0, -8, -8, 0, 8, 0, 0}, new byte[] {0, 0, 10, 14, 0, -24}};
	private static final byte[] maxMagicLevels = new byte[] {6, 9, 4};
	public static final byte[][] magicPower = new byte[][]{new byte[] {0, 1, 1, 2, 2, 3, 4}, new byte[] {0, 1, 1, 1, 1, 2, 3, 4, 5, 6}, new byte[] {0, 1, 2, 2, 3}};
	public static int screenMargin;
	private Combatant grabbed;
	public byte magicLevel;
	public byte experience;
	/**
	 * Sum of three segments of jumpArc, each shifted into 12-bit fixed-point and scaled by a
	 * speed derived from speedUnit. applyAction compares height above ground against this value.
	 */
	private static final int jumpHeight = FixedMath.multiply(jumpArc[0] << 12, speedUnit) + FixedMath.multiply(jumpArc[1] - jumpArc[0] << 12, FixedMath.divide(speedUnit, 8192)) + FixedMath.multiply(jumpArc[2] - jumpArc[1] << 12, FixedMath.divide(speedUnit, 16384));
	public boolean alerted;
	private int decayEnd;
	private int stunEnd;

	public Hero(byte typeId) {
		super(typeId, new Point(0, 0), (byte)0, false);
		for(int i = 0; i < 4; ++i) {
			this.summons[i] = new Bomb();
		}

		// Static, so every new Hero overwrites it for all. Example: screenWidth 240 gives 24, the
		// horizontal margin that moveBody keeps from each screen edge.
		screenMargin = GameState.screenWidth / 10;
	}

	public final void spawn() {
		this.experience = 0;
		this.stunEnd = 0;
		this.mount = null;
		super.resetUnit((byte)0);
		this.body.nextFrame();
		this.setFacingLeft(false);
		Point spot = new Point(screenMargin << 1, (GameState.controller.mapHeight << 4) - 16);
		// A bonus level starts body type 2 twenty-four higher.
		if(GameState.controller.isBonusLevel() && this.body.typeId == 2) {
			spot.y -= 24;
		}

		// Move the spot upwards until it stands on free ground.
		do {
			this.height = -4096;
			while(!(this.height >= 0)) {
				this.height = GameState.controller.groundHeightAt(spot) << 12;
				// Adding 2048 (half of 4096) before the shift rounds the height to the nearest
				// whole unit. Height is never negative on this path.
				if(this.height >= 0 && !GameState.controller.collides(spot, this.height + (this.height < 0? -2048 : 2048) >> 12)) {
					this.placeAt(spot, GameState.controller.groundHeightAt(spot));
					if(GameState.controller.isBonusLevel() && this.body.typeId <= 2) {
						this.magicLevel = 0;
					}

					return;
				}

				// The only exit is the return above, so this keeps climbing in steps of 16 until a
				// free spot turns up.
				spot.y -= 16;
			}
		} while(true);
	}

	public final boolean isFrozen() {
		// A stun set in resetUnit freezes the unit until tickCount reaches stunEnd.
		return GameState.tickCount < this.stunEnd || super.isFrozen();
	}

	public final Combatant getGrabbed() {
		return this.grabbed;
	}

	public final Bomb[] getSummons() {
		return this.summons;
	}

	public final byte getMagicType() {
		return this.getKind();
	}

	public final Point getFootPoint() {
		return this.mount != null? this.mount.getFootPoint() : new Point(this.body.getReach(), 6);
	}

	/**
	 * With sequence 16 the damage follows the magicPower entry of the current magic level: power 0
	 * gives 0, power 1 gives 2, power n gives (n-1)*4, so power 3 gives 8.
	 */
	public final byte getAttackDamage() {
		int cost = 0;
		if(this.body.sequenceIndex == 16) {
			byte[] frames = magicPower[this.getKind()];
			// Each magicPower row has maxMagicLevels+1 entries (7, 10, 5), and addMagicLevel never lets
			// magicLevel pass its maximum, so this index stays in range.
			switch(frames[this.magicLevel]) {
				case 0:
					break;
				case 1:
					cost = 2;
					break;
				default:
					cost = (byte)((frames[this.magicLevel] - 1 << 3) / 2);
			}
		} else {
			cost = super.getAttackDamage();
		}

		if(GameState.controller.isBonusLevel()) {
			cost <<= 1;
		} else {
			// Each step adds half with integer truncation: 8 becomes 12, then 18. The byte cast
			// below wraps anything above 127.
			for(int i = 0; i < GameState.savedGame[5]; ++i) {
				cost += cost / 2;
			}
		}

		return (byte)cost;
	}

	public final byte getMagicLevel() {
		return this.magicLevel;
	}

	public final byte getMaxMagicLevel() {
		return maxMagicLevels[this.getKind()];
	}

	public static byte getMaxHp() {
		return GameState.controller.isBonusLevel()? (byte)80 : (byte)40;
	}

	public final void addMagicLevel() {
		if(this.magicLevel < this.getMaxMagicLevel()) {
			++this.magicLevel;
			GameState.controller.hudDirty = true;
		}

	}

	/**
	 * hp is counted in segments of 8. Returns true when a whole segment is lost.
	 */
	public final boolean takeDamage(byte damage) {
		// While invincible is set, no damage is taken and no segment is lost.
		if(MenuScreen.invincible) {
			return false;
		}

		byte amount = damage;
		// Halved damage, but never rounded down to nothing.
		if((GameState.controller.isBonusLevel() || GameState.savedGame[5] == 2) && (amount >>= 1) == 0 && damage != 0) {
			amount = 1;
		}

		boolean lostSegment = false;
		if(amount > 8) {
			lostSegment = true;
			this.hp -= amount;
			GameState.controller.hudDirty = true;
		} else if((this.hp % 8 == 0? 8 : this.hp % 8) <= amount) {
			lostSegment = true;
			this.hp -= this.hp % 8 == 0? 8 : this.hp % 8;
			GameState.controller.hudDirty = true;
		} else {
			this.hp -= amount;
		}

		return lostSegment;
	}

	public final void resetFlags() {
		if(this.body.isLastFrame()) {
			this.resetUnit((byte)0);
		} else {
			this.body.nextFrame();
		}
	}

	public final void placeAtSpawn() {
		super.resetUnit((byte)0);
		// The loop subtracts 16 before its first probe, so the first column checked is camera.x +
		// centerX.
		Point spot = new Point(GameState.camera.x + GameState.centerX + 16, 0);
		this.height = -4096;
		if(GameState.screenHeight < 132 && GameState.camera.y < 0) {
			GameState.camera.y = 0;
		}

		// Scan columns leftwards until one has free ground.
		while(this.height < 0) {
			spot.x -= 16;
			spot.y = GameState.camera.y + 2 * GameState.screenHeight / 3;

			// Rows are probed at decreasing y and stop at 0. A column with no free ground
			// leaves height at -4096, and the scan moves one more column left.
			while(spot.y > 0 && this.height < 0) {
				this.height = GameState.controller.groundHeightAt(spot) << 12;
				if(this.height < 0 || GameState.controller.collides(spot, this.height + (this.height < 0? -2048 : 2048) >> 12)) {
					spot.y -= 16;
					this.height = -4096;
				}
			}
		}

		this.placeAt(spot, this.height >> 12);
		// hp is reset to getMaxHp(): 40, or 80 on a bonus level.
		this.hp = getMaxHp();
		GameState.controller.hudDirty = true;
		this.hidden = false;
	}

	/**
	 * Requires a grabbed unit. It is cleared on both paths.
	 */
	public final void releaseGrabbed(boolean thrown) {
		if(thrown) {
			this.grabbed.takeDamage(this.getAttackDamage());
			this.grabbed.animFrame = 0;
		} else {
			if(this.grabbed.body.frameIndex == 0) {
				this.grabbed.resetUnit((byte)0);
			} else {
				this.grabbed.animFrame = jumpArc[3];
				this.grabbed.setMode((byte)15);
			}
		}

		this.grabbed = null;
	}

	public final void resetUnit(byte idleDelay) {
		// Reads the sequence before the base reset runs.
		byte sequence = this.body.sequenceIndex;
		if(super.lastHitTick > -1 && !GameState.controller.isBonusLevel() && (sequence == 4 || sequence == 5 || sequence == 6 || sequence == 19 || sequence == 20 || sequence == 23)) {
			// Experience is capped at 30. Each qualifying sequence also restarts the 64-tick decay timer
			// that update checks.
			if(this.experience != 30) {
				++this.experience;
				GameState.controller.hudDirty = true;
			}

			this.decayEnd = GameState.tickCount + 64;
		} else if(sequence == 10) {
			this.stunEnd = GameState.tickCount + 18;
		}

		super.resetUnit(idleDelay);
	}

	public final boolean moveBody() {
		// scratchVector must be filled in by the caller. After a clamp, the fixed-point position
		// is rebuilt from the clamped pixel position so the two stay in step.
		this.position = FixedPoint.add(this.position, scratchVector);
		this.body.position.setFromVector(this.position);
		if(this.body.position.x < GameState.camera.x + screenMargin) {
			this.body.position.x = GameState.camera.x + screenMargin;
			this.position.setFromPoint(this.body.position);
		} else if(this.body.position.x > GameState.camera.x + GameState.screenWidth - screenMargin) {
			this.body.position.x = GameState.camera.x + GameState.screenWidth - screenMargin;
			this.position.setFromPoint(this.body.position);
		}

		return this.tryMove();
	}

	public final void applyAction() {
		byte state = this.getState();
		// An alerted unit falling from more than jumpHeight above the ground is forced into action
		// 4.
		if(this.alerted && state == 15 && this.height > jumpHeight + (GameState.controller.groundHeightAt(this.getCenter()) << 12)) {
			this.pendingAction = 4;
		}

		if(state != this.pendingAction) {
			switch(state) {
				case 0:
					if((this.pendingAction == 1 || this.pendingAction == 2) && this.actionParam == this.animFrame && (this.animFrame == 3 || this.animFrame == 7)) {
						this.pendingAction = 3;
					}

					if(this.stance != this.pendingAction) {
						this.stance = this.hasMount()? (byte)5 : (byte)4;
					}
					break;
				case 1:
				case 2:
					break;
				case 3:
					if(this.pendingAction != 1 && this.pendingAction != 2 || this.actionParam != this.animFrame) {
						if(this.pendingAction == this.stance) {
							this.planDashAttack();
						}

						this.animFrame = this.actionParam;
						this.setMode(this.pendingAction);
					}
					return;
				case 15:
					if(this.pendingAction == 4) {
						if(this.height > jumpHeight + (GameState.controller.groundHeightAt(this.getCenter()) << 12)) {
							this.setMode((byte)18);
						} else {
							this.setMode((byte)17);
						}

						this.pendingAction = 15;
						this.alerted = false;
					}
					return;
				case 18:
					if(this.pendingAction == 4) {
						this.pendingAction = 15;
						this.setMode((byte)15);
					}
					return;
				default:
					return;
			}

			if(this.pendingAction != this.stance || this.isOnGround()) {
				this.setMode(this.pendingAction);
				this.animFrame = this.actionParam;
				if(this.pendingAction == 4 && !this.hasMount()) {
					int unitIndex = -1;

					// Picks the first active, unfrozen unit in attack range. unitIndex stops the
					// loop once one is found.
					for(int i = 0; i < UnitController.units.length && unitIndex == -1; ++i) {
						if(UnitController.units[i] != null && UnitController.units[i].unit.isActive() && !UnitController.units[i].unit.isFrozen() && this.isInAttackRange(UnitController.units[i].unit, this.pendingAction)) {
							unitIndex = i;
						}
					}

					if(unitIndex == -1) {
						for(int i = 0; i < GameState.controller.mobileEntities.size && this.getState() != 13; ++i) {
							Mount creature = (Mount)GameState.controller.mobileEntities.items[i];
							int screenX = creature.getCenter().x - GameState.camera.x;
							// Only mountable creatures at least half a margin inside the screen
							// edges can be mounted.
							if(creature.isMountable() && screenX >= screenMargin / 2 && screenX <= GameState.screenWidth - screenMargin / 2 && creature.inRangeOf(this)) {
								this.mountOn(creature);
							}
						}

						if(GameState.tickCount < this.runningUntil) {
							this.planDashAttack();
							this.setMode(this.pendingAction);
						}

						this.pendingAction = 0;
					} else if(UnitController.units[unitIndex].unit.getKind() == 6) {
						// nextInt() % 3 lies in -2..2 and is zero about a third of the time, so
						// sequence 20 is chosen about twice as often as 6.
						if(GameCanvasBase.random.nextInt() % 3 != 0) {
							this.body.setSequence((byte)20);
						} else {
							this.body.setSequence((byte)6);
						}

						this.pendingAction = 0;
					}
				}

				if(this.pendingAction == this.stance && !this.hasMount()) {
					for(int i = 0; i < UnitController.activeSlots.length; ++i) {
						// -1 marks an empty pending slot.
						if(UnitController.activeSlots[i] != -1) {
							Combatant other = UnitController.units[UnitController.activeSlots[i]].unit;
							if(this.isInAttackRange(other, (byte)19) && (other.getState() == 8 || other.getState() == 9)) {
								int distance = Math.abs(other.getCenter().x - this.getCenter().x);
								if(other.canBeGrabbed() && distance < other.body.getDistanceToRightEdge()) {
									this.grabbed = other;
									this.setMode((byte)23);
									this.animFrame = 0;
									other.setMode((byte)11);
									other.animFrame = 100;
									this.pendingAction = 0;
									return;
								}

								if(other.getState() != 8 && other.animFrame == 1) {
									this.setMode((byte)20);
								} else {
									this.setMode((byte)19);
								}

								this.pendingAction = 0;
								return;
							}
						}
					}
				}
			}
		}

	}

	public final boolean update() {
		// Once the timer set in resetUnit runs out, experience drains by one every 64 ticks.
		if(this.decayEnd < GameState.tickCount && this.experience > 0) {
			--this.experience;
			this.decayEnd = GameState.tickCount + 64;
			GameState.controller.hudDirty = true;
		}

		if(this.getState() == 21) {
			byte previousFrame = this.animFrame;
			if(this.body.nextFrame()) {
				++this.animFrame;
			}

			// On the step frames listed in turnFrames (and two later for facing 1), the body
			// facing is synced and that counter value is skipped, so offsetTable is read one index
			// past it.
			if(this.animFrame == turnFrames[this.getKind()]) {
				this.body.facingLeft = !this.isFacingLeft();
				++this.animFrame;
			}

			if(this.getKind() == 1 && this.animFrame == turnFrames[this.getKind()] + 2) {
				this.body.facingLeft = !this.isFacingLeft();
				++this.animFrame;
			}

			if(this.body.isLastFrame()) {
				this.resetUnit((byte)0);
				++this.animFrame;
			}

			if(this.animFrame != previousFrame) {
				scratchVector.x = (this.isFacingLeft()? -offsetTable[this.getKind()][this.animFrame] : offsetTable[this.getKind()][this.animFrame]) << 12;
				scratchVector.y = 0;
				this.moveBody();
				if(this.fall()) {
					this.resetUnit((byte)0);
				}
			}
		}

		return super.update();
	}

	public final void spawnAt() {
		this.setPosition(new Point(GameState.camera.x + this.body.getFrameWidth(), this.body.getBasePoint().y));
		// Half the map height. mapHeight << 4 converts to the same scale used in spawn, then << 12
		// moves it to fixed-point.
		this.height = (GameState.controller.mapHeight << 4) / 2 << 12;
		this.setMode((byte)15);
		this.animFrame = jumpArc[4];
		this.body.nextFrame();
	}
}
