package unnamed;

/**
 * One animation of an AnimationSet: count parts, each a layer rectangle drawn with a transform at
 * an offset, plus an optional clip box and a bounds box.
 */
public final class Animation {
   public int count;
   public int[] parts;
   public int[] frameIndices;
   public int[] flags;
   public int[] offsetX;
   public int[] offsetY;
   public boolean hasClip;
   public Frame clipRect = new Frame();
   public Frame boundsRect = new Frame();

   /**
    * All per-part arrays have length count; index i across them describes one part.
    */
   public Animation(int count) {
      this.count = count;
      this.parts = new int[count];
      this.frameIndices = new int[count];
      this.flags = new int[count];
      this.offsetX = new int[count];
      this.offsetY = new int[count];
   }
}
