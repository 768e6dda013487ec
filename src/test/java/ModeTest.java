/*
 * Plays whole modes through Play: the tutorial and its skip, story with shuffled opponents and a
 * continue prompt, survival, versus and the pause menu. Rounds are settled with winRound and
 * loseRound rather than by fighting, and nextRound starts the next one. The tests therefore check
 * each mode's bookkeeping: game states, gameMode, stage order, hp carried over and the character
 * ids picked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ModeTest {

    @Test
    public void theTutorialStepsCompleteWithTheirKeysThenStorySelectOpens() {
        final Play play = new Play();
        play.toMenu();
        play.openMenuItem(0);
        // Menu item 0 leads to the tutorial, state 11, with gameMode 10.
        play.until(11, 400);
        assertEquals(10, GameCanvas.gameMode);
        final Fighter p1 = GameCanvas.player1;
        Play.Check next = new Play.Check() {
            int step = GameCanvas.tutorialStep;

            public boolean holds() {
                return GameCanvas.tutorialStep != step;
            }
        };
        play.frames(60);
        // Holding 6 until tutorialStep leaves 0 passes step 0. Step 1 is passed with 5 through
        // pressUntil, limited to 40.
        play.canvas.keyPressed('6');
        for (int i = 0; (i < 100) && (GameCanvas.tutorialStep == 0); i++)
            play.frames(1);
        play.canvas.keyReleased('6');
        assertEquals(1, GameCanvas.tutorialStep);
        play.frames(25);
        play.pressUntil('5', new Play.Check() {
            public boolean holds() {
                return GameCanvas.tutorialStep == 2;
            }
        }, 40);
        play.frames(40);
        // In step 2, a jump moves tutorialSubStep on. The game then freezes and waits, and FIRE
        // gives the air attack, state 1200.
        play.press('2');
        for (int i = 0; (i < 20) && (GameCanvas.tutorialSubStep == 0); i++)
            play.frames(1);
        play.frames(1);
        assertTrue(GameCanvas.frozen && GameCanvas.tutorialWaiting);
        play.press(Play.FIRE);
        assertEquals(1200, p1.stateNo);
        // Steps 3 to 5 take 7, 9 and 8, entering 4100, 4200 and 4300, and each key moves
        // tutorialStep one further. Each key is pressed 160 frames into its step.
        int[] keys = {'7', '9', '8'};
        int[] states = {4100, 4200, 4300};
        for (int i = 0; i < 3; i++) {
            final int step = 3 + i;
            for (int k = 0; (k < 300) && (GameCanvas.tutorialStep != step); k++)
                play.frames(1);
            play.frames(160);
            play.press(keys[i]);
            assertEquals(states[i], p1.stateNo);
            assertEquals(step + 1, GameCanvas.tutorialStep);
        }
        // After the last step the game reaches state 6 and sets tutorialDone, then opens select,
        // state 7, with gameMode 0.
        play.until(6, 300);
        assertTrue(GameCanvas.tutorialDone);
        play.until(7, 50);
        assertEquals(0, GameCanvas.gameMode);
    }

    @Test
    public void aFinishedTutorialCanBeSkippedWithTheRightSoftKey() {
        Play play = new Play();
        play.toMenu();
        // With tutorialDone set, the tutorial's right soft key goes straight to state 6.
        GameCanvas.tutorialDone = true;
        play.openMenuItem(0);
        play.until(11, 400);
        play.frames(5);
        play.press(Play.RIGHT_SOFT);
        assertEquals(6, GameCanvas.gameState);
    }

    /** Wins a best-of-three match (two rounds). */
    static void winMatch(Play play) {
        play.winRound();
        play.nextRound();
        play.winRound();
    }

    @Test
    public void storyPlaysSixShuffledStagesWithContinuesThenTheClearScreen() {
        Play play = new Play();
        play.toMenu();
        GameCanvas.tutorialDone = true;
        play.openMenuItem(0);
        play.until(11, 400);
        play.frames(5);
        play.press(Play.RIGHT_SOFT);
        play.until(7, 100);
        play.pick(2);
        play.nextRound();
        // The last stage must be character 5, and the first five must be distinct ids below 5; the
        // first opponent must differ from the pick, 2.
        int[] order = play.canvas.storyOpponents;
        assertEquals(5, order[5]);
        assertTrue(order[0] != 2);
        for (int i = 0; i < 5; i++)
            for (int k = 0; k < i; k++)
                assertTrue(order[i] != order[k] && order[i] < 5);
        assertEquals(order[0], GameCanvas.player2.characterId);
        winMatch(play);
        play.nextRound();
        assertEquals(order[1], GameCanvas.player2.characterId);
        // a lost match asks to continue; yes (preselected) selects again for the same stage
        play.loseRound();
        play.nextRound();
        play.loseRound();
        assertEquals(17, GameCanvas.gameState);
        play.frames(8);
        play.press(Play.LEFT_SOFT);
        play.frames(2);
        play.until(7, 100);
        play.pick(2);
        play.nextRound();
        assertEquals(order[1], GameCanvas.player2.characterId);
        // Stages 1 to 5 are won in turn. After the last there is no nextRound, and the clear
        // screen, state 23, opens; its left soft key returns to state 3.
        for (int stage = 1; stage < 6; stage++) {
            assertEquals(order[stage], GameCanvas.player2.characterId);
            winMatch(play);
            if (stage < 5)
                play.nextRound();
        }
        assertEquals(23, GameCanvas.gameState);
        play.press(Play.LEFT_SOFT);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void survivalCarriesHpOverAndCountsTheClearedStages() {
        Play play = new Play();
        play.toMenu();
        play.openMenuItem(1);
        play.until(7, 100);
        play.pick(0);
        play.nextRound();
        assertEquals(1, GameCanvas.gameMode);
        // Player 1's hp of 77 carries into the next match, and after stageIndex 4 the next
        // opponent is character 5. A loss shows state 17 with storyStage 5, and the 5 key returns
        // to state 3.
        GameCanvas.player1.hp = 77;
        GameCanvas.player1.stageIndex = 4;
        play.winRound();
        play.nextRound();
        assertEquals(77, GameCanvas.player1.hp);
        assertEquals(5, GameCanvas.player2.characterId);
        play.loseRound();
        assertEquals(17, GameCanvas.gameState);
        assertEquals(5, play.canvas.storyStage);
        play.press('5');
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void versusPicksBothFightersPlaysOneMatchThenTheMenu() {
        Play play = new Play();
        play.toMenu();
        play.openMenuItem(2);
        play.until(7, 100);
        play.pick(1);
        // back from player 2's pick to player 1's
        play.frames(10);
        play.press(Play.RIGHT_SOFT);
        assertEquals(7, GameCanvas.gameState);
        // pick(2) and then pick(1) give character ids 2 and 0.
        play.pick(2);
        play.pick(1);
        play.nextRound();
        assertEquals(2, GameCanvas.player1.characterId);
        assertEquals(0, GameCanvas.player2.characterId);
        // One match won returns straight to state 3.
        winMatch(play);
        assertEquals(3, GameCanvas.gameState);
    }

    @Test
    public void pauseResumesOpensOptionsAndHelpAndLeavesThroughItsDialog() {
        Play play = new Play();
        play.battle(2, 0, 1);
        // The left soft key pauses, state 16, and the right soft key resumes, state 11.
        play.press(Play.LEFT_SOFT);
        assertEquals(16, GameCanvas.gameState);
        play.frames(6);
        play.press(Play.RIGHT_SOFT);
        assertEquals(11, GameCanvas.gameState);
        play.frames(2);
        play.press(Play.LEFT_SOFT);
        play.frames(6);
        // DOWN and then the left soft key open options, state 15, with optionCursor at 2; UP
        // leaves it at 2, and the right soft key goes back to pause.
        play.press(Play.DOWN);
        play.press(Play.LEFT_SOFT);
        play.until(15, 5);
        assertEquals(2, play.canvas.optionCursor);
        play.press(Play.UP);
        assertEquals(2, play.canvas.optionCursor);
        play.press(Play.RIGHT_SOFT);
        assertEquals(16, GameCanvas.gameState);
        play.frames(6);
        // The next entry opens help, state 12, where the left soft key reaches page 2. Leaving
        // help restores pause with the 352-wide scene image.
        play.press(Play.DOWN);
        play.press(Play.LEFT_SOFT);
        assertEquals(12, GameCanvas.gameState);
        play.press(Play.LEFT_SOFT);
        assertEquals(2, play.canvas.pageIndex);
        play.press(Play.RIGHT_SOFT);
        assertEquals(16, GameCanvas.gameState);
        assertEquals(352, GameCanvas.sceneImage.getWidth());
        play.frames(6);
        // The last entry asks first; UP and then the left soft key leave to state 3.
        play.press(Play.DOWN);
        play.press(Play.LEFT_SOFT);
        play.frames(8);
        play.press(Play.UP);
        play.press(Play.LEFT_SOFT);
        play.frames(2);
        assertEquals(3, GameCanvas.gameState);
    }
}
