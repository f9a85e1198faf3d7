/*
 * Runs one purchase page at a time: setMode picks the page and wraps its text, handleInput moves
 * the static state from asking to sending, update settles a sent charge as paid or refused, and a
 * further key closes the page. close returns to returnScene and, when the purchase was paid,
 * applies the page's reward through grant, saves the tiers and refreshes the battle menu. The tier
 * array levels is static and is read by the rate and level-cap getters, so a purchase changes
 * those values for the rest of the game.
 */
package unnamed;

import billing.SmsBilling;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The SMS purchase pages of scene 90. Each page sells one bonus for a price charged through
 * operator billing; the bought state of the lasting bonuses is kept in its own record store, as
 * purchases are not part of the save file.
 */
public final class BattleBonus {
   /**
    * GOLD and CULTIVATION are the amounts used by pages 3, 5 and 18; the short constants are the
    * item ids that pages 4, 6-8 and 18 add to the inventory.
    */
   private static final int GOLD = 10000;
   private static final int CULTIVATION = 1000;
   private static final short JADE = 32;
   private static final short SILK = 33;
   private static final short OINTMENT = 28;
   private static final short PILL = 29;
   private static final short[] TITLE_ITEMS = {73, 74, 75};

   public static byte currentMode;
   /**
    * close restores this scene whether or not the purchase went through.
    */
   public static byte returnScene;
   private static byte stage;
   /**
    * Per page: tiers still to buy (2, 1, 0 = all bought), or -1 for a page that can be bought any
    * number of times. Pages 11-13 give rates 1/2/4, page 16 the caps 15/30/MAX_LEVEL.
    */
   private static byte[] levels = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 2, 2, 1, -1, 2, 1, -1};
   /**
    * Four shop tabs, each listing page numbers in display order; getPrices and getPurchaseLevels
    * return arrays of the same shape.
    */
   private static final byte[][] shopPages = {{17, 18}, {11, 12, 16, 15, 5}, {3, 13}, {14, 4, 6, 7, 8}};
   private static final int MAX_LEVEL = 99;
   private static final String[] titles = {"", "复活", "一键秒杀", "购买金钱10000",
      "购买材料", "购买修为", "称号“百战勇者”",
      "称号“无敌先锋”", "称号“传说哥”", "", "",
      "经验", "修为", "金钱", "御龙飞行", "提升五级",
      "等级解封", "大礼包1", "大礼包2"};
   private static final String[] texts = {"", "全队复活，生命和内力全部恢复",
      "立即消灭全部敌人", "立即获得金钱10000",
      "获得清琉璧*8，绫罗丝*8", "全队每人获得修为1000",
      "获得称号“百战勇者”", "获得称号“无敌先锋”",
      "获得称号“传说哥”", "", "",
      "战斗获得的经验", "战斗获得的修为", "战斗获得的金钱",
      "获得御龙飞行，飞行中不会遇敌，在地图上按0键起降",
      "全队提升五级", "等级上限",
      "获得双倍经验、双倍金钱、双倍修为",
      "获得清琉璧*8、绫罗丝*8、黑玉断续膏*10、生生造化丹*10、金钱10000两、称号“传说哥”"};
   /**
    * Wrapped body text of the current page, built by setMode; paint reads it, so a page must be
    * set before the first paint.
    */
   private static String[] lines;
   /**
    * 0 asking, 1 sending the charge, 2 paid, 3 refused, 4 nothing left to buy.
    */
   private static int state;

   public Text header;
   public Text messageBox;
   public Text messageSender;
   public Text soundPlayer;
   private GameView game;

   /**
    * Takes the tag or title of the page about to open; paint shows the last one as the title.
    */
   public static final class Text {
      String text = "";

      public void setText(String s) {
         text = s;
      }

      public void show(String s) {
         text = s;
      }

      public void send(String s) {
         text = s;
      }

      public void play(String s) {
         text = s;
      }
   }

   public BattleBonus(GameView game) {
      this.game = game;
      // One Text object backs all four fields, so header.text reflects a call made on any of them.
      header = messageBox = messageSender = soundPlayer = new Text();
      try {
         // A stored record replaces the default tiers as a whole; with no record the defaults
         // stay, and passing true creates the store on first run.
         RecordStore rs = RecordStore.openRecordStore("bonus", true);
         if (rs.getNumRecords() > 0) {
            levels = rs.getRecord(1);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Tier 0 on page 14 means the flying was already bought, so carrying is granted again at
      // every start.
      if (levels[14] == 0) {
         GameView.carryGranted = true;
      }
   }

   private static void save() {
      try {
         RecordStore rs = RecordStore.openRecordStore("bonus", true);
         if (rs.getNumRecords() > 0) {
            // Record 1 is the only record used; the first addRecord in a new store gets id 1,
            // which matches the read in the constructor.
            rs.setRecord(1, levels, 0, levels.length);
         } else {
            rs.addRecord(levels, 0, levels.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void setMode(byte page) {
      currentMode = page;
      state = 0;
      // The text is wrapped at width 208 once per page opening, not on every paint.
      lines = GameView.wrapText(getText(page), 208);
   }

   public static void show(byte page) {
      setMode(page);
   }

   /**
    * The context of the next level-cap purchase (page 16): 0 from a battle's level-up, 1 from the
    * shop, 2 before the shop's five levels.
    */
   public static void applyBonus(byte s) {
      stage = s;
   }

   public static String getTitle(byte page) {
      if (page >= 11 && page <= 13) {
         // Tier 2 (not yet bought) advertises the double rate, any other tier the quadruple one.
         return (levels[page] == 2 ? "双倍" : "四倍") + titles[page];
      }
      if (page == 16 && levels[page] != 0) {
         return titles[page] + "(" + getLevelCap() + "级)";
      }
      return titles[page];
   }

   private static String getText(byte page) {
      if (page >= 11 && page <= 13) {
         return texts[page] + (levels[page] == 2 ? "变为双倍" : "变为四倍");
      }
      if (page == 16) {
         return texts[page] + (levels[page] == 2 ? "由15级提升到30级" : "30级解除");
      }
      return texts[page];
   }

   private static int price(byte page) {
      // Pages 17 and 18 cost 4, every other page 2.
      return page == 17 || page == 18 ? 4 : 2;
   }

   public static int getLevelCap() {
      // Example: levels[16] at 2 gives 15, after one purchase 1 gives 30, after the second 0 gives
      // 99.
      return levels[16] == 2 ? 15 : levels[16] == 1 ? 30 : MAX_LEVEL;
   }

   public static void setEntry(byte page, byte value) {
      levels[page] = value;
   }

   private static int rate(int page) {
      // Example: tier 2 gives 1 << 0 = 1, tier 1 gives 2, tier 0 gives 4.
      return 1 << (2 - levels[page]);
   }

   public static int expRate() {
      return rate(11);
   }

   public static int cultivationRate() {
      return rate(12);
   }

   public static int goldRate() {
      return rate(13);
   }

   public final boolean hasFlag(byte page) {
      // Unlimited pages hold -1 and so stay buyable; only a tier count run down to 0 blocks a
      // purchase.
      return levels[page] != 0;
   }

   public final int[][] getPrices() {
      int[][] prices = new int[shopPages.length][];
      for (int i = 0; i < shopPages.length; i++) {
         prices[i] = new int[shopPages[i].length];
         for (int j = 0; j < shopPages[i].length; j++) {
            prices[i][j] = price(shopPages[i][j]);
         }
      }
      return prices;
   }

   /**
    * The label index of each shop entry: the tiers left, with 1 for entries that never run out.
    */
   public final int[][] getPurchaseLevels() {
      int[][] result = new int[shopPages.length][];
      for (int i = 0; i < shopPages.length; i++) {
         result[i] = new int[shopPages[i].length];
         for (int j = 0; j < shopPages[i].length; j++) {
            byte level = levels[shopPages[i][j]];
            // Example: page 16 with one tier left yields 1, an unlimited page also yields 1, a
            // sold-out page 0.
            result[i][j] = level < 0 ? 1 : level;
         }
      }
      return result;
   }

   public final void update() {
      if (state == 1) {
         // Only the sending state advances here; handleInput ignores keys in that state until this
         // sets 2 or 3.
         state = SmsBilling.charge(price(currentMode)) ? 2 : 3;
      }
   }

   public final void handleInput() {
      if (state == 0) {
         if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
            // A sold-out page skips billing and shows the not-available box.
            state = hasFlag(currentMode) ? 1 : 4;
         } else if (GameView.isKeyCancel()) {
            close(false);
         }
      } else if (state > 1 && (GameView.isKeyFire() || GameView.isKeyConfirm() || GameView.isKeyCancel())) {
         // Any of the three keys closes the result box; only state 2 counts as paid, so refused
         // and sold-out pages close without a reward.
         close(state == 2);
      }
   }

   /**
    * Goes back to the scene that opened the page before granting, as the battle hooks change the
    * battle's own state.
    */
   private void close(boolean paid) {
      GameView.scene = returnScene;
      if (paid) {
         grant(currentMode);
         save();
         GameView.menuBattle.refresh();
      } else if (currentMode == 16 && stage == 0) {
         game.fightUi.finishLevelUps();
      }
   }

   private void grant(byte page) {
      // Only positive tiers count down; -1 pages stay unlimited.
      if (levels[page] > 0) {
         levels[page]--;
      }
      switch (page) {
         case 1:
            game.fightUi.refreshParty();
            break;
         case 2:
            game.fightUi.playKillAllEffect();
            break;
         case 3:
            Inventory.spendGold(GOLD);
            break;
         case 4:
            Inventory.addItemCount(JADE, (short) 8);
            Inventory.addItemCount(SILK, (short) 8);
            break;
         case 5:
            for (int i = 0; i < GameView.party.length; i++) {
               if (GameView.party[i] != null) {
                  GameView.party[i].addCultivation(CULTIVATION);
               }
            }
            break;
         case 6:
         case 7:
         case 8:
            // Pages 6, 7 and 8 map to TITLE_ITEMS 0, 1 and 2.
            Inventory.addItemCount(TITLE_ITEMS[page - 6], (short) 1);
            break;
         case 14:
            GameView.enableCarryMode();
            break;
         case 15:
            game.applyLevelUp(0);
            break;
         case 16:
            // Once the cap is raised, page 15 becomes buyable any number of times.
            levels[15] = -1;
            // Stage 0 resumes the battle's level-ups, stage 2 opens menu page 15, and stage 1 does
            // nothing further.
            if (stage == 0) {
               game.fightUi.finishLevelUps();
            } else if (stage == 2) {
               GameView.openMenu((byte) 15);
            }
            break;
         case 17:
            // Only rates still at tier 2 move to tier 1, doubling them; rates already bought are
            // left as they are.
            for (int i = 11; i <= 13; i++) {
               if (levels[i] == 2) {
                  levels[i] = 1;
               }
            }
            break;
         case 18:
            Inventory.addItemCount(JADE, (short) 8);
            Inventory.addItemCount(SILK, (short) 8);
            Inventory.addItemCount(OINTMENT, (short) 10);
            Inventory.addItemCount(PILL, (short) 10);
            Inventory.spendGold(GOLD);
            Inventory.addItemCount(TITLE_ITEMS[2], (short) 1);
            break;
      }
   }

   public final void paint(Graphics g) {
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
      MenuScreen.drawSoftKeys(g);
      DrawUtil.drawTextWithAlignment(g, header.text, 120, 30, 0, 17);
      // The body starts at y 72 with one font height per line, then a blank line before the price
      // and the question.
      int y = 72;
      for (int i = 0; i < lines.length; i++) {
         DrawUtil.drawText(g, lines[i], 16, y, 0);
         y += GameView.fontHeight;
      }
      y += GameView.fontHeight;
      DrawUtil.drawText(g, "资费: " + price(currentMode) + "元, 以短信支付", 16, y, 0);
      DrawUtil.drawText(g, "是否发送短信购买?", 16, y + GameView.fontHeight, 0);
      // The status box is drawn last so it covers the page text.
      if (state == 1) {
         MenuScreen.drawMessageBox(g, "正在发送短信");
      } else if (state == 2) {
         MenuScreen.drawMessageBox(g, "购买成功");
      } else if (state == 3) {
         MenuScreen.drawTwoLineMessage(g, "购买失败", "未扣费,未获得物品");
      } else if (state == 4) {
         MenuScreen.drawMessageBox(g, "不可购买");
      }
   }
}
