/*
 * Checks how player 2's computer control reacts to its level by watching state changes while
 * player 1 stands still. watch advances one frame at a time and sorts each new state of player 2
 * into three counters, and the tests compare the counter sums across difficulty settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class AiTest {

    /** Counts player 2's attacks, moves and jumps over frames, player 1 standing still. */
    static int[] watch(Play play, int frames) {
        int[] count = new int[3];
        Fighter p2 = GameCanvas.player2;
        // Only transitions count: a state held over many frames adds one, and the state at the
        // start is not counted.
        int last = p2.stateNo;
        for (int i = 0; i < frames; i++) {
            // Player 1's hp is set back to 100 before every frame, so damage from player 2 does
            // not build up during the watch.
            GameCanvas.player1.hp = 100;
            play.frames(1);
            if (p2.stateNo != last) {
                int s = p2.stateNo;
                // States 1000 to 4999 and 216 count as attacks; 20, 21, 100 and 105 as moves; 40
                // to 42 as jumps. Any other state, such as 0, updates last but counts nothing.
                if ((s >= 1000) && (s < 5000) || (s == 216))
                    count[0]++;
                else if ((s == 20) || (s == 21) || (s == 100) || (s == 105))
                    count[1]++;
                else if ((s >= 40) && (s <= 42))
                    count[2]++;
                last = s;
            }
        }
        return count;
    }

    @Test
    public void staysPassiveAtLevelZero() {
        Play play = new Play();
        play.battle(2, 0, 1);
        int[] count = watch(play, 600);
        assertEquals(0, count[0] + count[1] + count[2]);
    }

    @Test
    public void attacksMovesAndJumpsMoreOftenAtHardThanAtEasy() {
        Play play = new Play();
        play.until(1, 50);
        // The seed is set once, after state 1 is reached, so both difficulty passes draw the same
        // random sequence on every run.
        GameCanvas.random.setSeed(7);
        int[] total = new int[3];
        // Only difficulties 0 and 2 run: the first pass starts a battle and the second continues
        // it with nextRound.
        for (int difficulty = 0; difficulty <= 2; difficulty += 2) {
            GameCanvas.difficulty = difficulty;
            if (difficulty == 0)
                play.battle(2, 0, 1);
            else
                play.nextRound();
            // The level is 25 per difficulty step plus 25, so 25 at difficulty 0 and 75 at
            // difficulty 2; it is copied into player 2's flags[9] by hand.
            assertEquals(difficulty * 25 + 25, play.aiLevel);
            GameCanvas.player2.flags[9] = play.aiLevel;
            int[] count = watch(play, 1500);
            if (difficulty == 2)
                assertTrue(count[0] > 0 && count[1] > 0 && count[2] > 0);
            total[difficulty] = count[0] + count[1] + count[2];
            // winRound ends the round so that the next pass can start with nextRound.
            play.winRound();
        }
        assertTrue(total[2] > total[0]);
    }
}
