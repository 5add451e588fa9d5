/*
 * Makes a one-pixel colored effect spawned at its emitter's host point, with a random offset and
 * velocity. dirX and dirY each choose the sign used on their axis. The constructor defaults of -1
 * allow either sign.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Particle extends Effect {
   private byte dirX = -1;
   private byte dirY = -1;
   private int color;

   public final void init(ParticleEmitter emitter, int slot, byte dirXFlag, byte dirYFlag, int color) {
      this.dirX = dirXFlag;
      this.dirY = dirYFlag;
      this.color = color;
      super.init(emitter, slot);
   }

   /**
    * Offsets only the axes marked -1, by -5 to 5 pixels shifted into 12-bit fixed point; nextInt
    * can be negative, so % yields both signs.
    */
   public final void placeNearHost() {
      super.position.setFromPoint(super.owner.host);
      if (this.dirX == -1) {
         super.position.x += (GameCanvasBase.random.nextInt() % 6 << 12);
      }

      if (this.dirY == -1) {
         super.position.y += (GameCanvasBase.random.nextInt() % 6 << 12);
      }

   }

   public final int getLifetime() {
      return 4;
   }

   /**
    * On each axis, -1 allows either sign, 0 one fixed sign, and any other value the opposite sign.
    * The raw x is -10..10, -5..-2 or 2..5, and the raw y is -3..5, 3..7 or -6..-1. Each is shifted
    * by 12, divided by 40960, then scaled by 12288 for x or 24576 for y.
    */
   public final void randomizeVelocity() {
      if (this.dirX == -1) {
         super.velocity.x = FixedMath.divide(GameCanvasBase.random.nextInt() % 11 << 12, 40960);
      } else if (this.dirX == 0) {
         super.velocity.x = FixedMath.divide(-Math.abs(GameCanvasBase.random.nextInt() % 4) - 2 << 12, 40960);
      } else {
         super.velocity.x = FixedMath.divide(Math.abs(GameCanvasBase.random.nextInt() % 4) + 2 << 12, 40960);
      }

      super.velocity.x = FixedMath.multiply(super.velocity.x, 12288);
      if (this.dirY == -1) {
         super.velocity.y = FixedMath.divide(GameCanvasBase.random.nextInt() % 5 + 1 << 12, 40960);
      } else if (this.dirY == 0) {
         super.velocity.y = FixedMath.divide(Math.abs(GameCanvasBase.random.nextInt() % 5) + 3 << 12, 40960);
      } else {
         super.velocity.y = FixedMath.divide(-Math.abs(GameCanvasBase.random.nextInt() % 6) - 1 << 12, 40960);
      }

      super.velocity.y = FixedMath.multiply(super.velocity.y, 24576);
   }

   /**
    * Draws nothing once alive is false; otherwise draws one pixel at the position relative to the
    * camera.
    */
   public final void paint(Graphics g) {
      if (super.alive) {
         Point worldPos = super.position.toPoint();
         int screenX = worldPos.x - GameState.camera.x;
         int screenY = worldPos.y - GameState.camera.y;
         g.setColor(this.color);
         g.fillRect(screenX, screenY, 1, 1);
      }

   }
}
