/*
 * Runs a one-on-one fighting game on a MIDP Canvas, together with its menus and a time-limited
 * registration-code flow. A thread started by start() loops in run(). Each pass calls tick(),
 * which picks one screen method by the integer state; that method draws into an off-screen image,
 * and repaint() then copies the image to the display. The key callbacks never act directly: they
 * only latch keyAction and keyHeld, which the screen methods read and set back to 0 once they use
 * them. Registration values such as step, secret and entered digits, time and count live in static
 * fields of DragonFury and are kept through its loadSettings and saveSettings. Fights run through
 * levels 1 to 16, each with a backdrop, a weather effect chosen by stageType, and an enemy whose
 * choice odds tighten as the level rises.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
extends Canvas
implements Runnable {
    Display display;
    int width;
    int height;
    Font smallFont;
    Font largeFont;
    /**
     * Off-screen image that every screen method draws into; paint only copies it to the display.
     */
    Image buffer;
    Graphics bufferGraphics;
    /**
     * One generator shared by randomInt and by the direct nextInt calls in the fight, particle and
     * lightning code.
     */
    static Random random = new Random();
    /**
     * Set by stop(); run() reads it once per frame and leaves its loop when it is true.
     */
    boolean stopped;
    Thread thread;
    int centerX;
    int centerY;
    Image background;
    Image backdropSource;
    static DragonFury game;
    /**
     * Fifteen-character buffer that the constructor overwrites one character at a time; its text
     * becomes DragonFury.deviceId.
     */
    static StringBuffer imei = new StringBuffer("000000000000000");
    /**
     * X of the scrolling help text on the info screen. It starts at the right edge and moves 2 px
     * left per tick.
     */
    int marqueeX;
    /**
     * bgX, bgY and bottomY are set to 0, 0 and height by initScreen. The backdrop, the menu label,
     * the timer and the lightning limit are placed relative to them.
     */
    int bgX;
    int bgY;
    int bottomY;
    /**
     * Milliseconds run() sleeps per frame. It is 20 normally, is lowered to 17, 15, 12 and 10 on
     * levels 13 to 16, and is set back to 20 by the main menu.
     */
    int frameDelay;
    /**
     * Screen selector read by tick: 0 main menu, 1 level intro, 2 fight, 4 game over, 6 info, 7
     * final win, 8 round won, 9 registration steps, 10 download offer, 11 registration status, 12
     * code entry, 50 round lost.
     */
    int state;
    /**
     * Frame counter shared by the final win screen, which leaves after 201 frames, and the
     * game-over screen, which leaves after 301; each resets it to 0 on leaving.
     */
    int stateTimer;
    /**
     * Counts frames on the level intro; at the 61st frame the level is prepared and the fight
     * starts.
     */
    int loadTimer;
    /**
     * Main-menu item from 0 to 4, in the order New Game, Info, Registration, Download, Exit.
     */
    int menuIndex;
    String siteUrl = "www.games.example";
    String newGameLabel = "New Game";
    String infoLabel = "Info";
    String winText = "You Win";
    String gameOverText = "Game Over";
    String exitLabel = "Exit";
    String scrollText = "Fighting game between fantasy characters. It includes awesome special moves and cool atmospheric effects. Keys:'2' - JUMP, '4' - LEFT, '6' - RIGHT, '8' - DOWN, '5' - FIRE.";
    String downloadLabel = "Download";
    /**
     * Frames shown so far of the round-won or round-lost text; both leave after 61 frames and
     * reset it.
     */
    int messageTimer = 0;
    String loseText = "You Lose";
    String levelPrefix = "Level ";
    String congratsText = "Congratulations";
    String finishText = "You have completed the game";
    /**
     * Incremented each time a selected row is drawn; the ">" cursor shows only on even values, so
     * it blinks every other frame.
     */
    int blinkCounter = 0;
    /**
     * Row selected on the download screen: 0 is Yes and 1 is No.
     */
    int yesNoIndex = 0;
    int colorWhite = 0xFFFFFF;
    int colorRed = 0xFF0000;
    int colorYellow = 0xFFFF00;
    int colorCream = 0xFFFFCF;
    int colorOrange = 0xFFB300;
    int colorBorder = 0xFFFFFF;
    int colorBlue = 0xCFCFFF;
    String cursorText = ">";
    String noLabel = "No";
    String yesLabel = "Yes";
    String connectPrompt = "Do you want to connect to";
    String siteName = "games.example wap site";
    String downloadPrompt = "to download other cool";
    String contentsPrompt = "mobile contents?";
    String freeCodePrompt = "To get a FREE RegCode";
    String playPrompt = "and to play for the next";
    String visitPrompt = "2 hours please visit";
    String sitePrompt = "our mobile site.";
    String step1Label = "STEP 1: Visit our site";
    String step2Label = "STEP 2: Get RegCode";
    String step3Label = "STEP 3: Insert RegCode";
    String regStatusLabel = "Registration Status:";
    String registeredLabel = "Registered";
    String unregisteredLabel = "Unregistered";
    String registerAgainLabel = "Please register again!";
    String insertCodeLabel = "Insert your RegCode:";
    String backLabel = "Back";
    String okLabel = "OK";
    String registrationTitle = "Registration";
    /**
     * 1 when checkRegistration last accepted the entered code, otherwise 0. It gates New Game, and
     * it decides whether leaving the game stores a fresh registrationTime.
     */
    int registered = 0;
    int codeCursor = 0;
    /**
     * Selected row on the registration-steps screen. It is kept between 0 and
     * DragonFury.registrationStep, so a step becomes selectable only after the one before it has
     * been run.
     */
    int stepCursor = 0;
    /**
     * Current fight level. It goes from 1 to 16; reaching 17 after a won round shows the final win
     * screen.
     */
    int levelNumber;
    /**
     * Last key action latched by the key callbacks: a Canvas game action, -6 for the left soft
     * key, -7 for the right soft key or '#', or 40000 plus a digit on the code-entry screen.
     * Handlers set it to 0 once they act, so one press gives one step.
     */
    int keyAction = 0;
    /**
     * True from keyPressed, and from keyRepeated for the direction keys, until keyReleased. Most
     * handlers require it, so a key that has been released no longer acts through them.
     */
    boolean keyHeld = false;
    /**
     * Elapsed seconds since registrationTime plus a fixed offset; it is computed and tested only
     * by checkRegistration.
     */
    long dayCount;
    /**
     * Platform key codes for the left and right soft keys, filled in by detectSoftKeys and
     * compared against raw key codes in keyPressed.
     */
    int softKeyLeft;
    int softKeyRight;
    Image leftIcon;
    Image rightIcon;
    /**
     * Fighter sprites indexed by animation frame. The frameSeq arrays and the fixed indices in
     * drawBattle select from these arrays.
     */
    Image[] playerFrames;
    Image[] enemyFrames;
    int playerX = 0;
    int playerY = 0;
    int enemyX = 0;
    int enemyY = 0;
    /**
     * Weather on the fight screen: 1 snow, 2 rain, 3 lightning with screen flashes, and any other
     * value none. It is chosen when a round is won.
     */
    int stageType;
    /**
     * Count how many times in a row one kind of attack was started; starting a different kind
     * resets the other two. chooseEnemyAction compares them with its comboLimit.
     */
    int punchCombo = 0;
    int kickCombo = 0;
    int jumpAttackCombo = 0;
    /**
     * Random bound drawn from 0 to centerX-1 whenever the enemy starts to advance or retreat, and
     * compared against enemyFrameTimer while it moves.
     */
    int randomRange;
    /**
     * Countdown shown at the top of the fight; prepareLevel sets it to 60, and it drops by one
     * each time more than 1000 ms pass after lastTickMillis.
     */
    int secondsLeft;
    long lastTickMillis;
    int leftIconX;
    int rightIconX;
    int iconY;
    /**
     * Health-bar geometry from initScreen. The left bar grows right from leftBarX; the right bar
     * is kept flush with the right end of its slot.
     */
    int leftBarX;
    int rightBarX;
    int barY;
    int barMaxWidth;
    /**
     * Both start at barMaxWidth, so health is measured in bar pixels; the bars are drawn exactly
     * this wide.
     */
    int playerHealth;
    int enemyHealth;
    /**
     * Health lost per completed knock-back, set to barMaxWidth / 20, so about twenty hits empty a
     * bar.
     */
    int damageStep;
    /**
     * Frame timers and indices for the fighter animations; each state branch in drawBattle
     * advances them in its own way.
     */
    int playerFrameTimer = 0;
    int playerFrameIndex = 0;
    int enemyFrameTimer = 0;
    int enemyFrameIndex = 0;
    /**
     * Positions in riseOffsets for the player and enemy jumps; both are reset to 0 when the jump
     * ends.
     */
    int playerRiseIndex = 0;
    int enemyRiseIndex = 0;
    /**
     * Ticks per frame for the animations driven by a modulo test, which are the enemy walk and the
     * player jump attack.
     */
    int frameStep = 3;
    /**
     * Player animation state: 0 idle, 1 crouch, 2 jump, 3 standing attack, 4 crouching attack, 5
     * jumping attack, 6 walk left, 7 walk right, 8 knocked back.
     */
    int playerActionState = 0;
    /**
     * Enemy animation state: 0 idle, 2 jump, 3 and 4 strikes, 5 jump with strike, 6 advance, 7
     * retreat, 8 knocked back; chooseEnemyAction sets it.
     */
    int enemyActionState = 0;
    /**
     * Frame-index cycles for looping animations, read modulo 4 as an index into playerFrames or
     * enemyFrames; frameSeqCombo has three entries and is indexed directly.
     */
    int[] frameSeqIdle = new int[]{0, 1, 2, 1};
    int[] frameSeqStep = new int[]{7, 8, 9, 0};
    int[] frameSeqBack = new int[]{0, 9, 8, 7};
    int[] frameSeqEnemy = new int[]{8, 9, 10, 9};
    int[] frameSeqCombo = new int[]{10, 11, 4};
    /**
     * Y offsets that trace a jump arc over 13 steps, highest at index 6 (-49); each value is added
     * to the ground y.
     */
    int[] riseOffsets = new int[]{-20, -28, -36, -42, -46, -48, -49, -48, -46, -42, -36, -28, -20};
    /**
     * Y offsets for the knock-back hop; drawBattle uses only indices 0 to 4.
     */
    int[] knockbackOffsets = new int[]{-4, -8, -12, -12, -8, -4};
    int enemyKnockbackIndex;
    int playerKnockbackIndex;
    /**
     * Horizontal distance from the player's reach to the enemy, recomputed every fight frame; a
     * negative value means the fighters are in contact.
     */
    int gapX = 0;
    /**
     * How many particle indices may come back at the top after falling off the bottom. It grows by
     * particleSpeed each frame up to particleCount.
     */
    int revealCount;
    /**
     * Number of snow and of rain particles, set to half the screen width.
     */
    int particleCount;
    int particleSpeed;
    /**
     * Snow particles: position, horizontal drift, grey colour and whether the flake is drawn.
     */
    int[] snowX;
    int[] snowY;
    int[] snowDX;
    int[] snowColor;
    boolean[] snowAlive;
    /**
     * Rain particles: position, fall speed, grey colour and whether the drop is drawn.
     */
    int[] rainX;
    int[] rainY;
    int[] rainSpeed;
    int[] rainColor;
    boolean[] rainAlive;
    /**
     * X of each lightning branch per screen row; -1 marks a row where that branch is absent.
     */
    int[] boltLeftX;
    int[] boltMidX;
    int[] boltRightX;
    /**
     * Rows at or below this y are never drawn by drawLightning, which keeps the bolt off the
     * bottom eighth of the screen.
     */
    int boltLimitY;

    /**
     * The order of these steps matters. Registration fields are zeroed, a device id is built, and
     * only then are stored settings loaded. Secret digits are created if none were loaded, the
     * code is checked, and images and fonts are loaded. initScreen runs last because it reads the
     * icon widths.
     */
    public GameScreen(Display display, DragonFury midlet) {
        game = midlet;
        this.display = display;
        // Clears the shared registration fields before loadSettings, so any field it leaves alone
        // starts at 0.
        DragonFury.registrationStep = 0;
        DragonFury.codeDigit1 = 0;
        DragonFury.codeDigit2 = 0;
        DragonFury.codeDigit3 = 0;
        DragonFury.secretDigit1 = 0;
        DragonFury.secretDigit2 = 0;
        DragonFury.secretDigit3 = 0;
        this.dayCount = 0L;
        DragonFury.registrationTime = System.currentTimeMillis();
        // Builds the device id as '3', '5' and then 13 random digits; randomInt(10) + 48 is a
        // character from '0' to '9'.
        imei.setCharAt(0, '3');
        imei.setCharAt(1, '5');
        for (int i = 2; i < 15; ++i) {
            imei.setCharAt(i, (char)(this.randomInt(10) + 48));
        }
        DragonFury.deviceId = imei.toString();
        midlet.loadSettings();
        // Three zero secret digits count as never generated. Each new digit mixes a random digit
        // with one digit of the device id; for example 7 plus the character '5' gives (7 + 5) % 10
        // = 2.
        if (DragonFury.secretDigit1 == 0 && DragonFury.secretDigit2 == 0 && DragonFury.secretDigit3 == 0) {
            DragonFury.secretDigit1 = (this.randomInt(10) + (DragonFury.deviceId.charAt(14) - 48)) % 10;
            DragonFury.secretDigit2 = (this.randomInt(10) + (DragonFury.deviceId.charAt(12) - 48)) % 10;
            DragonFury.secretDigit3 = (this.randomInt(10) + (DragonFury.deviceId.charAt(13) - 48)) % 10;
        }
        // Sets registered from the loaded digits and time before the first screen is chosen.
        this.checkRegistration();
        this.stepCursor = DragonFury.registrationStep;
        try {
            // Title backdrop; a failed load is swallowed and leaves backdropSource unchanged.
            this.backdropSource = Image.createImage("/t");
        }
        catch (Exception exception) {
            // empty catch block
        }
        this.enemyFrames = new Image[11];
        this.playerFrames = new Image[13];
        try {
            this.leftIcon = Image.createImage("/i1");
            this.rightIcon = Image.createImage("/i2");
            this.playerFrames[0] = Image.createImage("/m1");
            this.playerFrames[1] = Image.createImage("/m2");
            this.playerFrames[2] = Image.createImage("/m3");
            this.playerFrames[3] = Image.createImage("/m4");
            this.playerFrames[4] = Image.createImage("/m5");
            this.playerFrames[5] = Image.createImage("/m6");
            // Index 6 is loaded from /m13, so from index 7 the player index no longer matches the
            // resource number.
            this.playerFrames[6] = Image.createImage("/m13");
            this.playerFrames[7] = Image.createImage("/m7");
            this.playerFrames[8] = Image.createImage("/m8");
            this.playerFrames[9] = Image.createImage("/m9");
            this.playerFrames[10] = Image.createImage("/m10");
            this.playerFrames[11] = Image.createImage("/m11");
            this.playerFrames[12] = Image.createImage("/m12");
            this.enemyFrames[0] = Image.createImage("/d1");
            this.enemyFrames[1] = Image.createImage("/d2");
            this.enemyFrames[2] = Image.createImage("/d3");
            this.enemyFrames[3] = Image.createImage("/d4");
            this.enemyFrames[4] = Image.createImage("/d5");
            this.enemyFrames[5] = Image.createImage("/d6");
            this.enemyFrames[6] = Image.createImage("/d7");
            this.enemyFrames[7] = Image.createImage("/d8");
            this.enemyFrames[8] = Image.createImage("/d9");
            this.enemyFrames[9] = Image.createImage("/d10");
            this.enemyFrames[10] = Image.createImage("/d11");
        }
        catch (Exception exception) {
            // empty catch block
        }
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.frameDelay = 20;
        this.stateTimer = 0;
        // A registration left part way through at the last exit reopens directly on the
        // registration-steps screen, with the cursor on the saved step.
        if (DragonFury.registrationStep == 0) {
            this.state = 0;
        } else {
            this.stepCursor = DragonFury.registrationStep;
            this.state = 9;
        }
        this.loadTimer = 0;
        this.menuIndex = 0;
        this.detectSoftKeys();
        // Must follow the icon loads, since it reads leftIcon and rightIcon widths to lay out the
        // health bars.
        this.initScreen();
        this.stopped = false;
    }

    /**
     * Rebuilds the off-screen buffer and all size-based layout from the canvas's current size. It
     * is called from the constructor and again when run() starts, and it calls initParticles
     * because the particle arrays are sized from width and height.
     */
    final void initScreen() {
        this.buffer = null;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
        this.centerX = this.width >> 1;
        this.centerY = this.height >> 1;
        this.bgX = 0;
        this.bgY = 0;
        this.bottomY = this.height;
        this.marqueeX = this.width;
        // Example: width 176 and a 20 px icon give (88 - 14 - 20) = 54 px of bar.
        this.barMaxWidth = (this.width >> 1) - 14 - this.leftIcon.getWidth();
        this.leftBarX = this.leftIcon.getWidth();
        // With the same numbers, rightBarX = 176 - 54 - 1 - 20 = 101, so the right bar ends one
        // pixel before the right icon.
        this.rightBarX = this.width - this.barMaxWidth - 1 - this.rightIcon.getWidth();
        this.barY = 7;
        this.leftIconX = 0;
        this.rightIconX = this.width - this.rightIcon.getWidth();
        this.iconY = 1;
        this.initParticles();
    }

    /**
     * Anchor 20 is TOP | LEFT, so the buffer lands at the canvas origin.
     */
    protected final void paint(Graphics g) {
        if (this.buffer != null) {
            g.drawImage(this.buffer, 0, 0, 20);
        }
    }

    final void stop() {
        this.stopped = true;
    }

    /**
     * Makes this canvas current, then starts the game thread if it is not already running; any
     * exception is ignored.
     */
    final void start() {
        try {
            this.display.setCurrent(this);
            if (this.thread == null) {
                this.thread = new Thread(this);
            }
            if (!this.thread.isAlive()) {
                this.thread.start();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Called once per frame by run(). A held left soft key exits the game from any screen;
     * otherwise exactly one screen method runs for the current state.
     */
    final void tick() {
        if (this.keyHeld && this.keyAction == -6) {
            // An unregistered exit stores the current time as registrationTime before saving.
            if (this.registered == 0) {
                DragonFury.registrationTime = System.currentTimeMillis();
                game.saveSettings();
            }
            game.exitGame();
        }
        if (this.state == 0) {
            this.showMainMenu();
            return;
        }
        if (this.state == 1) {
            this.showLevelIntro();
            return;
        }
        if (this.state == 6) {
            this.showInfoScreen();
            return;
        }
        if (this.state == 2) {
            this.playLevel();
            return;
        }
        if (this.state == 7) {
            this.showWin();
            return;
        }
        if (this.state == 8) {
            // Draws over the last fight frame without clearing it, so the frozen fight stays
            // behind the text.
            this.drawOutlinedText(this.winText, this.largeFont, 0, 0xFFFFFF, this.centerX, this.centerY - (this.largeFont.getHeight() >> 1), 17);
            // The post-increment test passes on the 61st frame in this state.
            if (this.messageTimer++ == 60) {
                this.messageTimer = 0;
                this.levelNumber++;
                // Picks the weather for the next level. For example, level 4 gets snow (1), level
                // 5 rain (2), level 6 lightning (3) and level 12 none (0).
                if (this.levelNumber == 12) {
                    this.stageType = 0;
                } else if (this.levelNumber == 4 || this.levelNumber == 7 || this.levelNumber == 10) {
                    this.stageType = 1;
                } else if (this.levelNumber == 2 || this.levelNumber == 5 || this.levelNumber == 8) {
                    this.stageType = 2;
                } else {
                    this.stageType = 3;
                }
                // Tested after levelNumber has been advanced, so winning level 16 ends the game.
                if (this.levelNumber == 17) {
                    this.keyAction = 0;
                    this.state = 7;
                    return;
                }
                this.state = 1;
                return;
            }
        } else {
            if (this.state == 50) {
                // Shown for 61 frames over the frozen fight, then hands over to the game-over
                // screen.
                this.drawOutlinedText(this.loseText, this.largeFont, 0, 0xFFFFFF, this.centerX, this.centerY - (this.largeFont.getHeight() >> 1), 17);
                if (this.messageTimer++ == 60) {
                    this.messageTimer = 0;
                    this.keyAction = 0;
                    this.state = 4;
                    return;
                }
            } else {
                if (this.state == 4) {
                    this.showGameOver();
                    return;
                }
                if (this.state == 10) {
                    this.showDownloadScreen();
                    return;
                }
                if (this.state == 9) {
                    this.showRegisterSteps();
                    return;
                }
                if (this.state == 11) {
                    this.showRegStatus();
                    return;
                }
                if (this.state == 12) {
                    this.showRegCodeEntry();
                }
            }
        }
    }

    /**
     * Asks the MIDlet to open url with platformRequest, and ends the application either way. When
     * the platform name starts with "No", the app is torn down before the request; otherwise it is
     * torn down after it.
     */
    final void openUrl(String url) {
        String platform = System.getProperty("microedition.platform");
        if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o') {
            this.exitApp();
            try {
                game.platformRequest(url);
                return;
            }
            catch (ConnectionNotFoundException error) {
                error.printStackTrace();
                return;
            }
        }
        try {
            game.platformRequest(url);
        }
        catch (ConnectionNotFoundException error) {
            error.printStackTrace();
        }
        this.exitApp();
    }

    /**
     * Removes the displayable, then calls destroyApp and notifyDestroyed on the MIDlet.
     */
    private final void exitApp() {
        this.display.setCurrent(null);
        game.destroyApp(false);
        game.notifyDestroyed();
    }

    /**
     * Final screen after level 16. After 201 frames it reloads and rescales the title backdrop and
     * returns to the main menu.
     */
    final void showWin() {
        this.bufferGraphics.setColor(0xFF0000);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.bufferGraphics.setFont(this.largeFont);
        this.bufferGraphics.setColor(0xFFFF00);
        this.bufferGraphics.drawString(this.congratsText, this.centerX, this.centerY - (this.largeFont.getHeight() >> 1), 17);
        this.bufferGraphics.setFont(this.smallFont);
        this.bufferGraphics.setColor(0xFFFFFF);
        this.bufferGraphics.drawString(this.finishText, this.centerX, this.centerY + (this.largeFont.getHeight() >> 1), 17);
        if (this.stateTimer++ == 200) {
            this.keyAction = 0;
            try {
                this.backdropSource = Image.createImage("/t");
            }
            catch (Exception exception) {
                // empty catch block
            }
            this.background = this.scaleImage(this.backdropSource, this.width, this.height, 1);
            this.stateTimer = 0;
            this.keyAction = 0;
            this.state = 0;
        }
    }

    /**
     * Shows Game Over until FIRE is held or 301 frames have passed, then restores the title
     * backdrop and opens the main menu.
     */
    final void showGameOver() {
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.drawOutlinedText(this.gameOverText, this.largeFont, 0, 0xFFFFFF, this.centerX, this.centerY - (this.largeFont.getHeight() >> 1), 17);
        // && binds tighter than ||, so the timer is counted only on frames when FIRE is not held.
        if (this.keyHeld && this.keyAction == FIRE || this.stateTimer++ == 300) {
            try {
                this.backdropSource = Image.createImage("/t");
            }
            catch (Exception exception) {
                // empty catch block
            }
            this.background = this.scaleImage(this.backdropSource, this.width, this.height, 1);
            this.stateTimer = 0;
            this.keyAction = 0;
            this.state = 0;
        }
    }

    /**
     * The registration screen. The cursor stepCursor moves between 0 and registrationStep with UP
     * and DOWN, and FIRE runs the selected step.
     */
    final void showRegisterSteps() {
        int color;
        if (this.keyHeld) {
            if (this.keyAction == UP) {
                this.keyAction = 0;
                if (this.stepCursor > 0) {
                    --this.stepCursor;
                }
            } else if (this.keyAction == DOWN) {
                this.keyAction = 0;
                if (this.stepCursor < DragonFury.registrationStep) {
                    ++this.stepCursor;
                }
            }
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, 1);
        // Vertical gradient: row y gets red and green equal to y, capped at 255, and blue 200 +
        // y/4, also capped. For example, row 100 is (100, 100, 225).
        for (int y = 0; y < this.height; ++y) {
            int red = y > 255 ? 255 : y;
            int green = y > 255 ? 255 : y;
            int blue = 200 + (y >> 2) > 255 ? 255 : 200 + (y >> 2);
            this.bufferGraphics.setColor(red, green, blue);
            this.bufferGraphics.fillRect(0, y, this.width, y);
        }
        int lineHeight = this.smallFont.getHeight() + 2;
        int indent = this.smallFont.stringWidth(this.cursorText) + 4;
        int y = 0;
        // The y += 2 inside the call draws the title at y = 2; the rule below it then sits at y =
        // 20, and the body starts at y = 30.
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.colorWhite, indent, y += 2, 20);
        this.bufferGraphics.setColor(this.colorBorder);
        this.bufferGraphics.drawLine(0, y += 18, this.width, y);
        y += 10;
        this.drawOutlinedText(this.freeCodePrompt, this.smallFont, 0, this.colorCream, indent, y, 20);
        this.drawOutlinedText(this.playPrompt, this.smallFont, 0, this.colorCream, indent, y += lineHeight, 20);
        this.drawOutlinedText(this.visitPrompt, this.smallFont, 0, this.colorCream, indent, y += lineHeight, 20);
        this.drawOutlinedText(this.sitePrompt, this.smallFont, 0, this.colorCream, indent, y += lineHeight, 20);
        y += lineHeight * 2;
        if (this.stepCursor == 0) {
            color = this.colorRed;
            // Each call pre-increments the counter, so the cursor is drawn only on every other
            // frame.
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorText, this.smallFont, 0, color, 1, y, 20);
            }
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                // The text before "imei=" is 49 characters long, so the 15 placeholder digits
                // occupy indices 49 to 63 and are overwritten below.
                StringBuffer url = new StringBuffer(new StringBuffer().append("http://www.games.example/wap/regj/step1.php?imei=123456789012345&id=j35&ref=").append(DragonFury.referrer).append("&rc=").append(DragonFury.registrationCount).toString());
                // replace the placeholder imei digits with the device id
                for (int i = 0; i < 15; ++i) {
                    url.setCharAt(49 + i, DragonFury.deviceId.charAt(i));
                }
                // The step is saved before openUrl, because openUrl ends the application; the next
                // launch then reads registrationStep 1 and opens this screen with step 2
                // selectable.
                DragonFury.registrationStep = 1;
                game.saveSettings();
                this.openUrl(url.toString());
            }
        } else {
            color = this.colorYellow;
        }
        this.drawOutlinedText(this.step1Label, this.smallFont, 0, color, indent, y, 20);
        y += lineHeight;
        if (this.stepCursor == 1) {
            color = this.colorRed;
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorText, this.smallFont, 0, color, 1, y, 20);
            }
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                // New secret digits are drawn and registrationTime is reset before the URL is
                // built, so the digits sent and the time window both belong to this visit.
                DragonFury.registrationStep = 2;
                this.regenerateCode();
                game.saveSettings();
                StringBuffer url = new StringBuffer(new StringBuffer().append("http://www.games.example/wap/regj/step2.php?imei=123456789012345&try=12345678&id=j35&ref=").append(DragonFury.referrer).append("&rc=").append(DragonFury.registrationCount).toString());
                for (int i = 0; i < 15; ++i) {
                    url.setCharAt(49 + i, DragonFury.deviceId.charAt(i));
                }
                // the "try" digits carry the secret digits mixed with random filler
                url.setCharAt(69, (char)(this.randomInt(10) + 48));
                // After "&try=" at indices 64 to 68 come eight digits at 69 to 76; secret digits
                // 2, 3 and 1 go at 70, 73 and 75, and the other five are random.
                url.setCharAt(70, (char)(DragonFury.secretDigit2 + 48));
                url.setCharAt(71, (char)(this.randomInt(10) + 48));
                url.setCharAt(72, (char)(this.randomInt(10) + 48));
                url.setCharAt(73, (char)(DragonFury.secretDigit3 + 48));
                url.setCharAt(74, (char)(this.randomInt(10) + 48));
                url.setCharAt(75, (char)(DragonFury.secretDigit1 + 48));
                url.setCharAt(76, (char)(this.randomInt(10) + 48));
                this.openUrl(url.toString());
            }
        } else {
            color = this.colorYellow;
        }
        this.drawOutlinedText(this.step2Label, this.smallFont, 0, color, indent, y, 20);
        y += lineHeight;
        if (this.stepCursor == 2) {
            color = this.colorRed;
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorText, this.smallFont, 0, color, 1, y, 20);
            }
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                // Step 3 rechecks the stored digits: a code that is already valid goes straight to
                // the status screen, and anything else goes to code entry.
                this.checkRegistration();
                if (this.registered == 1) {
                    this.state = 11;
                } else {
                    this.state = 12;
                }
            }
        } else {
            color = this.colorYellow;
        }
        this.drawOutlinedText(this.step3Label, this.smallFont, 0, color, indent, y, 20);
        this.drawBackButton();
        // The right soft key, or '#', leaves for the main menu without changing registrationStep.
        if (this.keyHeld && this.keyAction == -7) {
            this.keyAction = 0;
            this.state = 0;
        }
    }

    /**
     * Draws a bordered "Back" label in the bottom-right corner. Its size is measured with
     * smallFont, but the text uses whatever font the buffer Graphics last had; callers have just
     * drawn small-font text.
     */
    final void drawBackButton() {
        int lineHeight = this.smallFont.getHeight() - 2;
        int width = this.smallFont.stringWidth(this.backLabel);
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(this.width - width - 3, this.height - lineHeight - 3, width + 3, lineHeight + 3);
        this.bufferGraphics.setColor(0xFFFFFF);
        this.bufferGraphics.fillRect(this.width - width - 2, this.height - lineHeight - 2, width + 1, lineHeight + 1);
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.drawString(this.backLabel, this.width - width - 1, this.height - lineHeight - 1, 20);
    }

    /**
     * Code entry. codeCursor 0 to 2 select a digit and 3 selects OK. LEFT and RIGHT move between
     * them, and UP, DOWN and FIRE cycle the selected digit.
     */
    final void showRegCodeEntry() {
        int color;
        if (this.keyHeld) {
            if (this.keyAction == LEFT) {
                this.keyAction = 0;
                if (this.codeCursor > 0) {
                    --this.codeCursor;
                }
            } else if (this.keyAction == RIGHT) {
                this.keyAction = 0;
                if (this.codeCursor < 3) {
                    ++this.codeCursor;
                }
            } else if (this.keyAction >= 40000 && this.keyAction <= 40009) {
                switch (this.codeCursor) {
                    case 0: {
                        DragonFury.codeDigit1 = this.keyAction - 40000;
                        ++this.codeCursor;
                        break;
                    }
                    case 1: {
                        DragonFury.codeDigit2 = this.keyAction - 40000;
                        ++this.codeCursor;
                        break;
                    }
                    case 2: {
                        DragonFury.codeDigit3 = this.keyAction - 40000;
                        // At cursor 3 (OK) no case matches, so a digit key is only consumed.
                        ++this.codeCursor;
                    }
                }
                this.keyAction = 0;
            }
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, 1);
        for (int y = 0; y < this.height; ++y) {
            int red = y > 255 ? 255 : y;
            int green = y > 255 ? 255 : y;
            int blue = 200 + (y >> 2) > 255 ? 255 : 200 + (y >> 2);
            this.bufferGraphics.setColor(red, green, blue);
            this.bufferGraphics.fillRect(0, y, this.width, y);
        }
        int lineHeight = this.smallFont.getHeight() + 2;
        int indent = this.smallFont.stringWidth(this.cursorText) + 4;
        // Horizontal step between the three code digits: the width of "X" plus 4 px.
        int digitWidth = this.smallFont.stringWidth("X") + 4;
        int y = 0;
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.colorWhite, indent, y += 2, 20);
        this.bufferGraphics.setColor(this.colorBorder);
        this.bufferGraphics.drawLine(0, y += 18, this.width, y);
        y += 10;
        int currentX = indent;
        this.drawOutlinedText(this.insertCodeLabel, this.smallFont, 0, this.colorCream, currentX, y, 20);
        y += lineHeight;
        if (this.codeCursor == 0) {
            color = this.colorRed;
            if (this.keyHeld) {
                // DOWN or FIRE adds one and UP subtracts one, both modulo 10. For example, UP on 0
                // gives (0 - 1 + 10) % 10 = 9.
                if (this.keyAction == FIRE || this.keyAction == DOWN) {
                    this.keyAction = 0;
                    DragonFury.codeDigit1 = (DragonFury.codeDigit1 + 1) % 10;
                } else if (this.keyHeld && this.keyAction == UP) {
                    this.keyAction = 0;
                    DragonFury.codeDigit1 = (DragonFury.codeDigit1 - 1 + 10) % 10;
                }
            }
        } else {
            color = this.colorYellow;
        }
        this.drawOutlinedText(new StringBuffer().append((char)(DragonFury.codeDigit1 + 48)).toString(), this.smallFont, 0, color, currentX, y, 20);
        currentX += digitWidth;
        if (this.codeCursor == 1) {
            color = this.colorRed;
            if (this.keyHeld) {
                if (this.keyAction == FIRE || this.keyAction == DOWN) {
                    this.keyAction = 0;
                    DragonFury.codeDigit2 = (DragonFury.codeDigit2 + 1) % 10;
                } else if (this.keyAction == UP) {
                    this.keyAction = 0;
                    DragonFury.codeDigit2 = (DragonFury.codeDigit2 - 1 + 10) % 10;
                }
            }
        } else {
            color = this.colorYellow;
        }
        this.drawOutlinedText(new StringBuffer().append((char)(DragonFury.codeDigit2 + 48)).toString(), this.smallFont, 0, color, currentX, y, 20);
        currentX += digitWidth;
        if (this.codeCursor == 2) {
            color = this.colorRed;
            if (this.keyHeld) {
                if (this.keyAction == FIRE || this.keyAction == DOWN) {
                    this.keyAction = 0;
                    DragonFury.codeDigit3 = (DragonFury.codeDigit3 + 1) % 10;
                } else if (this.keyAction == UP) {
                    this.keyAction = 0;
                    DragonFury.codeDigit3 = (DragonFury.codeDigit3 - 1 + 10) % 10;
                }
            }
        } else {
            color = this.colorYellow;
        }
        this.drawOutlinedText(new StringBuffer().append((char)(DragonFury.codeDigit3 + 48)).toString(), this.smallFont, 0, color, currentX, y, 20);
        if (this.codeCursor == 3) {
            color = this.colorRed;
            // Unlike the other actions here, OK does not require keyHeld, so a FIRE latched by
            // keyReleased also confirms.
            if (this.keyAction == FIRE) {
                this.keyAction = 0;
                // The entered digits are saved before they are checked, so they are kept whether
                // or not they are accepted.
                game.saveSettings();
                this.checkRegistration();
                this.state = 11;
                this.codeCursor = 0;
            }
        } else {
            color = this.colorBlue;
        }
        // OK is placed four digit-widths to the right of the third digit.
        this.drawOutlinedText(this.okLabel, this.smallFont, 0, color, currentX + digitWidth * 4, y, 20);
        this.drawBackButton();
        if (this.keyHeld && this.keyAction == -7) {
            this.keyAction = 0;
            this.state = 0;
            this.codeCursor = 0;
        }
    }

    /**
     * Shows whether the last check accepted the code. FIRE returns to the main menu and restarts
     * the step sequence at step 1.
     */
    final void showRegStatus() {
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, 1);
        for (int y = 0; y < this.height; ++y) {
            int red = y > 255 ? 255 : y;
            int green = y > 255 ? 255 : y;
            int blue = 200 + (y >> 2) > 255 ? 255 : 200 + (y >> 2);
            this.bufferGraphics.setColor(red, green, blue);
            this.bufferGraphics.fillRect(0, y, this.width, y);
        }
        int lineHeight = this.smallFont.getHeight() + 2;
        int indent = this.smallFont.stringWidth(this.cursorText) + 4;
        int y = 0;
        this.drawOutlinedText(this.registrationTitle, this.smallFont, 0, this.colorWhite, indent, y += 2, 20);
        this.bufferGraphics.setColor(this.colorBorder);
        this.bufferGraphics.drawLine(0, y += 18, this.width, y);
        y += 10;
        this.drawOutlinedText(this.regStatusLabel, this.smallFont, 0, this.colorCream, indent, y, 20);
        y += lineHeight;
        if (this.registered == 0) {
            this.drawOutlinedText(this.unregisteredLabel, this.smallFont, 0, this.colorOrange, indent, y, 20);
            this.drawOutlinedText(this.registerAgainLabel, this.smallFont, 0, this.colorOrange, indent, y + lineHeight, 20);
        } else {
            this.drawOutlinedText(this.registeredLabel, this.smallFont, 0, this.colorRed, indent, y, 20);
        }
        this.drawOutlinedText(this.backLabel, this.smallFont, 0, this.colorRed, indent, y + lineHeight * 2, 20);
        if (this.keyHeld && this.keyAction == FIRE) {
            // A rejected code is cleared so that the next entry starts from 0 0 0.
            if (this.registered == 0) {
                DragonFury.codeDigit1 = 0;
                DragonFury.codeDigit2 = 0;
                DragonFury.codeDigit3 = 0;
            }
            this.keyAction = 0;
            this.state = 0;
            DragonFury.registrationStep = 0;
            this.stepCursor = 0;
            if (this.registered == 1) {
                // Each accepted registration raises the count that the registration and download
                // URLs send as rc.
                ++DragonFury.registrationCount;
            }
            game.saveSettings();
        }
    }

    /**
     * Two-row Yes/No prompt. Yes opens the download URL, which ends the application; No or the
     * right soft key returns to the main menu.
     */
    final void showDownloadScreen() {
        int color;
        if (this.keyHeld) {
            if (this.keyAction == UP) {
                this.keyAction = 0;
                if (this.yesNoIndex > 0) {
                    --this.yesNoIndex;
                }
            } else if (this.keyAction == DOWN) {
                this.keyAction = 0;
                if (this.yesNoIndex < 1) {
                    ++this.yesNoIndex;
                }
            }
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, 1);
        for (int y = 0; y < this.height; ++y) {
            int red = y > 255 ? 255 : y;
            int green = y > 255 ? 255 : y;
            int blue = 200 + (y >> 2) > 255 ? 255 : 200 + (y >> 2);
            this.bufferGraphics.setColor(red, green, blue);
            this.bufferGraphics.fillRect(0, y, this.width, y);
        }
        int lineHeight = this.smallFont.getHeight() + 2;
        int indent = this.smallFont.stringWidth(this.cursorText) + 4;
        int y = 0;
        this.drawOutlinedText(this.downloadLabel, this.smallFont, 0, this.colorWhite, indent, y += 2, 20);
        this.bufferGraphics.setColor(this.colorBorder);
        this.bufferGraphics.drawLine(0, y += 18, this.width, y);
        y += 10;
        this.drawOutlinedText(this.connectPrompt, this.smallFont, 0, this.colorCream, indent, y, 20);
        this.drawOutlinedText(this.siteName, this.smallFont, 0, this.colorCream, indent, y += lineHeight, 20);
        this.drawOutlinedText(this.downloadPrompt, this.smallFont, 0, this.colorCream, indent, y += lineHeight, 20);
        this.drawOutlinedText(this.contentsPrompt, this.smallFont, 0, this.colorCream, indent, y += lineHeight, 20);
        y += lineHeight;
        if (this.yesNoIndex == 0) {
            color = this.colorRed;
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorText, this.smallFont, 0, color, 1, y, 20);
            }
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                this.openUrl(new StringBuffer().append("http://www.games.example/wap.php?id=j35&ref=").append(DragonFury.referrer).append("&rc=").append(DragonFury.registrationCount).toString());
            }
        } else {
            color = this.colorYellow;
        }
        this.drawOutlinedText(this.yesLabel, this.smallFont, 0, color, indent, y, 20);
        y += lineHeight;
        if (this.yesNoIndex == 1) {
            color = this.colorRed;
            if (++this.blinkCounter % 2 == 0) {
                this.drawOutlinedText(this.cursorText, this.smallFont, 0, color, 1, y, 20);
            }
            if (this.keyHeld && this.keyAction == FIRE) {
                this.keyAction = 0;
                this.state = 0;
                this.yesNoIndex = 0;
            }
        } else {
            color = this.colorYellow;
        }
        this.drawOutlinedText(this.noLabel, this.smallFont, 0, color, indent, y, 20);
        this.drawBackButton();
        if (this.keyHeld && this.keyAction == -7) {
            this.keyAction = 0;
            this.state = 0;
            this.yesNoIndex = 0;
        }
    }

    /**
     * The title screen shows one menu label at a time, centred near the bottom. LEFT and RIGHT
     * cycle through the five items, and FIRE acts on the shown item.
     */
    final void showMainMenu() {
        this.frameDelay = 20;
        this.bufferGraphics.drawImage(this.background, this.bgX, this.bgY, 20);
        if (this.menuIndex == 0) {
            this.drawOutlinedText(new StringBuffer().append("<< ").append(this.newGameLabel).append(" >>").toString(), this.smallFont, 0, 0xFFFFFF, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        } else if (this.menuIndex == 1) {
            this.drawOutlinedText(new StringBuffer().append("<< ").append(this.infoLabel).append(" >>").toString(), this.smallFont, 0, 0xFFFFFF, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        } else if (this.menuIndex == 2) {
            this.drawOutlinedText(new StringBuffer().append("<< ").append(this.registrationTitle).append(" >>").toString(), this.smallFont, 0, 0xFFFFFF, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        } else if (this.menuIndex == 3) {
            this.drawOutlinedText(new StringBuffer().append("<< ").append(this.downloadLabel).append(" >>").toString(), this.smallFont, 0, 0xFFFFFF, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        } else if (this.menuIndex == 4) {
            this.drawOutlinedText(new StringBuffer().append("<< ").append(this.exitLabel).append(" >>").toString(), this.smallFont, 0, 0xFFFFFF, this.centerX, this.bottomY - this.smallFont.getHeight() - 2, 17);
        }
        if (this.keyHeld) {
            if (this.keyAction == LEFT) {
                this.keyAction = 0;
                // Wraps around; for example, LEFT from item 0 gives (0 - 1 + 5) % 5 = 4, which is
                // Exit.
                this.menuIndex = (this.menuIndex - 1 + 5) % 5;
            } else if (this.keyAction == RIGHT) {
                this.keyAction = 0;
                this.menuIndex = (this.menuIndex + 1) % 5;
            } else if (this.keyAction == FIRE && this.menuIndex == 0) {
                this.keyAction = 0;
                // New Game is offered only when registered; otherwise FIRE opens the registration
                // steps.
                if (this.registered == 0) {
                    this.state = 9;
                } else {
                    this.startNewGame();
                }
            } else if (this.keyAction == FIRE && this.menuIndex == 1) {
                this.keyAction = 0;
                this.state = 6;
            } else if (this.keyAction == FIRE && this.menuIndex == 2) {
                this.keyAction = 0;
                this.state = 9;
            } else if (this.keyAction == FIRE && this.menuIndex == 3) {
                this.keyAction = 0;
                this.state = 10;
            } else if (this.keyAction == FIRE && this.menuIndex == 4) {
                this.keyAction = 0;
                if (this.registered == 0) {
                    DragonFury.registrationTime = System.currentTimeMillis();
                    game.saveSettings();
                }
                game.exitGame();
            }
        }
    }

    /**
     * Shows the site address in a boxed label and scrolls the game description across the middle;
     * any direction key or a held FIRE returns to the menu.
     */
    final void showInfoScreen() {
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.bufferGraphics.drawImage(this.background, this.bgX, this.bgY, 20);
        this.bufferGraphics.setColor(0xFFFFFF);
        this.bufferGraphics.fillRect(this.centerX - (this.smallFont.stringWidth(this.siteUrl) >> 1) - 2, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1) - 3, this.smallFont.stringWidth(this.siteUrl) + 3, this.smallFont.getHeight() + 3);
        // 255 as an RGB value is pure blue, drawn inside a white border one pixel larger.
        this.bufferGraphics.setColor(255);
        this.bufferGraphics.fillRect(this.centerX - (this.smallFont.stringWidth(this.siteUrl) >> 1) - 1, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1) - 2, this.smallFont.stringWidth(this.siteUrl) + 1, this.smallFont.getHeight() + 1);
        this.bufferGraphics.setColor(0xFFFF00);
        this.bufferGraphics.drawString(this.siteUrl, this.centerX, this.centerY + (this.largeFont.getHeight() + 2) + (this.smallFont.getHeight() >> 1), 17);
        this.marqueeX -= 2;
        // The text restarts at the right edge once it has scrolled past its own width plus two
        // characters.
        if (this.marqueeX < -this.largeFont.stringWidth(new StringBuffer().append("xx").append(this.scrollText).toString())) {
            this.marqueeX = this.width;
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, this.centerY - (this.largeFont.getHeight() >> 1) - 2, this.width, this.largeFont.getHeight() + 2);
        this.bufferGraphics.setFont(this.largeFont);
        this.bufferGraphics.setColor(0xFFFFFF);
        this.bufferGraphics.drawString(this.scrollText, this.marqueeX, this.centerY - (this.largeFont.getHeight() >> 1), 20);
        this.bufferGraphics.setFont(this.smallFont);
        // Because && binds first, FIRE must be held, but any latched direction returns even after
        // its key was released.
        if (this.keyHeld && this.keyAction == FIRE || this.keyAction == LEFT || this.keyAction == RIGHT || this.keyAction == UP || this.keyAction == DOWN) {
            this.marqueeX = this.width;
            this.keyAction = 0;
            this.state = 0;
        }
    }

    /**
     * Draws the text eight times in outlineColor, offset by one pixel in every direction, and then
     * once in textColor, which gives a 1 px outline.
     */
    final void drawOutlinedText(String text, Font font, int outlineColor, int textColor, int x, int y, int anchor) {
        this.bufferGraphics.setFont(font);
        this.bufferGraphics.setColor(outlineColor);
        this.bufferGraphics.drawString(text, x - 1, y - 1, anchor);
        this.bufferGraphics.drawString(text, x - 1, y, anchor);
        this.bufferGraphics.drawString(text, x - 1, y + 1, anchor);
        this.bufferGraphics.drawString(text, x, y - 1, anchor);
        this.bufferGraphics.drawString(text, x, y + 1, anchor);
        this.bufferGraphics.drawString(text, x + 1, y - 1, anchor);
        this.bufferGraphics.drawString(text, x + 1, y, anchor);
        this.bufferGraphics.drawString(text, x + 1, y + 1, anchor);
        this.bufferGraphics.setColor(textColor);
        this.bufferGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Shows ten blank white frames, rebuilds the layout and the scaled title backdrop, and then
     * runs tick, repaint and sleep until stop() is called.
     */
    public final void run() {
        for (int i = 0; i < 10; ++i) {
            this.bufferGraphics.setColor(0xFFFFFF);
            this.bufferGraphics.fillRect(0, 0, this.width, this.height);
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (InterruptedException interruptedException) {}
        }
        // Rebuilt here because the canvas has now been made current, and its size may differ from
        // what the constructor saw.
        this.initScreen();
        this.background = this.scaleImage(this.backdropSource, this.width, this.height, 1);
        while (!this.stopped) {
            Runtime runtime = Runtime.getRuntime();
            // Asks for garbage collection whenever free heap falls below 5000 bytes.
            if (runtime.freeMemory() < 5000L) {
                runtime.gc();
            }
            this.tick();
            this.repaint();
            // serviceRepaints waits until the pending paint has finished, so the buffer is copied
            // before the next tick draws over it.
            this.serviceRepaints();
            try {
                Thread.sleep(this.frameDelay);
                continue;
            }
            catch (InterruptedException interruptedException) {
                continue;
            }
        }
    }

    /**
     * Latches the released key with keyHeld false. Handlers that require keyHeld then ignore it,
     * while the few that read keyAction alone still see it.
     */
    public final void keyReleased(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case LEFT: {
                this.keyAction = LEFT;
                this.keyHeld = false;
                break;
            }
            case RIGHT: {
                this.keyAction = RIGHT;
                this.keyHeld = false;
                break;
            }
            case DOWN: {
                this.keyAction = DOWN;
                this.keyHeld = false;
                break;
            }
            case UP: {
                this.keyAction = UP;
                this.keyHeld = false;
                break;
            }
            case FIRE: {
                this.keyAction = FIRE;
                this.keyHeld = false;
            }
        }
        // On the code-entry screen the digit keys 0 to 9 (key codes 48 to 57) become 40000 to
        // 40009, replacing any game action just set for the same key.
        if (this.state == 12) {
            if (keyCode == 48) {
                this.keyAction = 40000;
                this.keyHeld = false;
            } else if (keyCode == 49) {
                this.keyAction = 40001;
                this.keyHeld = false;
            } else if (keyCode == 50) {
                this.keyAction = 40002;
                this.keyHeld = false;
            } else if (keyCode == 51) {
                this.keyAction = 40003;
                this.keyHeld = false;
            } else if (keyCode == 52) {
                this.keyAction = 40004;
                this.keyHeld = false;
            } else if (keyCode == 53) {
                this.keyAction = 40005;
                this.keyHeld = false;
            } else if (keyCode == 54) {
                this.keyAction = 40006;
                this.keyHeld = false;
            } else if (keyCode == 55) {
                this.keyAction = 40007;
                this.keyHeld = false;
            } else if (keyCode == 56) {
                this.keyAction = 40008;
                this.keyHeld = false;
            } else if (keyCode == 57) {
                this.keyAction = 40009;
                this.keyHeld = false;
            }
        } else if (keyCode == 52) {
            this.keyAction = LEFT;
            this.keyHeld = false;
        } else if (keyCode == 54) {
            this.keyAction = RIGHT;
            this.keyHeld = false;
        } else if (keyCode == 50) {
            this.keyAction = UP;
            this.keyHeld = false;
        } else if (keyCode == 56) {
            this.keyAction = DOWN;
            this.keyHeld = false;
        } else if (keyCode == 53) {
            this.keyAction = FIRE;
            this.keyHeld = false;
        }
    }

    /**
     * Direction repeats keep keyHeld true, so menus and movement continue stepping while a key is
     * held. A repeated FIRE or digit sets keyHeld false, so it does not act again in handlers that
     * require keyHeld.
     */
    public final void keyRepeated(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case LEFT: {
                this.keyAction = LEFT;
                this.keyHeld = true;
                break;
            }
            case RIGHT: {
                this.keyAction = RIGHT;
                this.keyHeld = true;
                break;
            }
            case DOWN: {
                this.keyAction = DOWN;
                this.keyHeld = true;
                break;
            }
            case UP: {
                this.keyAction = UP;
                this.keyHeld = true;
                break;
            }
            case FIRE: {
                this.keyAction = FIRE;
                this.keyHeld = false;
            }
        }
        if (this.state == 12) {
            if (keyCode == 48) {
                this.keyAction = 40000;
                this.keyHeld = false;
            } else if (keyCode == 49) {
                this.keyAction = 40001;
                this.keyHeld = false;
            } else if (keyCode == 50) {
                this.keyAction = 40002;
                this.keyHeld = false;
            } else if (keyCode == 51) {
                this.keyAction = 40003;
                this.keyHeld = false;
            } else if (keyCode == 52) {
                this.keyAction = 40004;
                this.keyHeld = false;
            } else if (keyCode == 53) {
                this.keyAction = 40005;
                this.keyHeld = false;
            } else if (keyCode == 54) {
                this.keyAction = 40006;
                this.keyHeld = false;
            } else if (keyCode == 55) {
                this.keyAction = 40007;
                this.keyHeld = false;
            } else if (keyCode == 56) {
                this.keyAction = 40008;
                this.keyHeld = false;
            } else if (keyCode == 57) {
                this.keyAction = 40009;
                this.keyHeld = false;
            }
        } else if (keyCode == 52) {
            this.keyAction = LEFT;
            this.keyHeld = true;
        } else if (keyCode == 54) {
            this.keyAction = RIGHT;
            this.keyHeld = true;
        } else if (keyCode == 50) {
            this.keyAction = UP;
            this.keyHeld = true;
        } else if (keyCode == 56) {
            this.keyAction = DOWN;
            this.keyHeld = true;
        } else if (keyCode == 53) {
            this.keyAction = FIRE;
            this.keyHeld = false;
        }
    }

    /**
     * Latches the pressed key with keyHeld true, using the same mappings as keyReleased.
     */
    public final void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case LEFT: {
                this.keyAction = LEFT;
                this.keyHeld = true;
                break;
            }
            case RIGHT: {
                this.keyAction = RIGHT;
                this.keyHeld = true;
                break;
            }
            case DOWN: {
                this.keyAction = DOWN;
                this.keyHeld = true;
                break;
            }
            case UP: {
                this.keyAction = UP;
                this.keyHeld = true;
                break;
            }
            case FIRE: {
                this.keyAction = FIRE;
                this.keyHeld = true;
            }
        }
        if (this.state == 12) {
            if (keyCode == 48) {
                this.keyAction = 40000;
                this.keyHeld = true;
            } else if (keyCode == 49) {
                this.keyAction = 40001;
                this.keyHeld = true;
            } else if (keyCode == 50) {
                this.keyAction = 40002;
                this.keyHeld = true;
            } else if (keyCode == 51) {
                this.keyAction = 40003;
                this.keyHeld = true;
            } else if (keyCode == 52) {
                this.keyAction = 40004;
                this.keyHeld = true;
            } else if (keyCode == 53) {
                this.keyAction = 40005;
                this.keyHeld = true;
            } else if (keyCode == 54) {
                this.keyAction = 40006;
                this.keyHeld = true;
            } else if (keyCode == 55) {
                this.keyAction = 40007;
                this.keyHeld = true;
            } else if (keyCode == 56) {
                this.keyAction = 40008;
                this.keyHeld = true;
            } else if (keyCode == 57) {
                this.keyAction = 40009;
                this.keyHeld = true;
            }
        } else if (keyCode == 52) {
            this.keyAction = LEFT;
            this.keyHeld = true;
        } else if (keyCode == 54) {
            this.keyAction = RIGHT;
            this.keyHeld = true;
        } else if (keyCode == 50) {
            this.keyAction = UP;
            this.keyHeld = true;
        } else if (keyCode == 56) {
            this.keyAction = DOWN;
            this.keyHeld = true;
        } else if (keyCode == 53) {
            this.keyAction = FIRE;
            this.keyHeld = true;
        }
        // Checked last, so a soft key or '#' overrides any mapping above; -7 means back or quit,
        // and -6 exits the game in tick.
        if (keyCode == this.softKeyRight || keyCode == 35) {
            this.keyAction = -7;
            this.keyHeld = true;
        }
        if (keyCode == this.softKeyLeft) {
            this.keyAction = -6;
            this.keyHeld = true;
        }
    }

    /**
     * Sets registered to 1 only if all three entered digits match their expected values and the
     * time test passes.
     */
    final void checkRegistration() {
        // the entered code is only accepted for two hours (7200 s) after it was issued
        this.dayCount = (System.currentTimeMillis() - DragonFury.registrationTime) / 1000L + 36291L;
        // Each expected digit is a secret digit plus one digit of the device id, modulo 10; for
        // example, secret 2 with the character '8' expects (2 + 8) % 10 = 0.
        int expectedG = (DragonFury.secretDigit1 + DragonFury.deviceId.charAt(11) - 48) % 10;
        int expectedH = (DragonFury.secretDigit2 + DragonFury.deviceId.charAt(10) - 48) % 10;
        int expectedI = (DragonFury.secretDigit3 + DragonFury.deviceId.charAt(9) - 48) % 10;
        // The offset added to dayCount appears on both sides of the range test, so the test is
        // really 0 <= elapsed seconds < 7200.
        if (DragonFury.codeDigit1 == expectedG && DragonFury.codeDigit2 == expectedH && DragonFury.codeDigit3 == expectedI && this.dayCount >= 36291L && this.dayCount < 43491L) {
            this.registered = 1;
            return;
        }
        this.registered = 0;
    }

    /**
     * Restarts the registration clock and draws three new secret digits in the same way as the
     * constructor; any code entered earlier no longer matches.
     */
    final void regenerateCode() {
        DragonFury.registrationTime = System.currentTimeMillis();
        DragonFury.secretDigit1 = (this.randomInt(10) + (DragonFury.deviceId.charAt(14) - 48)) % 10;
        DragonFury.secretDigit2 = (this.randomInt(10) + (DragonFury.deviceId.charAt(12) - 48)) % 10;
        DragonFury.secretDigit3 = (this.randomInt(10) + (DragonFury.deviceId.charAt(13) - 48)) % 10;
    }

    /**
     * Resizes src to destWidth by destHeight as an opaque RGB image. Quality 0 uses nearest
     * neighbour; any other quality averages boxes of source pixels in two separable passes. Any
     * exception, such as a null src, prints a trace and returns null.
     */
    final Image scaleImage(Image src, int destWidth, int destHeight, int quality) {
        try {
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            int[] srcRow = new int[srcWidth];
            int[] destArray = new int[destWidth * destHeight];
            // Steps are fixed point with 13 fraction bits. For example, 240 to 176 px gives xStep
            // = (240 << 13) / 176 = 11170, which is about 1.36 source pixels per output pixel.
            int xStep = (srcWidth << 13) / destWidth;
            int yStep = (srcHeight << 13) / destHeight;
            if (quality == 0) {
                int dstPixel = 0;
                for (int y = 0; y < destHeight; ++y) {
                    // Nearest neighbour: each output row reads one source row and picks one source
                    // pixel per column.
                    int src_y = y * yStep >> 13;
                    src.getRGB(srcRow, 0, srcWidth, 0, src_y, srcWidth, 1);
                    for (int x = 0; x < destWidth; ++x) {
                        int srcX = x * xStep >> 13;
                        destArray[dstPixel++] = srcRow[srcX];
                    }
                }
            } else {
                // First pass: for every source row, average each output column's span of source
                // pixels into per-channel byte planes that are destWidth wide and srcHeight tall.
                byte[] red = new byte[destWidth * srcHeight];
                byte[] green = new byte[red.length];
                byte[] blue = new byte[red.length];
                int index = 0;
                for (int y = 0; y < srcHeight; ++y) {
                    src.getRGB(srcRow, 0, srcWidth, 0, y, srcWidth, 1);
                    for (int x = 0; x < destWidth; ++x) {
                        int startX = x * xStep >> 13;
                        // Spans are inclusive at both ends and clamped to the last column. With
                        // xStep 11170, column 0 spans source 0 to 1 and averages two pixels.
                        int lastX = (x + 1) * xStep >> 13;
                        int endX = lastX >= srcWidth ? srcWidth - 1 : lastX;
                        int divisor = endX - startX + 1;
                        int red_temp = 0;
                        int green_temp = 0;
                        int blue_temp = 0;
                        for (int i = startX; i <= endX; ++i) {
                            int pixel = srcRow[i];
                            red_temp += pixel >> 16 & 0xFF;
                            green_temp += pixel >> 8 & 0xFF;
                            blue_temp += pixel & 0xFF;
                        }
                        // The averages fit in 0 to 255; the byte casts are read back with & 0xFF
                        // to undo sign extension.
                        red[index] = (byte)(red_temp / divisor);
                        green[index] = (byte)(green_temp / divisor);
                        blue[index] = (byte)(blue_temp / divisor);
                        ++index;
                    }
                }
                // Second pass: down each output column, average the rows of the intermediate
                // planes in the same way and pack them as 0xRRGGBB.
                for (int x = 0; x < destWidth; ++x) {
                    index = x;
                    for (int y = 0; y < destHeight; ++y) {
                        int startY = y * yStep >> 13;
                        int lastY = (y + 1) * yStep >> 13;
                        int endY = lastY >= srcHeight ? srcHeight - 1 : lastY;
                        int divisor = endY - startY + 1;
                        int red_temp = 0;
                        int green_temp = 0;
                        int blue_temp = 0;
                        int startIndex = x + startY * destWidth;
                        for (int i = startY; i <= endY; ++i) {
                            red_temp += red[startIndex] & 0xFF;
                            green_temp += green[startIndex] & 0xFF;
                            blue_temp += blue[startIndex] & 0xFF;
                            startIndex += destWidth;
                        }
                        destArray[index] = red_temp / divisor << 16 | green_temp / divisor << 8 | blue_temp / divisor;
                        index += destWidth;
                    }
                }
            }
            // processAlpha is false, so the image is opaque even though the alpha byte is 0.
            return Image.createRGBImage(destArray, destWidth, destHeight, false);
        }
        catch (Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a value from 0 to max-1: the remainder lies between -(max-1) and max-1, and abs
     * folds it into that range. max must be positive.
     */
    final int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Finds the raw key codes of the two soft keys. It tries, in order, platform names starting
     * with "No" or "So" (-6/-7), then a vendor class check (-1/-4), then a second vendor class
     * (±21/±22), and finally a scan of key names for "SOFT".
     */
    final void detectSoftKeys() {
        String platform = System.getProperty("microedition.platform");
        if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o' || platform.charAt(0) == 'S' && platform.charAt(1) == 'o') {
            this.softKeyLeft = -6;
            this.softKeyRight = -7;
            return;
        }
        this.softKeyLeft = 0;
        this.softKeyRight = 0;
        try {
            // Class.forName throws ClassNotFoundException when the class is absent, which moves
            // detection on to the next check.
            Class.forName("com.siemens.mp.lcdui.Image");
            this.softKeyLeft = -1;
            this.softKeyRight = -4;
            return;
        }
        catch (ClassNotFoundException classNotFoundException) {
            try {
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                // Chooses between -21/-22 and 21/22 by whether key -21's name contains "SOFT".
                if (this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                    this.softKeyLeft = -21;
                    this.softKeyRight = -22;
                } else {
                    this.softKeyLeft = 21;
                    this.softKeyRight = 22;
                }
                return;
            }
            catch (ClassNotFoundException classNotFoundException2) {
                try {
                    if (this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                        this.softKeyLeft = 21;
                        this.softKeyRight = 22;
                    }
                    if (this.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                        this.softKeyLeft = -6;
                        this.softKeyRight = -7;
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
                // Scans codes -127 to 126 in ascending order: a name containing "SOFT" and "1"
                // sets the left key, and one containing "2" sets the right key. Any code whose
                // name lookup throws resets both keys to -6/-7, so the last write in scan order
                // wins.
                for (int i = -127; i < 127; ++i) {
                    try {
                        if (this.getKeyName(i).toUpperCase().indexOf("SOFT") < 0) continue;
                        if (this.getKeyName(i).indexOf("1") >= 0) {
                            this.softKeyLeft = i;
                        }
                        if (this.getKeyName(i).indexOf("2") < 0) continue;
                        this.softKeyRight = i;
                        continue;
                    }
                    catch (Exception exception) {
                        this.softKeyLeft = -6;
                        this.softKeyRight = -7;
                    }
                }
                return;
            }
        }
    }

    /**
     * Starts at level 1 with snow weather. prepareLevel sets state 1, so the level intro follows.
     */
    final void startNewGame() {
        this.levelNumber = 1;
        this.stageType = 1;
        this.prepareLevel();
    }

    /**
     * Resets everything for one fight: a black screen, a 60-second clock, a backdrop chosen by
     * level parity, ground positions, animation counters and full health. It ends by setting state
     * 1, so callers that want the fight must change state afterwards.
     */
    final void prepareLevel() {
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.secondsLeft = 60;
        // Even levels use backdrop /b2 and odd levels /b1; the image is rescaled to the screen on
        // every level.
        if (this.levelNumber % 2 == 0) {
            try {
                this.backdropSource = Image.createImage("/b2");
            }
            catch (Exception exception) {
                // empty catch block
            }
        } else {
            try {
                this.backdropSource = Image.createImage("/b1");
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        this.background = this.scaleImage(this.backdropSource, this.width, this.height, 1);
        this.playerX = 4;
        this.enemyX = this.width - this.enemyFrames[0].getWidth();
        // Both fighters stand on a ground line a small margin above the bottom edge. For example,
        // height 208 with a 60 px frame gives 208 - 60 - 6 = 142.
        this.playerY = this.enemyY = this.height - this.playerFrames[0].getHeight() - this.height * 6 / 208;
        this.keyAction = 0;
        this.playerFrameTimer = 0;
        this.playerFrameIndex = 0;
        this.enemyFrameTimer = 0;
        this.enemyFrameIndex = 0;
        this.playerRiseIndex = 0;
        this.enemyRiseIndex = 0;
        this.playerKnockbackIndex = 0;
        this.enemyKnockbackIndex = 0;
        this.playerActionState = 0;
        this.enemyActionState = 0;
        this.playerHealth = this.barMaxWidth;
        this.enemyHealth = this.barMaxWidth;
        // Example: a 54 px bar gives damageStep 2, so 27 completed knock-backs empty it.
        this.damageStep = this.barMaxWidth / 20;
        this.state = 1;
        // Starts the one-second reference here so the countdown starts with the level.
        this.lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Shows "Level N" for 61 frames, then prepares the level again and starts the fight.
     */
    final void showLevelIntro() {
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);
        this.drawOutlinedText(new StringBuffer().append(this.levelPrefix).append(this.levelNumber).toString(), this.largeFont, 0x7F0000, 0xFFFFFF, this.centerX, this.centerY - (this.largeFont.getHeight() >> 1), 17);
        if (this.loadTimer++ == 60) {
            this.prepareLevel();
            this.loadTimer = 0;
            this.bufferGraphics.setFont(this.smallFont);
            // Must come after prepareLevel, which sets state to 1.
            this.state = 2;
        }
    }

    /**
     * Runs one fight frame. The right soft key abandons the fight for the menu, and on lightning
     * stages about 12% of frames are replaced by a full-screen flash.
     */
    final void playLevel() {
        // State becomes 0 and the title backdrop is restored; the fight is still drawn this frame,
        // and the menu appears from the next tick.
        if (this.keyHeld && this.keyAction == -7) {
            this.keyAction = 0;
            this.state = 0;
            try {
                this.backdropSource = Image.createImage("/t");
            }
            catch (Exception exception) {
                // empty catch block
            }
            this.background = this.scaleImage(this.backdropSource, this.width, this.height, 1);
        }
        if (this.stageType == 3 && Math.abs(random.nextInt() % 100) < 12) {
            // Flash brightness is a grey from 192 to 255; returning skips the fight drawing, so
            // the flash covers the whole frame.
            int flash = Math.abs(random.nextInt() % 64) + 192;
            this.bufferGraphics.setColor(flash, flash, flash);
            this.bufferGraphics.fillRect(0, 0, this.width, this.height);
            return;
        }
        this.drawBattle();
    }

    /**
     * Draws one fight frame. It ends the round on empty health, applies the player's input, lets
     * the enemy choose, animates both fighters, resolves contact, and draws weather, health bars
     * and the countdown, in that order.
     */
    final void drawBattle() {
        // The state changes take effect from the next tick; the rest of this frame is still drawn.
        if (this.playerHealth <= 0) {
            this.state = 50;
            this.keyAction = 0;
        } else if (this.enemyHealth <= 0) {
            this.state = 8;
            this.keyAction = 0;
        }
        // While knocked back the player's input is ignored until the knock-back finishes.
        if (this.playerActionState != 8) {
            if (this.keyHeld) {
                if (this.keyAction == LEFT && this.playerActionState != 2) {
                    if (this.playerX > 0) {
                        this.playerX -= 4;
                        this.playerActionState = 6;
                    } else {
                        this.playerActionState = 0;
                    }
                } else if (this.keyAction == RIGHT && this.playerActionState != 2) {
                    // The player may walk up to 20 px into the enemy's sprite; for example, with
                    // enemyX 136 and a 40 px frame, steps continue while playerX is below 116.
                    if (this.playerX < this.enemyX - this.playerFrames[0].getWidth() + 20) {
                        this.playerX += 4;
                        this.playerActionState = 7;
                    } else {
                        this.playerActionState = 0;
                    }
                } else if (this.keyAction == UP && this.playerActionState != 2) {
                    // A jump (state 2) locks out walking and crouching until it lands; only FIRE
                    // can turn it into a jump attack.
                    this.playerFrameIndex = 0;
                    this.playerFrameTimer = 0;
                    this.playerActionState = 2;
                } else if (this.keyAction == DOWN && this.playerActionState != 2) {
                    this.playerFrameIndex = 0;
                    this.playerFrameTimer = 0;
                    this.playerActionState = 1;
                } else if (this.keyAction == FIRE) {
                    // FIRE picks the attack from the current stance (idle, crouch or jump) and
                    // raises that attack's streak while resetting the other two.
                    if (this.playerActionState == 0) {
                        ++this.punchCombo;
                        this.kickCombo = 0;
                        this.jumpAttackCombo = 0;
                        this.playerActionState = 3;
                    } else if (this.playerActionState == 1) {
                        ++this.kickCombo;
                        this.jumpAttackCombo = 0;
                        this.punchCombo = 0;
                        this.playerActionState = 4;
                    } else if (this.playerActionState == 2) {
                        ++this.jumpAttackCombo;
                        this.kickCombo = 0;
                        this.punchCombo = 0;
                        this.playerActionState = 5;
                    }
                }
            } else if (this.playerActionState == 7 || this.playerActionState == 6) {
                // On release, walking stops; other states play out their own timed animations.
                this.playerActionState = 0;
            }
        }
        // The background is drawn first, so the lightning, fighters, weather and HUD drawn after
        // it are layered on top.
        this.bufferGraphics.drawImage(this.background, 0, 0, 20);
        if (this.stageType == 3) {
            this.maybeLightning();
        }
        // Lower threshold values make the enemy act more often when in contact, and lower
        // comboLimit values make it counter a repeated attack sooner.
        if (this.levelNumber == 1) {
            this.chooseEnemyAction(3, 40);
        } else if (this.levelNumber == 2) {
            this.chooseEnemyAction(3, 30);
        } else if (this.levelNumber == 3) {
            this.chooseEnemyAction(3, 20);
        } else if (this.levelNumber == 4) {
            this.chooseEnemyAction(2, 12);
        } else if (this.levelNumber == 5) {
            this.chooseEnemyAction(2, 10);
        } else if (this.levelNumber == 6) {
            this.chooseEnemyAction(2, 8);
        } else if (this.levelNumber == 7) {
            this.chooseEnemyAction(1, 6);
        } else if (this.levelNumber == 8) {
            this.chooseEnemyAction(1, 4);
        } else if (this.levelNumber == 9) {
            this.chooseEnemyAction(1, 3);
        } else if (this.levelNumber == 10) {
            this.chooseEnemyAction(1, 2);
        } else if (this.levelNumber == 11) {
            this.chooseEnemyAction(1, 2);
        } else if (this.levelNumber == 12) {
            this.chooseEnemyAction(1, 2);
        } else if (this.levelNumber == 13) {
            this.frameDelay = 17;
            this.chooseEnemyAction(1, 2);
        } else if (this.levelNumber == 14) {
            this.frameDelay = 15;
            this.chooseEnemyAction(1, 2);
        } else if (this.levelNumber == 15) {
            this.frameDelay = 12;
            this.chooseEnemyAction(1, 2);
        } else if (this.levelNumber == 16) {
            this.frameDelay = 10;
            this.chooseEnemyAction(1, 2);
        }
        if (this.enemyActionState == 0) {
            // The post-increment test advances the idle cycle every sixth frame.
            if (this.enemyFrameTimer++ > 4) {
                ++this.enemyFrameIndex;
                this.enemyFrameTimer = 0;
            }
            this.bufferGraphics.drawImage(this.enemyFrames[this.frameSeqIdle[this.enemyFrameIndex % 4]], this.enemyX, this.enemyY, 20);
        } else if (this.enemyActionState == 9) {
            ++this.enemyFrameTimer;
            // The walk cycle advances every frameStep frames, and the counter is set back to 0 at
            // each advance.
            if (this.enemyFrameTimer % this.frameStep == 0) {
                ++this.enemyFrameIndex;
                this.enemyFrameTimer = 0;
            }
            if (this.enemyFrameTimer > this.randomRange) {
                this.enemyFrameTimer = 0;
                this.enemyActionState = 0;
            }
            this.bufferGraphics.drawImage(this.enemyFrames[this.frameSeqIdle[this.enemyFrameIndex % 4]], this.enemyX, this.enemyY, 20);
        } else if (this.enemyActionState == 6) {
            ++this.enemyFrameTimer;
            if (this.enemyFrameTimer % this.frameStep == 0) {
                ++this.enemyFrameIndex;
                this.enemyFrameTimer = 0;
            }
            // The enemy advances 4 px per frame only while the fighters are apart (gapX >= 0);
            // otherwise it goes back to idle.
            if (this.gapX >= 0 && this.enemyFrameTimer <= this.randomRange) {
                this.enemyX -= 4;
            } else {
                this.enemyFrameTimer = 0;
                this.enemyActionState = 0;
            }
            this.bufferGraphics.drawImage(this.enemyFrames[this.frameSeqEnemy[this.enemyFrameIndex % 4]], this.enemyX, this.enemyY, 20);
        } else if (this.enemyActionState == 7) {
            ++this.enemyFrameTimer;
            if (this.enemyFrameTimer % this.frameStep == 0) {
                ++this.enemyFrameIndex;
                this.enemyFrameTimer = 0;
            }
            // Retreat stops 4 px short of the enemy's starting x at the right edge.
            if (this.enemyX <= this.width - this.enemyFrames[0].getWidth() - 4 && this.enemyFrameTimer <= this.randomRange) {
                this.enemyX += 4;
            } else {
                this.enemyFrameTimer = 0;
                this.enemyActionState = 0;
            }
            this.bufferGraphics.drawImage(this.enemyFrames[this.frameSeqEnemy[this.enemyFrameIndex % 4]], this.enemyX, this.enemyY, 20);
        } else if (this.enemyActionState == 4) {
            // Strike frames are drawn 11 px to the left, toward the player, and last about six
            // frames.
            this.bufferGraphics.drawImage(this.enemyFrames[5], this.enemyX - 11, this.enemyY, 20);
            if (this.enemyFrameTimer++ > 4) {
                this.enemyFrameTimer = 0;
                this.keyAction = 0;
                this.enemyActionState = 0;
            }
        } else if (this.enemyActionState == 3) {
            this.bufferGraphics.drawImage(this.enemyFrames[4], this.enemyX - 11, this.enemyY, 20);
            if (this.enemyFrameTimer++ > 4) {
                this.enemyFrameTimer = 0;
                this.keyAction = 0;
                this.enemyActionState = 0;
            }
        } else if (this.enemyActionState == 2) {
            // The enemy jump uses all 13 riseOffsets entries before landing.
            this.bufferGraphics.drawImage(this.enemyFrames[3], this.enemyX, this.enemyY + this.riseOffsets[this.enemyRiseIndex], 20);
            if (this.enemyRiseIndex++ >= 12) {
                this.enemyRiseIndex = 0;
                this.enemyActionState = 0;
            }
        } else if (this.enemyActionState == 5) {
            // The index is pre-incremented, so entries 1 to 11 are used: 1 shows the jump frame, 2
            // to 8 the strike frame shifted left, and 9 to 11 the jump frame again; it lands at
            // 12.
            ++this.enemyRiseIndex;
            if (this.enemyRiseIndex < 2) {
                this.bufferGraphics.drawImage(this.enemyFrames[3], this.enemyX, this.enemyY + this.riseOffsets[this.enemyRiseIndex], 20);
            } else if (this.enemyRiseIndex < 9) {
                this.bufferGraphics.drawImage(this.enemyFrames[7], this.enemyX - 11, this.enemyY + this.riseOffsets[this.enemyRiseIndex], 20);
            } else if (this.enemyRiseIndex < 12) {
                this.bufferGraphics.drawImage(this.enemyFrames[3], this.enemyX, this.enemyY + this.riseOffsets[this.enemyRiseIndex], 20);
            } else {
                this.enemyRiseIndex = 0;
                this.enemyActionState = 0;
                this.bufferGraphics.drawImage(this.enemyFrames[3], this.enemyX, this.enemyY, 20);
            }
        } else if (this.enemyActionState == 8) {
            // Knock-back pushes 3 px per frame for 5 frames, using knockbackOffsets 0 to 4. The damage
            // lands only on the last of those frames.
            this.enemyX += 3;
            this.bufferGraphics.drawImage(this.enemyFrames[6], this.enemyX, this.enemyY + this.knockbackOffsets[this.enemyKnockbackIndex++], 20);
            if (this.enemyKnockbackIndex >= 5) {
                this.enemyHealth -= this.damageStep;
                this.enemyKnockbackIndex = 0;
                this.keyAction = 0;
                this.enemyActionState = 0;
            }
        }
        if (this.playerActionState == 0) {
            // The same six-frame cadence as the enemy idle.
            if (this.playerFrameTimer++ > 4) {
                ++this.playerFrameIndex;
                this.playerFrameTimer = 0;
            }
            this.bufferGraphics.drawImage(this.playerFrames[this.frameSeqIdle[this.playerFrameIndex % 4]], this.playerX, this.playerY, 20);
        } else if (this.playerActionState == 6) {
            if (this.playerFrameTimer++ > 4) {
                ++this.playerFrameIndex;
                this.playerFrameTimer = 0;
            }
            this.bufferGraphics.drawImage(this.playerFrames[this.frameSeqBack[this.playerFrameIndex % 4]], this.playerX, this.playerY, 20);
        } else if (this.playerActionState == 7) {
            if (this.playerFrameTimer++ > 4) {
                ++this.playerFrameIndex;
                this.playerFrameTimer = 0;
            }
            this.bufferGraphics.drawImage(this.playerFrames[this.frameSeqStep[this.playerFrameIndex % 4]], this.playerX, this.playerY, 20);
        } else if (this.playerActionState == 1) {
            // The crouch frame stays until another action. The timer clears keyAction every sixth
            // frame, but the state stays at 1.
            this.bufferGraphics.drawImage(this.playerFrames[3], this.playerX, this.playerY, 20);
            if (this.playerFrameTimer++ > 4) {
                this.playerFrameTimer = 0;
                this.keyAction = 0;
            }
        } else if (this.playerActionState == 2) {
            // The index is post-incremented and ends at 12, so the player jump uses entries 0 to
            // 11.
            this.bufferGraphics.drawImage(this.playerFrames[4], this.playerX, this.playerY + this.riseOffsets[this.playerRiseIndex++], 20);
            if (this.playerRiseIndex >= 12) {
                this.playerRiseIndex = 0;
                this.keyAction = 0;
                this.playerActionState = 0;
            }
        } else if (this.playerActionState == 3) {
            this.bufferGraphics.drawImage(this.playerFrames[5], this.playerX, this.playerY, 20);
            if (this.playerFrameTimer++ > 4) {
                this.playerFrameTimer = 0;
                this.keyAction = 0;
                this.playerActionState = 0;
            }
        } else if (this.playerActionState == 4) {
            this.bufferGraphics.drawImage(this.playerFrames[6], this.playerX, this.playerY, 20);
            if (this.playerFrameTimer++ > 4) {
                this.playerFrameTimer = 0;
                this.keyAction = 0;
                // The crouching attack returns to the crouch, not to idle.
                this.playerActionState = 1;
            }
        } else if (this.playerActionState == 5) {
            ++this.playerFrameTimer;
            // The jump-attack frames step through frameSeqCombo every frameStep frames. Past the
            // third entry the state drops back to a plain jump, which continues the same arc.
            if (this.playerFrameTimer % this.frameStep == 0) {
                ++this.playerFrameIndex;
            }
            if (this.playerFrameIndex > 2) {
                this.playerFrameIndex = 2;
                this.playerActionState = 2;
            }
            this.bufferGraphics.drawImage(this.playerFrames[this.frameSeqCombo[this.playerFrameIndex]], this.playerX, this.playerY + this.riseOffsets[this.playerRiseIndex++], 20);
            if (this.playerRiseIndex >= 12) {
                this.playerRiseIndex = 0;
                this.keyAction = 0;
                this.playerActionState = 0;
            }
        } else if (this.playerActionState == 8) {
            // Mirrors the enemy knock-back, 3 px to the left per frame, with damage applied after
            // the fifth frame.
            this.playerX -= 3;
            this.bufferGraphics.drawImage(this.playerFrames[12], this.playerX, this.playerY + this.knockbackOffsets[this.playerKnockbackIndex++], 20);
            if (this.playerKnockbackIndex >= 5) {
                this.playerHealth -= this.damageStep;
                this.playerKnockbackIndex = 0;
                this.keyAction = 0;
                this.playerActionState = 0;
            }
        }
        // Contact test: the player's reach is taken as 48 px from playerX. For example, playerX
        // 100 and enemyX 140 give gapX = -8, which is contact.
        this.gapX = this.enemyX - (this.playerX + 32 + 16);
        if (this.gapX < 0) {
            // The player's attack wins when both are attacking; the enemy's strike lands only when
            // the player is not in an attack state.
            if (this.playerActionState == 3 || this.playerActionState == 4 || this.playerActionState == 5) {
                this.enemyActionState = 8;
            } else if (this.enemyActionState == 3 || this.enemyActionState == 4 || this.enemyActionState == 5) {
                this.playerActionState = 8;
            }
        }
        if (this.stageType == 1) {
            // Weather is drawn after the fighters, so it falls in front of them.
            this.drawSnow();
        } else if (this.stageType == 2) {
            this.drawRain();
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.drawRect(this.leftBarX, this.barY, this.playerHealth, 4);
        // The enemy bar is kept flush right. With rightBarX 101, barMaxWidth 54 and health 40 it
        // starts at 101 + 54 - 40 = 115, ending where a full bar would.
        this.bufferGraphics.drawRect(this.rightBarX + this.barMaxWidth - this.enemyHealth, this.barY, this.enemyHealth, 4);
        this.bufferGraphics.setColor(0xFFFF00);
        this.bufferGraphics.fillRect(this.leftBarX, this.barY + 1, this.playerHealth, 3);
        this.bufferGraphics.fillRect(this.rightBarX + 1 + this.barMaxWidth - this.enemyHealth, this.barY + 1, this.enemyHealth, 3);
        this.bufferGraphics.drawImage(this.leftIcon, this.leftIconX, this.iconY, 20);
        this.bufferGraphics.drawImage(this.rightIcon, this.rightIconX, this.iconY, 20);
        String remaining = "";
        int elapsed = (int)(System.currentTimeMillis() - this.lastTickMillis);
        // After more than 1000 ms a second is taken off and the reference moves to now; when the
        // clock reaches zero, the fighter with less health loses.
        if (elapsed > 1000) {
            this.lastTickMillis = System.currentTimeMillis();
            --this.secondsLeft;
            if (this.secondsLeft == 0) {
                this.keyAction = 0;
                // A tie in health counts as a win for the player.
                if (this.playerHealth < this.enemyHealth) {
                    this.state = 50;
                } else {
                    this.state = 8;
                }
            }
        }
        // Pads single digits with a zero, so 7 shows as "07".
        if (this.secondsLeft < 10) {
            remaining = "0";
        }
        this.drawOutlinedText(new StringBuffer().append(remaining).append(this.secondsLeft).toString(), this.largeFont, 0, 0xFF0000, this.centerX + 1, this.bgY + 4, 17);
    }

    /**
     * Decides the enemy's next action each fight frame from its state, the player's attack streaks
     * and the distance. comboLimit caps how long one attack can be repeated before the enemy
     * counters; threshold sets how often an idle enemy in contact stays idle.
     */
    final void chooseEnemyAction(int comboLimit, int threshold) {
        int choice = 0;
        if (this.enemyActionState == 8) {
            // While being knocked back, a streak above comboLimit makes the enemy counter at once
            // with state 3, 4 or 5, chosen at random. That cuts the knock-back short before its
            // damage lands. For example, on level 1 the fourth punch in a row already draws a
            // counter.
            if (this.jumpAttackCombo > comboLimit || this.kickCombo > comboLimit || this.punchCombo > comboLimit) {
                choice = Math.abs(random.nextInt() % 3);
                if (choice == 0) {
                    this.enemyActionState = 3;
                    return;
                }
                if (choice == 1) {
                    this.enemyActionState = 4;
                    return;
                }
                if (choice == 2) {
                    this.enemyActionState = 5;
                    return;
                }
            }
        } else {
            // States 3 and 4 are not in this list. In contact they are kept, because only state 0
            // chooses there, but out of contact the roll below can replace them.
            if (this.enemyActionState == 8 || this.enemyActionState == 6 || this.enemyActionState == 7 || this.enemyActionState == 5 || this.enemyActionState == 2) return;
            if (this.gapX < 0) {
                if (this.enemyActionState == 0) {
                    if (this.playerActionState == 8) {
                        // Normally there are threshold + 6 outcomes: on level 1, 40 of 46 stay
                        // idle, 2 retreat, and 1 each jumps or starts state 4, 3 or 5. While the
                        // player is knocked back only threshold + 3 outcomes exist, so the enemy
                        // never attacks then.
                        choice = Math.abs(random.nextInt() % (threshold + 3));
                    } else {
                        choice = Math.abs(random.nextInt() % (threshold + 6));
                    }
                    if (choice < threshold) {
                        this.enemyActionState = 0;
                        return;
                    }
                    if (choice == threshold || choice == threshold + 1) {
                        this.randomRange = Math.abs(random.nextInt() % this.centerX);
                        this.enemyActionState = 7;
                        this.enemyFrameTimer = 0;
                        return;
                    }
                    if (choice == threshold + 2) {
                        this.enemyActionState = 2;
                        return;
                    }
                    if (choice == threshold + 3) {
                        this.enemyActionState = 4;
                        return;
                    }
                    if (choice == threshold + 4) {
                        this.enemyActionState = 3;
                        return;
                    }
                    if (choice == threshold + 5) {
                        this.enemyActionState = 5;
                        return;
                    }
                }
            } else {
                // Apart, the enemy advances on 20 of 40 rolls, stays idle on 10, and retreats on
                // 10.
                choice = Math.abs(random.nextInt() % 40);
                if (choice < 20) {
                    this.randomRange = Math.abs(random.nextInt() % this.centerX);
                    this.enemyActionState = 6;
                    this.enemyFrameTimer = 0;
                    this.enemyFrameIndex = 0;
                    return;
                }
                if (choice < 30) {
                    this.enemyActionState = 0;
                    return;
                }
                this.randomRange = Math.abs(random.nextInt() % this.centerX);
                this.enemyActionState = 7;
                this.enemyFrameTimer = 0;
                this.enemyFrameIndex = 0;
            }
        }
    }

    /**
     * Sizes and seeds both particle sets from the current screen and allocates one lightning x per
     * screen row for each branch; revealCount restarts at 0.
     */
    final void initParticles() {
        this.revealCount = 0;
        this.particleCount = this.width >> 1;
        this.particleSpeed = 2;
        this.snowX = new int[this.particleCount];
        this.snowDX = new int[this.particleCount];
        this.snowY = new int[this.particleCount];
        this.snowColor = new int[this.particleCount];
        this.snowAlive = new boolean[this.particleCount];
        for (int i = 0; i < this.particleCount; ++i) {
            // Initial drift is from -particleSpeed to +particleSpeed, which is -2 to 2.
            this.snowDX[i] = Math.abs(random.nextInt() % (this.particleSpeed * 2 + 1)) - this.particleSpeed;
            this.snowX[i] = Math.abs(random.nextInt() % this.width);
            this.snowY[i] = Math.abs(random.nextInt() % this.height);
            // grey level repeated into all three channels
            this.snowColor[i] = 0xFF000000 | (154 + Math.abs(random.nextInt() % 100)) * 65793;
            this.snowAlive[i] = true;
        }
        this.rainX = new int[this.particleCount];
        this.rainSpeed = new int[this.particleCount];
        this.rainY = new int[this.particleCount];
        this.rainColor = new int[this.particleCount];
        this.rainAlive = new boolean[this.particleCount];
        for (int i = 0; i < this.particleCount; ++i) {
            // Rain speeds run from 2 to 9 px per frame, and the colour is a dark grey from 64 to
            // 127 in each channel.
            this.rainSpeed[i] = this.particleSpeed + Math.abs(random.nextInt() % 8);
            this.rainX[i] = Math.abs(random.nextInt() % this.width);
            this.rainY[i] = Math.abs(random.nextInt() % this.height);
            this.rainColor[i] = 0xFF000000 | (64 + Math.abs(random.nextInt() % 64)) * 65793;
            this.rainAlive[i] = true;
        }
        this.boltLeftX = new int[this.height];
        this.boltMidX = new int[this.height];
        this.boltRightX = new int[this.height];
        // For example, height 208 gives 208 - 26 = 182, so bolts stop above the lowest 26 rows.
        this.boltLimitY = this.bottomY - this.bgY - (this.bottomY - this.bgY >> 3);
    }

    /**
     * Moves each drop down by its own speed. Even indices are drawn as 1x3 streaks and odd ones as
     * 1x5, so the drops look like two layers.
     */
    final void drawRain() {
        this.revealCount += this.particleSpeed;
        this.revealCount = this.revealCount > this.particleCount ? this.particleCount : this.revealCount;
        for (int i = 0; i < this.particleCount; i += 2) {
            this.rainY[i] = this.rainY[i] + this.rainSpeed[i];
            // A drop that falls past the bottom restarts at y 0, and is drawn only if its index is
            // below revealCount at that moment.
            if (this.rainY[i] >= this.height) {
                if (i < this.revealCount) {
                    this.rainAlive[i] = true;
                } else {
                    this.rainAlive[i] = false;
                }
                this.rainY[i] = 0;
            }
            if (!this.rainAlive[i]) continue;
            this.bufferGraphics.setColor(this.rainColor[i]);
            this.bufferGraphics.fillRect(this.rainX[i], this.rainY[i], 1, 3);
        }
        for (int i = 1; i < this.particleCount; i += 2) {
            this.rainY[i] = this.rainY[i] + this.rainSpeed[i];
            if (this.rainY[i] >= this.height) {
                if (i < this.revealCount) {
                    this.rainAlive[i] = true;
                } else {
                    this.rainAlive[i] = false;
                }
                this.rainY[i] = 0;
            }
            if (!this.rainAlive[i]) continue;
            this.bufferGraphics.setColor(this.rainColor[i]);
            this.bufferGraphics.fillRect(this.rainX[i], this.rainY[i], 1, 5);
        }
    }

    /**
     * Moves each flake with a random, clamped drift and a fall of 1 or 2 px per frame. Even
     * indices are single pixels and odd ones 2x2 squares.
     */
    final void drawSnow() {
        this.revealCount += this.particleSpeed;
        if (this.revealCount > this.particleCount) {
            this.revealCount = this.particleCount;
        }
        for (int i = 0; i < this.particleCount; i += 2) {
            // The remainder of nextInt() % 4 lies from -3 to 3; the drift is then clamped to
            // ±particleSpeed.
            int rand_dx = random.nextInt() % 4;
            this.snowDX[i] += rand_dx;
            if (this.snowDX[i] > this.particleSpeed) {
                this.snowDX[i] = this.particleSpeed;
            } else if (this.snowDX[i] < -this.particleSpeed) {
                this.snowDX[i] = -this.particleSpeed;
            }
            if (this.snowX != null) {
                this.snowX[i] += this.snowDX[i];
            }
            // Wraps x around the screen; for example, x -2 on a 176 px screen becomes 174.
            this.snowX[i] = (this.snowX[i] + this.width) % this.width;
            this.snowY[i] = this.snowY[i] + 1 + Math.abs(random.nextInt() % this.particleSpeed);
            if (this.snowY[i] >= this.height) {
                if (i < this.revealCount) {
                    this.snowAlive[i] = true;
                } else {
                    this.snowAlive[i] = false;
                }
                this.snowY[i] = 0;
                // A flake restarting at the top reverses its drift.
                this.snowDX[i] *= -1;
            }
            if (!this.snowAlive[i]) continue;
            this.bufferGraphics.setColor(this.snowColor[i]);
            this.bufferGraphics.drawLine(this.snowX[i], this.snowY[i], this.snowX[i], this.snowY[i]);
        }
        for (int i = 1; i < this.particleCount; i += 2) {
            int rand_dx = random.nextInt() % 4;
            this.snowDX[i] += rand_dx;
            if (this.snowDX[i] > this.particleSpeed) {
                this.snowDX[i] = this.particleSpeed;
            } else if (this.snowDX[i] < -this.particleSpeed) {
                this.snowDX[i] = -this.particleSpeed;
            }
            if (this.snowX != null) {
                this.snowX[i] += this.snowDX[i];
            }
            this.snowX[i] = (this.snowX[i] + this.width) % this.width;
            this.snowY[i] = this.snowY[i] + 1 + Math.abs(random.nextInt() % this.particleSpeed);
            if (this.snowY[i] >= this.height) {
                if (i < this.revealCount) {
                    this.snowAlive[i] = true;
                } else {
                    this.snowAlive[i] = false;
                }
                this.snowY[i] = 0;
                this.snowDX[i] *= -1;
            }
            if (!this.snowAlive[i]) continue;
            this.bufferGraphics.setColor(this.snowColor[i]);
            this.bufferGraphics.fillRect(this.snowX[i], this.snowY[i], 2, 2);
        }
    }

    /**
     * On about 12% of lightning-stage frames, a new bolt is generated and drawn over the
     * background.
     */
    final void maybeLightning() {
        int roll = Math.abs(random.nextInt() % 100);
        if (roll < 12) {
            this.generateLightning();
            this.drawLightning();
        }
    }

    /**
     * For each row above boltLimitY, draws every branch present on that row as a 5 px wide mark:
     * dark blue at ±2, brighter blue at ±1 and a white centre. Branch x values within 2 px of
     * either edge, and the -1 markers, are skipped.
     */
    final void drawLightning() {
        for (int y = 1; y < this.height; ++y) {
            if (y >= this.boltLimitY) continue;
            if (this.boltLeftX[y] >= 2 && this.boltLeftX[y] < this.width - 2) {
                this.bufferGraphics.setColor(128);
                this.bufferGraphics.drawLine(this.boltLeftX[y] - 2, y, this.boltLeftX[y] - 2, y);
                this.bufferGraphics.drawLine(this.boltLeftX[y] + 2, y, this.boltLeftX[y] + 2, y);
                this.bufferGraphics.setColor(240);
                this.bufferGraphics.drawLine(this.boltLeftX[y] - 1, y, this.boltLeftX[y] - 1, y);
                this.bufferGraphics.drawLine(this.boltLeftX[y] + 1, y, this.boltLeftX[y] + 1, y);
                this.bufferGraphics.setColor(-1);
                this.bufferGraphics.drawLine(this.boltLeftX[y], y, this.boltLeftX[y], y);
            }
            if (this.boltMidX[y] >= 2 && this.boltMidX[y] < this.width - 2) {
                this.bufferGraphics.setColor(128);
                this.bufferGraphics.drawLine(this.boltMidX[y] - 2, y, this.boltMidX[y] - 2, y);
                this.bufferGraphics.drawLine(this.boltMidX[y] + 2, y, this.boltMidX[y] + 2, y);
                this.bufferGraphics.setColor(240);
                this.bufferGraphics.drawLine(this.boltMidX[y] - 1, y, this.boltMidX[y] - 1, y);
                this.bufferGraphics.drawLine(this.boltMidX[y] + 1, y, this.boltMidX[y] + 1, y);
                this.bufferGraphics.setColor(0xFFFFFF);
                this.bufferGraphics.drawLine(this.boltMidX[y], y, this.boltMidX[y], y);
            }
            if (this.boltRightX[y] < 2 || this.boltRightX[y] >= this.width - 2) continue;
            this.bufferGraphics.setColor(128);
            this.bufferGraphics.drawLine(this.boltRightX[y] - 2, y, this.boltRightX[y] - 2, y);
            this.bufferGraphics.drawLine(this.boltRightX[y] + 2, y, this.boltRightX[y] + 2, y);
            this.bufferGraphics.setColor(240);
            this.bufferGraphics.drawLine(this.boltRightX[y] - 1, y, this.boltRightX[y] - 1, y);
            this.bufferGraphics.drawLine(this.boltRightX[y] + 1, y, this.boltRightX[y] + 1, y);
            this.bufferGraphics.setColor(0xFFFFFF);
            this.bufferGraphics.drawLine(this.boltRightX[y], y, this.boltRightX[y], y);
        }
    }

    /**
     * Builds a bolt as a main path plus two branches. The main path is a random walk of ±1 px per
     * row from a random top x. Each branch starts at a random row on the main path and ends at a
     * random later row.
     */
    final void generateLightning() {
        this.boltLeftX[0] = Math.abs(random.nextInt() % this.width);
        this.boltMidX[0] = this.boltLeftX[0];
        this.boltRightX[0] = this.boltLeftX[0];
        // Branch starts fall in rows 2 to height-1, so the two rows before a start always exist
        // for the y-2 test below.
        int midIndex = Math.abs(random.nextInt() % (this.height - 2)) + 2;
        int rightIndex = Math.abs(random.nextInt() % (this.height - 2)) + 2;
        // Each branch runs from its start for up to half the screen height, plus one row.
        int midLimit = midIndex + (Math.abs(random.nextInt() % this.height) >> 1) + 1;
        int rightLimit = rightIndex + (Math.abs(random.nextInt() % this.height) >> 1) + 1;
        for (int y = 1; y < this.height; ++y) {
            // Steps right on rolls 6 to 9 and left on rolls 0 to 5, so the main path leans
            // slightly left.
            this.boltLeftX[y] = this.boltLeftX[y - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 1 : -1);
            this.boltMidX[y] = -1;
            this.boltRightX[y] = -1;
        }
        this.boltMidX[midIndex] = this.boltLeftX[midIndex];
        for (int y = midIndex + 1; y < this.height; ++y) {
            // A branch steps left only if its previous step went left. Before the start the row
            // holds -1, so a branch starting at x 0 or more first steps 0 or +1; from then on it
            // only drifts right.
            if (this.boltMidX[y - 2] > this.boltMidX[y - 1]) {
                this.boltMidX[y] = this.boltMidX[y - 1] + (Math.abs(random.nextInt() % 10) > 5 ? -1 : 0);
                continue;
            }
            this.boltMidX[y] = this.boltMidX[y - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 0 : 1);
        }
        this.boltRightX[rightIndex] = this.boltLeftX[rightIndex];
        for (int y = rightIndex + 1; y < this.height; ++y) {
            if (this.boltRightX[y - 2] > this.boltRightX[y - 1]) {
                this.boltRightX[y] = this.boltRightX[y - 1] + (Math.abs(random.nextInt() % 10) > 5 ? -1 : 0);
                continue;
            }
            this.boltRightX[y] = this.boltRightX[y - 1] + (Math.abs(random.nextInt() % 10) > 5 ? 0 : 1);
        }
        // Clears branch rows past their limits; when a limit lies beyond the last row, these loops
        // do nothing.
        for (int y = midLimit; y < this.height; ++y) {
            this.boltMidX[y] = -1;
        }
        for (int y = rightLimit; y < this.height; ++y) {
            this.boltRightX[y] = -1;
        }
    }
}
