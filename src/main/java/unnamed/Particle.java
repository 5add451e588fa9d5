package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Particle extends Effect {
   private byte dirX = -1;
   private byte dirY = -1;
   private int color;

   public final void init(CellField _cellField, int lifetime, byte dirXFlag, byte dirYFlag, int _color) {
      this.dirX = dirXFlag;
      this.dirY = dirYFlag;
      this.color = _color;
      super.init(_cellField, lifetime);
   }

   public final void onActivate() {
      super.position.setFromPoint(super.owner.host);
      if (this.dirX == -1) {
         super.position.offsetX += (GameCanvasBase.random.nextInt() % 6 << 12);
      }

      if (this.dirY == -1) {
         super.position.offsetY += (GameCanvasBase.random.nextInt() % 6 << 12);
      }

   }

   public final int getLifetime() {
      return 4;
   }

   public final void resetState() {
      if (this.dirX == -1) {
         super.velocity.offsetX = FixedMath.divide(GameCanvasBase.random.nextInt() % 11 << 12, 40960);
      } else if (this.dirX == 0) {
         super.velocity.offsetX = FixedMath.divide(-Math.abs(GameCanvasBase.random.nextInt() % 4) - 2 << 12, 40960);
      } else {
         super.velocity.offsetX = FixedMath.divide(Math.abs(GameCanvasBase.random.nextInt() % 4) + 2 << 12, 40960);
      }

      super.velocity.offsetX = FixedMath.multiply(super.velocity.offsetX, 12288);
      if (this.dirY == -1) {
         super.velocity.offsetY = FixedMath.divide(GameCanvasBase.random.nextInt() % 5 + 1 << 12, 40960);
      } else if (this.dirY == 0) {
         super.velocity.offsetY = FixedMath.divide(Math.abs(GameCanvasBase.random.nextInt() % 5) + 3 << 12, 40960);
      } else {
         super.velocity.offsetY = FixedMath.divide(-Math.abs(GameCanvasBase.random.nextInt() % 6) - 1 << 12, 40960);
      }

      super.velocity.offsetY = FixedMath.multiply(super.velocity.offsetY, 24576);
   }

   public final void paint(Graphics g) {
      if (super.alive) {
         Point screenOffset = super.position.toPoint();
         int screenX = screenOffset.offsetX - GameState.camera.offsetX;
         int screenY = screenOffset.offsetY - GameState.camera.offsetY - 0;
         g.setColor(this.color);
         g.fillRect(screenX, screenY, 1, 1);
      }

   }
}
