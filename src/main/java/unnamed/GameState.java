/*
 * Keeps the running script as a queue of lines with a program counter pc: update executes lines
 * one after another while the scene is 5 or 18 and nothing is waiting. execute either changes
 * world state directly or switches GameView.scene, which stops the loop until that scene returns
 * to 5 or 18. Labels are plain ":name" lines found by searching the queue, so goto, if and on all
 * jump by setting pc. Choices come back from prompts through setBranch and are read by the next
 * "on" line, and script variables live in two parallel static arrays that reset clears.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The script runner and world state. A script is a UTF-8 text resource, one command per line (see
 * execute); it runs from update() in control mode 3, a command that opens another scene pauses it until
 * that scene hands back to the map, and mode 5 gives the player control when it ends.
 */
public class GameState {
   /** 3 script runs, 4 level loading, 5 player control, 6 waiting for a scripted walk. */
   public static int mode;
   /**
    * Holds the lines of the current script only; run replaces them, so a called script does not
    * return to its caller.
    */
   public static Vector scriptQueue = new Vector(90);
   public static String currentScript;
   /** Flat pairs: actor name, expression pose. */
   public static Vector expressions;
   /** Flat pairs: actor name, transformation type (0 vanish, 1 appear). */
   public static Vector transformations;
   /**
    * Parallel arrays; names fill from index 0 and the first null marks the end of the used part,
    * which indexOfVariable relies on.
    */
   public static String[] variableNames = new String[256];
   public static int[] variableValues = new int[256];
   public static int variableCount;
   /**
    * While this is set, "hero" puts the hero at the saved position instead of the script's tile;
    * reaching the end of the script clears it.
    */
   public boolean loadedFromSave;
   public short eventId;
   private GameView game;
   /**
    * Index of the next line; pc is incremented before execute runs, so a jump simply overwrites
    * it.
    */
   private int pc;
   /**
    * The pending choice, -1 for none.
    */
   private int branch = -1;
   /**
    * Frames to skip before the next line runs.
    */
   private int wait;

   public GameState(GameView g) {
      this.game = g;
   }

   public static void setMode(int m) {
      mode = m;
   }

   public void reset() {
      // New arrays are made rather than the old ones being cleared, because indexOfVariable stops
      // at the first null name.
      variableNames = new String[256];
      variableValues = new int[256];
      variableCount = 0;
      expressions = null;
      transformations = null;
      currentScript = null;
      scriptQueue.removeAllElements();
      this.pc = 0;
      this.branch = -1;
      this.wait = 0;
      MissionData.entries.removeAllElements();
      MissionData.progress = 0;
   }

   public void begin() {
      this.branch = -1;
      // Ten idle frames pass before the first line runs.
      this.wait = 10;
      GameView.inputLocked = false;
      this.game.portrait = null;
   }

   public void runScript(String path) {
      scriptQueue.removeAllElements();
      String[] lines = DataTable.readLines(path);
      for (int i = 0; i < lines.length; i++) {
         scriptQueue.addElement(lines[i]);
      }
      this.pc = 0;
      currentScript = path;
      // Mode 3 lets the loop in update carry straight on with the new script when it is started by
      // "run".
      mode = 3;
   }

   public void update() {
      if (GameView.scene == 23) {
         // Type "0" (vanish) leaves the actor with kind 4, the same kind "hide" sets; no script
         // line runs on this call.
         if ("0".equals(transformations.elementAt(1))) {
            findActor((String) transformations.elementAt(0)).kind = 4;
         }
         transformations = null;
         return;
      }
      if (GameView.scene == 12) {
         // The caption ends here: its panel is dropped and the script goes on in scene 5 when no
         // map is loaded, otherwise on the map.
         GameView.textPanel = null;
         GameView.scene = (byte) (this.game.tileMap == null ? 5 : 18);
      }
      if (this.wait > 0) {
         this.wait--;
         return;
      }
      // Lines run back to back within one call until one sets a wait, leaves mode 3 (a walk that
      // must finish sets 6) or opens a scene other than 5 and 18.
      while (mode == 3 && this.wait == 0 && (GameView.scene == 5 || GameView.scene == 18)) {
         if (this.pc >= scriptQueue.size()) {
            // Running off the end hands control to the player and clears the per-script flags; a
            // script that ended in scene 5 lands on the map.
            mode = 5;
            this.game.enteredTrigger = false;
            this.loadedFromSave = false;
            this.game.awaitedWalker = null;
            if (GameView.scene == 5) {
               GameView.scene = 18;
            }
            return;
         }
         execute((String) scriptQueue.elementAt(this.pc++));
      }
   }

   public void setBranch(int b) {
      this.branch = b;
   }

   /** Called by the rest and quest prompts when they close: back to the map and on with the script. */
   public void advance() {
      GameView.scene = 18;
      mode = 3;
      update();
   }

   /**
    * Runs one line. Words are split on single blanks, text takes the rest of the line, positions are tiles,
    * directions 0 up 1 down 2 left 3 right, '-' means none:
    * level /id.m | title text | music id | hero tx ty dir | actor name spr dir tx ty script kind p1 p2 [hidden] |
    * remove name | hide name | show name kind | face name dir | pos name tx ty | script name path |
    * walk name dir tiles [nowait] | wait frames | say speaker face text | msg ms text | caption line|line... |
    * emote name pose|off | transform name 0 spr | transform name 1 spr kind | shake n | weather type count |
    * flash rgb ms | zoomflash rgb | slide dx dy step | camera | wave | lock | unlock | speed ms|off |
    * corners on|off | join name | leave name | battle | fight id,id | tutorial 0|1|2 | shop id,id | rest cost |
    * quest accept|complete id | on label0 label1 | item id n | gold n | heal | exp n | learn hero slot | mainquest n |
    * menu page | gameover | set var n | add var n | if var op n label | goto label |
    * :label | run /path.s | end
    */
   private void execute(String line) {
      String[] w = DrawUtil.split(line, ' ');
      String c = w[0];
      // The second word is looked up as an actor for every command; commands whose second word is
      // not an actor name ignore the result.
      PlayerRecord r = w.length > 1 ? findActor(w[1]) : null;
      TileMap map = this.game.tileMap;
      if (c.equals("level")) {
         this.game.enterLevel(w[1]);
         // After a level loads, the script continues on the map scene.
         if (GameView.scene == 5) {
            GameView.scene = 18;
         }
      } else if (c.equals("title")) {
         this.game.messageText = rest(line, 1);
         GameView.messageTimer = 0;
      } else if (c.equals("music")) {
         GameView.playMusic((byte) num(w[1]));
      } else if (c.equals("hero")) {
         placeHero(num(w[1]), num(w[2]), num(w[3]));
      } else if (c.equals("actor")) {
         // A "-" in the script field means no script, and any eleventh word marks the actor
         // hidden.
         addActor(w[1], num(w[2]), num(w[3]), num(w[4]), num(w[5]), w[6].equals("-") ? null : w[6], num(w[7]),
               num(w[8]), num(w[9]), w.length > 10);
      } else if (c.equals("remove")) {
         GameView.sprites.removeElement(r);
         r.reset();
      } else if (c.equals("show")) {
         r.visible = true;
         r.kind = (byte) num(w[2]);
      } else if (c.equals("hide")) {
         r.visible = false;
         r.kind = 4;
      } else if (c.equals("face")) {
         r.face(num(w[2]));
      } else if (c.equals("pos")) {
         r.x = num(w[2]) * map.tileWidth;
         r.y = num(w[3]) * map.tileHeight;
      } else if (c.equals("script")) {
         r.script = w[2].equals("-") ? null : w[2];
      } else if (c.equals("walk")) {
         r.active = true;
         r.moveDir = num(w[2]);
         r.moveSteps = 0;
         // Example: 3 tiles of width 16 at speed 4 give a limit of 3 * 16 / 4 - 1 = 11.
         r.moveLimit = num(w[3]) * map.tileWidth / r.getSpeed() - 1;
         // Without a fourth word the script waits in mode 6 on this walker, identified by name.
         if (w.length < 5) {
            this.game.awaitedWalker = r.name;
            mode = 6;
         }
      } else if (c.equals("wait")) {
         this.wait = num(w[1]);
      } else if (c.equals("say")) {
         // The face number is passed as both portrait arguments, and a "-" speaker gives an empty
         // name.
         showPrompt(w[1].equals("-") ? "" : w[1], rest(line, 3), num(w[2]), num(w[2]), false);
      } else if (c.equals("msg")) {
         showMessage(rest(line, 2), num(w[1]), true, false, (byte) 0);
      } else if (c.equals("caption")) {
         setIntroText(DrawUtil.split(rest(line, 1), '|'));
         GameView.scene = 12;
      } else if (c.equals("emote")) {
         if (expressions == null) {
            expressions = new Vector();
         }
         // Pairs are stored name then pose, so removing twice at the name's index drops the old
         // pair; "off" then leaves it removed.
         int i = expressions.indexOf(w[1]);
         if (i >= 0) {
            expressions.removeElementAt(i);
            expressions.removeElementAt(i);
         }
         if (!w[2].equals("off")) {
            expressions.addElement(w[1]);
            expressions.addElement(w[2]);
         }
      } else if (c.equals("transform")) {
         // An appearing actor gets its kind at once, while a vanishing one is changed later in
         // update from the stored pair.
         if (w[2].equals("1")) {
            r.kind = (byte) num(w[4]);
         }
         // Only one transformation is pending at a time; a new one replaces the last.
         transformations = new Vector();
         transformations.addElement(w[1]);
         transformations.addElement(w[2]);
         GameView.transformSprite = new PlayerRecord(num(w[3]));
         GameView.transformSprite.load();
         GameView.scene = 19;
      } else if (c.equals("shake")) {
         GameView.setShake(num(w[1]));
      } else if (c.equals("weather")) {
         this.game.weather = num(w[1]);
         this.game.particleCount = num(w[2]);
      } else if (c.equals("flash")) {
         this.game.flashColor = num(w[1]);
         this.game.flashTimer = num(w[2]);
      } else if (c.equals("zoomflash")) {
         this.game.flashColor = num(w[1]);
         this.game.flashOffsetX = this.game.flashOffsetY = this.game.flashWidth = this.game.flashHeight = 0;
         GameView.scene = 24;
      } else if (c.equals("slide")) {
         this.game.slideX = num(w[1]);
         this.game.slideY = num(w[2]);
         this.game.slideStep = num(w[3]);
         GameView.scene = 23;
      } else if (c.equals("camera")) {
         this.game.centerCamera();
      } else if (c.equals("wave")) {
         // The wave effect gets a new 240 by 320 off-screen image each time.
         GameView.offscreenImage = Image.createImage(240, 320);
         GameView.offscreenGraphics = GameView.offscreenImage.getGraphics();
         GameView.transition = new WaveEffect(GameView.offscreenImage);
         GameView.needsRedraw = true;
         GameView.scene = 50;
      } else if (c.equals("lock")) {
         GameView.inputLocked = true;
      } else if (c.equals("unlock")) {
         GameView.inputLocked = false;
      } else if (c.equals("speed")) {
         // Any word but "off" turns fast mode on and is read as the frame delay.
         GameView.fastMode = !w[1].equals("off");
         if (GameView.fastMode) {
            GameView.frameDelay = num(w[1]);
         }
      } else if (c.equals("corners")) {
         GameView.showCorners = w[1].equals("on");
      } else if (c.equals("join")) {
         join(w[1]);
      } else if (c.equals("leave")) {
         leave(w[1], r);
      } else if (c.equals("battle")) {
         this.game.fightUi.startBattle();
         GameView.scene = 15;
         // "battle" ends the script by moving pc to the end, while "fight" lets the script go on
         // afterwards.
         this.pc = scriptQueue.size();
      } else if (c.equals("fight")) {
         // The scene showing before the fight is kept so the fight can return to it.
         GameView.savedResumeScreen = GameView.scene;
         this.game.fightUi.startScriptedBattle(DrawUtil.parseShortArray(w[1], ','));
         GameView.scene = 15;
      } else if (c.equals("tutorial")) {
         this.game.battleUi = new BattleScreen(this.game, num(w[1]));
         this.game.battleUi.loadBattle();
         GameView.battleMode = true;
         GameView.scene = 60;
      } else if (c.equals("shop")) {
         short[] ids = DrawUtil.parseShortArray(w[1], ',');
         GameView.shopItems = new short[ids.length][2];
         for (int i = 0; i < ids.length; i++) {
            GameView.shopItems[i][0] = ids[i];
            // Each offered item is paired with 1.
            GameView.shopItems[i][1] = 1;
         }
         MenuScreen.createOverlay(240, 100, 0xAA000000);
         GameView.scene = 7;
      } else if (c.equals("rest")) {
         GameView.restCost = num(w[1]);
         // Any old choice is cleared, so an "on" after this line falls through unless the prompt
         // calls setBranch.
         this.branch = -1;
         MenuScreen.createOverlay(240, 100, 0xAA000000);
         GameView.scene = 8;
      } else if (c.equals("on")) {
         // Choice b jumps to word b + 1; example: with branch 1, "on no yes" jumps to :yes. No
         // choice or no such word falls through, and a choice is used only once.
         if (this.branch >= 0 && this.branch < w.length - 1) {
            jump(w[this.branch + 1]);
         }
         this.branch = -1;
      } else if (c.equals("quest")) {
         this.eventId = (short) num(w[2]);
         // The branch starts at 1, so an "on" after the quest prompt takes its second label unless
         // the prompt calls setBranch.
         this.branch = 1;
         this.game.menuHandler.choiceIndex = 0;
         MenuScreen.createOverlay(240, 100, 0xAA000000);
         MenuScreen.setState((byte) (w[1].equals("accept") ? 110 : 111));
         GameView.scene = 6;
      } else if (c.equals("item")) {
         Inventory.addItemCount((short) num(w[1]), (short) num(w[2]));
      } else if (c.equals("gold")) {
         Inventory.addGold(num(w[1]));
      } else if (c.equals("heal") || c.equals("exp")) {
         // "heal" fully restores each party member; "exp" gives each the full amount.
         for (int i = 0; i < GameView.party.length; i++) {
            if (GameView.party[i] != null) {
               if (c.equals("heal")) {
                  GameView.party[i].restoreAll();
               } else {
                  GameView.party[i].addExp(num(w[1]));
               }
            }
         }
      } else if (c.equals("learn")) {
         short[] skill = GameView.AllPlayer[num(w[1])].skills[num(w[2])];
         // A learned skill keeps its level; only an unlearned one becomes level 1.
         if (skill[1] == 0) {
            skill[1] = 1;
         }
      } else if (c.equals("mainquest")) {
         MissionData.progress = num(w[1]);
      } else if (c.equals("menu")) {
         GameView.openMenu((byte) num(w[1]));
      } else if (c.equals("gameover")) {
         scriptQueue.removeAllElements();
         this.game.loadImages();
      } else if (c.equals("set")) {
         setVariable(w[1], num(w[2]));
      } else if (c.equals("add")) {
         setVariable(w[1], getVariable(w[1]) + num(w[2]));
      } else if (c.equals("if")) {
         // Compared by difference; an unset variable reads 0 and an unknown operator acts as ">=".
         // Example: x = 3 with "if x < 5 l" gives d = -2, so it jumps to :l.
         int d = getVariable(w[1]) - num(w[3]);
         String op = w[2];
         if (op.equals("==") ? d == 0 : op.equals("!=") ? d != 0 : op.equals("<") ? d < 0 : op.equals(">") ? d > 0
               : op.equals("<=") ? d <= 0 : d >= 0) {
            jump(w[4]);
         }
      } else if (c.equals("goto")) {
         jump(w[1]);
      } else if (c.equals("run")) {
         runScript(w[1]);
      } else if (c.equals("end")) {
         this.pc = scriptQueue.size();
      }
   }

   private void jump(String label) {
      // A missing label gives indexOf -1 and so pc 0; pc is then moved past the end instead, which
      // ends the script.
      this.pc = scriptQueue.indexOf(":" + label) + 1;
      if (this.pc == 0) {
         this.pc = scriptQueue.size();
      }
   }

   /** Puts the hero on a tile (or back where the save left it) with the camera and the followers. */
   private void placeHero(int tx, int ty, int dir) {
      PlayerRecord h = GameView.hero;
      // A loaded save restores position, facing and camera; otherwise the script's tile and
      // direction are used.
      if (this.loadedFromSave) {
         h.x = this.game.savedHeroX;
         h.y = this.game.savedHeroY;
         h.face(this.game.savedDir);
      } else {
         h.x = tx * this.game.tileMap.tileWidth;
         h.y = ty * this.game.tileMap.tileHeight;
         h.face(dir);
      }
      h.visible = true;
      // centerCamera runs in both cases, and the saved camera then overrides its result.
      this.game.centerCamera();
      if (this.loadedFromSave) {
         GameView.cameraX = this.game.savedCameraX;
         GameView.cameraY = this.game.savedCameraY;
      }
      // Filling the whole trail with the hero's spot makes the followers start on the hero rather
      // than trail in from old positions.
      for (int i = 0; i < this.game.trail.length; i++) {
         this.game.trail[i][0] = h.x;
         this.game.trail[i][1] = h.y;
         this.game.trail[i][2] = h.direction;
      }
      // Followers from index 1 are stacked on the hero.
      for (int i = 1; i < GameView.followers.size(); i++) {
         PlayerRecord f = (PlayerRecord) GameView.followers.elementAt(i);
         f.x = h.x;
         f.y = h.y;
         f.direction = h.direction;
      }
   }

   public void addActor(String name, int spr, int dir, int tileX, int tileY, String script, int kind, int p1, int p2,
         boolean hidden) {
      PlayerRecord r = new PlayerRecord(spr);
      r.name = name;
      r.load();
      // homeX and homeY keep the starting spot.
      r.x = r.homeX = tileX * this.game.tileMap.tileWidth;
      r.y = r.homeY = tileY * this.game.tileMap.tileHeight;
      r.face(dir);
      r.script = script;
      r.kind = (byte) kind;
      r.visible = !hidden;
      r.memberIndex = -1;
      // Kind 1 uses p1 as its range and p2 as its chase size, kind 6 uses p1 as its wander limit,
      // and kind 0 joins the follower list with memberIndex set to its position there; other kinds
      // ignore p1 and p2.
      if (kind == 1) {
         r.rangeW = r.rangeH = p1;
         r.chaseW = r.chaseH = p2;
         r.chaseDelay = 3;
      } else if (kind == 6) {
         r.wanderLimit = p1;
      } else if (kind == 0) {
         GameView.followers.addElement(r);
         r.memberIndex = GameView.followers.size() - 1;
      }
      GameView.sprites.addElement(r);
   }

   private void join(String name) {
      GameView.addMember(name);
      int n = GameView.partySize;
      String[] names = new String[n + 1];
      int[] spriteIds = new int[n + 1];
      // Entries 1 to n - 1 are copied and index 0 is not; the newcomer goes at index n.
      for (int i = 1; i < n; i++) {
         names[i] = this.game.partyNames[i];
         spriteIds[i] = this.game.partySpriteIds[i];
      }
      names[n] = name;
      spriteIds[n] = PlayerRecord.indexOfName(name);
      this.game.partyNames = names;
      this.game.partySpriteIds = spriteIds;
      GameView.partySize = (byte) (n + 1);
      PlayerRecord h = GameView.hero;
      // The new member appears on the hero's tile, facing the same way, as a kind 0 follower.
      addActor(name, spriteIds[n], h.direction, h.x / this.game.tileMap.tileWidth, h.y / this.game.tileMap.tileHeight,
            null, 0, 0, 0, false);
   }

   private void leave(String name, PlayerRecord r) {
      GameView.removeMember(name);
      int n = GameView.partySize - 1;
      String[] names = new String[n];
      int[] spriteIds = new int[n];
      // j advances only for kept names, so the remaining members close up from index 1.
      for (int i = 1, j = 1; i <= n; i++) {
         if (!name.equals(this.game.partyNames[i])) {
            names[j] = this.game.partyNames[i];
            spriteIds[j++] = this.game.partySpriteIds[i];
         }
      }
      this.game.partyNames = names;
      this.game.partySpriteIds = spriteIds;
      GameView.partySize = (byte) n;
      GameView.sprites.removeElement(r);
      GameView.followers.removeElement(r);
      r.reset();
      // Renumbering keeps memberIndex equal to each follower's position after the removal.
      for (int i = 1; i < GameView.followers.size(); i++) {
         ((PlayerRecord) GameView.followers.elementAt(i)).memberIndex = i;
      }
   }

   public static PlayerRecord findActor(String name) {
      for (int i = 0; i < GameView.sprites.size(); i++) {
         PlayerRecord r = (PlayerRecord) GameView.sprites.elementAt(i);
         // The first actor with that name wins; null means there is no such actor.
         if (r.name.equals(name)) {
            return r;
         }
      }
      return null;
   }

   /** Portrait dialog (scene 10); face -1 shows none. */
   public void showPrompt(String name, String text, int face, int face2, boolean flag) {
      this.game.subtitle = name;
      // Starts a fresh dialog, wrapped at width 208, from the first page and the first character.
      GameView.dialogLines = GameView.wrapText(text, 208);
      this.game.dialogIndex = 0;
      this.game.dialogPhase = 0;
      this.game.charIndex = 0;
      this.game.dialogDone = false;
      this.game.portrait = face >= 0 ? new FaceSprite(face) : null;
      GameView.scene = 10;
   }

   /** Message box (scene 11): closes after ms milliseconds, or on a key when ms is 0. */
   public void showMessage(String text, int ms, boolean a, boolean black, byte action) {
      GameView.messageLines = GameView.wrapText(text, 192);
      // The panel is centred vertically; example: 3 lines at font height 14 start at (320 - 3 *
      // 16) / 2 = 136.
      GameView.textPanel = new TextGrid(GameView.messageLines, 24,
            (320 - GameView.messageLines.length * (GameView.fontHeight + 2)) / 2, GameView.messageLines.length, 1, 192);
      this.game.blackBackdrop = black;
      this.game.timerTarget = ms;
      this.game.timerValue = 0;
      GameView.pendingAction = action;
      GameView.scene = 11;
   }

   public void setIntroText(String[] lines) {
      // The caption spans the full width of 240 and is centred the same way.
      GameView.textPanel = new TextGrid(lines, 0, (320 - lines.length * (GameView.fontHeight + 2)) / 2, lines.length,
            1, 240);
      this.game.fadingIn = true;
   }

   public static void setVariable(String name, int value) {
      int i = indexOfVariable(name);
      if (i < 0) {
         // A new name takes the next free slot.
         i = variableCount++;
         variableNames[i] = name;
      }
      variableValues[i] = value;
   }

   public static int getVariable(String name) {
      int i = indexOfVariable(name);
      return i < 0 ? 0 : variableValues[i];
   }

   /** Also recounts variableCount, which loadGame fills the arrays without setting. */
   private static int indexOfVariable(String name) {
      variableCount = 0;
      while (variableNames[variableCount] != null) {
         variableCount++;
      }
      // A linear search by name; -1 makes setVariable append and getVariable return 0.
      for (int i = 0; i < variableCount; i++) {
         if (variableNames[i].equals(name)) {
            return i;
         }
      }
      return -1;
   }

   private static int num(String s) {
      // A "0x" prefix is read as hex, as the colour arguments use; example: "0x10" gives 16.
      return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
   }

   /** The line after its first n words. */
   private static String rest(String line, int n) {
      int i = -1;
      while (n-- > 0) {
         // Each pass finds the next blank, so the cut lands after the n-th word; example:
         // rest("say Li 2 good day", 3) gives "good day".
         i = line.indexOf(' ', i + 1);
      }
      return line.substring(i + 1);
   }
}
