/*
 * Runs the whole game on one full-screen MIDP canvas. A background thread loops forever: it reads
 * keys for the current scene, advances the world, repaints synchronously, then sleeps so each pass
 * lasts about frameDelay milliseconds. The static byte scene picks the input branch in run, the
 * update branch in updateWorld and the drawing branch in paint, and most transitions happen by
 * assigning it. Map actors, the hero, party units, the camera and the image cache live in static
 * fields shared with GameState, the menu screens and the battle screens. Tile and actor collision,
 * hero movement with sidestep detours, typewriter dialog, weather particles and record-store save
 * slots are handled here too.
 */
package unnamed;

import com.mobai.client.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * 主游戏视图，管理游戏主循环和渲染的类
 */
public final class GameView extends Canvas implements Runnable {
    //开关
    public boolean paused;
    /**
     * When true, scenes 18, 19 and 23 draw the left and right halves of shopMenuImage in the two
     * bottom corners of the screen.
     */
    public static boolean showCorners = true;
    //全局变量
    public MenuScreen menuHandler;
    private GameMidlet midlet;
    public FaceSprite portrait;
    /**
     * Scene to return to. The suspend screen (70) restores it, and it is also recorded when dialog
     * closes to the map or when the shop scene 91 opens.
     */
    private static byte lastScene;
    public static byte savedResumeScreen = 18;
    /**
     * Starts at -1, which matches no branch in run, updateWorld or paint, until the constructor
     * sets the sound-choice scene 1.
     */
    public static byte scene = -1;
    /**
     * Keyed by resource path and shared by loadImage (Images) and loadAnimation (AnimationSets).
     * Clearing it makes later loads read the resources again, but it does not release images
     * already held in fields.
     */
    public static Hashtable imageCache;
    //输入屏蔽
    public static boolean inputLocked;
    /**
     * Chooses what a Fire or Down press does in scene 11: 0 closes the message through
     * onDialogEnd, and 1 asks the menu handler for the next reward.
     */
    public static byte pendingAction;
    //音乐
    public static MidiPlayer music;
    /**
     * Chosen on the scene 1 screen. While false, playMusic only records the track id and path.
     */
    public static boolean soundOn;
    //地震
    private static boolean shakeActive;
    /**
     * Random shake offsets in pixels. They are regenerated on each drawWorld call and reset to 0
     * once shaking stops.
     */
    private static int shakeX;
    private static int shakeY;
    /**
     * Frames shaken so far, compared against shakeAmount. With setShake(3) and the timer starting
     * at 0, it goes 0, 1, 2, 3, and the frame that finds 3 ends the shake, so four frames are
     * drawn shaken.
     */
    private static int shakeTimer;
    /**
     * Requested duration in frames. -1 never reaches the end test, because that test only runs for
     * values of 0 or more.
     */
    private static int shakeAmount;
    //时间
    private long frameStart;
    private long frameEnd;
    /**
     * Target length of one loop iteration in milliseconds. Timers such as messageTimer and
     * flashTimer advance by this amount on each frame, so they count in milliseconds.
     */
    public static long frameDelay = 100L;
    /**
     * Copied back into frameDelay on every loop pass outside battle unless fastMode is set. Battle
     * scene 15 or battleMode forces 50 ms instead.
     */
    public static long normalFrameDelay = 100L;
    /**
     * While set, run stops restoring normalFrameDelay, so frameDelay keeps whatever value was last
     * assigned, including the 50 ms used in battle.
     */
    public static boolean fastMode;      //快速模式
    //线程
    private Thread gameThread; //游戏逻辑添加为线程
    /**
     * Checked at the top of every loop pass, which then passes moreGames to the midlet's exitApp.
     */
    public boolean exitRequested;
    public boolean moreGames;
    //地图
    public static int animTick; //动画刷新
    //状态
    public int dialogIndex = 0; //对话索引
    /**
     * 0 while the first line is typing, 1 while the second line is typing, and 2 when both lines
     * are fully shown.
     */
    public byte dialogPhase; //对话状态
    /**
     * Characters revealed so far in the line being typed. A '#' marker advances it by two, so the
     * marker and the character it colors appear together.
     */
    public int charIndex; //当前显示到的字符
    /**
     * True once the page is fully visible. The next Fire or Down press then turns the page or
     * closes the dialog instead of completing it.
     */
    public boolean dialogDone; //对话完成
    /**
     * Milliseconds after which scene 11 closes by itself. A value of 0 or less means the scene
     * waits for a Fire or Down press instead.
     */
    public int timerTarget; //规定对话时间
    /**
     * Grows by frameDelay on each scene 11 frame, and onDialogEnd resets it.
     */
    public int timerValue; //当前对话时间
    /**
     * Speaker name drawn in the small panel above the dialog box.
     */
    public String subtitle;
    public static String[] dialogLines;
    //闪烁动画
    private int blinkTick;
    //文字面板
    public static TextGrid textPanel = null;
    public static int textAreaWidth = 240;
    /**
     * When set, scene 11 blacks out the whole screen before drawing the text panel.
     */
    public boolean blackBackdrop; //黑色背景
    /**
     * Scene 11 reads its length whenever textPanel is set, so it must be non-null at those times.
     */
    public static String[] messageLines = null; //消息内容
    //地图绘制
    public TileMap tileMap = null;
    public static String unusedText;
    public static String mapFile;
    /**
     * Moves together with the camera while scene 23 slides the view. enterLevel resets it to 0.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Camera offsets are the negated scroll position: an actor at world x is drawn at x + cameraX.
     * centerCamera therefore stores values of 0 or below.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * loadGame copies the restored camera, hero position and facing into these five fields.
     */
    public int savedCameraX;
    public int savedCameraY;
    public int savedHeroX;
    public int savedHeroY;
    public byte savedDir;
    /**
     * Name of the actor whose block last set blockedByNpc or blockedByMob. A Fire press on the map
     * looks this name up to start that actor's script.
     */
    private String blockerName;
    /**
     * Name of the kind 1 actor whose collision script canMove started.
     */
    public String collidedName;
    /**
     * Set by canMove when the hero bumps a kind 2 or 3 actor, and cleared the next time the hero
     * moves freely.
     */
    public boolean blockedByNpc;
    /**
     * Set when a kind 3 or 6 actor walks into the hero, and cleared the next time any non-hero
     * actor moves freely.
     */
    private boolean blockedByMob;
    /**
     * Set once the hero collides with a kind 1 actor in mode 5. While it is set, canMove refuses
     * every hero move, chooseDirection computes no sidestep, and no further kind 1 collision
     * starts a script.
     */
    public boolean enteredTrigger;
    /**
     * Name of the actor whose scripted walk, when it ends, restores control mode 3.
     */
    public String awaitedWalker;
    //特效
    private Vector overlayEffects = new Vector(20); //特效列表
    /**
     * Holds GameState.currentScript as it was when the level was entered. saveGame stores it, and
     * loadGame runs it again to rebuild the level.
     */
    private String levelScript;
    /**
     * Tile index under the hero's center after the last chooseDirection call. Because of it, a
     * trigger tile's script runs only when the hero enters the tile, not on every step inside it.
     */
    private int lastTile;
    //消息系统
    public String messageText; //消息内容
    /**
     * 3000 ms, which at the default 100 ms frame keeps a message on screen for 30 frames.
     */
    private static int maxMessageTime = 3000;  //max消息时间
    public static int messageTimer; //消息持续时间
    //状态系统
    public GameState gameState; //游戏状态管理器
    //天气
    public int weather; //当前天气
    /**
     * Number of particles created per spawn. Scene 3 lowers it to 1 while the opening animation
     * plays.
     */
    public int particleCount = 20; //天气粒子数
    private Image weatherImage;
    //滑动
    public int slideX;
    public int slideY;
    public int slideStep;
    /**
     * When set, onDialogEnd keeps the current control mode instead of restoring mode 3.
     */
    public boolean fightRunning;
    //战斗
    public BattleScreen2 fightUi;
    //动画队列
    private static short[] sprIds; //动画ID
    //队伍
    public static byte partySize = 1; //队伍大小
    public static PlayerRecord hero; //主角
    /**
     * Up to three active members, each a reference into AllPlayer. removeMember keeps the filled
     * slots packed at the front.
     */
    public static BattleUnit[] party;
    /**
     * One unit per playable character, indexed by id 0 to 2. All three are saved and loaded
     * whether or not they are in the party.
     */
    static BattleUnit[] AllPlayer;
    //动画列表
    public static Vector sprites;
    /**
     * The hero first, then the party followers that shiftTrail places along the hero's recent
     * path.
     */
    public static Vector followers;
    /**
     * Actors waiting to reappear. updateWorld turns each one back into a visible kind 1 actor
     * after 30 counted seconds.
     */
    public static Vector respawnQueue;
    public SpriteAnimator loadingSprite; //动画组
    /**
     * Only [0][8] is read here; it is copied into the script variable named level when a map is
     * entered.
     */
    private static int[][] levelStats = new int[3][9]; //等级统计
    //队伍成员
    public String[] partyNames;
    public int[] partySpriteIds;
    int timeout = 500;
    /**
     * The hero's last nine positions as x, y and direction, newest at index 0. Follower i is
     * placed from slot 4 * i, so the first follower trails four steps behind and the second trails
     * eight.
     */
    int[][] trail = new int[9][3];
    //动画帧
    private byte frameIndex;
    private byte frameCount;
    private AnimationSet expressionSheet;
    //输入
    private int nextFacing;
    /**
     * True once that sidestep has been chosen, so the probes are not repeated on every frame. It
     * is cleared on key release or on a free move.
     */
    private boolean facingSet;
    private int moveCount;
    private static Random random = new Random();
    /**
     * keyReleased only sets these two fields. The loop thread applies the release after handling
     * that pass's input, so a key pressed and released within one frame is still seen.
     */
    private static boolean keyReleasedFlag = false;
    private int lastKey = 0;
    //待处理的方向键
    private static boolean holdUp;
    private static boolean holdDown;
    private static boolean holdLeft;
    private static boolean holdRight;
    //图片资源
    public static Image backgroundImage;       //窗口边框
    public static Image backgroundTiles;
    public static Image equipNameImage;
    public static Image battleUiImage;
    public static Image tempImage;
    private static Image shopMenuImage;    //店菜单
    public static Image shortBorderImage;
    /**
     * Fixed layout margins in pixels, set by the constructor.
     */
    public static int marginA;    //缩进a
    public static int marginB;
    public static int marginC;
    public static int marginD;
    private static Image hpMpLineImage;
    public static Image hpMpStrImage;
    private static Image hpMpLineBgImage;
    public static Image hpMpLine2Image;
    public static Image attrWordImage;
    public static Image numImage;
    public static Image chineseNumberImage;
    private static Image playerNameImage;
    public static Image lvBgImage;
    public static Image[] headImages; //头像图片
    //图标动画
    public static SpriteAnimator tubiaoSprite;
    private static SpriteAnimator arrowSprite; //箭头动画
    public static SpriteAnimator[] statusSprites; //角色状态动画
    //主菜单
    private static Image mainMenuSelectImage; //菜单选择
    private static SpriteAnimator menuSelectSprite; //菜单选择动画
    //tips图片
    public static Image moneyImage;
    public static Image okCancelImage;
    public static Image levelImage;
    public static Image playerTitleImage;
    public static Image wordBgImage;
    public static Image wordBg1Image;
    public static Image menuTitleImage;
    public static Image expFrameImage;
    public static Image expLineImage;
    public static Image arrowImage;
    public static Image yellowArrowImage;
    public static Image arrow3Image;
    public static Image shortButtonImage;
    public static Image longButtonImage;
    //玩家图标
    public static Image[] playerImages;
    //称号动画
    public static SpriteAnimator nicknameSprite;

    /**
     * Logo animation for scene 0. It is released along with the cache when it ends.
     */
    private SpriteAnimator logoSprite; //起始动画
    /**
     * Shown on the sound-choice screen; startLogo releases it.
     */
    private Image splashImage; //启动图片
    /**
     * Title option from 0 to 6, wrapping at both ends.
     */
    private byte titleCursor = 0; //标题选择
    /**
     * Title cover. loadImages loads it, and initLevel and unloadImages release it.
     */
    private Image coverImage; //封面图片
    /**
     * Opening animation, created when the logo ends and released by loadImages.
     */
    private SpriteAnimator cgSprite; //cg动画
    private static int whiteColor = 0xFFFFFF;
    public static int unusedCounter = 0;
    /**
     * fontHeight and all text layout depend on this font.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int fontHeight = font.getHeight();
    //画面特效
    public int flashTimer;
    public int flashColor;  //特效色
    /**
     * Growing rectangle for scene 24. Each frame adds 6 and 8 to the offsets and 12 and 16 to the
     * size. Starting from zero, it stays centered on (119, 158) and passes 320 pixels in height
     * after 21 frames.
     */
    public int flashOffsetX;
    public int flashOffsetY;
    public int flashWidth;
    public int flashHeight;
    //双缓冲
    public static Graphics offscreenGraphics;
    public static Image offscreenImage;
    //波动效果
    public static boolean needsRedraw;
    public static WaveEffect transition; //渐变
    //存档
    public static String[] saveNames = new String[]{"\u5b58\u68631", "\u5b58\u68632", "\u5b58\u68633"}; //存档名
    /**
     * Time text of each slot, filled the same way as the labels.
     */
    public static String[] saveInfos = new String[]{" ", " ", " "}; //存档信息
    public static short[][] shopItems;
    public static int restCost;
    //未用
    public static int unusedInt;
    /**
     * Gray level of the fading title text. It moves in steps of 0x111111, so 15 steps take it from
     * 0 to 0xFFFFFF.
     */
    private int textGrey = 0;
    public boolean fadingIn;
    /**
     * Frames the text is held at full white, counted from 0 to 10.
     */
    private int fadeStep;
    //战斗系统
    public BattleScreen battleUi; //战斗UI
    /**
     * When set, dialog scenes 10 and 11 draw over battleUi and return to scene 60 when closed, and
     * frames run at 50 ms.
     */
    public static boolean battleMode;
    /**
     * Set when a dialog sequence closes, both on the map and in battle, and when a message closes
     * in battle.
     */
    public boolean battleEnded;
    //地图
    public String levelId = null;
    //音乐
    private static String musicPath = null;
    /**
     * Track to restart when leaving the suspend screen, recorded by hideNotify.
     */
    public static byte savedMusicId;
    /**
     * Id of the track last requested through playMusic.
     */
    public static byte musicId;
    /**
     * Set when the opening text has faded out. Scene 3 then plays the opening animation instead of
     * the text.
     */
    private boolean introDone;
    /**
     * Set when the opening animation finished by itself. loadImages then enters the title through
     * the wave transition, while a skipped opening goes straight to the title menu.
     */
    private boolean splashDone;

    /**
     * While set, directions use 9 to 12 instead of 0 to 3, only party member 0 passes walls, and
     * canMove skips actor collisions.
     */
    public static boolean carryMode;
    /**
     * Key 0 on the map toggles carry mode only when carryUnlocked or carryGranted is set.
     * Otherwise it opens the scene 30 prompt.
     */
    public static boolean carryUnlocked;
    public static boolean carryGranted;
    public static boolean levelCapOffer = true;

    //组件
    public static BattleBonus menuController;
    /**
     * Serves scene 91, which Cancel opens from the map.
     */
    public static ShopScreen menuBattle;

    /**
     * One-shot animation that scene 19 plays over the actors listed in GameState.transformations.
     * It is freed when it ends.
     */
    public static PlayerRecord transformSprite;

    //默认构造函数，初始化游戏视图
    public GameView(GameMidlet midlet) {
        this.midlet = midlet;
        soundOn = false;
        setFullScreenMode(true);
        this.menuHandler = new MenuScreen();
        menuController = new BattleBonus(this);
        menuBattle = new ShopScreen();
        marginA = 32;
        marginB = 56;
        marginC = 176;
        marginD = 208;
        //初始化图片缓存
        imageCache = new Hashtable();
        //游戏状态
        this.gameState = new GameState(this);
        //战斗
        this.fightUi = new BattleScreen2(this);

        //游戏循环
        this.exitRequested = false;
        // The loop thread starts here, before the tables below are read. Until scene becomes 1 it
        // matches no scene branch, and scene 1 only waits for a key.
        this.gameThread = new Thread(this);
        this.gameThread.start();

        if (this.splashImage == null) {
            this.splashImage = loadImage("sp", 0);
        }
        animTick = 0;//动画刷新为0

        scene = 1; //声音选择
        // Each table loader prints and swallows its own errors. A missing or short resource
        // therefore leaves the matching arrays unset or partly filled while startup continues.
        loadSprTable();//加载动画队列
        Inventory.load();
        loadFightSprites();//加载战斗动画队列
        Skill.load();

        loadFaceSprites();//加载面部动画队列
        DataTable.load();
        MissionData.load();
        //读取存档
        readSaveSlot(0);
        readSaveSlot(1);
        readSaveSlot(2);
    }
    //读取存档
    private static void readSaveSlot(int slotIndex) {
        // Fills one slot's label and time text from its record store. Opening with create set
        // makes an empty store for an unused slot, which returns with the defaults kept. Only the
        // first two strings of the record are read, and any record-store or stream error is
        // printed and leaves the defaults.
        try {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("sot" + slotIndex, true))
                    .getNumRecords() <= 0) {
                rs.closeRecordStore();
                return;
            }

            // A slot holds exactly one record. saveGame adds it to the empty store and then
            // replaces it, so that record is always id 1.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream ds = new DataInputStream(bytes);
            saveNames[slotIndex] = ds.readUTF();
            saveInfos[slotIndex] = ds.readUTF();
            return;
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //加载动画队列
    private void loadSprTable() {
        // Reads spr.tbd: an int record count, then for each record a short id and three UTF
        // strings for name, action and image. If the resource is missing, getResourceAsStream
        // gives null, the first read throws, and the catch below prints the error.
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream(this.getClass().getResourceAsStream("/spr.tbd"));
            int recordCount = inputStream.readInt();
            GameView.sprIds = new short[recordCount];
            PlayerRecord.sprNames = new String[recordCount];
            PlayerRecord.sprActions = new String[recordCount];
            PlayerRecord.sprImages = new String[recordCount];
            for (int i = 0; i < recordCount; ++i) {
                GameView.sprIds[i] = inputStream.readShort();
                PlayerRecord.sprNames[i] = inputStream.readUTF();
                PlayerRecord.sprActions[i] = inputStream.readUTF();
                PlayerRecord.sprImages[i] = inputStream.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //加载面部动画队列
    private void loadFaceSprites() {
        // Same layout as spr.tbd, except the short id is read and dropped, so a face is identified
        // by its position in the file.
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream(this.getClass().getResourceAsStream("/faceSpr.tbd"));
            int recordCount = inputStream.readInt();
            FaceSprite.faceNames = new String[recordCount];
            FaceSprite.faceActions = new String[recordCount];
            FaceSprite.faceImages = new String[recordCount];
            for (int i = 0; i < recordCount; ++i) {
                inputStream.readShort();
                FaceSprite.faceNames[i] = inputStream.readUTF();
                FaceSprite.faceActions[i] = inputStream.readUTF();
                FaceSprite.faceImages[i] = inputStream.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the sound-choice screen. It drops the splash image, creates the logo animation,
     * starts track 4 and switches to scene 0, where paint plays the logo. With sound off,
     * playMusic only records the track.
     */
    private void startLogo() {
        //释放资源
        if (this.splashImage != null) {
            this.splashImage = null;
        }
        //logo动画
        if (this.logoSprite == null) {
            this.logoSprite = new SpriteAnimator("mblogo", "mglogo");
        }
        playMusic((byte) 4); //开启音乐
        animTick = 0;
        // Scene 0 has no input branch in run; paint moves on to scene 3 when the logo ends.
        scene = 0;
    }
    //游戏启动
    public final void startGame(boolean hasSave, int saveIndex) {
        // Both paths reset the inventory and start a fresh script queue. A new game sets control
        // mode 3 before initLevel runs the start script, and a loaded game makes the hero visible
        // after initLevel restores it.
        animTick = 0;
        Inventory.reset();
        if (hasSave) {
            GameState.scriptQueue = new Vector(90);
            initLevel(true, saveIndex);
            hero.visible = true;
        } else {
            GameState.scriptQueue = new Vector(90);
            GameState.setMode(3);
            initLevel(false, saveIndex);
        }

    }
    //第一次启动需要初始化的
    private void initLevel(boolean hasSave, int saveIndex) {
        // Builds a fresh world. Scene 5 shows the loading screen, the actor lists, hero and three
        // units are recreated, and the camera and game state are reset. Then either the start
        // script runs or a slot is loaded (which ends in scene 18), the weather image loads,
        // gameState.begin starts play, and the title cover is released.
        animTick = 0;
        MenuScreen.initLoading(this);
        MenuScreen.loadLoadingTexts(this);

        scene = 5;
        this.gameState.loadedFromSave = hasSave;
        //初始化列表
        followers = new Vector(3);
        // Actor lists are created fresh for each session; enterLevel later empties them rather
        // than recreating them.
        sprites = new Vector(40);
        respawnQueue = new Vector(20);

        //主角色
        partySize = 1;
        // The hero starts hidden here; only the loaded-game path in startGame shows it.
        hero = (new PlayerRecord(0));
        hero.kind = 0;
        hero.visible = false;
        // Units are created before loadGame, which writes their stats and picks party members by
        // id.
        AllPlayer = new BattleUnit[3];
        party = new BattleUnit[3];
        for (int i = 0; i < AllPlayer.length; i++) {
            AllPlayer[i] = new BattleUnit(i);
        }
        party[0] = AllPlayer[0]; //主角
        // The menu's hero and target choices may point past the new party.
        this.menuHandler.heroIndex = this.menuHandler.targetIndex = 0;
        //相机
        cameraY = 0;
        cameraX = 0;
        this.gameState.reset();
        //地图
        if (!hasSave) {
            this.weatherImage = loadImage("weather", 0);
            this.gameState.runScript("/start.s");
        } else {
            loadGame(saveIndex);
        }
        this.weatherImage = loadImage("weather", 0);
        // begin runs after either path, so it sees the freshly started or restored state.
        this.gameState.begin();
        this.coverImage = null;
    }

    //游戏图片加载
    public final void loadImages() {
        //释放CG动画
        if (this.cgSprite != null) {
            this.cgSprite = null;
        }
        // Each resource below loads only if its field is still null, so repeated calls reuse what
        // is already there. After the images, the method tears down the play session (party,
        // units, actor lists, hero, cache) and enters the title screen, through the wave
        // transition if the opening animation ran to its end.
        if (this.loadingSprite == null) {
            this.loadingSprite = new SpriteAnimator("mr1", "mr1,zuoji");
        }

        //图片
        if (backgroundImage == null) {
            backgroundImage = loadImage("ui_frame", 0);
        }
        if (backgroundTiles == null) {
            backgroundTiles = loadImage("ui_frame_lace", 0);
        }
        if (battleUiImage == null) {
            battleUiImage = loadImage("img_battle_ui", 0);
        }
        // tempImage is dropped on every call rather than loaded.
        tempImage = null;
        if (shopMenuImage == null) {
            shopMenuImage = loadImage("ui_menu_shop", 0);
        }
        if (shortBorderImage == null) {
            shortBorderImage = loadImage("ui_short_border", 0);
        }
        if (hpMpLineImage == null) {
            hpMpLineImage = loadImage("hp_mp_angry_line", 0);
        }
        if (hpMpLine2Image == null) {
            hpMpLine2Image = loadImage("ui_hp_mp_angry_line2", 0);
        }
        if (hpMpStrImage == null) {
            hpMpStrImage = loadImage("hp_mp_angry_str", 0);
        }
        if (hpMpLineBgImage == null) {
            hpMpLineBgImage = loadImage("hp_mp_angry_line_bg", 0);
        }
        if (expFrameImage == null) {
            expFrameImage = loadImage("ui_exp_frame", 0);
        }
        if (expLineImage == null) {
            expLineImage = loadImage("ui_exp_line", 0);
        }
        if (numImage == null) {
            numImage = loadImage("ui_num", 0);
        }
        if (chineseNumberImage == null) {
            chineseNumberImage = loadImage("ui_chinese_number", 0);
        }
        if (lvBgImage == null) {
            lvBgImage = loadImage("ui_lv_bg", 0);
        }
        if (playerNameImage == null) {
            playerNameImage = loadImage("ui_player_name", 0);
        }
        if (attrWordImage == null) {
            attrWordImage = loadImage("ui_attr_word", 0);
        }
        if (equipNameImage == null) {
            equipNameImage = loadImage("ui_equit_name", 0);
        }

        //头像
        if (headImages == null) {
            String[] headNames = new String[]{"b_head_brf", "b_head_lyr", "b_head_lkx"};
            GameView.headImages = new Image[headNames.length];
            for (int i = 0; i < GameView.headImages.length; ++i) {
                GameView.headImages[i] = loadImage(headNames[i], 0);
            }
        }

        //动画组
        if (tubiaoSprite == null) {
            tubiaoSprite = new SpriteAnimator("ui_tubiao", "ui_tubiao,fightcenterframe,arrow2");
        }
        if (arrowSprite == null) {
            arrowSprite = new SpriteAnimator("down_arrow", "down_arrow");
        }
        if (statusSprites == null) {
            String[][] statusNames = new String[][]{{"c_status_bairuofei", "brf_body,er1,c_status_bg"},
                    {"c_status_liyuer", "lye_body,er2,c_status_bg"}, {"c_status_linkexin", "er3,c_status_bg,lin_body"}};
            statusSprites = new SpriteAnimator[3];

            for (int i = 0; i < statusSprites.length; ++i) {
                statusSprites[i] = new SpriteAnimator(statusNames[i][0], statusNames[i][1]);
            }
        }

        if (arrowImage == null) {
            arrowImage = loadImage("ui_arrow", 0);
        }
        if (yellowArrowImage == null) {
            yellowArrowImage = loadImage("ui_yellow_arrow", 0);
        }
        if (arrow3Image == null) {
            arrow3Image = loadImage("arrow3", 0);
        }

        if (shortButtonImage == null) {
            shortButtonImage = loadImage("ui_short_button", 0);
        }
        if (longButtonImage == null) {
            longButtonImage = loadImage("ui_long_button", 0);
        }

        if (mainMenuSelectImage == null) {
            mainMenuSelectImage = loadImage("ui_main_menu_select", 0);
        }
        if (menuSelectSprite == null) {
            menuSelectSprite = new SpriteAnimator("main_menu_select", "main_menu_select");
        }

        //封面
        if (this.coverImage == null) {
            this.coverImage = loadImage("cover", 0);
        }
        if (levelImage == null) {
            levelImage = loadImage("ui_level", 0);
        }
        if (playerTitleImage == null) {
            playerTitleImage = loadImage("ui_player_title", 0);
        }

        if (moneyImage == null) {
            moneyImage = loadImage("ui_money", 0);
        }
        if (wordBgImage == null) {
            wordBgImage = loadImage("ui_word_bg", 0);
        }
        if (wordBg1Image == null) {
            wordBg1Image = loadImage("ui_word_bg1", 0);
        }
        if (menuTitleImage == null) {
            menuTitleImage = loadImage("ui_menu_title", 0);
        }

        if (nicknameSprite == null) {
            nicknameSprite = new SpriteAnimator("nickname", "nicknamebg,nicknamefont");
        }

        if (expressionSheet == null) {
            expressionSheet = loadAnimation("expression", new String[]{"expression"}, false);
        }

        //ok  cancel  图片
        if (okCancelImage == null) {
            okCancelImage = loadImage("ui_ok_cancel", 0);
        }
        if (playerImages == null) {
            playerImages = new Image[3];
            String[] playerNames = new String[]{"ui_player_1", "ui_player_2", "ui_player_3"};

            for (int i = 0; i < playerNames.length; ++i) {
                playerImages[i] = loadImage(playerNames[i], 0);
            }
        }



        //释放
        if (party != null) {
            // party and AllPlayer both have three slots, so AllPlayer.length bounds both loops.
            for (int i = 0; i < AllPlayer.length; i++) {
                party[i] = null;
            }
            party = null;
        }
        if (AllPlayer != null) {
            for (int i = 0; i < AllPlayer.length; i++) {
                AllPlayer[i] = null;
            }
            AllPlayer = null;
        }
        if (this.partyNames != null) {
            for (int i = 0; i < this.partyNames.length; i++) {
                this.partyNames[i] = null;
            }
            this.partyNames = null;
        }
        this.partySpriteIds = null;

        // disposeAll resets each element through SpriteAnimator before emptying the list.
        disposeAll(followers);
        disposeAll(sprites);
        disposeAll(respawnQueue);

        if (hero != null) {
            hero.reset();
            hero = null;
        }
        // Images loaded above with type 0 were never put in the cache, so clearing it leaves them
        // in their fields.
        imageCache.clear();

        // A finished opening renders the cover into a fresh back buffer and hands it to WaveEffect
        // for scene 25. A skipped opening shows the title menu in scene 4 at once.
        if (this.splashDone) {
            offscreenImage = Image.createImage(240, 320);
            offscreenGraphics = offscreenImage.getGraphics();
            drawCover(offscreenGraphics);
            transition = new WaveEffect(offscreenImage);
            animTick = 0;
            this.titleCursor = 0;
            MenuScreen.setState((byte) 100); //加载场景
            scene = 25;
        } else {
            MenuScreen.setState((byte) 100); //显示封面
            scene = 4;
        }

    }

    public final void handleDefeat() {
        loadImages();
    }
     //菜单按键处理
    public final void handleMenuInput(boolean flag) {

        // Left or Up moves the title cursor back and Right or Down moves it forward, both wrapping
        // within 0 to 6. Keys are queried in this order, so a Left press is taken before Up is
        // tested. Confirm or Fire acts on the cursor: option 0 starts a new game, options 1 to 4
        // open menu states 101 to 104 in scene 4 (option 4 also adds a dark overlay), option 5
        // exits, and option 6 sets state 105 without changing the scene.
        if (!isKeyLeft() && !isKeyUp()) {
            if (!isKeyRight() && !isKeyDown()) {
                if (isKeyConfirm() || isKeyFire()) {
                    // Adding 30 maps cursor values 0 to 6 onto cases 30 to 36.
                    switch (this.titleCursor + 30) {
                        case 30: //开始游戏
                            this.startGame(false, 0);
                            break;
                        case 31:
                            MenuScreen.setState((byte) 101);
                            scene = 4;
                            break;
                        case 32:
                            MenuScreen.setState((byte) 102);
                            scene = 4;
                            break;
                        case 33:
                            MenuScreen.setState((byte) 103);
                            scene = 4;
                            break;
                        case 34:
                            MenuScreen.createOverlay(240, 100, 0xAA000000);
                            MenuScreen.setState((byte) 104);
                            scene = 4;
                            break;
                        case 35://退出
                            this.midlet.exitApp(true);
                            break;
                        case 36:
                            MenuScreen.setState((byte) 105);
                    }
                }
            } else {
                menuSelectSprite.setAction((byte) 2);
                if (this.titleCursor < 6) {
                    ++this.titleCursor;
                } else {
                    this.titleCursor = 0;
                }
            }
        } else {
            menuSelectSprite.setAction((byte) 1);
            if (this.titleCursor > 0) {
                --this.titleCursor;
            } else {
                this.titleCursor = 6;
            }
        }
    }
    //场景更新
    private void updateWorld() {

        // Scenes 5 and 18 let the script engine run before actors move. The actor work below runs
        // only for scenes above 9.
        int i;
        switch (GameView.scene) {
            case 5:
            case 18:
                this.gameState.update();
                break;
        }

        //动画帧

        if (GameView.scene > 9) {

            //重生队列更新
            if (GameView.respawnQueue != null) {
                // Wall time spent in scenes other than 18 is added to accumTime, measured from
                // lastTick, which scene 18 resets to 0. The test below compares now minus
                // accumTime with 30 s, so that added time pushes the respawn later and only time
                // spent in scene 18 counts toward it. Battle scene 15 never respawns anyone.
                for (i = 0; i < GameView.respawnQueue.size(); ++i) {
                    PlayerRecord record = (PlayerRecord) GameView.respawnQueue.elementAt(i);
                    if (GameView.scene != 18) {
                        if (record.lastTick == 0L) {
                            record.lastTick = System.currentTimeMillis();
                        } else {
                            long curTime = System.currentTimeMillis();
                            record.accumTime += curTime - record.lastTick;
                            record.lastTick = curTime;
                        }
                    } else {
                        record.lastTick = 0L;
                    }

                    if ((System.currentTimeMillis() - record.accumTime) / 1000L > 30L && GameView.scene != 15) {
                        // A respawned actor becomes a visible kind 1 actor again and leaves the
                        // queue.
                        record.kind = 1;
                        record.visible = true;
                        record.lastTick = 0L;
                        GameView.respawnQueue.removeElementAt(i);
                    }
                }
            }


            GameView.animTick = GameView.animTick < 3 ? GameView.animTick + 1 : 0;
            this.frameIndex = (byte) (this.frameIndex >= this.frameCount - 1 ? 0 : this.frameIndex + 1);
            // moved is cleared before any actor moves, so only actors moved during this frame play
            // a walking animation at the end of the loop.
            if (GameView.sprites != null) {
                for (i = 0; i < GameView.sprites.size(); ++i) {
                    PlayerRecord record = (PlayerRecord) GameView.sprites.elementAt(i);
                    record.moved = false;
                }
            }
            //按住方向键时移动主角
            if (GameView.scene == 18 && GameState.mode == 5) {
                if (hero.kind != 4 && hero.visible && !GameView.inputLocked) {
                    if (GameView.holdUp) {
                        this.chooseDirection(0);
                    } else if (GameView.holdRight) {
                        this.chooseDirection(3);
                    } else if (GameView.holdLeft) {
                        this.chooseDirection(2);
                    } else if (GameView.holdDown) {
                        this.chooseDirection(1);
                    }
                }
            }

            // Menu scenes 30, 90 and 91 freeze every actor, including its animation.
            if (GameView.scene != 30 && GameView.scene != 90 && GameView.scene != 91 && sprites != null) {
                for (int j = 0; j < sprites.size(); ++j) {
                    PlayerRecord record = (PlayerRecord) sprites.elementAt(j);
                    if (record.active) {
                        // A scripted walk continues while moveSteps, counted up from its current
                        // value, is at most moveLimit. From 0 with a limit of 3, the actor steps
                        // four times and stops on the fifth frame.
                        if (record.moveSteps++ <= record.moveLimit) {
                            // 普通移动
                            if (record.kind == 0) {
                                // chooseDirection always moves the hero, so a scripted walk on a
                                // kind 0 record drives the hero, the camera and the followers.
                                chooseDirection(record.moveDir);
                            } else {
                                record.face(record.moveDir);//直接移动
                                if (canMove(record)) {
                                    record.step(record.direction);  //移动
                                }
                            }
                        } else {
                            record.active = false;
                            // When the scripted walk that ends belongs to awaitedWalker, control mode 3
                            // is restored.
                            if (record.name.equals(awaitedWalker)) {
                                GameState.setMode(3);
                            }
                        }
                    } else {
                        // Kind 1 actors not yet triggered patrol around homeX, homeY. Beyond half
                        // of rangeW or rangeH from home they walk back. Inside that area they
                        // chase only if the hero overlaps both the range box around home and the
                        // chase box around the actor, in mode 5, before any trigger, while the
                        // actor is visible. Otherwise they wander.
                        chase:
                        if (record.kind == 1 && !record.triggered) {
                            boolean inRange = Math.abs(record.x - record.homeX) <= record.rangeW >> 1
                                    && Math.abs(record.y - record.homeY) <= record.rangeH >> 1;
                            if (!inRange) {
                                record.moveToward(record.homeX, record.homeY);
                                moveOrTurn(record); //移动或转向
                            } else {
                                // (width - rangeW) >> 1 centers a box of rangeW on the actor.
                                // Width 32 and rangeW 96 give -32, so the box spans homeX - 32 to
                                // homeX + 64.
                                if (DrawUtil.rectsOverlap(record.homeX + (record.anim.width - record.rangeW >> 1),
                                        record.homeY + (record.anim.height - record.rangeH >> 1), record.rangeW,
                                        record.rangeH, hero.x, hero.y, hero.anim.width, hero.anim.height)
                                        && DrawUtil.rectsOverlap(record.x + (record.anim.width - record.chaseW >> 1),
                                        record.y + (record.anim.height - record.chaseH >> 1), record.chaseW,
                                        record.chaseH, hero.x, hero.y, hero.anim.width, hero.anim.height)
                                        && GameState.mode == 5 && !enteredTrigger && record.visible) {
                                    // The target is re-aimed at the hero's center once every
                                    // chaseDelay + 1 frames. Between those frames the actor keeps
                                    // its last heading.
                                    if (record.chaseTick >= record.chaseDelay) {
                                        record.chaseTick = 0;
                                        record.moveToward(hero.x + (hero.anim.width >> 1),
                                                hero.y + (hero.anim.height >> 1));
                                    } else {
                                        ++record.chaseTick;
                                    }
                                    moveOrTurn(record);
                                    // Leaves the block, so a chasing actor skips the random wander
                                    // below.
                                    break chase;
                                }
                                // When randomInRange(0, 10) returns 0, the actor only turns this
                                // frame. Otherwise it walks, or turns if it is blocked.
                                if (DrawUtil.randomInRange(0, 10) == 0) {
                                    record.face(DrawUtil.randomInRange(0, 4));
                                } else {
                                    moveOrTurn(record);
                                }
                            }
                        }

                        // Kind 6 actors wander except in dialog scene 10, and every wanderLimit
                        // frames they get a chance to change heading.
                        if (record.kind == 6 && GameView.scene != 10 && record.wanderLimit > 0) {
                            moveOrTurn(record);
                            ++record.wanderTick;
                            //换方向
                            if (record.wanderTick >= record.wanderLimit) {
                                record.wanderTick = 0;
                                randomizeFacing(record, 4);
                            }
                        }
                    }

                    // Kind 4 actors and hidden actors always use the idle animation.
                    if (record.moved && record.kind != 4 && record.visible) {
                        record.animateMove(record.direction);
                    } else {
                        record.animateIdle(record.direction);
                    }
                }
            }
        }

        switch (scene) {
            case 3: // logo
                // textGrey climbs 15 steps to white, holds for 11 frames while fadeStep counts to
                // 10, falls 15 steps to black, and the next frame sets introDone. That is about 42
                // frames, just over 4 s at 100 ms a frame, after which paint starts the opening
                // animation.
                if (this.fadingIn) {
                    if (this.textGrey < 0xFFFFFF) {
                        this.textGrey += 0x111111;
                    } else if (this.fadeStep < 10) {
                        ++this.fadeStep;
                    } else {
                        this.fadeStep = 0;
                        this.fadingIn = false;
                    }
                } else if (this.textGrey > 0) {
                    this.textGrey -= 0x111111;
                } else {
                    this.introDone = true;
                }
                break;
            case 10: // 对话层
                if (battleMode) {
                    battleUi.updateBattle();
                }

                // The scene is still 10 unless updateBattle changed it; only then is the arrow
                // blink advanced.
                if (GameView.scene == 10) {
                    if (this.blinkTick++ > 3) {
                        this.blinkTick = 0;
                    }
                    break;
                }
                break;
            case 11: // 对话 菜单
                // frameDelay is in milliseconds, so a timerTarget of 2000 at 100 ms a frame closes
                // the message after 20 frames.
                this.timerValue = (int) (this.timerValue + GameView.frameDelay);
                if (this.timerTarget > 0 && this.timerValue >= this.timerTarget) {
                    this.onDialogEnd();
                }
                break;
            case 12:  // 对话 图像
                if (this.fadingIn) {
                    // Same fade-in, hold and fade-out cycle as scene 3. When it ends, control goes
                    // back to the script through gameState.update.
                    if (this.textGrey < 0xFFFFFF) {
                        this.textGrey += 0x111111;
                    } else if (this.fadeStep < 10) {
                        ++this.fadeStep;
                    } else {
                        this.fadeStep = 0;
                        this.fadingIn = false;
                    }
                } else if (this.textGrey > 0) {
                    this.textGrey -= 0x111111;
                } else {
                    // Called on every frame while textGrey stays at 0, until the script leaves
                    // scene 12.
                    this.gameState.update();
                }
                break;
            case 19:
                // Scene 19 is left from drawActors, when the transformation animation ends.
                scene = 19;
                break;
            case 15: // 战斗
                this.fightUi.tick();
                break;
            case 23: // 画面滑动
                // Each axis moves toward zero by slideStep, then by the remainder: slideX 50 with
                // slideStep 20 moves 20, 20, then 10. A positive slide lowers cameraX, which
                // scrolls the view right. The frame that finds both values at zero restores mode 3
                // and the map scene.
                if (this.slideX == 0 && this.slideY == 0) {
                    GameState.setMode(3);
                    scene = 18;
                } else {
                    if (this.slideX > 0) {
                        if (this.slideX >= this.slideStep) {
                            this.slideX -= this.slideStep;
                            this.offsetX -= this.slideStep;
                            cameraX -= this.slideStep;
                        } else {
                            this.offsetX -= this.slideX;
                            cameraX -= this.slideX;
                            this.slideX = 0;
                        }
                    }

                    if (this.slideX < 0) {
                        if (this.slideX <= -this.slideStep) {
                            this.slideX += this.slideStep;
                            this.offsetX += this.slideStep;
                            cameraX += this.slideStep;
                        } else {
                            this.offsetX -= this.slideX;
                            cameraX -= this.slideX;
                            this.slideX = 0;
                        }
                    }

                    if (this.slideY > 0) {
                        if (this.slideY >= this.slideStep) {
                            this.slideY -= this.slideStep;
                            this.offsetY -= this.slideStep;
                            cameraY -= this.slideStep;
                        } else {
                            this.offsetY -= this.slideY;
                            cameraY -= this.slideY;
                            this.slideY = 0;
                        }
                    }

                    if (this.slideY < 0) {
                        if (this.slideY <= -this.slideStep) {
                            this.slideY += this.slideStep;
                            this.offsetY += this.slideStep;
                            cameraY += this.slideStep;
                        } else {
                            this.offsetY -= this.slideY;
                            cameraY -= this.slideY;
                            this.slideY = 0;
                        }
                    }
                }
                break;
            case 60: // 战斗模式
                this.battleUi.updateBattle();
                break;
            case 90: // 菜单模式
                menuController.update();
        }

        // update overlay effects 更新特效
        for (i = 0; i < this.overlayEffects.size(); ++i) {
            // Finished systems are dropped here at update time; drawing only skips them.
            if (((ParticleSystem) this.overlayEffects.elementAt(i)).finished) {
                this.overlayEffects.removeElementAt(i);
            } else {
                ((ParticleSystem) this.overlayEffects.elementAt(i)).update();
            }
        }
    }
    //主循环
    public final void run() {
        // One pass of the loop: honor an exit request, handle input for the current scene, apply
        // any key release, update, repaint, and sleep for the rest of the frame.
        while (true) {
            if (this.exitRequested) {
                this.midlet.exitApp(this.moreGames);
            }
            switch (GameView.scene) {
                case 1:
                    // Confirm turns music on and Cancel turns it off; either one continues to the
                    // logo.
                    if (isKeyConfirm()) {
                        soundOn = true;
                        this.startLogo(); //开启音乐
                    } else if (isKeyCancel()) {
                        soundOn = false;
                        this.startLogo();
                    }
                    break;
                case 3:
                    // Cancel skips the opening. With splashDone cleared, loadImages goes straight
                    // to the title menu without the wave.
                    if (isKeyCancel()) {
                        this.splashDone = false;
                        this.textGrey = 0;
                        this.loadImages();
                    }
                    break;
                case 4: //主菜单控制
                case 6: //固定菜单控制
                    // Scenes 4 and 6 share the menu handler; paint draws scene 6 over the map.
                    this.menuHandler.updateScreen(this);
                    break;
                case 7: //商店
                    this.menuHandler.updateShop();
                    break;
                case 8: //暂停对话框
                    this.menuHandler.updateRestDialog(this);  //休息
                    break;
                case 10: { // 显示消息文本
                    // Only Fire or Down act. The first press while text is still typing completes
                    // the page, and the next press turns the page or closes the dialog.
                    if (!isKeyFire() && !isKeyDown()) {
                        break;
                    }
                    if (!this.dialogDone) {
                        this.dialogDone = true;
                        if (this.portrait != null) {
                            this.portrait.pause();
                        }
                        // Two or more lines left from dialogIndex mean a two-line page (phase 2).
                        // One line left means phase 1, which draws that line and marks the page
                        // done.
                        if (GameView.dialogLines.length - this.dialogIndex >= 2) {
                            this.dialogPhase = 2;
                        } else {
                            this.dialogPhase = 1;
                        }
                        break;
                    }
                    // Puts the portrait back on its idle action, stopped, before the next page.
                    if (this.portrait != null && this.portrait.active
                            && this.portrait.anim != null) {
                        FaceSprite face = this.portrait;
                        face.action = (byte) face.idleAction;
                        face.frame = 0;
                        face.tick = 0;
                        face.playing = false;
                        face.active = false;
                    }
                    // More than two lines remaining starts the next page. With five lines, pages
                    // begin at 0, 2 and 4, and the press on the page at 4 closes the dialog.
                    if (this.dialogIndex < GameView.dialogLines.length - 2) {
                        this.dialogDone = false;
                        this.dialogIndex += 2;
                        this.dialogPhase = 0;
                        this.charIndex = 0;
                    } else {
                        this.battleEnded = true;
                        // Closing returns to battle scene 60, or to the map with mode 3 unless
                        // mode 5 is already active.
                        if (battleMode) {
                            scene = 60;
                        } else {
                            //正常效果
                            lastScene = 10;
                            if (GameState.mode != 5) {
                                GameState.setMode(3);
                            }
                            scene = 18;
                            System.gc();
                        }
                    }
                    break;
                }

                case 11: // 消息菜单
                    // A timed message (timerTarget above 0) ignores keys and closes itself in
                    // updateWorld.
                    if ((isKeyFire() || isKeyDown()) && timerTarget <= 0) {
                        switch (GameView.pendingAction) {
                            case 0: // 对话框
                                this.onDialogEnd();
                                break;
                            case 1: // 选择
                                this.menuHandler.showNextReward(this);
                                break;
                        }
                    }
                    break;
                case 15: // 战斗
                    this.fightUi.update();
                    break;
                case 18:
                    // The map takes input only in control mode 5.
                    if (GameState.mode == 5) {
                        if (isKeyZero()) {
                            // Without either carry permission, key 0 opens the scene 30 prompt
                            // over a translucent overlay.
                            if (!carryGranted && !carryUnlocked) {
                                if (!carryGranted) {
                                    MenuScreen.createOverlay(240, 100, -1442840576);
                                    scene = 30;
                                }
                                break;
                            }
                            // Key 0 in carry mode lands only if isTileBlocked reports true for the
                            // tile under the hero's top center. Otherwise a message is shown and
                            // carry mode stays on.
                            if (carryMode) {
                                int tile = this.tileIndex(hero.x + hero.anim.width / 2, hero.y);
                                if (this.isTileBlocked(tile)) {
                                    carryMode = false;
                                    break;
                                }
                                gameState.showMessage("无法降落", 0, true, false, (byte) 0);
                            } else {
                                carryMode = true;
                            }
                        } else if (isKeyUp()) {
                            // Each direction key sets the hero's facing right away, using 9..12 in
                            // carry mode and 0..3 on foot. The matching hold flag then
                            // makes updateWorld walk it.
                            if (carryMode) {
                                hero.face(9);
                            } else {
                                hero.face(0);
                            }
                            holdUp = true;
                        } else if (isKeyDown()) {
                            if (carryMode) {
                                hero.face(10);
                            } else {
                                hero.face(1);
                            }
                            holdDown = true;
                        } else if (isKeyLeft()) {
                            if (carryMode) {
                                hero.face(11);
                            } else {
                                hero.face(2);
                            }
                            holdLeft = true;
                        } else if (isKeyRight()) {
                            if (carryMode) {
                                hero.face(12);
                            } else {
                                hero.face(3);
                            }
                            holdRight = true;
                        } else if (isKeyFire()) {
                            PlayerRecord target;
                            // Talking needs a recent NPC or mob block recorded by canMove.
                            // blockerName names the actor that did the blocking.
                            if ((blockedByMob || blockedByNpc)
                                    && (target = GameState.findActor(this.blockerName)) != null) {
                                // A kind 8 blocker is turned to face 0 and becomes kind 5, which
                                // canMove no longer treats as an obstacle.
                                if (target.kind == 8 && target.name == this.blockerName) {
                                    target.face(0);
                                    target.kind = 5;
                                }
                                if (target.script != null) {
                                    if (GameState.mode == 5) {
                                        // In mode 5 the target turns according to the hero's
                                        // direction, and a result above 3 is brought back by 4
                                        // into the range 0 to 3.
                                        target.turnTo(hero.direction);
                                        if (target.direction > 3) {
                                            target.direction -= 4;
                                        }
                                    }

                                    this.gameState.runScript(target.script);
                                }
                            }
                        } else if (isKeyConfirm()) {
                            // Confirm opens the field menu (scene 6) over a dark translucent
                            // overlay.
                            MenuScreen.createOverlay(240, 320, 0x64000000);
                            MenuScreen.setState((byte) 0);
                            scene = 6;
                        } else if (isKeyCancel()) {
                            // Cancel refreshes the party level entry before opening scene 91.
                            updateParty();
                            lastScene = scene;
                            scene = 91;
                        }
                    }
                    break;
                case 30: {
                    // Choice 0 opens menu page 14 with header text 2. The other choice, or Cancel,
                    // closes the prompt and returns to the map.
                    this.menuHandler.toggleChoice();
                    if (isKeyFire() || isKeyConfirm()) {
                        if (this.menuHandler.choiceIndex == 0) {
                            scene = 18;
                            menuController.header.setText("2");
                            GameView.openMenu((byte) 14);
                        } else {
                            MenuScreen.clearOverlay();
                            scene = 18;
                        }
                    }
                    if (isKeyCancel()) {
                        MenuScreen.clearOverlay();
                        scene = 18;
                    }
                    break;
                }
                case 60:
                    this.battleUi.handleInput();
                    break;
                case 70: // 挂起
                    if (isKeyConfirm() || isKeyFire()) {
                        // Restarts the saved track and returns to the scene that the suspend
                        // interrupted.
                        GameView.playMusic(musicId = savedMusicId);
                        scene = lastScene;
                    }
                    break;
                case 90: // 菜单模式
                    menuController.handleInput();
                    break;
                case 91: // 商店模式
                    menuBattle.handleInput();
                    break;
            }



            // The release is applied after input handling: the last key is marked held, pressed
            // keys are cleared, any sidestep choice is forgotten and all hold flags drop, so the
            // hero stops walking.
            if (keyReleasedFlag) {
                keyReleasedFlag = false;
                KeyState.holdKey(lastKey);
                KeyState.clearPressed();
                this.facingSet = false;
                holdLeft = false;
                holdRight = false;
                holdDown = false;
                holdUp = false;
                lastKey = 0;
            }

            this.frameStart = System.currentTimeMillis();
            this.updateWorld();
            this.redraw();
            this.frameEnd = System.currentTimeMillis();
            // Battle scene 15 and battleMode force 50 ms frames.
            if (scene != 15 && !battleMode) {
                if (!fastMode) {
                    frameDelay = normalFrameDelay;
                }
            } else {
                frameDelay = 50L;
            }

            // Sleeps only for the remainder. With frameDelay 100 and 30 ms of work, the thread
            // sleeps 70 ms; slower frames do not sleep at all.
            if (this.frameEnd - this.frameStart < frameDelay) {
                try {
                    Thread.sleep(frameDelay - (this.frameEnd - this.frameStart));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //绘制封面
    public final void drawCover(Graphics graphics) {
        // Draws the title cover, the selection sprite and the highlighted strip of the option
        // list. With 7 strips in a 140 px image, titleCursor 3 copies the 20 px strip starting at
        // y 60.
        if (this.coverImage != null) {
            DrawUtil.drawImageTransformed(graphics, this.coverImage, 0, 0, 0);
        }
        // When the action 1 or action 2 animation set by handleMenuInput ends, the sprite returns
        // to action 0.
        if (!menuSelectSprite.drawAndAdvanceFrame(graphics, 110, 280)) {
            if (menuSelectSprite.action != 0) {
                menuSelectSprite.setAction((byte) 0);
            }
        }
        DrawUtil.drawTransformedRegion(graphics, mainMenuSelectImage, 0,
                mainMenuSelectImage.getHeight() * titleCursor / 7, mainMenuSelectImage.getWidth(), mainMenuSelectImage.getHeight() / 7, 0, 78, 278);
    }
    //地图绘制
    private void drawWorld(Graphics graphics) {
        // Shake offsets are chosen here, once per paint, and reused for the map offset, the actors
        // and the carried hero.
        if (this.tileMap != null) {
            if (shakeActive) {
                shakeX = DrawUtil.randomBelow(10, false);
                shakeY = DrawUtil.randomBelow(10, false);
                // Only non-negative amounts are counted down; -1 shakes until setShake(0).
                if (shakeAmount >= 0) {
                    if (shakeTimer < shakeAmount) {
                        ++shakeTimer;
                    } else {
                        shakeTimer = 0;
                        shakeActive = false;
                    }
                }
            } else {
                shakeX = shakeY = shakeAmount = shakeTimer = 0;
            }
            TileMap map = this.tileMap;
            map.offsetX = (short) (-cameraX + shakeX);
            map.offsetY = (short) (-cameraY + shakeY);
        }

        // A flash replaces the map background, weather spawning, foreground and effects, but
        // actors are still drawn on top of it.
        if (this.flashTimer != 0) {
            graphics.setColor(this.flashColor);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            // Weather spawns only while no flash is showing.
            this.spawnWeather();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (this.tileMap != null) {
                this.tileMap.drawBackground(graphics, 0, 0);
            }
        }
        //人物绘制
        drawActors(graphics);

        //前景与特效绘制
        if (flashTimer == 0) {
            if (tileMap != null) {
                tileMap.drawForeground(graphics, 0, 0);
            }
            drawOverlayEffects(graphics);
        }

        // In carry mode the hero is drawn once more after the foreground, so it appears above the
        // map.
        if (GameView.carryMode) {
            hero.draw(graphics, hero.x + GameView.cameraX
                    - GameView.shakeX, hero.y
                    + GameView.cameraY - GameView.shakeY);
        }

        // The box width is 16 px per character plus two cells of frame. A 4-character message
        // gives 6 cells, or 96 px, starting at x 144 so that it ends at the right edge.
        if (this.messageText != null && GameView.messageTimer < GameView.maxMessageTime) {
            // 绘制背景
            final int len = messageText.length() + 2;
            final int x = 240 - len * 16;
            DrawUtil.drawPanel(graphics, battleUiImage, null, x, 0, len, 2);
            DrawUtil.drawText(graphics, messageText, x + 10, 8, 0);
            GameView.messageTimer = (int) (GameView.messageTimer + GameView.frameDelay);
        }

        // flashTimer counts down in milliseconds. A value of -1 holds the flash until something
        // else changes it.
        if (this.flashTimer > 0) {
            // With flashTimer 250 and 100 ms frames, the value becomes 150, 50 and -50. The frame
            // that sees -50 still flashes and then resets it to 0, so the flash lasts four frames.
            this.flashTimer = (int) (this.flashTimer - GameView.frameDelay);
        } else if (this.flashTimer != -1) {
            this.flashTimer = 0;
        }
    }
    //绘制NPC对话框
    private void drawDialog(Graphics graphics, int posX, int posY) {
        // Draws the portrait, the name plate and the two-line text box, and advances the
        // typewriter once per paint call, so the text speed follows the repaint rate.
        if (this.portrait != null) {
            this.portrait.draw(graphics, 0, 272);
            FaceSprite face = this.portrait;
            int n = face.anim.poses[face.action].frameCount;
            // The portrait frame advances on every second call.
            if (face.tick <= 0) {
                ++face.tick;
            } else {
                face.tick = 0;
                face.frame = (byte) (face.frame >= n - 1 ? 0 : face.frame + 1);
            }
        }

        // Name plate panel of 6 by 2 cells at y 224, above the 15 by 4 text panel at y 256.
        DrawUtil.drawPanel(graphics, battleUiImage, null, 0, 224, 6, 2);
        String text = this.subtitle;
        int textColor = 0x000000;
        // The name is drawn four times in white, shifted one pixel left, right, up and down, then
        // once in black on top, which gives an outlined label. The clip width assumes each
        // character is fontHeight wide.
        graphics.setClip(13, 231, font.getHeight() * text.length(), font.getHeight());
        graphics.setColor(whiteColor);
        graphics.drawString(text, 13, 232, DrawUtil.anchorTopLeft);
        graphics.drawString(text, 15, 232, DrawUtil.anchorTopLeft);
        graphics.drawString(text, 14, 231, DrawUtil.anchorTopLeft);
        graphics.drawString(text, 14, 233, DrawUtil.anchorTopLeft);
        graphics.setColor(textColor);
        graphics.drawString(text, 14, 232, DrawUtil.anchorTopLeft);
        graphics.setClip(0, 0, 240, 320);

        //string
        DrawUtil.drawPanel(graphics, battleUiImage, null, 0, 256, 15, 4);

        // When the page is done, the blinking arrow sits at x 210 and y 300 to 304.
        if (this.dialogDone) {
            if (this.portrait != null) {
                this.portrait.pause();
            }
            drawArrow(graphics, 210, 300 + this.blinkTick);
        }

        byte gap = 2;
        // Centers two lines of fontHeight + 2 in the 50 px text area that starts at y 270. A 16 px
        // font gives 270 + (50 - 36) / 2 = 277.
        int top = 270 + (50 - ((fontHeight + gap) << 1) >> 1);
        graphics.setClip(14, top, 240, 50);
        graphics.setColor(0);
        int length;
        // Phase 0 reveals the first line. The call that finds it complete moves to phase 1, and
        // the checks below run in that same call, so the second line starts at once.
        if (this.dialogPhase == 0) {
            length = dialogLines[dialogIndex].length();
            if (this.charIndex < length) {
                if (dialogLines[dialogIndex]
                        .charAt(this.charIndex) == '#') {
                    this.charIndex += 2;
                } else {
                    ++this.charIndex;
                }

                this.drawDialogLine(this.charIndex, 14, top, 0, graphics);
            } else {
                ++this.dialogPhase;
                this.charIndex = 0;
            }
        }

        if (this.dialogPhase == 1) {
            this.drawDialogLine(
                    dialogLines[this.dialogIndex].length(), 14, top, 0,
                    graphics);
            // With only one line left, the page ends after the first line and phase 2 is never
            // reached.
            if (dialogLines.length - this.dialogIndex < 2) {
                this.dialogDone = true;
                return;
            }

            length = dialogLines[this.dialogIndex + 1].length();
            if (this.charIndex < length) {
                if (dialogLines[this.dialogIndex + 1]
                        .charAt(this.charIndex) == '#') {
                    this.charIndex += 2;
                } else {
                    ++this.charIndex;
                }

                this.drawDialogLine(this.charIndex, 14, top, 1, graphics);
            } else {
                ++this.dialogPhase;
                this.charIndex = 0;
            }
        }

        // Phase 2 draws both lines in full and keeps the page marked done.
        if (this.dialogPhase == 2) {
            this.dialogDone = true;

            for (int line = 0; line < 2; ++line) {
                this.drawDialogLine(
                        dialogLines[this.dialogIndex + line].length(), 14, top,
                        line, graphics);
            }
        }
    }
    //绘制一行对话，#后的字符标红
    private void drawDialogLine(int charCount, int x, int y, int lineIdx, Graphics g) {
        // Draws the first charCount characters of one dialog line in fixed cells, each as wide as
        // one CJK character. A '#' takes no cell and colors only the next character red: for a#bc,
        // a is black in cell 0, b is red in cell 1 and c is black in cell 2.
        boolean highlight = false;
        int hashCount = 0;
        int lastHash = 0;

        for (int i = 0; i < charCount; ++i) {
            String ch = dialogLines[this.dialogIndex + lineIdx]
                    .substring(i, i + 1);
            // Red ends two characters after the marker, that is, right after the character it
            // colors.
            if (i == lastHash + 2) {
                highlight = false;
            }
            if (ch.equals("#")) {
                highlight = true;
                ++hashCount;
                lastHash = i;
            } else {
                if (highlight) {
                    g.setColor(0xFF0000);
                } else {
                    g.setColor(0);
                }
                // The y term reduces to lineIdx * fontHeight.
                g.drawString(ch, x + (i - hashCount) * font.stringWidth("你"),
                        y + (this.dialogIndex + lineIdx - this.dialogIndex)
                                * fontHeight, DrawUtil.anchorTopLeft);
            }
        }
    }
    //主绘制函数
    protected final void paint(Graphics graphics) {
        //初始化字体
        graphics.setFont(font);

        // Scenes that show the map call drawWorld first and then draw their own layer on top.
        switch (scene) {
            case 0: //启动动画
                DrawUtil.fillRectClipped(graphics, whiteColor, 0, 0, 240, 320);
                // When the logo animation ends, it is released along with the cache, the opening
                // animation is prepared with the images it needs, and the opening lines go to
                // gameState before scene 3 starts.
                if (this.logoSprite != null && !this.logoSprite.drawAndAdvanceFrame(graphics, 0, 320)) {
                    if (this.logoSprite != null) {
                        this.logoSprite.reset();
                        this.logoSprite = null;
                        imageCache.clear();
                    }

                    if (this.cgSprite == null) {
                        this.cgSprite = new SpriteAnimator("cgstart",
                                "pic1000,fightbg,brf_body,er1,er2,er3,lin_body,lye_body,firedragon");
                    }

                    // Opening text lines handed to gameState.setIntroText as they are.
                    String[] poem = new String[]{"\u96be \u4e8e \u5bfb \u4ed9 \u8def",
                            "\u7740 \u5904 \u89c5 \u4e39 \u68af", "\u53ef \u53f9 \u4ed9 \u8e2a \u8fd1",
                            "\u672a \u89e3 \u7f18 \u771f \u610f"};
                    this.gameState.setIntroText(poem);
                    scene = 3;
                }
                break;
            case 1: // 开关声音选择
                DrawUtil.fillRectClipped(graphics, whiteColor, 0, 0, 240, 320);
                graphics.drawImage(this.splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                graphics.setFont(font);
                graphics.setColor(0);
                // The question is centered at the bottom of the screen, and the two answers sit at
                // the left and right corners.
                graphics.drawString("是否开启音乐",
                        (240 - font.stringWidth("是否开启音乐")) / 2, 320 - fontHeight, 0);
                graphics.drawString("是", font.stringWidth("是"), 320 - fontHeight,
                        0);
                graphics.drawString("否", 240 - 2 * font.stringWidth("否"), 320 - fontHeight, 0);
                break;
            case 3: // logo
                // Before introDone the opening text fades; after it, the opening animation runs on
                // black.
                if (!this.introDone) {
                    this.drawTitle(graphics);
                } else {
                    DrawUtil.fillRectClipped(graphics, 0, 0, 0, 240, 320);
                    //CG动画处理
                    if (!this.cgSprite.drawAndAdvanceFrame(graphics, 0, 320)) {
                        // A false result means the animation ended. splashDone makes loadImages
                        // use the wave transition.
                        this.splashDone = true;
                        this.loadImages();
                    } else {
                        // While the animation plays, weather 3 with one particle runs over it.
                        // animTick is not advanced in scene 3, so a particle system is added on
                        // every paint.
                        this.weather = 3;
                        this.particleCount = 1;

                        this.spawnWeather();
                        this.drawOverlayEffects(graphics);
                    }
                }

                // 画跳过
                DrawUtil.drawTextWithAlignment(graphics, "跳过", 240, 320, 0x00FFFFFF, 40);
                break;
            case 4: //主菜单 封面
                this.menuHandler.paint(graphics, this);
                break;
            case 5: //加载
                MenuScreen.drawLoading(graphics, this);
                break;
            case 6: //固定菜单
                this.drawWorld(graphics);
                this.menuHandler.paint(graphics, this);
                break;
            case 7: //商店
                this.drawWorld(graphics);
                this.menuHandler.drawShop(graphics);
                break;
            case 8: //暂停对话框
                this.drawWorld(graphics);
                this.menuHandler.drawRestDialog(graphics);
                break;
            case 10: // 对话消息
                // In battle the dialog draws over the battle screen, and the battle UI is drawn
                // again above it unless BattleScreen.state is 1.
                if (battleMode) {
                    battleUi.render(graphics);  //绘制战斗UI
                } else {
                    drawWorld(graphics);//绘制地图+人物
                }
                drawDialog(graphics, 270, 50);//绘制对话框
                if (battleMode && BattleScreen.state != 1) {
                    this.battleUi.render(graphics);  //绘制战斗UI
                }
                break;
            case 11:
                if (battleMode) {
                    battleUi.render(graphics);  //绘制战斗UI
                } else {
                    drawWorld(graphics);//绘制地图+人物
                }

                // 菜单绘制
                if (textPanel != null) {
                    if (blackBackdrop) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    // An empty message draws nothing, but blackBackdrop still blacks out the screen.
                    if (GameView.messageLines.length > 0) {
                        textPanel.paint(graphics);
                    }
                }
                break;
            case 12:
                drawTitle(graphics);
                break;
            case 15: // 战斗模式
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                this.fightUi.render(graphics);
                break;
            case 18: //主地图
            case 19:
            case 23:
                drawWorld(graphics); //绘制地图

                //屏幕下方两角的图片
                if (showCorners) {
                    // The left half of shopMenuImage goes to the bottom-left corner and its right
                    // half to the bottom-right corner.
                    DrawUtil.drawTransformedRegion(graphics, shopMenuImage,
                            0, 0, shopMenuImage.getWidth() / 2,
                            shopMenuImage.getHeight(), 0, 0,
                            320 - shopMenuImage.getHeight());// 绘制左边的框
                    DrawUtil.drawTransformedRegion(graphics,
                            shopMenuImage, shopMenuImage.getWidth() / 2, 0,
                            shopMenuImage.getWidth() / 2,
                            shopMenuImage.getHeight(), 0,
                            240 - shopMenuImage.getWidth() / 2,
                            320 - shopMenuImage.getHeight());// 绘制右边的
                }
                break;
            case 24:
                this.flashOffsetX += 6;
                this.flashOffsetY += 8;
                DrawUtil.fillRectClipped(graphics, this.flashColor, 119 - this.flashOffsetX,
                        158 - this.flashOffsetY, this.flashWidth += 12,
                        this.flashHeight += 16);
                // Scene 24 ends, back on the map, once the rectangle is taller than the screen.
                if (this.flashHeight > 320) {
                    scene = 18;
                }
                break;
            case 25:
                DrawUtil.fillRectClipped(graphics, 0, 0, 0, 240, 320);
                // The title menu is shown once scene reads 18 after drawWave. splashDone is
                // cleared so that a later return to the title skips the wave.
                transition.drawWave(graphics, 0, 0, 2);
                if (scene == 18) {
                    MenuScreen.setState((byte) 100);
                    scene = 4;
                    this.splashDone = false;
                }
                break;
            case 30:
                drawWorld(graphics);
                this.menuHandler.drawExitConfirm(graphics);
                break;
            case 50: // 过渡
                // The first paint renders the map and actors into the back buffer and draws
                // nothing on screen; later paints show the wave.
                if (needsRedraw) {
                    this.tileMap.drawBackground(offscreenGraphics, 0, 0);
                    drawActors(offscreenGraphics);
                    this.tileMap.drawForeground(offscreenGraphics, 0, 0);
                    needsRedraw = false;
                } else {
                    DrawUtil.fillRectClipped(graphics, 0, 0, 0, 240, 320);
                    transition.drawWave(graphics, 0, 0, 2);
                }
                break;
            case 60: // 战斗模式
                this.battleUi.render(graphics);
                break;
            case 70:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setFont(font);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("按确定键继续", (240 - font.stringWidth("按确定键继续")) / 2, (320 - font.getHeight()) / 2, 0);
                break;
            case 90: // 菜单模式
                menuController.paint(graphics);
                break;
            case 91:
                menuBattle.paint(graphics);
                break;
            default:
                break;
        }

        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        graphics.setColor(0xFF00FF);
    }

    //居中绘制菜单列表中的文本
    private void drawTitle(Graphics graphics) {
        // Clears to black and draws each textPanel item in the current textGrey, vertically
        // centered in its cell. Every item is centered on the full 240 px width, whatever its
        // column.
        DrawUtil.fillRectClipped(graphics, 0, 0, 0, 240, 320);
        TextGrid grid = textPanel;
        int color = this.textGrey;

        for (int row = 0; row < grid.rows; ++row) {
            for (int col = 0; col < grid.columns; ++col) {
                int top = grid.top
                        + (grid.cellHeight + grid.spacing) * row;
                int index = row * grid.columns + col;
                if (grid.items != null) {
                    graphics.setColor(0);
                    if (index < grid.items.length) {
                        DrawUtil.drawTextWithAlignment(
                                graphics, grid.items[index],
                                (240 - font.stringWidth(grid.items[index])) / 2,
                                top
                                        + (grid.cellHeight - font
                                        .getHeight() >> 1),
                                color, 0);
                    }
                }
            }
        }
    }
    //人物绘制
    private void drawActors(Graphics graphics) {
        // Sorts actors by depth, culls those outside the view, and draws the rest with
        // scene-specific handling and their expression icons.
        int[] depths = new int[GameView.sprites.size()];
        int[] order = new int[GameView.sprites.size()];

        int i;
        // Depth is the bottom edge, y + height, so actors lower on screen are drawn later and
        // overlap those above them. Kind 7 is forced to -50 so it stays behind everything.
        for (i = 0; i < depths.length; ++i) {
            //人物动画
            if (((PlayerRecord) GameView.sprites.elementAt(i)).anim != null) {
                depths[i] = ((PlayerRecord) GameView.sprites.elementAt(i)).y
                        + ((PlayerRecord) GameView.sprites.elementAt(i)).anim.height;
                if (((PlayerRecord) GameView.sprites.elementAt(i)).kind == 7) {
                    depths[i] = -50;
                }

                order[i] = i;
            }
        }

        // Selection sort in ascending order, keeping the actor indexes in order aligned with
        // depths.
        for (i = 0; i < sprites.size() - 1; ++i) {
            int best = depths[i];
            int bestIndex = order[i];
            int bestPos = i;

            for (int k = i + 1; k < GameView.sprites.size(); ++k) {
                if (depths[k] < best) {
                    best = depths[k];
                    bestIndex = order[k];
                    bestPos = k;
                }
            }

            depths[bestPos] = depths[i];
            depths[i] = best;
            order[bestPos] = order[i];
            order[i] = bestIndex;
        }           //升序排序


        //绘制图片
        for (i = 0; i < order.length; ++i) {
            PlayerRecord actor;
            Vector pairs;
            // Kind 4 actors are skipped while hidden; every other kind is drawn.
            if (order[i] < sprites.size() && ((actor = (PlayerRecord) sprites
                    .elementAt(order[i])).kind != 4 || actor.visible)) {
                actor.boxW = actor.anim.animations[0].boundsRect.srcW;
                actor.boxH = actor.anim.animations[0].boundsRect.srcH;
                actor.boxX = actor.x
                        + actor.anim.animations[0].boundsRect.srcX;
                actor.boxY = actor.y + actor.anim.animations[0].boundsRect.srcY;
                // Culling tests the bounds of animation 0 against the 240 x 320 view at
                // (|cameraX|, |cameraY|). extraHeight extends the box downward for the test
                // against the view's top.
                boolean onScreen = actor.boxX + actor.boxW > Math
                        .abs(cameraX) && actor.boxY + actor.boxH
                        + actor.extraHeight > Math.abs(cameraY)
                        && actor.boxX < Math.abs(cameraX) + 240
                        && actor.boxY < Math.abs(cameraY) + 320;
                if (onScreen) {
                    // Party members 0 to 2 keep walking actions (below 4 except 1, and 9 to 12) on
                    // frames 0 and 1.
                    if (actor.memberIndex == 0 || actor.memberIndex == 1
                            || actor.memberIndex == 2) {
                        if (actor.action < 4 && actor.action != 1) {
                            if (actor.frame > 1) {
                                actor.frame = 0;
                            }
                        } else if (actor.action >= 9 && actor.action <= 12
                                && actor.frame > 1) {
                            actor.frame = 0;
                        }
                    }
                    switch (GameView.scene) {
                        case 19:
                            // In scene 19 actors are drawn only through this loop over name and
                            // code pairs. An actor matching a pair plays transformSprite, and an
                            // actor that does not match is drawn once for each pair it misses, so
                            // with no pairs nothing is drawn.
                            if ((pairs = GameState.transformations) != null) {
                                int pairCount = pairs.size() / 2;

                                for (int k = 0; k < pairCount; ++k) {
                                    if (actor.name.equals(pairs.elementAt(k << 1))) {
                                        // Code 0 hides the actor, and code 1 shows it again when
                                        // the animation ends; other codes only play the animation.
                                        // In each case the end frees transformSprite, moves to
                                        // scene 23 and resumes the script.
                                        switch (Integer.parseInt((String) pairs.elementAt((k << 1) + 1))) {
                                            case 0:
                                                actor.visible = false;
                                                // When the one-shot transformSprite animation ends, it is
                                                // freed and the cache cleared. Control moves to
                                                // scene 23 and the script is resumed.
                                                if (!transformSprite.drawAndAdvanceFrame(graphics, actor.x + cameraX - shakeX, actor.y + cameraY - shakeY)) {
                                                    transformSprite.resetAction();
                                                    transformSprite.reset();
                                                    transformSprite = null;
                                                    imageCache.clear();
                                                    scene = 23;
                                                    gameState.update();
                                                }
                                                break;
                                            case 1:
                                                if (!transformSprite.drawAndAdvanceFrame(graphics, actor.x + cameraX - shakeX, actor.y + cameraY - shakeY)) {
                                                    actor.visible = true;
                                                    transformSprite.resetAction();
                                                    transformSprite.reset();
                                                    transformSprite = null;
                                                    imageCache.clear();
                                                    scene = 23;
                                                    gameState.update();
                                                }
                                                break;
                                            default:
                                                if (transformSprite != null && !transformSprite.drawAndAdvanceFrame(graphics, actor.x + cameraX - shakeX, actor.y + cameraY - shakeY)) {
                                                    transformSprite.resetAction();
                                                    transformSprite.reset();
                                                    transformSprite = null;
                                                    scene = 23;
                                                    gameState.update();
                                                }
                                        }
                                    } else {
                                        actor.draw(graphics, actor.x + cameraX - shakeX, actor.y + cameraY - shakeY);
                                    }
                                }
                            }
                            break;
                        default:
                            // In carry mode, party members 1 and 2 are not drawn.
                            if (!carryMode) {
                                actor.draw(graphics, actor.x + cameraX - shakeX, actor.y + cameraY - shakeY);
                            } else {
                                if (actor.memberIndex != 1 && actor.memberIndex != 2) {
                                    actor.draw(graphics, actor.x + cameraX - shakeX, actor.y + cameraY - shakeY);
                                }
                            }
                    }


                    //表情
                    if ((pairs = GameState.expressions) != null) {

                        // Each expression pair names an actor and an expression pose. The icon is
                        // centered over the actor, 8 px above the top of its bounds, and cycles
                        // through that pose's frames.
                        int pairCount = pairs.size() / 2;

                        for (int k = 0; k < pairCount; ++k) {
                            if (actor.name.equals(pairs.elementAt(k << 1))) {
                                int expression = Integer.parseInt((String) pairs.elementAt((k << 1) + 1));
                                int drawX = cameraX + actor.x + (actor.anim.width >> 1) - (this.expressionSheet.width >> 1);
                                int drawY = cameraY + actor.y - actor.anim.animations[0].boundsRect.srcH - this.expressionSheet.height - 8;
                                this.frameCount = (byte) this.expressionSheet.poses[expression].frameCount;
                                // frameIndex is reduced modulo the pose's frame count, since the
                                // shared counter may have run past a shorter pose.
                                int frameId = this.expressionSheet.poses[expression].frames[this.frameIndex % this.frameCount];
                                this.expressionSheet.drawAnimation(graphics, frameId, drawX, drawY);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs on the platform's event thread. It only records the press in KeyState and clears held
     * keys, leaving the reaction to the loop thread.
     */
    public final void keyPressed(int keyCode) {
        KeyState.pressKey(keyCode);
        KeyState.clearHeld();
    }
    /**
     * Only records the release; run applies it after its next input pass.
     */
    public final void keyReleased(int keyCode) {
        keyReleasedFlag = true;
        lastKey = keyCode;
    }

    /**
     * The key helpers ask KeyState by index: 11 here, 9 for confirm, 10 for cancel, 4 or 16 for
     * fire, 0 or 13 for up, 1 or 19 for down, 2 or 15 for left, 3 or 17 for right. Because of ||,
     * the second index is not queried when the first one already matched.
     */
    private static boolean isKeyZero() {
        return KeyState.consumePress(11, true)
                && !GameView.inputLocked;
    }

    public static boolean isKeyConfirm() {
        if (KeyState.consumePress(9, true)
                && !GameView.inputLocked) {
            return true;
        }

        return false;
    }
    public static boolean isKeyCancel() {
        if (KeyState.consumePress(10, true)
                && !GameView.inputLocked) {
            return true;
        }

        return false;
    }
    public static boolean isKeyFire() {
        if ((KeyState.consumePress(4, true)
                || KeyState.consumePress(16, true))
                && !GameView.inputLocked) {
            return true;
        }

        return false;
    }

    public static boolean isKeyUp() {
        if ((KeyState.consumePress(0, true)
                || KeyState.consumePress(13, true))
                && !GameView.inputLocked) {
            return true;
        }

        return false;
    }

    public static boolean isKeyDown() {
        if ((KeyState.consumePress(1, true)
                || KeyState.consumePress(19, true))
                && !GameView.inputLocked) {
            return true;
        }

        return false;
    }
    public static boolean isKeyLeft() {
        if ((KeyState.consumePress(2, true)
                || KeyState.consumePress(15, true))
                && !GameView.inputLocked) {
            return true;
        }

        return false;
    }
    public static boolean isKeyRight() {
        if ((KeyState.consumePress(3, true)
                || KeyState.consumePress(17, true))
                && !GameView.inputLocked) {
            return true;
        }

        return false;
    }
    /**
     * Unlike the helpers above, this asks KeyState whether anything is pressed without naming an
     * index.
     */
    public static boolean isAnyKeyPressed() {
        if (KeyState.isPressed() && !GameView.inputLocked) {
            return true;
        }

        return false;
    }
    /**
     * Maps KeyState indexes 11 through 20, in that order, to 0 through 9, and returns -1 when none
     * matches. Several of these indexes are shared with the direction and fire helpers.
     */
    public static int getPressedKeyIndex() {
        if (isKeyZero()) {
            return 0;
        }
        if (KeyState.consumePress(12, true)
                && !GameView.inputLocked) {
            return 1;
        }
        if (KeyState.consumePress(13, true)
                && !GameView.inputLocked) {
            return 2;
        }
        if (KeyState.consumePress(14, true)
                && !GameView.inputLocked) {
            return 3;
        }
        if (KeyState.consumePress(15, true)
                && !GameView.inputLocked) {
            return 4;
        }
        if (KeyState.consumePress(16, true)
                && !GameView.inputLocked) {
            return 5;
        }
        if (KeyState.consumePress(17, true)
                && !GameView.inputLocked) {
            return 6;
        }
        if (KeyState.consumePress(18, true)
                && !GameView.inputLocked) {
            return 7;
        }
        if (KeyState.consumePress(19, true)
                && !GameView.inputLocked) {
            return 8;
        }
        if (KeyState.consumePress(20, true)
                && !GameView.inputLocked) {
            return 9;
        }
        return -1;
    }

    /**
     * Always releases the current player and records the id, even with sound off. With sound on,
     * it opens musicPath, sets the volume to 100 and starts playback; a failure to start is
     * ignored.
     */
    public static void playMusic(byte id) {
        if (music != null) {
            music.release();
            music = null;
        }
        musicId = id;
        switch (id) {
            case 0:
                musicPath = "/mid/cave.mid";
                break;
            case 1:
                musicPath = "/mid/city.mid";
                break;
            case 2:
                musicPath = "/mid/country.mid";
                break;
            case 3:
                musicPath = "/mid/fight.mid";
                break;
            case 4:
                musicPath = "/mid/main.mid";
        }

        if (soundOn) {
            music = new MidiPlayer(musicPath, -1);
            VolumeControl vc = (VolumeControl) music.player.getControl("VolumeControl");
            vc.setLevel(100);
            try {
                music.player.start();
            } catch (Exception e) {
            }
        } else if (music != null) {
            music.release();
            music = null;
        }

    }
    //进入后台
    public final void hideNotify() {
        //删除音乐
        if (soundOn) {
            // The platform calls this when the canvas is hidden. It remembers and stops the track,
            // then parks the game on suspend scene 70, keeping the interrupted scene unless that
            // scene was already 70.
            savedMusicId = musicId;
            if (music != null) {
                music.release();
                music = null;
            }
        }
        if (scene != 70) {
            lastScene = scene;
        }

        scene = 70;
    }

    /**
     * Centers the view on the hero and clamps it to the map. Hero x 500 with width 32 gives 500 +
     * 16 - 120 = 396; on a 640 px wide map the right limit is 400, so cameraX becomes -396. Maps
     * smaller than the screen end at 0, because the lower clamp runs last.
     */
    public final void centerCamera() {
        int xx = hero.x + hero.anim.width / 2 - 120;
        int yy = hero.y + hero.anim.height / 2 - 160;

        //右边界
        if (xx > tileMap.pixelWidth - 240) {
            xx = tileMap.pixelWidth - 240;
        }

        if (xx < 0) {
            xx = 0;
        }

        //下边界
        if (yy > tileMap.pixelHeight - 320) {
            yy = tileMap.pixelHeight - 320;
        }

        if (yy < 0) {
            yy = 0;
        }

        cameraX = -xx;
        cameraY = -yy;
    }

    /**
     * dir starts at 0, and the loop runs only while dir equals the current direction. An actor
     * facing anything but 0 is therefore turned to 0, and an actor already facing 0 gets a random
     * direction from 1 to 3 when nextInt() % chance is 0. That happens always for chance 1 and
     * about one time in four for chance 4.
     */
    private static void randomizeFacing(PlayerRecord actor, int chance) {
        int dir = 0;
        if (random.nextInt() % chance == 0) {
            while (dir == actor.direction) {
                dir = Math.abs(random.nextInt()) % 4;
            }
        }
        actor.face(dir);
    }
    /**
     * Steps once in the current direction if canMove allows it; otherwise turns through
     * randomizeFacing with chance 1.
     */
    private void moveOrTurn(PlayerRecord actor) {
        if (canMove(actor)) //判断方向是否被阻挡
            actor.step(actor.direction);
        else
            randomizeFacing(actor, 1);
    }

    /**
     * Pushes the hero's new position into trail and copies older slots onto the followers,
     * starting at index 1 because followers[0] is the hero.
     */
    private void shiftTrail() {
        int i;

        for (i = trail.length - 1; i > 0; --i) {
            trail[i][0] = trail[i - 1][0];
            trail[i][1] = trail[i - 1][1];
            trail[i][2] = trail[i - 1][2];
        }

        trail[0][0] = hero.x;
        trail[0][1] = hero.y;
        trail[0][2] = hero.direction;

        for (i = 1; i < GameView.followers.size(); ++i) {
            PlayerRecord follower = (PlayerRecord) GameView.followers
                    .elementAt(i);
            // i << 2 is 4 * i. With nine slots, the last readable slot, 8, serves follower 2.
            follower.x = trail[i << 2][0];
            follower.y = trail[i << 2][1];
            follower.direction = (byte) trail[i << 2][2];
            follower.moved = true;
        }
    }
    //方向改变
    private void chooseDirection(int direction) {
        // Turns the hero, runs a trigger tile's script when the hero enters that tile, then steps
        // if possible. If a wall blocks the move, it tries once per held key to find a sidestep
        // around the obstacle. After any step the camera is recentered and the followers move
        // along the trail.
        if (carryMode) {
            direction += 9;
        }
        hero.face(direction);
        // Tile under the hero's center. Out-of-range indexes skip the trigger lookup.
        int tile = this.tileIndex(hero.x + hero.anim.width / 2,
                hero.y + hero.anim.height / 2);
        TileMap map = this.tileMap;
        String script = null;
        if (tile >= 0 && tile < map.columns * map.rows) {
            for (int i = 0; i < map.triggerTiles.length; i++) {
                if (map.triggerTiles[i] == tile) {
                    script = map.triggerScripts[i];
                    break;
                }
            }
        }
        //槽处理
        if (this.lastTile != tile && GameState.mode == 5 && script != null) {
            this.gameState.runScript("/" + script);
        }

        this.lastTile = tile;
        // targetDir keeps the wanted direction while the hero may be facing a sidestep.
        hero.targetDir = direction; //记录方向
        this.moveCount = 0;
        byte moveDir = -1;
        if (canMove(hero)) {  //能否移动到计算后的位置
            this.facingSet = false;
            moveDir = hero.direction;
            ++this.moveCount;
            hero.face(hero.targetDir); // 跟着目标方向移动
        } else {
            int detour;
            // No sidestep is tried when a trigger tile, an NPC block or an entered trigger caused
            // the stop.
            if (script == null && !this.blockedByNpc && !this.enteredTrigger) {
                if (!this.facingSet) {//第一次

                    // Facing left or right, the probes check 16 and 32 px up and down, both on the
                    // hero's column and on the column ahead; if all four are free on one side,
                    // that side is chosen, up first. Facing up or down, the probes check 16 and 32
                    // px left and right, both on the hero's row and on the row ahead, left first.
                    // Directions 9 to 12 get -1.
                    if (hero.direction != 0 && hero.direction != 1) {
                        if (hero.direction != 2 && hero.direction != 3) {
                            detour = -1;
                        } else {
                            boolean sideUp2 = this.tileMap.isFree(hero.x
                                    + hero.anim.width / 2
                                    + (hero.direction == 3 ? 16 : -16),
                                    hero.y + hero.anim.height / 2 - 32);
                            boolean sideUp1 = this.tileMap.isFree(hero.x
                                    + hero.anim.width / 2
                                    + (hero.direction == 3 ? 16 : -16),
                                    hero.y + hero.anim.height / 2 - 16);
                            boolean sideDown2 = this.tileMap.isFree(hero.x
                                    + hero.anim.width / 2
                                    + (hero.direction == 3 ? 16 : -16),
                                    hero.y + hero.anim.height / 2 + 32);
                            boolean sideDown1 = this.tileMap.isFree(hero.x
                                    + hero.anim.width / 2
                                    + (hero.direction == 3 ? 16 : -16),
                                    hero.y + hero.anim.height / 2 + 16);
                            boolean midUp2 = this.tileMap.isFree(hero.x + hero.anim.width
                                    / 2, hero.y + hero.anim.height / 2 - 32);
                            boolean midUp1 = this.tileMap.isFree(hero.x + hero.anim.width
                                    / 2, hero.y + hero.anim.height / 2 - 16);
                            boolean midDown2 = this.tileMap.isFree(hero.x + hero.anim.width
                                    / 2, hero.y + hero.anim.height / 2 + 32);
                            boolean midDown1 = this.tileMap.isFree(hero.x + hero.anim.width
                                    / 2, hero.y + hero.anim.height / 2 + 16);
                            if (sideUp2 && midUp2 && sideUp1 && midUp1) {
                                detour = 0;
                            } else if (sideDown2 && midDown2 && sideDown1 && midDown1) {
                                detour = 1;
                            } else {
                                detour = -1;
                            }
                        }
                    } else {
                        boolean sideLeft2 = this.tileMap.isFree(hero.x
                                + hero.anim.width / 2 - 32,
                                hero.y + hero.anim.height / 2
                                        - (hero.direction == 0 ? 16 : -16));
                        boolean sideLeft1 = this.tileMap.isFree(hero.x
                                + hero.anim.width / 2 - 16,
                                hero.y + hero.anim.height / 2
                                        - (hero.direction == 0 ? 16 : -16));
                        boolean sideRight2 = this.tileMap.isFree(hero.x
                                + hero.anim.width / 2 + 32,
                                hero.y + hero.anim.height / 2
                                        - (hero.direction == 0 ? 16 : -16));
                        boolean sideRight1 = this.tileMap.isFree(hero.x
                                + hero.anim.width / 2 + 16,
                                hero.y + hero.anim.height / 2
                                        - (hero.direction == 0 ? 16 : -16));
                        boolean midLeft2 = this.tileMap.isFree(hero.x + hero.anim.width
                                        / 2 - 32,
                                hero.y + hero.anim.height / 2);
                        boolean midLeft1 = this.tileMap.isFree(hero.x + hero.anim.width
                                        / 2 - 16,
                                hero.y + hero.anim.height / 2);
                        boolean midRight2 = this.tileMap.isFree(hero.x + hero.anim.width
                                        / 2 + 32,
                                hero.y + hero.anim.height / 2);
                        boolean midRight1 = this.tileMap.isFree(hero.x + hero.anim.width
                                        / 2 + 16,
                                hero.y + hero.anim.height / 2);
                        if (sideLeft2 && midLeft2 && sideLeft1 && midLeft1) {
                            detour = 2;
                        } else if (sideRight2 && midRight2 && sideRight1 && midRight1) {
                            detour = 3;
                        } else {
                            detour = -1;
                        }
                    }

                    this.nextFacing = detour;
                    this.facingSet = true;
                }
            } else {
                this.nextFacing = -1;
            }
            // The hero faces the sidestep direction only for this move; the next call turns it to
            // the wanted direction again first.
            if (this.nextFacing == -1) {
                hero.face(hero.targetDir);
            } else {
                hero.face(this.nextFacing);
                // The sidestep is taken only if canMove allows movement in that direction.
                if (this.canMove(hero)) {
                    moveDir = hero.direction;
                }
            }
        }

        if (moveDir != -1) {
            hero.step(moveDir); //移动格子
            this.centerCamera();
            this.shiftTrail();
        }

    }
    //该位置所在图块是否可通行
    private boolean isTileBlocked(int index) {
        // Converts a row-major index back to column and row and returns TileMap.isPassable for
        // them. canMove treats a false result as a wall, and landing from carry mode needs a true
        // result.
        return tileMap.isPassable(index % tileMap.columns,
                index / tileMap.columns);
    }

    /**
     * Row-major tile index of a pixel. With 16 px tiles and 40 columns, (100, 50) gives 3 * 40 + 6
     * = 126.
     */
    private int tileIndex(int x, int y) {
        return y / this.tileMap.tileHeight
                * this.tileMap.columns + x
                / this.tileMap.tileWidth;
    }

    //判断下一个位置
    final boolean canMove(PlayerRecord actor) {
        // A hero that has entered a trigger cannot move at all.
        if (actor == hero && this.enteredTrigger) {
            return false;
        }

        int nextX;
        int nextY;
        // The next position is one getSpeed step in the facing direction. Carry directions 9 to 12
        // move like 0 to 3, and any other direction tests the current spot.
        switch (actor.direction) {
            case 0:
            case 9:
                nextX = actor.x;
                nextY = actor.y - actor.getSpeed();
                break;
            case 1:
            case 10:
                nextX = actor.x;
                nextY = actor.y + actor.getSpeed();
                break;
            case 2:
            case 11:
                nextX = actor.x - actor.getSpeed();
                nextY = actor.y;
                break;
            case 3:
            case 12:
                nextX = actor.x + actor.getSpeed();
                nextY = actor.y;
                break;
            case 4:
            case 5:
            default:
                nextX = actor.x;
                nextY = actor.y;
        }

        int width = actor.anim.width;
        int height = actor.anim.height;
        // The whole box must stay strictly inside the map, or the move fails.
        if (nextX > 0 && nextY > 0 && nextX + width < this.tileMap.pixelWidth
                && nextY + height < this.tileMap.pixelHeight) {
            // Nine probe points (the top, bottom, left and right midpoints, the four corners and
            // the center) must all pass isTileBlocked. If any fails, only party member 0 gets
            // through, and only in carry mode.
            if (!this.isTileBlocked(this.tileIndex(nextX + actor
                    .anim.width / 2, nextY))) {
                return carryMode && actor.memberIndex == 0;
            } else if (!this.isTileBlocked(this.tileIndex(nextX + actor
                    .anim.width / 2, nextY + actor.anim.height))) {
                return carryMode && actor.memberIndex == 0;
            } else if (!this.isTileBlocked(this.tileIndex(nextX, nextY + actor
                    .anim.height / 2))) {
                return carryMode && actor.memberIndex == 0;
            } else if (!this.isTileBlocked(this.tileIndex(nextX + actor
                    .anim.width, nextY + actor.anim.height / 2))) {
                return carryMode && actor.memberIndex == 0;
            } else if (!this.isTileBlocked(this.tileIndex(nextX, nextY))) {
                return carryMode && actor.memberIndex == 0;
            } else if (!this.isTileBlocked(this.tileIndex(nextX + actor
                    .anim.width, nextY))) {
                return carryMode && actor.memberIndex == 0;
            } else if (!this.isTileBlocked(this.tileIndex(nextX + actor
                    .anim.width, nextY + actor.anim.height))) {
                return carryMode && actor.memberIndex == 0;
            } else if (!this.isTileBlocked(this.tileIndex(nextX, nextY + actor
                    .anim.height))) {
                return carryMode && actor.memberIndex == 0;
            } else if (!this.isTileBlocked(this.tileIndex(nextX + actor
                    .anim.width / 2, nextY + actor.anim.height / 2))) {
                return carryMode && actor.memberIndex == 0;
            } else if (carryMode) {
                return true;
            } else {
                for (int i = 0; i < GameView.sprites.size(); ++i) {
                    PlayerRecord other;
                    // Obstacles are the other actors, except kinds 4, 5 and 7, and except kind 0
                    // actors other than the hero.
                    if (!(other = (PlayerRecord) GameView.sprites
                            .elementAt(i)).equals(actor) && (other.kind != 0
                            || other.equals(hero)) && other.kind != 4
                            && other.kind != 5 && other.kind != 7
                            && other.intersects(nextX, nextY, actor.anim.width,
                            actor.anim.height)) {
                        // The hero is always stopped by an obstacle. Touching a kind 1 actor in
                        // mode 5 starts its script once and sets enteredTrigger, while touching
                        // kind 2 or 3 records blockedByNpc.
                        if (actor.equals(hero)) { //如果传入的是主角色
                            if (other.kind == 1 && !this.enteredTrigger
                                    && GameState.mode == 5) {
                                this.enteredTrigger = true;
                                other.triggered = true;
                                this.collidedName = other.name;
                                this.gameState.runScript(other.script);
                            }

                            if (other.kind == 2 || other.kind == 3) {
                                this.blockedByNpc = true;
                                this.blockerName = other.name;
                            }

                            return false;
                        }

                        // Kinds 1, 3 and 6 are stopped by obstacles. When the obstacle is the
                        // hero, kind 1 starts its script and the other two kinds record
                        // blockedByMob. Actors of any other kind walk through other actors.
                        if (actor.kind == 1 || actor.kind == 3 || actor.kind == 6) {
                            if (other.equals(hero)) {
                                if (actor.kind == 1 && !this.enteredTrigger
                                        && GameState.mode == 5) {
                                    this.enteredTrigger = true;
                                    actor.triggered = true;
                                    this.collidedName = actor.name;
                                    this.gameState.runScript(actor.script);
                                } else {
                                    this.blockedByMob = true;
                                    this.blockerName = actor.name;
                                }
                            }

                            return false;
                        }
                    }
                }

                // A free move clears the block flag for its side, so a later Fire press does not
                // talk to an actor that is no longer in the way.
                if (actor == hero) { //如果传入的是主角色
                    this.blockedByNpc = false;
                } else {
                    this.blockedByMob = false;
                }

                return true;
            }
        } else {
            return false;
        }
    }

    //加载地图
    final boolean enterLevel(String id) {
        // Loads map id. Mode 4 holds during the switch; the camera is reset, every actor is reset
        // and removed, the cache and effects are cleared, and weather is turned off. The hero is
        // added back first, so it is followers[0] and the first sprite. The method ends in mode 3
        // and always returns true.
        this.levelId = id;
        GameState.setMode(4);
        cameraY = 0;
        cameraX = 0;
        this.offsetY = 0;
        this.offsetX = 0;

        for (int i = 0; i < sprites.size(); ++i) {
            ((PlayerRecord) sprites.elementAt(i)).reset();
        }

        sprites.removeAllElements(); //移除所有人物图片
        followers.removeAllElements();
        respawnQueue.removeAllElements(); //移除重生队列
        // Cleared so the next map's images are loaded fresh.
        imageCache.clear();
        this.overlayEffects.removeAllElements();
        cameraY = 0;
        cameraX = 0;
        weather = 0;
        GameState.setVariable("level", GameView.levelStats[0][8]);
        // Remembers which script loaded this level, so a save can rebuild it.
        this.levelScript = GameState.currentScript;
        followers.addElement(hero);
        sprites.addElement(hero);
        if (this.tileMap == null) {
            // The first map creates the TileMap; later maps reload the same object.
            this.tileMap = new TileMap("/action" + id, 240, 320, true);
        } else {
            this.tileMap.load("/action" + id, false);
        }

        if (this.partyNames != null) {
            for (int i = 1; i < this.partyNames.length; i++) {
                // Followers are added at the hero's tile coordinates, so they start stacked on the
                // hero until the trail spreads them out.
                this.gameState.addActor(
                        this.partyNames[i], this.partySpriteIds[i], 1,
                        hero.x / this.tileMap.tileWidth, hero.y
                                / this.tileMap.tileHeight, null, 0, 0, 0, false);
            }
        }

        // Reloads the hero's images after the cache was cleared.
        hero.load();
        GameState.setMode(3);
        return true;
    }

    /**
     * 按类型拼接资源路径并加载图片，类型 3 的图片会放入缓存
     *
     * @param str  图片名
     * @param type 路径类型
     * @return 图片，出错时返回 2x2 的空图
     */
    public static Image loadImage(String str, int type) {
        String path = null;
        String lowerName = str.toLowerCase();

        // Types 0 and 3 read /action/name.p with the name lower-cased, and type 2 appends the name
        // to /action unchanged. Any other type leaves path null, which Hashtable rejects as a key,
        // so the catch returns the 2x2 image.
        try {
            switch (type) {
                case 0:
                case 3:
                    path = "/action/" + lowerName + ".p";
                    break;
                case 2:
                    path = "/action" + lowerName;
            }

            Image image;
            // A cached path is reused for every type, but only type 3 adds entries to the cache.
            if (imageCache.containsKey(path)) {
                image = (Image) imageCache.get(path);
                if (image == null) {
                    image = DrawUtil.loadPngResource(path);
                    imageCache.put(path, image);
                }
            } else {
                image = DrawUtil.loadPngResource(path);
                if (type == 3) {
                    imageCache.put(path, image);
                }
            }

            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return Image.createImage(2, 2);
        }
    }

    public static AnimationSet loadAnimation(String name, String[] imageNames,
                                             boolean flag) {
        // AnimationSets are cached by their .a path. If a cached set has had its images dropped,
        // as unloadImages and clearSpriteImages do, the images are reloaded here from imageNames
        // as cached type 3 images.
        String path = "/action/" + name + ".a";
        AnimationSet set;
        if (imageCache.containsKey(path)) {
            set = (AnimationSet) imageCache.get(path);
            if (set.images == null) {
                set.images = new Image[imageNames.length];

                for (int i = 0; i < imageNames.length; ++i) {
                    set.images[i] = loadImage(imageNames[i], 3);
                }
            }
        } else {
            set = AnimationSet.loadResource(path, imageNames);
            imageCache.put(path, set);
        }

        return set;
    }

    public final void redraw() {
        // serviceRepaints blocks until paint has run, so the loop's frame timing includes drawing.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Splits `text` into lines narrower than `maxWidth` px, also breaking at '\n'. A '#' marker adds
     * no width and stays on the same line as the character it colors.
     */
    static String[] wrapText(String text, int maxWidth) {
        // Example with 12 px characters and maxWidth 30: ABCDE reaches 36 at C, so AB is cut off,
        // C starts the next line with the count reset, and CDE is left as the tail. An empty text
        // yields an empty array.
        int lineStart = 0;
        int lineEnd = 0;
        int width = 0;
        Vector lines = new Vector(90);

        int i;
        for (i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != '#') {
                width += font.charWidth(text.charAt(i));
            }

            if (width >= maxWidth || text.charAt(i) == '\n') {
                // Backing up one index moves a '#' that just preceded the break onto the new line
                // together with the character it colors; the loop's increment then counts that
                // character again.
                if (i > 0 && text.charAt(i - 1) == '#') {
                    --i;
                }

                lineEnd = i;
                lines.addElement(new String(text.substring(lineStart, lineEnd)));
                lineStart = i;
                width = 0;
            }
        }

        if (lineEnd < text.length()) {
            // A '\n' at the start of the tail is skipped here; for earlier lines the loop below
            // strips it.
            if (text.charAt(lineEnd) == '\n') {
                ++lineEnd;
            }

            lines.addElement(new String(text.substring(lineEnd, text.length())));
        }

        String[] result = new String[lines.size()];

        for (i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
            if (i != lines.size() - 1 && result[i].length() > 0 && result[i].charAt(0) == '\n') {
                result[i] = result[i].substring(1, result[i].length());
            }
        }

        return result;
    }

    private void onDialogEnd() {
        // Closes a scene 11 message or scene 12 text. In battle it returns to scene 60 and marks
        // the battle message done. On the map it returns to scene 18, except from scene 12, which
        // stays until its script moves on.
        textPanel = null;
        this.timerValue = 0;
        // fightRunning and scene 12 both keep the current control mode.
        if (!this.fightRunning && GameView.scene != 12) {
            GameState.setMode(3);
        }
        if (!battleMode) {
            if (scene != 12) {
                scene = 18;
                return;
            }
        } else {
            scene = 60;
            this.battleEnded = true;
        }
    }

    //特效绘制
    private void drawOverlayEffects(Graphics graphics) {
        // Battle scene 15 clips effects to the top 288 px, and other scenes use the full screen.
        // Particles sit in world coordinates and are shifted by the camera.
        for (int i = 0; i < this.overlayEffects.size(); ++i) {
            ParticleSystem effect = (ParticleSystem) this.overlayEffects
                    .elementAt(i);
            if (scene == 15) {
                graphics.setClip(0, 0, 240, 288);
            } else {
                graphics.setClip(0, 0, 240, 320);
            }
            if (!effect.finished) {
                for (int k = 0; k < effect.particles.length; ++k) {
                    if (!effect.particles[k].done) {
                        switch (effect.depth) {
                            // Depth 1: the sprite idles on action 0 until DrawUtil.randomBelow(50,
                            // true) returns 0, then plays action 1 drawn over the static frame.
                            case 1:
                                effect.sprite
                                        .draw(
                                                graphics,
                                                effect.particles[k].x
                                                        + GameView.cameraX,
                                                effect.particles[k].y
                                                        + GameView.cameraY);
                                if (effect.sprite.action == 0) {
                                    if (DrawUtil.randomBelow(50, true) == 0) {
                                        effect.sprite.setAction((byte) 1);
                                    }
                                } else {
                                    effect.sprite
                                            .drawAndAdvanceFrame(
                                                    graphics,
                                                    effect.particles[k].x
                                                            + GameView.cameraX,
                                                    effect.particles[k].y
                                                            + GameView.cameraY);
                                }
                                break;
                            case 2:
                                // Depths 2, 4 and 5 each draw a 12 x 11 cell, at x 0, 12 or 24 of
                                // the particle's current image, and cycle the particle through the
                                // images.
                                if (effect.images != null) {
                                    effect.particles[k].frame = (effect.particles[k].frame + 1)
                                            % effect.images.length;
                                    if (effect.images[effect.particles[k].frame] != null) {
                                        graphics.drawRegion(
                                                effect.images[effect.particles[k].frame],
                                                0,
                                                0,
                                                12,
                                                11,
                                                0,
                                                effect.particles[k].x
                                                        + GameView.cameraX,
                                                effect.particles[k].y
                                                        + GameView.cameraY, DrawUtil.anchorTopLeft);
                                    }
                                }
                                break;
                            case 3:
                                // Depth 3 draws the sprite and then picks a random frame, which
                                // the next particle uses.
                                effect.sprite
                                        .draw(
                                                graphics,
                                                effect.particles[k].x
                                                        + GameView.cameraX,
                                                effect.particles[k].y
                                                        + GameView.cameraY);
                                effect.sprite.frame = (byte) DrawUtil.randomBelow(effect.sprite.anim.animationCount - 1, true);
                                break;
                            case 4:
                                if (effect.images != null) {
                                    effect.particles[k].frame = (effect.particles[k].frame + 1)
                                            % effect.images.length;
                                    if (effect.images[effect.particles[k].frame] != null) {
                                        graphics.drawRegion(
                                                effect.images[effect.particles[k].frame],
                                                12,
                                                0,
                                                12,
                                                11,
                                                0,
                                                effect.particles[k].x
                                                        + GameView.cameraX,
                                                effect.particles[k].y
                                                        + GameView.cameraY, DrawUtil.anchorTopLeft);
                                    }
                                }
                                break;
                            case 5:
                                if (effect.images != null) {
                                    effect.particles[k].frame = (effect.particles[k].frame + 1)
                                            % effect.images.length;
                                    if (effect.images[effect.particles[k].frame] != null) {
                                        graphics.drawRegion(
                                                effect.images[effect.particles[k].frame],
                                                24,
                                                0,
                                                12,
                                                11,
                                                0,
                                                effect.particles[k].x
                                                        + GameView.cameraX,
                                                effect.particles[k].y
                                                        + GameView.cameraY, DrawUtil.anchorTopLeft);
                                    }
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }

    }

    //生成天气粒子
    private void spawnWeather() {
        // Each spawn adds a new ParticleSystem with particleCount particles to overlayEffects;
        // updateWorld drops it once it is finished.
        if (weather > 0 && animTick % 8 == 0) {
            int k;
            ParticleSystem system;
            switch (weather) {
                case 1:
                    system = new ParticleSystem("rain", "rain",
                            particleCount, 10, weather);
                    break;
                case 3:
                    system = new ParticleSystem("sakura", "sakura",
                            particleCount, 10, weather);
                    break;
                default:
                    system = new ParticleSystem(weatherImage,
                            particleCount, 10, weather);
            }

            int px;
            switch (weather) {
                case 1: //rain
                    for (k = 0; k < particleCount; ++k) {
                        px = Math.abs(random.nextInt() % 240);
                        Math.abs(random.nextInt() % 4);
                        // Rain starts at a random x across the screen and a y from -59 to -1,
                        // above the top edge, with a fourth argument of -3 and a fifth of 16.
                        system.spawn(k, px, random.nextInt() % 30 - 30,
                                -3, 16, 160);
                    }
                    break;
                case 2: {
                    for (k = 0; k < particleCount; ++k) {
                        px = Math.abs(random.nextInt() % 240);
                        // Weather 2 starts near the top, at y 0 to 9, with dx from -2 to 2. The
                        // fifth argument alternates between 4 and 3 by particle parity.
                        int py = Math.abs(random.nextInt() % 10);
                        int dx = -(random.nextInt() % 3);
                        system.spawn(k, px, py, dx,
                                4 - k % 2, 160);
                    }
                    break;
                }
                case 3: {
                    for (k = 0; k < particleCount; ++k) {
                        // Weathers 3 and 4 start at the right edge, x 240, with y from -320 to 319
                        // and a fourth argument of -6 or -7.
                        system.spawn(k, 240, -320 + Math.abs(random.nextInt() % 640), -(Math.abs(random.nextInt() % 2) + 6), 4 - k % 2, 160);
                    }
                    break;
                }
                case 4: {
                    for (k = 0; k < particleCount; ++k) {
                        system.spawn(k, 240, -320 + Math.abs(random.nextInt() % 640), -(Math.abs(random.nextInt() % 2) + 6), 4 - k % 2, 160);
                    }
                    break;
                }
                case 5: {
                    for (k = 0; k < particleCount; ++k) {
                        px = Math.abs(random.nextInt() % 240);
                        // Weather 5 starts anywhere across x, with y from -320 to 319, a fourth
                        // argument of 0 and a fifth of 6 or 5.
                        system.spawn(k, px, -320 + Math.abs(random.nextInt() % 640), 0, 6 - k % 2, 160);
                    }
                }
                default:
            }

            this.overlayEffects.addElement(system);
        }
    }
    //加载战斗动画
    private void loadFightSprites() {
        // Reads fightSpr.tbd: an int count, then for each unit a skipped byte, a UTF name, 15 int
        // base stats, an int experience value, an int money value, a comma-separated UTF skill
        // list parsed into shorts, a UTF image name and a UTF description.
        DataInputStream inputStream = null;
        try {
            inputStream = new DataInputStream(this.getClass().getResourceAsStream("/fightSpr.tbd"));
            int recordCount = inputStream.readInt();
            BattleUnit.unitNames = new String[recordCount];
            BattleUnit.baseStats = new int[recordCount][15];
            BattleUnit.baseExp = new int[recordCount];
            BattleUnit.baseMoney = new int[recordCount];
            BattleUnit.skillIds = new short[recordCount][];
            BattleUnit.imageNames = new String[recordCount];
            BattleUnit.descriptions = new String[recordCount];

            for (int i = 0; i < recordCount; ++i) {
                inputStream.readByte();
                BattleUnit.unitNames[i] = inputStream.readUTF();

                for (int j = 0; j < 15; ++j) {
                    BattleUnit.baseStats[i][j] = inputStream.readInt();
                }

                BattleUnit.baseExp[i] = inputStream.readInt();
                BattleUnit.baseMoney[i] = inputStream.readInt();
                BattleUnit.skillIds[i] = DrawUtil.parseShortArray(inputStream.readUTF(), ',');
                BattleUnit.imageNames[i] = inputStream.readUTF();
                BattleUnit.descriptions[i] = inputStream.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * -1 shakes until setShake(0), and 0 stops at once. A positive amount shakes for amount + 1
     * frames, because drawWorld also draws the frame that ends the count. Other negative values
     * leave shakeActive as it was and are never counted down.
     */
    public static void setShake(int amount) {
        switch (amount) {
            case -1: // 持续抖动
                GameView.shakeActive = true;
                break;
            case 0: // 停止抖动
                GameView.shakeActive = false;
            default:
                if (amount > 0) {
                    GameView.shakeActive = true;
                }
                break;
        }
        GameView.shakeAmount = amount;
    }

    /**
     * HP/MP 绘制
     * @param g 画笔
     * @param num 数字
     * @param max 最大值
     * @param type 类型
     * @param x 横坐标
     * @param y 纵坐标
     */
    private static void drawHpBar(Graphics g, int num, int max, int type, int x, int y) {
        //背景绘制
        DrawUtil.drawImageTransformed(g, hpMpLineBgImage, x, y, 0);

        //根据HP/MP值比例，绘制长度
        int width = num * hpMpLineImage.getWidth() / max;
        // The fill width is proportional: 30 of 120 on an 80 px bar gives 20 px. max must not be
        // 0, because the integer division would throw. type picks one of three equal horizontal
        // strips, and the fill sits 2 px inside the background.
        DrawUtil.drawTransformedRegion(g, hpMpLineImage, 0,
                hpMpLineImage.getHeight() * type / 3,
                width, hpMpLineImage.getHeight() / 3, 0, x + 2, y + 2);
    }
    //HP绘制
    public static void drawCharHp(Graphics g, BattleUnit unit, int x, int y) {
        // stats[1] is the current value. The label is strip 0 of hpMpStrImage, drawn 4 px above
        // the bar, and the current/max digits follow the label after 4 px of space.
        drawHpBar(g, unit.stats[1], unit.getMaxHp(), 0, x, y);
        DrawUtil.drawTransformedRegion(g, hpMpStrImage, 0, 0, hpMpStrImage.getWidth(), hpMpStrImage.getHeight() / 3, 0, x, y - 4);
        DrawUtil.drawDigitString(g, numImage, unit.stats[1] + "/" + unit.getMaxHp(), x + hpMpStrImage.getWidth() + 4, y, 8, 0);
    }
    //MP绘制
    public static void drawCharMp(Graphics g, BattleUnit unit, int x, int y) {
        // Same layout as the HP bar, using stats[5] and strip 1.
        drawHpBar(g, unit.stats[5], unit.getMaxMp(), 1, x, y);
        DrawUtil.drawTransformedRegion(g, hpMpStrImage, 0, hpMpStrImage.getHeight() / 3, hpMpStrImage.getWidth(), hpMpStrImage.getHeight() / 3, 0, x, y - 4);
        DrawUtil.drawDigitString(g, numImage, unit.stats[5] + "/" + unit.getMaxMp(), x + hpMpStrImage.getWidth() + 4, y, 8, 0);
    }

    /**
     * Draws the unit's three bars at fixed positions, x 130 and y 270, 285 and 300. The third bar
     * shows stats[22] over stats[23] using strip 2.
     */
    public static void drawCharStats(Graphics g, BattleUnit unit, int x, int y) {
        //hp&mp绘制
        drawCharHp(g, unit, 130, 270);
        drawCharMp(g, unit, 130, 285);

        //angry绘制
        int b_x = 130;
        int b_y = 300;
        drawHpBar(g, unit.stats[22], unit.stats[23], 2, b_x, b_y);
        DrawUtil.drawTransformedRegion(g, hpMpStrImage, 0,
                hpMpStrImage.getHeight() * 2 / 3, hpMpStrImage.getWidth(), hpMpStrImage.getHeight() / 3, 0, b_x, b_y - 4);
        DrawUtil.drawDigitString(g, numImage,
                unit.stats[22] + "/" + unit.stats[23],
                b_x + hpMpStrImage.getWidth() + 4, b_y, 8, 0);
    }
    //绘制名字栏
    public static void drawNameBar(Graphics g, int index, int x, int y) {
        // Copies strip index of the three horizontal strips in playerNameImage.
        DrawUtil.drawTransformedRegion(g, playerNameImage, 0,
                playerNameImage.getHeight() * index / 3,
                playerNameImage.getWidth(), playerNameImage.getHeight() / 3, 0,
                x, y);
    }

    /**
     * Writes the whole game state to slot saveIndex. Field order here must match loadGame exactly:
     * labels, variables, camera and hero, party names, map, carry flags, unit data, party ids,
     * items, money and missions. Returns false when the record could not be written; the slot then
     * keeps its old save.
     */
    public final boolean saveGame(int saveIndex) {
        try {
            // The record is built in memory first, so nothing touches the store until every field
            // has been written.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream outs = new DataOutputStream(bytes);
            // messageText is the slot label. writeUTF rejects null, which ends in the catch and
            // returns false.
            outs.writeUTF(this.messageText);
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            // MONTH is zero-based, hence + 1. Values are not zero-padded.
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);
            String timeText = year + "/" + month + "/" + day + " " + hour + ":" + min + ":" + sec;
            outs.writeUTF(timeText);
            // Script variables come first, as a short count followed by name and value pairs;
            // loadGame writes them back by index.
            outs.writeShort(GameState.variableCount);

            for (int i = 0; i < GameState.variableCount; ++i) {
                outs.writeUTF(GameState.variableNames[i]);
                outs.writeInt(GameState.variableValues[i]);
            }

            outs.writeShort(GameView.cameraX);
            outs.writeShort(GameView.cameraY);
            outs.writeInt(hero.x);
            outs.writeInt(hero.y);
            outs.writeByte(hero.direction);
            // Only the members after the hero have a name and sprite id; index 0 is implied.
            outs.writeByte(partySize);

            for (int i = 1; i < partySize; ++i) {
                outs.writeUTF(this.partyNames[i]);
                outs.writeInt(this.partySpriteIds[i]);
            }

            outs.writeUTF(this.levelScript);
            outs.writeBoolean(carryMode);
            outs.writeBoolean(carryUnlocked);
            outs.writeBoolean(carryGranted);

            // All three units are saved, whether in the party or not: stats as ints, and the
            // equipment ids and the second value of each skill entry as shorts.
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < AllPlayer[i].stats.length; ++j) {
                    outs.writeInt(AllPlayer[i].stats[j]);
                }

                for (int j = 0; j < AllPlayer[i].equipIds.length; ++j) {
                    outs.writeShort(AllPlayer[i].equipIds[j]);
                }

                for (int j = 0; j < AllPlayer[i].skills.length; ++j) {
                    outs.writeShort(AllPlayer[i].skills[j][1]);
                }
            }

            // Then come the ids of the active party, in slot order.
            for (int i = 0; i < partySize; ++i) {
                outs.writeInt(party[i].id);
            }

            for (int i = 0; i < Inventory.items.length; ++i) {
                for (int j = 0; j < Inventory.items[i].length; ++j) {
                    outs.writeShort(Inventory.items[i][j]);
                }
            }

            outs.writeInt(Inventory.getGold());
            // Missions are written as progress, then count, then two ints per entry.
            outs.writeInt(MissionData.progress);
            int missionCount = MissionData.count();
            outs.writeInt(missionCount);

            for (int j = 0; j < missionCount; ++j) {
                int[] entry = (int[]) MissionData.entries.elementAt(j);

                for (int k = 0; k < 2; ++k) {
                    outs.writeInt(entry[k]);
                }
            }

            // The new record replaces record 1, which is what the loaders read, so a failed write
            // keeps the old save. An empty store's first record is id 1.
            RecordStore newStore = RecordStore.openRecordStore("sot" + saveIndex, true);
            byte[] data = bytes.toByteArray();
            if (newStore.getNumRecords() > 0) {
                newStore.setRecord(1, data, 0, data.length);
            } else {
                newStore.addRecord(data, 0, data.length);
            }
            newStore.closeRecordStore();
            // Labels change only after the store has been written, so the menu never shows a save
            // that failed.
            saveNames[saveIndex] = this.messageText;
            saveInfos[saveIndex] = timeText;
            bytes.close();
            outs.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opening with create set makes an empty store for an unused slot, so such a slot reports
     * false. Any record-store error also reports false.
     */
    public static boolean hasSave(int saveIndex) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("sot" + saveIndex, true))
                    .getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Restores a slot in the order saveGame wrote it. An empty slot only sets mode 3. Otherwise
     * mode 5 holds while reading and the script queue is cleared. The level script starts as soon
     * as its name is read, before the carry flags, units, inventory and missions are restored.
     * Success ends on the map with mode 3 and paused set; an error is printed and leaves the state
     * partly restored.
     */
    private void loadGame(int saveIndex) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("sot" + saveIndex, true)).getNumRecords() <= 0) {
                GameState.mode = 3;
                store.closeRecordStore();
                return;
            } else {
                GameState.mode = 5;
                GameState.scriptQueue.removeAllElements();
            }

            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream ds = new DataInputStream(bytes);
            saveNames[saveIndex] = ds.readUTF();
            saveInfos[saveIndex] = ds.readUTF();
            short variableCount;
            GameState.variableCount = variableCount = ds.readShort();

            int i;
            for (i = 0; i < variableCount; ++i) {
                // Values are written by index into the existing variable arrays, so those arrays
                // must hold at least variableCount entries.
                GameState.variableNames[i] = ds.readUTF();
                GameState.variableValues[i] = ds.readInt();
            }

            GameView.cameraX = ds.readShort();
            GameView.cameraY = ds.readShort();
            hero.x = ds.readInt();
            hero.y = ds.readInt();
            hero.direction = ds.readByte();
            partySize = ds.readByte();
            // Arrays sized to the saved party; entry 0 stays empty for the hero.
            this.partyNames = new String[partySize];
            this.partySpriteIds = new int[partySize];

            for (i = 1; i < partySize; ++i) {
                this.partyNames[i] = ds.readUTF();
                this.partySpriteIds[i] = ds.readInt();
            }

            this.savedHeroX = hero.x;
            this.savedHeroY = hero.y;
            this.savedDir = hero.direction;
            this.levelScript = ds.readUTF();
            this.savedCameraX = GameView.cameraX;
            this.savedCameraY = GameView.cameraY;
            this.gameState.runScript(this.levelScript);
            carryMode = ds.readBoolean();
            carryUnlocked = ds.readBoolean();
            // The third flag, written from carryGranted, is read and dropped to keep the stream
            // aligned.
            ds.readBoolean();

            for (i = 0; i < 3; ++i) {
                for (int j = 0; j < AllPlayer[i].stats.length; ++j) {
                    AllPlayer[i].stats[j] = ds.readInt();
                }

                for (int j = 0; j < AllPlayer[i].equipIds.length; ++j) {
                    AllPlayer[i].equipIds[j] = ds.readShort();
                }

                for (int j = 0; j < AllPlayer[i].skills.length; ++j) {
                    AllPlayer[i].skills[j][1] = ds.readShort();
                }
            }

            for (i = 0; i < partySize; ++i) {
                // Saved ids index AllPlayer directly, so each one must be 0 to 2.
                party[i] = AllPlayer[ds.readInt()];
            }

            for (i = 0; i < Inventory.items.length; ++i) {
                for (int j = 0; j < Inventory.items[i].length; ++j) {
                    Inventory.items[i][j] = ds.readShort();
                }
            }
            Inventory.setMoney(ds.readInt());
            MissionData.progress = ds.readInt();
            int count = ds.readInt();
            // Missions in memory are replaced, not merged.
            MissionData.entries.removeAllElements();

            for (i = 0; i < count; ++i) {
                int[] entry = new int[2];

                for (int j = 0; j < 2; ++j) {
                    entry[j] = ds.readInt();
                }

                MissionData.entries.addElement(entry);
            }

            // Recomputes the level entry from the restored party.
            updateParty();
            ds.close();
            GameState.mode = 3;
            scene = 18;
            this.paused = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the named character's unit into the first empty party slot. If all three slots are
     * filled, nothing changes. partySize is not touched here.
     */
    public static void addMember(String name) {
        for (int i = 0; i < party.length; i++) {
            if (party[i] == null) {
                party[i] = AllPlayer[PlayerRecord.indexOfName(name)];
                return;
            }
        }
    }


    /**
     * Empties the slot holding the named unit, then rebuilds party with the remaining members
     * packed in order: [A, B, C] minus B becomes [A, C, null]. The search reads id from each slot
     * up to the match, so the member must sit before the first empty slot.
     */
    public static void removeMember(String name) {
        int id = PlayerRecord.indexOfName(name);
        for (int i = 0; i < party.length; i++) {
            if (party[i].id == id) {
                party[i] = null;
                break;
            }
        }
        BattleUnit[] oldParty = party;
        party = null;
        party = new BattleUnit[3];
        int count = 0;

        for (int j = 0; j < party.length; ++j) {
            if (oldParty[j] != null) {
                party[count] = oldParty[j];
                ++count;
            }
        }
    }

    /**
     * Resets every element as a SpriteAnimator and empties the list. A null list is ignored.
     */
    private static void disposeAll(Vector list) {
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                ((SpriteAnimator) list.elementAt(i)).reset();
            }
            list.removeAllElements();
        }
    }
    /**
     * arrowSprite must already have been loaded by loadImages.
     */
    public static void drawArrow(Graphics g, int x, int y) {
        arrowSprite.draw(g, x, y);
    }

    /**
     * Releases title and menu resources while keeping the HUD and battle images. tubiaoSprite,
     * statusSprites, nicknameSprite, expressionSheet and playerImages are used without null
     * checks, so this must follow loadImages or reloadImages and cannot run twice in a row.
     */
    public final void unloadImages() {
        shopMenuImage = null;
        chineseNumberImage = null;
        lvBgImage = null;
        attrWordImage = null;
        equipNameImage = null;
        tubiaoSprite.reset();
        tubiaoSprite = null;
        for (int i = 0; i < statusSprites.length; ++i) {
            statusSprites[i].reset();
            statusSprites[i] = null;
        }
        statusSprites = null;
        longButtonImage = null;
        mainMenuSelectImage = null;
        if (menuSelectSprite != null) {
            menuSelectSprite.reset();
            menuSelectSprite = null;
        }

        menuSelectSprite = null;
        this.coverImage = null;
        levelImage = null;
        playerTitleImage = null;
        wordBgImage = null;
        wordBg1Image = null;
        menuTitleImage = null;
        nicknameSprite.reset();
        nicknameSprite = null;
        // The AnimationSet may still be in imageCache; loadAnimation reloads its images when it is
        // requested again.
        this.expressionSheet.images = null;
        this.expressionSheet = null;
        for (int i = 0; i < playerImages.length; ++i) {
            playerImages[i] = null;
        }
        playerImages = null;
        // Asks the VM to reclaim the released images now.
        System.gc();
    }
    /**
     * Reloads whatever unloadImages released, plus the HUD images, each only if missing. Unlike
     * loadImages, it leaves the session, the arrow, the title selection and the cover alone, and
     * does not change scene.
     */
    public final void reloadImages() {
        //Image rect
        if (backgroundImage == null) {
            backgroundImage = loadImage("ui_frame", 0);
        }
        if (backgroundTiles == null) {
            backgroundTiles = loadImage("ui_frame_lace", 0);
        }
        if (battleUiImage == null) {
            battleUiImage = loadImage("img_battle_ui", 0);
        }
        tempImage = null;
        if (shopMenuImage == null) {
            shopMenuImage = loadImage("ui_menu_shop", 0);
        }
        if (shortBorderImage == null) {
            shortBorderImage = loadImage("ui_short_border", 0);
        }
        if (hpMpLineImage == null) {
            hpMpLineImage = loadImage("hp_mp_angry_line", 0);
        }
        if (hpMpLine2Image == null) {
            hpMpLine2Image = loadImage("ui_hp_mp_angry_line2", 0);
        }
        if (hpMpStrImage == null) {
            hpMpStrImage = loadImage("hp_mp_angry_str", 0);
        }
        if (hpMpLineBgImage == null) {
            hpMpLineBgImage = loadImage("hp_mp_angry_line_bg", 0);
        }
        if (expFrameImage == null) {
            expFrameImage = loadImage("ui_exp_frame", 0);
        }
        if (expLineImage == null) {
            expLineImage = loadImage("ui_exp_line", 0);
        }
        if (numImage == null) {
            numImage = loadImage("ui_num", 0);
        }
        if (chineseNumberImage == null) {
            chineseNumberImage = loadImage("ui_chinese_number", 0);
        }
        if (lvBgImage == null) {
            lvBgImage = loadImage("ui_lv_bg", 0);
        }
        if (playerNameImage == null) {
            playerNameImage = loadImage("ui_player_name", 0);
        }
        if (attrWordImage == null) {
            attrWordImage = loadImage("ui_attr_word", 0);
        }
        if (equipNameImage == null) {
            equipNameImage = loadImage("ui_equit_name", 0);
        }

        //Head pic
        if (headImages == null) {
            String[] headNames = new String[]{"b_head_brf", "b_head_lyr", "b_head_lkx"};
            headImages = new Image[headNames.length];
            for (int i = 0; i < headImages.length; ++i) {
                headImages[i] = loadImage(headNames[i], 0);
            }
        }

        //Anime Sprite
        if (tubiaoSprite == null) {
            tubiaoSprite = new SpriteAnimator("ui_tubiao", "ui_tubiao,fightcenterframe,arrow2");
        }
        if (statusSprites == null) {
            String[][] statusNames = {{"c_status_bairuofei", "brf_body,er1,c_status_bg"},
                    {"c_status_liyuer", "lye_body,er2,c_status_bg"}, {"c_status_linkexin", "er3,c_status_bg,lin_body"}};
            statusSprites = new SpriteAnimator[3];
            for (int i = 0; i < statusSprites.length; ++i) {
                statusSprites[i] = new SpriteAnimator(statusNames[i][0], statusNames[i][1]);
            }
        }

        //Image button
        if (arrowImage == null) {
            arrowImage = loadImage("ui_arrow", 0);
        }
        if (yellowArrowImage == null) {
            yellowArrowImage = loadImage("ui_yellow_arrow", 0);
        }
        if (arrow3Image == null) {
            arrow3Image = loadImage("arrow3", 0);
        }
        if (shortButtonImage == null) {
            shortButtonImage = loadImage("ui_short_button", 0);
        }
        if (longButtonImage == null) {
            longButtonImage = loadImage("ui_long_button", 0);
        }
        //tips
        if (levelImage == null) {
            levelImage = loadImage("ui_level", 0);
        }
        if (playerTitleImage == null) {
            playerTitleImage = loadImage("ui_player_title", 0);
        }
        if (moneyImage == null) {
            moneyImage = loadImage("ui_money", 0);
        }
        if (wordBgImage == null) {
            wordBgImage = loadImage("ui_word_bg", 0);
        }
        if (wordBg1Image == null) {
            wordBg1Image = loadImage("ui_word_bg1", 0);
        }
        if (menuTitleImage == null) {
            menuTitleImage = loadImage("ui_menu_title", 0);
        }
        // The store title loads only if the first attempt left menuTitleImage null.
        if (menuTitleImage == null) {
            menuTitleImage = loadImage("ui_menu_storeTitle", 0);
        }

        //nicknameSprite
        if (nicknameSprite == null) {
            nicknameSprite = new SpriteAnimator("nickname", "nicknamebg,nicknamefont");
        }

        if (expressionSheet == null) {
            expressionSheet = loadAnimation("expression", new String[]{"expression"}, false);
        }

        //ok  cancel  图片
        if (okCancelImage == null) {
            okCancelImage = loadImage("ui_ok_cancel", 0);
        }

        if (playerImages == null) {
            playerImages = new Image[3];
            String[] playerNames = new String[]{"ui_player_1", "ui_player_2", "ui_player_3"};

            for (int i = 0; i < playerNames.length; ++i) {
                playerImages[i] = loadImage(playerNames[i], 0);
            }
        }
    }

    /**
     * Reloads each actor's images; clearSpriteImages drops them.
     */
    public static void refreshSprites() {
        // 刷新人物图片
        for (int i = 0; i < GameView.sprites.size(); ++i) {
            ((PlayerRecord) GameView.sprites.elementAt(i)).load();
        }

        System.gc();
    }

    /**
     * Drops the image array of each actor's animation and clears the cache. Every actor must have
     * an animation.
     */
    public static void clearSpriteImages() {
        for (int i = 0; i < sprites.size(); ++i) {
            ((PlayerRecord) sprites.elementAt(i)).anim.images = null;
        }

        imageCache.clear();
        System.gc();
    }

    /**
     * Turns carry mode on and grants it, so key 0 can toggle it from then on.
     */
    public static void enableCarryMode() {
        carryMode = true;
        carryGranted = true;
    }

    /**
     * Selects the page, remembers the current scene for the return, switches to scene 90 and sets
     * the page title.
     */
    public static void openMenu(byte page) {
        BattleBonus.setMode(page);
        BattleBonus.returnScene = scene;
        scene = 90;
        menuController.header.setText(BattleBonus.getTitle(page));
    }

    /**
     * Same as openMenu, but keeps the page BattleBonus already has.
     */
    public static void openStatusMenu() {
        BattleBonus.returnScene = scene;
        scene = 90;
        menuController.header.setText(BattleBonus.getTitle(BattleBonus.currentMode));
    }

    /**
     * Blocks when flag 16 is set and any unit's stats[17] plus 5 exceeds the level cap: stats[17]
     * of 46 with a cap of 50 gives 51, which sets ShopScreen.state to 10. Otherwise menu page 15
     * opens with header 2.
     */
    public static void useItem(int index) {
        boolean flag = false;
        for (int i = 0; i < AllPlayer.length; i++) {
            if (AllPlayer[i] != null && AllPlayer[i].stats[17] + 5 > BattleBonus.getLevelCap() && menuController.hasFlag((byte) 16)) {
                flag = true;
            }
        }

        if (flag) {
            ShopScreen.state = 10;
            return;
        }
        menuController.header.setText("2");
        openMenu((byte) 15);
    }
    //升级后属性计算
    public final void applyLevelUp(int index) {
        // Gives each unit experience up to expForLevel(stats[17] + 4) minus stats[19]. With
        // stats[17] at 10, it adds expForLevel(14) - stats[19]. The level entry is then
        // recomputed.
        int exp;
        for (int i = 0; i < AllPlayer.length; i++) {
            if (AllPlayer[i] != null) {
                exp = BattleUnit.expForLevel(AllPlayer[i].stats[17] + 5 - 1) - AllPlayer[i].stats[19];
                AllPlayer[i].addExp(exp);
            }
        }
        updateParty();
    }
    //检测队伍是否所有等级都一致
    private static void updateParty() {
        // Sets menu entry 15 to 0 only when flag 16 is clear and every party member's stats[17]
        // equals the level cap; otherwise it sets -1. Either way the shop screen is then
        // refreshed. A cap of 50 with members at 50 and 48 gives -1.
        if (menuController.hasFlag((byte) 16)) {
            BattleBonus.setEntry((byte) 15, (byte) (-1));
            menuBattle.refresh();
            return;
        }
        for (int i = 0; i < party.length; i++) {
            if (party[i] != null && party[i].stats[17] != BattleBonus.getLevelCap()) {
                BattleBonus.setEntry((byte) 15, (byte) (-1));
                menuBattle.refresh();
                return;
            }
        }
        BattleBonus.setEntry((byte) 15, (byte) (0));
        menuBattle.refresh();
    }
}
