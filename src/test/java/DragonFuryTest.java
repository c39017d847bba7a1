/*
 * Checks the MIDlet's behaviour from outside, running it in the headless emulator with record
 * stores held in memory. Each test takes the started GameScreen, stops its thread and then drives
 * it by calling the key handlers and tick() directly, so the steps are reproducible apart from
 * GameScreen.random. A listener added once for the class collects every URL the MIDlet asks the
 * device to open into a shared list, and awaitRequest polls that list. Tests set GameScreen and
 * DragonFury fields directly to reach edge cases, and they call restart() to check what a later
 * start reloads from the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Each test starts the real MIDlet in MicroEmulator's Headless emulator, stops GameScreen's
 * thread and steps tick() itself, sending keys with the default device's key codes.
 */
public class DragonFuryTest {
    /**
     * Negative codes are the emulated device's arrow and soft keys, and POUND is the character
     * code of '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, POUND = 35;
    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    /**
     * Vector's methods are synchronized, so the listener can add entries while awaitRequest reads
     * the list.
     */
    static final List<String> requests = new Vector<String>();
    DragonFury midlet;
    GameScreen screen;

    @BeforeClass
    public static void listenForPlatformRequests() {
        Message.addListener((level, title, text, error) -> {
            if (text.startsWith(REQUEST)) {
                requests.add(text.substring(REQUEST.length()));
            }
        });
    }

    @Before
    public void startEmulator() throws Exception {
        // Clearing the list makes the single-request check in awaitRequest count only this test's
        // requests.
        requests.clear();
        // Each start of the real MIDlet is a new VM, where this count starts at zero.
        DragonFury.registrationCount = 0;
        GameScreen.random = new Random();
        // Loading the MIDlet with the system class loader lets the test read and set the same
        // DragonFury and GameScreen statics that the running MIDlet uses.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DragonFury"});
        attach();
    }

    /** Takes the MIDlet just started and stops its thread, so that the test steps tick(). */
    void attach() throws InterruptedException {
        midlet = (DragonFury) MIDletBridge.getCurrentMIDlet();
        screen = midlet.screen;
        screen.stop();
        // Joining waits for the game thread to finish, so no tick runs at the same time as the
        // test's own calls.
        screen.thread.join();
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores. */
    void restart() throws InterruptedException {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    void press(int keyCode) {
        screen.keyPressed(keyCode);
        // One tick between pressing and releasing means the key is held for exactly one tick.
        screen.tick();
        screen.keyReleased(keyCode);
    }

    void ticks(int count) {
        for (int i = 0; i < count; ++i) {
            screen.tick();
        }
    }

    boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    String awaitRequest() throws InterruptedException {
        // Waits at most 100 × 50 ms, about 5 s, and stops as soon as a request arrives.
        for (int i = 0; i < 100 && requests.isEmpty(); ++i) {
            Thread.sleep(50);
        }
        assertEquals(1, requests.size());
        return requests.get(0);
    }

    /** Starts a fight behind the registration check and plays the level intro. */
    void fight() {
        screen.startNewGame();
        assertEquals(1, screen.state);
        // The test expects state 1 to turn into state 2 after 61 ticks.
        ticks(61);
        assertEquals(2, screen.state);
    }

    void saveStepAndRestart(int step) throws InterruptedException {
        DragonFury.registrationStep = step;
        // Saving and then restarting checks that the MIDlet reopens the saved step from the stored
        // record.
        midlet.saveSettings();
        restart();
        assertEquals(9, screen.state);
        assertEquals(step, screen.stepCursor);
    }

    // 1. Start

    @Test
    public void startShowsTheMainMenuOnTheTitleBackdrop() {
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, screen.state);
        assertEquals(0, screen.menuIndex);
        assertNotNull(screen.background);
        assertFalse(ended());
    }

    // 2. Main menu

    @Test
    public void menuMovesAndFireOpensTheEntryShown() {
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, screen.menuIndex);
        press(FIRE);
        assertEquals(9, screen.state);
    }

    @Test
    public void menuWrapsAtBothEnds() {
        // LEFT from 0 lands on 4 and RIGHT from 4 goes back to 0, so the menu has five entries.
        press(LEFT);
        assertEquals(4, screen.menuIndex);
        press(RIGHT);
        assertEquals(0, screen.menuIndex);
    }

    // 3. New Game

    @Test
    public void newGameUnregisteredOpensTheRegistrationScreen() {
        assertEquals(0, screen.registered);
        press(FIRE);
        assertEquals(9, screen.state);
    }

    // 4. Fight

    @Test
    public void fightWalksJumpsCrouchesHitsAndCountsDown() {
        fight();
        int x = screen.playerX;
        // A single press lasts one tick and moves the player 4 pixels.
        press(RIGHT);
        assertEquals(x + 4, screen.playerX);
        press(UP);
        assertEquals(2, screen.playerActionState);
        ticks(12);
        assertEquals(0, screen.playerActionState);
        press(DOWN);
        assertEquals(1, screen.playerActionState);
        press(FIRE);
        assertEquals(4, screen.playerActionState);
        // The player walks right while gapX is non-negative and hits otherwise, with an extra tick
        // each round, until the enemy bar first drops, giving up after 5000 rounds.
        for (int i = 0; i < 5000 && screen.enemyHealth == screen.barMaxWidth; ++i) {
            press(screen.gapX >= 0 ? RIGHT : FIRE);
            screen.tick();
        }
        assertEquals(screen.barMaxWidth - screen.damageStep, screen.enemyHealth);
        int seconds = screen.secondsLeft;
        // Moving lastTickMillis back by 1001 ms makes the next tick see more than a second gone,
        // so the countdown drops without waiting.
        screen.lastTickMillis -= 1001;
        screen.tick();
        assertEquals(seconds - 1, screen.secondsLeft);
        press(POUND);
        assertEquals(0, screen.state);
    }

    @Test
    public void enemyRetreatsUpToTheRightEdgeAndStopsThere() {
        fight();
        screen.enemyX = 60;
        // A range of 1000 and action state 7 are forced, and the test expects the enemy to stop at
        // the width minus its frame width.
        screen.randomRange = 1000;
        screen.enemyActionState = 7;
        for (int i = 0; i < 100 && screen.enemyActionState == 7; ++i) {
            screen.tick();
        }
        assertEquals(screen.width - screen.enemyFrames[0].getWidth(), screen.enemyX);
    }

    // 5. Win and lose

    @Test
    public void emptyingTheEnemyBarWinsAndOpensTheNextLevelWithRain() {
        fight();
        // A single tick with the bar at zero is enough to switch to state 8.
        screen.enemyHealth = 0;
        screen.tick();
        assertEquals(8, screen.state);
        ticks(61);
        assertEquals(1, screen.state);
        assertEquals(2, screen.levelNumber);
        assertEquals(2, screen.stageType);
    }

    @Test
    public void emptyingThePlayerBarLosesThenGameOverThenFireReturnsToTheMenu() {
        fight();
        screen.playerHealth = 0;
        screen.tick();
        assertEquals(50, screen.state);
        ticks(61);
        assertEquals(4, screen.state);
        press(FIRE);
        assertEquals(0, screen.state);
    }

    @Test
    public void timeOutWithEqualBarsWins() {
        fight();
        screen.secondsLeft = 1;
        screen.lastTickMillis -= 1001;
        screen.tick();
        assertEquals(8, screen.state);
    }

    @Test
    public void timeOutWithTheLowerBarLoses() {
        fight();
        // A player bar of 1 is lower than the enemy's full bar.
        screen.playerHealth = 1;
        screen.secondsLeft = 1;
        screen.lastTickMillis -= 1001;
        screen.tick();
        assertEquals(50, screen.state);
    }

    @Test
    public void winningLevel16ShowsCongratulationsThenTheMenu() {
        fight();
        // Setting the level to 16 makes this win the last one, so the test expects state 7 and
        // then the menu after 201 ticks.
        screen.levelNumber = 16;
        screen.enemyHealth = 0;
        screen.tick();
        ticks(61);
        assertEquals(7, screen.state);
        ticks(201);
        assertEquals(0, screen.state);
    }

    // 6. Info

    @Test
    public void infoScrollsTheDescriptionAndADirectionReturns() {
        press(RIGHT);
        press(FIRE);
        assertEquals(6, screen.state);
        int x = screen.marqueeX;
        screen.tick();
        // Each tick moves the text 2 pixels to the left.
        assertEquals(x - 2, screen.marqueeX);
        press(DOWN);
        assertEquals(0, screen.state);
    }

    // 7, 1 and 12. Registration step 1, and the step kept for the next start

    @Test
    public void step1SavesTheStepOpensTheUrlAndEndsThenTheNextStartOpensTheStep() throws Exception {
        String deviceId = DragonFury.deviceId;
        // Three LEFTs from 0 go 4, 3, 2, which is the entry that opens state 9.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(9, screen.state);
        press(FIRE);
        assertEquals("http://www.games.example/wap/regj/step1.php?imei=" + deviceId + "&id=j35&ref=0&rc=0", awaitRequest());
        assertTrue(ended());
        // The restart proves that step 1 and the same device id were saved before the MIDlet
        // ended.
        restart();
        assertEquals(9, screen.state);
        assertEquals(1, screen.stepCursor);
        assertEquals(deviceId, DragonFury.deviceId);
    }

    // 8. Registration step 2

    @Test
    public void step2SavesNewSecretDigitsAndSendsThemWithTheDeviceId() throws Exception {
        saveStepAndRestart(1);
        long before = System.currentTimeMillis();
        press(FIRE);
        String url = awaitRequest();
        assertTrue(ended());
        // Characters 49 to 63 of the URL, 15 in all, must be the device id.
        assertEquals(DragonFury.deviceId, url.substring(49, 64));
        // These are cleared so that loadSettings has to bring the saved values back.
        DragonFury.secretDigit1 = DragonFury.secretDigit2 = DragonFury.secretDigit3 = -1;
        DragonFury.registrationTime = 0;
        midlet.loadSettings();
        // The URL carries the secret digits as characters in the order 2, 3, 1, at characters 70,
        // 73 and 75.
        assertEquals('0' + DragonFury.secretDigit2, url.charAt(70));
        assertEquals('0' + DragonFury.secretDigit3, url.charAt(73));
        assertEquals('0' + DragonFury.secretDigit1, url.charAt(75));
        assertEquals(2, DragonFury.registrationStep);
        assertTrue(DragonFury.registrationTime >= before);
    }

    // 9. Registration step 3 and code entry

    @Test
    public void step3RefusesAWrongCodeAndClearsItOnLeavingTheStatus() throws Exception {
        // A fixed seed fixes the device id and secret digits, for which 123 is not the code.
        GameScreen.random = new Random(1);
        // The restart makes the new start draw its values from the seeded generator.
        restart();
        saveStepAndRestart(2);
        press(FIRE);
        assertEquals(12, screen.state);
        // Digit keys are sent as their character codes, and each one fills one place, moving the
        // cursor to 3.
        press('1');
        press('2');
        press('3');
        assertEquals(3, screen.codeCursor);
        press(FIRE);
        assertEquals(11, screen.state);
        assertEquals(0, screen.registered);
        midlet.loadSettings();
        // The wrong code is saved before the MIDlet moves to state 11.
        assertEquals(3, DragonFury.codeDigit3);
        // Leaving state 11 resets the step to 0 and clears all three digits.
        press(FIRE);
        assertEquals(0, screen.state);
        assertEquals(0, DragonFury.registrationStep);
        assertEquals(0, DragonFury.codeDigit1 + DragonFury.codeDigit2 + DragonFury.codeDigit3);
    }

    @Test
    public void codeDigitsWrapBothWaysAndBackKeepsThem() throws Exception {
        saveStepAndRestart(2);
        press(FIRE);
        // UP turns 0 into 9, and FIRE then turns 9 back into 0.
        press(UP);
        assertEquals(9, DragonFury.codeDigit1);
        press(FIRE);
        assertEquals(0, DragonFury.codeDigit1);
        press(RIGHT);
        press(UP);
        // POUND returns to the menu but keeps the 9 set on the second digit.
        press(POUND);
        assertEquals(0, screen.state);
        assertEquals(9, DragonFury.codeDigit2);
    }

    // 10. Download

    @Test
    public void downloadNoReturnsAndYesOpensTheSiteAndEnds() throws Exception {
        // Two LEFTs from 0 go 4, then 3, which opens state 10.
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(10, screen.state);
        // DOWN then FIRE goes back to the menu, and two more FIREs must open the site.
        press(DOWN);
        press(FIRE);
        assertEquals(0, screen.state);
        press(FIRE);
        press(FIRE);
        assertEquals("http://www.games.example/wap.php?id=j35&ref=0&rc=0", awaitRequest());
        assertTrue(ended());
    }

    // 11. Exit

    @Test
    public void exitSavesTheTimeUnregisteredAndEnds() {
        long before = System.currentTimeMillis();
        // attach has already stopped the screen, so the flag is reset to show that exit stops it
        // again.
        screen.stopped = false;
        // One LEFT from 0 wraps to 4, the last entry.
        press(LEFT);
        press(FIRE);
        assertTrue(ended());
        assertTrue(screen.stopped);
        // The time is cleared so that loadSettings can only restore it from what exit saved.
        DragonFury.registrationTime = 0;
        midlet.loadSettings();
        assertTrue(DragonFury.registrationTime >= before);
    }

    @Test
    public void leftSoftKeyEndsFromAnotherScreen() {
        press(RIGHT);
        press(FIRE);
        assertEquals(6, screen.state);
        // The left soft key ends the MIDlet from state 6, not only from the menu.
        press(SOFT_LEFT);
        assertTrue(ended());
    }

    // 12. Settings kept

    @Test
    public void settingsSavedAreReadBackByANewLoad() {
        // Each field gets a different value, so any mismatch in order between save and load shows
        // up in the joined string.
        DragonFury.registrationStep = 2;
        DragonFury.codeDigit1 = 1;
        DragonFury.codeDigit2 = 2;
        DragonFury.codeDigit3 = 3;
        DragonFury.secretDigit1 = 4;
        DragonFury.secretDigit2 = 5;
        DragonFury.secretDigit3 = 6;
        DragonFury.registrationTime = 1234567L;
        DragonFury.registrationCount = 7;
        DragonFury.deviceId = "351234567890123";
        midlet.saveSettings();
        // Zeroing every field first means only loadSettings can make the string match.
        DragonFury.registrationStep = DragonFury.codeDigit1 = DragonFury.codeDigit2 = DragonFury.codeDigit3 = 0;
        DragonFury.secretDigit1 = DragonFury.secretDigit2 = DragonFury.secretDigit3 = DragonFury.registrationCount = 0;
        DragonFury.registrationTime = 0L;
        DragonFury.deviceId = null;
        midlet.loadSettings();
        assertEquals("2 1 2 3 4 5 6 1234567 7 351234567890123", DragonFury.registrationStep + " " + DragonFury.codeDigit1 + " " + DragonFury.codeDigit2 + " " + DragonFury.codeDigit3 + " " + DragonFury.secretDigit1 + " " + DragonFury.secretDigit2 + " " + DragonFury.secretDigit3 + " " + DragonFury.registrationTime + " " + DragonFury.registrationCount + " " + DragonFury.deviceId);
    }
}
