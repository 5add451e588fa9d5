package unnamed;

/**
 * Mount that triggers its weapon and pushes targets into action 4.
 */
public final class FireMount extends Mount {

	private Bomb weapon;

	public FireMount(byte subtype, Point position, boolean hidden) {
		super((byte)12, position, subtype, hidden);
		this.weapon = new Bomb();
	}

	public final Bomb getWeapon() {
		return this.weapon;
	}

	public final int getRiderHeight() {
		// 122880 is 30 << 12.
		return this.getState() == 13 && !this.body.isLastFrame()? this.height : this.height + 122880;
	}

	public final int getAttackReach(byte mode) {
		return this.body.variant == 1? GameState.screenWidth : this.weapon.body.getReachOf((byte)1) + this.body.getDistanceToRightEdge();
	}

	public final Point getFootPoint() {
		return new Point(this.getAttackReach((byte)6), super.getFootPoint().y);
	}

	/**
	 * The weapon is withdrawn from the battlefield and reset before the base dismount.
	 */
	public final void dismount() {
		GameState.controller.remove(this.weapon);
		this.weapon.reset();
		super.dismount();
	}

	public final boolean update() {
		if(this.weapon.canHit()) {
			// A rider facing 2 or lower affects every active, unfrozen unit the weapon reaches.
			// Any other rider affects only the player. Each hit unit is turned to the mount's
			// facing.
			if(super.rider.getKind() <= 2) {
				for(int i = 0; i < UnitController.units.length; ++i) {
					if(UnitController.units[i] != null && UnitController.units[i].unit.isActive() && !UnitController.units[i].unit.isFrozen() && this.weapon.hits(UnitController.units[i].unit)) {
						UnitController.units[i].unit.body.facingLeft = !this.isFacingLeft();
						UnitController.units[i].unit.knockDown(4);
					}
				}
			} else if(!GameState.player.current.isFrozen() && this.weapon.hits(GameState.player.current)) {
				GameState.player.current.body.facingLeft = !this.isFacingLeft();
				GameState.player.current.knockDown(4);
			}
		}

		return super.update();
	}

	public final void updateAttack() {
		// Before the last frame, each call advances the frame and fires again. After it, the
		// mount waits until the weapon is ready, then resets the rider with mode 8.
		if(!this.body.isLastFrame()) {
			this.body.nextFrame();
			this.weapon.start(this.body.variant == 1? (byte)0 : (byte)1, new Point(!this.isFacingLeft()? this.body.position.x + this.body.getDistanceToRightEdge() : this.body.position.x - this.body.getDistanceToLeftEdge(), this.getCenter().y), this.height, this.isFacingLeft(), 50, -1, 2);
			Battlefield.playSound(5, 1);
			GameState.controller.add(this.weapon);
		} else {
			if(!this.weapon.canHit()) {
				this.body.nextFrame();
				super.rider.resetUnit((byte)8);
			}

		}
	}
}
