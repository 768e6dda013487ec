/*
 * Walks the menus with keys, soft keys and taps, and checks game states, cursor values, saved
 * settings and chosen pixel colours. toMenu reaches the menu, state 5, and openMenuItem selects an
 * item from it. The two tests that end the game create a CMIDlet first and read the emulator.calls
 * property, which the runner fills with platformRequest and notifyDestroyed calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class MenuTest {

    @Test
    public void theIntroCanBeSkippedAndTheCursorWrapsOverNineItems() {
        Play play = new Play();
        play.until(1, 50);
        // The right soft key skips the intro, and the menu, state 5, opens within 100 frames.
        play.press(Play.RIGHT_SOFT);
        play.until(5, 100);
        play.press(Play.RIGHT);
        assertEquals(0, play.canvas.menuIndex);
        play.press('0');
        // From 0, LEFT wraps to 8 and 6 wraps 8 back to 0; 6 and then RIGHT move two steps, to 2.
        play.press(Play.LEFT);
        assertEquals(8, play.canvas.menuIndex);
        play.press('6');
        assertEquals(0, play.canvas.menuIndex);
        play.press('6');
        play.press(Play.RIGHT);
        assertEquals(2, play.canvas.menuIndex);
        // the highlight frame is drawn around the third item of the first row
        assertEquals(0xF0D020, play.pixel(119, 41));
    }

    @Test
    public void eachItemOpensItsScreen() {
        // states[item] is the game state that item opens. The loop checks items 1 to 8, and after
        // each check it puts the game back in state 3 with stepIndex 0 so it returns to the menu.
        int[] states = {9, 6, 6, 28, 15, 30, 12, 12, 20};
        Play play = new Play();
        play.toMenu();
        for (int item = 1; item < 9; item++) {
            play.canvas.menuIndex = 0;
            play.openMenuItem(item);
            play.frames(1);
            assertEquals("item " + item, states[item], GameCanvas.gameState);
            GameCanvas.gameState = 3;
            GameCanvas.stepIndex = 0;
            play.until(5, 100);
        }
    }

    @Test
    public void optionsChangeWithFourAndSixSaveWithTheLeftSoftKeyAndDropWithTheRight() throws Exception {
        Play play = new Play();
        play.toMenu();
        // Item 4 opens options, state 15, with difficulty at its starting value of 1.
        play.openMenuItem(4);
        play.until(15, 5);
        assertEquals(1, GameCanvas.difficulty);
        // the cursor starts on the battle time
        play.press(Play.UP);
        // On difficulty, 6 counts up and wraps from 2 to 0.
        play.press('6');
        assertEquals(2, GameCanvas.difficulty);
        play.press('6');
        assertEquals(0, GameCanvas.difficulty);
        play.press(Play.DOWN);
        // Next come the time option, set to 2 by 4, and then sound, switched on by 6.
        play.press('4');
        assertEquals(2, GameCanvas.timeOption);
        play.press(Play.DOWN);
        play.press('6');
        assertTrue(GameCanvas.soundOn);
        play.press(Play.LEFT_SOFT);
        play.until(5, 5);
        // The saved record holds difficulty in byte 0, the time option in byte 1 and sound, as 1,
        // in byte 3.
        byte[] record = StartTest.savedRecord();
        assertEquals(0, record[0]);
        assertEquals(2, record[1]);
        assertEquals(1, record[3]);
        // the cursor is still on options
        play.openMenuItem(0);
        play.until(15, 5);
        // 4 wraps difficulty from 0 to 2, and the right soft key drops the change, bringing back
        // the saved 0.
        play.press('4');
        assertEquals(2, GameCanvas.difficulty);
        play.press(Play.RIGHT_SOFT);
        assertEquals(0, GameCanvas.difficulty);
        // what was saved is read back after a restart
        GameCanvas.difficulty = 1;
        GameCanvas.timeOption = 0;
        play.canvas.loadSettings();
        assertEquals(0, GameCanvas.difficulty);
        assertEquals(2, GameCanvas.timeOption);
    }

    @Test
    public void aboutHelpAndCreditsPage() {
        Play play = new Play();
        play.toMenu();
        play.openMenuItem(5);
        // This screen has six pages, and the left soft key moves forward, wrapping from 5 to 0,
        // which gives page % 6.
        assertEquals(6, play.canvas.pageCount);
        for (int page = 1; page <= 6; page++) {
            play.press(Play.LEFT_SOFT);
            assertEquals(page % 6, play.canvas.pageIndex);
        }
        play.press(Play.RIGHT_SOFT);
        play.until(5, 5);
        play.openMenuItem(1);
        assertEquals(1, play.canvas.pageIndex);
        // Opened this time, the pages start at 1 and wrap from 5 back to 1. The third opening has
        // only two pages, with the index going from 0 to 1 and back to 0.
        for (int page = 2; page <= 6; page++) {
            play.press(Play.LEFT_SOFT);
            assertEquals(page == 6 ? 1 : page, play.canvas.pageIndex);
        }
        play.press(Play.RIGHT_SOFT);
        play.until(5, 5);
        play.openMenuItem(1);
        assertEquals(2, play.canvas.pageCount);
        play.press(Play.LEFT_SOFT);
        assertEquals(1, play.canvas.pageIndex);
        play.press(Play.LEFT_SOFT);
        assertEquals(0, play.canvas.pageIndex);
    }

    @Test
    public void theChannelPromptReturnsOrOpensTheChannelAndEnds() {
        new CMIDlet();
        Play play = new Play();
        play.toMenu();
        play.openMenuItem(3);
        // The right soft key on the prompt returns to the menu. The left one records a
        // platformRequest with the channel address and then notifyDestroyed.
        play.press(Play.RIGHT_SOFT);
        assertEquals(5, GameCanvas.gameState);
        play.openMenuItem(0);
        play.press(Play.LEFT_SOFT);
        assertEquals("platformRequest http://wap.gamechannel.example;notifyDestroyed;",
                System.getProperty("emulator.calls"));
    }

    @Test
    public void exitAsksThenShowsTheExitScreenWhoseRightSoftKeyEnds() {
        new CMIDlet();
        Play play = new Play();
        play.toMenu();
        play.openMenuItem(8);
        // The first time, the left soft key on the exit question returns to the menu. The second
        // time, UP and then the left soft key reach the exit screen, state 29, where nothing is
        // recorded until its right soft key calls notifyDestroyed.
        play.frames(6);
        play.press(Play.LEFT_SOFT);
        play.frames(2);
        play.until(5, 5);
        play.openMenuItem(0);
        play.frames(6);
        play.press(Play.UP);
        play.press(Play.LEFT_SOFT);
        play.until(29, 5);
        play.frames(1);
        assertEquals(0x182858, play.pixel(88, 104));
        assertEquals("", System.getProperty("emulator.calls"));
        play.press(Play.RIGHT_SOFT);
        assertEquals("notifyDestroyed;", System.getProperty("emulator.calls"));
    }

    @Test
    public void selectSlidesInWrapsOverSixPortraitsAndGoesBack() {
        Play play = new Play();
        play.toMenu();
        play.openMenuItem(1);
        play.until(7, 100);
        play.frames(35);
        // Each portrait shows its own colour at 132, 120. DOWN steps forward and wraps from 5 to
        // 0, and UP wraps from 0 to 5.
        int[] colours = {0xD02020, 0x2050D0, 0x20A040, 0xF08020, 0xD040C0, 0x805030};
        for (int i = 0; i < 6; i++) {
            assertEquals(i, GameCanvas.selectedIndex);
            assertEquals(colours[i], play.pixel(132, 120));
            play.press(Play.DOWN);
        }
        assertEquals(0, GameCanvas.selectedIndex);
        play.press(Play.UP);
        assertEquals(5, GameCanvas.selectedIndex);
        play.press(Play.RIGHT_SOFT);
        assertEquals(3, GameCanvas.gameState);
        play.until(5, 100);
        play.openMenuItem(0);
        play.until(7, 100);
        // Picking 3 reaches state 9 within 8 frames and stores 3 as player 1's character.
        play.pick(3);
        play.frames(8);
        assertEquals(9, GameCanvas.gameState);
        assertEquals(3, GameCanvas.selectedCharacters[0]);
    }

    @Test
    public void comingBackShowsTheResumePrompt() {
        Play play = new Play();
        play.toMenu();
        // Hiding and showing the canvas opens the resume prompt, state 21, and its left soft key
        // returns to state 5.
        play.canvas.hideNotify();
        play.frames(3);
        play.canvas.showNotify();
        play.frames(1);
        assertEquals(21, GameCanvas.gameState);
        play.frames(6);
        play.press(Play.LEFT_SOFT);
        play.frames(1);
        assertEquals(5, GameCanvas.gameState);
    }

    @Test
    public void aTapOnTheGridActsAsItsKey() {
        Play play = new Play();
        play.toMenu();
        // the middle row's right cell is 6, which moves the menu cursor right
        tap(play, 150, 140);
        assertEquals(1, play.canvas.menuIndex);
        tap(play, 20, 140);
        assertEquals(0, play.canvas.menuIndex);
        // the bottom corners are the soft keys: the left one opens options, the right one leaves
        for (int i = 0; i < 4; i++)
            play.press(Play.RIGHT);
        tap(play, 20, 190);
        assertEquals(15, GameCanvas.gameState);
        tap(play, 160, 190);
        play.until(5, 5);
    }

    /**
     * tap sends a press and then a release, advancing one frame after each.
     */
    private static void tap(Play play, int x, int y) {
        play.canvas.pointerPressed(x, y);
        play.frames(1);
        play.canvas.pointerReleased(x, y);
        play.frames(1);
    }
}
