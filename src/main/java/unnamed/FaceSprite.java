package unnamed;

/**
 * The talking portrait of the dialog box. Records come from /faceSpr.tbd; pose 0 is the closed mouth,
 * pose 1 talks.
 */
public class FaceSprite extends SpriteAnimator {
   public static String[] faceNames;
   public static String[] faceActions;
   public static String[] faceImages;

   public int idleAction;
   public int tick;
   public boolean playing;
   /** The talk animation of the first page runs; SpriteAnimator.active stays the draw switch. */
   public boolean active;

   public FaceSprite(int index) {
      super(index);
      // The active field declared below hides SpriteAnimator's, so the inherited draw switch can
      // only be set through super.
      super.active = true;
      loadModel(faceActions[index], faceImages[index]);
      setAction((byte) 1);
      this.playing = true;
      this.active = true;
   }

   /**
    * Only the first call after playing was set switches to idleAction; later calls do nothing.
    */
   public void pause() {
      if (this.playing) {
         this.playing = false;
         setAction((byte) this.idleAction);
      }
   }
}
