/*
 * A boss enemy built on HeavyEnemy. In state 12 it plays a summon animation, launches its bombs on
 * the final frame, then tests each bomb against the player until one hits or all are hidden, and
 * then returns to mode 0. clearAction turns a landed bomb hit into pending action 16 or 14 for
 * variant 1, and state 14 restores hp to downed allies. When variant 1 reaches zero hp, every
 * other active unit is killed. moveBody keeps the boss 16 pixels inside the camera's horizontal
 * view.
 */
package unnamed;

public final class Boss extends HeavyEnemy {
   /**
    * Variant 1 holds four bombs and any other variant holds one; the same objects are reused on
    * every summon.
    */
   private Bomb[] bombs;
   /**
    * Set when clearAction consumes a nonnegative lastHitTick, and read only for variant 1.
    */
   private boolean hitLanded;
   private byte magicType;

   public Boss(byte _variant, Point _position, boolean _hidden) {
      super((byte)9, _position, _variant, _hidden);
      if (_variant == 1) {
         this.bombs = new Bomb[4];

         for(int index = 0; index < 4; ++index) {
            this.bombs[index] = new Bomb();
         }
      } else {
         this.bombs = new Bomb[1];
         this.bombs[0] = new Bomb();
      }

   }

   public final int getDashRange() {
      return GameState.centerX;
   }

   public final byte getMagicType() {
      // nextInt may be negative, so taking abs of the remainder keeps the result in 0..2;
      // getMagicLevel and getAttackDamage read the value stored here.
      this.magicType = (byte)Math.abs(GameCanvasBase.random.nextInt() % 3);
      return this.magicType;
   }

   public final byte getMagicLevel() {
      switch(this.magicType) {
      case 0:
         return 5;
      case 1:
         return 9;
      case 2:
         return 3;
      default:
         return 0;
      }
   }

   public final byte getAttackDamage() {
      // In state 16 the damage is four times the magicPower entry; for example, an entry of 3
      // gives 3*8/2 = 12.
      return super.getState() == 16 ? (byte)(Hero.magicPower[this.magicType][this.getMagicLevel()] * 8 / 2) : super.getAttackDamage();
   }

   public final boolean takeDamage(byte damage) {
      boolean knockedDown = super.takeDamage(damage);
      // Each other occupied slot gets hp 0, mode 10 and animation frame 0.
      if (super.hp == 0 && super.body.variant == 1) {
         for(int index = 0; index < UnitController.activeSlots.length; ++index) {
            // A slot value of -1 marks an empty slot; other values index UnitController.units.
            if (UnitController.activeSlots[index] != -1 && UnitController.units[UnitController.activeSlots[index]].unit != this) {
               UnitController.units[UnitController.activeSlots[index]].unit.hp = 0;
               UnitController.units[UnitController.activeSlots[index]].unit.setMode((byte)10);
               UnitController.units[UnitController.activeSlots[index]].unit.animFrame = 0;
            }
         }
      }

      return knockedDown;
   }

   public final Bomb[] getSummons() {
      return this.bombs;
   }

   public final void clearAction() {
      super.pendingAction = 0;
      super.actionParam = 0;
      // update sets lastHitTick to 0 when a bomb strikes the player, and -1 means no hit is
      // waiting.
      if (super.lastHitTick != -1) {
         super.lastHitTick = -1;
         this.hitLanded = true;
      }

      // The hit is acted on only once the player is in state 10 with a negative animFrame.
      if (super.body.variant == 1 && this.hitLanded && GameState.player.current.getState() == 10 && GameState.player.current.animFrame < 0) {
         this.hitLanded = false;

         for(int index = 0; index < UnitController.activeSlots.length; ++index) {
            // Any surviving ally makes the boss choose action 16, and 14 is chosen only when none
            // survive.
            if (UnitController.activeSlots[index] != -1 && UnitController.units[UnitController.activeSlots[index]].unit != this && UnitController.units[UnitController.activeSlots[index]].unit.hp > 0) {
               super.pendingAction = 16;
            }
         }

         if (super.pendingAction != 16) {
            super.pendingAction = 14;
         }
      }

   }

   public final boolean update() {
      int index;
      if (super.getState() == 12) {
         if (!super.body.isLastFrame()) {
            super.body.nextFrame();
            if (super.body.isLastFrame()) {
               for(index = 0; index < this.bombs.length; ++index) {
                  // Bombs are spaced by index: x shifts by half the frame width times (index+1)/2,
                  // toward the facing side, and y uses (index+1)%3. Index 0 sits at the centre,
                  // index 1 is half a width out and half a bottom lower, index 2 is half a width
                  // out and half a bottom higher, and index 3 is a full width out at centre
                  // height.
                  this.bombs[index].start((byte)2, new Point(super.body.position.x + (this.isFacingLeft() ? super.body.getFrameWidth() / 2 : -super.body.getFrameWidth() / 2) * ((index + 1) / 2) , this.getCenter().y - super.body.getFrameBottom() / 2 + super.body.getFrameBottom() / 2 * ((index + 1) % 3)), this.height, this.isFacingLeft(), 0, 0, 0);
                  GameState.controller.add(this.bombs[index]);
               }
            }
         } else {
            // Counts hidden bombs; a hit jumps it straight to the bomb count.
            int detonated = 0;

            for(index = 0; index < this.bombs.length; ++index) {
               if (this.bombs[index].canHit()) {
                  if (!GameState.player.current.isFrozen() && this.bombs[index].hits(GameState.player.current)) {
                     GameState.player.current.body.facingLeft = !this.isFacingLeft();
                     GameState.player.current.knockDown(8);
                     super.lastHitTick = 0;
                     GameState.controller.remove(this.bombs[index]);
                     this.bombs[index].reset();
                     // a hit ends the loop and the bomb phase
                     detonated = index = this.bombs.length;
                  }
               } else if (this.bombs[index].hidden) {
                  ++detonated;
               }
            }

            if (detonated == this.bombs.length) {
               this.setMode((byte)0);
            }
         }

         return false;
      }

      if (super.getState() == 14) {
         super.body.nextFrame();
         // Revival runs on frame 1 and again on the last frame, and each pass gives the first
         // downed ally hp 8, so up to two allies are revived.
         if (super.body.frameIndex == 1 || super.body.isLastFrame()) {
            for(index = 0; index < UnitController.activeSlots.length; ++index) {
               if (UnitController.activeSlots[index] != -1 && UnitController.units[UnitController.activeSlots[index]].unit != this && UnitController.units[UnitController.activeSlots[index]].unit.hp <= 0) {
                  UnitController.units[UnitController.activeSlots[index]].unit.hp = 8;
                  break;
               }
            }

            if (super.body.isLastFrame()) {
               this.resetUnit((byte)0);
            }
         }
      } else if (super.getState() != 16) {
         for(index = 0; index < this.bombs.length; ++index) {
            if (this.bombs[index].active) {
               GameState.controller.remove(this.bombs[index]);
               this.bombs[index].reset();
            }
         }
      }

      return super.update();
   }

   public final boolean moveBody() {
      super.position = FixedPoint.add(super.position, Mover.scratchVector);
      super.body.position.setFromVector(super.position);
      // After clamping, the fixed-point position is rewritten from the clamped point so that the
      // two positions agree.
      if (super.body.position.x < GameState.camera.x + 16) {
         super.body.position.x = GameState.camera.x + 16;
         super.position.setFromPoint(super.body.position);
      } else if (super.body.position.x > GameState.camera.x + GameState.screenWidth - 16) {
         super.body.position.x = GameState.camera.x + GameState.screenWidth - 16;
         super.position.setFromPoint(super.body.position);
      }

      return this.tryMove();
   }
}
