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
import app.draw.DrawBuffer;
import android.view.View;
import android.graphics.Canvas;
import app.draw.Snapshot;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
    static byte[] mapData;
    public static int screenWidth;
    public static int screenHeight;
    public static int mainLayerY;
    public static int subLayerY;
    public static int scrollPos;
    static byte[] saveData = { 1, -1, 5, 0, 0, 0, 0, 0 };
    public static final int[] debugColors = { 16711680, 16776960, 65280, 255 };
    static SoundPlayer soundPlayer = new SoundPlayer();
    static GameEngine engine = new GameEngine();
    static SpriteRenderer spriteRenderer = new SpriteRenderer();
    static Config clock = new Config();
    static EffectPool imageBank = new EffectPool();
    static ScriptRunner scriptRunner = new ScriptRunner();
    static Buffer mainLayer = new Buffer();
    static Buffer subLayer = new Buffer();
    static DialogRenderer dialogBox = new DialogRenderer();
    public static final int COLOR_TEXT = spriteRenderer.makeColor(250, 226, 0);
    public static final int COLOR_OUTLINE = spriteRenderer.makeColor(204, 124, 0);
    public static int enemiesLeft = 0;
    public static int waitForClear = 0;
    static int savedScrollSpeed = 0;
    static int scrollSpeed = 3;
    static byte scrollMode = 0;
    static byte debugFlag = 0;
    static Random random = new Random();
    static byte difficulty = 0;
    static byte[] continuesLeft = new byte[3];
    static int gameState = 0;
    static StringBuffer textBuffer = new StringBuffer(32);
    static StringBuffer debugLog = new StringBuffer(32);
    static String[] popupLines = new String[2];
    static String storyText = null;
    static String helpText = null;
    public static final int colorGold = spriteRenderer.makeColor(250, 226, 0);
    public static final int colorBrown = spriteRenderer.makeColor(204, 124, 0);
    public static final int colorAccent = spriteRenderer.makeColor(205, 139, 16);
    static boolean dataLoaded = false;
    static int[] rankScores = { 40000, 30000, 20000, 10000, 5000 };
    static GameData gameData = new GameData();
    static int unitCount = 0;
    static UnitStats[] units = new UnitStats[256];
    static int drawCount = 0;
    static UnitStats[] drawList = new UnitStats[256];
    static PlayerState player = new PlayerState();
    static int maxProjectiles = 128;
    static int projectileCount = 0;
    static int shotCount = 0;
    static int shotLatches = 0;
    static int shotCooldown = 0;
    static Projectile[] projectiles = new Projectile[maxProjectiles];
    static int currentStage = 0;
    static int stageCount = 0;
    static int[] digits = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    final static byte[] cellOffsets = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 96 };
    static int helpPage = 0;
    static int splashStep = 0;
    public static long bannerToggleMillis = 0L;
    String title;
    int mapRow;
    public ProgressDialog loadingDialog;
    String[] textLines;
    int titleSkipped;
    int titleWait;
    public int visibilityState = 1;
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
                    GameView.this.ads.showInterstitial();
                    break;
                case 6:
                    GameView.this.ads.showBannerAsync();
                    break;
                case 7:
                    GameView.this.ads.hideBannerAsync();
                    break;
                case 8:
                    GameView.this.showLoading();
                    break;
            }
            super.handleMessage(message);
        }
    };
    int backKeyStep = 0;
    public boolean paused = false;
    public boolean stopped = false;
    public boolean gamePaused = false;
    boolean finished = false;
    boolean musicOn = true;
    boolean menuMode = false;
    Counter transition = new Counter();
    int cursorSway = 0;
    byte hpUpStep = 0;
    int menuTextColor = 16777215;
    int menuShadowColor = 16776960;
    int menuWidth = 0;
    int stageTitleStep = 0;
    int newGameStep = 0;
    int cursor = 0;
    int loopCount = 0;
    int textRemaining = 0;
    int textX = 0;
    int textY = 0;
    int messageStep = -1;    // -1 when idle, not 0
    int messageId = 0;
    int jumpTimer = 0;
    int[] triggerParams = new int[4];
    int clearStep = 0;
    int clearImageX = 0;
    int scrollOffset = 0;
    int gameOverStep = 0;
    int endingState = 0;
    int endingCounter = 0;
    byte clearCount = 0;
    int rankState = 0;
    int rankIndex = -1;
    byte letterCol = 0;
    byte letterRow = 0;
    int letterIndex = 0;
    short[] rankRowX = new short[5];
    short[] rankRowY = new short[5];
    byte[][] rankNameCols;
    byte[][] rankNameRows;
    int continueState;
    int previewPlaced;
    boolean saveMode;
    int saveMenuState;
    int yesNoIndex;
    int saveHeader;
    int continueCount;
    PlayerState savedState;
    int lastStageX;
    int bossKind;
    int continueStep;
    boolean atTitle;
    int menuScene;
    int menuCount;
    int menuIndex;
    int keyRepeat;
    int menuInset;
    int curtainStep;
    int curtainWidth;
    int curtainMax;
    int[] titlePos;
    int introStep;
    int[][] tintTable;
    int skillPanelStep;
    int skillPanelHold;
    int skillPanelY;
    int bitmapState;
    boolean showBackground;
    ActState[] overlayActs;
    int bannerOn;
    int bannerMargin;
    SiyuWar activity;
    private AdManager ads;
    private TextView hudText;
    private Paint paint;
    private SurfaceHolder holder;
    private static final int KEY_Y = 8;
    private static final int KEY_A = 1;
    private static final int STATE_INIT = 0;
    private static final int STATE_LOADING = 10;
    private static final int STATE_READ_SAVE = 11;
    private static final int STATE_ASK = 20;
    private static final int STATE_ANSWERED = 50;
    private static final int STATE_WRITE_SAVE = 51;
    private static final int STATE_NO_SAVE = 60;
    private static final int STATE_EXIT = 80;
    private static final int STATE_DONE = 100;
    public static final int ACTION_FRAME_FLAG_AFFINE = 0x2;
    public static final int MODE_SCALE = 0x100;
    static public int frameCount;

    public GameView(final Context context) {
        super(context);
        this.rankNameCols = new byte[5][3];
        this.rankNameRows = new byte[5][3];
        this.continueState = 0;
        this.previewPlaced = 0;
        this.saveMode = true;
        this.saveMenuState = 0;
        this.yesNoIndex = 0;
        this.saveHeader = 0;
        this.continueCount = 0;
        this.savedState = new PlayerState();
        this.lastStageX = 0;
        this.bossKind = 0;
        this.continueStep = 0;
        this.atTitle = true;
        this.menuScene = 0;
        this.menuCount = 5;
        this.menuIndex = 0;
        this.keyRepeat = 1;
        this.menuInset = 9;
        this.curtainStep = 10;
        this.curtainWidth = 0;
        // Taken before screenWidth is set to 240 below, so it holds half of whatever the static
        // held when the constructor started.
        this.curtainMax = GameView.screenWidth / 2;
        this.titlePos = new int[4];
        this.introStep = 0;
        this.tintTable = new int[][] { { 0, 0, 0 }, { 150, 150, 150 }, { 200, -100, -100 } };
        this.skillPanelStep = 0;
        this.skillPanelHold = 0;
        this.skillPanelY = 30;
        this.bitmapState = 0;
        this.showBackground = false;
        this.overlayActs = new ActState[32];
        this.bannerOn = 0;
        this.bannerMargin = 48;
        GameView.appContext = context;
        this.setFocusable(true);
        System.out.println("start app:");
        this.gamePaused = false;
        this.stopped = false;
        GameView.engine.clearStates();
        if (!this.paused) {
            this.paused = true;
        }
        final SiyuWar instance = SiyuWar.instance;
        this.activity = instance;
        // Drawing uses a fixed 480x320 logical space, which is scaled to the device size held by
        // the activity.
        GameView.spriteRenderer.init(instance.screenWidth, instance.screenHeight, 480, 320, true);
        GameView.spriteRenderer.setViewport(0, 0, 480, 320);
        GameView.dataLoaded = false;
        this.onVisibilityChange(1);
        GameView.engine.initialize(GameView.appContext);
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
            this.musicOn = true;
        }
        else {
            this.musicOn = false;
        }
        final byte savedDifficulty = saveData[4];
        GameView.spriteRenderer.measureFont(16, false);
        soundPlayer.stopMusic();
        soundPlayer.setEnabled(this.musicOn);
        GameView.clock.init();
        GameView.clock.setFrameDelay(16L);
        final EffectPool imageBank = GameView.imageBank;
        imageBank.loader = GameView.engine;
        imageBank.renderer = GameView.spriteRenderer;
        // Both image caches are emptied before image.bin is reread, so a second construction does
        // not keep stale bitmaps.
        for (int j = 0; j < EffectPool.images.length; ++j) {
            EffectPool.images[j] = null;
            EffectPool.tintedImages[j] = null;
        }
        imageBank.releaseChrs();
        EffectPool.data = null;
        EffectPool.data = imageBank.loader.readAsset("/image.bin");
        ScriptRunner.script = null;
        ScriptRunner.script = GameView.engine.readAsset("/ACT.bin");
        final Counter transition = this.transition;
        Counter.canvas = GameView.spriteRenderer;
        Counter.cache = GameView.imageBank;
        transition.type = 10;
        GameView.mainLayer.init(GameView.engine, GameView.imageBank, GameView.spriteRenderer);
        GameView.subLayer.init(GameView.engine, GameView.imageBank, GameView.spriteRenderer);
        final DialogRenderer dialogBox = GameView.dialogBox;
        DialogRenderer.painter = GameView.spriteRenderer;
        DialogRenderer.atlas = GameView.imageBank;
        DialogRenderer.settings = GameView.clock;
        DialogRenderer.input = GameView.engine;
        dialogBox.pauseFrames = 3;
        dialogBox.pauseCounter = 3;
        dialogBox.flags = 16777216;
        dialogBox.text = null;
        dialogBox.title = null;
        // Each table in misc.dat starts at an offset read from the file header
        final GameEngine gameEngine = GameView.engine;
        final byte[] miscData = gameEngine.readAsset("/misc.dat");
        final short stageOff = GameEngine.readShort(miscData, 0);
        // Precedence gives (b + 256) & 0xFF, which is the unsigned count byte. For example, a
        // stored -3 becomes 253.
        final int entryCount = miscData[stageOff + 2] + 256 & 0xFF;
        GameData.stageCount = entryCount;
        GameData.stageTable = new byte[entryCount][];
        int stagePos = 3;
        // Each record is a 2-byte id followed by 7 bytes, 9 bytes in all. A record with an id
        // other than 1 ends the scan, and the remaining slots stay null.
        for (int k = 0; k < entryCount; ++k) {
            final short id = GameEngine.readShort(miscData, stageOff + stagePos);
            stagePos += 2;
            if (id != 1) {
                break;
            }
            GameData.stageTable[k] = new byte[7];
            for (int l = 0; l < 7; ++l) {
                GameData.stageTable[k][l] = miscData[stageOff + stagePos + l];
            }
            stagePos += 7;
        }
        final short classOff = GameEngine.readShort(miscData, 4);
        final int blockCount = miscData[classOff + 2] + 256 & 0xFF;
        GameData.classTable = new short[blockCount][];
        // A block record is 37 bytes: id 10, four shorts into slots 0-3, 25 signed bytes into
        // slots 4-28, and one short into slot 29. Slot 30 is never written and stays 0.
        for (int k = 0, classPos = 3; k < blockCount; ++k) {
            final short id = GameEngine.readShort(miscData, classOff + classPos);
            classPos += 2;
            if (id != 10) {
                break;
            }
            GameData.classTable[k] = new short[31];
            for (int l = 0; l < 4; ++l) {
                GameData.classTable[k][l] = GameEngine.readShort(miscData, l * 2 + (classOff + classPos));
            }
            classPos += 8;
            int l;
            for (l = 4; l < 29; ++l) {
                GameData.classTable[k][l] = miscData[classOff + classPos + l - 4];
            }
            classPos += 25;
            // When the byte loop ends, l is 29, so the trailing short lands in slot 29.
            GameData.classTable[k][l] = GameEngine.readShort(miscData, classOff + classPos);
            classPos += 2;
        }
        final short itemOff = GameEngine.readShort(miscData, 6);
        final int flagCount = miscData[itemOff + 2] + 256 & 0xFF;
        GameData.flagBytes = new byte[flagCount][];
        int itemPos = 3;
        // Flag records are 6 bytes each: id 20 and then 4 bytes. Any other id stops the scan.
        for (int m = 0; m < flagCount; ++m) {
            final short id = GameEngine.readShort(miscData, itemOff + itemPos);
            itemPos += 2;
            if (id != 20) {
                break;
            }
            GameData.flagBytes[m] = new byte[4];
            GameData.flagBytes[m][0] = miscData[itemOff + itemPos + 0];
            GameData.flagBytes[m][1] = miscData[itemOff + itemPos + 1];
            GameData.flagBytes[m][2] = miscData[itemOff + itemPos + 2];
            GameData.flagBytes[m][3] = miscData[itemOff + itemPos + 3];
            itemPos += 4;
        }
        final short skillOff = GameEngine.readShort(miscData, 10);
        GameData.skillSlots = new int[40];
        for (int m = 0, skillPos = 2; m < 40; ++m) {
            // Forty raw signed bytes, each reduced by 1 except for entries 10..19. For example, a
            // stored 5 gives 4 at m=3 but stays 5 at m=12.
            GameData.skillSlots[m] = miscData[skillOff + skillPos++] - ((m / 10 == 1) ? 0 : 1);
        }
        final short recordOff = GameEngine.readShort(miscData, 12);
        final int recordCount = miscData[recordOff + 2] + 256 & 0xFF;
        GameData.records = new byte[recordCount][];
        int recordPos = 3;
        // Records are 9 bytes each: id 50 and then 7 bytes. A mismatched id leaves the rest null.
        for (int m = 0; m < recordCount; ++m) {
            final short id = GameEngine.readShort(miscData, recordOff + recordPos);
            recordPos += 2;
            if (id != 50) {
                break;
            }
            GameData.records[m] = new byte[7];
            GameData.records[m][0] = miscData[recordOff + recordPos + 0];
            GameData.records[m][1] = miscData[recordOff + recordPos + 1];
            GameData.records[m][2] = miscData[recordOff + recordPos + 2];
            GameData.records[m][3] = miscData[recordOff + recordPos + 3];
            GameData.records[m][4] = miscData[recordOff + recordPos + 4];
            GameData.records[m][5] = miscData[recordOff + recordPos + 5];
            GameData.records[m][6] = miscData[recordOff + recordPos + 6];
            recordPos += 7;
        }
        final short optionOff = GameEngine.readShort(miscData, 14);
        GameData.options = new byte[17];
        for (int m = 0; m < GameData.options.length; ++m) {
            GameData.options[m] = miscData[optionOff + 2 + m];
        }
        // This replaces the entry count stored from the first table. stageCount below reads this
        // value, not the entry count.
        GameData.stageCount = GameData.options[10];
        final short valueOff = GameEngine.readShort(miscData, 16);
        GameData.values = new int[20];
        for (int m = 0; m < GameData.values.length; ++m) {
            // Twenty 4-byte ints, starting 2 bytes past the table offset.
            GameData.values[m] = GameEngine.readInt(miscData, m * 4 + (valueOff + 2));
        }
        final byte[] aiData = gameEngine.readAsset("/ai.dat");
        final short aiOff = GameEngine.readShort(aiData, 0);
        GameData.aiScripts = new byte[(aiData[aiOff + 2] + 256 & 0xFF)][];
        int aiPos = 3;
        // AI records are 86 bytes each: id 70 and then an 84-byte script. The scan stops at the
        // first other id.
        for (int m = 0; m < GameData.aiScripts.length; ++m) {
            final short id = GameEngine.readShort(aiData, aiOff + aiPos);
            aiPos += 2;
            if (id != 70) {
                break;
            }
            GameData.aiScripts[m] = new byte[84];
            for (int n = 0; n < 84; ++n) {
                GameData.aiScripts[m][n] = aiData[aiOff + aiPos + n];
            }
            aiPos += 84;
        }
        GameView.stageCount = GameData.stageCount;
        // Default letters for each of the 5 rows: slot 0 = (10,1), slot 1 = (6,0), slot 2 = (0,0).
        // handleRankingInput restores these same values when a row is confirmed empty.
        for (int m = 0; m < 5; ++m) {
            for (int n = 0; n < 3; ++n) {
                if (n == 0) {
                    this.rankNameCols[m][n] = 10;
                    this.rankNameRows[m][n] = 1;
                }
                else if (n == 1) {
                    this.rankNameCols[m][n] = 6;
                    this.rankNameRows[m][n] = 0;
                }
                else if (n == 2) {
                    this.rankNameCols[m][n] = 0;
                    this.rankNameRows[m][n] = 0;
                }
            }
        }
        this.clearCount = 0;
        GameView.helpText = GameView.dialogBox.loadMessage(5);
        GameView.gameState = 0;
        this.ads = SiyuWar.instance.ads;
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
     * Sets bit 0x800000 of flags at most once, and only while bit 0x4 of stateFlags is clear.
     */
    void markHit(final UnitStats unit) {
        if ((unit.stateFlags & 0x4) == 0x0 && (unit.flags & 0x800000) == 0x0) {
            unit.flags |= 0x800000;
        }
    }
    
    /**
     * skillPanelY always restarts at 30. Request 8 ignores step, fixes skillPanelStep at 80 and leaves
     * player visibility untouched.
     */
    void setSkillPanel(final int request, final int step) {
        this.skillPanelY = 30;
        if (request == 8) {
            this.skillPanelStep = 80;
        }
        else {
            GameView.player.visible = true;
            this.skillPanelStep = step;
        }
    }
    
    void startStage() {
        // Odd stage numbers play track 4 and even ones play track 1.
        if ((GameView.currentStage & 0x1) == 0x1) {
            GameView.soundPlayer.play(4, true, false);
        }
        else {
            GameView.soundPlayer.play(1, true, false);
        }
        this.titleSkipped = GameView.screenWidth / 2;
        this.titleWait = GameView.screenWidth / 2;
        System.gc();
        this.stageTitleStep = 0;
        this.updateAdState(1);
        // The interstitial is skipped for stages 0 and 1.
        if (GameView.currentStage > 1) {
            this.ads.showInterstitial();
        }
    }
    
    /**
     * Per-state input handling. Case 5 edits three letter slots for row rankIndex, so rankIndex
     * must be 0..4 before this state is entered.
     */
    void handleRankingInput() {
        switch (this.rankState) {
            case 5: {
                // Cursor moves wrap. letterCol spans 0..11, or 0..6 while letterRow is 3.
                if (GameView.engine.isPulse(21, this.keyRepeat) || GameView.engine.isPulse(11, this.keyRepeat)) {
                    if (this.letterCol == 0) {
                        // Wrapping to 6 rather than 11 when letterRow is 3 keeps the pair (code of
                        // 7 or more, dir 3) unreachable.
                        if (this.letterRow == 3) {
                            this.letterCol = 6;
                        }
                        else {
                            this.letterCol = 11;
                        }
                    }
                    else {
                        --this.letterCol;
                    }
                }
                else if (GameView.engine.isPulse(22, this.keyRepeat) || GameView.engine.isPulse(13, this.keyRepeat)) {
                    int n2;
                    if (this.letterRow == 3) {
                        n2 = 6;
                    }
                    else {
                        n2 = 11;
                    }
                    if (this.letterCol >= n2) {
                        this.letterCol = 0;
                    }
                    else {
                        ++this.letterCol;
                    }
                }
                else if (GameView.engine.isPulse(19, this.keyRepeat) || GameView.engine.isPulse(9, this.keyRepeat)) {
                    // letterRow spans 0..3, or 0..2 once letterCol is 7 or more, which keeps the
                    // same pair unreachable from this side.
                    if (this.letterRow == 0) {
                        if (this.letterCol >= 7) {
                            this.letterRow = 2;
                        }
                        else {
                            this.letterRow = 3;
                        }
                    }
                    else {
                        --this.letterRow;
                    }
                }
                else if (GameView.engine.isPulse(20, this.keyRepeat) || GameView.engine.isPulse(15, this.keyRepeat)) {
                    int n4 = 2;
                    if (this.letterCol < 7) {
                        n4 = 3;
                    }
                    if (this.letterRow >= n4) {
                        this.letterRow = 0;
                    }
                    else {
                        ++this.letterRow;
                    }
                }
                else if (this.isReady()) {
                    // Confirming on (5,3) steps back one slot and marks it (4,3). At slot 0 it
                    // stays at 0 and overwrites that slot.
                    if (this.letterCol == 5 && this.letterRow == 3) {
                        if (this.letterIndex >= 0) {
                            if (this.letterIndex > 0) {
                                --this.letterIndex;
                            }
                            this.rankNameCols[this.rankIndex][this.letterIndex] = 4;
                            this.rankNameRows[this.rankIndex][this.letterIndex] = 3;
                        }
                    }
                    else if (this.letterCol == 6 && this.letterRow == 3) {
                        if (this.letterIndex == 0) {
                            this.rankNameCols[this.rankIndex][0] = 10;
                            this.rankNameRows[this.rankIndex][0] = 1;
                            this.rankNameCols[this.rankIndex][1] = 6;
                            this.rankNameRows[this.rankIndex][1] = 0;
                            this.rankNameCols[this.rankIndex][2] = 0;
                            this.rankNameRows[this.rankIndex][2] = 0;
                        }
                        this.rankState = 6;
                        Config.tick = 0;
                    }
                    else if (this.letterIndex < 3) {
                        if (this.letterIndex == 2) {
                            this.letterCol = 6;
                            this.letterRow = 3;
                        }
                        ++this.letterIndex;
                    }
                }
                // The cursor is written into the current slot after every key. The (5,3) and (6,3)
                // cells are stored as (4,3), never as themselves.
                if (this.letterIndex < 3 && this.rankState != 6) {
                    if ((this.letterCol == 5 && this.letterRow == 3) || (this.letterCol == 6 && this.letterRow == 3)) {
                        this.rankNameCols[this.rankIndex][this.letterIndex] = 4;
                        this.rankNameRows[this.rankIndex][this.letterIndex] = 3;
                    }
                    else {
                        this.rankNameCols[this.rankIndex][this.letterIndex] = this.letterCol;
                        this.rankNameRows[this.rankIndex][this.letterIndex] = this.letterRow;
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
                if (GameView.engine.anyPulse(5)) {
                    this.rankState = 80;
                    break;
                }
                break;
            }
        }
    }

    // Draws an action state at (x, y); tint > 0 selects an entry of tintTable, otherwise no transform.
    void drawAct(ActState act, int x, int y, int tint) {
        if (act == null) return;
        int red = 0, green = 0, blue = 0;
        if (tint > 0) {
            // tint is 1-based here, so tint 1 reads tintTable[0], and tint must not exceed
            // tintTable.length.
            --tint;
            red = tintTable[tint][0];
            green = tintTable[tint][1];
            blue = tintTable[tint][2];
        } else {
            red = -1;
        }
        // Ids above 1000 name an animation rather than an image, so 1003 draws animation 3 at
        // act.frame. This test comes before any flag.
        if (act.imageId > 1000) {
            imageBank.drawChr(act.imageId - 1000, act.frame, x + act.drawOffsetX, y + act.drawOffsetY, act.mode, red, green, blue);
        } else if ((act.flags & 8) != 0) {
            imageBank.drawTintedImage(act.imageId, act.offsetX, act.offsetY, act.width, act.height, x + act.drawOffsetX, y + act.drawOffsetY, act.mode, red, green, blue);
        } else if ((act.flags & ACTION_FRAME_FLAG_AFFINE) == 0) {
            imageBank.drawTintedImage(act.imageId, act.srcX, act.srcY, act.width, act.height, x + act.drawOffsetX, y + act.drawOffsetY, act.mode, red, green, blue);
        } else {
            // Frames stack vertically: frame 2 with height 16 reads from v = 32.
            imageBank.drawTintedImage(act.imageId, 0, act.frame * act.height, act.width, act.height, x + act.drawOffsetX, y + act.drawOffsetY, act.mode, red, green, blue);
        }
    }

    // wrap 0 clamps the selection to the list bounds; any other value wraps around.
    void moveSelection(int wrap) {
        if (wrap == 0) {
            if (engine.isPulse(19, keyRepeat) || engine.isPulse(9, keyRepeat)) {
                soundPlayer.playEffect(21);
                if (--menuIndex <= 0) menuIndex = 0;
            }
            if (engine.isPulse(20, keyRepeat) || engine.isPulse(15, keyRepeat)) {
                soundPlayer.playEffect(21);
                ++menuIndex;
                // With menuCount 0 this leaves menuIndex at -1.
                if (menuIndex >= menuCount) menuIndex = menuCount - 1;
            }
        } else {
            if (engine.isPulse(19, keyRepeat) || engine.isPulse(9, keyRepeat)) {
                soundPlayer.playEffect(21);
                --menuIndex;
                if (menuIndex < 0) menuIndex = menuCount - 1;
            }
            if (engine.isPulse(20, keyRepeat) || engine.isPulse(15, keyRepeat)) {
                soundPlayer.playEffect(21);
                ++menuIndex;
                // Comparing for equality only wraps while menuIndex starts below menuCount.
                if (menuIndex == menuCount) menuIndex = 0;
            }
        }
    }

    // Draws image 16 with a small back-and-forth offset, optionally a second copy on the right side.
    void drawCursor(int x, int y, int width, int both) {
        int[] offsets = {0, 1, 2, 3, 2, 1};
        DrawBuffer image = imageBank.loadImage(16);
        // cursorSway must stay in 0..5 to index offsets. It advances once per call, so the sway
        // repeats every six calls.
        spriteRenderer.drawImageAt(image, (x - 24) + offsets[cursorSway], y);
        if (both == 1) {
            // Subtracting the offset makes the right copy sway opposite to the left one.
            spriteRenderer.drawImageAt(image, x + width + 2 + 3 - offsets[cursorSway], y);
        }
        int current = cursorSway;
        if (current == 5) {
            cursorSway = 0;
        } else {
            cursorSway = current + 1;
        }
    }

	void drawProjectiles(int baseX, int baseY, int mode) {
		int i;
		try {
			for (i = projectileCount - 1; i >= 0; i--) {
				// Mode 0 draws only effects with kind bit 0x40000, before the sprites so they sit
				// behind them. Mode 1 draws only effects without that bit, after the sprites. Any
				// other mode draws both. Effects are walked newest to oldest, and any exception
				// silently ends the pass.
				if (projectiles[i] != null && projectiles[i].act != null && projectiles[i].owner != null
						&& (((projectiles[i].kind & 0x40000) != 0) || mode != 0)
						&& (((projectiles[i].kind & 0x40000) == 0) || mode != 1)) {

					int ox = projectiles[i].posX + baseX;
					int oy = projectiles[i].posY + baseY;

					if ((projectiles[i].kind & 0x100000) == 0)
						scriptRunner.executeShared(projectiles[i].act);

					if ((projectiles[i].kind & 0x100) != 0) {
						if ((projectiles[i].kind & 0x800000) != 0)
							projectiles[i].act.frame = projectiles[i].owner.effect.frame;
					}

					// 字形: 依字元選取圖檔中的位置
					if ((projectiles[i].kind & 0x200000) != 0) {
						// The glyph sheet has 12 cells of 8 px per row, and '+' sits at cell (3,
						// 3). 'M' is index 12, so its offset is (0, 8). Digits follow the 26
						// letters: '0' is index 26, giving (16, 16). ';' (0x3b) is index 37,
						// giving (8, 24).
						if (projectiles[i].flags == '+') {
							projectiles[i].act.offsetX = 3 * 8;
							projectiles[i].act.offsetY = 3 * 8;


						} else if (projectiles[i].flags >= 'A' && projectiles[i].flags <= 'Z') {
							// A-Z
							projectiles[i].act.offsetX = (short) (((projectiles[i].flags - 'A') % 12) << 3);
							projectiles[i].act.offsetY = (short) (((projectiles[i].flags - 'A') / 12) << 3);

						} else if (projectiles[i].flags >= '0' && projectiles[i].flags <= 0x3b) {
							// 0-;
							projectiles[i].act.offsetX = (short) (((projectiles[i].flags - '0' + 26) % 12) << 3);
							projectiles[i].act.offsetY = (short) (((projectiles[i].flags - '0' + 26) / 12) << 3);

						}
					}
					if ((projectiles[i].kind & 0x20000) == 0) {
						drawAct(projectiles[i].act, ox, oy, 0);
					}
					if (debugFlag == 1) {
						// 除錯用框框:實際判斷範圍
						int x1 = projectiles[i].posX + projectiles[i].hitLeft;
						int y1 = projectiles[i].posY + projectiles[i].hitTop;
						int x2 = projectiles[i].posX + projectiles[i].hitRight;
						int y2 = projectiles[i].posY + projectiles[i].hitBottom;
						spriteRenderer.strokeRectNormalized(x1, y1, x2, y2, debugColors[GameData.options[5]]);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Returns a bitmask of finished title moves. Bit 1 is set when titlePos[0] has settled, bit 2
	 * when titlePos[1] has reached 2, and bit 4 when the logo has reached its centred x. A result
	 * of 7 means all are done.
	 */
	int drawTitle() {

		int ret = 0;

		spriteRenderer.fillRectNormalized(0, 0, screenWidth, screenHeight, 0x000000);
		DrawBuffer bg = imageBank.loadImage(5);
		int i, x, y = (screenHeight - bg.getHeight()) >> 1;

		// 背景以 87 像素為單位捲動
		for (i = -1; i < screenWidth / 87 + 1; i++) {
			// Starting at tile -1 and running one tile past the width keeps both edges covered
			// while the offset grows from 0 to 86.
			spriteRenderer.drawImageAt(bg, (titlePos[3] % 87) + i * 87, y);
		}
		titlePos[3]++;
		if (titlePos[0] - 3 > bg.getHeight() - 20)
			titlePos[0] -= 6;
		else {
			titlePos[0] = bg.getHeight() - 20;
			ret = 1;
		}
		if (titlePos[1] + 5 < 2)
			titlePos[1] += 5;
		else {
			titlePos[1] = 2;
			ret |= 0x2;
		}

		bg = imageBank.loadImage(4);
		x = (screenWidth - bg.getWidth()) / 2;
		if (titlePos[2] - 22 > x)
			titlePos[2] -= 22;
		else {
			titlePos[2] = x;
			ret |= 0x4;
		}

		int y1 = y + titlePos[1];
		int y2 = y + 80;
		DrawBuffer image = imageBank.loadImage(3);
		spriteRenderer.drawImageAt(image, (screenWidth - image.getWidth()) >> 1, y1);
		image = imageBank.loadImage(4);
		spriteRenderer.drawImageAt(image, 10 + titlePos[2], y2);

		image = imageBank.loadImage(9);
		spriteRenderer.drawImageAt(image, (screenWidth - image.getWidth()) >> 1, 275);

		return ret;
	}

	void updateGame() {
		int[] p = new int[2];
		spriteRenderer.setViewport(120, 10, 240, 300);
		int i, c, x, wid = 0;

		int playerSlot;
		int chargeLevel;

		// Row 30 shows only a black screen. Row 18 draws nothing until stageTitleStep reaches 15.
		if (gameState == 30) {
			spriteRenderer.fillRectNormalized(0, 0, screenWidth, screenHeight, 0x000000);
			return;
		}
		if (gameState == 18) {
			if (stageTitleStep < 15) {
				return;
			}
		}

		mainLayer.draw(0, mainLayerY);
		if (GameData.stageTable[currentStage][5] == 1 && GameData.options[0] == 0) {
			if (subLayerY > 300) {
				subLayer.draw(0, subLayerY);
			} else {
				if (EffectPool.images[55] != null) {
					subLayer.release();
					if (55 < EffectPool.images.length) {
						EffectPool.images[55] = null;
						EffectPool.tintedImages[55] = null;
					}
				}
			}
		}

		// 後ろに来るものから描く
		drawProjectiles(0, 0, 0);
		c = unitCount;
		drawCount = 0;
		playerSlot = -1;
		while (c > 0) {
			i = unitCount - c;
			UnitStats hd = units[i];
			if ((hd.flags & 1) != 0)
				player.stats = hd;
			// Sprites with flags bit 25 or stateFlags bit 0 are neither timed nor drawn. Only flags
			// bit 10 puts a sprite in the draw list.
			if ((hd.flags & (1 << 25)) == 0 && (hd.stateFlags & 1) == 0) {
				if ((hd.flags & (1 << 21)) != 0) {
					// iconX counts down the bit-21 state. When it runs out, bits 21 and 23 and
					// stateFlags bit 14 are cleared, so the sprite is drawn again with iconY 0.
					if (hd.iconX > 0) {
						hd.iconX--;
						if ((hd.flags & 2) != 0)
							hd.iconY = 3;
						else
							hd.iconY = 2;
					} else {
						hd.flags &= ~((1 << 23) | (1 << 21));
						hd.stateFlags &= ~(1 << 14);
						hd.iconY = 0;
					}
				}
				if ((hd.flags & (1 << 10)) != 0) {
					drawList[drawCount] = hd;
					if ((hd.flags & 1) != 0)
						playerSlot = drawCount;
					drawCount++;
				}
			}
			c--;
		}
		// Swaps only when the player is in the list and not already last, so the player is drawn
		// over the others.
		if (drawCount > 1 && playerSlot >= 0 && ((drawList[drawCount - 1].flags & 1) == 0)) {
			// 主角移到最後, 最後繪製
			UnitStats hd = drawList[playerSlot];
			player.stats = hd;
			drawList[playerSlot] = drawList[drawCount - 1];
			drawList[drawCount - 1] = hd;
		}
		c = drawCount;
		while (c > 0) {
			UnitStats pj = drawList[drawCount - c];
			if ((pj.flags & (1 << 11)) != 0) {
				// Bit-11 sprites get screen coordinates from their world position. y is taken
				// relative to scrollPos, with 144 as the on-screen origin.
				pj.posX = pj.worldX;
				pj.posY = (short) (scrollPos - pj.worldY + 144);
			}

			if (((pj.stateFlags & (1 << 14)) == 0)) {
				drawAct(pj.effect, pj.posX, pj.posY, pj.iconY);
			}

			if (pj.effect.actId == 4 && (pj.flags & (1 << 10)) != 0) {
				int len = pj.posY - pj.effect.height;
				if (len > 0)
					spriteRenderer.strokeRectNormalized(pj.posX, 0, pj.posX, 8 + len, 0xffffff);
			}

			if (debugFlag == 1 && (pj.flags & (1 << 10)) != 0) {
				spriteRenderer.strokeRectNormalized(pj.posX + pj.hitLeft, pj.posY + pj.hitTop, pj.posX + pj.hitRight, pj.posY + pj.hitBottom,
						debugColors[GameData.options[5]]);
			}
			// Clearing the slot drops the reference, so the next frame starts with an empty list.
			drawList[drawCount - c] = null;
			c--;
		}

		// p[1] defaults to scrollPos. scrollLayer reads it even when the vertical result is not
		// written back.
		p[1] = scrollPos;
		drawProjectiles(0, 0, 1);

		// 各儀表目標顯示
		UnitStats hd = player.stats;
		c = screenHeight - 10;

		DrawBuffer mon = imageBank.loadImage(18);
		i = c - 22;
		spriteRenderer.drawImageAt(mon, 3, i);

		drawNumber(37, c - 18, player.bombs, 0);

		mon = imageBank.loadImage(19);
		wid = hd.maxHp;
		// Bar width is value/3 + 11 px, so a maxHp of 90 gives 41 px. The third call draws
		// the end cap just past it, at +4.
		spriteRenderer.drawImageRegion(mon, 0, 0, wid / 3 + 11, 6, 4, c);
		spriteRenderer.drawImageRegion(mon, 0, 6, hd.hp / 3 + 11, 4, 4, c + 1);
		spriteRenderer.drawImageRegion(mon, 0, 0, 11, 6, hd.maxHp / 3 + 11 + 4, c);

		if ((hd.stateFlags & (1 << 16)) != 0) {
			c -= 2;
			if (player.attackBonus > 0) {
				mon = imageBank.loadImage(22);
				if ((Config.tick & 4) != 0) {
					spriteRenderer.drawImageRegion(mon, 56, 0, 8, 8, 16, c);
					spriteRenderer.drawImageRegion(mon, 24, 8, 8, 8, 24, c);
					spriteRenderer.drawImageRegion(mon, 64, 8, 8, 8, 40, c);
					spriteRenderer.drawImageRegion(mon, 24, 8, 8, 8, 48, c);
				}
				player.attackBonus--;
			} else {
				hd.stateFlags &= ~(1 << 16);
			}
		}

		drawNumber(40, 2, player.score, 1);

		chargeLevel = player.animGroup;

		mon = imageBank.loadImage(17);
		DrawBuffer mon2 = imageBank.loadTintedImage(17,(180),(180),(180));
		x = screenWidth - 36;
		// Icon rows are 20 px tall, so level n starts at n*20. From level 3 up, the icon swaps
		// between normal and dimmed every 2 ticks.
		if (chargeLevel >= 3) {
			if ((Config.tick & 2) == 0)
				spriteRenderer.drawImageRegion(mon, 0, chargeLevel * (1 + 19), 22, 20, x, i);
			else
				spriteRenderer.drawImageRegion(mon2, 0, chargeLevel * (1 + 19), 22, 20, x, i);
		} else
			spriteRenderer.drawImageRegion(mon, 0, chargeLevel * (1 + 19), 22, 20, x, i);

		if (skillPanelStep > 0 && skillPanelY < 30) {
			mon = imageBank.loadImage(22);
			// Four icons are drawn from x 90 down to x 6 in 28 px steps, and they slide down as
			// skillPanelY grows toward 30. The cursor marks the icon matching ownerId.
			for (i = 3, c = 90; i >= 0; i--, c -= 28) {
				spriteRenderer.drawFrame(mon, i, 24, 24, c, 160 + skillPanelY);
				if (i == player.ownerId) {
					DrawBuffer cursor = imageBank.loadImage(23);
					spriteRenderer.drawImageAt(cursor, c - 5, 160 + skillPanelY - 5);
				}
			}
		}

		if (GameData.options[1] == 1) {
			String s1 = new StringBuilder("sy:").append(scrollPos).append("格點:").append(scrollPos / 16)
					.append(",px:").append(player.stats.worldX / 16).append("py:").append(player.stats.worldY / 16).toString();
			spriteRenderer.drawStringShadow(s1, 5, 5, 0xffff00, 0x000000);
			s1 = textBuffer.delete(0, 32).append("RankID:").append(0).append(",角色數:").append(unitCount).append(",LV:")
					.append(player.powerLevel + 1).toString();
			spriteRenderer.drawStringShadow(s1, 5, 120, 0xffff00, 0x000000);

			spriteRenderer.drawStringShadow(debugLog.toString(), 5, 100, 0xffff00, 0x0);

		}

		if (menuScene == 20) {
		} else if (messageStep >= 0) {
		} else if (gameState == 70 || gameState == 71 || gameState == 1000 || gameState == 27 || gameState == 28) {
		} else {
			// With debugFlag bit 2 set, pressing key 10 adds 5000 points and steps the level. It
			// also resets pose and slot2 to match the new level.
			if ((debugFlag & 2) != 0 && engine.isJustPressed(10)) {
				addScore(5000);
				// 0→1→2→3→4→5→6→0
				player.powerLevel++;
				if (player.powerLevel >= 7) {
					player.powerLevel = 0;
				}
				player.facing = 0;
				player.animGroup = 0;

				player.frame = 0;
				player.stats.slot2 = (byte) PlayerState.skillIndexTable[GameData.skillSlots[player.powerLevel]][0];
				player.stats.flags &= ~(1 << 22);
				player.stats.flags &= ~(1 << 27);
			}

			if (subLayerY < 512) {
				p[0] = mainLayerY;
				if (GameData.options[0] == 1)
					p[1] = scrollPos;
				else if (subLayerY <= 300)
					p[1] = scrollPos;
				scrollLayer(p, scrollSpeed, mainLayer);
				mainLayerY = p[0];
				if (GameData.options[0] == 1)
					scrollPos = p[1];
				else if (subLayerY <= 300)
					scrollPos = p[1];
			}

			if (GameData.stageTable[currentStage][5] == 1 && GameData.options[0] == 0) {
				if (subLayerY > 300) {
					p[0] = subLayerY;
					// The boss layer moves at four times the main rate.
					scrollLayer(p, scrollSpeed << 2, subLayer);
					subLayerY = p[0];
				}
			}
		}
	}

	void adjustPatrol(UnitStats hd, int w) {
		// Skips every 64th tick. Otherwise fineY moves 16 per call toward the far edge of the
		// band hitRate±w, and flagH flips at each edge.
		if ((Config.tick & ((1 << 6) - 1)) == 0)
			return;
		if (hd.posY < hd.hitRate + w && hd.flagH == 1)
			hd.fineY += 16;
		if (hd.posY >= hd.hitRate + w)
			hd.flagH = 0;
		if (hd.posY > hd.hitRate - w && hd.flagH == 0)
			hd.fineY -= 16;
		if (hd.posY <= hd.hitRate - w)
			hd.flagH = 1;
		return;
	}

	void drawText(String s, int x, int y, int type) {
		int i;

		DrawBuffer mon = null;		// 影像
		int width = 0;

		// Types other than 0 and 1 leave mon null and width 0.
		switch (type) {
		case 0:
			mon = imageBank.loadImage(13);
			width = 10;	// 图档的字的宽度
			break;
		case 1:
			mon = imageBank.loadImage(22);
			width = 8;	// 图档的字的宽度
			break;
		}

		// 轉換成圖檔的編號
		for (i = 0; i < s.length(); i++) {
			// The char is cut to a byte before lookup. Anything outside '+', A-Z and '0'..';' maps
			// to cell (11, 3), the last cell of a 12x4 grid.
			int code = (byte) s.charAt(i);
			short x1, y1;

			if (code == '+') {
				x1 = y1 = (short) (3 * width);
			} else if (code >= 'A' && code <= 'Z') {
				// A-Z
				x1 = (short) (((code - 'A') % 12) * width);
				y1 = (short) (((code - 'A') / 12) * width);
			} else if (code >= '0' && code <= 0x3b) {
				// 0-;
				x1 = (short) (((code - '0' + 26) % 12) * width);
				y1 = (short) (((code - '0' + 26) / 12) * width);
			} else {
				x1 = (short) ((11) * width);
				y1 = (short) ((3) * width);
			}
			spriteRenderer.drawImageRegion(mon, x1, y1, width, width, x + i * width, y);
		}

	}


	void drawNumber(int x, int y, int v, int type) {
		int len;

		if (v < 0)
			return;
		len = 0;
		// Ten passes cover every digit of a positive int, and zero still yields one digit.
		// Example: 305 fills digits with 5, 0, 3 and draws "3", "0", "5" at x, x+8, x+16.
		for (int c = 0; c < 10; c++) {
			digits[len++] = v % 10;
			v /= 10;
			if (v == 0)
				break;
		}
		DrawBuffer mon = imageBank.loadImage(11 + type);

		if (type == 1) {
			for (int c = len - 1, pos = 0; c >= 0; c--, pos++) {
				// cellOffsets[n] is n*8, so both branches place digits 8 px apart. cellOffsets only covers positions
				// 0..12.
				spriteRenderer.drawImageRegion(mon, cellOffsets[digits[c]], 0, 8, 9, x + cellOffsets[pos], y);
			}
		} else {
			for (int c = len - 1, pos = 0; c >= 0; c--, pos++) {
				spriteRenderer.drawImageRegion(mon, cellOffsets[digits[c]], 0, 8, 9, x + (pos << 3), y);
			}
		}
	}

	void drawRankRow(int ordinal, int yOffset) {
		int x0 = 50 + rankRowX[ordinal];
		// Rows are 26 px apart.
		int y1 = ordinal * 26 + yOffset;
		drawNumber(x0, y1 + rankRowY[ordinal], ordinal + 1, 1);
		x0 = 90 + rankRowX[ordinal];
		y1 += rankRowY[ordinal];
		byte[] c = rankNameCols[ordinal];
		byte[] t = rankNameRows[ordinal];
		DrawBuffer mon = imageBank.loadImage(13);

		for (int i = 0; i < 3; i++) {
			// Each of the three cells takes its column from rankNameCols and its row from
			// rankNameRows, in 10 px steps.
			spriteRenderer.drawImageRegion(mon, c[i] * 10, t[i] * 10, 10, 10, i * 10 + x0, y1);

		}

		drawNumber(158 + rankRowX[ordinal], yOffset + ordinal * 26 + rankRowY[ordinal], rankScores[ordinal], 1);

	}

	void updateBanner() {

		if (bannerOn == 0)
			return;

		bannerMargin = ads.bannerHeight;
		if ((System.currentTimeMillis() - bannerToggleMillis) / 1000 % 60 > 10) {
			// 10秒
			if (ads.bannerState < 3) {
				ads.showBannerAsync();
				spriteRenderer.setTopMargin(bannerMargin);
			} else {
				ads.hideBannerAsync();
				spriteRenderer.setTopMargin(0);
			}
			GameView.bannerToggleMillis = System.currentTimeMillis();
		}

		// The top margin follows the banner height only while bannerState is below 3. Otherwise it
		// stays at 0.
		if (ads.isBannerShown()) {
			if (ads.bannerState < 3) {
				spriteRenderer.setTopMargin(bannerMargin);
			} else {
				ads.hideBannerAsync();
				spriteRenderer.setTopMargin(0);
			}
		} else {
			spriteRenderer.setTopMargin(0);
		}

	}

	/**
	 * @return : true:遊戲進行 false:處理中 (processing)
	 */
	boolean stepStageClear() {


		// One step runs per call. clearStep is shared with drawStageClear: below 10, image 7 is drawn at
		// x=clearImageX, so states 1 and 3 slide it left by 6 and then 12 px.
		switch (clearStep) {
		case 0:
			clearStep = 1;
			break;
		case 1:
			clearImageX -= 6;
			// Stops once clearImageX reaches (screenWidth-43)/2, which is 138 on a 320 px screen.
			if (clearImageX <= ((screenWidth - 43) >> 1)) {
				clearStep++;
				textX = 0;
			}
			break;
		case 2:
			textX++;
			// Holds for 6 calls before the exit starts.
			if (textX == 6) {
				clearStep++;
				player.stats.posY -= 8;
			}
			break;
		case 3:
			player.stats.posY -= 8;
			clearImageX -= 12;

			// Ends only once the player is above y -32 and the image x is below -21.
			if (player.stats.posY < -32) {
				if (clearImageX + 21 < 0)
					clearStep = 4;
			}
			break;
		case 4:
			transition.initType(13);
			clearStep++;
			break;
		case 5:
			if (transition.update()) {

				clearImageX = 0;
				if (7 < EffectPool.images.length) {
					EffectPool.images[7] = null;
					EffectPool.tintedImages[7] = null;
				}

				clearStep = 0;
				return true;
			}
			break;
		case 10:
		case 80:
			clearStep = 100;
			break;
		case 30:
			if (!clock.isRunning())
				clearStep = 80;
			break;
		// Releases every cached image and chr before reporting done. dataLoaded is reset here.
		case 100:
			imageBank.releaseImages();
			imageBank.releaseChrs();
			System.gc();
			dataLoaded = false;
			clearStep = 0;
			return true;
		}

		return false;
	}

	/**
	 * 设定菜单
	 *
	 * @param items  菜单内容
	 * @param active 菜单项数
	 * @param x      坐标X
	 * @param y      坐标Y
	 * @param textColor 颜色
	 * @param shadowColor 颜色
	 * @param y_gap  行距
	 */
	void setMenu(String items[], int active, int x, int y, int textColor, int shadowColor, int y_gap) {
		if (items == null || items[0] == null)
			return;
		int i;
		textLines = items;

		menuTextColor = textColor;
		menuShadowColor = shadowColor;

		menuWidth = spriteRenderer.textWidth(items[0]);
		// menuWidth ends up as the widest of the first active labels. The scan stops at the
		// first null.
		for (i = 1; i < active && items[i] != null; i++) {
			if (menuWidth < spriteRenderer.textWidth(items[i]))
				menuWidth = spriteRenderer.textWidth(items[i]);
		}
		int width = menuWidth / 12, height = (active << 4) / 12;

	}

	void drawStageClear() {

		if (clearStep < 10) {
			DrawBuffer image = imageBank.loadImage(7);
			spriteRenderer.drawImageAt(image, clearImageX, (screenHeight - image.getHeight()) >> 1);

		} else if (clearStep >= 10 && clearStep <= 20) {
			// In states 10 and 11, clearImageX holds the yes/no choice: 0 puts the cursor at y 80,
			// anything else at y 98.
			if (clearStep == 10 || clearStep == 11) {
				dialogBox.drawText();
				spriteRenderer.drawStringShadow("是", 80, 80, menuTextColor, menuShadowColor);
				spriteRenderer.drawStringShadow("否", 80, 98, menuTextColor, menuShadowColor);
				drawCursor(50, clearImageX == 0 ? 80 : 98, 0, 0);
			}
		}
	}

	void addProjectile(Projectile ch) {
		// When all 128 slots are full, the effect is dropped silently.
		if (projectileCount >= projectiles.length)
			return;
		projectiles[projectileCount++] = ch;
	}

	void showLoading() {
		loadingDialog = new ProgressDialog(activity);
		loadingDialog = ProgressDialog.show(activity, "", "Loading...", true);
		new Thread() {
			@Override
			public void run() {
			}
		}.start();

	}// showLoading();

	int spawnItem(int i, int x, int y) {
		// 14-byte command. y is written as a short at offset 3 and x at offset 10, overwriting
		// those zeros.
		byte[] w = { 0, 0, 0, 0, 0, 0, 21, 0, 0, 0, 0, 0, 8, 0 };
		w[0] = 101;
		w[1] = (byte) i;
		// For negative y only the low random bit is kept, so w[5] is 14 or 15.
		if (y < 0)
			w[5] = (byte) ((nextRandom(4) & 1) + 14);
		else
			w[5] = (byte) (nextRandom(4) + 14);

		w[6] = GameData.flagBytes[i][3];

		// The byte cast wraps once options[12] is above 6, since 7*20 is 140.
		w[7] = (byte) (GameData.options[12] * 20);
		w[9] = (byte) (nextRandom(3) + 2);
		GameEngine.writeShort((short) x, w, 10);
		GameEngine.writeShort((short) y, w, 3);
		return addUnit(w, 2);
	}

	// Ranking / name entry state machine; returns true once the chart is saved.
	boolean stepRanking() {
		int state = rankState;
		if (state != 0) {
			if (state != 1) {
				if (state == 2) {
					if (atTitle) {
						rankState = 9;
						return false;
					}
					transition.initType(12);
					rankState++;
					return false;
				}
				if (state != 3) {
					if (state == 4) {
						rankState = state + 1;
						return false;
					}
					// States 80 and 100 end the ranking; a chart record is written only when
					// rankIndex marks a new entry, but both paths report completion.
					if (state == 80 || state == 100) {
						finished = true;
						if (rankIndex >= 0) {
							// Record layout: five 4-byte scores (20 bytes), then a column and row
							// byte per letter for 3 letters of 5 names (30 bytes), then clearCount
							// at offset 50, so 51 bytes are written.
							byte[] dat = new byte[256];
							GameEngine.ensureFile("chart");
							int ofs = 0;
							for (int row = 0; row < rankScores.length; row++) {
								GameEngine.writeInt(rankScores[row], dat, ofs);
								ofs += 4;
							}
							for (int row = 0; row < 5; row++) {
								for (int letter = 0; letter < 3; letter++) {
									dat[ofs++] = rankNameCols[row][letter];
									dat[ofs++] = rankNameRows[row][letter];
								}
							}
							dat[ofs] = clearCount;
							int length = ofs + 1;
							if (length < 256) {
								GameEngine.writeFile(dat, length);
							}
							return true;
						}
						return true;
					}
					switch (state) {
						case 6:
							// Waits for the global tick counter to hit exactly 15 before moving
							// on.
							if (Config.tick == 15) {
								rankState = state + 1;
							}
							return false;
						case 7:
						case 13:
							transition.initType(12);
							rankState++;
							return false;
						case 8:
						case 11:
						case 14:
							break;
						case 9: {
							spriteRenderer.setViewport(120, 10, 240, 300);
							mainLayer.load(GameData.stageTable[2][1]);
							mainLayer.setBounds(0, 0, mainLayer.width, mainLayer.height);
							mainLayer.place(SpriteRenderer.offsetX, SpriteRenderer.offsetY, 480, 320);
							int left = SpriteRenderer.offsetX;
							// Clip bounds extend 32 pixels past every screen edge, so objects are
							// kept slightly off-screen.
							boundLeft = left - 32;
							int top = SpriteRenderer.offsetY;
							boundTop = top - 32;
							boundRight = left + screenWidth + 32;
							boundBottom = top + screenHeight + 32;
							// Start scrolling from the bottom of the map, e.g. 40 rows, 10 visible
							// and 32-pixel tiles give 960.
							mainLayerY = (mainLayer.usedRows - mainLayer.viewRows) * mainLayer.tileSize;
							mainLayer.setPosition(0, 0);
							scrollSpeed = 1;
							rankState++;
							return false;
						}
						case 10:
							transition.initType(12);
							rankState++;
							return false;
						case 12:
							// Slides every bar 20 pixels per frame toward 0; the last bar reaching
							// 0 ends the slide and enters state 16.
							for (int i = 0; i < 5; i++) {
								if (rankRowX[i] - 20 > 0) {
									rankRowX[i] -= 20;
								} else {
									rankRowX[i] = 0;
								}
								rankRowY[i] = 0;
							}
							if (rankRowX[4] == 0) {
								rankState = 16;
							}
							return false;
						case 15:
							// Hands on to state 80, which saves the chart; the caller then leaves.
							rankState = 80;
							scrollSpeed = 3;
							return false;
						default:
							return false;
					}
				}
			}
			// states 1, 3, 8, 11 and 14 wait for the transition to end
			if (transition.update()) {
				rankState++;
			}
			return false;
		}
		// Resets the new entry's three letters to column 0, row 3 of the letter grid before entry
		// begins.
		if (rankIndex >= 0) {
			for (int i = 0; i < 3; i++) {
				rankNameCols[rankIndex][i] = 0;
				rankNameRows[rankIndex][i] = 3;
			}
		}
		transition.initType(12);
		rankState++;
		return false;
	}

	void drawRanking() {
		int extra = 2;
		int[] temp = new int[2];
		int state = rankState;
		int i = 0;
		// States 11, 12 and 16 draw the scrolling chart; states 3 to 8 draw the name entry screen.
		if (state != 11 && state != 12 && state != 16) {
			switch (state) {
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8: {
					spriteRenderer.fillRectNormalized(0, 0, screenWidth, screenHeight, 0);
					// ">>" binds looser than "-", so this centres a 156-pixel frame.
					int frameX = screenWidth - 156 >> 1;
					dialogBox.drawFrame(frameX, 0, 13, 4, 0);
					dialogBox.drawFrame(frameX, 48, 13, 10, 0);
					DrawBuffer cdata = imageBank.loadImage(13);
					int vx = screenWidth - cdata.getWidth() >> 1;
					int vy = (120 - cdata.getHeight() >> 1) + 48;
					spriteRenderer.drawImageAt(cdata, vx, vy);
					int plus1;
					// Every 4 ticks the cursor box grows by 2 pixels and shifts 1 pixel up-left,
					// giving a pulse.
					if ((Config.tick & 4) != 0) {
						plus1 = 1;
					} else {
						extra = 0;
						plus1 = 0;
					}
					// the last key of the grid is wider than the others
					int vw = letterCol == 6 && letterRow == 3 ? 15 : 11;
					int rectW = vw + extra;
					int rectH = extra + 11;
					// Grid cells are 10 pixels apart; the box is then clamped into the clip area
					// and skipped when empty.
					int rectX = letterCol * 10 + (vx - 1 - plus1) + SpriteRenderer.offsetX;
					int rectY = letterRow * 10 + (vy - 1 - plus1) + SpriteRenderer.offsetY;
					if (rectW > SpriteRenderer.clipWidth) {
						rectW = SpriteRenderer.clipWidth;
					}
					if (rectH > SpriteRenderer.clipHeight) {
						rectH = SpriteRenderer.clipHeight;
					}
					if (rectX < 0) {
						rectX = 0;
					}
					if (rectY < 0) {
						rectY = 0;
					}
					if (rectW > 0 && rectH > 0) {
						SpriteRenderer.bitmapPaint.setStyle(Paint.Style.STROKE);
						SpriteRenderer.bitmapPaint.setColor(0xffff00 | SpriteRenderer.colorMask);
						spriteRenderer.strokeRect(rectX, rectY, rectW, rectH);
					}
					int v2 = player.score;
					int digits = 0;
					// Counts decimal digits with a minimum of 1, e.g. 123 gives 3, so 8-pixel
					// digits centre as 24 pixels.
					for (int j = 0; j < 10; j++) {
						v2 = v2 / 10;
						digits++;
						if (v2 == 0) {
							break;
						}
					}
					drawNumber(screenWidth - digits * 8 >> 1, 15, player.score, 1);
					int hpx = screenWidth - 36 >> 1;
					if (rankState == 5) {
						spriteRenderer.fillRectSimple(letterIndex * 10 + hpx, 38, 10, 3, 0xff0000);
					}
					for (; i < 3; i++) {
						// During entry (state 5) the slot being edited blinks on odd ticks.
						if (letterIndex == i && rankState == 5) {
							if ((Config.tick & 1) != 0) {
								spriteRenderer.drawImageRegion(cdata, rankNameCols[rankIndex][i] * 10,
										rankNameRows[rankIndex][i] * 10, 10, 10, i * 10 + hpx, 28);
							}
						} else {
							spriteRenderer.drawImageRegion(cdata, rankNameCols[rankIndex][i] * 10,
									rankNameRows[rankIndex][i] * 10, 10, 10, i * 10 + hpx, 28);
						}
					}
					break;
				}
				default:
					break;
			}
		} else {
			mainLayer.draw(0, mainLayerY);
			// scrollLayer updates the position through a one-element array.
			temp[0] = mainLayerY;
			scrollLayer(temp, scrollSpeed, mainLayer);
			mainLayerY = temp[0];
			DrawBuffer cdata = imageBank.loadImage(10);
			spriteRenderer.drawImageAt(cdata, screenWidth - cdata.getWidth() >> 1, 6);
			for (; i < 5; i++) {
				// In state 16 only the new entry's bar blinks.
				if (rankIndex >= 0 && rankState == 16) {
					if (rankIndex == i) {
						if ((Config.tick & 4) != 0) {
							drawRankRow(i, 80);
						}
					} else {
						drawRankRow(i, 80);
					}
				} else {
					drawRankRow(i, 80);
				}
			}
		}
	}

	boolean updateContinue() {
		int state = this.continueState;
		if (state != 0) {
			// Only 80 and 100 act; they move to 101 so the respawn or game-over step runs once.
			if (state == 80 || state == 100) {
				this.continueState = 101;
				if (menuIndex == 0) {
					// respawn the player's unit
					continuesLeft[difficulty]--;
					hpUpStep = 0;
					PlayerState ps = player;
					UnitStats u = ps.stats;
					u.flagE = 0;
					u.flagD = 1;
					short startHp = ps.startHp;
					u.hp = startHp;
					ps.maxHp = startHp;
					u.maxHp = startHp;
					u.flags = 65537;
					ps.speedTimer = 0;
					u.stateFlags = 0;
					ps.gold = 65;
					u.pattern = 32;
					u.stepX = 0;
					u.stepY = -80;
					ps.exp = 0;
					ps.speedBonus = 0;
					ps.rank = 0;
					ps.attackBonus = 0;
					// Increments score and wraps it to 0..99.
					ps.score = ++ps.score % 100;
					ps.bombs = 3;
					ps.pendingScore = 0;
					ActState act = u.effect;
					act.actParam = 0;
					scriptRunner.run(act, null);
					PlayerState ps1 = player;
					UnitStats u1 = ps1.stats;
					u1.posX = u1.spawnX;
					short offsetY = u1.effect.height;
					u1.posY = (short) (screenHeight + offsetY);
					// Positions are 4-bit fixed point, e.g. a 480-pixel screen gives 240 << 4 =
					// 3840.
					int fx = u1.fineX = (short) (screenWidth >> 1) << 4;
					// The unit reappears past the bottom clip edge rather than on screen.
					int fy = u1.fineY = (short) (boundBottom + offsetY) << 4;
					short x = (short) (fx >> 4);
					u1.posX = x;
					u1.worldX = x;
					short y = (short) (fy >> 4);
					u1.posY = y;
					u1.worldY = y;
					u1.stateFlags &= ~8;
					u1.speed = ps1.baseSpeed;
					UnitStats spawn = new UnitStats();
					spawn.slot2 = 75;
					spawn.posX = x;
					spawn.posY = y;
					setAction(spawn, 75);
					PlayerState ps3 = player;
					ps3.stats.stateFlags |= 4;
					ps3.facing = 0;
					ps3.animGroup = 0;
					ps3.frame = 0;
					shotCount = 0;
					gameState = 20;
				} else {
					soundPlayer.play(3, false, false);
					gameOverStep = 0;
					gameState = 1500;
				}
			}
		} else {
			this.continueState = 20;
		}
		return false;
	}

	void releaseStrings() {
		if (this.textLines == null) {
			return;
		}
		for (int i = 0; i < textLines.length; i++) {
			textLines[i] = null;
		}
		this.textLines = null;
		popupLines[0] = null;
		popupLines[1] = null;
	}

	void removeObject(int idx) {
		if (idx < 0) {
			return;
		}
		// Shifting reads one slot past the last unit, so unitCount must stay below the array
		// length; negative idx is ignored.
		while (idx < unitCount) {
			units[idx] = units[idx + 1];
			++idx;
		}
		--unitCount;
		clearEffect(units[unitCount]);
	}

	void detachObject(UnitStats u) {
		int flags = u.flags;
		// Units with flag 0x20 are reset to their home position instead of removed, unless the
		// player is clearing.
		if ((flags & 0x20) != 0 && !player.alive) {
			int status = u.stateFlags;
			// Bit 0x20000 is set by the reset below, so a unit already reset is left untouched.
			if ((0x20000 & status) != 0) {
				return;
			}
			u.flags = flags & 0xf95effff;
			u.posX = u.spawnX;
			ActState act = u.effect;
			u.posY = act.height;
			u.stateFlags = status | 0x24004;
			u.stateFlags |= 0x100;
			u.pattern = u.startPattern;
			u.flagE = u.flagG;
			u.flagD = u.flagF;
			act.actParam = 0;
			u.ability3 = 0;
			u.ability5 = 0;
			return;
		}
		// A unit not in the list is ignored.
		for (int i = 0; i < unitCount; i++) {
			if (u == units[i]) {
				removeObject(i);
				break;
			}
		}
	}

	// Ending sequence state machine; returns true once resources are released.
	boolean updateEnding() {
		int state = endingState;
		if (state != 0) {
			if (state != 10) {
				if (state == 100) {
					mainLayer.release();
					subLayer.release();
					imageBank.releaseImages();
					imageBank.releaseChrs();
					System.gc();
					return true;
				}
				if (state != 20) {
					if (state != 21) {
						if (state != 80) {
							if (state == 81 && transition.update()) {
								endingState = 100;
								Config.tick = 0;
							}
						} else {
							transition.initType(13);
							endingState++;
						}
					} else if (anyKeyPressed() && endingCounter > 20) {
						endingState = 80;
					}
				} else {
					if ((Config.tick & 1) != 0) {
						textY -= 2;
					}
					int count = endingCounter;
					if (count < 20) {
						endingCounter = count + 1;
					}
					// textRemaining is set by drawEnding, so this exit needs the text drawn at
					// least once.
					if (endingCounter > 15 && textRemaining <= 0) {
						endingState = 21;
						// Setting the counter to 100 lets the key check in state 21 pass at once.
						endingCounter = 100;
						clearCount++;
					}
				}
			} else if (--loopCount <= 0) {
				loopCount = 0;
				// State 10 waits 12 frames before the text starts scrolling.
				endingState = 20;
				endingCounter = 0;
			}
		} else {
			String text = storyText = dialogBox.loadMessage(2);
			textX = spriteRenderer.countLines(text, screenWidth - 20);
			textRemaining = 0;
			textY = 0;
			loopCount = 12;
			endingState = 10;
			int outline = COLOR_OUTLINE;
			SpriteRenderer.textStyle = 6;
			SpriteRenderer.outlineColor = outline;
			soundPlayer.play(0, true, false);
		}
		return false;
	}

	void drawEnding() {
		int state = endingState;
		if (state != 20) {
			if (state == 21) {
				spriteRenderer.drawStringOutline("\u672a\u5b8c\u5f85\u7e8c...",
						screenWidth - spriteRenderer.textWidth("\u672a\u5b8c\u5f85\u7e8c...") >> 1,
						screenHeight - 18 >> 1, COLOR_TEXT, COLOR_OUTLINE);
			}
		} else if (storyText != null) {
			spriteRenderer.fillRectNormalized(0, 0, screenWidth, screenHeight, 0);
			int textWidth = screenWidth - 20;
			DrawBuffer cdata = imageBank.loadImage(71);
			// The box starts below the view and rises as textY goes negative.
			textRemaining = spriteRenderer.drawWrappedText(storyText, SpriteRenderer.lineHeight, 0, textWidth, 0,
					textX, (SpriteRenderer.viewWidth - textWidth) / 2,
					SpriteRenderer.viewHeight + textY, COLOR_TEXT, 1);
			// top and bottom borders
			for (int i = 0; i < screenWidth >> 5; i++) {
				int x = i << 5;
				spriteRenderer.drawImageRegion(cdata, 0, 0, 32, 24, x, 0);
				spriteRenderer.drawImageRegion(cdata, 0, 24, 32, 24, x, screenHeight - 24);
			}
		}
	}

    /**
     * Advances every live entry of projectiles by one frame, then drops and compacts the ones whose
     * life went negative. Positions are fixed-point with 4 fraction bits: fineX/fineY hold
     * x/y times 16, stepX/stepY are the per-frame steps, and posX/posY are the whole-pixel
     * x/y taken from them.
     */
    void updateProjectiles() {
        // Shared output buffer for computeVelocity, reused by every entry in this frame.
        int[] direction = {0, 0};
        // Removal is deferred to the second loop, so indices such as those from
        // findLinkedProjectile stay valid during this pass.
        for (int idx = projectileCount - 1; idx >= 0; idx--) {
            if (projectiles[idx] != null) {
                // The low 7 bits select the behaviour (0–127); the higher bits of kind are
                // independent flags.
                int effType = projectiles[idx].kind & 0x7f;
                // life is counted down each frame. Cases that do life++ cancel this and live until
                // something sets life to -1. An entry whose life drops to 0 is skipped, and is
                // removed on the next frame when it reaches -1.
                projectiles[idx].life--;
                if (projectiles[idx].life > 0) {
                    // Reset for every entry; only case 10 changes it.
                    int followOffsetX = 11;
                    // The hit test runs only with bit 0x100 set and bits 0x800000 and 0x2000000
                    // both clear.
                    if ((projectiles[idx].kind & 0x100) != 0 && (projectiles[idx].kind & 0x800000) == 0 && (projectiles[idx].kind & 33554432) == 0) {
                        int hitIndex = findHit(null, projectiles[idx], 1);
                        if (hitIndex >= 0) {
                            // With bit 0x400000 the hit does not touch the target. It only lowers
                            // layer, and only if the target's flags lack bit 0x1000.
                            if ((projectiles[idx].kind & 4194304) != 0) {
                                if ((units[hitIndex].flags & 4096) == 0) {
                                    projectiles[idx].act.actParam = 30;
                                    projectiles[idx].layer--;
                                }
                            } else {
                                // Sets bits 0x800000 and 0x200000 together.
                                units[hitIndex].flags |= 10485760;
                                if (units[hitIndex].iconX < 2) {
                                    units[hitIndex].iconX = 1;
                                }
                                // The projectile ends on the hit unless bit 0x10000 or either bit
                                // of 0x6000 is set.
                                if ((projectiles[idx].kind & 65536) == 0 && (projectiles[idx].kind & 24576) == 0) {
                                    projectiles[idx].life = -1;
                                }
                                // changeHp is skipped only for a target whose effect has actId 11
                                // and actParam 12.
                                if (units[hitIndex].effect.actId == 11) {
                                    if (units[hitIndex].effect.actParam != 12) {
                                        changeHp(units[hitIndex], -projectiles[idx].layer);
                                    }
                                } else {
                                    changeHp(units[hitIndex], -projectiles[idx].layer);
                                }
                            }
                            // This UnitStats only carries the hit position into setAction and is not
                            // stored here.
                            UnitStats actor = new UnitStats();
                            actor.posX = projectiles[idx].posX;
                            actor.posY = projectiles[idx].posY;
                            setAction(actor, 79);
                            projectiles[idx].target = null;
                        }
                    }
                    switch (effType) {
                        case 1:
                            projectiles[idx].posY += projectiles[idx].stepY;
                            break;
                        case 14:
                            if ((projectiles[idx].act.flags & 1) != 0) {
                                projectiles[idx].life = -1;
                            }
                            // falls through to the straight movement of case 2
                        case 2:
                            if (projectiles[idx].alpha > 0) {
                                projectiles[idx].alpha--;
                            } else {
                                projectiles[idx].fineX += projectiles[idx].stepX;
                                projectiles[idx].fineY += projectiles[idx].stepY;
                                // Example: fineX 800 gives posX 50.
                                projectiles[idx].posX = (short) (projectiles[idx].fineX >> 4);
                                projectiles[idx].posY = (short) (projectiles[idx].fineY >> 4);
                                // The bit 0x40000 is cleared once the entry is above the player's
                                // y minus the player's height.
                                if (projectiles[idx].owner.slot2 == 73 && projectiles[idx].posY < player.stats.posY - player.stats.effect.height) {
                                    projectiles[idx].kind &= -262145;
                                }
                                // act.width acts as a horizontal margin, so the entry ends
                                // only after it is fully past either screen edge.
                                if (projectiles[idx].posX + projectiles[idx].act.width < 0 || projectiles[idx].posX - projectiles[idx].act.width > screenWidth) {
                                    projectiles[idx].life = -1;
                                }
                            }
                            break;
                        case 3:
                            projectiles[idx].fineY += projectiles[idx].stepY;
                            projectiles[idx].posY = (short) (projectiles[idx].fineY >> 4);
                            // Crossing 60 px above the bottom turns the entry into an action at
                            // its position. life 0 and kind 0 make it inactive, and it is removed
                            // next frame.
                            if (projectiles[idx].posY > screenHeight - 60) {
                                projectiles[idx].life = 0;
                                projectiles[idx].kind = 0;
                                UnitStats actor2 = new UnitStats();
                                actor2.worldX = projectiles[idx].posX;
                                actor2.worldY = projectiles[idx].posY;
                                actor2.posX = actor2.worldX;
                                actor2.posY = actor2.worldY;
                                // stepY >> 4 is the step in whole pixels, narrowed to a byte.
                                actor2.slot1 = (byte) (projectiles[idx].stepY >> 4);
                                actor2.slot2 = (byte) projectiles[idx].flags;
                                setAction(actor2, actor2.slot2);
                            }
                            break;
                        case 4: {
                            projectiles[idx].owner.slot1 = 0;
                            // Locks onto the first sprite that passes the filter and has a nonzero
                            // extent. Bit 0x80000 records the lock, so the search runs only once.
                            if (projectiles[idx].target == null && (projectiles[idx].kind & 524288) == 0) {
                                for (int j = 0; j < unitCount; j++) {
                                    UnitStats candidate = units[j];
                                    if (candidate != null && (67108864 & candidate.flags) == 0 && (candidate.flags & 1024) != 0 && (candidate.flags & 2) != 0 && (candidate.hitRight != 0 || candidate.hitLeft != 0 || candidate.hitTop != 0 || candidate.hitBottom != 0)) {
                                        projectiles[idx].target = candidate;
                                        projectiles[idx].kind |= 524288;
                                        break;
                                    }
                                }
                            }
                            // The course is recomputed only while (Config.tick & 3) != 0 and the
                            // target's actParam is not 2. Otherwise the last velocity is kept.
                            if (projectiles[idx].target != null && (projectiles[idx].kind & 524288) != 0 && (Config.tick & 3) != 0 && projectiles[idx].target.effect.actParam != 2) {
                                // Aims at the middle of the target's box. For example, hitRight 0,
                                // hitLeft 20 and posX 100 give aimX 110.
                                int aimX = ((projectiles[idx].target.hitRight + projectiles[idx].target.hitLeft) >> 1) + projectiles[idx].target.posX;
                                int aimY = ((projectiles[idx].target.hitTop + projectiles[idx].target.hitBottom) >> 1) + projectiles[idx].target.posY;
                                computeVelocity(projectiles[idx].posX, projectiles[idx].posY, aimX, aimY, direction);
                                byte speedFactor = GameData.records[projectiles[idx].owner.slot2][1];
                                projectiles[idx].stepX = direction[0] * speedFactor;
                                projectiles[idx].stepY = direction[1] * speedFactor;
                            }
                            projectiles[idx].fineX += projectiles[idx].stepX;
                            projectiles[idx].fineY += projectiles[idx].stepY;
                            projectiles[idx].posX = (short) (projectiles[idx].fineX >> 4);
                            projectiles[idx].posY = (short) (projectiles[idx].fineY >> 4);
                            // The screen-edge check applies only after a lock. An unlocked entry
                            // ends only by life running out or the vertical check below.
                            if ((projectiles[idx].kind & 524288) != 0 && (projectiles[idx].posX < 0 || projectiles[idx].posX > screenWidth || projectiles[idx].posY < 0 || projectiles[idx].posY > screenHeight)) {
                                projectiles[idx].life = -1;
                            }
                            break;
                        }
                        case 5:
                            projectiles[idx].owner.slot1 = 3;
                            projectiles[idx].posY = (short) (player.stats.posY + 12);
                            // Bit 0x4000 places the entry 24 px right of the player instead of 24
                            // px left.
                            if ((projectiles[idx].kind & 16384) != 0) {
                                projectiles[idx].posX = (short) (player.stats.posX + 24);
                            } else {
                                projectiles[idx].posX = (short) (player.stats.posX - 24);
                            }
                            // The extra drawable is made only when none of the low three
                            // Config.tick bits is set.
                            if ((Config.tick & 7) == 0) {
                                Projectile[] spawned = {new Projectile()};
                                spawned[0].owner = projectiles[idx].owner;
                                spawned[0].act = new ActState();
                                spawnProjectile(spawned[0], 0, 7, projectiles[idx].posX - 4, projectiles[idx].posY - 36, GameData.records[22][2], GameData.records[22][4], GameData.records[22][3], GameData.records[22][5], 0, 0, 258, 0, -16, null, 1);
                            }
                            break;
                        case 6: {
                            projectiles[idx].owner.slot1 = 3;
                            int linked = findLinkedProjectile(projectiles[idx]);
                            // Ends the linked entry only if that entry carries bit 0x200.
                            if (linked >= 0 && (projectiles[linked].kind & 512) != 0) {
                                projectiles[linked].life = -1;
                            }
                            if ((Config.tick & 7) == 0) {
                                Projectile[] spawned = {new Projectile()};
                                spawned[0].owner = projectiles[idx].owner;
                                spawned[0].act = new ActState();
                                spawnProjectile(spawned[0], 40, 0, projectiles[idx].posX - 4, projectiles[idx].posY - 36, GameData.records[22][2], GameData.records[22][4], GameData.records[22][3], GameData.records[22][5], 0, 0, 258, 0, -16, null, 1);
                            }
                            break;
                        }
                        case 7:
                            if (player.stats.effect.actParam == 2) {
                                projectiles[idx].life = -1;
                            } else if ((player.stats.stateFlags & 512) != 0) {
                                projectiles[idx].life = -1;
                            } else {
                                // Kept alive while attached above the player. It ends when the
                                // player's actParam is 2, stateFlags has bit 0x200, or flags lack bit
                                // 0x400000.
                                projectiles[idx].life++;
                                projectiles[idx].posX = player.stats.posX;
                                projectiles[idx].posY = (short) (player.stats.posY - 26);
                                if ((player.stats.flags & 4194304) == 0) {
                                    projectiles[idx].life = -1;
                                }
                            }
                            break;
                        case 8:
                            if (projectiles[idx].act.actParam == 5) {
                                projectiles[idx].life = -1;
                            }
                            break;
                        case 9:
                            if (projectiles[idx].act.offsetY >= 0) {
                                // stepY >> 4 drops the fraction. For example, stepY 40 moves 2 px
                                // per frame.
                                projectiles[idx].act.offsetY -= projectiles[idx].stepY >> 4;
                                projectiles[idx].hitBottom += projectiles[idx].stepY >> 4;
                            } else {
                                projectiles[idx].fineY += projectiles[idx].stepY;
                                projectiles[idx].posY = (short) (projectiles[idx].fineY >> 4);
                            }
                            if (projectiles[idx].posY > boundBottom) {
                                projectiles[idx].life = -1;
                            }
                            break;
                        case 10: {
                            projectiles[idx].life++;
                            if (projectiles[idx].owner.hp <= 0) {
                                projectiles[idx].life = -1;
                            }
                            int ownerState = projectiles[idx].owner.effect.actParam;
                            int followOffsetY = 10;
                            // Bit 0x20000 is set when the owner's actParam is 10, or its iconX is
                            // positive and even. Otherwise it is cleared.
                            if (ownerState != 10 && ((projectiles[idx].owner.iconX & 1) != 0 || projectiles[idx].owner.iconX <= 0)) {
                                projectiles[idx].kind &= -131073;
                            } else {
                                projectiles[idx].kind |= 131072;
                            }
                            // The offset from the owner depends on the owner's effect.mode: 11
                            // gives (11, 8), 12 gives (11, 10), and anything else gives (22, 8).
                            if (projectiles[idx].owner.effect.mode != 11 && projectiles[idx].owner.effect.mode != 12) {
                                followOffsetY = 8;
                                followOffsetX = 22;
                            } else if (projectiles[idx].owner.effect.mode != 12) {
                                followOffsetY = 8;
                            }
                            projectiles[idx].posX = (short) (projectiles[idx].owner.posX + followOffsetX);
                            projectiles[idx].posY = (short) (projectiles[idx].owner.posY + followOffsetY);
                            break;
                        }
                        case 11:
                            projectiles[idx].life++;
                            if (projectiles[idx].owner.hp <= 0) {
                                projectiles[idx].life = -1;
                            }
                            // With iconX 0 or below, bit 0x20000 keeps its previous value.
                            if (projectiles[idx].owner.iconX > 0) {
                                if ((projectiles[idx].owner.iconX & 1) == 0) {
                                    projectiles[idx].kind |= 131072;
                                } else {
                                    projectiles[idx].kind &= -131073;
                                }
                            }
                            projectiles[idx].posX = (short) (projectiles[idx].owner.posX + 5);
                            projectiles[idx].posY = (short) (projectiles[idx].owner.posY + 6);
                            break;
                        case 12:
                            projectiles[idx].life++;
                            // Above boundTop the entry reverses its vertical step, jumps to the
                            // player's x and retypes itself as 13. Clearing the low 7 bits with
                            // -128 before OR-ing 13 matters, so no old type bits survive.
                            if (projectiles[idx].posY < boundTop) {
                                projectiles[idx].stepY *= -1;
                                projectiles[idx].posX = player.stats.posX;
                                projectiles[idx].kind &= -128;
                                projectiles[idx].kind |= 13;
                            }
                            projectiles[idx].fineY += projectiles[idx].stepY;
                            projectiles[idx].posY = (short) (projectiles[idx].fineY >> 4);
                            break;
                        case 13:
                            projectiles[idx].life++;
                            // The check uses the position from before this frame's move, so
                            // removal lags the crossing by one frame.
                            if (projectiles[idx].posY - projectiles[idx].act.height > screenHeight) {
                                projectiles[idx].life = -1;
                            }
                            projectiles[idx].fineY += projectiles[idx].stepY;
                            projectiles[idx].posY = (short) (projectiles[idx].fineY >> 4);
                            break;
                        case 15: {
                            short[][] shortTable = GameData.classTable;
                            // While flags is below column 16 of the owner's row, the entry re-aims
                            // at the player's centre each time alpha reaches column 15. After that
                            // it flies straight.
                            if (projectiles[idx].flags < shortTable[projectiles[idx].owner.classId][16]) {
                                if (projectiles[idx].alpha == shortTable[projectiles[idx].owner.classId][15]) {
                                    projectiles[idx].alpha = 0;
                                    UnitStats stats = player.stats;
                                    int aimX = stats.posX + ((stats.hitRight + stats.hitLeft) >> 1);
                                    int aimY = ((stats.hitTop + stats.hitBottom) >> 1) + stats.posY;
                                    computeVelocity(projectiles[idx].posX, projectiles[idx].posY, aimX, aimY, direction);
                                    // The speed sums three owner values; direction from
                                    // computeVelocity is scaled by it.
                                    int shotSpeed = projectiles[idx].owner.slot1 + GameData.records[projectiles[idx].owner.slot2][1] + projectiles[idx].owner.slotsG[projectiles[idx].owner.flagA];
                                    projectiles[idx].stepX = direction[0] * shotSpeed;
                                    projectiles[idx].stepY = direction[1] * shotSpeed;
                                } else {
                                    projectiles[idx].alpha++;
                                }
                                projectiles[idx].flags++;
                            }
                            projectiles[idx].fineX += projectiles[idx].stepX;
                            projectiles[idx].fineY += projectiles[idx].stepY;
                            projectiles[idx].posX = (short) (projectiles[idx].fineX >> 4);
                            projectiles[idx].posY = (short) (projectiles[idx].fineY >> 4);
                            if (projectiles[idx].posX + projectiles[idx].act.width < 0 || projectiles[idx].posX - projectiles[idx].act.width > screenWidth) {
                                projectiles[idx].life = -1;
                            }
                            if (projectiles[idx].posY + projectiles[idx].act.height < 0 || projectiles[idx].posY - projectiles[idx].act.height > screenHeight) {
                                projectiles[idx].life = -1;
                            }
                            break;
                        }
                        case 16:
                            if ((projectiles[idx].act.flags & 1) != 0) {
                                projectiles[idx].life = -1;
                            }
                            break;
                        case 17: {
                            // Move towards the owner on each axis; bit 0x1000 / 0x2000 marks the axis as reached
                            Projectile projectile = projectiles[idx];
                            int stepX = projectile.stepX;
                            short ownerX = projectile.owner.posX;
                            int posX = projectile.fineX;
                            // Targets are in the same fixed-point scale as fineX and fineY.
                            int targetX = ownerX << 4;
                            int highX;
                            int lowX;
                            // If this step would reach or pass the target, the axis counts as
                            // arrived and is clamped to the target. A zero step counts as arrived
                            // at once.
                            if (stepX > 0) {
                                highX = posX + stepX;
                                lowX = targetX;
                            } else if (stepX < 0) {
                                lowX = posX + stepX;
                                highX = targetX;
                            } else {
                                highX = 0;
                                lowX = 0;
                            }
                            int arrived;
                            if (highX >= lowX) {
                                arrived = 4096;
                            } else {
                                targetX = posX + stepX;
                                arrived = 0;
                            }
                            projectile.fineX = targetX;
                            int stepY = projectile.stepY;
                            short ownerY = (short) (projectile.owner.posY + projectile.owner.value3);
                            int posY = projectile.fineY;
                            int targetY = ownerY << 4;
                            int highY;
                            int lowY;
                            if (stepY > 0) {
                                highY = posY + stepY;
                                lowY = targetY;
                            } else if (stepY < 0) {
                                lowY = posY + stepY;
                                highY = targetY;
                            } else {
                                lowY = 0;
                                highY = 0;
                            }
                            if (highY >= lowY) {
                                arrived |= 8192;
                            } else {
                                targetY = posY + stepY;
                            }
                            projectile.fineY = targetY;
                            projectile.posX = (short) (projectile.fineX >> 4);
                            projectile.posY = (short) (projectile.fineY >> 4);
                            // Only when both axes have arrived does the entry end and the owner's
                            // elementType increase.
                            if ((arrived & 4096) != 0 && (arrived & 8192) != 0) {
                                projectile.life = -1;
                                projectile.owner.elementType++;
                            }
                            break;
                        }
                        case 18:
                            projectiles[idx].life++;
                            if (projectiles[idx].alpha > 0) {
                                projectiles[idx].alpha--;
                            } else {
                                // Clears bits 0x100000 and 0x20000 once the alpha delay has run
                                // out.
                                projectiles[idx].kind &= -1179649;
                                if ((projectiles[idx].act.flags & 1) != 0) {
                                    projectiles[idx].life = -1;
                                }
                                if (projectiles[idx].owner.slot0 > 0 && (projectiles[idx].owner.effect.flags & 1) != 0) {
                                    projectiles[idx].life = -1;
                                }
                                if ((projectiles[idx].owner.flags & 2048) != 0) {
                                    projectiles[idx].posX = projectiles[idx].owner.worldX;
                                    projectiles[idx].posY = (short) (scrollPos - projectiles[idx].owner.worldY + 144);
                                }
                            }
                            break;
                        case 19: {
                            // Example: screenWidth 480 gives 218.
                            int vbound = (screenWidth / 2) - 22;
                            // flags 0 means still approaching vbound. Reaching it starts a hold
                            // counted down from 15. At 1 the entry moves on at twice stepX until
                            // it leaves the left edge.
                            if (projectiles[idx].flags == 0) {
                                if (projectiles[idx].posX <= vbound) {
                                    projectiles[idx].posX = (short) vbound;
                                    projectiles[idx].flags = 15;
                                } else {
                                    projectiles[idx].fineX += projectiles[idx].stepX;
                                }
                            }
                            if (projectiles[idx].flags > 1) {
                                projectiles[idx].flags--;
                            }
                            if (projectiles[idx].flags == 1) {
                                projectiles[idx].fineX += projectiles[idx].stepX << 1;
                            }
                            projectiles[idx].posX = (short) (projectiles[idx].fineX >> 4);
                            if (projectiles[idx].posX + projectiles[idx].act.width < 0) {
                                projectiles[idx].life = -1;
                            }
                            break;
                        }
                        case 20: {
                            // Bit 0x1000000 lets life count down; without it the entry lives until
                            // layer reaches 1.
                            if ((projectiles[idx].kind & 16777216) == 0) {
                                projectiles[idx].life++;
                            }
                            int linked2 = findLinkedProjectile(projectiles[idx]);
                            if (linked2 >= 0 && (projectiles[linked2].kind & 512) != 0) {
                                projectiles[idx].act.actParam = 30;
                                projectiles[idx].layer--;
                            }
                            if (projectiles[idx].layer == 1) {
                                projectiles[idx].life = -1;
                            }
                            UnitStats stats = player.stats;
                            projectiles[idx].posX = stats.posX;
                            projectiles[idx].posY = stats.posY;
                            // At the entry's last frame the player's stateFlags bit 4 is cleared.
                            if (projectiles[idx].life <= 1) {
                                stats.stateFlags &= -5;
                            }
                            break;
                        }
                        case 21:
                            projectiles[idx].life++;
                            projectiles[idx].posX = (short) (projectiles[idx].owner.posX + projectiles[idx].owner.value4);
                            projectiles[idx].posY = (short) (projectiles[idx].owner.posY + projectiles[idx].owner.value5);
                            // With the owner's flags bit 0x20 set the entry always stays.
                            // Otherwise it ends when the owner's actParam is 2, stays while bit
                            // 0x100 is set, and else ends once fully off the top or bottom.
                            if ((projectiles[idx].owner.flags & 32) == 0) {
                                if (projectiles[idx].owner.effect.actParam == 2) {
                                    projectiles[idx].life = -1;
                                    break;
                                } else if ((projectiles[idx].kind & 256) != 0) {
                                    break;
                                } else if (projectiles[idx].posY + projectiles[idx].act.height < 0 || projectiles[idx].posY - projectiles[idx].act.height > screenHeight) {
                                    projectiles[idx].life = -1;
                                    break;
                                }
                            }
                            break;
                        case 22:
                            if (projectiles[idx].alpha > 0) {
                                projectiles[idx].alpha--;
                            } else {
                                projectiles[idx].kind &= -131073;
                                // Moves until 15 px above hitLeft, then falls at stepY 64 (4 px per
                                // frame). Within 4 px of hitLeft it stops and snaps to hitLeft.
                                if (projectiles[idx].layer == 0 && projectiles[idx].posY < projectiles[idx].hitLeft - 15) {
                                    projectiles[idx].stepY = 64;
                                    projectiles[idx].layer = 1;
                                }
                                if (projectiles[idx].layer == 1 && projectiles[idx].posY + 4 >= projectiles[idx].hitLeft) {
                                    projectiles[idx].stepY = 0;
                                    projectiles[idx].fineY = projectiles[idx].hitLeft << 4;
                                }
                                projectiles[idx].fineX += projectiles[idx].stepX;
                                projectiles[idx].fineY += projectiles[idx].stepY;
                                projectiles[idx].posX = (short) (projectiles[idx].fineX >> 4);
                                projectiles[idx].posY = (short) (projectiles[idx].fineY >> 4);
                            }
                            break;
                        case 24:
                            projectiles[idx].life++;
                            break;
                        case 25: {
                            projectiles[idx].life++;
                            UnitStats stats = player.stats;
                            projectiles[idx].posX = stats.posX;
                            projectiles[idx].posY = stats.posY;
                            if ((projectiles[idx].act.flags & 1) != 0) {
                                projectiles[idx].life = -1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Types below 5 also end when fully off the top or bottom, with
                    // act.height as the margin.
                    if (effType < 5 && (projectiles[idx].posY + projectiles[idx].act.height < 0 || projectiles[idx].posY - projectiles[idx].act.height > screenHeight)) {
                        projectiles[idx].life = -1;
                    }
                    UnitStats stats = player.stats;
                    // Player stateFlags bit 0x8000 ends every entry that carries bit 0x200.
                    if (stats != null && (stats.stateFlags & 32768) != 0 && (projectiles[idx].kind & 512) != 0) {
                        projectiles[idx].life = -1;
                    }
                }
            }
        }
        for (int slot = 0; slot < projectileCount; slot++) {
            if (projectiles[slot] != null && projectiles[slot].life < 0) {
                // Releasing an entry also clears the flags it held: player flags bit 0x100000 for
                // bits 0x2000/0x4000, and bits 0 and 1 of shotLatches for bits 0x800 and 0x1000.
                if ((projectiles[slot].kind & 8192) != 0 || (projectiles[slot].kind & 16384) != 0) {
                    player.stats.flags &= -1048577;
                }
                if ((projectiles[slot].kind & 2048) != 0 && (shotLatches & 1) != 0) {
                    shotLatches &= -2;
                }
                if ((projectiles[slot].kind & 4096) != 0 && (shotLatches & 2) != 0) {
                    shotLatches &= -3;
                }
                projectiles[slot].act = null;
                projectiles[slot].owner = null;
                projectiles[slot] = null;
                // Close the gap by shifting the following entries down, then rescan
                int last;
                // Moves every later entry down one slot, keeping their order, and leaves the old
                // last slot null. If the removed entry was last, nothing moves.
                while (true) {
                    last = projectileCount - 1;
                    if (slot >= last) {
                        break;
                    }
                    projectiles[slot] = projectiles[slot + 1];
                    projectiles[slot + 1] = null;
                    slot++;
                }
                // The count drops by exactly one per removed entry. slot is then reset to -1, so the
                // loop's increment starts again at 0 and entries moved into freed slots are checked.
                projectileCount = last;
                slot = -1;
            }
        }
    }

	void clearEffect(UnitStats t){
		if (t==null) return;
		t.effect=null;
	}

	void setStage(int stage){
		scriptRunner.script=null;
		scriptRunner.script=engine.readAsset("/ACT.bin");
		byte[] opt=GameData.options;
		scrollMode=opt[0];
		debugFlag=opt[1];
		System.gc();
		try {
			System.gc();
			Thread.sleep(50);
		} catch (Exception ignored) {
		}
		opt=GameData.options;
		if (stage==opt[15]-1) {
			scrollSpeed=3;
		}

		gamePaused=false;
		currentStage=stage;
		if (stage==opt[15]-1) {
			player.stats=null;         				
			player.powerLevel=0;     				
			player.score=0;     				
			player.bombs=3;     				
			player.speed=2;     				
			player.pendingScore=0;
		}
		player.speedTimer=0;     				
		player.speedBonus=0;     				
		player.exp=0;     				
		player.rank=0;     				
		player.gold=0;  
		
		player.ownerId=0;   				
		shotLatches=0; 				
		player.alive=false;
		player.attackBonus=0;   				
		player.animGroup=0;   				
		player.visible=false;

		spriteRenderer.setViewport(120, 10, 240, 300);
		scrollSpeed=3;
		
		mainLayer.load(GameData.stageTable[stage][1]);
		mainLayer.setBounds(0, 0, mainLayer.width, mainLayer.height);
		mainLayer.place(spriteRenderer.offsetX, spriteRenderer.offsetY, 480, 320);
		
		byte[][] table=GameData.stageTable;
		if (table[stage][5]==1) {
			subLayer.load(GameData.stageTable[GameData.options[4]-1][1]);
			subLayer.setBounds(0, 0, subLayer.width, subLayer.height);
			subLayer.place(spriteRenderer.offsetX, spriteRenderer.offsetY, 480, 320);
		}
		boundLeft=spriteRenderer.offsetX-32;
		boundTop=spriteRenderer.offsetY-32;
		boundRight=spriteRenderer.offsetX+screenWidth+32;
		boundBottom=spriteRenderer.offsetY+screenHeight+32;		
		mainLayerY=(mainLayer.usedRows-mainLayer.viewRows)*mainLayer.tileSize;
		if (table[stage][5]==1&&GameData.options[0]==0) subLayerY=(subLayer.usedRows-subLayer.viewRows)*subLayer.tileSize;
		// scrollPos is 0 only when options[0] is 0 and the stage flag is set; otherwise -50.
		if (GameData.options[0]==0){
			scrollPos=0;
			if (table[stage][5]==0) {
				scrollPos=-50;
			}
		}
		else scrollPos=-50;

		// Copies the stored stats into the player before the level is loaded.
		UnitStats v=player.stats;
		PlayerState w=player;
		if (v!=null){
			w.maxHp     =v.maxHp;
			w.hp =v.hp;
			w.mpMax =v.agility;
			w.stateFlag =v.speed;
			w.stateFlags =v.stateFlags;
		}
		
		byte levelIndex=table[stage][2];
		if (levelIndex>0) {
			//clear
			for (int j=255;j>=0;j--){
				UnitStats t=units[j];
				clearEffect(t);
			}
			unitCount=0;
			loadLevel(0, true);
			imageBank.loadImage(14);
			imageBank.loadImage(15);
			imageBank.loadChr(5, -1, 0, 0);
			imageBank.loadImage(23);
			imageBank.loadImage(24);
			imageBank.loadImage(30);
			imageBank.loadImage(31);
			imageBank.loadChr(3, -1, 0, 0);
			imageBank.loadChr(4, -1, 0, 0);
			imageBank.loadImage(22);
			imageBank.loadImage(6);
			imageBank.loadImage(7);
			imageBank.loadImage(28);
			imageBank.loadImage(35);
			if ((currentStage & 1) == 1) {
				imageBank.loadImage(20);
				imageBank.loadImage(21);
				imageBank.loadImage(25);
				imageBank.loadImage(34);
			}
			loadLevel(levelIndex, true);
		}
		
		// player.stats is read again so the block below uses whatever the level load left there.
		v=player.stats;
		
		w=player;
		if (v!=null){
			// With hp left, the player's values go into the stats; otherwise they are restored
			// from the stats.
			if (w.maxHp>0){
				if (stage==GameData.options[15]-1)
					w.maxHp     =w.hp =w.startHp;
				v.maxHp =w.maxHp;
				v.hp=w.hp;
				v.agility  =w.mpMax;
				v.speed=w.stateFlag;
				v.stateFlags=w.stateFlags;
			}
			else {
				w.maxHp     =v.maxHp;
				w.hp =v.hp;
				w.mpMax =v.agility;
				w.stateFlag =v.speed;
				w.stateFlags =v.stateFlags;
			}
			// Centre of the start cell, e.g. cell 3 with cellW 16 gives 3*16+8 = 56.
			v.worldX = v.spawnX = v.posX = (short)(table[stage][3]*mainLayer.scaleX+(mainLayer.scaleX>>1));
			v.worldY = v.spawnY = v.posY = (short)(table[stage][4]*mainLayer.scaleY+(mainLayer.scaleY>>1));
			if (table[stage][5]!=0){
				v.stateFlags=32;
				v.posY=(short)(40+screenHeight+(mainLayer.scaleY>>1));
				// v.effect must be non-null whenever this stage flag is set.
				v.effect.actParam = 21;
				v.pattern=37;
			}else v.stateFlags=0;					
			v.speed =w.baseSpeed;
			// Clears bits 2 and 3; bit 2 would make findHit skip this unit.
			v.stateFlags &= ~0xc;
			w.speedTimer=0;     				
			w.speedBonus=0;     				
			w.exp=0;     				
			w.rank=0;     				
			w.gold=0;  
			
			w.ownerId=0;   				
			mainLayer.setPosition(v.posX, v.posY);
			if (GameData.options[0]==0){
				subLayer.setPosition(player.stats.posX, player.stats.posY);
			}
		
		}

		Projectile[] shots=projectiles;
		for (int j=maxProjectiles-1;j>=0;j--){
			if (shots[j]!=null){
				shots[j].act=null;
				shots[j].owner=null;
			}
			shots[j]=null;
		}
		projectileCount=0;			        		
		
		v = player.stats;
			
		// player.stats must be set by here; it is used without a null check.
		if (v.value6>0){
			setAction(v, 74);
		}			        		
	}
	
	// state flow control
	boolean stepGameOver() {
		switch (gameOverStep) {
			case 0:
				transition.initType(12);
				gameOverStep=5;
				return false;
			case 5:
				if (transition.update()){
					gameOverStep=20;
					Config.tick=0;
				}
				return false;
			case 20:
				// Advances only when Config.tick equals exactly 20, counted from the reset in step
				// 5.
				if (Config.tick==20) gameOverStep=80;
				return false;
			case 80:
				gameOverStep=100;
				return false;
			case 100:
				// Returns true once per full pass 0, 5, 20, 80, 100.
				gameOverStep=0;
				return true;
		}
		return false;
	}	
	
	void drawGameOver() {
		// Drawn only from step 20 onward, after the opening animation ends.
		if (gameOverStep<=5) return;
		DrawBuffer img=imageBank.loadImage(8);
		spriteRenderer.drawImageAt(img, (screenWidth-img.getWidth())>>1, (screenHeight-img.getHeight())>>1);
	}
	
	boolean isReady() {
		return engine.isJustPressed(12);
	}
	
	// True when any key was just pressed or repeats.
	boolean anyKeyPressed() {
		return engine.anyPulse(5);
	}
	
	// Index of the first sprite hit by the unit (i==0) or by the effect (i==1), or -1
	int findHit(UnitStats t, Projectile u, int i) {
		UnitStats s;
		int x0, y0, x1, y1;
		if (i==0){
			if (t==null) return -1;
			if ((t.flags & 0x800000)!=0) return -1;
			if ((t.stateFlags & 4)!=0) return -1;		        	
			x0=x1=y0=y1=0;
		} else {
			if (u==null) return -1;
			if (u.hitLeft==0 && u.hitRight==0 && u.hitTop==0 && u.hitBottom==0) return -1;
			x1 = u.posX + u.hitRight;
			y0 = u.hitTop + u.posY;
			y1 = u.hitBottom + u.posY;
			x0 = u.hitLeft + u.posX;
		}
		// k counts down, but the index unitCount-k runs upward from 0, so the lowest matching
		// index is returned.
		for (int k=unitCount;k>0;k--){
			s=units[unitCount-k];
			if (s==null) continue;
			if (i==0 && (s.flags & 0x1000)!=0) continue;
			if (i==1 && (s.flags & 8)!=0) continue;
			// A sprite counts only with flags bit 0x400 set, none of the excluding bits, and a box
			// that is not all zero.
			if (((s.flags & 0x400)==0) || (s.flags & 0x4000000)!=0 || (s.stateFlags & 4)!=0 || (s.flags & 1)!=0 ||
				(s.hitLeft==0 && s.hitRight==0 && s.hitTop==0 && s.hitBottom==0)) continue;
			if (i==0){
				if (overlapsUnit(s.posX+s.hitLeft, s.posY+s.hitTop, 
					s.posX+s.hitRight, s.posY+s.hitBottom, t)) return unitCount-k;
			} else
				if (overlapsUnit(x0, y0, x1, y1, s)) return unitCount-k;
		}
		return -1;
	}
	
	// Index of the last other effect whose box overlaps this one, or -1
	int findLinkedProjectile(Projectile u){
		if (u==null) return -1;
		if ((u.kind & 0x2000000)!=0)	return -1;
		int x0, y0, x1, y1, i;
		x0 = u.hitLeft + u.posX;
		x1 = u.posX + u.hitRight;
		y0 = u.hitTop + u.posY;
		y1 = u.posY + u.hitBottom;
		// Scans downward, so the highest overlapping index wins. Every slot below projectileCount
		// must be non-null; the loop reads fields without a check.
		for (i=projectileCount-1;i>=0;i--) {
			Projectile s=projectiles[i];
			if (s==u) continue;
			if (s.hitLeft==0 && s.hitRight==0 && s.hitTop==0 && s.hitBottom==0)	continue;
			int x,y,z,w;
			x = s.hitLeft + s.posX;
			y = s.hitTop + s.posY;
			z = s.posX + s.hitRight;
			w = s.posY + s.hitBottom;
			// Strict comparisons: boxes that only share an edge do not collide.
			if (!(x1 <= x || y1 <= y || x0 >= z || y0 >= w)) return i;
		}
		return -1;
	}

	// Per-axis step toward the end point; the longer axis gets 16
	void computeVelocity(int startX, int startY, int endX, int endY, int[] p) {
		int		dx = endX - startX, dy = endY - startY, dxA = Math.abs(dx), dyA = Math.abs(dy), 
				deltaX = 16, deltaY, ratio;
		deltaY = (dxA == 0) ? 16 : 0;
		if (dyA == 0)		deltaY = 0;
		if (dxA > 0 && dyA > 0) {
			if (dxA > dyA) {
				// Integer division can leave ratio at exactly 16 when dyA is over 16; the step is
				// then (16,16).
				ratio = (dxA << 4) / dyA;
				if (ratio > 16) {
					deltaY = (dyA << 4) / dxA;
				} else {
					deltaX = ratio;
					deltaY = 16;
				}
			} else {
				deltaY = (dyA << 4) / dxA;
				if (deltaY > 16) {
					deltaX = (dxA << 4) / dyA;
					deltaY = 16;
				}
			}
		} else if (dyA != 0) {
			deltaX = 0;
		}
		if (dy < 0)		deltaY = -deltaY;
		if (dx < 0)		deltaX = -deltaX;
		p[0] = deltaX;
		p[1] = deltaY;
	}

	boolean madeRanking() {
		// True if the score exceeds any threshold, e.g. 6000 passes because it is above 5000.
		for (int j=0; j<5; j++)	if (player.score > rankScores[j])	return true;
		return false;
	}
	
	boolean overlapsUnit(int x0, int y0, int x1, int y1, UnitStats s) {
		int left = s.posX + s.hitLeft, right = s.posX + s.hitRight,
			top = s.posY + s.hitTop, bottom = s.posY + s.hitBottom;
		// Same strict rule: touching edges are not an overlap.
		return (right > x0 && bottom > y0 && left < x1 && top < y1);
	}		
		
	// Frees the level images; the map data and the saved chart are read only once
	void loadGameData() {
		mainLayer.release();
		subLayer.release();
		imageBank.releaseImages();
		imageBank.releaseChrs();
		System.gc();

		if (dataLoaded) {
			return;
		}
		mapData=null;
		mapData=engine.readAsset("/maps.dat");
		byte[] dataBytes=new byte[256];
		if (GameEngine.ensureFile("chart")) {
			GameEngine.readFile(dataBytes, 256);
			// Chart layout: five 4-byte thresholds (bytes 0-19), then col/row byte pairs for 5x3
			// entries (20-49), then clearCount at byte 50. rankNameCols and rankNameRows must already
			// hold at least 5x3.
			if (GameEngine.readInt(dataBytes, 0)>0) {
				int k=0;
				for (int j=0; j<rankScores.length; j++, k+=4) {
					rankScores[j]=GameEngine.readInt(dataBytes, k);
				}
				for (int gm=0; gm<5; gm++) {
					for (int i = 0; i < 3; i++) {
						rankNameCols[gm][i]=dataBytes[k++];
						rankNameRows[gm][i]=dataBytes[k++];
					}
				}
				clearCount=dataBytes[k];
			}
		}
		// Set even when no chart exists, so the defaults stay and the map is not read again.
		dataLoaded = true;
	}
	
	
	void drawFadeEffect() {
		spriteRenderer.setViewport(0, 0, 480, 320);
		if (splashStep>=10) {
			transition.draw();
			return;
		} else if (splashStep==0) return;

		// Flags are read before this frame's phase update, so a bit set below takes effect next
		// frame.
		int i=FadeEffect.flags;
		spriteRenderer.fillRectNormalized(0, 0, spriteRenderer.clipWidth, spriteRenderer.clipHeight, 0xFFFFFF);
		switch (FadeEffect.phase) {
			case 0:
				FadeEffect.phase=10;FadeEffect.alpha=255;break;
			case 10:
				// Fading from 255 in steps of 30 reaches 0 after 9 frames.
				if ((FadeEffect.alpha-=30)<=0) {	FadeEffect.alpha=0; FadeEffect.phase=20;FadeEffect.timer=30;} break;
			case 20:
				if (--FadeEffect.timer<=0) FadeEffect.phase=30; break;
			case 30:      
				// Rising from 0 reaches 255 after 9 frames; bit 1 marks the fade as complete.
				if ((FadeEffect.alpha+=30)>=255) {	FadeEffect.alpha=255; FadeEffect.phase=35;FadeEffect.timer=30;FadeEffect.flags|=1;} break;
			case 35:
				if (--FadeEffect.timer<=0)	FadeEffect.phase=100; break;
		}	
		
		DrawBuffer img=imageBank.loadImage(1);     		
		spriteRenderer.drawImageAt(img, (spriteRenderer.clipWidth-img.getWidth())/2, (spriteRenderer.clipHeight-img.getHeight())/2);
		spriteRenderer.setAlpha(FadeEffect.alpha);

		img=imageBank.loadImage(121);		
		spriteRenderer.drawImageAt(img, 0,0);
		spriteRenderer.setAlpha(255);
		// Animation state machine logic
		if ((i & 2)==0) {
			// A zero frame advances and holds 30 ticks; reaching the end sets bit 2 and stops. Any
			// other frame counts down and then restarts at 0.
			if (FadeEffect.frames[FadeEffect.index]==0) {
				FadeEffect.index++;
				FadeEffect.holdTime=30;
				if (FadeEffect.index==FadeEffect.frames.length) {
					FadeEffect.flags|=2; 
					FadeEffect.index=0;
				}
			} else {
				if (FadeEffect.holdTime>0) FadeEffect.holdTime--;
				if (FadeEffect.holdTime==0) FadeEffect.index=0;
			}
		}

		// Restores the play viewport; the early returns leave the full-screen viewport set.
		spriteRenderer.setViewport(120, 10, 240, 300);
	}

    void updatePlayer() {
        PlayerState unitData = player;
        UnitStats unitStats = unitData.stats;
        ActState actState = unitStats.effect;
        if (actState.actParam == 2) {
            return;
        }
        // Bit 0x200 is set when the player is caught by a grabbing sprite (see below). While it
        // stays set, the whole update is skipped, including timers, triggers and pickups.
        if (((unitStats.stateFlags) & 512) != 0) {
            return;
        }
        // The alive flag is handled twice per update. Here it starts action 22 and sets stateFlags
        // bits 0x20 | 0x4 (36). At the end of this method it is cleared, so this branch runs for
        // one update only.
        if (unitData.alive) {
            actState.actParam = 22;
            unitStats.iconX = 0;
            unitStats.stateFlags = ((unitStats.stateFlags) | 36);
        }
        else if (((unitStats.stateFlags) & 32) == 0 && clearStep <= 0) {
            // Bit 0x10 is set by hits that carry 0x8000, with ability2 = 60 as the countdown.
            // Until it runs out, input is ignored and x jitters by 2 on alternate frame ticks.
            if (((unitStats.stateFlags) & 16) != 0) {
                --unitStats.ability2;
                if (unitStats.ability2 <= 0) {
                    unitStats.stateFlags = ((unitStats.stateFlags) & -17);
                }
                if (((Config.tick) & 1) != 0) {
                    unitStats.posX += 2;
                }
                else {
                    unitStats.posX -= 2;
                }
            }
            else {
                unitStats.flags = ((unitStats.flags) & -524289);
                unitStats.flags = ((unitStats.flags) | 524288);
                if (engine.isActive(19)) {
                    unitStats.flags = ((unitStats.flags) | 524288);
                    if (((unitStats.stateFlags) & 32768) == 0) {
                        unitStats.effect.actParam = 5;
                    }
                    unitStats.posY = ((short)((unitStats.posY) - unitStats.speed));
                    if (unitStats.posY <= unitStats.effect.height) {
                        unitStats.posY = unitStats.effect.height;
                    }
                }
                if (engine.isActive(20)) {
                    unitStats.flags = ((unitStats.flags) | 524288);
                    if (((unitStats.stateFlags) & 32768) == 0) {
                        unitStats.effect.actParam = 6;
                    }
                    unitStats.posY = ((short)((unitStats.posY) + unitStats.speed));
                    if (unitStats.posY >= screenHeight) {
                        unitStats.posY = (short) screenHeight;
                    }
                }
                if (engine.isActive(21)) {
                    unitStats.flags = ((unitStats.flags) | 524288);
                    if (((unitStats.stateFlags) & 32768) == 0) {
                        unitStats.effect.actParam = 3;
                    }
                    unitStats.posX = ((short)((unitStats.posX) - unitStats.speed));
                    // Left clamp is half of (width - 4). For example, width 20 keeps
                    // posX at 8 or more.
                    if (unitStats.posX <= (((unitStats.effect.width) - 4) >> 1)) {
                        unitStats.posX = ((short)(((unitStats.effect.width) - 4) >> 1));
                    }
                }
                if (engine.isActive(22)) {
                    unitStats.flags = ((unitStats.flags) | 524288);
                    if (((unitStats.stateFlags) & 32768) == 0) {
                        unitStats.effect.actParam = 4;
                    }
                    unitStats.posX = ((short)((unitStats.posX) + unitStats.speed));
                    // Right clamp keeps half the width on screen. For example, screenWidth 240 and
                    // width 20 cap posX at 230.
                    if (unitStats.posX >= (screenWidth - ((unitStats.effect.width) >> 1))) {
                        unitStats.posX = ((short)(screenWidth - ((unitStats.effect.width) >> 1)));
                    }
                }
                if (player.stats.flagD != 0) {
                    if (engine.isJustPressed(10) && ((unitStats.stateFlags) & 32768) == 0 && player.bombs > 0) {
                        soundPlayer.playEffect(13);
                        // 32772 is 0x8000 | 0x4. Both bits are cleared together when the bomb ends
                        // (mask -32773).
                        unitStats.stateFlags = ((unitStats.stateFlags) | 32772);
                        player.bombs = (byte)((player.bombs) - 1);
                        // Bit 0 of effect.flags is cleared here. The bomb state ends in the first
                        // update that finds it set again.
                        unitStats.effect.flags &= -2;
                        player.facing = 0;
                        player.animGroup = 0;
                        player.frame = 0;
                    }
                    if (((unitStats.stateFlags) & 32768) != 0) {
                        unitStats.effect.actParam = 12;
                        unitStats.ability2 = 0;
                        if (((unitStats.effect.flags) & 1) != 0) {
                            unitStats.stateFlags = ((unitStats.stateFlags) & -32773);
                            unitStats.effect.actParam = 0;
                            unitStats.ability2 = 1;
                        }
                        else {
                            unitStats.slot2 = 73;
                            setAction(unitStats, 73);
                        }
                    }
                    else if (unitStats.effect.actParam == 0 || ((unitStats.flags) & 524288) != 0) {
                        // Bit 0x08000000 marks a charged shot already started, so it fires even
                        // while the keys are still held.
                        if ((!engine.isActive(23) && !engine.isActive(18) && !engine.isActive(12)) || ((unitStats.flags) & 134217728) != 0) {
                            // attack key released: fire the charged or the normal shot
                            unitStats.flags = ((unitStats.flags) & -4194305);
                            if (((unitStats.flags) & 134217728) == 0) {
                                if (player.facing >= 2 && player.animGroup > 1) {
                                    // Charge level animGroup picks the row block and powerLevel
                                    // the column. For example, animGroup 2 and powerLevel 3 read
                                    // skillSlots[23], then column 1 of the skill table.
                                    unitStats.slot2 = (byte)(PlayerState.skillIndexTable[GameData.skillSlots[player.animGroup * 10 + player.powerLevel]][player.animGroup - 1]);
                                    // Slot values up to 5 start the multi-step charged shot.
                                    // Higher values fire once and reset the charge.
                                    if (GameData.skillSlots[player.animGroup * 10 + player.powerLevel] + 1 < 7) {
                                        unitStats.slot3 = 3;
                                        unitStats.slot4 = GameData.records[unitStats.slot2][6];
                                        unitStats.flags = ((unitStats.flags) | 134217728);
                                        requestAction(unitStats, 20);
                                    }
                                    else {
                                        unitStats.flags = ((unitStats.flags) | 1048576);
                                        requestAction(unitStats, 10);
                                        player.facing = 0;
                                        player.animGroup = 0;
                                        player.frame = 0;
                                    }
                                }
                                else {
                                    requestAction(unitStats, 10);
                                    unitStats.slot2 = (byte)(PlayerState.skillIndexTable[GameData.skillSlots[player.powerLevel]][0]);
                                    player.facing = 0;
                                    player.animGroup = 0;
                                    player.frame = 0;
                                }
                            }
                        }
                        else {
                            // attack key held: charge up
                            if (engine.isJustPressed(12)) {
                                soundPlayer.playEffect(16);
                            }
                            if (((unitStats.flags) & 1048576) == 0) {
                                // facing counts the first held updates. From the third one on it
                                // is pinned at 4 and frame starts counting.
                                ++player.facing;
                                if (player.facing > 2) {
                                    player.facing = 4;
                                    if (((unitStats.flags) & 4194304) == 0) {
                                        unitStats.flags = ((unitStats.flags) | 4194304);
                                        setAction(unitStats, 0);
                                    }
                                    shotCooldown = 0;
                                    ++player.frame;
                                    player.animGroup = 0;
                                    // animGroup becomes the number of rankThresholds that frame
                                    // has passed, giving 0 to 3.
                                    for (int k = 0; k < 3; ++k) {
                                        if (player.frame > PlayerState.rankThresholds[k]) {
                                            ++player.animGroup;
                                        }
                                    }
                                }
                                // frame is capped at rankThresholds[2]. The next increment passes
                                // it again, so level 3 holds while the key stays down.
                                if (player.frame > PlayerState.rankThresholds[2]) {
                                    player.frame = ((byte)PlayerState.rankThresholds[2]);
                                }
                                requestAction(unitStats, 10);
                            }
                        }
                    }
                }
            }
        }
        if ((unitData = player).stats == null) {
            return;
        }
        unitStats = unitData.stats;
        // The pending score drains into score in steps: 100 while above 100, then 10, then the
        // remainder. For example, 235 moves as 100, 100, 10, 10, 10, 5 over six updates.
        if (unitData.pendingScore > 0) {
            if (unitData.pendingScore > 100) {
                unitData.score += 100;
                unitData.pendingScore -= 100;
            }
            else if (unitData.pendingScore >= 10) {
                unitData.score += 10;
                unitData.pendingScore -= 10;
            }
            else {
                unitData.score += unitData.pendingScore;
                if (unitData.score < 0) {
                    unitData.score = 0;
                }
                unitData.pendingScore = 0;
            }
        }
        // Bit 0x8 is the speed pickup. speedTimer counts down one per update, and at zero speed is
        // restored from baseSpeed.
        if (((unitStats.stateFlags) & 8) != 0) {
            --unitData.speedTimer;
            if (unitData.speedTimer <= 0) {
                unitStats.speed = unitData.baseSpeed;
                unitData.speedTimer = 0;
                unitStats.stateFlags = ((unitStats.stateFlags) & -9);
            }
        }
        // Bit 0x2 is a timed agility change. When exp runs out, rank is subtracted back from
        // agility.
        if (((unitStats.stateFlags) & 2) != 0) {
            --unitData.exp;
            if (unitData.exp <= 0) {
                unitStats.agility -= unitData.rank;
                unitData.exp = 0;
                unitStats.stateFlags = ((unitStats.stateFlags) & -3);
            }
        }
        // map trigger at the current scroll position
        int[] vals = new int[4];
        Buffer triggers = mainLayer;
        int offset = scrollPos;
        int c;
        // Each trigger row covers 16 units of scroll. For example, offset 37 reads row 2. Outside
        // the table no trigger applies (-1).
        if (offset >= 0 && offset < triggers.entryCount << 4) {
            int row = offset >> 4;
            vals[0] = triggers.entryParamA[row];
            vals[1] = triggers.entryParamB[row];
            vals[2] = triggers.entryParamC[row];
            c = triggers.entryTypes[row];
        }
        else {
            c = -1;
        }
        // Trigger codes work by range: 500, 51-99, 101-119, 151-199, 201-249 and 1-49. The
        // boundary values and other codes do nothing. Each handled one rewrites its entry with
        // type 0.
        if (c == 500) {
            mainLayer.setEntry(scrollPos, 0, null);
            savedScrollSpeed = scrollSpeed;
            scrollSpeed = 0;
            waitForClear = 1;
            return;
        }
        if (c > 50 && c < 100) {
            mainLayer.setEntry(scrollPos, 0, null);
            messageId = c - 50;
            messageStep = 0;
            // vals is allocated per call, so triggerParams never shares the array with a later
            // trigger.
            triggerParams = vals;
            gameState = 70;
            return;
        }
        if (c > 100 && c < 120) {
            mainLayer.setEntry(scrollPos, 0, vals);
            scrollSpeed = c - 100;
            return;
        }
        if (c > 150 && c < 200) {
            mainLayer.setEntry(scrollPos, 0, vals);
            // Codes 151-199 give a zero-based stage. For example, 151 gives 0.
            currentStage = c - 150 - 1;
            gameState = 27;
            return;
        }
        if (c > 200 && c < 250) {
            mainLayer.setEntry(scrollPos, 0, vals);
            soundPlayer.play(c - 200, true, false);
            return;
        }
        if (c > 0 && c < 50) {
            if (c > 0) {
                // Trigger stages are c + 20 (21 to 69), so loadLevel decodes them with upper = 1.
                loadLevel(c + 20, true);
            }
            mainLayer.setEntry(scrollPos, 0, vals);
        }
        int i = -1;
        if (unitStats.effect.actParam != 2) {
            // Effects are scanned newest first. Entries flagged 0x2000000 or 0x100, or with an
            // all-zero box, never hit. The first overlap wins.
            for (int j = projectileCount - 1; j >= 0; --j) {
                Projectile m = projectiles[j];
                if ((m.kind & 33554432) != 0 || ((m.hitLeft) == 0 && m.hitRight == 0 && m.hitTop == 0 && m.hitBottom == 0)) {
                    continue;
                }
                if (((m.kind) & 256) != 0) {
                    continue;
                }
                if (overlapsUnit((m.hitLeft) + m.posX, (m.hitTop) + m.posY, (m.hitRight) + m.posX, (m.hitBottom) + m.posY, unitStats)) {
                    i = j;
                    break;
                }
            }
        }
        int j;
        if (i >= 0 && ((projectiles[i].kind) & 512) != 0) {
            if (GameData.classTable[(projectiles[i].owner.classId)][15] > 0) {
                projectiles[i].flags = GameData.classTable[(projectiles[i].owner.classId)][16];
            }
            // 10485760 is 0x800000 | 0x200000. Setting 0x200000 blocks further effect and sprite
            // hits while it stays set. Sellpr bit 0x4 blocks them as well.
            if (((unitStats.flags) & 2097152) == 0 && ((unitStats.stateFlags) & 4) == 0) {
                unitStats.flags = ((unitStats.flags) | 10485760);
                unitStats.iconX = 2;
                // Knockback applies only for sources with slot2 below 80.
                if ((projectiles[i].owner.slot2) < 80) {
                    changeHp(unitStats, -projectiles[i].layer);
                }
                if (((projectiles[i].kind) & 32768) != 0) {
                    unitStats.stateFlags = ((unitStats.stateFlags) | 16);
                    unitStats.ability2 = 60;
                }
                if (((projectiles[i].kind) & 65536) == 0) {
                    projectiles[i].life = 0;
                }
                // A temporary UnitStats only carries the hit position for action 79.
                UnitStats hitPos = new UnitStats();
                hitPos.posX = projectiles[i].posX;
                hitPos.posY = projectiles[i].posY;
                setAction(hitPos, 79);
            }
        }
        j = -1;
        // Sprite contact is checked only when no effect hit this update.
        if (i < 0 && ((unitStats.flags) & 2097152) == 0 && unitStats.effect.actParam != 2) {
            j = findHit(unitStats, null, 0);
        }
        if (j >= 0 && ((units[j].flags) & 2) != 0) {
            // Contact with a sprite in act 11, param 12 makes it grab the player. The player
            // copies the grabber's position and enters act 25 with bit 0x200 set, which freezes
            // further updates.
            if (units[j].effect.actId == 11 && units[j].effect.actParam == 12) {
                units[j].pattern = 30;
                units[j].ability2 = 8;
                unitStats.flagE = units[j].slotsD[units[j].flagA];
                unitStats.pattern = 31;
                unitStats.stateFlags = ((unitStats.stateFlags) | 256);
                unitStats.dodgeRate = units[j].posX;
                unitStats.ability1 = units[j].posY;
                unitStats.ability3 = units[j].slotsG[units[j].flagA];
                unitStats.ability5 = ((short)(GameData.records[59][0] + units[j].agility));
                // 0xf7bfffff clears 0x08000000 and 0x00400000, dropping any charged shot and the
                // charge-start flag.
                unitStats.flags = ((unitStats.flags) & 0xf7bfffff);
                player.facing = 0;
                player.animGroup = 0;
                player.frame = 0;
                unitStats.ability2 = 10;
                unitStats.effect.actParam = 25;
                unitStats.stateFlags |= 512;
                return;
            }
            unitStats.flags = ((unitStats.flags) | 10485760);
            unitStats.iconX = 2;
            // On plain contact, each side is pushed by the other's agility.
            changeHp(unitStats, -units[j].agility);
            changeHp(units[j], -unitStats.agility);
        }
        // item pickup
        j = -1;
        for (int k = unitCount - 1; k >= 0; --k) {
            UnitStats other = units[k];
            // Only sprites with flags bit 0x8 are pickups. The player itself is excluded.
            if (((other.flags) & 8) == 0) {
                continue;
            }
            boolean touching;
            if (unitStats == other) {
                touching = false;
            }
            else {
                // Overlap uses strict inequalities, so boxes that only share an edge do not touch.
                touching = (other.posX + other.hitRight > unitStats.hitLeft + unitStats.posX) && (other.posY + other.hitBottom > unitStats.hitTop + unitStats.posY) && (other.hitLeft + other.posX < unitStats.posX + unitStats.hitRight) && (other.hitTop + other.posY < unitStats.posY + unitStats.hitBottom);
            }
            if (touching) {
                j = k;
                break;
            }
        }
        if (j >= 0) {
            byte itemType = GameData.flagBytes[(units[j].classId)][0];
            // Adding 256 and masking turns a signed table byte into 0 to 255. For example, -56
            // becomes 200.
            int itemAmount = GameData.flagBytes[(units[j].classId)][1] + 256 & 255;
            int itemDuration = GameData.flagBytes[(units[j].classId)][2] + 256 & 255;
            UnitStats popup = new UnitStats();
            popup.posX = units[j].posX;
            popup.posY = units[j].posY;
            Projectile pickupFx = new Projectile();
            pickupFx.act = new ActState();
            pickupFx.owner = unitStats;
            placeProjectile(pickupFx, 1, 31, unitStats.posX, unitStats.posY, 25, 0, 0);
            if (itemType == 1) {
                soundPlayer.playEffect(11);
                // A speed pickup while bit 0x8 is already set only renews the duration and scores
                // 1000.
                player.speedBonus = (byte)itemAmount;
                if (((unitStats.stateFlags) & 8) == 0) {
                    unitStats.speed += player.speedBonus;
                    unitStats.stateFlags |= 8;
                    // The duration is in units of 20 updates. For example, 15 lasts 300 updates.
                    player.speedTimer = (short)(itemDuration * 20);
                    showText("+SPD", popup);
                }
                else {
                    player.speedTimer = (short)(itemDuration * 20);
                    showText("+1000", popup);
                    addScore(1000);
                }
            }
            else if (itemType == 2) {
                soundPlayer.playEffect(14);
                // powerLevel stops at 6, so skillSlots is read at most at 3*10 + 6 = 36. Past
                // the cap, a pickup scores 1000.
                if (player.powerLevel >= 6) {
                    player.powerLevel = 6;
                    showText("+1000", popup);
                    addScore(1000);
                }
                else {
                    ++player.powerLevel;
                    showText("+POW", popup);
                }
            }
            else if (itemType == 3) {
                soundPlayer.playEffect(11);
                // A full bomb stock of 9 turns the pickup into 1000 points.
                if (player.bombs >= 9) {
                    player.bombs = 9;
                    showText("+1000", popup);
                    addScore(1000);
                }
                else {
                    player.bombs = ((byte)(player.bombs + itemAmount));
                    showText("+BOMB", popup);
                }
            }
            else if (itemType == 4) {
                soundPlayer.playEffect(11);
                player.gold = ((short)itemAmount);
                if (((unitStats.stateFlags) & 4) == 0) {
                    unitStats.stateFlags = ((unitStats.stateFlags) | 4);
                    popup.posX = unitStats.posX;
                    popup.posY = unitStats.posY;
                    popup.slot2 = 75;
                    setAction(popup, 75);
                }
            }
            else {
                soundPlayer.playEffect(12);
                // hp acts as current HP, capped at maxHp.
                if (unitStats.hp >= unitStats.maxHp) {
                    unitStats.hp = unitStats.maxHp;
                    showText("+1000", popup);
                    addScore(1000);
                }
                else {
                    unitStats.hp = (short)(unitStats.hp + itemAmount);
                    if (unitStats.hp > unitStats.maxHp) {
                        unitStats.hp = unitStats.maxHp;
                    }
                    showText("+HP", popup);
                }
            }
            // The pickup sprite is removed only after its effect has been applied.
            removeObject(j);
        }
        if (player.alive) {
            player.alive = false;
            soundPlayer.play(2, false, false);
            clearStep = 0;
            clearImageX = screenWidth;
            gameState = 200;
        }
    }

    /**
     * Positions are in 1/16 units of limit. When the step reaches or passes limit*16, that bound
     * is returned and bit 0x1000 (axis 0) or 0x2000 (other axes) is set. For example, limit 10,
     * pos 150 and step 16 return 160. A zero step is also treated as reaching the bound.
     */
    int approach(int step, short limit, int pos, int axis, UnitStats unit) {
        int bound = limit << 4;
        int next = 0;
        int edge;
        if (step > 0) {
            next = pos + step;
            edge = bound;
        } else if (step < 0) {
            edge = pos + step;
            next = bound;
        } else {
            edge = 0;
        }

        if (next >= edge) {
            if (axis == 0) {
                unit.stateFlags |= 0x1000;
            } else {
                unit.stateFlags |= 0x2000;
            }
        } else {
            bound = pos + step;
        }

        return bound;
    }

    public int nextRandom(int bound) {
        // Masking the sign bit keeps the result in 0 to bound-1. bound must be positive or the
        // modulo throws.
        return (random.nextInt() & 2147483647) % bound;
    }

    void scrollLayer(int[] pos, int step, Buffer buffer) {
        // A step that would take pos[0] to zero or below wraps from the buffer's cell count. For
        // example, a 10x20 buffer with pos 3 and step 5 gives 198.
        if(pos[0] - step <= 0) {
            pos[0] = buffer.width * buffer.height - Math.abs(pos[0] - step);
        } else if(scrollMode == 0) {
            pos[0] -= step;
            pos[1] += step;
        } else {
            if(engine.isActive(8)) {
                pos[0] += step;
                pos[1] -= step;
            }

            if(engine.isActive(14)) {
                pos[0] -= step;
                pos[1] += step;
            }
        }

    }

    void loadLevel(int stageId, boolean load) {
        byte[] specData = new byte[14];
        // A table of shorts at the start of mapData gives each stage's record offset. Records
        // are a 2-byte marker and 14 data bytes, ending at marker 32767.
        int idx = GameEngine.readShort(mapData, stageId * 2);
        while(idx < mapData.length) {
            short marker = GameEngine.readShort(mapData, idx);
            idx += 2;
            if(marker == 32767) {
                break;
            }

            // Stages above 20 are the trigger-loaded ones and decode with upper = 1.
            int upper = stageId > 20 ? 1 : 0;
            System.arraycopy(mapData, idx, specData, 0, 14);
            // With load false, the records are only walked and nothing is decoded.
            if(load) {
                addUnit(specData, upper);
            }

            idx += 14;
        }

    }

    void rotatePoint(int x, int y, int[] out, int angle) {
        // Cosine is symmetric, so only the sine is negated for negative angles.
        int index = Math.abs(angle);
        int sinVal;
        if (angle < 0) {
            sinVal = -GameData.sinTable[index];
        }
        else {
            sinVal = GameData.sinTable[index];
        }
        // The whole product is shifted right by 4, so the table values carry 4 fractional bits.
        // With cos 16 and sin 0 the point comes back unchanged.
        out[0] = GameData.cosTable[index] * x - y * sinVal >> 4;
        out[1] = y * GameData.cosTable[index] + x * sinVal >> 4;
    }

    /**
     * Advances one unit by one frame. pattern holds its movement pattern and is rewritten as the
     * unit moves from phase to phase. flags and stateFlags are bit sets that gate updates and
     * record one-time steps. Positions are held twice: posX/posY in pixels and fineX/fineY
     * in 1/16 pixel. stepX/stepY are the per-frame step in the same 1/16 units.
     */
    void updateUnit(UnitStats unit) {
        ActState effect = unit.effect;
        int halfWidth = effect.width >> 1;
        short height = effect.height;
        byte pattern = unit.pattern;
        // State 30 no longer moves. It is only detached once posY minus effect.height passes
        // the bottom of the screen.
        if (pattern == 30) {
            if (unit.posY - height > screenHeight) {
                detachObject(unit);
            }
        } else {
            // Patterns 40 to 43 stay frozen while effect.actParam is positive.
            if ((pattern == 40 || pattern == 41 || pattern == 42 || pattern == 43) && effect.actParam > 0) {
                return;
            }
            // With flags bit 2, a negative scrollPos stops movement; below, the unit also waits
            // until scrollPos reaches worldY.
            if ((unit.flags & 2) != 0 && scrollPos < 0) {
                return;
            }
            // Units with none of flags bits 1, 2 and 8 (0xb) never move. The same holds for those
            // with actParam 2 or stateFlags bit 131072.
            if ((unit.flags & 0xb) == 0
                    || effect.actParam == 2
                    || (unit.stateFlags & 131072) != 0) {
                return;
            }
            // Before setup (flags bit 65536), a unit outside boundTop..boundBottom + height is
            // left waiting. Flags bit 8 or stateFlags bit 256 lifts that wait. Once setup has run,
            // these bounds no longer stop updates.
            if (!((unit.flags & 8) != 0 || (unit.stateFlags & 256) != 0) && ((unit.posY < boundTop || unit.posY > boundBottom + height) && (unit.flags & 65536) == 0)) {
                return;
            }
            // Runs once per unit: stateFlags bit 64 records that actions 18 and 19 have been
            // applied.
            if (effect.actId == 14 && (unit.stateFlags & 64) == 0) {
                setAction(unit, 18);
                setAction(unit, 19);
                unit.stateFlags |= 64;
            }
            byte flagE = unit.flagE;
            // A positive flagE is a frame delay that is counted down instead of moving; flags bit
            // 8 skips the delay.
            if (flagE <= 0 || (unit.flags & 8) != 0) {
                byte currentPattern = unit.pattern;
                // Patterns 24, 27 and 28 only advance while flags bit 131072 is set.
                if (currentPattern != 27 && currentPattern != 28 && currentPattern != 24 || (unit.flags & 131072) != 0) {
                    if (scrollPos - unit.worldY >= 0 || (unit.flags & 2) == 0) {
                        // A fresh zero step each frame. Start cases that set nothing leave the
                        // unit with a zero step.
                        int[] velocity = {0, 0};
                        if ((unit.flags & 8) != 0 && (unit.flags & 1024) != 0) {
                            // Cleared before appending, so the log holds only this frame's line
                            // instead of growing.
                            debugLog.delete(0, debugLog.length());
                            debugLog.append("dir:").append(unit.pattern).append(",").append(unit.posX).append(",").append(unit.posY).append(",").append(height);
                        }

                        // first step: positions switch to 1/16 pixel fixed point and the start velocity is chosen
                        if ((unit.flags & 65536) == 0) {
                            // Marks setup as done so this block runs only once until the bit is
                            // cleared. Bit 2048 is cleared at the same time.
                            unit.flags |= 65536;
                            unit.flags &= -2049;
                            // Switches to 1/16 pixel; e.g. posX 100 becomes 1600.
                            unit.fineX = unit.posX << 4;
                            unit.fineY = unit.posY << 4;
                            switch (unit.pattern) {
                                case 0:
                                    velocity[0] = -16;
                                    velocity[1] = 0;
                                    break;
                                case 1:
                                case 10:
                                    velocity[0] = 16;
                                    velocity[1] = 0;
                                    break;
                                case 2:
                                    velocity[0] = 0;
                                    velocity[1] = -16;
                                    break;
                                case 3:
                                case 12:
                                case 13:
                                case 20:
                                    velocity[0] = 0;
                                    velocity[1] = 16;
                                    break;
                                case 4:
                                case 5:
                                    velocity[0] = 16;
                                    // 5 starts down-right and 4 down-left.
                                    velocity[1] = velocity[0];
                                    if (unit.pattern == 4) {
                                        velocity[0] = -velocity[0];
                                    }
                                    break;
                                case 6:
                                case 7:
                                    {
                                        // 6 aims at the left edge and 7 at the right edge, both at
                                        // half height.
                                        int tx = 0;
                                        if (unit.pattern == 7) {
                                            tx = screenWidth;
                                        }
                                        computeVelocity(unit.posX, unit.posY, tx, screenHeight / 2, velocity);
                                    }
                                    break;
                                case 8:
                                case 9:
                                case 18:
                                case 19:
                                case 22:
                                case 25:
                                case 26:
                                case 28:
                                case 30:
                                case 32:
                                case 33:
                                case 38:
                                case 39:
                                case 41:
                                case 43:
                                case 51:
                                case 53:
                                default:
                                    break;
                                case 11:
                                    velocity[0] = -16;
                                    velocity[1] = 0;
                                    break;
                                case 14:
                                case 16:
                                    velocity[0] = 16;
                                    // 14 starts up-left and 16 up-right.
                                    velocity[1] = -velocity[0];
                                    if (unit.pattern == 14) {
                                        velocity[0] = -velocity[0];
                                    }
                                    break;
                                case 15:
                                case 17:
                                    velocity[0] = 16;
                                    // 15 starts down-left and 17 down-right.
                                    velocity[1] = velocity[0];
                                    if (unit.pattern == 15) {
                                        velocity[0] = -velocity[0];
                                    }
                                    break;
                                case 21:
                                case 23:
                                case 24:
                                case 27:
                                case 29:
                                case 31:
                                case 40:
                                case 42:
                                case 50:
                                case 52:
                                    if (unit.pattern == 24) {
                                        unit.dodgeRate = unit.posX;
                                        unit.ability1 = unit.hitRate;
                                        unit.ability3 = player.stats.posX;
                                        // The aim point is above the player's posY: by 2 *
                                        // height + 15 for actions 14 and 11, otherwise by
                                        // height + 4.
                                        if (unit.effect.actId == 14 || unit.effect.actId == 11) {
                                            unit.ability5 = (short) (player.stats.posY - player.stats.effect.height * 2 - 15);
                                        } else {
                                            unit.ability5 = (short) (player.stats.posY - player.stats.effect.height - 4);
                                        }
                                        computeVelocity(unit.dodgeRate, unit.ability1, unit.ability3, unit.ability5, velocity);
                                        byte scale;
                                        if (unit.effect.actId == 14) {
                                            scale = GameData.options[14];
                                        } else if (unit.effect.actId == 11) {
                                            scale = GameData.options[13];
                                        } else {
                                            // The aimed direction is multiplied by a per-action
                                            // byte instead of unit.scale.
                                            scale = unit.slotsG[unit.flagA];
                                        }
                                        velocity[0] = velocity[0] * scale;
                                        velocity[1] = velocity[1] * scale;
                                        break;
                                    } else if (unit.pattern == 27 || unit.pattern == 29) {
                                        unit.dodgeRate = unit.posX;
                                        unit.ability1 = unit.hitRate;
                                        unit.ability3 = -1;
                                        unit.ability5 = -1;
                                        velocity[0] = 0;
                                        byte scale;
                                        if (unit.pattern == 27) {
                                            scale = unit.slotsC[unit.flagA];
                                        } else {
                                            scale = unit.slotsG[unit.flagA];
                                        }

                                        // 27 rises and 29 falls at 16 * scale sixteenths per
                                        // frame. stateFlags bit 256 lets the unit keep moving
                                        // outside the vertical bounds.
                                        velocity[1] = scale * -16;
                                        if (unit.pattern == 29) {
                                            velocity[1] = -velocity[1];
                                        }
                                        unit.stateFlags |= 256;
                                        break;
                                    } else if (unit.pattern == 31) {
                                        computeVelocity(unit.posX, unit.posY, unit.dodgeRate, unit.ability1, velocity);
                                        velocity[0] = velocity[0] * unit.ability3;
                                        velocity[1] = velocity[1] * unit.ability3;
                                        break;
                                    } else {
                                        if (unit.pattern == 21 || unit.pattern == 40 || unit.pattern == 50) {
                                            velocity[0] = GameData.options[6];
                                        } else {
                                            velocity[0] = GameData.options[7];
                                        }
                                        velocity[1] = 0;
                                        // Orientation bit 1 mirrors the patrol direction.
                                        if ((Config.tick & 1) != 0) {
                                            velocity[0] = velocity[0] * -1;
                                        }
                                        break;
                                    }
                                case 34:
                                case 35:
                                    computeVelocity(unit.posX, unit.posY, screenWidth / 2, screenHeight / 2, velocity);
                                    break;
                                case 36:
                                    {
                                        UnitStats target = player.stats;
                                        // + binds tighter than >>, so this is posX plus half of
                                        // hitLeft + hitRight; e.g. 10 and 30 with posX 100 gives
                                        // 120. The result is written into the player's own stats.
                                        target.ability3 = (short) ((target.hitLeft + target.hitRight >> 1) + target.posX);
                                        target.ability5 = (short) ((target.hitTop + target.hitBottom >> 1) + target.posY);
                                        computeVelocity(unit.posX, unit.posY, target.ability3, target.ability5, velocity);
                                    }
                                    break;
                                case 37:
                                    velocity[0] = 0;
                                    velocity[1] = -48;
                                    UnitStats stats = new UnitStats();
                                    stats.slot2 = 76;
                                    setAction(stats, 76);
                                    break;
                            }

                            // 24, 27 and 29 already folded their own multiplier into velocity, so
                            // unit.scale is not applied to them.
                            if (unit.pattern == 24 || unit.pattern == 27 || unit.pattern == 29) {
                                unit.stepX = velocity[0];
                                unit.stepY = velocity[1];
                            } else {
                                // The start step is 16 (one pixel) per axis times unit.scale; e.g.
                                // scale 2 gives 32 sixteenths, two pixels per frame.
                                unit.stepX = velocity[0] * unit.speed;
                                unit.stepY = velocity[1] * unit.speed;
                            }
                        }

                        // From here on fineX/fineY are the authoritative position, and
                        // posX/posY are recomputed from them every frame. So a phase change that
                        // moves the unit must write fineX/fineY, not only posX/posY, or the
                        // move is lost on the next frame.
                        if ((unit.flags & 65536) != 0) {

                            int goalX, goalY;
                            int newX, newY;
                            // dist defaults to 16 and is reused as scratch by several patterns.
                            int dist = 16;
                            int playerDiff;

                            switch (unit.pattern) {
                                case 24:
                                    unit.fineX = approach(unit.stepX, unit.ability3, unit.fineX, 0, unit);
                                    unit.fineY = approach(unit.stepY, unit.ability5, unit.fineY, 1, unit);
                                    break;
                                case 25:
                                    unit.fineX = approach(unit.stepX, unit.dodgeRate, unit.fineX, 0, unit);
                                    unit.fineY = approach(unit.stepY, unit.ability1, unit.fineY, 1, unit);
                                    break;

                                case 31:
                                    unit.fineX = approach(unit.stepX, unit.dodgeRate, unit.fineX, 0, unit);
                                    unit.fineY = approach(unit.stepY, unit.ability1, unit.fineY, 1, unit);
                                    break;

                                case 26:
                                    break;

                                default:
                                    unit.fineX += unit.stepX;
                                    unit.fineY += unit.stepY;
                            }

                            // The arithmetic shift floors toward negative infinity, e.g. fineX
                            // -8 gives -1 and 7520 gives 470. The short cast wraps values outside
                            // the short range.
                            newX = (short) (unit.fineX >> 4);
                            unit.posX = (short) newX;
                            newY = (short) (unit.fineY >> 4);
                            unit.posY = (short) newY;

                            switch (unit.pattern) {
                                case 0:
                                    if (newX + halfWidth < 0) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 1:
                                    if (newX + halfWidth > screenWidth) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 2:
                                    if (newY < 0) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 3:
                                    if (newY - height > screenHeight) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 4:
                                case 5:
                                    // Past half height, stateFlags bit 256 is dropped; the unit is
                                    // detached once it is below boundBottom.
                                    if (newY > screenHeight / 2) {
                                        unit.stateFlags &= -257;
                                    }

                                    if (newY > boundBottom) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 6:
                                case 7:
                                    if (newY > screenHeight / 2) {
                                        unit.stateFlags &= -257;
                                    }
                                    // Once below half height and within halfWidth of
                                    // boundLeft/boundRight, the unit turns toward the bottom
                                    // corner on the far side and hands over to exit pattern 8.
                                    if ((newX < boundLeft + halfWidth || newX > boundRight - halfWidth) && newY > screenHeight / 2) {
                                        goalX = 0;
                                        if (unit.pattern == 6) {
                                            goalX = screenWidth;
                                        }
                                        computeVelocity(newX, newY, goalX, screenHeight, velocity);
                                        unit.stepX = velocity[0] * unit.speed;
                                        unit.stepY = velocity[1] * unit.speed;
                                        unit.pattern = 8;
                                    }
                                    break;
                                case 8:
                                    // Pattern 8 only exits: it is detached as soon as it clears
                                    // either side or the bottom.
                                    if (newX + halfWidth < 0 || newX - halfWidth > screenWidth || newY - height > screenHeight) {

                                        detachObject(unit);
                                    }
                                    break;
                                case 10:
                                    // Slides to screenWidth / 2 - textId, snaps there and becomes
                                    // a downward faller (3).
                                    goalX = screenWidth / 2 - unit.textId;
                                    if (newX >= goalX) {
                                        unit.fineX = goalX << 4;
                                        unit.posX = (short) (unit.fineX >> 4);
                                        unit.stepX = 0;
                                        unit.stepY = unit.speed * 16;
                                        unit.pattern = 3;
                                    }
                                    break;
                                case 11:
                                    // Mirror of 10 from the right: stops at screenWidth / 2 +
                                    // textId.
                                    goalX = screenWidth / 2 + unit.textId;
                                    if (newX <= goalX) {
                                        unit.fineX = goalX << 4;
                                        unit.posX = (short) (unit.fineX >> 4);
                                        unit.stepX = 0;
                                        unit.stepY = unit.speed * 16;
                                        unit.pattern = 3;
                                    }
                                    break;
                                case 12:
                                case 13:
                                    if (newY > 0) {
                                        unit.stateFlags &= -257;
                                    }

                                    // At half height it first waits textId frames with a zero
                                    // vertical step. Then 12 leaves downward (3) and 13 upward
                                    // (2).
                                    goalY = screenHeight / 2;
                                    if (newY >= goalY) {
                                        unit.fineY = goalY << 4;
                                        unit.posY = (short) (unit.fineY >> 4);
                                        if (unit.textId > 0) {
                                            unit.textId -= 1;
                                            unit.stepY = 0;
                                        } else {
                                            unit.stepX = 0;
                                            if (unit.pattern == 12) {
                                                unit.pattern = 3;
                                                unit.stepY = unit.speed * 16;
                                            } else {
                                                unit.pattern = 2;
                                                unit.stepY = -16 * unit.speed;
                                            }
                                        }
                                    }
                                    break;
                                // In this family the flag encodes direction, with y growing
                                // downward: 14 up-left, 15 down-left, 16 up-right, 17 down-right.
                                // Each edge test only fires for the two flags heading into that
                                // edge, and the bounce picks the flag that matches the new
                                // direction.
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                    // bounces off the screen edges until iconH runs out
                                    unit.iconH--;
                                    // dist is rerolled every frame but only used on a bounce.
                                    // There it replaces the speed on the axis that did not hit the
                                    // edge, while the other axis is reversed and keeps its old
                                    // magnitude.
                                    dist = (nextRandom(5) + 5) * 3;
                                    if (newY <= height && (unit.pattern == 14 || unit.pattern == 16)) {
                                        if (unit.iconH <= 0) {
                                            detachObject(unit);
                                        } else {
                                            if (unit.stepX < 0) {
                                                unit.pattern = 15;
                                            } else {
                                                unit.pattern = 17;
                                            }
                                            if (unit.stepX < 0) {
                                                unit.stepX = -dist * unit.speed;
                                            } else {
                                                unit.stepX = dist * unit.speed;
                                            }

                                            unit.stepY = -unit.stepY;
                                        }
                                    } else if (newX - halfWidth <= 0 && (unit.pattern == 14 || unit.pattern == 15)) {
                                        if (unit.iconH <= 0) {
                                            detachObject(unit);
                                        } else {
                                            if (unit.stepY < 0) {
                                                unit.pattern = 16;
                                            } else {
                                                unit.pattern = 17;
                                            }
                                            unit.stepX = -unit.stepX;
                                            if (unit.stepY < 0) {
                                                unit.stepY = -dist * unit.speed;
                                            } else {
                                                unit.stepY = dist * unit.speed;
                                            }
                                        }
                                    } else if (newX + halfWidth >= screenWidth && (unit.pattern == 16 || unit.pattern == 17)) {
                                        if (unit.iconH <= 0) {
                                            detachObject(unit);
                                        } else {
                                            if (unit.stepY < 0) {
                                                unit.pattern = 14;
                                            } else {
                                                unit.pattern = 15;
                                            }
                                            unit.stepX = -unit.stepX;
                                            if (unit.stepY < 0) {
                                                unit.stepY = -dist * unit.speed;
                                            } else {
                                                unit.stepY = dist * unit.speed;
                                            }
                                        }
                                    } else if (newY >= screenHeight && (unit.pattern == 15 || unit.pattern == 17)) {
                                        if (unit.iconH <= 0) {
                                            detachObject(unit);
                                        } else {
                                            if (unit.stepX < 0) {
                                                unit.pattern = 14;
                                            } else {
                                                unit.pattern = 16;
                                            }
                                            if (unit.stepX < 0) {
                                                unit.stepX = -dist * unit.speed;
                                            } else {
                                                unit.stepX = dist * unit.speed;
                                            }
                                            unit.stepY = -unit.stepY;
                                        }
                                    }
                                    break;
                                case 20:
                                    // Like 12/13, but it stops at a third of the height and always
                                    // leaves upward. During the wait it stays where it crossed and
                                    // is only snapped to the line when leaving.
                                    goalY = screenHeight / 3;
                                    if (newY > goalY) {
                                        if (unit.textId <= 0) {
                                            unit.fineY = goalY << 4;
                                            unit.posY = (short) (unit.fineY >> 4);
                                            unit.stepX = 0;
                                            unit.pattern = 2;
                                            unit.stepY = -16 * unit.speed;
                                        } else {
                                            unit.textId -= 1;
                                            unit.stepY = 0;
                                        }
                                    }
                                    break;
                                // Side-to-side patrol between 10 and screenWidth - 10 pixels. The
                                // vertical step is forced to zero every frame, and worldX
                                // mirrors posX.
                                case 21:
                                case 23:
                                case 40:
                                case 42:
                                case 50:
                                case 52:
                                    adjustPatrol(unit, 3);
                                    if (unit.posX < 10) {
                                        // 160 is 10 << 4, the left clamp. The step's sign is
                                        // forced to point back inward.
                                        unit.fineX = 160;
                                        if (unit.stepX < 0) {
                                            unit.stepX = -unit.stepX;
                                        }
                                    } else if (unit.posX > screenWidth - 10) {
                                        // - binds tighter than <<, so this is (screenWidth - 10)
                                        // << 4; e.g. 480 gives 7520.
                                        unit.fineX = screenWidth - 10 << 4;
                                        if (unit.stepX >= 0) {
                                            unit.stepX = -unit.stepX;
                                        }
                                    }
                                    unit.worldX = unit.posX = (short) (unit.fineX >> 4);
                                    unit.stepY = 0;
                                    break;
                                // Tracks the player's x. The step is reset to multipliers[6] every
                                // frame. It is held at zero when the unit, plus 16 while actId 10
                                // runs with actParam 12, is 1 to 4 pixels right of the player, and
                                // it points left when the unit is farther right. Left of the
                                // player the unit keeps the reset step.
                                case 22:
                                case 41:
                                case 51:
                                    adjustPatrol(unit, 3);
                                    unit.stepX = GameData.options[6] * unit.speed;
                                    unit.stepY = 0;
                                    if (unit.effect.actId == 10 && unit.effect.actParam == 12) {
                                        dist = 16;
                                    } else {
                                        dist = 0;
                                    }
                                    if (unit.posX < 4) {
                                        // 64 is 4 << 4, the left clamp for this pattern.
                                        unit.fineX = 64;
                                        if (unit.stepX < 0) {
                                            unit.stepX = -unit.stepX;
                                        }
                                        dist = 0;
                                    } else if (unit.posX > screenWidth - 4) {
                                        unit.fineX = screenWidth - 4 << 4;
                                        if (unit.stepX >= 0) {
                                            unit.stepX = -unit.stepX;
                                        }
                                    }
                                    unit.posX = (short) (unit.fineX >> 4);
                                    unit.worldX = unit.posX;
                                    playerDiff = unit.posX + dist - (player.stats.posX);
                                    if (playerDiff > 0 && playerDiff <= 4) {
                                        unit.stepX = 0;
                                    } else if (playerDiff > 4) {
                                        unit.stepX = -GameData.options[6] * unit.speed;
                                    }
                                    break;
                                // Pattern 24 flies toward the aim point chosen at setup. Once
                                // stateFlags bits 4096 and 8192 are both set, it clears them and
                                // becomes 26 with flagH 25, aimed back at its start point
                                // dodgeRate/ability1. 26 holds still until animation flag bit 1 is
                                // set, then 25 flies back. 25 becomes 30 when the same two bits
                                // are set again.
                                case 24:
                                    // Action 68 is applied every frame unless the unit runs action
                                    // 14 or 11.
                                    if (unit.effect.actId != 14 && unit.effect.actId != 11) {
                                        setAction(unit, 68);
                                    }
                                    if ((unit.stateFlags & 4096) != 0 && (unit.stateFlags & 8192) != 0) {
                                        // -12289 is ~(4096 | 8192), so both bits are cleared
                                        // together and must both be set again before the next
                                        // transition.
                                        unit.stateFlags &= -12289;
                                        unit.pattern = 26;
                                        unit.flagH = 25;
                                        computeVelocity(unit.posX, unit.posY, unit.dodgeRate, unit.ability1, velocity);
                                        unit.stepX = velocity[0] * unit.slotsG[unit.flagA];
                                        unit.stepY = velocity[1] * unit.slotsG[unit.flagA];
                                        if (unit.effect.actId == 8) {
                                            unit.effect.actParam = 13;
                                        }
                                        if (unit.effect.actId == 11) {
                                            unit.effect.actParam = 11;
                                            unit.slot2 = 58;
                                        }
                                        if (unit.effect.actId == 14) {
                                            unit.effect.actParam = 11;
                                            unit.weight = 100;
                                            unit.ability2 = -1;
                                            unit.slot2 = 17;
                                        }
                                    }
                                    break;
                                case 25:
                                    if ((unit.stateFlags & 4096) != 0 && (unit.stateFlags & 8192) != 0) {
                                        unit.stateFlags &= -12289;
                                        unit.pattern = 30;
                                        unit.weight = 25;
                                    }
                                    break;
                                // Pause phase: the movement switch skips 26, so the position stays
                                // put. The step computed on entry is kept for the flagH phase that
                                // follows.
                                case 26:
                                    if ((unit.effect.flags & 1) != 0) {
                                        unit.pattern = unit.flagH;
                                    }
                                    break;
                                // Rises until it is above boundTop, then re-enters as 28 at the
                                // player's height from a random side of the screen. It starts just
                                // outside the screen: x = -effect.width on the left, or
                                // screenWidth + effect.width on the right.
                                case 27:
                                    if (newY < boundTop) {
                                        unit.pattern = 28;
                                        unit.fineY = (short) (player.stats.posY - player.stats.effect.height) << 4;
                                        unit.posY = (short) (unit.fineY >> 4);
                                        unit.worldY = unit.posY;
                                        dist = unit.slotsG[unit.flagA];
                                        // enters from a random side of the screen
                                        if ((nextRandom(3) & 1) == 0) {
                                            // The cast covers the whole shifted value, so the unit
                                            // starts one effect.width left of the screen.
                                            unit.fineX = (short) (-unit.effect.width << 4);
                                            unit.stepX = 16 * dist;
                                        } else {
                                            // + binds tighter than <<, so this is (screenWidth +
                                            // width) << 4; e.g. 480 and 32 give 512, stored as
                                            // 8192.
                                            unit.fineX = (short) (screenWidth + unit.effect.width << 4);
                                            unit.stepX = -16 * dist;
                                        }
                                        unit.posX = (short) (unit.fineX >> 4);
                                        unit.worldX = unit.posX;
                                        unit.stepY = 0;
                                        unit.ability3 = player.stats.posX;
                                        unit.ability5 = player.stats.posY;
                                    }
                                    break;
                                // Moves sideways until it is within 4 pixels of the player's x
                                // recorded on entry (ability3), measured from the side it
                                // approaches. It then pauses as 26 and returns to its start point
                                // as 25.
                                case 28:
                                    setAction(unit, 68);
                                    boolean done = false;

                                    if (unit.stepX < 0) {
                                        done = unit.posX < unit.ability3 + 4;
                                    } else {
                                        done = unit.posX > unit.ability3 - 4;
                                    }

                                    if (done == true) {
                                        unit.stepX = 0;
                                        unit.pattern = 26;
                                        unit.flagH = 25;
                                        computeVelocity(unit.posX, unit.posY, unit.dodgeRate, unit.ability1, velocity);
                                        unit.stepX = velocity[0] * unit.slotsG[unit.flagA];
                                        unit.stepY = velocity[1] * unit.slotsG[unit.flagA];
                                        unit.effect.actParam = 10;
                                    }
                                    break;
                                // Falls repeatedly. Each drop past boundBottom is counted in
                                // ability2, and the unit restarts at y 20 above the player's
                                // current x. After slotsC[flagA] drops it stops at its start
                                // height ability1 and becomes 30. Clearing flags bit 65536 means
                                // the fixed-point setup is rebuilt from posX/posY if it moves
                                // again.
                                case 29:

                                    setAction(unit, 68);
                                    if (unit.ability2 >= unit.slotsC[unit.flagA]) {
                                        if (unit.posY >= unit.ability1) {
                                            unit.fineY = unit.ability1 << 4;
                                            unit.posY = (short) (unit.fineY >> 4);
                                            unit.worldY = unit.posY;
                                            unit.weight = 25;
                                            unit.effect.actParam = 0;
                                            unit.pattern = 30;
                                            unit.flags &= -65537;
                                        }
                                    } else if (unit.posY > boundBottom) {
                                        unit.ability2 += 1;
                                        unit.fineX = player.stats.posX << 4;
                                        // 320 is 20 << 4, matching the posY of 20 set below.
                                        unit.fineY = 320;
                                        unit.posX = (short) (unit.fineX >> 4);
                                        unit.worldX = unit.posX;
                                        unit.posY = 20;
                                        unit.worldY = unit.posY;
                                        unit.stepX = 0;
                                        unit.stepY = 16 * unit.slotsG[unit.flagA];
                                    }
                                    break;
                                case 31:
                                    // After both bits are set, the unit restarts at screen centre,
                                    // below boundBottom by the player's effect.height, and
                                    // rises as 32 at 3 pixels (48 sixteenths) per frame.
                                    if ((unit.stateFlags & 4096) != 0 && (unit.stateFlags & 8192) != 0) {
                                        unit.stateFlags &= -12289;
                                        unit.pattern = 32;
                                        unit.fineX = (short) (screenWidth >> 1) << 4;
                                        unit.fineY = (short) (boundBottom + player.stats.effect.height) << 4;
                                        unit.posX = (short) (unit.fineX >> 4);
                                        unit.worldX = unit.posX;
                                        unit.posY = (short) (unit.fineY >> 4);
                                        unit.worldY = unit.posY;
                                        unit.stepX = 0;
                                        unit.stepY = -16 * 3;

                                        unit.effect.actParam = 0;
                                        changeHp(unit, -unit.ability5);
                                    }
                                    break;
                                case 32:
                                    // Becomes the static state 30 once above screenHeight minus
                                    // half the player's height. It clears stateFlags bits 512
                                    // and 256 and flags bit 65536.
                                    if (newY < screenHeight - (player.stats.effect.height >> 1)) {
                                        unit.stateFlags &= -513;
                                        unit.pattern = 30;
                                        unit.stateFlags &= -257;
                                        unit.flags &= -65537;
                                    }
                                    break;
                                // Same tracking as 22/41/51, using multipliers[7], a 10-pixel
                                // clamp and a 10-pixel stop window.
                                case 33:
                                case 43:
                                case 53:
                                    adjustPatrol(unit, 3);
                                    unit.stepX = GameData.options[7] * unit.speed;
                                    unit.stepY = 0;
                                    if (unit.effect.actId == 10 && unit.effect.actParam == 12) {
                                        dist = 16;
                                    } else {
                                        dist = 0;
                                    }
                                    if (unit.posX < 10) {
                                        unit.fineX = 160;
                                        if (unit.stepX < 0) {
                                            unit.stepX = -unit.stepX;
                                        }
                                        dist = 0;
                                    } else if (unit.posX > screenWidth - 10) {
                                        unit.fineX = screenWidth - 10 << 4;
                                        if (unit.stepX >= 0) {
                                            unit.stepX = -unit.stepX;
                                        }
                                    }
                                    unit.posX = (short) (unit.fineX >> 4);
                                    unit.worldX = unit.posX;
                                    playerDiff = unit.posX + dist - (player.stats.posX);
                                    if (playerDiff > 0 && playerDiff <= 10) {
                                        unit.stepX = 0;
                                    } else if (playerDiff > 10) {
                                        unit.stepX = -GameData.options[7] * unit.speed;
                                    }
                                    break;
                                case 34:
                                    goalY = screenHeight / 2;
                                    if (newY > goalY) {
                                        unit.stateFlags &= -257;
                                    }

                                    // 34 heads for the bottom-right corner once it is left of
                                    // centre and below half height; 35 mirrors this toward
                                    // bottom-left.
                                    if (newX - halfWidth < screenWidth / 2 && newY > goalY) {
                                        computeVelocity(newX, newY, screenWidth, screenHeight, velocity);
                                        unit.stepX = velocity[0] * unit.speed;
                                        unit.stepY = velocity[1] * unit.speed;
                                        unit.pattern = 8;
                                    }
                                    break;
                                case 35:
                                    goalY = screenHeight / 2;
                                    if (newY > goalY) {
                                        unit.stateFlags &= -257;
                                    }
                                    if (newX + halfWidth > screenWidth / 2 && newY > goalY) {
                                        computeVelocity(newX, newY, 0, screenHeight, velocity);
                                        unit.stepX = velocity[0] * unit.speed;
                                        unit.stepY = velocity[1] * unit.speed;
                                        unit.pattern = 8;
                                    }
                                    break;
                                case 36:
                                    if (newY - height > screenHeight || newX + halfWidth < 0 || newX + halfWidth > screenWidth) {
                                        detachObject(unit);
                                    }
                                    break;
                                case 37:
                                    // 37 rises at 3 pixels per frame to a quarter of the height.
                                    // It then falls at the same speed as 38 until spawnY, where
                                    // it settles as 30.
                                    goalY = screenHeight / 4;
                                    if (newY <= goalY) {
                                        unit.pattern = 38;
                                        unit.stepY = 48;
                                        unit.fineY = (short) goalY << 4;
                                        unit.posY = (short) (unit.fineY >> 4);
                                        unit.worldY = unit.posY;
                                    }
                                    break;
                                case 38:
                                    if (newY >= unit.spawnY) {
                                        unit.pattern = 30;
                                        unit.stateFlags &= -33;
                                        unit.fineY = unit.spawnY << 4;
                                        unit.posY = (short) (unit.fineY >> 4);
                                        unit.worldY = unit.posY;
                                        unit.effect.actParam = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else {
                // waits out its delay before it starts moving
                unit.flagE = (byte) (flagE - 1);
            }
        }
    }

	/**
	 * Positions are fixed point with 4 fraction bits, and the shift applies after the add, so
	 * startX and startY must already be in 1/16 units. With COS=16, length=3 and startX=160, the
	 * result is (48+160)>>4 = 13.
	 */
	void computeOffset(int startX, int startY, int[] result, int dirIndex, int length) {
		int index = Math.abs(dirIndex);
		// A negative dirIndex mirrors only the sine, because the tables are read at its absolute
		// value.
		int sin = dirIndex < 0 ? -GameData.sinTable[index] : GameData.sinTable[index];
		result[0] = GameData.cosTable[index] * length + startX >> 4;
		result[1] = length * sin + startY >> 4;
	}

	void updateUnits() {
		for (int idx = unitCount - 1; idx >= 0; idx--) {
			UnitStats unit = units[idx];
			if (unit.level > 0) {
				int flags = unit.flags;
				// below half hp an enemy switches once to its second ai table
				if ((flags & 2) != 0 && !unit.isBoss && unit.tier >= 0 && (flags & 0x20000) == 0 && unit.hp < unit.maxHp >> 1) {
					System.out.println("mania mode!" + unit.flagA);
					spriteRenderer.drawStringShadow("mad mode", 4, 30, 0, 0);
					unit.flagA = 0;
					unit.flagB = 0;
					unit.flagC = 0;
					for (int i = 0; i < 6; i++) {
						// Each step takes 7 bytes, and offset 42 skips six of them. For i=2 this
						// reads bytes 56..62 in the order action, delay, repeats, interval, wait,
						// pose, speed.
						int base = i * 7 + 42;
						byte[] actions = unit.slotsA;
						byte[][] table = GameData.aiScripts;
						byte type = unit.tier;
						actions[i] = table[type][base];
						unit.slotsB[i] = table[type][base + 1];
						unit.slotsC[i] = table[type][base + 2];
						unit.slotsD[i] = table[type][base + 3];
						unit.slotsE[i] = table[type][base + 4];
						unit.slotsF[i] = table[type][base + 5];
						unit.slotsG[i] = table[type][base + 6];
					}
					// This is set only after the copy, so the switch happens at most once per
					// unit.
					unit.isBoss = true;
				}
				int reviveFlags = unit.flags;
				// The revive countdown moves only on frames where gameState is exactly 20.
				if ((reviveFlags & 2) != 0 && (reviveFlags & 0x20) != 0 && gameState == 20) {
					int timer = unit.critRate;
					if (timer > 0) {
						timer--;
						unit.critRate = (short) timer;
					} else {
						unit.critRate = unit.critDamage;
						// The 0x24000 bits are cleared before bit 4 is set again, and hp is
						// refilled to maxHp.
						int status = unit.stateFlags &= ~0x24000;
						unit.flagE = unit.flagG;
						unit.flagD = unit.flagF;
						unit.stateFlags = status | 4;
						unit.hp = unit.maxHp;
						ActState act = unit.effect;
						act.actParam = 0;
						scriptRunner.execute(act);
					}
				}
				int deathFlags = unit.flags;
				int removed;
				// Units with 0x200000 skip all expiry and removal handling.
				if ((0x200000 & deathFlags) == 0) {
					// 0x4000000 marks a unit that is already dying, and its cleanup waits until
					// bit 1 of act.flags is set.
					if ((deathFlags & 0x4000000) != 0) {
						if ((unit.effect.flags & 1) != 0) {
							if ((deathFlags & 1) != 0) {
								// One path plays sound 3 and sets gameState to 1500. The other
								// sends message 99, drops power by one but never below 1, and then
								// spawns power kind-3 commands. Power 3 becomes 2 and gives two
								// commands.
								if (continuesLeft[difficulty] == 0) {
									soundPlayer.play(3, false, false);
									gameOverStep = 0;
									gameState = 1500;
								} else {
									messageHandler.sendEmptyMessage(99);
									continueState = 0;
									gameState = 1000;
									PlayerState data = player;
									int power = data.powerLevel;
									if (power > 1) {
										power--;
										data.powerLevel = (byte) power;
									}
									for (int i = 0; i < player.powerLevel; i++) {
										spawnItem(3, unit.posX, unit.posY);
									}
								}
							}
							if ((unit.flags & 2) != 0) {
								addScore(unit.luck);
							}
							if ((unit.flags & 0x200) != 0) {
								// This counts the other units flagged 2|0x200. When this was the
								// last one, the player is marked cleared and its unit gets 0x24.
								int i = unitCount - 1;
								int count = 0;
								for (; i >= 0; i--) {
									UnitStats[] list = units;
									if (list[i] != unit && (list[i].flags & 2) != 0 && (list[i].flags & 0x200) != 0) {
										count++;
									}
								}
								if (count == 0) {
									PlayerState data = player;
									data.alive = true;
									data.stats.flags |= 0x24;
								}
							}
							if ((unit.flags & 2) != 0) {
								detachObject(unit);
							}
						}
						removed = 0;
					} else if ((deathFlags & 8) == 0 && unit.iconW != 0 && --unit.iconH <= 0) {
						unit.flags = deathFlags | 0x4000000;
						ActState act = unit.effect;
						act.actParam = 2;
						scriptRunner.execute(act);
						removed = 1;
					} else {
						removed = 0;
					}
				} else {
					removed = 0;
				}
				if (removed != 1) {
					int viewFlags = unit.flags;
					if ((0x2000000 & viewFlags) == 0) {
						if ((viewFlags & 1) == 0) {
							if ((viewFlags & 8) == 0) {
								ActState act = unit.effect;
								int halfWidth = act.width / 2;
								short height = act.height;
								if ((viewFlags & 0x400) == 0) {
									unit.posX = unit.worldX;
									int scrollY = GameView.scrollPos;
									short worldY = unit.worldY;
									// World y grows upward, so the screen y is the scroll offset
									// minus the world y.
									short screenY = (short) (scrollY - worldY);
									unit.posY = screenY;
									// A unit counts as on screen from 144 above the top until its
									// top edge passes screenHeight. Because this branch runs only
									// while 0x400 is clear, the entry steps happen once.
									if (screenY >= -144) {
										int top = screenY - height;
										int viewHeight = GameView.screenHeight;
										if (top < viewHeight) {
											if (((unit.flags = viewFlags | 0x400) & 0x800) != 0) {
												if (screenY > boundTop) {
													unit.worldY = (short) (worldY + screenY);
												} else if (top < boundBottom) {
													unit.posY = (short) (viewHeight + height);
												}
											}
											// Action 74 runs as the appear effect on entry.
											if (unit.value6 > 0) {
												if (unit.slot2 < 0) {
													unit.slot2 = 74;
												}
												setAction(unit, 74);
											}
										}
									}
								}
							}
						} else {
							// Flag-1 units are always treated as on screen.
							unit.flags = viewFlags | 0x400;
						}
						updateUnit(unit);
						int aiFlags = unit.flags;
						ai: {
							// AI runs only for flag-2 units that are on screen and not in the
							// dying mode 2.
							if ((aiFlags & 2) != 0 && unit.effect.actParam != 2 && (aiFlags & 0x400) != 0) {
								int status = unit.stateFlags;
								if ((status & 0x20000) == 0) {
									int pause = unit.flagD;
									// While pauseTimer counts down, status bit 4 stays set.
									if (pause > 0) {
										if (unit.tier >= 0) {
											unit.stateFlags = status | 4;
											// Pose-3 units without 0x20 stay paused until they
											// move lower than y 80.
											if ((aiFlags & 0x20) == 0 && unit.pattern == 3) {
												short screenY = unit.posY;
												if (screenY > 80) {
													unit.flagE = 0;
													unit.flagD = 1;
													unit.hitRate = screenY;
													unit.flagD = 0;
												}
											} else {
												if (pause == 1) {
													unit.hitRate = unit.posY;
												}
												pause--;
												unit.flagD = (byte) pause;
											}
										} else {
											pause--;
											unit.flagD = (byte) pause;
										}
									} else {
										if ((aiFlags & 2) != 0) {
											unit.stateFlags = status & ~4;
										}
										if ((aiFlags & 0x20000) == 0 && unit.slot2 >= 0) {
											byte type = unit.tier;
											if (type >= 0) {
												byte[] poses = unit.slotsF;
												byte step = unit.flagA;
												byte pose = poses[step];
												if (pose >= 0 && unit.pattern != pose) {
													unit.pattern = pose;
													unit.flags = aiFlags & ~0x10000;
													unit.flagH = 0;
												}
												byte currentPose = unit.pattern;
												// these poses wait until the player is right below
												if (currentPose == 50 || currentPose == 51 || currentPose == 52 || currentPose == 53) {
													int x = unit.posX;
													int playerX = player.stats.posX;
													if (x < playerX) {
														break ai;
													}
													playerX += 10;
													if (x > playerX) {
														break ai;
													}
													unit.flagB = unit.slotsB[step];
												}
											}
											// aiTimer is a byte, so table delays and intervals
											// must stay below 128 or the comparison never passes.
											byte timer = (byte) (unit.flagB + 1);
											unit.flagB = timer;
											// Units with a negative type pace by aiIntervals, and
											// the others by aiDelays.
											if (type < 0) {
												if (timer < unit.slotsD[unit.flagA]) {
													break ai;
												}
												unit.flagB = 0;
												unit.flags &= ~0x20000;
											} else {
												if (timer < unit.slotsB[unit.flagA]) {
													break ai;
												}
												unit.flagB = 0;
												unit.flags &= ~0x20000;
											}
											// Units with a negative type act only when the roll is
											// at most unit.chance.
											if (type >= 0 || (byte) nextRandom(100) <= unit.elementType) {
												requestAction(unit, unit.slotsA[unit.flagA]);
											}
										}
									}
								}
							}
						}
						int stateFlags = unit.flags;
						// The state machine runs for units without flag 2, or for those with
						// 0x20000 set.
						if ((stateFlags & 0x20000) != 0 || (stateFlags & 2) == 0) {
							int status = unit.stateFlags;
							if ((status & 0x10) == 0 && (status & 0x20000) == 0) {
								int state = unit.weight;
								if (state != 10) {
									if (state != 12) {
										if (state != 25) {
											if (state != 32) {
												if (state != 190 && state != 200) {
													if (state != 99) {
														if (state != 100) {
															switch (state) {
																case 20:
																	unit.weight = 21;
																	unit.slot5 = unit.slot3;
																	unit.slot6 = unit.slot4;
																	setAction(unit, unit.slot2);
																	unit.slot5--;
																	break;
																case 21:
																	// Action 50 breaks off as soon as the player has
																	// status 0x10.
																	if (unit.slotsA[unit.flagA] == 50 && (player.stats.stateFlags & 0x10) != 0) {
																		unit.weight = 25;
																		break;
																	}
																	if (--unit.slot6 <= 0) {
																		unit.slot6 = unit.slot4;
																		int left = unit.slot5;
																		if (left > 0) {
																			left--;
																			unit.slot5 = (byte) left;
																			setAction(unit, unit.slot2);
																			break;
																		}
																		// After its repeats, a flag-1 unit goes to state 12.
																		// Other units go to 31 or 25 depending on their act.
																		if ((stateFlags & 1) == 0) {
																			ActState act = unit.effect;
																			if (act.actId == 14) {
																				if (act.actParam == 11) {
																					unit.weight = 31;
																					break;
																				}
																				unit.weight = 25;
																				break;
																			}
																			if (act.actParam == 0) {
																				unit.weight = 25;
																			}
																			break;
																		}
																		unit.weight = 12;
																	}
																	break;
																case 22:
																	if (++unit.flagC >= unit.slotsE[unit.flagA]) {
																		unit.weight = 23;
																		unit.flagC = 0;
																		ActState act = unit.effect;
																		if (act.actId == 15 && act.actParam == 13) {
																			act.actParam = 14;
																			unit.pattern = 29;
																		}
																	}
																	break;
																default:
																	switch (state) {
																		case 27:
																			{
																				// pulls the player towards this unit
																				UnitStats target = player.stats;
																				short targetY = target.posY;
																				if (targetY > boundBottom) {
																					unit.ability2 = 0;
																					unit.weight = 25;
																					unit.effect.actParam = 0;
																					break;
																				}
																				// While the player has status 0x200, the pull and
																				// its countdown both pause.
																				if ((target.stateFlags & 0x200) != 0) {
																					break;
																				}
																				// The index grows with skillTimer, so the pull gets
																				// stronger as the timer runs down. A timer of 25
																				// gives index 2 and a pull of 2, and a timer of 5
																				// gives 6.
																				int[] pull = {6, 4, 2, 2};
																				int timer = unit.ability2;
																				int strength = timer / 10;
																				if (strength > 3) {
																					strength = 3;
																				}
																				// Horizontal pull applies only on even frames, and
																				// not while the player is within 10 to the left of
																				// this unit.
																				if ((Config.tick & 1) == 0) {
																					short x = unit.posX;
																					short targetX = target.posX;
																					if (x <= targetX || x >= targetX + 10) {
																						if (x <= targetX) {
																							target.posX = (short) (targetX - pull[strength]);
																						} else {
																							target.posX = (short) (targetX + pull[strength]);
																						}
																					}
																				}
																				short y = unit.posY;
																				if (y > targetY && y < targetY + 10) {
																					target.posY = (short) (targetY + pull[strength]);
																				} else {
																					target.posY = (short) (targetY - pull[strength]);
																				}
																				timer--;
																				if ((unit.ability2 = (short) timer) < 0) {
																					unit.weight = 25;
																					unit.effect.actParam = 0;
																				}
																				break;
																			}
																		case 28:
																			{
																				int timer = unit.ability2;
																				if (timer > 0) {
																					timer--;
																					short left = (short) timer;
																					unit.ability2 = left;
																					// Action 78 fires when 10 and 5 ticks are left.
																					if (left == 10 || left == 5) {
																						setAction(unit, 78);
																					}
																				}
																				// At chance 40 or more the unit moves straight to
																				// nextAction and waits in state 29.
																				if (unit.elementType >= 40) {
																					unit.effect.actParam = unit.ability3;
																					byte next = unit.slot2 = (byte) unit.ability5;
																					unit.weight = 29;
																					setAction(unit, next);
																				}
																				break;
																			}
																		case 29:
																			if (unit.effect.actParam == 0) {
																				unit.weight = 25;
																			}
																			break;
																		default:
																			break;
																	}
																	break;
															}
														} else {
															// State 100 waits aiWaits, then loads repeats and
															// interval for state 20.
															byte wait = ++unit.flagC;
															byte[] waits = unit.slotsE;
															byte step = unit.flagA;
															if (wait >= waits[step]) {
																unit.weight = 20;
																unit.flagC = 0;
																unit.slot3 = unit.slotsC[step];
																unit.slot4 = unit.slotsD[step];
															}
														}
													} else if (++unit.flagC >= unit.slotsE[unit.flagA]) {
														unit.weight = 25;
													}
												} else if (state != 190 || (unit.effect.flags & 1) != 0) {
													// State 200 returns to 0 at once, and 190 waits for
													// bit 1 of act.flags.
													unit.weight = 0;
													unit.flags = stateFlags & ~0x20000;
												}
											} else if (unit.effect.actParam == 11 && ++unit.flagC >= unit.slotsE[unit.flagA]) {
												unit.weight = 31;
												unit.flagC = 0;
												setAction(unit, unit.slot2);
											}
										} else {
											// advance to the next ai step
											unit.flags = stateFlags & ~0x20000;
											unit.weight = 0;
											unit.flagC = 0;
											byte step = (byte) (unit.flagA + 1);
											unit.flagA = step;
											if (step >= 6) {
												unit.flagA = 0;
											} else if (unit.slotsA[step] < 0) {
												unit.flagA = 0;
											}
											unit.ability2 = 0;
										}
									} else {
										// State 12 clears player input and picks the action from
										// the current power level.
										PlayerState data = player;
										data.facing = 0;
										data.animGroup = 0;
										data.frame = 0;
										unit.slot2 = (byte) PlayerState.skillIndexTable[GameData.skillSlots[data.powerLevel]][0];
										// 0xf7ffffff clears only bit 0x08000000.
										int cleared = unit.flags = stateFlags & 0xf7ffffff;
										unit.weight = 0;
										unit.flags = cleared & ~0x20000;
									}
								} else {
									// State 10 goes on through 190.
									unit.weight = 190;
								}
							}
						}
						int killFlags = unit.flags;
						// Death needs 0x800000, flag 1 or 2, and hp at or below 0, and it triggers
						// only once because 0x4000000 is then set.
						if ((0x4000000 & killFlags) == 0 && (0x800000 & killFlags) != 0 && (killFlags & 3) != 0 && unit.hp <= 0) {
							// 0xa20000 is 0x800000|0x200000|0x20000. Clearing 0x200000 lets the
							// removal branch above run on later frames.
							int dead = (unit.flags = killFlags & ~0xa20000) | 0x4000000;
							unit.flags = dead;
							if ((dead & 3) != 0) {
								unit.speed = 0;
								unit.effect.actParam = 2;
								unit.stateFlags |= 4;
								unit.slot2 = 0;
								// Each point of burstCount queues action 80. A flag-2 unit with no
								// burstCount still gets one.
								if (unit.slot0 > 0) {
									for (int i = 0; i < unit.slot0; i++) {
										setAction(unit, 80);
									}
								} else if ((dead & 2) != 0) {
									unit.slot0 = 0;
									setAction(unit, 80);
								}
								if (unit.effect.actId == 9) {
									unit.slot2 = 14;
									setAction(unit, 14);
								}
								byte deathAction = unit.deathAction;
								if (deathAction > 0) {
									unit.slot2 = deathAction;
									setAction(unit, deathAction);
								}
							}
							if ((unit.flags & 1) == 0) {
								int roll = nextRandom(100);
								byte[] drop = unit.header;
								// drop[0] is the chance, drop[1] the item
								if (roll < drop[0] && drop[1] > 0) {
									short x = unit.posX;
									short y = unit.posY;
									// For 0x800 units the drop point is rebuilt from world
									// coordinates, with the same 144 offset as the visibility
									// test.
									if ((unit.flags & 0x800) != 0) {
										x = unit.worldX;
										y = (short) (GameView.scrollPos - unit.worldY + 144);
									}
									spawnItem(drop[1], x, y);
								}
							}
						}
						int hitFlags = unit.flags;
						short defDebuff;
						// The 0xa00000 set below blocks this hit from repeating until those bits
						// are cleared, for example by death.
						if ((hitFlags & 2) != 0 && (hitFlags & 0x400) != 0 && (unit.stateFlags & 4) == 0 && ((unit.hitRight > 0 || (defDebuff = unit.hitLeft) > 0
								|| defDebuff > 0 || unit.hitBottom > 0)
								&& ((player.stats.stateFlags & 0x8000) != 0 && (0xa00000 & hitFlags) == 0 && unit.effect.actParam != 2))) {
							unit.flags = hitFlags | 0xa00000;
							// A hurtLevel of 2 or more is never lowered here.
							if (unit.iconX < 2) {
								unit.iconX = 1;
							}
							changeHp(unit, -GameData.values[11]);
						}
						scriptRunner.run(unit.effect, unit);
						int frameFlags = unit.flags;
						if ((frameFlags & 1) != 0) {
							// For weapons 8 and 9 the frame alternates between 33 and 34 every
							// frame.
							int weapon = GameData.skillSlots[player.powerLevel + 20] + 1;
							ActState act = unit.effect;
							if (act.actParam != 2) {
								int status = unit.stateFlags;
								if ((0x8220 & status) == 0) {
									if ((status & 0x10) != 0) {
										act.frame = 2;
									} else {
										if ((0x80000 & frameFlags) != 0) {
											if ((0x400000 & frameFlags) != 0) {
												if (weapon != 8 && weapon != 9) {
													int frame = act.frame;
													// Frames 3..6 shift by 8 here and by 4 below, so
													// frame 4 becomes 12 or 8.
													if (frame >= 3 && frame <= 6) {
														frame += 8;
														act.frame = (short) frame;
													}
												} else if ((Config.tick & 1) != 0) {
													act.frame = 33;
												} else {
													act.frame = 34;
												}
											} else if ((frameFlags & 0x20000) != 0) {
												int frame = act.frame;
												if (frame >= 3 && frame <= 6) {
													frame += 4;
													act.frame = (short) frame;
												}
											}
										} else if ((0x400000 & frameFlags) != 0) {
											if (weapon != 8 && weapon != 9) {
												act.frame = 2;
											} else if ((Config.tick & 1) != 0) {
												act.frame = 33;
											} else {
												act.frame = 34;
											}
										} else if ((frameFlags & 0x20000) != 0) {
											act.frame = 1;
										}
										if ((status & 8) != 0) {
											setAction(unit, 68);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	void spawnProjectile(Projectile bullet, int actId, int actMode, int x, int y, int left, int top, int right, int bottom,
			int targetX, int targetY, int kind, int dirX, int dirY, int[] direction, int options) {
		UnitStats owner = bullet.owner;
		int[] vector = {0, 0};
		byte[][] actions = GameData.records;
		byte actionId = owner.slot2;
		// The layer is column 0 of the owner's action plus its layerBase.
		bullet.layer = (byte) (actions[actionId][0] + owner.agility);
		int bulletSpeed;
		// Options bit 2 takes the speed of action 77. Kind 0x200 adds the current AI step's speed
		// on top, so speed 2, action 1 and step 3 give 6.
		if ((options & 2) == 0) {
			int base;
			byte extra;
			if ((kind & 0x200) != 0) {
				base = owner.slot1 + actions[actionId][1];
				extra = owner.slotsG[owner.flagA];
			} else {
				base = owner.slot1;
				extra = actions[actionId][1];
			}
			bulletSpeed = base + extra;
		} else {
			bulletSpeed = owner.slot1 + actions[77][1];
		}
		ActState act = bullet.act;
		act.actId = actId;
		act.actParam = actMode;
		short posX = bullet.posX = (short) x;
		short posY = bullet.posY = (short) y;
		bullet.hitLeft = (byte) left;
		bullet.hitTop = (byte) top;
		bullet.hitRight = (byte) right;
		bullet.hitBottom = (byte) bottom;
		// Fixed point with 4 fraction bits, matching the shift in computeOffset, so x=10 becomes
		// 160.
		bullet.fineX = posX << 4;
		bullet.fineY = posY << 4;
		// options bit 1: use the given direction instead of aiming at the target
		if ((options & 1) != 0) {
			bullet.stepX = dirX * bulletSpeed;
			bullet.stepY = dirY * bulletSpeed;
		} else {
			computeVelocity(owner.posX, owner.posY, targetX, targetY, vector);
			bullet.stepX = vector[0] * bulletSpeed;
			bullet.stepY = vector[1] * bulletSpeed;
		}
		// With options bit 1 the vector stays {0,0}, so the caller receives zeros.
		if (direction != null) {
			direction[0] = vector[0];
			direction[1] = vector[1];
		}
		bullet.life = 99;
		bullet.alpha = 0;
		bullet.kind = kind;
		// The bullet is added before its act is started.
		addProjectile(bullet);
		scriptRunner.executeShared(bullet.act);
	}

    // ===== 角色动作管理 =====
    void placeProjectile(Projectile p, int actId, int actParam, int x, int y, int kind, int stepX, int stepY) {
        ActState state = p.act;
        
        state.actId = actId;
        state.actParam = actParam;
        // The casts to short wrap any x or y outside -32768..32767 before the shifted copies below
        // are derived.
        p.posX = (short) x;    // 位置
        p.posY = (short) y;
        
        p.hitLeft = 0;
        p.hitRight = 0;
        p.hitTop = 0;
        p.hitBottom = 0;
        // Positions are also kept with 4 fractional bits, taken from the short-truncated values: x
        // = 10 gives fineX 160.
        p.fineX = p.posX << 4; // 坐标左移 4 位
        p.fineY = p.posY << 4;
        p.stepX = stepX;
        p.stepY = stepY;
        p.life = 99;
        p.alpha = 0;
        p.kind = kind;
        
        addProjectile(p);
        scriptRunner.executeShared(p.act);
    }

    // 存档菜单的状态机，返回 true 表示本轮处理完毕
    boolean updateSaveMenu() {
    	boolean hasQuit = false;
    	
    	if (player == null) {
        	return hasQuit;
        }
        switch (saveMenuState) {
        case STATE_INIT:
            saveMenuState = STATE_LOADING;
            break;
        case STATE_LOADING:
            saveMenuState = STATE_READ_SAVE;
            break;
        // 读取存档
        case STATE_READ_SAVE: {
            int header;
            try {
            	byte[] data = new byte[256];
        		if (GameEngine.ensureFile("save")) {
        			GameEngine.readFile(data, 256);
                    header = GameEngine.readInt(data, 0);
                    savedState.level = GameEngine.readInt(data, 4);
                    savedState.powerLevel = data[8];
                    savedState.speed = data[9];
                    savedState.bombs = data[10];
                    savedState.cost = data[11];
                    savedState.score = GameEngine.readInt(data, 16);
                    savedState.pendingScore = 0;
                    savedState.speedTimer = GameEngine.readShort(data, 20);
                    savedState.speedBonus = data[22];
                    savedState.exp = GameEngine.readShort(data, 23);
                    savedState.rank = data[25];
                    savedState.gold = GameEngine.readShort(data, 26);
                    savedState.hp = GameEngine.readShort(data, 28);
                    savedState.maxHp = GameEngine.readShort(data, 30);
                    savedState.mpMax = GameEngine.readShort(data, 32);
                    savedState.stateFlag = data[34];
                    savedState.stateFlags = GameEngine.readInt(data, 35);
                    savedState.startHp = GameEngine.readShort(data, 39);
                    // When saveMode is set, the hpUpStep and difficulty of the running session
                    // are kept rather than the saved ones.
                    if (!saveMode) hpUpStep = data[41];
                    if (!saveMode) difficulty = data[42];
                    // The offsets here match the layout written in STATE_WRITE_SAVE.
                    continueCount = data[43];
				} else {
					header = 0;
				}
			} catch (Exception e) {
				header = 0;
			}
            
            // A header of 0 means there is no usable save, whether the file is missing, reading it
            // threw, or the stored header is 0.
            saveHeader = header;
            saveMenuState = STATE_ASK;
            break;
        }
        // 标题菜单输入
        case STATE_ASK: {
            if (engine.isPulse(21, 1) || engine.isPulse(11, 1)) {
            	soundPlayer.playEffect(21);
                yesNoIndex = 0;
            }
            if (engine.isPulse(22, 1) || engine.isPulse(13, 1)) {
            	soundPlayer.playEffect(21);
                yesNoIndex = 1;
            }
            if (engine.isJustPressed(2) || engine.isJustPressed(10)) {
            	soundPlayer.playEffect(21);
            	finished = true;
                saveMenuState = STATE_EXIT;
                // This break skips the confirm check, so a back key wins over a confirm key in the
                // same frame.
                break;
            }
            if (engine.isJustPressed(KEY_A) || 
                engine.isJustPressed(23) || 
                engine.isJustPressed(KEY_Y) || 
                engine.isJustPressed(12)) {
                
            	ads.showInterstitial();
            	soundPlayer.playEffect(22);
                if (yesNoIndex == 0) {
                    saveMenuState = STATE_ANSWERED;
                } else {
                    saveMenuState = STATE_EXIT;
                }
            }
            break;
        }
        case STATE_ANSWERED: {
            // With no save and no saveMode, a 1500 ms countdown runs before the menu exits.
            if (saveHeader == 0 && !saveMode) {
            	clock.start(1500);
            	saveMenuState = STATE_NO_SAVE;
            } else if (saveMode) {
            	saveMenuState = STATE_WRITE_SAVE;
            } else {
            	saveMenuState = STATE_EXIT;
            }
            break;
        }

        case STATE_NO_SAVE:
            if (!clock.isRunning()) {
        		saveMenuState = STATE_EXIT;
        	}
        	break;
        // 保存数据
        case STATE_WRITE_SAVE:
            try {
            	byte[] data = new byte[256];
                GameEngine.ensureFile("save");
                
                // The header stays 0 until every field is filled, and only then is set to 44. An
                // exception partway through skips writeFile.
                GameEngine.writeInt(0, data, 0);
                // 保存关卡
                GameEngine.writeInt(currentStage, data, 4);
                data[8] = player.powerLevel;
                data[9] = player.speed;
                data[10] = player.bombs;
                data[11] = player.cost;
                // Folds the pending score into the score and saves the sum, so pendingScore is always 0
                // after a save, as it is after a load.
                int remaining = player.score += player.pendingScore;
                player.pendingScore = 0;
                GameEngine.writeInt(remaining, data, 16);
                GameEngine.writeShort(player.speedTimer, data, 20);
                data[22] = player.speedBonus;
                // 当前经验
                GameEngine.writeShort(player.exp, data, 23);
                // 当前等级
                data[25] = player.rank;
                // 当前金币
                GameEngine.writeShort(player.gold, data, 26);
                // 保存攻击力
                GameEngine.writeShort(player.stats.hp, data, 28);
                // 保存防御力
                GameEngine.writeShort(player.stats.maxHp, data, 30);
                // 保存闪避
                GameEngine.writeShort(player.stats.agility, data, 32);
                data[34] = player.stats.speed;
                GameEngine.writeInt(player.stats.stateFlags, data, 35);
                GameEngine.writeShort(player.startHp, data, 39);
                data[41] = hpUpStep;
                data[42] = difficulty;
                // difficulty must be 0..2 to index continuesLeft. Other values throw here, and no
                // file is written.
                data[43] = continuesLeft[difficulty];
                // 头部写入非零值，读档时据此判断存档有效
                GameEngine.writeInt(44, data, 0);
                GameEngine.writeFile(data, 44);
			} catch (Exception e) {
			}
            saveMenuState = STATE_EXIT;
            break;
        case STATE_EXIT:
        	saveMenuState = STATE_DONE;
        	// dataLoaded is cleared only when atTitle is false.
        	if (!atTitle) {
            	dataLoaded = false;
			}
        	break;
        // 按选择结果继续
        case STATE_DONE: {
            if (saveMode) {
            	clock.start(1000);
                gameState = 30;
            } else if (yesNoIndex == 0 && saveHeader != 0) {
                // 使用读入的存档
            	player.stats = null;
                player.level = savedState.level;
                player.powerLevel = savedState.powerLevel;
                player.speed = savedState.speed;
                player.bombs = savedState.bombs;
                player.hp = savedState.hp;
                player.maxHp = savedState.maxHp;
                player.mpMax = savedState.mpMax;
                player.stateFlag = savedState.stateFlag;
                player.score = savedState.score;
                player.stateFlags = savedState.stateFlags;
                player.speedTimer = savedState.speedTimer;
                player.speedBonus = savedState.speedBonus;
                player.exp = savedState.exp;
                player.rank = savedState.rank;
                player.gold = savedState.gold;
                
                // The same 0..2 range applies to difficulty here, and here it comes from the
                // file.
                continuesLeft[difficulty] = (byte)continueCount;
                mainLayer.release();
                subLayer.release();
                // Caches are released and collected before setStage, so old and new stage
                // resources are not held at the same time.
                imageBank.releaseImages();
                imageBank.releaseChrs();
                System.gc();
                setStage(savedState.level);
                startStage();
                gameState = 18;
                atTitle = false;
                dataLoaded = true;
            } else if (atTitle) {
                applyCommand(1, true);
                gameState = 10;
            } else {
            	soundPlayer.play(1, true, false);
                gameState = 20;
            }
            hasQuit = true;
            break;
        }
        }
        
		return hasQuit;
    }
    
    public void onVisibilityChange(int visibility) {
        int oldState = this.visibilityState;
        this.visibilityState = visibility;
        // Visibility 3 is recorded in visibilityState, but sound and input are left unchanged.
        if (visibility == 3) {
            return;
        }

		boolean isTurningVisible = (oldState != 2);
		boolean isNowPartiallyVisible = (visibility == 2);
		if (isTurningVisible & isNowPartiallyVisible) {
			// Sound resumes only when coming from state 0, the state in which it was paused.
			if (oldState == 0) {
				soundPlayer.resume();
			}
			hudText.setVisibility(View.INVISIBLE);
			// Clears held keys, so presses made while hidden do not fire on return.
			engine.clearStates();
		} else if (visibility == 0) {
	        soundPlayer.pause();
	    }
	}

	// One frame of the field while a scene runs without the player's input: units and effects move on.
	void stepPhase() {
		updateUnits();
		updateProjectiles();
	}

	public void update() {
		boolean next = false;
		switch (backKeyStep) {
		case 10:
			ads.showInterstitial();
			backKeyStep = 20;
			break;
		case 20:
			onVisibilityChange(0);
			messageHandler.sendEmptyMessage(1);
			backKeyStep = 0;
			break;
		}

		// While menuMode is set, only this sequence runs and the scene switch below is skipped.
		if (menuMode) {
			switch (menuScene) {
			case 60: // New game
				switch (newGameStep) {
				case 0:
					storyText = dialogBox.loadMessage(1);
					textX = spriteRenderer.countLines(storyText, screenWidth - 20);
					textRemaining = 0;
					textY = 0;
					loopCount = 12;
					newGameStep = 10;
					SpriteRenderer.textStyle = 3;
					SpriteRenderer.outlineColor = COLOR_OUTLINE;
					soundPlayer.play(0, true, false);
					break;
				case 10:
					// Counts 12 down to 0 in six frames.
					loopCount -= 2;
					if (loopCount <= 0) {
						loopCount = 0;
						newGameStep = 20;
						cursor = 0;
					}
					break;
				case 20:
					textY -= 2;
					if (cursor < 20) {
						cursor++;
					}
					if (cursor > 15) {
						if (textRemaining <= 0) {
							newGameStep = 100;
							// cursor holds the state that case 81 returns to once the fade ends.
							cursor = 100;
							Config.tick = 0;
						}
						if (isReady()) {
							newGameStep = 80;
							cursor = 100;
						}
					}
					break;
				case 30:
					loopCount = 3;
					newGameStep = 31;
					break;
				case 31:
					// Counts 3 up to 15 in four frames.
					loopCount += 3;
					if (loopCount >= 15) {
						loopCount = 15;
						newGameStep = 32;
						clearCount = 0;
						menuCount = 3;
					}
					break;
				case 32:
					moveSelection(1);
					if (isReady()) {
						soundPlayer.playEffect(22);
						// These two combinations return to menuScene 20. Any other answer stores
						// menuIndex in difficulty and goes on to case 33.
						if (menuIndex == 3 && clearCount == 1 || menuIndex == 2 && clearCount == 0) {
							menuScene = 20;
							menuIndex = 0;
							menuCount = 6;
							break;
						}
						newGameStep++;
						difficulty = (byte) menuIndex;
					}
					break;
				case 33:
					ads.showInterstitial();
					newGameStep = 80;
					cursor = 0;
					break;
				case 80:
					transition.initType(13);
					newGameStep++;
					break;
				case 81:
					if (transition.update()) {
						// Resumes at the state saved in cursor. Coming from case 33 that is 0,
						// which restarts the story sequence.
						newGameStep = cursor;
						Config.tick = 0;
					}
					break;
				case 100:
					// Config.tick was zeroed when entering this state; the state moves on once it
					// exceeds 1.
					if (Config.tick > 1) {
						atTitle = false;
						storyText = null;
						newGameStep = 0;
						next = true;
					}
					break;
				}
				if (next) {
					menuScene = 61;
				}
				break;
			case 61:
				imageBank.releaseImages();
				imageBank.releaseChrs();
				System.gc();
				dataLoaded = false;
				menuScene = 85;
				break;
			case 70:
				if (stepRanking())
					menuScene = 20;
				break;
			case 80: // Start the curtain slide
				curtainStep = 10;
				curtainWidth = 0;
				curtainMax = screenWidth / 2 + 10;
				menuScene = 81;
				break;
			case 81:
				// Grows 10 pixels a frame up to half the width plus 10. A width of 480 takes 25
				// frames. introStep must be set before entering state 80.
				curtainWidth += curtainStep;
				if (curtainWidth >= curtainMax) {
					curtainWidth = curtainMax;
					menuScene = introStep;
				}
				break;
			case 9999:
				menuScene = 10000;
				break;
			case 10000:
				gamePaused = false;
				menuMode = false;
				break;
			case 85:
				loadGameData();
				// options[15] is converted to a zero-based stage index. This state repeats
				// every frame until setStage reports dataLoaded.
				setStage(GameData.options[15] - 1);
				if (dataLoaded)
					applyCommand(8, false);
				break;
			case 90:
				transition.initType(13);
				menuScene++;
				break;
			case 91:
				if (transition.update())
					menuScene++;
				break;
			case 92:
				menuScene = 0;
				applyCommand(1, true); // Set Game Scene
				gameState = 10;
				break;
			}
			return;
		}

		/*************************************************
		 * Screen control
		 *************************************************/
		if (gamePaused)
			return;

		switch (gameState) {
		case 0: // Game screen
			loadGameData();
			if (dataLoaded) {
				if (GameData.options[9] == 1) {
					gameState = 5;
				} else {
					applyCommand(1, true); // Set Game Scene
					gameState = 10;
				}
			}
			break;
		case 5:
			switch (splashStep) {
			case 0:
				FadeEffect.phase = 0;
				FadeEffect.index = 0;
				FadeEffect.flags = 0;
				FadeEffect.alpha = 255;
				// initStarted and the static loadingBanner ensure each ad thread is started at most
				// once.
				if (!ads.initStarted) {
					ads.initStarted = true;
					ads.initState = 1;
					(new AdsInitThread(ads)).start();
				}
				splashStep++;
				break;
			case 1:
				soundPlayer.play(20, false, false);
				if (ads.ready && ads.enabled && !AdManager.loadingBanner) {
					AdManager.loadingBanner = true;
					(new AdLoadThread(ads)).start();
				}
				splashStep++;
				break;
			case 2:
				// The interstitial is loaded only after bit 0 of FadeEffect.flags is set.
				if ((FadeEffect.flags & 1) != 0) {
					ads.loadInterstitial();
					splashStep++;
				}
				break;
			case 3:
				applyCommand(1, true); // Set Game Scene
				gameState = 10;
				break;
			}
			break;
		case 10: // Restart the stage
			if (!menuMode) {
				startStage(); // initialize main unit
				gameState = 18;
			}
			break;
		case 18: // Stage title sequence
			switch (stageTitleStep) {
			case 0:
				byte idx = GameData.stageTable[currentStage][0];
				if (idx > 0) {
					String source = dialogBox.loadMessage(3);
					int labelIndex = idx - 1;

					// Pick the labelIndex-th entry, entries end at %Q or %N
					String label;
					// The labelled block lets a match leave with label set, while every other exit
					// leaves it null: a null source, no match, or a trailing '%' with nothing
					// after it. Entries end at "%Q" or "%N". For "AB%QCD%N", labelIndex 1 gives
					// "CD".
					findLabel: {
						if (source != null) {
							char[] chars = source.toCharArray();
							int count = 0;
							int start = 0;
							for (int c = 0; c < chars.length; c++) {
								if (chars[c] == '%') {
									int marker = c + 1;
									if (marker >= chars.length) {
										break;
									}
									if (chars[marker] == 'Q' || chars[marker] == 'N') {
										if (labelIndex == count) {
											label = source.substring(start, c);
											break findLabel;
										}
										count++;
										start = marker + 1;
										// Moves past the marker letter so it is not scanned again;
										// the loop's c++ then steps to the first character of the
										// next entry.
										c = marker;
									}
								}
							}
						}
						label = null;
					}
					title = label;
					int width = spriteRenderer.textWidth(label);
					width += 36;

					String message = title;

					// ---- DialogRenderer reset ----
					dialogBox.title = null;
					dialogBox.text = null;

					dialogBox.text = message;
					dialogBox.flags = 0x82;

					dialogBox.glyphStyle = 1;
					dialogBox.lineGap = SpriteRenderer.lineHeight + 1;

					// Rounds the width up to whole 12-pixel cells. A text width of 100 gives 136,
					// which is 12 cells and a box width of 144.
					dialogBox.frameCols = width / 12;
					if (width % 12 != 0)
						dialogBox.frameCols++;

					dialogBox.frameRows = 3;
					dialogBox.boxWidth = (short) (dialogBox.frameCols * 12);
					dialogBox.boxHeight = (short) 36;
					dialogBox.maxFrameCols = dialogBox.frameCols;

					dialogBox.startTime = 0L;
					dialogBox.lastTime = Config.currentTime;
					dialogBox.frameTime = Config.currentTime;
					dialogBox.textX = 0;
					// The title starts one box height above the top edge, so the 20-pixel steps in
					// state 10 slide it into view.
					dialogBox.textY = -36;

					// The defaults apply only when both values are still zero, so colors set
					// earlier survive. Padding is handled the same way.
					if (dialogBox.textColor == 0 && dialogBox.shadowColor == 0) {
						dialogBox.textColor = DialogRenderer.textColors[0];
						dialogBox.shadowColor = DialogRenderer.shadowColors[0];
					}

					if (dialogBox.paddingX == 0 && dialogBox.paddingY == 0) {
						dialogBox.paddingX = 20;
						dialogBox.paddingY = 10;
					}

					dialogBox.charIndex = 0;
					dialogBox.pageEnd = 0;

					// The title colors are copied after the defaults above, so they never pick up
					// the zero values.
					dialogBox.titleFg = dialogBox.textColor;
					dialogBox.titleBg = dialogBox.shadowColor;
					// ---- end reset ----
					stageTitleStep = 10;
					titleSkipped = 0;
				} else {
					// With no title, this goes straight to the wait state with titleWait at 19,
					// so the wait lasts two frames. A titleSkipped of 1 makes state 11 skip the
					// slide-out.
					stageTitleStep = 11;
					titleSkipped = 1;
					titleWait = 19;
				}
				// Both title paths start the same transition, and state 15 waits on it.
				transition.initType(12);
				break;
			case 10: // Slide the title down to the middle
				DialogRenderer box = dialogBox;
				box.textY += 20;
				// The title stops once its top passes the vertical center. With a screen height of
				// 480 it stops at 222.
				if (box.textY > (screenHeight - 36) >> 1) {
					box.textY = (screenHeight - 36) >> 1;
					stageTitleStep = 11;
					titleWait = 0;
				}
				break;
			case 11: // Wait, then slide the title out
				if (++titleWait > 20) {
					// titleSkipped is positive only on the no-title path.
					if (titleSkipped > 0) {
						stageTitleStep = 15;
					} else {
						titleSkipped = 0;
						DialogRenderer outBox = dialogBox;
						outBox.textY += 20;
						if (outBox.textY > screenHeight + 36) {
							outBox.textY = screenHeight + 36;
							stageTitleStep = 15;
						}
					}
				}
				break;
			case 15:
				updateUnits();
				updatePlayer();
				if (transition.update()) {
					stageTitleStep = 80;
					next = true;
				}
				break;
			case 20:
				if (!clock.isRunning())
					stageTitleStep = 80;
				break;
			case 80:
				stageTitleStep = 100;
				break;
			case 100:
				stageTitleStep = 0;
				next = true;
				break;
			}
			if (next)
				gameState = 20; // Game normal state
			break;
		case 20:
			updateUnits();
			updatePlayer();
			updateProjectiles();
			if (waitForClear == 1) {
				enemiesLeft = 0;
				int monsterCount = 0;
				// Null slots are skipped. enemiesLeft is recounted every frame while the check is
				// on. The check turns off and scrollSpeed resets only when no matching sprite
				// remains.
				for (int j = unitCount - 1; j >= 0; j--) {
					if (units[j] != null && (units[j].flags & 2) != 0 && (units[j].flags & 0x2000000) == 0
							&& (units[j].flags & 0x400) != 0) {
						monsterCount++;
						enemiesLeft++;
					}
				}
				if (monsterCount == 0) {
					scrollSpeed = savedScrollSpeed;
					waitForClear = 0;
				}
			}
			if (currentStage >= stageCount) {
				soundPlayer.play(0, true, false);
				endingState = 0;
				gameState = 9999;
			}
			break;

		case 27:
			transition.initType(12);
			gameState++;
			break;
		case 28: // Fade out
			if (transition.update()) {
				gameState = 30;
				dataLoaded = false;
			}
			break;
		case 30: // Load map data
			mainLayer.release();
			subLayer.release();
			imageBank.releaseImages();
			imageBank.releaseChrs();
			System.gc();
			setStage(currentStage); // Reload map data
			startStage(); // Initialize main unit
			gameState = 18;
			dataLoaded = true;
			break;
		case 40:
			player.posX--;
			// posX serves as a frame countdown here. When it reaches 0, the bar is repositioned
			// from the player's worldX.
			player.posY += mainLayer.speed;
			if (player.posX <= 0) {
				mainLayer.setPosition(player.stats.worldX - 8, mainLayer.x, mainLayer.y,
						mainLayer.alpha);
				gameState = 20;
			}
			mainLayer.scrollTo(player.posY, 0);
			break;
		case 50: // Player display effect controller
			if (!player.visible)
				break;
			switch (skillPanelStep) {
			case 0: // Player fade out init
				// skillPanelY drops from 30 to 0 in two frames, holds for 100 frames, climbs back in
				// two, then the player is hidden.
				skillPanelY = 30;
				skillPanelStep = 10;
				break;
			case 10: // Player fade out
				skillPanelY -= 15;
				if (skillPanelY <= 0) {
					skillPanelHold = 100;
					skillPanelY = 0;
					skillPanelStep = 20;
				}
				break;
			case 20:
				if (--skillPanelHold <= 0)
					skillPanelStep = 80;
				break;
			case 80: // Player fade in
				skillPanelY += 15;
				if (skillPanelY >= 30) {
					skillPanelY = 30;
					skillPanelStep = 100;
				}
				break;
			case 100:
				player.visible = false;
				skillPanelY = 30;
				skillPanelStep = 0;
				break;
			}
			break;

		case 51: // Skill cost check
			// Costs are indexed by ownerId, which must be 0 to 3. With bombs 100, ownerId 2 leaves
			// 90.
			final int[] levelValues = { 3, 6, 10, 15 };
			player.bombs = 100;
			if (100 < levelValues[player.ownerId]) {
				popupLines[0] = "\u4ee4\u65d7\u4e0d\u5920,\u7121\u6cd5\u4f7f\u7528";
				setMenu(popupLines, 1, 0, screenHeight - 36, 0xff0000, 0, 2);
				clock.start(1000);
				gameState = 52;
				break;
			}
			soundPlayer.playEffect(8);
			player.bombs -= levelValues[player.ownerId];
			if (player.bombs <= 0)
				player.bombs = 0;
			// mode is reused as a 15-frame countdown before the skill hits in state 55.
			player.mode = 15;
			player.stats.effect.actParam = 11;
			gameState = 55;
			break;
		case 52:
			if (!clock.isRunning()) {
				releaseStrings();
				gameState = 20;
			}
			break;
		case 55:
			scriptRunner.execute(player.stats.effect);
			player.mode--; // Skill timing counter
			if (player.mode <= 0) {
				int[] damageValues = { 25, 50, 85, 150 };
				// Hit every enemy inside the bounds
				for (int k = 0; k < unitCount; k++) {
					if ((units[k].flags & 0x2000000) == 0 && (units[k].flags & 2) != 0) {
						int posX = units[k].worldX - mainLayer.originX;
						// Both bounds are inclusive and are measured relative to
						// mainLayer.originX.
						if (posX >= boundLeft && posX <= boundRight) {
							int damage = damageValues[player.ownerId];
							changeHp(units[k], -damage);
							markHit(units[k]);
						}
					}
				}
				gameState = 20;
			}
			break;
		case 60:
			scriptRunner.execute(player.stats.effect);
			if (!clock.isRunning()) {
				releaseStrings();
				gameState = 20;
			}
			break;
		case 70:
			stepPhase();
			player.posX--;
			player.posY += mainLayer.speed;
			if (player.posX <= 0) {
				mainLayer.setPosition(player.stats.worldX - 8, mainLayer.x, mainLayer.y,
						mainLayer.alpha);
				gameState = 71;
			}
			mainLayer.scrollTo(player.posY, 0);
			break;
		case 71:
			switch (messageStep) {
			case 0: {
				int boxWidth = screenWidth;
				int top;
				switch (triggerParams[0]) {
				case 0:
					top = screenHeight - 48;
					break;
				case 1:
					// Subtraction binds tighter than the shift, so the box is centered in the
					// upper half. With a height of 480, layout 0 gives 432, layout 1 gives 96 and
					// layout 2 gives 336.
					top = (screenHeight >> 1) - 48 >> 1;
					break;
				case 2:
					int half = screenHeight >> 1;
					top = half + (half - 48 >> 1);
					break;
				default:
					top = 0;
					break;
				}
				DialogRenderer box = dialogBox;
				box.title = null;
				box.text = null;
				box.text = box.loadMessage(messageId);
				box.flags = 26;
				box.glyphStyle = 1;
				box.lineGap = SpriteRenderer.lineHeight + 1;
				box.boxWidth = (short) boxWidth;
				box.boxHeight = (short) 72;
				box.frameCols = boxWidth / 12;
				if (boxWidth % 12 != 0)
					box.frameCols++;
				box.frameRows = 6;
				box.maxFrameCols = box.frameCols;
				// maxFrameCols keeps the per-row cell count; frameCols is zeroed so the box
				// frame grows from zero width.
				box.frameCols = 0;
				box.startTime = 0L;
				box.lastTime = Config.currentTime;
				box.frameTime = Config.currentTime;
				box.textX = 0;
				box.textY = top;
				if (box.textColor == 0 && box.shadowColor == 0) {
					box.textColor = DialogRenderer.textColors[0];
					box.shadowColor = DialogRenderer.shadowColors[0];
				}
				if (box.paddingX == 0 && box.paddingY == 0) {
					box.paddingX = 20;
					box.paddingY = 10;
				}
				box.charIndex = 0;
				box.pageEnd = 0;
				dialogBox.glyphStyle = 3;
				messageStep = 10;
				break;
			}
			case 10:
				// Bit 0x1000000 marks the dialog finished, and input is read only until it is set.
				// A startTime of 0 turns off the timed auto-advance below.
				if ((dialogBox.flags & 0x1000000) == 0) {
					boolean advance = DialogRenderer.input.isTriggered(19)
							|| DialogRenderer.input.isTriggered(9);

					if (DialogRenderer.input.isTriggered(20) || DialogRenderer.input.isTriggered(15)) {
						advance = true;
					}

					if (DialogRenderer.input.isTriggered(21) || DialogRenderer.input.isTriggered(11)) {
						advance = true;
					}

					if (DialogRenderer.input.isTriggered(22) || DialogRenderer.input.isTriggered(13)) {
						advance = true;
					}

					boolean b1 = false;
					if (DialogRenderer.input.isJustPressed(12) || DialogRenderer.input.isJustPressed(7)) {
						advance = true;
						b1 = true;
					}
					if (dialogBox.startTime > 0L
							&& (dialogBox.frameTime - dialogBox.lastTime) >= dialogBox.startTime) {
						b1 = true;
						advance = true;
					}

					if (advance)
						dialogBox.flags |= 0x20000;

					// The extra bit is added only for a just-pressed key or a timeout, and only
					// when 0x4000000 or 0x10000000 is set.
					if ((dialogBox.flags & 0x4000000) != 0 && b1)
						dialogBox.flags |= 0x8000000;

					if ((dialogBox.flags & 0x10000000) != 0 && b1)
						dialogBox.flags |= 0x8000000;
				}

				if ((dialogBox.flags & 0x1000000) != 0)
					messageStep = 80;

				break;
			case 20:
				// Because of short-circuit evaluation, jumpTimer grows only on frames where
				// anyPulse(5) is true.
				if (engine.anyPulse(5) && (jumpTimer += 2) + 2 > 0) {
					jumpTimer = -1;
					messageStep = 80;
				}
				break;
			case 80:
			case 100:
				storyText = null;
				messageStep = -1;
				next = true;
				break;
			}
			if (next) {
				gameState = 20;
				player.stats.flagD = 1;
			}
			break;
		case 200:
			updateUnits();
			updatePlayer();
			updateProjectiles();
			if (stepStageClear()) {
				// Advancing past the last map goes to the stage-clear state instead of the next
				// stage.
				currentStage++;
				if (currentStage >= stageCount) {
					soundPlayer.play(0, true, false);
					endingState = 0;
					gameState = 9999;
					break;
				}

				// Reset state for next stage
				saveMenuState = STATE_INIT;
				saveMode = true;
				previewPlaced = 0;
				gameState = 300;
			}
			break;
		case 300:
			updateSaveMenu();
			updateProjectiles();
			break;
		case 700: // Select ver1
			switch (lastStageX) {
			case 0:
				lastStageX = 10;
				break;
			case 10:
				// If keys 19 and 20 are pressed together, 20 wins because it is checked last.
				if (engine.isJustPressed(19) || engine.isJustPressed(20)) {
					if (engine.isJustPressed(19))
						bossKind = 0;
					if (engine.isJustPressed(20))
						bossKind = 1;
				}

				if (isReady()) {
					if (bossKind == 0) {
						lastStageX = 20;
						mapRow = 10;
					} else {
						lastStageX = 100;
					}
				}
				break;
			case 20: {
				boolean counting = false;
				// Waits 10 frames before moving on.
				if (mapRow > 0) {
					mapRow--;
					counting = true;
				}
				if (!counting)
					lastStageX = 30;
				break;
			}
			case 30:
				lastStageX = 100;
				break;
			case 100: // scene sequence exit
				next = true;
				break;
			}
			if (next) {
				applyCommand(1, true);
				gameState = 10;
			}
			break;

		case 800: // Select ver2
			switch (continueStep) {
			case 0:
				continueStep = 10;
				// Waits 32 frames before leaving this sequence.
				mapRow = 32;
				break;
			case 10: {
				boolean counting = false;
				if (mapRow > 0) {
					mapRow--;
					counting = true;
				}
				if (!counting) {
					continueStep = 100;
				}
				break;
			}
			case 100: // scene sequence exit
				next = true;
				break;
			}
			if (next) {
				applyCommand(1, true);
				gameState = 10;
			}
			break;
		case 1000:
			stepPhase();
			updateContinue();
			break;
		case 1500:
			if (stepGameOver()) {
				// With save data present, the battle sequence runs before the game scene.
				if (madeRanking()) {
					startRanking(1);
					gameState = 3000;
					break;
				}
				gameState = 0;
			}
			break;
		case 3000:
			if (stepRanking()) {
				applyCommand(1, true); // Set Game Scene
				gameState = 10;
			}
			break;
		case 9999: // Stage clear
			if (updateEnding()) {
				if (madeRanking()) {
					startRanking(1);
					gameState = 3000;
					break;
				}
				applyCommand(1, true); // Set Game Scene
				gameState = 10;
			}
			break;
		default:
			break;
		}
	}

	
	// Draws a node and then its chain of children, each offset from the parent's base position.
	void drawNode(ActState sp, int baseX, int baseY) {
		// Also ends the child recursion.
		if (sp==null)
			return;
		
		if((sp.mode&MODE_SCALE)!=0) {
			SpriteRenderer.bufferCanvas.save();
			SpriteRenderer.bufferCanvas.scale(sp.scaleX, sp.scaleY);
		}
		
		// Values above 1000 refer to character images rather than plain images
		if (sp.imageId > 1000) {
			// imageId 1005 draws character 5; exactly 1000 stays a plain image.
			imageBank.drawChr(sp.imageId-1000, 
					sp.frame, baseX + sp.drawOffsetX, baseY + sp.drawOffsetY, 
					sp.mode, 0, 0, 0);
		} else if ((sp.flags & ACTION_FRAME_FLAG_AFFINE)==0) {
			imageBank.drawImage(sp.imageId, sp.srcX, sp.srcY, sp.width, sp.height, baseX + sp.drawOffsetX, baseY + sp.drawOffsetY, sp.mode);
		} else {
            imageBank.drawImage(sp.imageId, 0, sp.frame * sp.height, sp.width, sp.height, baseX + sp.drawOffsetX, baseY + sp.drawOffsetY, sp.mode);
		}
		if ((sp.mode & MODE_SCALE) != 0) SpriteRenderer.bufferCanvas.restore();
		
		if(sp.soundId!=0) {
			GameView.soundPlayer.playEffect(sp.soundId);
			// Cleared so the effect plays once per assignment, not on every redraw.
			sp.soundId = 0;
		}
		
		if (sp.child!=null) {
			// Offsets add up along the chain, without this node's draw offset: base 10, child
			// relX 5 gives 15; grandchild relX 3 gives 18.
			drawNode(sp.child, baseX + sp.child.relX, baseY + sp.child.relY);
		}
		
	}

    /**
     * Draws one frame. A base scene is chosen by menuMode, menuScene, newGameStep and gameState,
     * then an overlay chain by gameState, then the effect layer and the one-time bitmap copy.
     * Nothing is drawn once the loop is ending (stopped).
     */
    public void drawFrame() {
        if (stopped) return;
        // With no canvas from the surface the whole frame is dropped: frameCount is not advanced,
        // and neither present nor updateBanner runs.
        if (spriteRenderer.beginFrame(holder) == null) return;
        frameCount++;
        // bitmapState goes from 1 to 2. At 1 the back bitmap is copied once at the end of the
        // frame; from then on every frame starts by drawing the back buffer.
        if (bitmapState == 2) {
            spriteRenderer.drawBackBuffer();
        }
        if (!stopped) {
            if (dataLoaded) {
                spriteRenderer.setViewport(120, 10, 240, 300);
                if (menuMode) {
                    if (menuScene != 9999) {
                        if (menuScene == 50) {
                            int x = screenWidth - screenWidth >> 1;
                            int y = screenHeight - screenHeight >> 1;
                            dialogBox.drawFrame(x, y, screenWidth / 12, screenHeight / 12, 0);
                            String	str = helpText;
                            int     y2 = y + 10;
                            int     x2 = x + 22;

                            spriteRenderer.drawStringOutline("操作說明       <1/1>",x2,y2,
                                    spriteRenderer.makeColor(250, 250, 250),spriteRenderer.makeColor(250, 0, 0));
                            SpriteRenderer.textStyle = 3;
                            SpriteRenderer.outlineColor = spriteRenderer.makeColor(0, 0, 250);

                            spriteRenderer.drawWrappedText(str,  SpriteRenderer.lineHeight + 3, screenWidth - 20, 0, 7, screenHeight,	x2, y2 + SpriteRenderer.lineHeight, spriteRenderer.makeColor(250, 250, 250),	0);
                        }
                        else if (menuScene == 60) {
                            if (newGameStep != 20) {
                                switch (newGameStep) {
                                    case 30:
                                        drawTitle();
                                        break;
                                    case 31: {
                                        drawTitle();
                                        // Centres a square frame loopCount units wide, counting 12
                                        // pixels per unit. With screenWidth 480 and loopCount 20,
                                        // bx is (480 - 240) >> 1 = 120.
                                        int bx = screenWidth - (loopCount * 12);
                                        int by = screenHeight - (loopCount * 12);
                                        bx >>= 1;
                                        by >>= 1;
                                        dialogBox.drawFrame(bx, by, loopCount, loopCount, 0);
                                    }
                                    break;
                                    case 32: {
                                        // Three continue counts come from save bytes 2, 3 and 16.
                                        // continuesLeft keeps them after this step, and the continue
                                        // screen indexes it by difficulty.
                                        continuesLeft[0] = GameData.options[2];
                                        continuesLeft[1] = GameData.options[3];
                                        continuesLeft[2] = GameData.options[16];
                                        drawTitle();
                                        int x = screenWidth - (loopCount * 12);
                                        int y = screenHeight - (loopCount * 12);
                                        x >>= 1;
                                        y >>= 1;
                                        dialogBox.drawFrame(x, y, loopCount, loopCount, 0);
                                        int row = 80;
                                        if (clearCount == 0)
                                            row = y + 72;
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("簡易");
                                        // Shift binds looser than minus, so this is the frame's
                                        // left edge plus 50. At 480 wide with loopCount 20 that
                                        // gives 120 + 50 = 170.
                                        x =  50 + (screenWidth - (loopCount * 12)  >> 1);
                                        int top = row - 50;
                                        spriteRenderer.drawStringOutline(textBuffer.toString(), x, top,
                                                menuIndex == 0 ? spriteRenderer.makeColor(250, 250, 250) : spriteRenderer.makeColor(190, 190, 190),
                                                menuIndex == 0 ? spriteRenderer.makeColor(250, 0, 0) : spriteRenderer.makeColor(102, 102, 102));
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("接關次數 : ").append(continuesLeft[0]);
                                        spriteRenderer.drawStringShadow(textBuffer.toString(),x, row - 30,
                                                menuIndex == 0 ? spriteRenderer.makeColor(250, 226, 0) : spriteRenderer.makeColor(190, 190, 190),
                                                menuIndex == 0 ? spriteRenderer.makeColor(204, 124, 0) : spriteRenderer.makeColor(102, 102, 102));
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("困難");
                                        spriteRenderer.drawStringOutline(textBuffer.toString(),x, row,
                                                menuIndex == 1 ? spriteRenderer.makeColor(250, 250, 250) : spriteRenderer.makeColor(190, 190, 190),
                                                menuIndex == 1 ? spriteRenderer.makeColor(250, 0, 0) : spriteRenderer.makeColor(102, 102, 102));
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("接關次數 : ").append(continuesLeft[1]);
                                        spriteRenderer.drawStringShadow(textBuffer.toString(),x, row + 20,
                                                menuIndex == 1 ? spriteRenderer.makeColor(250, 226, 0) : spriteRenderer.makeColor(190, 190, 190),
                                                menuIndex == 1 ? spriteRenderer.makeColor(204, 124, 0) : spriteRenderer.makeColor(102, 102, 102));
                                        if (clearCount >= 1) {
                                            textBuffer.delete(0, textBuffer.length());
                                            textBuffer.append("特別");
                                            spriteRenderer.drawStringOutline(textBuffer.toString(),x, row + 40,
                                                    16777215,0);
                                            textBuffer.delete(0, textBuffer.length());
                                            textBuffer.append("接關次數 : ").append(continuesLeft[2]);
                                            spriteRenderer.drawStringShadow(textBuffer.toString(),x, row + 60,
                                                    16777215,0);
                                        }
                                        textBuffer.delete(0, textBuffer.length());
                                        textBuffer.append("返回");
                                        spriteRenderer.drawStringOutline(textBuffer.toString(),x, row + 40,
                                                menuIndex == 2 ? spriteRenderer.makeColor(250, 250, 250) : spriteRenderer.makeColor(190, 190, 190),
                                                menuIndex == 2 ? spriteRenderer.makeColor(250, 0, 0) : spriteRenderer.makeColor(102, 102, 102));
                                        // for other variants the frame's y is used as the offset
                                        int cursorY = y;
                                        // With variant 0, menuIndex 2 would put the cursor at
                                        // top + 100, which is row + 50. Lifting it by 12 lands it
                                        // at row + 38, beside the label drawn at row + 40.
                                        switch (clearCount) {
                                            case 0:
                                                cursorY = (menuIndex == 2 ? 12 : 0);
                                                break;
                                            case 1:
                                                cursorY = (menuIndex == 3 ? 10 : 0);
                                                break;
                                        }
                                        drawCursor(x,  top + (menuIndex * 50) - cursorY ,0,0);
                                    }
                                    break;
                                    default:
                                        break;
                                }
                            }
                            else if (storyText != null) {
                                spriteRenderer.fillRectNormalized(0, 0, screenWidth, screenHeight, 0);
                                int w = screenWidth - 20;
                                DrawBuffer border = imageBank.loadImage(71);
                                textRemaining = spriteRenderer.drawWrappedText(storyText, SpriteRenderer.lineHeight, 0, w, 0, textX,
                                        (SpriteRenderer.viewWidth - w) / 2, textY + SpriteRenderer.viewHeight, COLOR_TEXT, 1);
                                // border tiles along the top and bottom edges
                                for (int _i = 0; _i < screenWidth >> 5; _i++) {
                                    // _i << 5 is _i * 32. A 480 wide screen gets 15 tiles, the
                                    // last at x 448; a width that is not a multiple of 32 leaves
                                    // its remainder uncovered.
                                    int bx = _i << 5;
                                    // The top row uses source row 0 and the bottom row source row
                                    // 24, each 32 by 24, with the bottom one flush with the lower
                                    // edge.
                                    spriteRenderer.drawImageRegion(border, 0, 0, 32, 24, bx, 0);
                                    spriteRenderer.drawImageRegion(border, 0, 24, 32, 24, bx, screenHeight - 24);
                                }
                            }
                        }
                        else if (menuScene == 70) {
                            drawRanking();
                        }
                        else if ((menuScene >= 90 && menuScene <= 95)) {
                        }
                        else if (menuScene >= 80 && menuScene < 90) {
                            // Side bars of curtainWidth are drawn only for 80 to 84; 85 to 89 draw
                            // nothing here.
                            if (menuScene < 85) {
                                spriteRenderer.fillRectNormalized(0, 0, this.curtainWidth, screenHeight, 0);
                                spriteRenderer.fillRectNormalized(screenWidth - this.curtainWidth, 0, screenWidth, screenHeight, 0);
                            }
                        }
                        else if (menuScene == 20) {
                            if (atTitle) {
                                drawTitle();
                                DrawBuffer titleBg = imageBank.loadImage(5);
                                String[] str = new String[]{"新的開始", null, "讀取進度"};
                                String[]	str2 = new String[]{"音樂 (ON)", "音樂 (OFF)"};
                                int y2 = titleBg.getHeight() - 70;
                                int rgb1 = spriteRenderer.makeColor(251, 236, 13);
                                int rgb2 = spriteRenderer.makeColor(230, 11, 22);
                                int x2,w2;
                                // Index 1 is the running entry, whose slot in str is null, so it
                                // is drawn from str2. Every other index is clamped into 0..2
                                // before str is read.
                                if (menuIndex  == 1) {
                                    if (musicOn) {
                                        w2 = spriteRenderer.textWidth(str2[0]);
                                        x2 = (screenWidth - w2) >> 1;
                                        spriteRenderer.drawStringThick(str2[0], x2,y2, rgb1, rgb2);
                                    }
                                    else {
                                        w2 = spriteRenderer.textWidth(str2[1]);
                                        x2 = (screenWidth - w2) >> 1;
                                        spriteRenderer.drawStringThick(str2[1], x2,y2, rgb1, rgb2);
                                    }
                                }
                                else {
                                    if (this.menuIndex  >= 3) {
                                        menuIndex  = 2;
                                    }
                                    if (menuIndex < 0) {
                                        menuIndex  = 0;
                                    }
                                    w2 = spriteRenderer.textWidth(str[menuIndex]);
                                    x2 = (screenWidth - w2) >> 1;
                                    spriteRenderer.drawStringThick(str[menuIndex], x2,y2, rgb1, rgb2);
                                }
                                // Every branch above sets x2 and w2, so the cursor sprite matches
                                // the label just drawn.
                                drawCursor(x2,y2,w2,1);
                            }
                            else {
                                updateGame();
                                String[]	str = new String[]{"繼續遊戲", null, "回到標題"};
                                String[]	str2 = new String[]{"音樂 (ON)", "音樂 (OFF)"};
                                // The frame opens by two units per frame: menuInset drops by 2 and
                                // the width 14 - menuInset grows. Starting from 10 the widths run
                                // 6, 8, 10, 12, 14. Clamping at 0 keeps the width from passing 14.
                                if (menuInset - 2 <= 0)
                                    menuInset = 0;
                                else {
                                    menuInset -= 2;
                                    finished = true;
                                }
                                // 168 and 120 are the full frame in pixels (14 and 10 units at 12
                                // pixels each), so x and y centre the opened frame.
                                int x = (screenWidth - 168) >> 1;
                                int y = (screenHeight - 120) >> 1;
                                int w2 = spriteRenderer.textWidth(str[0]);
                                int h = SpriteRenderer.lineHeight * 4;
                                // All items share one x, centred on the width of the first label.
                                // The text block is centred as four line heights tall.
                                int tx = ((168 - w2) >> 1) + x;
                                int ty = ((120 - h) >> 1) + y;
                                dialogBox.drawFrame(x, y, 14 - menuInset, 10, 0);
                                if (finished) {
                                    if (menuInset <= 0) {
                                        // str has three entries, so menuCount must not exceed 3.
                                        // Items appear only once menuInset reaches 0, and only if
                                        // finished was set while the frame was opening.
                                        for (int _i = 0; _i < menuCount; _i++) {
                                            String	s = str[_i];
                                            if (_i == 1)
                                                s = musicOn ? str2[0] : str2[1];
                                            if (menuIndex  == _i) {
                                                // w2 follows the selected label so the cursor sprite
                                                // below matches its width.
                                                w2 = spriteRenderer.textWidth(s);
                                                spriteRenderer.drawStringShadow(s,tx, ty + (_i * (SpriteRenderer.lineHeight + 2)),
                                                        colorGold ,  colorBrown);
                                            }
                                            else
                                                spriteRenderer.drawStringShadow(s,tx, ty + (_i * (SpriteRenderer.lineHeight + 2)),
                                                        colorAccent ,  0);

                                        }
                                        drawCursor(tx,  ty + (menuIndex * (SpriteRenderer.lineHeight + 2)) ,w2,1);
                                    }
                                }
                                else {
                                    drawCursor(tx,  ty + (menuIndex * (SpriteRenderer.lineHeight + 2)) ,w2,1);
                                }
                            }
                        }
                        else if (menuScene == 10) {
                            // The intro runs in two steps. Step 0 seeds titlePos once; step 1
                            // waits until drawTitle returns 7, then moves to menuScene 20.
                            if (introStep != 0) {
                                if (introStep == 1 && drawTitle() == 7) {
                                    introStep++;
                                    menuScene = 20;
                                }
                            }
                            else {
                                // titlePos must already hold at least four ints.
                                titlePos[0] = screenHeight + 11;
                                titlePos[1] = -55;
                                titlePos[2] = screenWidth;
                                titlePos[3] = 0;
                                introStep++;
                            }
                        }
                    }
                }
                else if (gameState == 300) {
                    int rgb2 = spriteRenderer.makeColor(253, 250, 5);
                    int rgb1 = spriteRenderer.makeColor(253, 120, 1);
                    // Shift binds looser than minus, so this centres a 192 by 168 pixel box. That
                    // box is 16 units wide and holds a 6-unit frame with the 8-unit frame placed
                    // 72 pixels (6 units) below it. On a 480 wide screen x is 144.
                    int x = screenWidth - 192 >> 1;
                    int y = screenHeight - 168 >> 1;
                    dialogBox.drawFrame(x, y, 16, 6, 0);
                    // saveMenuState 50 to 59 shows the saving text, 60 the no-save text, and the rest
                    // of 20 to 79 the yes/no prompt. Any value outside 20 to 79 shows the loading
                    // text.
                    if (saveMenuState >= STATE_ASK && saveMenuState < STATE_EXIT) {
                        if (saveMenuState >= STATE_ANSWERED && saveMenuState < STATE_NO_SAVE) {
                            spriteRenderer.drawStringOutline("資料儲存中...", screenWidth - spriteRenderer.textWidth("資料儲存中...") >> 1, y + 15, spriteRenderer.makeColor(255, 0, 0),0);
                        }
                        else if (saveMenuState == STATE_NO_SAVE) {
                            spriteRenderer.drawStringOutline("沒有存檔資料...", screenWidth - spriteRenderer.textWidth("沒有存檔資料...") >> 1, y + 15, spriteRenderer.makeColor(255, 0, 0),0);
                        }
                        else {
                            int y3 = y + 72;
                            dialogBox.drawFrame(x, y3, 16, 8, 0);
                            if (saveMode) {
                                spriteRenderer.drawStringOutline("是否儲存進度", screenWidth - spriteRenderer.textWidth("是否儲存進度") >> 1, y + 10, rgb2, rgb1);
                            }
                            else {
                                spriteRenderer.drawStringOutline("是否讀取進度", screenWidth - spriteRenderer.textWidth("是否讀取進度") >> 1, y + 10, rgb2, rgb1);
                            }
                            if (saveHeader == 0) {
                                int color = 0xff0000;
                                spriteRenderer.drawStringShadow("Empty", screenWidth - spriteRenderer.textWidth("Empty") >> 1, y3 + 20, color,     0);
                            }
                            else {
                                int dx = x + 24;
                                int dy = y3 + 12;
                                drawText("SCORE", dx + 4, dy - 2, 1);
                                drawNumber(dx + 75, dy - 2, savedState.score, 1);
                                drawText("STAGE", dx + 4, dy + 14, 1);
                                // Integer division, so level 7 shows as 3.
                                drawNumber(dx + 112, dy + 13, savedState.level / 2, 1);
                                drawText("CONTINUE", dx + 4, dy + 28, 1);
                                drawNumber(dx + 112, dy + 27, continueCount, 1);
                                // previewPlaced stops the preview sprite from being placed again on
                                // every frame; projectileCount is cleared before that single
                                // placement.
                                if (previewPlaced == 0) {
                                    projectileCount = 0;
                                    Projectile  e = new Projectile();
                                    e.act = new ActState();
                                    e.owner = new UnitStats();
                                    placeProjectile(e,69,0,dx + 102,dy + 50 + 8,24,0,0);
                                    previewPlaced = 1;
                                }
                                drawProjectiles(0,0,1);
                                DrawBuffer    imgPool = imageBank.loadImage(18);
                                spriteRenderer.drawImageRegion(imgPool, 17 , 0, 11, 18, dx + 114, dy + 34 + 8);
                                drawNumber(dx + 130, dy + 38 + 8, savedState.powerLevel, 0);
                                imgPool = imageBank.loadImage(18);
                                spriteRenderer.drawImageAt(imgPool, dx + 2, dy + 34 + 8);
                                drawNumber(dx + 36, dy + 38 + 8, savedState.bombs, 0);
                                dy += 62;
                                imgPool = imageBank.loadImage(19);
                                dx += 3;
                                // Bar widths are the value divided by 3, plus 11 pixels. hp
                                // 90 draws 41 pixels, and the 11-pixel cap below starts at that
                                // same right edge, dx + 41.
                                spriteRenderer.drawImageRegion(imgPool, 0, 0, savedState.maxHp / 3 + 11, 6, dx, dy);
                                spriteRenderer.drawImageRegion(imgPool, 0, 6, savedState.hp / 3 + 11, 4, dx, dy + 1);
                                spriteRenderer.drawImageRegion(imgPool, 0, 0, 11, 6, savedState.maxHp / 3 + (dx + 11), dy);
                            }
                            int yx = (screenWidth - spriteRenderer.textWidth("是 /否")) >> 1;
                            y += 30;
                            int yy = y + 3;
                            // plain text drawn straight onto the renderer's canvas
                            SpriteRenderer.textPaint.setColor(colorAccent & 0xffffff | SpriteRenderer.colorMask);
                            // Canvas.drawText takes a baseline y, so baselineOffset is added to
                            // the top coordinate. offsetX and offsetY shift view coordinates onto
                            // bufferCanvas.
                            SpriteRenderer.bufferCanvas.drawText("是/否", SpriteRenderer.offsetX + yx,
                                    SpriteRenderer.offsetY + yy + SpriteRenderer.baselineOffset, SpriteRenderer.textPaint);
                            // The chosen word is redrawn over the plain text. For the second
                            // choice, x skips the width of "是/".
                            if (yesNoIndex == 0) {
                                spriteRenderer.drawStringShadow("是", yx , yy, rgb2, rgb1);
                            }
                            else {
                                spriteRenderer.drawStringShadow("否",yx + spriteRenderer.textWidth("是/"),yy, rgb2, rgb1);
                            }
                        }
                    }
                    else {
                        spriteRenderer.drawStringOutline("資料讀取中...", screenWidth - spriteRenderer.textWidth("資料讀取中...") >> 1, y + 15,
                                spriteRenderer.makeColor(255, 0, 0),0);
                    }
                }
                else if (gameState == 1000) {
                    DrawBuffer    imgPool = imageBank.loadImage(69);

                    spriteRenderer.fillRectNormalized(0, 0, screenWidth, screenHeight, 0);
                    spriteRenderer.drawStringOutline("是",98, 110,
                            menuIndex == 0 ? spriteRenderer.makeColor(250, 250, 250) : spriteRenderer.makeColor(190, 190, 190) ,
                            menuIndex == 0 ? spriteRenderer.makeColor(250, 0, 0) :spriteRenderer.makeColor(102, 102, 102) );
                    spriteRenderer.drawStringOutline("否",98, 137,
                            menuIndex == 1 ? spriteRenderer.makeColor(250, 250, 250) : spriteRenderer.makeColor(190, 190, 190),
                            menuIndex == 1 ? spriteRenderer.makeColor(250, 0, 0) : spriteRenderer.makeColor(102, 102, 102));

                    int x = screenWidth - imgPool.getWidth() >> 1;
                    spriteRenderer.drawImageAt(imgPool,x, 20);
                    drawCursor(81, (menuIndex == 0 ? 0 : 27) + 100 - 10 + 20, 0, 0);

                    textBuffer.delete(0, textBuffer.length());
                    // difficulty must be 0, 1 or 2, since continuesLeft holds three entries and any
                    // other index throws.
                    textBuffer.append("接關次數 : ").append(continuesLeft[difficulty]);
                    spriteRenderer.drawStringOutline(textBuffer.toString(),screenWidth -
                            spriteRenderer.textWidth(textBuffer.toString()) >> 1 ,
                            190,
                            spriteRenderer.makeColor(253, 250, 5),
                            spriteRenderer.makeColor(253, 120, 1));

                }
                else if (gameState == 1500) {
                    drawGameOver();
                }
                else if (gameState == 3000) {
                    drawRanking();
                }
                else if (gameState == 700) {
                    // lastStageX 100 draws nothing here. 20 shows the connecting text; any other
                    // value shows the purchase prompt.
                    if (lastStageX != 100) {
                        // 168 pixels is the 14-unit square frame, centred in the view.
                        int	x = (SpriteRenderer.viewWidth - 168) / 2;
                        int	y = (SpriteRenderer.viewHeight - 168) / 2;
                        dialogBox.drawFrame(x, y, 14, 14, 0);
                        String str ;
                        if (lastStageX  == 20) {
                            str = "正在連線...";
                        }
                        else {
                            str = "是否購買完整版 ?";
                        }
                        x = SpriteRenderer.viewWidth - spriteRenderer.textWidth(str);
                        x /= 2;
                        spriteRenderer.drawStringOutline(str, x, 82, spriteRenderer.makeColor(255, 255, 255),spriteRenderer.makeColor(0, 0, 0));

                        spriteRenderer.drawStringOutline("是",43 + 73, 47 + 79,
                                bossKind == 0 ? spriteRenderer.makeColor(250, 250, 250) : spriteRenderer.makeColor(190, 190, 190) ,
                                bossKind == 0 ? spriteRenderer.makeColor(250, 0, 0) : spriteRenderer.makeColor(102, 102, 102) );
                        spriteRenderer.drawStringOutline("否",43 + 73, 84 + 79,
                                bossKind == 1 ? spriteRenderer.makeColor(250, 250, 250) : spriteRenderer.makeColor(190, 190, 190),
                                bossKind == 1 ? spriteRenderer.makeColor(250, 0, 0) : spriteRenderer.makeColor(102, 102, 102));
                        drawCursor(10 + 96, (bossKind == 0 ? 0 : 37) + 30 + 76 + 20,0,0);
                    }
                }
                else if (gameState == 800) {
                    // 120 by 72 pixels is the 10 by 6 unit frame, centred in the view.
                    int x = (SpriteRenderer.viewWidth - 120) / 2;
                    int y = (SpriteRenderer.viewHeight - 72) / 2;
                    dialogBox.drawFrame(x, y, 10, 6, 0);
                    x = (SpriteRenderer.viewWidth - spriteRenderer.textWidth("試玩結束.")) / 2;
                    y += 20 + 8;
                    spriteRenderer.drawStringOutline("試玩結束.", x, y, spriteRenderer.makeColor(255, 255, 255),spriteRenderer.makeColor(0, 0, 0));
                }
                else if (gameState == 9999) {
                    drawEnding();
                }
                else if (gameState == 5) {
                    drawFadeEffect();
                }
                else if (gameState >= 18) {
                    updateGame();
                    transition.draw();
                }
                // A second, independent chain. It runs after whichever scene the first chain drew,
                // in menuMode as well, so these cases act as overlays.
                if (gameState == 18) {
                    if (stageTitleStep < 20) {
                        // Only stageTitleStep 0, 10 and 11 paint anything. Other values below 20, and
                        // every value from 20 up, leave the scene drawn above untouched.
                        switch (stageTitleStep) {
                            case 0:
                                spriteRenderer.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                                break;
                            case 10:
                                spriteRenderer.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                                dialogBox.drawText();
                                break;
                            case 11:
                                spriteRenderer.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                                dialogBox.drawText();
                                break;
                        }
                    }
                }
                else if (gameState == 30) {
                    spriteRenderer.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                }
                else if (gameState == 71) {
                    // messageStep starts at -1, so the text stays hidden until it reaches 10.
                    if (messageStep >= 10) {
                        dialogBox.drawText();
                    }
                }
                else if (gameState == 200) {
                    drawStageClear();
                }
                else if (gameState == 1500) {
                    drawGameOver();
                }
            }
            else {
                // Only gameState 0 clears the screen. The loading text is drawn flush right, two
                // pixels above the bottom edge.
                if (gameState == 0) {
                    spriteRenderer.fillRectNormalized(0,0, screenWidth, screenHeight, 0);
                }
                int x = screenWidth - spriteRenderer.textWidth("資料載入中...");
                int y = screenHeight - SpriteRenderer.lineHeight - 2;
                spriteRenderer.drawStringOutline("資料載入中...",x,y,spriteRenderer.makeColor(250, 226, 0),
                        spriteRenderer.makeColor(204, 124, 0));
            }
            /** draw overlays **/
            if (overlayActs[0] == null) {
                for (int n = 0; n < overlayActs.length; n++) {
                    overlayActs[n] = new ActState();
                }
            }
            // Reset to the full 480x320 area so the effect layer does not use the 120,10,240,300
            // area set for the scene.
            spriteRenderer.setViewport(0,0,480, 320);
            if (showBackground) {
                DrawBuffer    imgPool = imageBank.loadImage(90);
                spriteRenderer.drawImageAt(imgPool, 0, 0);
            }
            for (int _i = 0; _i < engine.controlCount; _i++) {
                Snapshot snap = engine.controls[_i];
                int e = snap.flags;
                // skip snapshots that are not alive or have no action
                if ((!(((e & 0x80000000) != 0)) || (snap.id == 0))) continue;
                ActState spr = overlayActs[_i];
                // Bit 24 picks the frame rule. With it set, the snapshot frame is pushed on by 10
                // plus direction when any of flags 19 to 22 is set. Without it, the frame moves
                // on by one only when the snapshot's own state flag is set.
                if ((e & (1 << 24)) != 0) {
                    spr.actId = snap.id;
                    spr.actParam = snap.frame;
                    if (engine.hasFlag(19) || engine.hasFlag(20) || engine.hasFlag(21) || engine.hasFlag(22))
                        spr.actParam = snap.frame + 10 + snap.direction;
                    scriptRunner.run(spr, null);
                    drawNode(spr, snap.drawX, snap.drawY);
                } else {
                    spr.actId = snap.id;
                    spr.actParam = snap.frame;
                    if (engine.hasFlag(snap.keySlot)) spr.actParam++;
                    scriptRunner.run(spr, null);
                    drawNode(spr, snap.drawX, snap.drawY);
                }
            }
        }
        // Runs after all scene and effect drawing. Setting the state to 2 makes this copy happen
        // only once.
        if (bitmapState == 1) {
            // copy the back bitmap onto the front canvas once
            Canvas cp = SpriteRenderer.frontCanvas;
            if (cp != null && SpriteRenderer.backBitmap != null)  {
                cp.drawBitmap(SpriteRenderer.backBitmap, 0, 0, null);
            }
            bitmapState = 2;
        }
        // updateBanner runs only for frames that were actually drawn, so paused frames and frames
        // without a canvas do not advance it.
        spriteRenderer.present();
        updateBanner();

    }

    
	// Spawns the projectiles and effects of the given action for an actor.
	void setAction(UnitStats actor, int type) {    
		// Both vectors start at (0,0). The cases reuse them as scratch, and each case sets what it
		// reads before the first use.
		int[] offset1 = new int[2]; 
		int[] offset2 = new int[2]; 
		byte hitLeft = 0; 
		byte hitTop = 0; 
		byte hitRight = 0; 
		byte hitBottom = 0; 

		// Only types below 80 take their four box arguments from records; higher types pass
		// zeros.
		if (type < 80) {
			hitLeft = GameData.records[type][2]; 
			hitTop = GameData.records[type][4]; 
			hitRight = GameData.records[type][3]; 
			hitBottom = GameData.records[type][5]; 
		}
		// This reads the table row for every type, so records needs a row for each type passed
		// in. shotCooldown keeps its old value unless the low bit of flags is set and column 6
		// is positive.
		if (((actor.flags & 1) != 0) && (GameData.records[type][6] > 0)) {
			shotCooldown = GameData.records[type][6];
		}

		switch (type) {
		case 0: {
			// Every case allocates fresh Projectiles owned by the actor, each with its own ActState.
			// Types without a case, such as 45 or 52, spawn nothing.
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 34, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 33554695, 0, 0, null, 1);
		}
			break;
		case 1: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, 0, 16, null, 1);
		}
			break;
		case 2: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			UnitStats m = player.stats;

			// This is the midpoint of two of the player's fields plus their posX, for example
			// 10 and 30 give 20 + posX. It is passed as the point this effect is aimed at.
			int offsetX = ((m.hitLeft + m.hitRight) >> 1) + m.posX; 
			int offsetY = ((m.hitTop + m.hitBottom) >> 1) + m.posY;

			spawnProjectile(effect[0], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					offsetX, offsetY, 512 + ((GameData.classTable[actor.classId][15] == 0) ? 2 : 15), 0,
					0, null, 0);

			effect[0].alpha = 0;

			effect[0].flags = 0;
		}
			break;
		case 3: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			spawnProjectile(effect[0], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, 0, offset1[1], null, 1);

			// Both rotations take the same input, so effect[2] is the mirror image of effect[1] (x
			// negated), giving a centre shot plus two at plus and minus 30.
			rotatePoint(offset1[0], offset1[1], offset2, 30); 
			spawnProjectile(effect[1], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 30);
			spawnProjectile(effect[2], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 4: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			spawnProjectile(effect[0], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, 0, offset1[1], null, 1);

			// Both side shots negate x, so they lean the same way at 20 and 40 instead of
			// mirroring each other.
			rotatePoint(offset1[0], offset1[1], offset2, 20);
			spawnProjectile(effect[1], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, -offset2[0], offset2[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 40);
			spawnProjectile(effect[2], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 5: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			spawnProjectile(effect[0], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, 0, offset1[1], null, 1);

			// Both side shots keep x positive, so this fan leans the opposite way from case 4.
			rotatePoint(offset1[0], offset1[1], offset2, 20);
			spawnProjectile(effect[1], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 40);
			spawnProjectile(effect[2], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

		}
			break;
		case 6: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			// Only the mirrored pair is fired, with no centre shot.
			rotatePoint(offset1[0], offset1[1], offset2, 30);
			spawnProjectile(effect[0], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			spawnProjectile(effect[1], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 7:
		case 8:
		case 9: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 31, 0, actor.posX, actor.posY - 10, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 515, 0, 16, null, 1);

			// Types 7, 8 and 9 map to flags 10, 11 and 12.
			effect[0].flags = (short) (type + 3);
		}
			break;
		case 10: {

			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;

			rotatePoint(offset1[0], offset1[1], offset2, 45);
			spawnProjectile(effect[0], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			for (i = 1; i < effect.length; ++i) {
				// offset2 is rotated in place, so the turns add up: the four shots sit at 45,
				// 45+90=135, 135+180=315 and 315+270=585 from the starting vector, not at evenly
				// added steps from it.
				rotatePoint(offset2[0], offset2[1], offset2, i * 90);
				spawnProjectile(effect[i], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}

		}
			break;
		case 11: {

			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;

			spawnProjectile(effect[0], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset1[0], offset1[1], null, 1);

			for (i = 1; i < effect.length; ++i) {
				// Unlike case 10, each shot is rotated from the unchanged offset1, so the angles
				// are exactly 90, 180 and 270 from the first shot.
				rotatePoint(offset1[0], offset1[1], offset2, i * 90);
				spawnProjectile(effect[i], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}

		}
			break;
		case 12: {

			Projectile[] effect = new Projectile[8]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;

			spawnProjectile(effect[0], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset1[0], offset1[1], null, 1);

			int radius = 45;
			for (i = 1; i < effect.length; ++i, radius += 45) { 
				rotatePoint(offset1[0], offset1[1], offset2, radius);
				spawnProjectile(effect[i], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}

		}
			break;
		case 13: {

			Projectile[] effect = new Projectile[16]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, 16, 0, null, 1);

			offset1[0] = 16; offset1[1] = 0;
			int radius = 225; 
			for (i = 1; i < effect.length; i++) { 
				// radius is in tenths and integer division truncates, so the fifteen turns are 22,
				// 45, 67, 90, ... rather than exact 22.5 steps.
				rotatePoint(offset1[0], offset1[1], offset2, radius / 10);
				radius += 225;
				spawnProjectile(effect[i], 21, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}
		}
			break;
		case 14: {

			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			UnitStats p = player.stats;
			int offsetX = ((p.hitLeft + p.hitRight) >> 1) + p.posX;
			int offsetY = ((p.hitTop + p.hitBottom) >> 1) + p.posY;

			spawnProjectile(effect[0], 3, 0, actor.posX + 8, actor.posY + 3, hitLeft, hitTop, hitRight,
					hitBottom, offsetX, offsetY, 514, 0, 0, null, 0);
			// The two shots start 8 to either side and aim at the same player point.
			effect[0].alpha = 10;
			spawnProjectile(effect[1], 3, 0, actor.posX - 8, actor.posY + 3, hitLeft, hitTop, hitRight,
					hitBottom, offsetX, offsetY, 514, 0, 0, null, 0);
			effect[1].alpha = 10;

		}
			break;
		case 15:
		case 16: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			spawnProjectile(effect[0], 48, 1, actor.posX, actor.posY + 5, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, 0, 16, null, 1);
		}
			break;
		case 17: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			byte[] params = GameData.options;
			int[] dirs = new int[6];
			// Multiplying by 10 before halving keeps the half-step for odd values: params[8] = 5
			// gives 25, and 25/10 = 2 once it is divided back.
			dirs[0] = params[8] * 10 / 2;
			dirs[1] = 0;
			dirs[2] = -(params[8] * 10) / 2;
			dirs[3] = params[8] * 10;
			dirs[4] = -(params[8] * 10);
			dirs[5] = -(params[8] * 10) / 2;

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}

			// ability2 cycles through dirs 0..5 and has to be within that range on entry. Only
			// negatives are reset. With params[8] = 20, dirs is {100, 0, -100, 200, -200, -100},
			// which gives angles 10, 0, -10, 20, -20, -10.
			rotatePoint(0, 16, offset2, dirs[actor.ability2] / 10);
			spawnProjectile(effect[0], 47, 0, actor.posX, actor.posY + 8, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 526, offset2[0], offset2[1], null, 1);

			// After the sixth call the index goes back to 0, so the fan repeats every six calls.
			if (++actor.ability2 >= 6) { 
				actor.ability2 = 0;
			}
		}
			break;
		case 18: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			// These start at (-80, -80), outside the top-left corner of the screen.
			spawnProjectile(effect[0], 48, 0, -80, -80, hitLeft, hitTop, hitRight, hitBottom, 0, 0, 33554698, 0, 16, null, 0);
		}
			break;
		case 19: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 49, 0, -80, -80, hitLeft, hitTop, hitRight, hitBottom, 0, 0, 33816843, 0, 16, null, 0);
		}
			break;
		case 20: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[1] = -16;
			spawnProjectile(effect[0], 27, 0, actor.posX, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, offset1[1], null, 1);

			// Side shots tilt 10 from straight up and mirror in x, but they start at +8 and -6, so
			// the pair sits off-centre.
			rotatePoint(0, offset1[1], offset2, 10);
			spawnProjectile(effect[1], 27, 0, actor.posX + 8, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, offset2[0], offset2[1], null, 1);

			spawnProjectile(effect[2], 27, 0, actor.posX - 6, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 21: {
			Projectile[] effect = new Projectile[5]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 27, 0, actor.posX, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
			rotatePoint(0, -16, offset2, 10);
			spawnProjectile(effect[1], 27, 0, actor.posX + 8, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[2], 27, 0, actor.posX - 6, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, -offset2[0], offset2[1], null, 1);
			rotatePoint(0, -16, offset2, 30);
			spawnProjectile(effect[3], 27, 0, actor.posX + 10, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[4], 27, 0, actor.posX - 8, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, -offset2[0], offset2[1], null, 1);

		}
			break;
		case 22: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			// The offsets reduce to posX - 1 and posY - 26.
			spawnProjectile(effect[0], 0, 7, actor.posX - 4 + 3, actor.posY - 36 + 10, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 23: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 0, 7, actor.posX + 2, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[1], 0, 7, actor.posX - 6, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 24: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 40, 0, actor.posX, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 25: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 40, 0, actor.posX, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[1], 0, 7, actor.posX - 3 + 3, actor.posY - 36 + 10, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 26: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 40, 0, actor.posX, actor.posY - 36 + 4, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
			// The side shots end up at posX + 7 and posX - 8, 34 above the actor.
			spawnProjectile(effect[1], 0, 7, actor.posX + 4 + 3, actor.posY - 44 + 10, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[2], 0, 7, actor.posX - 12 + 1 + 3, actor.posY - 44 + 10,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 27: {
			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 40, 0, actor.posX + 6 - 3, actor.posY - 36 + 4, hitLeft, hitTop,
					hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[1], 40, 0, actor.posX - 2 - 3, actor.posY - 36 + 4, hitLeft, hitTop,
					hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			// The left and right extras reduce to posX + 10 and posX - 13.
			spawnProjectile(effect[2], 0, 7, actor.posX + 4 + 8 - 2 + 3 - 3, actor.posY - 44 + 10, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[3], 0, 7, actor.posX - 12 - 4 + 2 + 1 + 3 - 3, actor.posY - 44 + 10,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 28: {
			Projectile[] effect = new Projectile[5]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 40, 0, actor.posX + 2 - 3, actor.posY - 36 - 11, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[1], 40, 0, actor.posX + 6 - 3, actor.posY - 36 + 4, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[2], 40, 0, actor.posX - 2 - 3, actor.posY - 36 + 4, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[3], 0, 7, actor.posX + 4 + 8 - 2 + 3 - 3, actor.posY - 44 + 10,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			// This reduces to posX - 14, one pixel further out than in case 27.
			spawnProjectile(effect[4], 0, 7, actor.posX - 12 - 4 + 2 + 3 - 3, actor.posY - 44 + 10,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 29: {
			Projectile[] effect = new Projectile[6]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 40, 0, actor.posX + 2 - 3, actor.posY - 36 - 11, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[1], 40, 0, actor.posX + 6 - 3, actor.posY - 36 + 4, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[2], 40, 0, actor.posX - 2 - 3, actor.posY - 36 + 4, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[3], 0, 7, actor.posX + 4 + 8 - 2 + 3 - 3, actor.posY - 44 + 10,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[4], 0, 7, actor.posX - 12 - 4 + 2 + 3 - 3, actor.posY - 44 + 10,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 30:
		case 31: {
			Projectile[] effect = new Projectile[7]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 40, 0, actor.posX + 2 - 3, actor.posY - 36 - 11, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[1], 40, 0, actor.posX + 6 - 3, actor.posY - 36 + 4, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[2], 40, 0, actor.posX - 2 - 3, actor.posY - 36 + 4, hitLeft,
					hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			// The side extras reduce to posX + 12 and posX - 16, the widest of the 27-31
			// family.
			spawnProjectile(effect[3], 0, 7, actor.posX + 4 + 8 + 3 - 3, actor.posY - 44 + 10,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			spawnProjectile(effect[4], 0, 7, actor.posX - 12 - 4 + 3 - 3, actor.posY - 44 + 10,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
		}
			break;
		case 32: {

			Projectile[] effect = new Projectile[6]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 27, 0, actor.posX, actor.posY - 36, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 258, 0, -16, null, 1);
			rotatePoint(0, -16, offset2, 10);
			spawnProjectile(effect[1], 27, 0, actor.posX + 8, actor.posY - 36, hitLeft, hitTop,
					hitRight, hitBottom, 0, 0, 258, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[2], 27, 0, actor.posX - 6, actor.posY - 36, hitLeft, hitTop,
					hitRight, hitBottom, 0, 0, 258, -offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[3], 27, 0, actor.posX, actor.posY - 36, hitLeft, hitTop,
					hitRight, hitBottom, 0, 0, 258, 0, -16, null, 1);
			rotatePoint(0, -16, offset2, 10);
			spawnProjectile(effect[4], 27, 0, actor.posX + 8, actor.posY - 36, hitLeft, hitTop,
					hitRight, hitBottom, 0, 0, 258, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[5], 27, 0, actor.posX - 6, actor.posY - 36, hitLeft, hitTop,
					hitRight, hitBottom, 0, 0, 258, -offset2[0], offset2[1], null, 1);
			for (i = 3; i < 6; i++) {
				effect[i].alpha = 1; 
			}

		}
			break;
		case 33: {

			Projectile[] effect = new Projectile[10]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] dirs = { 0, 10, -10, 30, -30 };
			int[] offsetX = { 0, 8, -6, 10, -8 };
			offset1[0] = 0;
			offset1[1] = -16;
			for (i = 0; i < effect.length; ++i) {

				// The ten shots reuse the five-entry angle and x tables twice through i % 5.
				rotatePoint(offset1[0], offset1[1], offset2, dirs[i % 5]); 

				spawnProjectile(effect[i], 27, 0, offsetX[i % 5] + actor.posX,
						actor.posY - 36, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
						258, offset2[0], offset2[1], null, 1);
				// i / 5 gives alpha 0 to the first wave of five and 1 to the second, matching the
				// angle pattern (i % 5).
				effect[i].alpha = (byte) (i / 5); 
			}
		}
			break;
		case 34: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			spawnProjectile(effect[0], 1, 24, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 16645, 0, 0, null, 1);
		}
			break;
		case 35: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			spawnProjectile(effect[0], 1, 24, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 8453, 0, 0, null, 1);
			spawnProjectile(effect[1], 1, 24, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 16645, 0, 0, null, 1);
		}
			break;
		case 36: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			spawnProjectile(effect[0], 1, 23, actor.posX, actor.posY - 32, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 16646, 0, 0, null, 1);
		}
			break;
		case 37: {

			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 1, 23, actor.posX + 16, actor.posY - 32, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 16646, 0, 0, null, 1);
			spawnProjectile(effect[1], 1, 23, actor.posX - 16, actor.posY - 32, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 8454, 0, 0, null, 1);
		}
			break;
		case 38: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}

			// ability2 is an angle in tenths that steps 450 per call and wraps at 3600. The shots
			// therefore turn by 0, -45, -90, ... -315 on successive calls.
			rotatePoint(-16, -16, offset2, -actor.ability2 / 10);
			spawnProjectile(effect[0], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[1], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[1].alpha = 1;

			// After the negative reset above, this test always holds, so the step is applied on
			// every call.
			if (actor.ability2 >= 0) {
				actor.ability2 += 450; 
			}

			if (actor.ability2 >= 3600) { 
				actor.ability2 = 0;
			}
		}
			break;
		case 39: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			UnitStats p = player.stats;
			int offsetX = ((p.hitLeft + p.hitRight) >> 1) + p.posX;
			int offsetY = ((p.hitTop + p.hitBottom) >> 1) + p.posY;
			spawnProjectile(effect[0], 28, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom, offsetX,
					offsetY, 514, 0, 0, null, 0);

		}
			break;
		case 40: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = 16; 
			spawnProjectile(effect[0], 30, 5, actor.posX, actor.posY - 4, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 66050, offset2[0], offset2[1], null, 1);
		}
			break;
		case 41: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = 16; 

			spawnProjectile(effect[0], 30, 6, actor.posX + 1, actor.posY - 8, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 66057, offset2[0], offset2[1], null, 1);
		}
			break;
		case 42: {

			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = 16; 
			spawnProjectile(effect[0], 22, 0, actor.posX - 4, actor.posY, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[1], 22, 0, actor.posX - 4, actor.posY, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[1].alpha = 1;

			spawnProjectile(effect[2], 22, 0, actor.posX + 4, actor.posY, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[3], 22, 0, actor.posX + 4, actor.posY, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[3].alpha = 1;

		}
			break;
		case 43: {

			Projectile[] effect = new Projectile[9]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] dirs = { 0, 45, -45 };
			int[] offsetX = { 0, 6, -6 };
			for (i = 0; i < 3; ++i) {
				rotatePoint(0, 16, offset2, dirs[i]); 

				// Nine effects form three triples, one triple per direction. Slot 0 of each triple
				// uses sprite 28, and slots 1 and 2 use sprite 22 with alpha 1 and 2.
				spawnProjectile(effect[i * 3 + 0], 28, 0, actor.posX + offsetX[i] + 1,
						actor.posY, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
						514, offset2[0], offset2[1], null, 1);

				spawnProjectile(effect[i * 3 + 1], 22, 0, offsetX[i] + actor.posX, actor.posY,
						hitLeft, hitTop, hitRight, hitBottom, 0, 0,
						514, offset2[0], offset2[1], null, 1);
				effect[i * 3 + 1].alpha = 1; 

				spawnProjectile(effect[i * 3 + 2], 22, 0, offsetX[i] + actor.posX, actor.posY,
						hitLeft, hitTop, hitRight, hitBottom, 0, 0,
						514, offset2[0], offset2[1], null, 1);
				effect[i * 3 + 2].alpha = 2; 
			}
		}
			break;
		case 44: {

			Projectile[] effect = new Projectile[15]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] dirs = { 0, 225, 450, -225, -450 };
			int[] offsetX = { 0, 6, 8, -6, -8 };
			for (i = 0; i < 5; ++i) {

				// Division truncates toward zero, so 225 and -225 become 22 and -22, and 450 and
				// -450 become 45 and -45.
				rotatePoint(0, 16, offset2, dirs[i] / 10); 

				spawnProjectile(effect[i * 3 + 0], 28, 0, actor.posX + offsetX[i] + 1,
						actor.posY, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
						514, offset2[0], offset2[1], null, 1);

				spawnProjectile(effect[i * 3 + 1], 22, 0, offsetX[i] + actor.posX, actor.posY,
						hitLeft, hitTop, hitRight, hitBottom, 0, 0,
						514, offset2[0], offset2[1], null, 1);
				effect[i * 3 + 1].alpha = 1; 

				spawnProjectile(effect[i * 3 + 2], 22, 0, offsetX[i] + actor.posX, actor.posY,
						hitLeft, hitTop, hitRight, hitBottom, 0, 0,
						514, offset2[0], offset2[1], null, 1);
				effect[i * 3 + 2].alpha = 2; 
			}

		}
			break;
		case 46: {
			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = 16;

			spawnProjectile(effect[0], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[1], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			effect[1].alpha = 1; 
		}
			break;
		case 47: {

			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			UnitStats p = player.stats;
			int offsetX = ((p.hitLeft + p.hitRight) >> 1) + p.posX;
			int offsetY = ((p.hitTop + p.hitBottom) >> 1) + p.posY;

			// offset2 is handed to this call and the next two read offset2 only after it returns,
			// so this call has to stay first.
			spawnProjectile(effect[0], 28, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					offsetX, offsetY, 514, 0, 0, offset2, 0);

			spawnProjectile(effect[1], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[1].alpha = 1;

			spawnProjectile(effect[2], 22, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			effect[2].alpha = 2;

		}
			break;
		case 48: {

			Projectile[] effect = new Projectile[6]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] dirs = { 0, 20, -20 };
			int[] offsetX = { 0, 4, -4 };
			int[] sides = { 16, -16 };

			offset1[0] = 0;
			offset1[1] = 16;
			for (int side = 0; side < 2; side++) {
				for (i = 0; i < 3; i++) {
					rotatePoint(offset1[0], offset1[1], offset2, dirs[i]);
					// Two groups of three, one at x+16 and one at x-16, each fanned at 0, 20 and
					// -20 around (0,16).
					spawnProjectile(effect[side * 3 + i], 24, 0, actor.posX + offsetX[i] + sides[side], actor.posY,
							hitLeft, hitTop, hitRight, hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
				}
			}

		}
			break;
		case 49: {

			Projectile[] effect = new Projectile[4]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}

			// The parity of ability2 picks the starting angle, so successive calls alternate
			// between 0 and 45. ability2 then goes up by one on every call.
			if ((actor.ability2 & 0x01) == 0) {
				rotatePoint(offset1[0], offset1[1], offset2, 0);
			} else {
				rotatePoint(offset1[0], offset1[1], offset2, 45);
			}
			++actor.ability2;

			spawnProjectile(effect[0], 24, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);
			for (i = 1; i < effect.length; i++) {
				// This rotates offset2 in place, so angles add up as in case 10: start, +90, +180
				// more, +270 more. Only the starting vector changes with the parity of ability2.
				rotatePoint(offset2[0], offset2[1], offset2, i * 90);
				spawnProjectile(effect[i], 24, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight,
						hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			}
		}
			break;
		case 50: {
			Projectile[] effect = new Projectile[8]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 16;
			offset1[1] = 0;
			int radius = 0;

			for (i = 0; i < effect.length; i++, radius += 45) { 
				rotatePoint(offset1[0], offset1[1], offset2, radius);
				spawnProjectile(effect[i], 24, 0, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
						0, 0, 514, offset2[0], offset2[1], null, 1);
			}

		}
			break;
		case 51: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] dirs = { 225, 450, 900, 1350, 1575 };
			int[] offsetX = { 32, 24, 4, -12, -36 };
			int[] offsetY = { -22, -6, 4, 10, 4 };

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}

			// ability2 selects one row of the dirs/offsetX/offsetY tables per call, so successive
			// calls step through a fixed sequence of angle and position. Negatives are reset to 0
			// first.
			rotatePoint(16, 0, offset2, dirs[actor.ability2] / 10);
			spawnProjectile(effect[0], 43, 0, offsetX[actor.ability2] + actor.posX,
					offsetY[actor.ability2] + actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			if (actor.ability2 >= 0 && ++actor.ability2 > 4) {
				actor.ability2 = 4;
			}

		}
			break;
		case 53: {

			Projectile[] effect = new Projectile[7]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] offsetX = { 0, 0, 0, 0, 0, 0, 0 };
			int[] offsetY = { 0, 0, 0, 0, 0, 0, 0 };
			int radius = -675;
			offset1[0] = 0;
			offset1[1] = 16;

			for (i = 0; i < effect.length; i++, radius += 225) {
				// radius runs from -675 to 675 in steps of 225, giving turns of -67, -45, -22, 0,
				// 22, 45, 67. Each shot also uses its own sprite, 21 through 27.
				rotatePoint(offset1[0], offset1[1], offset2, radius / 10);
				spawnProjectile(effect[i], i + 21, 0, actor.posX + offsetX[i], actor.posY + offsetY[i],
						hitLeft, hitTop, hitRight, hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);
			}
		}
			break;
		case 54: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			spawnProjectile(effect[0], 32, 0, actor.posX + 12, actor.posY + 14, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 33282, offset1[0], offset1[1], null, 1);
		}
			break;
		case 56: {

			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] dirs = { 0, 30, -30 };
			int[] offsetX = { 0, -24, 24 };

			for (i = 0; i < effect.length; ++i) {

				rotatePoint(0, 16, offset2, dirs[i]); 

				spawnProjectile(effect[i], 51, 0, actor.posX + offsetX[i], 
						actor.posY, hitLeft, hitTop, hitRight, hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);

			}

		}
			break;
		case 57: {

			Projectile[] effect = new Projectile[5]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] dirs = { 0, 30, 60, -30, -60 };
			int[] offsetX = { 0, -10, -24, 10, 24 };

			for (i = 0; i < effect.length; i++) {

				rotatePoint(0, 16, offset2, dirs[i]); 

				spawnProjectile(effect[i], 51, 0, actor.posX + offsetX[i], 
						actor.posY, hitLeft, hitTop, hitRight, hitBottom, 0, 0, 514, offset2[0], offset2[1], null, 1);

			}

		}
			break;
		case 58: {

			// One strip is spawned per 16 pixels of screen height, for example 480 gives 30. A
			// screen shorter than 16 gives an empty array and nothing is drawn.
			Projectile[] effect = new Projectile[screenHeight / 16]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			for (i = 0; i < effect.length; ++i) {
				// Strips stack downward 16 pixels apart, starting 27 below the actor.
				spawnProjectile(effect[i], 35, 1, actor.posX - 3, 
						i * 16 + (actor.posY + 27), hitLeft, hitTop, hitRight, hitBottom, 0, 0, 66056,
						0, 0, null, 0);
			}

		}
			break;
		case 61: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset2[0] = 0;
			offset2[1] = -16;
			spawnProjectile(effect[0], 45, 0, actor.posX, 
					actor.posY - 32, hitLeft, hitTop, hitRight, hitBottom, 0, 0, 66060,
					offset2[0], offset2[1], null, 1);
		}
			break;
		case 62: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			offset2[0] = 0;
			offset2[1] = 16;

			spawnProjectile(effect[0], 45, 1, actor.posX + 1, actor.posY + 14, hitLeft, hitTop, hitRight,
					hitBottom, 0, 0, 66057, offset2[0], offset2[1], null, 1);
		}
			break;
		case 63: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int[] dirs = { 225, -225, -450, 450 };
			int[] offsetX = { -8, 28, 18, -30 };
			int[] offsetY = { 36, 18, 18, 10 };

			if (actor.ability2 < 0) {
				actor.ability2 = 0;
			}
			// Same per-call stepping as case 51, with four-entry tables indexed by ability2.
			rotatePoint(0, 16, offset2, dirs[actor.ability2] / 10);
			spawnProjectile(effect[0], 44, 0, offsetX[actor.ability2] + actor.posX, 
					offsetY[actor.ability2] + actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			if (actor.ability2 >= 0 && ++actor.ability2 > 3) { 
				actor.ability2 = 3;
			}

		}
			break;
		case 64: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			// Bit 0 of shotLatches works as a once-only latch. The shot is spawned only if the
			// bit is clear, and the bit stays set afterwards, so later calls spawn nothing until
			// the bit is cleared elsewhere. The effect array is allocated either way.
			if ((shotLatches & 0x01) == 0) {
				shotLatches |= 0x01;

				spawnProjectile(effect[0], 41, 0, actor.posX - 14, actor.posY - 24 + 10, hitLeft, hitTop,
						hitRight, hitBottom, 0, 0, 2308, 0, -16, null, 1);
			}
		}
			break;
		case 65: {

			Projectile[] effect = new Projectile[2]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			if ((shotLatches & 0x01) == 0) {
				shotLatches |= 0x01;
				spawnProjectile(effect[0], 41, 0, actor.posX - 14, actor.posY - 24 + 10, hitLeft, hitTop,
						hitRight, hitBottom, 0, 0, 2308, 0, -16, null, 1);
			}

			// Bit 1 latches the right-hand shot on its own, so either side can fire while the
			// other is still latched.
			if ((shotLatches & 0x02) == 0) {
				shotLatches |= 0x02;
				// This reduces to posX + 16, mirroring the -14 shot above.
				spawnProjectile(effect[1], 41, 0, actor.posX + 16 + 2 - 4 + 2, actor.posY - 24 + 10, hitLeft, hitTop,
						hitRight, hitBottom, 0, 0, 4356, 0, -16, null, 1);
			}
		}
			break;
		case 66: {
			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = 16;

			spawnProjectile(effect[0], 10, 14, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, 0, offset1[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 30);
			spawnProjectile(effect[1], 10, 14, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, offset2[0], offset2[1], null, 1);

			rotatePoint(offset1[0], offset1[1], offset2, 30);
			spawnProjectile(effect[2], 10, 14, actor.posX, actor.posY, hitLeft, hitTop, hitRight, hitBottom,
					0, 0, 514, -offset2[0], offset2[1], null, 1);
		}
			break;
		case 67: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			offset2[0] = 0;
			offset2[1] = -96;
			// The x position moves 8 pixels per step of ability4, for example ability4 3 gives
			// posX + 24.
			placeProjectile(effect[0], 1, 29, (actor.ability4 << 3) + actor.posX, actor.posY,
					35782934, offset2[0], offset2[1]);
			effect[0].layer = 0;
			effect[0].flags = actor.ability2;
			// This copies posY as it stands after placeProjectile, so it has to stay below that
			// call.
			effect[0].hitLeft = effect[0].posY;
			// The byte cast wraps once ability4 exceeds 63.
			effect[0].alpha = (byte) (actor.ability4 * 2);
			effect[0].life = 22;
		}
			break;
		case 68: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			placeProjectile(effect[0], actor.effect.actId, actor.effect.actParam, actor.posX,
					actor.posY, 42205463, 0, 0);
			effect[0].life = 3;
		}
			break;
		case 69: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			spawnProjectile(effect[0], 1, 23, actor.posX,
					actor.posY - actor.effect.height, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					73986, 0, -16, null, 1);
		}
			break;
		case 70: {

			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = -16;
			spawnProjectile(effect[0], 1, 23, actor.posX,
					actor.posY - actor.effect.height, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					73986, offset1[0], offset1[1], null, 1);
			// The centre shot uses 73986, and the two shots at plus and minus 30 use 65794.
			rotatePoint(offset1[0], offset1[1], offset2, 30);

			spawnProjectile(effect[1], 1, 23, actor.posX,
					actor.posY - actor.effect.height, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					65794, offset2[0], offset2[1], null, 1);
			spawnProjectile(effect[2], 1, 23, actor.posX,
					actor.posY - actor.effect.height, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					65794, -offset2[0], offset2[1], null, 1);
		}
			break;
		case 71: {
			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}
			spawnProjectile(effect[0], 1, 24, actor.posX,
					actor.posY - actor.effect.height, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					73986, 0, -16, null, 1);
		}
			break;
		case 72: {

			Projectile[] effect = new Projectile[3]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			offset1[1] = -16;
			spawnProjectile(effect[0], 1, 24, actor.posX,
					actor.posY - actor.effect.height, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					73986, offset1[0], offset1[1], null, 1);
			rotatePoint(offset1[0], offset1[1], offset2, 30);
			spawnProjectile(effect[1], 1, 24, actor.posX, actor.posY - actor.effect.height,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 65794, offset2[0],
					offset2[1], null, 1);
			spawnProjectile(effect[2], 1, 24, actor.posX, actor.posY - actor.effect.height,
					hitLeft, hitTop, hitRight, hitBottom, 0, 0, 65794, -offset2[0],
					offset2[1], null, 1);
		}
			break;
		case 73: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			offset1[0] = 0;
			// The speed is (r + 8) * -16, so r = 1 gives -144, pointing straight up before the
			// random tilt.
			offset1[1] = (nextRandom(3) + 5 + 3) * -16;
			// The tilt magnitude comes from nextRandom(30) and the sign from a separate coin flip.
			// A magnitude of 0 leaves the shot vertical whatever the sign.
			rotatePoint(offset1[0], offset1[1], offset2,
					nextRandom(30) * ((nextRandom(2) & 1) == 0 ? -1 : 1));
			int startX = nextRandom(screenWidth);
			// The shot starts 42 pixels below the bottom edge at a random x.
			int startY = screenHeight + 42;
			spawnProjectile(effect[0], 0, 28, startX, startY, 0, 0, 0, 0, 0, 0,
					33816834, offset2[0], offset2[1], null, 1);
		}
			break;
		case 74: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			// The sprite id falls as value6 rises, for example value6 0 gives 67 and value6 3
			// gives 64.
			int t_id = 3 - actor.value6 + 64;
			spawnProjectile(effect[0], t_id, 0, actor.value4 + actor.posX, actor.value5 + actor.posY,
					0, 0, 0, 0, 0, 0, 33816853, 0, 0, null, 1);
		}
			break;
		case 75: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int movFlg = 0x0;
			// A gold value of 65 is a special case: it adds bit 24 to the flags and uses layer 99.
			// Any other value is copied straight into layer.
			if (player.gold == 65) {
				movFlg = 16777216;
			}
			// This effect is placed at the player's position, not at the actor's.
			spawnProjectile(effect[0], 1, 27, player.stats.posX, 
					player.stats.posY, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					movFlg | 0x400114, 0, 0, null, 1);
			short gold = player.gold;
			if (gold == 65) {
				effect[0].layer = 99;
			} else {
				// The byte cast wraps: gold values above 127 become negative layers.
				effect[0].layer = (byte) gold;
			}
		}
			break;
		case 76: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			// This starts 50 pixels past the right edge and moves left at -16, at mid-screen
			// height less 13.
			spawnProjectile(effect[0], 1, 26, screenWidth + 50, 
					screenHeight / 2 - 13, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					33554707, -16, 0, null, 1);
		}
			break;
		case 78: {

			Projectile[] effect = new Projectile[40]; // 描画オブジェクトの生成
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			for (i = 0; i < effect.length; i++) {

				int angVar = actor.ability4;
				// Forty points are placed i*9 apart: 0, 9, ... 351. Each one is then aimed back at
				// (posX, posY + value3) by computeVelocity.
				computeOffset(angVar, 0, offset2, i * 9, actor.ability4 + nextRandom(20));
				// The start position is kept in posX/posY so that the velocity and the draw
				// call below both use the same point. Keep this order: position first, velocity
				// from it second, draw third.
				effect[i].posX = (short) (offset2[0] + actor.posX);
				effect[i].posY = (short) (offset2[1] + actor.posY + actor.value3);

				computeVelocity(effect[i].posX, effect[i].posY,
						actor.posX, actor.value3 + actor.posY, offset2);
				spawnProjectile(effect[i], actor.value1, actor.value2, effect[i].posX,
						effect[i].posY, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
						33554705, offset2[0], offset2[1], null, 1);

				int velCoeff = nextRandom(6) + 6;
				// offset2 still holds the computeVelocity result here: spawnProjectile receives its
				// elements by value and null as its array argument. With velCoeff 8 and a step of
				// (2,-3), stepX/stepY become (16,-24).
				effect[i].stepX = offset2[0] * velCoeff;
				effect[i].stepY = offset2[1] * velCoeff;

			}
		}
			break;
		case 79: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			spawnProjectile(effect[0], 38, 2, actor.posX, 
					actor.posY, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					33554960, 0, 0, null, 0);
		}
			break;
		case 80: {

			Projectile[] effect = new Projectile[1]; 
			int i = 0;
			while (i < effect.length) {
				effect[i] = new Projectile();
				effect[i].owner = actor;
				effect[i].act = new ActState();
				i++;
			}

			int offsetX = 0, offsetY = 0;
			if (actor.slot0 > 0) {
				// Jitter applies only when slot0 is positive. The x range is width/2 -
				// width/4 with a random sign, for example width 40 gives nextRandom(10).
				// The y range is height - height/2, for example 30 gives 15.
				offsetX = nextRandom((actor.effect.width >> 1) - (actor.effect.width >> 2))
						* (nextRandom(2) != 0 ? -1 : 1);
				offsetY = nextRandom(actor.effect.height - (actor.effect.height >> 1));
			}
			spawnProjectile(effect[0], 38, 0, offsetX + actor.posX, 
					actor.posY - offsetY, hitLeft, hitTop, hitRight, hitBottom, 0, 0,
					34734354, 0, 0, null, 1);
			if (actor.slot0 > 0) {
				// The random alpha is also applied only when the jitter branch ran.
				effect[0].alpha = (byte) nextRandom(20);
			}

		}
			break;
		default:

			break;
		}
	}

	
	/**
	 * Moves posX left by 8 per pair of characters so the text is centred: 5 characters shift
	 * it by 16. The same unit is reused for every character, and each character is cut to its low
	 * 8 bits.
	 */
	void showText(String text, UnitStats unit) {
		unit.posX -= (text.length() / 2 * 8);
		for (int index = 0; index < text.length(); index++) {
			unit.ability2 = (short) (byte) text.charAt(index);
			unit.ability4 = (short) index;
			unit.slot2 = 67;
			setAction(unit, 67);
		}
	}

	/**
	 * The layout is set to 480x320 whatever the surface size. Errors while updating the banner are
	 * ignored so a resize always completes.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.activity.screenWidth = width;
		this.activity.screenHeight = height;
		this.spriteRenderer.init(width, height, 480, 320, true);
		this.spriteRenderer.setViewport(0, 0, 480, 320);
		this.spriteRenderer.measureFont(20, false);

		try {
			if (this.ads != null) {
				this.spriteRenderer.setTopMargin(0);
				if (this.ads.isBannerShown()) {
					// At bannerState 3 or more the banner is hidden and no margin is kept.
					if (this.ads.bannerState >= 3) {
						this.ads.hideBannerAsync();
						this.spriteRenderer.setTopMargin(0);
					} else {
						this.spriteRenderer.setTopMargin(this.bannerMargin);
					}
				} else {
					this.spriteRenderer.setTopMargin(0);
				}
			}
		} catch (Exception e) {
		}

	}
		
		
	/**
	 * The loop thread is static, so it is created once and shared; it is started only while visibilityState
	 * is 1.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (gameThread == null ) {
			this.holder = this.getHolder();
			this.holder.addCallback(this);
			gameThread = new GameLoopThread(this);
		}

		if (this.visibilityState == 1) {
			gameThread.start();
			this.onVisibilityChange(2);
		}
	}
	
	
	int addUnit(byte[] data, int kind) {

		// When the table is full, the caller gets -1 and nothing is written.
		if (unitCount >= 256) {
			return -1;
		}
		int[] extra = new int[4];
	
		// Byte 13 becomes the high byte of a 16-bit flag word; the +256 & 255 turns the signed
		// byte into 0..255, so -128 gives 0x8000. A row with bit 0x02 of byte 12 is dropped when
		// difficulty is 0 and 0x100 is clear, or when difficulty is 1 and 0x8000 is clear.
		int highFlags = (((data[13] + 256) & 255) << 8) & 65280;

		// Difficulty filter
		if (( (data[12] + 256) & 255 & 2) != 0
				&& (((highFlags & 256) == 0 && difficulty == 0) || ((0x8000 & highFlags) == 0 && difficulty == 1))) {
			return -1;
		}

		// Position calculation
		short unitX;
		short unitY;

		if(kind ==1){
			// scaled by the tile size, made relative to the screen below
			int x1 = data[2];
			
			// Unlike the default case, data[2] is read signed here, so kind 1 columns range from
			// -128 to 127.
			unitX = (short) ( mainLayer.scaleX * x1);
			int y1 = GameEngine.readShort(data, 3);
			unitY = (short) (mainLayer.scaleY * y1) ;
		} else if(kind ==2){
			// absolute position
			unitX = GameEngine.readShort(data, 10);
			unitY = GameEngine.readShort(data, 3);
					
		} else{
			// tile centre
			int x = (data[2] + 256) & 255;
			// An unsigned column goes to the centre of its tile: with scaleX 16, column 3 gives
			// 3*16+8 = 56.
			unitX = (short) (x * mainLayer.scaleX + mainLayer.scaleX / 2);
			int y = GameEngine.readShort(data, 3);
			unitY = (short) (y * mainLayer.scaleY + mainLayer.scaleY / 2);
		}
		// Entries handed to the map instead of spawning a unit
		// bit4 (0x10)
		if (( (data[12] + 256) & 255 & 0x10) != 0) {
			mainLayer.setEntry(unitY, data[1], null);
			return -1;
		}

		// bit6 (0x40)
		if (( (data[12] + 256) & 255 & 0x40) != 0) {
			mainLayer.setEntry(unitY, 500, null);
			return -1;
		}

		// bit7 (0x80)
		if (( (data[12] + 256) & 255 & 0x80) != 0) {
			extra[0] = data[10];
			mainLayer.setEntry(unitY, data[1] + 50, extra);
			return -1;
		}

		// bit13(0x2000)
		if ((highFlags & 0x2000) != 0) {			
			mainLayer.setEntry(unitY, data[1] + 100, extra);
			return -1;
		}

		// bit14(0x4000)
		if ((highFlags & 0x4000) != 0) {
			mainLayer.setEntry(unitY, data[1] + 150, null);
			return -1;
		}

		// bit2(0x4)
		if (( (data[12] + 256) & 255 & 0x04) != 0) {
			mainLayer.setEntry(unitY, data[1] + 200, null);
			return -1;
		}
		
		// Coordinate conversion
		if (kind == 1) {
			// Kind 1 positions are offsets from the screen centre at the current frame: on a
			// 480x320 screen x gains 240 and y becomes scrollPos - 160 + y.
			unitX = (short) (unitX + ( screenWidth >> 1));
			unitY = (short) (scrollPos - ( screenHeight >> 1) + unitY);
		}

		// Slots are reused, so the previous occupant is released before it is replaced.
		if (units[unitCount] != null) {
			clearEffect(units[unitCount]);
		}
		units[unitCount] = new UnitStats();		
		UnitStats unit = units[unitCount];
		unit.effect = new ActState();
		ActState state = unit.effect;		
		scriptRunner.reset(state);

		unit.level=data[0];
		unit.classId=data[1];
		unit.worldX = unitX;
		unit.spawnX = unitX;
		unit.worldY = unitY;
		unit.spawnY = unitY;
		
		if (kind == 2) {
			unit.posX = unitX;
			unit.posY = unitY;
			// Kind 2 overwrites the caller's record. Byte 10 becomes -1, so the tier read below is
			// always negative and the aiScripts pattern is skipped. Byte 11 becomes 0 for
			// header[1].
			data[10]=-1;
			data[11]=0;
		} else {
			unit.posX=0;
			unit.posY=0;
		}

		state.actId=data[6];
		state.actParam=0;

		unit.startPattern = data[5];
		unit.pattern = data[5];
		unit.textId=(short) data[8];
		unit.speed = data[9];	
		unit.tier=data[10];		
		
		// pattern
		if (unit.tier >= 0) {
			for (int i = 0; i < 6; i++) {				
				// Each tier row holds 6 slots of 7 bytes, 42 in all; slot 2 reads entries 14 to
				// 20.
				int index = i * 7;
				unit.slotsA[i] = GameData.aiScripts[unit.tier][index];
				unit.slotsB[i] = GameData.aiScripts[unit.tier][index + 1];
				unit.slotsC[i] = GameData.aiScripts[unit.tier][index + 2];
				unit.slotsD[i] = GameData.aiScripts[unit.tier][index + 3];
				unit.slotsE[i] = GameData.aiScripts[unit.tier][index + 4];
				unit.slotsF[i] = GameData.aiScripts[unit.tier][index + 5];
				unit.slotsG[i] = GameData.aiScripts[unit.tier][index + 6];
			}
		}


		unit.ability2 = -1;
		unit.flagA = 0;
		unit.flagB = 0;
		unit.flagC = 0;
		
		int pri1,pri2;
		pri1=(( (data[12] + 256) & 255));
		pri2=(( (data[13] + 256) & 255) << 8 & 65280) ;
		// This is the same 16-bit word as highFlags, with byte 12 below it. Bit 0x400, added here
		// for kind 2 or actId 1, is what lets requestAction give the unit actions.
		unit.flags =pri1 | pri2;
		
		if (kind == 2 || (state.actId == 1)) {
			unit.flags |= 0x400;
		}

		if ((unit.flags & 8) != 0) {
			unit.iconH=unit.iconW=(short) ( (data[7] + 256) & 255);
		} else {
			unit.flagG=unit.flagE=data[7];
		}
		unit.textId=(short) data[8];

		// This runs only after actId and the unit fields are set, and before imageId and the
		// sizes are read below.
		scriptRunner.execute(state);

		int loadId = state.imageId;
		// Ids above 1000 name a chr sheet, so 1005 gives sheet 5. A unit with bit 1 takes
		// tintTable row 1 before bit 2 is checked for row 2.
		if (loadId > 1000) {
			imageBank.loadChr(loadId - 1000, -1, 0, 0);
			int unitFlags=unit.flags;
			if ((unitFlags & 1) != 0) {
				imageBank.loadChr(
						state.imageId - 1000,
						tintTable[1][0],
						tintTable[1][1],
						tintTable[1][2]);
			} else if ((unitFlags & 2) != 0) {
				imageBank.loadChr(
						state.imageId - 1000,
						tintTable[2][0],
						tintTable[2][1],
						tintTable[2][2]);
			} 		
		} else {
			imageBank.loadImage(loadId);
		}

		// These defaults come from the script's sizes, cut to 8 bits: width 6 gives
		// halfWidth 3, so hitLeft is -3 and hitRight is 3. The classTable block below replaces all
		// four when it runs.
		int halfWidth=state.width >> 1;
		unit.hitLeft=(short) (byte) -halfWidth;
		unit.hitTop=(short) (byte) -state.height;
		unit.hitRight=(short) (byte) halfWidth;
		unit.hitBottom=0;

		int classId = unit.classId;
		// Table stats apply only to a nonzero class with bit 1 or bit 2 set.
		if ((classId != 0)		 
				&& ((unit.flags 
						& 3) != 0)) {

			unit.hp=GameData.classTable[classId][0];
			unit.maxHp=GameData.classTable[classId][0];

			if ( (currentStage != 19) && (currentStage != 20) ) {
					unit.value4=GameData.classTable[classId][26];
					unit.value5=GameData.classTable[classId][27];
					unit.value6=GameData.classTable[classId][28];
			}
		
			if ((unit.flags & 1) != 0) {
				player.startHp=unit.hp;
			}
			unit.agility=GameData.classTable[classId][1];
			unit.luck=GameData.classTable[classId][3];
			unit.header[0]=(byte) GameData.classTable[classId][4];
			unit.header[1]=data[11];
			unit.elementType=(byte) GameData.classTable[classId][6];
			unit.slot0=(byte) GameData.classTable[classId][7];
			unit.hitLeft=(short) (byte) GameData.classTable[classId][9];
			unit.hitTop=(short) (byte) GameData.classTable[classId][10];
			unit.hitRight=(short) (byte) GameData.classTable[classId][11];
			unit.hitBottom=(short) (byte) GameData.classTable[classId][12];
			if ((unit.flags & 1) != 0) {
				unit.flagD=0;
				player.baseSpeed=unit.speed;
			} else {
				unit.flagF=unit.flagD=(byte) GameData.classTable[classId][13];
			}
			unit.deathAction=(byte) GameData.classTable[classId][14];

			if (unit.flagD > 0) {
				if ( ( (unit.flags )  & 2) != 0) {
					unit.stateFlags |= 4;
				}				
			}

			unit.stateFlags |= 256; 

			unit.slot3=(byte) GameData.classTable[classId][22];
			unit.slot4=(byte) GameData.classTable[classId][23];

			unit.slot2=(byte) GameData.classTable[classId][18];

			// default pattern when the data gives none
			if (unit.tier < 0) {
				unit.slotsA[1]=-1;
				unit.slotsA[0]=100;
				unit.slotsB[0] = (byte) GameData.classTable[classId][25];
				unit.slotsC[0] = unit.slot3;
				unit.slotsD[0] = unit.slot4;
				unit.slotsE[0] = (byte) GameData.classTable[classId][24];
				unit.slotsF[0] = unit.pattern;
				unit.slotsG[0] = (byte) GameData.classTable[classId][19];
			}

			if ((byte) GameData.classTable[classId][20] == 1) {
				unit.flags |= 0x1000;
			}
			unit.critDamage=unit.critRate=GameData.classTable[classId][29];
		}
		
		// player.stats follows the last unit added with bit 1 set.
		if ((unit.flags & 1) != 0) {
			player.stats=unit;
		}
		
		unitCount++;
		return unitCount-1;
	}
	
	/**
	 * Adds value to hp and clamps the result to 0..maxHp: 5 plus 10 with
	 * maxHp 8 gives 8. The value is cut to a short first.
	 */
	void changeHp(UnitStats unit, int value) {
		unit.hp += (short) value;
		if (unit.hp < 0) { unit.hp = 0; }
		if (unit.hp >= unit.maxHp) { unit.hp = unit.maxHp; }
	}
	
	/**
	 * Amounts of 1000 or more go to score, smaller ones to pendingScore. values holds the threshold
	 * at hpUpStep and the gain at hpUpStep+10. At most one step is taken per call, even when
	 * score passes several thresholds. player.stats must already be set by addUnit.
	 */
	void addScore(int amount) {		
		if (amount >= 1000) {
			player.score += amount;
		} else {
			player.pendingScore += amount;
		}

		if (player.score >= GameData.values[hpUpStep] &&  hpUpStep<=9 ) {
			player.stats.maxHp += (short) GameData.values[hpUpStep+10];
			hpUpStep += 1;
			player.stats.stateFlags |= 65536;
			player.attackBonus = 16;
		}
	}
	
	/**
	 * bannerMargin keeps the banner height so surfaceChanged can reuse it as the top margin.
	 * Without an active network that is both connected and available, the banner is hidden just as
	 * for 0.
	 */
	void updateAdState(int show) {
		// 0 hides the banner, otherwise it is shown when online
		boolean online;
		this.bannerMargin = this.ads.bannerHeight;
		if (show != 0) {
			ConnectivityManager connectivity = (ConnectivityManager) this.ads.activity.getSystemService("connectivity");
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			online = networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();

			if (online) {
				this.bannerOn = 1;
				this.bannerToggleMillis = System.currentTimeMillis();

				this.spriteRenderer.setTopMargin(this.bannerMargin);
				this.ads.showBannerAsync();
				return;
			}
		}

		this.spriteRenderer.setTopMargin(0);
		this.ads.hideBannerAsync();
		this.bannerOn = 0;
	}
	
	/**
	 * rankScores is kept in descending order, and score must beat an entry strictly. Lower
	 * entries shift down and the last drops out: 25000 into 40000,30000,20000,10000,5000 gives
	 * 40000,30000,25000,20000,10000. rankIndex stays -1 when insertScore is 0 or nothing is beaten.
	 */
	void startRanking(int insertScore) {
		
		letterCol=0;
		letterRow=0;
		letterIndex=0;
		for (int i = 0; i < 5; i++) {
			// The entries start half a screen apart from the right edge: a width of 480 gives 480,
			// 720, 960, 1200 and 1440.
			rankRowX[i] = (short)(screenWidth + i * (screenWidth / 2));
			rankRowY[i] = 0;
		}
		int resIndex = -1;
		rankIndex = -1;
		
		if (insertScore != 0) {
			int a = -1;
			for (a = 0; a < 5; a++) {
				if (player.score > rankScores[a]) {
					resIndex = a;			
					break;
				}
			}
			
			if (resIndex >= 0) {
				for (a = 3; a >= resIndex; a--) {
					rankScores[a+1] = rankScores[a];
					System.arraycopy(rankNameCols[a], 0, rankNameCols[a+1], 0, 3);
					System.arraycopy(rankNameRows[a], 0, rankNameRows[a+1], 0, 3);
				}
				
				rankScores[resIndex] = player.score;				
			}
			rankIndex = resIndex;
		}
		soundPlayer.play(0, true, false);

		rankState = 0;
	}
	
	/**
	 * Mode 8 only clears the touch state and pushes the four overlays; other modes also call
	 * updateAdState(1). A toTitle call releases all images and chrs and asks for garbage
	 * collection.
	 */
	void applyCommand(int mode, boolean toTitle) {

		finished = true;
		showBackground= true;

		int i = engine.touchCount;
		engine.touchCount = 0;
		// All 32 snapshot slots are emptied before the overlays are pushed.
		for (int a = 0; a < 32; a++) {
			engine.controls[a] = null;
		}

		engine.controlCount = 0;
		engine.clearStates();

		Snapshot pic = new Snapshot();

			pic.reset();
			pic.flags = 0x81100000;
			pic.keySlot = 0;
			pic.left = 62;
			pic.top = 241;
			pic.width = 120;
			pic.height = 120;
			pic.id = 121;
			pic.frame = 0;
			pic.drawX = 62;
			pic.drawY = 241;
			engine.pushSnapshot(pic);
			
			pic.reset();
			pic.flags = 0x80100000;
			pic.keySlot = 12;
			pic.left = 436;
			pic.top = 219;
			pic.width = 40;
			pic.height = 40;
			pic.id = 121;
			pic.frame = 20;
			pic.drawX = 436;
			pic.drawY = 219;
			engine.pushSnapshot(pic);
			
			pic.reset();
			pic.flags = 0x80100000;
			pic.keySlot = 10;
			pic.left = 399;
			pic.top = 279;		
			pic.width = 40;
			pic.height = 40;
			pic.id = 121;
			pic.frame = 22;
			pic.drawX = 399;
			pic.drawY = 279;
			engine.pushSnapshot(pic);
			
			pic.reset();
			pic.flags = 0x80100000;
			pic.keySlot = 54;
			pic.left = 424;
			pic.top = 48;		
			pic.width = 60;
			pic.height = 50;
			pic.id = 121;
			pic.frame = 24;
			pic.drawX = 424;
			pic.drawY = 48;
			engine.pushSnapshot(pic);
			

			if (mode == 8) {
				menuScene = 9999;
			} else {
				updateAdState(1);
				atTitle = toTitle;
				menuMode = true;

				if (toTitle) {
					soundPlayer.play(0, true, false);
					menuScene = 10;
					introStep = 0;
					menuCount = 3;
					keyRepeat = 3;
					imageBank.releaseImages();
					imageBank.releaseChrs();
					System.gc();
				} else {
					gamePaused = true;
					menuScene = 20;
					menuCount = 3;
					keyRepeat = 3;
				}

				menuIndex = 0;
				menuInset= 9;
			}
			
	}
	
	/**
	 * Bit 1 units take the action at once unless stateFlags bit 32 blocks it, player.frame defers
	 * it, or a shotCooldown charge absorbs it. Other units need bit 0x400 and ignore new actions
	 * while bit 0x20000 is set. Ids with no case still set weight 100 and bit 0x20000.
	 */
	void requestAction(UnitStats unit, int actionId) {
		if ((unit.flags & 1) != 0) {
			if ((unit.stateFlags & 32) != 0) {
				return;
			}
			
			if (player.frame > 0 ) {
				unit.effect.actParam=11;
				unit.weight = actionId;				
				return;
			}
				
			if (shotCooldown > 0 ) {
				shotCooldown=shotCooldown-1;
				unit.weight = actionId;
				return;
			}
			
			if (player.frame == 0) {
				unit.flags |= 131072; 
			}

			shotCount=shotCount+1;
	
			setAction(unit, unit.slot2);
			
			if (GameData.skillSlots[10 + player.powerLevel] > 0) {
				// A temporary unit at the same position carries the extra effect; it is never put
				// in units.
				UnitStats extraShot = new UnitStats();
				extraShot.posX=unit.posX;
				extraShot.posY=unit.posY;
				extraShot.slot2=(byte) (GameData.skillSlots[10 + player.powerLevel] + 63);
				setAction(extraShot, extraShot.slot2);
			}
			unit.weight=actionId;	
		} else 	if ((unit.flags & 131072) != 0) {
			// still busy with an action
		} else {		
			if ((unit.flags & 1024) != 0) {
				unit.weight=100;
				unit.flags=unit.flags | 131072;
				switch (actionId) {
				case 20:
					unit.effect.actParam=10;
					unit.slot2=7;
					break;
				case 21:
					unit.effect.actParam=10;
					unit.slot2=8;
					break;
				case 22:
					unit.effect.actParam=10;
					unit.slot2=9;
					break;
				case 23:
					unit.effect.actParam=10;
					unit.slot2=38;
					break;
				case 24:
					unit.effect.actParam=10;
					unit.slot2=39;
					break;
				case 30:
					unit.effect.actParam=11;
					unit.slot2=40;
					break;
				case 32:
					unit.effect.actParam=10;
					unit.slot2=99;
					unit.weight=22;
					break;
				case 31:
					unit.effect.actParam=12;
					unit.ability4=50;
					unit.value1=8;
					unit.value2=14;
					unit.value3=-19;
					unit.ability3=15;	
					unit.ability5 = 41;
					unit.ability2 = 0x0A;
					unit.slot2=0x4E;
					unit.weight=28;
					unit.elementType=0;
					break;
				case 35:
					unit.effect.actParam=11;
					unit.slot2=42;
					break;
				case 43:
					unit.effect.actParam=10;
					unit.slot2=48;
					break;
				case 36:
					unit.effect.actParam=12;
					unit.slot2=43;
					break;
				case 37:
					unit.effect.actParam=12;
					unit.slot2=44;
					break;
				case 38:
					unit.slot2=45;
					break;
				case 40:
					unit.effect.actParam=10;
					unit.slot2=46;
					break;
				case 41:
					unit.effect.actParam=10;
					unit.slot2=47;
					break;
				case 42:
					unit.effect.actParam=10;
					unit.slot2=48;
					break;
				case 44:
					unit.effect.actParam=10;
					unit.slot2=49;
					break;
				case 45:
					unit.effect.actParam=10;
					unit.slot2=50;
					break;
				case 46:
					unit.effect.actParam=12;
					unit.slot2=51;
					break;
				case 47:
					unit.effect.actParam=10;
					unit.slot2=52;
					break;
				case 49:
					unit.effect.actParam=10;
					unit.slot2=53;
					break;
				case 50:
					if ((unit.slotsA[unit.flagA] == 50) && ((player.stats.stateFlags & 16) != 0)) {		
						unit.weight=25;
					} else {
						unit.effect.actParam=12;
						unit.slot2=54;
					}

					break;
				case 51:
					unit.effect.actParam=10;
					unit.slot2=66;
					break;
				case 52:
					unit.effect.actParam= 10;
					unit.slot2=56;
					break;
				case 53:
					unit.effect.actParam=10;
					unit.slot2=57;
					break;
				case 54:
					unit.effect.actParam=13;
					unit.slot2=58;
					unit.pattern=24;
					unit.weight=32;
					// Cases 54 and 63 clear bit 0x10000.
					unit.flags = unit.flags & (~65536);
					break;
				case 55:
					unit.effect.actParam=12;
					unit.slot2=99;
					unit.ability2=unit.slotsC[unit.flagA];
					unit.weight=27;
					break;
				case 63:
					unit.effect.actParam=13;
					unit.pattern=24;
					unit.weight=30;
					unit.flags = unit.flags & (~65536);
					break;
				case 60:
					unit.effect.actParam=12;
					unit.slot2=15;
					break;
				case 61:
					unit.effect.actParam=12;
					unit.slot2=16;
					break;
				case 62:
					unit.effect.actParam=13;
					unit.slot2=99;
					unit.weight=22;
					break;
				case 73:
					unit.effect.actParam=15;
					unit.slot2=63;
					break;
				case 70:
					unit.effect.actParam=12;
					unit.slot2=61;
					break;
				case 71:
					unit.effect.actParam=11;
					unit.ability4=50;
					unit.value1=15;
					unit.value2=17;
					unit.value3=-28;
					unit.ability3=16;	
					unit.ability5 = 62;
					unit.ability2 = 0x0A;
					unit.slot2=0x4E;
					unit.weight=28;
					unit.elementType=0;
					break;
				case 72:
					unit.effect.actParam=13;
					unit.slot2=99;
					unit.weight=22;
					break;
				case 99:
					unit.effect.actParam=10;
					unit.slot2=99;
					unit.weight=99;
					break;
				case 100:
					unit.effect.actParam=10;
					break;
				}
			}
		}	
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}
}
