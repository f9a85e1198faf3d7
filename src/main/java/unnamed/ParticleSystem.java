/*
 * Keeps a fixed array of particles, each spawned into its own slot at a position made
 * world-relative by adding the absolute camera offsets. Each update moves every live particle by
 * its velocity and ages it until it passes maxAge. It then counts the done ones and sets finished
 * once all are done, after which update does nothing. Every slot must be spawned before the first
 * update, because update reads each one.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ParticleSystem {
   Particle[]particles;
   private int doneCount;
   public boolean finished;
   private int lifetime;
   public int depth = 0;
   public Image[]images;
   SpriteAnimator sprite;

   private ParticleSystem(Image image, int count, int defaultLifetime) {
      this.images = new Image[1];
      if (image != null) {
         this.images[0] = image;
      }

      this.particles = new Particle[count];
      this.lifetime = defaultLifetime;
   }

   public ParticleSystem(Image image, int count, int windInfluence, int depth) {
      this(image, count, 10);
      this.depth = depth;
   }

   public ParticleSystem(String path, String actions, int count, int windInfluence, int depth) {
      this.sprite = new SpriteAnimator(path, actions);
      this.depth = depth;
      this.particles = new Particle[count];
      this.lifetime = 10;
   }

   public final void spawn(int index, int x, int y, int velX, int velY, int accel) {
      this.particles[index] = new Particle(this);
      // e.g. x 10 with cameraX -50 gives 60.
      this.particles[index].x = x + Math.abs(GameView.cameraX);
      this.particles[index].y = y + Math.abs(GameView.cameraY);
      this.particles[index].velX = velX;
      this.particles[index].velY = velY;
      // A particle is marked done on its 161st update, when age exceeds 160.
      this.particles[index].maxAge = 160;
      this.particles[index].remaining = this.lifetime;
      if (this.images != null) {
         this.particles[index].imageIndex = index % this.images.length;
      }

   }

   /**
    * doneCount counts the done particles of this call. finished is set once every particle is
    * done.
    */
   public final void update() {
      if (this.finished) {
         return;
      }
      this.doneCount = 0;
      for(int i = 0; i < this.particles.length; ++i) {
         if (!this.particles[i].done) {
            this.particles[i].x += this.particles[i].velX;
            this.particles[i].y += this.particles[i].velY;
            this.particles[i].age++;
            if (this.particles[i].age > this.particles[i].maxAge) {
               this.particles[i].done = true;
            }
         } else {
            this.doneCount++;
            // A particle flagged done is first counted on the next call, so finished lags one
            // update behind the last particle ending.
            if (this.doneCount >= this.particles.length) {
               this.finished = true;
               if (this.particles[i].remaining > 0) {
                  particles[i].remaining--;
               }
            }
         }
      }

   }
}
