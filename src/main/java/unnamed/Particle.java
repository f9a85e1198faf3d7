package unnamed;

/**
 * One particle of a ParticleSystem, in world coordinates.
 */
public final class Particle {
   public int x;
   public int y;
   public int velX;
   public int velY;
   public int age;
   public int maxAge;
   public int remaining;
   public int imageIndex;
   public int frame;
   public boolean done;

   /**
    * The system argument is not kept; every field starts at its Java default.
    */
   public Particle(ParticleSystem system) {
   }
}
