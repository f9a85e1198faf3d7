/*
 * Runs a four-category shop as a state machine kept in the static state field. State 1 moves
 * cursor over the categories; confirming enters state cursor + 2 (2 to 5), where selectedItem
 * walks that category's options. Confirming an option either goes to state 11 when its purchase
 * level is zero, or sends a message and opens a menu. State 11 draws a refusal box over the list
 * and returns to previousState, and state 10 asks a yes/no question and returns to state 3. Labels
 * and levels come from refresh, which the constructor calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen {
    /**
     * Current screen state, static so it is shared with any other ShopScreen and readable from
     * outside; paint and handleInput both switch on it.
     */
    public static byte state = 0;
    /**
     * State to return to when leaving the refusal box of state 11.
     */
    private static byte previousState = -1;

    /**
     * Selected category, 0 to 3, wrapping at both ends; in states 2 to 5 it also picks the label
     * row, price row and description row.
     */
    private int cursor;
    private static String[] categoryNames = {"超值套餐", "事半功倍", "金山银山", "奇珍异宝"};
    /**
     * Filled once when the class is first used, so GameView.menuController must exist by then;
     * indexed [category][item] like optionTexts, and drawItemList reads one price for each label
     * it shows.
     */
    private static int[][] prices = GameView.menuController.getPrices();
    /**
     * Each row needs an entry for every item index the list can select, because drawItemList
     * indexes it with selectedItem without checking.
     */
    private static String[][] descriptions = {
        {"购买双倍经验、双倍金钱、双倍修为", 
         "购买清琉璧*8、绫罗丝*8、黑玉断续膏*10、生生造化丹*10、金钱10000两、获得称号“传说哥”"},
        {"获得双倍经验", "获得双倍修为", "获得等级解封", "获得提升五级", "获得购买修为"},
        {"立即获得金钱10000", "获得双倍金钱"},
        {"飞行道具的购买是为了不遇敌", 
         "清琉璧*8，绫罗丝*8", 
         "获得称号“百战勇者”", 
         "获得称号“无敌先锋”", 
         "获得称号“传说哥”"}
    };
    /**
     * Indexed [category][item][purchase level]. refresh picks the label with the level
     * reported by the menu controller, so each level it can return needs a label here. An empty
     * label marks a level that has no text.
     */
    private static String[][][] optionNames = {
        {{"大礼包1(已购买)", "大礼包1"}, {"", "大礼包2"}},
        {{"四倍经验(已购买)", "四倍经验", "双倍经验"}, {"四倍修为(已购买)", "四倍修为", "双倍修为"}, {"等级解封(已购买)", "等级解封(30级)", "等级解封(15级)"}, {"提升五级(已满级)", "提升五级"}, {"", "购买修为"}},
        {{"", "购买金钱10000"}, {"四倍金钱(已购买)", "四倍金钱", "双倍金钱"}},
        {{"御龙飞行(已购买)", "御龙飞行"}, {"", "购买材料"}, {"", "称号“百战勇者”"}, {"", "称号“无敌先锋”"}, {"", "称号“传说哥”"}}
    };
    /**
     * Filled by refresh with one label per option. The screen logic uses the row length as the
     * option count for wrap-around and drawing.
     */
    private String[][] optionTexts = new String[4][];
    /**
     * Levels per [category][item] as reported by the menu controller at the last refresh; a zero
     * level makes confirming that item show the refusal box.
     */
    private int[][] purchaseLevels;

    /**
     * List layout: labels start at textX, prices at priceX, and listY is the header row, with the
     * first item one font line below it.
     */
    private int textX = 22;
    private int priceX = 185;
    private int listY = 56;
    /**
     * Static, like scrollOffset, so it persists across ShopScreen instances; it is reset to 0
     * whenever a category is opened.
     */
    private static int selectedItem;
    /**
     * Horizontal shift of the scrolling description, stepped by drawItemList and reset to 0
     * whenever the selection or category changes, so new text starts again from the right.
     */
    private static int scrollOffset;

    /**
     * Resets the shared state to the category menu; cursor starts at 0 as a new instance field.
     */
    public ShopScreen() {
        ShopScreen.state = 1;
        refresh();
    }

    public final void handleInput() {
        switch (ShopScreen.state) {
            case 1:
                if (GameView.isKeyUp()) {
                    // Up from 0 wraps to the last category, 3, and down from 3 wraps to 0.
                    cursor = cursor > 0 ? cursor - 1 : 3;
                } else if (GameView.isKeyDown()) {
                    cursor = cursor < 3 ? cursor + 1 : 0;
                } else if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                    scrollOffset = 0;
                    // Category n opens state n + 2 with the first option selected.
                    switch (cursor) {
                        case 0:
                            ShopScreen.previousState = ShopScreen.state;
                            selectedItem = 0;
                            ShopScreen.state = (byte) 2;
                            return;
                        case 1:
                            ShopScreen.previousState = ShopScreen.state;
                            selectedItem = 0;
                            ShopScreen.state = (byte) 3;
                            return;
                        case 2:
                            ShopScreen.previousState = ShopScreen.state;
                            selectedItem = 0;
                            ShopScreen.state = (byte) 4;
                            return;
                        case 3:
                            ShopScreen.previousState = ShopScreen.state;
                            selectedItem = 0;
                            ShopScreen.state = (byte) 5;
                            return;
                    }
                } else if (GameView.isKeyCancel()) {
                    // Leaving the shop sets the game's scene and resets cursor, so the next visit
                    // starts at the first category.
                    GameView.scene = (byte) 18;
                    cursor = 0;
                }
                return;
            case (byte) 2:
                if (GameView.isKeyUp()) {
                    // Wraps using the current label count: with 5 options, up from 0 selects 4 and
                    // down from 4 selects 0.
                    selectedItem = selectedItem > 0 ? selectedItem - 1 : optionTexts[cursor].length - 1;
                    scrollOffset = 0;
                    return;
                }
                if (GameView.isKeyDown()) {
                    selectedItem = selectedItem < optionTexts[cursor].length - 1 ? selectedItem + 1 : 0;
                    scrollOffset = 0;
                    return;
                }
                if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                    // A purchase level of 0 is refused: the current state is saved and state 11
                    // shows the box until a confirm or cancel key returns here.
                    if (!isOptionPurchased()) {
                        ShopScreen.previousState = ShopScreen.state;
                        ShopScreen.state = (byte) 11;
                        return;
                    }
                    // Options of category 0 send "4" before opening their menu, while the other
                    // categories send "2".
                    switch (selectedItem) {
                        case 0:
                            GameView.menuController.messageSender.send("4");
                            GameView.openMenu((byte) 17);
                            return;
                        case 1:
                            GameView.menuController.messageSender.send("4");
                            GameView.openMenu((byte) 18);
                            return;
                    }
                } else if (GameView.isKeyCancel()) {
                    // Cancel returns to the category list with cursor still on this category.
                    ShopScreen.state = (byte) 1;
                }
                return;
            case (byte) 3:
                if (GameView.isKeyUp()) {
                    selectedItem = selectedItem > 0 ? selectedItem - 1 : optionTexts[cursor].length - 1;
                    scrollOffset = 0;
                    return;
                }
                if (GameView.isKeyDown()) {
                    selectedItem = selectedItem < optionTexts[cursor].length - 1 ? selectedItem + 1 : 0;
                    scrollOffset = 0;
                    return;
                }
                if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                    if (!isOptionPurchased()) {
                        ShopScreen.previousState = ShopScreen.state;
                        ShopScreen.state = (byte) 11;
                        return;
                    }
                    switch (selectedItem) {
                        case 0:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 11);
                            return;
                        case 1:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 12);
                            return;
                        // Unlike the other options, this one calls BattleBonus.applyBonus with 1
                        // before opening menu 16.
                        case 2:
                            GameView.menuController.messageSender.send("2");
                            BattleBonus.applyBonus((byte) 1);
                            GameView.openMenu((byte) 16);
                            return;
                        // This option calls GameView.useItem(5) instead of opening a menu.
                        case 3:
                            GameView.menuController.messageSender.send("2");
                            GameView.useItem(5);
                            return;
                        case 4:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 5);
                            return;
                    }
                } else if (GameView.isKeyCancel()) {
                    ShopScreen.state = (byte) 1;
                }
                return;
            case (byte) 4:
                if (GameView.isKeyUp()) {
                    selectedItem = selectedItem > 0 ? selectedItem - 1 : optionTexts[cursor].length - 1;
                    scrollOffset = 0;
                    return;
                }
                if (GameView.isKeyDown()) {
                    selectedItem = selectedItem < optionTexts[cursor].length - 1 ? selectedItem + 1 : 0;
                    scrollOffset = 0;
                    return;
                }
                if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                    if (!isOptionPurchased()) {
                        ShopScreen.previousState = ShopScreen.state;
                        ShopScreen.state = (byte) 11;
                        return;
                    }
                    switch (selectedItem) {
                        case 0:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 3);
                            return;
                        case 1:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 13);
                            return;
                    }
                } else if (GameView.isKeyCancel()) {
                    ShopScreen.state = (byte) 1;
                }
                return;
            case (byte) 5:
                if (GameView.isKeyUp()) {
                    selectedItem = selectedItem > 0 ? selectedItem - 1 : optionTexts[cursor].length - 1;
                    scrollOffset = 0;
                    return;
                }
                if (GameView.isKeyDown()) {
                    selectedItem = selectedItem < optionTexts[cursor].length - 1 ? selectedItem + 1 : 0;
                    scrollOffset = 0;
                    return;
                }
                if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                    if (!isOptionPurchased()) {
                        ShopScreen.previousState = ShopScreen.state;
                        ShopScreen.state = (byte) 11;
                        return;
                    }
                    switch (selectedItem) {
                        case 0:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 14);
                            return;
                        case 1:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 4);
                            return;
                        case 2:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 6);
                            return;
                        case 3:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 7);
                            return;
                        case 4:
                            GameView.menuController.messageSender.send("2");
                            GameView.openMenu((byte) 8);
                            return;
                    }
                } else if (GameView.isKeyCancel()) {
                    ShopScreen.state = (byte) 1;
                }
                return;
            // Confirm calls BattleBonus.applyBonus with 2 and opens menu 16, cancel opens menu 15;
            // both send "2" and go back to category 1's list in state 3.
            case (byte) 10:
                if (GameView.isKeyConfirm() || GameView.isKeyFire()) {
                    GameView.menuController.messageSender.send("2");
                    BattleBonus.applyBonus((byte) 2);
                    GameView.openMenu((byte) 16);
                    ShopScreen.state = (byte) 3;
                    return;
                } else if (GameView.isKeyCancel()) {
                    GameView.menuController.messageSender.send("2");
                    GameView.openMenu((byte) 15);
                    ShopScreen.state = (byte) 3;
                    return;
                }
                return;
            // Any of the three keys restores previousState, which states 2 to 5 set just before
            // entering here.
            case (byte) 11:
                if (GameView.isKeyConfirm() || GameView.isKeyFire() || GameView.isKeyCancel()) {
                    ShopScreen.state = ShopScreen.previousState;
                    return;
                }
                return;
        }
    }

    /**
     * Every state first draws the background, soft keys and title strip; states 2 to 5 and 11
     * share the same list drawing, and 11 adds the box on top.
     */
    public final void paint(Graphics graphics) {
        DrawUtil.drawWindow(graphics, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
        MenuScreen.drawSoftKeys(graphics);

        byte titleY = 6;
        // Takes the bottom seventh of menuTitleImage and centres it on the 240-pixel width; a
        // 140x70 image gives source y 60, height 10 and screen x 50.
        DrawUtil.drawTransformedRegion(graphics, GameView.menuTitleImage, 0, (GameView.menuTitleImage.getHeight() * 6) / 7,
                GameView.menuTitleImage.getWidth(), GameView.menuTitleImage.getHeight() / 7, 0,
                (240 - GameView.menuTitleImage.getWidth()) / 2, titleY);

        switch (ShopScreen.state) {
            case 1:
                for (int i = 0; i < 4; i++) {
                    int itemX = (240 - GameView.wordBg1Image.getWidth()) / 2;
                    int itemY = 80 + i * 48;
                    // wordBg1Image holds two stacked halves: the top half is drawn for unselected
                    // rows and the bottom half for the cursor row; rows are 48 pixels apart
                    // starting at y 80.
                    DrawUtil.drawTransformedRegion(graphics, GameView.wordBg1Image, 0, 
                            (GameView.wordBg1Image.getHeight() * (cursor == i ? 1 : 0)) / 2,
                            GameView.wordBg1Image.getWidth(), GameView.wordBg1Image.getHeight() / 2, 0, itemX, itemY);
                    DrawUtil.drawTextWithAlignment(graphics, categoryNames[i], 120, 81 + i * 48, 0, 1 | 16);
                }
                return;
            case 2:
                drawTitle(graphics, 26, categoryNames[cursor]);
                drawHeader(graphics, 0, 56);
                drawItemList(graphics, optionTexts[cursor], textX, priceX, listY, selectedItem, cursor);
                return;
            case 3:
                drawTitle(graphics, 26, categoryNames[cursor]);
                drawHeader(graphics, 0, 56);
                drawItemList(graphics, optionTexts[cursor], textX, priceX, listY, selectedItem, cursor);
                return;
            case 4:
                drawTitle(graphics, 26, categoryNames[cursor]);
                drawHeader(graphics, 0, 56);
                drawItemList(graphics, optionTexts[cursor], textX, priceX, listY, selectedItem, cursor);
                return;
            case 5:
                drawTitle(graphics, 26, categoryNames[cursor]);
                drawHeader(graphics, 0, 56);
                drawItemList(graphics, optionTexts[cursor], textX, priceX, listY, selectedItem, cursor);
                return;
            case 10:
                MenuScreen.drawTwoLineMessage(graphics, "升级后等级将达到上限,是否", "先发送短信提高上限等级?");
                return;
            case 11:
                drawTitle(graphics, 26, categoryNames[cursor]);
                drawHeader(graphics, 0, 56);
                drawItemList(graphics, optionTexts[cursor], textX, priceX, listY, selectedItem, cursor);
                MenuScreen.drawMessageBox(graphics, "不可购买");
                return;
            default:
        }
    }

    /**
     * Draws at most eight labels with their prices and highlights the row equal to selectedItem,
     * then draws a scrolling description of the selected item, clipped to a strip at y 256.
     */
    private void drawItemList(Graphics graphics, String[] items, int textX, int priceX, int listY, int selectedItem, int category) {
        int itemsToShow = 0;
        for (int k = 0; k < items.length; k++) {
            if (selectedItem == itemsToShow) {
                DrawUtil.fillRectClipped(graphics, 15335312, 16, listY + GameView.fontHeight + GameView.fontHeight * itemsToShow, 208, GameView.fontHeight);
            }
            // Row r is drawn at listY + fontHeight × (r + 1); with a font height of 16 and listY
            // 56, rows 0 and 2 land at 72 and 104. Labels are numbered from 1.
            DrawUtil.drawText(graphics, (k + 1) + "、" + items[k], textX, listY + GameView.fontHeight + GameView.fontHeight * itemsToShow, selectedItem == itemsToShow ? 16711680 : 0);
            // Uses the cursor field for the price row; every call passes cursor as category, so it
            // matches the label row.
            graphics.drawString(prices[cursor][k] + "元", priceX, listY + GameView.fontHeight + GameView.fontHeight * itemsToShow, 0);
            itemsToShow++;
            if (itemsToShow > 7) {
                break;
            }
        }
        String description = descriptions[category][selectedItem];
        if (description != null) {
            // Fills the description strip before clipping to it, so text outside x 16 to 224 is
            // cut off.
            DrawUtil.fillRectClipped(graphics, 10140377, 16, 256, 208, 20);
            graphics.setClip(16, 256, 208, 20);
            // Text starts at x 136 and moves left 2 pixels on each paint.
            DrawUtil.drawText(graphics, description, 136 + scrollOffset, 258, 0);
            // Resets once the text has moved its own width plus 176 pixels: for 100-pixel text,
            // scrollOffset runs 0, -2, … down to -276, where the right end at x -40 lies left of
            // the strip's edge at 16, then restarts at 0.
            if (scrollOffset > -GameView.font.stringWidth(description) - 176) {
                scrollOffset -= 2;
            } else {
                scrollOffset = 0;
            }
            // Restores a clip covering the whole 240x320 screen for later drawing.
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Builds a 224-pixel band from x 8 to 232 at y 56: the caps at 8 and 216 both come from the
     * first 16-pixel column of the image's top half, and twelve middle tiles come from the second
     * column.
     */
    private static void drawHeader(Graphics graphics, int x, int y) {
        String[] headers = {"项目", "资费"};
        byte startX = 8;
        int startY = 56;
        DrawUtil.drawTransformedRegion(graphics, GameView.shortBorderImage, 0, 0, 16, GameView.shortBorderImage.getHeight() / 2, 0, startX, startY);
        DrawUtil.drawTransformedRegion(graphics, GameView.shortBorderImage, 0, 0, 16, GameView.shortBorderImage.getHeight() / 2, 0, 240 - startX - 16, startY);
        for (int i = 0; i < 12; i++) {
            // The shift binds after the addition, so tile i goes at 8 + 16 × (i + 1), covering 24
            // to 216 and ending where the right cap starts.
            DrawUtil.drawTransformedRegion(graphics, GameView.shortBorderImage, 16, 0, 16, GameView.shortBorderImage.getHeight() / 2, 0, startX + (i + 1 << 4), startY);
        }
        DrawUtil.drawText(graphics, headers[0], 60, 56, 0);
        DrawUtil.drawText(graphics, headers[1], 180, 56, 0);
    }

    /**
     * Draws the top half of longButtonImage centred at y 26 and the title centred at x 120; anchor
     * 17 is Graphics.HCENTER | Graphics.TOP.
     */
    private static void drawTitle(Graphics graphics, int y, String title) {
        int titleX = (240 - GameView.longButtonImage.getWidth()) / 2;
        DrawUtil.drawTransformedRegion(graphics, GameView.longButtonImage, 0, 0, GameView.longButtonImage.getWidth(), GameView.longButtonImage.getHeight() / 2, 0, titleX, 26);
        graphics.setColor(0);
        graphics.drawString(title, 120, 30, 17);
    }

    /**
     * purchaseLevels.length must not exceed 4, the number of rows in optionTexts and optionNames,
     * and each inner row decides how many options that category lists.
     */
    public final void refresh() {
        purchaseLevels = GameView.menuController.getPurchaseLevels();
        for (int category = 0; category < purchaseLevels.length; category++) {
            optionTexts[category] = new String[purchaseLevels[category].length];
            for (int item = 0; item < purchaseLevels[category].length; item++) {
                // The level number picks the label: level 2 for category 1, item 0 selects the
                // third entry, "双倍经验".
                optionTexts[category][item] = optionNames[category][item][purchaseLevels[category][item]];
            }
        }
    }

    /**
     * True when the selected option's level is nonzero, the only case in which confirming
     * proceeds; level 0 labels carry the (已购买) suffix or are empty.
     */
    private boolean isOptionPurchased() {
        return purchaseLevels[cursor][selectedItem] != 0;
    }
}
