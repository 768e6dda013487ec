/*
 * Drives player 1 with keypad presses in a battle begun by battle(2, 0, 1) and checks state
 * numbers, positions, hp, power and a few HUD pixels. Keys 4 and 6 move, 1 to 3 jump, 5 attacks,
 * and 7 to 9 start the special and the supers. close walks player 1 up to player 2 for the tests
 * that need contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class BattleTest {

    @Test
    public void walkDashBackstepAndTheThreeJumps() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1;
        int x = p1.posX;
        // keyPressed without a release keeps 6 held, so the walk state 20 lasts through all six
        // frames; after the release, two frames bring it back to 0.
        play.canvas.keyPressed('6');
        play.frames(6);
        assertEquals(20, p1.stateNo);
        play.canvas.keyReleased('6');
        play.frames(2);
        assertTrue(p1.posX > x);
        assertEquals(0, p1.stateNo);
        // Two taps of 6 give the dash, state 100, and two taps of 4 give the back-step, 105.
        play.press('6');
        play.press('6');
        assertEquals(100, p1.stateNo);
        play.untilState(0, 30);
        play.press('4');
        play.press('4');
        assertEquals(105, p1.stateNo);
        play.untilState(0, 30);
        // Keys 1, 2 and 3 give states 40, 41 and 42. Four frames later posY is above 132, and each
        // jump passes through 52 before it returns to 0.
        int[] keys = {'1', '2', '3'};
        for (int i = 0; i < 3; i++) {
            play.press(keys[i]);
            assertEquals(40 + i, p1.stateNo);
            play.frames(4);
            assertTrue(p1.posY < 132);
            play.untilState(52, 60);
            play.untilState(0, 20);
        }
    }

    /** Walks player 1 up to the opponent. */
    static void close(Play play) {
        play.canvas.keyPressed('6');
        // The walk stops once the gap is 32 or less, or after 100 frames if the gap never closes.
        for (int i = 0; (i < 100) && (GameCanvas.player2.posX - GameCanvas.player1.posX > 32); i++)
            play.frames(1);
        play.canvas.keyReleased('6');
        play.frames(2);
    }

    @Test
    public void theAttackChainHitsCostsHpRaisesPowerAndCountsTheCombo() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1, p2 = GameCanvas.player2;
        close(play);
        play.press('5');
        assertEquals(1000, p1.stateNo);
        // Frames advance until hitCounter is set or 20 frames pass. The contact puts player 2 in
        // 5000, lights hit spark slot 0 and gives both fighters power.
        for (int i = 0; (i < 20) && (p1.hitCounter == 0); i++)
            play.frames(1);
        assertTrue(p2.hp < 100);
        assertEquals(5000, p2.stateNo);
        assertEquals(1, p1.hitSparkActive[0]);
        assertTrue(p1.power > 0 && p2.power > 0);
        // Each further 5 moves the chain on, to 1010 and then to 1020. After three hits, combo is
        // 3 and player 2 is in 5050.
        play.press('5');
        play.untilState(1010, 20);
        for (int i = 0; (i < 20) && (p1.hitCounter == 0); i++)
            play.frames(1);
        play.press('5');
        play.untilState(1020, 20);
        for (int i = 0; (i < 20) && (p1.hitCounter == 0); i++)
            play.frames(1);
        assertEquals(3, p1.combo);
        assertEquals(5050, p2.stateNo);
        // the HUD: player 2's hp bar is cut from the left, player 1's is full; the combo label shows
        assertEquals(0x404040, play.pixel(111, 40));
        assertEquals(0xF0D020, play.pixel(166, 36));
        assertEquals(0xF0D020, play.pixel(9, 36));
        assertEquals(0xF08020, play.pixel(50, 72));
    }

    @Test
    public void attackInTheAir() {
        Play play = new Play();
        play.battle(2, 0, 1);
        play.press('2');
        play.frames(3);
        play.press('5');
        assertEquals(1200, GameCanvas.player1.stateNo);
        play.untilState(52, 60);
    }

    @Test
    public void throwHoldsThenThrowsTheOpponent() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p2 = GameCanvas.player2;
        close(play);
        // Holding forward while 5 is pressed turns the attack into the throw, state 216.
        play.canvas.keyPressed('6');
        play.press('5');
        play.canvas.keyReleased('6');
        assertEquals(216, GameCanvas.player1.stateNo);
        // By state 220 player 2 is held (grabbed 1, state 5200). Two frames after 224 player 2 is
        // let go in 5050 with less hp.
        play.untilState(220, 10);
        assertEquals(1, p2.grabbed);
        assertEquals(5200, p2.stateNo);
        play.untilState(224, 40);
        play.frames(2);
        assertEquals(0, p2.grabbed);
        assertEquals(5050, p2.stateNo);
        assertTrue(p2.hp < 100);
    }

    @Test
    public void specialFiresAProjectileThatSparksWhereItHits() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1, p2 = GameCanvas.player2;
        // The special, state 4300, leaves power at 0. Projectile slot 0 turns on within 20 frames
        // and turns off when it hits, which lights spark slot 0.
        play.press('8');
        assertEquals(4300, p1.stateNo);
        assertEquals(0, p1.power);
        for (int i = 0; (i < 20) && (p1.projectileActive[0] == 0); i++)
            play.frames(1);
        assertEquals(1, p1.projectileActive[0]);
        for (int i = 0; (i < 60) && (p2.hp == 100); i++)
            play.frames(1);
        assertTrue(p2.hp < 100);
        assertEquals(0, p1.projectileActive[0]);
        assertEquals(1, p1.sparkActive[0]);
    }

    @Test
    public void supersNeedAPowerLevelAndSpendIt() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1;
        // At 999 power, one short of 1000, keys 7 and 9 leave player 1 in state 0.
        p1.power = 999;
        play.press('7');
        play.press('9');
        assertEquals(0, p1.stateNo);
        int[] keys = {'7', '9'};
        for (int i = 0; i < 2; i++) {
            // Before each super, up to 100 frames let player 2 return to state 0 from the previous
            // one.
            for (int k = 0; (k < 100) && (GameCanvas.player2.stateNo != 0); k++)
                play.frames(1);
            close(play);
            int hp = GameCanvas.player2.hp;
            // 1500 is one full level plus 500. The super enters 4100 or 4200 and leaves 500, so it
            // spends exactly 1000.
            p1.power = 1500;
            play.frames(1);
            // the HUD: power level 1 lights the first pip, the rest fills half the power bar
            assertEquals(0xD02020, play.pixel(70, 190));
            assertEquals(0x40C0E0, play.pixel(10, 190));
            assertEquals(0x404040, play.pixel(50, 190));
            play.press(keys[i]);
            assertEquals(4100 + i * 100, p1.stateNo);
            assertEquals(500, p1.power);
            // A super freezes the game, flashes and shakes the screen, and starts effect slot 0.
            assertTrue(GameCanvas.frozen && GameCanvas.flashScreen);
            assertTrue(GameCanvas.shakeTime > 0);
            assertEquals(1, p1.effectActive[0]);
            play.untilState(0, 120);
            assertTrue(GameCanvas.player2.hp < hp);
        }
    }

    @Test
    public void theCameraFollowsTheFightersAcrossTheStage() {
        Play play = new Play();
        play.battle(2, 0, 1);
        // The camera starts at 0. After player 2 is set to 300 and player 1 walks right for 60
        // frames, cameraX is 88 minus the fighters' midpoint, never below 176 - 352 = -176. For
        // example, fighters at 200 and 300 give a midpoint of 250 and a cameraX of -162.
        assertEquals(0, GameCanvas.cameraX);
        GameCanvas.player2.posX = 300;
        play.hold('6', 60);
        int middle = (GameCanvas.player1.posX + GameCanvas.player2.posX) / 2;
        assertEquals(Math.max(176 - 352, 88 - middle), GameCanvas.cameraX);
        assertTrue(GameCanvas.cameraX < 0);
    }
}
