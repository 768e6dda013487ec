/*
 * Runs the game from start-up through the sound question and checks the chosen setting both in
 * memory and in byte 3 of record 1 of the FTG7 record store, which savedRecord reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest {

    static byte[] savedRecord() throws Exception {
        // Opened without creating it, so the call throws if no settings record has been saved yet.
        RecordStore store = RecordStore.openRecordStore("FTG7", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void soundOffLeadsFromTheLogoThroughLoadingToTheMenu() throws Exception {
        Play play = new Play();
        play.until(1, 50);
        play.frames(1);
        assertTrue(GameCanvas.askSound);
        // the logo is drawn over black
        assertEquals(0x2050D0, play.pixel(88, 90));
        play.press(Play.RIGHT_SOFT);
        assertFalse(GameCanvas.soundOn);
        play.until(3, 100);
        assertEquals(0, savedRecord()[3]);
        play.until(5, 100);
        assertTrue(GameCanvas.menuAnims[0] != null);
    }

    @Test
    public void soundOnIsSavedAndStartsTheLogoOutro() throws Exception {
        Play play = new Play();
        play.until(1, 50);
        play.press(Play.LEFT_SOFT);
        assertTrue(GameCanvas.soundOn);
        // Action 1 of the logo block is its outro.
        assertEquals(1, GameCanvas.logoAnim.action);
        play.until(3, 100);
        assertEquals(1, savedRecord()[3]);
    }
}
