/*
 * Holds one map actor's position, facing, scripted-walk and wander/chase counters on top of
 * SpriteAnimator, with the sprite tables shared statically by all actors. The constructor takes
 * its name from sprNames by sprite index, and load later passes the matching sprActions and
 * sprImages entries to loadModel, so all three tables must be filled and index-aligned before any
 * actor is built. step moves getSpeed pixels in a direction code and marks moved. animateMove and
 * animateIdle fold codes 9..12 onto 0..3 to pick a walk or stand pose.
 */
package unnamed;

/**
 * A map actor: the hero, party followers, NPCs, monsters and objects. Sprite records come from /spr.tbd.
 */
public class PlayerRecord extends SpriteAnimator {
   /**
    * Parallel tables indexed by sprite id: the constructor and indexOfName read sprNames, and load
    * reads the other two.
    */
   public static String[] sprNames;
   public static String[] sprActions;
   public static String[] sprImages;

   public int x;
   public int y;
   public byte direction;
   public byte kind;
   public boolean visible;
   public boolean moved;
   /** A scripted walk is running; SpriteAnimator.active stays the draw switch. */
   public boolean active;
   public int moveSteps;
   public int moveLimit;
   public int moveDir;
   public String name;
   public String script;
   public boolean triggered;
   public int homeX;
   public int homeY;
   public int rangeW;
   public int rangeH;
   public int chaseW;
   public int chaseH;
   public int chaseTick;
   public int chaseDelay;
   public int wanderTick;
   public int wanderLimit;
   public long lastTick;
   public long accumTime;
   public int memberIndex;
   public int boxX;
   public int boxY;
   public int boxW;
   public int boxH;
   public int extraHeight;
   public int targetDir;

   public PlayerRecord(int index) {
      super(index);
      // The actor is drawn from the start, while this class's own active field keeps its default
      // false until a walk begins.
      super.active = true;
      this.name = sprNames[index];
      // Sprite ids 0 to 2 become party slots 0 to 2, and higher ids get -1.
      this.memberIndex = index <= 2 ? index : -1;
      this.visible = true;
      this.direction = 1;
   }

   /**
    * Linear search that returns the first matching index, or -1 when no name matches.
    */
   public static int indexOfName(String name) {
      for (int i = 0; i < sprNames.length; i++) {
         if (sprNames[i].equals(name)) {
            return i;
         }
      }
      return -1;
   }

   public final void load() {
      loadModel(sprActions[spriteId], sprImages[spriteId]);
   }

   public final void face(int d) {
      this.direction = (byte) d;
   }

   public final int getSpeed() {
      // Kind 0 moves 8 px per step and every other kind moves 4 px.
      return this.kind == 0 ? 8 : 4;
   }

   /**
    * Codes 9..12 move like 0..3. Any other code leaves x and y unchanged but still sets moved.
    */
   public final void step(int d) {
      switch (d) {
         case 0:
         case 9:
            this.y -= getSpeed();
            break;
         case 1:
         case 10:
            this.y += getSpeed();
            break;
         case 2:
         case 11:
            this.x -= getSpeed();
            break;
         case 3:
         case 12:
            this.x += getSpeed();
            break;
      }
      this.moved = true;
   }

   public final boolean intersects(int ox, int oy, int w, int h) {
      // Half-open overlap of the actor box, sized by the current animation, with the given
      // rectangle. Boxes that only share an edge do not intersect.
      return ox < this.x + anim.width && this.x < ox + w && oy < this.y + anim.height && this.y < oy + h;
   }

   public final void moveToward(int tx, int ty) {
      int dx = tx - this.x;
      int dy = ty - this.y;
      // Ties go to the vertical branch, so dx = dy = 0 faces up (0). For example, dx 5 and dy -5
      // also face up.
      if (Math.abs(dx) > Math.abs(dy)) {
         face(dx > 0 ? 3 : 2);
      } else {
         face(dy > 0 ? 1 : 0);
      }
   }

   public final void turnTo(int heroDir) {
      // Faces the opposite way: after folding 9..12 onto 0..3, XOR 1 swaps 0 with 1 and 2 with 3.
      // Hero direction 11 folds to 2 and becomes 3 (right).
      face((heroDir >= 9 ? heroDir - 9 : heroDir) ^ 1);
   }

   /** Poses 0..3 walk up, down, left, right; 9..12 (carried) and 4, 5 use the same four. */
   public final void animateMove(int d) {
      // For example, d 12 folds to 3, and d 4 or 5 gives 0 or 1 through the & 3.
      byte a = (byte) ((d >= 9 ? d - 9 : d) & 3);
      if (this.action != a) {
         setAction(a);
      } else {
         // Repeating the same pose advances one frame, wrapping at that pose's frameCount. A new
         // pose goes through setAction instead.
         this.frame = (byte) ((this.frame + 1) % anim.poses[a].frameCount);
      }
   }

   /** Poses 4..7 stand facing up, down, left, right. */
   public final void animateIdle(int d) {
      byte a = (byte) (((d >= 9 ? d - 9 : d) & 3) + 4);
      // setAction is called only when the stand pose changes, so an unchanged pose is left as it
      // is.
      if (this.action != a) {
         setAction(a);
      }
   }
}
