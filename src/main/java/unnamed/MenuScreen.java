/*
 * Runs the in-game pause menus, the shop, the title-screen submenus, the quest and rest prompts
 * and the loading screen for a 240x320 display. A static byte state picks both what paint draws
 * and which handler updateScreen runs. Each handler reads GameView key tests and moves to another
 * state. Cursors, scrollOffset, textScroll and the overlay image are static and shared across
 * screens, which is why most transitions reset them. A pending message raised by showMessage is
 * drawn over every screen and takes all input until it is dismissed, while the shop keeps its own
 * shopState driven by drawShop and updateShop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * Image built by createOverlay from one repeated ARGB colour with alpha processing on; the ring
    * menu, hero selection, the upgrade panel and every choice menu draw it under their content,
    * and clearOverlay drops it.
    */
   private static Image overlayImage;
   private static int[] overlayPixels;
   /**
    * Current screen id: 0 is the ring menu, 1 to 6 are the pages reached from it as menuIndex + 1,
    * 8 is hero selection, 10 to 36 are sub-screens of those pages, 100 to 106 belong to the title
    * screen and 110 and 111 are quest prompts. A value with no case in paint or updateScreen draws
    * only the message layer and ignores keys.
    */
   private static byte state;
   /**
    * First visible entry of whichever list is on screen: bag, shop, equipment, skills or quests.
    * One value serves them all, so screens set it back to 0 when they are left, and the selected
    * entry is cursor + scrollOffset.
    */
   public static int scrollOffset;
   /**
    * Party slot whose data the status, equipment and skill pages read; every change wraps it
    * within 0..partySize - 1.
    */
   byte heroIndex;
   /**
    * Party slot chosen on the target screens; -1 means every member, in which case
    * drawTargetSelect puts a cursor on each row and moveTargetCursor leaves it alone.
    */
   byte targetIndex;
   /**
    * Two-option selection (0 or 1) flipped by toggleChoice and shared by the change/remove menu,
    * the skill upgrade prompt, the music switch, the purchase prompt and the quest prompts.
    */
   public byte choiceIndex;
   /**
    * Ring menu entry 0..5; it also picks the strip of menuTitleImage that each page header draws,
    * and menuIndex + 1 is the state entered on confirm.
    */
   private static byte menuIndex;
   /**
    * Set when the ring rotates so paint lets the rotation animation finish before the sprite gets
    * its idle action again.
    */
   private static boolean redrawPending;
   /**
    * Equipment slot 0..3 on the equipment page; slots 0 and 1 lead to the upgrade panel, slots 2
    * and 3 to the change/remove menu, and the value is also the type filter of the equipment list.
    */
   private byte equipSlot;
   private byte equipCursor;
   /**
    * Row of the skill list within the 8-row window, moved by moveListCursor.
    */
   public static byte skillCursor;
   /**
    * Copy of heroIndex taken when leaving hero selection; the skill pages draw this member.
    */
   private byte selectedHero;
   /**
    * Bag tab 0..2, passed as the category filter of the bag list and to Inventory.getListSize for
    * its length.
    */
   private int tabIndex;
   /**
    * Row within the 8-row window, shared by the bag and both shop lists.
    */
   public static int itemCursor;
   /**
    * Whether the pending skill or item applies to one chosen member; false makes targetIndex -1
    * and the action reaches the whole party.
    */
   private boolean singleTarget;
   /**
    * Absolute index into the hero's skills array, resolved from the cursor when a skill is
    * confirmed and kept for updateSkillTarget.
    */
   private int skillIndex;
   /**
    * Number of help lines scrolled off the top, 0..helpLines.length.
    */
   private int helpScroll;
   /**
    * Quest row: 0 is the current main mission, n above 0 is sub-mission n - 1.
    */
   private int questIndex;
   private int mainMenuIndex;
   private int saveSlotIndex;
   /**
    * Shop screen: 0 the three-option menu, 1 buy list, 2 sell list, 3 buy quantity box, 4 sell
    * quantity box.
    */
   private int shopState;
   private int shopChoice;
   /**
    * Price of one unit in the open quantity box: the full itemValue when buying, half of it when
    * selling.
    */
   private int unitPrice;
   /**
    * Upper bound for quantity, set by prepareBuy or from the owned count when selling.
    */
   private int maxQuantity;
   /**
    * Selection in the rest dialog: 0 rests, 1 cancels.
    */
   private int restChoice;
   private int quantity;
   /**
    * Quest description wrapped to the panel width by setQuestLines; null draws no description.
    */
   private static String[] questLines;
   /**
    * While true, updateScreen and updateShop process only the message, and every screen draws it
    * on top.
    */
   private static boolean messageActive;
   private static String messageText;
   /**
    * Cost snapshot taken when the upgrade panel opens: points compared with stats[21], gold and
    * material count. The panel shows these values and updateUpgrade tests against them.
    */
   private int upgradeCost;
   private int goldCost;
   private int materialCost;
   /**
    * When true the message box adds buyPrompt as a second line, and confirming it opens the status
    * menu and writes nextState into state.
    */
   private static boolean showConfirm = false;
   private static String buyPrompt = "\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70?";
   /**
    * Set together with showConfirm to 11, 31 or 1 by the code that raised the message.
    */
   private static byte nextState;
   /**
    * Tips for the loading screen; loadLoadingTexts picks one at random and wraps it.
    */
   private static final String[] TIP_TEXTS = new String[]{
      "\u4f7f\u7528\u65b9\u5411\u952e\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u62162\u30014\u30016\u30018\u952e\u79fb\u52a8",
      "\u4f7f\u7528\u786e\u5b9a\u952e\u62165\u952e\u5bf9\u8bdd\uff0c\u786e\u8ba4",
      "\u4f7f\u75280\u952e\u5fa1\u9f99\u98de\u884c",
      "\u6ee1\u6012\u6c14\u53ef\u4f7f\u7528\u6781\u4e3a\u5389\u5bb3\u7684\u7edd\u62db",
      "\u5728\u89c4\u5b9a\u65f6\u95f4\u5185\u6309\u5b8c\u5c4f\u5e55\u663e\u793a\u51fa\u7684\u4e09\u4e2a\u6570\u5b57\u53ef\u53d1\u52a8\u7edd\u62db",
      "\u6218\u6597\u4e2d\u884c\u52a8\u9700\u6d88\u8017\u884c\u52a8\u70b9\u6570",
      "\u6218\u6597\u4e2d\u5546\u57ce\u3001\u5f11\u4e0d\u6d88\u8017\u884c\u52a8\u70b9",
      "\u6218\u6597\u4e2d\u884c\u52a8\u70b9\u4e0d\u8db3\u65f6\u8bf7\u9009\u62e9\u201c\u5f85\u201d",
      "\u88c5\u5907\u4e0d\u540c\u79f0\u53f7\u53ef\u6d88\u8017\u66f4\u5c11\u884c\u52a8\u70b9",
      "\u5de6\u8f6f\u952e\u8c03\u51fa\u6e38\u620f\u83dc\u5355",
      "\u53f3\u8f6f\u952e\u8c03\u51fa\u5546\u57ce\u83dc\u5355",
      "\u4e00\u5b9a\u8981\u6ce8\u610f\u6280\u80fd\u548c\u88c5\u5907\u7684\u5347\u7ea7\u5e73\u8861\u54e6",
      "\u8981\u591a\u8ddf\u8def\u4eba\u5bf9\u8bdd\uff0c\u4f1a\u6709\u60ca\u559c\u54e6",
      "\u5982\u679c\u89d2\u8272\u6bd4\u602a\u7684\u7b49\u7ea7\u9ad8\u592a\u591a\uff0c\u5c31\u5f97\u4e0d\u5230\u7ecf\u9a8c\u54e6"
   };
   /**
    * Help text, one entry per drawn line with empty entries as spacing; drawHelp draws it shifted
    * up by helpScroll lines and clipped to 11 visible lines.
    */
   private String[] helpLines = new String[]{
      "        \u6e38\u620f\u5e2e\u52a9", "", "      \u76ee  \u5f55",
      "   1.\u6e38\u620f\u4ecb\u7ecd", "   2.\u6e38\u620f\u64cd\u4f5c", "   3.\u7279\u8272\u8bf4\u660e", "", "",
      "    \u6e38\u620f\u4ecb\u7ecd", "", "    \u6765\u81ea\u73b0\u4ee3\u7684\u5c11",
      "\u5e74\u767d\u82e5\u98de\u5076\u7136\u7a7f\u8d8a", "\u65f6\u7a7a\u6765\u5230\u7075\u9690\u6751\uff0c",
      "\u65e0\u610f\u4e2d\u83b7\u5f97\u4e0a\u53e4\u5b9d", "\u5251\uff0c\u8e0f\u4e0a\u5bfb\u4ed9\u4e4b\u65c5",
      "\uff0c\u65c5\u9014\u4e4b\u4e2d\u9047\u89c1\u5bb9", "\u8c8c\u76f8\u4f3c\uff0c\u6027\u683c\u8fe5\u5f02",
      "\u7684\u4e24\u4e2a\u5c11\u5973\u2014\u2014\u674e", "\u7389\u513f\u3001\u6797\u53ef\u6b23\uff0c\u5171",
      "\u540c\u7684\u5f81\u9014\u4e0a\u6162\u6162\u63ed", "\u793a\u7684\u4e0a\u53e4\u9884\u8a00\u201c\u82e5",
      "\u6c34\u6ca7\u6f9c\u5c3d\uff0c\u4ed9\u98de\u4ea6", "\u65e0\u8fb9\u3002\u5929\u547d\u6551\u516d\u754c",
      "\uff0c\u8bf8\u738b\u4e89\u4e16\u6743\u3002\u201d", "\uff0c\u9762\u5bf9\u4e09\u754c\u6d69\u52ab\uff0c",
      "\u624b\u6267\u5b9d\u5251\u7684\u4ed6\u80fd\u5426", "\u6d88\u5f2d\u707e\u96be\uff0c\u9762\u5bf9\u4f3c",
      "\u6c34\u67d4\u60c5\uff0c\u4ed6\u53c8\u5c06\u4f55", "\u53bb\u4f55\u4ece\u2026\u2026", "", "",
      "    \u6e38\u620f\u64cd\u4f5c", "", "1.\u89d2\u8272\u79fb\u52a8\u4e0e\u4ea4\u4e92",
      "    \u4f7f\u7528\u4e0a\u4e0b\u5de6\u53f3", "\u65b9\u5411\u952e\u62162/4/6/8\u6570",
      "\u5b57\u952e\u79fb\u52a8\u4e3b\u89d2\uff0c\u961f", "\u4f0d\u4e2d\u5176\u4ed6\u89d2\u8272\u4f1a\u81ea",
      "\u52a8\u8ddf\u968f\u5728\u4e3b\u89d2\u8eab\u540e", "\u79fb\u52a8\uff0c\u5f53\u73a9\u5bb6\u7ad9\u5728",
      "\u5176\u4ed6\u4eba\u7269\u6216\u5b9d\u7bb1\u8fb9", "\u4e0a\u65f6\uff0c\u53ef\u6309\u4e0b\u201c\u786e",
      "\u5b9a\u952e\u201d\u6216\u6570\u5b57\u952e5\u4e0e", "\u8eab\u524d\u4eba\u7269\u6216\u7269\u54c1\u53d1",
      "\u751f\u4ea4\u4e92\u3002", "", "2.\u5bf9\u8bdd\u6846\u53ca\u83dc\u5355\u64cd", "\u4f5c",
      "    \u5f53\u6e38\u620f\u4e2d\u51fa\u73b0", "\u5bf9\u8bdd\u6846\u65f6\uff0c\u53ef\u6309\u4e0b",
      "\u201c\u786e\u5b9a\u952e\u201d\u6216\u6570\u5b57", "\u952e5\u7ffb\u9875\u89c2\u770b\uff0c\u6e38\u620f",
      "\u4e2d\u9664\u4e8b\u4ef6\u6267\u884c\u72b6\u6001", "\u53ca\u6218\u6597\u72b6\u6001\u5916\uff0c\u53ef",
      "\u4ee5\u901a\u8fc7\u5de6\u8f6f\u4ef6\u5f39\u51fa", "\u83dc\u5355\u9879\u8fdb\u884c\u64cd\u4f5c\uff0c",
      "\u7528\u4e0a\u4e0b\u5de6\u53f3\u952e\u6216\u6570", "\u5b57\u952e2/4/6/8\u952e\u9009\u62e9",
      "\uff0c\u7528\u201c\u786e\u5b9a\u952e\u201d\u6216", "\u6570\u5b57\u952e5\u9009\u5b9a\u76f8\u5e94\u64cd",
      "\u4f5c\u3002\u53f3\u8f6f\u952e\u4e3a\u8fd4\u56de", "\u952e\u3002", "", "", "    \u7279\u8272\u8bf4\u660e",
      "", "1.\u6218\u6597", "    \u6e38\u620f\u91c7\u7528\u56de\u5408",
      "\u5236\u7684\u6218\u6597\u65b9\u5f0f\uff0c\u6bcf", "\u4e2a\u4eba\u6bcf\u56de\u5408\u5206\u914d10",
      "0\u70b9\u884c\u52a8\u70b9\uff08\u591a\u56de\u5408", "\u4e0d\u53ef\u79ef\u7d2f\uff09\u3002\u5728\u6218",
      "\u6597\u7965\u4e91\u4e2d\u6240\u663e\u793a\u7684", "\u64cd\u505a\u4f1a\u6d88\u8017\u4e00\u5b9a\u7684",
      "\u884c\u52a8\u70b9\u3002\u6d88\u8017\u884c\u52a8", "\u70b9\u7684\u64cd\u4f5c\u5305\u62ec\uff1a\u653b",
      "\u3001\u6280\u3001\u7269\u3002", "", "\u201c\u5f85\u201d\uff1a\u65e0\u8bba\u884c\u52a8",
      "\u70b9\u5269\u4f59\u591a\u5c11\uff0c\u9009\u62e9", "\u201c\u5f85\u201d\uff0c\u6d88\u8017\u4f59\u4e0b",
      "\u6240\u6709\u884c\u52a8\u70b9\uff0c\u6b64\u4eba", "\u8be5\u56de\u5408\u7684\u884c\u52a8\u70b9\u4e3a",
      "0\u3002\u76f4\u63a5\u8df3\u8f6c\u5230\u4e0b\u4e00", "\u4e2a\u4eba\u6216\u654c\u4eba\u884c\u52a8\u3002", "",
      "\u201c\u5f11\u201d\uff1a\u65e0\u8bba\u884c\u52a8", "\u70b9\u5269\u4f59\u591a\u5c11\uff0c\u9009\u62e9",
      "\u201c\u5f11\u201d\uff0c\u90fd\u53ef\u89e6\u53d1", "\u4e00\u952e\u706d\u654c\u3002", "",
      "\u201c\u9003\u201d\uff1a\u9003\u8dd1100\u70b9", "\u884c\u52a8\u70b9\uff0c\u5e76\u4e14\u6709\u5931",
      "\u8d25\u7684\u51e0\u7387\u3002", "", "\u6210\u529f\uff1a\u7acb\u5373\u8df3\u8f6c\u56de",
      "\u5730\u56fe\u573a\u666f\uff0c\u540c\u65f6\u5730", "\u56fe\u573a\u666f\u79fb\u9664\u6240\u9003\u8131",
      "\u7684\u654c\u4eba\uff0c\u4f46\u6ca1\u6709\u7ecf", "\u9a8c\u3001\u91d1\u94b1\u5956\u52b1\u3002", "",
      "\u5931\u8d25\uff1a\u8be5\u89d2\u8272\u7ed3\u675f", "\u56de\u5408\uff0c\u4e0b\u4e00\u4e2a\u4eba\u3001",
      "\u654c\u4eba\u884c\u52a8\u3002", "", "\u201c\u5546\u201d\uff1a\u4e0d\u6d88\u8017\u884c",
      "\u52a8\u70b9\u3002"
   };
   /**
    * Reward queue filled by updateCompleteQuest and consumed one message per call by
    * showNextReward; rewardIndex counts the messages shown so far.
    */
   private static String[] rewardItems;
   private static int rewardGold;
   private int rewardIndex = 0;
   /**
    * Horizontal offset of the scrolling description strip; drawDescription lowers it by 2 per
    * frame, and selection changes set it to 0 so new text starts from the right.
    */
   private static int textScroll;
   /**
    * Wrapped tip lines for the loading screen; loadingScroll is the x position of the running
    * loading sprite.
    */
   private static String[] loadingTexts;
   private static int loadingScroll;

   public static void setState(byte newState) {
      state = newState;
   }

   /**
    * Draws up to eight rows of an id/count table under a header, then the description of the
    * selected entry and scroll arrows. An entry shows only when it has a non-negative id and
    * count, matches filter (-1 matches all) by category or by type, and in mode 1 can be equipped
    * by the current hero. mode picks the value column: 0 and 1 the owned count, 2 the full
    * itemValue, 3 half of it, so an item worth 45 shows 22. cursor is the row inside the window.
    */
   public final void drawItemList(Graphics g, String[] names, short[][] items, int start, int filter, boolean byCategory, int mode, int nameX, int valueX, int y, int cursor) {
      int row = 0;
      // Modes 0 and 1 get header mode 0, modes 2 and 3 get header mode 3.
      drawTableHeader(g, mode != 0 && mode != 1 ? 3 : 0, y);
      int top = y + GameView.fontHeight;
      boolean equipOnly = mode == 1;
      // The first scrollOffset matching entries are scrolled past.
      int skipped = 0;
      for (int i = 0; i < names.length; i++) {
         // skipped++ sits last in the chain, so only entries that pass every other test are
         // counted; with scrollOffset 3 the fourth match lands on row 0.
         if (i < items.length && items[i][0] >= 0 && items[i][1] >= 0
               && (filter == -1 || filter == (byCategory ? Inventory.getCategory(items[i][0]) : Inventory.getItemType(items[i][0])))
               && (!equipOnly || Inventory.canEquip(items[i][0], GameView.party[this.heroIndex].id))
               && skipped++ >= scrollOffset) {
            // Highlight bar behind the cursor row, one fontHeight tall and 208 pixels wide.
            if (cursor == row) {
               DrawUtil.fillRectClipped(g, 15335312, 16, top + GameView.fontHeight * row, 208, GameView.fontHeight);
            }
            DrawUtil.drawText(g, names[items[i][0]], nameX, top + GameView.fontHeight * row, cursor == row ? 16711680 : 0);
            int value = 0;
            switch (mode) {
               case 0:
               case 1:
                  value = items[i][1];
                  break;
               case 2:
                  value = Inventory.itemValue(items[i][0]);
                  break;
               case 3:
                  value = Inventory.itemValue(items[i][0]) / 2;
                  break;
               default:
                  break;
            }
            // Digits are drawn 4 pixels lower than the name text on the same row to line up with
            // it.
            DrawUtil.drawDigitString(g, GameView.numImage, "" + value, valueX, top + 4 + GameView.fontHeight * row, 8, 0);
            // The row is drawn before this check, so row 7 is the eighth and last visible row.
            if (row >= 7) {
               break;
            }
            row++;
         }
      }
      // The description uses the absolute position cursor + scrollOffset, resolved with the same
      // filter the rows used.
      if (cursor + scrollOffset >= 0) {
         drawDescription(g, Inventory.getItemDescription(Inventory.getItemAt(items, cursor + scrollOffset, filter, byCategory, GameView.party[this.heroIndex].id)));
      }
      // Entry count for the down arrow: equipable items in mode 1, the whole shop list in mode 2,
      // all owned items in mode 3 and the current bag tab otherwise; the arrow shows while cursor
      // + scrollOffset < count - 1.
      int count;
      if (equipOnly) {
         count = Inventory.countEquipable(this.equipSlot, GameView.party[this.heroIndex].id);
      } else {
         switch (mode) {
            case 2:
               count = items.length;
               break;
            case 3:
               count = Inventory.getListSize(-1);
               break;
            default:
               count = Inventory.getListSize(this.tabIndex);
               break;
         }
      }
      drawScrollArrows(g, cursor + scrollOffset > 0, cursor + scrollOffset < count - 1);
   }

   /**
    * Draws the screen selected by state, most over a full-window background; the message layer is
    * drawn last so it sits above every screen, including the empty default case.
    */
   public final void paint(Graphics g, GameView world) {
      switch (state) {
         // Ring menu: when drawAndAdvanceFrame returns false, action 1 ends the menu (overlay
         // cleared, scene 18), a pending rotation is drawn again until it too returns false, and
         // otherwise the idle action menuIndex + 2 is set for the chosen entry.
         case 0: {
            drawOverlay(g, 0, 0);
            if (!GameView.tubiaoSprite.drawAndAdvanceFrame(g, 120, 160)) {
               if (GameView.tubiaoSprite.action == 1) {
                  GameView.tubiaoSprite.resetAction();
                  GameView.tubiaoSprite.setAction((byte) 0);
                  clearOverlay();
                  GameView.scene = 18;
                  break;
               }
               if (redrawPending) {
                  if (!GameView.tubiaoSprite.drawAndAdvanceFrame(g, 120, 160)) {
                     redrawPending = false;
                  }
                  break;
               }
               GameView.tubiaoSprite.setAction((byte) (menuIndex + 2));
            }
            break;
         }
         // Status page of heroIndex: name bar, switch arrows when the party has more than one
         // member, portrait, level, progress bar, four attributes and the title sprite frame given
         // by getTitleIndex.
         case 1: {
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            byte hero = this.heroIndex;
            GameView.drawNameBar(g, GameView.party[hero].id, 140, 48);
            if (GameView.partySize > 1) {
               drawSwitchArrows(g, 118, 50);
            }
            drawHead(g, GameView.party[hero].id, 32, 26);
            DrawUtil.drawDigitString(g, GameView.numImage, "" + GameView.party[hero].getLevel(), 136, 94, 8, 0);
            DrawUtil.drawImageTransformed(g, GameView.levelImage, 154, 88, 0);
            drawExpBar(g, GameView.party[hero], 72, 132);
            this.drawAttributes(g, GameView.party[hero], 30, 156);
            DrawUtil.drawImageTransformed(g, GameView.playerTitleImage, 164, 158, 0);
            GameView.nicknameSprite.setAction((byte) GameView.party[hero].getTitleIndex());
            GameView.nicknameSprite.draw(g, 168, 158 + GameView.playerTitleImage.getHeight());
            drawSoftKeys(g);
            break;
         }
         case 2:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            this.drawEquipPanel(g, GameView.party[this.heroIndex], this.equipSlot);
            break;
         case 3:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            drawSkillPanel(g, GameView.party[this.selectedHero], 56, skillCursor, false, true);
            drawSkillTabs(g, 0, 28);
            break;
         case 4:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            this.drawBagPanel(g, this.tabIndex, itemCursor);
            break;
         case 5:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            this.drawQuestPanel(g);
            break;
         case 6:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            drawMainMenu(g, this.mainMenuIndex);
            break;
         // Hero selection: every member stands in a row under the overlay, then the current member
         // is drawn again with action 1 and no overlay, followed by its level badge and its three
         // bars.
         case 8: {
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            byte current = this.heroIndex;
            drawMenuTitle(g, menuIndex);
            // Spreads three frames over 224 pixels from x = 8: with a 60-pixel frame the gap is
            // (224 - 180) / 2 = 22, so spacing is 82 and members stand at 8, 90 and 172.
            int spacing = GameView.statusSprites[0].getFrameWidth() + (224 - GameView.statusSprites[0].getFrameWidth() * 3) / 2;
            // the selected hero is drawn last, so the others are drawn in an order that keeps it on top
            if (current < GameView.partySize - 1) {
               for (int i = GameView.partySize - 1; i >= 0; i--) {
                  GameView.statusSprites[GameView.party[i].id].setAction((byte) 0);
                  GameView.statusSprites[GameView.party[i].id].draw(g, 8 + i * spacing, 300 - GameView.statusSprites[GameView.party[i].id].spriteHeight);
                  drawOverlay(g, 8 + i * spacing, 300 - GameView.statusSprites[GameView.party[i].id].getFrameHeight());
               }
            } else {
               for (int i = 0; i < GameView.partySize; i++) {
                  GameView.statusSprites[GameView.party[i].id].setAction((byte) 0);
                  GameView.statusSprites[GameView.party[i].id].draw(g, 8 + i * spacing, 300 - GameView.statusSprites[GameView.party[i].id].spriteHeight);
                  drawOverlay(g, 8 + i * spacing, 300 - GameView.statusSprites[GameView.party[i].id].getFrameHeight());
               }
            }
            GameView.statusSprites[GameView.party[current].id].setAction((byte) 1);
            GameView.statusSprites[GameView.party[current].id].draw(g, 8 + current * spacing, 300 - GameView.statusSprites[GameView.party[current].id].spriteHeight);
            int level = GameView.party[current].getLevel();
            // The level badge sits 64 pixels right of the current member's left edge, its number 4
            // pixels further in.
            int badgeX = 8 + current * spacing + 64;
            DrawUtil.drawImageTransformed(g, GameView.lvBgImage, badgeX, 36, 0);
            DrawUtil.drawNumber(g, GameView.chineseNumberImage, level, badgeX + 4, 44, 18, 0, false);
            drawStatusBars(g, GameView.party[current], 8 + current * spacing + 10, 200);
            drawSoftKeys(g);
            break;
         }
         // Change/remove menu drawn over the equipment page, both using choiceIndex.
         case 10:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            this.drawEquipPanel(g, GameView.party[this.heroIndex], this.equipSlot);
            this.drawChoiceMenu(g, "\u8bf7\u9009\u62e9", new String[]{"\u66f4\u6362\u88c5\u5907", "\u5378\u4e0b\u88c5\u5907"}, this.choiceIndex);
            break;
         case 11:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            this.drawEquipPanel(g, GameView.party[this.heroIndex], this.equipSlot);
            this.drawUpgradePanel(g, GameView.party[this.heroIndex], this.equipSlot, this.choiceIndex);
            break;
         case 13:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            this.drawEquipList(g, 40, 56, this.equipCursor);
            drawSoftKeys(g);
            break;
         // State 19 picks the target of a bag item and state 32 the target of a skill; both share
         // the same drawing.
         case 19:
            drawTargetSelect(g, this.targetIndex);
            break;
         case 21:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            drawSaveSlots(g, this.saveSlotIndex);
            DrawUtil.drawTextWithAlignment(g, "\u4fdd\u5b58\u6e38\u620f", 120, 6, 0, 17);
            break;
         case 22:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            drawSaveSlots(g, this.saveSlotIndex);
            DrawUtil.drawTextWithAlignment(g, "\u4fdd\u5b58\u6e38\u620f", 120, 6, 0, 17);
            drawSaveSuccess(g);
            break;
         // Load screen shared by the in-game path (23) and the title path (101); only their key
         // handlers differ.
         case 23:
         case 101:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            drawSaveSlots(g, this.saveSlotIndex);
            DrawUtil.drawTextWithAlignment(g, "\u8bfb\u53d6\u6e38\u620f", 120, 6, 0, 17);
            break;
         case 25:
            this.drawMusicSetting(g);
            break;
         case 27:
            drawExitPrompt(g);
            break;
         case 31:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            drawSkillPanel(g, GameView.party[this.selectedHero], 56, skillCursor, true, false);
            drawSkillTabs(g, 1, 28);
            break;
         case 32:
            drawTargetSelect(g, this.targetIndex);
            break;
         case 33:
            DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
            drawSkillPanel(g, GameView.party[this.selectedHero], 56, skillCursor, true, false);
            drawSkillTabs(g, 1, 28);
            this.drawChoiceMenu(g, "\u662f\u5426\u5347\u7ea7", new String[]{"\u662f", "\u5426"}, this.choiceIndex);
            break;
         case 36:
            this.drawHelp(g);
            break;
         case 100:
            world.drawCover(g);
            break;
         case 102:
            this.drawHelp(g);
            break;
         case 103:
            drawCredits(g);
            break;
         case 104:
            world.drawCover(g);
            this.drawMusicMenu(g);
            break;
         case 105:
            drawExitGame(g);
            break;
         case 106:
            drawMoreGames(g);
            break;
         case 110:
            this.drawChoiceMenu(g, "\u662f\u5426\u63a5\u53d7\u4efb\u52a1", new String[]{"\u662f", "\u5426"}, this.choiceIndex);
            break;
         case 111:
            this.drawChoiceMenu(g, "\u662f\u5426\u5b8c\u6210\u4efb\u52a1", new String[]{"\u662f", "\u5426"}, this.choiceIndex);
            break;
         default:
            break;
      }
      drawMessage(g);
   }

   /**
    * wordBg1Image holds two stacked button states; the top half is drawn normally and the bottom
    * half when selected.
    */
   private static void drawLongButton(Graphics g, boolean selected, int x, int y) {
      DrawUtil.drawTransformedRegion(g, GameView.wordBg1Image, 0, GameView.wordBg1Image.getHeight() * (selected ? 1 : 0) / 2, GameView.wordBg1Image.getWidth(), GameView.wordBg1Image.getHeight() / 2, 0, x, y);
   }

   /**
    * Same two-half layout as drawLongButton, taken from the short button image.
    */
   private static void drawShortButton(Graphics g, boolean selected, int x, int y) {
      DrawUtil.drawTransformedRegion(g, GameView.shortButtonImage, 0, GameView.shortButtonImage.getHeight() * (selected ? 1 : 0) / 2, GameView.shortButtonImage.getWidth(), GameView.shortButtonImage.getHeight() / 2, 0, x, y);
   }

   /**
    * menuTitleImage is seven equal strips; index picks one, drawn at a fixed header position.
    */
   private static void drawMenuTitle(Graphics g, int index) {
      DrawUtil.drawTransformedRegion(g, GameView.menuTitleImage, 0, GameView.menuTitleImage.getHeight() * index / 7, GameView.menuTitleImage.getWidth(), GameView.menuTitleImage.getHeight() / 7, 0, 92, 6);
   }

   /**
    * Builds a width x height overlay with every pixel set to color and alpha processing on, so the
    * colour's alpha byte takes effect; dropping the old references first lets the previous buffer
    * be reclaimed before the new array is allocated.
    */
   public static void createOverlay(int width, int height, int color) {
      overlayPixels = null;
      overlayImage = null;
      overlayPixels = new int[width * height];
      for (int i = 0; i < overlayPixels.length; i++) {
         overlayPixels[i] = color;
      }
      overlayImage = Image.createRGBImage(overlayPixels, width, height, true);
   }

   public static void clearOverlay() {
      overlayPixels = null;
      overlayImage = null;
   }

   /**
    * Anchor 0 counts as TOP|LEFT in MIDP, so x, y is the overlay's top-left corner.
    */
   private static void drawOverlay(Graphics g, int x, int y) {
      if (overlayImage != null) {
         g.drawImage(overlayImage, x, y, 0);
         return;
      }
      DrawUtil.fillRectClipped(g, 0, x, y, overlayPixels[0], overlayPixels[1]);
   }

   /**
    * Portrait for member id from headImages, drawn without transform.
    */
   public static void drawHead(Graphics g, int id, int x, int y) {
      DrawUtil.drawImageTransformed(g, GameView.headImages[id], x, y, 0);
   }

   /**
    * attrWordImage holds four equal strips; strip index goes on the row whose value drawAttributes
    * reads from the matching getter.
    */
   private static void drawAttrLabel(Graphics g, int index, int x, int y) {
      DrawUtil.drawTransformedRegion(g, GameView.attrWordImage, 0, GameView.attrWordImage.getHeight() * index / 4, GameView.attrWordImage.getWidth(), GameView.attrWordImage.getHeight() / 4, 0, x, y);
   }

   /**
    * Four 24-pixel rows from y = 156, each a long button with its label; values are drawn 6 pixels
    * below each row's top at x = 72.
    */
   private void drawAttributes(Graphics g, BattleUnit unit, int x, int y) {
      for (int i = 0; i < 4; i++) {
         drawLongButton(g, false, 30, 156 + i * 24);
         drawAttrLabel(g, i, 40, 156 + i * 24);
      }
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getStrength(), 72, 162, 8, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getAgility(), 72, 186, 8, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getIntellect(), 72, 210, 8, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getLuck(), 72, 234, 8, 0);
   }

   /**
    * Shows progress from stats[19] to stats[20] with stats[18] as the current value, as
    * current/needed text and a bar of proportional width. With 150, 100 and 300 and a 200-pixel
    * line, 50/200 gives a 50-pixel bar.
    */
   private static void drawExpBar(Graphics g, BattleUnit unit, int x, int y) {
      int current = unit.stats[18] - unit.stats[19];
      int needed = unit.stats[20] - unit.stats[19];
      DrawUtil.drawDigitString(g, GameView.numImage, current + "/" + needed, 92, 130, 8, 0);
      int width = current * GameView.expLineImage.getWidth() / needed;
      DrawUtil.drawImageTransformed(g, GameView.expFrameImage, 72, 132, 0);
      DrawUtil.drawTransformedRegion(g, GameView.expLineImage, 0, 0, width, GameView.expLineImage.getHeight(), 0, 90, 142);
   }

   /**
    * Equipment page for one member: the first half of equipIds as long buttons every 26 pixels
    * from y = 64, the second half on the two-state wordBgImage from y = 176 with the text colour
    * switched for the selected row, then the four attribute values and the scrolling description
    * of the item in the selected slot.
    */
   private void drawEquipPanel(Graphics g, BattleUnit unit, int selected) {
      drawMenuTitle(g, menuIndex);
      if (GameView.partySize > 1) {
         GameView.drawNameBar(g, unit.id, 46, 32);
         drawSwitchArrows(g, 26, 34);
      }
      DrawUtil.drawImageTransformed(g, GameView.playerImages[unit.id], 46, 56, 0);
      for (int i = 0; i < unit.equipIds.length / 2; i++) {
         drawLongButton(g, i == selected, 132, 64 + i * 26);
         drawSlotLabel(g, i, 102, 66 + i * 26);
         DrawUtil.drawText(g, Inventory.getItemName(unit.equipIds[i]), 134, 66 + i * 26 - 2, 0);
      }
      for (int i = unit.equipIds.length / 2; i < unit.equipIds.length; i++) {
         int rowY = 176 + 26 * (i - unit.equipIds.length / 2);
         DrawUtil.drawTransformedRegion(g, GameView.wordBgImage, 0, GameView.wordBgImage.getHeight() * (i == selected ? 1 : 0) / 2, GameView.wordBgImage.getWidth(), GameView.wordBgImage.getHeight() / 2, 0, 128, rowY);
         drawSlotLabel(g, i, 112, rowY);
         DrawUtil.drawText(g, Inventory.getItemName(unit.equipIds[i]), 144, rowY, i == selected ? 0 : 16777215);
      }
      for (int i = 0; i < 4; i++) {
         drawTitleBar(g, 5, 16, 162 + i * 24);
         drawAttrLabel(g, i, 26, 160 + i * 24);
      }
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getStrength(), 54, 166, 8, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getAgility(), 54, 190, 8, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getIntellect(), 54, 214, 8, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getLuck(), 54, 238, 8, 0);
      drawDescription(g, Inventory.getItemDescription(unit.equipIds[selected]));
      drawSoftKeys(g);
   }

   /**
    * Upgrade cost panel over the overlay at y = 100: each row shows have/need for points
    * (stats[21]), gold and the slot's material, using the costs stored when state 11 was entered,
    * then a two-option choice with a bar behind the selected option.
    */
   private void drawUpgradePanel(Graphics g, BattleUnit unit, int slot, int choice) {
      drawOverlay(g, 0, 100);
      // The value column starts three font heights right of the labels at x = 64.
      int valueX = 64 + GameView.fontHeight * 3;
      DrawUtil.drawTextWithAlignment(g, "\u5347\u7ea7\u6240\u9700", 120, 116, 16777215, 17);
      int rowY = 124 + GameView.fontHeight;
      DrawUtil.drawText(g, "\u4fee  \u4e3a", 64, rowY, 16777215);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.stats[21] + "/" + this.upgradeCost, valueX, rowY + 4, 8, 0);
      rowY = 124 + (GameView.fontHeight << 1);
      DrawUtil.drawText(g, "\u91d1  \u94b1", 64, rowY, 16777215);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + Inventory.getGold() + "/" + this.goldCost, valueX, rowY + 4, 8, 0);
      rowY = 124 + GameView.fontHeight * 3;
      DrawUtil.drawText(g, Inventory.getItemName(Inventory.getMaterialId(unit.equipIds[slot])), 64, rowY, 16777215);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getMaterialCount(slot) + "/" + this.materialCost, valueX, rowY + 4, 8, 0);
      int choiceY = 124 + GameView.fontHeight * 5;
      String[] options = new String[]{"\u662f", "\u5426"};
      DrawUtil.fillRectClipped(g, 15335312, 0, choiceY + choice * GameView.fontHeight, 240, GameView.fontHeight);
      for (int i = 0; i < options.length; i++) {
         DrawUtil.drawTextWithAlignment(g, options[i], 120, choiceY + i * GameView.fontHeight, i == choice ? 16711680 : 16777215, 17);
      }
   }

   /**
    * Bag page: three tabs, the selected one using the lower half of the button image, then the
    * filtered list, the gold total and the soft keys.
    */
   private void drawBagPanel(Graphics g, int tab, int cursor) {
      drawMenuTitle(g, menuIndex);
      String[] tabs = new String[]{"\u88c5  \u5907", "\u9053  \u5177", "\u7279  \u6b8a"};
      // Equal gaps around the tabs: with a 60-pixel button, (240 - 180) / 4 = 15, so tabs start at
      // 15, 90 and 165.
      int gap = (240 - GameView.shortButtonImage.getWidth() * tabs.length) / (tabs.length + 1);
      for (int i = 0; i < tabs.length; i++) {
         int offset = i * (gap + GameView.shortButtonImage.getWidth());
         DrawUtil.drawTransformedRegion(g, GameView.shortButtonImage, 0, GameView.shortButtonImage.getHeight() * (tab == i ? 1 : 0) / 2, GameView.shortButtonImage.getWidth(), GameView.shortButtonImage.getHeight() / 2, 0, gap + offset, 26);
         DrawUtil.drawText(g, tabs[i], gap + offset + 4, 30, 0);
      }
      this.drawBagList(g, 40, 56, tab, cursor);
      drawGold(g, 88, 290);
      drawSoftKeys(g);
   }

   /**
    * Money icon with the gold total 4 pixels right of it, both on the bottom row.
    */
   public static void drawGold(Graphics g, int x, int y) {
      DrawUtil.drawImageTransformed(g, GameView.moneyImage, x, 290, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + Inventory.getGold(), x + GameView.moneyImage.getWidth() + 4, 294, 8, 0);
   }

   /**
    * Mode 1 list: equipSlot is the type filter (byCategory false) and only items canEquip accepts
    * for the hero appear; values sit 116 pixels right of the names.
    */
   private void drawEquipList(Graphics g, int x, int y, int cursor) {
      this.drawItemList(g, Inventory.itemNames, Inventory.items, 0, this.equipSlot, false, 1, x, x + 116, y, cursor);
   }

   /**
    * Mode 0 list with the tab as category filter, at columns 40 and 156 from y = 56.
    */
   public final void drawBagList(Graphics g, int x, int y, int tab, int cursor) {
      this.drawItemList(g, Inventory.itemNames, Inventory.items, 0, tab, true, 0, 40, 156, 56, cursor);
   }

   private static void drawSlotLabel(Graphics g, int index, int x, int y) {
      DrawUtil.drawTransformedRegion(g, GameView.equipNameImage, 0, GameView.equipNameImage.getHeight() * index / 4, GameView.equipNameImage.getWidth(), GameView.equipNameImage.getHeight() / 4, 0, x, y);
   }

   /**
    * Skill page: list at y = 56, the stats[21] point total after its label at the bottom, and the
    * soft keys.
    */
   private static void drawSkillPanel(Graphics g, BattleUnit unit, int x, int cursor, boolean showAll, boolean showMpCost) {
      drawMenuTitle(g, menuIndex);
      drawSkillList(g, unit, 56, cursor, showAll, showMpCost);
      String label = "\u4fee\u4e3a\u70b9  ";
      DrawUtil.drawText(g, label, 74, 290, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.stats[21], 74 + GameView.font.stringWidth(label), 294, 8, 0);
      drawSoftKeys(g);
   }

   /**
    * Two tabs with three equal gaps; selected decides which tab uses the lower button half.
    */
   private static void drawSkillTabs(Graphics g, int selected, int y) {
      int gap = (240 - (GameView.shortButtonImage.getWidth() << 1)) / 3;
      String[] tabs = new String[]{"\u4f7f  \u7528", "\u5347  \u7ea7"};
      for (int i = 0; i < 2; i++) {
         drawShortButton(g, i == selected, gap + (gap + GameView.shortButtonImage.getWidth()) * i, 28);
         DrawUtil.drawText(g, tabs[i], gap + 4 + (gap + GameView.shortButtonImage.getWidth()) * i, 32, 0);
      }
   }

   /**
    * Lists skills from index scrollOffset, up to eight rows. A skill shows when it is not hidden
    * and its level is non-zero, or whenever showAll is set; level 0 draws a placeholder string
    * instead of digits. The right column is the MP cost with showMpCost and the upgrade cost
    * otherwise. The down arrow's limit is a fixed 6 with showAll and the usable count minus one
    * otherwise, and the description comes from getSkillIndex at cursor + scrollOffset.
    */
   public static void drawSkillList(Graphics g, BattleUnit unit, int y, int cursor, boolean showAll, boolean showMpCost) {
      short[][] skills = unit.skills;
      int row = 0;
      drawTableHeader(g, showMpCost ? 1 : 2, y);
      int top = y + GameView.fontHeight;
      for (int i = scrollOffset; i < unit.skills.length; i++) {
         if (!unit.isSkillHidden(i) && unit.getSkillLevel(i) != 0 || showAll) {
            DrawUtil.drawText(g, Skill.names[skills[i][0]], 16, top + GameView.fontHeight * row, row == cursor ? 16711680 : 0);
            if (unit.getSkillLevel(i) > 0) {
               DrawUtil.drawDigitString(g, GameView.numImage, "" + unit.getSkillLevel(i), 110, top + GameView.fontHeight * row + 4, 8, 0);
            } else {
               DrawUtil.drawTextWithAlignment(g, "\u65e0", 116, top + GameView.fontHeight * row, 0, 17);
            }
            if (showMpCost) {
               DrawUtil.drawDigitString(g, GameView.numImage, "" + Skill.getMpCost(unit.skills[i]), 160, top + GameView.fontHeight * row + 4, 8, 0);
            } else {
               DrawUtil.drawDigitString(g, GameView.numImage, "" + Skill.getUpgradeCost(unit.skills[i]), 160, top + GameView.fontHeight * row + 4, 8, 0);
            }
            if (row >= 7) {
               break;
            }
            row++;
         }
      }
      int last = showAll ? 6 : unit.getSkillCount(false) - 1;
      drawScrollArrows(g, cursor + scrollOffset > 0, cursor + scrollOffset < last);
      if (unit.getSkillCount(showAll) > 0) {
         int index = unit.getSkillIndex(cursor + scrollOffset, showAll);
         drawDescription(g, Skill.getDescription(unit.skills[index]));
      }
   }

   /**
    * Centres a three-tile-high panel on x = 120, sized at 16 pixels per character plus one spare
    * column each side: 4 characters give 6 columns, 96 pixels, starting at x = 72. A null text
    * draws nothing.
    */
   public static void drawMessageBox(Graphics g, String text) {
      if (text != null) {
         int columns = text.length() + 2;
         int left = 120 - (columns << 4) / 2;
         DrawUtil.drawPanel(g, GameView.battleUiImage, null, left, 88, columns, 3);
         DrawUtil.drawTextWithAlignment(g, text, 120, 104, 0, 17);
      }
   }

   /**
    * Same as drawMessageBox with four tile rows, sized to the longer line; second must be non-null
    * whenever first is, because its length is read.
    */
   public static void drawTwoLineMessage(Graphics g, String first, String second) {
      if (first != null) {
         int columns = (first.length() > second.length() ? first.length() : second.length()) + 2;
         int left = 120 - (columns << 4) / 2;
         DrawUtil.drawPanel(g, GameView.battleUiImage, null, left, 88, columns, 4);
         DrawUtil.drawTextWithAlignment(g, first, 120, 104, 0, 17);
         DrawUtil.drawTextWithAlignment(g, second, 120, 120, 0, 17);
      }
   }

   /**
    * Choice list over the overlay at y = 100: title on the first line, options from 100 + 2 *
    * fontHeight + 12, one per font height, with a bar behind choice and its option drawn in
    * another colour.
    */
   private void drawChoiceMenu(Graphics g, String title, String[] options, int choice) {
      drawOverlay(g, 0, 100);
      DrawUtil.drawTextWithAlignment(g, title, 120, 116, 16777215, 17);
      int top = 100 + (GameView.fontHeight << 1);
      top += 12;
      DrawUtil.fillRectClipped(g, 15335312, 0, top + choice * GameView.fontHeight, 240, GameView.fontHeight);
      for (int i = 0; i < options.length; i++) {
         DrawUtil.drawTextWithAlignment(g, options[i], 120, top + i * GameView.fontHeight, i == choice ? 16711680 : 16777215, 17);
      }
   }

   /**
    * Quest page: the current mission at the top (questIndex 0), sub-missions from scrollOffset
    * below it (questIndex n is row n - 1), then the wrapped questLines. The loop stops after eight
    * sub-mission rows, and the description header sits five font heights below the list start.
    */
   private void drawQuestPanel(Graphics g) {
      drawMenuTitle(g, menuIndex);
      drawTitleBar(g, 14, 8, 56);
      DrawUtil.drawText(g, "\u4efb\u52a1\u540d\u79f0", 24, 56, 0);
      DrawUtil.drawText(g, MissionData.getCurrentMissionName(), 16, 76, this.questIndex == 0 ? 16711680 : 0);
      int listY = 76 + GameView.fontHeight;
      for (int i = 0; i < MissionData.entries.size(); i++) {
         DrawUtil.drawText(g, MissionData.getSubMissionName(i + scrollOffset), 16, listY + GameView.fontHeight * i, this.questIndex - 1 == i ? 16711680 : 0);
         if (i == 7) {
            break;
         }
      }
      int detailY = listY + GameView.fontHeight * 5;
      drawTitleBar(g, 14, 8, detailY);
      DrawUtil.drawText(g, "\u4efb\u52a1\u8bf4\u660e", 24, detailY, 0);
      detailY += 20;
      if (questLines != null) {
         for (int i = 0; i < questLines.length; i++) {
            DrawUtil.drawText(g, questLines[i], 16, detailY + i * GameView.fontHeight, 0);
         }
      }
      boolean canScrollUp = this.questIndex + scrollOffset > 0;
      // Both arrows compare questIndex + scrollOffset with the number of entries.
      boolean canScrollDown = this.questIndex + scrollOffset < MissionData.entries.size();
      drawScrollArrowsAt(g, canScrollUp, canScrollDown, 200, 80, 160);
      drawSoftKeys(g);
   }

   /**
    * Five long buttons 32 pixels apart, centred horizontally, with labels centred on x = 120.
    */
   private static void drawMainMenu(Graphics g, int selected) {
      drawMenuTitle(g, menuIndex);
      String[] items = new String[]{"\u5b58\u50a8\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u97f3\u4e50\u5f00\u5173",
            "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
      for (int i = 0; i < 5; i++) {
         drawLongButton(g, i == selected, (240 - GameView.wordBg1Image.getWidth()) / 2, 52 + i * 32);
         DrawUtil.drawTextWithAlignment(g, items[i], 120, 53 + i * 32, 0, 17);
      }
      drawSoftKeys(g);
   }

   /**
    * One 72-pixel box per save slot at 76-pixel steps showing saveNames and saveInfos; the
    * selected slot gets another fill and text colour.
    */
   private static void drawSaveSlots(Graphics g, int selected) {
      for (int i = 0; i < GameView.saveNames.length; i++) {
         DrawUtil.fillRectClipped(g, selected == i ? 15335312 : 10140377, 16, 48 + i * 76, 208, 72);
         DrawUtil.drawTextWithAlignment(g, GameView.saveNames[i], 120, 52 + i * 76, i == selected ? 16711680 : 0, 17);
         DrawUtil.drawTextWithAlignment(g, GameView.saveInfos[i], 120, 52 + GameView.fontHeight + i * 76, i == selected ? 16711680 : 0, 17);
      }
      drawSoftKeys(g);
   }

   private static void drawSaveSuccess(Graphics g) {
      DrawUtil.drawPanel(g, GameView.battleUiImage, null, 72, 80, 6, 3);
      DrawUtil.drawTextWithAlignment(g, "\u5b58\u6863\u6210\u529f", 120, 96, 0, 17);
   }

   /**
    * Per-frame input step: a visible message takes all input first; otherwise the handler for
    * state runs, and most cases act on the first matching key and then break.
    */
   public final void updateScreen(GameView world) {
      if (messageActive) {
         updateMessage();
         return;
      }
      switch (state) {
         case 0:
            // Keys are ignored while the sprite plays action 0 or 1; action 1 is the one cancel
            // starts and paint treats as leaving the menu.
            if (GameView.tubiaoSprite.action != 0 && GameView.tubiaoSprite.action != 1) {
               // Rotation wraps over the six entries (0 after 5, 5 before 0) and plays action 8;
               // redrawPending makes paint finish it before choosing the new idle action.
               if (GameView.isKeyLeft() || GameView.isKeyUp()) {
                  if (menuIndex > 0) {
                     menuIndex--;
                  } else {
                     menuIndex = 5;
                  }
                  redrawPending = true;
                  GameView.tubiaoSprite.setAction((byte) 8);
                  break;
               }
               if (GameView.isKeyRight() || GameView.isKeyDown()) {
                  if (menuIndex < 5) {
                     menuIndex++;
                  } else {
                     menuIndex = 0;
                  }
                  redrawPending = true;
                  GameView.tubiaoSprite.setAction((byte) 8);
                  break;
               }
               if (!GameView.isKeyConfirm() && !GameView.isKeyFire()) {
                  if (GameView.isKeyCancel()) {
                     GameView.tubiaoSprite.resetAction();
                     GameView.tubiaoSprite.setAction((byte) 1);
                  }
               } else {
                  // Entries 0 to 2 need a member first: an overlay the size of one status frame is
                  // built for the unselected members and hero selection (8) opens, which later
                  // enters menuIndex + 1. Entries 3 to 5 go straight to states 4 to 6.
                  if (menuIndex < 3) {
                     createOverlay(GameView.statusSprites[0].getFrameWidth(), GameView.statusSprites[0].getFrameHeight(), 1677721600);
                     state = 8;
                  } else {
                     state = (byte) (menuIndex + 1);
                  }
                  // The quest page needs its description wrapped before its first draw.
                  if (state == 5) {
                     setQuestLines(this.questIndex == 0 ? MissionData.getCurrentMissionDescription() : MissionData.getSubMissionDetail(this.questIndex - 1));
                  }
               }
            }
            break;
         // Status page: left steps back through the party; right, fire and confirm step forward,
         // except that with a single member they return to hero selection as cancel does.
         case 1:
            if (GameView.isKeyLeft()) {
               if (this.heroIndex > 0) {
                  this.heroIndex--;
               } else {
                  this.heroIndex = (byte) (GameView.partySize - 1);
               }
               break;
            }
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm() && !GameView.isKeyRight()) {
               if (GameView.isKeyCancel()) {
                  createOverlay(GameView.statusSprites[0].getFrameWidth(), GameView.statusSprites[0].getFrameHeight(), 1677721600);
                  state = 8;
               }
               break;
            }
            if (GameView.partySize > 1) {
               if (this.heroIndex < GameView.partySize - 1) {
                  this.heroIndex++;
               } else {
                  this.heroIndex = 0;
               }
               break;
            }
            createOverlay(GameView.statusSprites[0].getFrameWidth(), GameView.statusSprites[0].getFrameHeight(), 1677721600);
            state = 8;
            break;
         // Equipment page: up/down cycle slots 0..3, left/right change member, and each change
         // restarts the description scroll.
         case 2: {
            if (GameView.isKeyUp()) {
               if (this.equipSlot > 0) {
                  this.equipSlot--;
               } else {
                  this.equipSlot = 3;
               }
               textScroll = 0;
               break;
            }
            if (GameView.isKeyDown()) {
               if (this.equipSlot < 3) {
                  this.equipSlot++;
               } else {
                  this.equipSlot = 0;
               }
               textScroll = 0;
               break;
            }
            if (GameView.isKeyLeft()) {
               if (this.heroIndex > 0) {
                  this.heroIndex--;
               } else {
                  this.heroIndex = (byte) (GameView.partySize - 1);
               }
               textScroll = 0;
               break;
            }
            if (GameView.isKeyRight()) {
               if (this.heroIndex < GameView.partySize - 1) {
                  this.heroIndex++;
               } else {
                  this.heroIndex = 0;
               }
               textScroll = 0;
               break;
            }
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  createOverlay(GameView.statusSprites[0].getFrameWidth(), GameView.statusSprites[0].getFrameHeight(), 1677721600);
                  resetTextScroll();
                  state = 8;
               }
               break;
            }
            // Slots 0 and 1 open the upgrade panel when canUpgradeSlot allows, after storing the
            // three costs it will show; slots 2 and 3 open the change/remove menu under a shorter
            // overlay.
            if (this.equipSlot < 2) {
               if (GameView.party[this.heroIndex].canUpgradeSlot(this.equipSlot)) {
                  BattleUnit hero = GameView.party[this.heroIndex];
                  this.upgradeCost = Inventory.getRequiredPoints(hero.equipIds[this.equipSlot]);
                  this.goldCost = Inventory.itemValue(hero.equipIds[this.equipSlot]);
                  this.materialCost = hero.getMaterialCost(this.equipSlot);
                  textScroll = 0;
                  createOverlay(240, 180, -1442840576);
                  state = 11;
                  break;
               }
               showMessage("\u7b49\u7ea7\u5df2\u6ee1");
               break;
            }
            textScroll = 0;
            createOverlay(240, 100, -1442840576);
            state = 10;
            break;
         }
         case 3:
            this.updateSkillUse(false);
            break;
         case 4:
            this.updateBag(Inventory.getListSize(this.tabIndex));
            break;
         case 5:
            this.updateQuestList(MissionData.entries.size());
            break;
         case 6:
            this.updateMainMenu();
            break;
         // Hero selection: movement and confirm are tested in the same frame, so a direction and
         // confirm held together move first and then open the page for the new member.
         case 8:
            if (!GameView.isKeyUp() && !GameView.isKeyLeft()) {
               if (GameView.isKeyDown() || GameView.isKeyRight()) {
                  if (this.heroIndex < GameView.partySize - 1) {
                     this.heroIndex++;
                  } else {
                     this.heroIndex = 0;
                  }
               }
            } else {
               if (this.heroIndex > 0) {
                  this.heroIndex--;
               } else {
                  this.heroIndex = (byte) (GameView.partySize - 1);
               }
            }
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  // Back to the ring under a full-screen overlay.
                  createOverlay(240, 320, 1677721600);
                  state = 0;
               }
               break;
            }
            // menuIndex 0, 1 and 2 lead to states 1, 2 and 3; the chosen member is copied to
            // selectedHero for the skill pages.
            state = (byte) (menuIndex + 1);
            this.selectedHero = this.heroIndex;
            break;
         // Change/remove menu: choice 0 opens the equipment list only if something equipable
         // exists, choice 1 returns the equipped item to the bag, empties the slot with -1 and
         // recomputes stats.
         case 10: {
            this.toggleChoice();
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  resetTextScroll();
                  state = 2;
               }
               break;
            }
            if (this.choiceIndex == 0) {
               if (Inventory.countEquipable(this.equipSlot, GameView.party[this.heroIndex].id) > 0) {
                  resetTextScroll();
                  state = 13;
                  break;
               }
               showMessage("\u65e0\u88c5\u5907");
               resetTextScroll();
               state = 2;
               break;
            }
            BattleUnit hero = GameView.party[this.heroIndex];
            Inventory.addItemCount(hero.equipIds[this.equipSlot], (short) 1);
            hero.equipIds[this.equipSlot] = -1;
            Inventory.rebuildStats();
            resetTextScroll();
            state = 2;
            break;
         }
         case 11:
            this.updateUpgrade();
            break;
         // Equipment list: the cursor is limited to min(count - 1, 7), beyond which scrollOffset
         // moves; with 12 items the cursor stops at 7 and scrolling stops at offset 4 (7 + 4 =
         // 11). Confirm equips the item at the absolute index and resets the list.
         case 13: {
            int count = Inventory.countEquipable(this.equipSlot, GameView.party[this.heroIndex].id);
            if (GameView.isKeyUp()) {
               if (this.equipCursor > 0) {
                  this.equipCursor--;
               } else if (scrollOffset > 0) {
                  scrollOffset--;
               }
               resetTextScroll();
               break;
            }
            if (GameView.isKeyDown()) {
               if (this.equipCursor < (8 > count ? count - 1 : 7)) {
                  this.equipCursor++;
               } else if (this.equipCursor + scrollOffset < count - 1) {
                  scrollOffset++;
               }
               resetTextScroll();
               break;
            }
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  this.equipCursor = 0;
                  scrollOffset = 0;
                  resetTextScroll();
                  state = 2;
               }
               break;
            }
            equipItem(GameView.party[this.heroIndex], this.equipSlot, Inventory.findEquipIndex(Inventory.items, this.equipCursor + scrollOffset, GameView.party[this.heroIndex].id, this.equipSlot));
            this.equipCursor = 0;
            scrollOffset = 0;
            resetTextScroll();
            state = 2;
            break;
         }
         case 19:
            this.updateItemTarget();
            break;
         case 21:
            this.updateSaveSlot(world);
            break;
         case 22:
            updateSaveDone(world);
            break;
         case 23:
            this.updateLoadSlot(world);
            break;
         case 25:
            this.updateMusicToggle();
            break;
         case 27:
            updateExitPrompt(world);
            break;
         case 31:
            this.updateSkillUpgradeList();
            break;
         case 32:
            this.updateSkillTarget();
            break;
         case 33:
            this.confirmSkillUpgrade();
            break;
         case 35:
            updateQuestDetail();
            break;
         case 36:
            this.updateHelp();
            break;
         case 100:
            world.handleMenuInput(true);
            break;
         case 101:
            this.updateTitleLoadSlot(world);
            break;
         case 102:
            this.updateTitleHelp();
            break;
         case 103:
            updateTitleAbout();
            break;
         case 104:
            this.updateTitleMusic();
            break;
         case 105:
            updateExitGame();
            break;
         case 106:
            updateMoreGames(world);
            break;
         case 110:
            this.updateAcceptQuest(world);
            break;
         case 111:
            this.updateCompleteQuest(world);
            break;
         default:
            break;
      }
   }

   /**
    * Upgrade panel input: confirm with choice 0 checks points, gold and materials in that order,
    * and the first shortage shows a message with the purchase offer, sets nextState 11 and passes
    * a code to BattleBonus. When all suffice the costs are paid and the slot's item id grows by
    * one, so an upgrade is the next item id. Confirm leaves for state 2, and accepting the offer
    * later moves to 11.
    */
   private void updateUpgrade() {
      this.toggleChoice();
      if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
         if (this.choiceIndex == 0) {
            if (GameView.party[this.heroIndex].stats[21] >= this.upgradeCost) {
               if (Inventory.getGold() >= this.goldCost) {
                  if (GameView.party[this.heroIndex].getMaterialCount(this.equipSlot) >= this.materialCost) {
                     BattleUnit hero = GameView.party[this.heroIndex];
                     if (hero.stats[21] >= this.upgradeCost) {
                        // Amounts are passed negated to deduct them, the same convention the sell
                        // path relies on when it credits gold with a positive amount.
                        hero.spendPoints(-this.upgradeCost);
                     }
                     Inventory.spendGold(-this.goldCost);
                     short material = (short) Inventory.getMaterialId(hero.equipIds[this.equipSlot]);
                     short needed = (short) hero.getMaterialCost(this.equipSlot);
                     if (Inventory.getItemCount(material) >= needed) {
                        Inventory.addItemCount(material, (short) -needed);
                     }
                     if (hero.canUpgradeSlot(this.equipSlot)) {
                        hero.equipIds[this.equipSlot]++;
                     }
                     Inventory.rebuildStats();
                  } else {
                     showMessage("\u6750\u6599\u4e0d\u8db3");
                     showConfirm = true;
                     nextState = 11;
                     GameView.menuController.messageBox.show("2");
                     BattleBonus.show((byte) 4);
                  }
               } else {
                  showMessage("\u91d1\u94b1\u4e0d\u8db3");
                  showConfirm = true;
                  nextState = 11;
                  GameView.menuController.messageBox.show("2");
                  BattleBonus.show((byte) 3);
               }
            } else {
               showMessage("\u4fee\u4e3a\u4e0d\u8db3");
               showConfirm = true;
               nextState = 11;
               GameView.menuController.messageBox.show("2");
               BattleBonus.show((byte) 5);
            }
         }
         state = 2;
      }
      // Cancel goes back to the equipment page and resets the choice.
      if (GameView.isKeyCancel()) {
         state = 2;
         this.choiceIndex = 0;
      }
   }

   /**
    * Puts the item at inventory row index into slot: one unit leaves its stack and the previously
    * equipped id goes back to the bag, while index -1 just empties the slot. After rebuildStats,
    * HP (stats[1]) and MP (stats[5]) are lowered to the new maxima, so taking off gear that raised
    * them cannot leave values above the cap.
    */
   private static void equipItem(BattleUnit unit, byte slot, int index) {
      short itemId = -1;
      if (index != -1) {
         itemId = Inventory.items[index][0];
         Inventory.items[index][1]--;
         Inventory.addItemCount(unit.equipIds[slot], (short) 1);
      }
      unit.equipIds[slot] = itemId;
      Inventory.rebuildStats();
      if (unit.stats[1] > unit.getMaxHp()) {
         unit.stats[1] = unit.getMaxHp();
      }
      if (unit.stats[5] > unit.getMaxMp()) {
         unit.stats[5] = unit.getMaxMp();
      }
   }

   /**
    * Moves the skill-list cursor; last is the index of the last entry. The visible window is 8
    * rows (skillCursor 0..7). Past the window edge, scrollOffset moves instead, so skillCursor +
    * scrollOffset is the absolute index. Example: last = 12 shows rows 0..7, and down from row 7
    * scrolls until the offset reaches 5.
    */
   public static void moveListCursor(int last) {
      if (GameView.isKeyUp()) {
         if (skillCursor > 0) {
            skillCursor--;
         } else if (scrollOffset > 0) {
            scrollOffset--;
         }
         textScroll = 0;
         return;
      }
      if (GameView.isKeyDown()) {
         if (skillCursor < (8 > last ? last : 7)) {
            skillCursor++;
         } else if (skillCursor + scrollOffset < last) {
            scrollOffset++;
         }
         textScroll = 0;
      }
   }

   /**
    * Skill use tab: the cursor limit uses the count of usable skills, and left/right switch to the
    * upgrade tab (31) with cursors reset. Confirm resolves the absolute skill index, decides
    * single or party target, and opens target selection (32) only for field-usable skills with a
    * level above 0.
    */
   private void updateSkillUse(boolean upgrading) {
      moveListCursor(GameView.party[this.heroIndex].getSkillCount(false) - 1);
      if (!GameView.isKeyLeft() && !GameView.isKeyRight()) {
         if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
            if (GameView.isKeyCancel()) {
               createOverlay(GameView.statusSprites[0].getFrameWidth(), GameView.statusSprites[0].getFrameHeight(), 1677721600);
               state = 8;
               skillCursor = 0;
               scrollOffset = 0;
            }
            return;
         }
         this.skillIndex = GameView.party[this.heroIndex].getSkillIndex(skillCursor + scrollOffset, false);
         this.singleTarget = GameView.party[this.heroIndex].needsTarget(this.skillIndex);
         this.targetIndex = (byte) (this.singleTarget ? 0 : -1);
         BattleUnit hero = GameView.party[this.heroIndex];
         if (Skill.isFieldUsable(hero.skills[this.skillIndex][0]) && hero.skills[this.skillIndex][1] > 0) {
            state = 32;
            return;
         }
         showMessage("\u6b64\u6280\u80fd\u65e0\u6cd5\u4f7f\u7528");
         return;
      }
      skillCursor = 0;
      scrollOffset = 0;
      textScroll = 0;
      state = 31;
   }

   /**
    * Up/down wrap targetIndex over the party, but only for single-target actions; -1 for a
    * party-wide action stays as it is.
    */
   private void moveTargetCursor() {
      if (this.singleTarget) {
         if (GameView.isKeyUp()) {
            if (this.targetIndex > 0) {
               this.targetIndex--;
            } else {
               this.targetIndex = (byte) (GameView.partySize - 1);
            }
         } else if (GameView.isKeyDown()) {
            if (this.targetIndex < GameView.partySize - 1) {
               this.targetIndex++;
            } else {
               this.targetIndex = 0;
            }
         }
      }
   }

   /**
    * Pays the skill's MP, then heals by the skill's rate as a percentage of each target's maximum
    * HP: maxHp 400 at rate 25 heals 400 * 25 / 100 = 100. Multiplying before dividing keeps rates
    * below 100 from rounding to 0. A failed payment shows a message, and either way the target
    * resets and the use tab returns.
    */
   private void updateSkillTarget() {
      this.moveTargetCursor();
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            this.targetIndex = 0;
            state = 3;
         }
         return;
      }
      if (GameView.party[this.heroIndex].spendMp(Skill.getMpCost(GameView.party[this.heroIndex].skills[this.skillIndex]))) {
         if (this.singleTarget) {
            GameView.party[this.targetIndex].heal(GameView.party[this.targetIndex].getMaxHp() * Skill.getRate(GameView.party[this.heroIndex].skills[this.skillIndex]) / 100);
         } else {
            for (int i = 0; i < GameView.partySize; i++) {
               GameView.party[i].heal(GameView.party[i].getMaxHp() * Skill.getRate(GameView.party[this.heroIndex].skills[this.skillIndex]) / 100);
            }
         }
      } else {
         showMessage("\u6c14\u4e0d\u8db3");
      }
      this.targetIndex = 0;
      state = 3;
   }

   /**
    * Upgrade tab: left/right switch back to the use tab but do not return, so a confirm in the
    * same frame is still handled. Only absolute indices 0 to 5 can be upgraded, and confirming one
    * opens the yes/no prompt (33) over a fresh overlay.
    */
   private void updateSkillUpgradeList() {
      moveListCursor(GameView.party[this.heroIndex].getSkillCount(true) - 1);
      if (GameView.isKeyLeft() || GameView.isKeyRight()) {
         skillCursor = 0;
         scrollOffset = 0;
         textScroll = 0;
         state = 3;
      }
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            skillCursor = 0;
            scrollOffset = 0;
            textScroll = 0;
            createOverlay(GameView.statusSprites[0].getFrameWidth(), GameView.statusSprites[0].getFrameHeight(), 1677721600);
            state = 8;
         }
         return;
      }
      textScroll = 0;
      if (skillCursor + scrollOffset < 6) {
         createOverlay(240, 100, -1442840576);
         state = 33;
         return;
      }
      showMessage("\u6b64\u6280\u80fd\u4e0d\u80fd\u5347\u7ea7");
   }

   /**
    * Yes spends stats[21] points equal to the upgrade cost and raises the level, while a shortfall
    * shows the purchase offer with nextState 31; yes, no and cancel all end on the upgrade tab.
    */
   private void confirmSkillUpgrade() {
      this.toggleChoice();
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            state = 31;
         }
         return;
      }
      if (this.choiceIndex == 0) {
         BattleUnit hero = GameView.party[this.heroIndex];
         int index = skillCursor + scrollOffset;
         boolean paid;
         if (hero.stats[21] >= Skill.getUpgradeCost(hero.skills[index])) {
            paid = true;
         } else {
            paid = false;
         }
         if (paid) {
            // Skill level is capped at 5; at level 5 nothing is spent.
            if (hero.skills[index][1] < 5) {
               hero.spendPoints(-Skill.getUpgradeCost(hero.skills[index]));
               hero.skills[index][1]++;
            }
         } else {
            state = 31;
            showMessage("\u4fee\u4e3a\u4e0d\u8db3");
            showConfirm = true;
            nextState = 31;
            BattleBonus.show((byte) 5);
         }
         state = 31;
         return;
      }
      state = 31;
   }

   /**
    * Same window rule as moveListCursor, but count is the number of entries: the cursor goes up to
    * min(count - 1, 7), then scrollOffset while cursor + scrollOffset < count - 1. With count 3
    * the cursor stops at 2 and never scrolls; with count 0 down does nothing because the limit is
    * -1.
    */
   public static void moveItemCursor(int count) {
      if (GameView.isKeyUp()) {
         if (itemCursor > 0) {
            itemCursor--;
         } else if (scrollOffset > 0) {
            scrollOffset--;
         }
         textScroll = 0;
         return;
      }
      if (GameView.isKeyDown()) {
         if (itemCursor < (8 > count ? count - 1 : 7)) {
            itemCursor++;
         } else if (itemCursor + scrollOffset < count - 1) {
            scrollOffset++;
         }
         textScroll = 0;
      }
   }

   /**
    * Bag page: tabs wrap 0..2 and restart the list. Confirm on a non-empty list opens target
    * selection only on tab 1, and on an empty list leaves for the ring; cancel leaves for the ring
    * under a full-screen overlay.
    */
   private void updateBag(int count) {
      moveItemCursor(count);
      if (GameView.isKeyLeft()) {
         if (this.tabIndex > 0) {
            this.tabIndex--;
         } else {
            this.tabIndex = 2;
         }
         scrollOffset = 0;
         itemCursor = 0;
         textScroll = 0;
      } else if (GameView.isKeyRight()) {
         if (this.tabIndex < 2) {
            this.tabIndex++;
         } else {
            this.tabIndex = 0;
         }
         scrollOffset = 0;
         itemCursor = 0;
         textScroll = 0;
      } else if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
         if (count > 0) {
            if (this.tabIndex == 1) {
               this.singleTarget = true;
               textScroll = 0;
               state = 19;
            }
         } else {
            scrollOffset = 0;
            itemCursor = 0;
            state = 0;
         }
      }
      if (GameView.isKeyCancel()) {
         createOverlay(240, 320, 1677721600);
         scrollOffset = 0;
         itemCursor = 0;
         state = 0;
         textScroll = 0;
      }
   }

   /**
    * Applies the item at the absolute position in category 1 to the chosen member, then returns to
    * the bag with the list reset; cancel returns without using anything.
    */
   private void updateItemTarget() {
      this.moveTargetCursor();
      if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
         useItem(GameView.party[this.targetIndex], Inventory.getItemAt(Inventory.items, itemCursor + scrollOffset, 1, true, 0));
         scrollOffset = 0;
         itemCursor = 0;
         state = 4;
      }
      if (GameView.isKeyCancel()) {
         scrollOffset = 0;
         itemCursor = 0;
         state = 4;
      }
   }

   /**
    * Quest list: up and down change questIndex, wrapping to 0 after getSlotCount() - 1, and
    * re-wrap the description so the text matches the row. Fire, confirm and cancel all return to
    * the ring.
    */
   private void updateQuestList(int count) {
      if (GameView.isKeyUp()) {
         if (this.questIndex > 0) {
            this.questIndex--;
         } else if (scrollOffset > 0) {
            scrollOffset--;
         }
         setQuestLines(this.questIndex == 0 ? MissionData.getCurrentMissionDescription() : MissionData.getSubMissionDetail(this.questIndex - 1));
         return;
      }
      if (GameView.isKeyDown()) {
         if (this.questIndex < (8 > count ? count : 8)) {
            if (this.questIndex < 8) {
               if (this.questIndex < MissionData.getSlotCount() - 1) {
                  this.questIndex++;
               } else {
                  this.questIndex = 0;
               }
            } else if (this.questIndex + scrollOffset < count) {
               scrollOffset++;
            }
         }
         setQuestLines(this.questIndex == 0 ? MissionData.getCurrentMissionDescription() : MissionData.getSubMissionDetail(this.questIndex - 1));
         return;
      }
      if (GameView.isKeyFire() || GameView.isKeyConfirm() || GameView.isKeyCancel()) {
         createOverlay(240, 320, 1677721600);
         this.questIndex = 0;
         scrollOffset = 0;
         state = 0;
      }
   }

   /**
    * State 35 returns to the quest list on any of the three keys.
    */
   private static void updateQuestDetail() {
      if (GameView.isKeyFire() || GameView.isKeyConfirm() || GameView.isKeyCancel()) {
         state = 5;
      }
   }

   /**
    * Settings menu of five wrapping entries: 0 opens the save slots (21), 1 the load slots (23), 2
    * the music switch (25, with overlay), 3 help (36) and 4 the exit prompt (27). Cancel returns
    * to the ring.
    */
   private void updateMainMenu() {
      if (GameView.isKeyUp()) {
         if (this.mainMenuIndex > 0) {
            this.mainMenuIndex--;
         } else {
            this.mainMenuIndex = 4;
         }
         return;
      }
      if (GameView.isKeyDown()) {
         if (this.mainMenuIndex < 4) {
            this.mainMenuIndex++;
         } else {
            this.mainMenuIndex = 0;
         }
         return;
      }
      if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
         switch (this.mainMenuIndex) {
            case 0:
               state = 21;
               return;
            case 1:
               state = 23;
               return;
            case 2:
               createOverlay(240, 100, -1442840576);
               state = 25;
               return;
            case 3:
               state = 36;
               return;
            case 4:
               state = 27;
               break;
            default:
               break;
         }
         return;
      }
      if (GameView.isKeyCancel()) {
         createOverlay(240, 320, 1677721600);
         state = 0;
      }
   }

   /**
    * choiceIndex 0 turns sound on and 1 off; playMusic is called with the current track after the
    * flag changes, then the settings menu returns.
    */
   private void updateMusicToggle() {
      this.toggleChoice();
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            state = 6;
         }
         return;
      }
      GameView.soundOn = this.choiceIndex == 0;
      GameView.playMusic(GameView.musicId);
      state = 6;
   }

   /**
    * Up stops at 0 and down at helpLines.length, so the text can scroll fully out of the window.
    */
   private void scrollHelp() {
      if (GameView.isKeyUp()) {
         if (this.helpScroll > 0) {
            this.helpScroll--;
            return;
         }
      } else if (GameView.isKeyDown() && this.helpScroll < this.helpLines.length) {
         this.helpScroll++;
      }
   }

   /**
    * Leaving resets the scroll, so the next visit starts at the top.
    */
   private void updateHelp() {
      this.scrollHelp();
      if (GameView.isKeyFire() || GameView.isKeyConfirm() || GameView.isKeyCancel()) {
         this.helpScroll = 0;
         state = 6;
      }
   }

   /**
    * Any vertical key flips choiceIndex between 0 and 1, so two-option menus wrap.
    */
   public final void toggleChoice() {
      if (GameView.isKeyUp() || GameView.isKeyDown()) {
         this.choiceIndex = (byte) (this.choiceIndex == 0 ? 1 : 0);
      }
   }

   /**
    * Three save slots wrap 0..2; cancel returns to the settings menu.
    */
   private void updateSaveSlot(GameView world) {
      if (GameView.isKeyUp()) {
         if (this.saveSlotIndex > 0) {
            this.saveSlotIndex--;
         } else {
            this.saveSlotIndex = 2;
         }
         return;
      }
      if (GameView.isKeyDown()) {
         if (this.saveSlotIndex < 2) {
            this.saveSlotIndex++;
         } else {
            this.saveSlotIndex = 0;
         }
         return;
      }
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            state = 6;
         }
         return;
      }
      // A written save reports success next (state 22); a failed one stays on the slots. Dismissing
      // the success screen returns to the map (game state 18) with the ring menu reset.
      if (world.saveGame(this.saveSlotIndex)) {
         state = 22;
      }
   }

   private static void updateSaveDone(GameView world) {
      if (GameView.isKeyFire() || GameView.isKeyConfirm() || GameView.isKeyCancel()) {
         clearOverlay();
         state = 0;
         menuIndex = 0;
         GameView.scene = 18;
         GameView.tubiaoSprite.resetAction();
         GameView.tubiaoSprite.setAction((byte) 0);
      }
   }

   /**
    * In-game load: confirm on an occupied slot drops the overlay, starts the game from that slot
    * and resets the ring sprite; an empty slot only shows a message.
    */
   private void updateLoadSlot(GameView world) {
      if (GameView.isKeyUp()) {
         if (this.saveSlotIndex > 0) {
            this.saveSlotIndex--;
         } else {
            this.saveSlotIndex = 2;
         }
         return;
      }
      if (GameView.isKeyDown()) {
         if (this.saveSlotIndex < 2) {
            this.saveSlotIndex++;
         } else {
            this.saveSlotIndex = 0;
         }
         return;
      }
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            state = 6;
         }
         return;
      }
      if (GameView.hasSave(this.saveSlotIndex)) {
         clearOverlay();
         world.startGame(true, this.saveSlotIndex);
         GameView.tubiaoSprite.resetAction();
         GameView.tubiaoSprite.setAction((byte) 0);
         return;
      }
      showMessage("\u65e0\u5b58\u6863");
   }

   /**
    * Title-screen load: the same slot rules, but cancel returns to the title (100) and neither the
    * overlay nor the ring sprite is touched.
    */
   private void updateTitleLoadSlot(GameView world) {
      if (GameView.isKeyUp()) {
         if (this.saveSlotIndex > 0) {
            this.saveSlotIndex--;
         } else {
            this.saveSlotIndex = 2;
         }
         return;
      }
      if (GameView.isKeyDown()) {
         if (this.saveSlotIndex < 2) {
            this.saveSlotIndex++;
         } else {
            this.saveSlotIndex = 0;
         }
         return;
      }
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            state = 100;
         }
         return;
      }
      if (GameView.hasSave(this.saveSlotIndex)) {
         world.startGame(true, this.saveSlotIndex);
         return;
      }
      showMessage("\u65e0\u5b58\u6863");
   }

   private void updateTitleHelp() {
      this.scrollHelp();
      if (GameView.isKeyConfirm() || GameView.isKeyFire() || GameView.isKeyCancel()) {
         this.helpScroll = 0;
         state = 100;
      }
   }

   private static void updateTitleAbout() {
      if (GameView.isKeyConfirm() || GameView.isKeyFire() || GameView.isKeyCancel()) {
         state = 100;
      }
   }

   /**
    * Title music switch: both outcomes reset choiceIndex to 0 and release the overlay before
    * returning to the title.
    */
   private void updateTitleMusic() {
      this.toggleChoice();
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            this.choiceIndex = 0;
            clearOverlay();
            state = 100;
         }
         return;
      }
      GameView.soundOn = this.choiceIndex == 0;
      GameView.playMusic(GameView.musicId);
      this.choiceIndex = 0;
      clearOverlay();
      state = 100;
   }

   /**
    * Only the confirm key, not fire, moves on to the closing screen 106; cancel returns to the
    * title.
    */
   private static void updateExitGame() {
      if (GameView.isKeyConfirm()) {
         state = 106;
         return;
      }
      if (GameView.isKeyCancel()) {
         state = 100;
      }
   }

   /**
    * Shop drawing by shopState: quantity boxes are drawn over the list they came from, for the
    * entry at cursor + scrollOffset, and the message layer goes on top.
    */
   public final void drawShop(Graphics g) {
      switch (this.shopState) {
         case 0:
            this.drawChoiceMenu(g, "\u6742\u8d27\u5e97", new String[]{"\u4e70", "\u5356", "\u53d6\u6d88"}, this.shopChoice);
            break;
         case 1:
            this.drawBuyList(g);
            break;
         case 2:
            this.drawSellList(g);
            break;
         case 3:
            this.drawBuyList(g);
            this.drawQuantityBox(g, GameView.shopItems, itemCursor + scrollOffset, 56, 120);
            break;
         case 4:
            this.drawSellList(g);
            this.drawQuantityBox(g, Inventory.items, itemCursor + scrollOffset, 56, 120);
            break;
         default:
            break;
      }
      drawMessage(g);
   }

   private void drawBuyList(Graphics g) {
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
      DrawUtil.drawText(g, "\u5546\u5e97", 40, 32, 0);
      this.drawItemList(g, Inventory.itemNames, GameView.shopItems, 0, -1, true, 2, 40, 156, 56, itemCursor);
      drawGold(g, 92, 290);
      drawSoftKeys(g);
   }

   private void drawSellList(Graphics g) {
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
      DrawUtil.drawText(g, "\u5546\u5e97", 40, 32, 0);
      this.drawItemList(g, Inventory.itemNames, Inventory.items, 0, -1, true, 3, 40, 156, 56, itemCursor);
      drawGold(g, 92, 290);
      drawSoftKeys(g);
   }

   /**
    * Shop input, like updateScreen: a pending message takes input first.
    */
   public final void updateShop() {
      if (messageActive) {
         updateMessage();
         return;
      }
      switch (this.shopState) {
         // Three wrapping options: 0 opens the buy list, 1 the sell list, 2 leaves to scene 18 as
         // cancel does.
         case 0:
            if (GameView.isKeyUp()) {
               if (this.shopChoice > 0) {
                  this.shopChoice--;
               } else {
                  this.shopChoice = 2;
               }
               break;
            }
            if (GameView.isKeyDown()) {
               if (this.shopChoice < 2) {
                  this.shopChoice++;
               } else {
                  this.shopChoice = 0;
               }
               break;
            }
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  GameView.scene = 18;
               }
               break;
            }
            if (this.shopChoice < 2) {
               this.shopState = this.shopChoice + 1;
               break;
            }
            GameView.scene = 18;
            break;
         // Buy list over every shop entry with the shared 8-row window rule; confirm prepares the
         // quantity box for the entry at cursor + scrollOffset.
         case 1: {
            int count = GameView.shopItems.length;
            if (GameView.isKeyUp()) {
               if (itemCursor > 0) {
                  itemCursor--;
               } else if (scrollOffset > 0) {
                  scrollOffset--;
               }
               textScroll = 0;
               break;
            }
            if (GameView.isKeyDown()) {
               if (itemCursor < (8 > count ? count - 1 : 7)) {
                  itemCursor++;
               } else if (itemCursor + scrollOffset < count - 1) {
                  scrollOffset++;
               }
               textScroll = 0;
               break;
            }
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  this.shopState = 0;
                  scrollOffset = 0;
                  itemCursor = 0;
                  textScroll = 0;
               }
               break;
            }
            this.prepareBuy(GameView.shopItems, itemCursor);
            textScroll = 0;
            this.shopState = 3;
            break;
         }
         // Sell list over all owned items: confirm on an empty list returns to the shop menu,
         // items of type 20 or above are refused, and otherwise the box opens at quantity 1 with
         // half price and the owned count as maximum.
         case 2: {
            int count = Inventory.getListSize(-1);
            if (GameView.isKeyUp()) {
               if (itemCursor > 0) {
                  itemCursor--;
               } else if (scrollOffset > 0) {
                  scrollOffset--;
               }
               textScroll = 0;
               break;
            }
            if (GameView.isKeyDown()) {
               if (itemCursor < (8 > count ? count - 1 : 7)) {
                  itemCursor++;
               } else if (itemCursor + scrollOffset < count - 1) {
                  scrollOffset++;
               }
               textScroll = 0;
               break;
            }
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  this.shopState = 0;
                  scrollOffset = 0;
                  itemCursor = 0;
                  textScroll = 0;
               }
               break;
            }
            if (count <= 0) {
               this.shopState = 0;
               scrollOffset = 0;
               itemCursor = 0;
               textScroll = 0;
               break;
            }
            short item = Inventory.getItemAt(Inventory.items, itemCursor + scrollOffset, -1, true, 0);
            if (Inventory.getItemType(item) >= 20) {
               showMessage("\u4e0d\u80fd\u51fa\u552e");
               break;
            }
            this.unitPrice = Inventory.itemValue(item) / 2;
            this.quantity = 1;
            this.maxQuantity = Inventory.getItemCount(item);
            textScroll = 0;
            this.shopState = 4;
            break;
         }
         case 3:
            this.adjustQuantity();
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  this.shopState = 1;
               }
               break;
            }
            // buy pays and adds the items or raises the gold message; the list keeps its cursor
            // either way.
            this.buy(GameView.shopItems, itemCursor);
            this.shopState = 1;
            break;
         case 4:
            this.adjustQuantity();
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
               if (GameView.isKeyCancel()) {
                  this.shopState = 2;
               }
               break;
            }
            // The quantity leaves the bag and unitPrice * quantity is credited: 3 units at 22 add
            // 66 gold, and a quantity of 0 changes nothing.
            Inventory.addItemCount(Inventory.getItemAt(Inventory.items, itemCursor + scrollOffset, -1, true, 0), (short) -this.quantity);
            Inventory.spendGold(this.unitPrice * this.quantity);
            this.shopState = 2;
            break;
         default:
            break;
      }
   }

   /**
    * Sets up the buy box for the entry at cursor + scrollOffset: the maximum is the smaller of the
    * room left below 99 and what the gold affords, so owning 90 with 500 gold at price 60 gives
    * min(9, 8) = 8. quantity starts at 1 if at least one can be bought, else 0.
    */
   public final void prepareBuy(short[][] items, int cursor) {
      this.unitPrice = Inventory.itemValue(Inventory.getItemAt(items, cursor + scrollOffset, -1, true, 0));
      this.maxQuantity = 99 - Inventory.getItemCount(Inventory.getItemAt(items, cursor + scrollOffset, -1, true, 0));
      int affordable = Inventory.getGold() / this.unitPrice;
      if (this.maxQuantity >= affordable) {
         this.maxQuantity = affordable;
      }
      this.quantity = this.maxQuantity > 0 ? 1 : 0;
   }

   /**
    * True only when the order total is positive, so a quantity of 0 gives false.
    */
   public final boolean hasOrder() {
      if (this.unitPrice * this.quantity > 0) {
         return true;
      }
      return false;
   }

   /**
    * A zero total is treated as lack of gold: a message with the purchase offer and nextState 1.
    * Otherwise spendGold deducts the total and, when it reports success, the quantity is added to
    * the entry's id; a false result adds nothing.
    */
   public final void buy(short[][] items, int cursor) {
      if (this.hasOrder()) {
         if (Inventory.spendGold(-this.unitPrice * this.quantity)) {
            Inventory.addItemCount(items[cursor + scrollOffset][0], (short) this.quantity);
            return;
         }
      } else {
         showMessage("\u91d1\u94b1\u4e0d\u8db3");
         showConfirm = true;
         nextState = 1;
         BattleBonus.show((byte) 3);
      }
   }

   /**
    * Quantity box: item name, unit price, quantity/maximum and total price in font-height rows
    * inside an 8x8-tile panel at a fixed position.
    */
   public final void drawQuantityBox(Graphics g, short[][] items, int index, int x, int y) {
      DrawUtil.drawPanel(g, GameView.battleUiImage, null, 56, 120, 8, 8);
      DrawUtil.drawTextWithAlignment(g, Inventory.getItemName(Inventory.getItemAt(items, index, -1, true, 0)), 120, 136, 0, 17);
      DrawUtil.drawText(g, "\u5355\u4ef7:", 78, 136 + GameView.fontHeight, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + this.unitPrice, 78 + (GameView.fontHeight << 1), 140 + GameView.fontHeight, 8, 0);
      int rowY = 136 + (GameView.fontHeight << 1);
      DrawUtil.drawText(g, "\u6570\u91cf:", 78, rowY, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + this.quantity + "/" + this.maxQuantity, 78 + (GameView.fontHeight << 1), rowY + 4, 8, 0);
      DrawUtil.drawText(g, "\u603b\u4ef7:", 78, 136 + GameView.fontHeight * 3, 0);
      DrawUtil.drawDigitString(g, GameView.numImage, "" + this.unitPrice * this.quantity, 78 + (GameView.fontHeight << 1), 140 + GameView.fontHeight * 3, 8, 0);
      drawSoftKeys(g);
   }

   /**
    * Up raises quantity up to maxQuantity; down lowers it as far as 0, which makes hasOrder false.
    */
   public final void adjustQuantity() {
      if (GameView.isKeyUp()) {
         if (this.quantity < this.maxQuantity) {
            this.quantity++;
            return;
         }
      } else if (GameView.isKeyDown() && this.quantity > 0) {
         this.quantity--;
      }
   }

   /**
    * Applies an item: its HP and MP amounts first, then its type's effect (11 sets revived, 12 to
    * 14 each clear one timer, 15 clears the poison, seal, sleep and chaos timers), then one unit
    * leaves the bag.
    */
   public static void useItem(BattleUnit unit, short item) {
      unit.heal(Inventory.getHpRestore(item));
      unit.restoreMp(Inventory.getMpRestore(item));
      switch (Inventory.getItemType(item)) {
         case 11:
            unit.revived = true;
            break;
         case 12:
            unit.setPoisonTurns(0);
            break;
         case 13:
            unit.setSealTurns(0);
            break;
         case 14:
            unit.setSleepTurns(0);
            break;
         case 15:
            unit.setPoisonTurns(0);
            unit.setSealTurns(0);
            unit.setSleepTurns(0);
            unit.setChaosTurns(0);
            break;
         default:
            break;
      }
      Inventory.addItemCount(item, (short) -1);
   }

   /**
    * Quest offer: cancel takes branch 1, like choosing the second option, while confirm accepts
    * the event's mission only for choice 0 and takes branch choiceIndex. Both paths return to
    * scene 10 and drop the overlay.
    */
   private void updateAcceptQuest(GameView world) {
      this.toggleChoice();
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            GameView.scene = 10;
            world.gameState.setBranch(1);
            world.gameState.advance();
            clearOverlay();
         }
         return;
      }
      GameView.scene = 10;
      if (this.choiceIndex == 0) {
         MissionData.acceptMission(world.gameState.eventId);
      }
      world.gameState.setBranch(this.choiceIndex);
      world.gameState.advance();
      clearOverlay();
   }

   /**
    * Quest hand-in: when choice 0 and tryComplete succeed, the rewards are loaded and the first
    * reward message shown, and the script advances once showNextReward ends the sequence. A failed
    * completion becomes choice 1, which advances on branch 1 at once, as cancel does.
    */
   private void updateCompleteQuest(GameView world) {
      this.toggleChoice();
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            GameView.scene = 10;
            world.gameState.setBranch(1);
            world.gameState.advance();
            clearOverlay();
         }
         return;
      }
      GameView.scene = 10;
      if (this.choiceIndex == 0) {
         if (MissionData.tryComplete(world.gameState.eventId)) {
            short missionId = world.gameState.eventId;
            rewardItems = MissionData.getRewardItems(missionId);
            rewardGold = MissionData.getRewardGold(missionId);
            this.showNextReward(world);
         } else {
            this.choiceIndex = 1;
         }
      }
      if (this.choiceIndex == 1) {
         world.gameState.setBranch(1);
         world.gameState.advance();
      }
      clearOverlay();
   }

   /**
    * Shows at most one reward message per call: item names in order, then the gold line through
    * showGoldReward. Once rewardIndex reaches the item count plus 2, the queue is cleared and the
    * script advances with branch choiceIndex.
    */
   public final void showNextReward(GameView world) {
      if (rewardItems != null) {
         if (this.rewardIndex < rewardItems.length) {
            world.gameState.showMessage("\u83b7\u5f97: " + rewardItems[this.rewardIndex], 0, true, false, (byte) 1);
            this.rewardIndex++;
         } else {
            this.showGoldReward(world);
         }
      } else {
         this.showGoldReward(world);
      }
      if (this.rewardIndex == (rewardItems != null ? rewardItems.length : 0) + 2) {
         this.rewardIndex = 0;
         rewardItems = null;
         world.gameState.setBranch(this.choiceIndex);
         world.gameState.advance();
      }
   }

   /**
    * With gold above 0 shows its message and counts it; with no gold ends the reward sequence at
    * once and advances the script.
    */
   private void showGoldReward(GameView world) {
      if (rewardGold > 0) {
         world.gameState.showMessage("\u83b7\u5f97\u91d1\u94b1: " + rewardGold, 0, true, false, (byte) 1);
         this.rewardIndex++;
         return;
      }
      this.rewardIndex = 0;
      rewardItems = null;
      world.gameState.setBranch(this.choiceIndex);
      world.gameState.advance();
   }

   /**
    * Wraps to 208 pixels, the width of the quest panel's text area.
    */
   public static void setQuestLines(String text) {
      questLines = GameView.wrapText(text, 208);
   }

   /**
    * okCancelImage is two equal strips; index 0 or 1 selects one.
    */
   private static void drawSoftKey(Graphics g, int index, int x, int y) {
      DrawUtil.drawTransformedRegion(g, GameView.okCancelImage, 0, GameView.okCancelImage.getHeight() * index / 2, GameView.okCancelImage.getWidth(), GameView.okCancelImage.getHeight() / 2, 0, x, y);
   }

   /**
    * Soft-key buttons in both bottom corners, each with its strip of okCancelImage drawn on top.
    */
   public static void drawSoftKeys(Graphics g) {
      drawShortButton(g, false, 0, 320 - GameView.okCancelImage.getHeight() / 2);
      drawSoftKey(g, 0, 0, 320 - GameView.okCancelImage.getHeight() / 2);
      drawShortButton(g, false, 240 - GameView.okCancelImage.getWidth(), 320 - GameView.okCancelImage.getHeight() / 2);
      drawSoftKey(g, 1, 240 - GameView.okCancelImage.getWidth(), 320 - GameView.okCancelImage.getHeight() / 2);
   }

   // scrolls the description text from right to left inside a clipped strip
   private static void drawDescription(Graphics g, String text) {
      if (text != null) {
         DrawUtil.fillRectClipped(g, 10140377, 16, 256, 208, 20);
         // Clips to the 208x20 strip while drawing, then restores the full 240x320 screen.
         g.setClip(16, 256, 208, 20);
         DrawUtil.drawText(g, text, 136 + textScroll, 258, 0);
         // Restarts once the text has run fully past the strip's left edge: at textScroll =
         // -(width + 176) the text ends at x = -40. A 100-pixel text restarts after 138 frames at
         // 2 pixels each.
         if (textScroll > -GameView.font.stringWidth(text) - 176) {
            textScroll -= 2;
         } else {
            textScroll = 0;
         }
         g.setClip(0, 0, 240, 320);
      }
   }

   public static void resetTextScroll() {
      textScroll = 0;
   }

   /**
    * Header row: mode 0 uses labels 0 and 1, mode 1 labels 0, 2 and 3 (skill list with MP costs),
    * mode 2 labels 0, 2 and 4 (skill list with upgrade costs) and mode 3 labels 0 and 5 (shop
    * price lists); other modes draw only the bar.
    */
   private static void drawTableHeader(Graphics g, int mode, int y) {
      String[] labels = new String[]{"\u540d\u79f0", "\u6570\u91cf", "\u7b49\u7ea7", "\u8017\u6c14", "\u4fee\u4e3a", "\u4ef7\u683c"};
      drawTitleBar(g, 14, 8, y);
      switch (mode) {
         case 0:
            DrawUtil.drawText(g, labels[0], 40, y, 0);
            DrawUtil.drawText(g, labels[1], 152, y, 0);
            return;
         case 1:
            DrawUtil.drawText(g, labels[0], 32, y, 0);
            DrawUtil.drawText(g, labels[2], 100, y, 0);
            DrawUtil.drawText(g, labels[3], 160, y, 0);
            return;
         case 2:
            DrawUtil.drawText(g, labels[0], 32, y, 0);
            DrawUtil.drawText(g, labels[2], 100, y, 0);
            DrawUtil.drawText(g, labels[4], 160, y, 0);
            return;
         case 3:
            DrawUtil.drawText(g, labels[0], 40, y, 0);
            DrawUtil.drawText(g, labels[5], 152, y, 0);
            break;
         default:
            break;
      }
   }

   /**
    * Bar of tiles * 16 pixels: the image's first 16-pixel column makes both end caps and the next
    * 16 pixels each middle tile. Middle tiles are drawn twice, the second pass 2 pixels lower, and
    * with 14 tiles from x = 8 the bar ends at 232.
    */
   private static void drawTitleBar(Graphics g, int tiles, int x, int y) {
      DrawUtil.drawTransformedRegion(g, GameView.shortBorderImage, 0, 0, 16, GameView.shortBorderImage.getHeight() / 2, 0, x, y);
      DrawUtil.drawTransformedRegion(g, GameView.shortBorderImage, 0, 0, 16, GameView.shortBorderImage.getHeight() / 2, 0, x + (tiles - 1 << 4), y);
      for (int i = 0; i < tiles - 2; i++) {
         DrawUtil.drawTransformedRegion(g, GameView.shortBorderImage, 16, 0, 16, GameView.shortBorderImage.getHeight() / 2, 0, x + (i + 1 << 4), y);
      }
      y += 2;
      for (int i = 0; i < tiles - 2; i++) {
         DrawUtil.drawTransformedRegion(g, GameView.shortBorderImage, 16, 0, 16, GameView.shortBorderImage.getHeight() / 2, 0, x + (i + 1 << 4), y);
      }
   }

   /**
    * Rest prompt in a 3x5-tile window, using restChoice.
    */
   public final void drawRestDialog(Graphics g) {
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 96, 128, 3, 5);
      this.drawChoiceMenu(g, "\u662f\u5426\u4f11\u606f", new String[]{"\u4f11\u606f", "\u53d6\u6d88"}, this.restChoice);
   }

   /**
    * Up/down toggle restChoice between 0 and 1. Choice 0 tries to pay restCost: success advances
    * the script on its current branch, failure forces branch 0. Choice 1 and cancel take branch 1,
    * and every exit releases the overlay.
    */
   public final void updateRestDialog(GameView world) {
      if (GameView.isKeyUp()) {
         if (this.restChoice > 0) {
            this.restChoice--;
         } else {
            this.restChoice = 1;
         }
         return;
      }
      if (GameView.isKeyDown()) {
         if (this.restChoice <= 0) {
            this.restChoice++;
         } else {
            this.restChoice = 0;
         }
         return;
      }
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            world.gameState.setBranch(1);
            world.gameState.advance();
            clearOverlay();
         }
         return;
      }
      if (this.restChoice == 0) {
         if (Inventory.spendGold(-GameView.restCost)) {
            world.gameState.advance();
         } else {
            world.gameState.setBranch(0);
            world.gameState.advance();
         }
      } else {
         world.gameState.setBranch(1);
         world.gameState.advance();
      }
      clearOverlay();
   }

   /**
    * Raises a message; the next updateScreen or updateShop call handles only it.
    */
   private static void showMessage(String text) {
      messageText = text;
      messageActive = true;
   }

   /**
    * With showConfirm the message is drawn on two lines with buyPrompt under it.
    */
   private static void drawMessage(Graphics g) {
      if (messageActive) {
         if (showConfirm) {
            drawTwoLineMessage(g, messageText, buyPrompt);
            return;
         }
         drawMessageBox(g, messageText);
      }
   }

   // confirming a message that offers a purchase starts it and returns to the saved state
   private static void updateMessage() {
      // Cancel dismisses the message and the offer without acting on either.
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            messageText = null;
            messageActive = false;
            showConfirm = false;
         }
      } else {
         messageText = null;
         messageActive = false;
         if (showConfirm) {
            showConfirm = false;
            GameView.openStatusMenu();
            state = nextState;
         }
      }
   }

   /**
    * Puts the runner back at x = 0 and the sprite on action 7, frame 0.
    */
   public static void initLoading(GameView world) {
      loadingScroll = 0;
      world.loadingSprite.action = 7;
      world.loadingSprite.frame = 0;
   }

   /**
    * Loading screen, drawn only after loadLoadingTexts has run: a full-screen fill, a sprite
    * cycling frames 0..3 while moving 4 pixels per frame and wrapping at 240, a bar and centred
    * caption at the bottom, and the tip lines one per grid row from y = 150, each centred
    * horizontally and within its cell height.
    */
   public static void drawLoading(Graphics g, GameView world) {
      if (loadingTexts != null && GameView.textPanel != null) {
         DrawUtil.fillRectClipped(g, 0, 0, 0, 240, 320);
         world.loadingSprite.frame++;
         if (world.loadingSprite.frame > 3) {
            world.loadingSprite.frame = 0;
         }
         world.loadingSprite.draw(g, loadingScroll, 284);
         if ((loadingScroll += 4) >= 240) {
            loadingScroll = 0;
         }
         DrawUtil.fillRectClipped(g, 16711680, 0, 320 - GameView.fontHeight - 8, 240, 5);
         DrawUtil.drawText(g, "\u8f7d\u5165\u4e2d\u2026\u2026",
               (240 - GameView.font.stringWidth("\u8f7d\u5165\u4e2d\u2026\u2026")) / 2, 320 - GameView.fontHeight, 16777215);
         TextGrid grid = GameView.textPanel;
         String[] lines = loadingTexts;
         for (int row = 0; row < grid.rows; row++) {
            for (int col = 0; col < grid.columns; col++) {
               int rowY = 150 + (grid.cellHeight + grid.spacing) * row;
               int index = row * grid.columns + col;
               if (lines != null) {
                  g.setColor(0);
                  if (index < lines.length) {
                     DrawUtil.drawTextWithAlignment(g, lines[index], (240 - GameView.font.stringWidth(lines[index])) / 2,
                           rowY + (grid.cellHeight - GameView.font.getHeight() >> 1), 16777215, 0);
                  }
               }
            }
         }
      }
   }

   /**
    * Picks a random tip, wraps it to 200 pixels and builds a one-column grid with one row per
    * line, centred at 17 pixels per line: 3 lines start at (320 - 51) / 2 = 134.
    */
   public static void loadLoadingTexts(GameView world) {
      loadingTexts = GameView.wrapText(TIP_TEXTS[DrawUtil.randomBelow(TIP_TEXTS.length, true)], 200);
      GameView.textPanel = new TextGrid(loadingTexts, 8, (320 - loadingTexts.length * 17) / 2, loadingTexts.length, 1, GameView.textAreaWidth - 32);
   }

   private void drawMusicMenu(Graphics g) {
      this.drawChoiceMenu(g, "\u97f3\u4e50\u5f00\u5173", new String[]{"\u5f00", "\u5173"}, this.choiceIndex);
   }

   /**
    * Draws every help line shifted up by helpScroll rows; the clip leaves only 11 rows visible
    * from y = 32.
    */
   private void drawHelp(Graphics g) {
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
      g.setClip(16, 32, 208, GameView.fontHeight * 11);
      for (int i = 0; i < this.helpLines.length; i++) {
         DrawUtil.drawText(g, this.helpLines[i], 52, 32 + GameView.fontHeight * (i - this.helpScroll), 0);
      }
      g.setClip(0, 0, 240, 320);
      drawSoftKeys(g);
   }

   /**
    * Static information page, one line per font height from y = 72.
    */
   private static void drawCredits(Graphics g) {
      String[] lines = new String[]{"\u5bfb\u4ed9\u65a9\u9b54\u5f55", "\u5f00\u53d1\u5546\uff1a\u661f\u6cb3\u5de5\u4f5c\u5ba4",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "010-55550123", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@",
            "studio.example", "\u611f\u8c22\u60a8\u7684\u652f\u6301~ ~"};
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
      for (int i = 0; i < lines.length; i++) {
         DrawUtil.drawText(g, lines[i], 48, 72 + GameView.fontHeight * i, 0);
      }
      drawSoftKeys(g);
   }

   private void drawMusicSetting(Graphics g) {
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
      drawMainMenu(g, this.mainMenuIndex);
      this.drawMusicMenu(g);
   }

   /**
    * Anchors 17, 36 and 40 are TOP|HCENTER, BOTTOM|LEFT and BOTTOM|RIGHT, so the two answers sit
    * in the bottom corners.
    */
   private static void drawExitGame(Graphics g) {
      DrawUtil.fillRectClipped(g, 0, 0, 0, 240, 320);
      DrawUtil.drawTextWithAlignment(g, "\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 160, 16777215, 17);
      DrawUtil.drawTextWithAlignment(g, "\u662f", 0, 320, 16777215, 36);
      DrawUtil.drawTextWithAlignment(g, "\u5426", 240, 320, 16777215, 40);
   }

   /**
    * The up arrow is the top half of arrow3Image at y = 80; the down arrow is the same region
    * drawn with transform 1 at bottomY.
    */
   private static void drawScrollArrowsAt(Graphics g, boolean up, boolean down, int x, int topY, int bottomY) {
      if (up) {
         DrawUtil.drawTransformedRegion(g, GameView.arrow3Image, 0, 0, GameView.arrow3Image.getWidth(), GameView.arrow3Image.getHeight() / 2, 0, x, 80);
      }
      if (down) {
         DrawUtil.drawTransformedRegion(g, GameView.arrow3Image, 0, 0, GameView.arrow3Image.getWidth(), GameView.arrow3Image.getHeight() / 2, 1, x, bottomY);
      }
   }

   private static void drawScrollArrows(Graphics g, boolean up, boolean down) {
      drawScrollArrowsAt(g, up, down, 212, 80, 200);
   }

   /**
    * Left and right arrows 80 pixels apart, the second drawn with transform 2.
    */
   private static void drawSwitchArrows(Graphics g, int x, int y) {
      drawArrow(g, x, y, 0);
      drawArrow(g, x + 80, y, 2);
   }

   private static void drawArrow(Graphics g, int x, int y, int transform) {
      DrawUtil.drawImageTransformed(g, GameView.arrowImage, x, y, transform);
   }

   private static void drawCursor(Graphics g, int x, int y, int transform) {
      DrawUtil.drawImageTransformed(g, GameView.yellowArrowImage, 20, y, 2);
   }

   /**
    * Bar proportional to value / max over a backing rectangle 2 pixels wider and 1 taller than a
    * strip, shifted 16 pixels right of x; row picks one of three strips in hpMpLine2Image. 150 of
    * 300 on a 60-pixel strip fills 30.
    */
   private static void drawBar(Graphics g, int value, int max, int row, int x, int y) {
      int width = value * GameView.hpMpLine2Image.getWidth() / max;
      x += 16;
      DrawUtil.fillRectClipped(g, 0, x, y, GameView.hpMpLine2Image.getWidth() + 2, GameView.hpMpLine2Image.getHeight() / 3 + 1);
      DrawUtil.drawTransformedRegion(g, GameView.hpMpLine2Image, 0, GameView.hpMpLine2Image.getHeight() * row / 3, width, GameView.hpMpLine2Image.getHeight() / 3, 0, x + 1, y + 1);
   }

   private static void drawMpBar(Graphics g, BattleUnit unit, int x, int y) {
      drawBar(g, unit.stats[5], unit.getMaxMp(), 1, x, y);
      DrawUtil.drawTransformedRegion(g, GameView.hpMpStrImage, 0, GameView.hpMpStrImage.getHeight() / 3, GameView.hpMpStrImage.getWidth(), GameView.hpMpStrImage.getHeight() / 3, 0, x, y - 4);
      DrawUtil.drawDigitString(g, GameView.numImage, unit.stats[5] + "/" + unit.getMaxMp(), x + GameView.hpMpStrImage.getWidth() + 4, y, 8, 0);
   }

   /**
    * Three bars 15 pixels apart: HP (stats[1]), MP (stats[5]) and the stats[22]/stats[23] pair,
    * each labelled by the matching third of hpMpStrImage and followed by value/max digits.
    */
   private static void drawStatusBars(Graphics g, BattleUnit unit, int x, int y) {
      drawBar(g, unit.stats[1], unit.getMaxHp(), 0, x, y);
      DrawUtil.drawTransformedRegion(g, GameView.hpMpStrImage, 0, 0, GameView.hpMpStrImage.getWidth(), GameView.hpMpStrImage.getHeight() / 3, 0, x, y - 4);
      DrawUtil.drawDigitString(g, GameView.numImage, unit.stats[1] + "/" + unit.getMaxHp(), x + GameView.hpMpStrImage.getWidth() + 4, y, 8, 0);
      drawMpBar(g, unit, x, y + 15);
      int rageY = y + 30;
      drawBar(g, unit.stats[22], unit.stats[23], 2, x, rageY);
      DrawUtil.drawTransformedRegion(g, GameView.hpMpStrImage, 0, (GameView.hpMpStrImage.getHeight() << 1) / 3, GameView.hpMpStrImage.getWidth(), GameView.hpMpStrImage.getHeight() / 3, 0, x, rageY - 4);
      DrawUtil.drawDigitString(g, GameView.numImage, unit.stats[22] + "/" + unit.stats[23], x + GameView.hpMpStrImage.getWidth() + 4, rageY, 8, 0);
   }

   /**
    * One 96-pixel block per member with portrait, name bar and bars; target below 0 puts a cursor
    * beside every member, otherwise only beside target.
    */
   private static void drawTargetSelect(Graphics g, int target) {
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
      drawMenuTitle(g, menuIndex);
      for (int i = 0; i < GameView.partySize; i++) {
         if (target < 0 || target == i) {
            drawCursor(g, 20, 70 + i * 96, 2);
         }
         BattleUnit unit = GameView.party[i];
         int top = 28 + i * 96;
         drawHead(g, unit.id, 50, top);
         GameView.drawNameBar(g, unit.id, 146, top + 16);
         drawStatusBars(g, unit, 136, top + 50);
      }
   }

   /**
    * Yes/no purchase prompt drawn with choiceIndex.
    */
   public final void drawExitConfirm(Graphics g) {
      this.drawChoiceMenu(g, "\u662f\u5426\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\u98de\u884c\u9053\u5177?",
            new String[]{"\u8d2d\u4e70", "\u53d6\u6d88"}, this.choiceIndex);
   }

   /**
    * Closing screen with three centred lines spaced one font height apart, the last at y = 120,
    * and two corner answers read by updateMoreGames.
    */
   private static void drawMoreGames(Graphics g) {
      String[] lines = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "http://d.cn"};
      DrawUtil.fillRectClipped(g, 0, 0, 0, 240, 320);
      for (int i = 0; i < lines.length; i++) {
         DrawUtil.drawTextWithAlignment(g, lines[i], 120, 120 + GameView.fontHeight * (i - 2), 16777215, 17);
      }
      DrawUtil.drawTextWithAlignment(g, "\u786e\u5b9a", 0, 320, 16777215, 36);
      DrawUtil.drawTextWithAlignment(g, "\u9000\u51fa", 240, 320, 16777215, 40);
   }

   /**
    * Both keys end the program: Confirm sets moreGames true, Cancel false.
    */
   private static void updateMoreGames(GameView world) {
      if (GameView.isKeyConfirm()) {
         world.exitRequested = true;
         world.moreGames = true;
         return;
      }
      if (GameView.isKeyCancel()) {
         world.exitRequested = true;
         world.moreGames = false;
      }
   }

   /**
    * Exit prompt page with a centred question one line above the middle of the screen.
    */
   private static void drawExitPrompt(Graphics g) {
      DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
      DrawUtil.drawTextWithAlignment(g, "\u662f\u5426\u9000\u51fa", 120, 160 - GameView.fontHeight, 0, 17);
      drawSoftKeys(g);
   }

   /**
    * Confirm reloads images through world.loadImages and resets the ring sprite to action 0
    * without changing state here; cancel returns to the settings menu.
    */
   private static void updateExitPrompt(GameView world) {
      if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
         if (GameView.isKeyCancel()) {
            state = 6;
         }
         return;
      }
      world.loadImages();
      GameView.tubiaoSprite.resetAction();
      GameView.tubiaoSprite.setAction((byte) 0);
   }
}
