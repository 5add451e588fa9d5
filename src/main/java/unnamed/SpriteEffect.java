package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteEffect extends Effect {
   public static SpriteSheet spriteSheet;

   public final void onActivate() {
      super.position.setFromPoint(super.owner.host);
      FixedPoint pos = super.position;
      pos.offsetX += (GameCanvasBase.random.nextInt() % (spriteSheet.getFrameValue(0, 2) / 2) << 12);
      pos = super.position;
      pos.offsetY += (GameCanvasBase.random.nextInt() % (spriteSheet.getFrameValue(0, 3) / 2) << 12);
   }

   public final void resetState() {
      super.velocity.offsetX = FixedMath.divide(GameCanvasBase.random.nextInt() % 11 << 12, 40960);
      super.velocity.offsetY = FixedMath.divide(Math.abs(GameCanvasBase.random.nextInt()) % 6 + 5 << 12, 40960);
      super.velocity.offsetX = FixedMath.multiply(super.velocity.offsetX, 12288);
      super.velocity.offsetY = FixedMath.multiply(super.velocity.offsetY, 24576);
   }

   public final int getLifetime() {
      return 36;
   }

   public final void paint(Graphics g) {
      int frameIndex = super.age < 12 ? 0 : (super.age < 24 ? 1 : 2);
      if (super.alive) {
         Point screenOffset = super.position.toPoint();
         int screenX = screenOffset.offsetX - GameState.camera.offsetX;
         int screenY = screenOffset.offsetY - GameState.camera.offsetY - 0;
         spriteSheet.drawFrame(g, screenX, screenY, frameIndex, super.age % 2 == 0 ? 0 : 2);
      }

   }
}
