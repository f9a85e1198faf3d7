/*
 * Plays one sprite from an AnimationSet loaded through GameView.loadAnimation, with action and
 * frame as the current position and tickCounter pacing the frame steps. draw only paints.
 * drawAndAdvance and drawAndAdvanceFrame paint, then step the frame every second call and report
 * when the last frame is reached. setAction, resetAction and reset rewind the position, and reset
 * also drops the set. Indexing errors are caught and printed with the sprite id and position
 * rather than thrown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws frames of an AnimationSet. action selects a pose and frame selects an entry in
 * that pose's frames.
 */
public class SpriteAnimator {
   int spriteId;
   AnimationSet anim;
   String modelName;
   boolean paused;
   public boolean active;
   int spriteHeight;
   byte action;
   int offsetX;
   int offsetY;
   byte frame;
   int counter;
   int delay;
   int tickCounter;
   int anchorX;
   int anchorY;

   /**
    * Leaves active false and anim null, so draw does nothing until a model is loaded.
    */
   public SpriteAnimator(int index) {
      this.spriteId = index;
   }

   public SpriteAnimator(String modelName, String actionsStr) {
      this.active = true;
      this.loadModel(modelName, actionsStr);
   }

   final void loadModel(String modelName, String actionsStr) {
      String[] actions;
      // split returns one action name per comma-separated part, e.g. "idle,walk" gives two; a
      // string with no comma gives one.
      if ((actions = DrawUtil.split(actionsStr, ',')) == null) {
         actions = new String[1];
         actions[0] = actionsStr;
      }
      this.anim = GameView.loadAnimation(modelName, actions, false);
      this.spriteHeight = this.anim.height;
   }

   public final void setAction(byte index) {
      this.action = index;
      // Restarting frame and tick makes the new pose play from its first frame with a fresh
      // two-call pace.
      this.frame = 0;
      this.tickCounter = 0;
   }

   void reset() {
      if (this.anim != null) {
         // Clears images on the AnimationSet object itself, which any other holder of that same
         // object also sees.
         this.anim.images = null;
         this.anim = null;
      }

      this.action = 0;
      this.frame = 0;
      this.tickCounter = 0;
   }

   public final void draw(Graphics g, int x, int y) {
      if (this.active && this.anim != null) {
         try {
            // The pose maps the frame index to an animation index; a bad action or frame index is
            // caught and logged instead of propagating.
            int frame = this.anim.poses[this.action].frames[this.frame];
            this.anim.drawAnimation(g, frame, x, y);
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
            System.out.println(new StringBuffer().append("currentAction=").append(this.action).toString());
            System.out.println(new StringBuffer().append("currentFrame=").append(this.frame).toString());
         }
      }
   }

   // Draws the current frame; returns false once the last frame of the action is reached
   public final boolean drawAndAdvance(Graphics g, int x, int y, boolean advance) {
      try {
         int frame = this.anim.poses[this.action].frames[this.frame];
         this.anim.drawAnimation(g, frame, x, y);
         int frameCount = 0;

         try {
            frameCount = this.anim.poses[this.action].frameCount;
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
            System.out.println(new StringBuffer().append("currentAction=").append(this.action).toString());
            System.out.println(new StringBuffer().append("currentFrame=").append(this.frame).toString());
         }

         // at the last frame, don't advance
         if (this.frame >= frameCount - 1) {
            return false;
         }

         if (this.tickCounter <= 0) {
            // wait another tick
            ++this.tickCounter;
         } else {
            // reset tick counter and advance frame if requested
            this.tickCounter = 0;
            // With advance false the tick still cycles but the frame holds.
            if (advance) {
               ++this.frame;
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
         System.out.println(new StringBuffer().append("currentAction=").append(this.action).toString());
         System.out.println(new StringBuffer().append("currentFrame=").append(this.frame).toString());
      }

      return true;
   }

   // Same as drawAndAdvance, but always advances the frame
   public final boolean drawAndAdvanceFrame(Graphics g, int x, int y) {
      try {
         int frame = this.anim.poses[this.action].frames[this.frame];
         this.anim.drawAnimation(g, frame, x, y);
         int frameCount = 0;

         try {
            frameCount = this.anim.poses[this.action].frameCount;
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
            System.out.println(new StringBuffer().append("currentAction=").append(this.action).toString());
            System.out.println(new StringBuffer().append("currentFrame=").append(this.frame).toString());
         }

         // Uses the same two-call pacing and last-frame check as drawAndAdvance.
         if (this.frame >= frameCount - 1) {
            return false;
         }

         if (this.tickCounter <= 0) {
            ++this.tickCounter;
         } else {
            this.tickCounter = 0;
            ++this.frame;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println(new StringBuffer().append("sprID=").append(this.spriteId).toString());
         System.out.println(new StringBuffer().append("currentAction=").append(this.action).toString());
         System.out.println(new StringBuffer().append("currentFrame=").append(this.frame).toString());
      }

      return true;
   }

   // Resets to the first frame of the first action
   public final void resetAction() {
      // Unlike setAction, tickCounter is kept, so a pending half-step carries over.
      this.action = 0;
      this.frame = 0;
   }

   void drawAtAnchor(Graphics graphics) {
      if (this.active) {
         try {
            // anchorX and anchorY mark the sprite's bottom center: width 32 and height 48 at
            // (100,200) draw at (84,152).
            this.draw(graphics, this.anchorX - (anim.width >> 1), this.anchorY - anim.height);
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(this.spriteId);
            System.out.println(this.action);
            System.out.println(this.frame);
         }
      }

   }

   public void translate(int x, int y) {
      // Offsets add up across calls rather than being replaced.
      this.offsetX += x;
      this.offsetY += y;
   }

   /**
    * Indexes animations by frame, not by action.
    */
   public final int getFrameWidth() {
      return this.anim.animations[this.frame].boundsRect.srcW;
   }

   public final int getFrameHeight() {
      return this.anim.animations[this.frame].boundsRect.srcH;
   }
}
