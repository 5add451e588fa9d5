/*
 * Makes an animated effect spawned near its emitter's host with a random drift, drawn from the
 * static spriteSheet, which must be assigned before use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteEffect extends Effect {
   public static SpriteSheet spriteSheet;

   public final void placeNearHost() {
      super.position.setFromPoint(super.owner.host);
      // The offset stays within half of frame 0's values 2 and 3 on either side; if either value
      // halves to zero, the modulo throws.
      super.position.x += (GameCanvasBase.random.nextInt() % (spriteSheet.getFrameValue(0, 2) / 2) << 12);
      super.position.y += (GameCanvasBase.random.nextInt() % (spriteSheet.getFrameValue(0, 3) / 2) << 12);
   }

   public final void randomizeVelocity() {
      super.velocity.x = FixedMath.divide(GameCanvasBase.random.nextInt() % 11 << 12, 40960);
      // The raw vertical value is 5 to 10, so unlike x it keeps one sign.
      super.velocity.y = FixedMath.divide(Math.abs(GameCanvasBase.random.nextInt()) % 6 + 5 << 12, 40960);
      super.velocity.x = FixedMath.multiply(super.velocity.x, 12288);
      super.velocity.y = FixedMath.multiply(super.velocity.y, 24576);
   }

   public final int getLifetime() {
      return 36;
   }

   public final void paint(Graphics g) {
      // Shows frame 0 for ages 0 to 11, frame 1 for 12 to 23 and frame 2 after that; the last
      // argument alternates 0 and 2 on even and odd ages.
      int frameIndex = super.age < 12 ? 0 : (super.age < 24 ? 1 : 2);
      if (super.alive) {
         Point worldPos = super.position.toPoint();
         int screenX = worldPos.x - GameState.camera.x;
         int screenY = worldPos.y - GameState.camera.y;
         spriteSheet.drawFrame(g, screenX, screenY, frameIndex, super.age % 2 == 0 ? 0 : 2);
      }

   }
}
