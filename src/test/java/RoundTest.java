/*
 * Plays versus battles (mode 2, character 0 against character 1) through Play and checks how
 * rounds end: by a knockout, by time running out with more or equal hp, by the timer itself, and
 * by two won rounds ending the match. State numbers are those of ResourceGen's common state table,
 * and a HUD action n shows HUD frame 25 + n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class RoundTest {

    @Test
    public void aKnockOutEndsTheRoundWithBannersAndAWinMark() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1, p2 = GameCanvas.player2;
        p2.hp = 1;
        // Player 2 is put 30 px in front of player 1 with 1 hp, and '5' is pressed until player 1
        // leaves battle phase 2, at most 40 times.
        p2.posX = p1.posX + 30;
        for (int i = 0; (i < 40) && (p1.battlePhase == 2); i++)
            play.press('5');
        assertEquals(3, p2.battlePhase);
        assertEquals(1, p1.finishKo);
        assertEquals(1, p1.finishPerfect);
        assertEquals(0, p1.finishTimeUp);
        assertEquals(1, p1.wins);
        assertEquals(1, p1.roundIndex);
        // 5050 is the falling state; landing leads to 5100 and, with no hp left, to 5150, the KO
        // state checked below.
        assertEquals(5050, p2.stateNo);
        play.untilState(180, 5);
        for (int i = 0; (i < 100) && (p2.stateNo != 5150); i++)
            play.frames(1);
        assertEquals(5150, p2.stateNo);
        // HUD action 8 shows frame 33, the KO banner.
        assertEquals(8, GameCanvas.hudAnims[2].action);
        assertEquals(0xF0D020, play.pixel(67, 47));
        play.leaveRound();
        assertEquals(13, GameCanvas.gameState);
        play.until(11, 100);
        // Action 3 shows frame 28, the round banner with two stripes, as the next round begins.
        assertEquals(3, GameCanvas.hudAnims[2].action);
    }

    @Test
    public void timeUpGivesTheRoundToTheHigherHpAndEqualHpToNoOne() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1, p2 = GameCanvas.player2;
        p1.hp = 60;
        p2.hp = 90;
        GameCanvas.roundTime = 0;
        play.frames(2);
        // 170 is the losing state and 180 the winning state of the common table.
        assertEquals(170, p1.stateNo);
        assertEquals(180, p2.stateNo);
        assertEquals(1, p1.finishTimeUp);
        assertEquals(1, p2.wins);
        play.frames(40);
        assertEquals(7, GameCanvas.hudAnims[2].action);
        play.leaveRound();
        play.nextRound();
        p1.hp = 70;
        p2.hp = 70;
        GameCanvas.roundTime = 0;
        play.frames(2);
        assertEquals(170, p1.stateNo);
        assertEquals(170, p2.stateNo);
        // Equal hp gives the round to neither fighter, so the win counts stay 0 and 1 while the
        // round index still advances to 2.
        assertEquals(0, p1.wins);
        assertEquals(1, p2.wins);
        assertEquals(2, p1.roundIndex);
    }

    @Test
    public void theTimerCountsDownButNotWithUnlimitedTime() throws Exception {
        Play play = new Play();
        GameCanvas.timeOption = 0;
        play.battle(2, 0, 1);
        // Sleeping just over a second lets one second of countdown pass; the second sleep, with
        // timeOption 2, must leave the time at 59.
        Thread.sleep(1100);
        play.frames(1);
        assertEquals(59, GameCanvas.roundTime);
        GameCanvas.timeOption = 2;
        Thread.sleep(1100);
        play.frames(1);
        assertEquals(59, GameCanvas.roundTime);
    }

    @Test
    public void twoWonRoundsWinTheVersusMatchAndReturnToTheMenu() {
        Play play = new Play();
        play.battle(2, 0, 1);
        play.winRound();
        play.nextRound();
        play.winRound();
        assertEquals(3, GameCanvas.gameState);
    }
}
