package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen2 {
    /**
     * Stock for the in-battle shop (states 20 and 40): rows of {item id, 1}, built from a fixed id
     * list in loadBattleImages and passed to the menu handler for drawing, quantity choice and
     * purchase.
     */
    private short[][] shopItems;
    /**
     * Highlighted row within the visible window of the shop list; the absolute row is menuCursor
     * plus MenuScreen.scrollOffset, which is what drawQuantityBox is given.
     */
    private int menuCursor;
    /**
     * Number of heroes, taken from GameView.partySize; hero loops are bounded by it rather than by
     * the length of playerUnits.
     */
    private int playerCount;
    /**
     * Number of enemies in the fight. startBattle rolls 1 or 2 for a lone hero and 2 or 3 for a
     * larger party, and startScriptedBattle uses the length of its id list. It must not exceed 3,
     * because enemyPositions, deathEffects and deathEffectPending have three slots.
     */
    private int enemyCount = 3;
    /**
     * Index into playerUnits of the hero chosen in state 0, who then acts; most drawing and
     * resolving steps read it.
     */
    private int activeUnit;
    /**
     * Index into enemyUnits of the enemy taking its turn, stepped forward by findNextEnemy during
     * the enemy phase.
     */
    private int activeEnemy;
    /**
     * Receiver of the current action: an index into enemyUnits or playerUnits depending on who
     * acts and with what, or -1 when a skill covers a whole side. initHurtNumbers,
     * initSkillHealNumbers, drawItemCure and prepareTargets branch on -1.
     */
    private int targetIndex;
    /**
     * Index into the acting unit's skills array; the hero action setters and animation drawers
     * switch on it, and enemies always use 0.
     */
    private int skillIndex;
    /**
     * Per-unit amounts for the side receiving the current action, sized to that side and filled
     * before the animation starts. applyPlayerDamage and applyEnemyDamage subtract each entry from
     * HP once the animation is done, and the floating numbers show the same entries.
     */
    private int[] damageValues;
    /**
     * The two values read from the chosen item by moveTargetCursor, shown by drawItemCure as two
     * rising numbers.
     */
    private int[] itemHealValues;
    /**
     * Win screen totals; tick fills them once, when the victory pause ends.
     */
    private int expGained = 0;
    private int cultivationGained = 0;
    private int goldGained = 0;
    /**
     * One drop per enemy slot, -1 meaning none; drawBattleWin skips negative entries.
     */
    private short[] itemDrops;
    /**
     * Holds the GameView.party array itself, so changes to these units persist after the battle.
     */
    private BattleUnit[] playerUnits;
    /**
     * Enemies of the current fight, in slot order matching enemyPositions.
     */
    private BattleUnit[] enemyUnits;
    /**
     * Every hero and enemy of the fight. drawUnits re-sorts it by posY on each draw, so its order
     * is drawing order, and endBattle releases every unit through it.
     */
    private Vector turnOrder;
    /**
     * Current screen state read by update, tick and render; because it is static it is shared with
     * any other code that reads it.
     */
    static byte sceneState;
    /**
     * Set at victory when any living hero reports levelCapped; together with
     * GameView.levelCapOffer it sends the win screen on to the offer in state 58.
     */
    private boolean canRevive;
    /**
     * Off-screen copy of the battle scene, painted once in state 25 and given to the wave effect;
     * tick drops it, its Graphics and the effect layer as soon as the state leaves 25.
     */
    private Image frameBuffer;
    private Graphics frameGraphics;
    /**
     * True until the first state-25 render has painted the scene into frameBuffer; tick sets it
     * back whenever the state is not 25.
     */
    private boolean firstFrame = true;
    private WaveEffect effectLayer;
    /**
     * Counts ticks in state 16 so the victory poses play for about 20 ticks before rewards are
     * granted.
     */
    private int frameTimer;
    private Image hurtNumberImage;
    private Image critNumberImage;
    private Image healNumberImage;
    private Image stateIconImage;
    /**
     * Home spots {x, y} of enemy slots 0 to 2. They also anchor death effects, the kill-all effect
     * and selection markers, and set where a hero runs to.
     */
    private static int[][] enemyPositions = new int[][]{{54, 200}, {24, 240}, {24, 160}};
    /**
     * Home spots of hero slots 0 to 2; heroes are placed here at the start and return here after
     * an attack, and enemies run to them.
     */
    private static int[][] playerPositions = new int[][]{{193, 200}, {210, 240}, {202, 160}};
    private Image backgroundImage;
    /**
     * Slot 2 is the centre frame of the action menu and slot 3 a strip holding seven item labels
     * side by side; slots 0 and 1 stay null.
     */
    private Image[] menuImages;
    int[] pendingSlots;
    private GameView game;
    /**
     * Top-left corner of the centred menu frame and the size of one label cell, set when the
     * images are loaded.
     */
    private int menuX;
    private int menuY;
    private int menuItemWidth;
    private int menuItemHeight;
    /**
     * Highlighted action-menu entry, 0 to 6. The key table in update moves between entries,
     * drawActionMenu's cursor offsets are indexed by it, and getCost and spendAction are charged
     * by it.
     */
    private int menuSelection;
    /**
     * Kind of action being resolved: 0 normal attack, 3 skill, 5 item, and 1 when entry 5 is
     * confirmed. prepareAttack, prepareTargets, the apply methods and the hero setters switch on
     * it.
     */
    private int actionKind;
    private AnimationSet menuCursorSprite;
    /**
     * Frame of the menu cursor animation, wrapped at its animationCount by drawActionMenu.
     */
    private int menuFrame;
    private AnimationSet selectPlayerSprite;
    private AnimationSet selectEnemySprite;
    /**
     * Frames of the hero and enemy selection markers, wrapped back to 0 after the last frame.
     */
    private int playerSpriteFrame;
    private int enemySpriteFrame;
    private AnimationSet qteKeyAnim;
    /**
     * Toggled between 0 and 1 on each drawQteTimer call, picking one of the key's two frames.
     */
    private int qteKeyBlink;
    /**
     * Key the player must press during the ultimate prompt, drawn from DrawUtil.randomInRange(1,
     * 9). drawQteTimer places it on a three-column grid and updateQteResult compares it with the
     * pressed key index.
     */
    private int qteKey;
    /**
     * Correct presses so far in the prompt; the third correct press in a row starts the ultimate.
     */
    private int qteHits;
    /**
     * Ticks elapsed in the prompt, counted by tickQteTimer up to 45 and drawn as a shrinking bar.
     */
    private int qteTimer;
    /**
     * True while the prompt runs; once cleared, the next tick in state 7 ends the hero's action.
     */
    private boolean qteActive;
    private Image qteTimeImage;
    /**
     * Death animation per enemy slot. All three slots hold one shared animator, and
     * applyEnemyDamage rewinds it whenever an enemy dies.
     */
    private SpriteAnimator[] deathEffects;
    /**
     * Per enemy slot, true while its death animation still has frames to draw.
     */
    private boolean[] deathEffectPending;
    private SpriteAnimator cureEffect;
    private SpriteAnimator thunderEffect;
    /**
     * True from the thunder skill's start until its effect reports the end.
     */
    private boolean thunderActive;
    private SpriteAnimator baodouEffect;
    private SpriteAnimator defenceUpEffect;
    private SpriteAnimator powerUpEffect;
    private SpriteAnimator suckBloodEffect;
    /**
     * Phase of the blood-drain effect: true draws it above the caster, false above the targeted
     * ally.
     */
    private boolean suckBloodOnPlayer = true;
    private SpriteAnimator waterEffect;
    private SpriteAnimator tauntEffect;
    private SpriteAnimator mirrorEffect;
    private SpriteAnimator swordEffect;
    private SpriteAnimator motorEffect;
    /**
     * Set by playKillAllEffect; while true, render plays the kill-all effect and holds back the
     * other state-5 effects.
     */
    private boolean effectPlaying;
    /**
     * Parallel arrays for floating damage numbers, hurtCount entries long. initHurtNumbers
     * rebuilds them, and render releases them after the last number finishes.
     */
    private int[] hurtX;
    private int[] hurtY;
    private int[] hurtFrame;
    private boolean[] hurtShown;
    private int hurtCount;
    private int[] hurtValue;
    /**
     * Per-frame drift of damage numbers: 5 px right on every frame and 7 px up or down.
     */
    private int hurtVelX = 5;
    private int hurtVelY = 7;
    /**
     * Parallel arrays for floating skill-heal numbers, built by initSkillHealNumbers and released
     * by render.
     */
    private int[] skillHealX;
    private int[] skillHealY;
    private int[] skillHealFrame;
    private boolean[] skillHealShown;
    private int skillHealCount;
    private int[] skillHealValue;
    private int healOffset = 0;
    private int skillHealVelocity = 5;
    /**
     * Parallel arrays for the two item-heal numbers built by drawItemCure and released by
     * drawHealNumbers.
     */
    private int[] healX;
    private int[] healY;
    private int[] healFrame;
    private boolean[] healShown;
    private int healCount;
    private int[] healValue;
    private int healVelocity = 5;
    private SpriteAnimator iceDragonEffect;
    /**
     * Set on the first state-5 frame of hero type 2's ultimate, so the ice dragon effect is
     * rewound only once.
     */
    private boolean iceDragonCast;
    /**
     * Whether the targeted hero avoided an enemy's normal attack. prepareTargets sets it from the
     * hero's dodge rate, and it makes playEnemyHit slide the hero aside instead of showing damage.
     */
    private boolean playerEvaded;
    /**
     * Whether the targeted enemy avoided a hero's normal attack. prepareAttack sets it, and the
     * drawers slide the enemy aside instead of showing damage.
     */
    private boolean enemyEvaded;
    /**
     * Crit flags for the current exchange. Either one doubles calcDamage and switches the numbers
     * to the crit digit strip, and playerCrit also picks the crit swing.
     */
    private boolean playerCrit = false;
    private boolean enemyCrit = false;
    /**
     * Pixels an evading unit slides on the hit frame: enemies 30 px left, heroes 20 px right; both
     * are moved home when the attack ends.
     */
    private int enemyDodgeShift = 30;
    private int playerDodgeShift = 20;
    /**
     * Enemy type ids chosen by setupEncounter, one per enemy slot.
     */
    private int[] enemyTypes;
    /**
     * True for a fixed enemy list from startScriptedBattle. It blocks fleeing, changes the defeat
     * path and makes endBattle choose GameState.mode 3 instead of 5.
     */
    private boolean scriptedBattle;
    /**
     * Hero stats before and after rewards, indexed [typeId][level, max HP, max MP, attack,
     * defence] and shown by drawLevelUpStats.
     */
    private int[][] statsBefore;
    private int[][] statsAfter;
    /**
     * Per hero typeId, whether that hero gained a level; the level-up screens 30, 31 and 32 follow
     * these flags in order.
     */
    private boolean[] levelUpFlags;

    public BattleScreen2(GameView game) {
        this.game = game;
    }

    /**
     * Frees the map and sprite images before the battle loads its own. endBattle undoes this by
     * reloading the map from GameView.mapFile and calling reloadImages.
     */
    private void releaseResources() {
        this.game.unloadImages();
        GameView.clearSpriteImages();
        this.game.tileMap.mapLayers = null;
        this.game.tileMap.tileset = null;
    }

    /**
     * Loads the shared battle UI if missing, builds the shop list and a fresh off-screen buffer,
     * and enters state 25 so the first frames show the wave transition.
     */
    private void loadBattleImages() {
        // menuImages doubles as the loaded flag for the menu frame, label strip and the cursor,
        // marker and key animations; endBattle nulls it so the next battle loads them again.
        if (this.menuImages == null) {
            this.menuImages = new Image[4];
            this.menuImages[0] = null;
            this.menuImages[1] = null;
            this.menuImages[2] = GameView.loadImage("fightcenterframe", 0);
            this.menuImages[3] = GameView.loadImage("fightmenuitem", 0);
            // Centres the frame on the 240x320 screen: a 160 px wide frame gives menuX (240 - 160)
            // / 2 = 40.
            this.menuX = (240 - this.menuImages[2].getWidth()) / 2;
            this.menuY = (320 - this.menuImages[2].getHeight()) / 2;
            // The label strip holds seven equal cells, one for each action-menu entry.
            this.menuItemWidth = this.menuImages[3].getWidth() / 7;
            this.menuItemHeight = this.menuImages[3].getHeight();
            String[] cursorFrames = new String[]{"fightmenuselected"};
            this.menuCursorSprite = GameView.loadAnimation("fightmenuselected", cursorFrames, false);
            String[] playerFrames = new String[]{"selectplayer"};
            String[] enemyFrames = new String[]{"selectenemy"};
            this.selectPlayerSprite = GameView.loadAnimation("selectplayer", playerFrames, false);
            this.selectEnemySprite = GameView.loadAnimation("selectenemy", enemyFrames, false);
            String[] keyFrames = new String[]{"an"};
            this.qteKeyAnim = GameView.loadAnimation("an", keyFrames, false);
        }
        // Number and icon images are each loaded only when missing, since endBattle clears the
        // number images but keeps the others.
        if (this.hurtNumberImage == null) {
            this.hurtNumberImage = GameView.loadImage("num_hurt", 0);
        }

        if (this.critNumberImage == null) {
            this.critNumberImage = GameView.loadImage("num_cri_hurt", 0);
        }

        if (this.healNumberImage == null) {
            this.healNumberImage = GameView.loadImage("num_add_hp", 0);
        }

        if (this.qteTimeImage == null) {
            this.qteTimeImage = GameView.loadImage("ui_qte_time", 0);
        }

        if (this.stateIconImage == null) {
            this.stateIconImage = GameView.loadImage("battle_state_icon", 0);
        }

        // Fixed stock for the in-battle shop; every id is paired with a count of 1.
        short[] ids = new short[]{85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 82, 83};
        this.shopItems = new short[ids.length][2];

        for (int idx = 0; idx < ids.length; ++idx) {
            this.shopItems[idx][0] = ids[idx];
            this.shopItems[idx][1] = 1;
        }

        // Needs playerUnits assigned; it starts hero choice on the first living hero, or 0 if none
        // lives.
        this.activeUnit = this.findActivePlayer();
        // A new buffer for each battle, because tick nulls the previous one once state 25 ends.
        this.frameBuffer = Image.createImage(240, 320);
        this.frameGraphics = this.frameBuffer.getGraphics();
        this.effectLayer = new WaveEffect(this.frameBuffer);
        sceneState = 25;
    }

    /**
     * Sets up a random encounter: places the party, rolls the enemy count, picks enemy types and
     * background from the level, builds the enemies and effects, loads images and switches music.
     * The music and scene in effect before the fight are stored for endBattle to restore.
     */
    public final void startBattle() {
        this.scriptedBattle = false;
        this.game.fightRunning = true;
        this.menuSelection = 0;
        this.playerCount = GameView.partySize;
        // Runs before setupEncounter, so the background loaded there is not discarded by the
        // unload.
        this.releaseResources();
        this.playerUnits = GameView.party;
        this.turnOrder = new Vector();

        int idx;
        for (idx = 0; idx < this.playerCount; ++idx) {
            // Each hero starts at its slot's home spot, and setTaunt(-1) is applied to clear any
            // taunt.
            this.playerUnits[idx].placeAt(playerPositions[idx][0], playerPositions[idx][1], true);
            this.playerUnits[idx].setTaunt(-1);
            this.turnOrder.addElement(this.playerUnits[idx]);
        }

        // Gives each hero its idle, weak or fallen pose from its current HP.
        this.resetUnitStates();
        // The clock's parity picks the count: a lone hero meets 1 or 2 enemies, a party of 2 or 3
        // meets 3 or 2. Other party sizes keep the previous enemyCount.
        switch (this.playerCount) {
            case 1:
                if (System.currentTimeMillis() % 2L == 0L) {
                    this.enemyCount = 1;
                } else {
                    this.enemyCount = 2;
                }
                break;
            case 2:
            case 3:
                if (System.currentTimeMillis() % 2L == 0L) {
                    this.enemyCount = 3;
                } else {
                    this.enemyCount = 2;
                }
                break;
            default:
                break;
        }

        // Needs enemyCount set first, since enemyTypes is sized from it.
        this.setupEncounter();
        this.enemyUnits = new BattleUnit[this.enemyCount];

        for (idx = 0; idx < this.enemyCount; ++idx) {
            this.enemyUnits[idx] = new BattleUnit(this.enemyTypes[idx], enemyPositions[idx][0], enemyPositions[idx][1], false);
            this.turnOrder.addElement(this.enemyUnits[idx]);
        }

        // One animator serves all three slots, so enemies that die together share one animation
        // position.
        this.deathEffects = new SpriteAnimator[3];
        this.deathEffects[0] = new SpriteAnimator("siwangtexiao", "siwangtexiao");
        this.deathEffects[1] = this.deathEffects[0];
        this.deathEffects[2] = this.deathEffects[0];
        this.deathEffectPending = new boolean[3];
        this.deathEffectPending[0] = this.deathEffectPending[1] = this.deathEffectPending[2] = false;
        // Skill and hit effects are rebuilt for every battle and reset by endBattle.
        this.cureEffect = new SpriteAnimator("cure", "huixue,combom");
        this.thunderEffect = new SpriteAnimator("leiji", "leiguangzhan,combom");
        this.baodouEffect = new SpriteAnimator("baodou", "baodou,motor");
        this.defenceUpEffect = new SpriteAnimator("defence_up", "ice");
        this.powerUpEffect = new SpriteAnimator("power_up", "fireDragon");
        this.suckBloodEffect = new SpriteAnimator("suckBlood", "monster");
        this.waterEffect = new SpriteAnimator("water", "water");
        this.tauntEffect = new SpriteAnimator("taunts", "motor");
        this.mirrorEffect = new SpriteAnimator("mirror", "mirror,attact");
        this.swordEffect = new SpriteAnimator("swordEffect", "attact");
        this.motorEffect = new SpriteAnimator("motor", "motor,baozha");
        this.iceDragonEffect = new SpriteAnimator("IceDragon", "IceDragon,ice");
        this.iceDragonCast = false;
        // Called last: it needs playerUnits for findActivePlayer, and it sets the state to 25.
        this.loadBattleImages();
        // Frame delay during battle; endBattle sets it back to 18.
        GameView.frameDelay = 15;
        // The field music id and current scene are saved here; endBattle plays and restores them.
        GameView.savedMusicId = GameView.musicId;
        GameView.playMusic((byte) 3);
        GameView.savedResumeScreen = GameView.scene;
    }

    /**
     * Starts a fight against a fixed enemy list. It chooses the background from lists of level ids
     * instead of calling setupEncounter, and the list's length becomes enemyCount, which must be 3
     * or less.
     */
    public final void startScriptedBattle(short[] enemyIds) {
        this.scriptedBattle = true;
        this.game.fightRunning = true;
        this.menuSelection = 0;
        this.playerCount = GameView.partySize;
        this.releaseResources();
        this.playerUnits = GameView.party;
        this.turnOrder = new Vector();

        int idx;
        for (idx = 0; idx < this.playerCount; ++idx) {
            this.playerUnits[idx].placeAt(playerPositions[idx][0], playerPositions[idx][1], true);
            this.playerUnits[idx].setTaunt(-1);
            this.turnOrder.addElement(this.playerUnits[idx]);
        }

        this.resetUnitStates();
        // Levels in the first list get the plain background, those in the second the snow one, and
        // two named levels the cave one; any other level leaves backgroundImage as it was, and
        // drawBackground skips a null one. A level named in both of the first two lists takes the
        // first branch.
        if (!"/nvwayiji.m".equals(this.game.levelId) && !"/youzhouchengbei.m".equals(this.game.levelId) && !"/chengzhuwu.m".equals(this.game.levelId) && !"/getianyiji.m".equals(this.game.levelId) && !"/djiuguan.m".equals(this.game.levelId) && !"/guaiyiju.m".equals(this.game.levelId) && !"/huanggong.m".equals(this.game.levelId) && !"/dating.m".equals(this.game.levelId) && !"/ychengzhuwu.m".equals(this.game.levelId) && !"/dongtingdong.m".equals(this.game.levelId) && !"/jinzhouxi.m".equals(this.game.levelId) && !"/tiankongxi.m".equals(this.game.levelId) && !"/haoyingyiji.m".equals(this.game.levelId) && !"/huangchengbei.m".equals(this.game.levelId)) {
            if (!"/zhongyangyiji.m".equals(this.game.levelId) && !"/jiuguan.m".equals(this.game.levelId) && !"/chengzhuwu.m".equals(this.game.levelId) && !"/getianyiji.m".equals(this.game.levelId) && !"/changbaishanxi.m".equals(this.game.levelId)) {
                if ("/erceng.m".equals(this.game.levelId) || "/fengyin.m".equals(this.game.levelId)) {
                    this.backgroundImage = GameView.loadImage("fightbgcave", 0);
                }
            } else {
                this.backgroundImage = GameView.loadImage("fightbgsnow", 0);
            }
        } else {
            this.backgroundImage = GameView.loadImage("fightbg", 0);
        }

        this.enemyUnits = new BattleUnit[enemyIds.length];
        this.enemyCount = enemyIds.length;

        for (idx = 0; idx < this.enemyCount; ++idx) {
            this.enemyUnits[idx] = new BattleUnit(enemyIds[idx], enemyPositions[idx][0], enemyPositions[idx][1], false);
            this.turnOrder.addElement(this.enemyUnits[idx]);
        }

        this.deathEffects = new SpriteAnimator[3];
        this.deathEffects[0] = new SpriteAnimator("siwangtexiao", "siwangtexiao");
        this.deathEffects[1] = this.deathEffects[0];
        this.deathEffects[2] = this.deathEffects[0];
        this.deathEffectPending = new boolean[3];
        this.deathEffectPending[0] = this.deathEffectPending[1] = this.deathEffectPending[2] = false;
        this.cureEffect = new SpriteAnimator("cure", "huixue,combom");
        this.thunderEffect = new SpriteAnimator("leiji", "leiguangzhan,combom");
        this.baodouEffect = new SpriteAnimator("baodou", "baodou,motor");
        this.defenceUpEffect = new SpriteAnimator("defence_up", "ice");
        this.powerUpEffect = new SpriteAnimator("power_up", "fireDragon");
        this.suckBloodEffect = new SpriteAnimator("suckBlood", "monster");
        this.waterEffect = new SpriteAnimator("water", "water");
        this.tauntEffect = new SpriteAnimator("taunts", "motor");
        this.mirrorEffect = new SpriteAnimator("mirror", "mirror,attact");
        this.swordEffect = new SpriteAnimator("swordEffect", "attact");
        this.motorEffect = new SpriteAnimator("motor", "motor,baozha");
        this.iceDragonEffect = new SpriteAnimator("IceDragon", "IceDragon,ice");
        this.iceDragonCast = false;
        this.loadBattleImages();
        GameView.frameDelay = 15;
        GameView.savedMusicId = GameView.musicId;
        GameView.playMusic((byte) 3);
    }

    /**
     * Draws the background at y 48, between the top strip and the bottom panel at y 256; the
     * full-screen clip clears any clip left by the previous frame's menu drawing.
     */
    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, 0, 48, 0);
        }

        DrawUtil.drawPanel(graphics, GameView.battleUiImage, null, 0, 0, 15, 3);
        DrawUtil.drawPanel(graphics, GameView.battleUiImage, null, 0, 256, 15, 4);
    }

    // Sorts the units by their vertical position, then draws them back to front.
    private void drawUnits(Graphics graphics) {
        // Exchange sort on posY: each position takes the smallest posY among the units after it,
        // so units higher on screen are drawn first and lower ones overlap them. For posY 240,
        // 160, 200 the order becomes 160, 200, 240.
        int idx;
        for (idx = 0; idx < this.turnOrder.size() - 1; ++idx) {
            BattleUnit first = (BattleUnit) this.turnOrder.elementAt(idx);

            for (int other = idx + 1; other < this.turnOrder.size(); ++other) {
                BattleUnit candidate = (BattleUnit) this.turnOrder.elementAt(other);
                if (candidate.posY < first.posY) {
                    BattleUnit current = (BattleUnit) this.turnOrder.elementAt(idx);
                    this.turnOrder.setElementAt(candidate, idx);
                    this.turnOrder.setElementAt(current, other);
                    first = candidate;
                }
            }
        }

        for (idx = 0; idx < this.turnOrder.size(); ++idx) {
            ((BattleUnit) this.turnOrder.elementAt(idx)).draw(graphics);
        }

    }

    /**
     * Draws one frame. In state 25 the first call paints the scene into frameBuffer and draws
     * nothing to the screen, and later calls draw the wave effect instead. Other states draw
     * background and units, the floating numbers, the kill-all effect and then the state's
     * overlay; states 23 and 24 do their work here rather than in update.
     */
    public final void render(Graphics graphics) {
        if (sceneState == 25) {
            if (this.firstFrame) {
                this.drawBackground(this.frameGraphics);
                this.drawUnits(this.frameGraphics);
                this.firstFrame = false;
                return;
            }
            this.effectLayer.drawWave(graphics, 0, 0, 1);
            return;
        }
        this.drawBackground(graphics);
        this.drawUnits(graphics);
        // Each visible damage number moves 5 px right on every frame, while its y goes up for
        // three frames, down for three, up for two and down for two. It ends 50 px right of its
        // start at its original height and hides at frame 10.
        if (this.hurtShown != null) {
            for (int idx = 0; idx < this.hurtCount; ++idx) {
                if (this.hurtShown[idx]) {
                    // Digits come from a ten-cell strip, so one digit is a tenth of its width;
                    // either crit flag switches to the crit strip.
                    if (!this.playerCrit && !this.enemyCrit) {
                        DrawUtil.drawDigitString(graphics, this.hurtNumberImage, Integer.toString(this.hurtValue[idx]), this.hurtX[idx], this.hurtY[idx], this.hurtNumberImage.getWidth() / 10, 0);
                    } else {
                        DrawUtil.drawDigitString(graphics, this.critNumberImage, Integer.toString(this.hurtValue[idx]), this.hurtX[idx], this.hurtY[idx], this.critNumberImage.getWidth() / 10, 0);
                    }

                    switch (this.hurtFrame[idx]) {
                        case 0:
                        case 1:
                        case 2:
                            this.hurtFrame[idx]++;
                            this.hurtX[idx] += this.hurtVelX;
                            this.hurtY[idx] -= this.hurtVelY;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            this.hurtFrame[idx]++;
                            this.hurtX[idx] += this.hurtVelX;
                            this.hurtY[idx] += this.hurtVelY;
                            break;
                        case 6:
                        case 7:
                            this.hurtFrame[idx]++;
                            this.hurtX[idx] += this.hurtVelX;
                            this.hurtY[idx] -= this.hurtVelY;
                            break;
                        case 8:
                        case 9:
                            this.hurtFrame[idx]++;
                            this.hurtX[idx] += this.hurtVelX;
                            this.hurtY[idx] += this.hurtVelY;
                            break;
                        case 10:
                            this.hurtFrame[idx] = 0;
                            this.hurtShown[idx] = false;
                            // The arrays are released and the crit flags cleared only when the
                            // last slot reaches frame 10, so earlier slots are expected to finish
                            // first.
                            if (idx == this.hurtCount - 1) {
                                this.hurtFrame = null;
                                this.hurtShown = null;
                                this.hurtX = null;
                                this.hurtY = null;
                                this.hurtValue = null;
                                this.hurtCount = 0;
                                this.playerCrit = false;
                                this.enemyCrit = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Skill-heal numbers rise 5 px for eight frames and drop 5 px for two, ending 30 px above
        // their start.
        if (this.skillHealShown != null) {
            for (int idx = 0; idx < this.skillHealCount; ++idx) {
                if (this.skillHealShown[idx]) {
                    DrawUtil.drawDigitString(graphics, this.healNumberImage, Integer.toString(this.skillHealValue[idx]), this.skillHealX[idx], this.skillHealY[idx], this.healNumberImage.getWidth() / 10, 0);
                    switch (this.skillHealFrame[idx]) {
                        case 0:
                        case 1:
                        case 2:
                            this.skillHealFrame[idx]++;
                            this.skillHealY[idx] -= this.skillHealVelocity;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            this.skillHealFrame[idx]++;
                            this.skillHealY[idx] -= this.skillHealVelocity;
                            break;
                        case 6:
                        case 7:
                            this.skillHealFrame[idx]++;
                            this.skillHealY[idx] -= this.skillHealVelocity;
                            break;
                        case 8:
                        case 9:
                            this.skillHealFrame[idx]++;
                            this.skillHealY[idx] += this.skillHealVelocity;
                            break;
                        case 10:
                            this.skillHealFrame[idx] = 0;
                            this.skillHealShown[idx] = false;
                            if (idx == this.skillHealCount - 1) {
                                this.skillHealFrame = null;
                                this.skillHealShown = null;
                                this.skillHealX = null;
                                this.skillHealY = null;
                                this.skillHealValue = null;
                                this.skillHealCount = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if (this.healShown != null) {
            this.drawHealNumbers(graphics);
        }

        // Kill-all effect, drawn at enemy slot 0's home spot. When it ends, every living enemy is
        // marked dead and hidden with its death animation queued, and endPlayerAction leads on to
        // victory through advanceTurn.
        if (this.effectPlaying) {
            if (!this.motorEffect.drawAndAdvanceFrame(graphics, enemyPositions[0][0], enemyPositions[0][1])) {
                this.effectPlaying = false;

                for (int idx = 0; idx < this.enemyCount; ++idx) {
                    if (this.enemyUnits[idx].alive) {
                        this.enemyUnits[idx].alive = false;
                        this.enemyUnits[idx].visible = false;
                        this.deathEffectPending[idx] = true;
                    }
                }
                this.endPlayerAction(this.activeUnit);
            }
        }

        // Overlay for the current state, drawn over the scene.
        switch (sceneState) {
            case 0:
                this.drawPlayerMenuSprite(graphics, this.activeUnit);
                this.drawActiveUnitPanel(graphics, this.activeUnit);
                this.drawDeathEffects(graphics);
                return;
            case 1:
                this.drawActiveUnitPanel(graphics, this.activeUnit);
                this.drawActionMenu(graphics);
                this.drawConsumeInfo(graphics, this.activeUnit);
                return;
            case 2:
                this.drawEnemyMenuSprite(graphics, this.targetIndex);
                this.drawUnitCard(graphics, this.targetIndex);
                return;
            case 3: {
                this.drawActiveUnitPanel(graphics, this.activeUnit);
                this.drawPlayerMenuSprite(graphics, this.targetIndex);
                // Ally choice shows the candidate's name, with HP and MP bars starting 20 px after
                // it.
                DrawUtil.drawText(graphics, this.playerUnits[this.targetIndex].displayName, 20, 20, 0);
                int barX = 20 + (GameView.font.stringWidth(this.playerUnits[this.targetIndex].displayName) + 20);
                GameView.drawCharHp(graphics, this.playerUnits[this.targetIndex], barX, 10);
                GameView.drawCharMp(graphics, this.playerUnits[this.targetIndex], barX, 25);
                return;
            }
            case 5:
                // Skill and item effects are held back while the kill-all effect plays, but
                // drawSkillAnim always runs because it reveals the hit numbers.
                if (!this.effectPlaying) {
                    this.drawCureEffect(graphics);
                    this.drawBaodouEffect(graphics);
                    this.drawDefenceUpEffect(graphics);
                    this.drawSuckBloodEffect(graphics);
                    this.drawWaterEffect(graphics);
                    this.drawPowerUpEffect(graphics);
                    this.drawTauntEffect(graphics);
                    this.drawMirrorEffect(graphics);
                    if (this.thunderActive) {
                        this.drawThunderEffect(graphics);
                    }

                    this.drawCritFlash(graphics);
                    this.drawDeathEffects(graphics);
                    this.drawUltimateStart(graphics);
                    this.drawItemCure(graphics);
                }

                this.drawSkillAnim(graphics);
                break;
            case 7:
                this.drawQteTimer(graphics);
                return;
            case 12:
                this.drawEnemySkillAnim(graphics);
                return;
            case 16:
                this.drawDeathEffects(graphics);
                return;
            case 17:
                this.drawUnits(graphics);
                this.drawDeathEffects(graphics);
                drawBattleLose(graphics);
                MenuScreen.drawSoftKeys(graphics);
                return;
            case 18:
                this.drawMenuSlide(graphics, 1, 32, 56);
                return;
            case 19:
                this.drawMenuSlide(graphics, 0, 32, 56);
                return;
            case 20:
                this.drawItemMenu(graphics);
                return;
            // Poison resolves during drawing: endPlayerAction or endEnemyAction sets these states
            // with damageValues holding only the poisoned unit's damage.
            case 23:
                this.poisonPlayersAndAdvance();
                return;
            case 24:
                this.poisonEnemiesAndAdvance();
                return;
            case 30:
                this.drawUnits(graphics);
                this.drawDeathEffects(graphics);
                this.drawLevelUpStats(graphics);
                return;
            case 31:
                this.drawUnits(graphics);
                this.drawDeathEffects(graphics);
                this.drawLevelUpStats(graphics);
                return;
            case 32:
                this.drawUnits(graphics);
                this.drawDeathEffects(graphics);
                this.drawLevelUpStats(graphics);
                return;
            case 40:
                this.drawActiveUnitPanel(graphics, this.activeUnit);
                this.drawItemMenu(graphics);
                // The quantity box is given the absolute shop row, cursor plus scroll offset.
                this.game.menuHandler.drawQuantityBox(graphics, this.shopItems, this.menuCursor + MenuScreen.scrollOffset, 56, 120);
                return;
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            case 57:
                // The message states share one panel, and the state shows which check failed: 50
                // from spendAction or a flee with no points, 51 a failed flee, 57 a flee in a
                // scripted battle, 53 from spendMp, 54 a rage bar not full, 55 a hero already on
                // standby.
                this.drawActiveUnitPanel(graphics, this.activeUnit);
                this.drawConsumeInfo(graphics, this.activeUnit);
                this.drawActionPoints(graphics, this.activeUnit);
                graphics.setColor(0xffffff);
                graphics.setFont(GameView.font);
                DrawUtil.drawPanel(graphics, GameView.battleUiImage, null, 0, 146, 15, 3);
                if (sceneState == 50) {
                    DrawUtil.drawText(graphics, "行动点不足，请重新选择", (240 - GameView.font.stringWidth("行动点不足，请重新选择")) / 2, 154, 0);
                    return;
                }
                if (sceneState == 51) {
                    DrawUtil.drawText(graphics, "逃跑失败", (240 - GameView.font.stringWidth("逃跑失败")) / 2, 154, 0);
                    return;
                }
                if (sceneState == 57) {
                    DrawUtil.drawText(graphics, "无法逃跑", (240 - GameView.font.stringWidth("无法逃跑")) / 2, 154, 0);
                    return;
                }
                if (sceneState == 53) {
                    DrawUtil.drawText(graphics, "气不足，请重新选择", (240 - GameView.font.stringWidth("气不足，请重新选择")) / 2, 154, 0);
                    return;
                }
                if (sceneState == 54) {
                    DrawUtil.drawText(graphics, "怒气不足，无法使用大招", (240 - GameView.font.stringWidth("怒气不足，无法使用大招")) / 2, 154, 0);
                    return;
                }
                if (sceneState == 55) {
                    DrawUtil.drawText(graphics, "已待机，请重新选择人物", (240 - GameView.font.stringWidth("已待机，请重新选择人物")) / 2, 154, 0);
                    return;
                }
                break;
            case 52:
                this.drawItemMenu(graphics);
                // Reached from the quantity box when the menu handler reports no order.
                MenuScreen.drawTwoLineMessage(graphics, "金钱不足,", "是否发送短信购买?");
                return;
            case 58:
                this.drawUnits(graphics);
                this.drawBattleWin(graphics);
                // Win screen with the level-cap offer, reached from state 60.
                MenuScreen.drawTwoLineMessage(graphics, "等级已达到上限,是否", "发送短信提高上限等级?");
                MenuScreen.drawSoftKeys(graphics);
                return;
            case 60:
                this.drawUnits(graphics);
                this.drawBattleWin(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Plays the item animation on each hero whose actionState is 11, which moveTargetCursor sets
     * on the item's target. At effect frame 2 it builds two heal numbers above the target from
     * itemHealValues and shows the first, and at frame 4 the second. When the effect ends it
     * resets the pose, uses the item and ends the acting hero's turn.
     */
    private void drawItemCure(Graphics graphics) {
        for (int idx = 0; idx < this.playerCount; ++idx) {
            if (this.playerUnits[idx].actionState == 11) {
                boolean playing = this.cureEffect.drawAndAdvanceFrame(graphics, this.playerUnits[idx].posX, this.playerUnits[idx].posY);
                if (this.cureEffect.frame == 2) {
                    this.healCount = 2;
                    this.healX = new int[this.healCount];
                    this.healY = new int[this.healCount];
                    this.healFrame = new int[this.healCount];
                    this.healShown = new boolean[this.healCount];
                    this.healValue = new int[this.healCount];

                    for (int slot = 0; slot < this.healCount; ++slot) {
                        this.healShown[slot] = false;
                        // With targetIndex -1 a slot keeps a value and position of 0.
                        if (this.targetIndex != -1) {
                            this.healValue[slot] = this.itemHealValues[slot];
                            this.healX[slot] = this.playerUnits[this.targetIndex].posX - 10;
                            this.healY[slot] = this.playerUnits[this.targetIndex].posY - 30;
                        }
                    }

                    this.showHealNumber(0);
                } else if (this.cureEffect.frame == 4) {
                    this.showHealNumber(1);
                }

                if (!playing) {
                    this.playerUnits[idx].setAnimation((byte) 0);
                    this.playerUnits[idx].actionState = 0;
                    this.applyPlayerAction(5, 0);
                    this.endPlayerAction(this.activeUnit);
                }
            }
        }

    }

    /**
     * Turns an ultimate, which a hero setter marked with actionState 10, into a running skill
     * (actionState 8) so tick can finish it. Types 0 and 1 switch on the first state-5 frame. Type
     * 2 first rewinds the ice dragon effect, draws it at a fixed point each frame, and switches
     * only when it ends.
     */
    private void drawUltimateStart(Graphics graphics) {
        switch (this.playerUnits[this.activeUnit].typeId) {
            case 0:
                if (this.skillIndex == 6 && this.playerUnits[0].actionState == 10) {
                    this.drawUnits(graphics);
                    this.playerUnits[0].animation = 10;
                    this.playerUnits[0].actionState = 8;
                    return;
                }
                break;
            case 1:
                if (this.skillIndex == 6 && this.playerUnits[this.activeUnit].actionState == 10) {
                    this.drawUnits(graphics);
                    this.playerUnits[this.activeUnit].setAnimation((byte) 13);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    return;
                }
                break;
            case 2:
                if (this.skillIndex == 6 && this.playerUnits[this.activeUnit].actionState == 10) {
                    // The first frame sets the flag and rewinds the effect; later frames draw it.
                    if (this.iceDragonCast) {
                        this.drawUnits(graphics);
                        if (!this.iceDragonEffect.drawAndAdvanceFrame(graphics, 200, 163)) {
                            this.playerUnits[this.activeUnit].setAnimation((byte) 10);
                            this.playerUnits[this.activeUnit].actionState = 8;
                            return;
                        }
                        break;
                    }
                    this.iceDragonCast = true;
                    this.iceDragonEffect.action = 1;
                    this.iceDragonEffect.frame = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances each queued death animation at its enemy slot's home spot and clears the flag when
     * the animator reports the end.
     */
    private void drawDeathEffects(Graphics graphics) {
        for (int idx = 0; idx < this.deathEffectPending.length; ++idx) {
            if (this.deathEffectPending[idx] && !this.deathEffects[idx].drawAndAdvanceFrame(graphics, enemyPositions[idx][0], enemyPositions[idx][1])) {
                this.deathEffectPending[idx] = false;
            }
        }

    }

    /**
     * During the crit swing (animation 7) the screen is filled black for three frames and the
     * units are drawn again over it, leaving only the fighters visible. The frames are 3 to 5 for
     * types 0 and 2 and 2 to 4 for type 1.
     */
    private void drawCritFlash(Graphics graphics) {
        switch (this.playerUnits[this.activeUnit].typeId) {
            case 0:
                if (this.playerUnits[this.activeUnit].animation == 7 && (this.playerUnits[this.activeUnit].animFrame == 3 || this.playerUnits[this.activeUnit].animFrame == 4 || this.playerUnits[this.activeUnit].animFrame == 5)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    this.drawUnits(graphics);
                    return;
                }
                break;
            case 1:
                if (this.playerUnits[this.activeUnit].animation == 7 && (this.playerUnits[this.activeUnit].animFrame == 2 || this.playerUnits[this.activeUnit].animFrame == 3 || this.playerUnits[this.activeUnit].animFrame == 4)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    this.drawUnits(graphics);
                    return;
                }
                break;
            case 2:
                if (this.playerUnits[this.activeUnit].animation == 7 && (this.playerUnits[this.activeUnit].animFrame == 3 || this.playerUnits[this.activeUnit].animFrame == 4 || this.playerUnits[this.activeUnit].animFrame == 5)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    this.drawUnits(graphics);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Plays until the animator returns false, after which thunderActive keeps render from calling
     * this again.
     */
    private void drawThunderEffect(Graphics graphics) {
        if (!this.thunderEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY)) {
            this.thunderActive = false;
        }

    }

    /**
     * Drawn on the caster while hero type 2 is using skill 0.
     */
    private void drawMirrorEffect(Graphics graphics) {
        if (this.playerUnits[this.activeUnit].typeId == 2 && this.actionKind == 3 && this.skillIndex == 0) {
            this.mirrorEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.activeUnit].posX, this.playerUnits[this.activeUnit].posY);
        }

    }

    /**
     * Drawn 20 px above the targeted ally while hero type 2 is using skill 4.
     */
    private void drawTauntEffect(Graphics graphics) {
        if (this.playerUnits[this.activeUnit].typeId == 2 && this.actionKind == 3 && this.skillIndex == 4) {
            this.tauntEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 20);
        }

    }

    /**
     * Drawn on the targeted ally while hero type 2 is using skill 3.
     */
    private void drawPowerUpEffect(Graphics graphics) {
        if (this.playerUnits[this.activeUnit].typeId == 2 && this.actionKind == 3 && this.skillIndex == 3) {
            this.powerUpEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY);
        }

    }

    /**
     * For hero type 2's skill 2, one animator is drawn over every enemy slot, fallen or not. The
     * last flag is true only on the final slot, so with three enemies the calls pass false, false,
     * true.
     */
    private void drawWaterEffect(Graphics graphics) {
        int counter = 0;
        if (this.playerUnits[this.activeUnit].typeId == 2 && this.actionKind == 3 && this.skillIndex == 2) {
            for (int idx = 0; idx < this.enemyCount; ++idx) {
                boolean last;
                if (counter == this.enemyCount - 1) {
                    last = true;
                    counter = 0;
                } else {
                    last = false;
                }

                this.waterEffect.drawAndAdvance(graphics, this.enemyUnits[idx].posX, this.enemyUnits[idx].posY, last);
                ++counter;
            }
        }

    }

    /**
     * For hero type 2's skill 1 the effect runs in two phases: action 0 plays 35 px above the
     * caster, then action 1 35 px above the targeted ally, and the cycle starts again at the
     * caster.
     */
    private void drawSuckBloodEffect(Graphics graphics) {
        if (this.playerUnits[this.activeUnit].typeId == 2 && this.actionKind == 3 && this.skillIndex == 1) {
            if (this.suckBloodOnPlayer) {
                if (!this.suckBloodEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.activeUnit].posX, this.playerUnits[this.activeUnit].posY - 35)) {
                    this.suckBloodOnPlayer = false;
                    this.suckBloodEffect.action = 1;
                    this.suckBloodEffect.frame = 0;
                }
            } else if (!this.suckBloodEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 35)) {
                this.suckBloodOnPlayer = true;
                this.suckBloodEffect.action = 0;
                this.suckBloodEffect.frame = 0;
            }
        }

    }

    /**
     * Drawn on the targeted ally while hero type 1 is using skill 4.
     */
    private void drawDefenceUpEffect(Graphics graphics) {
        if (this.playerUnits[this.activeUnit].typeId == 1 && this.actionKind == 3 && this.skillIndex == 4) {
            this.defenceUpEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY);
        }

    }

    /**
     * For hero type 1's skill 3, drawn over every enemy slot with the last flag set only on the
     * final one, as in drawWaterEffect.
     */
    private void drawBaodouEffect(Graphics graphics) {
        int counter = 0;
        if (this.playerUnits[this.activeUnit].typeId == 1 && this.actionKind == 3 && this.skillIndex == 3) {
            for (int idx = 0; idx < this.enemyCount; ++idx) {
                boolean last;
                if (counter == this.enemyCount - 1) {
                    last = true;
                    counter = 0;
                } else {
                    last = false;
                }

                this.baodouEffect.drawAndAdvance(graphics, this.enemyUnits[idx].posX, this.enemyUnits[idx].posY, last);
                ++counter;
            }
        }

    }

    /**
     * Healing effect for hero type 1: skills 0 and 6 draw it on every hero slot, with last set
     * only on the final one, and skill 1 draws it on the targeted ally.
     */
    private void drawCureEffect(Graphics graphics) {
        int counter = 0;
        if (this.playerUnits[this.activeUnit].typeId == 1 && this.actionKind == 3 && !this.effectPlaying) {
            switch (this.skillIndex) {
                case 0:
                    for (int idx = 0; idx < this.playerCount; ++idx) {
                        boolean last;
                        if (counter == this.playerCount - 1) {
                            last = true;
                            counter = 0;
                        } else {
                            last = false;
                        }

                        ++counter;
                        this.cureEffect.drawAndAdvance(graphics, this.playerUnits[idx].posX, this.playerUnits[idx].posY, last);
                    }
                    return;
                case 1:
                    this.cureEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY);
                    return;
                case 6:
                    for (int idx = 0; idx < this.playerCount; ++idx) {
                        boolean last;
                        if (counter == this.playerCount - 1) {
                            last = true;
                            counter = 0;
                        } else {
                            last = false;
                        }

                        ++counter;
                        this.cureEffect.drawAndAdvance(graphics, this.playerUnits[idx].posX, this.playerUnits[idx].posY, last);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Runs from tick only in state 7. Once the prompt is no longer active, the hero's turn ends
     * through endPlayerAction; a successful prompt has already left state 7 and never gets here.
     */
    private void tickQteTimer() {
        if (this.qteActive) {
            // The prompt times out after 45 ticks. The active flag is cleared here, and the
            // following tick then hands control back through endPlayerAction.
            if (this.qteTimer < 45) {
                ++this.qteTimer;
                return;
            }
            this.qteActive = false;
            this.qteTimer = 0;
            this.qteHits = 0;
            return;
        }
        this.endPlayerAction(this.activeUnit);
    }

    /**
     * Draws the prompt: a centred time bar and the key to press. Keys 1 to 9 sit on a three-column
     * grid 58 px apart; key 5 is column 1 of row 1, giving x 32 + 29 + 58 minus half the key width
     * and y 56 + 58 * 2 = 172.
     */
    private void drawQteTimer(Graphics graphics) {
        int keyX = 32;
        int keyY = 56;
        if (this.qteKey > 0) {
            keyX = 32 + (29 + 58 * ((this.qteKey - 1) % 3) - this.qteKeyAnim.width / 2);
            keyY = 56 + 58 * (1 + (this.qteKey - 1) / 3);
        }

        int barX = (240 - this.qteTimeImage.getWidth()) / 2;
        int barY = (320 - this.qteTimeImage.getHeight()) / 2;
        DrawUtil.drawImageTransformed(graphics, this.qteTimeImage, barX, barY, 0);
        int color;
        // The colour marks thirds of the 45-tick limit: green below 15, yellow below 30, red after
        // that.
        if (this.qteTimer < 15) {
            color = 0x00ff00;
        } else if (this.qteTimer < 30) {
            color = 0xffff00;
        } else {
            color = 0xff0000;
        }

        // The fill shrinks from 60 px; at timer 15 it is 60 - 60 * 15 / 45 = 40 px.
        DrawUtil.fillRectClipped(graphics, color, barX + 8, barY + 3, 60 - 60 * this.qteTimer / 45, 4);
        // Each key has two frames, and qteKeyBlink toggles between 0 and 1 on alternate draws to
        // make the prompt blink.
        this.qteKeyAnim.drawAnimation(graphics, (this.qteKey << 1) + this.qteKeyBlink, keyX, keyY);
        if (this.qteKeyBlink <= 0) {
            ++this.qteKeyBlink;
            return;
        }
        this.qteKeyBlink = 0;
    }

    /**
     * Called when the prompt opens and after each correct press, so every press needs a new key.
     */
    private void rollQteKey() {
        this.qteKey = DrawUtil.randomInRange(1, 9);
    }

    /**
     * Shows one hero's level-up: states 30, 31 and 32 map to hero typeIds 0, 1 and 2. Each row
     * pairs the statsBefore and statsAfter value for level, HP, MP, attack and defence.
     */
    private void drawLevelUpStats(Graphics graphics) {
        DrawUtil.drawWindow(graphics, GameView.backgroundImage, GameView.backgroundTiles, 32, 32, 11, 15);
        String title = null;
        int hero = 0;
        switch (sceneState) {
            case 30:
                title = "恭喜白若飞升级";
                hero = 0;
                break;
            case 31:
                title = "恭喜李玉儿升级";
                hero = 1;
                break;
            case 32:
                title = "恭喜林可欣升级";
                hero = 2;
                break;
            default:
                break;
        }

        DrawUtil.drawText(graphics, title, (240 - GameView.font.stringWidth(title)) / 2, 36, 0);
        DrawUtil.drawText(graphics, "级：" + this.statsBefore[hero][0] + " --> " + this.statsAfter[hero][0], 60, 120, 0);
        DrawUtil.drawText(graphics, "血：" + this.statsBefore[hero][1] + " --> " + this.statsAfter[hero][1], 60, 140, 0);
        DrawUtil.drawText(graphics, "气：" + this.statsBefore[hero][2] + " --> " + this.statsAfter[hero][2], 60, 160, 0);
        DrawUtil.drawText(graphics, "攻：" + this.statsBefore[hero][3] + " --> " + this.statsAfter[hero][3], 60, 180, 0);
        DrawUtil.drawText(graphics, "防：" + this.statsBefore[hero][4] + " --> " + this.statsAfter[hero][4], 60, 200, 0);
    }

    /**
     * Win screen: totals, then one drop name per row. Row counting starts at 3, so the first name
     * lands at y 106 + 60 = 166, level with the item label.
     */
    private void drawBattleWin(Graphics graphics) {
        DrawUtil.drawWindow(graphics, GameView.backgroundImage, GameView.backgroundTiles, 32, 32, 11, 15);
        DrawUtil.drawTextWithAlignment(graphics, "战斗胜利", 120, 36, 0, 17);
        DrawUtil.drawText(graphics, "经验：" + this.expGained, 60, 106, 0);
        DrawUtil.drawText(graphics, "修为：" + this.cultivationGained, 60, 126, 0);
        DrawUtil.drawText(graphics, "金钱：" + this.goldGained, 60, 146, 0);
        DrawUtil.drawText(graphics, "物品：", 60, 166, 0);
        int row = 0;

        for (int idx = 0; idx < this.itemDrops.length; ++idx) {
            if (this.itemDrops[idx] >= 0) {
                DrawUtil.drawText(graphics, Inventory.getItemName(this.itemDrops[idx]), 60 + GameView.font.stringWidth("物品："), 106 + 20 * (row + 3), 0);
                ++row;
            }
        }

    }

    /**
     * Defeat window with two red lines centred by their font width.
     */
    private static void drawBattleLose(Graphics graphics) {
        DrawUtil.drawWindow(graphics, GameView.backgroundImage, GameView.backgroundTiles, 32, 32, 11, 15);
        graphics.setColor(0xff0000);
        graphics.drawString("战斗失败", (240 - GameView.font.stringWidth("战斗失败")) / 2, 140, 0);
        graphics.drawString("是否发送短信复活", (240 - GameView.font.stringWidth("是否发送短信复活")) / 2, 160, 0);
    }

    /**
     * Draws the centred menu frame, the animated cursor at an offset chosen by menuSelection, and
     * seven labels cut from the strip. Each clip shows one cell, and the strip is shifted left by
     * that label's column times the cell width. The last clip stays set, so later drawing in the
     * same frame has to reset it, as drawConsumeInfo does.
     */
    private void drawActionMenu(Graphics graphics) {
        // Cursor offsets from (menuX + 42, menuY + 60), one row for each menu entry 0 to 6.
        int[][] cursorOffsets = new int[][]{{18, -16}, {-30, 14}, {-24, 58}, {22, 74}, {60, 54}, {62, 12}, {17, 26}};
        graphics.drawImage(this.menuImages[2], this.menuX, this.menuY, 0);
        this.menuCursorSprite.drawAnimation(graphics, this.menuFrame, this.menuX + 42 + cursorOffsets[this.menuSelection][0], this.menuY + 60 + cursorOffsets[this.menuSelection][1]);
        graphics.setClip(this.menuX + 48, this.menuY - 3, this.menuItemWidth, this.menuItemHeight);
        graphics.drawImage(this.menuImages[3], this.menuX + 48 - (this.menuItemWidth << 2), this.menuY - 3, 0);
        graphics.setClip(this.menuX, this.menuY + 24, this.menuItemWidth, this.menuItemHeight);
        graphics.drawImage(this.menuImages[3], this.menuX, this.menuY + 24, 0);
        graphics.setClip(this.menuX + 5, this.menuY + 72, this.menuItemWidth, this.menuItemHeight);
        graphics.drawImage(this.menuImages[3], this.menuX + 5 - this.menuItemWidth * 6, this.menuY + 72, 0);
        graphics.setClip(this.menuX + 50, this.menuY + 88, this.menuItemWidth, this.menuItemHeight);
        graphics.drawImage(this.menuImages[3], this.menuX + 50 - this.menuItemWidth * 5, this.menuY + 88, 0);
        graphics.setClip(this.menuX + 89, this.menuY + 68, this.menuItemWidth, this.menuItemHeight);
        graphics.drawImage(this.menuImages[3], this.menuX + 89 - this.menuItemWidth, this.menuY + 68, 0);
        graphics.setClip(this.menuX + 91, this.menuY + 22, this.menuItemWidth, this.menuItemHeight);
        graphics.drawImage(this.menuImages[3], this.menuX + 91 - (this.menuItemWidth << 1), this.menuY + 22, 0);
        graphics.setClip(this.menuX + 47, this.menuY + 40, this.menuItemWidth, this.menuItemHeight);
        graphics.drawImage(this.menuImages[3], this.menuX + 47 - this.menuItemWidth * 3, this.menuY + 40, 0);
        ++this.menuFrame;
        if (this.menuFrame >= this.menuCursorSprite.animationCount) {
            this.menuFrame = 0;
        }

    }

    /**
     * State 0 hero choice: up and down move with wrap-around and step past one fallen hero, and
     * the cursor stays put if only one hero lives. With hero 1 fallen and hero 2 selected, up
     * lands on 1 and moves on to 0.
     */
    private void moveActiveUnit() {
        if (GameView.isKeyUp()) {
            int previous = this.activeUnit;
            if (this.activeUnit > 0) {
                this.activeUnit = this.activeUnit - 1;
            } else {
                this.activeUnit = this.playerCount - 1;
            }

            if (!this.playerUnits[this.activeUnit].alive) {
                if (this.countActivePlayers() == 1) {
                    this.activeUnit = previous;
                } else if (this.activeUnit > 0) {
                    this.activeUnit = this.activeUnit - 1;
                } else {
                    this.activeUnit = this.playerCount - 1;
                }
            }
            return;
        }
        if (GameView.isKeyDown()) {
            int previous = this.activeUnit;
            if (this.activeUnit < this.playerCount - 1) {
                this.activeUnit = this.activeUnit + 1;
            } else {
                this.activeUnit = 0;
            }

            if (!this.playerUnits[this.activeUnit].alive) {
                if (this.countActivePlayers() == 1) {
                    this.activeUnit = previous;
                } else if (this.activeUnit < this.playerCount - 1) {
                    this.activeUnit = this.activeUnit + 1;
                } else {
                    this.activeUnit = 0;
                }
            }
            return;
        }
        // A hero on standby cannot be picked; message state 55 is shown instead.
        if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
            if (!this.playerUnits[this.activeUnit].isStandby()) {
                sceneState = 1;
                this.menuSelection = 0;
                return;
            }
            sceneState = 55;
        }
    }

    /**
     * State 3 ally choice for items and support skills. Up and down wrap; for an item of type 11
     * any hero can be chosen, otherwise fallen heroes are stepped over as in moveActiveUnit.
     * Confirm starts the item or skill animation, cancel returns to the menu.
     */
    private void moveTargetCursor() {
        if (GameView.isKeyUp()) {
            if (this.actionKind == 5) {
                if (Inventory.getItemType(Inventory.getItemAt(Inventory.items, MenuScreen.itemCursor + MenuScreen.scrollOffset, 1, true, this.activeUnit)) == 11) {
                    if (this.targetIndex > 0) {
                        this.targetIndex = this.targetIndex - 1;
                    } else {
                        this.targetIndex = this.playerCount - 1;
                    }
                    return;
                }
                int previous = this.targetIndex;
                if (this.targetIndex > 0) {
                    this.targetIndex = this.targetIndex - 1;
                } else {
                    this.targetIndex = this.playerCount - 1;
                }

                if (!this.playerUnits[this.targetIndex].alive) {
                    if (this.countActivePlayers() == 1) {
                        this.targetIndex = previous;
                    } else if (this.targetIndex > 0) {
                        this.targetIndex = this.targetIndex - 1;
                    } else {
                        this.targetIndex = this.playerCount - 1;
                    }
                }
                return;
            }
            int previous = this.targetIndex;
            if (this.targetIndex > 0) {
                this.targetIndex = this.targetIndex - 1;
            } else {
                this.targetIndex = this.playerCount - 1;
            }

            if (!this.playerUnits[this.targetIndex].alive) {
                if (this.countActivePlayers() == 1) {
                    this.targetIndex = previous;
                } else if (this.targetIndex > 0) {
                    this.targetIndex = this.targetIndex - 1;
                } else {
                    this.targetIndex = this.playerCount - 1;
                }
            }
            return;
        }
        if (GameView.isKeyDown()) {
            if (this.actionKind == 5) {
                if (Inventory.getItemType(Inventory.getItemAt(Inventory.items, MenuScreen.itemCursor + MenuScreen.scrollOffset, 1, true, this.activeUnit)) == 11) {
                    if (this.targetIndex < this.playerCount - 1) {
                        this.targetIndex = this.targetIndex + 1;
                    } else {
                        this.targetIndex = 0;
                    }
                    return;
                }
                int previous = this.targetIndex;
                if (this.targetIndex < this.playerCount - 1) {
                    this.targetIndex = this.targetIndex + 1;
                } else {
                    this.targetIndex = 0;
                }

                if (!this.playerUnits[this.targetIndex].alive) {
                    if (this.countActivePlayers() == 1) {
                        this.targetIndex = previous;
                    } else if (this.targetIndex < this.playerCount - 1) {
                        this.targetIndex = this.targetIndex + 1;
                    } else {
                        this.targetIndex = 0;
                    }
                }
                return;
            }
            int previous = this.targetIndex;
            if (this.targetIndex < this.playerCount - 1) {
                this.targetIndex = this.targetIndex + 1;
            } else {
                this.targetIndex = 0;
            }

            if (!this.playerUnits[this.targetIndex].alive) {
                if (this.countActivePlayers() == 1) {
                    this.targetIndex = previous;
                } else if (this.targetIndex < this.playerCount - 1) {
                    this.targetIndex = this.targetIndex + 1;
                } else {
                    this.targetIndex = 0;
                }
            }
            return;
        }
        if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
            if (GameView.isKeyCancel()) {
                // Backing out of a skill gives back the MP spent in confirmSkill.
                if (this.actionKind == 3) {
                    this.playerUnits[this.activeUnit].restoreMp(Skill.getMpCost(this.playerUnits[this.activeUnit].skills[this.skillIndex]));
                    MenuScreen.itemCursor = 0;
                    MenuScreen.scrollOffset = 0;
                }

                sceneState = 1;
            }
            return;
        }
        // Item use: reads the item's two values for display, marks the target with actionState 11
        // so drawItemCure plays on it, and spends the user's action. The item itself is used only
        // when the effect ends.
        if (this.actionKind == 5) {
            short item = Inventory.getItemAt(Inventory.items, MenuScreen.itemCursor + MenuScreen.scrollOffset, 1, true, 0);
            this.itemHealValues = new int[2];
            this.itemHealValues[0] = Inventory.getItemValueLow(item);
            this.itemHealValues[1] = Inventory.getItemValueHigh(item);
            this.playerUnits[this.targetIndex].setAnimation((byte) 0);
            this.playerUnits[this.targetIndex].actionState = 11;
            // Rewinds the cure effect to action 1 for the item animation.
            this.cureEffect.action = 1;
            this.cureEffect.frame = 0;
            this.playerUnits[this.activeUnit].finishAction();
            sceneState = 5;
            return;
        }
        // Amounts are computed before the animation starts; the hero setter then picks the
        // animation, and tick applies the result when the chain ends.
        this.prepareAttack();
        switch (this.playerUnits[this.activeUnit].typeId) {
            case 0:
                this.setHero0Action();
                break;
            case 1:
                this.setHero1Action();
                break;
            case 2:
                this.setHero2Action();
                break;
            default:
                break;
        }

        this.playerUnits[this.activeUnit].finishAction();
        sceneState = 5;
        MenuScreen.scrollOffset = 0;
        MenuScreen.skillCursor = 0;
    }

    /**
     * State 2 enemy choice, with the same wrap and fallen-unit rules as the hero cursor. Confirm
     * computes and starts the attack or skill; cancel gives back skill MP.
     */
    private void moveEnemyCursor() {
        if (GameView.isKeyUp()) {
            int previous = this.targetIndex;
            if (this.targetIndex > 0) {
                this.targetIndex = this.targetIndex - 1;
            } else {
                this.targetIndex = this.enemyCount - 1;
            }

            if (!this.enemyUnits[this.targetIndex].alive) {
                if (this.countActiveEnemies() == 1) {
                    this.targetIndex = previous;
                } else if (this.targetIndex > 0) {
                    this.targetIndex = this.targetIndex - 1;
                } else {
                    this.targetIndex = this.enemyCount - 1;
                }
            }
            return;
        }
        if (GameView.isKeyDown()) {
            int previous = this.targetIndex;
            if (this.targetIndex < this.enemyCount - 1) {
                this.targetIndex = this.targetIndex + 1;
            } else {
                this.targetIndex = 0;
            }

            if (!this.enemyUnits[this.targetIndex].alive) {
                if (this.countActiveEnemies() == 1) {
                    this.targetIndex = previous;
                } else if (this.targetIndex < this.enemyCount - 1) {
                    this.targetIndex = this.targetIndex + 1;
                } else {
                    this.targetIndex = 0;
                }
            }
            return;
        }
        if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
            if (GameView.isKeyCancel()) {
                if (this.actionKind == 3) {
                    this.playerUnits[this.activeUnit].restoreMp(Skill.getMpCost(this.playerUnits[this.activeUnit].skills[this.skillIndex]));
                }

                sceneState = 1;
            }
            return;
        }
        this.prepareAttack();
        switch (this.playerUnits[this.activeUnit].typeId) {
            case 0:
                this.setHero0Action();
                break;
            case 1:
                this.setHero1Action();
                break;
            case 2:
                this.setHero2Action();
                break;
            default:
                break;
        }

        this.playerUnits[this.activeUnit].finishAction();
        sceneState = 5;
    }

    /**
     * State 18 skill list. Confirm turns the visible row into a skill index and spends its MP, or
     * shows state 53. Attack skills go to enemy choice or, with no single target, straight to
     * state 5 with targetIndex -1. An ultimate opens the key prompt in state 7 or shows state 54,
     * and other skills go to ally choice or fire at once.
     */
    private void confirmSkill() {
        if (this.playerUnits[this.activeUnit].getSkillCount(false) > 0) {
            MenuScreen.moveListCursor(GameView.party[this.activeUnit].getSkillCount(false) - 1);
            if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                this.skillIndex = this.playerUnits[this.activeUnit].getSkillIndex(MenuScreen.skillCursor + MenuScreen.scrollOffset, false);
                if (this.playerUnits[this.activeUnit].spendMp(Skill.getMpCost(this.playerUnits[this.activeUnit].skills[this.skillIndex]))) {
                    this.actionKind = 3;
                    if (this.playerUnits[this.activeUnit].isAttackSkill(this.skillIndex)) {
                        if (this.playerUnits[this.activeUnit].needsTarget(this.skillIndex)) {
                            this.targetIndex = this.findActiveEnemy();
                            sceneState = 2;
                        } else {
                            this.targetIndex = -1;
                            this.prepareAttack();
                            switch (this.playerUnits[this.activeUnit].typeId) {
                                case 0:
                                    this.setHero0Action();
                                    break;
                                case 1:
                                    this.setHero1Action();
                                    break;
                                case 2:
                                    this.setHero2Action();
                                    break;
                                default:
                                    break;
                            }

                            this.playerUnits[this.activeUnit].finishAction();
                            sceneState = 5;
                        }
                    } else if (this.playerUnits[this.activeUnit].isUltimate(this.skillIndex)) {
                        // The ultimate needs a full rage bar.
                        BattleUnit caster = this.playerUnits[this.activeUnit];
                        if (caster.stats[22] == caster.stats[23]) {
                            this.targetIndex = -1;
                            this.rollQteKey();
                            this.qteActive = true;
                            this.qteTimer = 0;
                            // Rage is taken when the prompt opens, so a failed prompt still costs
                            // it.
                            this.playerUnits[this.activeUnit].addRage(-100);
                            this.playerUnits[this.activeUnit].finishAction();
                            sceneState = 7;
                        } else {
                            sceneState = 54;
                        }
                    } else if (this.playerUnits[this.activeUnit].needsTarget(this.skillIndex)) {
                        // Ally choice starts on the caster.
                        this.targetIndex = this.activeUnit;
                        sceneState = 3;
                    } else {
                        this.targetIndex = -1;
                        this.prepareAttack();
                        this.setHero1Action();
                        this.playerUnits[this.activeUnit].finishAction();
                        sceneState = 5;
                    }

                    MenuScreen.skillCursor = 0;
                    MenuScreen.scrollOffset = 0;
                } else {
                    sceneState = 53;
                }
                MenuScreen.resetTextScroll();
                return;
            }
            if (GameView.isKeyCancel()) {
                MenuScreen.resetTextScroll();
                sceneState = 1;
                MenuScreen.skillCursor = 0;
                MenuScreen.scrollOffset = 0;
            }
        }
    }

    /**
     * State 7 input: pressing the shown key counts a hit and rolls a new key, and the third
     * straight hit computes the ultimate's effects and starts its animation in state 5. Any other
     * key ends the prompt and the hero's turn.
     */
    private void updateQteResult() {
        if (GameView.isAnyKeyPressed()) {
            if (GameView.getPressedKeyIndex() == this.qteKey) {
                if (this.qteHits < 2) {
                    ++this.qteHits;
                    this.rollQteKey();
                    return;
                }
                this.qteHits = 0;
                this.prepareAttack();
                sceneState = 5;
                switch (this.playerUnits[this.activeUnit].typeId) {
                    case 0:
                        this.setHero0Action();
                        return;
                    case 1:
                        this.setHero1Action();
                        return;
                    case 2:
                        this.setHero2Action();
                        break;
                    default:
                        break;
                }
                return;
            }
            this.qteActive = false;
            this.qteTimer = 0;
            this.qteHits = 0;
            this.endPlayerAction(this.activeUnit);
        }

    }

    /**
     * Reads keys for the current state and moves the state machine on; progress driven by
     * animations is in tick.
     */
    public final void update() {
        switch (sceneState) {
            case 0:
                this.moveActiveUnit();
                return;
            case 1:
                // Action menu: each entry has its own up, down, left and right neighbours. Entry 0
                // attacks, 1 uses an item, 2 opens the shop, 3 opens the skill list, 4 flees, 5
                // stands by, and 6 opens GameView menu 2; cancel returns to hero choice.
                switch (this.menuSelection) {
                    case 0:
                        if (GameView.isKeyUp()) {
                            this.menuSelection = 3;
                        } else if (GameView.isKeyDown()) {
                            this.menuSelection = 6;
                        } else if (GameView.isKeyLeft()) {
                            this.menuSelection = 1;
                        } else if (GameView.isKeyRight()) {
                            this.menuSelection = 5;
                        } else if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                            this.actionKind = 0;
                            // spendAction charges the cost of entry 0; if it fails, message state
                            // 50 appears instead of enemy choice.
                            if (this.playerUnits[this.activeUnit].spendAction(this.menuSelection)) {
                                this.targetIndex = this.findActiveEnemy();
                                sceneState = 2;
                            } else {
                                sceneState = 50;
                            }
                        } else if (GameView.isKeyCancel()) {
                            sceneState = 0;
                        }
                        break;
                    case 1:
                        if (GameView.isKeyUp()) {
                            this.menuSelection = 0;
                        } else if (GameView.isKeyDown()) {
                            this.menuSelection = 2;
                        } else if (GameView.isKeyLeft()) {
                            this.menuSelection = 5;
                        } else if (GameView.isKeyRight()) {
                            this.menuSelection = 6;
                        } else if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                            this.actionKind = 5;
                            if (this.playerUnits[this.activeUnit].spendAction(this.menuSelection)) {
                                MenuScreen.itemCursor = 0;
                                MenuScreen.scrollOffset = 0;
                                sceneState = 19;
                            } else {
                                sceneState = 50;
                            }
                        } else if (GameView.isKeyCancel()) {
                            sceneState = 0;
                        }
                        break;
                    case 2:
                        if (GameView.isKeyUp()) {
                            this.menuSelection = 1;
                        } else if (GameView.isKeyDown()) {
                            this.menuSelection = 3;
                        } else if (GameView.isKeyLeft()) {
                            this.menuSelection = 4;
                        } else if (GameView.isKeyRight()) {
                            this.menuSelection = 6;
                        } else if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                            if (GameView.isKeyCancel()) {
                                sceneState = 0;
                            }
                        } else {
                            sceneState = 20;
                        }
                        break;
                    case 3:
                        if (GameView.isKeyUp()) {
                            this.menuSelection = 6;
                        } else if (GameView.isKeyDown()) {
                            this.menuSelection = 0;
                        } else if (GameView.isKeyLeft()) {
                            this.menuSelection = 2;
                        } else if (GameView.isKeyRight()) {
                            this.menuSelection = 4;
                        } else if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                            // Entry 3 sets actionKind to 3, the skill kind.
                            this.actionKind = this.menuSelection;
                            if (this.playerUnits[this.activeUnit].spendAction(this.menuSelection)) {
                                // Shows the first listed skill's description before the list
                                // opens.
                                this.skillIndex = this.playerUnits[this.activeUnit].getSkillIndex(0, false);
                                short[] skillEntry = new short[]{this.playerUnits[this.activeUnit].skills[this.skillIndex][0], 1};
                                MenuScreen.setQuestLines(Skill.getDescription(skillEntry));
                                sceneState = 18;
                            } else {
                                sceneState = 50;
                            }
                        } else if (GameView.isKeyCancel()) {
                            sceneState = 0;
                        }
                        break;
                    case 4:
                        if (GameView.isKeyUp()) {
                            this.menuSelection = 5;
                        } else if (GameView.isKeyDown()) {
                            this.menuSelection = 3;
                        } else if (GameView.isKeyLeft()) {
                            this.menuSelection = 6;
                        } else if (GameView.isKeyRight()) {
                            this.menuSelection = 2;
                        } else if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                            if (GameView.isKeyCancel()) {
                                sceneState = 0;
                            }
                        } else if (this.scriptedBattle) {
                            // Fleeing is refused in a scripted battle.
                            sceneState = 57;
                        } else if (this.playerUnits[this.activeUnit].actionPoints != 0) {
                            // One point is spent up front and a failed attempt spends another, so
                            // a hero with 2 points has none left after a failure.
                            this.playerUnits[this.activeUnit].spendActionPoint();
                            // Fleeing succeeds about one time in four.
                            if (System.currentTimeMillis() % 4L == 3L) {
                                this.endBattle();
                            } else {
                                this.playerUnits[this.activeUnit].spendActionPoint();
                                sceneState = 51;
                            }
                        } else {
                            sceneState = 50;
                        }
                        break;
                    case 5:
                        if (GameView.isKeyUp()) {
                            this.menuSelection = 0;
                        } else if (GameView.isKeyDown()) {
                            this.menuSelection = 4;
                        } else if (GameView.isKeyLeft()) {
                            this.menuSelection = 6;
                        } else if (GameView.isKeyRight()) {
                            this.menuSelection = 1;
                        } else if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                            // Standby spends the entry's cost and finishes the hero's action; when
                            // no living hero has points left, the enemy phase starts through
                            // advanceTurn.
                            this.actionKind = 1;
                            this.playerUnits[this.activeUnit].spendAction(this.menuSelection);
                            this.playerUnits[this.activeUnit].finishAction();
                            if (this.playersExhausted()) {
                                sceneState = 12;
                                this.advanceTurn();
                            } else {
                                sceneState = 0;
                            }
                        } else if (GameView.isKeyCancel()) {
                            sceneState = 0;
                        }
                        break;
                    case 6:
                        if (GameView.isKeyUp()) {
                            this.menuSelection = 0;
                        } else if (GameView.isKeyDown()) {
                            this.menuSelection = 3;
                        } else if (GameView.isKeyLeft()) {
                            this.menuSelection = 1;
                        } else if (GameView.isKeyRight()) {
                            this.menuSelection = 5;
                        } else if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                            GameView.menuController.soundPlayer.play("2");
                            GameView.openMenu((byte) 2);
                        } else if (GameView.isKeyCancel()) {
                            sceneState = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                this.moveEnemyCursor();
                return;
            case 3:
                this.moveTargetCursor();
                return;
            case 7:
                this.updateQteResult();
                return;
            case 17:
                // Defeat screen: confirm opens GameView menu 1. Cancel ends the battle and calls
                // handleDefeat, except in a scripted battle whose first enemy has typeId 50, 48 or
                // 51.
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    if (GameView.isKeyCancel()) {
                        if (this.scriptedBattle) {
                            if (this.enemyUnits[0].typeId != 50 && this.enemyUnits[0].typeId != 48 && this.enemyUnits[0].typeId != 51) {
                                this.endBattle();
                                this.game.handleDefeat();
                                return;
                            }
                            this.endBattle();
                            return;
                        }
                        this.endBattle();
                        this.game.handleDefeat();
                        return;
                    }
                    break;
                }
                GameView.menuController.soundPlayer.play("2");
                GameView.openMenu((byte) 1);
                return;
            case 18:
                this.confirmSkill();
                return;
            case 19:
                // Item list: confirm needs at least one listed item and moves to ally choice,
                // starting on the user.
                MenuScreen.moveItemCursor(Inventory.getListSize(1));
                if (!GameView.isKeyConfirm() && !GameView.isKeyFire()) {
                    if (GameView.isKeyCancel()) {
                        MenuScreen.itemCursor = 0;
                        MenuScreen.scrollOffset = 0;
                        sceneState = 1;
                    }
                } else if (Inventory.getListSize(1) > 0) {
                    this.targetIndex = this.activeUnit;
                    sceneState = 3;
                }
                return;
            case 20:
                this.moveMenuCursor(this.shopItems.length);
                return;
            case 30:
                // Level-up screens follow levelUpFlags in hero order, and the battle ends after
                // the last.
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    break;
                }
                if (this.levelUpFlags[1]) {
                    sceneState = 31;
                    return;
                }
                if (this.levelUpFlags[2]) {
                    sceneState = 32;
                    return;
                }
                this.endBattle();
                return;
            case 31:
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    break;
                }
                if (this.levelUpFlags[2]) {
                    sceneState = 32;
                    return;
                }
                this.endBattle();
                return;
            case 32:
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    break;
                }
                this.endBattle();
                break;
            case 40:
                // Quantity box: confirm buys when the handler has an order and otherwise shows
                // state 52; cancel returns to the shop list.
                this.game.menuHandler.adjustQuantity();
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    if (GameView.isKeyCancel()) {
                        sceneState = 20;
                    }
                    return;
                }
                if (this.game.menuHandler.hasOrder()) {
                    this.game.menuHandler.buy(this.shopItems, this.menuCursor);
                    sceneState = 20;
                    break;
                }
                sceneState = 52;
                break;
            case 50:
            case 51:
            case 53:
            case 54:
            case 55:
            case 57:
                // Message states close on confirm through advanceTurn, which returns to hero
                // choice while any living hero still has points.
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    break;
                }
                this.advanceTurn();
                return;
            case 52:
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    if (GameView.isKeyCancel()) {
                        sceneState = 20;
                        return;
                    }
                    break;
                }
                // Opens GameView menu 3 for the purchase offer and returns to the shop list.
                GameView.menuController.soundPlayer.play("2");
                GameView.openMenu((byte) 3);
                sceneState = 20;
                return;
            case 58:
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    // Declining clears the offer and goes on to any level-up screens.
                    if (GameView.isKeyCancel()) {
                        GameView.levelCapOffer = false;
                        if (this.levelUpFlags[0]) {
                            sceneState = 30;
                            return;
                        }
                        if (this.levelUpFlags[1]) {
                            sceneState = 31;
                            return;
                        }
                        if (this.levelUpFlags[2]) {
                            sceneState = 32;
                            return;
                        }
                        this.endBattle();
                        return;
                    }
                    break;
                }
                GameView.menuController.soundPlayer.play("2");
                // Accepting applies bonus 0 and opens GameView menu 16; finishLevelUps is the
                // public step that resumes the chain.
                BattleBonus.applyBonus((byte) 0);
                GameView.openMenu((byte) 16);
                return;
            case 60:
                if (!GameView.isKeyFire() && !GameView.isKeyConfirm()) {
                    break;
                }
                // The cap offer comes first, then level-ups in hero order, then the end of the
                // battle.
                if (GameView.levelCapOffer && this.canRevive) {
                    sceneState = 58;
                    return;
                }
                if (this.levelUpFlags[0]) {
                    sceneState = 30;
                    return;
                }
                if (this.levelUpFlags[1]) {
                    sceneState = 31;
                    return;
                }
                if (this.levelUpFlags[2]) {
                    sceneState = 32;
                    return;
                }
                this.endBattle();
                return;
            default:
                break;
        }

    }

    private void drawItemMenu(Graphics graphics) {
        this.drawMenuSlide(graphics, 2, 32, 56);
    }

    /**
     * Ends the fight: fallen heroes return with 1 HP, effects are reset, units and images are
     * released, and a map actor that started the fight is queued to respawn. The map, sprites,
     * images, scene, frame delay and music are then restored.
     */
    private void endBattle() {
        for (int idx = 0; idx < this.playerCount; ++idx) {
            this.playerUnits[idx].clearStatus();
            // No hero leaves a fight fallen; each gets 1 HP and is marked alive.
            if (!this.playerUnits[idx].alive) {
                this.playerUnits[idx].addHp(1);
                this.playerUnits[idx].alive = true;
            }
        }

        this.motorEffect.reset();
        this.iceDragonEffect.reset();
        for (int idx = 0; idx < this.deathEffects.length; ++idx) {
            this.deathEffects[idx].reset();
        }
        this.deathEffects = null;
        this.cureEffect.reset();
        this.thunderEffect.reset();
        this.baodouEffect.reset();
        this.defenceUpEffect.reset();
        this.powerUpEffect.reset();
        this.suckBloodEffect.reset();
        this.waterEffect.reset();
        this.tauntEffect.reset();
        this.mirrorEffect.reset();
        this.swordEffect.reset();
        if (this.menuImages != null) {
            this.menuImages = null;
        }
        this.backgroundImage = null;
        this.menuCursorSprite.images = null;
        this.menuCursorSprite = null;

        for (int idx = 0; idx < this.turnOrder.size(); ++idx) {
            ((BattleUnit) this.turnOrder.elementAt(idx)).release();
        }

        this.turnOrder.removeAllElements();
        this.turnOrder = null;

        for (int idx = 0; idx < this.playerCount; ++idx) {
            this.playerUnits[idx].release();
        }

        this.playerUnits = null;

        for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
            this.enemyUnits[idx].release();
        }

        this.enemyUnits = null;
        this.hurtNumberImage = null;
        this.critNumberImage = null;
        this.healNumberImage = null;
        this.game.fightRunning = false;
        // If the fight came from touching an actor of kind 1, that actor becomes kind 4, hidden
        // and untriggered, and is timestamped and queued in GameView.respawnQueue.
        if (this.game.enteredTrigger) {
            this.game.enteredTrigger = false;
            PlayerRecord record = GameState.findActor(this.game.collidedName);
            this.game.collidedName = null;
            if (record.kind == 1) {
                record.kind = 4;
                record.visible = false;
                record.triggered = false;
                record.accumTime = System.currentTimeMillis();
                GameView.respawnQueue.addElement(record);
            }
        }

        // The map was unloaded by releaseResources, so it has to be read again before the field
        // resumes.
        GameView.imageCache.clear();
        this.game.tileMap.load(GameView.mapFile, true);
        GameView.refreshSprites();
        GameView.playMusic((byte) 100);
        this.game.reloadImages();
        // GameState.mode 3 after a scripted fight, 5 after a random one.
        if (this.scriptedBattle) {
            GameState.mode = 3;
        } else {
            GameState.mode = 5;
        }

        GameView.frameDelay = 18;
        GameView.scene = GameView.savedResumeScreen;
        GameView.playMusic(GameView.savedMusicId);
    }

    /**
     * Draws a full-screen window with one list: mode 0 the bag, 1 the active hero's skills, 2 the
     * shop with gold; the soft-key labels go on top.
     */
    private void drawMenuSlide(Graphics graphics, int mode, int x, int y) {
        DrawUtil.drawWindow(graphics, GameView.backgroundImage, GameView.backgroundTiles, 0, 0, 15, 20);
        switch (mode) {
            case 0:
                this.game.menuHandler.drawBagList(graphics, 40, 56, 1, MenuScreen.itemCursor);
                break;
            case 1:
                MenuScreen.drawSkillList(graphics, this.playerUnits[this.activeUnit], 56, MenuScreen.skillCursor, false, true);
                break;
            case 2:
                this.game.menuHandler.drawItemList(graphics, Inventory.itemNames, this.shopItems, 0, -1, true, 2, 40, 156, 56, this.menuCursor);
                MenuScreen.drawGold(graphics, 92, 290);
                break;
            default:
                break;
        }

        MenuScreen.drawSoftKeys(graphics);
    }

    /**
     * Bottom panel: name bar, portrait, standby icon, buff and debuff icons and stats; the action
     * point count is left out during ally choice (state 3).
     */
    private void drawActiveUnitPanel(Graphics graphics, int unit) {
        GameView.drawNameBar(graphics, GameView.party[unit].typeId, 72, 262);
        // The portrait's top is 320 minus its height, so it rests on the bottom edge of the
        // screen.
        MenuScreen.drawHead(graphics, GameView.party[unit].typeId, 0, 320 - GameView.headImages[GameView.party[unit].typeId].getHeight());
        if (this.playerUnits[this.activeUnit].isStandby()) {
            this.drawStateIcon(graphics, 0, 20, 300);
        }

        this.drawStatusIcons(graphics, this.playerUnits[this.activeUnit], 80, 280);
        GameView.drawCharStats(graphics, this.playerUnits[this.activeUnit], 130, 270);
        if (sceneState != 3) {
            this.drawActionPoints(graphics, this.activeUnit);
        }
    }

    /**
     * The icon sheet holds seven equal cells, and icon i starts at width * i / 7; with a 140 px
     * sheet, icon 4 is the 20 px cell at x 80.
     */
    private void drawStateIcon(Graphics graphics, int icon, int x, int y) {
        DrawUtil.drawTransformedRegion(graphics, this.stateIconImage, this.stateIconImage.getWidth() * icon / 7, 0, this.stateIconImage.getWidth() / 7, this.stateIconImage.getHeight(), 0, x, y);
    }

    /**
     * Lays out active buffs from the first two buff slots as icons 1 and 2, and debuffs one icon
     * height lower as icons 4 upward. Inactive slots leave no gap, since each icon is placed by
     * the count already drawn.
     */
    private void drawStatusIcons(Graphics graphics, BattleUnit unit, int x, int y) {
        boolean[] buffs = new boolean[2];
        for (int idx = 0; idx < 2; ++idx) {
            buffs[idx] = unit.buffs[idx];
        }

        int shown = 0;
        for (int idx = 0; idx < buffs.length; ++idx) {
            if (buffs[idx]) {
                this.drawStateIcon(graphics, idx + 1, x + shown * this.stateIconImage.getWidth() / 7, y);
                ++shown;
            }
        }

        int debuffY = y + this.stateIconImage.getHeight();
        boolean[] debuffs = new boolean[unit.debuffs.length];
        for (int idx = 0; idx < unit.debuffs.length; ++idx) {
            debuffs[idx] = unit.debuffs[idx];
        }

        shown = 0;
        for (int idx = 0; idx < debuffs.length; ++idx) {
            if (debuffs[idx]) {
                this.drawStateIcon(graphics, idx + 4, x + shown * this.stateIconImage.getWidth() / 7, debuffY);
                ++shown;
            }
        }

    }

    /**
     * Shows the cost of the highlighted menu entry in the top strip; the full clip undoes the clip
     * left by drawActionMenu.
     */
    private void drawConsumeInfo(Graphics graphics, int unit) {
        graphics.setClip(0, 0, 240, 320);
        DrawUtil.drawText(graphics, "消耗", 30, 16, 0);
        DrawUtil.drawDigitString(graphics, GameView.numImage, "" + this.playerUnits[unit].getCost(this.menuSelection), 35 + GameView.font.stringWidth("消耗"), 20, 8, 0);
    }

    /**
     * Action point count at the top right, placed from fontHeight and the label's width.
     */
    private void drawActionPoints(Graphics graphics, int unit) {
        DrawUtil.drawText(graphics, "行动点", 215 - (GameView.fontHeight << 2), 16, 0);
        DrawUtil.drawDigitString(graphics, GameView.numImage, "" + this.playerUnits[unit].actionPoints, 220 - (GameView.fontHeight << 2) + GameView.font.stringWidth("行动点"), 20, 8, 0);
    }

    /**
     * Top strip in enemy choice: the candidate's name centred in the 48 px strip, its HP bar 20 px
     * after the name, and its status icons 86 px further right.
     */
    private void drawUnitCard(Graphics graphics, int unit) {
        DrawUtil.drawText(graphics, this.enemyUnits[unit].displayName, 20, (48 - GameView.fontHeight) / 2, 0);
        int barX = 20 + GameView.font.stringWidth(this.enemyUnits[unit].displayName) + 20;
        GameView.drawCharHp(graphics, this.enemyUnits[unit], barX, 20);
        barX += 86;
        this.drawStatusIcons(graphics, this.enemyUnits[unit], barX, 8);
    }

    /**
     * Selection markers sit 56 px above a slot's home spot and loop their animation.
     */
    private void drawPlayerMenuSprite(Graphics graphics, int unit) {
        this.selectPlayerSprite.drawAnimation(graphics, this.playerSpriteFrame, playerPositions[unit][0], playerPositions[unit][1] - 40 - 16);
        if (this.playerSpriteFrame < this.selectPlayerSprite.animationCount - 1) {
            ++this.playerSpriteFrame;
            return;
        }
        this.playerSpriteFrame = 0;
    }

    private void drawEnemyMenuSprite(Graphics graphics, int unit) {
        this.selectEnemySprite.drawAnimation(graphics, this.enemySpriteFrame, enemyPositions[unit][0], enemyPositions[unit][1] - 40 - 16);
        if (this.enemySpriteFrame < this.selectEnemySprite.animationCount - 1) {
            ++this.enemySpriteFrame;
            return;
        }
        this.enemySpriteFrame = 0;
    }

    /**
     * First living hero, or 0 when none is alive.
     */
    private int findActivePlayer() {
        for (int idx = 0; idx < this.playerCount; ++idx) {
            if (this.playerUnits[idx] != null && this.playerUnits[idx].alive) {
                return idx;
            }
        }

        return 0;
    }

    /**
     * First living enemy, or 0 when none is alive.
     */
    private int findActiveEnemy() {
        for (int idx = 0; idx < this.enemyCount; ++idx) {
            if (this.enemyUnits[idx] != null && this.enemyUnits[idx].alive) {
                return idx;
            }
        }

        return 0;
    }

    /**
     * First living enemy after index from, or 0 when none follows; from -1 searches from slot 0,
     * and the fallback 0 is returned without a life check.
     */
    private int findNextEnemy(int from) {
        for (int idx = from + 1; idx < this.enemyCount; ++idx) {
            if (this.enemyUnits[idx] != null && this.enemyUnits[idx].alive) {
                return idx;
            }
        }

        return 0;
    }

    /**
     * Target of an enemy attack: 0 with one hero; with two, the clock's parity picks one and falls
     * back to the other if that one has fallen. With three, the clock modulo 3 is read again until
     * it names a living hero, so at least one hero must be alive.
     */
    private int chooseEnemyTarget() {
        switch (this.playerCount) {
            case 1:
                return 0;
            case 2:
                if (System.currentTimeMillis() % 2L == 0L) {
                    if (this.playerUnits[0].alive) {
                        return 0;
                    }

                    return 1;
                }
                if (this.playerUnits[1].alive) {
                    return 1;
                }

                return 0;
            case 3: {
                long pick;
                do {
                    pick = System.currentTimeMillis() % 3L;
                } while (!this.playerUnits[(int) pick].alive);

                return (int) pick;
            }
            default:
                return 0;
        }
    }

    /**
     * Starts an enemy's turn: spends a point, picks a normal attack or skill, computes the result
     * through prepareTargets and sets the enemy's actionState so updateEnemyStates runs the
     * animation. Types 35 to 37 always attack, 58 and 59 always use a skill, and the other listed
     * types use a skill when the clock reads 0 modulo 4.
     */
    private void performEnemyTurn(int enemy) {
        this.enemyUnits[enemy].spendActionPoint();
        switch (this.enemyUnits[enemy].typeId) {
            case 35:
            case 36:
            case 37:
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 51:
            case 52:
            case 53:
            case 58:
            case 59:
                if (System.currentTimeMillis() % 4L == 0L) {
                    this.actionKind = 3;
                    break;
                }
                this.actionKind = 0;
                break;
            default:
                this.actionKind = 0;
                break;
        }

        if (this.enemyUnits[enemy].typeId == 35 || this.enemyUnits[enemy].typeId == 36 || this.enemyUnits[enemy].typeId == 37) {
            this.actionKind = 0;
        }

        if (this.enemyUnits[enemy].typeId == 58 || this.enemyUnits[enemy].typeId == 59) {
            this.actionKind = 3;
        }

        if (this.actionKind == 0) {
            // A taunting first hero draws every normal attack.
            if (this.playerUnits[0].alive && this.playerUnits[0].buffs[3]) {
                // The taunt is buff slot 3 of the first hero.
                this.targetIndex = 0;
            } else {
                this.targetIndex = this.chooseEnemyTarget();
            }

            this.prepareTargets();
            // actionState 2 starts the run toward the target; 8 marks a skill whose end applies
            // the result.
            this.enemyUnits[enemy].actionState = 2;
        } else if (this.actionKind == 3) {
            this.targetIndex = this.chooseEnemyTarget();
            this.skillIndex = 0;
            switch (this.enemyUnits[enemy].typeId) {
                case 35:
                case 36:
                case 37:
                case 43:
                case 45:
                case 46:
                case 47:
                case 48:
                case 51:
                case 52:
                case 53:
                case 58:
                case 59:
                    this.enemyUnits[enemy].setAnimation((byte) 7);
                    break;
                default:
                    break;
            }

            this.prepareTargets();
            this.enemyUnits[enemy].actionState = 8;
        }

        sceneState = 12;
    }

    /**
     * True when no living hero has action points left, which ends the player phase.
     */
    private boolean playersExhausted() {
        for (int idx = 0; idx < this.playerCount; ++idx) {
            if (this.playerUnits[idx].alive && this.playerUnits[idx].actionPoints > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Closes a hero's action. A poisoned hero first takes its poison damage in state 23, which
     * then calls advanceTurn, and others go straight to advanceTurn; damageValues is replaced and
     * holds only this hero's poison damage.
     */
    private void endPlayerAction(int unit) {
        if (this.playerUnits[unit].isPoisoned()) {
            this.damageValues = new int[this.playerCount];
            this.damageValues[unit] = this.playerUnits[unit].poisonDamage();
            sceneState = 23;
            return;
        }
        this.advanceTurn();
    }

    /**
     * This mirrors endPlayerAction for enemies, and state 24 applies the poison damage.
     */
    private void endEnemyAction(int unit) {
        if (this.enemyUnits[unit].isPoisoned()) {
            this.damageValues = new int[this.enemyCount];
            this.damageValues[unit] = this.enemyUnits[unit].poisonDamage();
            sceneState = 24;
            return;
        }
        this.advanceEnemyTurn();
    }

    /**
     * Counts down each active buff and debuff by one, and clears a slot whose counter is already
     * 0; clearing buff slot 2 also zeroes drainPercent. A counter of 2 stays active through two
     * calls and clears on the third. Heroes count down when the enemy phase starts, enemies when
     * the player phase starts.
     */
    private static void decreaseStatusTurns(BattleUnit[] units) {
        for (int idx = 0; idx < units.length; ++idx) {
            if (units[idx] != null && units[idx].alive) {
                BattleUnit unit = units[idx];
                for (int slot = 0; slot < unit.buffs.length; ++slot) {
                    if (unit.buffs[slot]) {
                        if (unit.buffTurns[slot] > 0) {
                            unit.buffTurns[slot]--;
                        } else {
                            if (slot == 2) {
                                unit.drainPercent = 0;
                            }
                            unit.buffs[slot] = false;
                        }
                    }
                }
                for (int slot = 0; slot < unit.debuffs.length; ++slot) {
                    if (unit.debuffs[slot]) {
                        if (unit.debuffTurns[slot] > 0) {
                            unit.debuffTurns[slot]--;
                        } else {
                            unit.debuffs[slot] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * After a hero's action: no living hero means defeat (17) and no living enemy means victory. A
     * party with no points left starts the enemy phase by giving enemies their points back, acting
     * with the first living enemy and counting down hero statuses; otherwise hero choice resumes.
     */
    private void advanceTurn() {
        if (this.countActivePlayers() == 0) {
            sceneState = 17;
            return;
        }
        if (this.anyEnemyAlive()) {
            if (this.playersExhausted()) {
                for (int idx = 0; idx < this.enemyCount; ++idx) {
                    this.enemyUnits[idx].resetTurn();
                }
                this.activeEnemy = this.findNextEnemy(-1);
                this.performEnemyTurn(this.activeEnemy);
                decreaseStatusTurns(this.playerUnits);
                sceneState = 12;
                return;
            }
            sceneState = 0;
            return;
        }
        this.startVictory();
    }

    /**
     * Living heroes play the victory pose (animation 14, actionState 9); tick pays out rewards
     * after the pause in state 16.
     */
    private void startVictory() {
        for (int idx = 0; idx < this.playerCount; ++idx) {
            if (this.playerUnits[idx].alive) {
                this.playerUnits[idx].setAnimation((byte) 14);
                this.playerUnits[idx].actionState = 9;
            }
        }
        sceneState = 16;
    }

    /**
     * Rows are indexed by hero typeId, not party slot, so drawLevelUpStats reads them by hero;
     * heroes not in the party keep zeros. stats[17] holds the level.
     */
    private int[][] collectStats() {
        int[][] stats = new int[3][5];
        for (int idx = 0; idx < this.playerCount; ++idx) {
            stats[this.playerUnits[idx].typeId][0] = this.playerUnits[idx].stats[17];
            stats[this.playerUnits[idx].typeId][1] = this.playerUnits[idx].getMaxHp();
            stats[this.playerUnits[idx].typeId][2] = this.playerUnits[idx].getMaxMp();
            stats[this.playerUnits[idx].typeId][3] = this.playerUnits[idx].getAttack();
            stats[this.playerUnits[idx].typeId][4] = this.playerUnits[idx].getDefence();
        }
        return stats;
    }

    /**
     * After an enemy's action: defeat when no hero lives, victory when no enemy lives. When every
     * living enemy is out of points, heroes get their points back, both cursors move to the first
     * living units, enemy statuses count down and hero choice starts; otherwise the next living
     * enemy acts.
     */
    private void advanceEnemyTurn() {
        boolean anyPlayerAlive = false;
        for (int idx = 0; idx < this.playerCount; ++idx) {
            if (this.playerUnits[idx].alive) {
                anyPlayerAlive = true;
                break;
            }
        }
        if (anyPlayerAlive) {
            if (this.anyEnemyAlive()) {
                boolean enemiesExhausted = true;
                for (int idx = 0; idx < this.enemyCount; ++idx) {
                    if (this.enemyUnits[idx].alive && this.enemyUnits[idx].actionPoints > 0) {
                        enemiesExhausted = false;
                        break;
                    }
                }
                if (enemiesExhausted) {
                    for (int idx = 0; idx < this.playerCount; ++idx) {
                        this.playerUnits[idx].resetTurn();
                    }
                    this.activeUnit = this.findActivePlayer();
                    this.targetIndex = this.findActiveEnemy();
                    decreaseStatusTurns(this.enemyUnits);
                    sceneState = 0;
                    return;
                }
                this.activeEnemy = this.findNextEnemy(this.activeEnemy);
                this.performEnemyTurn(this.activeEnemy);
                return;
            }
            this.startVictory();
            return;
        }
        sceneState = 17;
    }

    private int countActivePlayers() {
        int count = 0;
        for (int idx = 0; idx < this.playerCount; ++idx) {
            if (this.playerUnits[idx].alive) {
                count++;
            }
        }
        return count;
    }

    private int countActiveEnemies() {
        int count = 0;
        for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
            if (this.enemyUnits[idx].alive) {
                count++;
            }
        }
        return count;
    }

    private boolean anyEnemyAlive() {
        for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
            if (this.enemyUnits[idx].alive) {
                return true;
            }
        }
        return false;
    }

    /**
     * Crit succeeds when the roll from DrawUtil.randomBelow(100, true) is below the unit's crit
     * rate.
     */
    private boolean rollPlayerCrit(int unit) {
        if (DrawUtil.randomBelow(100, true) < this.playerUnits[unit].getCritRate()) {
            return true;
        }
        return false;
    }

    private boolean rollEnemyCrit(int unit) {
        if (DrawUtil.randomBelow(100, true) < this.enemyUnits[unit].getCritRate()) {
            return true;
        }
        return false;
    }

    /**
     * Computes a hero's result before its animation. A normal attack fills only the target's slot,
     * with 0 if the enemy evades; a skill goes through computeSkillEffects against the heroes for
     * support skills and the enemies for attack or debuff skills. A crit adds 5 rage to the
     * attacker.
     */
    private void prepareAttack() {
        switch (this.actionKind) {
            case 0: {
                this.damageValues = new int[this.enemyCount];
                this.enemyEvaded = DrawUtil.randomBelow(100, true) < this.enemyUnits[this.targetIndex].getCritRate();
                this.playerCrit = this.rollPlayerCrit(this.activeUnit);
                if (this.playerCrit) {
                    this.playerUnits[this.activeUnit].addRage(5);
                }
                if (this.enemyEvaded) {
                    this.damageValues[this.targetIndex] = 0;
                    return;
                }
                this.damageValues[this.targetIndex] = this.calcAttackDamage(this.playerUnits[this.activeUnit], this.enemyUnits[this.targetIndex]);
                return;
            }
            case 3:
                this.playerCrit = this.rollPlayerCrit(this.activeUnit);
                if (this.playerCrit) {
                    this.playerUnits[this.activeUnit].addRage(5);
                }
                this.damageValues = this.computeSkillEffects(this.playerUnits[this.activeUnit], !this.playerUnits[this.activeUnit].isAttackSkill(this.skillIndex) && !this.playerUnits[this.activeUnit].isDebuffSkill(this.skillIndex) ? this.playerUnits : this.enemyUnits, this.targetIndex, this.skillIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Enemy-side counterpart: a normal attack fills the target hero's slot, 0 if dodged, and
     * skills are computed only for the listed types. Struck heroes gain 1 rage, or 5 on a crit,
     * and every living hero gains it when the skill has no single target.
     */
    private void prepareTargets() {
        switch (this.actionKind) {
            case 0: {
                this.damageValues = new int[this.playerCount];
                this.playerEvaded = DrawUtil.randomBelow(100, true) < this.playerUnits[this.targetIndex].getDodgeRate();
                this.enemyCrit = this.rollEnemyCrit(this.activeEnemy);
                if (this.playerEvaded) {
                    this.damageValues[this.targetIndex] = 0;
                } else {
                    this.damageValues[this.targetIndex] = this.calcAttackDamage(this.enemyUnits[this.activeEnemy], this.playerUnits[this.targetIndex]);
                }
                // The target gains rage even when it dodges.
                this.playerUnits[this.targetIndex].addRage(this.enemyCrit ? 5 : 1);
                return;
            }
            case 3:
                this.enemyCrit = this.rollEnemyCrit(this.activeEnemy);
                switch (this.enemyUnits[this.activeEnemy].typeId) {
                    case 35:
                    case 36:
                    case 37:
                    case 43:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 51:
                    case 52:
                    case 53:
                    case 58:
                    case 59:
                        this.damageValues = this.computeSkillEffects(this.enemyUnits[this.activeEnemy], this.playerUnits, this.targetIndex, 0);
                        break;
                    default:
                        break;
                }
                if (this.targetIndex != -1) {
                    this.playerUnits[this.targetIndex].addRage(this.enemyCrit ? 5 : 1);
                    return;
                }
                for (int idx = 0; idx < this.playerUnits.length; ++idx) {
                    if (this.playerUnits[idx] != null && this.playerUnits[idx].alive) {
                        this.playerUnits[idx].addRage(this.enemyCrit ? 5 : 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Damage is attack * 1500 / (defence + 1500), doubled when either crit flag is set. Attack 300
     * against defence 500 gives 300 * 1500 / 2000 = 225, or 450 on a crit; defence 0 lets the full
     * attack through.
     */
    private int calcDamage(int attack, int defence) {
        if (!this.playerCrit && !this.enemyCrit) {
            return attack * 1500 / (defence + 1500);
        }
        return attack * 2 * 1500 / (defence + 1500);
    }

    private int calcAttackDamage(BattleUnit attacker, BattleUnit defender) {
        return this.calcDamage(attacker.getAttack(), defender.getDefence());
    }

    /**
     * A skill first scales attack by its power percent: attack 200 at 150 becomes 300 before the
     * defence formula.
     */
    private int calcSkillDamage(BattleUnit caster, BattleUnit[] targets, int target, int skill) {
        return this.calcDamage(caster.getAttack() * Skill.getPowerPercent(caster.skills[skill]) / 100, targets[target].getDefence());
    }

    /**
     * One entry per target slot; fallen targets get 0.
     */
    private int[] calcSkillDamageAll(BattleUnit caster, BattleUnit[] targets, int skill) {
        int[] damages = new int[targets.length];
        for (int idx = 0; idx < damages.length; ++idx) {
            if (targets[idx].alive) {
                damages[idx] = this.calcSkillDamage(caster, targets, idx, skill);
            } else {
                damages[idx] = 0;
            }
        }
        return damages;
    }

    /**
     * Maps a skill to per-slot amounts. Single-target attack types 0 to 3 and 15 fill only the
     * target slot; area types 9 to 11 and 77 and ultimate types 50 and 52 fill every living slot.
     * Ultimate type 51 writes -9999 into each hero slot, which the damage pass turns into +9999
     * HP, heal types 7 and 17 fill the target, and type 8 every living hero. Other types return
     * null, which the damage passes skip.
     */
    private int[] computeSkillEffects(BattleUnit caster, BattleUnit[] targets, int target, int skill) {
        int[] effects = null;
        if (caster.isAttackSkill(skill)) {
            switch (caster.getSkillType(skill)) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 15:
                    effects = new int[targets.length];
                    effects[target] = this.calcSkillDamage(caster, targets, target, skill);
                    break;
                case 9:
                case 10:
                case 11:
                case 77:
                    effects = this.calcSkillDamageAll(caster, targets, skill);
                    break;
                default:
                    break;
            }
        } else if (caster.isUltimate(skill)) {
            switch (caster.getSkillType(skill)) {
                case 50:
                case 52:
                    effects = this.calcSkillDamageAll(caster, targets, skill);
                    break;
                case 51:
                    effects = new int[targets.length];
                    for (int idx = 0; idx < this.playerCount; ++idx) {
                        effects[idx] = -9999;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (caster.getSkillType(skill)) {
                case 7:
                case 17:
                    effects = new int[targets.length];
                    effects[target] = this.playerUnits[this.activeUnit].calcHeal(this.playerUnits[target], skill);
                    break;
                case 8:
                    effects = new int[targets.length];
                    for (int idx = 0; idx < this.playerCount; ++idx) {
                        if (this.playerUnits[idx].alive) {
                            effects[idx] = this.playerUnits[this.activeUnit].calcHeal(this.playerUnits[idx], skill);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return effects;
    }

    /**
     * Applies a hero's action after its animation. Mode 0 deals the attack's damage and, with buff
     * slot 2 active, heals the attacker by drainPercent of it: 200 damage at 25 gives 50 HP. Mode
     * 3 applies the computed amounts to allies or enemies and then the skill type's side effect.
     * Mode 5 uses the selected item on the target and refreshes each living hero's pose.
     */
    private void applyPlayerAction(int mode, int skill) {
        switch (mode) {
            case 0:
                this.applyEnemyDamage();
                if (this.playerUnits[this.activeUnit].buffs[2] && this.damageValues != null) {
                    int drained = this.damageValues[this.targetIndex] * this.playerUnits[this.activeUnit].drainPercent / 100;
                    this.playerUnits[this.activeUnit].addHp(drained);
                    return;
                }
                break;
            case 3:
                if (!this.playerUnits[this.activeUnit].isAttackSkill(skill) && !this.playerUnits[this.activeUnit].isDebuffSkill(skill)) {
                    this.applyPlayerDamage();
                } else {
                    this.applyEnemyDamage();
                }
                // Side effects by skill type: 1 to 3 applyPoison, applySeal or applyStun on the
                // target, 9 to 11 the same on every enemy, 12 to 14 heal or raise attack or
                // defence of the targeted ally, and 15 applyCurse. Type 16 sets the first hero's
                // taunt, 17 gives the caster the target's amount as HP, and 51 fully restores
                // every hero.
                switch (this.playerUnits[this.activeUnit].getSkillType(skill)) {
                    case 1:
                        this.enemyUnits[this.targetIndex].applyPoison(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        break;
                    case 2:
                        this.enemyUnits[this.targetIndex].applySeal(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        break;
                    case 3:
                        this.enemyUnits[this.targetIndex].applyStun(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        break;
                    case 7:
                    case 8:
                        break;
                    case 9:
                        for (int idx = 0; idx < this.enemyCount; ++idx) {
                            this.enemyUnits[idx].applySeal(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        }
                        break;
                    case 10:
                        for (int idx = 0; idx < this.enemyCount; ++idx) {
                            this.enemyUnits[idx].applyPoison(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        }
                        break;
                    case 11:
                        for (int idx = 0; idx < this.enemyCount; ++idx) {
                            this.enemyUnits[idx].applyStun(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        }
                        break;
                    case 12:
                        this.playerUnits[this.targetIndex].heal(this.playerUnits[this.activeUnit].getSkillHeal(skill));
                        break;
                    case 13:
                        this.playerUnits[this.targetIndex].raiseAttack(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        break;
                    case 14:
                        this.playerUnits[this.targetIndex].raiseDefence(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        break;
                    case 15:
                        this.enemyUnits[this.targetIndex].applyCurse(this.playerUnits[this.activeUnit].getSkillPower(skill));
                        break;
                    case 16:
                        this.playerUnits[0].setTaunt(skill);
                        break;
                    case 17:
                        this.playerUnits[this.activeUnit].addHp(this.damageValues[this.targetIndex]);
                        break;
                    case 51:
                        for (int idx = 0; idx < this.playerCount; ++idx) {
                            if (this.playerUnits[idx] != null) {
                                this.playerUnits[idx].restoreAll();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                MenuScreen.useItem(this.playerUnits[this.targetIndex], Inventory.getItemAt(Inventory.items, MenuScreen.itemCursor + MenuScreen.scrollOffset, 1, true, 0));
                for (int idx = 0; idx < this.playerCount; ++idx) {
                    if (this.playerUnits[idx].alive) {
                        updateUnitState(this.playerUnits[idx]);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enemy counterpart: both modes damage heroes through damageValues, and skills add the type's
     * side effect on the target hero, on every hero, or on enemies for the heal, raise, curse,
     * taunt and drain types.
     */
    private void applyEnemyAction(int mode, int skill) {
        switch (mode) {
            case 0:
                this.applyPlayerDamage();
                return;
            case 3:
                this.applyPlayerDamage();
                switch (this.enemyUnits[this.activeEnemy].getSkillType(skill)) {
                    case 1:
                        this.playerUnits[this.targetIndex].applyPoison(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        return;
                    case 2:
                        this.playerUnits[this.targetIndex].applySeal(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        return;
                    case 3:
                        this.playerUnits[this.targetIndex].applyStun(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        return;
                    case 7:
                    case 8:
                        return;
                    case 9:
                        for (int idx = 0; idx < this.playerCount; ++idx) {
                            this.playerUnits[idx].applySeal(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        }
                        return;
                    case 10:
                        for (int idx = 0; idx < this.playerCount; ++idx) {
                            this.playerUnits[idx].applyPoison(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        }
                        return;
                    case 11:
                        for (int idx = 0; idx < this.playerCount; ++idx) {
                            this.playerUnits[idx].applyStun(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        }
                        return;
                    case 12:
                        this.enemyUnits[this.targetIndex].heal(this.enemyUnits[this.activeEnemy].getSkillHeal(skill));
                        return;
                    case 13:
                        this.enemyUnits[this.targetIndex].raiseAttack(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        return;
                    case 14:
                        this.enemyUnits[this.targetIndex].raiseDefence(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        return;
                    case 15:
                        this.enemyUnits[this.targetIndex].applyCurse(this.enemyUnits[this.activeEnemy].getSkillPower(skill));
                        return;
                    case 16:
                        this.enemyUnits[0].setTaunt(skill);
                        return;
                    case 17:
                        this.enemyUnits[this.activeEnemy].addHp(this.damageValues[this.targetIndex]);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Pose from HP: 0 or less is fallen (animation and state 4, alive cleared), up to a third of
     * max HP is weak (5), and above that is idle (0). With max HP 300, 100 HP is weak and 101
     * idle.
     */
    private static void updateUnitState(BattleUnit unit) {
        if (unit.stats[1] <= 0) {
            unit.alive = false;
            unit.setAnimation((byte) 4);
            unit.actionState = 4;
            return;
        }
        if (unit.stats[1] <= unit.getMaxHp() / 3 && unit.stats[1] > 0) {
            unit.setAnimation((byte) 5);
            unit.actionState = 5;
            return;
        }
        if (unit.stats[1] > unit.getMaxHp() / 3) {
            unit.setAnimation((byte) 0);
            unit.actionState = 0;
        }
    }

    /**
     * Subtracts damageValues from each living hero and refreshes its pose; a null array does
     * nothing.
     */
    private void applyPlayerDamage() {
        if (this.damageValues != null) {
            for (int idx = 0; idx < this.playerCount; ++idx) {
                if (this.playerUnits[idx].alive) {
                    this.playerUnits[idx].addHp(-this.damageValues[idx]);
                    updateUnitState(this.playerUnits[idx]);
                }
            }
        }

    }

    /**
     * Subtracts damageValues from each living enemy; one reaching 0 HP is hidden, marked dead and
     * has its death animation rewound and queued.
     */
    private void applyEnemyDamage() {
        if (this.damageValues != null) {
            for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
                if (this.enemyUnits[idx].alive) {
                    this.enemyUnits[idx].addHp(-this.damageValues[idx]);
                    if (this.enemyUnits[idx].stats[1] <= 0) {
                        this.enemyUnits[idx].alive = false;
                        this.enemyUnits[idx].visible = false;
                        this.deathEffectPending[idx] = true;
                        this.deathEffects[idx].action = 0;
                        this.deathEffects[idx].frame = 0;
                        this.enemyUnits[idx].actionState = 4;
                    }
                }
            }
        }

    }

    /**
     * Per-frame logic: drops the transition buffer outside state 25 and damage numbers outside
     * states 5 and 12, and pays out rewards after the victory pause. It then advances hero
     * animations, moving each hero's actionState on when its animation finishes, and does the same
     * for enemies and the prompt timer.
     */
    public final void tick() {
        if (sceneState != 25) {
            this.frameBuffer = null;
            this.firstFrame = true;
            this.effectLayer = null;
        }

        // Damage numbers live only through the two animation states.
        if (sceneState != 5 && sceneState != 12) {
            this.hurtFrame = null;
            this.hurtShown = null;
            this.hurtX = null;
            this.hurtY = null;
            this.hurtValue = null;
            this.hurtCount = 0;
        }

        // After 20 ticks of victory poses: state 60, a stats snapshot, rewards and drops summed
        // over every enemy, experience scaled by level gap and bonus rates, then experience,
        // cultivation, gold and items granted and stats captured again.
        if (sceneState == 16) {
            if (this.frameTimer < 20) {
                ++this.frameTimer;
            } else {
                this.frameTimer = 0;
                sceneState = 60;
                this.levelUpFlags = new boolean[3];

                for (int idx = 0; idx < 3; ++idx) {
                    this.levelUpFlags[idx] = false;
                }

                this.statsBefore = this.collectStats();
                this.expGained = 0;
                this.cultivationGained = 0;
                this.goldGained = 0;
                this.itemDrops = new short[this.enemyCount];

                for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
                    this.expGained += this.enemyUnits[idx].expReward;
                    this.goldGained += this.enemyUnits[idx].goldReward;
                    BattleUnit enemy = this.enemyUnits[idx];
                    // Each enemy has an even chance to drop one item from its table.
                    this.itemDrops[idx] = DrawUtil.randomBelow(2, true) == 0
                            ? enemy.dropTable != null ? enemy.dropTable[DrawUtil.randomBelow(enemy.dropTable.length, true)] : (short) -1
                            : (short) -1;
                }

                int baseExp = this.expGained;
                int playerLevels = 0;
                int enemyLevels = 0;

                for (int idx = 0; idx < this.playerUnits.length; ++idx) {
                    if (this.playerUnits[idx] != null) {
                        playerLevels += this.playerUnits[idx].getLevel();
                    }
                }

                // The average hero level divides by the length of the party array.
                int averagePlayerLevel = playerLevels / this.playerUnits.length;

                for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
                    enemyLevels += this.enemyUnits[idx].getLevel();
                }

                // Experience is scaled by the level gap between the party and the enemies.
                int levelGap;
                int exp;
                // The gap is average hero level minus average enemy level: above 5 gives 1 exp, 4
                // or 5 halves it, -4 or -5 gives 1.5 times, below -5 doubles it, and anything else
                // keeps it. With base 90, gap 4 gives 45 and gap -4 gives 135.
                if ((levelGap = averagePlayerLevel - enemyLevels / this.enemyUnits.length) > 5) {
                    exp = 1;
                } else if (levelGap > 3 && levelGap <= 5) {
                    exp = baseExp / 2;
                } else if (levelGap < -3 && levelGap >= -5) {
                    exp = baseExp * 3 / 2;
                } else if (levelGap < -5) {
                    exp = baseExp << 1;
                } else {
                    exp = baseExp;
                }

                this.expGained = exp;
                // Cultivation uses the gap-scaled exp before the exp rate multiplies it.
                this.cultivationGained = this.expGained * BattleBonus.cultivationRate();
                this.expGained *= BattleBonus.expRate();
                this.goldGained *= BattleBonus.goldRate();
                this.canRevive = false;

                // Only living heroes gain; a level-up flags the hero's typeId for the level-up
                // screens, and a capped hero enables the cap offer.
                for (int idx = 0; idx < this.playerCount; ++idx) {
                    if (this.playerUnits[idx].alive) {
                        boolean leveled = this.playerUnits[idx].addExp(this.expGained);
                        this.playerUnits[idx].addCultivation(this.cultivationGained);
                        if (leveled) {
                            this.levelUpFlags[this.playerUnits[idx].typeId] = true;
                        }

                        if (this.playerUnits[idx].levelCapped) {
                            this.canRevive = true;
                        }
                    }
                }

                Inventory.addGold(this.goldGained);

                for (int idx = 0; idx < this.itemDrops.length; ++idx) {
                    Inventory.addItemCount(this.itemDrops[idx], (short) 1);
                }

                this.statsAfter = this.collectStats();
            }
        }

        // Hero animation steps: a finished hurt pose (1) returns to idle. A run-up (2) becomes the
        // swing, 6 or 7 on a crit for normal attacks or a skill animation for hero 0, and moves
        // the hero next to the target. Swings 6 and 7 start the return (3) and bring an evading
        // enemy home, the return applies the action, and 8 applies it at once or returns first, by
        // hero type and skill.
        for (int idx = 0; idx < this.playerCount; ++idx) {
            this.playerUnits[idx].updateAnimation();
            if (this.playerUnits[idx].animFinished && this.playerUnits[idx].actionState == 1) {
                this.playerUnits[idx].setAnimation((byte) 0);
                this.playerUnits[idx].actionState = 0;
            }

            if (this.playerUnits[idx].animFinished) {
                switch (this.playerUnits[idx].actionState) {
                    case 2: {
                        switch (this.playerUnits[this.activeUnit].typeId) {
                            case 0:
                                if (this.actionKind == 0) {
                                    if (this.playerCrit) {
                                        this.playerUnits[idx].setAnimation((byte) 7);
                                        this.playerUnits[idx].actionState = 7;
                                        break;
                                    }
                                    this.playerUnits[idx].setAnimation((byte) 6);
                                    this.playerUnits[idx].actionState = 6;
                                    break;
                                }
                                switch (this.skillIndex) {
                                    case 1:
                                        this.playerUnits[this.activeUnit].setAnimation((byte) 9);
                                        this.playerUnits[idx].actionState = 8;
                                        break;
                                    case 2:
                                        this.playerUnits[this.activeUnit].setAnimation((byte) 12);
                                        this.playerUnits[idx].actionState = 8;
                                        break;
                                    case 3:
                                        this.playerUnits[this.activeUnit].setAnimation((byte) 8);
                                        this.playerUnits[idx].actionState = 8;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                if (this.actionKind == 0) {
                                    if (this.playerCrit) {
                                        this.playerUnits[idx].setAnimation((byte) 7);
                                        this.playerUnits[idx].actionState = 7;
                                        break;
                                    }
                                    this.playerUnits[idx].setAnimation((byte) 6);
                                    this.playerUnits[idx].actionState = 6;
                                }
                                break;
                            case 2:
                                if (this.actionKind == 0) {
                                    if (this.playerCrit) {
                                        this.playerUnits[idx].setAnimation((byte) 7);
                                        this.playerUnits[idx].actionState = 7;
                                        break;
                                    }
                                    this.playerUnits[idx].setAnimation((byte) 6);
                                    this.playerUnits[idx].actionState = 6;
                                }
                                break;
                            default:
                                break;
                        }
                        switch (this.playerUnits[this.activeUnit].typeId) {
                            case 0:
                                if (this.actionKind == 0) {
                                    // Hero 0 stops 40 px past the target's width for a normal
                                    // attack and 20 px for skills; heroes 1 and 2 stop 5 px past
                                    // it, and only for normal attacks.
                                    this.playerUnits[idx].moveTo(enemyPositions[this.targetIndex][0] + this.enemyUnits[this.targetIndex].getWidth() + 40, enemyPositions[this.targetIndex][1] + 2);
                                    continue;
                                }
                                this.playerUnits[idx].moveTo(enemyPositions[this.targetIndex][0] + this.enemyUnits[this.targetIndex].getWidth() + 20, enemyPositions[this.targetIndex][1] + 2);
                                continue;
                            case 1:
                                if (this.actionKind == 0) {
                                    this.playerUnits[idx].moveTo(enemyPositions[this.targetIndex][0] + this.enemyUnits[this.targetIndex].getWidth() + 5, enemyPositions[this.targetIndex][1] + 2);
                                }
                                continue;
                            case 2:
                                if (this.actionKind == 0) {
                                    this.playerUnits[idx].moveTo(enemyPositions[this.targetIndex][0] + this.enemyUnits[this.targetIndex].getWidth() + 5, enemyPositions[this.targetIndex][1] + 2);
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    case 3:
                        // sceneState is set to 0 before applying, so endPlayerAction can still
                        // change it to poison, the enemy phase or a result state.
                        this.resetUnitStates();
                        sceneState = 0;
                        this.applyPlayerAction(this.actionKind, this.skillIndex);
                        this.endPlayerAction(this.activeUnit);
                        break;
                    case 6:
                        this.playerUnits[idx].actionState = 3;
                        this.playerUnits[idx].setAnimation((byte) 3);
                        this.playerUnits[idx].moveTo(playerPositions[this.activeUnit][0], playerPositions[this.activeUnit][1]);
                        if (this.enemyEvaded) {
                            this.enemyUnits[this.targetIndex].moveTo(enemyPositions[this.targetIndex][0], enemyPositions[this.targetIndex][1]);
                            this.enemyEvaded = false;
                        }
                        break;
                    case 7:
                        this.playerUnits[idx].actionState = 3;
                        this.playerUnits[idx].setAnimation((byte) 3);
                        this.playerUnits[idx].moveTo(playerPositions[this.activeUnit][0], playerPositions[this.activeUnit][1]);
                        if (this.enemyEvaded) {
                            this.enemyUnits[this.targetIndex].moveTo(enemyPositions[this.targetIndex][0], enemyPositions[this.targetIndex][1]);
                            this.enemyEvaded = false;
                        }
                        break;
                    case 8:
                        switch (this.playerUnits[idx].typeId) {
                            case 0:
                                // Hero 0's skill 0 resolves where it stands; its other skills
                                // return home first and resolve in state 3.
                                if (this.skillIndex == 0) {
                                    this.resetUnitStates();
                                    this.applyPlayerAction(this.actionKind, this.skillIndex);
                                    this.endPlayerAction(this.activeUnit);
                                    continue;
                                }
                                this.playerUnits[idx].actionState = 3;
                                this.playerUnits[idx].setAnimation((byte) 3);
                                this.playerUnits[idx].moveTo(playerPositions[this.activeUnit][0], playerPositions[this.activeUnit][1]);
                                continue;
                            case 1:
                                this.resetUnitStates();
                                this.applyPlayerAction(this.actionKind, this.skillIndex);
                                this.endPlayerAction(this.activeUnit);
                                continue;
                            case 2:
                                // Hero 2 resolves skills 0 to 4 and 6 in place; any other index
                                // returns home first.
                                if (this.skillIndex != 0 && this.skillIndex != 1 && this.skillIndex != 2 && this.skillIndex != 3 && this.skillIndex != 4 && this.skillIndex != 6) {
                                    this.playerUnits[idx].actionState = 3;
                                    this.playerUnits[idx].setAnimation((byte) 3);
                                    this.playerUnits[idx].moveTo(playerPositions[this.activeUnit][0], playerPositions[this.activeUnit][1]);
                                    continue;
                                }
                                this.resetUnitStates();
                                this.applyPlayerAction(this.actionKind, this.skillIndex);
                                this.endPlayerAction(this.activeUnit);
                                continue;
                            default:
                                continue;
                        }
                    default:
                        break;
                }
            }
        }

        // Enemies advance after heroes, then the prompt timer while in state 7.
        this.updateEnemyStates();
        if (sceneState == 7) {
            this.tickQteTimer();
        }

    }

    private void initSkillHealNumbers() {
        this.skillHealX = new int[this.skillHealCount];
        this.skillHealY = new int[this.skillHealCount];
        this.skillHealFrame = new int[this.skillHealCount];
        this.skillHealShown = new boolean[this.skillHealCount];
        this.skillHealValue = new int[this.skillHealCount];
        int unit = 0;

        for (int slot = 0; slot < this.skillHealCount; ++slot) {
            this.skillHealShown[slot] = false;
            // With no single target, each slot is given to the next living unit in index order.
            // skillHealCount must not exceed the number of living units, or the search runs past the
            // end of the array.
            if (this.targetIndex == -1) {
                while (true) {
                    if (this.playerUnits[unit].alive) {
                        this.skillHealShown[slot] = true;
                        this.skillHealValue[slot] = this.damageValues[unit];
                        this.skillHealX[slot] = this.playerUnits[unit].posX - 10;
                        this.skillHealY[slot] = this.playerUnits[unit].posY - 30;
                        unit++;
                        break;
                    }

                    unit++;
                }
            } else {
                // A single target's amount is split evenly over the slots; with one slot, a heal
                // of 90 shows 90.
                this.skillHealValue[slot] = this.damageValues[this.targetIndex] / this.skillHealCount;
                this.skillHealX[slot] = this.playerUnits[this.targetIndex].posX - 10;
                this.skillHealY[slot] = this.playerUnits[this.targetIndex].posY - 30;
            }
        }

    }

    private void showHealNumber(int slot) {
        if (this.healShown != null) {
            this.healShown[slot] = true;
        }

    }

    /**
     * Item-heal numbers rise 5 px on each of ten frames, 50 px in all, and hide at frame 10; the
     * arrays are released when the last slot finishes.
     */
    private void drawHealNumbers(Graphics graphics) {
        for (int idx = 0; idx < this.healCount; ++idx) {
            if (this.healShown[idx]) {
                if (this.healValue[idx] == 0) {
                    return;
                }

                DrawUtil.drawDigitString(graphics, this.healNumberImage, Integer.toString(this.healValue[idx]), this.healX[idx], this.healY[idx], this.healNumberImage.getWidth() / 10, 0);
                switch (this.healFrame[idx]) {
                    case 0:
                    case 1:
                    case 2:
                        this.healFrame[idx]++;
                        this.healY[idx] -= this.healVelocity;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        this.healFrame[idx]++;
                        this.healY[idx] -= this.healVelocity;
                        break;
                    case 6:
                    case 7:
                        this.healFrame[idx]++;
                        this.healY[idx] -= this.healVelocity;
                        break;
                    case 8:
                    case 9:
                        this.healFrame[idx]++;
                        this.healY[idx] -= this.healVelocity;
                        break;
                    case 10:
                        this.healFrame[idx] = 0;
                        this.healShown[idx] = false;
                        if (idx == this.healCount - 1) {
                            this.healFrame = null;
                            this.healShown = null;
                            this.healX = null;
                            this.healY = null;
                            this.healValue = null;
                            this.healCount = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private void showSkillHealNumber(int slot) {
        if (this.skillHealShown != null) {
            this.skillHealShown[0] = true;
        }

    }

    /**
     * Builds hurtCount damage numbers. With targetIndex -1 each slot takes the next living enemy's
     * own value and position, so hurtCount must not exceed the living enemies. With a single
     * target the damage is split evenly, 225 over 2 slots showing 112 each, and placed above the
     * hero or the enemy as onPlayer says.
     */
    private void initHurtNumbers(boolean onPlayer) {
        this.hurtX = new int[this.hurtCount];
        this.hurtY = new int[this.hurtCount];
        this.hurtFrame = new int[this.hurtCount];
        this.hurtShown = new boolean[this.hurtCount];
        this.hurtValue = new int[this.hurtCount];
        int unit = 0;

        for (int slot = 0; slot < this.hurtCount; ++slot) {
            this.hurtShown[slot] = false;
            if (this.targetIndex == -1) {
                while (true) {
                    if (this.enemyUnits[unit].alive) {
                        this.hurtShown[slot] = true;
                        this.hurtValue[slot] = this.damageValues[unit];
                        this.hurtX[slot] = this.enemyUnits[unit].posX;
                        this.hurtY[slot] = this.enemyUnits[unit].posY - 10;
                        unit++;
                        break;
                    }

                    unit++;
                }
            } else {
                this.hurtValue[slot] = this.damageValues[this.targetIndex] / this.hurtCount;
                if (onPlayer) {
                    this.hurtX[slot] = this.playerUnits[this.targetIndex].posX;
                    this.hurtY[slot] = this.playerUnits[this.targetIndex].posY - 10;
                } else {
                    this.hurtX[slot] = this.enemyUnits[this.targetIndex].posX;
                    this.hurtY[slot] = this.enemyUnits[this.targetIndex].posY - 10;
                }
            }
        }

    }

    private void showHurtNumber(int slot) {
        if (this.hurtShown != null) {
            this.hurtShown[slot] = true;
        }

    }

    /**
     * On the enemy's hit frame a dodging hero slides 20 px right; otherwise a hit spark, one
     * damage number and the hurt pose.
     */
    private void playEnemyHit(Graphics graphics, int hitFrame) {
        if (this.enemyUnits[this.activeEnemy].animFrame == hitFrame) {
            if (this.playerEvaded) {
                this.playerUnits[this.targetIndex].shift(this.playerDodgeShift, 0);
                return;
            }
            this.swordEffect.action = 3;
            this.swordEffect.frame = 0;
            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 10);
            this.hurtCount = 1;
            this.initHurtNumbers(true);
            this.showHurtNumber(0);
            this.playerUnits[this.targetIndex].setAnimation((byte) 1);
            this.playerUnits[this.targetIndex].actionState = 1;
        }
    }

    /**
     * Reveals damage at the frame where each enemy type's attack lands: a plain hit (animation 6)
     * on frame 1 to 4 depending on type. Skill animation 7 follows a burst effect for types 35 to
     * 37, 50 and 51, and shows four sword hits for types 43, 45 to 48, 52, 53, 58 and 59,
     * revealing slots 0 to 3 on alternate frames.
     */
    private void drawEnemySkillAnim(Graphics graphics) {
        switch (this.enemyUnits[this.activeEnemy].typeId) {
            case 3:
            case 4:
            case 5:
            case 6:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
            case 8:
            case 9:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 22:
            case 23:
            case 24:
            case 25:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 26:
            case 27:
            case 28:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 29:
            case 30:
            case 31:
            case 32:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 1);
                        break;
                    default:
                        break;
                }
                return;
            case 33:
            case 34:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 35:
            case 36:
            case 37:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 3);
                        return;
                    case 7:
                        if (this.enemyUnits[this.activeEnemy].animFrame == 10) {
                            // The burst is rewound on frame 10 and advanced for frames 11 to 19;
                            // its frame 17 shows the number.
                            this.baodouEffect.action = 1;
                            this.baodouEffect.frame = 0;
                            this.baodouEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 10);
                            return;
                        }
                        if (this.enemyUnits[this.activeEnemy].animFrame > 10 && this.enemyUnits[this.activeEnemy].animFrame < 20) {
                            this.baodouEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 10);
                            if (this.baodouEffect.frame == 17) {
                                this.hurtCount = 1;
                                this.initHurtNumbers(true);
                                this.showHurtNumber(0);
                                this.playerUnits[this.targetIndex].setAnimation((byte) 1);
                                this.playerUnits[this.targetIndex].actionState = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 38:
            case 39:
            case 40:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 3);
                        break;
                    default:
                        break;
                }
                return;
            case 42:
            case 55:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 52:
            case 53:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 2);
                        return;
                    case 7:
                        if (this.enemyUnits[this.activeEnemy].animFrame == 6) {
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX - 5, this.playerUnits[this.targetIndex].posY - 15);
                            // Four slots split the damage; the later frames reveal slots 1 to 3.
                            this.hurtCount = 4;
                            this.initHurtNumbers(true);
                            this.showHurtNumber(0);
                            this.playerUnits[this.targetIndex].setAnimation((byte) 1);
                            this.playerUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        if (this.enemyUnits[this.activeEnemy].animFrame == 8) {
                            this.swordEffect.action = 1;
                            this.swordEffect.frame = 0;
                            this.showHurtNumber(1);
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX - 5, this.playerUnits[this.targetIndex].posY - 15);
                            return;
                        }
                        if (this.enemyUnits[this.activeEnemy].animFrame == 10) {
                            this.swordEffect.action = 2;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX - 5, this.playerUnits[this.targetIndex].posY - 15);
                            this.showHurtNumber(2);
                            this.playerUnits[this.targetIndex].setAnimation((byte) 1);
                            this.playerUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        if (this.enemyUnits[this.activeEnemy].animFrame == 12) {
                            this.swordEffect.action = 4;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX - 5, this.playerUnits[this.targetIndex].posY - 15);
                            this.showHurtNumber(3);
                            this.playerUnits[this.targetIndex].setAnimation((byte) 1);
                            this.playerUnits[this.targetIndex].actionState = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 44:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 49:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 50:
            case 51:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 2);
                        return;
                    case 7:
                        if (this.enemyUnits[this.activeEnemy].animFrame == 2) {
                            this.baodouEffect.action = 1;
                            this.baodouEffect.frame = 0;
                            this.baodouEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 10);
                            return;
                        }
                        if (this.enemyUnits[this.activeEnemy].animFrame > 2 && this.enemyUnits[this.activeEnemy].animFrame < 11) {
                            this.baodouEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX, this.playerUnits[this.targetIndex].posY - 10);
                            // Here the burst is rewound on frame 2 and advanced for frames 3 to
                            // 10; its frame 7 shows the number.
                            if (this.baodouEffect.frame == 7) {
                                this.hurtCount = 1;
                                this.initHurtNumbers(true);
                                this.showHurtNumber(0);
                                this.playerUnits[this.targetIndex].setAnimation((byte) 1);
                                this.playerUnits[this.targetIndex].actionState = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 54:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 4);
                        break;
                    default:
                        break;
                }
                return;
            case 57:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 4);
                        break;
                    default:
                        break;
                }
                return;
            case 58:
            case 59:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 7:
                        if (this.enemyUnits[this.activeEnemy].animFrame == 3) {
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX - 5, this.playerUnits[this.targetIndex].posY - 15);
                            this.hurtCount = 4;
                            this.initHurtNumbers(true);
                            this.showHurtNumber(0);
                            this.playerUnits[this.targetIndex].setAnimation((byte) 1);
                            this.playerUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        if (this.enemyUnits[this.activeEnemy].animFrame == 5) {
                            this.swordEffect.action = 1;
                            this.swordEffect.frame = 0;
                            this.showHurtNumber(1);
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX - 5, this.playerUnits[this.targetIndex].posY - 15);
                            return;
                        }
                        if (this.enemyUnits[this.activeEnemy].animFrame == 7) {
                            this.swordEffect.action = 2;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX - 5, this.playerUnits[this.targetIndex].posY - 15);
                            this.showHurtNumber(2);
                            this.playerUnits[this.targetIndex].setAnimation((byte) 1);
                            this.playerUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        if (this.enemyUnits[this.activeEnemy].animFrame == 9) {
                            this.swordEffect.action = 4;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.playerUnits[this.targetIndex].posX - 5, this.playerUnits[this.targetIndex].posY - 15);
                            this.showHurtNumber(3);
                            this.playerUnits[this.targetIndex].setAnimation((byte) 1);
                            this.playerUnits[this.targetIndex].actionState = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 60:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 2);
                        break;
                    default:
                        break;
                }
                return;
            case 61:
                switch (this.enemyUnits[this.activeEnemy].animation) {
                    case 6:
                        this.playEnemyHit(graphics, 4);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Hit timing for hero type 2: the normal swing reveals three numbers on frames 3, 5 and 9, the
     * crit swing on 6, 8 and 12. Animation 10 hits every living enemy on frame 10, animation 11
     * shows four numbers on frames 18, 21, 23 and 25, and animation 12 hits every living enemy on
     * frame 16.
     */
    private void drawHero2Anim(Graphics graphics) {
        switch (this.playerUnits[this.activeUnit].animation) {
            case 6:
                if (this.playerUnits[this.activeUnit].animFrame == 3) {
                    if (this.enemyEvaded) {
                        this.enemyUnits[this.targetIndex].shift(-this.enemyDodgeShift, 0);
                        return;
                    }
                    this.swordEffect.action = 3;
                    this.swordEffect.frame = 0;
                    this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                    this.hurtCount = 3;
                    this.initHurtNumbers(false);
                    this.showHurtNumber(0);
                    this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                    this.enemyUnits[this.targetIndex].actionState = 1;
                    return;
                }
                if (this.playerUnits[this.activeUnit].animFrame == 5) {
                    if (!this.enemyEvaded) {
                        this.swordEffect.action = 2;
                        this.swordEffect.frame = 0;
                        this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                        this.showHurtNumber(1);
                        this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                        this.enemyUnits[this.targetIndex].actionState = 1;
                        return;
                    }
                    break;
                }
                if (this.playerUnits[this.activeUnit].animFrame == 9 && !this.enemyEvaded) {
                    this.swordEffect.action = 1;
                    this.swordEffect.frame = 0;
                    this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                    this.showHurtNumber(2);
                    this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                    this.enemyUnits[this.targetIndex].actionState = 1;
                    return;
                }
                break;
            case 7:
                if (!this.enemyEvaded) {
                    if (this.playerUnits[this.activeUnit].animFrame == 6) {
                        this.swordEffect.action = 3;
                        this.swordEffect.frame = 0;
                        this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                        this.hurtCount = 3;
                        this.initHurtNumbers(false);
                        this.showHurtNumber(0);
                        this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                        this.enemyUnits[this.targetIndex].actionState = 1;
                        return;
                    }
                    if (this.playerUnits[this.activeUnit].animFrame == 8) {
                        this.swordEffect.action = 2;
                        this.swordEffect.frame = 0;
                        this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                        this.showHurtNumber(1);
                        this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                        this.enemyUnits[this.targetIndex].actionState = 1;
                        return;
                    }
                    if (this.playerUnits[this.activeUnit].animFrame == 12) {
                        this.swordEffect.action = 1;
                        this.swordEffect.frame = 0;
                        this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                        this.showHurtNumber(2);
                        this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                        this.enemyUnits[this.targetIndex].actionState = 1;
                        return;
                    }
                }
                break;
            case 10:
                if (this.playerUnits[this.activeUnit].animFrame == 10) {
                    this.hurtCount = this.countActiveEnemies();
                    this.initHurtNumbers(false);
                    this.showHurtNumber(0);

                    for (int idx = 0; idx < this.enemyCount; ++idx) {
                        if (this.enemyUnits[idx].alive) {
                            this.enemyUnits[idx].setAnimation((byte) 1);
                            this.enemyUnits[idx].actionState = 1;
                        }
                    }

                    return;
                }
                break;
            case 11:
                if (this.playerUnits[this.activeUnit].animFrame == 18) {
                    this.swordEffect.action = 3;
                    this.swordEffect.frame = 0;
                    this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                    this.hurtCount = 4;
                    this.initHurtNumbers(false);
                    this.showHurtNumber(0);
                    this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                    this.enemyUnits[this.targetIndex].actionState = 1;
                }
                if (this.playerUnits[this.activeUnit].animFrame == 21) {
                    this.swordEffect.action = 1;
                    this.swordEffect.frame = 0;
                    this.showHurtNumber(1);
                    this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                }
                if (this.playerUnits[this.activeUnit].animFrame == 23) {
                    this.swordEffect.action = 2;
                    this.swordEffect.frame = 0;
                    this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                    this.showHurtNumber(2);
                    this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                    this.enemyUnits[this.targetIndex].actionState = 1;
                }
                if (this.playerUnits[this.activeUnit].animFrame == 25) {
                    this.swordEffect.action = 4;
                    this.swordEffect.frame = 0;
                    this.showHurtNumber(3);
                    this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                    return;
                }
                break;
            case 12:
                if (this.playerUnits[this.activeUnit].animFrame == 16) {
                    this.hurtCount = this.countActiveEnemies();
                    this.initHurtNumbers(false);
                    this.showHurtNumber(0);

                    for (int idx = 0; idx < this.enemyCount; ++idx) {
                        if (this.enemyUnits[idx].alive) {
                            this.enemyUnits[idx].setAnimation((byte) 1);
                            this.enemyUnits[idx].actionState = 1;
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reveals damage and heal numbers at set animation frames, chosen by hero type; type 2 is
     * handled in drawHero2Anim.
     */
    private void drawSkillAnim(Graphics graphics) {
        switch (this.playerUnits[this.activeUnit].typeId) {
            case 0:
                // Hero 0: the normal swing hits on frames 5 and 11 and the crit swing on 7 and 14,
                // with an evading enemy sliding left on the first. Skill animations 8, 9 and 12
                // hit the target on their listed frames, and 10 and 11 hit every living enemy.
                switch (this.playerUnits[this.activeUnit].animation) {
                    case 6:
                        if (this.playerUnits[this.activeUnit].animFrame == 5) {
                            if (this.enemyEvaded) {
                                this.enemyUnits[this.targetIndex].shift(-this.enemyDodgeShift, 0);
                            } else {
                                this.swordEffect.action = 3;
                                this.swordEffect.frame = 0;
                                this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY - 10);
                                this.hurtCount = 2;
                                this.initHurtNumbers(false);
                                this.showHurtNumber(0);
                                this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                                this.enemyUnits[this.targetIndex].actionState = 1;
                            }
                        }
                        if (this.playerUnits[this.activeUnit].animFrame == 11 && !this.enemyEvaded) {
                            this.swordEffect.action = 1;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY - 20);
                            this.showHurtNumber(1);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        break;
                    case 7:
                        if (this.playerUnits[this.activeUnit].animFrame == 7) {
                            if (this.enemyEvaded) {
                                this.enemyUnits[this.targetIndex].shift(-this.enemyDodgeShift, 0);
                            } else {
                                this.swordEffect.action = 3;
                                this.swordEffect.frame = 0;
                                this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY - 10);
                                this.hurtCount = 2;
                                this.initHurtNumbers(false);
                                this.showHurtNumber(0);
                                this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                                this.enemyUnits[this.targetIndex].actionState = 1;
                            }
                        }
                        if (this.playerUnits[this.activeUnit].animFrame == 14 && !this.enemyEvaded) {
                            this.swordEffect.action = 1;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX, this.enemyUnits[this.targetIndex].posY - 20);
                            this.showHurtNumber(1);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        break;
                    case 8:
                        if (this.playerUnits[this.activeUnit].animFrame == 3) {
                            this.hurtCount = 2;
                            this.initHurtNumbers(false);
                            this.showHurtNumber(0);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                        }
                        if (this.playerUnits[this.activeUnit].animFrame == 11) {
                            this.showHurtNumber(1);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        break;
                    case 9:
                        if (this.playerUnits[this.activeUnit].animFrame == 3) {
                            this.hurtCount = 3;
                            this.initHurtNumbers(false);
                            this.showHurtNumber(0);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                        }
                        if (this.playerUnits[this.activeUnit].animFrame == 5) {
                            this.showHurtNumber(1);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                        }
                        if (this.playerUnits[this.activeUnit].animFrame == 14) {
                            this.showHurtNumber(2);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        break;
                    case 10:
                        if (this.playerUnits[0].animFrame == 31) {
                            this.hurtCount = this.countActiveEnemies();
                            this.initHurtNumbers(false);
                            this.showHurtNumber(0);
                            for (int idx = 0; idx < this.enemyUnits.length; ++idx) {
                                if (this.enemyUnits[idx].alive) {
                                    this.enemyUnits[idx].setAnimation((byte) 1);
                                    this.enemyUnits[idx].actionState = 1;
                                }
                            }
                            return;
                        }
                        break;
                    case 11:
                        if (this.playerUnits[this.activeUnit].animFrame == 4) {
                            this.hurtCount = this.countActiveEnemies();
                            this.initHurtNumbers(false);
                            this.showHurtNumber(0);
                            for (int idx = 0; idx < this.enemyCount; ++idx) {
                                if (this.enemyUnits[idx].alive) {
                                    this.enemyUnits[idx].setAnimation((byte) 1);
                                    this.enemyUnits[idx].actionState = 1;
                                }
                            }
                            return;
                        }
                        break;
                    case 12:
                        if (this.playerUnits[this.activeUnit].animFrame == 19) {
                            this.hurtCount = 1;
                            this.initHurtNumbers(false);
                            this.showHurtNumber(0);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Hero 1: one number per swing. Heal animations 8, 9 and 13 show skill-heal
                // numbers on frame 14, and 13 also marks every hero alive; 10 hits the target on
                // frame 8 and 11 hits every living enemy on frames 7 and 12.
                switch (this.playerUnits[this.activeUnit].animation) {
                    case 6:
                        if (this.playerUnits[this.activeUnit].animFrame == 5) {
                            if (this.enemyEvaded) {
                                this.enemyUnits[this.targetIndex].shift(-this.enemyDodgeShift, 0);
                                return;
                            }
                            this.hurtCount = 1;
                            this.initHurtNumbers(false);
                            this.showHurtNumber(0);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                            return;
                        }
                        break;
                    case 7:
                        if (this.playerUnits[this.activeUnit].animFrame == 7) {
                            if (this.enemyEvaded) {
                                this.enemyUnits[this.targetIndex].shift(-this.enemyDodgeShift, 0);
                                return;
                            }
                            this.hurtCount = 1;
                            this.initHurtNumbers(false);
                            this.showHurtNumber(0);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                            this.swordEffect.action = 3;
                            this.swordEffect.frame = 0;
                            this.swordEffect.drawAndAdvanceFrame(graphics, this.enemyUnits[this.targetIndex].posX - 5, this.enemyUnits[this.targetIndex].posY - 15);
                            return;
                        }
                        break;
                    case 8:
                        if (this.playerUnits[this.activeUnit].animFrame == 14) {
                            this.skillHealCount = 1;
                            this.initSkillHealNumbers();
                            this.showSkillHealNumber(0);
                            return;
                        }
                        break;
                    case 9:
                        if (this.playerUnits[this.activeUnit].animFrame == 14) {
                            this.skillHealCount = this.countActivePlayers();
                            this.initSkillHealNumbers();
                            this.showSkillHealNumber(0);
                            return;
                        }
                        break;
                    case 10:
                        if (this.playerUnits[this.activeUnit].animFrame == 8) {
                            this.hurtCount = 1;
                            this.initHurtNumbers(false);
                            this.showHurtNumber(0);
                            this.enemyUnits[this.targetIndex].setAnimation((byte) 1);
                            this.enemyUnits[this.targetIndex].actionState = 1;
                            return;
                        }
                        break;
                    case 11:
                        if (this.playerUnits[this.activeUnit].animFrame != 7 && this.playerUnits[this.activeUnit].animFrame != 12) {
                            break;
                        }
                        this.hurtCount = this.countActiveEnemies();
                        this.initHurtNumbers(false);
                        this.showHurtNumber(0);
                        for (int idx = 0; idx < this.enemyCount; ++idx) {
                            if (this.enemyUnits[idx].alive) {
                                this.enemyUnits[idx].setAnimation((byte) 1);
                                this.enemyUnits[idx].actionState = 1;
                            }
                        }
                        return;
                    case 13:
                        if (this.playerUnits[this.activeUnit].animFrame == 14) {
                            this.skillHealCount = this.countActivePlayers();
                            this.initSkillHealNumbers();
                            this.showSkillHealNumber(0);
                            for (int idx = 0; idx < this.playerCount; ++idx) {
                                this.playerUnits[idx].alive = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                this.drawHero2Anim(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Picks hero type 1's animation and effect for the chosen action. Skills enter actionState 8,
     * except skill 6, whose actionState 10 lets drawUltimateStart take over; a normal attack
     * starts the run-up (animation and state 2).
     */
    private void setHero1Action() {
        if (this.actionKind == 3) {
            switch (this.skillIndex) {
                case 0:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 9);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.cureEffect.action = 1;
                    this.cureEffect.frame = 0;
                    return;
                case 1:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 8);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.cureEffect.action = 0;
                    this.cureEffect.frame = 0;
                    this.playerUnits[this.activeUnit].actionState = 8;
                    return;
                case 2:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 10);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.thunderEffect.action = 1;
                    this.thunderEffect.frame = 0;
                    this.thunderActive = true;
                    return;
                case 3:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 11);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.baodouEffect.action = 1;
                    this.baodouEffect.frame = 0;
                    return;
                case 4:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 12);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.defenceUpEffect.action = 0;
                    this.defenceUpEffect.frame = 0;
                    return;
                case 5:
                default:
                    return;
                case 6:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 13);
                    this.playerUnits[this.activeUnit].actionState = 10;
                    this.cureEffect.action = 2;
                    this.cureEffect.frame = 0;
            }
        } else if (this.actionKind == 0) {
            this.playerUnits[this.activeUnit].setAnimation((byte) 2);
            this.playerUnits[this.activeUnit].actionState = 2;
        }

    }

    /**
     * Hero type 2: skills 1 and 3 share animation 9 with different effects, skill 6 goes through
     * drawUltimateStart, and index 5 does nothing here.
     */
    private void setHero2Action() {
        if (this.actionKind == 3) {
            switch (this.skillIndex) {
                case 0:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 11);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.mirrorEffect.action = 1;
                    this.mirrorEffect.frame = 0;
                    return;
                case 1:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 9);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.suckBloodEffect.action = 0;
                    this.suckBloodEffect.frame = 0;
                    return;
                case 2:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 12);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.waterEffect.action = 0;
                    this.waterEffect.frame = 0;
                    return;
                case 3:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 9);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.powerUpEffect.action = 0;
                    this.powerUpEffect.frame = 0;
                    return;
                case 4:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 13);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    this.tauntEffect.action = 0;
                    this.tauntEffect.frame = 0;
                    return;
                case 5:
                default:
                    return;
                case 6:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 10);
                    this.playerUnits[this.activeUnit].actionState = 10;
            }
        } else if (this.actionKind == 0) {
            this.playerUnits[this.activeUnit].setAnimation((byte) 2);
            this.playerUnits[this.activeUnit].actionState = 2;
        }

    }

    /**
     * Hero 0: skills 1 to 3 start with the same run-up as a normal attack, and tick picks their
     * swing by skillIndex. Skills 0 and 5 play in place, skill 6 goes through drawUltimateStart,
     * and skill 4 does nothing here.
     */
    private void setHero0Action() {
        if (this.actionKind == 3) {
            switch (this.skillIndex) {
                case 0:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 11);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    return;
                case 1:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 2);
                    this.playerUnits[this.activeUnit].actionState = 2;
                    return;
                case 2:
                    this.playerUnits[this.activeUnit].actionState = 2;
                    this.playerUnits[this.activeUnit].setAnimation((byte) 2);
                    return;
                case 3:
                    this.playerUnits[this.activeUnit].actionState = 2;
                    this.playerUnits[this.activeUnit].setAnimation((byte) 2);
                    return;
                case 4:
                default:
                    return;
                case 5:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 13);
                    this.playerUnits[this.activeUnit].actionState = 8;
                    return;
                case 6:
                    this.playerUnits[this.activeUnit].setAnimation((byte) 10);
                    this.playerUnits[this.activeUnit].actionState = 10;
            }
        } else if (this.actionKind == 0) {
            this.playerUnits[this.activeUnit].setAnimation((byte) 2);
            this.playerUnits[this.activeUnit].actionState = 2;
        }

    }

    /**
     * Enemy animation steps, taken only by the active enemy once its animation ends: the run-up
     * (2) moves it beside the target hero's home and starts the swing (6). After the swing it
     * heads home (3) and an evading hero is moved back. On reaching home (3) or finishing a skill
     * (8) the action is applied and the turn closed; finished hurt poses return to idle for every
     * enemy.
     */
    private void updateEnemyStates() {
        for (int idx = 0; idx < this.enemyCount; ++idx) {
            this.enemyUnits[idx].updateAnimation();
            if (this.enemyUnits[idx].animFinished && this.enemyUnits[idx].actionState == 1) {
                this.enemyUnits[idx].setAnimation((byte) 0);
                this.enemyUnits[idx].actionState = 0;
            }

            if (idx == this.activeEnemy && this.enemyUnits[idx].animFinished) {
                if (this.enemyUnits[idx].actionState == 2) {
                    this.enemyUnits[idx].setAnimation((byte) 6);
                    this.enemyUnits[idx].actionState = 6;
                    this.enemyUnits[idx].moveTo(playerPositions[this.targetIndex][0] - this.enemyUnits[idx].getWidth(), playerPositions[this.targetIndex][1] + 2);
                } else if (this.enemyUnits[idx].actionState == 6) {
                    this.enemyUnits[idx].setAnimation((byte) 3);
                    this.enemyUnits[idx].actionState = 3;
                    this.enemyUnits[idx].moveTo(enemyPositions[this.activeEnemy][0], enemyPositions[this.activeEnemy][1]);
                    if (this.playerEvaded) {
                        this.playerEvaded = false;
                        this.playerUnits[this.targetIndex].moveTo(playerPositions[this.targetIndex][0], playerPositions[this.targetIndex][1]);
                    }
                } else if (this.enemyUnits[idx].actionState == 8) {
                    this.enemyUnits[idx].setAnimation((byte) 0);
                    this.enemyUnits[idx].actionState = 0;
                    this.applyEnemyAction(this.actionKind, this.skillIndex);
                    this.endEnemyAction(this.activeEnemy);
                } else if (this.enemyUnits[idx].actionState == 3) {
                    this.enemyUnits[idx].setAnimation((byte) 0);
                    this.enemyUnits[idx].actionState = 0;
                    this.applyEnemyAction(this.actionKind, this.skillIndex);
                    this.endEnemyAction(this.activeEnemy);
                }
            }
        }

    }

    /**
     * Picks the background and a random enemy type for each slot from the current level's pool of
     * four types, or three for the first group. A level not listed leaves every type at 0 and the
     * background unchanged.
     */
    private void setupEncounter() {
        this.enemyTypes = new int[this.enemyCount];
        if (!"/lingyinxi.m".equals(this.game.levelId) && !"/lingyindong.m".equals(this.game.levelId) && !"/nvwayiji.m".equals(this.game.levelId)) {
            if ("/youzhoubei.m".equals(this.game.levelId)) {
                this.backgroundImage = GameView.loadImage("fightbg", 0);

                for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                    switch (DrawUtil.randomBelow(4, true)) {
                        case 0:
                            this.enemyTypes[idx] = 4;
                            break;
                        case 1:
                            this.enemyTypes[idx] = 11;
                            break;
                        case 2:
                            this.enemyTypes[idx] = 8;
                            break;
                        case 3:
                            this.enemyTypes[idx] = 17;
                            break;
                        default:
                            break;
                    }
                }
            } else if ("/chengzhuzhai.m".equals(this.game.levelId)) {
                this.backgroundImage = GameView.loadImage("fightbg", 0);

                for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                    this.enemyTypes[idx] = 11;
                }
            } else if ("/suidao.m".equals(this.game.levelId)) {
                this.backgroundImage = GameView.loadImage("fightbgcave", 0);

                for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                    switch (DrawUtil.randomBelow(2, true)) {
                        case 0:
                            this.enemyTypes[idx] = 4;
                            break;
                        case 1:
                            this.enemyTypes[idx] = 17;
                            break;
                        default:
                            break;
                    }
                }
            } else if ("/changbaishanxi.m".equals(this.game.levelId)) {
                this.backgroundImage = GameView.loadImage("fightbgsnow", 0);

                for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                    switch (DrawUtil.randomBelow(4, true)) {
                        case 0:
                            this.enemyTypes[idx] = 18;
                            break;
                        case 1:
                            this.enemyTypes[idx] = 26;
                            break;
                        case 2:
                            this.enemyTypes[idx] = 8;
                            break;
                        case 3:
                            this.enemyTypes[idx] = 12;
                            break;
                        default:
                            break;
                    }
                }
            } else if ("/changbaishannan.m".equals(this.game.levelId)) {
                this.backgroundImage = GameView.loadImage("fightbgsnow", 0);

                for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                    switch (DrawUtil.randomBelow(4, true)) {
                        case 0:
                            this.enemyTypes[idx] = 18;
                            break;
                        case 1:
                            this.enemyTypes[idx] = 26;
                            break;
                        case 2:
                            this.enemyTypes[idx] = 9;
                            break;
                        case 3:
                            this.enemyTypes[idx] = 12;
                            break;
                        default:
                            break;
                    }
                }
            } else if (!"/dongtingxi.m".equals(this.game.levelId) && !"/dongtingdong.m".equals(this.game.levelId)) {
                if (!"/tiankongxi.m".equals(this.game.levelId) && !"/hundungu.m".equals(this.game.levelId)) {
                    if ("/huangchengbei.m".equals(this.game.levelId)) {
                        this.backgroundImage = GameView.loadImage("fightbg", 0);

                        for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                            switch (DrawUtil.randomBelow(4, true)) {
                                case 0:
                                    this.enemyTypes[idx] = 15;
                                    break;
                                case 1:
                                    this.enemyTypes[idx] = 21;
                                    break;
                                case 2:
                                    this.enemyTypes[idx] = 35;
                                    break;
                                case 3:
                                    this.enemyTypes[idx] = 38;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if ("/yinxinglin.m".equals(this.game.levelId)) {
                        this.backgroundImage = GameView.loadImage("fightbg", 0);

                        for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                            switch (DrawUtil.randomBelow(4, true)) {
                                case 0:
                                    this.enemyTypes[idx] = 27;
                                    break;
                                case 1:
                                    this.enemyTypes[idx] = 16;
                                    break;
                                case 2:
                                    this.enemyTypes[idx] = 6;
                                    break;
                                case 3:
                                    this.enemyTypes[idx] = 23;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (!"/gumuwai.m".equals(this.game.levelId) && !"/yiceng.m".equals(this.game.levelId) && !"/erceng.m".equals(this.game.levelId)) {
                        if ("/jinzhouxi.m".equals(this.game.levelId)) {
                            this.backgroundImage = GameView.loadImage("fightbg", 0);

                            for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                                switch (DrawUtil.randomBelow(4, true)) {
                                    case 0:
                                        this.enemyTypes[idx] = 36;
                                        break;
                                    case 1:
                                        this.enemyTypes[idx] = 31;
                                        break;
                                    case 2:
                                        this.enemyTypes[idx] = 40;
                                        break;
                                    case 3:
                                        this.enemyTypes[idx] = 25;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if ("/yanmodongnan.m".equals(this.game.levelId) || "/jinzhouer.m".equals(this.game.levelId)) {
                            this.backgroundImage = GameView.loadImage("fightbgcave", 0);

                            for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                                switch (DrawUtil.randomBelow(4, true)) {
                                    case 0:
                                        this.enemyTypes[idx] = 28;
                                        break;
                                    case 1:
                                        this.enemyTypes[idx] = 31;
                                        break;
                                    case 2:
                                        this.enemyTypes[idx] = 32;
                                        break;
                                    case 3:
                                        this.enemyTypes[idx] = 37;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    } else {
                        if ("/gumuwai.m".equals(this.game.levelId)) {
                            this.backgroundImage = GameView.loadImage("fightbg", 0);
                        } else {
                            this.backgroundImage = GameView.loadImage("fightbgcave", 0);
                        }

                        for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                            switch (DrawUtil.randomBelow(4, true)) {
                                case 0:
                                    this.enemyTypes[idx] = 39;
                                    break;
                                case 1:
                                    this.enemyTypes[idx] = 34;
                                    break;
                                case 2:
                                    this.enemyTypes[idx] = 30;
                                    break;
                                case 3:
                                    this.enemyTypes[idx] = 24;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    this.backgroundImage = GameView.loadImage("fightbg", 0);

                    for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                        switch (DrawUtil.randomBelow(4, true)) {
                            case 0:
                                this.enemyTypes[idx] = 29;
                                break;
                            case 1:
                                this.enemyTypes[idx] = 20;
                                break;
                            case 2:
                                this.enemyTypes[idx] = 14;
                                break;
                            case 3:
                                this.enemyTypes[idx] = 33;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                this.backgroundImage = GameView.loadImage("fightbg", 0);

                for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                    switch (DrawUtil.randomBelow(4, true)) {
                        case 0:
                            this.enemyTypes[idx] = 19;
                            break;
                        case 1:
                            this.enemyTypes[idx] = 13;
                            break;
                        case 2:
                            this.enemyTypes[idx] = 5;
                            break;
                        case 3:
                            this.enemyTypes[idx] = 22;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            this.backgroundImage = GameView.loadImage("fightbg", 0);

            for (int idx = 0; idx < this.enemyTypes.length; ++idx) {
                switch (DrawUtil.randomBelow(3, true)) {
                    case 0:
                        this.enemyTypes[idx] = 3;
                        break;
                    case 1:
                        this.enemyTypes[idx] = 7;
                        break;
                    case 2:
                        this.enemyTypes[idx] = 10;
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Shop cursor over at most eight visible rows; past the last visible row, down scrolls
     * instead. With 23 items the scroll offset stops at 15, where row 7 shows item 22. Confirm
     * prepares a purchase and opens the quantity box.
     */
    private void moveMenuCursor(int itemCount) {
        if (GameView.isKeyUp()) {
            if (this.menuCursor > 0) {
                --this.menuCursor;
            } else if (MenuScreen.scrollOffset > 0) {
                --MenuScreen.scrollOffset;
            }

            MenuScreen.resetTextScroll();
            return;
        }
        if (GameView.isKeyDown()) {
            // At most eight rows are visible at once.
            if (this.menuCursor < (8 > itemCount ? itemCount - 1 : 7)) {
                ++this.menuCursor;
            } else if (this.menuCursor + MenuScreen.scrollOffset < itemCount - 1) {
                ++MenuScreen.scrollOffset;
            }

            MenuScreen.resetTextScroll();
            return;
        }
        if (!GameView.isKeyLeft() && !GameView.isKeyRight()) {
            if (GameView.isKeyFire() || GameView.isKeyConfirm()) {
                MenuScreen.resetTextScroll();
                this.game.menuHandler.prepareBuy(this.shopItems, this.menuCursor);
                sceneState = 40;
                return;
            }
            if (GameView.isKeyCancel()) {
                MenuScreen.resetTextScroll();
                sceneState = 1;
                this.menuCursor = 0;
                MenuScreen.scrollOffset = 0;
            }
        }

    }

    /**
     * Sets each hero's pose from HP: fallen heroes to 4, those below a third of max HP to 5,
     * others to idle.
     */
    private void resetUnitStates() {
        for (int idx = 0; idx < this.playerCount; ++idx) {
            if (this.playerUnits[idx].alive) {
                if (this.playerUnits[idx].stats[1] < this.playerUnits[idx].getMaxHp() / 3) {
                    this.playerUnits[idx].setAnimation((byte) 5);
                    this.playerUnits[idx].actionState = 5;
                } else {
                    this.playerUnits[idx].setAnimation((byte) 0);
                    this.playerUnits[idx].actionState = 0;
                }
            } else {
                this.playerUnits[idx].setAnimation((byte) 4);
                this.playerUnits[idx].actionState = 4;
            }
        }

    }

    /**
     * Applies the poison damage stored by endPlayerAction, then continues as after any hero
     * action.
     */
    private void poisonPlayersAndAdvance() {
        this.applyPlayerDamage();
        this.advanceTurn();
    }

    /**
     * Applies the poison damage stored by endEnemyAction, then continues the enemy phase.
     */
    private void poisonEnemiesAndAdvance() {
        this.applyEnemyDamage();
        this.advanceEnemyTurn();
    }

    /**
     * Fully restores every hero, gives back action points, refreshes poses and returns to hero
     * choice.
     */
    public final void refreshParty() {
        for (int idx = 0; idx < this.playerCount; ++idx) {
            this.playerUnits[idx].restoreAll();
            this.playerUnits[idx].resetTurn();
            updateUnitState(this.playerUnits[idx]);
        }

        sceneState = 0;
    }

    /**
     * Starts the kill-all effect in state 5; render ends the fight when it finishes.
     */
    public final void playKillAllEffect() {
        this.effectPlaying = true;
        this.motorEffect.action = 9;
        this.motorEffect.frame = 0;
        sceneState = 5;
    }

    /**
     * Grants each living hero its pendingExp, captures stats again and resumes the level-up chain,
     * or ends the battle if no hero leveled.
     */
    public final void finishLevelUps() {
        for (int idx = 0; idx < this.playerCount; ++idx) {
            if (this.playerUnits[idx].alive && this.playerUnits[idx].addExp(this.playerUnits[idx].pendingExp)) {
                this.levelUpFlags[this.playerUnits[idx].typeId] = true;
            }
        }

        this.statsAfter = this.collectStats();
        if (this.levelUpFlags[0]) {
            sceneState = 30;
            return;
        }
        if (this.levelUpFlags[1]) {
            sceneState = 31;
            return;
        }
        if (this.levelUpFlags[2]) {
            sceneState = 32;
            return;
        }
        this.endBattle();
    }
}
