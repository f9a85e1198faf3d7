package unnamed;

/**
 * A rectangle of an animation: a layer's source rectangle, or an animation's clip or bounds box.
 */
public final class Frame {
   /**
    * Animation creates its clip and bounds instances up front, so they are never null there.
    */
   public int srcX;
   public int srcY;
   public int srcW;
   public int srcH;
}
