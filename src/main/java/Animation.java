import javax.microedition.lcdui.Graphics;

/**
 * Plays one action (sequence) of an anim.bin block. The static tables are filled by
 * GameCanvas.loadAnimations; every row is indexed by the block id.
 */
public final class Animation {
    // 5 shorts per limb: x, y, width, height of a rectangle of the sheet's image, and 0
    static short[][] limbData;
    // 4 shorts per frame entry: limb, dx, dy, transform (a Sprite TRANS_ value)
    static short[][] frameData;
    // 12 shorts per frame: hurt box, attack box, push box, each x, y, width, height
    static short[][] frameBoxes;
    // frameOffsets[f] is the first short of frame f in frameData
    static short[][] frameOffsets;
    // sequenceOffsets[a] is the first step of action a
    static short[][] sequenceOffsets;
    static byte[][] sequenceFrameIds;
    static byte[][] sequenceDurations;
    // 2 signed bytes per step: dx, dy
    static byte[][] sequenceShifts;

    int posX;
    int posY;
    int animId;
    int action;
    // step within the action
    int frame;
    int tick;
    boolean finished;
    boolean loop;
    SpriteSheet sheet;
    int clipX = 0;
    int clipY = 0;
    int clipWidth = 176;
    int clipHeight = 208;

    public Animation(int x, int y, int animId, int action, SpriteSheet sheet, boolean loop)
    {
        this.posX = x;
        this.posY = y;
        this.animId = animId;
        this.sheet = sheet;
        this.loop = loop;
        sheet.limbs = limbData[animId];
        setAction(action);
    }

    public final void setAction(int action)
    {
        this.action = action;
        this.frame = 0;
        this.tick = 0;
        this.finished = (action < 0);
    }

    public final void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }

    public final void setClipRect(int x, int y, int width, int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    // Number of steps of the current action, 0 for action -1.
    final int stepCount()
    {
        if (action < 0)
            return 0;
        return sequenceOffsets[animId][action + 1] - sequenceOffsets[animId][action];
    }

    // Index of the current step in the sequence tables.
    final int stepEntry()
    {
        return sequenceOffsets[animId][action] + frame;
    }

    // Frame id shown now, -1 without an action.
    final int currentFrame()
    {
        if (action < 0)
            return -1;
        return sequenceFrameIds[animId][stepEntry()] & 0xFF;
    }

    /**
     * Advances one game frame. A step lasts its duration; after the last step finished is set, a
     * looping action starts over and a non-looping one stays on its last step.
     */
    public final void update()
    {
        int count = stepCount();
        if (count == 0) 
        {
            finished = true;
            return;
        }
        tick++;
        if (tick > sequenceDurations[animId][stepEntry()])
        {
            tick = 1;
            if (frame + 1 < count)
            {
                frame++;
            }
            else
            {
                finished = true;
                if (loop)
                    frame = 0;
            }
        }
    }

    public final void paint(Graphics g, boolean alphaBlend, boolean mirror)
    {
        if (stepCount() == 0)
            return;
        int entry = stepEntry();
        int dx = sequenceShifts[animId][entry * 2];
        int dy = sequenceShifts[animId][entry * 2 + 1];
        drawFrameEx(g, posX + (mirror ? -dx : dx), posY + dy, currentFrame(), mirror, alphaBlend ? 5 : 10);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame)
    {
        drawFrameEx(g, x, y, frame, false, 10);
    }

    /**
     * Draws every limb of a frame from the anchor x, y; mirror flips the frame around the anchor.
     * alpha is the opacity in tenths.
     */
    public final void drawFrameEx(Graphics g, int x, int y, int frame, boolean mirror, int alpha)
    {
        short[] frames = frameData[animId];
        short[] limbs = limbData[animId];
        if ((frames == null) || (limbs == null) || (frame < 0) || (frame + 1 >= frameOffsets[animId].length))
            return;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        g.clipRect(clipX, clipY, clipWidth, clipHeight);
        for (int i = frameOffsets[animId][frame]; i < frameOffsets[animId][frame + 1]; i += 4)
        {
            int limb = frames[i];
            int transform = frames[i + 3];
            // Transforms 4..7 swap the limb's width and height.
            int width = limbs[limb * 5 + ((transform & 4) != 0 ? 3 : 2)];
            int left = x + frames[i + 1];
            if (mirror)
            {
                left = x - frames[i + 1] - width;
                transform ^= ((transform & 4) != 0) ? 1 : 2;
            }
            sheet.drawFrame(g, limb, left, y + frames[i + 2], transform, alpha);
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }
}
