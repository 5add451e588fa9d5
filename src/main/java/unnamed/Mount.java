package unnamed;

/**
 * While rider is set, speed and falling follow the rider, and the creature's own state logic in
 * update is skipped.
 */
public class Mount extends Mover {
   private int cooldown;
   private int retries;
   public Combatant rider = null;

   public Mount(byte kind, Point origin, byte variant, boolean hidden) {
      super(kind, origin, variant, hidden);
      this.retries = 3;
   }

   public final byte getSpeedLevel() {
      if (this.rider != null) {
         return this.rider.getSpeedLevel();
      } else {
         return 2;
      }
   }

   public Bomb getWeapon() {
      return null;
   }

   public int getRiderHeight() {
      return this.getState() != 13 || this.body.isLastFrame() ? this.height + 90112 : this.height;
   }

   public final boolean isMountable() {
      if (this.rider != null) {
         return false;
      } else {
         return this.getState() == 7;
      }
   }

   public final boolean hasRider() {
      if (this.rider != null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Horizontal check uses half the other's width when its kind is at most 2, or else a quarter
    * of this creature's width. Vertically, it must be within twice the foot offset.
    */
   public final boolean inRangeOf(Combatant other) {
      Point otherCenter = other.getCenter();
      Point center = this.getCenter();
      int dx = Math.abs(otherCenter.x - center.x);
      int dy = Math.abs(otherCenter.y - center.y);
      if (other.getKind() > 2 || dx >= other.body.getFrameHeight() / 2) {
         if (dx >= this.body.getFrameHeight() / 4) {
            return false;
         }
      }

      return dy < this.getFootPoint().y << 1;
   }

   public int getAttackReach(byte sequence) {
      return this.body.getReachOf(sequence);
   }

   public final void mount(Combatant combatant) {
      this.rider = combatant;
      GameState.controller.markDirty();
   }

   /**
    * Requires a rider. Each dismount by a rider with kind ≤ 2 uses a retry. Once retries reach
    * 0, update ends the fall on the next tick instead of after the 256-tick cooldown.
    */
   public void dismount() {
      if (this.rider.getKind() <= 2) {
         --this.retries;
      }

      this.cooldown = 256;
      this.setMode((byte) 7);   //to falling
      this.rider = null;
   }

   public final void setFacingLeft(boolean facingLeft) {
      if (this.rider != null) {
         this.rider.body.facingLeft = facingLeft;
      }

      this.body.facingLeft = facingLeft;
   }

   /**
    * height is given in whole units and stored with 12 fraction bits. The body is placed so its
    * center, not its origin, lands on target's y.
    */
   public final void placeAt(Point target, int height) {
      this.height = height << 12;
      int centerOffset = this.getCenter().y - this.body.position.y;
      this.body.position.y = target.y - centerOffset;
      this.body.position.x = target.x;
      this.position.setFromPoint(this.body.position);
   }

   public boolean update() {
      boolean result = false;
      // tryMove reads savedHeight to decide whether the creature is pushing.
      Mover.savedHeight = this.height;
      if (this.rider == null) {
         switch(this.getState()) {
         case 3:
             this.move(this.isFacingLeft() ? (byte) 7 : (byte) 3, 8192);
             if (!this.isOnScreen(true)) {
               result = true;
            }
            break;
         case 7:
             this.fall();
             if (this.cooldown == 0 || this.retries <= 0) {
               this.setMode((byte) 3);
            }

            --this.cooldown;
            break;
         case 15:
            // Here cooldown keeps decreasing, so -cooldown grows by one per tick. Walking resumes
            // once it reaches jumpArc[2] and the creature snaps to ground.
            this.move(Mover.jumpArc, -this.cooldown, this.isFacingLeft() ? 7 : 3, 4096);
            if (-this.cooldown >= Mover.jumpArc[2] && this.snapToGround()) {
               this.setMode((byte) 3);
            }

            if (!this.isOnScreen(true)) {
               result = true;
            }

            --this.cooldown;
            break;

         // Any other state is forced into falling.
         default:
            this.setMode((byte) 7);
         }

         if (!result && this.height < 0 && !this.isOnScreen(true)) {
            result = true;
         }
      }

      return result;
   }

   public final boolean moveBody() {
      if (this.rider == null && this.getState() == 3) {
         // An unridden walking creature rises at half its horizontal speed: x = 8192 gives y =
         // -4096.
         Mover.scratchVector.y = -Math.abs(Mover.scratchVector.x >> 1);
      }

      this.position = FixedPoint.add(this.position, Mover.scratchVector);
      this.body.position.setFromVector(this.position);
      // a ridden creature is kept within the visible area
      if (this.rider != null && this.rider.getKind() <= 2) {
         if (this.body.position.x - Hero.screenMargin < GameState.camera.x) {
            this.body.position.x = GameState.camera.x + Hero.screenMargin;
            this.position.setFromPoint(this.body.position);
         } else if (this.body.position.x + Hero.screenMargin > GameState.camera.x + GameState.screenWidth) {
            this.body.position.x = GameState.camera.x + GameState.screenWidth - Hero.screenMargin;
            this.position.setFromPoint(this.body.position);
         }
      }

      return this.tryMove();
   }

   public final boolean tryMove() {
      boolean moved = false;
      boolean hitGround = true;
      byte state = this.getState();
      boolean pushing;
      if (Mover.scratchVector.x != 0 && (state == 1 || state == 2 || state == 3) && Mover.savedHeight >= 0) {
         pushing = true;
      } else {
         pushing = false;
      }

      Mover.carry = 0;

      // Repeats until isBlocked returns false, stepping once per pass. isBlocked must
      // eventually fail or this never ends.
      while(hitGround) { 
         hitGround = this.isBlocked();
         if (hitGround) {
            moved = true;
            // When pushing toward the side where collisionPoint's x sign points away from the facing, an
            // unridden creature enters state 15 with cooldown 2. A ridden one cancels the rider's
            // action instead.
            if (pushing && (!this.isFacingLeft() && Battlefield.collisionPoint.x < 0 || this.isFacingLeft() && Battlefield.collisionPoint.x > 0)) {
               if (this.rider == null) {
                  this.cooldown = 2;
                  this.setMode((byte) 15);
               } else {
                  this.rider.cancelAction();
               }
            }

            this.stepPosition();
            this.body.position.setFromVector(this.position);
         } 
      }

      // A ridden creature that could not move while pushing past the edge also cancels the rider's
      // action.
      if (this.rider != null && !moved && pushing && GameState.controller.groundHeightAt(this.getCenter()) < 0) {
         this.rider.cancelAction();
      }

      return moved;
   }

   /**
    * Requires a rider. The rider advances with each creature frame and, on its second frame, turns
    * to face opposite the creature.
    */
   public void updateAttack() {
      if (this.body.nextFrame()) {
         this.rider.body.nextFrame();
         ++this.rider.animFrame;
         if (this.rider.animFrame == 2) {
            this.rider.body.facingLeft = !this.body.facingLeft;
         }
      }

      if (this.body.isLastFrame()) {
         this.rider.setFacingLeft(!this.isFacingLeft());
         this.rider.resetUnit((byte) 0);
      }

   }
}
