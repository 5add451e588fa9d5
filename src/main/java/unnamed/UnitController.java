/*
 * Drives every enemy unit once per tick. Each controller owns one Combatant, and its update first
 * wakes waiting units once their wave is reached. Kind 6 units wander, steal and leave the screen;
 * every other kind is moved by the shared attackers and targetSides arrays toward a side of the
 * hero or toward a mountable creature, and then walks, runs, attacks or dashes. assignTargets
 * fills those arrays from activeSlots, which update fills as units wake, and nextWave raises the
 * threshold that update compares with each unit's wave. The static arrays must be allocated before
 * add or update runs, and again after reset, because reset sets them to null.
 */
package unnamed;

/**
 * One controller drives each Combatant; the static arrays are shared by all of them. attackers holds
 * up to two indices into units, with -1 for an empty slot. targetSides holds the matching side: 0
 * front, 1 back, or TARGET_BASE + k for mobile entity k.
 */
public final class UnitController {

   /**
    * Indexed by the index given at add. A thief that leaves the screen sets its own slot to null.
    */
   public static UnitController[] units;
   /**
    * Each entry is -1 or a unit index. When no entry is -1, a woken unit is left out of the list.
    */
   public static byte[] activeSlots;
   /**
    * Next free slot in units, which is also the index handed to the next controller.
    */
   public static byte unitCount;
   public static byte currentWave;
   /**
    * Counts woken thieves that are still on screen; update raises it on waking and lowers it when
    * a thief leaves.
    */
   public static byte activeThieves;
   /**
    * Set when the last thief leaves or when assignTargets meets a dead pending unit; nothing here
    * resets it.
    */
   public static boolean unitsChanged;
   public static byte[] attackers;
   public static byte[] targetSides;
   public static byte NONE = -1;
   private static byte SIDE_FRONT = 0;
   private static byte SIDE_BACK = 1;
   private static byte TARGET_BASE = 2;
   public Combatant unit;
   private byte index;
   private byte command;
   public byte wave;
   /**
    * For a thief this is the tick after which it picks a new random command. For an attacker it is
    * the tick after which a kind 4 unit may attack again.
    */
   private int nextMoveTick;
   /**
    * A thief's remaining wander cycles: 16 on waking, minus one per new random command. At 0 the
    * thief heads off screen.
    */
   private int waitTicks;
   /**
    * Scratch space for assignTargets. Slots 0 and 1 mirror attackers and slots 2 and 3 hold up to
    * two pending units. x is a unit index and y is that unit's distance to the hero.
    */
   private static Point[] candidates = new Point[]{new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0)};


   private UnitController(Combatant unit, byte index, byte lane) {
      this.unit = unit;
      this.index = index;
      // -1 means no pending command, so the next need for one picks a fresh value.
      this.command = -1;
      this.nextMoveTick = 0;
      this.wave = lane;
   }

   /**
    * Only the arrays and currentWave are cleared; unitCount, activeThieves and unitsChanged keep their
    * values.
    */
   public static final void reset() {
      units = null;
      activeSlots = null;
      attackers = null;
      targetSides = null;
      currentWave = 0;
   }

   public static final void add(Combatant unit, byte lane) {
      // The controller's index equals its slot in units; attackers and activeSlots store this
      // value. This write throws if units is too short for unitCount.
      units[unitCount] = new UnitController(unit, unitCount, lane);
      if(unit.hasMount()) {
         // A mounted unit starts on the last frame of sequence 13.
         unit.body.setSequence((byte)13);
         unit.body.seekLastFrame();
      }

      ++unitCount;
   }

   /**
    * The switch only plans an action. applyAction and the unit's own update then run on every
    * path, including every break.
    */
   public final void update() {
      // target side chosen for this unit, or NONE when it has no assignment
      byte side = NONE;
      switch(this.unit.getKind()) {
      case 6:
         if(this.unit.waiting) {
            // currentWave grows by one per nextWave, so units with a larger |wave| wake later.
            if(Math.abs(this.wave) <= currentWave && this.unit.body.position.x - GameState.player.current.body.position.x < GameState.screenWidth) {
               // The thief is released, counted, given 16 wander cycles, and its first new command
               // waits 36 ticks.
               this.unit.resetFlags();
               ++activeThieves;
               this.waitTicks = 16;
               this.nextMoveTick = GameState.tickCount + 36;
            }

            break;
         }

         if(((Thief)this.unit).stealing) {
            // While stealing, the thief walks with command 3 every tick.
            this.unit.planWalk((byte)3);

            // The link is dropped once any state-9 camp item lies left of this unit's center.
            for(int i = 0; i < GameState.controller.staticEntities.size; ++i) {
               if(((Mover)GameState.controller.staticEntities.items[i]).getKind() == 9) {
                  Item item = (Item)GameState.controller.staticEntities.items[i];
                  if(item.body.position.x < this.unit.getCenter().x) {
                     ((Thief)this.unit).stealing = false;
                  }
               }
            }
         } else if(((Thief)this.unit).itemCount == 0 || this.waitTicks == 0) {
            // A thief with nothing carried or no wander cycles left walks with 6 when left of the
            // screen center and 4 otherwise. It is dropped from units once it is fully off screen.
            if(this.unit.body.position.x < GameState.camera.x + GameState.centerX) {
               this.unit.planWalk((byte)6);
            } else {
               this.unit.planWalk((byte)4);
            }

            if(!this.unit.isOnScreen(true)) {
               units[this.index] = null;
               --activeThieves;
               if(activeThieves == 0) {
                  unitsChanged = true;
               }
            }

            // This only keeps side from being NONE, so the position restore at the end of update
            // is skipped for a leaving thief.
            side = TARGET_BASE;
         } else {
            // When the thief is partly past a screen edge, it picks one of two commands at random.
            // nextMoveTick is pushed back one tick for each tick spent there.
            if(this.unit.body.position.x - this.unit.getDistanceToLeftEdge() < GameState.camera.x || this.unit.body.position.x + this.unit.getDistanceToRightEdge() > GameState.camera.x + GameState.screenWidth) {
               if(this.unit.body.position.x - this.unit.getDistanceToLeftEdge() > GameState.camera.x) {
                  // nextInt() % 2 is 0 for every even value, negative ones included, so both
                  // commands are about equally likely.
                  this.command = GameCanvasBase.random.nextInt() % 2 == 0?(byte)8:(byte)6;
               } else {
                  this.command = GameCanvasBase.random.nextInt() % 2 == 0?(byte)2:(byte)4;
               }

               ++this.nextMoveTick;
               this.unit.planWalk(this.command);
               break;
            }

            if(GameState.tickCount > this.nextMoveTick) {
               if(this.unit.getState() == 0) {
                  // abs(nextInt() % 4) is 0 to 3, so the command is 2, 4, 6 or 8; for example -3
                  // gives 3, then 6, then 8.
                  this.command = (byte)((Math.abs(GameCanvasBase.random.nextInt() % 4) << 1) + 2);
                  this.unit.planWalk(this.command);
               }

               --this.waitTicks;
               this.nextMoveTick = GameState.tickCount + 36;
               break;
            }

            // Between timer ticks a busy thief keeps walking its command, picking a random one
            // only if it has none.
            if(this.unit.getState() != 0) {
               if(this.command == -1) {
                  this.command = (byte)((Math.abs(GameCanvasBase.random.nextInt() % 4) << 1) + 2);
               }

               this.unit.planWalk(this.command);
            }
         }
         break;
      default:
         byte state = this.unit.getState();
         Hero hero = GameState.player.current;
         if(this.unit.waiting) {
            // A unit wakes when its wave is reached and it is within a screen width of the hero or
            // the level is a bonus level. State 7 or 10 wakes it in any case.
            if(Math.abs(this.wave) <= currentWave && (this.unit.body.position.x - GameState.player.current.body.position.x < GameState.screenWidth || GameState.controller.isBonusLevel()) || state == 7 || state == 10) {
               this.unit.resetFlags();

               for(int i = 0; i < activeSlots.length; ++i) {
                  if(activeSlots[i] == -1) {
                     activeSlots[i] = this.index;
                     break;
                  }
               }
            }

            break;
         }

         if(hero.getState() != 10 && !hero.isDead() && hero.getFixedHeight() >= 0) {
            if(this.unit.isDead()) {
               break;
            }

            // Only the two assigned attackers get a side. command is cleared so that a new one is
            // derived each tick.
            if(attackers[0] == this.index) {
               side = targetSides[0];
               this.command = -1;
            } else if(attackers[1] == this.index) {
               side = targetSides[1];
               this.command = -1;
            }

            if(side != NONE) {
               int reach;
               // A unit on a variant 1 mount uses twice its right edge distance as reach; any
               // other unit uses the attack reach for its stance.
               if(this.unit.hasMount() && this.unit.getMount().body.variant == 1) {
                  reach = this.unit.getDistanceToRightEdge() << 1;
               } else {
                  reach = this.unit.getAttackReach(this.unit.getStance());
               }

               int footY = this.unit.getFootPoint().y;
               int dx;
               if(side >= TARGET_BASE) {
                  // side values from TARGET_BASE on point at a mobile entity
                  Mount target = (Mount)GameState.controller.mobileEntities.items[side - TARGET_BASE];
                  // dx is measured between centers, unit to creature.
                  dx = target.getCenter().x - this.unit.getCenter().x;
                  target.getCenter();
                  this.unit.getCenter();
                  // When the creature can no longer be mounted, every attacker is cleared and
                  // reassigned at once. This unit still finishes this tick with the side read
                  // above.
                  if(!target.isMountable()) {
                     clearTargets();
                     assignTargets();
                  } else if(target.inRangeOf(this.unit) && (state == 2 || state == 1 || state == 3)) {
                     this.unit.mountOn(target);
                     this.command = -1;
                  } else {
                     this.command = this.unit.directionTo(target.getCenter());
                  }
               } else {
                  dx = hero.getCenter().x - this.unit.getCenter().x;
                  int dy = hero.getCenter().y - this.unit.getCenter().y;
                  // heightDiff is positive when the hero is higher than the unit, rounded to whole
                  // pixels.
                  int heightDiff = FixedMath.roundToInt(hero.getFixedHeight() - this.unit.getFixedHeight());
                  int minDx = 0;
                  int heroExtent = 0;
                  boolean inView = false;
                  // After the mirror, dx < 0 means the unit is on its assigned side of the hero,
                  // for both sides.
                  if(side == SIDE_FRONT) {
                     dx = -dx;
                     // On the front side the unit may act while off camera only if the mirrored dx
                     // is at least minus its right edge distance; the back side uses its left edge
                     // distance the same way.
                     minDx = -this.unit.getDistanceToRightEdge();
                     heroExtent = hero.getDistanceToLeftEdge();
                     inView = this.unit.body.position.x >= GameState.camera.x;
                  } else {
                     minDx = this.unit.getDistanceToLeftEdge();
                     heroExtent = hero.getDistanceToRightEdge();
                     inView = this.unit.body.position.x <= GameState.camera.x + GameState.screenWidth;
                  }

                  // The unit attacks when it is not in state 3 or 18, is on its side of the hero,
                  // is visible or close enough, is in attack range, and, for kind 4, is past its
                  // cooldown.
                  if(state != 3 && state != 18 && dx < 0 && (inView || dx >= minDx) && (this.unit.getKind() != 4 || GameState.tickCount > this.nextMoveTick) && this.unit.isInAttackRange(GameState.player.current, this.unit.getStance())) {
                     this.unit.chooseAction();
                     if(!hero.isFrozen()) {
                        // wait until the attack sequence has played out
                        this.nextMoveTick = GameState.tickCount + Actor.sequences[this.unit.body.typeId][4].data.length + 3;
                     }
                  } else if((state != 18 && hero.getState() != 0 || dx >= 0) && dx > -reach / 2 - heroExtent && (inView || dx >= minDx)) {
                     this.command = side == SIDE_FRONT?(byte)7:(byte)3;
                     // When the vertical gap is within the hero's foot y, the command becomes 8 or
                     // 2 for dy > 0 and 6 or 4 otherwise.
                     if(Math.abs(dy) <= hero.getFootPoint().y) {
                        if(dy > 0) {
                           this.command = side == SIDE_FRONT?(byte)8:(byte)2;
                        } else {
                           this.command = side == SIDE_FRONT?(byte)6:(byte)4;
                        }
                     }
                  } else {
                     byte heroState;
                     // When close enough and one of these hero or height cases holds, only a
                     // vertical gap beyond footY sets command 5 or 1. Otherwise command stays -1
                     // from the reset above, and the unit holds still.
                     if(dx > -(reach + heroExtent) && ((heroState = GameState.player.current.getState()) == 15 || heroState == 17 || heroState == 18 || heightDiff <= 0 || Math.abs(dy) > this.unit.getFootPoint().y) && (GameState.tickCount > this.nextMoveTick && state != 3 && inView || Math.abs(dy) > footY) && (state != 18 || dx >= 0)) {
                        if(Math.abs(dy) > footY) {
                           if(dy > 0) {
                              this.command = 5;
                           } else {
                              this.command = 1;
                           }
                        }
                     } else {
                        // Otherwise the unit takes the opposite command to the one above, adjusted
                        // for vertical gap.
                        this.command = side == SIDE_FRONT?(byte)3:(byte)7;
                        if(Math.abs(dy) <= footY) {
                           // In state 3 a near unit dashes instead. With a dash range of 80 and a
                           // kind other than 9, that needs |dx| < 48.
                           if(state == 3 && Math.abs(dx) < this.unit.getDashRange() - (this.unit.getKind() == 9?0:32)) {
                              this.command = -1;
                              this.unit.planDashAttack();
                           }
                        } else if(dy > 0) {
                           this.command = side == SIDE_FRONT?(byte)4:(byte)6;
                        } else {
                           this.command = side == SIDE_FRONT?(byte)2:(byte)8;
                        }
                     }
                  }

                  // Widening dx pushes the check below past getDashRange() - 8, so a movable unit
                  // plans its move instead of acting at once.
                  if(dx > 0 && Math.abs(dy) > footY) {
                     dx += 32;
                  }
               }

               if(this.command != -1 && state != 17) {
                  // Immediate action applies when the unit cannot move, or when it is within
                  // getDashRange() - 8. In state 3 it also needs to be within 32 or to have command 5
                  // or 1. Everything else goes through planRun.
                  if(!this.unit.canMove() || Math.abs(dx) <= this.unit.getDashRange() - 8 && (state != 3 || Math.abs(dx) <= 32 || this.command == 5 || this.command == 1)) {
                     this.unit.planWalk(this.command);
                  } else {
                     this.unit.planRun(this.command);
                  }

                  // Clearing command makes the next tick derive a fresh one.
                  this.command = -1;
               }
            } else if(this.unit.body.position.x + this.unit.getDistanceToRightEdge() < GameState.camera.x) {
               if(this.unit.canMove()) {
                  this.unit.planRun((byte)3);
               } else {
                  this.unit.planWalk((byte)3);
               }

               this.command = -1;
            } else if(this.unit.body.position.x - this.unit.getDistanceToLeftEdge() <= GameState.camera.x + GameState.screenWidth) {
               // An unassigned unit that is at least partly visible keeps one random command until
               // the unit's own update returns true.
               if(this.command == -1) {
                  this.command = (byte)((Math.abs(GameCanvasBase.random.nextInt() % 4) << 1) + 2);
               }

               this.unit.planWalk(this.command);
               break;
            } else {
               if(this.unit.canMove()) {
                  this.unit.planRun((byte)7);
               } else {
                  this.unit.planWalk((byte)7);
               }

               this.command = -1;
            }
         } else {
            // While the hero is dying, in state 10 or at a negative fixed height, units stand still and
            // lose their targets.
            this.unit.clearAction();
            clearTargets();
         }
      }

      this.unit.applyAction();
      // A true result from the unit's update ends the current command, so a wandering unit picks a
      // new one next tick.
      if(this.unit.update()) {
         this.command = -1;
      }

      // Only units without a target that end a walk in state 1 or 2 are restored, and only when
      // groundHeightAt finds no ground there.
      if(side == NONE && !this.unit.isDead() && (this.unit.getState() == 2 || this.unit.getState() == 1) && GameState.controller.groundHeightAt(this.unit.getCenter()) < 0 && Mover.savedHeight >= 0) {
         this.unit.restorePosition();
         this.command = -1;
      }
   }

   /**
    * Keeps at most two attackers. Invalid targets are dropped, up to two eligible pending units
    * are added, and the nearest two to the hero are chosen. Sides are then handed out, preferring
    * a falling creature for a free unit.
    */
   public static final void assignTargets() {
      int newCount = 0;
      int targetCount = 0;

      int i;
      // An attacker in state 12 or 10, dead, or off screen is dropped. Candidate slots for empty
      // attackers get distance 4096, so any real candidate nearer than that sorts ahead of them.
      for(i = 0; i < attackers.length; ++i) {
         if(attackers[i] != -1 && (units[attackers[i]].unit.getState() == 12 || units[attackers[i]].unit.getState() == 10 || units[attackers[i]].unit.isDead() || !units[attackers[i]].unit.isOnScreen(true))) {
            attackers[i] = -1;
         }

         if(attackers[i] != -1) {
            ++targetCount;
            candidates[i].x = attackers[i];
            candidates[i].y = units[attackers[i]].unit.distanceTo(GameState.player.current.getCenter());
         } else {
            candidates[i].x = -1;
            candidates[i].y = 4096;
         }
      }

      for(i = 0; i < activeSlots.length; ++i) {
         // Current attackers are skipped, and only living, on-screen units in state 0, 1, 2, 3 or
         // 15 are taken.
         if(activeSlots[i] != -1 && activeSlots[i] != attackers[0] && activeSlots[i] != attackers[1]) {
            byte state = units[activeSlots[i]].unit.getState();
            if(units[activeSlots[i]].unit.isDead()) {
               // A dead pending unit sets unitsChanged but is left in activeSlots.
               unitsChanged = true;
            } else if((state == 0 || state == 1 || state == 2 || state == 15 || state == 3) && units[activeSlots[i]].unit.isOnScreen(true)) {
               candidates[newCount + 2].x = activeSlots[i];
               candidates[newCount + 2].y = units[activeSlots[i]].unit.distanceTo(GameState.player.current.getCenter());
               ++newCount;
               if(newCount == 2) {
                  break;
               }
            }
         }
      }

      if(newCount > 0) {
         boolean paired = false;
         // One kept attacker plus one new unit: the nearer goes to slot 0. For example, kept at 50
         // and new at 30 give attackers {new, kept}.
         if(targetCount == 1 && newCount == 1) {
            int kept = 1;
            if(attackers[0] != -1) {
               kept = 0;
            }

            if(candidates[kept].y < candidates[2].y) {
               attackers[0] = (byte)candidates[kept].x;
               attackers[1] = (byte)candidates[2].x;
            } else {
               attackers[0] = (byte)candidates[2].x;
               attackers[1] = (byte)candidates[kept].x;
            }

            paired = true;
         } else if(targetCount > 0) {
            // pick the two nearest candidates
            byte first = -1;
            byte second = -1;

            // Scans both attacker slots and the new ones. For example, attackers {5, -1} at 60 and
            // 4096 with new units 7 at 40 and 9 at 80 give first = 2 and second = 0, so attackers
            // become {7, 5}.
            for(byte k = 0; k < newCount + 2; ++k) {
               if(first == -1 || candidates[first].y > candidates[k].y) {
                  second = first;
                  first = k;
               } else if(second == -1 || candidates[second].y > candidates[k].y) {
                  second = k;
               }
            }

            // When the two nearest are both existing attackers, nothing changes and sides are not
            // reassigned.
            if(first > 1 || second > 1) {
               attackers[0] = (byte)candidates[first].x;
               attackers[1] = (byte)candidates[second].x;
               paired = true;
            }
         } else {
            // With no kept attackers, the nearer of two new units takes slot 0. A single new unit
            // is finished by the one-target block below.
            attackers[0] = (byte)candidates[2].x;
            if(newCount == 2) {
               if(candidates[2].y > candidates[3].y) {
                  attackers[1] = attackers[0];
                  attackers[0] = (byte)candidates[3].x;
               } else {
                  attackers[1] = (byte)candidates[3].x;
               }

               paired = true;
            } else {
               targetCount = 1;
            }
         }

         if(paired) {
            targetCount = 2;
            boolean found = false;
            // A creature is searched for only when at least one attacker has no mount.
            if(!units[attackers[0]].unit.hasMount() || !units[attackers[1]].unit.hasMount()) {
               for(int k = 0; k < GameState.controller.mobileEntities.size && !found; ++k) {
                  Mount creature = (Mount)GameState.controller.mobileEntities.items[k];
                  if(creature.isMountable()) {
                     // Attacker 0 gets the creature when it is free and the other is not free or
                     // is farther away. Otherwise a free attacker 1 gets it. The unit without the
                     // creature takes front or back by which side of the hero its center is on.
                     if(units[attackers[0]].unit.isFree() && (!units[attackers[1]].unit.isFree() || units[attackers[0]].unit.distanceTo(creature.getCenter()) < units[attackers[1]].unit.distanceTo(creature.getCenter()))) {
                        targetSides[0] = (byte)(TARGET_BASE + k);
                        if(units[attackers[1]].unit.getCenter().x < GameState.player.current.getCenter().x) {
                           targetSides[1] = SIDE_FRONT;
                        } else {
                           targetSides[1] = SIDE_BACK;
                        }

                        found = true;
                     } else if(units[attackers[1]].unit.isFree()) {
                        targetSides[1] = (byte)(TARGET_BASE + k);
                        if(units[attackers[0]].unit.getCenter().x < GameState.player.current.getCenter().x) {
                           targetSides[0] = SIDE_FRONT;
                        } else {
                           targetSides[0] = SIDE_BACK;
                        }

                        found = true;
                     }
                  }
               }
            }

            if(!found) {
               // Without a creature, the target left of the hero takes the front and the other
               // takes the back.
               if(units[attackers[0]].unit.getCenter().x < GameState.player.current.getCenter().x) {
                  targetSides[0] = SIDE_FRONT;
                  targetSides[1] = SIDE_BACK;
               } else {
                  targetSides[0] = SIDE_BACK;
                  targetSides[1] = SIDE_FRONT;
               }
            }
         }
      }

      if(targetCount == 1) {
         // Compacts a lone attacker into slot 0.
         if(attackers[0] == -1) {
            attackers[0] = attackers[1];
            attackers[1] = -1;
         }

         // Reset first, so that the loop condition stops only once a creature index is written.
         targetSides[0] = NONE;
         if(units[attackers[0]].unit.isFree()) {
            // The loop stops at the first falling creature that is nearer than the hero.
            for(i = 0; i < GameState.controller.mobileEntities.size && targetSides[0] < TARGET_BASE; ++i) {
               Mount creature = (Mount)GameState.controller.mobileEntities.items[i];
               if(creature.isMountable() && units[attackers[0]].unit.distanceTo(creature.getCenter()) < units[attackers[0]].unit.distanceTo(GameState.player.current.getCenter())) {
                  targetSides[0] = (byte)(TARGET_BASE + i);
               }
            }
         }

         // With no nearer creature, the side follows whether the unit's center is left of the
         // hero's.
         if(targetSides[0] < TARGET_BASE) {
            if(units[attackers[0]].unit.getCenter().x < GameState.player.current.getCenter().x) {
               targetSides[0] = SIDE_FRONT;
            } else {
               targetSides[0] = SIDE_BACK;
            }
         }
      }

   }

   /**
    * Only attackers is cleared. Stale targetSides values are harmless, since update reads them
    * only through a matching attackers slot.
    */
   private static final void clearTargets() {
      for(int i = 0; i < attackers.length; ++i) {
         attackers[i] = -1;
      }

   }

   /**
    * After 127, the byte wraps to -128, and no wave passes abs(wave) <= currentWave until it climbs
    * back to 0.
    */
   public static final void nextWave() {
      // update compares abs(wave), so a unit with wave -2 or 2 wakes after the second call.
      ++currentWave;
   }
}
