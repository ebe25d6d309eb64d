/*
 * Runs a 3D bubble shooter on an M3G World. startGame plays the logo, splash, intro and language
 * screens and then the carousel menu, and runGameLoop plays from level 1 until its loop ends. In
 * each pass of the game loop, handleInput reads one key and turns the cannon, moves the free-look
 * camera, or calls fireShot. fireShot flies a bubble through a 3D grid, places it, pops
 * same-colour clusters and drops loose bubbles, and resolveShot then readies the next bubble.
 * Screens share static state, chiefly gameState, menuState, level, score and the strings table,
 * which renderState and drawHud read every time drawFrame paints the 2D overlay over the 3D frame.
 * Menus are driven by tables: menuTextKeys gives the labels, menuButtonActions the action codes
 * and menuNext the back targets.
 */
package unnamed;

import beltador.BubbleGunMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class BubbleGunGame
{
    /**
     * The shot grid. enterLevelMode creates it on the first entry and refreshes it rather than
     * rebuilding it on later entries, so it is null only before the first level.
     */
    private BubbleGrid grid;
    public World world;
    private Camera camera;
    public static Background background;
    private Transform cameraTransform;
    /**
     * Holds the four aim-marker bubbles from createAimMarkers. rotateCannon moves the group to
     * where the aim ray meets a plane, and the world holds it only while groupDetached is false.
     */
    private Group bubbleGroup;
    public Light directionalLight;
    public Light ambientLight;
    /**
     * The gun being aimed. Its position field stores the aim direction, not a location:
     * rotateCannon and resolveShot set it to the rotated vector (0, 0, −1), and fireShot scales it
     * into each flight step and mirrors its components on bounces.
     */
    public Gun cannon;
    /**
     * The preview gun shown beside the grid under the Next label. resolveShot hands its colour to
     * cannon and then rerolls it.
     */
    private Gun nextCannon;
    private Sprite3D nextSprite;
    private Appearance spriteAppearance;
    private Appearance bubbleAppearance;
    private Image nextImage;
    private Image2D nextImage2D;
    /**
     * Free-look camera state kept by adjustCamera. cameraHeight is the y position, cameraDistance
     * is the radius of the circle the camera sits on at cameraYaw degrees, and cameraX and cameraZ
     * cache the point this yields.
     */
    private float cameraX;
    private float cameraZ;
    private float cameraDistance;
    private float cameraYaw;
    private float cameraPitch;
    private float cameraHeight;
    /**
     * When set, arrow keys move the camera through adjustCamera instead of turning the cannon, and
     * fire is ignored.
     */
    public static boolean freeLookMode;
    /**
     * Starts at 1. It picks the background slot level % 4, raises the bonus-bubble odds in
     * resolveShot up to level 7, and sets the score threshold level × 320 that advanceLevel tests.
     */
    private static int level;
    private static boolean levelWon;
    /**
     * Screen selector read by renderState, drawHud and drawMenuHud, and −1 until showLogo sets 7.
     * The shown code sets 0, 3, 4, 5, 7 and 8 directly, and handleInput sets 1 and 2.
     */
    public static int gameState;
    public static int score;
    public static int difficulty;
    private static boolean musicOn;
    /**
     * A cluster from an untextured bubble pops only when Bubble.clusterSize reaches this value. It
     * is 0 until configureDifficulty sets 3, 4 or 5.
     */
    private static int minClusterSize;
    /**
     * While true, runGameLoop skips input, redraws on every pass, and ends once showMessage sets
     * messageShown.
     */
    public static boolean paused;
    /**
     * Set by action B during play. runGameLoop then runs the pause menu, and handleMenuAction's
     * back handling follows the pause path while the flag is set.
     */
    private static boolean quitRequested;
    private boolean firstRun;
    private static String[] strings;
    private static String[] languageCodes;
    /**
     * Set per difficulty by configureDifficulty and lowered by 3000 on reaching levels 2 to 4.
     */
    private static float levelTimeBudget;
    /**
     * Checked first by handleInput. While it is set, no key is read until the level end has been
     * handled.
     */
    private boolean levelEndPending;
    private float cannonYaw;
    private float cannonPitch;
    private Transform cannonTransform;
    /**
     * Shots allowed before resolveShot shifts the grid rows. It is compared for equality with
     * shotsSinceShift.
     */
    private int shotsPerShift;
    /**
     * Start point for shots and for the aim rays in rotateCannon. It is null until enterLevelMode
     * sets it to (0, originY + 0.5, 15).
     */
    public static float[] focusPoint;
    /**
     * Passed to canvas.renderFrame. It is raised around the single frames in which the grid is
     * made visible.
     */
    public boolean inAnimation;
    private int sphereDraws;
    /**
     * Set when a grid shift reports a full grid or a shot lands on the last layer. renderState
     * then shows the game-over text, and runGameLoop ends 3000 ms after lastShotTime.
     */
    public boolean levelOver;
    private long lastShotTime;
    /**
     * Set when a game ends through the game-over timeout. openMenu then starts at menuState 0 and
     * clears the flag.
     */
    private boolean fromTimeout;
    private boolean recentlyHit;
    public int languageCount;
    public int currentLanguage;
    public int menuAnimFrame;
    public int menuColorLight;
    public int menuColorDark;
    public int scrollX;
    public int scrollY;
    public int roundCorners;
    public int shotCounter;
    private static float[] upVector;
    /**
     * True while bubbleGroup is not a child of world, so addChild and removeChild are called only
     * when that state actually changes.
     */
    private boolean groupDetached;
    /**
     * Set by resetLevel when a grid exists and cleared by enterLevelMode. runPauseLoop returns
     * true while it is set, which ends runGameLoop.
     */
    private boolean stopRequested;
    public static boolean inTransition;
    public static boolean cameraSwingingBack;
    public static Image2D[] backgroundImages;
    public int poppedCount;
    /**
     * Shots since the last row shift. It is reset when the grid shifts, on a last-layer landing,
     * and on entering a level or the menu.
     */
    public int shotsSinceShift;
    /**
     * Asks the next loop pass for one drawFrame. In the menu loops it also puts the bobbing item
     * back at its stored translation and picks up the newly selected one.
     */
    private boolean needsRedraw;
    /**
     * Set when an arrow key moved the free-look camera. runGameLoop starts swingCameraBack once
     * all four arrows are up.
     */
    private boolean releasePending;
    public boolean inputLocked;
    public int selectedLanguage;
    private static long startTime;
    private static int messageTicks;
    private static boolean messageShown;
    /**
     * Menu screen index into menuNext, menuButtonActions and menuTextKeys. State 9 is the pause
     * menu and 12 the confirm dialog.
     */
    public static int menuState;
    private CarouselMenu menu;
    private int[] menuNext;
    private int[][] menuButtonActions;
    public int[][] menuTextKeys;
    public boolean sfxEnabled;
    public static boolean useAltLabel;
    private static String confirmText;
    private static String[] creditLines;
    private static boolean creditsScrolling;
    /**
     * creditsY is the y of the first credit line, creditsTop is the height above which a line
     * counts as scrolled off, and creditsSpeed is the pixels moved per frame, kept within
     * ±creditsSpeedMax.
     */
    private static int creditsY;
    private static int creditsTop;
    private static int creditsSpeedBase;
    private static int creditsSpeedMax;
    private static int creditsSpeed;
    /**
     * Scratch buffer for text resources. loadTextFile fills it, wrapText marks breaks in place and
     * splitLines reads it, so each load overwrites the last.
     */
    public int textBufferSize;
    public byte[] textBuffer;
    public static GraphicsHelper graphicsUtil;
    public static SoundManager sound;
    private static GameCanvas canvas;
    public static BubbleGunMidlet midlet;
    
    /**
     * Field defaults are set first, then the static midlet and canvas. The order matters because
     * GraphicsHelper takes the canvas, SoundManager takes the helper, and initWorld reads the
     * canvas size. Exceptions from initWorld, such as a missing background image from
     * Image.createImage, pass on to the caller.
     */
    public BubbleGunGame(final GameCanvas canvas, final BubbleGunMidlet midlet) throws Exception {
        this.cameraTransform = new Transform();
        this.bubbleGroup = new Group();
        this.directionalLight = new Light();
        this.ambientLight = new Light();
        this.nextCannon = null;
        this.nextSprite = null;
        this.spriteAppearance = null;
        this.bubbleAppearance = null;
        this.nextImage = null;
        this.nextImage2D = null;
        this.cameraX = 0.0f;
        this.cameraZ = 0.0f;
        this.cameraDistance = 0.0f;
        this.cameraYaw = 0.0f;
        this.cameraPitch = 0.0f;
        this.cameraHeight = 0.0f;
        this.firstRun = true;
        this.levelEndPending = false;
        this.cannonYaw = 0.0f;
        this.cannonPitch = 0.0f;
        this.cannonTransform = new Transform();
        this.shotsPerShift = 0;
        this.inAnimation = false;
        this.sphereDraws = 0;
        this.fromTimeout = false;
        this.recentlyHit = false;
        this.languageCount = 0;
        this.currentLanguage = 0;
        this.menuAnimFrame = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.roundCorners = 1;
        this.shotCounter = 0;
        this.groupDetached = true;
        this.stopRequested = false;
        this.poppedCount = 0;
        this.shotsSinceShift = 0;
        this.needsRedraw = false;
        this.releasePending = false;
        this.inputLocked = false;
        this.selectedLanguage = 1;
        this.menu = null;
        // Back target for each menuState outside the pause flow. handleMenuAction replaces
        // menuState with menuNext[menuState], so for example states 5 and 6 go back to 2 and state
        // 7 goes back to 6.
        this.menuNext = new int[] { 0, 0, 0, 0, 0, 2, 2, 6, 0, 9 };
        // Indexed [menuState][selected item]; each value is the action code handleMenuAction
        // switches on. In state 2, item 0 gives 7, which opens the volume menu 5, and item 1 gives
        // 8, which opens menu 6, where the item turned to becomes the difficulty.
        this.menuButtonActions = new int[][] { { 0, 1, 2, 3, 4 }, { 5, 6 }, { 7, 8 }, { -1 }, { -1 }, { 11, 12 }, { 13, 14, 15 }, { 16, 17 }, { -1 }, { 7, 1, 4 }, { 18, 19 } };
        // Indexed like menuButtonActions; each value is a strings index for one carousel label.
        // getMenuLabels builds one label per entry of the row, so state 10 has two labels,
        // matching its two actions 18 and 19.
        this.menuTextKeys = new int[][] { { 5, 9, 6, 10, 11 }, { -1 }, { 7, 8 }, { -1 }, { -1 }, { 19, 20, 21, 22, 4 }, { 16, 17, 18 }, { 3, 4 }, { -1 }, { 7, 9, 11 }, { 23, 24 } };
        this.sfxEnabled = false;
        this.textBufferSize = 6000;
        this.textBuffer = new byte[this.textBufferSize];
        BubbleGunGame.midlet = midlet;
        BubbleGunGame.canvas = canvas;
        BubbleGunGame.graphicsUtil = new GraphicsHelper(canvas);
        BubbleGunGame.sound = new SoundManager(BubbleGunGame.graphicsUtil);
        this.initWorld();
    }
    
    /**
     * Builds the world with a 30° perspective camera as the active camera, adds the lights, loads
     * the first background image and creates an empty background, then makes the aim markers. The
     * background object is only created here; runGameLoop builds another one and sets it on the
     * world.
     */
    private void initWorld() throws Exception {
        this.world = new World();
        this.camera = new Camera();
        this.camera.setPerspective(30.0f, BubbleGunGame.canvas.getWidth() / (float)BubbleGunGame.canvas.getHeight(), 1.0f, 1000.0f);
        this.world.addChild(this.camera);
        this.world.setActiveCamera(this.camera);
        this.world.setRenderingEnable(true);
        this.setupLights();
        // Slots are indexed by level % 4, so level 1 loads /bk_1.png and slots are reused as levels
        // grow.
        BubbleGunGame.backgroundImages[BubbleGunGame.level % 4] = new Image2D(Image2D.RGB, Image.createImage("/bk_" + BubbleGunGame.level % 4 + ".png"));
        BubbleGunGame.background = new Background();
        BubbleGunGame.background.setColorClearEnable(true);
        GraphicsHelper.setGraphics(BubbleGunGame.canvas.frameGraphics);
        this.createAimMarkers();
    }
    
    /**
     * Builds four aim markers: bubbles scaled to 0.2 and spaced 0.5 apart along −z, at z 0, −0.5,
     * −1 and −1.5. Each gets user id i + 1 so startNewBubbles can find it, and the first sprite's
     * appearance is kept in bubbleAppearance. The group is left out of the world, so groupDetached
     * is set, and rotateCannon adds the group once the aim ray hits a plane. Any exception ends
     * the loop and leaves a partial group.
     */
    private void createAimMarkers() {
        this.bubbleAppearance = null;
        try {
            for (int i = 0; i < 4; ++i) {
                final Bubble bubble = new BubbleSprite(Bubble.randomColor(), "111");
                if (this.bubbleAppearance == null) {
                    this.bubbleAppearance = bubble.sprite.getAppearance();
                }
                bubble.setUserId(i + 1);
                bubble.scaleBy(0.2f, 0.2f, 0.2f);
                bubble.translateBy(0.0f, 0.0f, -i * 0.5f);
                bubble.attachTo(this.bubbleGroup);
            }
            this.groupDetached = true;
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws the 2D layer for the current gameState after the 3D frame. States 0, 4, 6 and 8 draw
     * the HUD, 1 adds the level-complete text, 2 shows only the game-over text, 3 draws the
     * scrolling credits, 5 draws image 0 at the top centre, and 7 centres image 0 on black. When
     * levelOver is set, the game-over text is drawn on top whatever the state, and every
     * showMessage call advances its 200-call counter.
     */
    private void renderState() {
        switch (BubbleGunGame.gameState) {
            case 0: {
                // Clears the flag once 2500 ms have passed since startTime.
                if (this.recentlyHit && System.currentTimeMillis() - BubbleGunGame.startTime >= 2500L) {
                    BubbleGunGame.startTime = 0L;
                    this.recentlyHit = false;
                }
                drawHud();
                break;
            }
            case 1: {
                drawHud();
                showMessage("WohoOo! Level complete.");
                break;
            }
            case 2: {
                showMessage("Uh-oh... Game Over!");
                break;
            }
            case 3: {
                drawCredits(GraphicsHelper.graphics);
                drawHud();
                break;
            }
            case 4: {
                drawHud();
                break;
            }
            case 5: {
                BubbleGunGame.graphicsUtil.drawImage(0, BubbleGunGame.canvas.centerX + 2, 0, 17);
                break;
            }
            case 6: {
                drawHud();
                break;
            }
            case 7: {
                GraphicsHelper.graphics.setColor(0);
                GraphicsHelper.graphics.fillRect(0, 0, BubbleGunGame.canvas.width, BubbleGunGame.canvas.height);
                BubbleGunGame.graphicsUtil.drawImage(0, BubbleGunGame.canvas.centerX, BubbleGunGame.canvas.centerY, 3);
                break;
            }
            case 8: {
                drawHud();
                break;
            }
        }
        if (this.levelOver) {
            showMessage("Uh-oh... Game Over!");
        }
    }
    
    /**
     * Draws one complete frame: the 3D render with the current inAnimation flag, the overlay from
     * renderState, a repaint request, then limitFrameRate(100). Every loop and animation goes
     * through this method or renderFrameDelayed, so overlay counters such as messageTicks advance
     * once per frame.
     */
    private void drawFrame() {
        BubbleGunGame.canvas.renderFrame(this.inAnimation);
        this.renderState();
        BubbleGunGame.canvas.requestRepaint();
        BubbleGunGame.graphicsUtil.limitFrameRate(100);
    }
    
    /**
     * Works like drawFrame with a frame time chosen by the caller. Animations pass 40, 80, 120 or
     * 130, and the credits pass 100.
     */
    private void renderFrameDelayed(final int frameTime) {
        BubbleGunGame.canvas.renderFrame(this.inAnimation);
        this.renderState();
        BubbleGunGame.canvas.requestRepaint();
        BubbleGunGame.graphicsUtil.limitFrameRate(frameTime);
    }
    
    /**
     * Counts the language files present, shows a ring of flag icons over a scrolling map until
     * fire is pressed, then loads the chosen file into strings. It returns the chosen index,
     * counted from 1, or 0 when the first file is missing. The map and mask images are dropped on
     * the way out before the text is reloaded.
     */
    private int selectLanguage() {
        System.out.println("select language...");
        BubbleGunGame.graphicsUtil.buildSinTable(128);
        this.inputLocked = true;
        int done = 0;
        boolean found = true;
        // languageCount runs one ahead of the files found. With the first two files present,
        // probing the third fails with the count at 3, and the decrement below leaves 2. The probe
        // also stops after all six codes.
        this.languageCount = 1;
        // count the language files that are present
        while (found) {
            found = BubbleGunGame.graphicsUtil.openStream("/lang/lang_" + BubbleGunGame.languageCodes[this.languageCount - 1] + ".txt");
            System.out.println("Found: " + found);
            if (found) {
                BubbleGunGame.graphicsUtil.closeStream();
                ++this.languageCount;
            }
            if (this.languageCount - 1 == BubbleGunGame.languageCodes.length) {
                found = false;
            }
        }
        System.out.println("NumOfLang: " + this.languageCount);
        System.out.println("NumOfLang: " + this.languageCount);
        --this.languageCount;
        if (this.languageCount < 1) {
            return this.languageCount;
        }
        // Sized count + 1 because languages are numbered from 1; slot 0 stays empty.
        final int[] flags = new int[this.languageCount + 1];
        final String[] names = new String[this.languageCount + 1];
        BubbleGunGame.graphicsUtil.resetTimer();
        BubbleGunGame.graphicsUtil.running = true;
        this.currentLanguage = 1;
        for (int i = 1; i <= this.languageCount; ++i) {
            System.out.println("iLanguage: " + i);
            // Each file is opened twice. The text from argument 1 becomes the displayed name, and
            // the text from argument 2 is parsed as the flag code that drawIcon draws.
            names[i] = BubbleGunGame.graphicsUtil.wrapTextInto("/lang/lang_" + BubbleGunGame.languageCodes[i - 1] + ".txt", 0, 1, BubbleGunGame.strings, 0, 176);
            flags[i] = GraphicsHelper.parseIntOrDefault(BubbleGunGame.graphicsUtil.wrapTextInto("/lang/lang_" + BubbleGunGame.languageCodes[i - 1] + ".txt", 0, 2, BubbleGunGame.strings, 0, 176));
        }
        int angle = 0;
        int wobble = 0;
        BubbleGunGame.graphicsUtil.setImage(1, "/planisfero.png");
        BubbleGunGame.graphicsUtil.setImage(2, "/planimask.png");
        int scroll = 0;
        System.out.println("Current Language Index: " + this.currentLanguage);
        while (done == 0) {
            int radius = BubbleGunGame.canvas.width;
            // textTop sits a quarter of the height above the bottom: a height of 208 gives 208 −
            // 52 + 1 = 157. radius is the smaller screen side.
            final int textTop = BubbleGunGame.canvas.height - (BubbleGunGame.canvas.height >> 2) + 1;
            if (BubbleGunGame.canvas.height < BubbleGunGame.canvas.width) {
                radius = BubbleGunGame.canvas.height;
            }
            if (++this.menuAnimFrame > 10) {
                this.menuAnimFrame = 0;
            }
            this.menuColorLight = GraphicsHelper.rgb(255, 255, 255);
            this.menuColorDark = GraphicsHelper.rgb(190, 190, 190);
            drawRoundedFrame(GraphicsHelper.graphics, 0, 0, BubbleGunGame.canvas.width - 1, BubbleGunGame.canvas.height - 1, 8, 8);
            scroll -= 2;
            drawMapStrip(BubbleGunGame.canvas.centerX, BubbleGunGame.canvas.centerY, scroll, 0, false);
            this.menuColorLight = GraphicsHelper.rgb(120, 120, 120);
            this.menuColorDark = GraphicsHelper.rgb(150, 150, 150);
            drawRoundedFrame(GraphicsHelper.graphics, 5, textTop - 3, BubbleGunGame.canvas.width - 11, BubbleGunGame.canvas.height - (textTop - 3) - 6, 8, 8);
            // Language k sits at 360·(k − 1)/count − 90 degrees, wrapped into 0..359; with three
            // languages, language 2 targets 120 − 90 = 30.
            final int target = BubbleGunGame.graphicsUtil.mod(360 * (this.currentLanguage - 1) / this.languageCount - 90, 360);
            // rotate the flag ring towards the selected language
            if (GraphicsHelper.abs(angle - target) > 20) {
                angle -= 10;
            }
            else if (GraphicsHelper.abs(angle - target) > 10) {
                angle -= 5;
            }
            else if (GraphicsHelper.abs(angle - target) > 0) {
                --angle;
            }
            // angle only ever decreases, so the ring always turns the same way. From 0 towards 30
            // it first drops by 10 to 350, then keeps going down to 30, slowing to steps of 5 and
            // then 1 as the gap narrows.
            if (angle < 0) {
                angle += 360;
            }
            // wobble advances 30 degrees per frame. Its sine and cosine, shifted right by 6, give
            // the small circular jitter that only the selected flag gets.
            wobble += 30;
            wobble = BubbleGunGame.graphicsUtil.mod(wobble, 360);
            final int wobbleX = BubbleGunGame.graphicsUtil.sin(wobble) >> 6;
            final int wobbleY = BubbleGunGame.graphicsUtil.cos(wobble) >> 6;
            for (int k = 1; k <= this.languageCount; ++k) {
                final int flagAngle = BubbleGunGame.graphicsUtil.mod(-angle + 360 * (k - 1) / this.languageCount, 360);
                GraphicsHelper.graphics.setColor(140, 140, 140);
                if (k == this.currentLanguage) {
                    // The selected flag also gets a shadow offset of 3 + wobbleX/2 instead of 3.
                    drawIcon(flags[k], BubbleGunGame.canvas.centerX + BubbleGunGame.graphicsUtil.sin(flagAngle) * radius / 300 - 7 + wobbleX, BubbleGunGame.canvas.centerY + BubbleGunGame.graphicsUtil.cos(flagAngle) * radius / 300 + wobbleY - 3, 3 + (wobbleX >> 1));
                }
                else {
                    drawIcon(flags[k], BubbleGunGame.canvas.centerX + BubbleGunGame.graphicsUtil.sin(flagAngle) * radius / 300 - 7, BubbleGunGame.canvas.centerY + BubbleGunGame.graphicsUtil.cos(flagAngle) * radius / 300 - 3, 3);
                }
            }
            GraphicsHelper.graphics.setColor(0);
            BubbleGunGame.graphicsUtil.drawString(names[this.currentLanguage], BubbleGunGame.canvas.centerX, textTop - 1, 17);
            // Each handled key is cleared, so one press moves one step; going below 1 wraps to
            // languageCount.
            if (BubbleGunGame.canvas.isRightPressed() || BubbleGunGame.canvas.isUpPressed()) {
                BubbleGunGame.canvas.clearRight();
                BubbleGunGame.canvas.clearUp();
                if (--this.currentLanguage < 1) {
                    this.currentLanguage = this.languageCount;
                }
                System.out.println("Current Language Index: " + this.currentLanguage);
            }
            if (BubbleGunGame.canvas.isLeftPressed() || BubbleGunGame.canvas.isDownPressed()) {
                BubbleGunGame.graphicsUtil.running = true;
                BubbleGunGame.canvas.clearDown();
                BubbleGunGame.canvas.clearUp();
                BubbleGunGame.canvas.clearLeft();
                if (--this.currentLanguage < 1) {
                    this.currentLanguage = this.languageCount;
                }
                System.out.println("Current Language Index: " + this.currentLanguage);
            }
            if (BubbleGunGame.canvas.isFirePressed()) {
                BubbleGunGame.graphicsUtil.running = true;
                BubbleGunGame.canvas.clearFire();
                done = 1;
            }
            BubbleGunGame.canvas.requestRepaint();
            BubbleGunGame.graphicsUtil.limitFrameRate(100);
        }
        // The map images are dropped before the chosen language file is read into strings. This
        // replaces the language-1 text that loadSplash loaded.
        BubbleGunGame.graphicsUtil.images[1] = null;
        BubbleGunGame.graphicsUtil.images[2] = null;
        System.gc();
        this.selectedLanguage = this.currentLanguage;
        try {
            BubbleGunGame.graphicsUtil.wrapText("/lang/lang_" + BubbleGunGame.languageCodes[this.selectedLanguage - 1] + ".txt", BubbleGunGame.strings, 0, 100 * BubbleGunGame.canvas.width);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.inputLocked = false;
        return this.currentLanguage;
    }
    
    /**
     * Draws flag icon n as a 15×10 block at (n2, n3), built from filled rectangles (op 2) and
     * lines (op 0, whose last two arguments are end coordinates). When n4 is not 0, a shadow block
     * in the caller's current colour is drawn first, offset by n4 on both axes. Codes 1 to 30 each
     * have a pattern, and any other code draws only the shadow. Nothing is drawn while
     * graphicsUtil.running is false, and the caller's colour is restored at the end.
     */
    private void drawIcon(final int n, final int n2, final int n3, final int n4) {
        if (!BubbleGunGame.graphicsUtil.running) {
            return;
        }
        if (n4 != 0) {
            drawRectShape(2, n2 + n4, n3 + n4, 15, 10);
        }
        // The colour is read after the shadow, so the shadow colour chosen by the caller is the
        // one restored at the end.
        final int color = GraphicsHelper.graphics.getColor();
        if (n == 1) {
            GraphicsHelper.graphics.setColor(225, 0, 0);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            // Horizontal lines on every second row, at n3, n3 + 2 up to n3 + 8, each spanning the
            // full 15 pixels.
            for (int i = 0; i < 10; i += 2) {
                drawRectShape(0, n2, n3 + i, n2 + 15, n3 + i);
            }
            GraphicsHelper.graphics.setColor(0, 0, 225);
            drawRectShape(2, n2, n3, 5, 5);
        }
        else if (n == 2) {
            GraphicsHelper.graphics.setColor(0, 190, 0);
            drawRectShape(2, n2, n3, 5, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2 + 5, n3, 5, 10);
            GraphicsHelper.graphics.setColor(255, 0, 0);
            drawRectShape(2, n2 + 10, n3, 5, 10);
        }
        else if (n == 3) {
            GraphicsHelper.graphics.setColor(250, 250, 250);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(0, 0, 225);
            drawRectShape(2, n2, n3 + 1, 15, 2);
            drawRectShape(2, n2, n3 + 7, 15, 2);
            drawRectShape(0, n2 + 5, n3 + 4, n2 + 9, n3 + 4);
            drawRectShape(0, n2 + 7, n3 + 2, n2 + 7, n3 + 6);
            drawRectShape(0, n2 + 5, n3 + 5, n2 + 9, n3 + 5);
        }
        else if (n == 4) {
            GraphicsHelper.graphics.setColor(0, 225, 0);
            drawRectShape(2, n2, n3, 5, 10);
            GraphicsHelper.graphics.setColor(250, 250, 250);
            drawRectShape(2, n2 + 5, n3, 5, 10);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2 + 10, n3, 5, 10);
            GraphicsHelper.graphics.setColor(190, 190, 0);
            drawRectShape(2, n2 + 6, n3 + 3, 3, 4);
        }
        else if (n == 5) {
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2 + 5, n3, 2, 10);
            drawRectShape(2, n2, n3 + 4, 15, 2);
        }
        else if (n == 6) {
            GraphicsHelper.graphics.setColor(0, 0, 0);
            drawRectShape(2, n2, n3, 5, 10);
            GraphicsHelper.graphics.setColor(190, 190, 0);
            drawRectShape(2, n2 + 5, n3, 5, 10);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2 + 10, n3, 5, 10);
        }
        else if (n == 7) {
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            GraphicsHelper.graphics.fillArc(n2 + 5, n3 + 3, 5, 5, 0, 360);
        }
        else if (n == 8) {
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(0, 0, 190);
            drawRectShape(2, n2 + 5, n3, 2, 10);
            drawRectShape(2, n2, n3 + 4, 15, 2);
        }
        else if (n == 9) {
            GraphicsHelper.graphics.setColor(0, 190, 0);
            drawRectShape(2, n2, n3, 5, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2 + 5, n3, 5, 10);
            GraphicsHelper.graphics.setColor(190, 100, 0);
            drawRectShape(2, n2 + 10, n3, 5, 10);
        }
        else if (n == 10) {
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(0, 0, 230);
            drawRectShape(2, n2 + 5, n3, 2, 10);
            drawRectShape(2, n2, n3 + 4, 15, 2);
        }
        else if (n == 11) {
            GraphicsHelper.graphics.setColor(0, 0, 0);
            drawRectShape(2, n2, n3, 15, 3);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3 + 3, 15, 4);
            GraphicsHelper.graphics.setColor(190, 190, 0);
            drawRectShape(2, n2, n3 + 7, 15, 3);
        }
        else if (n == 12) {
            GraphicsHelper.graphics.setColor(50, 50, 190);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(190, 190, 0);
            drawRectShape(2, n2 + 5, n3, 2, 10);
            drawRectShape(2, n2, n3 + 4, 15, 2);
        }
        else if (n == 13) {
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 15, 3);
            GraphicsHelper.graphics.setColor(230, 230, 0);
            drawRectShape(2, n2, n3 + 3, 15, 4);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3 + 7, 15, 3);
        }
        else if (n == 14) {
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 15, 3);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2, n3 + 3, 15, 4);
            GraphicsHelper.graphics.setColor(0, 0, 190);
            drawRectShape(2, n2, n3 + 7, 15, 3);
        }
        else if (n == 15) {
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2, n3, 15, 3);
            GraphicsHelper.graphics.setColor(0, 0, 190);
            drawRectShape(2, n2, n3 + 3, 15, 4);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3 + 7, 15, 3);
        }
        else if (n == 16) {
            GraphicsHelper.graphics.setColor(0, 0, 190);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            // Two lines from corner to corner make a diagonal cross under the bars drawn next.
            drawRectShape(0, n2 + 1, n3, n2 + 15, n3 + 9);
            drawRectShape(0, n2 + 14, n3, n2, n3 + 9);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2 + 7, n3, 2, 10);
            drawRectShape(2, n2, n3 + 4, 15, 2);
        }
        else if (n == 17) {
            GraphicsHelper.graphics.setColor(100, 100, 190);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            for (int j = 0; j < 10; j += 2) {
                drawRectShape(0, n2, n3 + j, n2 + 15, n3 + j);
            }
            GraphicsHelper.graphics.setColor(100, 100, 190);
            drawRectShape(2, n2, n3, 5, 5);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(0, n2 + 2, n3 + 1, n2 + 2, n3 + 5);
            drawRectShape(0, n2, n3 + 3, n2 + 4, n3 + 3);
        }
        else if (n == 18) {
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2 + 7, n3 + 2, 2, 6);
            drawRectShape(2, n2 + 5, n3 + 4, 6, 2);
        }
        else if (n == 19) {
            GraphicsHelper.graphics.setColor(250, 250, 250);
            drawRectShape(2, n2 + 5, n3, 5, 10);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 5, 10);
            drawRectShape(2, n2 + 10, n3, 5, 10);
            drawRectShape(2, n2 + 6, n3 + 3, 3, 3);
            drawRectShape(0, n2 + 7, n3 + 2, n2 + 7, n3 + 7);
        }
        else if (n == 20) {
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 15, 3);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2, n3 + 3, 15, 4);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3 + 7, 15, 3);
            GraphicsHelper.graphics.setColor(0, 0, 0);
            drawRectShape(0, n2 + 6, n3 + 5, n2 + 8, n3 + 5);
            drawRectShape(0, n2 + 7, n3 + 2, n2 + 7, n3 + 6);
            drawRectShape(0, n2 + 5, n3 + 4, n2 + 9, n3 + 4);
        }
        else if (n == 21) {
            GraphicsHelper.graphics.setColor(50, 50, 190);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(0, n2 + 10, n3 + 2, n2 + 10, n3 + 2);
            drawRectShape(0, n2 + 3, n3 + 7, n2 + 3, n3 + 7);
            drawRectShape(0, n2 + 13, n3 + 4, n2 + 13, n3 + 4);
            GraphicsHelper.graphics.setColor(50, 50, 190);
            // A 7×5 box in the top-left corner is filled, and diagonals and a centre cross are
            // then drawn over it.
            drawRectShape(2, n2, n3, 7, 5);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(0, n2, n3, n2 + 7, n3 + 5);
            drawRectShape(0, n2 + 7, n3, n2, n3 + 5);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(0, n2 + 4, n3, n2 + 4, n3 + 5);
            drawRectShape(0, n2, n3 + 3, n2 + 7, n3 + 3);
        }
        else if (n == 22) {
            GraphicsHelper.graphics.setColor(0, 0, 230);
            drawRectShape(2, n2, n3, 5, 10);
            GraphicsHelper.graphics.setColor(230, 230, 230);
            drawRectShape(2, n2 + 5, n3, 5, 10);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2 + 10, n3, 5, 10);
        }
        else if (n == 23) {
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 15, 5);
            GraphicsHelper.graphics.setColor(0, 0, 190);
            drawRectShape(2, n2, n3 + 5, 15, 5);
            GraphicsHelper.graphics.setColor(0, 0, 0);
            drawRectShape(2, n2, n3 + 1, 2, 8);
            drawRectShape(2, n2 + 2, n3 + 3, 2, 4);
            GraphicsHelper.graphics.setColor(0, 190, 0);
            drawRectShape(0, n2, n3, n2 + 5, n3 + 5);
            drawRectShape(0, n2, n3 + 9, n2 + 4, n3 + 5);
            drawRectShape(2, n2 + 5, n3 + 4, 10, 2);
        }
        else if (n == 24) {
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3, 15, 3);
            GraphicsHelper.graphics.setColor(250, 250, 250);
            drawRectShape(2, n2, n3 + 3, 15, 4);
            GraphicsHelper.graphics.setColor(0, 0, 190);
            drawRectShape(2, n2, n3 + 7, 15, 3);
        }
        else if (n == 25) {
            GraphicsHelper.graphics.setColor(255, 255, 255);
            drawRectShape(2, n2, n3, 15, 5);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3 + 5, 15, 5);
            GraphicsHelper.graphics.setColor(0, 0, 190);
            drawRectShape(2, n2, n3 + 2, 3, 6);
            drawRectShape(0, n2, n3, n2 + 5, n3 + 5);
            drawRectShape(0, n2, n3 + 9, n2 + 4, n3 + 5);
            drawRectShape(0, n2, n3 + 1, n2 + 4, n3 + 5);
            drawRectShape(0, n2, n3 + 8, n2 + 3, n3 + 5);
        }
        else if (n == 26) {
            GraphicsHelper.graphics.setColor(240, 240, 0);
            drawRectShape(2, n2, n3, 15, 4);
            GraphicsHelper.graphics.setColor(0, 190, 190);
            drawRectShape(2, n2, n3 + 5, 15, 4);
            GraphicsHelper.graphics.setColor(120, 215, 85);
            drawRectShape(2, n2, n3 + 4, 15, 1);
        }
        else if (n == 27) {
            GraphicsHelper.graphics.setColor(0, 0, 0);
            drawRectShape(2, n2, n3, 15, 3);
            GraphicsHelper.graphics.setColor(250, 0, 0);
            drawRectShape(2, n2, n3 + 3, 15, 4);
            GraphicsHelper.graphics.setColor(0, 190, 0);
            drawRectShape(2, n2, n3 + 7, 15, 3);
        }
        else if (n == 28) {
            GraphicsHelper.graphics.setColor(0, 190, 0);
            drawRectShape(2, n2, n3, 15, 3);
            GraphicsHelper.graphics.setColor(190, 190, 0);
            drawRectShape(2, n2, n3 + 3, 15, 4);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3 + 7, 15, 3);
        }
        else if (n == 29) {
            GraphicsHelper.graphics.setColor(50, 50, 250);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(225, 225, 225);
            drawRectShape(2, n2, n3 + 2, 15, 2);
            drawRectShape(2, n2, n3 + 6, 15, 2);
            GraphicsHelper.graphics.setColor(190, 0, 0);
            drawRectShape(2, n2, n3 + 2, 3, 6);
            drawRectShape(0, n2, n3, n2 + 5, n3 + 5);
            drawRectShape(0, n2, n3 + 9, n2 + 4, n3 + 5);
            drawRectShape(0, n2, n3 + 1, n2 + 4, n3 + 5);
            drawRectShape(0, n2, n3 + 8, n2 + 3, n3 + 5);
        }
        else if (n == 30) {
            GraphicsHelper.graphics.setColor(16711680);
            drawRectShape(2, n2, n3, 15, 10);
            GraphicsHelper.graphics.setColor(65280);
            drawRectShape(2, n2, n3, 7, 10);
            GraphicsHelper.graphics.setColor(16776960);
            drawRectShape(2, n2 + 7 - 3, n3 + 5 - 1, 6, 3);
        }
        GraphicsHelper.graphics.setColor(color);
    }
    
    /**
     * Draws the map strip (image 1) scrolling horizontally behind the mask (image 2), clipped to
     * the mask box. targetX and targetY are the scroll targets. Nothing is drawn unless image 2 is
     * loaded.
     */
    private void drawMapStrip(final int centerX, final int centerY, final int targetX, final int targetY, final boolean showMarker) {
        if (BubbleGunGame.graphicsUtil.images[2] != null) {
            // Each call closes a quarter of the gap plus one pixel. scrollX 0 with target −10
            // moves by (−10 >> 2) − 1 = −4, and with target −2 it moves by −1 − 1 = −2, landing on
            // the target.
            this.scrollX += (targetX - this.scrollX >> 2) + GraphicsHelper.signum(targetX - this.scrollX);
            this.scrollY += (targetY - this.scrollY >> 2) + GraphicsHelper.signum(targetY - this.scrollY);
            // offset wraps the scroll into the strip width: scrollX −10 with a 100-pixel strip
            // gives 110 % 100 = 10.
            final int offset = (-this.scrollX + BubbleGunGame.graphicsUtil.getImageWidth(1)) % BubbleGunGame.graphicsUtil.getImageWidth(1);
            if (BubbleGunGame.graphicsUtil.running) {
                final int clipX = GraphicsHelper.graphics.getClipX();
                final int clipY = GraphicsHelper.graphics.getClipY();
                final int clipWidth = GraphicsHelper.graphics.getClipWidth();
                final int clipHeight = GraphicsHelper.graphics.getClipHeight();
                // The clip box is centred on the mask, as wide as the mask and twice its height.
                // It is trimmed where the current clip starts further right or lower, and capped
                // at the clip's width and height.
                int boxX = centerX - (BubbleGunGame.graphicsUtil.getImageWidth(2) >> 1);
                int boxY = centerY - (BubbleGunGame.graphicsUtil.getImageHeight(2) >> 1);
                int boxWidth = BubbleGunGame.graphicsUtil.getImageWidth(2);
                int boxHeight = BubbleGunGame.graphicsUtil.getImageHeight(2) * 2;
                if (clipX > boxX) {
                    boxWidth -= clipX - boxX;
                    boxX = clipX;
                }
                if (clipY > boxY) {
                    boxHeight -= clipY - boxY;
                    boxY = clipY;
                }
                if (clipWidth < boxWidth) {
                    boxWidth = clipWidth;
                }
                if (clipHeight < boxHeight) {
                    boxHeight = clipHeight;
                }
                GraphicsHelper.graphics.setClip(boxX, boxY, boxWidth, boxHeight);
                // Three copies of the strip are drawn one strip width apart, to the right and left
                // of centerX + offset.
                BubbleGunGame.graphicsUtil.drawImage(1, centerX + offset + (BubbleGunGame.graphicsUtil.getImageWidth(1) >> 1), centerY, 3);
                BubbleGunGame.graphicsUtil.drawImage(1, centerX + offset - (BubbleGunGame.graphicsUtil.getImageWidth(1) >> 1), centerY, 3);
                BubbleGunGame.graphicsUtil.drawImage(1, centerX + offset - (BubbleGunGame.graphicsUtil.getImageWidth(1) >> 1) - BubbleGunGame.graphicsUtil.getImageWidth(1), centerY, 3);
                if (BubbleGunGame.graphicsUtil.images[2] != null) {
                    BubbleGunGame.graphicsUtil.drawImage(2, centerX, centerY, 3);
                }
                if (BubbleGunGame.graphicsUtil.running & showMarker) {
                    GraphicsHelper.graphics.setColor(255, 0, 0);
                    drawRoundRectShape(4, centerX - 2, centerY + this.scrollY - 2 - (BubbleGunGame.graphicsUtil.getImageHeight(2) >> 1), 4, 4, 4, 4);
                }
                // Puts back the clip the caller had before the box was set.
                GraphicsHelper.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }
    
    /**
     * roundCorners 0 forces square corners. Rounded: a light fill with arcs 5 larger, then a dark
     * outline. Square: a light fill, then a dark outline.
     */
    private void drawRoundedFrame(final Graphics graphics, final int x, final int y, final int width, final int height, int arcWidth, int arcHeight) {
        if (!BubbleGunGame.graphicsUtil.running) {
            return;
        }
        if (this.roundCorners == 0) {
            arcWidth = (arcHeight = 0);
        }
        if (arcWidth != 0 | arcHeight != 0) {
            graphics.setColor(this.menuColorLight);
            drawRoundRectOp(graphics, 4, x, y, width, height, arcWidth + 5, arcHeight + 5);
            graphics.setColor(this.menuColorDark);
            drawRoundRectOp(graphics, 3, x, y, width, height, arcWidth, arcHeight);
        }
        else {
            graphics.setColor(this.menuColorLight);
            drawRectOp(graphics, 2, x, y, width, height);
            graphics.setColor(this.menuColorDark);
            drawRoundRectOp(graphics, 3, x, y, width, height, 0, 0);
        }
    }
    
    /**
     * Shorthand that draws with the shared GraphicsHelper.graphics.
     */
    private void drawRoundRectShape(final int op, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        drawRoundRectOp(GraphicsHelper.graphics, op, x, y, width, height, arcWidth, arcHeight);
    }
    
    /**
     * Shorthand that draws with the shared GraphicsHelper.graphics.
     */
    private void drawRectShape(final int op, final int x, final int y, final int width, final int height) {
        drawRectOp(GraphicsHelper.graphics, op, x, y, width, height);
    }
    
    /**
     * Op 3 outlines and op 4 fills a rounded rectangle; other codes draw nothing. Nothing is drawn
     * while graphicsUtil.running is false.
     */
    private static void drawRoundRectOp(final Graphics graphics, final int op, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        if (!BubbleGunGame.graphicsUtil.running) {
            return;
        }
        if (op == 3) {
            graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        if (op == 4) {
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }
    
    /**
     * Op 0 draws a line from (x, y) to the point (width, height); op 1 outlines and op 2 fills a
     * width×height rectangle. Other codes draw nothing. Unlike the rounded variant, this ignores
     * running.
     */
    private static void drawRectOp(final Graphics graphics, final int op, final int x, final int y, final int width, final int height) {
        if (op == 0) {
            graphics.drawLine(x, y, width, height);
        }
        if (op == 1) {
            graphics.drawRect(x, y, width, height);
        }
        if (op == 2) {
            graphics.fillRect(x, y, width, height);
        }
    }
    
    /**
     * The ambient and directional lights are both at 0.45. Only these two are added to the world.
     */
    private void setupLights() {
        final Light light = new Light();
        this.ambientLight.setMode(Light.AMBIENT);
        this.ambientLight.setIntensity(0.45f);
        this.directionalLight.setMode(Light.DIRECTIONAL);
        this.directionalLight.setIntensity(0.45f);
        light.translate(0.0f, -50.0f, 0.0f);
        light.setMode(Light.DIRECTIONAL);
        light.setIntensity(0.25f);
        light.postRotate(-90.0f, 0.0f, 0.0f, 1.0f);
        this.world.addChild(this.ambientLight);
        this.world.addChild(this.directionalLight);
    }
    
    /**
     * First-shot setup, run from enterLevelMode on the first entry. It creates the cannon with a
     * random colour, the Next label sprite and a preview gun, places them, aims straight ahead and
     * gives the aim markers the cannon's colour. Later shots reuse these objects through
     * resolveShot. Any exception abandons the rest of the setup.
     */
    private void startNewBubbles() {
        try {
            this.cannon = null;
            this.cannon = new Gun(0, this.world, Bubble.randomColor(), false);
            int type = 0;
            // The preview becomes type 1 only when randomInt(20) returns more than 19.
            if (GraphicsHelper.randomInt(20) > 19) {
                type = 1;
            }
            if (this.spriteAppearance == null) {
                this.spriteAppearance = GraphicsHelper.createAppearance(null, -1, -1, true, 65);
            }
            // The label sprite is built once and kept: a text image is turned into RGBA bytes for
            // an Image2D. runPauseLoop and exitGame remove it from the world, and later code adds
            // it back.
            if (this.nextSprite == null) {
                this.nextImage = BubbleGunGame.graphicsUtil.createTextImage("Next", 1);
                this.nextImage2D = new Image2D(Image2D.RGBA, this.nextImage.getWidth(), this.nextImage.getHeight(), GraphicsHelper.toRgbaBytes(GraphicsHelper.getPixels(this.nextImage), this.nextImage.getWidth(), this.nextImage.getHeight()));
                this.nextSprite = new Sprite3D(false, this.nextImage2D, this.spriteAppearance);
                this.nextSprite.translate(-BubbleGrid.originX + 3.0f, 1.5f, 0.0f);
                this.world.addChild(this.nextSprite);
            }
            // The preview sits at −originX + 2 and z 3. The cannon sits at z 15, half a unit above
            // originY, the same point that enterLevelMode stores in focusPoint.
            this.nextCannon = new Gun(type, this.world, Bubble.randomColor(), true);
            this.nextCannon.translate(-BubbleGrid.originX + 2.0f, 0.0f, 3.0f);
            this.cannon.translate(0.0f, BubbleGrid.originY + 0.5f, 15.0f);
            // A short vector along −z: the aim direction before any turn, later replaced by the
            // unit vector from rotateCannon or resolveShot.
            this.cannon.position = Vec3Math.make(0.0f, 0.0f, -0.1f);
            this.cannonYaw = 0.0f;
            this.cannonPitch = 0.0f;
            // Markers are looked up by the user ids 1..childCount set in createAimMarkers; missing
            // ones are skipped.
            for (int childCount = this.bubbleGroup.getChildCount(), i = 0; i < childCount; ++i) {
                try {
                    ((Sprite3D)this.bubbleGroup.find(i + 1)).setImage(BubbleSprite.bubbleImages[Bubble.indexOfColor(this.cannon.body.color)]);
                }
                catch (Exception ex) {}
            }
            this.groupDetached = true;
            System.gc();
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Readies the next shot after one has been fired. The cannon takes the preview's colour: it is
     * rebuilt as a new Gun when either gun is type 1, and otherwise recoloured and reattached in
     * place. The preview then gets a new type and colour, the aim and markers are reset, one grid
     * frame is drawn, and the grid may shift rows. Any exception in the first part jumps straight
     * to the aim reset.
     */
    private void resolveShot() {
        try {
            if (this.nextCannon.type == 1) {
                this.cannon.dispose();
                this.cannon = null;
                this.cannon = new Gun(1, this.world, this.nextCannon.body.color, false);
            }
            else if (this.cannon.type == 1) {
                this.cannon.dispose();
                this.cannon = null;
                this.cannon = new Gun(0, this.world, this.nextCannon.body.color, false);
            }
            else {
                ((BubbleSprite)this.cannon.body).setLevel(this.nextCannon.body.color);
                for (int childCount = this.cannon.sprites.getChildCount(), i = 0; i < childCount; ++i) {
                    ((Sprite3D)this.cannon.sprites.getChild(i)).setImage(BubbleSprite.bubbleImages[Bubble.indexOfColor(this.cannon.body.color)]);
                }
                this.cannon.attach();
                this.cannon.attachTo(this.world);
            }
            this.cannon.setPosition(0.0f, BubbleGrid.originY + 0.5f, 15.0f);
            int n = 0;
            int type = 0;
            // n caps at 7, so the preview turns type 1 when randomInt(20) > 19 − n: above 18 on
            // level 1, and above 12 from level 7 on.
            if (level > 7) {
                n = 7;
            }
            else {
                n = level;
            }
            if (GraphicsHelper.randomInt(20) > 18 - n + 1) {
                type = 1;
            }
            // Short-circuit evaluation means sphereDraws counts only type-1 draws since
            // advanceLevel last reset it. Only the draw that finds it at 13, the fourteenth,
            // becomes a normal bubble; later draws pass through.
            if (type != 0 && this.sphereDraws++ == 13) {
                type = 0;
            }
            ++this.shotCounter;
            if (type != 0) {
                try {
                    this.nextCannon.dispose();
                    this.nextCannon = null;
                    this.nextCannon = new Gun(1, this.world, Bubble.randomColor(), true);
                    this.nextCannon.translate(-BubbleGrid.originX + 2.0f, 0.0f, 3.0f);
                }
                catch (Exception ex) {}
            }
            else {
                // An old type-1 preview is replaced by a fresh type-0 gun. A type-0 preview is
                // only recoloured and reattached.
                if (this.nextCannon.type == 1) {
                    this.nextCannon.dispose();
                    this.nextCannon = null;
                    this.nextCannon = new Gun(0, this.world, Bubble.randomColor(), true);
                    this.nextCannon.translate(-BubbleGrid.originX + 2.0f, 0.0f, 3.0f);
                }
                else {
                    ((BubbleSprite)this.nextCannon.body).setLevel(Bubble.randomColor());
                    try {
                        this.nextCannon.attachTo(this.world);
                    }
                    catch (Exception ex2) {
                        System.out.println("exeption reset... ");
                        ex2.printStackTrace();
                    }
                }
            }
            // The aim markers take the new cannon colour, so the guide matches the next bubble.
            for (int childCount2 = this.bubbleGroup.getChildCount(), j = 0; j < childCount2; ++j) {
                ((Sprite3D)this.bubbleGroup.getChild(j)).setImage(BubbleSprite.bubbleImages[Bubble.indexOfColor(this.cannon.body.color)]);
            }
        }
        catch (Exception ex3) {}
        // Runs even when the block above failed. It aims straight ahead along the rotated (0, 0,
        // −1) with yaw and pitch at zero, matching the convention of rotateCannon.
        this.cannon.transform.setIdentity();
        this.cannon.sprites.setTransform(this.cannon.transform);
        final float[] array = { 0.0f, 0.0f, -1.0f, 0.0f };
        this.cannon.transform.transform(array);
        this.cannon.position = array;
        this.cannonYaw = 0.0f;
        this.cannonPitch = 0.0f;
        // Input is locked and the grid shown only for this one drawFrame, the same pattern used
        // wherever a single grid frame is drawn.
        this.inputLocked = true;
        this.inAnimation = true;
        this.grid.setVisible(true);
        this.drawFrame();
        this.inAnimation = false;
        this.grid.setVisible(false);
        this.inputLocked = false;

        // the grid moves on after enough shots or when few bubbles remain
        if (this.shotsSinceShift == this.shotsPerShift || BubbleGrid.bubbleCount < 10) {
            this.shotsSinceShift = 0;
            // A true result from shiftRows ends the game: levelOver and lastShotTime start the
            // 3000 ms timeout in runGameLoop.
            if (this.grid.shiftRows()) {
                if (this.sfxEnabled) {
                    playMusic(3, 1);
                }

                this.levelOver = true;
                this.lastShotTime = System.currentTimeMillis();
                this.drawFrame();
            }
        }
    }
    
    /**
     * Moves the camera to the absolute point (x, y, z) by translating it by the difference from
     * its current translation; the rotation is untouched. Only x and z are cached.
     */
    private void moveCamera(final float x, final float y, final float z) {
        final float[] cameraPosition = this.getCameraPosition();
        this.camera.translate(x - cameraPosition[0], y - cameraPosition[1], z - cameraPosition[2]);
        this.cameraX = x;
        this.cameraZ = z;
    }
    
    /**
     * Returns a new array filled with the camera's current translation.
     */
    private float[] getCameraPosition() {
        final float[] array = new float[3];
        this.camera.getTranslation(array);
        return array;
    }
    
    /**
     * 57.295776 is 180/π, so cameraPitch is treated as radians while cameraYaw is already in
     * degrees. Modes 0 to 5 all apply the same rotation; any other mode leaves the camera
     * unrotated.
     */
    private void updateCameraRotation(final int mode) {
        try {
            this.cameraTransform.setIdentity();
            if (mode == 0 || mode == 1) {
                this.cameraTransform.postRotate(this.cameraYaw, 0.0f, 1.0f, 0.0f);
                this.cameraTransform.postRotate(-this.cameraPitch * 57.295776f, 1.0f, 0.0f, 0.0f);
            }
            else if (mode == 3 || mode == 2 || mode == 4 || mode == 5) {
                this.cameraTransform.postRotate(this.cameraYaw, 0.0f, 1.0f, 0.0f);
                this.cameraTransform.postRotate(-this.cameraPitch * 57.295776f, 1.0f, 0.0f, 0.0f);
            }
            this.camera.setTransform(this.cameraTransform);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Moves the free-look camera one notch. Modes 0 and 1 raise or lower the height by 3 within
     * ±12; 2 and 3 turn the yaw by 15 degrees; 4 and 5 change the distance by 1.5. undo reverses
     * the distance change, so a move made with undo false is undone exactly by the opposite move
     * with undo true, and swingCameraBack relies on this. A move blocked by its limit changes
     * nothing, not even the distance.
     */
    private void adjustCamera(final int mode, final boolean undo) {
        switch (mode) {
            case 0: {
                if (this.cameraHeight < 12.0f) {
                    this.cameraHeight += 3.0f;
                    if (!undo) {
                        this.cameraDistance -= 1.5f;
                        break;
                    }
                    this.cameraDistance += 1.5f;
                    break;
                }
                break;
            }
            case 1: {
                if (this.cameraHeight > -12.0f) {
                    this.cameraHeight -= 3.0f;
                    if (!undo) {
                        this.cameraDistance -= 1.5f;
                        break;
                    }
                    this.cameraDistance += 1.5f;
                    break;
                }
                break;
            }
            case 2: {
                if (this.cameraYaw > -65.0f) {
                    this.cameraYaw -= 15.0f;
                    if (this.cameraYaw < -180.0f) {
                        this.cameraYaw += 360.0f;
                    }
                    if (!undo) {
                        this.cameraDistance += 1.5f;
                        break;
                    }
                    this.cameraDistance -= 1.5f;
                    break;
                }
                break;
            }
            case 3: {
                if (this.cameraYaw < 65.0f) {
                    this.cameraYaw += 15.0f;
                    if (this.cameraYaw > 180.0f) {
                        this.cameraYaw = -(360.0f - this.cameraYaw);
                    }
                    if (!undo) {
                        this.cameraDistance += 1.5f;
                        break;
                    }
                    this.cameraDistance -= 1.5f;
                    break;
                }
                break;
            }
            case 4: {
                if (this.cameraDistance >= 2.0) {
                    this.cameraDistance -= 1.5f;
                    break;
                }
                break;
            }
            case 5: {
                if (this.cameraDistance <= 500.0f) {
                    this.cameraDistance += 1.5f;
                    break;
                }
                break;
            }
        }
        // Pitch comes from height over the hypotenuse of height and 0.4 × distance. Height 3 and
        // distance 10 give sqrt(9 + 16) = 5 and a ratio of 0.6, which smoothValue then maps.
        final float sqrt = (float)Math.sqrt((double)(this.cameraHeight * this.cameraHeight) + this.cameraDistance * 0.4f * (this.cameraDistance * 0.4f));
        this.cameraPitch = GraphicsHelper.smoothValue(this.cameraHeight / sqrt);
        // The camera sits on a circle of radius cameraDistance around the y axis; 0.017453292 is
        // π/180. Yaw 0 gives x 0 and z equal to the distance, and yaw 90 gives x equal to the
        // distance and z 0.
        this.cameraZ = this.cameraDistance * (float)Math.cos(this.cameraYaw * 0.017453292f);
        this.cameraX = this.cameraDistance * (float)Math.sin(this.cameraYaw * 0.017453292f);
        // cameraHeight becomes y directly, and the rotation is then rebuilt from the new yaw and
        // pitch.
        this.camera.setTranslation(this.cameraX, this.cameraHeight, this.cameraZ);
        this.updateCameraRotation(mode);
    }
    
    /**
     * Swings the camera back one notch per frame toward yaw 0 and pitch 0, using the undo moves
     * with undo true. Input is locked meanwhile. The loop ends only when both values are exactly 0.
     * Clearing cameraSwingingBack makes runGameLoop call this once per key release.
     */
    private void swingCameraBack() {
        this.inputLocked = true;
        while (this.cameraPitch != 0.0f || this.cameraYaw != 0.0f) {
            // Each pass undoes one notch on each axis using the opposite mode with undo true, so
            // the distance comes back by the same 1.5 it moved. Height changes steer the pitch,
            // and 15-degree turns steer the yaw.
            if (this.cameraPitch > 0.0f) {
                this.adjustCamera(1, true);
            }
            else if (this.cameraPitch != 0.0f) {
                this.adjustCamera(0, true);
            }
            if (this.cameraYaw > 0.0f) {
                this.adjustCamera(2, true);
            }
            else if (this.cameraYaw != 0.0f) {
                this.adjustCamera(3, true);
            }
            this.renderFrameDelayed(40);
        }
        this.drawFrame();
        this.inputLocked = false;
        BubbleGunGame.cameraSwingingBack = false;
    }
    
    /**
     * Turns the cannon 1.6 degrees per call in direction 0 to 3 within its limits, rebuilds its
     * rotation and stores the new aim vector. It then finds where the aim ray from focusPoint
     * meets the horizontal plane, or the side wall when that hit is missing or outside the grid's
     * x and z range. The aim markers move to that hit, with one guide bubble per unit of distance,
     * rounded up. With no usable hit, the markers are taken out of the world.
     */
    private void rotateCannon(final int direction) {
        this.cannon.transform.setIdentity();
        switch (direction) {
            case 0: {
                // Pitch rises from 0 in steps of 1.6 and stops once it reaches 45 or more: 28
                // raises give 44.8 and the 29th gives 46.4. Lowering stops below 1, so pitch steps
                // back to 0 but not past it. Yaw works the same way within ±35: 21 steps give 33.6
                // and the 22nd gives 35.2.
                if (this.cannonPitch < 45.0f) {
                    this.cannonPitch += 1.6f;
                    break;
                }
                break;
            }
            case 1: {
                if (this.cannonPitch >= 1.0f) {
                    this.cannonPitch -= 1.6f;
                    break;
                }
                break;
            }
            case 2: {
                if (this.cannonYaw < 35.0f) {
                    this.cannonYaw += 1.6f;
                    break;
                }
                break;
            }
            case 3: {
                if (this.cannonYaw > -35.0f) {
                    this.cannonYaw -= 1.6f;
                    break;
                }
                break;
            }
        }
        // Yaw about y is applied before pitch about x, and the aim vector is the rotated (0, 0,
        // −1).
        this.cannon.transform.postRotate(this.cannonYaw, 0.0f, 1.0f, 0.0f);
        this.cannon.transform.postRotate(this.cannonPitch, 1.0f, 0.0f, 0.0f);
        this.cannon.sprites.setTransform(this.cannon.transform);
        final float[] array = { 0.0f, 0.0f, -1.0f, 0.0f };
        this.cannon.transform.transform(array);
        this.cannon.position = array;
        boolean b = true;
        // First tries the horizontal plane at y = centerY − 0.1. b stays true when that hit lies
        // within the grid's x span and at or beyond originZ.
        float[] array2 = intersectPlane(BubbleGunGame.upVector, new float[] { 0.0f, this.grid.centerY - 0.1f, 0.0f }, this.cannon.position, BubbleGunGame.focusPoint);
        if (array2 == null || array2[2] < BubbleGrid.originZ || array2[0] < BubbleGrid.originX || array2[0] > -BubbleGrid.originX) {
            b = false;
            // Otherwise uses the side wall the aim leans towards. An x of 0 or more picks the
            // plane at centerX − 0.1 with normal −x; a negative x picks the plane at −centerX +
            // 0.1 with normal +x.
            array2 = intersectPlane(new float[] { (this.cannon.position[0] >= 0.0f) ? -1.0f : 1.0f, 0.0f, 0.0f }, new float[] { (this.cannon.position[0] >= 0.0f) ? (this.grid.centerX - 0.1f) : (-this.grid.centerX + 0.1f), 0.0f, 0.0f }, this.cannon.position, BubbleGunGame.focusPoint);
        }
        try {
            if (array2 != null && array2[2] >= BubbleGrid.originZ) {
                if (this.groupDetached) {
                    this.world.addChild(this.bubbleGroup);
                }
                this.cannonTransform.setIdentity();
                // The markers are tilted to lie along the plane they landed on: pitch only for the
                // horizontal plane, yaw and then pitch for a wall.
                if (b) {
                    this.cannonTransform.postRotate(-this.cannonPitch, 1.0f, 0.0f, 0.0f);
                }
                else {
                    this.cannonTransform.postRotate(-this.cannonYaw, 0.0f, 1.0f, 0.0f);
                    this.cannonTransform.postRotate(this.cannonPitch, 1.0f, 0.0f, 0.0f);
                }
                this.bubbleGroup.setTransform(this.cannonTransform);
                GraphicsHelper.setTranslation(this.bubbleGroup, array2[0], array2[1], array2[2]);
                final float n2 = array2[0] - BubbleGunGame.focusPoint[0];
                final float n3 = array2[1] - BubbleGunGame.focusPoint[1];
                final float n4 = array2[2] - BubbleGunGame.focusPoint[2];
                // The guide bubble count is the 3D distance from focusPoint to the hit, rounded
                // up, so 7.2 shows 8. The cannon shows or hides only the difference from its
                // current count.
                final float horizontal = GraphicsHelper.sqrt(n4 * n4 + n2 * n2);
                final float distance = GraphicsHelper.sqrt(n3 * n3 + horizontal * horizontal);
                final int n5 = (int)Math.ceil(distance);
                if (this.cannon.activeCount < n5) {
                    this.cannon.showBubbles(n5 - this.cannon.activeCount);
                }
                else if (n5 < this.cannon.activeCount) {
                    this.cannon.hideBubbles(this.cannon.activeCount - n5);
                }
                this.groupDetached = false;
            }
            else {
                if (!this.groupDetached) {
                    this.world.removeChild(this.bubbleGroup);
                }
                this.groupDetached = true;
            }
        }
        catch (Exception ex) {}
        Thread.yield();
    }
    
    /**
     * Ends the current game: score goes to 0, stopRequested is set when a grid exists so
     * runPauseLoop will report a stop, the cannon is detached and free look turned off, and one
     * frame is drawn.
     */
    private void resetLevel() {
        BubbleGunGame.score = 0;
        if (this.grid != null) {
            this.stopRequested = true;
        }
        if (this.cannon != null) {
            this.cannon.detach();
        }
        if (BubbleGunGame.freeLookMode) {
            BubbleGunGame.freeLookMode = false;
        }
        System.gc();
        this.drawFrame();
    }
    
    /**
     * Runs the start-up sequence in order. The background is cleared to colour 0 and the camera
     * placed 5 units out at originY. Then come the logo, the sounds loaded at volume 70, the
     * splash and language-1 text, the intro, the language choice and the menu loop. Music slot 1
     * is stopped once openMenu returns.
     */
    public final void startGame() {
        BubbleGunGame.background.setColor(0);
        this.moveCamera(0.01f, BubbleGrid.originY, 5.0f);
        this.cameraDistance = 5.0f;
        this.cameraHeight = BubbleGrid.originY;
        this.showLogo();
        loadMusic();
        BubbleGunGame.sound.volume = 70;
        this.loadSplash();
        System.out.println("show splash....");
        this.showIntro();
        System.out.println("select language 1....");
        this.selectLanguage();
        try {
            System.out.println("gotomenuloop3....");
            this.openMenu();
            stopMusic(1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up a level and the first shot, with inTransition set for the whole call. Only
     * startLevel 1 has a case: it builds a BubbleGrid(6, 6, 2) the first time or refreshes the
     * existing one, sets gameState 5 while the grid is prepared, then sets 0, draws one grid frame
     * and sets focusPoint. The first entry creates the guns through startNewBubbles; later entries
     * re-add the Next label and recycle the guns through resolveShot.
     */
    private void enterLevelMode(final int startLevel) throws Exception {
        this.stopRequested = false;
        this.shotsSinceShift = 0;
        BubbleGunGame.inTransition = true;
        BubbleGunGame.level = startLevel;
        switch (startLevel) {
            case 1: {
                BubbleGunGame.gameState = 5;
                if (this.grid == null) {
                    this.grid = new BubbleGrid(6, 6, 2, this);
                }
                else {
                    this.grid.refreshBubbles();
                }
                this.grid.attachTo(this.world);
                BubbleGunGame.gameState = 0;
                this.grid.setVisible(true);
                this.inAnimation = true;
                this.drawFrame();
                this.grid.setVisible(false);
                this.inAnimation = false;
                BubbleGunGame.focusPoint = new float[] { 0.0f, BubbleGrid.originY + 0.5f, 15.0f };
                System.gc();
                break;
            }
        }
        BubbleGunGame.startTime = 0L;
        if (this.firstRun) {
            this.startNewBubbles();
        }
        else {
            this.world.addChild(this.nextSprite);
            this.resolveShot();
        }
        BubbleGunGame.inTransition = false;
        this.firstRun = false;
    }
    
    /**
     * Plays from level 1 until the loop ends, then takes the game down into the menu with exitGame
     * and resetLevel. Each pass checks the game-over timeout and reads one key unless paused. It
     * then starts the free-look swing-back when the arrows are released, redraws when asked, and
     * runs the pause menu on a quit request. The loop also ends when paused is set and a message
     * has finished.
     */
    public final void runGameLoop() {
        try {
            BubbleGunGame.background = new Background();
            BubbleGunGame.background.setImage(BubbleGunGame.backgroundImages[BubbleGunGame.level % 4]);
            this.world.setBackground(BubbleGunGame.background);
        }
        catch (Exception ex) {}
        try {
            BubbleGunGame.sound.stop(1);
        }
        catch (Exception ex2) {}
        // Camera, timer and difficulty are set before enterLevelMode, so the first shot already
        // uses the chosen shotsPerShift and minClusterSize.
        this.resetCameraForGame();
        BubbleGunGame.graphicsUtil.resetTimer();
        this.configureDifficulty();
        try {
            this.enterLevelMode(1);
        }
        catch (Exception ex3) {}
        boolean done = false;
        this.drawFrame();
        while (!done) {
            // 3000 ms after a game over, the level goes back to 1 and its background is reloaded.
            // fromTimeout makes the next menu start at state 0.
            if (this.levelOver && System.currentTimeMillis() - this.lastShotTime > 3000L) {
                this.levelOver = false;
                this.fromTimeout = true;
                BubbleGunGame.level = 1;
                try {
                    BubbleGunGame.backgroundImages[BubbleGunGame.level % 4] = new Image2D(Image2D.RGB, Image.createImage("/bk_" + BubbleGunGame.level % 4 + ".png"));
                    BubbleGunGame.background.setImage(BubbleGunGame.backgroundImages[BubbleGunGame.level % 4]);
                }
                catch (Exception ex4) {}
                break;
            }
            // While paused, no key is read and the loop redraws on every pass below.
            if (!BubbleGunGame.paused) {
                done = this.handleInput();
                if (this.releasePending && !BubbleGunGame.canvas.isLeftPressed() && !BubbleGunGame.canvas.isRightPressed() && !BubbleGunGame.canvas.isUpPressed() && !BubbleGunGame.canvas.isDownPressed()) {
                    BubbleGunGame.cameraSwingingBack = true;
                    this.releasePending = false;
                }
                if (BubbleGunGame.cameraSwingingBack) {
                    this.swingCameraBack();
                }
            }
            // A requested redraw happens once; in free look, input stays locked during that frame.
            if (this.needsRedraw) {
                if (BubbleGunGame.freeLookMode) {
                    this.inputLocked = true;
                }
                this.needsRedraw = false;
                this.drawFrame();
                this.inputLocked = false;
            }
            if (BubbleGunGame.quitRequested) {
                BubbleGunGame.canvas.clearBackBuffer();
                // A true result means a quit was confirmed from the pause menu; otherwise the game
                // scene is rebuilt below.
                if (this.runPauseLoop()) {
                    break;
                }
                try {
                    BubbleGunGame.background.setImage(BubbleGunGame.backgroundImages[BubbleGunGame.level % 4]);
                }
                catch (Exception ex5) {
                    BubbleGunGame.background.setColor(0);
                }
                this.resetCameraForGame();
                // One frame shows the grid without the cannon and markers. The markers come back
                // only if they were attached before, and free look keeps the grid shown.
                this.cannon.setVisible(false);
                this.grid.setVisible(true);
                this.inAnimation = true;
                this.world.removeChild(this.bubbleGroup);
                this.drawFrame();
                this.cannon.setVisible(true);
                this.grid.setVisible(false);
                this.inAnimation = false;
                if (!this.groupDetached) {
                    this.world.addChild(this.bubbleGroup);
                }
                if (BubbleGunGame.freeLookMode) {
                    this.grid.setVisible(true);
                    this.inAnimation = true;
                }
                this.drawFrame();
            }
            if (BubbleGunGame.paused) {
                this.drawFrame();
            }
            if (BubbleGunGame.paused && BubbleGunGame.messageShown) {
                done = true;
            }
            Thread.yield();
        }
        // This teardown runs on every exit from the loop. resetLevel is also called inside
        // exitGame, so it runs twice here.
        BubbleGunGame.canvas.clearBackBuffer();
        this.exitGame();
        this.resetLevel();
    }
    
    /**
     * Shows the pause menu, menuState 9, while the game nodes are out of the world. The grid,
     * guns, markers and Next label are removed, loop music starts if sound is on, and the
     * background is blanked. The loop runs until handleMenuAction returns true. It returns true
     * when stopRequested is set, meaning resetLevel ran after a confirmed quit; otherwise it puts
     * the nodes back, returns to gameState 0, clears quitRequested and stops music slot 1.
     */
    private boolean runPauseLoop() {
        BubbleGunGame.canvas.clearAll();
        this.grid.detach();
        this.cannon.detachAll();
        this.world.removeChild(this.bubbleGroup);
        try {
            this.nextCannon.detachAll();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.world.removeChild(this.nextSprite);
        BubbleGunGame.gameState = 4;
        if (this.sfxEnabled) {
            playMusic(1, -1);
        }
        BubbleGunGame.background.setImage(null);
        BubbleGunGame.background.setColor(0);
        BubbleGunGame.menuState = 9;
        this.menu = new CarouselMenu(getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
        this.menu.attachTo(this.world);
        this.resetCameraForMenu();
        this.animateMenuIn();
        boolean done = false;
        Sprite3D sprite3D = (Sprite3D)this.menu.shadowGroup.getChild(this.menu.selectedIndex);
        float[] translation = GraphicsHelper.getTranslation(sprite3D);
        int bobPhase = 0;
        this.inputLocked = true;
        int frames = 0;
        while (!done) {
            final int selection = this.handleMenuSelect();
            // The selected item moves by −0.3·sin(bobPhase) each frame, with Math.sin taking
            // bobPhase in radians. The movements add up, so every 300 frames and after each
            // handled key the item is put back at its stored translation.
            sprite3D.translate(0.0f, (float)(-0.3f * Math.sin(bobPhase++ % 360)), 0.0f);
            if (++frames == 300) {
                frames = 0;
                this.needsRedraw = true;
            }
            if (this.needsRedraw) {
                this.needsRedraw = false;
                GraphicsHelper.setTranslation(sprite3D, translation[0], translation[1], translation[2]);
                sprite3D = (Sprite3D)this.menu.shadowGroup.getChild(this.menu.selectedIndex);
                translation = GraphicsHelper.getTranslation(sprite3D);
                bobPhase = 0;
            }
            if (selection != -1) {
                done = this.handleMenuAction(selection);
                if (done) {
                    break;
                }
            }
            if (!done) {
                // The menu's bubble group turns 15 degrees per frame.
                this.menu.bubbleGroup.postRotate(15.0f, 0.0f, 1.0f, 0.0f);
            }
            if (!done) {
                this.renderFrameDelayed(130);
            }
        }
        if (this.menu != null) {
            this.menu.dispose();
            this.menu = null;
        }
        if (this.stopRequested) {
            this.inputLocked = false;
            return true;
        }
        // The nodes go back in the reverse of the removal above.
        this.world.addChild(this.bubbleGroup);
        this.grid.attachTo(this.world);
        this.cannon.attachTo(this.world);
        this.nextCannon.attachTo(this.world);
        this.world.addChild(this.nextSprite);
        BubbleGunGame.gameState = 0;
        BubbleGunGame.quitRequested = false;
        this.inputLocked = false;
        BubbleGunGame.sound.stop(1);
        this.inputLocked = false;
        System.gc();
        return false;
    }
    
    /**
     * Difficulty 0/1/2: grid shift every 40/30/20 shots, minClusterSize 3/4/5 as the minimum
     * Bubble.clusterSize to pop, time budget 240000/192000/150000. Any other value keeps the
     * previous settings.
     */
    private void configureDifficulty() {
        BubbleGunGame.paused = false;
        switch (BubbleGunGame.difficulty) {
            case 0: {
                this.shotsPerShift = 40;
                BubbleGunGame.minClusterSize = 3;
                BubbleGunGame.levelTimeBudget = 240000.0f;
                break;
            }
            case 1: {
                this.shotsPerShift = 30;
                BubbleGunGame.minClusterSize = 4;
                BubbleGunGame.levelTimeBudget = 192000.0f;
                break;
            }
            case 2: {
                this.shotsPerShift = 20;
                BubbleGunGame.minClusterSize = 5;
                BubbleGunGame.levelTimeBudget = 150000.0f;
                break;
            }
        }
    }
    
    /**
     * Leaves free look with one frame that shows only the grid. Markers and cannon are hidden, the
     * grid is shown and the 3D frame is rendered without the overlay, then everything is restored
     * and a full frame drawn.
     */
    private void exitFreeLook() {
        this.bubbleGroup.setRenderingEnable(false);
        this.cannon.setVisible(false);
        this.grid.setVisible(true);
        this.inAnimation = true;
        BubbleGunGame.canvas.renderFrame(true);
        this.grid.setVisible(false);
        this.inAnimation = false;
        this.cannon.setVisible(true);
        this.bubbleGroup.setRenderingEnable(true);
        this.drawFrame();
    }
    
    /**
     * Flies the cannon's bubble from focusPoint along the aim vector until it stops, places it in
     * the grid, and pops and drops bubbles. Before the flight, a target cell is predicted with
     * findCellAlongRay. Each frame, the bubble moves one growing step and bounces off side and
     * vertical walls by mirroring that aim component, after which the target is predicted again
     * from the bounce point. The flight stops at the first of three events: an empty valid cell at
     * or behind originZ, reaching the target distance, or coming within 0.7 of the target centre
     * on all three axes.
     */
    private void fireShot() {
        BubbleGunGame.inTransition = true;
        // Counts every shot, hit or miss. resolveShot shifts the grid when this count reaches
        // shotsPerShift.
        ++this.shotsSinceShift;
        BubbleGunGame.graphicsUtil.resetTimer();
        this.needsRedraw = true;
        if (!this.groupDetached) {
            this.world.removeChild(this.bubbleGroup);
        }
        this.groupDetached = true;
        // The same point that enterLevelMode stores in focusPoint, held in its own array because
        // bounces overwrite origin.
        final float[] origin = { 0.0f, BubbleGrid.originY + 0.5f, 15.0f };
        float targetDistance = 0.0f;
        int[] cell = this.findCellAlongRay(this.cannon.position, origin);
        float[] target = null;
        if (cell != null) {
            // targetDistance runs from the ray origin to the predicted cell centre. The flight ends
            // once the bubble is at least this far from the origin, even if no cell is hit on the
            // way.
            targetDistance = Vec3Math.distance(target = BubbleGrid.gridToWorld(cell), origin);
        }
        float speed = 0.0f;
        // position is a fresh array built from focusPoint's values, so moving it leaves focusPoint
        // unchanged.
        final float[] position = Vec3Math.make(BubbleGunGame.focusPoint[0], BubbleGunGame.focusPoint[1], BubbleGunGame.focusPoint[2]);
        this.cannon.detach();
        boolean bounced = false;
        int squashFrames = 0;
        int squashX = 0;
        int squashY = 0;
        while (true) {
            // squash the ball after it hits a wall, then stretch it back
            if (squashX != 0 || squashY != 0) {
                if (squashFrames < 2) {
                    this.cannon.body.scaleBy((squashX != 0) ? 0.85f : 1.0f, (squashY != 0) ? 0.85f : 1.0f, 1.0f);
                }
                else {
                    // 1.1764705 is 1/0.85, so two frames at 0.85 and two at 1.1764705 bring the
                    // scale back to where it began.
                    this.cannon.body.scaleBy((squashX != 0) ? 1.1764705f : 1.0f, (squashY != 0) ? 1.1764705f : 1.0f, 1.0f);
                }
                ++squashFrames;
            }
            if (squashFrames == 4) {
                squashX = 0;
                squashY = 0;
            }
            // The step grows by 0.133 every frame. With a unit direction the bubble has covered
            // 0.133·k(k+1)/2 after k frames, e.g. 7.3 after 10 frames. A bounce sets speed back to
            // 0, so the bubble starts slowly again from the wall.
            final float[] step = Vec3Math.scale(speed += 0.133f, this.cannon.position);
            position[0] += step[0];
            position[1] += step[1];
            position[2] += step[2];
            // isOutOfBoundsX and isOutOfBoundsY test only the wall the aim is heading towards,
            // judged by the sign of that aim component, so the mirrored component turns the bubble
            // back in.
            if (this.isOutOfBoundsX(position[0])) {
                squashX = 1;
                squashFrames = 0;
                this.cannon.position[0] = -this.cannon.position[0];
                bounced = true;
                speed = 0.0f;
            }
            if (this.isOutOfBoundsY(position[1])) {
                squashY = 1;
                squashFrames = 0;
                this.cannon.position[1] = -this.cannon.position[1];
                bounced = true;
                speed = 0.0f;
            }
            // After a vertical bounce, the new ray starts at the current point; after a side
            // bounce, it starts one step back.
            if (bounced) {
                bounced = false;
                if (squashY != 0) {
                    origin[0] = position[0];
                    origin[1] = position[1];
                    origin[2] = position[2];
                }
                else {
                    origin[0] = position[0] - step[0];
                    origin[1] = position[1] - step[1];
                    origin[2] = position[2] - step[2];
                }
                // The step is zeroed, so the landing test below uses the bounce point itself.
                step[0] = 0.0f;
                step[1] = 0.0f;
                step[2] = 0.0f;
                if ((cell = this.findCellAlongRay(this.cannon.position, origin)) != null) {
                    // Indices past an edge are moved one step inward before the target centre is
                    // computed.
                    if (!isValidCell(cell)) {
                        System.out.println("voxel not in range correcting");
                        if (cell[0] > BubbleGrid.width) {
                            --cell[0];
                        }
                        if (cell[0] < 0) {
                            ++cell[0];
                        }
                        if (cell[1] > BubbleGrid.height) {
                            --cell[1];
                        }
                        if (cell[1] < 0) {
                            ++cell[1];
                        }
                        if (cell[2] > BubbleGrid.depth) {
                            --cell[2];
                        }
                        if (cell[2] < 0) {
                            ++cell[2];
                        }
                    }
                    targetDistance = Vec3Math.distance(target = BubbleGrid.gridToWorld(cell), origin);
                }
            }
            int[] landing;
            // Landing: once z is at or behind originZ, the cell that holds position − step is
            // taken if it is valid and empty.
            if (position[2] <= BubbleGrid.originZ && isValidCell(landing = this.findCellAt(Vec3Math.subtract(position, step), true)) && BubbleGrid.bubbles[landing[0]][landing[1]][landing[2]] == null) {
                cell = new int[] { landing[0], landing[1], landing[2] };
                break;
            }
            if (cell != null) {
                if (Vec3Math.distance(position, origin) >= targetDistance) {
                    if (this.sfxEnabled) {
                        playMusic(5, 1);
                    }
                    break;
                }
                final float halfWidth = 0.7f;
                // triangleWeight is above 0 only strictly inside ±0.7 of the target on an axis, so
                // this stops the flight inside that box around the target centre.
                if (triangleWeight(position[0], target[0] - halfWidth, target[0], target[0] + halfWidth) > 0.0f && triangleWeight(position[1], target[1] - halfWidth, target[1], target[1] + halfWidth) > 0.0f && triangleWeight(position[2], target[2] - halfWidth, target[2], target[2] + halfWidth) > 0.0f) {
                    if (this.sfxEnabled) {
                        playMusic(5, 1);
                    }
                    break;
                }
            }
            // The sprite is moved by the same step, which keeps it on position.
            this.cannon.nudge(step[0], step[1], step[2]);
            this.renderFrameDelayed(40);
        }
        if (cell != null) {
            // Layer 7 is the last of the eight. An untextured bubble landing there ends the game
            // and starts the 3000 ms timeout.
            if (cell[2] == 7 && !this.cannon.textured) {
                if (this.sfxEnabled) {
                    playMusic(3, 1);
                }
                this.levelOver = true;
                this.shotsSinceShift = 0;
                this.lastShotTime = System.currentTimeMillis();
            }
            this.grid.placeBubble(cell[0], cell[1], cell[2], this.cannon.body.color, BubbleGrid.gridToWorld(cell));
            // A textured bubble gives its own colour to every occupied layer at the same first two
            // indices, from layer 7 down to 0.
            if (this.cannon.textured) {
                for (int i = 7; i >= 0; --i) {
                    if (BubbleGrid.bubbles[cell[0]][cell[1]][i] != null) {
                        BubbleGrid.bubbles[cell[0]][cell[1]][i].color = this.cannon.body.color;
                    }
                }
            }
            this.cannon.detachAll();
            this.grid.setVisible(true);
            this.inAnimation = true;
            this.drawFrame();
            this.grid.setVisible(false);
            this.inAnimation = false;
            this.drawFrame();
            final Vector vector = new Vector();
            // collectCluster is given the placed bubble's colour and fills the shared
            // Bubble.cluster with keys, which are read back here with rowOf, columnOf and depthOf.
            if (BubbleGrid.bubbles[cell[0]][cell[1]][cell[2]] != null) {
                BubbleGrid.bubbles[cell[0]][cell[1]][cell[2]].collectCluster(BubbleGrid.bubbles[cell[0]][cell[1]][cell[2]].color);
                this.grid.setVisible(true);
                this.inAnimation = true;
                final Enumeration elements = Bubble.cluster.elements();
                while (elements.hasMoreElements()) {
                    final String s = (String)elements.nextElement();
                    final Bubble bubble = BubbleGrid.bubbleAt(s);
                    // With Bubble.clusterSize below minClusterSize and an untextured bubble,
                    // the matched bubbles stay. Only their visited mark is cleared, so later
                    // searches see them again.
                    if (Bubble.clusterSize < BubbleGunGame.minClusterSize && !this.cannon.textured) {
                        bubble.clearVisited();
                        continue;
                    }
                    vector.addElement(s);
                    this.burstBubble(BubbleGrid.bubbles[BubbleGrid.rowOf(s)][BubbleGrid.columnOf(s)][BubbleGrid.depthOf(s)]);
                    BubbleGrid.bubbles[BubbleGrid.rowOf(s)][BubbleGrid.columnOf(s)][BubbleGrid.depthOf(s)] = null;
                    --BubbleGrid.bubbleCount;
                    ++this.poppedCount;
                    // Each popped bubble adds 5, so a cluster of four adds 20. advanceLevel
                    // runs after each bubble, so the level can change partway through a cluster.
                    BubbleGunGame.score += 5;
                    this.advanceLevel();
                }
                this.drawFrame();
                this.grid.setVisible(false);
                this.inAnimation = false;
                // The shared search state is reset here so the next shot starts with an empty
                // cluster.
                Bubble.cluster.removeAllElements();
                Bubble.clusterSize = 0;
                Bubble.setGrid(this.grid);
                // Only keys of popped bubbles are collected, so dropLooseBubbles runs only when
                // something popped.
                if (!vector.isEmpty()) {
                    try {
                        this.dropLooseBubbles(vector);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Bubble.setGrid(this.grid);
                }
            }
            this.drawFrame();
        }
        else {
            // Without a cell, the flying bubble bursts in place and its sprite gets its normal
            // image and scale back.
            this.burstBubble(this.cannon.body);
            try {
                this.cannon.body.sprite.setImage(BubbleSprite.bubbleImages[Bubble.indexOfColor(this.cannon.body.color)]);
            }
            catch (Exception ex2) {}
            this.cannon.body.setScale(1.0f, 1.0f, 1.0f);
            this.cannon.detachAll();
        }
        // Scale is reset on both paths because the flight can stop during the squash frames and
        // leave the scale changed.
        this.cannon.body.setScale(1.0f, 1.0f, 1.0f);
        Bubble.setGrid(this.grid);
        this.drawFrame();
        BubbleGunGame.inTransition = false;
    }
    
    /**
     * Moves the bubble along direction with a step that grows by 0.303 per frame while the step is
     * below maxStep. With maxStep = 10 this gives about 34 frames, and 4.545 covered after 5. It
     * stops early with the destroy animation once the tracked y drops below originY − 2.
     */
    private void animateFall(final Bubble bubble, final float[] direction, final float maxStep) {
        System.out.println("fall");
        this.inputLocked = true;
        this.grid.setVisible(true);
        this.inAnimation = true;
        float step = 0.0f;
        float[] position = bubble.getPosition();
        while (step < maxStep) {
            final float[] scale = Vec3Math.scale(step += 0.303f, direction);
            bubble.translateBy(scale[0], scale[1], scale[2]);
            if ((position = Vec3Math.add(scale, position))[1] < BubbleGrid.originY - 2.0f) {
                this.burstBubble(bubble);
                break;
            }
            this.renderFrameDelayed(130);
        }
        BubbleGunGame.canvas.renderFrame(true);
        this.inputLocked = false;
        this.grid.setVisible(false);
        this.inAnimation = false;
        this.drawFrame();
    }
    
    /**
     * A tent function: 0 at or outside [low, high], rising to 1 at peak. With low 1.3, peak 2 and
     * high 2.7, the value 1.65 gives 0.5.
     */
    private static float triangleWeight(final float value, final float low, final float peak, final float high) {
        if (value <= low) {
            return 0.0f;
        }
        if (value <= peak && value >= low) {
            return (value - low) / (peak - low);
        }
        if (value <= high && value >= peak) {
            return (high - value) / (high - peak);
        }
        if (value >= high) {
            return 0.0f;
        }
        return 0.0f;
    }
    
    /**
     * Marches from origin in steps of 0.2 × direction. It returns the first empty
     * cell on layer 0. Otherwise, on entering an occupied cell, it returns the last empty valid
     * cell before it. It returns null once the ray leaves the grid box or hits a wall.
     */
    private int[] findCellAlongRay(final float[] direction, final float[] origin) {
        float distance = 0.0f;
        // Scaling by 0 makes the first point the origin itself.
        float[] point = Vec3Math.add(Vec3Math.scale(0.0f, direction), origin);
        final int[] start = this.findCellAt(point, true);
        final int[] previous = { start[0], start[1], start[2] };
        while (point[0] >= BubbleGrid.originX && point[1] >= BubbleGrid.originY && point[2] >= BubbleGrid.originZ && !this.isOutOfBoundsY(point[1]) && !this.isOutOfBoundsX(point[0])) {
            point = Vec3Math.add(Vec3Math.scale(distance += 0.2f, direction), origin);
            final int[] current = this.findCellAt(point, true);
            if (isValidCell(current)) {
                if (current[2] == 0 & BubbleGrid.bubbles[current[0]][current[1]][current[2]] == null) {
                    return current;
                }
                // Steps that stay inside the same cell are skipped.
                if (previous[0] == current[0] && previous[1] == current[1] && previous[2] == current[2]) {
                    continue;
                }
                if (BubbleGrid.bubbles[current[0]][current[1]][current[2]] != null) {
                    // previous still holds the start cell when the first new cell is occupied. If
                    // that start lies past the grid's first-index range, the occupied cell itself
                    // is returned.
                    if (previous[0] >= BubbleGrid.width) {
                        return current;
                    }
                    return previous;
                }
                previous[0] = current[0];
                previous[1] = current[1];
                previous[2] = current[2];
            }
        }
        return null;
    }
    
    /**
     * Ray–plane hit for the ray from origin along direction and the plane through planePoint with
     * normal n. The plane is n·x + d = 0, with d the length of planePoint projected on the normal.
     * t = −(n·origin + d)/(n·direction), and null is returned unless t > 0. Example:
     * normal (0,−1,0) and point (0,2,0) give d = 2; origin y 1 and direction y 0.5 give t = 2 and
     * a hit at y = 2.
     */
    private static float[] intersectPlane(final float[] normal, final float[] planePoint, final float[] direction, final float[] origin) {
        final float dot = Vec3Math.dot(normal, direction);
        final float offset = Vec3Math.length(Vec3Math.project(Vec3Math.make(planePoint[0], planePoint[1], planePoint[2]), normal));
        final float numerator = -1.0f * (Vec3Math.dot(normal, origin) + offset);
        final float t = numerator / dot;
        if (t > 0.0f) {
            return new float[] { origin[0] + direction[0] * t, origin[1] + direction[1] * t, origin[2] + direction[2] * t };
        }
        return null;
    }
    
    private int[] findCellAt(final float[] point, final boolean anyCell) {
        // Cell pitch is two bubble sizes plus a 0.2 gap, so a bubble size of 0.5 gives 1.2.
        // Indices are distances from the origin corner divided by the pitch and floored: a point
        // 2.5 below originY gets first index 2. The first index comes from y, the second from x
        // and the third from z. Distances are absolute, so points on either side of the corner
        // give the same index.
        final float pitch = Bubble.getBubbleSize() * 2.0f + 0.2f;
        try {
            final int w = (int)Math.floor(GraphicsHelper.absFloat(BubbleGrid.originY - point[1]) / pitch);
            final int h = (int)Math.floor(GraphicsHelper.absFloat(BubbleGrid.originX - point[0]) / pitch);
            final int d = (int)Math.floor(GraphicsHelper.absFloat(BubbleGrid.originZ - point[2]) / pitch);
            // With anyCell true the indices are always returned. Otherwise null is returned for an
            // empty cell off layer 0 and for indices outside the array.
            if (anyCell) {
                return new int[] { w, h, d };
            }
            try {
                if (BubbleGrid.bubbles[w][h][d] == null && d == 0) {
                    return new int[] { w, h, -1 };
                }
                if (BubbleGrid.bubbles[w][h][d] != null) {
                    return new int[] { w, h, d };
                }
            }
            catch (Exception ex) {}
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        return null;
    }
    
    /**
     * Valid means below width on the first index, below height on the second, and within eight
     * layers on the third, each index being at least 0.
     */
    private static boolean isValidCell(final int[] array) {
        return array[0] >= 0 && array[0] < BubbleGrid.width && array[1] >= 0 && array[1] < BubbleGrid.height && array[2] >= 0 && array[2] < 8;
    }
    
    /**
     * Tests only the wall ahead, judged by the sign of the aim's x. Heading right, an x at or past
     * centerX counts; otherwise only an x below −centerX counts. A zero component counts as
     * heading left.
     */
    private boolean isOutOfBoundsX(final float x) {
        if (this.cannon.position[0] > 0.0f) {
            if (x >= this.grid.centerX) {
                return true;
            }
        }
        else if (x < -this.grid.centerX) {
            return true;
        }
        return false;
    }
    
    /**
     * Same test as isOutOfBoundsX, on y against ±centerY and the sign of the aim's y.
     */
    private boolean isOutOfBoundsY(final float y) {
        if (this.cannon.position[1] > 0.0f) {
            if (y >= this.grid.centerY) {
                return true;
            }
        }
        else if (y < -this.grid.centerY) {
            return true;
        }
        return false;
    }
    
    /**
     * levelWon is recomputed as score > 500 unless paused, and levelEndPending is always cleared.
     */
    private void updateBonus() {
        if (!BubbleGunGame.paused) {
            BubbleGunGame.levelWon = BubbleGunGame.score > 500;
        }
        this.levelEndPending = false;
    }
    
    /**
     * Reads at most one input per call, in a fixed priority: a pending level end, then fire, left,
     * right, up, down, action A and action B. Arrow keys are not cleared, so a held arrow turns
     * the cannon or camera again on every pass. The result is always false.
     */
    private boolean handleInput() {
        // At a level end, a won level goes to gameState 1 and a paused one to 2; otherwise the
        // next shot is readied.
        if (this.levelEndPending) {
            BubbleGunGame.canvas.clearAll();
            this.updateBonus();
            if (BubbleGunGame.levelWon) {
                BubbleGunGame.gameState = 1;
            }
            else if (BubbleGunGame.paused) {
                BubbleGunGame.gameState = 2;
                this.levelEndPending = false;
            }
            else {
                this.resolveShot();
                this.needsRedraw = true;
            }
            return false;
        }
        // Fire is taken only outside free look. After the shot, the next bubble is readied unless
        // paused.
        if (BubbleGunGame.canvas.isFirePressed()) {
            if (!BubbleGunGame.freeLookMode) {
                this.needsRedraw = true;
                BubbleGunGame.canvas.clearFire();
                try {
                    if (this.sfxEnabled) {
                        playMusic(2, 1);
                    }
                    fireShot();
                }
                catch (Exception ex) {}
                if (BubbleGunGame.paused) {
                    BubbleGunGame.gameState = 2;
                    this.levelEndPending = false;
                }
                else {
                    this.resolveShot();
                    this.needsRedraw = true;
                }
            }
        }
        else if (BubbleGunGame.canvas.isLeftPressed()) {
            // Left raises the cannon yaw with rotateCannon(2), or in free look turns the camera
            // with mode 2 and marks it to swing back on release. Right, up and down follow the
            // same pattern with modes 3, 0 and 1.
            this.needsRedraw = true;
            if (BubbleGunGame.freeLookMode) {
                this.adjustCamera(2, false);
                this.releasePending = true;
            }
            else {
                this.rotateCannon(2);
            }
        }
        else if (BubbleGunGame.canvas.isRightPressed()) {
            this.needsRedraw = true;
            if (BubbleGunGame.freeLookMode) {
                this.adjustCamera(3, false);
                this.releasePending = true;
            }
            else {
                this.rotateCannon(3);
            }
        }
        else if (BubbleGunGame.canvas.isUpPressed()) {
            this.needsRedraw = true;
            if (BubbleGunGame.freeLookMode) {
                this.adjustCamera(0, false);
                this.releasePending = true;
            }
            else {
                this.rotateCannon(0);
            }
        }
        else if (BubbleGunGame.canvas.isDownPressed()) {
            this.needsRedraw = true;
            if (BubbleGunGame.freeLookMode) {
                this.adjustCamera(1, false);
                this.releasePending = true;
            }
            else {
                this.rotateCannon(1);
            }
        }
        else if (BubbleGunGame.canvas.isActionA()) {
            // Action A toggles free look. Entering keeps the grid shown with inAnimation on;
            // leaving draws the grid-only frame in exitFreeLook.
            this.needsRedraw = true;
            BubbleGunGame.canvas.clearActionA();
            BubbleGunGame.freeLookMode = !BubbleGunGame.freeLookMode;
            if (!BubbleGunGame.freeLookMode) {
                this.exitFreeLook();
            }
            else {
                this.grid.setVisible(true);
                this.inAnimation = true;
            }
        }
        else if (BubbleGunGame.canvas.isActionB()) {
            // Action B only sets the quit flag; runGameLoop opens the pause menu on its next
            // check.
            BubbleGunGame.canvas.clearActionB();
            this.needsRedraw = true;
            BubbleGunGame.quitRequested = true;
        }
        return false;
    }
    
    /**
     * For each popped key, scans the popped column across every first index and layers 1 to 7.
     * Each bubble that isLoose reports as loose falls along −y and is removed. The keys are read
     * as three single characters.
     */
    private void dropLooseBubbles(final Vector vector) {
        final Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            final String s = (String)elements.nextElement();
            Integer.parseInt(String.valueOf(s.charAt(0)));
            // The column is the second key character minus 1, so a key such as "132" gives column
            // 2.
            final int column = Integer.parseInt(String.valueOf(s.charAt(1))) - 1;
            Integer.parseInt(String.valueOf(s.charAt(2)));
            // let unsupported bubbles in the popped column fall
            for (int i = 0; i < BubbleGrid.width; ++i) {
                for (int j = 0; j < 8; ++j) {
                    if (BubbleGrid.bubbles[i][column][j] != null && j != 0) {
                        Bubble.setGrid(this.grid);
                        // A bubble for which isLoose() returns true falls, is released, and
                        // its slot is cleared. Layer 0 is never touched.
                        if (BubbleGrid.bubbles[i][column][j].isLoose()) {
                            BubbleGrid.bubbles[i][column][j].getPosition();
                            this.animateFall(BubbleGrid.bubbles[i][column][j], Vec3Math.make(0.0f, -1.0f, 0.0f), 10.0f);
                            BubbleGrid.bubbles[i][column][j].release();
                            BubbleGrid.bubbles[i][column][j] = null;
                        }
                        else {
                            System.out.println("activate 2 false");
                        }
                        // After each check the visited flags are cleared across the whole grid, so
                        // the next isLoose search starts clean. This costs width × height × 8
                        // per bubble.
                        for (int k = 0; k < BubbleGrid.width; ++k) {
                            for (int l = 0; l < BubbleGrid.height; ++l) {
                                for (int m = 0; m < 8; ++m) {
                                    if (BubbleGrid.bubbles[k][l][m] != null) {
                                        BubbleGrid.bubbles[k][l][m].visited = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Moves to the next level once the score passes level × 320: on level 1, a score of 325 gives
     * 320 − 325 < 0. The old background slot is freed before the image for level % 4 is loaded,
     * and the time budget drops by 3000 for new levels 2 to 4. Called after each popped bubble, it
     * raises the level by at most one per call.
     */
    private void advanceLevel() {
        if (BubbleGunGame.level * 320 - BubbleGunGame.score < 0) {
            this.sphereDraws = 0;
            BubbleGunGame.background.setImage(null);
            BubbleGunGame.backgroundImages[BubbleGunGame.level % 4] = null;
            ++BubbleGunGame.level;
            try {
                BubbleGunGame.backgroundImages[BubbleGunGame.level % 4] = new Image2D(Image2D.RGB, Image.createImage("/bk_" + BubbleGunGame.level % 4 + ".png"));
                BubbleGunGame.background.setImage(BubbleGunGame.backgroundImages[BubbleGunGame.level % 4]);
            }
            catch (Exception ex) {}
            if (BubbleGunGame.level < 5) {
                BubbleGunGame.levelTimeBudget -= 3000.0f;
            }
        }
    }
    
    /**
     * Pops a bubble. It swaps in the destroy image for the bubble's colour, shrinks it twice by
     * 0.95 without drawing, grows it by 1.22 over four drawn frames, then releases it. The scale
     * before release is 0.95² × 1.22⁴ ≈ 0.9025 × 2.215 ≈ 2.0 times the start. Input is locked
     * meanwhile.
     */
    private void burstBubble(final Bubble bubble) {
        this.inputLocked = true;
        BubbleGunGame.graphicsUtil.resetTimer();
        final float[] scale = GraphicsHelper.getScale(bubble.sprite);
        try {
            bubble.sprite.setImage(BubbleSprite.destroyImages[Bubble.indexOfColor(bubble.color)]);
        }
        catch (Exception ex) {}
        for (int i = 0; i < 2; ++i) {
            scale[0] *= 0.95f;
            scale[1] *= 0.95f;
            scale[2] *= 0.95f;
            bubble.setScale(scale[0], scale[1], scale[2]);
        }
        for (int j = 0; j < 4; ++j) {
            scale[0] *= 1.22f;
            scale[1] *= 1.22f;
            scale[2] *= 1.22f;
            bubble.setScale(scale[0], scale[1], scale[2]);
            this.drawFrame();
        }
        bubble.release();
        BubbleGunGame.canvas.requestRepaint();
        this.inputLocked = false;
        BubbleGunGame.canvas.renderFrame(true);
    }
    
    /**
     * Shows image 0 under gameState 7 for 15 frames, then frees it.
     */
    private void showLogo() {
        BubbleGunGame.gameState = 7;
        BubbleGunGame.graphicsUtil.setImage(0, "/micrologo_small.png");
        for (int i = 0; i < 15; ++i) {
            try {
                this.drawFrame();
            }
            catch (Exception ex) {}
        }
        BubbleGunGame.graphicsUtil.images[0] = null;
        System.gc();
    }
    
    /**
     * Loads the language-1 text before the player chooses, and picks font 0 below width 176 and
     * font 1 otherwise. The splash image is chosen by width: 201 to 239 gets the 208 image, 176 to
     * 199 the 176 one, and 96 to 175 the 128 one. Any other width, such as exactly 200 or 240 and
     * above, gets the plain one.
     */
    private void loadSplash() {
        this.selectedLanguage = 1;
        try {
            BubbleGunGame.graphicsUtil.wrapText("/lang/lang_" + BubbleGunGame.languageCodes[this.selectedLanguage - 1] + ".txt", BubbleGunGame.strings, 0, 100 * BubbleGunGame.canvas.width);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        BubbleGunGame.graphicsUtil.loadFontList();
        if (BubbleGunGame.canvas.width < 176) {
            BubbleGunGame.graphicsUtil.setFont(0);
        }
        else {
            BubbleGunGame.graphicsUtil.setFont(1);
        }
        if (BubbleGunGame.canvas.width > 200 && BubbleGunGame.canvas.width < 240) {
            BubbleGunGame.graphicsUtil.setImage(0, "/splash_208.png");
        }
        else if (BubbleGunGame.canvas.width < 200 && BubbleGunGame.canvas.width >= 176) {
            BubbleGunGame.graphicsUtil.setImage(0, "/splash_176.png");
        }
        else if (BubbleGunGame.canvas.width < 176 && BubbleGunGame.canvas.width >= 96) {
            BubbleGunGame.graphicsUtil.setImage(0, "/splash_128.png");
        }
        else {
            BubbleGunGame.graphicsUtil.setImage(0, "/splash.png");
        }
    }
    
    /**
     * Draws the overlay for each state. States 4, 6 and 8 draw image 0 at the top centre, state 3
     * draws a footer label chosen by useAltLabel, and states 4 and 6 also draw a title picked by
     * menuState under the image. It then adds the soft-key labels and, during play, the score at
     * top left and the level at top right.
     */
    private static void drawHud() {
        if (BubbleGunGame.gameState == 8) {
            BubbleGunGame.graphicsUtil.drawImage(0, BubbleGunGame.canvas.centerX + 2, 0, 17);
        }
        else if (BubbleGunGame.gameState == 3) {
            String s3;
            if (BubbleGunGame.useAltLabel) {
                s3 = BubbleGunGame.strings[9];
            }
            else {
                s3 = BubbleGunGame.strings[10];
            }
            BubbleGunGame.graphicsUtil.drawText(s3, BubbleGunGame.canvas.centerX - BubbleGunGame.graphicsUtil.stringWidth2(s3) / 2, BubbleGunGame.canvas.height - BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex], 20);
        }
        else if (BubbleGunGame.gameState == 4 || BubbleGunGame.gameState == 3 || BubbleGunGame.gameState == 6) {
            BubbleGunGame.graphicsUtil.drawImage(0, BubbleGunGame.canvas.centerX + 2, 0, 17);
            String s4 = "";
            // menuStates without a case get an empty title. State 12 shows the confirm text in
            // font 1, and the font is set back by screen width after drawing.
            switch (BubbleGunGame.menuState) {
                case 0: {
                    s4 = BubbleGunGame.strings[26];
                    break;
                }
                case 2: {
                    s4 = BubbleGunGame.strings[6];
                    break;
                }
                case 5: {
                    s4 = BubbleGunGame.strings[7];
                    break;
                }
                case 6: {
                    s4 = BubbleGunGame.strings[8];
                    break;
                }
                case 9: {
                    s4 = BubbleGunGame.strings[14];
                    break;
                }
                case 10: {
                    s4 = BubbleGunGame.strings[25];
                    break;
                }
                case 12: {
                    BubbleGunGame.graphicsUtil.setFont(1);
                    s4 = BubbleGunGame.confirmText;
                    break;
                }
            }
            BubbleGunGame.graphicsUtil.drawString(s4, BubbleGunGame.canvas.centerX + 2, BubbleGunGame.graphicsUtil.getImageHeight(0) + 2, 3);
            if (BubbleGunGame.canvas.width < 176) {
                BubbleGunGame.graphicsUtil.setFont(0);
            }
            else {
                BubbleGunGame.graphicsUtil.setFont(1);
            }
        }
        drawMenuHud();
        if (BubbleGunGame.gameState == 0) {
            BubbleGunGame.graphicsUtil.drawString(BubbleGunGame.strings[1] + ": " + BubbleGunGame.score, 0, 0, 20);
            BubbleGunGame.graphicsUtil.drawString(BubbleGunGame.strings[15] + ": " + BubbleGunGame.level, BubbleGunGame.canvas.width - BubbleGunGame.graphicsUtil.stringWidth2(BubbleGunGame.strings[15] + ": " + BubbleGunGame.level), 0, 20);
        }
    }
    
    /**
     * Draws the bottom soft-key labels. State 3 shows strings[12] at the bottom right. State 4
     * shows strings[12] on the right for menus 1, 2, 5, 6, 7, 9 and 12 and strings[11] otherwise,
     * plus strings[13] on the left. During play it draws the mode label and strings[14] in font 1,
     * then leaves font 0 set.
     */
    private static void drawMenuHud() {
        if (BubbleGunGame.gameState == 3) {
            BubbleGunGame.graphicsUtil.drawText(BubbleGunGame.strings[12], BubbleGunGame.canvas.width - BubbleGunGame.graphicsUtil.stringWidth2(BubbleGunGame.strings[12]), BubbleGunGame.canvas.height - BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex], 20);
        }
        else if (BubbleGunGame.gameState == 4) {
            String s;
            if (BubbleGunGame.menuState == 6 || BubbleGunGame.menuState == 2 || BubbleGunGame.menuState == 1 || BubbleGunGame.menuState == 5 || BubbleGunGame.menuState == 7 || BubbleGunGame.menuState == 12 || BubbleGunGame.menuState == 9) {
                s = BubbleGunGame.strings[12];
            }
            else {
                s = BubbleGunGame.strings[11];
            }
            BubbleGunGame.graphicsUtil.drawText(s, BubbleGunGame.canvas.width - BubbleGunGame.graphicsUtil.stringWidth2(s), BubbleGunGame.canvas.height - BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex], 20);
            BubbleGunGame.graphicsUtil.drawText(BubbleGunGame.strings[13], 0, BubbleGunGame.canvas.height - BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex], 20);
        }
        else if (BubbleGunGame.gameState == 0) {
            BubbleGunGame.graphicsUtil.setFont(1);
            // Screens narrower than 176 use the shorter label strings[28]. The mode text is
            // strings[3] in free look and strings[4] otherwise.
            BubbleGunGame.graphicsUtil.drawString(((BubbleGunGame.canvas.width < 176) ? (BubbleGunGame.strings[28] + ": ") : (BubbleGunGame.strings[2] + ": ")) + (BubbleGunGame.freeLookMode ? BubbleGunGame.strings[3] : BubbleGunGame.strings[4]), 2, BubbleGunGame.canvas.height - BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex], 20);
            BubbleGunGame.graphicsUtil.drawString(BubbleGunGame.strings[14], BubbleGunGame.canvas.width - BubbleGunGame.graphicsUtil.stringWidth2(BubbleGunGame.strings[14]), BubbleGunGame.canvas.height - BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex], 20);
            BubbleGunGame.graphicsUtil.setFont(0);
        }
    }
    
    /**
     * Draws s at the left edge, halfway down, and counts calls. The 200th call resets the counter,
     * returns gameState to 0 and sets messageShown, which the next call clears. runGameLoop ends
     * when messageShown and paused are both set.
     */
    private static void showMessage(final String s) {
        if (BubbleGunGame.messageShown) {
            BubbleGunGame.messageShown = false;
        }
        ++BubbleGunGame.messageTicks;
        BubbleGunGame.graphicsUtil.drawString(s, 6, BubbleGunGame.canvas.height / 2, 20);
        if (BubbleGunGame.messageTicks == 200) {
            BubbleGunGame.messageTicks = 0;
            BubbleGunGame.gameState = 0;
            BubbleGunGame.messageShown = true;
        }
    }
    
    /**
     * Stops and releases sound slot 1, clears both running flags, drops the world and releases the
     * renderer. Any exception ends the cleanup without a report.
     */
    public final void cleanup() {
        try {
            BubbleGunGame.sound.stop(1);
            BubbleGunGame.sound.release(1);
            BubbleGunGame.canvas.running = false;
            BubbleGunGame.graphicsUtil.running = false;
            this.world = null;
            BubbleGunGame.canvas.releaseRenderer();
        }
        catch (Exception ex) {}
    }
    
    /**
     * page 0 loads credits and page 1 loads help, by language code. The credits file needs at least
     * six lines, since line index 5 gets the MIDlet-Version property appended.
     */
    private void showCredits(final int page) {
        BubbleGunGame.gameState = 3;
        int scrollUp = 0;
        int scrollDown = 0;
        if (page == 0) {
            BubbleGunGame.creditLines = splitLines(this.loadTextFile("/credits/credits_" + BubbleGunGame.languageCodes[this.selectedLanguage - 1] + ".txt", -1L, -1L, false));
            BubbleGunGame.creditLines[5] += " " + BubbleGunGame.midlet.getAppProperty("MIDlet-Version");
        }
        else if (page == 1) {
            BubbleGunGame.creditLines = splitLines(this.loadTextFile("/help/help_" + BubbleGunGame.languageCodes[this.selectedLanguage - 1] + ".txt", -1L, -1L, false));
        }
        // Text starts one line above the bottom and moves up by creditsSpeed each frame. A line
        // counts as gone once it is more than one line height above the top.
        BubbleGunGame.creditsY = BubbleGunGame.canvas.height - BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex] - 2;
        BubbleGunGame.creditsTop = -BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex];
        BubbleGunGame.creditsScrolling = true;
        while (BubbleGunGame.creditsScrolling) {
            BubbleGunGame.creditsY -= BubbleGunGame.creditsSpeed;
            // B exits. Holding down raises the speed by 1 per frame up to creditsSpeedMax, and
            // holding up lowers it to −creditsSpeedMax, so the text runs back. With no key, the
            // speed returns to creditsSpeedBase. Scrolling also stops when drawCredits finds the
            // last line gone.
            if (BubbleGunGame.canvas.isActionB()) {
                BubbleGunGame.canvas.clearAll();
                BubbleGunGame.creditsScrolling = false;
            }
            else if (BubbleGunGame.canvas.isUpPressed()) {
                scrollUp = 1;
            }
            else if (BubbleGunGame.canvas.isDownPressed()) {
                scrollDown = 1;
            }
            else {
                BubbleGunGame.canvas.clearAll();
                scrollUp = 0;
                scrollDown = 0;
                BubbleGunGame.creditsSpeed = BubbleGunGame.creditsSpeedBase;
            }
            if (scrollDown != 0) {
                if (BubbleGunGame.creditsSpeed < BubbleGunGame.creditsSpeedMax) {
                    BubbleGunGame.creditsSpeed++;
                }
            }
            else if (scrollUp != 0 && BubbleGunGame.creditsSpeed > -BubbleGunGame.creditsSpeedMax) {
                BubbleGunGame.creditsSpeed--;
            }
            this.renderFrameDelayed(100);
        }
        BubbleGunGame.creditLines = null;
        System.gc();
        BubbleGunGame.gameState = 4;
    }
    
    /**
     * Draws each line whose y lies between creditsTop and the bottom less one line height and 8
     * pixels, centred horizontally. It ends the scroll once the last line's y is above creditsTop,
     * and it makes the passed graphics the shared GraphicsHelper.graphics.
     */
    private static void drawCredits(final Graphics graphics) {
        for (int i = 0; i < BubbleGunGame.creditLines.length; ++i) {
            final int n = BubbleGunGame.creditsY + i * BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex];
            if (n >= BubbleGunGame.creditsTop && n < BubbleGunGame.canvas.height - BubbleGunGame.graphicsUtil.lineHeights[BubbleGunGame.graphicsUtil.fontIndex] - 8) {
                GraphicsHelper.graphics = graphics;
                GraphicsHelper.graphics.setColor(0);
                GraphicsHelper.graphics.setColor(16777215);
                BubbleGunGame.graphicsUtil.drawText(BubbleGunGame.creditLines[i], BubbleGunGame.canvas.width / 2, n, 17);
            }
            if (i == BubbleGunGame.creditLines.length - 1 && n < BubbleGunGame.creditsTop) {
                BubbleGunGame.creditsScrolling = false;
            }
        }
    }
    
    /**
     * Reads a resource into textBuffer and returns the wrapped line count. start and end are byte
     * offsets, and −1 means the whole file. The buffer is first filled with 10, so unread
     * bytes look like line ends to splitLines. A range longer than the buffer gives 0 lines.
     */
    private int loadTextFile(final String path, final long start, final long end, final boolean noWrap) {
        for (int i = 0; i < this.textBufferSize; ++i) {
            this.textBuffer[i] = 10;
        }
        if (end - start > this.textBufferSize) {
            return 0;
        }
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
        int length = 0;
        try {
            if (start != -1L) {
                resourceAsStream.skip(start);
            }
            int value;
            // The first byte is read before the loop, so an empty resource or a zero-length range
            // leaves length at 0.
            boolean done = (value = resourceAsStream.read()) == -1;
            if (start != -1L && end != -1L) {
                done |= (0L >= end - start);
            }
            while (!done) {
                this.textBuffer[length++] = (byte)value;
                done = ((value = resourceAsStream.read()) == -1);
                if (start != -1L && end != -1L) {
                    done |= (length >= end - start);
                }
            }
            resourceAsStream.close();
        }
        catch (IOException ex) {}
        return this.wrapText(length, noWrap);
    }
    
    /**
     * Counts lines and inserts wraps in textBuffer. Each LF (10) ends a line. When needsWrap
     * reports a word end past the width, the nearest space at or before the current byte is
     * overwritten with CR (13) and a line is counted. Scanning starts at index 1, so "AB", LF,
     * "CD", LF counts 2 lines.
     */
    private int wrapText(final int length, final boolean noWrap) {
        int lineStart = 0;
        int lines = 0;
        for (int j = 1; j < length; ++j) {
            if (this.textBuffer[j] == 10) {
                lineStart = j;
                ++lines;
            }
            else if (this.needsWrap(lineStart, j - 1, noWrap)) {
                int k;
                // k walks back from the current byte until the byte before it is a space, or until
                // index 1; that byte becomes the break.
                for (k = j; this.textBuffer[k - 1] != 32 && k - 1 > 0; --k) {}
                lineStart = k;
                this.textBuffer[k - 1] = 13;
                ++lines;
            }
        }
        return lines;
    }
    
    /**
     * noWrap true turns wrapping off. Width is tested only at word ends, against the canvas width
     * − 25 (151 on width 176), over the bytes from start up to but not including end.
     */
    private boolean needsWrap(final int start, final int end, final boolean noWrap) {
        if (noWrap) {
            return false;
        }
        if (this.textBuffer[end + 1] == 32 || this.textBuffer[end + 1] == 10 || this.textBuffer[end + 1] == 13) {
            final String s = new String(this.textBuffer, start, end - start);
            if (BubbleGunGame.graphicsUtil.stringWidth2(s) > BubbleGunGame.canvas.width - 25) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Splits on 13 or 10 and skips an LF that follows a break, so CR LF counts once. Returns null
     * when lineCount ≤ 0.
     */
    private String[] splitLines(final int lineCount) {
        if (lineCount <= 0) {
            return null;
        }
        final String[] array = new String[lineCount];
        int pos = 0;
        for (int i = 0; i < lineCount; ++i) {
            array[i] = "";
            while (this.textBuffer[pos] != 13 && this.textBuffer[pos] != 10) {
                array[i] += toLatin1Char((char)this.textBuffer[pos++]);
            }
            if (this.textBuffer[pos + 1] == 10) {
                pos += 2;
            }
            else {
                ++pos;
            }
        }
        return array;
    }
    
    /**
     * Casting a byte to char sign-extends, so bytes of 0x80 and above arrive as negative values.
     * Values from −2 to −33 map to U+00FE down to U+00DF, the char whose value is byte + 256: −23
     * gives U+00E9. Positive bytes are returned as they are, and so are zero and every other
     * negative value, such as −1 or −34.
     */
    private static char toLatin1Char(final char c) {
        final byte b = (byte)c;
        if (b > 0) {
            return c;
        }
        if (b == -2) {
            return '\u00fe';
        }
        if (b == -3) {
            return '\u00fd';
        }
        if (b == -4) {
            return '\u00fc';
        }
        if (b == -5) {
            return '\u00fb';
        }
        if (b == -6) {
            return '\u00fa';
        }
        if (b == -7) {
            return '\u00f9';
        }
        if (b == -10) {
            return '\u00f6';
        }
        if (b == -11) {
            return '\u00f5';
        }
        if (b == -12) {
            return '\u00f4';
        }
        if (b == -13) {
            return '\u00f3';
        }
        if (b == -14) {
            return '\u00f2';
        }
        if (b == -15) {
            return '\u00f1';
        }
        if (b == -16) {
            return '\u00f0';
        }
        if (b == -17) {
            return '\u00ef';
        }
        if (b == -18) {
            return '\u00ee';
        }
        if (b == -19) {
            return '\u00ed';
        }
        if (b == -20) {
            return '\u00ec';
        }
        if (b == -21) {
            return '\u00eb';
        }
        if (b == -22) {
            return '\u00ea';
        }
        if (b == -23) {
            return '\u00e9';
        }
        if (b == -24) {
            return '\u00e8';
        }
        if (b == -25) {
            return '\u00e7';
        }
        if (b == -26) {
            return '\u00e6';
        }
        if (b == -27) {
            return '\u00e5';
        }
        if (b == -28) {
            return '\u00e4';
        }
        if (b == -29) {
            return '\u00e3';
        }
        if (b == -30) {
            return '\u00e2';
        }
        if (b == -31) {
            return '\u00e1';
        }
        if (b == -32) {
            return '\u00e0';
        }
        if (b == -33) {
            return '\u00df';
        }
        return c;
    }
    
    /**
     * Plays the intro under gameState 8 with a 65° camera: a planet sprite plus two spirals of
     * bubbles, 22 in one group and 18 in the other, placed one per frame. Seven more frames
     * follow, 200 ms apart, after which all sprites and groups are released. openMenu later sets
     * the perspective to 60°, and runGameLoop keeps that value.
     */
    private void showIntro() {
        BubbleGunGame.gameState = 8;
        this.camera.setPerspective(65.0f, BubbleGunGame.canvas.getWidth() / (float)BubbleGunGame.canvas.getHeight(), 1.0f, 1000.0f);
        this.inputLocked = true;
        BubbleSprite bubbleSprite = null;
        try {
            bubbleSprite = new BubbleSprite("/planet_jupiter.png", "111");
            bubbleSprite.translateBy(-2.2f, -1.2f, -8.0f);
            bubbleSprite.attachTo(this.world);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both groups start 4 units up and tilted −15 degrees about z.
        Group group = new Group();
        Group group2 = new Group();
        BubbleSprite[] array = new BubbleSprite[22];
        BubbleSprite[] array2 = new BubbleSprite[22];
        try {
            group.translate(0.0f, 4.0f, 0.0f);
            group2.translate(0.0f, 4.0f, 0.0f);
            this.world.addChild(group);
            this.world.addChild(group2);
            group.preRotate(-15.0f, 0.0f, 0.0f, 1.0f);
            group2.preRotate(-15.0f, 0.0f, 0.0f, 1.0f);
            // Spiral values per bubble: angle starts at −180 and drops by 12, radius starts at 1
            // and grows by 0.35, z starts at −30 and grows by 1.24, and drift starts at 0.6 and
            // grows by 0.8, shifting each later bubble further left.
            float drift = 0.6f;
            float angle = -180.0f;
            float radius = 1.0f;
            float z = -30.0f;
            float scale = 0.5f;
            try {
                for (int i = 0; i < array.length; ++i) {
                    final int randomInt = GraphicsHelper.randomInt(3);
                    array[i] = new BubbleSprite("/intro_bubble_" + randomInt + ".png", "111");
                    array[i].scaleBy(scale, scale, scale);
                    // The second group skips the first four bubbles, so it holds 18.
                    if (i > 3) {
                        final int randomInt2 = GraphicsHelper.randomInt(3);
                        array2[i] = new BubbleSprite("/intro_bubble_" + randomInt2 + ".png", "111");
                        array2[i].scaleBy(scale, scale, scale);
                    }
                    // Scale grows by 0.05 per bubble from 0.5, with an extra 0.3 after index 14:
                    // bubble 1 is 0.55, bubble 15 is 1.25 and bubble 16 is 1.6.
                    scale += 0.05f;
                    if (i > 14) {
                        scale += 0.3;
                    }
                }
            }
            catch (Exception ex2) {
            }
            for (int j = 0; j < array.length; ++j) {
                array[j].attachTo(group);
                if (j > 3) {
                    array2[j].attachTo(group2);
                }
                final float[] polarToCartesian = GraphicsHelper.polarToCartesian(angle, radius);
                radius += 0.35f;
                angle -= 12.0f;
                // The second group's copy is 1.9 further right, at the same y and z.
                array[j].moveTo(polarToCartesian[0] + 13.5f - drift, polarToCartesian[1], z);
                if (j > 3) {
                    array2[j].moveTo(polarToCartesian[0] + 15.4f - drift, polarToCartesian[1], z);
                }
                drift += 0.8f;
                z += 1.24f;
                this.renderFrameDelayed(130);
            }
            for (int k = 0; k < 7; ++k) {
                try {
                    Thread.sleep(200L);
                    this.drawFrame();
                }
                catch (Exception ex3) {}
            }
        }
        catch (Exception ex4) {}
        try {
            bubbleSprite.release();
            this.world.removeChild(group);
            this.world.removeChild(group2);
            for (int l = 0; l < array.length; ++l) {
                array[l].release();
                array[l] = null;
            }
            for (int m = 0; m < array2.length; ++m) {
                if (array2[m] != null) {
                    array2[m].release();
                    array2[m] = null;
                }
            }
            System.gc();
        }
        catch (Exception ex5) {}
        this.inputLocked = false;
    }
    
    /**
     * Puts the camera at (0.01, 4, 13), tilted −15 degrees about x, and zeroes the free-look yaw
     * and pitch.
     */
    private void resetCameraForMenu() {
        this.moveCamera(0.01f, 4.0f, 13.0f);
        this.cameraDistance = 13.0f;
        this.cameraHeight = 4.0f;
        this.cameraPitch = 0.0f;
        this.cameraYaw = 0.0f;
        this.cameraTransform.setIdentity();
        this.cameraTransform.postRotate(-15.0f, 1.0f, 0.0f, 0.0f);
        this.camera.setTransform(this.cameraTransform);
    }
    
    /**
     * postRotate adds 15 degrees to whatever cameraTransform holds; after resetCameraForMenu,
     * which leaves it at −15, the camera ends up level. The camera is then placed at (0.01, 0, 20)
     * and the free-look state reset to match.
     */
    private void resetCameraForGame() {
        this.cameraTransform.postRotate(15.0f, 1.0f, 0.0f, 0.0f);
        this.camera.setTransform(this.cameraTransform);
        this.moveCamera(0.01f, 0.0f, 20.0f);
        this.cameraDistance = 20.0f;
        this.cameraHeight = 0.0f;
        this.cameraPitch = 0.0f;
        this.cameraYaw = 0.0f;
    }
    
    /**
     * Runs the main menu loop until handleMenuAction returns true, as action 0 does. The first
     * state is 10 when gameState is not 0, menuState is not 12 and fromTimeout is clear; otherwise
     * it is 0. After startGame, gameState is still 8 from showIntro, so the first menu is state
     * 10. Its actions 18 and 19 turn sound on or off and switch to state 0.
     */
    public final void openMenu() {
        this.shotsSinceShift = 0;
        if (this.sfxEnabled) {
            playMusic(1, -1);
        }
        BubbleGunGame.background.setImage(null);
        BubbleGunGame.background.setColor(0);
        BubbleGunGame.canvas.renderFrame(true);
        this.camera.setPerspective(60.0f, BubbleGunGame.canvas.getWidth() / (float)BubbleGunGame.canvas.getHeight(), 1.0f, 1000.0f);
        this.resetCameraForMenu();
        BubbleGunGame.quitRequested = false;
        if (BubbleGunGame.gameState != 0 && BubbleGunGame.menuState != 12 && !this.fromTimeout) {
            BubbleGunGame.menuState = 10;
        }
        else {
            if (this.fromTimeout) {
                this.fromTimeout = false;
            }
            BubbleGunGame.menuState = 0;
        }
        BubbleGunGame.gameState = 4;
        this.menu = new CarouselMenu(getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
        this.menu.attachTo(this.world);
        this.animateMenuIn();
        boolean done = false;
        double bobPhase = 0.0;
        // sprite3D is the shadow child of the selected item; it bobs until the selection changes
        // or 300 frames pass.
        Sprite3D sprite3D = (Sprite3D)this.menu.shadowGroup.getChild(this.menu.selectedIndex);
        float[] translation = GraphicsHelper.getTranslation(sprite3D);
        int frames = 0;
        this.inputLocked = true;
        while (!done) {
            final int selection = this.handleMenuSelect();
            // Same bobbing as in the pause menu, with half the amplitude and a double phase
            // counter.
            sprite3D.translate(0.0f, (float)(-0.15f * Math.sin(bobPhase++ % 360.0)), 0.0f);
            if (++frames == 300) {
                frames = 0;
                this.needsRedraw = true;
            }
            if (this.needsRedraw) {
                this.needsRedraw = false;
                GraphicsHelper.setTranslation(sprite3D, translation[0], translation[1], translation[2]);
                sprite3D = (Sprite3D)this.menu.shadowGroup.getChild(this.menu.selectedIndex);
                translation = GraphicsHelper.getTranslation(sprite3D);
                bobPhase = 0.0;
            }
            if (selection != -1) {
                this.needsRedraw = true;
                done = this.handleMenuAction(selection);
            }
            if (!done && this.menu.bubbleGroup != null) {
                this.menu.bubbleGroup.postRotate(15.0f, 0.0f, 1.0f, 0.0f);
            }
            this.renderFrameDelayed(130);
        }
        this.inputLocked = false;
    }
    
    /**
     * Looks up the label of each item of the current menuState in strings through menuTextKeys,
     * one label per entry of the row.
     */
    private String[] getMenuLabels() {
        final String[] array = new String[this.menuTextKeys[BubbleGunGame.menuState].length];
        for (int i = 0; i < array.length; ++i) {
            array[i] = BubbleGunGame.strings[this.menuTextKeys[BubbleGunGame.menuState][i]];
        }
        return array;
    }
    
    /**
     * selection −2 means back; any other selection is an item index. Returns true only to leave
     * the menu loop: start game (action 0), back in pause state 9, or a quit confirmed from the
     * pause menu.
     */
    private boolean handleMenuAction(final int selection) {
        if (selection == -2) {
            if (BubbleGunGame.menuState == 0 || BubbleGunGame.menuState == 10) {
                final int menuState = BubbleGunGame.menuState;
                this.clearMenu();
                this.menu.dispose();
                this.menu = null;
                if (this.confirmExit(BubbleGunGame.strings[27])) {
                    BubbleGunGame.midlet.destroyApp(true);
                }
                else {
                    this.menu.dispose();
                    this.menu = null;
                    BubbleGunGame.menuState = menuState;
                    this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
                    this.menu.attachTo(this.world);
                    this.animateMenuIn();
                    System.gc();
                }
                return false;
            }
            // In the pause flow, back from menus 3 and 5 returns to pause menu 9, back from 9
            // leaves the menu loop, and any other state rebuilds the same menu. Outside the pause
            // flow, menuNext gives the target.
            if (BubbleGunGame.quitRequested) {
                if (BubbleGunGame.menuState != 5 && BubbleGunGame.menuState != 3) {
                    if (BubbleGunGame.menuState == 9) {
                        return true;
                    }
                }
                else {
                    BubbleGunGame.menuState = 9;
                }
            }
            else {
                BubbleGunGame.menuState = this.menuNext[BubbleGunGame.menuState];
            }
            this.clearMenu();
            this.menu.dispose();
            this.menu = null;
            this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
            this.menu.attachTo(this.world);
            this.animateMenuIn();
            return false;
        }
        // The chosen item is acknowledged by three pulses of the group, scaled to 0.96 and back.
        float pulse = 0.96f;
        for (int i = 0; i < 3; ++i) {
            this.menu.bubbleGroup.scale(pulse, pulse, pulse);
            this.renderFrameDelayed(120);
            this.menu.bubbleGroup.scale(1.0f / pulse, 1.0f / pulse, 1.0f / pulse);
            this.renderFrameDelayed(120);
        }
        final int action = this.menuButtonActions[BubbleGunGame.menuState][selection];
        // Actions 13, 14 and 15, the items of menu 6, and action 2 all rebuild the menu at state
        // 2; the switch below has no case for them.
        if (action == 13 || action == 14 || action == 15 || action == 2) {
            this.menu.dispose();
            this.menu = null;
            System.gc();
            BubbleGunGame.menuState = 2;
            this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
            this.menu.attachTo(this.world);
            this.animateMenuIn();
        }
        switch (action) {
            // Actions 19 and 18 come from menu 10. They switch to menu 0 with sound off or on, and
            // 18 also starts the loop music at volume 70.
            case 19: {
                this.clearMenu();
                BubbleGunGame.menuState = 0;
                this.menu.dispose();
                this.menu = null;
                System.gc();
                this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
                this.menu.attachTo(this.world);
                this.animateMenuIn();
                this.sfxEnabled = false;
                break;
            }
            case 18: {
                this.clearMenu();
                BubbleGunGame.menuState = 0;
                this.menu.dispose();
                System.gc();
                this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
                this.menu.attachTo(this.world);
                this.animateMenuIn();
                this.sfxEnabled = true;
                BubbleGunGame.sound.volume = 70;
                playMusic(1, -1);
                break;
            }
            // Start game: the menu shrinks away, and returning true ends the menu loop.
            case 0: {
                this.clearMenu();
                this.menu.dispose();
                this.menu = null;
                System.gc();
                return true;
            }
            // Help: the menu is hidden while showCredits(1) runs, and its bubble group, which
            // clearMenu removed, is added back afterwards.
            case 1: {
                BubbleGunGame.useAltLabel = true;
                this.clearMenu();
                this.menu.setVisible(false);
                this.drawFrame();
                this.showCredits(1);
                this.menu.setVisible(true);
                this.world.addChild(this.menu.bubbleGroup);
                this.animateMenuIn();
                System.gc();
                break;
            }
            case 3: {
                // Credits: the same as help, with page 0 and the other footer label.
                BubbleGunGame.useAltLabel = false;
                this.clearMenu();
                this.menu.setVisible(false);
                this.showCredits(0);
                this.menu.setVisible(true);
                this.animateMenuIn();
                this.world.addChild(this.menu.bubbleGroup);
                System.gc();
                break;
            }
            // Quit: after a confirm from pause menu 9, resetLevel sets stopRequested and true goes
            // back to runPauseLoop; after a confirm from any other menu, the application is
            // destroyed. Declining rebuilds the menu the action came from.
            case 4: {
                final int menuState = BubbleGunGame.menuState;
                this.clearMenu();
                this.menu.dispose();
                this.menu = null;
                if (this.confirmExit(BubbleGunGame.strings[27])) {
                    if (menuState == 9) {
                        this.resetLevel();
                        return true;
                    }
                    BubbleGunGame.midlet.destroyApp(true);
                    break;
                }
                else {
                    BubbleGunGame.menuState = menuState;
                    this.menu.dispose();
                    this.menu = null;
                    this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, BubbleGunGame.menuState == 5, this);
                    this.menu.attachTo(this.world);
                    this.animateMenuIn();
                    break;
                }
            }
            // Opens menu 5 with the third CarouselMenu argument true, and applies the selected
            // item at once.
            case 7: {
                this.clearMenu();
                BubbleGunGame.menuState = 5;
                this.menu.dispose();
                this.menu = null;
                System.gc();
                this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, true, this);
                this.menu.attachTo(this.world);
                this.animateMenuIn();
                this.applyMenuOption();
                break;
            }
            // Opens menu 6, where turning the carousel sets the difficulty.
            case 8: {
                this.clearMenu();
                BubbleGunGame.menuState = 6;
                this.menu.dispose();
                this.menu = null;
                System.gc();
                this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
                this.menu.attachTo(this.world);
                this.animateMenuIn();
                break;
            }
        }
        return false;
    }
    
    /**
     * Shows a two-item confirm menu with the given text under menuState 12, then waits. Any
     * selection returns true only for item 0, and back returns false. The menu it creates stays in
     * the menu field for the caller to replace.
     */
    private boolean confirmExit(final String confirmText) {
        BubbleGunGame.confirmText = confirmText;
        BubbleGunGame.menuState = 12;
        this.menu = new CarouselMenu(new String[] { BubbleGunGame.strings[23], BubbleGunGame.strings[24] }, BubbleGunGame.graphicsUtil, false, this);
        this.menu.attachTo(this.world);
        this.animateMenuIn();
        Sprite3D sprite3D = (Sprite3D)this.menu.shadowGroup.getChild(this.menu.selectedIndex);
        float[] translation = GraphicsHelper.getTranslation(sprite3D);
        int bobPhase = 0;
        int frames = 0;
        while (true) {
            ++frames;
            final int selection = this.handleMenuSelect();
            if (selection == -2) {
                break;
            }
            if (selection != -1) {
                if (this.menu.selectedIndex == 0) {
                    return true;
                }
                return false;
            }
            else {
                sprite3D.translate(0.0f, (float)(-0.3f * Math.sin(bobPhase++ % 360)), 0.0f);
                if (frames == 300) {
                    frames = 0;
                    this.needsRedraw = true;
                }
                if (this.needsRedraw) {
                    this.needsRedraw = false;
                    GraphicsHelper.setTranslation(sprite3D, translation[0], translation[1], translation[2]);
                    sprite3D = (Sprite3D)this.menu.shadowGroup.getChild(this.menu.selectedIndex);
                    translation = GraphicsHelper.getTranslation(sprite3D);
                    bobPhase = 0;
                }
                if (this.menu.bubbleGroup != null) {
                    this.menu.bubbleGroup.postRotate(15.0f, 0.0f, 1.0f, 0.0f);
                }
                this.renderFrameDelayed(100);
            }
        }
        return false;
    }
    
    /**
     * Takes the spinning group out of the world. Then, over ten frames, it shrinks both groups and
     * each shadow child by 0.8 and turns them 36 degrees per frame, one full turn in all, down to
     * about 0.11 of their size.
     */
    private void clearMenu() {
        this.world.removeChild(this.menu.bubbleGroup);
        for (int i = 0; i < 10; ++i) {
            this.menu.mainGroup.scale(0.8f, 0.8f, 0.8f);
            this.menu.shadowGroup.scale(0.8f, 0.8f, 0.8f);
            for (int childCount = this.menu.shadowGroup.getChildCount(), j = 0; j < childCount; ++j) {
                this.menu.shadowGroup.getChild(j).scale(0.8f, 0.8f, 0.8f);
            }
            this.menu.mainGroup.postRotate(36.0f, 0.0f, 1.0f, 0.0f);
            this.menu.shadowGroup.postRotate(36.0f, 0.0f, 1.0f, 0.0f);
            this.renderFrameDelayed(120);
        }
    }
    
    /**
     * The reverse of clearMenu: ten frames of 1.25 scaling, the inverse of 0.8, with 36-degree
     * turns. A group shrunk by clearMenu and grown here ends at its starting size after one full
     * turn.
     */
    private void animateMenuIn() {
        float n = 1.25f;
        for (int i = 0; i < 10; ++i) {
            this.menu.mainGroup.scale(n, n, n);
            this.menu.shadowGroup.scale(n, n, n);
            for (int childCount = this.menu.shadowGroup.getChildCount(), j = 0; j < childCount; ++j) {
                this.menu.shadowGroup.getChild(j).scale(n, n, n);
            }
            this.menu.mainGroup.postRotate(36.0f, 0.0f, 1.0f, 0.0f);
            this.menu.shadowGroup.postRotate(36.0f, 0.0f, 1.0f, 0.0f);
            this.renderFrameDelayed(120);
        }
    }
    
    /**
     * Applies volume item selectedIndex. Items 0 to 3 turn sound on at 17, 35, 52 or 70 and apply
     * that volume to the current sound; item 4 turns sound off and stops the current sound. For
     * items other than 4, loop music starts when nothing is playing.
     */
    private void applyMenuOption() {
        final int selectedIndex = this.menu.selectedIndex;
        switch (selectedIndex) {
            case 0: {
                this.sfxEnabled = true;
                BubbleGunGame.sound.volume = 17;
                BubbleGunGame.sound.setVolume(BubbleGunGame.sound.currentSound, BubbleGunGame.sound.volume);
                break;
            }
            case 1: {
                this.sfxEnabled = true;
                BubbleGunGame.sound.volume = 35;
                BubbleGunGame.sound.setVolume(BubbleGunGame.sound.currentSound, BubbleGunGame.sound.volume);
                break;
            }
            case 2: {
                this.sfxEnabled = true;
                BubbleGunGame.sound.volume = 52;
                BubbleGunGame.sound.setVolume(BubbleGunGame.sound.currentSound, BubbleGunGame.sound.volume);
                break;
            }
            case 3: {
                this.sfxEnabled = true;
                BubbleGunGame.sound.volume = 70;
                BubbleGunGame.sound.setVolume(BubbleGunGame.sound.currentSound, BubbleGunGame.sound.volume);
                break;
            }
            case 4: {
                this.sfxEnabled = false;
                try {
                    BubbleGunGame.sound.stop(BubbleGunGame.sound.currentSound);
                    BubbleGunGame.sound.stop(BubbleGunGame.sound.currentSound);
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
        }
        if (selectedIndex != 4 && !BubbleGunGame.sound.isPlaying()) {
            playMusic(1, -1);
        }
    }
    
    private int handleMenuSelect() {
        // Returns −1 for no input, −2 for back, or else the selected index. Every key taken is
        // cleared, so one press moves one item or acts once.
        if (BubbleGunGame.canvas.isLeftPressed() || BubbleGunGame.canvas.isRightPressed()) {
            this.needsRedraw = true;
            final boolean leftPressed = BubbleGunGame.canvas.isLeftPressed();
            BubbleGunGame.canvas.clearLeft();
            BubbleGunGame.canvas.clearRight();
            // 360 / itemCount is integer division before the cast, so seven items give 51 degrees
            // per item, not 51.43. i counts up while steps counts down, so this loop runs four
            // times, not eight. angle and steps shrink by the same fraction each pass, so angle /
            // steps stays at 360 / itemCount / 8. Every frame therefore turns by the same angle,
            // and the four frames add up to one item: with four items, 22.5 degrees × 4 = 90.
            float angle = (float)(360 / this.menu.itemCount);
            int steps = 8;
            // rotate the carousel by one item, slowing down towards the end
            for (int i = 0; i < steps; ++i) {
                this.menu.mainGroup.postRotate((leftPressed ? angle : -angle) / steps * 2.0f, 0.0f, 1.0f, 0.0f);
                this.menu.shadowGroup.postRotate((leftPressed ? angle : -angle) / steps * 2.0f, 0.0f, 1.0f, 0.0f);
                angle -= angle / steps;
                --steps;
                this.renderFrameDelayed(80);
            }
            if (leftPressed) {
                this.menu.selectNext();
            }
            else {
                this.menu.selectPrevious();
            }
            // Turning the carousel also applies the new item at once in menus 5, 6 and 7: the
            // volume, the difficulty set to the item index, and musicOn true only for item 0.
            switch (BubbleGunGame.menuState) {
                case 5: {
                    this.applyMenuOption();
                    break;
                }
                case 6: {
                    BubbleGunGame.difficulty = this.menu.selectedIndex;
                    break;
                }
                case 7: {
                    BubbleGunGame.musicOn = (this.menu.selectedIndex == 0);
                    break;
                }
            }
        }
        else if (BubbleGunGame.canvas.isActionA()) {
            // Action A selects, except in menu 5, where it means back.
            this.needsRedraw = true;
            BubbleGunGame.canvas.clearActionA();
            if (BubbleGunGame.menuState == 5) {
                return -2;
            }
            return this.menu.selectedIndex;
        }
        else if (BubbleGunGame.canvas.isFirePressed()) {
            // Fire selects, except in menus 3, 4, 5 and 7, where it means back.
            this.needsRedraw = true;
            BubbleGunGame.canvas.clearFire();
            if (BubbleGunGame.menuState == 4 || BubbleGunGame.menuState == 3 || BubbleGunGame.menuState == 5 || BubbleGunGame.menuState == 7) {
                return -2;
            }
            return this.menu.selectedIndex;
        }
        else if (BubbleGunGame.canvas.isActionB()) {
            BubbleGunGame.canvas.clearActionB();
            this.needsRedraw = true;
            return -2;
        }
        return -1;
    }
    
    /**
     * Loads four MIDI resources into sound slots 1, 2, 3 and 5, each at volume 70. Slot 1 is
     * played with loop count −1 in the menus, slot 2 on firing, slot 3 on game over, and slot 5
     * when a flight stops.
     */
    private static void loadMusic() {
        BubbleGunGame.sound.volume = 70;
        BubbleGunGame.sound.loadSound(1, "/loops.mid", 1);
        BubbleGunGame.sound.setVolume(1, BubbleGunGame.sound.volume);
        BubbleGunGame.sound.loadSound(2, "/ball.mid", 1);
        BubbleGunGame.sound.setVolume(2, BubbleGunGame.sound.volume);
        BubbleGunGame.sound.loadSound(3, "/gameover.mid", 1);
        BubbleGunGame.sound.setVolume(3, BubbleGunGame.sound.volume);
        BubbleGunGame.sound.loadSound(5, "/placement.mid", 1);
        BubbleGunGame.sound.setVolume(5, BubbleGunGame.sound.volume);
    }
    
    /**
     * Restarts the slot from the beginning if it is already playing; any failure is ignored.
     */
    private static void playMusic(final int slot, final int loopCount) {
        try {
            if (BubbleGunGame.sound.isSoundPlaying(slot)) {
                BubbleGunGame.sound.stop(slot);
            }
            BubbleGunGame.sound.play(slot, BubbleGunGame.sound.volume, loopCount);
        }
        catch (Exception ex) {}
    }
    
    private static void stopMusic(final int slot) {
        try {
            BubbleGunGame.sound.stop(slot);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Takes the game nodes out of the world as runPauseLoop does, returns to gameState 4 and
     * menuState 0 with loop music if sound is on, and resets the camera for the menu. A menu for
     * state 0 is created and disposed straight away, then resetLevel runs.
     */
    private void exitGame() {
        BubbleGunGame.canvas.clearAll();
        this.grid.detach();
        this.cannon.detachAll();
        this.world.removeChild(this.bubbleGroup);
        try {
            this.nextCannon.detachAll();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.world.removeChild(this.nextSprite);
        BubbleGunGame.gameState = 4;
        if (this.sfxEnabled) {
            playMusic(1, -1);
        }
        BubbleGunGame.background.setImage(null);
        BubbleGunGame.background.setColor(0);
        BubbleGunGame.menuState = 0;
        this.menu = new CarouselMenu(this.getMenuLabels(), BubbleGunGame.graphicsUtil, false, this);
        this.menu.attachTo(this.world);
        this.resetCameraForMenu();
        this.menu.dispose();
        this.menu = null;
        this.resetLevel();
        this.inputLocked = false;
    }
    
    static {
        // Static defaults: the first level is 1, the strings table has 512 slots, and
        // languageCodes lists the six language files probed in order. upVector (0, −1, 0) is the
        // normal of the horizontal aim plane, and the credits scroll at 2 pixels per frame, up to
        // 5.
        freeLookMode = false;
        BubbleGunGame.level = 1;
        BubbleGunGame.levelWon = false;
        BubbleGunGame.gameState = -1;
        BubbleGunGame.score = 0;
        BubbleGunGame.difficulty = 0;
        BubbleGunGame.musicOn = true;
        BubbleGunGame.minClusterSize = 0;
        BubbleGunGame.paused = false;
        BubbleGunGame.quitRequested = false;
        BubbleGunGame.strings = new String[512];
        BubbleGunGame.languageCodes = new String[] { "e", "i", "f", "p", "s", "d" };
        BubbleGunGame.levelTimeBudget = 0.0f;
        BubbleGunGame.focusPoint = null;
        BubbleGunGame.upVector = new float[] { 0.0f, -1.0f, 0.0f };
        BubbleGunGame.inTransition = false;
        BubbleGunGame.cameraSwingingBack = false;
        BubbleGunGame.backgroundImages = new Image2D[4];
        BubbleGunGame.startTime = 0L;
        BubbleGunGame.messageTicks = 0;
        BubbleGunGame.messageShown = false;
        BubbleGunGame.menuState = 0;
        BubbleGunGame.graphicsUtil = null;
        BubbleGunGame.useAltLabel = true;
        BubbleGunGame.confirmText = "";
        BubbleGunGame.creditLines = null;
        BubbleGunGame.creditsScrolling = false;
        BubbleGunGame.creditsSpeedBase = 2;
        BubbleGunGame.creditsSpeedMax = 5;
        BubbleGunGame.creditsSpeed = BubbleGunGame.creditsSpeedBase;
    }
}
