package com.dalrevan.SiyuWar_Lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import app.draw.Config;
import app.draw.GameEngine;
import app.draw.SoundPlayer;
import app.draw.SpriteRenderer;
import app.game.Buffer;
import app.game.GameData;

import java.util.Random;

/**
 * Surface-backed game view. The constructor loads every asset and table synchronously, registers
 * this view as its own holder callback and builds the loop thread.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    static int boundLeft;
    static int boundTop;
    static int boundRight;
    static int boundBottom;
    public static Context appContext;
    public static Thread gameThread;
    public static int frameCounter;
    static byte[] levelData;
    public static int screenWidth;
    public static int screenHeight;
    public static int mainLayerArea;
    public static int subLayerArea;
    public static int currentFrame;
    static byte[] saveData = { 1, -1, 5, 0, 0, 0, 0, 0 };
    public static final int[] palette = { 16711680, 16776960, 65280, 255 };
    static SoundPlayer soundPlayer = new SoundPlayer();
    static GameEngine keyInput = new GameEngine();
    static SpriteRenderer canvas = new SpriteRenderer();
    static Config countdownTimer = new Config();
    static EffectPool imageBank = new EffectPool();
    static ScriptRunner renderer = new ScriptRunner();
    static Buffer playerHpBar = new Buffer();
    static Buffer bossHpBar = new Buffer();
    static DialogRenderer dialogBox = new DialogRenderer();
    public static final int COLOR_TEXT = canvas.makeColor(250, 226, 0);
    public static final int COLOR_OUTLINE = canvas.makeColor(204, 124, 0);
    public static int bonusScore = 0;
    public static int enemyCheckFlag = 0;
    static int defaultLevel = 0;
    static int screenMode = 3;
    static byte mode = 0;
    static byte debugFlag = 0;
    static Random random = new Random();
    static byte difficulty2 = 0;
    static byte[] byteBuffer = new byte[3];
    static int cursorRow = 0;
    static StringBuffer textBuffer = new StringBuffer(32);
    static StringBuffer debugLog = new StringBuffer(32);
    static String[] popupLines = new String[2];
    static String pendingLabel = null;
    static String promptText = null;
    public static final int colorGold = canvas.makeColor(250, 226, 0);
    public static final int colorBrown = canvas.makeColor(204, 124, 0);
    public static final int colorAccent = canvas.makeColor(205, 139, 16);
    static boolean gameOver2 = false;
    static int[] scoreThresholds = { 40000, 30000, 20000, 10000, 5000 };
    static GameData gameData = new GameData();
    static int spriteCount = 0;
    static UnitStats[] sprites = new UnitStats[256];
    static int drawCount = 0;
    static UnitStats[] drawList = new UnitStats[256];
    static PlayerState player = new PlayerState();
    static int maxUnits = 128;
    static int effectCount2 = 0;
    static int mouseY = 0;
    static int elapsedTicks = 0;
    static int dragState = 0;
    static Projectile[] effects2 = new Projectile[128];
    static int currentStage = 0;
    static int mapSize = 0;
    static int[] digits = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    final static byte[] sl = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 96 };
    static int lastStage = 0;
    static int loadStep = 0;
    public static long lastClockMillis = 0L;
    String title;
    int mapRow;
    public ProgressDialog loadingDialog;
    String[] textLines;
    int loadCount;
    int countdown2;
    public int speed = 1;
    /**
     * Bound to the Looper of the thread that constructs the view, so other threads post these
     * codes to run dialog and ad calls there.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    new AlertDialog.Builder(GameView.appContext).setTitle("\u96e2\u958b\u904a\u6232")
                            .setMessage("\u662f\u5426\u78ba\u5b9a\u96e2\u958b\u904a\u6232 ?")
                            .setPositiveButton("\u662f", new ExitGameClickListener(GameView.this))
                            .setNegativeButton("\u5426", new ReturnToMenuClickListener(GameView.this))
                            .setOnCancelListener(new ReturnToMenuCancelListener(GameView.this)).show();
                    message.what = 10;
                    break;
                case 11:
                    GameView.this.loadingDialog.dismiss();
                    break;
                case 99:
                    GameView.this.renderer2.showInterstitial();
                    break;
                case 6:
                    GameView.this.renderer2.showBannerAsync();
                    break;
                case 7:
                    GameView.this.renderer2.hideBannerAsync();
                    break;
                case 8:
                    GameView.this.showLoading();
                    break;
            }
            super.handleMessage(message);
        }
    };
    int phase = 0;
    public boolean paused = false;
    public boolean soundOn = false;
    public boolean exiting = false;
    boolean finished = false;
    boolean running = true;
    boolean gameOver = false;
    Counter animator = new Counter();
    int fadeLevel2 = 0;
    byte direction = 0;
    int backgroundColor = 16777215;
    int highlightColor = 16776960;
    int frameCount2 = 0;
    int flashTimer = 0;
    int groundFlag = 0;
    int cursor = 0;
    int loopCount = 0;
    int textRemaining = 0;
    int textX = 0;
    int textY = 0;
    int boxTop = -1;    // -1 when idle, not 0
    int bonusTime = 0;
    int jumpTimer = 0;
    int[] hitBuffer = new int[4];
    int combo = 0;
    int bonus = 0;
    int scrollOffset = 0;
    int baseSpeed = 0;
    int endingState = 0;
    int endingCounter = 0;
    byte levelVariant = 0;
    int rankState = 0;
    int targetIndex = -1;
    byte actionCode = 0;
    byte actionDir = 0;
    int actionStep = 0;
    short[] frameOffsets = new short[5];
    short[] flags = new short[5];
    byte[][] dirTable;
    byte[][] animationTable;
    int gridX;
    int animTimer;
    boolean animCounter;
    int battleTimer;
    int yesNoIndex;
    int emptySave;
    int continueCount;
    PlayerState enemyState;
    int lastStageX;
    int bossKind;
    int continueStep;
    boolean autoMode;
    int animFrame;
    int menuCount;
    int menuIndex;
    int difficultyLevel;
    int deathAnim;
    int animState;
    int bannerWidth;
    int centerX;
    int[] cameraPos;
    int introStep;
    int[][] frameTable;
    int hitCount;
    int pulseTimer;
    int hitTimer;
    int bitmapState;
    boolean showBackground;
    ActState[] effects;
    int effectCount;
    int effectTimeout;
    SiyuWar activity;
    private AdManager renderer2;
    private TextView hudText;
    private Paint paint;
    private SurfaceHolder holder;
    private static final int KEY_Y = 8;
    private static final int KEY_A = 1;
    private static final int STATE_INIT = 0;
    private static final int STATE_LOADING = 10;
    private static final int STATE_LOGIN = 11;
    private static final int STATE_TITLE = 20;
    private static final int STATE_CONTINUE = 50;
    private static final int STATE_CONT_NEXT = 51;
    private static final int STATE_CONTINUE_INPUT = 60;
    private static final int STATE_EXIT = 80;
    private static final int STATE_GAMEOVER = 100;
    public static final int ACTION_FRAME_FLAG_AFFINE = 0x2;
    public static final int MODE_SCALE = 0x100;
    static public int frameCount;

    public GameView(final Context context) {
        super(context);
        this.dirTable = new byte[5][3];
        this.animationTable = new byte[5][3];
        this.gridX = 0;
        this.animTimer = 0;
        this.animCounter = true;
        this.battleTimer = 0;
        this.yesNoIndex = 0;
        this.emptySave = 0;
        this.continueCount = 0;
        this.enemyState = new PlayerState();
        this.lastStageX = 0;
        this.bossKind = 0;
        this.continueStep = 0;
        this.autoMode = true;
        this.animFrame = 0;
        this.menuCount = 5;
        this.menuIndex = 0;
        this.difficultyLevel = 1;
        this.deathAnim = 9;
        this.animState = 10;
        this.bannerWidth = 0;
        // Taken before screenWidth is set to 240 below, so it holds half of whatever the static
        // held when the constructor started.
        this.centerX = GameView.screenWidth / 2;
        this.cameraPos = new int[4];
        this.introStep = 0;
        this.frameTable = new int[][] { { 0, 0, 0 }, { 150, 150, 150 }, { 200, -100, -100 } };
        this.hitCount = 0;
        this.pulseTimer = 0;
        this.hitTimer = 30;
        this.bitmapState = 0;
        this.showBackground = false;
        this.effects = new ActState[32];
        this.effectCount = 0;
        this.effectTimeout = 48;
        GameView.appContext = context;
        this.setFocusable(true);
        System.out.println("start app:");
        this.exiting = false;
        this.soundOn = false;
        GameView.keyInput.clearStates();
        if (!this.paused) {
            this.paused = true;
        }
        final SiyuWar instance = SiyuWar.instance;
        this.activity = instance;
        // Drawing uses a fixed 480x320 logical space, which is scaled to the device size held by
        // the activity.
        GameView.canvas.init(instance.screenWidth, instance.screenHeight, 480, 320, true);
        GameView.canvas.setViewport(0, 0, 480, 320);
        GameView.gameOver2 = false;
        this.onVisibilityChange(1);
        GameView.keyInput.initialize(GameView.appContext);
        // Identity mapping: key code i resolves to slot i for codes 0..54.
        for (int i = 0; i < 55; ++i) {
            GameEngine.keyCodes[i] = i;
        }
        GameView.screenWidth = 240;
        GameView.screenHeight = 300;
        final SoundPlayer soundPlayer = GameView.soundPlayer;
        soundPlayer.init(GameView.appContext, new int[] { 0, 1, 2, 3, 4, 5, -1, -1, -1, -1, -1, 11, 12, 13, 14, 15, 16, 17, -1, -1, 20, 21, 22 });
        final byte[] saveData = GameView.saveData;
        // readFile runs either way. The first-run defaults below then overwrite bytes 0 and 4 only
        // when the cfg file did not already exist.
        final boolean ensureFile = GameEngine.ensureFile("cfg");
        GameEngine.readFile(saveData, saveData.length);
        if (!ensureFile) {
            saveData[0] = 1;
            saveData[4] = 3;
            Log.d("first", "initial!");
        }
        // Save byte 0 acts as the sound switch. Only the value 1 enables the player.
        if (saveData[0] == 1) {
            this.running = true;
        }
        else {
            this.running = false;
        }
        final byte savedDifficulty = saveData[4];
        GameView.canvas.measureFont(16, false);
        soundPlayer.stopAll();
        soundPlayer.setEnabled(this.running);
        GameView.countdownTimer.init();
        GameView.countdownTimer.setFrameDelay(16L);
        final EffectPool imageBank = GameView.imageBank;
        imageBank.loader = GameView.keyInput;
        imageBank.renderer = GameView.canvas;
        // Both image caches are emptied before image.bin is reread, so a second construction does
        // not keep stale bitmaps.
        for (int j = 0; j < EffectPool.images.length; ++j) {
            EffectPool.images[j] = null;
            EffectPool.scaledImages[j] = null;
        }
        imageBank.releaseChrs();
        EffectPool.data = null;
        EffectPool.data = imageBank.loader.readAsset("/image.bin");
        ScriptRunner.script = null;
        ScriptRunner.script = GameView.keyInput.readAsset("/ACT.bin");
        final Counter animator = this.animator;
        Counter.canvas = GameView.canvas;
        Counter.cache = GameView.imageBank;
        animator.type = 11;
        animator.type = 10;
        GameView.playerHpBar.init(GameView.keyInput, GameView.imageBank, GameView.canvas);
        GameView.bossHpBar.init(GameView.keyInput, GameView.imageBank, GameView.canvas);
        final DialogRenderer dialogBox = GameView.dialogBox;
        DialogRenderer.painter = GameView.canvas;
        DialogRenderer.atlas = GameView.imageBank;
        DialogRenderer.settings = GameView.countdownTimer;
        DialogRenderer.streams = GameView.keyInput;
        dialogBox.pauseFrames = 3;
        dialogBox.pauseCounter = 3;
        dialogBox.flags = 16777216;
        dialogBox.text = null;
        dialogBox.title = null;
        // Each table in misc.dat starts at an offset read from the file header
        final GameEngine gameEngine = GameView.keyInput;
        final byte[] resData = gameEngine.readAsset("/misc.dat");
        final short stringoff = GameEngine.readShort(resData, 0);
        // Precedence gives (b + 256) & 0xFF, which is the unsigned count byte. For example, a
        // stored -3 becomes 253.
        final int entryCount = resData[stringoff + 2] + 256 & 0xFF;
        GameData.count = entryCount;
        GameData.stageTable = new byte[entryCount][];
        int tmp = 0;
        tmp += 3;
        // Each record is a 2-byte id followed by 7 bytes, 9 bytes in all. A record with an id
        // other than 1 ends the scan, and the remaining slots stay null.
        for (int k = 0; k < entryCount; ++k) {
            final short id = GameEngine.readShort(resData, stringoff + tmp);
            tmp += 2;
            if (id != 1) {
                break;
            }
            GameData.stageTable[k] = new byte[7];
            for (int l = 0; l < 7; ++l) {
                GameData.stageTable[k][l] = resData[stringoff + tmp + l];
            }
            tmp += 7;
        }
        GameEngine.readShort(resData, 2);
        final short imageoff = GameEngine.readShort(resData, 4);
        final int blockCount = resData[imageoff + 2] + 256 & 0xFF;
        GameData.shapeTable = new short[blockCount][];
        // A block record is 37 bytes: id 10, four shorts into slots 0-3, 25 signed bytes into
        // slots 4-28, and one short into slot 29. Slot 30 is never written and stays 0.
        for (int k = 0, tmp2 = 3; k < blockCount; ++k) {
            final short id2 = GameEngine.readShort(resData, imageoff + tmp2);
            tmp2 += 2;
            if (id2 != 10) {
                break;
            }
            GameData.shapeTable[k] = new short[31];
            for (int l = 0; l < 4; ++l) {
                GameData.shapeTable[k][l] = GameEngine.readShort(resData, l * 2 + (imageoff + tmp2));
            }
            tmp2 += 8;
            int l;
            for (l = 4; l < 29; ++l) {
                GameData.shapeTable[k][l] = (short)resData[imageoff + tmp2 + l - 4];
            }
            tmp2 += 25;
            // When the byte loop ends, l is 29, so the trailing short lands in slot 29.
            GameData.shapeTable[k][l] = GameEngine.readShort(resData, imageoff + tmp2);
            tmp2 += 2;
        }
        final short flagoff = GameEngine.readShort(resData, 6);
        final int flagCount = resData[flagoff + 2] + 256 & 0xFF;
        GameData.flagBytes = new byte[flagCount][];
        int tmp4 = 0;
        tmp4 += 3;
        // Flag records are 6 bytes each: id 20 and then 4 bytes. Any other id stops the scan.
        for (int m = 0; m < flagCount; ++m) {
            final short id3 = GameEngine.readShort(resData, flagoff + tmp4);
            tmp4 += 2;
            if (id3 != 20) {
                break;
            }
            GameData.flagBytes[m] = new byte[4];
            GameData.flagBytes[m][0] = resData[flagoff + tmp4 + 0];
            GameData.flagBytes[m][1] = resData[flagoff + tmp4 + 1];
            GameData.flagBytes[m][2] = resData[flagoff + tmp4 + 2];
            GameData.flagBytes[m][3] = resData[flagoff + tmp4 + 3];
            tmp4 += 4;
        }
        final short indexoff = GameEngine.readShort(resData, 10);
        GameData.skillSlots = new int[40];
        for (int m = 0, tmp5 = 2; m < 40; ++m) {
            // Forty raw signed bytes, each reduced by 1 except for entries 10..19. For example, a
            // stored 5 gives 4 at m=3 but stays 5 at m=12.
            GameData.skillSlots[m] = resData[indexoff + tmp5++] - ((m / 10 == 1) ? 0 : 1);
        }
        final short dataoff = GameEngine.readShort(resData, 12);
        final int recordCount = resData[dataoff + 2] + 256 & 0xFF;
        GameData.records = new byte[recordCount][];
        int tmp6 = 0;
        tmp6 += 3;
        // Records are 9 bytes each: id 50 and then 7 bytes. A mismatched id leaves the rest null.
        for (int m = 0; m < recordCount; ++m) {
            final short id4 = GameEngine.readShort(resData, dataoff + tmp6);
            tmp6 += 2;
            if (id4 != 50) {
                break;
            }
            GameData.records[m] = new byte[7];
            GameData.records[m][0] = resData[dataoff + tmp6 + 0];
            GameData.records[m][1] = resData[dataoff + tmp6 + 1];
            GameData.records[m][2] = resData[dataoff + tmp6 + 2];
            GameData.records[m][3] = resData[dataoff + tmp6 + 3];
            GameData.records[m][4] = resData[dataoff + tmp6 + 4];
            GameData.records[m][5] = resData[dataoff + tmp6 + 5];
            GameData.records[m][6] = resData[dataoff + tmp6 + 6];
            tmp6 += 7;
        }
        final short tableoff = GameEngine.readShort(resData, 14);
        GameData.options = new byte[17];
        for (int m = 0; m < GameData.options.length; ++m) {
            GameData.options[m] = resData[tableoff + 2 + m];
        }
        // This replaces the entry count stored from the first table. mapSize below reads this
        // value, not the entry count.
        GameData.count = GameData.options[10];
        final short valueoff = GameEngine.readShort(resData, 16);
        GameData.values = new int[20];
        for (int m = 0; m < GameData.values.length; ++m) {
            // Twenty 4-byte ints, starting 2 bytes past the table offset.
            GameData.values[m] = GameEngine.readInt(resData, m * 4 + (valueoff + 2));
        }
        final byte[] resData2 = gameEngine.readAsset("/ai.dat");
        final short stroff = GameEngine.readShort(resData2, 0);
        GameData.frameData = new byte[(resData2[stroff + 2] + 256 & 0xFF)][];
        int tmp7 = 0;
        tmp7 += 3;
        // AI records are 86 bytes each: id 70 and then an 84-byte script. The scan stops at the
        // first other id.
        for (int m = 0; m < GameData.frameData.length; ++m) {
            final short id5 = GameEngine.readShort(resData2, stroff + tmp7);
            tmp7 += 2;
            if (id5 != 70) {
                break;
            }
            GameData.frameData[m] = new byte[84];
            for (int n = 0; n < 84; ++n) {
                GameData.frameData[m][n] = resData2[stroff + tmp7 + n];
            }
            tmp7 += 84;
        }
        GameView.mapSize = GameData.count;
        // Default plan for each of the 5 rows: slot 0 = (10,1), slot 1 = (6,0), slot 2 = (0,0).
        // handleInput restores these same values when a row is confirmed empty.
        for (int m = 0; m < 5; ++m) {
            for (int n = 0; n < 3; ++n) {
                if (n == 0) {
                    this.dirTable[m][n] = 10;
                    this.animationTable[m][n] = 1;
                }
                else if (n == 1) {
                    this.dirTable[m][n] = 6;
                    this.animationTable[m][n] = 0;
                }
                else if (n == 2) {
                    this.dirTable[m][n] = 0;
                    this.animationTable[m][n] = 0;
                }
            }
        }
        this.levelVariant = 0;
        GameView.promptText = GameView.dialogBox.loadMessage(5);
        GameView.cursorRow = 0;
        this.renderer2 = SiyuWar.instance.ads;
        this.hudText = new TextView(GameView.appContext);
        this.hudText.setTextColor(-7829249);
        this.hudText.setTextSize(24.0f);
        this.hudText.setVisibility(4);
        (this.paint = new Paint()).setTextSize(14.0f);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        (this.holder = this.getHolder()).addCallback(this);
        // The thread is only created here. Nothing in this constructor starts it.
        GameView.gameThread = new GameLoopThread(this);
    }
    
    /**
     * Sets bit 0x800000 of price at most once, and only while bit 0x4 of sellPrice is clear.
     */
    void markUnitDirty(final UnitStats unit) {
        if ((unit.sellPrice & 0x4) == 0x0 && (unit.price & 0x800000) == 0x0) {
            final UnitStats unit2 = unit;
            unit2.price |= 0x800000;
        }
    }
    
    /**
     * hitTimer always restarts at 30. Animation 8 ignores amount, fixes hitCount at 80 and leaves
     * player visibility untouched.
     */
    void applyAnimation(final int animation, final int amount) {
        this.hitTimer = 30;
        if (animation == 8) {
            this.hitCount = 80;
        }
        else {
            GameView.player.visible = true;
            this.hitCount = amount;
        }
    }
    
    void resetStage() {
        // Odd stage numbers play track 4 and even ones play track 1.
        if ((GameView.currentStage & 0x1) == 0x1) {
            GameView.soundPlayer.play(4, true, false);
        }
        else {
            GameView.soundPlayer.play(1, true, false);
        }
        this.loadCount = GameView.screenWidth / 2;
        this.countdown2 = GameView.screenWidth / 2;
        System.gc();
        this.flashTimer = 0;
        this.updateAdState(1);
        // The interstitial is skipped for stages 0 and 1.
        if (GameView.currentStage > 1) {
            this.renderer2.showInterstitial();
        }
    }
    
    /**
     * Per-state input handling. Case 5 edits three plan slots for row targetIndex, so targetIndex
     * must be 0..4 before this state is entered.
     */
    void handleInput() {
        switch (this.rankState) {
            case 5: {
                // Cursor moves wrap. actionCode spans 0..11, or 0..6 while actionDir is 3.
                if (GameView.keyInput.isPulse(21, this.difficultyLevel) || GameView.keyInput.isPulse(11, this.difficultyLevel)) {
                    if (this.actionCode == 0) {
                        // Wrapping to 6 rather than 11 when actionDir is 3 keeps the pair (code of
                        // 7 or more, dir 3) unreachable.
                        if (this.actionDir == 3) {
                            this.actionCode = 6;
                        }
                        else {
                            this.actionCode = 11;
                        }
                    }
                    else {
                        --this.actionCode;
                    }
                }
                else if (GameView.keyInput.isPulse(22, this.difficultyLevel) || GameView.keyInput.isPulse(13, this.difficultyLevel)) {
                    int n2;
                    if (this.actionDir == 3) {
                        n2 = 6;
                    }
                    else {
                        n2 = 11;
                    }
                    if (this.actionCode >= n2) {
                        this.actionCode = 0;
                    }
                    else {
                        ++this.actionCode;
                    }
                }
                else if (GameView.keyInput.isPulse(19, this.difficultyLevel) || GameView.keyInput.isPulse(9, this.difficultyLevel)) {
                    // actionDir spans 0..3, or 0..2 once actionCode is 7 or more, which keeps the
                    // same pair unreachable from this side.
                    if (this.actionDir == 0) {
                        if (this.actionCode >= 7) {
                            this.actionDir = 2;
                        }
                        else {
                            this.actionDir = 3;
                        }
                    }
                    else {
                        --this.actionDir;
                    }
                }
                else if (GameView.keyInput.isPulse(20, this.difficultyLevel) || GameView.keyInput.isPulse(15, this.difficultyLevel)) {
                    int n4 = 2;
                    if (this.actionCode < 7) {
                        n4 = 3;
                    }
                    if (this.actionDir >= n4) {
                        this.actionDir = 0;
                    }
                    else {
                        ++this.actionDir;
                    }
                }
                else if (this.isReady()) {
                    // Confirming on (5,3) steps back one slot and marks it (4,3). At slot 0 it
                    // stays at 0 and overwrites that slot.
                    if (this.actionCode == 5 && this.actionDir == 3) {
                        if (this.actionStep >= 0) {
                            if (this.actionStep > 0) {
                                --this.actionStep;
                            }
                            this.dirTable[this.targetIndex][this.actionStep] = 4;
                            this.animationTable[this.targetIndex][this.actionStep] = 3;
                        }
                    }
                    else if (this.actionCode == 6 && this.actionDir == 3) {
                        if (this.actionStep == 0) {
                            this.dirTable[this.targetIndex][0] = 10;
                            this.animationTable[this.targetIndex][0] = 1;
                            this.dirTable[this.targetIndex][1] = 6;
                            this.animationTable[this.targetIndex][1] = 0;
                            this.dirTable[this.targetIndex][2] = 0;
                            this.animationTable[this.targetIndex][2] = 0;
                        }
                        this.rankState = 6;
                        Config.tick = 0;
                    }
                    else if (this.actionStep < 3) {
                        if (this.actionStep == 2) {
                            this.actionCode = 6;
                            this.actionDir = 3;
                        }
                        ++this.actionStep;
                    }
                }
                // The cursor is written into the current slot after every key. The (5,3) and (6,3)
                // cells are stored as (4,3), never as themselves.
                if (this.actionStep < 3 && this.rankState != 6) {
                    if ((this.actionCode == 5 && this.actionDir == 3) || (this.actionCode == 6 && this.actionDir == 3)) {
                        this.dirTable[this.targetIndex][this.actionStep] = 4;
                        this.animationTable[this.targetIndex][this.actionStep] = 3;
                    }
                    else {
                        this.dirTable[this.targetIndex][this.actionStep] = this.actionCode;
                        this.animationTable[this.targetIndex][this.actionStep] = this.actionDir;
                    }
                }
                break;
            }
            case 16: {
                // A confirm moves this state to 13.
                if (this.isReady()) {
                    this.rankState = 13;
                    break;
                }
                break;
            }
            case 20: {
                // Any pulse on input 5 moves this state to 80.
                if (GameView.keyInput.anyPulse(5)) {
                    this.rankState = 80;
                    break;
                }
                break;
            }
        }
    }
}
