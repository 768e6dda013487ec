import javax.microedition.lcdui.Image;

/**
 * Drives a GameCanvas as the emulator does: key events between frames and one paint of a
 * 176x208 image per frame. Key codes are MicroEmulator's.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Image screen = Image.createImage(176, 208);
    final GameCanvas canvas = new GameCanvas();

    void frames(int count) {
        for (int i = 0; i < count; i++)
            canvas.paint(screen.getGraphics());
    }

    /** Presses and releases a key (a code above, or '0'..'9', '*', '#'), one frame each. */
    void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Runs frames until the game reaches state, failing after limit frames. */
    void until(int state, int limit) {
        for (int i = 0; (i < limit) && (GameCanvas.gameState != state); i++)
            frames(1);
        if (GameCanvas.gameState != state)
            throw new AssertionError("state " + GameCanvas.gameState + " instead of " + state);
    }

    /** From start-up with sound off to the ready main menu. */
    void toMenu() {
        until(1, 50);
        press(RIGHT_SOFT);
        until(5, 200);
        press('0');
        frames(2);
    }

    /**
     * Loads a battle through the game's loading states (9, 10, 13) and runs it until the fight
     * starts; the opponent (player 2, the AI) is then made passive.
     */
    void battle(int mode, int first, int second) {
        until(1, 50);
        GameCanvas.gameMode = mode;
        GameCanvas.selectedCharacters[0] = first;
        GameCanvas.selectedCharacters[1] = second;
        GameCanvas.stepIndex = 0;
        GameCanvas.gameState = 9;
        until(11, 400);
        nextRound();
    }

    /** Runs frames until player 1 is in state, failing after limit frames. */
    void untilState(int state, int limit) {
        for (int i = 0; (i < limit) && (GameCanvas.player1.stateNo != state); i++)
            frames(1);
        if (GameCanvas.player1.stateNo != state)
            throw new AssertionError("player 1 in " + GameCanvas.player1.stateNo + " instead of " + state);
    }

    /** Player 1 knocks out player 2 (left with 1 hp) and the game leaves the round. */
    void winRound() {
        GameCanvas.player2.hp = 1;
        GameCanvas.player2.posX = GameCanvas.player1.posX + 30;
        for (int i = 0; (i < 40) && (GameCanvas.player1.battlePhase == 2); i++)
            press('5');
        leaveRound();
    }

    /** Time runs out with player 1 behind on hp, and the game leaves the round. */
    void loseRound() {
        GameCanvas.player1.hp = 50;
        GameCanvas.roundTime = 0;
        leaveRound();
    }

    void leaveRound() {
        for (int i = 0; (i < 600) && (GameCanvas.gameState == 11); i++)
            frames(1);
    }

    int aiLevel;

    /** Runs frames until the next round is live, then makes the AI passive (aiLevel keeps its level). */
    void nextRound() {
        until(11, 600);
        for (int i = 0; (i < 300) && (GameCanvas.player1.battlePhase != 2); i++)
            frames(1);
        aiLevel = GameCanvas.player2.flags[9];
        GameCanvas.player2.flags[9] = 0;
    }

    /** Presses key every few frames until check holds, failing after limit presses. */
    void pressUntil(int key, Check check, int limit) {
        for (int i = 0; (i < limit) && !check.holds(); i++) {
            press(key);
            frames(2);
        }
        if (!check.holds())
            throw new AssertionError("pressing " + key + " did not lead on");
    }

    interface Check {
        boolean holds();
    }

    /** Opens main menu item (0..8) from the ready menu. */
    void openMenuItem(int item) {
        for (int i = 0; i < item; i++)
            press(RIGHT);
        press(LEFT_SOFT);
    }

    /** On the select screen: waits for the panel, moves the cursor down by steps and confirms. */
    void pick(int steps) {
        frames(35);
        for (int i = 0; i < steps; i++)
            press(DOWN);
        press(FIRE);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
