/*
 * Draws an image one row at a time, shifting each row sideways along a sine wave. On each drawWave
 * call the visible strip widens and the wave amplitude shrinks, and once the wave is flat a chosen
 * end action runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveEffect {
   private Image image;
   private int phase;
   private int amplitude;
   private int sliceWidth;

   public WaveEffect(Image image) {
      this.image = image;
      this.amplitude = this.image.getWidth() / 4;
   }

   public final void drawWave(Graphics g, int width, int height, int endAction) {
      for(int row = 0; row < this.image.getHeight(); ++row) {
         // The offset repeats every 200 rows of row + phase, e.g. amplitude 30 at row 50 and phase
         // 0 gives 30 pixels; anchor 17 (HCENTER | TOP) centers each strip at width/2 + offset.
         int offset = (int)(this.amplitude * Math.sin(Math.PI * (row + this.phase) / 100.0));
         g.drawRegion(this.image, this.image.getWidth() / 2 - this.sliceWidth, row, this.sliceWidth << 1, 1, 0, offset + this.image.getWidth() / 2, row, 17);
      }

      if (this.amplitude > 0) {
         // For an 80-pixel image the amplitude starts at 20 and the half-strip grows by 4 per
         // call, so after 10 calls the half-strip is 40 and the amplitude 0, and the 11th call
         // runs the end action.
         if (this.sliceWidth < this.image.getWidth() / 2) {
            this.sliceWidth = Math.min(this.sliceWidth + 4, this.image.getWidth() / 2);
            this.amplitude -= 2;
         } else {
            this.sliceWidth = this.image.getWidth() / 2;
         }

         this.phase += 10;
      } else {
         // Once the amplitude reaches 0, endAction chooses which global state the effect ends in: 1
         // resets the battle state, 2 switches the scene and releases the transition resources.
         if (endAction == 1) {
            BattleScreen2.sceneState = 0;
         } else if (endAction == 2) {
            GameView.scene = 18;
            GameView.offscreenImage = null;
            GameView.offscreenGraphics = null;
            GameView.needsRedraw = false;
            GameView.transition = null;
         }

         this.amplitude = 0;
         this.phase = 0;
      }

   }
}
