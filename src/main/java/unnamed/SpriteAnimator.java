package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws frames of an AnimationSet. actionIndex selects a pose and frameIndex selects an entry in
 * that pose's frames.
 */
public class SpriteAnimator {
   int spriteId;
   AnimationSet model;
   String modelName;
   boolean paused;
   public boolean active;
   int spriteHeight;
   byte actionIndex;
   int offsetX;
   int posX;
   byte frameIndex;
   int counter;
   int delay;
   int tickCounter;
   int anchorX;
   int anchorY;

   public SpriteAnimator(int index) {
      this.spriteId = index;
   }

   public SpriteAnimator(String modelName, String actionsStr) {
      this.active = true;
      this.loadModel(modelName, actionsStr);
   }

   final void loadModel(String modelName, String actionsStr) {
      String[] actions;
      // split never returns null, so this fallback is never taken.
      if ((actions = DrawUtil.split(actionsStr, ',')) == null) {
         actions = new String[1];
         actions[0] = actionsStr;
      }
      this.model = GameView.loadAnimation(modelName, actions, false);
      this.spriteHeight = this.model.frameHeight;
   }

   public final void setAction(byte index) {
      this.actionIndex = index;
      this.frameIndex = 0;
      this.tickCounter = 0;
   }

   /**
    * Drops the model and its images and rewinds to action 0, frame 0. draw does nothing until a
    * new model is loaded.
    */
   void reset() {
      if (this.model != null) {
         AnimationSet model = this.model;
         model.images = null;
         this.model = null;
      }

      this.actionIndex = 0;
      this.frameIndex = 0;
      this.tickCounter = 0;
   }

   /**
    * Indexing errors are caught and logged with the ids instead of crashing the frame.
    */
   public final void draw(Graphics g, int x, int y) {
      if (this.active && this.model != null) {
         try {
            int frame = this.model.poses[this.actionIndex].frames[this.frameIndex];
            this.model.drawAnimation(g, frame, x, y);
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
            System.out.println(new StringBuffer().append("currentAction=").append(this.actionIndex).toString());
            System.out.println(new StringBuffer().append("currentFrame=").append(this.frameIndex).toString());
         }
      }
   }

   // Draws the current frame; returns false once the last frame of the action is reached
   public final boolean drawAndAdvance(Graphics g, int x, int y, boolean advance) {
      try {
         int frame = this.model.poses[this.actionIndex].frames[this.frameIndex];
         this.model.drawAnimation(g, frame, x, y);
         int frameCount = 0;

         try {
            frameCount = this.model.poses[this.actionIndex].frameCount;
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
            System.out.println(new StringBuffer().append("currentAction=").append(this.actionIndex).toString());
            System.out.println(new StringBuffer().append("currentFrame=").append(this.frameIndex).toString());
         }

         // at the last frame, don't advance
         if (this.frameIndex >= frameCount - 1) {
            return false;
         }

         if (this.tickCounter <= 0) {
            // wait another tick
            ++this.tickCounter;
         } else {
            // reset tick counter and advance frame if requested
            this.tickCounter = 0;
            if (advance) {
               ++this.frameIndex;
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
         System.out.println(new StringBuffer().append("currentAction=").append(this.actionIndex).toString());
         System.out.println(new StringBuffer().append("currentFrame=").append(this.frameIndex).toString());
      }

      return true;
   }

   // Same as drawAndAdvance, but always advances the frame
   public final boolean drawAndAdvanceFrame(Graphics g, int x, int y) {
      try {
         int frame = this.model.poses[this.actionIndex].frames[this.frameIndex];
         this.model.drawAnimation(g, frame, x, y);
         int frameCount = 0;

         try {
            frameCount = this.model.poses[this.actionIndex].frameCount;
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
            System.out.println(new StringBuffer().append("currentAction=").append(this.actionIndex).toString());
            System.out.println(new StringBuffer().append("currentFrame=").append(this.frameIndex).toString());
         }

         if (this.frameIndex >= frameCount - 1) {
            return false;
         }

         if (this.tickCounter <= 0) {
            ++this.tickCounter;
         } else {
            this.tickCounter = 0;
            ++this.frameIndex;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
         System.out.println(new StringBuffer().append("currentAction=").append(this.actionIndex).toString());
         System.out.println(new StringBuffer().append("currentFrame=").append(this.frameIndex).toString());
      }

      return true;
   }

   // Resets to the first frame of the first action
   public final void resetAction() {
      this.actionIndex = 0;
      this.frameIndex = 0;
   }

   /**
    * Treats the anchor as bottom-center: x is shifted left by half the frame width, y up by the
    * full frame height.
    */
   void drawAtAnchor(Graphics graphics) {
      if (this.active) {
         try {
            this.draw(graphics, this.anchorX - (model.frameWidth >> 1), this.anchorY - model.frameHeight);
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(this.spriteId);
            System.out.println(this.actionIndex);
            System.out.println(this.frameIndex);
         }
      }

   }

   public void translate(int x, int y) {
      this.offsetX += x;
      this.posX = this.posX;
   }

   /**
    * Indexes animations by frameIndex, not by actionIndex.
    */
   public final int getFrameWidth() {
      return this.model.animations[this.frameIndex].frameSize.width;
   }

   public final int getFrameHeight() {
      return this.model.animations[this.frameIndex].frameSize.height;
   }
}
