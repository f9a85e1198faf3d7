/*
 * Runs three scripted tutorial battles, chosen by the mode passed to the constructor, from loading
 * assets through logic, input and drawing, then back to the map. The public methods loadBattle,
 * updateBattle, handleInput and render share all their state through fields, above all the static
 * state code and the script counter step. Input handlers mostly rewrite step and set state to 1,
 * which hands control to runDialogueStep to show the line for that step. showDialog advances step
 * only after a shown line has closed, and its per-step setup moves state on to attack animations,
 * menus or the QTE. render also advances animation counters and fires hit effects on set frames,
 * so drawing and battle progress are coupled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one battle's units, menu cursors, floating number arrays and effect animators. loadBattle
 * must run before updateBattle, handleInput or render, because those methods read heroes, enemies,
 * sprites and the images without null checks.
 */
public final class BattleScreen
{
    private BattleUnit[] heroes;  //该战斗场景中的角色
    private BattleUnit[] enemies;  //该战斗场景中的敌人
    private int heroCursor;  //当前行动角色的索引

    private Vector sprites;  //要绘制的场景的精灵
    private static Image[] bottomBarImages;  //底栏的头像图片
    private AnimationSet menuSelection;  //菜单选项动画
    private Image[] menuImages;  //菜单的图片
    private AnimationSet heroSelector;  //玩家选项动画
    private AnimationSet enemySelector;  //敌人选项动画
    private int menuAnimFrame;  //菜单选中动画的帧值

    /**
     * Index of the current target. It indexes enemies in state 5 and heroes in state 6, and
     * spawnNumbers also uses it to place damage numbers over the chosen unit.
     */
    private int selectedUnit;   //选中的单位值
    /**
     * menuX and menuY are set once in loadBattle so that the centre frame image is centred on a
     * 240x320 screen. render then positions every ring menu cell relative to them.
     */
    private int menuX;
    private int menuY;
    /**
     * Width and height of one cell of the fightmenuitem strip. The strip holds seven cells side by
     * side, so the width is the image width divided by 7.
     */
    private int menuItemWidth;
    private int menuItemHeight;
    /**
     * Highlighted ring menu position, 0 to 6. It indexes the offsets table in render, is passed to
     * getCost in drawCost, and each arrow key in state 7 jumps it to a fixed neighbour rather than
     * stepping by one.
     */
    private int menuState; //菜单的状态
    /**
     * Cursor in the skill list. handleActionSelect moves it only when mode is not 1, so mode 1
     * always confirms the first listed skill.
     */
    private int menuItemIndex; //技能列表中选中项的索引
    /**
     * Result of getSkillIndex for the confirmed list row. Only mode 1 step 3 sets and checks it.
     */
    private int skillSlot;

    private int heroSelectorFrame;   //选择动画的帧值
    private int enemySelectorFrame;    //敌人动画的帧值
    private Image background;  //场景的背景
    private Image hurtNumberImage;  //伤害数字的图片
    private Image healNumberImage; //加血数字的图片
    private GameView game;
    private int mode;  //游戏模式
    private int step;  //剧情的步骤值
    /**
     * Set to the old step every time the script advances, so a hint line can restore it and the
     * script can rerun the setup of the step the hint interrupted.
     */
    private int previousStep;  //前一步的步骤值
    private boolean waitingDialog; //是否等待对话

    /**
     * Three {x, y} slots on the left of the screen. loadBattle places enemies here, while heroes
     * use enemyPositions on the right. The y values decide the draw order in drawSprites.
     */
    private static int[][] heroPositions = {
        {
            44, 200
        }, {
            14, 240
        }, {
            14, 160
        }
    };
    /**
     * Three {x, y} slots on the right of the screen, used for heroes. updateBattle also sends a
     * hero back here after it attacks, and enemies aim just left of slot 0 when they attack.
     */
    private static int[][] enemyPositions = {
        {
            193, 200
        }, {
            210, 240
        }, {
            202, 160
        }
    };
    // 战斗场景的状态值: 1 对话, 2 我方出招动画, 3 敌方出招动画, 5 选择敌方目标, 6 选择我方目标,
    // 7 指令菜单, 8 技能列表, 9 商城, 10 QTE, 11 选择行动角色, 12 物品列表
    public static byte state;
    /**
     * Set to 1 on load and after the item heal. When an item is confirmed in state 12, handleInput
     * sets it to 12, and moveHeroCursor at mode 1 step 5 checks for 12 to choose between running
     * the heal and showing a hint.
     */
    private static byte lastAction;  //最后一个动作值

    /**
     * The number fields are parallel arrays of length numberCount. spawnNumbers allocates them and
     * render sets them back to null once the last entry finishes its path. While they are null,
     * render and activateNumber skip them.
     */
    private int[] numberX; //数字的x坐标
    private int[] numberY; //数字的y坐标
    private int[] numberFrame; // 数字的帧值
    private boolean[] numberActive;  //数字是否激活
    private int numberCount; //数字的数量
    private int[] numberValues;  //数字的数值
    /**
     * Per render call, a damage number moves 5 px left and 7 px up or down. The y moves cancel out
     * over its ten moves, so it ends 50 px left of where it started, at the same height.
     */
    private int numberSpeedX = 5; //数字移动的X轴速度
    private int numberSpeedY = 7; //数字移动的Y轴速度
    /**
     * The hp fields are parallel arrays for heal numbers, with the same life cycle as the damage
     * number arrays but a straight rise of hpSpeed pixels per render call.
     */
    private int[] hpX; //血量的X坐标
    private int[] hpY; //血量的Y坐标
    private int[] hpFrame;  //血量的帧值
    private boolean[] hpActive;  //血量是否激活
    private int hpCount; //血量的数量
    private int[] hpValues; //血量的数值
    private int hpSpeed = 5; //血量移动的速度
    /**
     * Values copied into heal numbers by spawnHpNumbers. Slot 0 holds 0, which render does not
     * draw, so only the 200 is visible. hpCount must therefore stay at 2 or below.
     */
    private int[] defaultHpValues = new int[2]; //默认的血量值

    /**
     * Key the player must press in the QTE, drawn from 1 to 9. drawQteTimer places it on a 3x3
     * grid.
     */
    private int qteKey; //QTE要按的数字
    private AnimationSet qteKeyAnim; //QTE数字的动画
    private int qteKeyBlink; //QTE数字的帧切换值
    private Image qteTimeImage; //QTE时间图片
    /**
     * Counts updateBattle calls while the QTE waits. At 90 the round fails, and drawQteTimer
     * shrinks the time bar and changes its colour against this count.
     */
    private int waitTimer;   //等待时间计数器
    /**
     * Correct QTE presses in the current round. Two correct presses roll a new key each time, and
     * the third starts the skill, so a round needs three hits in a row.
     */
    private int clickCount; //点击次数
    /**
     * True while a QTE round is running. updateBattle ticks waitTimer only while it is set.
     */
    private boolean waiting; //是否等待
    /**
     * Failed QTE rounds so far. When it reaches 5, updateBattle stops the QTE and moves the script
     * to step 4.
     */
    private int roundCount; //回合的数量

    private Image laceImage; //花边的图片

    private Image uiImage; //总体UI的图片

    private SpriteAnimator mapArrowEffect; //地图箭头效果

    private SpriteAnimator mirrorEffect; //镜子的效果
    private SpriteAnimator swordEffect; //剑击效果
    private SpriteAnimator cureEffect; //治疗的效果
    private SpriteAnimator siwangEffect; //死亡的效果
    private SpriteAnimator motorEffect; //摩托的效果

    /**
     * motorActive is set by the ring menu in mode 1 step 13 and cleared when the motor effect
     * ends. siwangActive then runs the death effect until it sets state back to 1.
     */
    private boolean motorActive; //摩托是否激活
    private boolean siwangActive; //死亡是否激活

    /**
     * Stores the view and the mode and loads nothing. Modes 0, 1 and 2 each have a script, and any
     * other mode builds no units in loadBattle.
     */
    public BattleScreen(GameView g, int m) {
        game = g;
        mode = m;
    }

   /**
    * Builds the units for the mode, loads the images and effects, and finally sets state 1 and
    * lastAction 1 so that the first updateBattle starts the dialogue. step is not reset here. It
    * starts at 0 as a field default and unloadBattle sets it back to 0.
    */
   public final void loadBattle()
    {
        // Map images and tile data are released before any battle assets load, and the garbage
        // collector is asked to reclaim them. The map is reloaded from GameView.mapFile in
        // unloadBattle.
        game.unloadImages();

        GameView.clearSpriteImages();

        game.tileMap.mapLayers = null;
        game.tileMap.tileset = null;

        System.gc();

        // Mode 0 has one hero built with id 0 and one enemy built with id 2. sprites holds the
        // same objects as the arrays, so drawSprites can reorder it without touching the index
        // order of heroes and enemies.
        if (mode == 0)
        {
            heroes = new BattleUnit[1];
            heroes[0] = new BattleUnit(0);
            // Heroes take slots from enemyPositions and pass true as the last argument. Enemies
            // take heroPositions and pass false.
            heroes[0].placeAt(enemyPositions[0][0], enemyPositions[0][1], true);
            heroes[0].setAnimation((byte)16);
            heroes[0].actionState = 0;

            enemies = new BattleUnit[1];
            enemies[0] = new BattleUnit(2);
            enemies[0].placeAt(heroPositions[0][0], heroPositions[0][1], false);
            enemies[0].setAnimation((byte)15);
            enemies[0].actionState = 0;
            sprites = new Vector();
            sprites.addElement(heroes[0]);
            sprites.addElement(enemies[0]);
        }
        else
        if (mode == 1)
        {
            sprites = new Vector();

            heroes = new BattleUnit[2];
            // Hero ids match their index, 0 and 1. Slot 3 of equipIds gets 69 for the first hero
            // and 70 for the second, and each hero is added to sprites for drawing.
            for (int i = 0; i < heroes.length; i++)
            {
                heroes[i] = new BattleUnit(i);
                heroes[i].placeAt(enemyPositions[i][0], enemyPositions[i][1], true);
                heroes[i].actionState = 0;

                if (i == 0)
                    heroes[i].equipIds[3] = 69;
                else
                    heroes[i].equipIds[3] = 70;

                sprites.addElement(heroes[i]);
            }

            // Column 0 of each skill row gets that hero's skill id from Skill.skillIds, using row
            // 0 for hero 0 and row 1 for hero 1. Column 1 is then set to 1 for one skill per hero
            // only: row 0 for hero 0 and row 1 for hero 1.
            for (int i = 0; i < heroes[0].skills.length; i++)
                heroes[0].skills[i][0] = Skill.skillIds[0][i];

            heroes[0].skills[0][1] = 1;

            for (int i = 0; i < heroes[1].skills.length; i++)
                heroes[1].skills[i][0] = Skill.skillIds[1][i];

            heroes[1].skills[1][1] = 1;

            enemies = new BattleUnit[1];

            enemies[0] = new BattleUnit(3);
            enemies[0].placeAt(heroPositions[0][0], heroPositions[0][1], false);
            enemies[0].actionState = 0;
            sprites.addElement(enemies[0]);
            // The motor effect is built only in mode 1, where the ring menu at step 13 starts it.
            // unloadBattle therefore null-checks it before reset.
            motorEffect = new SpriteAnimator("motor", "motor,baozha");
        }
        else
        if (mode == 2)
        {
            sprites = new Vector();

            heroes = new BattleUnit[2];
            for (int i = 0; i < heroes.length; i++)
            {
                heroes[i] = new BattleUnit(i);
                heroes[i].placeAt(enemyPositions[i][0], enemyPositions[i][1], true);
                heroes[i].actionState = 0;

                if (i == 0)
                {
                    heroes[i].equipIds[3] = 69;
                    // Hero 0 starts mode 2 with 100 rage added. Only skill row 6 gets column 1 set
                    // to 1, and the step 2 skill list leads to the QTE.
                    heroes[i].addRage(100);
                }
                else
                    heroes[i].equipIds[3] = 70;

                sprites.addElement(heroes[i]);
            }
            for (int i = 0; i < heroes[0].skills.length; i++)
                heroes[0].skills[i][0] = Skill.skillIds[0][i];

            heroes[0].skills[6][1] = 1;

            enemies = new BattleUnit[1];

            enemies[0] = new BattleUnit(51);
            enemies[0].placeAt(heroPositions[0][0], heroPositions[0][1], false);
            enemies[0].actionState = 0;
            sprites.addElement(enemies[0]);
        }

        //加载场景背景
        if (mode == 0)
            background = GameView.loadImage("fightBGCave", 0);
        else
            background = GameView.loadImage("fightBG", 0);
        // hurtNumberImage, laceImage, uiImage and the QTE images load only when null. unloadBattle
        // sets hurtNumberImage and healNumberImage to null, so those two reload for each battle,
        // while the others stay loaded from the first battle.
        if (hurtNumberImage == null)
            hurtNumberImage = GameView.loadImage("num_hurt", 0);

        if (laceImage == null)
            laceImage = GameView.loadImage("img_battle_ui_lace", 0);

        if (uiImage == null)
            uiImage = GameView.loadImage("img_battle_ui", 0);

        // Runs only when menuImages is null, which holds after unloadBattle. Entries 0 and 1 stay
        // null, and render draws only entries 2 and 3.
        if (menuImages == null)
        {
            menuImages = new Image[4];

            menuImages[0] = null;
            menuImages[1] = null;

            menuImages[2] = GameView.loadImage("fightcenterframe", 0);
            menuImages[3] = GameView.loadImage("fightmenuitem", 0);

            // Centres the frame on a 240x320 screen. For example, a 160x120 frame gives menuX 40
            // and menuY 100.
            menuX = (240 - menuImages[2].getWidth()) / 2;
            menuY = (320 - menuImages[2].getHeight()) / 2;

            // The strip has seven equal cells. For example, a 280 px wide strip gives 40 px per
            // cell, and render clips to one cell at a time.
            menuItemWidth = menuImages[3].getWidth() / 7;
            menuItemHeight = menuImages[3].getHeight();

            menuSelection = GameView.loadAnimation("fightmenuselected", new String[] {
                "fightmenuselected"
            }, false);
            String playerFrames[] = {
                "selectplayer"
            };
            String enemyFrames[] = {
                "selectenemy"
            };
            heroSelector = GameView.loadAnimation("selectplayer", playerFrames, false);

            enemySelector = GameView.loadAnimation("selectenemy", enemyFrames, false);
            // bottomBarImages is static, but unloadBattle sets it to null and also sets menuImages
            // to null. The enclosing null check on menuImages therefore lets this block run again
            // on the next load. Only the first two head names are loaded, matching hero indices 0
            // and 1.
            if (bottomBarImages == null)
            {
                String headNames[] = {
                    "b_head_brf", "b_head_lyr", "b_head_lkx"
                };

                bottomBarImages = new Image[2];
                for (int i = 0; i < bottomBarImages.length; i++)
                    bottomBarImages[i] = GameView.loadImage(headNames[i], 0);

            }

        }

        //加载特效动画
        mapArrowEffect = new SpriteAnimator("maparrow", "arrow");

        mirrorEffect = new SpriteAnimator("mirror", "mirror,attact");

        swordEffect = new SpriteAnimator("swordEffect", "attact");

        cureEffect = new SpriteAnimator("cure", "huixue,combom");

        siwangEffect = new SpriteAnimator("siwangtexiao", "siwangtexiao");

        qteKeyAnim = GameView.loadAnimation("an", new String[]{"an"}, false);

        if (qteTimeImage == null)
            qteTimeImage = GameView.loadImage("ui_qte_time", 0);

        if (healNumberImage == null)
            healNumberImage = GameView.loadImage("num_add_hp", 0);

        // Values for heal numbers: slot 0 is 0 and is not drawn, and slot 1 is the visible 200.
        defaultHpValues[0] = 0;
        defaultHpValues[1] = 200;
        lastAction = 1;
        state = 1;

        if (mode == 1 || mode == 2)
        {
            // Remembers the current music id so that unloadBattle can restore it. This happens
            // only in modes 1 and 2, which switch to track 3.
            GameView.savedMusicId = GameView.musicId;
            GameView.playMusic((byte)3);
        }

        // Saves the current frame delay, which unloadBattle writes back when the battle ends.
        GameView.normalFrameDelay = GameView.frameDelay;
    }

    /**
     * Releases every unit and effect, drops image references, reloads the tile map from
     * GameView.mapFile and switches the game back to mode 3, scene 18. showDialog calls it when a
     * mode reaches its last step. Afterwards heroes, enemies and sprites are null, so calling
     * updateBattle or render again before loadBattle would throw a NullPointerException.
     */
    private void unloadBattle()
    {
        for (int i = 0; i < sprites.size(); i++)
            ((BattleUnit)sprites.elementAt(i)).release();

        sprites.removeAllElements();
        sprites = null;

        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i].release();
            heroes[i] = null;
        }

        heroes = null;
        for (int i = 0; i < enemies.length; i++)
        {
            enemies[i].release();
            enemies[i] = null;
        }

        enemies = null;

        if (menuSelection != null)
        {
            menuSelection.images = null;
            menuSelection = null;
        }
        menuImages = null;

        background = null;

        hurtNumberImage = null;

        // bottomBarImages must be set to null here, together with menuImages above, so that
        // loadBattle's nested null checks reload both sets of images.
        for (int i = 0; i < bottomBarImages.length; i++)
            bottomBarImages[i] = null;

        bottomBarImages = null;
        mapArrowEffect.reset();
        mapArrowEffect = null;
        siwangEffect.reset();
        siwangEffect = null;
        cureEffect.reset();
        cureEffect = null;
        mirrorEffect.reset();
        mirrorEffect = null;
        swordEffect.reset();
        swordEffect = null;

        // motorEffect exists only after a mode 1 load, so it is reset only when present.
        if (motorEffect != null)
            motorEffect.reset();
        motorEffect = null;
        healNumberImage = null;
        // The image cache is cleared before the map reloads, so map images are read again instead
        // of reusing entries from the battle.
        GameView.imageCache.clear();

        GameState.setMode(3);

        game.tileMap.load(GameView.mapFile, true);
        GameView.refreshSprites();

        game.reloadImages();
        GameView.battleMode = false;
        // Resetting step and waitingDialog makes the next loadBattle start its script at the first
        // line, with no prompt pending.
        step = 0;
        waitingDialog = false;
        GameState.mode = 3;
        GameView.scene = 18;

        // Restores the frame delay saved at the end of loadBattle.
        GameView.frameDelay = GameView.normalFrameDelay;

        if (mode == 1 || mode == 2)
            GameView.playMusic(GameView.savedMusicId);

    }

    /**
     * Works in two phases. On the first call for a step it shows the prompt, sets waitingDialog
     * and clears game.battleEnded. Later calls do nothing until battleEnded becomes true. Then the
     * call either returns to the step before a hint, or advances step and applies that mode's
     * setup for the new step. The face value is passed as both face arguments of showPrompt.
     */
    private void showDialog(String speaker, String text, int face, boolean hint)
    {
        if (waitingDialog)
        {
            // While the prompt is open and battleEnded is still false, the call returns with
            // nothing changed, so runDialogueStep keeps calling it with the same step each frame.
            if (game.battleEnded)
                if (hint)
                {
                    // This branch is for hint lines, which have hint set. It restores the
                    // step saved at the last advance and leaves waitingDialog and battleEnded set.
                    // The next frame then treats that step's line as already closed and advances
                    // straight past it. That reruns the state setup of the step the hint
                    // interrupted, so the tutorial resumes where it was.
                    step = previousStep;
                    waitingDialog = true;
                    game.battleEnded = true;
                    state = 1;
                }
                else
                {
                    // The old step is kept in previousStep before the increment, so a later hint
                    // can bring the script back here.
                    previousStep = step;
                    step++;
                    waitingDialog = false;
                    // The setup for the new step runs here. Steps with no case keep state 1, so
                    // the next frame shows their line. Example for mode 0: after the step 1 line
                    // closes, step becomes 2, and enemy actionState 2 with state 3 starts the
                    // enemy attack. updateBattle sets state back to 1 when that attack returns at
                    // step 2.
                    switch (mode)
                    {
                    case 0:
                        if (step == 2)
                        {
                            enemies[0].actionState = 2;
                            state = 3;
                        }
                        else
                        if (step == 8)
                            state = 11;
                        else
                        if (step == 9)
                        {
                            state = 3;
                            enemies[0].actionState = 8;
                            enemies[0].setAnimation((byte)17);
                            mirrorEffect.action = 1;
                            mirrorEffect.frame = 0;
                        }
                        else
                        if (step == 10)
                            unloadBattle();
                        break;

                    case 2:
                        // Mode 2: step 2 opens hero selection, and steps 3 and 4 reopen the QTE.
                        // Step 5 starts the QTE skill for the player with actionState 10, which
                        // handleAttackStart turns into 8 on the next render in state 2.
                        if (step == 2)
                            state = 11;
                        else
                        if (step == 3 || step == 4 || step == 5)
                        {
                            if (step == 5)
                            {
                                state = 2;
                                heroes[0].setAnimation((byte)10);
                                heroes[0].actionState = 10;
                                heroes[0].addRage(0);
                            }
                            else
                            {
                                state = 10;
                            }
                        }
                        else
                        if (step == 7)
                        {
                            state = 11;
                            heroCursor = 1;
                        }
                        else
                        if (step == 8)
                            unloadBattle();
                        break;

                    case 1:
                        // Mode 1: each listed step opens hero selection. Step 9 also highlights
                        // both heroes, step 7 moves the cursor to hero 1 and step 13 moves it back
                        // to hero 0. Step 15 follows the last line, so reaching it unloads the
                        // battle.
                        if (step == 3 || step == 4 || step == 5 || step == 6 || step == 7 || step == 8 || step == 9 || step == 10 || step == 13)
                        {
                            if (step == 9)
                            {
                                for (int i = 0; i < heroes.length; i++)
                                    heroes[i].setHighlighted(true);
                            }
                            else
                            if (step == 7)
                                heroCursor = 1;
                            else
                            if (step == 13)
                                heroCursor = 0;
                            state = 11;
                        }
                        else
                        if (step == 15)
                            unloadBattle();
                        break;
                    }
                }
        }
        else
        {
            game.gameState.showPrompt(speaker, text, face, face, false);
            waitingDialog = true;
            game.battleEnded = false;
        }
    }

    /**
     * Picks the line for the current mode and step and passes it to showDialog, or for two mode 0
     * steps shows a message box with the same two-phase pattern inline. Low step numbers are the
     * main script. Higher ones, 20 and up in modes 0 and 2 and 30 and up in mode 1, are hint lines
     * with hint set, which the input handlers jump to. A step with no case shows nothing, so state
     * 1 then just waits.
     */
    private void runDialogueStep()
    {
        switch (mode) {
            case 0:
                switch (step) {
                    case 0:
                        showDialog("白若飞", "什么宝珠啊？仙女姐姐，我只是路过...", 0, false);
                        return;
                    case 1:
                        showDialog("林可欣", "去死吧!", 2, false);
                        return;
                    // Uses showMessage rather than showDialog, so the wait-then-advance logic is
                    // written out here. Unlike showDialog, it applies no per-step setup after
                    // advancing.
                    case 2:
                        if (waitingDialog) {
                            if (game.battleEnded) {
                                waitingDialog = false;
                                previousStep = step;
                                step++;
                                return;
                            }
                            return;
                        }
                        game.gameState.showMessage("白若飞闪现，躲过攻击", 0, true, false, (byte) 0);
                        waitingDialog = true;
                        game.battleEnded = false;
                        return;
                    case 3:
                        showDialog("白若飞", "刚才怎么回事？", 0, false);
                        return;
                    case 4:
                        showDialog("剑魂", "不用害怕年轻人，是我帮你躲过了那一击。拿起宝剑，我会教你如何战斗。", 5, false);
                        return;
                    case 5:
                        showDialog("白若飞", "啊？？？", 0, false);
                        return;
                    case 6:
                        if (waitingDialog) {
                            if (game.battleEnded) {
                                previousStep = step;
                                step++;
                                waitingDialog = false;
                                return;
                            }
                            return;
                        }
                        game.gameState.showMessage("一把剑闪现在白若飞手中", 0, true, false, (byte) 0);
                        waitingDialog = true;
                        game.battleEnded = false;
                        return;
                    case 7:
                        showDialog("剑魂", "去吧，选择#攻#击选项去攻击对方", 5, false);
                        return;
                    case 8:
                        showDialog("林可欣", "臭小子，有一手啊，去死吧!", 2, false);
                        return;
                    case 9:
                        showDialog("林可欣", "死了吧~~活该~~~", 2, false);
                        return;
                    // Hint lines for mode 0: step 20 for a wrong menu choice and 21 for the escape
                    // position.
                    case 20:
                        showDialog("剑魂", "请选择#攻#击选项，攻击对方。", 5, true);
                        return;
                    case 21:
                        showDialog("剑魂", "年轻人，先别着急逃跑，继续学习吧~", 5, true);
                        return;
                }
                break;
            case 1:
                switch (step) {
                    case 0:
                        showDialog("李玉儿", "白公子，这是你的第一场战斗，我来告诉公子一些战斗的窍门。", 1, false);
                        return;
                    case 1:
                        showDialog("李玉儿", "当轮到玩家进行攻击时，会分配给玩家#一#百点行动点。战斗中的每种行为都会消耗特定的行动点数。但商城不消耗行动点数，逃跑会消耗当前所剩的全部行动点数。", 1, false);
                        return;
                    case 2:
                        showDialog("李玉儿", "我们先用公子新学的技能来攻击对方吧，选择技能选项，选择#万#剑#斩去攻击对方。", 1, false);
                        return;
                    case 3:
                        showDialog("李玉儿", "嗯，就是这样，公子已经少了很多力气，可以在商城购买#还#神#丹来恢复公子失去的气。", 1, false);
                        return;
                    case 4:
                        showDialog("李玉儿", "好的，购买成功了。公子还剩下#三#十点行动点，可以选择使用药品。选择#物#品，使用#还#神#丹恢复失去的气", 1, false);
                        return;
                    case 5:
                        showDialog("李玉儿", "公子已经没有行动点可用了，那就选择待机吧。如果剩余的行动点不足以发动任何选项，都只能选择待机。", 1, false);
                        return;
                    case 6:
                        showDialog("李玉儿", "下面该我行动了，我也先来攻击野猪吧。", 1, false);
                        return;
                    case 7:
                        showDialog("李玉儿", "没有物品可以使用了，我只有待机了。", 1, false);
                        return;
                    case 8:
                        showDialog("李玉儿", "啊！公子小心，我会一些治疗法术，可以为公子疗伤。", 1, false);
                        return;
                    case 9:
                        showDialog("李玉儿", "这样就安全了，我的行动点已经不足以发动攻击，请公子选择待机。", 1, false);
                        return;
                    case 10:
                        showDialog("剑魂", "这个野猪貌似很强的样子，就由我来教你一套武功，必能斩杀此魔头！", 5, false);
                        return;
                    case 11:
                        showDialog("白若飞", "什么绝世武功？快快告诉我！", 0, false);
                        return;
                    case 12:
                        showDialog("剑魂", "战斗中选择#弑，可以对敌人造成致命一击~~快去试试吧！", 5, false);
                        return;
                    // Step 13 shows its line and then breaks to the shared line below, whose call
                    // does nothing while the step 13 prompt is open. On the frame that prompt
                    // closes, step becomes 14 and the shared line opens at once. Step 14 then
                    // waits on it, and closing it reaches step 15, which unloads the battle.
                    case 13:
                        showDialog("白若飞", "哇~~~~~~好厉害。。。", 0, false);
                        break;
                    case 14:
                        break;
                    case 30:
                        showDialog("李玉儿", "请公子选择#万#剑#斩", 1, true);
                        return;
                    case 31:
                        showDialog("李玉儿", "请公子去#商#城买药", 1, true);
                        return;
                    case 32:
                        showDialog("李玉儿", "请公子选择#道#具吃药", 1, true);
                        return;
                    case 33:
                        showDialog("李玉儿", "行动点已不足，请公子选择#待#机", 1, true);
                        return;
                    case 34:
                        showDialog("李玉儿", "请公子出招", 1, true);
                        return;
                    case 35:
                        showDialog("李玉儿", "公子累了，让我来出招吧", 1, true);
                        return;
                    case 36:
                        showDialog("李玉儿", "请公子自己服用药品", 1, true);
                        return;
                    case 37:
                        showDialog("李玉儿", "让我来为公子疗伤", 1, true);
                        // falls through
                    case 38:
                        showDialog("李玉儿", "让我来为公子疗伤", 1, true);
                        return;
                    case 39:
                        showDialog("剑魂", "年轻人，选择#弑去解决掉它吧", 5, true);
                        return;
                    case 40:
                        showDialog("剑魂", "年轻人，先别着急逃跑，继续学习吧~", 5, true);
                        return;
                    case 41:
                        showDialog("李玉儿", "请公子使用药品", 1, true);
                        return;
                    default:
                        return;
                }
                // Shared closing line for mode 1, reached from steps 13 and 14.
                showDialog("李玉儿", "根据称号的不同，每个战斗选项所消耗的行动点各有不同，就请公子慢慢摸索吧。", 1, false);
                return;
            case 2:
                switch (step) {
                    case 0:
                        showDialog("女娲", "年轻人，此行长路漫漫，本座来助你一臂之力吧~~~", -1, false);
                        return;
                    case 1:
                        showDialog("女娲", "我的力量已经赋予到你的剑上面，选择#技#能中的#惊#天#游#龙技能施展。", -1, false);
                        return;
                    case 2:
                        showDialog("女娲", "该绝技是在规定时间内，按下屏幕中显示的数字，即可发动。", -1, false);
                        return;
                    case 3:
                        showDialog("女娲", "年轻人，再重试一下。", -1, false);
                        return;
                    case 4:
                        showDialog("女娲", "年轻人，你可能还不习惯绝迹的使用，就让我来帮你发动技能吧。但是下次就不会帮你了。不管是否成功或是失败怒气都会清零。", -1, false);
                        return;
                    case 5:
                        showDialog("白若飞", "玉儿姑娘，那个魔头已经不行了，快给他致命一击！", 0, false);
                        return;
                    case 6:
                        showDialog("李玉儿", "好的，公子。", 1, false);
                        return;
                    case 7:
                        showDialog("白若飞", "小样，挂了吧~", 0, false);
                        return;
                    case 20:
                        showDialog("女娲", "年轻人，请选择#惊#天#游#龙", -1, true);
                        return;
                    case 21:
                        showDialog("女娲", "年轻人，轮动你行动了", -1, true);
                        return;
                    case 22:
                        showDialog("女娲", "年轻人，轮到玉儿姑娘行动了", -1, true);
                        return;
                    case 23:
                        showDialog("女娲", "年轻人，轮到玉儿姑娘#攻#击了", -1, true);
                        return;
                    case 24:
                        showDialog("女娲", "年轻人，先别着急逃跑，继续学习吧", -1, true);
                        return;
                }
                break;
        }
    }

    /**
     * Advances every unit's animation and chains action states when an animation finishes. A melee
     * attack runs 2 (wind-up), then 6 (move to the target), then 3 (return), then 0, and the last
     * change hands back to dialogue. It then either runs the script in state 1 or ticks the QTE
     * timer in state 10.
     */
    public final void updateBattle()
    {

            for (int i = 0; i < heroes.length; i++)
            {
                heroes[i].updateAnimation();

                // actionState 1 is a one-shot reaction. When its animation ends, the unit returns
                // to animation 0 and actionState 0.
                if (heroes[i].animFinished && heroes[i].actionState == 1)
                {
                    heroes[i].setAnimation((byte)0);
                    heroes[i].actionState = 0;
                }

                // Mode 0 swaps hero 0's animation while the script sits at steps 6 and 7. This
                // runs inside the loop, but mode 0 has only one hero.
                if (mode == 0)
                {
                    if (step == 6)
                        heroes[0].setAnimation((byte)17);

                    if (step == 7)
                        heroes[0].setAnimation((byte)0);
                }

                if (heroes[i].animFinished)
                {
                    switch (heroes[i].actionState)
                    {
                    // actionState 8 ends a skill or cure animation and returns to dialogue. In
                    // mode 2, the end of the QTE skill also moves the script straight to step 7.
                    case 8:
                        heroes[i].actionState = 0;
                        heroes[i].setAnimation((byte)0);
                        state = 1;
                        if (mode == 2)
                            step = 7;
                        break;

                    case 2:
                        heroes[i].setAnimation((byte)6);
                        heroes[i].actionState = 6;

                        // Places the attacker just right of the target enemy's slot. For example,
                        // with target slot 0 at x 44 and a 50 px wide enemy, hero 0 moves to x 134
                        // and hero 1 to x 114, with y 202 in both cases.
                        if (i == 0)
                            heroes[i].moveTo(heroPositions[selectedUnit][0] + enemies[selectedUnit].getWidth() + 40, heroPositions[selectedUnit][1] + 2);
                        else
                            heroes[i].moveTo(heroPositions[selectedUnit][0] + enemies[selectedUnit].getWidth() + 20, heroPositions[selectedUnit][1] + 2);


                        break;

                    case 6:
                        heroes[i].actionState = 3;
                        heroes[i].setAnimation((byte)3);
                        // The hero returns to its own right-hand slot, which keeps its index order
                        // in enemyPositions.
                        heroes[i].moveTo(enemyPositions[i][0], enemyPositions[i][1]);
                        break;

                    case 3:
                        heroes[i].actionState = 0;
                        heroes[i].setAnimation((byte)0);
                        state = 1;
                        break;
                    }

                }
            }

            // Enemies follow the same 2, 6, 3, 0 chain. Mode 0 uses animation ids 15 and 18 where
            // the other modes use 0, 6 and 3.
            for (int i = 0; i < enemies.length; i++)
            {
                enemies[i].updateAnimation();

                if (enemies[i].animFinished && enemies[i].actionState == 1)
                    if (mode == 0)
                    {
                        enemies[i].setAnimation((byte)15);
                        enemies[i].actionState = 0;
                    }
                    else
                    {
                        enemies[i].setAnimation((byte)0);
                        enemies[i].actionState = 0;
                    }

                if (enemies[i].animFinished)
                    if (enemies[i].actionState == 2)
                    {
                        if (mode == 0)
                        {
                            enemies[i].setAnimation((byte)18);
                            enemies[i].actionState = 6;
                        }
                        else
                        {
                            enemies[i].setAnimation((byte)6);
                            enemies[i].actionState = 6;
                        }

                        // The enemy stops just left of hero slot 0. For example, a 50 px wide
                        // enemy moves to x 143, y 202.
                        enemies[i].moveTo(enemyPositions[0][0] - enemies[i].getWidth(), enemyPositions[0][1] + 2);
                    }
                    else
                    if (enemies[i].actionState == 6)
                    {
                        if (mode == 0)
                            enemies[i].setAnimation((byte)15);
                        else
                            enemies[i].setAnimation((byte)3);

                        enemies[i].actionState = 3;
                        enemies[i].moveTo(heroPositions[0][0], heroPositions[0][1]);

                        // In mode 0, hero 0 is sent back to its slot at the same moment as the
                        // enemy returns.
                        if (mode == 0)
                            heroes[0].moveTo(enemyPositions[0][0], enemyPositions[0][1]);
                    }
                    else
                    if (enemies[i].actionState == 8)
                    {
                        if (mode == 0)
                        {
                            enemies[i].setAnimation((byte)15);
                            enemies[i].actionState = 0;
                        }
                        else
                        {
                            enemies[i].setAnimation((byte)0);
                            enemies[i].actionState = 0;
                        }

                        if (mode == 0 && step == 9)
                            state = 1;
                    }
                    else
                    if (enemies[i].actionState == 3)
                    {
                        if (mode == 0)
                        {
                            enemies[i].setAnimation((byte)15);
                            enemies[i].actionState = 0;
                        }
                        else
                        {
                            enemies[i].setAnimation((byte)0);
                            enemies[i].actionState = 0;
                        }
                        // Only these steps hand back to dialogue after an enemy attack: step 2 in
                        // mode 0 and step 8 in mode 1.
                        switch (mode)
                        {
                        case 0:
                            if (step == 2)
                                state = 1;
                            break;

                        case 1:
                            if (step == 8)
                                state = 1;
                            break;
                        }
                    }
            }

            // In state 1 the script runs every frame. runDialogueStep and showDialog do nothing
            // until the open prompt closes.
            if (state == 1)
                runDialogueStep();
            else
            if (state == 10)
                if (roundCount < 5)
                {
                    // Each QTE round allows 90 updates. If no correct key arrives in time, the
                    // round fails here in the same way as a wrong key in handleQteInput.
                    if (waiting)
                    {
                        if (waitTimer < 90)
                            waitTimer++;
                        else
                        {
                            clickCount = 0;
                            waiting = false;
                            waitTimer = 0;
                            roundCount++;
                            nextRound();
                        }
                        // On the second tick of the first round, state switches to 1 so that the
                        // step 2 explanation appears. render keeps drawing the QTE timer behind
                        // it, because drawQteTimer also runs in state 1 at mode 2 step 2.
                        // waitTimer stays at 2, and closing the line moves to step 3 and back to
                        // state 10, so counting resumes from 2.
                        if (waitTimer == 2 && roundCount == 0)
                            state = 1;
                    }
                }
                else
                {
                    // After five failed rounds, the script jumps to the step 4 line. When that
                    // line closes, showDialog moves to step 5, which runs the skill for the
                    // player.
                    step = 4;
                    state = 1;
                }

    }

    /**
     * Handles input for the current state. Every handled key returns or breaks at once, so at most
     * one key takes effect per call. Most confirm choices that do not match the script set a hint
     * step with state 1 instead of acting.
     */
    public final void handleInput()
    {
        switch (state)
        {
        default:
            break;

        // Enemy target selection. Up and Down wrap around the array and skip one dead enemy. When
        // only one enemy is alive, the cursor stays where it was. For example, with three enemies
        // and the cursor on 0, Up goes to 2, or to 1 if enemy 2 is dead.
        case 5:
            if (GameView.isKeyUp())
            {
                int previous = selectedUnit;
                if (selectedUnit > 0)
                    selectedUnit--;
                else
                    selectedUnit = enemies.length - 1;
                if (!enemies[selectedUnit].alive)
                {
                    if (countAliveEnemies() == 1)
                        selectedUnit = previous;
                    else
                    if (selectedUnit > 0)
                        selectedUnit--;
                    else
                        selectedUnit = enemies.length - 1;
                }
                return;
            }
            if (GameView.isKeyDown())
            {
                int previous = selectedUnit;
                if (selectedUnit < enemies.length - 1)
                    selectedUnit++;
                else
                    selectedUnit = 0;
                if (!enemies[selectedUnit].alive)
                {
                    if (countAliveEnemies() == 1)
                        selectedUnit = previous;
                    else
                    if (selectedUnit < enemies.length - 1)
                        selectedUnit++;
                    else
                        selectedUnit = 0;
                }
                return;
            }
            // Confirm starts the attack: hero 0 in mode 0, and hero 1 in modes 1 and 2, where it
            // also spends the cost of command 0. State 2 then plays it out through updateBattle
            // and render.
            if (GameView.isKeyConfirm() || GameView.isKeyFire())
            {
                switch (mode)
                {
                default:
                    break;

                case 0:
                    heroes[0].actionState = 2;
                    heroes[0].setAnimation((byte)2);
                    break;
                case 1:
                    heroes[1].actionState = 2;
                    heroes[1].setAnimation((byte)2);
                    heroes[1].spendAction(0);
                    break;
                case 2:
                    heroes[1].actionState = 2;
                    heroes[1].setAnimation((byte)2);
                    heroes[1].spendAction(0);
                    break;
                }
                state = 2;
                return;
            }
            break;

        // Choosing which hero receives the heal in mode 1 step 9. Right returns to the ring menu
        // without choosing.
        case 6:
            if (GameView.isKeyUp())
            {
                int previous = selectedUnit;
                if (selectedUnit > 0)
                    selectedUnit--;
                else
                    selectedUnit = heroes.length - 1;
                if (!heroes[selectedUnit].alive)
                {
                    if (countAliveHeroes() == 1)
                        selectedUnit = previous;
                    else
                    if (selectedUnit > 0)
                        selectedUnit--;
                    else
                        selectedUnit = heroes.length - 1;
                }
                return;
            }
            if (GameView.isKeyDown())
            {
                int previous = selectedUnit;
                if (selectedUnit < heroes.length - 1)
                    selectedUnit++;
                else
                    selectedUnit = 0;
                if (!heroes[selectedUnit].alive)
                {
                    if (countAliveEnemies() == 1)
                        selectedUnit = previous;
                    else
                    if (selectedUnit < heroes.length - 1)
                        selectedUnit++;
                    else
                        selectedUnit = 0;
                }
                return;
            }
            if (!GameView.isKeyConfirm() && !GameView.isKeyFire())
            {
                if (GameView.isKeyRight())
                {
                    state = 7;
                    return;
                }
                break;
            }
            // Picking hero 0 makes hero 1 cast the cure: animation 9, actionState 8 and the cost
            // of command 3. The cure effect plays on hero 0 in state 2. Picking any other hero
            // shows hint 38.
            if (mode == 1 && step == 9)
            {
                if (selectedUnit == 0)
                {
                    heroes[1].setAnimation((byte)9);
                    heroes[1].actionState = 8;
                    heroes[1].spendAction(3);
                    cureEffect.action = 1;
                    cureEffect.frame = 0;
                    state = 2;
                    return;
                }
                step = 38;
                state = 1;
                return;
            }
            break;

        // Ring menu with seven positions. Each arrow key jumps menuState to a fixed neighbour, and
        // Cancel on any position returns to hero selection. Confirm follows the script per mode
        // and step. Position 0 leads to enemy targeting, 1 to the item list, 2 to the shop, 3 to
        // the skill list, 4 to the escape hints, 5 to the enemy turn and 6 to the motor finisher,
        // each only at its scripted step.
        case 7:
            switch (menuState)
            {
            default:
                break;

            case 0:
                if (GameView.isKeyUp())
                {
                    menuState = 3;
                    return;
                }
                if (GameView.isKeyDown())
                {
                    menuState = 6;
                    return;
                }
                if (GameView.isKeyLeft())
                {
                    menuState = 1;
                    return;
                }
                if (GameView.isKeyRight())
                {
                    menuState = 5;
                    return;
                }
                if (GameView.isKeyConfirm() || GameView.isKeyFire())
                {
                    switch (mode)
                    {
                    case 0:
                        state = 5;
                        break;
                    case 1:
                        if (step == 7)
                        {
                            state = 11;
                            break;
                        }
                        // A wrong choice maps the current step to its hint. For example, at step 3
                        // this sets step 30, and closing that hint sets step back to previousStep
                        // 2 with the prompt counted as closed. The next frame then advances to
                        // step 3 again and reopens hero selection.
                        if (step <= 3)
                            step = 30;
                        else
                        if (step == 4)
                            step = 31;
                        else
                        if (step == 5)
                            step = 32;
                        else
                        if (step == 6)
                            step = 33;
                        else
                        if (step == 8)
                            step = 33;
                        else
                        if (step == 9)
                            step = 37;
                        else
                        if (step == 10)
                            step = 33;
                        else
                        if (step == 13)
                            step = 39;
                        state = 1;
                        break;
                    case 2:
                        if (step == 7)
                        {
                            state = 5;
                            break;
                        }
                        if (step <= 2)
                            step = 20;
                        state = 1;
                        break;
                    }
                    return;
                }
                if (GameView.isKeyCancel())
                    state = 11;
                break;

            case 1:
                if (GameView.isKeyUp())
                {
                    menuState = 0;
                    return;
                }
                if (GameView.isKeyDown())
                {
                    menuState = 2;
                    return;
                }
                if (GameView.isKeyLeft())
                {
                    menuState = 5;
                    return;
                }
                if (GameView.isKeyRight())
                {
                    menuState = 6;
                    return;
                }
                // Position 1 opens the item list only at mode 1 step 5. Mode 0 always shows hint
                // 20, and mode 2 shows hint 20 up to step 2 and hint 23 after that.
                if (GameView.isKeyConfirm() || GameView.isKeyFire())
                {
                    switch (mode)
                    {
                    case 0:
                        step = 20;
                        break;
                    case 1:
                        if (step == 5)
                        {
                            state = 12;
                            return;
                        }
                        if (step <= 3)
                            step = 30;
                        else
                        if (step == 4)
                            step = 31;
                        else
                        if (step == 6)
                            step = 33;
                        else
                        if (step == 8)
                            step = 33;
                        else
                        if (step == 9)
                            step = 37;
                        else
                        if (step == 10)
                            step = 33;
                        else
                        if (step == 13)
                            step = 39;
                        break;
                    case 2:
                        if (step <= 2)
                            step = 20;
                        else
                            step = 23;
                        break;
                    default:
                        return;
                    }
                    state = 1;
                    return;
                }
                if (GameView.isKeyCancel())
                    state = 11;
                break;

            case 2:
                if (GameView.isKeyUp())
                {
                    menuState = 1;
                    return;
                }
                if (GameView.isKeyDown())
                {
                    menuState = 3;
                    return;
                }
                if (GameView.isKeyLeft())
                {
                    menuState = 4;
                    return;
                }
                if (GameView.isKeyRight())
                {
                    menuState = 6;
                    return;
                }
                // Position 2 opens the shop only at mode 1 step 4. Other steps map to their hint,
                // as for position 0.
                if (GameView.isKeyConfirm() || GameView.isKeyFire())
                {
                    switch (mode)
                    {
                    case 0:
                        step = 20;
                        break;
                    case 1:
                        if (step == 4)
                        {
                            state = 9;
                            return;
                        }
                        if (step <= 3)
                            step = 30;
                        else
                        if (step == 5)
                            step = 32;
                        else
                        if (step == 6)
                            step = 33;
                        else
                        if (step == 8)
                            step = 33;
                        else
                        if (step == 9)
                            step = 37;
                        else
                        if (step == 10)
                            step = 33;
                        else
                        if (step == 13)
                            step = 39;
                        break;
                    case 2:
                        if (step <= 2)
                            step = 20;
                        else
                            step = 23;
                        break;
                    default:
                        return;
                    }
                    state = 1;
                    return;
                }
                if (GameView.isKeyCancel())
                    state = 11;
                break;

            case 3:
                if (GameView.isKeyUp())
                {
                    menuState = 6;
                    return;
                }
                if (GameView.isKeyDown())
                {
                    menuState = 0;
                    return;
                }
                if (GameView.isKeyLeft())
                {
                    menuState = 2;
                    return;
                }
                if (GameView.isKeyRight())
                {
                    menuState = 4;
                    return;
                }
                // Position 3 opens the skill list at mode 1 steps 3 and 9 and at mode 2 step 2.
                // Mode 0 sets state 1 inside its own case because this block returns straight
                // after the switch.
                if (GameView.isKeyConfirm() || GameView.isKeyFire())
                {
                    switch (mode)
                    {
                    case 0:
                        step = 20;
                        state = 1;
                        break;
                    case 1:
                        if (step == 3)
                        {
                            state = 8;
                            return;
                        }
                        if (step == 9)
                        {
                            state = 8;
                            return;
                        }
                        if (step <= 3)
                            step = 30;
                        else
                        if (step == 4)
                            step = 31;
                        else
                        if (step == 5)
                            step = 32;
                        else
                        if (step == 6)
                            step = 33;
                        else
                        if (step == 8)
                            step = 33;
                        else
                        if (step == 10)
                            step = 33;
                        else
                        if (step == 13)
                            step = 39;
                        state = 1;
                        break;
                    case 2:
                        if (step == 2)
                        {
                            state = 8;
                            return;
                        }
                        step = 23;
                        state = 1;
                        break;
                    }
                    return;
                }
                if (GameView.isKeyCancel())
                    state = 11;
                break;

            case 4:
                if (GameView.isKeyUp())
                {
                    menuState = 5;
                    return;
                }
                if (GameView.isKeyDown())
                {
                    menuState = 3;
                    return;
                }
                if (GameView.isKeyLeft())
                {
                    menuState = 6;
                    return;
                }
                if (GameView.isKeyRight())
                {
                    menuState = 2;
                    return;
                }
                // Position 4 always returns to dialogue with the mode's escape hint: step 21, 40
                // or 24.
                if (GameView.isKeyConfirm() || GameView.isKeyFire())
                {
                    state = 1;
                    if (mode == 0)
                        step = 21;
                    else
                    if (mode == 1)
                        step = 40;
                    else
                    if (mode == 2)
                    {
                        step = 24;
                    }
                    return;
                }
                if (GameView.isKeyCancel())
                    state = 11;
                break;

            case 5:
                if (GameView.isKeyUp())
                {
                    menuState = 0;
                    return;
                }
                if (GameView.isKeyDown())
                {
                    menuState = 4;
                    return;
                }
                if (GameView.isKeyLeft())
                {
                    menuState = 6;
                    return;
                }
                if (GameView.isKeyRight())
                {
                    menuState = 1;
                    return;
                }
                if (GameView.isKeyConfirm() || GameView.isKeyFire())
                {
                    switch (mode)
                    {
                    case 0:
                        step = 20;
                        break;

                    case 2:
                        if (step <= 2)
                            step = 20;
                        else
                        {
                            step = 23;
                        }
                        break;

                    // At mode 1 step 8, position 5 hands the turn to the enemy, whose attack
                    // returns to dialogue at step 8. At steps 6 and 10 the step is kept, so state
                    // 1 shows that step's own line.
                    case 1:
                        if (step == 6)
                            break;
                        if (step == 8)
                        {
                            enemies[0].setAnimation((byte)2);
                            enemies[0].actionState = 2;
                            state = 3;
                            return;
                        }
                        if (step == 10)
                            break;

                        if (step <= 3)
                            step = 30;
                        else
                        if (step == 4)
                            step = 31;
                        else
                        if (step == 5)
                            step = 32;
                        else
                        if (step == 9)
                            step = 37;
                        else
                        if (step == 13)
                            step = 39;
                        break;

                    default:
                        return;
                    }
                    state = 1;
                    return;
                }
                if (GameView.isKeyCancel())
                    state = 11;
                break;

            case 6:
                if (GameView.isKeyUp())
                {
                    menuState = 0;
                    return;
                }
                if (GameView.isKeyDown())
                {
                    menuState = 3;
                    return;
                }
                if (GameView.isKeyLeft())
                {
                    menuState = 1;
                    return;
                }
                if (GameView.isKeyRight())
                {
                    menuState = 5;
                    return;
                }
                if (GameView.isKeyConfirm() || GameView.isKeyFire())
                {
                    switch (mode)
                    {
                    case 0:
                        step = 20;
                        break;

                    case 2:
                        if (step <= 2)
                            step = 20;
                        else
                        {
                            step = 23;
                        }
                        break;

                    case 1:
                        // At mode 1 step 13, position 6 starts the motor effect in state 2. When
                        // the effect ends, render marks the enemy dead and plays the death effect.
                        if (step == 13)
                        {
                            motorEffect.action = 9;
                            motorEffect.frame = 0;
                            motorActive = true;
                            state = 2;
                            return;
                        }
                        if (step <= 3)
                            step = 30;
                        else
                        if (step == 4)
                            step = 31;
                        else
                        if (step == 5)
                            step = 32;
                        else
                        if (step == 6)
                            step = 33;
                        else
                        if (step == 8)
                            step = 33;
                        else
                        if (step == 9)
                            step = 37;
                        else
                        if (step == 10)
                            step = 33;
                        break;

                    default:
                        return;
                    }
                    state = 1;
                    return;
                }
                if (GameView.isKeyCancel())
                    state = 11;
                break;
            }
            break;

        case 8:
            handleActionSelect();
            break;

        // Shop screen. Cancel returns to the ring menu, and confirm at mode 1 step 4 returns to
        // dialogue, which shows the step 4 line.
        case 9:
            if (!GameView.isKeyFire() && !GameView.isKeyConfirm())
            {
                if (GameView.isKeyCancel())
                    state = 7;
                break;
            }
            if (mode == 1 && step == 4)
                state = 1;
            break;

        case 10:
            handleQteInput();
            break;

        case 11:
            moveHeroCursor();
            break;

        // Item list. Confirm records lastAction 12 and returns to hero selection, where choosing
        // hero 0 at mode 1 step 5 runs the heal. Cancel at that step shows hint 41.
        case 12:
            if (!GameView.isKeyConfirm() && !GameView.isKeyFire())
            {
                if (GameView.isKeyCancel() && mode == 1 && step == 5)
                {
                    step = 41;
                    state = 1;
                }
                break;
            }
            lastAction = 12;
            state = 11;
            break;
        }
    }

    /**
     * Moves the acting-hero cursor with the same wrap-and-skip rule as target selection. Confirm
     * either opens the ring menu or target selection for the hero the script expects, or switches
     * the cursor to that hero and shows a hint.
     */
    private void moveHeroCursor()
    {
        if (GameView.isKeyUp())
        {
            int previous = heroCursor;
            if (heroCursor > 0)
                heroCursor--;
            else
                heroCursor = heroes.length - 1;
            if (!heroes[heroCursor].alive)
            {
                if (countAliveHeroes() == 1)
                    heroCursor = previous;
                else
                if (heroCursor > 0)
                    heroCursor--;
                else
                    heroCursor = heroes.length - 1;
            }
        } else
        if (GameView.isKeyDown())
        {
            int previous = heroCursor;
            if (heroCursor < heroes.length - 1)
                heroCursor++;
            else
                heroCursor = 0;
            if (!heroes[heroCursor].alive)
            {
                if (countAliveEnemies() == 1)
                    heroCursor = previous;
                else
                if (heroCursor < heroes.length - 1)
                    heroCursor++;
                else
                    heroCursor = 0;
            }
        } else
        if (GameView.isKeyFire() || GameView.isKeyConfirm())
            switch (mode)
            {
            default:
                break;
            case 1:
                switch (step)
                {
                default:
                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                case 13:
                    if (heroCursor == 0)
                    {
                        // With an item pending at step 5, confirming hero 0 runs the heal at once
                        // instead of opening the menu. It spends the cost of command 5 and resets
                        // lastAction, so the next confirm opens the menu again.
                        if (step == 5)
                            if (lastAction == 12)
                            {
                                cureEffect.action = 1;
                                cureEffect.frame = 0;
                                heroes[0].actionState = 11;
                                state = 2;
                                heroes[0].spendAction(5);
                                // The item heal also gives hero 0 up to 200 MP back. The cure effect
                                // then runs in state 2.
                                heroes[0].restoreMp(200);
                                lastAction = 1;
                            }
                            else
                                state = 7;
                        else
                            state = 7;
                    }
                    else
                    {
                        // The wrong hero shows hint 36 if an item was chosen and hint 34
                        // otherwise, and the cursor snaps to hero 0 for when the script resumes.
                        if (lastAction == 12)
                            step = 36;
                        else
                            step = 34;
                        state = 1;
                        heroCursor = 0;
                    }
                    break;

                // At step 7, confirming hero 1 goes straight to enemy targeting. Confirming hero 0
                // shows hint 35 and moves the cursor to hero 1.
                case 7:
                    if (heroCursor == 1) {
                        state = 5;
                        break;
                    }
                    step = 35;
                    state = 1;
                    heroCursor = 1;
                    break;

                case 8:
                case 9:
                case 10:
                    if (heroCursor == 1) {
                        state = 7;
                        break;
                    }
                    step = 35;
                    state = 1;
                    heroCursor = 1;
                    break;
                }
                break;

            case 0:
                if (step == 8)
                {
                    state = 7;
                    break;
                }
                break;

            // Mode 2 expects hero 0 at step 2 and hero 1 at step 7. The wrong hero shows hint 21
            // or 22 and the cursor moves to the expected hero.
            case 2:
                switch (step)
                {
                default:
                    break;

                case 2:
                    if (heroCursor == 0) {
                        state = 7;
                        break;
                    } else {
                        step = 21;
                        state = 1;
                        heroCursor = 0;
                        break;
                    }

                case 7:
                    if (heroCursor == 1) {
                        state = 7;
                        break;
                    } else {
                        step = 22;
                        state = 1;
                        heroCursor = 1;
                        break;
                    }
                }
                break;
            }
    }

    /**
     * Skill list input. Up and Down stay within getSkillCount(false), and Cancel unhighlights the
     * current hero and returns to the ring menu. Confirm acts on the step: the skill attack at
     * mode 1 step 3, heal target selection at mode 1 step 9, and the first QTE round at mode 2
     * step 2, which sets waiting and rolls the first key.
     */
    private void handleActionSelect() {
        if (GameView.isKeyUp()) {
            if (mode != 1 && menuItemIndex > 0) {
                menuItemIndex--;
            }
        } else if (GameView.isKeyDown()) {
            if (mode != 1 && menuItemIndex < heroes[heroCursor].getSkillCount(false) - 1) {
                menuItemIndex++;
            }
        } else if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
            if (GameView.isKeyCancel()) {
                heroes[heroCursor].setHighlighted(false);
                state = 7;
            }
        } else {
            if (mode == 1 && step == 3) {
                // A return value of 0 from getSkillIndex starts the skill attack. Any other value
                // leaves the list open.
                skillSlot = heroes[0].getSkillIndex(menuItemIndex, false);
                if (skillSlot == 0) {
                    heroes[0].setAnimation((byte) 11);
                    heroes[0].actionState = 8;
                    state = 2;
                    // The skill spends the cost of command 0 and 100 MP before its animation plays
                    // in state 2.
                    heroes[0].spendAction(0);
                    heroes[0].spendMp(100);
                }
            }
            if (mode == 1 && step == 9) {
                state = 6;
            }
            if (mode == 2 && step == 2) {
                waiting = true;
                rollQteKey();
                state = 10;
            }
        }
    }

    /**
     * Sorts sprites by posY in place, then draws them in that order, so units lower on the screen
     * are drawn over those above. For example, posY values 240, 160 and 200 end up as 160, 200,
     * 240. The sorted order stays in the Vector between frames.
     */
    private void drawSprites(Graphics g) {
        for (int i = 0; i < sprites.size() - 1; i++) {
            BattleUnit sprite1 = (BattleUnit) sprites.elementAt(i);
            for (int sortIndex = i + 1; sortIndex < sprites.size(); sortIndex++) {
                BattleUnit sprite2 = (BattleUnit) sprites.elementAt(sortIndex);
                if (sprite2.posY < sprite1.posY) {
                    BattleUnit current = (BattleUnit) sprites.elementAt(i);

                    sprites.setElementAt(sprite2, i);
                    sprites.setElementAt(current, sortIndex);
                    // After a swap, the element at i has changed, so the comparison continues
                    // against the new smaller value.
                    sprite1 = sprite2;
                }
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            BattleUnit sprite = (BattleUnit) sprites.elementAt(i);

            sprite.draw(g);
        }
    }

    /**
     * Draws a full-screen window and then the list that the script step calls for: the skills of
     * hero 0 or hero 1, a fixed single-row item list, or the cost and action points at mode 1 step
     * 7.
     */
    private void drawListPanel(Graphics g, int y, int width, int height) {
        DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles,
                0, 0, 15, 20);
        switch (mode) {
            case 1:
                if (step == 3) {
                    MenuScreen.drawSkillList(g, heroes[0], 50, menuItemIndex, false, true);
                    return;
                }
                if (step == 5) {
                    short[][] quantity = {
                        {
                            90, 1
                        }
                    };
                    game.menuHandler.drawItemList(g, Inventory.itemNames, quantity, 0, 1, true, 0, 40, 156, 50, 0);
                    return;
                }
                if (step == 7) {
                    drawCost(g, heroCursor);
                    drawActionPoints(g, heroCursor);
                    return;
                }
                if (step == 9) {
                    MenuScreen.drawSkillList(g, heroes[1], 50, menuItemIndex, false, true);
                    return;
                }
                break;
            default:
                break;
            case 2:
                if (step == 2) {
                    MenuScreen.drawSkillList(g, heroes[0], 50, menuItemIndex, false, true);
                }
                break;
        }
    }

    /**
     * Draws the selector 65 px above a hero's right-hand slot and advances its frame once per
     * call, wrapping to 0 at animationCount.
     */
    private void drawHeroSelector(Graphics g, int playerIndex) {
        heroSelector.drawAnimation(g, heroSelectorFrame, enemyPositions[playerIndex][0], enemyPositions[playerIndex][1] - 65);

        //主角选择动画的帧值
        if (heroSelectorFrame < heroSelector.animationCount - 1) {
            heroSelectorFrame++;
        } else {
            heroSelectorFrame = 0;
        }
    }

    /**
     * Draws the label at x 30 and the digits 5 px after its measured width, with the clip reset to
     * the full screen first. That reset is why render can call this after the menu's clipped
     * drawing.
     */
    private void drawCost(Graphics g, int playerIndex) {
        g.setClip(0, 0, 240, 320);
        DrawUtil.drawText(g, "消耗", 30, 16, 0);
        // The cost shown is the action point cost of the command at the current menuState index.
        DrawUtil.drawDigitString(g, GameView.numImage, "" + heroes[playerIndex].getCost(menuState),
                30 + 5 + GameView.font.stringWidth("消耗"), 20, 8, 0);
    }

    /**
     * Draws the action points label at 215 minus four font heights and the value after it. With a
     * 16 px font, the label sits at x 151. In mode 1 at steps 1 and 2, an arrow with action 3 also
     * cycles through frames 0 to 3 beside it.
     */
    private void drawActionPoints(Graphics g, int playerIndex) {
        if (mode == 1) {
            if (step == 1 || step == 2) {
                mapArrowEffect.action = 3;
                mapArrowEffect.frame = (byte) (mapArrowEffect.frame < 3 ? mapArrowEffect.frame + 1 : 0);
                mapArrowEffect.draw(g, 160 - (GameView.fontHeight << 2), 22);
            }
        }
        DrawUtil.drawText(g, "行动点", 240 - 25 - (GameView.fontHeight << 2), 16, 0);
        DrawUtil.drawDigitString(g, GameView.numImage,
                "" + heroes[playerIndex].actionPoints,
                250 - 30 - (GameView.fontHeight << 2) + GameView.font.stringWidth("行动点"), 20, 8, 0);
    }

    private void drawQteTimer(Graphics g) {
        int digitX = 32;
        int digitY = 56;

        if (qteKey > 0) {
            // Maps qteKey 1..9 onto a 3x3 grid, row by row, in 58-pixel cells. For example,
            // qteKey 5 gives column (4 % 3) = 1 and row 4 / 3 = 1. So x = 32 + 29 + 58 -
            // frameWidth/2 = 119 - frameWidth/2, and y = 56 + 58 * 2 = 172. A qteKey of 0 keeps
            // the base point (32, 56).
            digitX += 29 + 58 * ((qteKey - 1) % 3) - qteKeyAnim.width / 2;
            digitY += 58 * (1 + (qteKey - 1) / 3);
        }

        // The time image is centred on the 240x320 screen, and the bar is drawn 8 px in and 3 px
        // down from its corner.
        int timerX = (240 - qteTimeImage.getWidth()) / 2;
        int timerY = (320 - qteTimeImage.getHeight()) / 2;
        DrawUtil.drawImageTransformed(g, qteTimeImage, timerX, timerY, 0);
        int colorValue;
        // The colour changes every 30 updates: green below 30, yellow below 60 and red up to the
        // 90-update limit.
        if (waitTimer < 30) {
            colorValue = 0x00ff00; // green
        } else if (waitTimer < 60) {
            colorValue = 0xffff00; // yellow
        } else {
            colorValue = 0xff0000; // red
        }
        // The bar shrinks from 60 px to 0 over the 90 updates. For example, waitTimer 45 gives 60
        // - 2700/90 = 30 px.
        DrawUtil.fillRectClipped(g, colorValue, timerX + 8, timerY + 3, 60 - 60 * waitTimer / 90, 4);
        // Each digit has two frames in the "an" animation, so frame = qteKey * 2 + toggle. The
        // toggle alternates between 0 and 1 on every draw. For example, qteKey 3 shows frames 6
        // and 7 in turn.
        qteKeyAnim.drawAnimation(g, (qteKey << 1) + qteKeyBlink, digitX, digitY);
        if (qteKeyBlink <= 0) {
            qteKeyBlink++;
        } else {
            qteKeyBlink = 0;
        }
    }

    /**
     * Fills 15 columns by height rows with the 16x16 tile at (16, 16) of uiImage, starting at row
     * startY. It then draws the panel border and a lace image in each corner with different
     * transforms. For example, startY 256 with height 4 covers y 256 to 320.
     */
    private void drawStage(Graphics g, int startX, int startY, int width, int height) {
        for (int tx = 0; tx < 15; tx++) {
            for (int ty = 0; ty < height; ty++) {
                g.drawRegion(uiImage, 16, 16, 16, 16, 0, tx << 4, startY + (ty << 4), 0);
            }
        }

        DrawUtil.drawNineSlicePanel(g, uiImage,
                0, startY, 15, height, true);
        DrawUtil.drawTransformedRegion(g, laceImage, 0, 0, laceImage.getWidth(), laceImage.getHeight(), 2, 0, startY);
        DrawUtil.drawImageTransformed(g, laceImage, 240 - laceImage.getWidth(), startY, 0);
        DrawUtil.drawTransformedRegion(g, laceImage, 0, 0, laceImage.getWidth(), laceImage.getHeight(), 3, 0, startY + (height << 4) - laceImage.getHeight());
        DrawUtil.drawTransformedRegion(g, laceImage, 0, 0, laceImage.getWidth(), laceImage.getHeight(), 1, 240 - laceImage.getWidth(), startY + (height << 4) - laceImage.getHeight());
    }

    /**
     * Draws the background, the top and bottom panels, the sprites, the floating numbers and then
     * the overlay for the current state. Several overlays also advance animations and change state
     * or unit flags, so the battle only moves on while render is being called.
     */
    public final void render(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // The background starts at y 48, just under the three-row top panel, which is 48 px tall.
        g.drawImage(background, 0, 48, 0);

        drawStage(g, 0, 0, 15, 3);
        drawStage(g, 0, 256, 15, 4);

        drawSprites(g);

        if (numberActive != null) {
            for (int i = 0; i < numberCount; i++) {
                if (numberActive[i]) {
                    DrawUtil.drawDigitString(g, hurtNumberImage, Integer.toString(numberValues[i]), numberX[i], numberY[i], hurtNumberImage.getWidth() / 10, 0);

                    // Frames 0 to 10 give ten moves and then removal. The y changes are -21 over
                    // frames 0 to 2, +21 over 3 to 5, -14 over 6 and 7 and +14 over 8 and 9. The
                    // number bounces twice and returns to its start height, 50 px further left.
                    switch (numberFrame[i]) {
                        case 0:
                        case 1:
                        case 2:
                            numberFrame[i]++;
                            numberX[i] -= numberSpeedX;
                            numberY[i] -= numberSpeedY;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            numberFrame[i]++;
                            numberX[i] -= numberSpeedX;
                            numberY[i] += numberSpeedY;
                            break;
                        case 6:
                        case 7:
                            numberFrame[i]++;
                            numberX[i] -= numberSpeedX;
                            numberY[i] -= numberSpeedY;
                            break;
                        case 8:
                        case 9:
                            numberFrame[i]++;
                            numberX[i] -= numberSpeedX;
                            numberY[i] += numberSpeedY;
                            break;
                        case 10:
                            numberFrame[i] = 0;
                            numberActive[i] = false;
                            // The shared arrays are released only when the entry at the last index
                            // finishes. This relies on the last entry being activated last, as
                            // activateNumber is called in index order.
                            if (i == numberCount - 1) {
                                numberFrame = null;
                                numberActive = null;
                                numberX = null;
                                numberY = null;
                                numberValues = null;
                                numberCount = 0;
                            }
                            break;
                    }
                }
            }
        }

        if (hpActive != null) {
            for (int i = 0; i < hpCount; i++) {
                if (hpActive[i]) {
                    // A value of 0 is not drawn but still runs its ten frames, which keeps the
                    // heal pair's timing without showing a zero.
                    if (hpValues[i] != 0) {
                        DrawUtil.drawDigitString(g, healNumberImage, Integer.toString(hpValues[i]), hpX[i], hpY[i], healNumberImage.getWidth() / 10, 0);
                    }

                    switch (hpFrame[i]) {
                        case 0:
                        case 1:
                        case 2:
                            hpFrame[i]++;
                            hpY[i] -= hpSpeed;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            hpFrame[i]++;
                            hpY[i] -= hpSpeed;
                            break;
                        case 6:
                        case 7:
                            hpFrame[i]++;
                            hpY[i] -= hpSpeed;
                            break;
                        case 8:
                        case 9:
                            hpFrame[i]++;
                            hpY[i] -= hpSpeed;
                            break;
                        case 10:
                            hpFrame[i] = 0;
                            hpActive[i] = false;
                            if (i == hpCount - 1) {
                                hpFrame = null;
                                hpActive = null;
                                hpX = null;
                                hpY = null;
                                hpValues = null;
                                hpCount = 0;
                            }
                            break;
                    }
                }
            }
        }
        // In modes 1 and 2, the action points stay on screen during script steps 1 and 2 whatever
        // the state.
        if (mode > 0) {
            if (step == 1 || step == 2) {
                drawActionPoints(g, heroCursor);
            }
        }


        switch (state) {
            default:
                break;

            case 1:
                if (mode == 2) {
                    if (step == 2) {
                        drawQteTimer(g);
                    }
                }
                break;

            case 2:
                // When the motor effect finishes, enemy 0 is marked dead and hidden, and the death
                // effect starts. updateSiwangEffect returns state to 1 when that effect ends.
                if (motorActive)
                {
                    boolean stillPlaying = motorEffect.drawAndAdvanceFrame(g, heroPositions[0][0], heroPositions[0][1]);
                    if (!stillPlaying)
                    {
                        motorActive = false;
                        enemies[0].alive = false;
                        enemies[0].visible = false;
                        siwangEffect.action = 0;
                        siwangEffect.frame = 0;
                        siwangActive = true;
                    }
                }
                if (siwangActive)
                    updateSiwangEffect(g);
                updateCureEffect(g);
                handleAttackStart(g);
                checkAttackEffects(g);
                break;

            case 3:
                checkEnemyEffects(g);
                // The mirror is drawn only during the enemy's attackPhase 2 at step 9, which is
                // the mode 0 scene set up in showDialog.
                if (enemies[0].attackPhase == 2 && step == 9)
                    mirrorEffect.drawAndAdvanceFrame(g, enemies[0].posX, enemies[0].posY);
                break;

            case 5:
                // The selector and the name and HP shown are always those of enemy 0 and enemy
                // slot 0. The name is centred vertically in the 48 px top panel.
                enemySelector.drawAnimation(g, enemySelectorFrame, heroPositions[0][0], heroPositions[0][1] - 40 - 16);
                if (enemySelectorFrame < enemySelector.animationCount - 1)
                    enemySelectorFrame++;
                else
                    enemySelectorFrame = 0;
                DrawUtil.drawText(g, enemies[0].displayName, 20, (48 - GameView.fontHeight) / 2, 0);
                GameView.drawCharHp(g, enemies[0], 20 + GameView.font.stringWidth(enemies[0].displayName) + 20, 20);
                break;

            case 6:
                drawBottomBar(g, heroCursor);
                drawHeroSelector(g, selectedUnit);
                break;

            case 7:
                drawBottomBar(g, heroCursor);

                // Offsets of the selection highlight for each menuState, relative to (menuX + 42,
                // menuY + 60), in the same order as the ring positions.
                int offsets[][] = {
                    {
                        18, -16
                    }, {
                        -30, 14
                    }, {
                        -24, 58
                    }, {
                        22, 74
                    }, {
                        60, 54
                    }, {
                        62, 12
                    }, {
                        17, 26
                    }
                };
                g.drawImage(menuImages[2], menuX, menuY, 0);
                menuSelection.drawAnimation(g, menuAnimFrame, (menuX + 42) + offsets[menuState][0], (menuY + 60) + offsets[menuState][1]);
                // Each clip shows one cell of the strip at a fixed spot. The strip is shifted left
                // by the cell index times the cell width so that the wanted cell falls in the
                // clip. The seven spots show cells 4, 0, 6, 5, 1, 2 and 3 in turn.
                g.setClip(menuX + 48, menuY - 3, menuItemWidth, menuItemHeight);
                g.drawImage(menuImages[3], (menuX + 48) - (menuItemWidth << 2), menuY - 3, 0);
                g.setClip(menuX, menuY + 24, menuItemWidth, menuItemHeight);
                g.drawImage(menuImages[3], menuX, menuY + 24, 0);
                g.setClip(menuX + 5, menuY + 72, menuItemWidth, menuItemHeight);
                g.drawImage(menuImages[3], (menuX + 5) - (menuItemWidth * 6), menuY + 72, 0);
                g.setClip(menuX + 50, menuY + 88, menuItemWidth, menuItemHeight);
                g.drawImage(menuImages[3], (menuX + 50) - (menuItemWidth * 5), menuY + 88, 0);
                g.setClip(menuX + 89, menuY + 68, menuItemWidth, menuItemHeight);
                g.drawImage(menuImages[3], (menuX + 89) - menuItemWidth, menuY + 68, 0);
                g.setClip(menuX + 91, menuY + 22, menuItemWidth, menuItemHeight);
                g.drawImage(menuImages[3], (menuX + 91) - (menuItemWidth << 1), menuY + 22, 0);
                g.setClip(menuX + 47, menuY + 40, menuItemWidth, menuItemHeight);
                g.drawImage(menuImages[3], (menuX + 47) - (menuItemWidth * 3), menuY + 40, 0);
                menuAnimFrame++;
                if (menuAnimFrame >= menuSelection.animationCount)
                    menuAnimFrame = 0;
                drawCost(g, heroCursor);
                break;

            case 8:
                drawBottomBar(g, heroCursor);
                drawListPanel(g, 1, 32, 56);
                MenuScreen.drawSoftKeys(g);
                break;

            case 9:
                DrawUtil.drawWindow(g, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
                drawShop(g);
                MenuScreen.drawSoftKeys(g);
                break;

            case 10:
                drawQteTimer(g);
                break;

            case 11:
                drawHeroSelector(g, heroCursor);
                drawBottomBar(g, heroCursor);
                break;

            case 12:
                drawBottomBar(g, heroCursor);
                drawListPanel(g, 0, 32, 56);
                MenuScreen.drawSoftKeys(g);
                break;
        }
        if (mode == 0 && step < 8) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 48);
            g.fillRect(0, 256, 240, 64);
        }
    }

    /**
     * Draws the shop as a fixed single-row item list with the player's gold below it at (92, 290).
     */
    private void drawShop(Graphics g) {
        short[][] quantity = {
            {
                90, 1
            }
        };
        game.menuHandler.drawItemList(g, Inventory.itemNames, quantity, 0, -1, true, 2, 40, 156, 56, 0);
        MenuScreen.drawGold(g, 92, 290);
    }

    /**
     * Hit feedback is tied to specific animation frames, given by animFrame. When a trigger
     * frame is reached, the code spawns the damage numbers and plays the reaction. The second
     * number of a pair is shown on a later trigger.
     */
    private void checkAttackEffects(Graphics g) {
        switch (heroes[0].animation) {
            default:
                break;

            case 6:
                // Frame 5 of animation 6 spawns two damage numbers of 25 each (50 / 2) and shows
                // the first, and frame 11 shows the second. In mode 0, each hit also plays the
                // enemy's animation 16 as a reaction.
                if (heroes[0].animFrame == 5)
                {
                    swordEffect.action = 3;
                    swordEffect.frame = 0;
                    swordEffect.drawAndAdvanceFrame(g, enemies[selectedUnit].posX, enemies[selectedUnit].posY - 10);
                    numberCount = 2;
                    spawnNumbers(false, 50);
                    activateNumber(0);

                    if (mode == 0)
                    {
                        enemies[selectedUnit].setAnimation((byte)16);
                        enemies[selectedUnit].actionState = 1;
                    }
                }

                if (heroes[0].animFrame == 11)
                {
                    swordEffect.action = 1;
                    swordEffect.frame = 0;
                    swordEffect.drawAndAdvanceFrame(g, enemies[selectedUnit].posX, enemies[selectedUnit].posY - 20);
                    activateNumber(1);

                    if (mode == 0)
                    {
                        enemies[selectedUnit].setAnimation((byte)16);
                        enemies[selectedUnit].actionState = 1;
                    }
                }
                break;

            case 10:
                // Animation 10 is the QTE skill. It splits 8000 into two numbers of 4000, shown at
                // frames 29 and 31, each with an enemy reaction.
                if (heroes[0].animFrame == 29)
                {
                    numberCount = 2;
                    spawnNumbers(false, 8000);
                    activateNumber(0);
                    enemies[0].setAnimation((byte)1);
                    enemies[0].actionState = 1;
                }
                else
                if (heroes[0].animFrame == 31)
                {
                    activateNumber(1);
                    enemies[0].setAnimation((byte)1);
                    enemies[0].actionState = 1;
                    // After the QTE skill lands, the enemy's HP is set to 185 and hero 0 loses 100
                    // rage.
                    enemies[0].stats[1] = 185;
                    heroes[0].addRage(-100);
                }
                break;

            case 11:
                // Animation 11 splits 100 evenly across the living enemies. With one alive it
                // shows a single 100, and every living enemy plays the reaction.
                if (heroes[0].animFrame == 4)
                {
                    numberCount = countAliveEnemies();
                    spawnNumbers(false, 100);
                    activateNumber(0);

                    for (int i = 0; i < enemies.length; i++)
                        if (enemies[i].alive)
                        {
                            enemies[i].setAnimation((byte)1);
                            enemies[i].actionState = 1;
                        }

                }
                break;
        }
        // Hero 1's strike shows one number of 200 at frame 5. In mode 2 it also sets enemy stat 1
        // to 0.
        if (mode == 1 || mode == 2) {
            switch (heroes[1].animation) {
                case 6:
                    if (heroes[1].animFrame == 5)
                    {
                        numberCount = 1;
                        spawnNumbers(false, 200);
                        activateNumber(0);

                        if (mode == 2)
                            enemies[0].stats[1] = 0;

                        enemies[0].setAnimation((byte)1);
                        enemies[0].actionState = 1;

                        swordEffect.action = 3;
                        swordEffect.frame = 0;
                        swordEffect.drawAndAdvanceFrame(g, enemies[0].posX - 5, enemies[0].posY - 15);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Triggers the enemy's hit effects on set frames of its animation. Animation 6 deals one
     * number of 200, and animation 17 spawns four numbers of 250 (1000 / 4) over hero slot
     * selectedUnit and shows them at frames 11, 14, 16 and 18. Animation 18 moves hero 0 in mode
     * 0, and in other modes plays three hits without numbers.
     */
    private void checkEnemyEffects(Graphics g) {

            switch (enemies[0].animation) {
                default: break;
                case 6:
                    if (enemies[0].animFrame == 2) {
                        swordEffect.action = 3;
                        swordEffect.frame = 0;
                        swordEffect.drawAndAdvanceFrame(g, heroes[0].posX, heroes[0].posY - 10);
                        numberCount = 1;
                        spawnNumbers(false, 200);
                        activateNumber(0);
                        heroes[0].setAnimation((byte) 1);
                        heroes[0].actionState = 1;
                    }
                    break;
                case 17:
                    if (enemies[0].animFrame == 11) {
                        swordEffect.action = 3;
                        swordEffect.frame = 0;
                        swordEffect.drawAndAdvanceFrame(g, heroes[0].posX - 5,
                                heroes[0].posY - 15);
                        numberCount = 4;
                        spawnNumbers(true, 1000);
                        activateNumber(0);
                        heroes[0].setAnimation((byte) 1);
                        heroes[0].actionState = 1;
                    }
                    if (enemies[0].animFrame == 14) {
                        swordEffect.action = 1;
                        swordEffect.frame = 0;
                        activateNumber(1);
                        swordEffect.drawAndAdvanceFrame(g, heroes[0].posX - 5,
                                heroes[0].posY - 15);
                    }
                    if (enemies[0].animFrame == 16) {
                        swordEffect.action = 2;
                        swordEffect.frame = 0;
                        swordEffect.drawAndAdvanceFrame(g, heroes[0].posX - 5,
                                heroes[0].posY - 15);
                        activateNumber(2);
                        heroes[0].setAnimation((byte) 1);
                        heroes[0].actionState = 1;
                    }
                    if (enemies[0].animFrame == 18) {
                        swordEffect.action = 4;
                        swordEffect.frame = 0;
                        activateNumber(3);
                        swordEffect.drawAndAdvanceFrame(g, heroes[0].posX - 5,
                                heroes[0].posY - 15);
                        if (mode == 0) {
                            heroes[0].setAnimation((byte) 4);
                            heroes[0].actionState = 4;
                        }
                    }
                    break;
                case 18:
                    if (mode == 0) {
                        if (enemies[0].animFrame == 3) {
                            heroes[0].moveTo(enemyPositions[0][0] + 30,
                                    enemyPositions[0][1]);
                        }
                    } else {
                        if (enemies[0].animFrame == 3) {
                            swordEffect.action = 3;
                            swordEffect.frame = 0;
                            swordEffect.drawAndAdvanceFrame(g, heroes[0].posX - 5,
                                    heroes[0].posY - 15);
                            heroes[0].setAnimation((byte) 1);
                            heroes[0].actionState = 1;
                        } else if (enemies[0].animFrame == 5) {
                            swordEffect.action = 2;
                            swordEffect.frame = 0;
                            swordEffect.drawAndAdvanceFrame(g, heroes[selectedUnit].posX - 5,
                                    heroes[selectedUnit].posY - 15);
                            heroes[0].setAnimation((byte) 1);
                            heroes[0].actionState = 1;
                        } else if (enemies[0].animFrame == 9) {
                            swordEffect.action = 1;
                            swordEffect.frame = 0;
                            swordEffect.drawAndAdvanceFrame(g, heroes[0].posX - 5,
                                    heroes[0].posY - 15);
                            heroes[0].setAnimation((byte) 1);
                            heroes[0].actionState = 1;
                        }
                    }
                    break;
            }
    }


    /**
     * Draws the acting hero's portrait at the bottom edge, then HP and stats. It draws the action
     * points too, except in state 8, where the skill list covers that spot.
     */
    private void drawBottomBar(Graphics g, int hero) {
        DrawUtil.drawImageTransformed(g, bottomBarImages[hero], 0, (320 - bottomBarImages[hero].getHeight()), 0);
        GameView.drawCharHp(g, GameView.party[hero], 72, 262);
        GameView.drawCharStats(g, heroes[0], 130, 270);
        if (state != 8) {
            drawActionPoints(g, heroCursor);
        }
    }

    /**
     * Plays the death effect on enemy slot 0 and returns to dialogue when it ends.
     */
    private void updateSiwangEffect(Graphics g) {
        boolean stillPlaying = siwangEffect.drawAndAdvanceFrame(g, heroPositions[0][0], heroPositions[0][1]);
        if (!stillPlaying) {
            siwangActive = false;
            state = 1;
        }
    }

    /**
     * Runs two cure paths in mode 1. The item heal, hero 0 in actionState 11, ends by setting
     * state 1 itself. The cure spell, hero 1 in actionState 8, only resets hero 0, and state
     * returns to 1 through updateBattle when hero 1's animation finishes. Both spawn the heal pair
     * at effect frame 2 and show the second number at frame 4.
     */
    private void updateCureEffect(Graphics g) {
        if (mode == 1) {
            if (heroes[0].actionState == 11) {
                boolean stillPlaying = cureEffect.drawAndAdvanceFrame(g, heroes[0].posX, heroes[0].posY);
                if (cureEffect.frame == 2) {
                    hpCount = 2;
                    spawnHpNumbers();
                    activateHp(0);
                } else if (cureEffect.frame == 4) {
                    activateHp(1);
                }
                if (!stillPlaying) {
                    heroes[0].setAnimation((byte) 0);
                    heroes[0].actionState = 0;
                    state = 1;
                }
            }
            if (mode == 1 && heroes[1].actionState == 8) {
                boolean stillPlaying = cureEffect.drawAndAdvanceFrame(g, heroes[0].posX, heroes[0].posY);
                if (cureEffect.frame == 2) {
                    hpCount = 2;
                    spawnHpNumbers();
                    activateHp(0);
                } else if (cureEffect.frame == 4) {
                    activateHp(1);
                }
                if (!stillPlaying) {
                    heroes[0].setAnimation((byte) 0);
                    heroes[0].actionState = 0;
                }
            }
        }
    }

    private int countAliveHeroes() {
        int count = 0;
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].alive) {
                count++;
            }
        }
        return count;
    }

    private int countAliveEnemies() {
        int count = 0;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].alive) {
                count++;
            }
        }
        return count;
    }

    /**
     * Allocates numberCount inactive entries, each holding value / numberCount with integer
     * division. For example, 100 over 3 gives 33 each. They start 10 px above the selected hero or
     * enemy. numberCount must be set first and be above zero, because zero would throw an
     * ArithmeticException here.
     */
    private void spawnNumbers(boolean fromHero, int value) {
        numberX = new int[numberCount];
        numberY = new int[numberCount];
        numberFrame = new int[numberCount];
        numberActive = new boolean[numberCount];
        numberValues = new int[numberCount];

        for (int i = 0; i < numberCount; i++) {
            numberActive[i] = false;
            numberValues[i] = value / numberCount;

            if (fromHero) {
                numberX[i] = heroes[selectedUnit].posX;
                numberY[i] = heroes[selectedUnit].posY - 10;
            } else {
                numberX[i] = enemies[selectedUnit].posX;
                numberY[i] = enemies[selectedUnit].posY - 10;
            }
        }
    }

    /**
     * Does nothing when the arrays have already been released. index must be below numberCount.
     */
    private void activateNumber(int index) {
        if (numberActive != null) {
            numberActive[index] = true;
        }
    }

    /**
     * Starts every heal number 10 px left of and 30 px above hero 0, with values from
     * defaultHpValues.
     */
    private void spawnHpNumbers() {
        hpX = new int[hpCount];
        hpY = new int[hpCount];
        hpFrame = new int[hpCount];
        hpActive = new boolean[hpCount];
        hpValues = new int[hpCount];
        for (int i = 0; i < hpCount; i++) {
            hpActive[i] = false;
            hpValues[i] = defaultHpValues[i];
            hpX[i] = heroes[0].posX - 10;
            hpY[i] = heroes[0].posY - 30;
        }
    }

    private void activateHp(int index) {
        if (hpActive != null) {
            hpActive[index] = true;
        }
    }

    /**
     * Acts only on a key press. A correct key with clickCount at 0 or 1 counts the press and rolls
     * a new key, and the third correct press starts the QTE skill in state 2. A wrong key ends the
     * round as a failure at once.
     */
    private void handleQteInput() {
        if (GameView.isAnyKeyPressed()) {
            if (GameView.getPressedKeyIndex() == qteKey) {
                if (clickCount < 2) {
                    clickCount++;
                    rollQteKey();
                } else {
                    clickCount = 0;
                    state = 2;
                    heroes[0].setAnimation((byte) 10);
                    heroes[0].actionState = 10;
                    heroes[0].addRage(0);
                }
            } else {
                clickCount = 0;
                waiting = false;
                waitTimer = 0;
                roundCount++;
                nextRound();
            }
        }
    }

    private void rollQteKey() {
        qteKey = DrawUtil.randomInRange(1, 9);
    }

    /**
     * On the first state 2 render after the QTE, turns actionState 10 into 8 and restarts
     * animation 10. updateBattle then ends the skill through its actionState 8 branch.
     */
    private void handleAttackStart(Graphics g) {
        if (heroes[0].actionState == 10) {
            drawSprites(g);
            heroes[0].setAnimation((byte) 10);
            heroes[0].actionState = 8;
        }
    }

    /**
     * After a failed round, shows the retry line at step 3 and restarts the timer. Example: the
     * fifth failure leaves roundCount at 5, so this still picks step 3. Closing that line moves to
     * step 4 and state 10, and updateBattle, seeing roundCount 5, switches to the step 4 line.
     */
    private void nextRound() {
        if (roundCount > 5) {
            step = 4;
            state = 1;
            return;
        } else {
            step = 3;
            state = 1;

            waiting = true;
            waitTimer = 0;
        }
    }

}
