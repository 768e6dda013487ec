/*
 * Runs the whole game on one full-screen canvas: run() repaints about every 55 ms, paint() stores
 * the Graphics, and updateFrame() folds pending input into key masks and dispatches on the static
 * gameState to the handlers for startup, menus, loading, character select, battle, dialogs,
 * endings and purchase. Heavy loading is spread over frames, one stepIndex step per frame. Screens
 * share many static fields, such as stepIndex, scrollOffset, transitionOffset and the dialog
 * fields, so each handler sets what it reads before use. Images come from .pak archives through
 * sprite sheets, sounds are held as bytes and played through MMAPI, and settings persist in one
 * RMS record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Implements Runnable so run() can drive the frame loop. The text arrays used unqualified below,
 * such as playerPaths, helpTexts, tutorialLines, clearMessages and softKeyLabels, come from
 * GameStrings.
 */
public final class GameCanvas extends Canvas implements Runnable, GameStrings {
    // 屏幕Graphics对象
    static Graphics screenGraphics = null;

    // 公共数据
    static short[][] commonDefIndex = null;
    /**
     * These common tables are read once by the constructor from the bundled .bin resources through
     * DataFile.
     */
    static short[][][] commonTrigger = null;
    static short[][][] commonData = null;

    // 战斗角色
    static Fighter player1;
    /**
     * Both fighters are nulled by releaseScene and rebuilt by the battle loaders. startBattle
     * gives player2 controlType 2 and leaves player1's control type alone.
     */
    static Fighter player2;

    // 当前选中的人物
    static int[] selectedCharacters = new int[2];

    /**
     * Battle frame counter, reset by startBattle. Its parity picks the shake direction and the red
     * or white flash frame. The opening wipe only runs while it is below 25.
     */
    static int frameCount = 0;
    /**
     * Full-screen tint. While flashTime is positive, a rectangle in flashRed/Green/Blue is drawn
     * under the fighters when flashLayer is 1 and over them when it is 0. flashTime drops by one
     * per frame except in the pause state.
     */
    static int flashTime = 0;
    static int flashLayer = 0;
    static int flashRed = 0;
    static int flashGreen = 0;
    static int flashBlue = 0;
    /**
     * While shakeTime is positive, battleLoop moves cameraY up by shakeAmount on even frames and
     * down on odd ones. Once shakeTime is spent, cameraY goes back to 40.
     */
    static int shakeTime = 0;
    static int shakeAmount = 0;
    /**
     * While true, battleLoop skips fighter control and collision, and no fighter's stateTime
     * advances. It is cleared as soon as both fighters' freezeTime is at or below zero.
     */
    static boolean frozen = false;

    // 图片资源
    static Image sceneImage = null;
    /**
     * One-slot image array. loadPakImage empties the slot before reading, but the decoded image
     * itself goes into sceneImage.
     */
    static Image[] sceneImages = null;
    /**
     * Stream opened by openPakEntry and positioned at one entry. The loaders read from it, and
     * closeStream closes and nulls it.
     */
    static InputStream pakStream;
    /**
     * World-to-screen offsets added to the positions of fighters, effects and the background. The
     * battle keeps cameraY at 40 except while the screen shakes.
     */
    static int cameraX = 88;
    static int cameraY = 40;

    /**
     * Seconds left in the round. startBattle sets 60 or 99, and battleLoop takes one off per
     * elapsed second, stopping at 0.
     */
    static int roundTime = 60;
    /**
     * Current screen number, dispatched by updateFrame's switch.
     */
    static byte gameState = 0;
    /**
     * Screen to come back to from options and help. The value 16 means they were opened from the
     * pause menu, which limits the options shown and sends exits back to pause.
     */
    static byte previousState = 0;
    /**
     * secondElapsed is true for exactly one frame each time more than 1000 ms have passed since
     * lastSecondTime. lastSecondTime then moves to the current time.
     */
    static long currentTime = 0L;
    long lastSecondTime = 0L;
    static boolean secondElapsed = false;
    /**
     * Added to menuIndex, modulo menuItemCount + 1, to turn the cursor row into a menu choice.
     */
    static int menuOffset = 0;
    /**
     * Play mode. 10 runs the scripted tutorial and 0 fights the storyOpponents sequence. 1 picks
     * random opponents and keeps player1's hp between stages. 2 and 9 let both fighters be picked,
     * and 6 and 7 select help or credits text.
     */
    static int gameMode = 0;
    /**
     * 0 while the tutorial started from the menu is running, -1 otherwise. It decides where the
     * tutorial exits to.
     */
    static int tutorialState = -1;
    /**
     * Highlighted options row: 0 difficulty, 1 time, 2 sound.
     */
    int optionCursor = 1;

    /**
     * User settings written by saveSettings. firstRun is true when loadSettings found no record,
     * and startup then applies the default difficulty and time.
     */
    static boolean vibrationOn = false;
    static boolean soundOn = false;
    static boolean firstRun = true;
    /**
     * Six opponent ids for mode 0, built at character select. Slots 0..4 hold 0..4 in random
     * order, and slot 0 is never the player's own character. Slot 5 is set to 5.
     */
    int[] storyOpponents = null;
    boolean freshLoad = false;
    /**
     * Per-line counters of how many glyphs have been revealed in typewriter text. Its length (2, 4
     * or 6) depends on the screen that allocated it. Each counter is capped by textLengths of its
     * line.
     */
    int[] textProgress = null;
    /**
     * Stage id, used as the TILESET1.pak entry for the battle background. Battles use 5, 6 or 7.
     */
    int sceneId = 0;
    /**
     * Music index for the current battle, 3 or 4, as chosen in loader step 7 of state 10.
     */
    int battleMusic = 0;
    static int sceneHeight = 210;
    /**
     * battleLoop stops all sound on the next frame and clears this flag.
     */
    static boolean stopSoundRequest = false;
    /**
     * lastSceneId remembers the previous stage so that one re-roll can avoid repeating it.
     * sceneChosen blocks a second pick within the same load, and battleLoop clears it every battle
     * frame.
     */
    static int lastSceneId = 0;
    static boolean sceneChosen = false;
    /**
     * Stages cleared. It is copied from player1.stageIndex after a won match and handed back to it
     * when mode 0 loads the next opponent.
     */
    int storyStage = 0;
    /**
     * The two learned skill ids per character id 0..7, with -1 in the second slot by default. They
     * are saved as 8 × 2 big-endian ints, which is 64 bytes of the 72-byte record.
     */
    static int[][] learnedSkills = 
    {
        {
            0, -1
        }, 
        {
            1, -1
        }, 
        {
            2, -1
        }, 
        {
            3, -1
        }, 
        {
            4, -1
        }, 
        {
            5, -1
        }, 
        {
            6, -1
        }, 
        {
            7, -1
        }
    };
    /**
     * Skill ids taken from player1.flags[45] and flags[46] when the story is finished. State 22
     * copies them into learnedSkills only if the player confirms.
     */
    int newSkillFirst = -1;
    int newSkillSecond = -1;
    /**
     * Dialog close detection. A closing dialog sets dialogPos to -500, which is below this value
     * and below its half (-5), which some callers test instead.
     */
    static int dialogThreshold = -10;
    
    /**
     * Sprite sheets and the animations drawn from them. Sheets are loaded by the staged loaders
     * and released by releaseScene or on screen changes, so an Animation is only drawn once its
     * sheet's loader step has run.
     */
    static SpriteSheet player1Sheet = new SpriteSheet();
    static SpriteSheet player2Sheet = new SpriteSheet();
    static SpriteSheet logoSheet = new SpriteSheet();
    static Animation logoAnim;
    static SpriteSheet arrowSheet = new SpriteSheet();
    static Animation[] arrowAnims = new Animation[6];
    static SpriteSheet selectSheet = new SpriteSheet();
    static Animation[] selectAnims = new Animation[5];
    static SpriteSheet portraitSheet0 = new SpriteSheet();
    static Animation portraitAnim0;
    static SpriteSheet portraitSheet1 = new SpriteSheet();
    static Animation portraitAnim1;
    static SpriteSheet portraitSheet2 = new SpriteSheet();
    static Animation portraitAnim2;
    static SpriteSheet portraitSheet3 = new SpriteSheet();
    static Animation portraitAnim3;
    static SpriteSheet portraitSheet4 = new SpriteSheet();
    static Animation portraitAnim4;
    static SpriteSheet portraitSheet5 = new SpriteSheet();
    static Animation portraitAnim5;
    static SpriteSheet currentPortraitSheet = new SpriteSheet();
    static SpriteSheet faceSheet0 = new SpriteSheet();
    static Animation[] faceAnims0 = new Animation[1];
    static SpriteSheet faceSheet1 = new SpriteSheet();
    static Animation[] faceAnims1 = new Animation[1];
    static SpriteSheet faceSheet2 = new SpriteSheet();
    static Animation[] faceAnims2 = new Animation[1];
    static SpriteSheet faceSheet3 = new SpriteSheet();
    static Animation[] faceAnims3 = new Animation[1];
    static SpriteSheet faceSheet4 = new SpriteSheet();
    static Animation[] faceAnims4 = new Animation[1];
    static SpriteSheet faceSheet5 = new SpriteSheet();
    static Animation[] faceAnims5 = new Animation[1];
    static SpriteSheet hudSheet = new SpriteSheet();
    static Animation[] hudAnims = new Animation[6];
    static SpriteSheet loadingSheet = new SpriteSheet();
    static Animation[] loadingAnims = new Animation[1];
    static SpriteSheet menuSheet = new SpriteSheet();
    static Animation[] menuAnims = new Animation[3];
    static SpriteSheet stageSheet = new SpriteSheet();
    static Animation[] stageAnims = new Animation[3];
    static SpriteSheet extraSheet = new SpriteSheet();
    static SpriteSheet decorSheet1 = new SpriteSheet();
    static Animation[] decorAnims1 = new Animation[1];
    static SpriteSheet decorSheet2 = new SpriteSheet();
    static Animation[] decorAnims2 = new Animation[2];
    static SpriteSheet teachSheet = new SpriteSheet();
    static Animation[] teachAnims = new Animation[11];
    static SpriteSheet effectSheet = new SpriteSheet();

    /**
     * Shared step counter. The loaders advance it once per frame, charSelect reuses it as the
     * cursor row 0..5, and menuInput stores the chosen item in it.
     */
    static int stepIndex = 0;
    /**
     * lastMusic makes battle music alternate between 3 and 4 after a first random pick.
     * musicChosen stops a second pick within one load, and battleLoop clears it.
     */
    private static int lastMusic = 0;
    private static boolean musicChosen = false;
    /**
     * True until the startup sound question has been answered.
     */
    static boolean askSound = true;
    /**
     * Shared by every yes/no dialog. dialogChoice 0 is yes and 1 is no, dialogPos is the slide
     * position, and dialogClosing tells drawConfirmDialog to close it.
     */
    int dialogChoice = 1;
    boolean dialogClosing = false;
    int dialogPos = 0;
    /**
     * Stage of the skill-learning screen (see updateSkillLearn). skillSlide eases from -200 toward
     * 0 before any text starts.
     */
    int skillLearnStep = 0;
    int skillSlide = -200;
    /**
     * Pools of four cloud animations and twenty particle animations for stage 5. Each slot is
     * reused once its animation finishes.
     */
    Animation[] cloudAnims = new Animation[4];
    SpriteSheet decorSheet0 = new SpriteSheet();
    int[] cloudX = new int[4];
    int[] cloudY = new int[4];
    Animation[] particleAnims = new Animation[20];
    int[] particleX = new int[20];
    int[] particleY = new int[20];
    /**
     * 0 while the first ending text shows, 1 while the scrolling page shows.
     */
    int endingPage = 0;
    /**
     * tutorialTimer counts battle frames since the current tutorial step began, and each step
     * waits on it before showing its prompt.
     */
    int tutorialTimer = 0;
    int tutorialCounter = 0;
    /**
     * tutorialStep and tutorialSubStep drive updateTutorial. tutorialWaiting is set while the
     * tutorial holds the battle frozen for a key. tutorialDone is saved and enables the skip key.
     */
    static int tutorialStep = 0;
    static int tutorialSubStep = 0;
    static boolean tutorialWaiting = false;
    static boolean tutorialDone = false;
    /**
     * Set during intros, outros and tutorial waits. Cleared again when the player may act.
     */
    static boolean inputLocked = false;
    /**
     * The round clock runs only while this is true. startBattle clears it and the round-start
     * banner sets it.
     */
    static boolean timerRunning = true;
    static boolean showDialogue = false;
    boolean player1Speaks = true;
    boolean dialogueSwapped = false;
    int dialogueLine1 = 0;
    int dialogueLine2 = 0;
    /**
     * roundStarting and roundReady gate the start-of-round banner in battleLoop. startBattle
     * clears roundStarting.
     */
    static boolean roundStarting = false;
    /**
     * Draw order for shadows, fighters and effects. drawBattleScene walks these eleven values from
     * -5 to 5 and draws whatever has a matching layer, so higher layers paint over lower ones.
     */
    static int[] layers = 
    {
        -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5
    };
    /**
     * While true, the battle background is replaced by alternating red and white frames.
     * battleLoop clears it when both freeze times run out.
     */
    static boolean flashScreen = false;
    /**
     * Last values seen by the mode 9 refill checks in battleLoop.
     */
    int lastEnemyHp = 0;
    int lastPlayerPower = 0;
    int roundEndTimer = 0;
    static boolean roundReady = false;
    static boolean backgroundDirty = false;
    /**
     * menuIndex is the main-menu cursor. pageCount and pageIndex page through the help, credits
     * and about texts.
     */
    int menuIndex = 0;
    int pageCount = 0;
    int pageIndex = 0;
    private static boolean menuReady = false;
    /**
     * difficulty and timeOption range over 0..2. timeOption 0 gives 60-second rounds, 1 gives 99,
     * and 2 keeps the clock from counting.
     */
    static int difficulty = 1;
    static int timeOption = 1;
    static boolean assistOn = false;
    /**
     * True while the options or pause screen shows its confirm dialog.
     */
    boolean confirmOpen = false;
    /**
     * Highest row the options cursor can reach with the down key.
     */
    static int maxOptionIndex = 2;
    int pauseCursor = 0;
    /**
     * Last main-menu index. The menu has menuItemCount + 1 = 9 entries, and the cursor wraps at
     * both ends.
     */
    static int menuItemCount = 8;
    static int menuPageSize = 4;
    /**
     * Loader progress. loadProgress counts drawLoading calls up to the loader's total. loadingBar
     * is the animated bar length, and loadingDone is set once the bar reaches 266.
     */
    int loadProgress;
    private static int loadingBar = 0;
    private static boolean loadingDone = false;
    private static boolean loadingStarted = false;
    /**
     * Frame counter for the mode 9 refills and for the splash hint blink.
     */
    int tickCounter;
    /**
     * Marks the end of the battle opening wipe, and on the splash a skip request. drawHud clears
     * it once introFade has run out.
     */
    boolean transitionFlag;
    int paletteIndex;
    /**
     * Stage picked at character select for modes 2 and 9. randomRange(0, 3) gives 0..2, which maps
     * to stage 5..7.
     */
    int randomScene;
    /**
     * Cursor row from the previous frame, used to detect a move.
     */
    int lastCursor;
    /**
     * pickingSecond is set while modes 2 and 9 choose player2. selectionConfirmed starts the panel
     * slide-out that leads into the battle loader.
     */
    boolean pickingSecond;
    boolean selectionConfirmed;
    /**
     * Character under the cursor, 0..5.
     */
    static int selectedIndex = 0;
    int[] selectionFlags;
    /**
     * Sheet, animation id and image path of the portrait under the cursor, kept so that portrait
     * can be reloaded with another palette.
     */
    private static int portraitAnimId = 0;
    private static String portraitPath = " ";
    /**
     * Slide-in offset of the select screen intro. The panels show once it reaches 460.
     */
    private static int introSlide = 0;
    /**
     * Counter saved with the settings. A won story lowers it by one, and while it is still above
     * zero the unlock notice of state 26 follows.
     */
    static int lockedPlayers = 0;
    /**
     * Offsets shared by several screens for scroll positions, wipe widths and panel slides.
     * drawHud also uses scrollOffset as a scratch bar width, so each screen sets them on entry.
     */
    int scrollOffset;
    int transitionOffset;
    int panelOffset;
    /**
     * HUD split of each fighter's power: level = power / powerPerLevel and rest = power %
     * powerPerLevel.
     */
    int player1PowerLevel;
    int player1PowerRest;
    int player2PowerLevel;
    int player2PowerRest;
    /**
     * introFade drops 4 per frame after the opening wipe. The hp bar fields step one pixel per
     * frame toward the real hp width.
     */
    int introFade;
    int player1HpBar;
    int player2HpBar;
    /**
     * Text tables for glyph-drawn lines. Line n has textLengths[n] glyphs starting at
     * textGlyphs[textOffsets[n]], and each glyph is drawn through fontSheet.
     */
    static byte[] textLengths;
    static short[] textGlyphs;
    static short[] textOffsets;

    static SpriteSheet fontSheet;

    static Font uiFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static Random random = new Random();

    /**
     * Key state as bitmasks from mapKey. keyPressed and keyReleased collect events between frames,
     * and updateKeys folds them into currentKeys after copying the old value to previousKeys.
     * Every handler therefore tests currentKeys & ~previousKeys to see which keys went down this
     * frame.
     */
    static int keysPressed;
    static int keysReleased;

    static int previousKeys;
    static int currentKeys;
    static int keysToClear;
    /**
     * Header of the last opened pak: its name, entry count and header size, plus per-entry offsets
     * and sizes with room for 50 entries.
     */
    static String currentPak;
    static int pakEntryCount;
    static int[] pakOffsets = new int[50];
    static int pakHeaderSize;
    static int[] pakSizes = new int[50];
    /**
     * Raw sound files in 19 slots. 0..7 come from BGM.pak and 8..18 from SFX.pak, and playMusic
     * plays indexes 0..8 as MIDI.
     */
    static byte[][] soundData = null;
    /**
     * The current players, with the sound index each is playing (-1 before any).
     */
    static Player bgmPlayer = null;
    static Player sfxPlayer = null;
    static int sfxIndex = -1;
    static int bgmIndex = -1;
    /**
     * One settings record: 5 setting bytes, 64 skill bytes, then tutorialDone, lockedPlayers and
     * smsSentCount, 72 bytes in all.
     */
    static byte[] saveBuffer = new byte[72];
    /**
     * Screen to return to after the app comes back to the foreground. hideNotify stores it.
     */
    static byte suspendedState = 0;
    /**
     * Set before leaving for the channel page so that showNotify ends the app if it is shown
     * again.
     */
    static boolean exitRequested = false;
    /**
     * While true, paint draws nothing and run() skips repaints. hideNotify sets it and
     * repaintCanvas clears it.
     */
    static boolean suspended = false;
    /**
     * Start time of the current frame, which run() uses to pace frames to 55 ms.
     */
    static long frameStart = 0L;

    /**
     * For two different characters, indexed by player1's row and player2's column. A value above 0
     * makes player1 speak first in the pre-fight dialogue.
     */
    static int[][] dialogueTable = 
    {
        {
            1, 0, 0, 1, 1, 1, 0, 0
        }, 
        {
            1, 1, 0, 0, 0, 1, 1, 0
        }, 
        {
            1, 1, 1, 0, 1, 1, 1, 0
        }, 
        {
            0, 1, 1, 1, 1, 0, 1, 0
        }, 
        {
            0, 1, 0, 0, 1, 1, 1, 0
        }, 
        {
            0, 0, 0, 1, 0, 0, 0, 0
        }, 
        {
            1, 0, 0, 1, 0, 1, 1, 0
        }, 
        {
            1, 1, 1, 1, 1, 1, 1, 1
        }
    };
    /**
     * Count of purchase messages sent, saved with the settings. The purchase flow finishes when it
     * reaches 4.
     */
    static byte smsSentCount = 0;
    
    /**
     * Step of the purchase screen (see smsPurchase). smsLog collects the error text of failed
     * sends.
     */
    static int smsStep = 0;
    static String smsLog = "";
    static String smsContent;
    static String smsAddress;

    /**
     * Sets the instance defaults and switches to full screen. It then reads the animation tables
     * and the three common tables, so everything is in place before the startup loader builds its
     * first Animation.
     */
    public GameCanvas() 
    {
        this.loadProgress = 0;
        this.transitionFlag = false;
        this.paletteIndex = 0;
        this.randomScene = 0;
        this.lastCursor = 0;
        this.pickingSecond = false;
        this.selectionConfirmed = false;
        this.selectionFlags = new int[3];
        this.introFade = 64;
        this.player1HpBar = 64;
        this.player2HpBar = 64;

        // loadAnimations must run before any Animation is created, since animations read the
        // static tables it fills.
        setFullScreenMode(true);
        loadAnimations();
        commonDefIndex = DataFile.readIndex("/CommondefIndex.bin");
        commonTrigger = DataFile.readTriggers("/Commontrigger.bin");
        commonData = DataFile.readData("/Commondata.bin");
    }

    /**
     * Draws nothing while suspended. Otherwise it stores the Graphics for the helpers and runs one
     * frame, printing any exception so the next frame still runs.
     */
    public final void paint(Graphics graphics) 
    {
        if (suspended)
            return;

        screenGraphics = graphics;
        try 
        {
            updateFrame();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * One game frame: it reads input, updates the one-second tick, restarts background music left
     * in REALIZED, then runs the handler for gameState. Handlers set gameState for the next frame
     * instead of running the new screen at once.
     */
    private final void updateFrame() 
    {
        // Input is folded first so that every handler this frame sees the same currentKeys and
        // previousKeys.
        updateKeys();

        currentTime = System.currentTimeMillis();
        secondElapsed = false;
        // Sets the tick for exactly one frame once more than a second has passed.
        if (currentTime - this.lastSecondTime > 1000L) 
        {
            secondElapsed = true;
            this.lastSecondTime = currentTime;
        } 

        try 
        {
            // A BGM player found in the REALIZED state is started again. Media exceptions are
            // ignored so they never end the frame.
            if ((bgmPlayer != null) && (bgmPlayer.getState() == Player.REALIZED))
                bgmPlayer.start();
        } 
        catch (MediaException me) 
        {
        } 
        catch (IllegalStateException ise) 
        {
        }

        switch (gameState) 
        {
            case 0:
            {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 208);
                // The logo and the sound question only show once loader step 2 has built logoAnim.
                if (logoAnim != null) 
                {
                    drawAnim(logoAnim, 88, 104);
                    drawOutlinedString("是否开启音效", 16777215, 2829099, 88, 168, Graphics.BOTTOM | Graphics.HCENTER);
                }

                // Steps 0..8 return 1 and end the frame. Step 9 returns -1 and stepIndex becomes
                // 10, which is not past 10. Step 10 also returns -1, and stepIndex becomes 11, so
                // state 1 starts after eleven frames.
                if (loadStartupStep(stepIndex) != -1) 
                {
                    stepIndex++;
                    return;
                }
                stepIndex++;
                if (stepIndex > 10)
                {
                    gameState = 1;
                    System.gc();
                    return;
                }
                break;
            }
            // Sound question. Key code 6 answers yes and starts music 6, and key code 7 answers
            // no. Either answer plays logo action 1, and when it finishes the backdrop (tileset 0)
            // loads, settings are saved, the logo sheet is freed and the menu loader starts.
            case 1:
            {
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 176, 208);
                drawAnim(logoAnim, 88, 104);
                if (askSound) 
                {
                    drawOutlinedString("是否开启音效", 16777215, 2829099, 88, 168, Graphics.BOTTOM | Graphics.HCENTER);
                    // currentKeys & ~previousKeys keeps only keys that went down this frame, so a
                    // held key answers only once.
                    if ((currentKeys & ~previousKeys & 0x200000) != 0) // 开启音效
                    {
                        logoAnim.setAction(1);
                        soundOn = true;
                        playMusic(6, 1, 100);
                        askSound = false;
                    } 
                    else if ((currentKeys & ~previousKeys & 0x400000) != 0) 
                    {
                        logoAnim.setAction(1);
                        soundOn = false;
                        askSound = false;
                    }
                }
                // The handler leaves only after the logo's action 1 has finished, so the answer
                // animation plays out.
                if (logoAnim.finished && logoAnim.action == 1)
                {
                    loadTileset(0, 0);
                    stepIndex = 0;
                    saveSettings();
                    logoSheet.release();
                    System.gc();
                    gameState = 3;
                    return;
                }
                break;
            }
            case 2:
            {
                splashScreen();
                return;
            }
            // Menu loader. loadMenuStep returns 1 for steps 0..4 and 0 after them, so the menu
            // starts on the sixth call (stepIndex 5), matching drawLoading(6).
            case 3:
            {
                // These shared offsets are zeroed because the menu screens that follow read them.
                panelOffset = 0;
                transitionOffset = 0;
                scrollOffset = 0;

                drawLoading(6); // 绘制进度条

                if (loadMenuStep(stepIndex) != 1) 
                {
                    loadingStarted = false;
                    playMusic(1, 99, 100);
                    gameState = 4;
                }
                stepIndex++;
                return;
            }
            // Loads tileset 4 into sceneImage as the menu backdrop and records the menu as the
            // screen to come back to.
            case 4:
            {
                loadTileset(4, 0);
                previousState = 4;
                gameState = 5;
                return;
            }
            case 5:
            {
                menuInput();
                return;
            }
            // Character-select loader, one step per frame from stepIndex 0. Steps 1, 2, 4 and 5 do
            // work, and once stepIndex passes 6 the select screen (state 7) begins.
            case 6:
            {
                if (gameMode == 10) 
                    gameMode = 0;

                tutorialStep = 0;
                // Camera and slide offsets are reset on every loader frame, so the select screen
                // starts with its panels off screen at -100 and -120.
                cameraX = 0;
                cameraY = 0;
                scrollOffset = -100;
                panelOffset = -120;
                transitionOffset = 0;

                if (gameMode == 10) 
                    selectedCharacters[0] = 0;

                switch (stepIndex) 
                {
                    // Frees the previous battle, including both fighters, and loads tileset 4 as
                    // the select backdrop.
                    case 1:
                    {
                        releaseScene();
                        menuSheet.release();
                        loadTileset(4, 0);
                        menuSheet.release();
                        System.gc();
                        break;
                    }
                    case 2:
                    {
                        selectSheet.loadImage("/UIselectPlayer");
                        selectSheet.loadPalette("/UIselectPlayerP");
                        selectAnims[0] = new Animation(-1, -1, 20, 0, selectSheet, true);
                        selectAnims[1] = new Animation(-1, -1, 20, 1, selectSheet, true);
                        selectAnims[2] = new Animation(-1, -1, 20, 2, selectSheet, true);
                        selectAnims[3] = new Animation(-1, -1, 20, 3, selectSheet, true);
                        selectAnims[4] = new Animation(-1, -1, 20, 4, selectSheet, true);
                        break;
                    }
                    case 4:
                    {
                        // Each portrait sheet gets palette 0 here. drawCharSelect later reloads
                        // the portrait under the cursor with another palette.
                        portraitSheet0.loadImage("/UIpeople_00");
                        portraitSheet0.applyPalette(0, 0);
                        portraitAnim0 = new Animation(-1, -1, 14, 0, portraitSheet0, true);
                        portraitSheet1.loadImage("/UIpeople_01");
                        portraitSheet1.applyPalette(0, 0);
                        portraitAnim1 = new Animation(-1, -1, 15, 0, portraitSheet1, true);
                        portraitSheet2.loadImage("/UIpeople_02");
                        portraitSheet2.applyPalette(0, 0);
                        portraitAnim2 = new Animation(-1, -1, 16, 0, portraitSheet2, true);
                        portraitSheet3.loadImage("/UIpeople_03");
                        portraitSheet3.applyPalette(0, 0);
                        portraitAnim3 = new Animation(-1, -1, 17, 0, portraitSheet3, true);
                        portraitSheet4.loadImage("/UIpeople_04");
                        portraitSheet4.applyPalette(0, 0);
                        portraitAnim4 = new Animation(-1, -1, 18, 0, portraitSheet4, true);
                        portraitSheet5.loadImage("/UIpeople_05");
                        portraitSheet5.applyPalette(0, 0);
                        portraitAnim5 = new Animation(-1, -1, 19, 0, portraitSheet5, true);
                        break;
                    }
                    case 5:
                    {
                        loadingSheet.loadImage("/loading_anim");
                        loadingSheet.loadPalette("/loading_animP");
                        break;
                    }
                    default:
                        break;
                }

                drawLoading(6); // 绘制进度条

                stepIndex++;
                if (stepIndex > 6)
                {
                    // loadingStarted is cleared so that the next load's first drawLoading call
                    // starts fresh.
                    loadingStarted = false;
                    stepIndex = 0;
                    pickingSecond = false;
                    selectionConfirmed = false;
                    playMusic(2, 99, 100);
                    gameState = 7;
                    return;
                }
                break;
            }
            // clearKeys after charSelect forgets the keys held during this frame, so a key held
            // across the screen change is not seen again on the next screen.
            case 7:
            {
                charSelect();
                clearKeys();
                return;
            }
            case 8:
            {
                return;
            }
            // First part of the battle loader. stepIndex is incremented before the switch, so
            // steps 1..7 run on consecutive frames. freshLoad tells state 10 to restart its own
            // count at 1, and state 10 follows once step 7 has loaded the effect sheet.
            case 9:
            {
                // These fields are reset on every loader frame, not just once.
                pickingSecond = false;
                panelOffset = 0;
                transitionOffset = 0;
                scrollOffset = 0;
                paletteIndex = 0;
                loadProgress = 0;
                introSlide = 0;

                stepIndex++;
                if (gameMode == 10) 
                    selectedCharacters[0] = 0;

                switch (stepIndex) 
                {
                    case 1:
                    {
                        // Step 1 stops sound and frees the menu, portrait and select sheets before
                        // any battle asset loads.
                        stopAllSound();
                        menuSheet.release();
                        portraitSheet0.release();
                        portraitSheet1.release();
                        portraitSheet2.release();
                        portraitSheet3.release();
                        portraitSheet4.release();
                        portraitSheet5.release();
                        selectSheet.release();
                        System.gc();
                        break;
                    }
                    case 2:
                    {
                        hudSheet.loadImage("/interface_z");
                        hudSheet.loadPalette("/Interface_zP");
                        hudAnims[0] = new Animation(-1, -1, 7, 0, hudSheet, true);
                        hudAnims[1] = new Animation(-1, -1, 7, 1, hudSheet, true);
                        hudAnims[2] = new Animation(-1, -1, 7, 3, hudSheet, true);
                        hudAnims[3] = new Animation(-1, -1, 7, 9, hudSheet, true);
                        hudAnims[4] = new Animation(-1, -1, 7, 10, hudSheet, true);
                        hudAnims[5] = new Animation(-1, -1, 7, -1, hudSheet, false);
                        break;
                    }
                    case 3:
                    {
                        // The Fighter must exist here, because step 5 calls loadCharacter on it.
                        player1 = new Fighter(selectedCharacters[0]);
                        break;
                    }
                    case 4:
                    {
                        // The teach sheet and its eleven prompt animations are only needed in mode
                        // 10.
                        if (gameMode == 10) 
                        {
                            teachSheet.loadImage("/Teach_Z");
                            teachSheet.loadPalette("/Teach_ZP");
                            teachAnims[0] = new Animation(-1, -1, 37, 0, teachSheet, true);
                            teachAnims[1] = new Animation(-1, -1, 37, 1, teachSheet, true);
                            teachAnims[2] = new Animation(-1, -1, 37, 2, teachSheet, true);
                            teachAnims[3] = new Animation(-1, -1, 37, 3, teachSheet, true);
                            teachAnims[4] = new Animation(-1, -1, 37, 4, teachSheet, true);
                            teachAnims[5] = new Animation(-1, -1, 37, 5, teachSheet, true);
                            teachAnims[6] = new Animation(-1, -1, 37, 6, teachSheet, true);
                            teachAnims[7] = new Animation(-1, -1, 37, 7, teachSheet, true);
                            teachAnims[8] = new Animation(-1, -1, 37, 8, teachSheet, true);
                            teachAnims[9] = new Animation(-1, -1, 37, 9, teachSheet, true);
                            teachAnims[10] = new Animation(-1, -1, 37, 10, teachSheet, true);
                        }
                        break;
                    }
                    case 5:
                    {
                        // A new SpriteSheet replaces the old one. The character id picks both the
                        // image and palette paths, and the animation id 31 + id.
                        player1Sheet = new SpriteSheet();
                        player1Sheet.loadImage(playerPaths[selectedCharacters[0]]);
                        player1Sheet.loadPalette(playerPalettePaths[selectedCharacters[0]]);
                        player1.loadCharacter(playerPaths[selectedCharacters[0]]);
                        player1.animation = new Animation(-1, -1, selectedCharacters[0] + 31, 0, player1Sheet, true);
                        break;
                    }
                    case 7:
                    {
                        effectSheet.loadImage("/effect");
                        effectSheet.loadPalette("/effectP");
                        break;
                    }
                    default:
                        break;
                }
                this.freshLoad = true;
                drawLoading(12); // 绘制进度条
                if (stepIndex > 6)
                {
                    gameState = 10;
                    return;
                }
                break;
            }
            // Second part of the battle loader. Right after state 9, freshLoad makes this frame
            // step 1; otherwise sound stops and stepIndex advances. Steps 1..8 pick the stage and
            // opponent and load their assets. After step 13 it waits for drawLoading to report
            // loadingDone, then resets the bar and enters state 13.
            case 10:
            {
                if (!this.freshLoad) 
                {
                    stopAllSound();
                    stepIndex++;
                } 
                else 
                {
                    stepIndex = 1;
                    freshLoad = false;
                }

                switch (stepIndex) 
                {
                    case 1:
                    {
                        // Outside modes 2 and 9 the stage is a random pick among 5, 6 and 7
                        // (randomRange(5, 8)). It is re-rolled once if it equals the last stage,
                        // so a repeat is still possible. Modes 2 and 9 use the stage chosen at
                        // character select.
                        if (((gameMode != 2) && (gameMode != 9)) || (randomScene == 5)) 
                        {
                            if (!sceneChosen) 
                            {
                                lastSceneId = sceneId;
                                int scene = randomRange(5, 8);
                                if (lastSceneId == scene)
                                    scene = randomRange(5, 8);
                                sceneId = scene;
                                sceneChosen = true;
                            }
                        } 
                        else 
                            sceneId = randomScene + 5;

                        // The tutorial always fights on stage 5.
                        if (gameMode == 10) 
                            sceneId = 5;

                        // Dropped so the next step's loadTileset replaces it.
                        sceneImage = null;
                        break;
                    }
                    case 2:
                    {
                        loadTileset(sceneId, 0);
                        break;
                    }
                    case 3:
                    {
                        // Opponent choice. Mode 0 takes storyOpponents at the current stage. Mode
                        // 1 takes character 5 on every sixth stage (stageIndex 5, 11, ...) and
                        // otherwise a random 0..5 different from the last one. Mode 10 uses 1, and
                        // modes 2 and 9 keep the pick from character select.
                        if (gameMode == 0) 
                        {
                            player1.stageIndex = storyStage;
                            selectedCharacters[1] = storyOpponents[player1.stageIndex];
                        }
                        else if (gameMode == 1) 
                        {
                            if ((player1.stageIndex + 1) % 6 == 0) {
                                selectedCharacters[1] = 5;
                            }
                            else 
                            {
                                int last = selectedCharacters[1];
                                selectedCharacters[1] = randomRange(0, 6);
                                // Rolls again until the opponent differs from the previous one.
                                while (selectedCharacters[1] == last) {
                                    selectedCharacters[1] = randomRange(0, 6);
                                }
                            }
                        }   
                        else if (gameMode == 10) 
                            selectedCharacters[1] = 1;

                        break;
                    }
                    case 4:
                    {
                        player2 = new Fighter(selectedCharacters[1]);
                        break;
                    }
                    // Loads player2's sheet, then the face sheet of each fighter's character. When
                    // both fighters share a character, the same face sheet loads twice.
                    case 6:
                    {
                        player2Sheet = new SpriteSheet();
                        player2Sheet.loadImage(playerPaths[selectedCharacters[1]]);
                        player2Sheet.loadPalette(playerPalettePaths[selectedCharacters[1]]);
                        player2.loadCharacter(playerPaths[selectedCharacters[1]]);
                        player2.animation = new Animation(-1, -1, selectedCharacters[1] + 31, 0, player2Sheet, true);
                        switch (player1.characterId) 
                        {
                            case 0:
                            {
                                faceSheet0.loadImage("/face_00");
                                faceSheet0.applyPalette(0, 0);
                                faceAnims0[0] = new Animation(-1, -1, 21, -1, faceSheet0, false);
                                break;
                            }
                            case 1:
                            {
                                faceSheet1.loadImage("/face_01");
                                faceSheet1.applyPalette(0, 0);
                                faceAnims1[0] = new Animation(-1, -1, 22, -1, faceSheet1, false);
                                break;
                            }
                            case 2:
                            {
                                faceSheet2.loadImage("/face_02");
                                faceSheet2.applyPalette(0, 0);
                                faceAnims2[0] = new Animation(-1, -1, 23, -1, faceSheet2, false);
                                break;
                            }
                            case 3:
                            {
                                faceSheet3.loadImage("/face_03");
                                faceSheet3.applyPalette(0, 0);
                                faceAnims3[0] = new Animation(-1, -1, 24, -1, faceSheet3, false);
                                break;
                            }
                            case 4:
                            {
                                faceSheet4.loadImage("/face_04");
                                faceSheet4.applyPalette(0, 0);
                                faceAnims4[0] = new Animation(-1, -1, 25, -1, faceSheet4, false);
                                break;
                            }
                            case 5:
                            {
                                faceSheet5.loadImage("/face_05");
                                faceSheet5.applyPalette(0, 0);
                                faceAnims5[0] = new Animation(-1, -1, 26, -1, faceSheet5, false);
                                break;
                            }
                            default:
                                break;
                        }
                        switch (player2.characterId) 
                        {
                            case 0:
                            {
                                faceSheet0.loadImage("/face_00");
                                faceSheet0.applyPalette(0, 0);
                                faceAnims0[0] = new Animation(-1, -1, 21, -1, faceSheet0, false);
                                break;
                            }
                            case 1:
                            {
                                faceSheet1.loadImage("/face_01");
                                faceSheet1.applyPalette(0, 0);
                                faceAnims1[0] = new Animation(-1, -1, 22, -1, faceSheet1, false);
                                break;
                            }
                            case 2:
                            {
                                faceSheet2.loadImage("/face_02");
                                faceSheet2.applyPalette(0, 0);
                                faceAnims2[0] = new Animation(-1, -1, 23, -1, faceSheet2, false);
                                break;
                            }
                            case 3:
                            {
                                faceSheet3.loadImage("/face_03");
                                faceSheet3.applyPalette(0, 0);
                                faceAnims3[0] = new Animation(-1, -1, 24, -1, faceSheet3, false);
                                break;
                            }
                            case 4:
                            {
                                faceSheet4.loadImage("/face_04");
                                faceSheet4.applyPalette(0, 0);
                                faceAnims4[0] = new Animation(-1, -1, 25, -1, faceSheet4, false);
                                break;
                            }
                            case 5:
                            {
                                faceSheet5.loadImage("/face_05");
                                faceSheet5.applyPalette(0, 0);
                                faceAnims5[0] = new Animation(-1, -1, 26, -1, faceSheet5, false);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 7:
                    {
                        // Stage animations are cleared first. Stage 6 creates none, so
                        // stageAnims[0] stays null there.
                        for (int i = 0; i < stageAnims.length; i++) 
                        {
                            stageAnims[i] = null;
                        }
                        // The first battle picks music 3 or 4 at random, and later battles
                        // alternate between the two.
                        if (!musicChosen) 
                        {
                            if (lastMusic == 0) 
                            {
                                battleMusic = randomRange(3, 5);
                                lastMusic = battleMusic;
                            } 
                            else if (lastMusic == 3) 
                            {
                                battleMusic = 4;
                                lastMusic = battleMusic;
                            } 
                            else if (lastMusic == 4) 
                            {
                                battleMusic = 3;
                                lastMusic = battleMusic;
                            }
                            musicChosen = true;
                        }
                        // Stage assets. Scene 5 uses a background animation plus the cloud and
                        // particle sheet, scene 6 only a decoration, and scene 7 a background
                        // animation and a decoration.
                        switch (sceneId) 
                        {
                            case 5:
                            {
                                stageSheet.loadImage("/changjing_0");
                                stageSheet.applyPalette(0, 0);
                                stageAnims[0] = new Animation(-1, -1, 1, -1, stageSheet, false);
                                decorSheet0.loadImage("/changjing0_adorn0");
                                decorSheet0.applyPalette(0, 0);
                                break;
                            }
                            case 6:
                            {
                                decorSheet2.loadImage("/changjing2_adorn0");
                                decorSheet2.applyPalette(0, 0);
                                decorAnims2[0] = new Animation(-1, -1, 13, 0, decorSheet2, true);
                                break;
                            }
                            case 7:
                            {
                                stageSheet.loadImage("/changjing_2");
                                stageSheet.applyPalette(0, 0);
                                stageAnims[0] = new Animation(-1, -1, 3, -1, stageSheet, false);
                                decorSheet1.loadImage("/changjing1_adorn0");
                                decorSheet1.applyPalette(0, 0);
                                decorAnims1[0] = new Animation(-1, -1, 11, 0, decorSheet1, true);
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 8:
                    {
                        // Resets the intro fade so that drawHud runs it again.
                        transitionFlag = false;
                        this.introFade = 64;
                        break;
                    }
                    default:
                        break;
                }

                drawLoading(12); // 绘制进度条
                // Loading only ends after step 13 and once drawLoading has set loadingDone, so the
                // bar always finishes its animation.
                if (stepIndex > 13)
                {
                    if (loadingDone) 
                    {
                        loadingSheet.release();
                        loadingBar = 0;
                        loadProgress = 0;
                    }
                    if (loadingDone) 
                    {
                        loadingStarted = false;
                        stepIndex = 0;
                        gameState = 13;
                        loadingDone = false;
                        loadingBar = 0;
                        loadProgress = 0;
                        return;
                    }
                }
                break;
            }
            case 11:
            {
                battleLoop();
                return;
            }
            case 12:
            {
                helpPage();
                return;
            }
            case 13:
            {
                startBattle();
                return;
            }
            case 14:
            {
                gameState = 15;
                return;
            }
            case 15:
            {
                optionsMenu();
                return;
            }
            case 16:
            {
                pauseMenu();
                return;
            }
            // End-of-run screen after a lost match. Mode 1 shows the stages cleared, and any new
            // key returns to the menu loader. Mode 0 asks whether to continue: yes goes to
            // character select and no to the menu.
            case 17:
            {
                sceneImage = null;

                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.setFont(uiFont);
                if (gameMode == 1) 
                {
                    drawOutlinedString("您已成功闯过 " + storyStage + " 关", -1, -10921473, 88, 104,
                            Graphics.TOP | Graphics.HCENTER);
                    drawOutlinedString("按任意键返回主菜单", -1, -10921473, 88, 204, Graphics.BOTTOM | Graphics.HCENTER);
                    if ((currentKeys & ~previousKeys) != 0) 
                    {
                        dialogChoice = 1;
                        stepIndex = 0;
                        gameState = 3;
                        return;
                    }
                    break;
                }
                if (gameMode == 0) 
                {
                    drawConfirmDialog();
                    // The dialog counts as closed once dialogPos falls below -5. drawConfirmDialog
                    // sets -500 when it closes.
                    if (dialogPos < dialogThreshold / 2)
                    {
                        dialogClosing = false;
                        dialogPos = 0;
                        if (dialogChoice == 0) 
                        {
                            loadProgress = 0;
                            gameState = 6;
                        } 
                        else 
                        {
                            stepIndex = 0;
                            gameState = 3;
                        }
                        dialogChoice = 1;
                        return;
                    }
                }
                break;
            }
            case 18:
            {
                updateEnding();
                return;
            }
            case 19:
            {
                updateSkillLearn();
                return;
            }
            case 20:
            {
                updateExitConfirm();
                return;
            }
            // Resume prompt shown after the app returns from the background. Once closed, it
            // restores suspendedState and the music that screen used. A battle comes back as the
            // pause screen, and help or options opened from pause stay silent.
            case 21:
            {
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 176, 208);
                drawConfirmDialog();
                drawSoftKeyLabels(0, -1);
                // Only key code 6 closes this prompt, because drawConfirmDialog ignores key 5 in
                // state 21.
                if (dialogPos <= dialogThreshold)
                {
                    dialogClosing = false;
                    dialogChoice = 1;
                    dialogPos = 0;
                    stepIndex = 0;
                    gameState = suspendedState;

                    switch (gameState) 
                    {
                        case 2:
                        {
                            loadProgress = 0;
                            playMusic(0, 99, 100);
                            return;
                        }
                        case 5:
                        case 20:
                        case 28:
                        case 30:
                        {
                            playMusic(1, 99, 100);
                            return;
                        }
                        case 7:
                        {
                            playMusic(2, 99, 100);
                            return;
                        }
                        case 11:
                        {
                            gameState = 16;
                            break;
                        }
                        case 12:
                        case 15:
                        {
                            if (previousState != 16)
                            {
                                playMusic(1, 99, 100);
                                return;
                            }
                            break;
                        }
                        case 18:
                        case 23:
                        {
                            playMusic(5, 99, 100);
                            return;
                        }
                        case 19:
                        {
                            playMusic(5, 99, 100);
                            return;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                break;
            }
            // Asks whether to keep the skills learned in the story. Yes copies newSkillFirst and
            // newSkillSecond into player1's row of learnedSkills and saves. Afterwards the unlock
            // notice (26) follows while lockedPlayers is nonzero, and the menu loader otherwise.
            case 22:
            {
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 176, 208);
                drawConfirmDialog();
                if (dialogPos < dialogThreshold)
                {
                    dialogClosing = false;
                    dialogPos = 0;

                    if (dialogChoice == 0) 
                    {
                        learnedSkills[selectedCharacters[0]][0] = newSkillFirst;
                        learnedSkills[selectedCharacters[0]][1] = newSkillSecond;
                        saveSettings();
                    }

                    if (lockedPlayers != 0) 
                    {
                        gameState = 26;
                    } 
                    else 
                    {
                        gameState = 3;
                    }
                    System.out.println("lockedPlayers:" + lockedPlayers);
                    dialogChoice = 1;
                    return;
                }
                break;
            }
            case 23:
            {
                drawClearScreen();
                return;
            }
            case 25:
            {
                lockedScreen();
                return;
            }
            // Unlock notice. Any new key closes it, and the menu loader follows.
            case 26:
            {
                screenGraphics.setColor(-16777216);
                screenGraphics.fillRect(0, 0, 176, 208);
                drawConfirmDialog();
                if (dialogPos < dialogThreshold) 
                {
                    gameState = 3;
                    return;
                }
                break;
            }
            case 27:
            {
                smsPurchase();
                return;
            }
            case 28:
            {
                channelPrompt();
                return;
            }
            case 29:
            {
                exitScreen();
                return;
            }
            case 30:
            {
                aboutPage();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws and drives the shared yes/no dialog for the current gameState and handles its keys.
     * dialogPos eases toward 104 by half the gap per frame (0, 52, 78, 91, 97, 100, 102), and the
     * text only appears from 102 on, the sixth frame. Callers watch dialogPos drop below their
     * threshold to learn that it closed, then read dialogChoice.
     */
    private final void drawConfirmDialog() 
    {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 208);
        // In the pause state the dialog starts fully open at 160, so it shows on the first frame.
        if (gameState == 16) 
        {
            dialogPos = 160;
        }
        if (dialogClosing) 
        {
            dialogPos -= (104 - dialogPos + 1) / 2;
            // Closing jumps straight to -500, below every threshold the callers test (-5, -10 and
            // -200), so the caller sees the close on this same frame.
            dialogPos = -500;
            if (gameState != 16) 
            {
                // Rewinds the pause-menu arrow animation so it plays again when the pause screen
                // comes back.
                arrowAnims[0].frame = 0;
                arrowAnims[0].finished = false;
            }
        } 
        else 
        {
            dialogPos += (104 - dialogPos) / 2;
        }
        screenGraphics.setColor(-16777216);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (dialogPos >= 102) 
        {
            screenGraphics.setFont(uiFont);
            if (gameState == 22) {
                drawOutlinedString("是否保存学习技能", -1, -16777216, 88, 72, Graphics.TOP | Graphics.HCENTER);
            } else if (gameState == 21) {
                drawOutlinedString("左软键返回游戏", -1, -16777216, 88, 84, Graphics.TOP | Graphics.HCENTER);
            } else if (gameState == 17) {
                drawOutlinedString("是否继续游戏", -1, -16777216, 88, 72, Graphics.TOP | Graphics.HCENTER);
            } else if (gameState == 19) {
                drawOutlinedString("是否放弃学习", -1, -16777216, 88, 72, Graphics.TOP | Graphics.HCENTER);
            } else if (gameState == 20) {
                drawOutlinedString("是否结束游戏", -1, -16777216, 88, 72, Graphics.TOP | Graphics.HCENTER);
            } else if (gameState == 15) {
                drawOutlinedString("是否恢复默认设置", -1, -16777216, 88, 72, Graphics.TOP | Graphics.HCENTER);
            } else if (gameState == 16) {
                drawOutlinedString("是否返回主菜单", -1, -16777216, 88, 72, Graphics.TOP | Graphics.HCENTER);
            } else if (gameState == 1) {
                drawOutlinedString("是否开启声音", 16777215, 0, 88, 72, Graphics.TOP | Graphics.HCENTER);
            } else if (gameState == 26) {
                drawOutlinedString("新角色已开启！", -1, -16777216, 88, 72, Graphics.TOP | Graphics.HCENTER);
                drawOutlinedString("任意键返回主菜单", -1, -16777216, 88, 104, Graphics.TOP | Graphics.HCENTER);
            }

            // 提示类对话框不显示"是"/"否"
            if (gameState != 21 && gameState != 26) {
                // The state-1 layout draws the arrow 10 px higher than the other dialogs.
                if (gameState != 1) {
                    drawOutlinedString("是", -1, -16777216, 88, 100, Graphics.TOP | Graphics.HCENTER);
                    drawOutlinedString("否", -1, -16777216, 88, 122, Graphics.TOP | Graphics.HCENTER);
                    drawAnim(arrowAnims[2], 73, 104 + dialogChoice * 22);
                    switch (dialogChoice) 
                    {
                        case 0:
                        {
                            drawOutlinedString("是", 16777215, 16711935, 88, 100, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 1:
                        {
                            drawOutlinedString("否", 16777215, 16711935, 88, 122, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                } else {
                    switch (dialogChoice) 
                    {
                        case 0:
                        {
                            drawOutlinedString("是", 16777215, 16711935, 88, 100, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        case 1:
                        {
                            drawOutlinedString("否", 16777215, 16711935, 88, 122, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    drawAnim(arrowAnims[2], 73, 94 + dialogChoice * 22);
                }
            }
            if (gameState != 26) {
                drawSoftKeyLabels(0, -1);
            }
            // In the notice state, any new key closes the dialog.
            if (((currentKeys & ~previousKeys) != 0) && (gameState == 26)) {
                dialogClosing = true;
            }
            // 0x201 (code 1 or '2') selects yes and 0x8002 (code 2 or '8') selects no, clamped to
            // 0..1. Key code 6 confirms, and 0x1010 (code 5 or '5') confirms everywhere except the
            // resume prompt.
            if ((currentKeys & ~previousKeys & 0x201) != 0) {
                dialogChoice = (dialogChoice - 1 > 0) ? dialogChoice - 1 : 0;
            } 
            else if ((currentKeys & ~previousKeys & 0x8002) != 0) {
                dialogChoice = (dialogChoice + 1 > 1) ? 1 : (dialogChoice + 1);
            } 
            else if ((currentKeys & ~previousKeys & 0x200000) != 0) {
                dialogClosing = true;
            } 
            else if (((currentKeys & ~previousKeys & 0x1010) != 0) && (gameState != 21)) {
                dialogClosing = true;
            }
        }
    }

    /**
     * Draws soft-key label images as frames of arrowAnims[5], the left one at x 0 and the right
     * one at x 141, both at y 206. -1 leaves that side out.
     */
    public final void drawSoftKeyLabels(int leftLabel, int rightLabel) {
        if (leftLabel != -1) {
            arrowAnims[5].drawFrame(screenGraphics, 0, 206, leftLabel);
        }
        if (rightLabel != -1) {
            arrowAnims[5].drawFrame(screenGraphics, 141, 206, rightLabel);
        }
    }

    /**
     * Exit confirmation. Yes frees the sounds, the scene and the remaining sheets and moves to the
     * exit screen. No goes back through state 4, which reloads the menu backdrop.
     */
    private final void updateExitConfirm() {
        screenGraphics.setClip(0, 0, 176, 208);
        drawConfirmDialog();

        if (dialogPos < dialogThreshold / 2) 
        {
            dialogClosing = false;
            dialogPos = 0;
            if (dialogChoice == 0) 
            {
                releaseSounds();
                releaseScene();
                menuSheet.release();
                arrowSheet.release();
                sceneImage = null;
                if (loadingDone) 
                {
                    loadingSheet.release();
                    loadingBar = 0;
                    loadProgress = 0;
                }
                gameState = 29;
            } 
            else 
            {
                previousState = gameState;
                gameState = 4;
            }
            dialogChoice = 1;
        }
    }

    /**
     * Skill-learning screen after a stage, driven by skillLearnStep. 0 slides in, 1 types two
     * lines about the beaten opponent, 2..13 pause, 14 types two more lines, 15..18 pause, 19
     * shows two fixed lines and waits for '*' or '#', 20 and 21 show the confirm dialog, and 22
     * leaves. The beaten opponent is storyOpponents[stageIndex - 1], so stageIndex must be at
     * least 1.
     */
    private final void updateSkillLearn() 
    {
        drawBackground();
        if (skillLearnStep < 20) 
        {
            drawSoftKeyLabels(3, -1);
        }

        if (skillLearnStep >= 0) 
        {
            // Halving ease: -200, -100, -50, -25, -13, -7, -4, -2, at which point it snaps to 0
            // and step 1 begins.
            skillSlide += -skillSlide / 2;
            if (skillSlide >= -2) 
            {
                skillLearnStep = skillLearnStep <= 0 ? 1 : skillLearnStep;
                skillSlide = 0;
            }
        }

        screenGraphics.setClip(0, 0, 176, 208);
        if (skillLearnStep >= 1) 
        {
            if (player1.characterId == 5) 
            {
                if (textProgress[0] < textLengths[5]) 
                {
                    textProgress[0]++;
                } 
                else 
                {
                    skillLearnStep = skillLearnStep <= 1 ? 2 : skillLearnStep;
                }

                for (int i = 0; i < textProgress[0]; i++) 
                {
                }
            } 
            else 
            {
                if (textProgress[0] < textLengths[127 + storyOpponents[player1.stageIndex - 1] * 2]) 
                {
                    textProgress[0]++;
                }
                else if (textProgress[1] < textLengths[128 + storyOpponents[player1.stageIndex - 1] * 2]) 
                {
                    textProgress[1]++;
                }
                else 
                {
                    skillLearnStep = skillLearnStep <= 1 ? 2 : skillLearnStep;
                }

                for (int i = 0; i < 2; i++) 
                {
                    for (int k = 0; k < textProgress[i]; k++)
                    {
                        // Glyphs sit 14 px apart from x 57, and the two lines are at y 28 and 52.
                        drawGlyph(screenGraphics,
                                textGlyphs[textOffsets[127 + storyOpponents[player1.stageIndex - 1] * 2 + i] + k],
                                57 + k * 14, i * 24 + 28);
                    }
                }
            }
        }

        // Twelve frames of pause (steps 2..13) between the two text blocks.
        if ((skillLearnStep >= 2) && (skillLearnStep <= 13)) 
        {
            skillLearnStep++;
        }

        screenGraphics.setClip(0, 0, 176, 208);
        if (skillLearnStep >= 14) 
        {
            if (textProgress[2] < textLengths[111 + storyOpponents[player1.stageIndex - 1] * 2]) 
            {
                textProgress[2]++;
            }
            else if (textProgress[3] < textLengths[112 + storyOpponents[player1.stageIndex - 1] * 2]) 
            {
                textProgress[3]++;
            }
            else 
            {
                skillLearnStep = skillLearnStep <= 14 ? 15 : skillLearnStep;
            }

            for (int i = 0; i < 2; i++) 
            {
                for (int k = 0; k < textProgress[i + 2]; k++)
                {
                    // Second-block lines start at x 71 and x 23 and sit at y 103 and 127.
                    drawGlyph(screenGraphics,
                            textGlyphs[textOffsets[111 + storyOpponents[player1.stageIndex - 1] * 2 + i] + k],
                            71 - i * 48 + k * 14, i * 24 + 69 + 34);
                }
            }
        }

        if ((skillLearnStep >= 15) && (skillLearnStep <= 18)) 
        {
            skillLearnStep++;
        }

        screenGraphics.setClip(0, 0, 176, 208);
        if (skillLearnStep >= 19) 
        {
            for (int i = 0; i < 2; i++) 
            {
                for (int k = 0; k < textLengths[143 + i]; k++) 
                {
                    drawGlyph(screenGraphics, textGlyphs[textOffsets[143 + i] + k], 14 + k * 14,
                            i * 24 + 208 - 34 - 20);
                }
            }
        }

        if (skillLearnStep >= 20) 
        {
            screenGraphics.setClip(0, 0, 176, 208);

            drawConfirmDialog();
            // When the dialog closes after a pick (step 20), the screen always moves to 22. After
            // the give-up prompt (step 21), no returns to the choice at 19 and yes moves to 22.
            if (dialogPos < dialogThreshold) 
            {
                dialogClosing = false;
                dialogPos = 0;
                if (dialogChoice != 0 && skillLearnStep != 20)
                    skillLearnStep = 19;
                else
                    skillLearnStep = 22;
                dialogChoice = 1;
            }
        }

        // Key 5 during the text skips it: every counter is set to its line's full length and the
        // choice at step 19 opens.
        if (((currentKeys & ~previousKeys & 0x1010) != 0) && (skillLearnStep >= 1) && (skillLearnStep < 20)) 
        {
            skillLearnStep = 19;
            textProgress[0] = textLengths[127 + storyOpponents[player1.stageIndex - 1] * 2];
            textProgress[1] = textLengths[128 + storyOpponents[player1.stageIndex - 1] * 2];
            textProgress[2] = textLengths[111 + storyOpponents[player1.stageIndex - 1] * 2];
            textProgress[3] = textLengths[112 + storyOpponents[player1.stageIndex - 1] * 2];
            return;
        }

        // At step 19, '*' stores the opponent id in player1.flags[45] and '#' stores it in
        // flags[46], each opening the dialog at step 20. Key code 6 asks to give up (step 21).
        // Step 22 frees the font and the text counters and returns to the battle loader on the
        // next call, without needing a key.
        if (skillLearnStep >= 19) 
        {
            if (((currentKeys & ~previousKeys & 0x200000) == 0) && (skillLearnStep != 22)) 
            {
                if (((currentKeys & ~previousKeys & 0x40000) != 0) && (skillLearnStep < 20)) 
                {
                    skillLearnStep = 20;
                    player1.flags[45] = storyOpponents[player1.stageIndex - 1];
                    return;
                }
                if (((currentKeys & ~previousKeys & 0x80000) != 0) && (skillLearnStep < 20)) 
                {
                    skillLearnStep = 20;
                    player1.flags[46] = storyOpponents[player1.stageIndex - 1];
                }
            } 
            else 
            {
                if (skillLearnStep == 22) 
                {
                    fontSheet.release();
                    textProgress = null;
                    System.gc();
                    skillLearnStep = 0;
                    skillSlide = -200;
                    randomRange(0, 16);

                    gameState = 10;
                    return;
                } 
                if (skillLearnStep != 20)
                {
                    skillLearnStep = 21;
                    return;
                }
            }
        }
    }

    /**
     * Each frame revives at most one particle: the first empty or finished slot restarts with
     * action 2 at a random x within 88 px of player1 and a y of 150..199. All live particles are
     * then drawn shifted by cameraX.
     */
    private final void updateParticles() 
    {
        int i = 0;
        while (i < 20) 
        {
            if ((this.particleAnims[i] != null) && (!this.particleAnims[i].finished)) 
            {
                i++;
                continue;
            }
            if (this.particleAnims[i] == null) 
            {
                this.particleAnims[i] = new Animation(-1, -1, 8, 2, this.decorSheet0, false);
            } 
            else 
            {
                this.particleAnims[i].setAction(2);
            }

            this.particleX[i] = randomRange(player1.posX - 88, player1.posX + 88);
            this.particleY[i] = randomRange(150, 200);
            break;
        }

        for (int k = 0; k < 20; k++)
            if ((this.particleAnims[k] != null) && (!this.particleAnims[k].finished))
                drawAnim(this.particleAnims[k], this.particleX[k] + cameraX, this.particleY[k]);
    }

    /**
     * Same scheme for the four clouds. One empty or finished slot per frame restarts at x 140..339
     * and y 80..159, and live clouds are drawn shifted by cameraX.
     */
    private final void updateClouds() 
    {
        int i = 0;

        while (i < 4) 
        {
            if ((this.cloudAnims[i] != null) && (!this.cloudAnims[i].finished)) 
            {
                i++;
                continue;
            }
            if (this.cloudAnims[i] == null) 
            {
                // New clouds start with action -1. Only reused slots get a random action 0 or 1.
                this.cloudAnims[i] = new Animation(-1, -1, 8, -1, this.decorSheet0, false);
            } 
            else 
            {
                this.cloudAnims[i].setAction(randomRange(0, 2));
            }

            this.cloudX[i] = randomRange(140, 340);
            this.cloudY[i] = randomRange(80, 160);
            break;
        }

        for (int k = 0; k < 4; k++)
            if ((this.cloudAnims[k] != null) && (!this.cloudAnims[k].finished))
                drawAnim(this.cloudAnims[k], this.cloudX[k] + cameraX, this.cloudY[k]);
    }

    private final void drawClearScreen() 
    {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.drawImage(sceneImage, cameraX, cameraY, Graphics.TOP | Graphics.LEFT);
        screenGraphics.setFont(uiFont);
        for (int i = 0; i < clearMessages.length; i++) 
        {
            drawOutlinedString(clearMessages[i], -1, -10921473, 88, 104 + 20 * i, Graphics.BOTTOM | Graphics.HCENTER);
        }
        drawSoftKeyLabels(0, -1);
        if ((currentKeys & ~previousKeys & 0x200000) != 0)
            gameState = 3;
    }

    private final void updateEnding() 
    {
        drawBackground();
        screenGraphics.setClip(0, 0, 176, 178);
        scrollOffset++;

        if (endingPage == 0) 
        {
            for (int i = 0; i < this.textProgress[0]; i++) 
            {
                drawGlyph(screenGraphics, textGlyphs[textOffsets[108] + i], 12 + i * 16, 104);
            }
        } 
        else if (endingPage == 1) 
        {
            // On page 1 the blinds first reopen one pixel per frame. When they reach 0, the text
            // scroll restarts at 100.
            if (transitionOffset > 0) 
            {
                transitionOffset--;
            }
            else 
            {
                if (transitionOffset == 0) 
                {
                    transitionOffset = -1;
                    scrollOffset = 100;
                }

                for (int i = 0; i < 2; i++) 
                {
                    for (int k = 0; k < textLengths[109 + i]; k++) 
                    {
                        drawGlyph(screenGraphics, textGlyphs[textOffsets[109 + i] + k], 12 + k * 16,
                                i * 24 + 208 - scrollOffset);
                    }
                }

                if (scrollOffset > 208) 
                {
                    transitionOffset = 0;
                    scrollOffset = 0;
                    endingPage = 0;
                    stepIndex = 0;
                    gameState = 22;
                }
            }
        }

        // transitionOffset widens the blinds by one pixel per frame. Past 20 they cover the screen
        // and page 1 loads.
        if ((this.textProgress[0] >= textLengths[108]) && (endingPage == 0) && (scrollOffset > 15))
        {
            transitionOffset++;
            if (transitionOffset > 20) 
            {
                loadTileset(12, 0);
                endingPage = 1;
            }
        }

        screenGraphics.setClip(0, 0, 176, 208);
        // Nine vertical bars 20 px apart, each transitionOffset wide. At 20 they cover x 0..179,
        // the whole 176-px screen.
        for (int i = 0; i < 9; i++) {
            screenGraphics.fillRect(i * 20, 0, transitionOffset, 208);
        }
        drawSoftKeyLabels(-1, 1);

        // Key code 7 on page 0 jumps straight to page 1 with the blinds closed, and on page 1 it
        // ends the sequence.
        if ((currentKeys & ~previousKeys & 0x400000) != 0) 
        {
            if (endingPage == 0) 
            {
                transitionOffset = 20;
                loadTileset(12, 0);
                endingPage = 1;
                return;
            }
            transitionOffset = 0;
            scrollOffset = 0;
            endingPage = 0;
            stepIndex = 0;
            gameState = 22;
        }
    }

    /**
     * Scripted tutorial, run once per battle frame in mode 10. Each step waits for tutorialTimer,
     * shows its prompt and unlocks input; when the wanted action happens it locks input, zeroes
     * the timer and moves on. The steps are: walk past x 107, reach state 1020, reach states
     * 40..42 then press 5, then press '7', '9' and '8' in turn, each forcing a special state with
     * full power. The last step saves tutorialDone and opens character select.
     */
    private final void updateTutorial() 
    {
        switch (tutorialStep) 
        {
            case 0:
            {
                // Below 50 frames only the opening text shows. From 50 on, the walking prompt
                // shows and both fighters enter phase 2.
                if (tutorialTimer >= 50) 
                {
                    inputLocked = false;
                    drawTutorialText(1, 3);
                    drawAnim(teachAnims[6], 0, 0);
                    drawAnim(teachAnims[0], 107, 170);

                    player2.battlePhase = 2;
                    player1.battlePhase = 2;

                    if (player1.posX > 107)
                    {
                        tutorialStep++;
                        tutorialTimer = 0;
                        inputLocked = true;
                        return;
                    }
                    break;
                }

                if (tutorialTimer >= 0) 
                {
                    drawTutorialText(0, 1);
                    return;
                }
                break;
            }
            case 1:
            {
                if (tutorialTimer >= 20) 
                {
                    inputLocked = false;
                    drawTutorialText(4, 2);
                    drawAnim(teachAnims[5], 0, 0);
                    if (player1.stateNo == 1020) 
                    {
                        tutorialStep++;
                        inputLocked = true;
                        tutorialTimer = 0;
                        tutorialSubStep = 0;
                        return;
                    }
                }
                break;
            }
            case 2:
            {
                if (tutorialTimer >= 30) 
                {
                    switch (tutorialSubStep) 
                    {
                        case 0:
                        {
                            inputLocked = false;
                            drawTutorialText(6, 2);
                            drawAnim(teachAnims[3], 0, 0);
                            // Waits for player1 to be in state 40, 41 or 42 at exactly stateTime 5
                            // before showing the next prompt.
                            if (((player1.stateNo != 41) && (player1.stateNo != 42) && (player1.stateNo != 40))
                                    || (player1.stateTime != 5))
                                break;
                            tutorialSubStep++;
                            break;
                        }
                        case 1:
                        {
                            drawTutorialText(8, 2);
                            drawAnim(teachAnims[5], 0, 0);

                            // Freezes the battle until key 5 is pressed, then forces player1 into
                            // state 1200.
                            frozen = true;
                            tutorialWaiting = true;
                            if ((currentKeys & ~previousKeys & 0x1010) != 0) 
                            {
                                tutorialWaiting = false;
                                frozen = false;
                                player1.freezeTime = 0;
                                player1.nextState = 1200;
                                player1.stateNo = 1200;
                                player1.stateTime = 0;
                                player1.pauseTime++;
                                tutorialSubStep++;
                            }
                            break;
                        }
                        case 2:
                        {
                            inputLocked = true;
                            tutorialStep++;
                            tutorialTimer = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 3:
            {
                if (tutorialTimer >= 50) 
                {
                    inputLocked = false;
                    drawTutorialText(10, 2);
                    // Power is held at 1000 during this step so the move can always be used.
                    player1.power = 1000;
                    drawAnim(teachAnims[7], 0, 0);

                    if ((currentKeys & ~previousKeys & 0x4000) != 0) 
                    {
                        tutorialWaiting = false;
                        frozen = false;
                        player1.freezeTime = 0;
                        player1.nextState = 4100;
                        player1.stateNo = 4100;
                        player1.stateTime = 0;
                        player1.pauseTime++;
                        tutorialStep++;
                        tutorialTimer = 0;
                        inputLocked = true;
                        return;
                    }
                }
                break;
            }
            case 4:
            {
                // Texts 12 and 14 show from frames 50 and 100. The '9' prompt and its check start
                // at 150.
                if (tutorialTimer >= 150) 
                {
                    inputLocked = false;
                    drawTutorialText(16, 1);
                    player1.power = 1000;
                    drawAnim(teachAnims[9], 0, 0);

                    if ((currentKeys & ~previousKeys & 0x10000) != 0) 
                    {
                        tutorialWaiting = false;
                        frozen = false;
                        player1.freezeTime = 0;
                        player1.nextState = 4200;
                        player1.stateNo = 4200;
                        player1.stateTime = 0;
                        player1.pauseTime++;
                        tutorialStep++;
                        tutorialTimer = 0;
                        inputLocked = true;
                        return;
                    }
                    break;
                }
                if (tutorialTimer >= 100) 
                {
                    drawTutorialText(14, 2);
                    return;
                }
                if (tutorialTimer >= 50) 
                {
                    drawTutorialText(12, 2);
                    return;
                }
                break;
            }
            case 5:
            {
                if (tutorialTimer >= 80) 
                {
                    inputLocked = false;
                    drawTutorialText(17, 1);
                    player1.power = 1000;
                    drawAnim(teachAnims[8], 0, 0);

                    if ((currentKeys & ~previousKeys & 0x8002) != 0) 
                    {
                        tutorialWaiting = false;
                        frozen = false;
                        player1.freezeTime = 0;
                        player1.nextState = 4300;
                        player1.stateNo = 4300;
                        player1.stateTime = 0;
                        player1.pauseTime++;
                        tutorialStep++;
                        tutorialTimer = 0;
                        inputLocked = true;
                        return;
                    }
                }
                break;
            }
            case 6:
            {
                // Ends the tutorial after 120 frames: marks it done, saves, and opens the
                // character-select loader.
                if (tutorialTimer >= 120) 
                {
                    this.loadProgress = 0;
                    gameState = 6;
                    tutorialDone = true;
                    saveSettings();
                    return;
                }

                if (tutorialTimer >= 50) 
                    drawTutorialText(18, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fills a band from y 52, 24 px per line, then draws tutorialLines[first] through
     * tutorialLines[first + count - 1] centred in it.
     */
    final void drawTutorialText(int first, int count) 
    {
        screenGraphics.setColor(3767963);
        screenGraphics.fillRect(0, 52, 176, 24 * count);
        screenGraphics.setClip(0, 0, 176, 208);

        for (int i = 0; i < count; i++) 
        {
            drawOutlinedString(tutorialLines[first + i], 16777215, 0, 88, 54 + i * 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Sets up one round. It resets hp, flags, positions, facings and timers, links the fighters as
     * opponents, and picks the pre-fight dialogue and the round banner. It starts battle music on
     * the first round, then enters the battle state. It is reached from the second battle loader
     * and again between rounds.
     */
    private final void startBattle() 
    {
        // Mode 9 also clears leftover sparks, effects, projectiles and hit counters, because its
        // rounds restart without a reload.
        if (gameMode == 9) 
        {
            frozen = false;
            shakeTime = 0;
            player2.hitCounter = 0;
            player1.hitCounter = 0;

            // Loops up to the projectile count and guards the shorter spark and effect arrays.
            for (int i = 0; i < player1.projectileActive.length; i++) 
            {
                if (i < player1.hitSparkActive.length) 
                {
                    player1.hitSparkActive[i] = 0;
                    player1.sparkActive[i] = 0;
                }
                if (i < player1.effectActive.length) 
                {
                    player1.effectActive[i] = 0;
                }
                player1.projectileActive[i] = 0;
            }
        }

        // Mode 1 keeps player1's hp from the previous stage. Every other mode refills it.
        if (gameMode != 1) 
        {
            player1.hp = 100;
        }
        player2.hp = 100;

        player2.flags[9] = 0;
        player2.flags[7] = 0;
        player1.flags[7] = 0;
        this.lastSecondTime = currentTime;
        cameraX = 0;
        cameraY = 40;
        player1.opponent = player2;
        player2.opponent = player1;
        player1.facing = 1;
        player2.facing = -1;
        player2.controlType = 2;
        player2.battlePhase = 1;
        player1.battlePhase = 1;
        player1.roundFinished = 0;
        player1.finishKo = 0;
        player1.finishPerfect = 0;
        player1.finishTimeUp = 0;
        player2.roundFinished = 0;
        player2.finishKo = 0;
        player2.finishPerfect = 0;
        player2.finishTimeUp = 0;
        player2.nextState = 190;
        player1.nextState = 190;
        // Start positions are 112 px apart, with player1 on the left facing right.
        player1.posX = 32;
        player2.posX = 144;
        player2.posY = 132;
        player1.posY = 132;
        this.player2HpBar = 64;
        this.player1HpBar = 64;
        this.introFade = 64;
        // timeOption 0 gives 60 s and 1 or 2 give 99 s. With 2, battleLoop never counts the clock
        // down.
        roundTime = timeOption > 0 ? 99 : 60;

        frameCount = 0;
        transitionOffset = 0;
        player2.stateTime = 0;
        player1.stateTime = 0;

        inputLocked = true;
        timerRunning = false;
        roundStarting = false;
        showDialogue = false;
        this.roundEndTimer = 0;
        // Pre-fight dialogue only runs on the first round of mode 0, unless both fighters are
        // character 5. For different characters, player1's lines start at 149 + 18 × p1 + 2 × (p2
        // + 1) and player2's at 149 + 18 × p2 + 2 × (p1 + 1); p1 2 against p2 4 gives 195 and 227.
        if ((gameMode == 0) && (player1.roundIndex == 0)
                && ((player1.characterId != player2.characterId) || (player1.characterId != 5))) 
        {
            this.textProgress = new int[2];
            showDialogue = true;
            this.dialogueSwapped = false;
            if (player1.characterId == player2.characterId) 
            {
                // When both sides use the same character, the first speaker's lines start at 149 +
                // 18 × id.
                this.dialogueLine1 = 149 + player1.characterId * 18;
                this.dialogueLine2 = 149 + player1.characterId * 18 + (player2.characterId + 1) * 2;
                if (player1.characterId == 4) 
                    this.player1Speaks = false;
                else 
                    this.player1Speaks = true;
            } 
            else 
            {
                if (dialogueTable[player1.characterId][player2.characterId] > 0) 
                    this.player1Speaks = true;
                else 
                    this.player1Speaks = false;
                this.dialogueLine1 = 149 + player1.characterId * 18 + (player2.characterId + 1) * 2;
                this.dialogueLine2 = 149 + player2.characterId * 18 + (player1.characterId + 1) * 2;
            }
        }
        // Round banner action 2, 3 or 4 for round index 0, 1 or 2. Modes 1 and 9 use action 5 on
        // every round.
        if ((gameMode != 1) && (gameMode != 9)) 
        {
            if (player1.roundIndex < 3) 
            {
                hudAnims[2].setAction(2 + player1.roundIndex);
            }
        } 
        else
        {
            hudAnims[2].setAction(5);
        }
        if (player1.roundIndex == 0) 
        {
            playMusic(battleMusic, 99, 100);
        }

        gameState = 11;
    }

    /**
     * Help and credits pages. Key code 6 advances and wraps to page 1 for help, since page 0 is
     * the touch map, or to page 0 for credits. Key code 7 returns to the pause screen or to the
     * menu.
     */
    private final void helpPage() 
    {
        drawBackground();
        if (pageCount > 0) 
        {
            if ((currentKeys & ~previousKeys & 0x200000) != 0) 
            {
                pageIndex++;
                if (pageIndex >= pageCount) 
                {
                    pageIndex = 1;
                    if (gameMode == 7)
                        pageIndex = 0;
                }
            }

            drawSoftKeys(12);

            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.setColor(-1);
        } 
        else 
        {
            drawSoftKeys(2);
        }

        if ((currentKeys & ~previousKeys & 0x400000) != 0) 
        {
            stepIndex = 0;
            if (previousState == 16) 
                gameState = 16;
            else
                gameState = 4;
        }

        screenGraphics.setFont(uiFont);
        screenGraphics.setColor(-1);

        // Credits (mode 7) list creditsTexts[pageIndex]. Help opened from the menu (mode 6) or
        // from pause shows the touch-area map on page 0 and helpTexts on the other pages.
        if ((gameMode != 6) && (previousState != 16)) 
        {
            if (gameMode == 7) 
            {
                for (int i = 0; i < creditsTexts[pageIndex].length; i++) 
                {
                    drawOutlinedString(creditsTexts[pageIndex][i], 16777215, 2905579, 20, 20 + i * 25 - 20,
                            Graphics.TOP | Graphics.LEFT);
                }

                drawOutlinedString((pageIndex + 1) + "/" + pageCount, 16229385, 0, 88, 208,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        } 
        else if (pageIndex == 0) 
        {
            // Grid lines matching pointerPressed's touch areas: rows at y 40, 110, 180 and 250,
            // columns at x 58 and 118.
            screenGraphics.drawLine(0, 40, 176, 40);
            screenGraphics.drawLine(0, 110, 176, 110);
            screenGraphics.drawLine(0, 180, 176, 180);
            screenGraphics.drawLine(0, 250, 176, 250);

            screenGraphics.drawLine(58, 40, 58, 250);
            screenGraphics.drawLine(118, 40, 118, 250);

            drawOutlinedString("触摸区帮助", 18270, 16777215, 88, 40, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("触摸区左下角为左软键", 18270, 16777215, 88, 200, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("触摸区右下角为右软键", 18270, 16777215, 88, 220, Graphics.TOP | Graphics.HCENTER);

            drawOutlinedString("1键", 18270, 16777215, 29, 100, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("3键", 18270, 16777215, 147, 100, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("2键", 18270, 16777215, 88, 100, Graphics.TOP | Graphics.HCENTER);

            drawOutlinedString("4键", 18270, 16777215, 29, 104, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("6键", 18270, 16777215, 147, 104, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("5键", 18270, 16777215, 88, 104, Graphics.TOP | Graphics.HCENTER);

            drawOutlinedString("7键", 18270, 16777215, 37, 250, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("9键", 18270, 16777215, 139, 250, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("8键", 18270, 16777215, 88, 250, Graphics.TOP | Graphics.HCENTER);

            drawOutlinedString((pageIndex + 1) + "/" + pageCount, 16229385, 0, 88, 208,
                    Graphics.BOTTOM | Graphics.HCENTER);
        } 
        else 
        {
            for (int i = 0; i < helpTexts[pageIndex].length; i++) 
            {
                screenGraphics.drawString(helpTexts[pageIndex][i], 10, 26 + i * 25 - 20, Graphics.TOP | Graphics.LEFT);
            }

            // Help pages are numbered from 1 because page 0 is the map, so the label reads n of
            // pageCount - 1.
            drawOutlinedString(pageIndex + "/" + (pageCount - 1), 16229385, 0, 88, 208,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        // On the way back to pause, the battle background image is created again and the stage
        // tileset reloaded, because opening help from pause replaced or dropped sceneImage.
        if (gameState == 16) 
        {
            switch (sceneId) 
            {
                case 5:
                case 6:
                case 7:
                    sceneImage = Image.createImage(176, sceneHeight);
                    break;
                default:
                    break;
            }
            loadTileset(this.sceneId, 0);
        }
    }

    /**
     * Draws one battle frame and, outside the pause state, advances both fighters. The order is:
     * background by stage (or the red/white flash), the under-fighter tint, the tutorial script,
     * shadows, fighters and effects by layer, sparks, fighter logic and stateTime, then the
     * over-fighter tint.
     */
    private final void drawBattleScene() 
    {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 208);
        if (flashScreen) 
        {
            screenGraphics.setClip(0, 0, 176, 208);
            if (frameCount % 2 == 0) 
            {
                screenGraphics.setColor(248, 0, 0);
                screenGraphics.fillRect(0, 0, 176, 208);
            } 
            else 
            {
                screenGraphics.setColor(248, 248, 248);
                screenGraphics.fillRect(0, 0, 176, 208);
            }
        } 
        else 
        {
            // Stage 5 layers a background animation, clouds, the tileset and particles. Stages 6
            // and 7 put a decoration over the tileset, 240 px into the world.
            switch (sceneId) 
            {
                case 5:
                    stageAnims[0].drawFrame(screenGraphics, 0, cameraY, 0);
                    updateClouds();
                    drawBackground();
                    updateParticles();
                    break;
                case 6:
                    drawBackground();
                    drawAnim(decorAnims2[0], cameraX + 240, cameraY + 120);
                    break;
                case 7:
                    stageAnims[0].drawFrame(screenGraphics, 0, cameraY, 0);
                    drawBackground();
                    drawAnim(decorAnims1[0], cameraX + 240, cameraY + 165);
                    break;
                default:
                    break;
            }
        }
        screenGraphics.setClip(0, 0, 176, 208);
        if ((flashTime > 0) && (flashLayer == 1)) 
        {
            screenGraphics.setColor(flashRed, flashGreen, flashBlue);
            screenGraphics.fillRect(0, 0, 176, 208);

            if (gameState != 16)
                flashTime--;
        }

        System.out.println("p2.stateNo  " + player2.stateNo);

        if ((gameMode == 10) && (gameState != 16))
            updateTutorial();

        player2.projectileDrawCount = 0;
        player1.projectileDrawCount = 0;
        // For each layer from -5 to 5 it draws shadows, then fighters, then each fighter's effects
        // on that layer, so later layers paint over earlier ones. Effects are not advanced in
        // pause.
        for (int i = 0; i < layers.length; i++) 
        {
            if (player1.layer == layers[i]) 
            {
                // Shadow: frame 24 of the HUD animation, at y 173 under the fighter's x.
                hudAnims[5].drawFrameEx(screenGraphics, player1.posX + cameraX, 173, 24, false, 5);
            }
            if (player2.layer == layers[i]) 
            {
                hudAnims[5].drawFrameEx(screenGraphics, player2.posX + cameraX, 173, 24, false, 5);
            }
            if (player1.layer == layers[i]) 
                drawAnimFlipped(player1.animation, player1.posX + cameraX, player1.posY + cameraY, player1.facing < 0);
            if (player2.layer == layers[i]) 
                drawAnimFlipped(player2.animation, player2.posX + cameraX, player2.posY + cameraY, player2.facing < 0);
            if (gameState != 16) 
            {
                drawLayerEffects(player1, i);
                drawLayerEffects(player2, i);
            }
        }
        drawSparks(player1);
        drawSparks(player2);
        if (gameState != 16) 
        {
            // Update order depends on action ids 216, 220 and 224 in actionInfo[1]. If only
            // player2 is in one, it updates first and player1 waits until player2.holdTime is 0 or
            // less. Otherwise player1 goes first, and player2 waits in the same way while player1
            // is in one. If both are in one, neither updates.
            if ((player1.actionInfo[1] != 216) && (player1.actionInfo[1] != 220) && (player1.actionInfo[1] != 224)
                    || (player2.actionInfo[1] != 216) && (player2.actionInfo[1] != 220) && (player2.actionInfo[1] != 224)) 
            {
                if ((player2.actionInfo[1] != 216) && (player2.actionInfo[1] != 220) && (player2.actionInfo[1] != 224)) 
                {
                    player1.updatePhysics();
                    player1.updateState();
                    if ((player1.actionInfo[1] != 216) && (player1.actionInfo[1] != 220) && (player1.actionInfo[1] != 224)
                            || (player1.holdTime <= 0)) 
                    {
                        player2.updatePhysics();
                        player2.updateState();
                    }
                } 
                else 
                {
                    player2.updatePhysics();
                    player2.updateState();
                    if (player2.holdTime <= 0) 
                    {
                        player1.updatePhysics();
                        player1.updateState();
                    }
                }
            }

            // stateTime only counts while the fighter is not paused, stunned or frozen.
            if ((player1.pauseTime <= 0) && (player1.stunTime <= 0) && (!frozen))
                player1.stateTime++;

            if ((player2.pauseTime <= 0) && (player2.stunTime <= 0) && (!frozen))
                player2.stateTime++;
        }

        if ((flashTime > 0) && (flashLayer == 0)) 
        {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.setColor(flashRed, flashGreen, flashBlue);
            screenGraphics.fillRect(0, 0, 176, 208);

            if (gameState != 16)
                flashTime--;
        }
    }

    /**
     * One battle frame. In order: clock, control and collision, grab pinning, freeze countdown,
     * drawing and fighter logic, camera shake, mode refills, HUD, start and end banners, the
     * opening and closing wipes, match result routing, and finally the pause and tutorial-skip
     * keys.
     */
    private final void battleLoop() 
    {
        // Rewinds the pause arrow and clears the per-load music and stage choices, so the next
        // load picks again.
        arrowAnims[0].frame = 0;
        arrowAnims[0].finished = false;
        musicChosen = false;
        sceneChosen = false;

        // The clock counts down once per second only while the round clock is running, the time
        // option is not 2, the mode is neither 10 nor 9, and the round has not ended (phase 3).
        if (secondElapsed && timerRunning && (timeOption != 2)
                && (gameMode != 10) && (gameMode != 9) && (player1.battlePhase != 3))
        {
            roundTime--;
            if (roundTime <= 0) {
                roundTime = 0;
            }
        }
        if (!frozen) 
        {
            player1.updateControl();
            player2.updateControl();

            player1.checkCollision();
            // A grabbed fighter is pinned to its grabber: x = grabber x + grabOffsetX × grabber
            // facing (100 + 20 × -1 = 80), and y = grabber y + grabOffsetY.
            if (player1.grabbed > 0) 
            {
                player1.posX = player1.opponent.posX + player1.grabOffsetX * player1.opponent.facing;
                player1.posY = player1.opponent.posY + player1.grabOffsetY;
            }
            if (player2.grabbed > 0) 
            {
                player2.posX = player2.opponent.posX + player2.grabOffsetX * player2.opponent.facing;
                player2.posY = player2.opponent.posY + player2.grabOffsetY;
            }
        }

        frameCount++;
        // The freeze lasts until both counters are at 0 or below, and until then both count down
        // each frame.
        if ((player1.freezeTime <= 0) && (player2.freezeTime <= 0)) 
        {
            frozen = false;
            flashScreen = false;
        } 
        else 
        {
            player1.freezeTime--;
            player2.freezeTime--;
        }

        drawBattleScene();
        if (stopSoundRequest) 
        {
            stopAllSound();
            stopSoundRequest = false;
        }
        // The shake flips cameraY each frame. Once it ends, cameraY goes back to 40.
        if (shakeTime > 0) 
        {
            if (frameCount % 2 == 0)
                cameraY -= shakeAmount;
            else 
                cameraY += shakeAmount;

            shakeTime--;
        } 
        else {
            cameraY = 40;
        }

        // The tutorial keeps the opponent at full health.
        if ((gameMode == 10) && (tutorialCounter < 5)) 
        {
            player2.hp = player2.maxHp;
            player2HpBar = 64;
            tutorialTimer++;
        } 
        else if (gameMode == 9) 
        {
            // Mode 9 refills. Every 20 frames the opponent's hp resets to max if it has not
            // changed since the last check, and every 35 frames player1's power does the same. The
            // opponent's hp is raised to 2 whenever it reaches 0.
            this.tickCounter++;

            if (this.tickCounter % 20 == 0) 
            {
                if (player2.hp == lastEnemyHp) {
                    player2.hp = player2.maxHp;
                }
                lastEnemyHp = player2.hp;
            }

            if (this.tickCounter % 35 == 0) 
            {
                if (player1.power == this.lastPlayerPower) {
                    player1.power = player1.maxPower;
                }
                this.lastPlayerPower = player1.power;
            }

            if (player2.hp <= 0) {
                player2.hp = 2;
            }
        }
        drawHud();
        showDialogue = false;

        if (showDialogue && (transitionOffset >= 104)) 
        {
            if (this.player1Speaks) 
            {
                if (this.textProgress[0] < textLengths[dialogueLine1]) 
                {
                    this.textProgress[0]++;
                } 
                else if (this.textProgress[1] < textLengths[dialogueLine1 + 1]) 
                {
                    this.textProgress[1]++;
                }
                screenGraphics.setClip(0, 0, 176, 208);
                for (int i = 0; i < 2; i++) 
                {
                    for (int k = 0; k < this.textProgress[i]; k++) 
                    {
                        drawGlyph(screenGraphics, textGlyphs[textOffsets[dialogueLine1 + i] + k], 12 + k * 14,
                                i * 24 + 52);
                    }
                }
            } 
            else 
            {
                if (this.textProgress[0] < textLengths[dialogueLine2]) 
                {
                    this.textProgress[0]++;
                }
                else if (this.textProgress[1] < textLengths[dialogueLine2 + 1]) 
                {
                    this.textProgress[1]++;
                }
                screenGraphics.setClip(0, 0, 176, 208);
                for (int i = 0; i < 2; i++) 
                {
                    for (int k = 0; k < this.textProgress[i]; k++) 
                    {
                        drawGlyph(screenGraphics, textGlyphs[textOffsets[dialogueLine2 + i] + k], 54 + k * 14,
                                i * 24 + 52);
                    }
                }
            }

            if ((currentKeys & ~previousKeys & 0x1010) != 0) 
            {
                if (this.dialogueSwapped) 
                {
                    showDialogue = false;
                    this.textProgress = null;
                    fontSheet.release();
                } 
                else 
                {
                    this.dialogueSwapped = true;
                    this.player1Speaks = !this.player1Speaks;
                    this.textProgress[1] = 0;
                    this.textProgress[0] = 0;
                }
            }
        } 
        else if (gameMode != 10)
        {
            // Round over (phase 3). After the start banner (action 5), the banner plays perfect
            // (6), time-up (7) or KO (8), and when one finishes the next flagged result plays.
            if (player1.battlePhase == 3) {
                player2.flags[9] = 0;
                inputLocked = true;
                if ((player1.roundFinished == 1) && (hudAnims[2].action == 5)) {
                    if (player1.finishPerfect == 1) 
                    {
                        hudAnims[2].setAction(6);
                    }
                    if (player1.finishTimeUp == 1) 
                    {
                        hudAnims[2].setAction(7);
                    }
                    if (player1.finishKo == 1) 
                    {
                        hudAnims[2].setAction(8);
                    }
                } 
                else if (hudAnims[2].finished) 
                {
                    if ((player1.finishKo == 1) && (hudAnims[2].action != 8))
                    {
                        hudAnims[2].setAction(8);
                    } 
                    else if ((player1.finishTimeUp == 1) && (hudAnims[2].action != 7))
                    {
                        hudAnims[2].setAction(7);
                    } 
                    else if ((player1.finishPerfect == 1) && (hudAnims[2].action != 6))
                    {
                        hudAnims[2].setAction(6);
                    }
                }
                drawAnim(hudAnims[2], 88, 104);
            } 
            else if (roundStarting && (player1.stateNo == 0)) {
                if (roundReady && hudAnims[2].finished && (hudAnims[2].action == 5)) {
                    roundReady = false;
                    timerRunning = true;
                    inputLocked = false;
                    roundStarting = false;
                    if (gameMode != 9)
                        player2.flags[9] = difficulty * 25 + 25;
                    if (assistOn)
                        player1.flags[7] = 1;
                    player2.battlePhase = 2;
                    player1.battlePhase = 2;
                    player2.nextState = 0;
                    player1.nextState = 0;
                } else if (hudAnims[2].finished) {
                    hudAnims[2].setAction(5);
                }
                drawAnim(hudAnims[2], 88, 104);
            }
        }

        screenGraphics.setClip(0, 0, 176, 208);
        // Opening wipe: two black bars meet at y 104 and part by 8 px per frame, fully open after
        // 13 frames. It only runs within the first 25 frames of a round.
        if ((transitionOffset <= 104) && (frameCount < 25)) 
        {
            transitionOffset += 8;
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 176, 104 - transitionOffset);
            screenGraphics.fillRect(0, 104 + transitionOffset, 176, 104 - transitionOffset);
            if (transitionOffset >= 104)
                this.transitionFlag = true;
        }
        else if ((hudAnims[2].finished || (gameMode == 10)) && (player1.battlePhase == 3)) 
        {
            backgroundDirty = false;
            roundEndTimer++;

            // hudAnims[3] plays while a fighter with exactly 100 hp is in state 180, and is
            // rewound otherwise.
            if (((player1.hp == 100) && (player1.stateNo == 180)) || ((player2.hp == 100) && (player2.stateNo == 180))) {
                drawAnim(hudAnims[3], 88, 52);
                screenGraphics.setClip(0, 0, 176, 208);
            } else {
                hudAnims[3].frame = 0;
                hudAnims[3].finished = false;
            }

            // Once a fighter has been in state 180, or player1 in 5150 or 170, for more than 40
            // frames, the wipe closes by 8 px per frame. When it is closed the result is routed.
            if (((player1.stateNo == 180) && (player1.stateTime > 40)) || ((player2.stateNo == 180) && (player2.stateTime > 40))
                    || ((player1.stateNo == 5150) && (player1.stateTime > 40))
                    || ((player1.stateNo == 170) && (player1.stateTime > 40))) {
                inputLocked = true;
                if (transitionOffset > 0) 
                {
                    transitionOffset -= 8;
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 176, 104 - transitionOffset);
                    screenGraphics.fillRect(0, 104 + transitionOffset, 176, 104 - transitionOffset);
                } 
                else 
                {
                    screenGraphics.fillRect(0, 0, 176, 208);

                    // Routing once the screen is black. The menu tutorial marks itself done and
                    // opens character select in mode 0, and any other tutorial returns to the
                    // menu. Otherwise, in modes 0 and 2 the match is lost when player2 has 2 wins
                    // from round index 2 on, or more wins than player1 from index 3 on. In mode 1
                    // it is lost when player2 has more wins, and other modes never lose here.
                    if ((tutorialState == 0) && (gameMode == 10))
                    {
                        this.loadProgress = 0;
                        tutorialDone = true;
                        saveSettings();
                        gameMode = 0;
                        gameState = 6;
                        tutorialState = -1;
                    }
                    else if (gameMode == 10) 
                    {
                        stepIndex = 0;
                        gameState = 3;
                    } 
                    else if (((gameMode != 0) && (gameMode != 2)
                            || ((player1.roundIndex < 2) || (player2.wins != 2))
                                    && ((player1.roundIndex < 3) || (player2.wins <= player1.wins)))
                            && ((gameMode != 1) || (player2.wins <= player1.wins)))
                    {
                        // The matching win test. In modes 0 and 2 player1 wins with 2 wins from
                        // round index 2 on, or with at least as many wins from index 3 on. In mode
                        // 1 player1 wins with at least as many wins as player2. Otherwise state 13
                        // starts the next round, so mode 9 always restarts a round here.
                        if (((gameMode != 0) && (gameMode != 2)
                                || ((player1.roundIndex < 2) || (player1.wins != 2))
                                        && ((player1.roundIndex < 3) || (player1.wins < player2.wins)))
                                && ((gameMode != 1) || (player1.wins < player2.wins)))
                        {
                            gameState = 13;
                        }
                        else 
                        {
                            // Match won: the stage counter advances. Mode 2 returns to the menu.
                            // Mode 0 after its sixth stage shows the clear screen and keeps the
                            // picked skills for state 22. Otherwise player2 is freed and the
                            // battle loader fetches the next opponent with the round and win
                            // counts reset.
                            player1.stageIndex++;
                            storyStage = player1.stageIndex;
                            transitionOffset = 0;
                            scrollOffset = 0;
                            if ((player1.stageIndex > 0) && (gameMode == 2)) {
                                stepIndex = 0;
                                gameState = 3;
                            } else if ((player1.stageIndex > 5) && (gameMode == 0)) {
                                this.newSkillFirst = player1.flags[45];
                                this.newSkillSecond = player1.flags[46];
                                releaseScene();
                                loadTileset(4, 0);
                                this.textProgress = new int[4];
                                cameraY = 0;
                                cameraX = 0;
                                playMusic(5, 99, 100);
                                // Each story clear lowers lockedPlayers by one while it is above
                                // 0, and the new value is saved.
                                if (lockedPlayers != 0) {
                                    lockedPlayers--;
                                    saveSettings();
                                }
                                gameState = 23;
                            } else {
                                player2Sheet.release();
                                stageSheet.release();
                                player2 = null;
                                System.gc();

                                player1.roundIndex = 0;
                                player1.wins = 0;
                                if (gameMode != 1) 
                                {
                                    player1.power = 0;
                                }
                                if (gameMode == 0) 
                                {
                                    stageSheet.release();
                                    portraitSheet0.release();
                                    portraitSheet1.release();
                                    portraitSheet2.release();
                                    portraitSheet3.release();
                                    portraitSheet4.release();
                                    portraitSheet5.release();
                                    selectSheet.release();
                                    System.gc();

                                    cameraY = 0;
                                    cameraX = 0;
                                    this.textProgress = new int[6];
                                    playMusic(5, 99, 100);
                                    gameState = 10;
                                } else {
                                    stepIndex = 0;
                                    randomRange(0, 16);

                                    gameState = 10;
                                }
                            }
                        }
                    }
                    else if (gameMode == 2) 
                    {
                        // Match lost: mode 2 returns to the menu, and other modes go to the
                        // continue screen with yes preselected.
                        stepIndex = 0;
                        gameState = 3;
                    } 
                    else 
                    {
                        storyStage = player1.stageIndex;
                        releaseScene();
                        this.dialogChoice = 0;
                        gameState = 17;
                    }
                }
            }
        }
        // Once the tutorial has been completed, key code 7 in the menu tutorial skips to character
        // select in mode 0.
        if (((currentKeys & ~previousKeys & 0x400000) != 0) && (gameMode == 10) && tutorialDone
                && (tutorialState == 0)) {
            this.loadProgress = 0;
            tutorialStep = 0;
            gameMode = 0;
            gameState = 6;
            tutorialWaiting = false;
            frozen = false;
            return;
        }
        // Key code 6 pauses only after the opening wipe (transitionOffset past 104) and while the
        // round is in phase 2. It also releases any tutorial freeze.
        if ((currentKeys & ~previousKeys & 0x200000) != 0) {
            tutorialWaiting = false;
            frozen = false;
            if ((transitionOffset > 104) && (player1.battlePhase == 2)) {
                stopAllSound();
                optionCursor = 0;
                this.pauseCursor = 0;
                gameState = 16;
            }
        }
    }

    /**
     * Main menu. Cursor keys wrap over items 0..8, and a confirm key (code 5, '5' or code 6)
     * starts the item: 0 tutorial, 1 and 2 character select in modes 1 and 2, 3 the channel
     * prompt, 4 options, 5 about, 6 help, 7 credits, 8 exit confirmation.
     */
    private final void menuInput()
    {
        drawMainMenu();
        if (menuReady) {
            drawSoftKeyLabels(0, -1);
            // 0x804 (code 3 or '4') moves back, and 0x2008 (code 4 or '6') moves forward.
            if ((currentKeys & ~previousKeys & 0x804) != 0) {
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = menuItemCount;
                }
            } else if ((currentKeys & ~previousKeys & 0x2008) != 0) {
                if (menuIndex < menuItemCount) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
            } else if ((currentKeys & ~previousKeys & 0x201010) != 0) {
                // With menuOffset at 0 the item equals menuIndex. stepIndex holds it only for this
                // switch, and is reset wherever a loader follows.
                stepIndex = (menuOffset + menuIndex) % (menuItemCount + 1);
                if (stepIndex == 0) {
                    stepIndex = 0;
                    tutorialTimer = 0;
                    tutorialCounter = 0;
                    tutorialState = 0;
                    gameMode = 10;
                    gameState = 9;
                } else if (stepIndex == 1) {
                    loadProgress = 0;
                    stepIndex = 0;
                    gameMode = 1;
                    gameState = 6;
                } else if (stepIndex == 2) {
                    loadProgress = 0;
                    stepIndex = 0;
                    gameMode = 2;
                    gameState = 6;
                } else if (stepIndex == 3) {
                    gameMode = 3;
                    gameState = 28;
                } else if (stepIndex == 4) {
                    pageIndex = 0;
                    gameState = 14;
                } else if (stepIndex == 5) {
                    pageIndex = 0;
                    // Five about lines per page, so pageCount is the line count divided by 5.
                    pageCount = aboutTexts.length / 5;
                    optionCursor = 0;
                    gameState = 30;
                } else if (stepIndex == 6) {
                    pageIndex = 1;
                    pageCount = helpTexts.length;
                    gameMode = 6;
                    gameState = 12;
                } else if (stepIndex == 7) {
                    pageIndex = 0;
                    pageCount = 0;
                    gameMode = 7;
                    pageCount = creditsTexts.length;
                    gameState = 12;
                } else if (stepIndex == 8) {
                    dialogChoice = 1;
                    previousState = gameState;
                    gameState = 20;
                }
            }
        }
    }

    /**
     * Plays the menu intro until it finishes or '0' is pressed. After that it draws frame 55 as
     * the backdrop, the menu animation, and the highlight frame whose index equals menuIndex. It
     * also rewinds the pause arrow and the tutorial step.
     */
    private final void drawMainMenu() 
    {
        arrowAnims[0].frame = 0;
        arrowAnims[0].finished = false;
        tutorialStep = 0;
        drawBackground();

        if (menuAnims[1].finished) 
        {
            menuReady = true;
        }

        if (!menuReady) 
        {
            drawAnim(menuAnims[1], 0, 0);
        } 
        else 
        {
            menuAnims[0].drawFrame(screenGraphics, 0, 0, 55);
            drawAnim(menuAnims[0], 0, 0);

            menuAnims[0].drawFrame(screenGraphics, 0, 0, menuIndex);
        }

        // The skip hint blinks, showing for 900 ms of each second.
        if (!menuReady && (currentTime % 1000L < 900L)) 
        {
            drawOutlinedString("按0键跳过", -1, -16777216, 88, 205, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if ((currentKeys & ~previousKeys & 0x20000) != 0)
            menuReady = true;
    }

    /**
     * Asks before leaving for the game channel. Key code 7 goes back to the menu. Key code 6 marks
     * exitRequested, asks the platform to open the channel page and ends the MIDlet.
     */
    private final void channelPrompt() 
    {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);

        screenGraphics.setFont(uiFont);
        screenGraphics.setColor(16777215);

        String[] lines = {
            "你确定要访问游戏频道", "并退出游戏吗？"
        };

        for (int i = 0; i < lines.length; i++) 
        {
            screenGraphics.drawString(lines[i], 88, 52 + i * 26, Graphics.TOP | Graphics.HCENTER);
        }

        screenGraphics.drawString("确定", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        screenGraphics.drawString("返回", 172, 206, Graphics.BOTTOM | Graphics.RIGHT);

        if ((currentKeys & ~previousKeys & 0x400000) != 0) 
        {
            gameState = 5;
        } 
        else if ((currentKeys & ~previousKeys & 0x200000) != 0) 
        {
            exitRequested = true;
            try 
            {
                CMIDlet.instance.platformRequest("http://wap.gamechannel.example");
                CMIDlet.instance.notifyDestroyed();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exit screen with a channel notice. Key code 7 frees the scene and ends the MIDlet, and key
     * code 6 opens the channel page and ends it. The /exit image is loaded again on every frame.
     */
    private final void exitScreen() {
        screenGraphics.setClip(0, 0, 176, 208);
        Image image = null;
        try {
            image = Image.createImage("/exit");
        } catch (Exception e) {
            e.printStackTrace();
        }
        screenGraphics.drawImage(image, 88, 104, Graphics.VCENTER | Graphics.HCENTER);

        screenGraphics.setFont(uiFont);
        screenGraphics.setColor(16777215);

        String[] lines = {
            "更多精彩游戏", "尽在游戏频道", "wap.gamechannel.example"
        };

        for (int i = 0; i < lines.length; i++) 
        {
            screenGraphics.drawString(lines[i], 88, 52 + i * 26, Graphics.TOP | Graphics.HCENTER);
        }

        screenGraphics.drawString("确定", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        screenGraphics.drawString("退出", 172, 206, Graphics.BOTTOM | Graphics.RIGHT);

        if ((currentKeys & ~previousKeys & 0x400000) != 0) 
        {
            try 
            {
                releaseScene();
                CMIDlet.instance.notifyDestroyed();
                return;
            } 
            catch (Exception e) 
            {
                return;
            }
        } 
        else if ((currentKeys & ~previousKeys & 0x200000) != 0) 
        {
            exitRequested = true;
            try 
            {
                CMIDlet.instance.platformRequest("http://wap.gamechannel.example");
                CMIDlet.instance.notifyDestroyed();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Five lines per page. pageCount is aboutTexts.length / 5, so lines past the last full page are
     * not shown.
     */
    private final void aboutPage() 
    {
        drawBackground();
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(-1);

        for (int i = 0; i < 5; i++) 
        {
            drawOutlinedString(aboutTexts[pageIndex * 5 + i], -1, -10921473, 20, 10 + i * 20,
                    Graphics.TOP | Graphics.LEFT);
        }
        
        drawOutlinedString((pageIndex + 1) + "/" + pageCount, 16229385, 0, 88, 208, Graphics.BOTTOM | Graphics.HCENTER);

        drawSoftKeys(12);

        // Key code 6 pages forward and wraps to page 0. Key code 7 returns through state 4.
        if ((currentKeys & ~previousKeys & 0x200000) != 0) 
        {
            pageIndex++;
            if (pageIndex >= pageCount) 
                pageIndex = 0;
        }
        if ((currentKeys & ~previousKeys & 0x400000) != 0) 
        {
            stepIndex = 0;
            gameState = 4;
        }
    }

    /**
     * Options screen. From the menu it edits difficulty, time and sound. Opened from pause
     * (previousState 16), only the sound row is drawn and the cursor cannot move up. Key code 6
     * saves, key code 7 drops changes by reloading the record, and a confirm dialog can restore
     * defaults. Leaving rebuilds the battle background for pause or restarts the menu music.
     */
    private final void optionsMenu() 
    {
        drawBackground();
        drawAnim(arrowAnims[1], 118, 69 + optionCursor * 30);

        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setFont(uiFont);
        if (previousState == 16)
            screenGraphics.setColor(9868950);
        else
            screenGraphics.setColor(-1);

        if (previousState != 16) 
        {
            screenGraphics.drawString("游戏难度:", 66, 69, Graphics.TOP | Graphics.HCENTER);
            screenGraphics.drawString(difficultyNames[difficulty], 126, 69, Graphics.TOP | Graphics.HCENTER);

            screenGraphics.drawString("战斗时间:", 66, 99, Graphics.TOP | Graphics.HCENTER);
            screenGraphics.drawString(timeLimitOptions[timeOption], 126, 99, Graphics.TOP | Graphics.HCENTER);
        }

        screenGraphics.setColor(-1);
        screenGraphics.drawString("游戏音乐:", 66, 129, Graphics.TOP | Graphics.HCENTER);
        screenGraphics.drawString(soundOn ? "开" : "关", 126, 129, Graphics.TOP | Graphics.HCENTER);

        // Redraws the row under the cursor in the highlight colours.
        switch (optionCursor) 
        {
        case 0:
            if (previousState != 16) 
            {
                drawOutlinedString("游戏难度:", 16777215, 16711935, 66, 69, Graphics.TOP | Graphics.HCENTER);
                drawOutlinedString(difficultyNames[difficulty], 16777215, 16711935, 126, 69,
                        Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 1:
            if (previousState != 16) 
            {
                drawOutlinedString("战斗时间:", 16777215, 16711935, 66, 99, Graphics.TOP | Graphics.HCENTER);
                drawOutlinedString(timeLimitOptions[timeOption], 16777215, 16711935, 126, 99,
                        Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case 2:
            drawOutlinedString("游戏音乐:", 16777215, 16711935, 66, 129, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString(soundOn ? "开" : "关", 16777215, 16711935, 126, 129, Graphics.TOP | Graphics.HCENTER);
            break;
        case 3:
            drawOutlinedString("震动效果:", 66, 16777215, 16711935, 159, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString(vibrationOn ? "开" : "关", 16777215, 16711935, 126, 159, Graphics.TOP | Graphics.HCENTER);
            break;
        default:
            break;
        }

        if (!confirmOpen) 
        {
            drawSoftKeyLabels(0, 5);
            if ((currentKeys & ~previousKeys & 0x8002) != 0) 
            {
                // Down stops at maxOptionIndex. Up stops at 0 and is ignored when the screen was
                // opened from pause.
                optionCursor = (optionCursor + 1 > maxOptionIndex ? maxOptionIndex : optionCursor + 1);
            }
            else if ((currentKeys & ~previousKeys & 0x201) != 0) 
            {
                if (previousState != 16)
                {
                    optionCursor = (optionCursor - 1 < 0 ? 0 : optionCursor - 1);
                }
            }
            else if ((currentKeys & ~previousKeys & 0x804) != 0) 
            {
                // 0x804 steps the value back and 0x3018 steps it forward. Difficulty and time wrap
                // through 0..2, and the toggles flip.
                switch (optionCursor) 
                {
                case 0:
                    difficulty = (difficulty - 1 < 0 ? 2 : difficulty - 1);
                    break;
                case 1:
                    timeOption = (timeOption - 1 < 0 ? 2 : timeOption - 1);
                    break;
                case 2:
                    soundOn = (!soundOn);
                    break;
                case 3:
                    vibrationOn = (!vibrationOn);
                    break;
                case 4:
                    assistOn = (!assistOn);
                    break;
                case 5:
                    confirmOpen = true;
                    break;
                default:
                    break;
                }
            }
            else if ((currentKeys & ~previousKeys & 0x3018) != 0) 
            {
                switch (optionCursor) 
                {
                case 0:
                    difficulty = (difficulty + 1 > 2 ? 0 : difficulty + 1);
                    break;
                case 1:
                    timeOption = (timeOption + 1 > 2 ? 0 : timeOption + 1);
                    break;
                case 2:
                    soundOn = (!soundOn);
                    break;
                case 3:
                    vibrationOn = (!vibrationOn);
                    break;
                case 4:
                    assistOn = (!assistOn);
                    break;
                case 5:
                    confirmOpen = true;
                    break;
                default:
                    break;
                }
            }
            else if ((currentKeys & ~previousKeys & 0x200000) != 0) 
            {
                // Save writes the record and reads it back, so the fields match what was stored.
                optionCursor = 0;
                saveSettings();
                loadSettings();

                stepIndex = 0;
                if (previousState == 16)
                    gameState = 16;
                else 
                {
                    if (soundOn)
                        playMusic(1, 99, 100);
                    else
                        stopSound(true, false);
                    
                    gameState = 4;
                }
            }
            else if ((currentKeys & ~previousKeys & 0x400000) != 0) 
            {
                // Cancel reloads the record, which discards unsaved changes.
                loadSettings();

                optionCursor = 0;
                stepIndex = 0;
                if (previousState == 16)
                    gameState = 16;
                else
                    gameState = 4;
            }
        }
        if (confirmOpen) 
        {
            drawConfirmDialog();
            // Closed once dialogPos reaches -200. Yes resets difficulty to 1 and time to 0 (from
            // the menu only) and turns sound and assist off.
            if (dialogPos <= -200) 
            {
                dialogClosing = false;
                confirmOpen = false;
                dialogPos = 0;
                if (dialogChoice == 0) 
                {
                    if (previousState != 16) 
                    {
                        difficulty = 1;
                        timeOption = 0;
                    }
                    soundOn = false;
                    assistOn = false;
                }
                dialogChoice = 1;
            }
        }
        // Returning to pause: the scene image is created again, the stage tileset reloads, and
        // assist is applied to player1.flags[7].
        if (gameState == 16) 
        {
            switch (sceneId) 
            {
            case 5:
            case 6:
            case 7:
                sceneImage = Image.createImage(176, sceneHeight);
                break;
            default:
                break;
            }

            loadTileset(sceneId, 0);
            if (assistOn) 
            {
                player1.flags[7] = 1;
                return;
            } 
            player1.flags[7] = 0;
            return;
        }

        // Returning to the menu starts or stops the menu music to match the sound setting.
        if (gameState == 4) 
        {
            if (soundOn) 
            {
                playMusic(1, 99, 100);
                return;
            } 
            stopSound(true, false);
        }
    }

    /**
     * Pause screen over the battle, which is drawn but not advanced. Mode 9 lists six items
     * (resume, options, restart, change character, help, menu), and other modes four (resume,
     * options, help, menu). Key code 7 or item 0 resumes with battle music, and the menu item asks
     * for confirmation first.
     */
    private final void pauseMenu() 
    {
        drawBattleScene();
        drawHud();

        screenGraphics.setClip(0, 0, 176, 208);
        scrollOffset++;
        if (scrollOffset > 200) 
        {
            scrollOffset = 0;
            System.gc();
        }
        if (gameMode == 9) 
        {
            screenGraphics.setClip(0, 0, 176, 208);
            screenGraphics.setColor(-16777216);
            screenGraphics.fillRect(0, 0, 176, 208);

            drawOutlinedString("返回游戏", 16777215, 2829099, 88, 69, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("游戏设置", 16777215, 2829099, 88, 93, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("重新战斗", 16777215, 2829099, 88, 117, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("更换角色", 16777215, 2829099, 88, 141, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("帮    助", 16777215, 2829099, 88, 165, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString("返回菜单", 16777215, 2829099, 88, 189, Graphics.TOP | Graphics.HCENTER);
        }
        else 
        {
            // Outside mode 9 the pause panel animation plays before the items appear.
            drawAnim(arrowAnims[0], 0, 0);
        }

        if (!confirmOpen)
            drawSoftKeyLabels(0, 5);
        if (arrowAnims[0].finished || (gameMode == 9)) 
        {
            if (gameMode != 9) {
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 208);

                drawOutlinedString("返回游戏", 16777215, 2829099, 88, 80 + 0 * uiFont.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
                drawOutlinedString("游戏设置", 16777215, 2829099, 88, 80 + 1 * uiFont.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
                drawOutlinedString("游戏帮助", 16777215, 2829099, 88, 80 + 2 * uiFont.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);
                drawOutlinedString("返回菜单", 16777215, 2829099, 88, 80 + 3 * uiFont.getHeight(),
                        Graphics.TOP | Graphics.HCENTER);

                drawOutlinedString(pauseMenuItems[this.pauseCursor], 16777215, 16711935, 88,
                        80 + this.pauseCursor * uiFont.getHeight(), Graphics.TOP | Graphics.HCENTER);

                drawSoftKeyLabels(0, 1);
            }
            // Cursor arrow, 18 px per item from y 69.
            drawAnim(arrowAnims[4], 88, 69 + this.pauseCursor * 18);
            if (confirmOpen) 
            {
                drawConfirmDialog();
                if (dialogPos <= dialogThreshold) 
                {
                    this.dialogClosing = false;
                    this.confirmOpen = false;
                    this.dialogPos = 0;
                    // Yes in the return dialog opens the menu loader.
                    if (this.dialogChoice == 0) 
                    {
                        stepIndex = 0;
                        previousState = 11;
                        gameState = 3;
                    }
                    this.dialogChoice = 1;
                    return;
                }
            } 
            else 
            {
                if ((currentKeys & ~previousKeys & 0x400000) != 0) 
                {
                    scrollOffset = 0;
                    this.pauseCursor = 0;
                    if (soundOn) {
                        playMusic(battleMusic, 99, 100);
                    } else {
                        stopAllSound();
                    }
                    // Resuming during the tutorial's key-5 wait restores that freeze.
                    if ((gameMode == 10) && (tutorialStep == 2) && (tutorialSubStep == 1)) {
                        tutorialWaiting = true;
                        frozen = true;
                    }
                    previousState = 11;
                    gameState = 11;
                    return;
                }

                if ((currentKeys & ~previousKeys & 0x201010) != 0) 
                {
                    previousState = 16;
                    // previousState 16 tells options and help to come back here.
                    switch (this.pauseCursor) 
                    {
                        case 0:
                        {
                            scrollOffset = 0;
                            this.pauseCursor = 0;
                            loadSettings();
                            if (soundOn) 
                            {
                                playMusic(battleMusic, 99, 100);
                            } 
                            else 
                            {
                                stopAllSound();
                            }

                            if ((gameMode == 10) && (tutorialStep == 2) && (tutorialSubStep == 1)) {
                                tutorialWaiting = true;
                                frozen = true;
                            }
                            previousState = 11;
                            gameState = 11;
                            break;
                        }
                        case 1:
                        {
                            // Options opened from pause start on the sound row and use the menu
                            // backdrop.
                            gameState = 14;
                            optionCursor = 2;

                            loadTileset(4, 0);
                            break;
                        }
                        case 2:
                        {
                            // In mode 9, item 2 restarts the round. In other modes, item 2 is
                            // help.
                            if (gameMode == 9) 
                            {
                                playMusic(0, 99, 100);
                                previousState = 11;
                                gameState = 13;
                                break;
                            }

                            pageIndex = 1;
                            pageCount = helpTexts.length;
                            gameState = 12;
                            sceneImage = null;

                            loadTileset(4, 0);
                            break;
                        }
                        case 3:
                        {
                            // In mode 9, item 3 goes back to character select. In other modes it
                            // asks to return to the menu.
                            if (gameMode == 9)
                            {
                                this.loadProgress = 0;
                                previousState = 11;
                                gameState = 6;
                                break;
                            }
                            this.confirmOpen = true;
                            break;
                        }
                        case 4:
                        {
                            pageIndex = 1;
                            pageCount = helpTexts.length;
                            gameState = 12;
                            sceneImage = null;
                            break;
                        }
                        case 5:
                        {
                            confirmOpen = true;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // Up and down wrap over 0..5 in mode 9 and over 0..3 otherwise.
                if ((currentKeys & ~previousKeys & 0x201) != 0) 
                {
                    if (gameMode == 9) {
                        pauseCursor = (pauseCursor - 1 < 0 ? 5 : pauseCursor - 1);
                    } else {
                        pauseCursor = (pauseCursor - 1 < 0 ? 3 : pauseCursor - 1);
                    }
                } else if ((currentKeys & ~previousKeys & 0x8002) != 0) 
                {
                    if (gameMode == 9) 
                    {
                        pauseCursor = (pauseCursor + 1 > 5 ? 0 : pauseCursor + 1);
                    } 
                    else 
                    {
                        pauseCursor = (pauseCursor + 1 > 3 ? 0 : pauseCursor + 1);
                    }
                }
            }
        }
    }

    /**
     * Draws the loading screen and advances one step per call. loadProgress counts calls up to
     * totalSteps, and the bar target is 176 × progress / totalSteps. loadingBar grows 6 px per
     * call up to that target, then 11 px per call once the target is full. loadingDone is set at
     * 266, about nine calls after the last step.
     */
    private final void drawLoading(int totalSteps)
    {
        if (!loadingStarted) {
            randomRange(0, mottoTexts.length);
            loadingStarted = true;
        }

        // The loading animation is rebuilt on the first call of each load.
        if (loadProgress == 0) {
            loadingSheet.loadImage("/loading_anim");
            loadingSheet.loadPalette("/loading_animP");
            loadingAnims[0] = new Animation(-1, -1, 27, 0, loadingSheet, true);
        }

        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 208);

        if (loadProgress != totalSteps) 
        {
            loadProgress++;
        }

        int barTarget = 176 * loadProgress / totalSteps;
        int percent = 100 * loadProgress / totalSteps;

        loadingBar++;
        if ((loadingBar >= barTarget) && (barTarget < 176)) 
        {
            loadingBar = barTarget;
        }
        else if (percent >= 100) 
        {
            loadingBar += 10;
        }
        else 
        {
            loadingBar += 5;
        }
        // The loading animation only shows for the 12-step loads.
        if (totalSteps > 6)
        {
            drawAnim(loadingAnims[0], 88, 104);
        }
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(-1);

        // Integer division comes first, so with 12 steps the label shows 8, 16, 24 and so on, then
        // 100% from step 11.
        if (loadProgress >= totalSteps - 1)
            screenGraphics.drawString("100%", 88, 158, Graphics.BOTTOM | Graphics.HCENTER);
        else
            screenGraphics.drawString(100 / totalSteps * loadProgress + "%", 88, 158,
                    Graphics.BOTTOM | Graphics.HCENTER);
        screenGraphics.drawString("读取中...", 88, 178, Graphics.BOTTOM | Graphics.HCENTER);

        if (loadingBar >= 266) {
            loadingDone = true;
        }
    }

    private final void splashScreen() 
    {
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 208);
        drawBackground();
        scrollOffset += 2;
        if ((scrollOffset > 9) && (scrollOffset < 12)) {
            playMusic(0, 99, 100);
        }
        screenGraphics.setClip(0, 0, 176, 173);

        for (int i = 0; i < 15; i++) 
        {
            for (int k = 0; k < textLengths[i]; k++) 
            {
                drawGlyph(screenGraphics, textGlyphs[textOffsets[i] + k], 15 + k * 16, i * 24 + 208 - scrollOffset);
            }
        }

        screenGraphics.setClip(0, 0, 176, 208);

        this.tickCounter++;
        // The skip hint is hidden on every sixth frame, so it flickers.
        if (this.tickCounter % 6 != 0)
        {
            screenGraphics.setFont(uiFont);
            drawOutlinedString("请按5键跳过动画", -1, 255, 88, 196, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if ((currentKeys & ~previousKeys & 0x1010) != 0) 
            this.transitionFlag = true;

        if (this.transitionFlag || (scrollOffset > 624)) 
        {
            screenGraphics.setColor(-16777216);
            transitionOffset += 2;
            // Twenty bands 20 px apart, growing 2 px per frame, so at 20 they cover the screen.
            for (int i = 0; i < 20; i++) 
            {
                screenGraphics.fillRect(0, i * 20, 176, transitionOffset);
            }

            if (transitionOffset > 18) 
            {
                this.tickCounter = 0;
                transitionOffset = 0;
                scrollOffset = 0;
                this.transitionFlag = false;
                stepIndex = 0;

                randomRange(0, 16);

                gameState = 3;
            }
        }
    }

    /**
     * Character select input. Up and down move the cursor over 0..5 with wrap. Key code 7 leaves,
     * or while picking player2 in modes 2 and 9 goes back to the first pick, and a confirm key
     * fixes the choice. In mode 0 the first confirm also builds storyOpponents.
     */
    private final void charSelect() {
        boolean changed = false;
        drawCharSelect();
        drawSoftKeyLabels(0, 5);

        if (((currentKeys & ~previousKeys & 0x400000) != 0) && (scrollOffset >= 0)) {
            this.loadProgress = 0;
            introSlide = 0;
            stepIndex = 0;
            selectedIndex = 0;
            introSlide = 460;
            // In modes 2 and 9, while player2 is being picked, this undoes the first pick. Every
            // other case leaves for the menu loader.
            if ((gameMode != 2) && (gameMode != 9) || (!this.pickingSecond)) {
                gameState = 3;
            } else {
                changed = true;
                scrollOffset = -100;
                this.pickingSecond = false;
            }
            selectAnims[0].frame = 0;
            selectAnims[4].frame = 0;
            selectAnims[0].finished = false;
            selectAnims[4].finished = false;
        } else if (((currentKeys & ~previousKeys & 0x2008) == 0) && ((currentKeys & ~previousKeys & 0x804) == 0)) {
            if ((currentKeys & ~previousKeys & 0x8002) != 0) {
                if (stepIndex < 5)
                    stepIndex++;
                else {
                    stepIndex = 0;
                }
                selectAnims[0].frame = 0;
                selectAnims[4].frame = 0;
                selectAnims[0].finished = false;
                selectAnims[4].finished = false;
            } else if ((currentKeys & ~previousKeys & 0x201) != 0) {
                if (stepIndex > 0)
                    stepIndex--;
                else {
                    stepIndex = 5;
                }
                selectAnims[0].frame = 0;
                selectAnims[4].frame = 0;
                selectAnims[0].finished = false;
                selectAnims[4].finished = false;
            }
        }

        switch (stepIndex) 
        {
        case 0:
            selectedIndex = 0;
            break;
        case 1:
            selectedIndex = 1;
            break;
        case 2:
            selectedIndex = 2;
            break;
        case 3:
            selectedIndex = 3;
            break;
        case 4:
            selectedIndex = 4;
            break;
        case 5:
            selectedIndex = 5;
            break;
        default:
            break;
        }

        if (((currentKeys & ~previousKeys & 0x201010) != 0) && (scrollOffset >= 0)) {
            // Stage for modes 2 and 9, in the range 0..2.
            this.randomScene = randomRange(0, 3);
            if ((gameMode != 2) && (gameMode != 9)) {
                selectedCharacters[0] = selectedIndex;
                // Fills slots 0..4 by retrying random picks from 0..4. For slot 0 a pick equal to
                // the player's character is refused. For later slots the backward scan ends with k
                // at -1 only when the pick is new, so duplicates are refused. With player 2, slot
                // 0 may be 0, 1, 3 or 4.
                if ((gameMode == 0) && (this.storyOpponents == null)) {
                    this.storyOpponents = new int[6];

                    this.storyOpponents[5] = 5;
                    // 随机排列故事模式的对手，且第一个对手不能是玩家自己
                    for (int i = 0; i < this.storyOpponents.length - 1; i++) 
                    {
                        int searching = 1;
                        while (searching != 0) 
                        {
                            int pick = randomRange(0, 5);
                            int k = 0;

                            if (i != 0) 
                            {
                                for (k = i - 1; (k >= 0) && (pick != this.storyOpponents[k]); k--) {
                                }
                            }

                            if ((k >= 0) && ((i != 0) || (pick == selectedCharacters[0])))
                            {
                                continue;
                            }
                            searching = 0;
                            this.storyOpponents[i] = pick;
                            System.out.println("i " + i + " storyOpponents[i] " + this.storyOpponents[i]);
                        }
                    }
                }
                this.selectionConfirmed = true;
            } else if (this.pickingSecond) {
                selectedCharacters[1] = selectedIndex;
                this.selectionConfirmed = true;
            } else {
                // First pick in modes 2 and 9: player1 is set and the cursor jumps to 5 for
                // player2.
                changed = true;
                scrollOffset = -100;
                selectedCharacters[0] = selectedIndex;

                stepIndex = 5;

                selectedIndex = 5;
                this.pickingSecond = true;
            }
        }

        // Any cursor move, or leaving the screen, clears selectionFlags.
        if (this.lastCursor != stepIndex) {
            changed = true;
        }
        this.lastCursor = stepIndex;

        if (changed || (gameState != 7))
        {
            for (int i = 0; i < this.selectionFlags.length; i++)
                this.selectionFlags[i] = 0;
        }
    }

    /**
     * Notice for a locked character. Any new key returns to the character-select loader.
     */
    private final void lockedScreen() 
    {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 208);

        drawOutlinedString("该游戏人物尚未解锁", 16777215, 0, 88, 72, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString("需要通关故事模式！", 16777215, 0, 88, 104, Graphics.TOP | Graphics.HCENTER);

        drawOutlinedString("按任意键返回", 16777215, 0, 88, 164, Graphics.TOP | Graphics.HCENTER);

        if ((currentKeys & ~previousKeys) != 0) 
        {
            this.loadProgress = 0;
            gameState = 6;
        }
    }

    /**
     * Draws the select screen. The backdrop scrolls left 1 px per frame as two copies side by
     * side, wrapping after 176 px. The intro strip slides in 20 px per frame until introSlide
     * reaches 460, and then the panels, cursor and portrait for the current row draw. After a
     * confirm the panel slides out 30 px per frame, and state 9 starts once it passes -120.
     */
    private final void drawCharSelect() 
    {
        backgroundDirty = false;
        transitionOffset--;
        if (-transitionOffset > 176) 
        {
            transitionOffset = 0;
        }

        screenGraphics.drawImage(sceneImage, cameraX + transitionOffset, cameraY, Graphics.TOP | Graphics.LEFT);

        screenGraphics.drawImage(sceneImage, cameraX + 176 + transitionOffset, cameraY, Graphics.TOP | Graphics.LEFT);

        if (introSlide >= 460) 
        {
            if (this.selectionConfirmed)
            {
                scrollOffset -= 20;
            } 
            else if (scrollOffset < 0)
            {
                scrollOffset += 20;
            }
            screenGraphics.setClip(0, 0, 176, 208);
            drawAnim(selectAnims[1], 0, 0);
            drawAnim(selectAnims[3], 0, 0);
            if (selectAnims[1].finished) 
            {
                selectAnims[0].drawFrame(screenGraphics, 0, 0, 6);
                selectAnims[0].drawFrame(screenGraphics, 0, 0, 7);

                drawAnim(selectAnims[2], 0, stepIndex * 20);

                if (!this.pickingSecond)
                {
                    drawAnim(selectAnims[0], 44, 70 + stepIndex * 20);
                }
                else
                {
                    drawAnim(selectAnims[4], 44, 70 + stepIndex * 20);
                }

                selectAnims[0].drawFrame(screenGraphics, 0, 0, stepIndex);

                switch (stepIndex) 
                {
                case 0:
                    drawAnim(portraitAnim0, 132, 104);
                    currentPortraitSheet = portraitSheet0;
                    portraitAnimId = 14;
                    portraitPath = "/UIpeople_00";
                    break;
                case 1:
                    drawAnim(portraitAnim1, 132, 104);
                    currentPortraitSheet = portraitSheet1;
                    portraitAnimId = 15;
                    portraitPath = "/UIpeople_01";
                    break;
                case 2:
                    drawAnim(portraitAnim2, 132, 104);
                    currentPortraitSheet = portraitSheet2;
                    portraitAnimId = 16;
                    portraitPath = "/UIpeople_02";
                    break;
                case 3:
                    drawAnim(portraitAnim3, 132, 104);
                    currentPortraitSheet = portraitSheet3;
                    portraitAnimId = 17;
                    portraitPath = "/UIpeople_03";
                    break;
                case 4:
                    drawAnim(portraitAnim4, 132, 104);
                    currentPortraitSheet = portraitSheet4;
                    portraitAnimId = 18;
                    portraitPath = "/UIpeople_04";
                    break;
                case 5:
                    drawAnim(portraitAnim5, 132, 104);
                    currentPortraitSheet = portraitSheet5;
                    portraitAnimId = 19;
                    portraitPath = "/UIpeople_05";
                    break;
                default:
                    break;
                }

                drawAnim(arrowAnims[3], 170, 84);
                // Moving the cursor reloads that portrait with palette 0. A confirm key without a
                // cursor move reloads it with paletteIndex.
                if (((currentKeys & ~previousKeys & 0x8002) == 0) && ((currentKeys & ~previousKeys & 0x201) == 0))
                {
                    if ((currentKeys & ~previousKeys & 0x201010) != 0)
                    {
                        currentPortraitSheet.release();
                        currentPortraitSheet.loadImage(portraitPath);
                        currentPortraitSheet.applyPalette(paletteIndex, 0);
                        new Animation(-1, -1, portraitAnimId, 0, currentPortraitSheet, true);
                    }
                }
                else
                {
                    paletteIndex = 0;
                    currentPortraitSheet.release();
                    currentPortraitSheet.loadImage(portraitPath);
                    currentPortraitSheet.applyPalette(paletteIndex, 0);
                    new Animation(-1, -1, portraitAnimId, 0, currentPortraitSheet, true);
                }

                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            }
            if (!this.selectionConfirmed) 
            {
                // panelOffset climbs 30 px per frame up to 0. After a confirm it falls through 0,
                // -30, ... -150, five frames, before the battle loader starts.
                this.panelOffset = (this.panelOffset + 30 > 0 ? 0 : this.panelOffset + 30);
                return;
            } 
            this.panelOffset -= 30;
            if (this.panelOffset < -120) 
            {
                this.selectionConfirmed = false;
                stepIndex = 0;
                gameState = 9;
                return;
            }
        } 
        else 
        {
            introSlide += 20;
            selectAnims[0].drawFrame(screenGraphics, 286 - introSlide, 104, 8);
        }
    }

    /**
     * Battle and pause draw the backdrop at the camera offset, and every other screen draws it at
     * the origin.
     */
    private final void drawBackground()
    {
        screenGraphics.setClip(0, 0, 176, 208);
        if ((gameState != 11) && (gameState != 16)) {
            screenGraphics.drawImage(sceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        screenGraphics.drawImage(sceneImage, cameraX, cameraY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the battle HUD: names, hp bars, power gauges and levels, combo counters, win marks,
     * the clock and the soft-key labels. Bars are drawn by clipping full-bar frames of
     * hudAnims[5]. The hp width is 64 × hp / maxHp, so 50 of 100 gives 32 px; player1's bar grows
     * right from x 8 and player2's left from x 168.
     */
    private final void drawHud()
    {
        hudAnims[5].drawFrame(screenGraphics, 88, 104, 0);
        drawOutlinedString(countryNames[player1.characterId], 248, 16316664, 35, 5, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(countryNames[player2.characterId], 16252928, 16316664, 141, 5,
                Graphics.TOP | Graphics.HCENTER);

        if ((this.introFade > 0) && this.transitionFlag) {
            introFade -= 4;
        }
        else {
            this.transitionFlag = false;
        }
        scrollOffset = 64 * player1.hp / player1.maxHp;
        if (player1HpBar > scrollOffset) 
        {
            player1HpBar--;
        }
        else if (player1HpBar < scrollOffset) 
        {
            player1HpBar++;
        }
        // At 1 hp the trailing bar is forced to 2 px.
        if (player1.hp == 1) {
            player1HpBar = 2;
        }
        hudAnims[5].setClipRect(8, 31, scrollOffset, 12);
        hudAnims[5].drawFrame(screenGraphics, 88, 104, 1);

        scrollOffset = 64 * player2.hp / player2.maxHp;
        if (player2HpBar > scrollOffset) {
            player2HpBar--;
        }
        else if (player2HpBar < scrollOffset) {
            player2HpBar++;
        }
        if (player2.hp == 1) {
            player2HpBar = 2;
        }
        hudAnims[5].setClipRect(168 - scrollOffset, 31, 64, 12);
        hudAnims[5].drawFrame(screenGraphics, 88, 104, 2);

        // The remainder of power fills a 59-px gauge. With powerPerLevel 300 and power 700, that
        // is level 2 and 59 × 100 / 300 = 19 px.
        player1PowerLevel = player1.power / player1.powerPerLevel;
        player1PowerRest = player1.power % player1.powerPerLevel;
        scrollOffset = 59 * player1PowerRest / player1.powerPerLevel;
        hudAnims[5].setClipRect(8, 187, scrollOffset, 10);
        hudAnims[5].drawFrame(screenGraphics, 88, 104, 3);

        player2PowerLevel = player2.power / player2.powerPerLevel;
        player2PowerRest = player2.power % player2.powerPerLevel;
        scrollOffset = 59 * player2PowerRest / player2.powerPerLevel;
        hudAnims[5].setClipRect(168 - scrollOffset, 187, scrollOffset, 10);
        hudAnims[5].drawFrame(screenGraphics, 88, 104, 4);

        hudAnims[5].setClipRect(0, 0, 176, 208);
        // Level digits are frames 6 + level - 1 for player1 and 10 + level - 1 for player2, so
        // level 0 shows frames 5 and 9.
        if (player1PowerLevel >= 0) {
            hudAnims[5].drawFrame(screenGraphics, 88, 104, 6 + player1PowerLevel - 1);
        }
        if (player2PowerLevel >= 0) {
            hudAnims[5].drawFrame(screenGraphics, 88, 104, 10 + player2PowerLevel - 1);
        }
        if (gameMode != 10)
        {
            // Combos of 2 or more show their digits as frames 97 + digit. The tens digit only
            // shows once the combo reaches 10.
            if (player1.combo >= 2) {
                drawAnim(hudAnims[4], 58, 69);
                if (player1.combo / 10 > 0) {
                    hudAnims[5].drawFrame(screenGraphics, 11, 69, player1.combo / 10 + 97);
                }
                hudAnims[5].drawFrame(screenGraphics, 29, 69, player1.combo % 10 + 97);
            }
            if (player2.combo >= 2) {
                drawAnim(hudAnims[4], 147, 69);
                if (player2.combo / 10 > 0) {
                    hudAnims[5].drawFrame(screenGraphics, 99, 69, player2.combo / 10 + 97);
                    hudAnims[5].drawFrame(screenGraphics, 118, 69, player2.combo % 10 + 97);
                }
                else {
                    hudAnims[5].drawFrame(screenGraphics, 118, 69, player2.combo % 10 + 97);
                }
            }
        }

        hudAnims[5].setClipRect(0, 0, 176, 208);
        if (player1.wins > 0) {
            drawAnim(hudAnims[0], 88, 104);
        }
        if (player2.wins > 0) {
            drawAnim(hudAnims[1], 88, 104);
        }
        // Clock digits are frames 13 + digit. Without a clock, or in mode 9, frame 13 shows for
        // both digits.
        if ((timeOption != 2) && (gameMode != 10) && (gameMode != 9)) {
            hudAnims[5].drawFrame(screenGraphics, 0, 0, 23);
            hudAnims[5].drawFrame(screenGraphics, 80, 20, roundTime / 10 + 13);
            hudAnims[5].drawFrame(screenGraphics, 96, 20, roundTime % 10 + 13);
        }
        else if (gameMode == 10) {
            hudAnims[5].drawFrame(screenGraphics, 0, 0, 23);
            drawOutlinedString("教学", -1, -16777216, 88, 20, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            hudAnims[5].drawFrame(screenGraphics, 0, 0, 23);
            hudAnims[5].drawFrame(screenGraphics, 80, 20, 13);
            hudAnims[5].drawFrame(screenGraphics, 96, 20, 13);
        }
        // After the tutorial has been completed once, the skip label shows during the menu
        // tutorial.
        if ((gameMode == 10) && tutorialDone && (tutorialState == 0) && (gameState != 16)) {
            screenGraphics.setClip(0, 188, 176, 20);
            screenGraphics.setFont(uiFont);
            drawSoftKeyLabels(-1, 6);
        }

        screenGraphics.setColor(-16777216);
        screenGraphics.setClip(0, 0, 176, 208);

        if (gameState != 16)
            drawSoftKeyLabels(4, -1);
    }

    /**
     * Menu loader steps, where 1 means more steps follow and 0 means done. Step 0 clears the story
     * state and frees the previous scene, step 1 reloads settings, and steps 3 and 4 load the menu
     * sheet and its three animations.
     */
    private final int loadMenuStep(int step) 
    {
        switch (step) 
        {
        case 0:
            textProgress = null;
            this.storyOpponents = null;
            storyStage = 0;
            stopAllSound();
            releaseScene();
            return 1;
        case 1:
            loadSettings();
            cameraX = 0;
            cameraY = 0;
            return 1;
        case 2:
            return 1;
        case 3:
            menuSheet.loadImage("/MainMenu_Z");
            menuSheet.loadPalette("/MainMenu_ZP");
            return 1;
        case 4:
            menuAnims[1] = new Animation(-1, -1, 28, 1, menuSheet, true);
            menuAnims[0] = new Animation(-1, -1, 28, 0, menuSheet, true);
            menuAnims[2] = new Animation(-1, -1, 28, 2, menuSheet, false);
            return 1;
        default:
            return 0;
        }
    }

    /**
     * Startup loader steps, where 1 means more steps follow and -1 means done. They load the logo,
     * the arrows, the loading animation, all sounds, and the settings.
     */
    private final int loadStartupStep(int step)
    {
        switch (step) 
        {
        case 0:
            sceneImages = new Image[1];
            return 1;
        case 1:
            cameraX = 0;
            cameraY = 0;
            return 1;
        case 2:
            logoSheet.loadImage("/BJAlogo");
            logoSheet.applyPalette(0, 0);
            logoAnim = new Animation(-1, -1, 0, 0, logoSheet, true);
            return 1;
        case 3:
            arrowSheet.loadImage("/Arrow_Z");
            arrowSheet.loadPalette("/Arrow_ZP");
            arrowAnims[0] = new Animation(-1, -1, 29, 0, arrowSheet, true);
            arrowAnims[1] = new Animation(-1, -1, 29, 1, arrowSheet, true);
            arrowAnims[2] = new Animation(-1, -1, 29, 2, arrowSheet, true);
            arrowAnims[3] = new Animation(-1, -1, 29, 3, arrowSheet, true);
            arrowAnims[4] = new Animation(-1, -1, 29, 4, arrowSheet, true);
            arrowAnims[5] = new Animation(-1, -1, 29, -1, arrowSheet, true);
            return 1;
        case 4:
            return 1;
        case 5:
            return 1;
        case 6:
            loadingSheet.loadImage("/loading_anim");
            loadingSheet.loadPalette("/loading_animP");
            loadingAnims[0] = new Animation(-1, -1, 27, 0, loadingSheet, true);
            return 1;
        case 7:
            loadAllSounds();
            return 1;
        case 8:
            loadSettings();
            // With no saved record, the defaults are difficulty 1 and 60-second rounds.
            if (firstRun) 
            {
                difficulty = 1;
                timeOption = 0;
            }
            return 1;
        default:
            return -1;
        }
    }

    /**
     * Drops both fighters, releases every battle, select, portrait, face and decoration sheet, and
     * asks for garbage collection. Callers rebuild what they need through a loader afterwards.
     */
    private final void releaseScene()
    {
        player1 = null;
        player2 = null;

        stageSheet.release();
        portraitSheet0.release();
        portraitSheet1.release();
        portraitSheet2.release();
        portraitSheet3.release();
        portraitSheet4.release();
        portraitSheet5.release();
        selectSheet.release();
        teachSheet.release();
        player1Sheet.release();
        player2Sheet.release();
        effectSheet.release();
        selectSheet.release();
        portraitSheet0.release();
        portraitSheet1.release();
        portraitSheet2.release();
        portraitSheet3.release();
        portraitSheet4.release();
        portraitSheet5.release();
        selectSheet.release();
        hudSheet.release();
        extraSheet.release();
        decorSheet1.release();
        decorSheet2.release();
        decorSheet0.release();
        faceSheet0.release();
        faceSheet1.release();
        faceSheet2.release();
        faceSheet3.release();
        faceSheet4.release();
        faceSheet5.release();
        System.gc();
    }

    /**
     * Draws one glyph from fontSheet, so fontSheet must be loaded before any glyph text is drawn.
     */
    static final void drawGlyph(Graphics graphics, int glyph, int x, int y)
    {
        fontSheet.drawFrame(graphics, glyph, x, y, 0);
    }

    /**
     * Draws softKeyLabels[offset] at the bottom left and softKeyLabels[offset + 1] at the bottom
     * right, clipped to the bottom 20 px.
     */
    private final void drawSoftKeys(int offset) 
    {
        screenGraphics.setClip(0, 188, 176, 20);
        screenGraphics.setFont(uiFont);
        drawOutlinedString(softKeyLabels[offset], 16777215, 2829099, 3, 204, Graphics.BOTTOM | Graphics.LEFT);
        drawOutlinedString(softKeyLabels[offset + 1], 16777215, 2829099, 174, 204, Graphics.BOTTOM | Graphics.RIGHT);
    }

    // 描边文字：先用背景色绘制八个方向，再用前景色绘制
    static final void drawOutlinedString(String str, int frontColor, int backColor, int x, int y, int anchor) 
    {
        // Leaves the clip at the full screen and the colour at 0, so callers that draw afterwards
        // must set their colour again.
        screenGraphics.setFont(uiFont);
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(backColor);
        screenGraphics.drawString(str, x + 1, y + 1, anchor);
        screenGraphics.drawString(str, x + 1, y - 1, anchor);
        screenGraphics.drawString(str, x - 1, y + 1, anchor);
        screenGraphics.drawString(str, x - 1, y - 1, anchor);
        screenGraphics.drawString(str, x + 1, y, anchor);
        screenGraphics.drawString(str, x - 1, y, anchor);
        screenGraphics.drawString(str, x, y + 1, anchor);
        screenGraphics.drawString(str, x, y - 1, anchor);
        screenGraphics.setColor(frontColor);
        screenGraphics.drawString(str, x, y, anchor);   

        screenGraphics.setColor(0);
    }

    /**
     * Moves and draws attached effect i. On the effect's first frame it is mirrored when facing ×
     * effectDirection is 0 or less. Movement pauses while the fighter is frozen unless
     * effectIgnoreFreeze is 1. Mode -1 follows the target every frame, and mode 0 adds
     * acceleration to velocity and velocity to position, with x scaled by facing. A positive mode
     * follows the target while velocity builds and counts down, so mode 3 follows for three
     * frames, then flies free.
     */
    public final void drawAttachedEffect(Fighter fighter, int i) 
    {
        if (fighter.effectAge[i] == 1) 
        {
            fighter.effectMirrored[i] = fighter.facing * fighter.effectDirection[i] <= 0;
        }

        if ((fighter.freezeTime <= 0) || (fighter.effectIgnoreFreeze[i] == 1)) 
        {
            switch (fighter.effectMoveMode[i]) 
            {
            case -1:
                fighter.followTarget(fighter, fighter.effectPos, fighter.effectTarget[i], fighter.effectOffset[i * 2],
                        fighter.effectOffset[i * 2 + 1], i * 2);
                break;
            case 0:
                fighter.effectVelocity[i * 2] += fighter.effectAccel[i * 2];
                fighter.effectVelocity[i * 2 + 1] += fighter.effectAccel[i * 2 + 1];
                fighter.effectPos[i * 2] += fighter.effectVelocity[i * 2] * fighter.facing;
                fighter.effectPos[i * 2 + 1] += fighter.effectVelocity[i * 2 + 1];
                break;
            default:
                fighter.followTarget(fighter, fighter.effectPos, fighter.effectTarget[i], fighter.effectOffset[i * 2],
                        fighter.effectOffset[i * 2 + 1], i * 2);
                fighter.effectVelocity[i * 2] += fighter.effectAccel[i * 2];
                fighter.effectVelocity[i * 2 + 1] += fighter.effectAccel[i * 2 + 1];
                fighter.effectMoveMode[i]--;
                break;
            }
        }

        drawAnimFlipped(fighter.effectAnims[i], fighter.effectPos[i * 2] + cameraX, fighter.effectPos[i * 2 + 1] + cameraY,
                fighter.effectMirrored[i]);
    }

    /**
     * Plays both spark pools. Each active spark ages, draws at its camera-shifted position, and is
     * freed when its animation finishes.
     */
    public final void drawSparks(Fighter fighter) {
        screenGraphics.setClip(0, 0, 176, 208);

        for (int i = 0; i < fighter.sparkActive.length; i++) 
        {
            if (fighter.sparkActive[i] != 0)
            {
                fighter.sparkAge[i]++;
                drawAnimFlipped(fighter.sparkAnims[i], fighter.sparkPos[i * 2] + cameraX,
                        fighter.sparkPos[i * 2 + 1] + cameraY, fighter.sparkMirrored[i]);
                if (fighter.sparkAnims[i].finished) 
                {
                    fighter.sparkActive[i] = 0;
                }
            }
        }

        for (int i = 0; i < fighter.hitSparkActive.length; i++)
        {
            if (fighter.hitSparkActive[i] != 0)
            {
                fighter.hitSparkAge[i]++;
                drawAnimFlipped(fighter.hitSparkAnims[i], fighter.hitSparkPos[i * 2] + cameraX,
                        fighter.hitSparkPos[i * 2 + 1] + cameraY, fighter.hitSparkMirrored[i]);
                if (fighter.hitSparkAnims[i].finished) 
                {
                    fighter.hitSparkActive[i] = 0;
                }
            }
        }
    }

    /**
     * Draws the effects and projectiles on one layer. effectLife -2 keeps an effect until its
     * animation finishes, -1 keeps it indefinitely, 0 removes it, and a positive value counts down
     * frames. Cancelable effects are removed once the fighter's actionType is 20.
     */
    public final void drawLayerEffects(Fighter fighter, int layerIndex) 
    {
        screenGraphics.setClip(0, 0, 176, 208);

        for (int i = 0; i < fighter.effectActive.length; i++) 
        {
            if ((fighter.effectActive[i] != 0) && (fighter.effectLayer[i] == layers[layerIndex])) 
            {
                fighter.effectAge[i]++;
                switch (fighter.effectLife[i]) 
                {
                case -2:
                    drawAttachedEffect(fighter, i);
                    if (fighter.effectAnims[i].finished) 
                    {
                        fighter.effectActive[i] = 0;
                    }
                    break;
                case -1:
                    drawAttachedEffect(fighter, i);
                    break;
                case 0:
                    fighter.effectActive[i] = 0;
                    break;
                default:
                    drawAttachedEffect(fighter, i);
                    fighter.effectLife[i]--;
                    break;
                }

                if ((fighter.effectCancelable[i] != 0) && (fighter.actionType == 20)) 
                {
                    fighter.effectActive[i] = 0;
                }
            }
        }

        for (int i = 0; i < fighter.projectileActive.length; i++) 
        {
            if ((fighter.projectileActive[i] != 0) && (fighter.projectileLayer[i] == layers[layerIndex])) 
            {
                // When the delay hits 0, the projectile switches to its next action, or is removed
                // if there is none, and stops. The delay then drops to -1, so this runs once. A
                // positive delay only counts down while the fighter is not frozen.
                if (fighter.projectileDelay[i] == 0) 
                {
                    if (fighter.projectileNextAction[i] != -1) 
                    {
                        fighter.projectileAnims[i].setAction(fighter.projectileNextAction[i]);
                    } 
                    else 
                    {
                        fighter.projectileActive[i] = 0;
                        fighter.projectileHitBoxes[i] = null;
                        fighter.projectileAttacks[i] = null;
                    }

                    fighter.projectileVelocity[i * 2] = 0;
                    fighter.projectileVelocity[i * 2 + 1] = 0;
                    fighter.projectileAccel[i * 2] = 0;
                    fighter.projectileAccel[i * 2 + 1] = 0;

                    fighter.projectileDelay[i]--;
                } 
                else if ((fighter.projectileDelay[i] > 0) && (fighter.freezeTime <= 0)) 
                {
                    fighter.projectileDelay[i]--;
                }

                fighter.projectileDrawCount++;
                fighter.projectileAge[i]++;

                drawAnimFlipped(fighter.projectileAnims[i], fighter.projectilePos[i * 2] + cameraX,
                        fighter.projectilePos[i * 2 + 1] + cameraY, fighter.projectileMirrored[i]);

                // Motion runs while wait is 0 or less and the fighter is not frozen: velocity +=
                // acceleration, then position += velocity.
                if ((fighter.projectileWait[i] <= 0) && (fighter.freezeTime <= 0)) 
                {
                    fighter.projectileVelocity[i * 2] += fighter.projectileAccel[i * 2];
                    fighter.projectileVelocity[i * 2 + 1] += fighter.projectileAccel[i * 2 + 1];
                    fighter.projectilePos[i * 2] += fighter.projectileVelocity[i * 2];
                    fighter.projectilePos[i * 2 + 1] += fighter.projectileVelocity[i * 2 + 1];
                }

                // Removed when more than 40 px off screen on any side (x outside -40..216, y
                // outside -40..248) or when its animation ends.
                if ((fighter.projectilePos[i * 2] + cameraX < -40) || (fighter.projectilePos[i * 2] + cameraX > 216)
                        || (fighter.projectilePos[i * 2 + 1] + cameraY < -40)
                        || (fighter.projectilePos[i * 2 + 1] + cameraY > 248)
                        || fighter.projectileAnims[i].finished) 
                {
                    fighter.projectileActive[i] = 0;
                    fighter.projectileHitBoxes[i] = null;
                    fighter.projectileAttacks[i] = null;
                }
            }
        }
    }

    /**
     * Returns a value from min to max - 1. The unsigned shift keeps the random int non-negative
     * before the modulo, so randomRange(5, 8) gives 5, 6 or 7. Equal bounds return that value.
     */
    static final int randomRange(int min, int max) 
    {
        if (max != min)
            return min + (random.nextInt() >>> 1) % (max - min);
        return max;
    }

    /**
     * The event handlers only OR the mapped bit into the pending masks, and updateKeys applies
     * them on the next frame.
     */
    public final void keyPressed(int key) 
    {
        keysPressed |= mapKey(key);
    }

    public final void keyReleased(int key) 
    {
        keysReleased |= mapKey(key);
    }

    /**
     * Maps a key code, sign ignored, to one bit, and unknown codes to 0. The keypad digits, '*', '#'
     * and codes 1..7 get their own bits. The masks tested elsewhere pair a digit with one of the low
     * codes: 0x201 is code 1 or '2', 0x8002 is code 2 or '8', 0x804 is code 3 or '4', 0x2008 is code
     * 4 or '6', and 0x1010 is code 5 or '5'. 0x200000 and 0x400000 are codes 6 and 7 alone, 0x20000
     * is '0', 0x40000 is '*' and 0x80000 is '#'.
     */
    private static final int mapKey(int key)
    {
        switch (Math.abs(key)) {
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 4;
        case 4:
            return 8;
        case 5:
            return 16;
        case 6:
            return 0x200000;
        case 7:
            return 0x400000;
        case KEY_POUND:
            return 0x80000;
        case KEY_STAR:
            return 0x40000;
        case KEY_NUM0:
            return 0x20000;
        case KEY_NUM1:
            return 0x100;
        case KEY_NUM2:
            return 0x200;
        case KEY_NUM3:
            return 0x400;
        case KEY_NUM4:
            return 0x800;
        case KEY_NUM5:
            return 0x1000;
        case KEY_NUM6:
            return 0x2000;
        case KEY_NUM7:
            return 0x4000;
        case KEY_NUM8:
            return 0x8000;
        case KEY_NUM9:
            return 0x10000;
        default:
            return 0;
        }
    }

    /**
     * Touch emulates the keypad on a 3x3 grid. Columns split at x 58 and 118, and the rows are y
     * 40..110, 110..180 and 180..250, giving keys 1..9. A tap below y 250 with x in 80..159 acts
     * as '0'. The bottom corners, y 159..207 with x below 50 or above 126, come first and act as
     * the left and right soft keys. Only the press point is located.
     */
    protected final void pointerPressed(int x, int y) {
        if ((y > 158) && (y < 208)) {
            if ((x >= 0) && (x < 50)) {
                keysPressed |= mapKey(6);
                return;
            }
            if ((x > 126) && (x < 176)) {
                keysPressed |= mapKey(7);
                return;
            }
        }
        if ((y >= 40) && (y <= 110)) {
            if ((x > 0) && (x < 58)) {
                keysPressed |= mapKey(KEY_NUM1);
            }
            if ((x > 58) && (x < 118)) {
                keysPressed |= mapKey(KEY_NUM2);
            }
            if ((x > 118) && (x < 176)) {
                keysPressed |= mapKey(KEY_NUM3);
            }
        } else if ((y > 110) && (y < 180)) {
            if ((x >= 0) && (x < 58)) {
                keysPressed |= mapKey(KEY_NUM4);
            }
            if ((x >= 58) && (x < 118)) {
                keysPressed |= mapKey(KEY_NUM5);
            }
            if ((x > 118) && (x < 176)) {
                keysPressed |= mapKey(KEY_NUM6);
            }
        } else if ((y > 180) && (y < 250)) {
            if ((x >= 0) && (x < 58)) {
                keysPressed |= mapKey(KEY_NUM7);
            }
            if ((x >= 58) && (x < 118)) {
                keysPressed |= mapKey(KEY_NUM8);
            }
            if ((x > 118) && (x < 176)) {
                keysPressed |= mapKey(KEY_NUM9);
            }
        } else {
            if ((y > 250) && (y < 320) && (x >= 80) && (x < 160)) {
                keysPressed |= mapKey(KEY_NUM0);
                return;
            }
        }
    }

    /**
     * Only the press position is mapped, so a release clears every touch-mapped bit.
     */
    protected final void pointerReleased(int x, int y) {
        keysReleased |= mapKey(KEY_NUM1);
        keysReleased |= mapKey(KEY_NUM2);
        keysReleased |= mapKey(KEY_NUM3);
        keysReleased |= mapKey(KEY_NUM4);
        keysReleased |= mapKey(KEY_NUM5);
        keysReleased |= mapKey(KEY_NUM6);
        keysReleased |= mapKey(KEY_NUM7);
        keysReleased |= mapKey(KEY_NUM8);
        keysReleased |= mapKey(KEY_NUM9);
        keysReleased |= mapKey(6);
        keysReleased |= mapKey(KEY_NUM0);
        keysReleased |= mapKey(7);
    }

    /**
     * Folds pending events into currentKeys once per frame. A key pressed and released between two
     * frames is kept for one frame, then cleared on the next through keysToClear, so quick taps
     * are not lost. For a tap of '5', keysPressed and keysReleased are both 0x1000: currentKeys
     * gains 0x1000 and keysToClear becomes 0x1000, which removes it on the next frame.
     */
    private static final void updateKeys() 
    {
        previousKeys = currentKeys;
        currentKeys &= ~keysReleased;
        currentKeys &= ~keysToClear;
        keysToClear = keysPressed & keysReleased;
        currentKeys |= keysPressed;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Forgets all held keys. Pending events still apply at the next updateKeys.
     */
    static final void clearKeys() {
        currentKeys = 0;
        previousKeys = 0;
        keysToClear = 0;
    }

    /**
     * Allocates the 38-slot animation tables, then reads /anim.bin block by block until
     * readAnimBlock reports the end.
     */
    final void loadAnimations() 
    {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));

            Animation.limbData = new short[38][];
            Animation.frameData = new short[38][];
            Animation.frameBoxes = new short[38][];
            Animation.frameOffsets = new short[38][];
            Animation.sequenceOffsets = new short[38][];
            Animation.sequenceFrameIds = new byte[38][];
            Animation.sequenceDurations = new byte[38][];
            Animation.sequenceShifts = new byte[38][];

            while (readAnimBlock(stream)) {
            }

            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one animation block into the tables at its index. The block holds an unsigned byte
     * index (255 ends the file) and an unsigned-short limb count with 5 shorts per limb. Next come
     * the frame count and per-frame sizes in groups of 4 shorts, turned into cumulative offsets
     * (sizes 2 and 3 give 0, 8, 20), then the frame shorts. Then 12 box shorts per frame, kept
     * only for index 31 and up, and finally the sequence lengths with their id, duration and
     * two-byte shift arrays.
     */
    public static final boolean readAnimBlock(DataInputStream dis) 
    {
        try 
        {
            if (dis.available() <= 0)
            {
                return false;
            }
            int animIndex = readValue(dis, 3);
            if (animIndex == 255) {
                return false;
            }
            int limbCount = readValue(dis, 4);
            Animation.limbData[animIndex] = new short[5 * limbCount];
            for (int i = 0; i < 5 * limbCount; i++) 
            {
                Animation.limbData[animIndex][i] = dis.readShort();
            }

            int frameCount = readValue(dis, 3);
            Animation.frameOffsets[animIndex] = new short[frameCount + 1];
            int offset = 0;
            for (int i = 1; i <= frameCount; i++) 
            {
                offset += readValue(dis, 3) * 4;
                Animation.frameOffsets[animIndex][i] = (short)offset;
            }

            Animation.frameData[animIndex] = new short[offset];
            for (int i = 0; i < offset; i++) 
            {
                Animation.frameData[animIndex][i] = dis.readShort();
            }

            if (animIndex >= 31) 
            {
                Animation.frameBoxes[animIndex] = new short[12 * frameCount];
                for (int i = 0; i < 12 * frameCount; i++)
                    Animation.frameBoxes[animIndex][i] = dis.readShort();
            } 
            else 
            {
                for (int i = 0; i < 12 * frameCount; i++)
                    dis.readShort();
            }

            System.gc();

            int sequenceCount = readValue(dis, 3);
            Animation.sequenceOffsets[animIndex] = new short[sequenceCount + 1];
            int sequenceOffset = 0;
            for (int i = 1; i <= sequenceCount; i++) 
            {
                sequenceOffset += readValue(dis, 3);
                Animation.sequenceOffsets[animIndex][i] = (short)sequenceOffset;
            }

            Animation.sequenceFrameIds[animIndex] = readBytes(dis, sequenceOffset);
            Animation.sequenceDurations[animIndex] = readBytes(dis, sequenceOffset);
            Animation.sequenceShifts[animIndex] = readBytes(dis, sequenceOffset << 1);

            // In state 10, the frame and limb data for the logo (0), portraits (14..19), select
            // screen (20) and menu (28) are dropped after each block.
            if (gameState == 10) 
            {
                Animation.frameData[0] = null;
                Animation.limbData[0] = null;
                Animation.frameData[28] = null;
                Animation.limbData[28] = null;
                Animation.frameData[20] = null;
                Animation.limbData[20] = null;
                Animation.frameData[14] = null;
                Animation.limbData[14] = null;
                Animation.frameData[15] = null;
                Animation.limbData[15] = null;
                Animation.frameData[16] = null;
                Animation.limbData[16] = null;
                Animation.frameData[17] = null;
                Animation.limbData[17] = null;
                Animation.frameData[18] = null;
                Animation.limbData[18] = null;
                Animation.frameData[19] = null;
                Animation.limbData[19] = null;
            }
            return true;
        } 
        catch (Exception err) 
        {
            err.printStackTrace();
            return false;
        }
    }

    /**
     * Type 0 reads a signed byte, 1 a short, 2 an int, 3 an unsigned byte, and any other type an
     * unsigned short. A read error returns 0.
     */
    public static final int readValue(DataInputStream dis, int type)
    {
        try {
            if (type == 0)
                return dis.readByte();
            if (type == 1)
                return dis.readShort();
            if (type == 2)
                return dis.readInt();
            if (type == 3) {
                return dis.readUnsignedByte();
            }
            return dis.readUnsignedShort();
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Makes one read call into a new array of the given length. Bytes that are not read stay 0.
     */
    public static final byte[] readBytes(DataInputStream dis, int length) {
        byte[] res = new byte[length];
        try {
            dis.read(res);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public final void drawAnim(Animation animation, int x, int y) 
    {
        drawAnimFull(animation, x, y, false, false);
    }

    public final void drawAnimFlipped(Animation animation, int x, int y, boolean mirror) 
    {
        drawAnimFull(animation, x, y, mirror, false);
    }

    /**
     * Every draw sets the position, advances the animation one tick and paints it, so an animation
     * drawn twice in one frame advances twice.
     */
    public final void drawAnimFull(Animation animation, int x, int y, boolean mirror, boolean alphaBlend)
    {
        animation.setPosition(x, y);
        animation.update();
        animation.paint(screenGraphics, alphaBlend, mirror);
    }

    /**
     * Loads entry id of TILESET1.pak into sceneImage, with frame selecting the body variant.
     * Returns 1 whether or not the image loaded.
     */
    final int loadTileset(int id, int frame) 
    {
        loadPakImage("/TILESET1.pak", 0, id, frame, 0);

        if (((gameState == 16) || (gameState == 9) || (gameState == 10)) && (sceneId != 6) && (sceneId != 8))
        {
            int width = sceneImage.getWidth();
            int height = sceneImage.getHeight();
            int[] rgbData = new int[width * height];

            sceneImage.getRGB(rgbData, 0, width, 0, 0, width, height);
        }

        System.gc();

        return 1;
    }

    // 打开资源包并定位到指定条目
    static final void openPakEntry(String pakFile, int entryIndex) 
    {
        try {
            // The resource is opened afresh on every call. On first use of a pak, its header is
            // parsed: a 2-byte little-endian count, then that many 4-byte little-endian offsets,
            // so 3 entries give a 14-byte header. Offsets count from the end of the header.
            pakStream = pakFile.getClass().getResourceAsStream(pakFile);
            int skip = 0;
            // pakFile is compared with != by reference, so the header is parsed again whenever a
            // different String object is passed.
            if (pakFile != currentPak) 
            {
                currentPak = pakFile;

                pakEntryCount = (pakStream.read() & 0xFF) | (pakStream.read() & 0xFF) << 8;
                pakHeaderSize = 2 + (pakEntryCount << 2);

                int start = 0;
                // SFX offsets are stored from slot entryIndex on, so SFX entries share index space
                // with the BGM slots 0..7. When sound 8 loads first, the SFX offsets land at 8 and
                // up, and pakSizes[soundIndex] lines up.
                if (pakFile.equals("/SFX.pak")) 
                {
                    start = entryIndex;
                    pakEntryCount += entryIndex;
                }

                for (; start < pakEntryCount; start++) 
                {
                    pakOffsets[start] = (pakStream.read() & 0xFF)
                            | (pakStream.read() & 0xFF) << 8
                            | ((pakStream.read() & 0xFF) << 16 | (pakStream.read() & 0xFF) << 24);
                    // An entry's size is the next offset minus its own.
                    if (start != 0)
                        pakSizes[start - 1] = pakOffsets[start] - pakOffsets[start - 1];
                }
            }
            else
            {
                // When the header is already known, the fresh stream still has to skip past it.
                skip = pakHeaderSize;
            }

            int remaining = skip + pakOffsets[entryIndex];

            byte[] tempBuffer = new byte[1024];

            // Skips forward by reading 1024-byte chunks.
            for (; remaining > 1024; remaining -= 1024) 
            {
                pakStream.read(tempBuffer, 0, 1024);
            }
            if (remaining > 0)
                pakStream.read(tempBuffer, 0, remaining);

            System.gc();
        } 
        catch (Exception err) 
        {
            err.printStackTrace();
        }
    }

    static final void closeStream() {
        try {
            pakStream.close();
            pakStream = null;
        }
        catch (Exception err) {
            err.printStackTrace();
        }
        System.gc();
    }

    /**
     * Reads one image entry from a pak and decodes it into sceneImage. Returns 1, or -1 on a short
     * read, a missing frame or a decode error. The entry holds three 16-bit sizes (head, tail,
     * body), the head, the tail, a body count and the bodies. The chosen body goes between head
     * and tail, so head 100, body 500 and tail 50 fill bytes 0..649 of the 25600-byte buffer.
     */
    final int loadPakImage(String pakFile, int slot, int entry, int frame, int flags) 
    {
        byte[] buffer = new byte[25600];
        int headSize;
        int tailSize;
        int bodySize;

        try 
        {
            if (sceneImages[slot] != null) 
            {
                sceneImages[slot] = null;
                System.gc();
            }

            // Entries 13 and above map to entry - 13, so 13 reads entry 0.
            openPakEntry(pakFile, entry >= 13 ? entry - 13 : entry);
            headSize = (pakStream.read() & 0xFF) | (pakStream.read() & 0xFF) << 8;
            tailSize = (pakStream.read() & 0xFF) | (pakStream.read() & 0xFF) << 8;
            bodySize = (pakStream.read() & 0xFF) | (pakStream.read() & 0xFF) << 8;
            if (pakStream.read(buffer, 0, headSize) != headSize) 
            {
                return -1;
            }
            if (pakStream.read(buffer, headSize + bodySize, tailSize) != tailSize) 
            {
                return -1;
            }

            int bodyCount = (pakStream.read() & 0xFF) | (pakStream.read() & 0xFF) << 8;
            if (bodyCount < frame) {
                return -1;
            }

            // Skips the bodies that come before the chosen one.
            if (frame != 0)
                pakStream.skip(frame * bodySize);

            if (pakStream.read(buffer, headSize, bodySize) != bodySize)
            {
                return -1;
            }
        }
        catch (Exception err) 
        {
            err.printStackTrace();
            return -1;
        }

        closeStream();
        try
        {
            sceneImage = Image.createImage(buffer, 0, headSize + bodySize + tailSize);
        }
        catch (Exception err)
        {
            return -1;
        }

        System.gc();

        return 1;
    }

    /**
     * Reads sound 0..18 into soundData. 0..7 are BGM.pak entries and 8..18 are SFX.pak entries,
     * each sized from pakSizes.
     */
    static final void loadSound(int soundIndex) 
    {
        if ((soundIndex >= 0) && (soundIndex <= 18))
        {
            try 
            {
                if (soundIndex < 8) 
                {
                    openPakEntry("/BGM.pak", soundIndex);
                }
                else 
                {
                    openPakEntry("/SFX.pak", soundIndex);
                }

                byte[] buffer = new byte[pakSizes[soundIndex]];

                pakStream.read(buffer);
                closeStream();

                soundData[soundIndex] = buffer;
                System.gc();
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }
    }

    /**
     * Plays sound audioIndex as MIDI when sound is on and the index is 0..8. The current BGM is
     * stopped first, then the new player is realized, prefetched, given volume (0..100) and
     * loopCount, and started. Errors are printed and leave no music playing.
     */
    static final void playMusic(int audioIndex, int loopCount, int volume)
    {
        if (soundOn && (audioIndex >= 0) && (audioIndex <= 8))
        {
            try 
            {
                stopSound(true, false);

                ByteArrayInputStream stream = new ByteArrayInputStream(soundData[audioIndex]);
                bgmPlayer = Manager.createPlayer(stream, "audio/midi");
                stream.close();
                System.gc();

                bgmPlayer.realize();
                bgmPlayer.prefetch();

                ((VolumeControl)bgmPlayer.getControl("VolumeControl")).setLevel(volume);
                bgmPlayer.setLoopCount(loopCount);
                bgmPlayer.start();

                bgmIndex = audioIndex;
            }
            catch (Exception err) 
            {
                err.printStackTrace();
            }
        }
    }

    /**
     * True when the given index is the one the BGM or SFX player is playing and that player is
     * STARTED.
     */
    static final boolean isSoundPlaying(int audioIndex, boolean isBGM) 
    {
        boolean isPlaying = false;

        if ((bgmPlayer != null) && isBGM) 
        {
            if ((bgmPlayer.getState() == Player.STARTED) && (bgmIndex == audioIndex))
                isPlaying = true;
        }
        else if ((sfxPlayer.getState() == Player.STARTED) && (sfxPlayer != null) && !isBGM && (sfxIndex == audioIndex))
            isPlaying = true;

        return isPlaying;
    }

    static final void stopAllSound() 
    {
        stopSound(true, true);
    }

    /**
     * stopSound(true, true) closes both players. (true, false) closes the BGM player only while it
     * is playing. (false, true) closes the SFX player only while it is playing an index of 8 or
     * above.
     */
    static final void stopSound(boolean isBGM, boolean stopAll) 
    {
        try 
        {
            if (stopAll && isBGM)
            {
                if (bgmPlayer != null) 
                {
                    bgmPlayer.stop();
                    bgmPlayer.deallocate();
                    bgmPlayer.close();
                    bgmPlayer = null;
                }
                if (sfxPlayer != null) 
                {
                    sfxPlayer.stop();
                    sfxPlayer.deallocate();
                    sfxPlayer.close();
                    sfxPlayer = null;
                }
            }
            else if (isBGM) 
            {
                if ((bgmPlayer != null) && (bgmIndex <= 8) && isSoundPlaying(bgmIndex, true))
                {
                    bgmPlayer.stop();
                    bgmPlayer.deallocate();
                    bgmPlayer.close();
                    bgmPlayer = null;
                }
            }
            else if (stopAll && (sfxPlayer != null) && (sfxIndex >= 8) && isSoundPlaying(sfxIndex, false))
            {
                sfxPlayer.stop();
                sfxPlayer.deallocate();
                sfxPlayer.close();
                sfxPlayer = null;
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    /**
     * Fills all 19 sound slots at startup.
     */
    final void loadAllSounds() 
    {
        soundData = new byte[19][];

        for (int i = 0; i < 19; i++) 
        {
            loadSound(i);
        }
    }

    /**
     * Stops playback and drops all sound data.
     */
    static final void releaseSounds() 
    {
        try 
        {
            stopAllSound();
            for (int i = 0; i < 19; i++) 
            {
                soundData[i] = null;
            }
            soundData = null;

            System.gc();
        }
        catch (Exception err) 
        {
            err.printStackTrace();
        }
    }

    /**
     * Writes the 72-byte record to the game's record store. It holds the difficulty, time, assist,
     * sound and vibration bytes, each learnedSkills value as 4 big-endian bytes, then
     * tutorialDone, lockedPlayers and smsSentCount. The first save adds record 1 and later saves
     * overwrite it. Failures are printed.
     */
    static final void saveSettings() 
    {
        try {
            int id = 0;
            RecordStore store = RecordStore.openRecordStore("FTG7", true);

            saveBuffer[id++] = (byte)difficulty;
            saveBuffer[id++] = (byte)timeOption;
            saveBuffer[id++] = (byte)(assistOn ? 1 : 0);
            saveBuffer[id++] = (byte)(soundOn ? 1 : 0);
            saveBuffer[id++] = (byte)(vibrationOn ? 1 : 0);

            for (int i = 0; i < learnedSkills.length; i++) 
            {
                for (int k = 0; k < 2; k++) 
                {
                    saveBuffer[id++] = (byte)(learnedSkills[i][k] >> 24 & 0xFF);
                    saveBuffer[id++] = (byte)(learnedSkills[i][k] >> 16 & 0xFF);
                    saveBuffer[id++] = (byte)(learnedSkills[i][k] >> 8 & 0xFF);
                    saveBuffer[id++] = (byte)(learnedSkills[i][k] & 0xFF);
                }
            }

            saveBuffer[id++] = (byte)(tutorialDone ? 1 : 0);
            saveBuffer[id++] = (byte)lockedPlayers;
            saveBuffer[id] = smsSentCount;

            if (store.getNumRecords() == 0)
            {
                store.addRecord(saveBuffer, 0, saveBuffer.length);
            }
            else 
            {
                store.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }

            store.closeRecordStore();
        } 
        catch (Exception err) 
        {
            System.out.println("e" + err.toString());
        }
        System.gc();
    }

    /**
     * Reads record 1 back in the same layout. With no record it only sets firstRun and leaves the
     * current values; otherwise firstRun is cleared. lockedPlayers and smsSentCount come back as
     * signed bytes.
     */
    final void loadSettings() 
    {
        try 
        {
            int id = 0;
            RecordStore store = RecordStore.openRecordStore("FTG7", true);
            if (store.getNumRecords() == 0) 
            {
                firstRun = true;
                store.closeRecordStore();
                return;
            }

            firstRun = false;
            byte[] bytes = store.getRecord(1);
            store.closeRecordStore();

            difficulty = bytes[id++];
            timeOption = bytes[id++];
            assistOn = (bytes[id++] == 1);
            soundOn = (bytes[id++] == 1);
            vibrationOn = (bytes[id++] == 1);

            for (int i = 0; i < learnedSkills.length; i++) 
            {
                for (int k = 0; k < 2; k++) 
                {
                    learnedSkills[i][k] = (bytes[id++] & 0xFF) << 24
                            | (bytes[id++] & 0xFF) << 16
                            | (bytes[id++] & 0xFF) << 8
                            | bytes[id++] & 0xFF;
                }
            }

            tutorialDone = (bytes[id++] == 1);
            lockedPlayers = bytes[id++];
            smsSentCount = bytes[id];
        } 
        catch (Exception err) 
        {
            err.printStackTrace();
        }
        System.gc();
    }

    /**
     * Called when the canvas becomes visible again. It ends the app if the player left for the
     * channel page, and turns a battle into the pause screen. Most other screens go to the resume
     * prompt (21) with yes preselected, while the startup loader and the purchase screen stay as
     * they were. Then it repaints.
     */
    public final void showNotify() 
    {
        frameStart = System.currentTimeMillis();
        clearKeys();
        if (((gameState == 29) || (gameState == 28)) && exitRequested) 
        {
            try {
                CMIDlet.instance.notifyDestroyed();
            }
            catch (Exception e) {
            }
        }
        if (gameState == 29) 
            gameState = 29;
        else if ((gameState == 11) || (gameState == 16)) 
            gameState = 16;
        else if ((gameState != 0) && (gameState != 27)) 
        {
            dialogChoice = 0;
            gameState = 21;
        }

        repaintCanvas();
    }

    public final void repaintCanvas()
    {
        if (suspended)
            suspended = false;
        
        repaint();
    }

    public final void suspend() 
    {
        suspended = true;
    }

    /**
     * Called when the canvas is hidden. It remembers the screen unless that screen is already the
     * resume prompt, so hiding twice still returns to the real screen. Then it suspends, stops
     * sound and clears keys.
     */
    public final void hideNotify() 
    {
        if (gameState != 21)
            suspendedState = gameState;
        suspend();
        stopAllSound();
        clearKeys();
    }

    /**
     * Frame loop: repaints and waits for the paint to finish, then yields until 55 ms have passed
     * since the frame began, about 18 frames per second.
     */
    public final void run() 
    {
        while (true) 
        {
            try {
                frameStart = System.currentTimeMillis();
                if (!suspended) 
                {
                    repaint();
                    serviceRepaints();
                }

                while (System.currentTimeMillis() - frameStart < 55L)
                    Thread.yield();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Purchase flow, driven by smsStep. Step 0 shows the terms, where key code 6 continues and key
     * code 7 returns to the menu loader. Step 2 sets the message target and goes to 3, step 3
     * sends one text message, step 6 asks to send the next, and step 5 reports a failure.
     * smsSentCount rises by one per send and is saved; the send made at count 3 sets it to 4 and
     * shows success (step 4).
     */
    private final void smsPurchase() 
    {
        // The record is reloaded every frame, so smsSentCount matches what was saved.
        loadSettings();
        drawSmsScreen();

        switch (smsStep) 
        {
        case 0:
            if ((currentKeys & ~previousKeys & 0x200000) != 0)
            {
                smsStep = 2;
                return;
            }
            if ((currentKeys & ~previousKeys & 0x400000) != 0) 
            {
                gameState = 3;
                return;
            }
            break;
        case 2:
        case 6:
            smsContent = "SMS_SERVICE_CODE";
            smsAddress = "sms://106600000";
            if (smsStep == 6) {
                if ((currentKeys & ~previousKeys & 0x200000) != 0) {
                    smsStep = 3;
                    return;
                }
                if ((currentKeys & ~previousKeys & 0x400000) != 0) {
                    gameState = 3;
                    return;
                }
                break;
            }
            smsStep = 3;
            return;
        case 3:
        {
            try 
            {
                MessageConnection connection = (MessageConnection)Connector.open(smsAddress);
                TextMessage message = (TextMessage)connection.newMessage("text");
                message.setPayloadText(smsContent);
                connection.send(message);
                connection.close();
                if (smsSentCount != 3) 
                {
                    smsSentCount++;
                    smsStep = 6;
                } 
                else 
                {
                    smsSentCount = 4;
                    smsStep = 4;
                }
                saveSettings();
                return;
            } 
            catch (NumberFormatException e) 
            {
                // A NumberFormatException from the send is counted the same as a success.
                if (smsSentCount != 3) 
                {
                    smsSentCount++;
                    smsStep = 6;
                }
                else 
                {
                    smsSentCount = 4;
                    smsStep = 4;
                }
                saveSettings();
                return;
            }
            catch (Exception e) 
            {
                // Any other failure appends its text to smsLog and shows step 5.
                smsStep = 5;
                smsLog = smsLog + e.getMessage() + e.toString();
                break;
            }
        }
        default:
            break;
        }
    }

    /**
     * Draws the screen for the current smsStep. Font.getFont(64, 0, 8) is the proportional, plain,
     * small font, and anchor 17 is TOP | HCENTER. The terms text on step 0 moves with
     * scrollOffset.
     */
    private final void drawSmsScreen() 
    {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.setColor(-16777216);
        screenGraphics.fillRect(0, 0, 176, 208);

        screenGraphics.setFont(Font.getFont(64, 0, 8));

        switch (smsStep) 
        {
        case 0:
        {
            drawOutlinedString("原汁原味的三国武将", 16777215, 2829099, 88, 9 + scrollOffset, 17);
            drawOutlinedString("一次性购买，即可开", 16777215, 2829099, 88, 29 + scrollOffset, 17);
            drawOutlinedString("启故事模式，生存模", 16777215, 2829099, 88, 49 + scrollOffset, 17);
            drawOutlinedString("式和自由对战。正式", 16777215, 2829099, 88, 69 + scrollOffset, 17);
            drawOutlinedString("版激活，您将选择使", 16777215, 2829099, 88, 89 + scrollOffset, 17);
            drawOutlinedString("用由某某科技公司提", 16777215, 2829099, 88, 109 + scrollOffset, 17);
            drawOutlinedString("供的全能助理业务，", 16777215, 2829099, 88, 129 + scrollOffset, 17);
            drawOutlinedString("共需4元，发送短信4", 16777215, 2829099, 88, 149 + scrollOffset, 17);
            drawOutlinedString("条，信息费1元/条", 16777215, 2829099, 88, 169 + scrollOffset, 17);
            drawOutlinedString("(不含通信费)，继续", 16777215, 2829099, 88, 189 + scrollOffset, 17);
            drawOutlinedString("点播开始享受服务，", 16777215, 2829099, 88, 209 + scrollOffset, 17);
            drawOutlinedString("返回则不扣费。客服", 16777215, 2829099, 88, 229 + scrollOffset, 17);
            drawOutlinedString("电话：4000000000", 16777215, 2829099, 88, 249 + scrollOffset, 17);
            drawSoftKeyLabels(0, 1);
            return;
        }
        case 2:
            drawOutlinedString("正在发送...", 16777215, 2829099, 88, 34, 17);
            return;
        case 3:
            drawOutlinedString("正在发送...", 16777215, 2829099, 88, 34, 17);
            return;
        case 4:
            drawOutlinedString("恭喜您，发送成功", 16777215, 2829099, 88, 34, 17);
            drawOutlinedString("按任意键返回", 16777215, 2829099, 88, 154, 17);
            return;
        case 5:
            drawOutlinedString("发送失败", 16777215, 2829099, 88, 34, 17);
            drawOutlinedString("按任意键返回", 16777215, 2829099, 88, 154, 17);
            break;
        case 6:
            if (smsSentCount > 0) 
            {
                drawOutlinedString("第" + smsSentCount + "条已发送成功", 16777215, 2829099, 88, 34, 17);
                drawOutlinedString("是否发送第" + (smsSentCount + 1) + "条短信", 16777215, 2829099, 88, 54, 17);
            }
            drawSoftKeyLabels(0, 1);
            return;
        default:
            break;
        }
    }
}
