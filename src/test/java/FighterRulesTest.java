/*
 * Checks Fighter's rules directly: where a state's row is found, how trigger conditions combine,
 * how often a state's entry runs, how boxes are placed and mirrored, pushing and stage limits, and
 * when a combo ends. Most tests start a battle, set fields on player 1 by hand, then advance
 * frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class FighterRulesTest {

    @Test
    public void aStateIsLookedUpInTheCharactersTablesBeforeTheCommonOnes() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1;
        // state 0 is common; a character row for it takes its place
        p1.changeState(0);
        assertEquals(1, p1.control);
        // defIndex is copied into a new array before row 1 is replaced, so the original array is
        // not modified.
        short[][] own = new short[p1.defIndex.length][];
        System.arraycopy(p1.defIndex, 0, own, 0, own.length);
        // With this row in place, changeState(0) gives control 0 and action 24, where the common
        // entry gave control 1.
        own[1] = new short[] {0, 0, 24, 0, 0, 0};
        p1.defIndex = own;
        p1.changeState(0);
        assertEquals(0, p1.control);
        assertEquals(24, p1.animation.action);
        // findRow returns a negative value for a state not in the table; the common table has no
        // row for 1000.
        assertTrue(Fighter.findRow(GameCanvas.commonDefIndex, 1000) < 0);
    }

    @Test
    public void allConditionsOfATriggerMustHoldAndNoneMeansAlways() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1;
        p1.stateTime = 3;
        p1.power = 1200;
        // An empty trigger holds. Otherwise the trigger is read as pairs of a condition code and a
        // value, and all pairs must hold: time 3 >= 3 and power 1200 >= 1000 pass, but 1300 fails.
        assertTrue(p1.holds(new short[0]));
        assertTrue(p1.holds(new short[] {Fighter.TRIG_TIME_GE, 3, Fighter.TRIG_POWER_GE, 1000}));
        assertFalse(p1.holds(new short[] {Fighter.TRIG_TIME_GE, 3, Fighter.TRIG_POWER_GE, 1300}));
        p1.commands = Fighter.CMD_ATTACK;
        // With only ATTACK set, a command trigger for ATTACK | FORWARD fails, while the no-command
        // trigger for FORWARD holds.
        assertFalse(p1.holds(new short[] {Fighter.TRIG_COMMAND, Fighter.CMD_ATTACK | Fighter.CMD_FORWARD}));
        assertTrue(p1.holds(new short[] {Fighter.TRIG_NO_COMMAND, Fighter.CMD_FORWARD}));
    }

    @Test
    public void aStatesControllersRunOncePerStateTime() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1;
        p1.power = 2500;
        // nextState makes the next frame enter 4100, which spends 1000 of the 2500.
        p1.nextState = 4100;
        play.frames(1);
        assertEquals(1500, p1.power);
        // during the super freeze stateTime stands still; the entry does not spend again
        play.frames(5);
        assertEquals(0, p1.stateTime);
        assertEquals(1500, p1.power);
    }

    @Test
    public void boxesAreMirroredByFacing() {
        // Box 1 starts at index 12, with x 8, y -66, width 26 and height 12 at offsets 4 to 7.
        // Facing 1 gives x = 100 + 8 = 108 and y = 132 - 66 = 66; facing -1 gives x = 100 - 8 - 26
        // = 66. A count of 0 returns null. Boxes that only touch at an edge, such as 10 against
        // 10, do not overlap.
        short[] boxes = new short[24];
        boxes[12 + 4] = 8;
        boxes[12 + 5] = -66;
        boxes[12 + 6] = 26;
        boxes[12 + 7] = 12;
        assertArrayEquals(new int[] {108, 66, 26, 12}, Fighter.box(100, 132, 1, boxes, 1, 1));
        assertArrayEquals(new int[] {66, 66, 26, 12}, Fighter.box(100, 132, 1, boxes, 1, -1));
        assertNull(Fighter.box(100, 132, 0, boxes, 1, 1));
        assertTrue(Fighter.overlap(new int[] {0, 0, 10, 10}, new int[] {9, 9, 5, 5}));
        assertFalse(Fighter.overlap(new int[] {0, 0, 10, 10}, new int[] {10, 0, 5, 5}));
    }

    @Test
    public void pushBoxesKeepTheFightersApartAndTheyStayOnTheStage() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1, p2 = GameCanvas.player2;
        // Fighters placed 4 apart are pushed at least 20 apart within three frames. Holding back
        // for 40 frames stops player 1 at x 16, and with player 2 at 340, two frames cut the gap
        // to 150 or less.
        p2.posX = p1.posX + 4;
        play.frames(3);
        assertTrue(p2.posX - p1.posX >= 20);
        play.hold('4', 40);
        assertEquals(16, p1.posX);
        p2.posX = 340;
        play.frames(2);
        assertTrue(p2.posX - p1.posX <= 150);
    }

    @Test
    public void aHitLandsOncePerActivationAndTheComboEndsWhenTheOpponentHasControl() {
        Play play = new Play();
        play.battle(2, 0, 1);
        Fighter p1 = GameCanvas.player1, p2 = GameCanvas.player2;
        // At a distance of 30, one attack lands once: combo is 1 and exactly 4 hp is lost.
        p2.posX = p1.posX + 30;
        play.press('5');
        play.untilState(0, 30);
        assertEquals(1, p1.combo);
        assertTrue(100 - p2.hp == 4);
        // The combo drops to 0 on the frame after player 2 regains control.
        for (int i = 0; (i < 40) && (p2.control == 0); i++)
            play.frames(1);
        play.frames(1);
        assertEquals(0, p1.combo);
    }
}
