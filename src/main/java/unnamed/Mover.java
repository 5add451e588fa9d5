/*
 * Moves an actor through a fixed-point world position with a separate height above ground, keeping
 * the wrapped Actor's pixel position in step. A caller picks a direction index into
 * directionVectors and a speed scale. moveSteered or the jump form of move builds the shared
 * scratchVector, moveBody applies it, and the subclass's tryMove decides whether it stands.
 * stepPosition can then back the step out piece by piece. initTables must run before any movement,
 * and scratchVector, carry and savedHeight are static, so every Mover shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Mover {
   public static final long[] resourceIds = new long[]{259675095264269L, 262971120682761L, 329080999264847L, 0L, 331482910606744L, 334779064549182L, 388911230086927L, 0L, 391203425721525L, 392954688753378L, 454423305827970L, 0L, 457006770814163L, 457955439333954L, 488651526356360L, 490310575413256L, 491533682788367L, 492511858450630L, 525179014579552L, 526765594276052L, 527989008154181L, 529041802234334L, 561949487803117L, 563597038874545L, 593660032249446L, 593941081912329L, 597385376937648L, 597987669363998L, 598419152156548L, 599060117218894L, 636302348890105L, 637407018896715L, 685884828667211L, 686447611639373L, 713827697450418L, 714866827699395L, 715533414425035L, 716174443280025L, 765248392209755L, 766363348220598L, 638037745703483L, 639271278020196L, 683924663587584L, 0L, 564477836657885L, 564835178034960L, 578831269306399L, 0L, 579501874430176L, 579855268479659L, 592565373224628L, 593202508399971L, 767233381729726L, 768155129379001L, 789395630050744L, 0L};
   public static int[] speedTable;
   public static final int speedUnit;
   /**
    * Index 0 is the zero vector, and 1 to 8 go clockwise from straight up in world space, where y
    * points up. 4096 is unit length, and 2896 is about 4096 divided by the square root of two for
    * the diagonals.
    */
   private static FixedPoint[] directionVectors;
   /**
    * Frame thresholds for the jump form of move. Below arc[1] the rise is slower, and below arc[2]
    * slower still. From arc[2] the mover falls, speeding up at arc[3] and again at arc[4]. Here
    * arc[1] equals arc[2], so the slowest rise stage never runs.
    */
   public static final byte[] jumpArc;
   /**
    * Holds the last step for all movers, so it must be rebuilt right before each moveBody;
    * stepPosition reads and zeroes it to undo that step.
    */
   public static FixedPoint scratchVector;
   public static int savedHeight;
   /**
    * Keeps the y part removed by stepPosition's first stage, so the next two stages can put it
    * back and take it off again.
    */
   public static int carry;
   public Actor body;
   /**
    * Height above ground in 12-bit fixed point; the constructor's 131072 is 32 pixels.
    */
   public int height;
   public FixedPoint position;
   public boolean hidden;

   /**
    * Must run before any move call, because speedTable and scratchVector are null until then.
    * Entry 0 is the base speed, and entries 1 to 5 scale it by growing factors chosen through
    * getSpeedLevel.
    */
   public static final void initTables() {
      speedTable = new int[6];
      speedTable[0] = FixedMath.multiply(360, 65536);
      speedTable[1] = FixedMath.multiply(speedTable[0], 4710);
      speedTable[2] = FixedMath.multiply(speedTable[0], 5632);
      speedTable[3] = FixedMath.multiply(speedTable[0], 7680);
      speedTable[4] = FixedMath.multiply(speedTable[0], 9216);
      speedTable[5] = FixedMath.multiply(speedTable[0], 12800);
      scratchVector = new FixedPoint(0, 0);
   }

   public Mover(byte _typeId, Point _position, byte _variant, boolean _hidden) {
      this.body = new Actor(_typeId, _position, _variant);
      // World y is the negated screen y, so a positive y in directionVectors moves up on screen.
      this.position = new FixedPoint(_position.x, -_position.y, true);
      this.height = 131072;
      this.hidden = _hidden;
   }

   public byte getKind() {
      return this.body.typeId;
   }

   public abstract byte getSpeedLevel();

   public byte getState() {
      return this.body.sequenceIndex;
   }

   public void setMode(byte state) {
      this.body.setSequence(state);
   }

   public Point getCenter() {
      return this.body.getBasePoint();
   }

   public Point getFootPoint() {
      return new Point(this.body.getReach(), 3);
   }

   public boolean isFacingLeft() {
      return this.body.facingLeft;
   }

   public void setFacingLeft(boolean flag) {
      this.body.facingLeft = flag;
   }

   public void hide() {
      this.hidden = true;
   }

   public boolean canHit() {
      return this.body.isAttackFrame();
   }

   public boolean isFrozen() {
      return (this.body.currentFrameData().flags & 4) > 0;
   }

   public abstract boolean update();

   public final boolean move(byte direction, int speedScale) {
      return this.moveSteered(direction, speedScale, true);
   }

   /**
    * Scales the speed for getSpeedLevel by speedScale and splits it along
    * directionVectors[direction], then applies it through moveBody. Facing changes only when
    * setDir is true and the direction is not 1 or 5: 6 to 8 face left, and 0 or 2 to 4 face right.
    */
   public final boolean moveSteered(byte direction, int speedScale, boolean setDir) {
      int displacementStep = FixedMath.multiply(speedScale, speedTable[this.getSpeedLevel()]);
      scratchVector.x = FixedMath.multiply(directionVectors[direction].x, displacementStep);
      scratchVector.y = FixedMath.multiply(directionVectors[direction].y, displacementStep);
      boolean moved = this.moveBody();
      if (setDir && direction != 5 && direction != 1) {
         this.setFacingLeft(direction >= 5);
      }

      // In state 15 the step is applied, but the animation does not advance and fall is not
      // called.
      if (this.getState() == 15) {
         return moved;
      } else {
         if (setDir && this.getState() != 3) {
            // Swaps between sequences 2 and 1 depending on whether direction lies in 3 to 6; state
            // 3 keeps its sequence.
            if (this.getState() == 2 && (direction < 3 || direction > 6)) {
               this.body.setSequenceAt((byte)1);
            } else if (this.getState() == 1 && direction > 2 && direction < 7) {
               this.body.setSequenceAt((byte)2);
            }
         }

         this.body.nextFrame();
         this.fall();
         return moved;
      }
   }

   /**
    * Runs one frame of a jump, changing height before the horizontal step on the way up and after
    * it on the way down. With jumpArc, frames 0 to 4 add speedUnit and 5 to 7 add the 8192 form.
    * Frames 8 and 9 subtract the 16384 form, 10 to 12 the 8192 form, and 13 on the full speedUnit.
    */
   public final boolean move(byte[] arc, int frame, int direction, int speedScale) {
      boolean moved = false;
      if (frame < arc[0]) {
         this.height += speedUnit;
      } else if (frame < arc[1]) {
         this.height += FixedMath.divide(speedUnit, 8192);
      } else if (frame < arc[2]) {
         this.height += FixedMath.divide(speedUnit, 16384);
      }

      int dirIndex;
      // -1 keeps the jump vertical; any other value becomes straight right (3) below 5 or straight
      // left (7) from 5 up, dropping any vertical part.
      if (direction != -1) {
         if (direction < 5) {
            dirIndex = 3;
            this.setFacingLeft(false);
         } else {
            dirIndex = 7;
            this.setFacingLeft(true);
         }

         int step = FixedMath.multiply(speedScale, speedTable[this.getSpeedLevel()]);
         scratchVector.x = FixedMath.multiply(directionVectors[dirIndex].x, step);
         scratchVector.y = FixedMath.multiply(directionVectors[dirIndex].y, step);
         moved = this.moveBody();
      }

      if (frame >= arc[2]) {
         if (frame < arc[3]) {
            this.height -= FixedMath.divide(speedUnit, 16384);
         } else if (frame < arc[4]) {
            this.height -= FixedMath.divide(speedUnit, 8192);
         } else {
            this.height -= speedUnit;
         }
      }

      return moved;
   }

   /**
    * Copies the summed fixed-point position into body.position so both agree before tryMove
    * accepts or rejects the step.
    */
   public boolean moveBody() {
      this.position = FixedPoint.add(this.position, scratchVector);
      this.body.position.setFromVector(this.position);
      return this.tryMove();
   }

   public abstract boolean tryMove();

   public final boolean isBlocked() {
      Point center = this.getCenter();
      // fixed-point height rounded to whole pixels
      int hx = this.height + (this.height < 0 ? -2048 : 2048) >> 12;
      return GameState.controller.collides(center, hx);
   }

   /**
    * Undoes the last step one stage per call. Stage one removes y and stores it in carry, and
    * stage two removes x while putting y back. Stage three removes y again, and stage four
    * restores savedHeight. Later calls shift the body by Battlefield.collisionPoint and copy it
    * into position. Each stage zeroes what it used, so repeated calls walk the stages in order;
    * for a step (3, 5), call one takes off 5, call two takes off 3 and adds 5, and call three
    * takes off 5.
    */
   public final void stepPosition() {
      if (scratchVector.y != 0) {
         this.position.y -= scratchVector.y;
         carry = scratchVector.y;
         scratchVector.y = 0;
      } else if (scratchVector.x != 0) {
         this.position.x -= scratchVector.x;
         scratchVector.x = 0;
         this.position.y += carry;
      } else if (carry != 0) {
         this.position.y -= carry;
         carry = 0;
      } else if (savedHeight != this.height) {
         this.height = savedHeight;
      } else {
         this.body.position.x += Battlefield.collisionPoint.x;
         this.body.position.y += Battlefield.collisionPoint.y;
         this.position.setFromPoint(this.body.position);
      }

   }

   /**
    * Tests the frame box against the camera view, first horizontally from body.position.x, then
    * vertically after lifting by the rounded height. rightDistance is reused, first as the x
    * offset from the camera and then as the y offset. When verticalOnly is true, the test that the
    * frame reaches below the top of the screen is skipped.
    */
   public boolean isOnScreen(boolean verticalOnly) {
      int rightExtent = this.body.getDistanceToRightEdge();
      int rightDistance = this.body.getFrameWidth();
      int leftExtent = rightDistance - rightExtent;
      if ((rightDistance = this.body.position.x - GameState.camera.x) > -rightExtent && rightDistance - leftExtent < GameState.screenWidth) {
         int hx = 0;
         if (this.height != 0) {
            hx = this.height + (this.height < 0 ? -2048 : 2048) >> 12;
         }

         int frameHeight = this.body.getFrameHeight();
         int top = this.body.getFrameBottom() - frameHeight;
         rightDistance = this.body.position.y - GameState.camera.y - 0;
         if (rightDistance - hx - top < GameState.screenHeight && (verticalOnly || rightDistance - hx + frameHeight > 0)) {
            return true;
         }
      }

      return false;
   }

   public void paint(Graphics g) {
      if (!this.hidden) {
         int h = 0;
         if (this.height != 0) {
            h = this.height + (this.height < 0 ? -2048 : 2048) >> 12;
         }

         // Lifts the body by the rounded height only while drawing and then restores it, so
         // body.position keeps its ground-level value.
         this.body.position.y -= h;
         this.body.draw(g, GameState.camera);
         this.body.position.y += h;
      }
   }

   /**
    * Approximates distance as the larger axis difference plus half the smaller; differences 3 and
    * 4 give 4 + 1 = 5.
    */
   public final int distanceTo(Point target) {
      Point center = this.getCenter();
      int dx = center.x - target.x;
      int dy = center.y - target.y;
      int mDx = Math.abs(dx);
      int mDy = Math.abs(dy);
      if (mDx > mDy) {
         return mDx + (mDy >> 1);
      } else {
         return mDy + (mDx >> 1);
      }
   }

   /**
    * Returns the directionVectors index 1 to 8 that points from the center toward the target. It
    * picks vertical (0), diagonal (1) or horizontal (2) when one axis is more than about twice the
    * other. It then mirrors to 4 - d for targets below and to 8 - d for targets on the left, wraps
    * with & 7 and adds one. For example, relX -10 and relY 0 give 2, then 6, then 7, which is
    * straight left.
    */
   public final byte directionTo(Point to) {
      int tmpDir = 1;
      Point center = this.getCenter();
      int relX = to.x - center.x;
      int relY = to.y - center.y;
      int absX = Math.abs(relX);
      int absY = Math.abs(relY);
      if (absY >> 1 > absX) {
         tmpDir = 0;
      } else if (absX >> 1 > absY) {
         tmpDir = 2;
      }

      if (relY > 0) {
         tmpDir = 4 - tmpDir;
      }

      if (relX < 0) {
         tmpDir = 8 - tmpDir;
      }

      tmpDir = (tmpDir & 7) + 1;
      return (byte)tmpDir;
   }

   /**
    * The controller's ground height is in pixels, so it is scaled by 4096 to compare with height.
    * Above ground, height drops by speedUnit but is clamped at the ground, and true means the
    * mover was still falling.
    */
   public boolean fall() {
      int groundHeight = GameState.controller.groundHeightAt(this.getCenter()) * 4096;
      if (this.height > groundHeight) {
         this.height -= speedUnit;
         groundHeight = GameState.controller.groundHeightAt(this.getCenter()) * 4096;
         if (this.height < groundHeight) {
            this.height = groundHeight;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Only raises: if the ground under the center is above the rounded height in pixels, height
    * jumps up to it and true is returned.
    */
   public final boolean snapToGround() {
      int groundHeight = GameState.controller.groundHeightAt(this.getCenter());
      if (groundHeight > (this.height + (this.height < 0 ? -2048 : 2048) >> 12)) {
         this.height = groundHeight * 4096;
         return true;
      } else {
         return false;
      }
   }

   static {
      speedUnit = FixedMath.multiply(8 * 256, 65536);
      directionVectors = new FixedPoint[]{new FixedPoint(0, 0), new FixedPoint(0, 4096), new FixedPoint(2896, 2896), new FixedPoint(4096, 0), new FixedPoint(2896, -2896), new FixedPoint(0, -4096), new FixedPoint(-2896, -2896), new FixedPoint(-4096, 0), new FixedPoint(-2896, 2896)};
      jumpArc = new byte[]{5, 8, 8, 10, 13};
   }
}
