import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest {

    @Test
    public void startsOnTheLogoAndReachesTheMenu() {
        Play play = new Play();
        play.until(1, 50);
        play.frames(1);
        assertTrue(GameCanvas.askSound);
        play.press(Play.RIGHT_SOFT);
        assertEquals(false, GameCanvas.soundOn);
        play.until(3, 100);
        play.until(5, 100);
    }
}
