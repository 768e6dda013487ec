/*
 * Checks that the game's loaders read what ResourceGen writes: the anim.bin tables, an animation's
 * timing, the tileset and sound paks, a fighter palette and the saved settings record. Each test
 * first creates a Play so that a GameCanvas exists before the static tables are read. The expected
 * numbers are counted from the ResourceGen blocks rather than taken from the game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ResourceTest {

    @Test
    public void animBinFillsTheTablesOfEachBlock() {
        new Play();
        // the logo: three frames of 2, 1 and 0 limbs; two actions of 1 and 3 steps
        assertArrayEquals(new short[] {0, 8, 12, 12}, Animation.frameOffsets[0]);
        assertArrayEquals(new short[] {0, 1, 4}, Animation.sequenceOffsets[0]);
        // Each limb is five shorts (x, y, width, height and a trailing zero), and the logo block
        // cuts three limbs.
        assertEquals(3 * 5, Animation.limbData[0].length);
        // ResourceGen writes 12 box shorts for every frame of every block, yet the HUD block 7
        // keeps none here, while fighter block 31 keeps all 19 of its frames' boxes.
        assertNull(Animation.frameBoxes[7]);
        assertEquals(19 * 12, Animation.frameBoxes[31].length);
        // No block with id 2 is written, so its slot stays null.
        assertNull(Animation.limbData[2]);
        // The HUD block has 107 frames: 97 up to its padding plus ten large digits.
        assertEquals(107, Animation.frameOffsets[7].length - 1);
    }

    @Test
    public void anActionAdvancesByItsDurationsAndEndsOrLoops() {
        new Play();
        SpriteSheet sheet = new SpriteSheet();
        Animation once = new Animation(0, 0, 0, 1, sheet, false);
        Animation loop = new Animation(0, 0, 0, 1, sheet, true);
        // The 14 updates match the summed durations 4 + 4 + 6 of the logo's second action, so the
        // loop stops one update short of its end, and the 15th update ends both.
        for (int i = 0; i < 14; i++) {
            once.update();
            loop.update();
        }
        assertFalse(once.finished);
        assertEquals(2, once.frame);
        once.update();
        loop.update();
        assertTrue(once.finished && loop.finished);
        assertEquals(2, once.frame);
        assertEquals(0, loop.frame);
        loop.setAction(0);
        assertFalse(loop.finished);
        // A negative action index leaves the animation finished.
        loop.setAction(-1);
        assertTrue(loop.finished);
    }

    @Test
    public void pakEntriesAreFoundAndEveryEntryHasASize() {
        Play play = new Play();
        play.until(1, 50);
        // Entry 5 is a 352x168 stage of ResourceGen and entry 12 the 176x208 ending picture, so
        // the scene image takes each entry's size.
        play.canvas.loadTileset(5, 0);
        assertEquals(352, GameCanvas.sceneImage.getWidth());
        assertEquals(168, GameCanvas.sceneImage.getHeight());
        play.canvas.loadTileset(12, 0);
        assertEquals(208, GameCanvas.sceneImage.getHeight());
        // The 19 songs are the 8 of BGM.pak followed by the 11 of SFX.pak, each a whole MIDI file.
        for (int i = 0; i < 19; i++) {
            byte[] sound = GameCanvas.soundData[i];
            assertEquals("MThd", new String(sound, 0, 4));
            // the track ends with the end-of-track meta event
            assertEquals(0x2F, sound[sound.length - 2]);
        }
    }

    @Test
    public void aPaletteReplacesTheColoursFromItsFirstEntry() {
        new Play();
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadImage("/Player_01");
        Image own = sheet.image;
        sheet.loadPalette("/Player_01P");
        Animation fighter = new Animation(0, 0, 32, 0, sheet, true);
        int[] before = new int[1], after = new int[1], shifted = new int[1];
        // limb 1 is the torso, drawn in colour 4
        own.getRGB(before, 0, 1, Animation.limbData[32][5], Animation.limbData[32][6], 1, 1);
        // limbData[32][5] and [6] are the x and y of limb 1, the second five-short record.
        // Player_01P's first palette is shift 1, which puts COLOURS[5], 0x20A040, on entry 4,
        // while the sheet's own PNG holds COLOURS[4] there.
        sheet.image.getRGB(after, 0, 1, Animation.limbData[32][5], Animation.limbData[32][6], 1, 1);
        assertEquals(0x20A040, after[0] & 0xFFFFFF);
        assertTrue(before[0] != after[0]);
        // Palette 1 of the file is the one built with shift 6.
        sheet.applyPalette(1, 4);
        sheet.image.getRGB(shifted, 0, 1, Animation.limbData[32][5], Animation.limbData[32][6], 1, 1);
        // palette 1's first colour lands on entry 4: palette entry 0 is black
        assertEquals(0x000000, shifted[0] & 0xFFFFFF);
        assertTrue(fighter.sheet == sheet);
    }

    @Test
    public void theSavedRecordKeepsEverySetting() {
        Play play = new Play();
        GameCanvas.difficulty = 2;
        GameCanvas.timeOption = 1;
        GameCanvas.soundOn = true;
        GameCanvas.tutorialDone = true;
        GameCanvas.learnedSkills[3][1] = 300000;
        // Every setting is changed after saving, so the asserts can pass only if loadSettings
        // reads them back from the record.
        GameCanvas.saveSettings();
        GameCanvas.difficulty = 0;
        GameCanvas.timeOption = 0;
        GameCanvas.soundOn = false;
        GameCanvas.tutorialDone = false;
        GameCanvas.learnedSkills[3][1] = -1;
        play.canvas.loadSettings();
        assertEquals(2, GameCanvas.difficulty);
        assertEquals(1, GameCanvas.timeOption);
        assertTrue(GameCanvas.soundOn && GameCanvas.tutorialDone);
        assertEquals(300000, GameCanvas.learnedSkills[3][1]);
        assertFalse(GameCanvas.firstRun);
    }
}
