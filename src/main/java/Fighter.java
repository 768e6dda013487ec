/**
 * One fighter of a battle. Its states come from the state tables (see DataFile): a state is looked
 * up in the character's tables first, then in the common ones. A definition row is {type, state
 * number, animation action (-1 keeps it), control, move type, layer}. Each controller k of a state
 * runs when all conditions of its trigger row hold; a trigger row is pairs {code, value} (TRIG_
 * codes) and a controller row is {code, arguments...} (CTRL_ codes). A state's controllers run
 * once per stateTime value; state -1 runs every frame while the fighter has control.
 */
public final class Fighter {
    static final int GROUND = 132;

    // state types, definition row [0]; 2 (lying) moves as on the ground
    static final int TYPE_GROUND = 0;
    static final int TYPE_AIR = 1;

    // trigger codes: each is followed by one value
    static final int TRIG_TIME_EQ = 1;
    static final int TRIG_TIME_GE = 2;
    static final int TRIG_ANIM_END = 3;
    static final int TRIG_COMMAND = 4;      // all command bits of the value are given
    static final int TRIG_POWER_GE = 5;
    static final int TRIG_ON_GROUND = 6;
    static final int TRIG_HITS_GE = 7;
    static final int TRIG_DISTANCE_LT = 8;
    static final int TRIG_HOLD_LE = 9;
    static final int TRIG_HP_LE = 10;
    static final int TRIG_TYPE = 11;
    static final int TRIG_NOT_STATE = 12;
    static final int TRIG_CAN_THROW = 13;   // the opponent stands on the ground and is not being hit
    static final int TRIG_NO_COMMAND = 14;  // none of the command bits of the value is given

    // controller codes and their arguments
    static final int CTRL_CHANGE_STATE = 1; // state
    static final int CTRL_VELOCITY = 2;     // vx, vy, absolute (1: vx is not turned by facing)
    static final int CTRL_HIT = 3;          // damage, pause, stun, push, launch vy, power gain
    static final int CTRL_POWER = 4;        // amount added
    static final int CTRL_SUPER = 5;        // freeze, flash time, red, green, blue, shake time, shake amount
    static final int CTRL_PROJECTILE = 6;   // action, dx, dy, vx, then the six CTRL_HIT arguments
    static final int CTRL_EFFECT = 7;       // action, target (0 self, 1 opponent), dx, dy, layer
    static final int CTRL_GRAB = 8;         // offset x, offset y, hold time, hold state, victim state
    static final int CTRL_THROW = 9;        // damage, vx, vy, victim state
    static final int CTRL_ROUND_READY = 10;

    // command bits
    static final int CMD_FORWARD = 1;
    static final int CMD_BACK = 2;
    static final int CMD_DASH = 4;
    static final int CMD_BACKSTEP = 8;
    static final int CMD_JUMP_LEFT = 16;
    static final int CMD_JUMP_UP = 32;
    static final int CMD_JUMP_RIGHT = 64;
    static final int CMD_ATTACK = 128;
    static final int CMD_SPECIAL = 256;
    static final int CMD_HEAVY = 512;
    static final int CMD_RUSH = 1024;

    int characterId;
    Fighter opponent;
    Animation animation;
    short[][] defIndex;
    short[][][] triggers;
    short[][][] data;

    int stateNo = 0;
    int nextState = -1;
    int stateTime = 0;
    int ranAt = -1;
    short[] actionInfo = new short[6];
    int control = 0;
    int actionType = 0;
    int layer = 0;

    int posX = 88;
    int posY = GROUND;
    int velX = 0;
    int velY = 0;
    int facing = 1;

    int hp = 100;
    int maxHp = 100;
    int power = 0;
    int maxPower = 3000;
    int powerPerLevel = 1000;
    int[] flags = new int[47];

    int controlType = 0;
    int commands = 0;
    int pressed = 0;
    int pressAge = 0;
    int lastTapKey = 0;
    int lastTapFrame = -100;
    int aiHold = 0;

    boolean hitActive = false;
    short[] hitParams;
    int hitCounter = 0;
    int combo = 0;
    int pauseTime = 0;
    int stunTime = 0;
    int freezeTime = 0;
    int holdTime = 0;
    int grabbed = 0;
    int grabOffsetX = 0;
    int grabOffsetY = 0;

    int battlePhase = 0;
    int roundFinished = 0;
    int finishKo = 0;
    int finishTimeUp = 0;
    int finishPerfect = 0;
    int wins = 0;
    int roundIndex = 0;
    int stageIndex = 0;

    int[] hitSparkActive = new int[4];
    int[] hitSparkAge = new int[4];
    Animation[] hitSparkAnims = new Animation[4];
    int[] hitSparkPos = new int[8];
    boolean[] hitSparkMirrored = new boolean[4];
    int[] sparkActive = new int[4];
    int[] sparkAge = new int[4];
    Animation[] sparkAnims = new Animation[4];
    int[] sparkPos = new int[8];
    boolean[] sparkMirrored = new boolean[4];

    int[] effectActive = new int[4];
    Animation[] effectAnims = new Animation[4];
    int[] effectAge = new int[4];
    boolean[] effectMirrored = new boolean[4];
    int[] effectDirection = new int[4];
    int[] effectIgnoreFreeze = new int[4];
    int[] effectMoveMode = new int[4];
    int[] effectPos = new int[8];
    int[] effectTarget = new int[4];
    int[] effectOffset = new int[8];
    int[] effectVelocity = new int[8];
    int[] effectAccel = new int[8];
    int[] effectLife = new int[4];
    int[] effectLayer = new int[4];
    int[] effectCancelable = new int[4];

    int[] projectileActive = new int[4];
    Animation[] projectileAnims = new Animation[4];
    int[] projectileLayer = new int[4];
    int[] projectileDelay = new int[4];
    int[] projectileNextAction = new int[4];
    int[] projectileWait = new int[4];
    int[] projectileAge = new int[4];
    int[] projectilePos = new int[8];
    int[] projectileVelocity = new int[8];
    int[] projectileAccel = new int[8];
    boolean[] projectileMirrored = new boolean[4];
    short[][] projectileHitBoxes = new short[4][];
    short[][] projectileAttacks = new short[4][];
    int projectileDrawCount = 0;

    public Fighter(int characterId)
    {
        this.characterId = characterId;
    }

    /**
     * Reads the character's tables: path + defIndex.bin, trigger.bin and data.bin.
     */
    public final void loadCharacter(String path)
    {
        defIndex = DataFile.readIndex(path + "defIndex.bin");
        triggers = DataFile.readTriggers(path + "trigger.bin");
        data = DataFile.readData(path + "data.bin");
    }

    /**
     * Turns keys (controlType 0) or the AI's choice (controlType 2) into this frame's commands.
     */
    public final void updateControl()
    {
        int now = 0;
        int held = 0;
        if (controlType == 0)
        {
            if (!GameCanvas.inputLocked)
            {
                int keys = GameCanvas.currentKeys;
                int down = GameCanvas.currentKeys & ~GameCanvas.previousKeys;
                if ((keys & 0x804) != 0)
                    held |= (facing < 0) ? CMD_FORWARD : CMD_BACK;
                if ((keys & 0x2008) != 0)
                    held |= (facing > 0) ? CMD_FORWARD : CMD_BACK;
                // a second tap of the same direction within 8 frames dashes or steps back
                int tap = down & 0x280C;
                if (tap != 0)
                {
                    int key = ((tap & 0x804) != 0) ? 0x804 : 0x2008;
                    if ((key == lastTapKey) && (GameCanvas.frameCount - lastTapFrame <= 8))
                        now |= ((held & CMD_FORWARD) != 0) ? CMD_DASH : CMD_BACKSTEP;
                    lastTapKey = key;
                    lastTapFrame = GameCanvas.frameCount;
                }
                if ((down & 0x100) != 0)
                    now |= CMD_JUMP_LEFT;
                if ((down & 0x201) != 0)
                    now |= CMD_JUMP_UP;
                if ((down & 0x400) != 0)
                    now |= CMD_JUMP_RIGHT;
                if ((down & 0x1010) != 0)
                    now |= CMD_ATTACK;
                if ((down & 0x8002) != 0)
                    now |= CMD_SPECIAL;
                if ((down & 0x4000) != 0)
                    now |= CMD_HEAVY;
                if ((down & 0x10000) != 0)
                    now |= CMD_RUSH;
            }
        }
        else if (controlType == 2)
        {
            now = thinkAi();
            if (aiHold > 0)
            {
                aiHold--;
                held = CMD_FORWARD;
            }
        }
        // A press stays given for 12 frames, so a press during hit pause still chains.
        if (now != 0)
        {
            pressed |= now;
            pressAge = 0;
        }
        else if (++pressAge > 12)
        {
            pressed = 0;
        }
        commands = held | pressed;
    }

    /**
     * The AI acts on level% chances (flags[9]); at level 0 it does nothing. A higher level acts
     * more often and picks the move that fits the distance more often.
     */
    final int thinkAi()
    {
        int level = flags[9];
        if ((level <= 0) || (control == 0) || (GameCanvas.randomRange(0, 400) >= level))
            return 0;
        int distance = Math.abs(opponent.posX - posX);
        int choice = GameCanvas.randomRange(0, 6);
        if (GameCanvas.randomRange(0, 100) < level)
        {
            // a fitting move for the distance
            if ((power >= powerPerLevel) && (distance < 70))
                choice = 6;
            else if (distance < 45)
                choice = GameCanvas.randomRange(0, 4) == 0 ? 5 : 0;
            else if (distance > 110)
                choice = GameCanvas.randomRange(0, 2) == 0 ? 1 : 3;
            else
                choice = 2;
        }
        switch (choice)
        {
        case 0:
            return CMD_ATTACK;
        case 1:
            return CMD_SPECIAL;
        case 2:
            aiHold = 12;
            return 0;
        case 3:
            return CMD_DASH;
        case 4:
            return (opponent.posX > posX) ? CMD_JUMP_RIGHT : CMD_JUMP_LEFT;
        case 5:
            aiHold = 2;
            return CMD_ATTACK;
        default:
            return GameCanvas.randomRange(0, 2) == 0 ? CMD_HEAVY : CMD_RUSH;
        }
    }

    /**
     * Moves the fighter by its velocity; nothing moves in hit pause or while the game is frozen.
     */
    public final void updatePhysics()
    {
        if (GameCanvas.frozen)
            return;
        if (pauseTime > 0)
        {
            pauseTime--;
            return;
        }
        if (stunTime > 0)
            stunTime--;
        if (grabbed > 0)
            return;
        posX += velX;
        if (actionInfo[0] == TYPE_AIR)
        {
            velY++;
            posY += velY;
            if (posY > GROUND)
                posY = GROUND;
        }
        else
        {
            posY = GROUND;
            velY = 0;
            velX -= (velX > 0) ? 1 : ((velX < 0) ? -1 : 0);
        }
        // The fighters stay within one screen of each other and on the stage.
        if ((opponent != null) && (Math.abs(posX - opponent.posX) > 150))
            posX = opponent.posX + ((posX > opponent.posX) ? 150 : -150);
        int width = (GameCanvas.sceneImage != null) ? GameCanvas.sceneImage.getWidth() : 176;
        posX = Math.max(16, Math.min(width - 16, posX));
    }

    /**
     * Takes a requested state, decides the round, then runs state -1 (with control) and the
     * current state's controllers.
     */
    public final void updateState()
    {
        if (GameCanvas.frozen || (pauseTime > 0))
            return;
        if (holdTime > 0)
            holdTime--;
        if (nextState != -1)
        {
            int state = nextState;
            nextState = -1;
            changeState(state);
        }
        checkRound();
        if (opponent.control == 1)
            combo = 0;
        if ((control == 1) && (actionInfo[0] == TYPE_GROUND))
            facing = (opponent.posX >= posX) ? 1 : -1;
        for (int pass = 0; pass < 4; pass++)
        {
            boolean changed = false;
            if ((pass == 0) && (control == 1))
                changed = runState(defIndex, triggers, data, -1) || runState(GameCanvas.commonDefIndex,
                        GameCanvas.commonTrigger, GameCanvas.commonData, -1);
            if (!changed && (stateTime != ranAt))
            {
                ranAt = stateTime;
                changed = (findRow(defIndex, stateNo) >= 0) ? runState(defIndex, triggers, data, stateNo)
                        : runState(GameCanvas.commonDefIndex, GameCanvas.commonTrigger, GameCanvas.commonData, stateNo);
            }
            if (!changed)
                break;
        }
    }

    static final int findRow(short[][] index, int state)
    {
        if (index != null)
        {
            for (int i = 0; i < index.length; i++)
                if (index[i][1] == state)
                    return i;
        }
        return -1;
    }

    /**
     * Enters a state: its definition sets control, move type, layer and the animation action.
     */
    final void changeState(int state)
    {
        int row = findRow(defIndex, state);
        short[] def = (row >= 0) ? defIndex[row] : GameCanvas.commonDefIndex[findRow(GameCanvas.commonDefIndex, state)];
        stateNo = state;
        stateTime = 0;
        ranAt = -1;
        actionInfo = def;
        control = def[3];
        actionType = def[4];
        layer = def[5];
        hitActive = false;
        hitCounter = 0;
        pressed = 0;
        if (def[2] >= 0)
            animation.setAction(def[2]);
    }

    /**
     * Runs the controllers of one state of one table set; returns true once one changed the state.
     */
    final boolean runState(short[][] index, short[][][] triggerTable, short[][][] dataTable, int state)
    {
        int row = findRow(index, state);
        if (row < 0)
            return false;
        for (int k = 0; k < dataTable[row].length; k++)
        {
            if (holds(triggerTable[row][k]) && runController(dataTable[row][k]))
                return true;
        }
        return false;
    }

    final boolean holds(short[] trigger)
    {
        for (int i = 0; i + 1 < trigger.length; i += 2)
        {
            int value = trigger[i + 1];
            boolean ok;
            switch (trigger[i])
            {
            case TRIG_TIME_EQ:
                ok = stateTime == value;
                break;
            case TRIG_TIME_GE:
                ok = stateTime >= value;
                break;
            case TRIG_ANIM_END:
                ok = animation.finished;
                break;
            case TRIG_COMMAND:
                ok = (commands & value) == value;
                break;
            case TRIG_POWER_GE:
                ok = power >= value;
                break;
            case TRIG_ON_GROUND:
                ok = (posY >= GROUND) && (velY >= 0);
                break;
            case TRIG_HITS_GE:
                ok = hitCounter >= value;
                break;
            case TRIG_DISTANCE_LT:
                ok = Math.abs(opponent.posX - posX) < value;
                break;
            case TRIG_HOLD_LE:
                ok = holdTime <= value;
                break;
            case TRIG_HP_LE:
                ok = hp <= value;
                break;
            case TRIG_TYPE:
                ok = actionInfo[0] == value;
                break;
            case TRIG_NOT_STATE:
                ok = stateNo != value;
                break;
            case TRIG_CAN_THROW:
                ok = (opponent.posY >= GROUND) && (opponent.actionType != 20) && (opponent.grabbed == 0);
                break;
            case TRIG_NO_COMMAND:
                ok = (commands & value) == 0;
                break;
            default:
                ok = false;
                break;
            }
            if (!ok)
                return false;
        }
        return true;
    }

    /**
     * Returns true when the controller changed the state.
     */
    final boolean runController(short[] c)
    {
        switch (c[0])
        {
        case CTRL_CHANGE_STATE:
            changeState(c[1]);
            return true;
        case CTRL_VELOCITY:
            velX = (c[3] == 1) ? c[1] : c[1] * facing;
            velY = c[2];
            return false;
        case CTRL_HIT:
            hitParams = c;
            hitActive = true;
            return false;
        case CTRL_POWER:
            power = Math.max(0, Math.min(maxPower, power + c[1]));
            return false;
        case CTRL_SUPER:
            freezeTime = c[1];
            GameCanvas.frozen = true;
            GameCanvas.flashScreen = true;
            GameCanvas.flashTime = c[2];
            GameCanvas.flashLayer = 1;
            GameCanvas.flashRed = c[3];
            GameCanvas.flashGreen = c[4];
            GameCanvas.flashBlue = c[5];
            GameCanvas.shakeTime = c[6];
            GameCanvas.shakeAmount = c[7];
            return false;
        case CTRL_PROJECTILE:
            spawnProjectile(c);
            return false;
        case CTRL_EFFECT:
            spawnEffect(c);
            return false;
        case CTRL_GRAB:
            opponent.grabbed = 1;
            opponent.grabOffsetX = c[1];
            opponent.grabOffsetY = c[2];
            opponent.facing = -facing;
            opponent.changeState(c[5]);
            holdTime = c[3];
            changeState(c[4]);
            return true;
        case CTRL_THROW:
            opponent.grabbed = 0;
            opponent.changeState(c[4]);
            opponent.hp = Math.max(0, opponent.hp - c[1]);
            opponent.velX = c[2] * facing;
            opponent.velY = c[3];
            return false;
        case CTRL_ROUND_READY:
            GameCanvas.roundStarting = true;
            GameCanvas.roundReady = true;
            return false;
        default:
            return false;
        }
    }

    final void spawnProjectile(short[] c)
    {
        for (int i = 0; i < projectileActive.length; i++)
        {
            if (projectileActive[i] != 0)
                continue;
            projectileActive[i] = 1;
            projectileAnims[i] = new Animation(-1, -1, animation.animId, c[1], animation.sheet, false);
            projectileLayer[i] = layer;
            projectileDelay[i] = -1;
            projectileNextAction[i] = -1;
            projectileWait[i] = 0;
            projectileAge[i] = 0;
            projectilePos[i * 2] = posX + c[2] * facing;
            projectilePos[i * 2 + 1] = posY + c[3];
            projectileVelocity[i * 2] = c[4] * facing;
            projectileVelocity[i * 2 + 1] = 0;
            projectileAccel[i * 2] = 0;
            projectileAccel[i * 2 + 1] = 0;
            projectileMirrored[i] = facing < 0;
            projectileHitBoxes[i] = Animation.frameBoxes[animation.animId];
            projectileAttacks[i] = c;
            return;
        }
    }

    final void spawnEffect(short[] c)
    {
        for (int i = 0; i < effectActive.length; i++)
        {
            if (effectActive[i] != 0)
                continue;
            effectActive[i] = 1;
            effectAnims[i] = new Animation(-1, -1, 30, c[1], GameCanvas.effectSheet, false);
            effectAge[i] = 0;
            effectDirection[i] = 1;
            effectIgnoreFreeze[i] = 1;
            effectMoveMode[i] = -1;
            effectTarget[i] = c[2];
            effectOffset[i * 2] = c[3];
            effectOffset[i * 2 + 1] = c[4];
            effectLayer[i] = c[5];
            effectLife[i] = -2;
            effectCancelable[i] = 1;
            followTarget(this, effectPos, c[2], c[3], c[4], i * 2);
            return;
        }
    }

    /**
     * Puts pos[index], pos[index + 1] at the target (0 the owner, 1 its opponent) plus the offset,
     * x turned by the target's facing.
     */
    public final void followTarget(Fighter owner, int[] pos, int target, int offsetX, int offsetY, int index)
    {
        Fighter f = (target == 0) ? owner : owner.opponent;
        pos[index] = f.posX + offsetX * f.facing;
        pos[index + 1] = f.posY + offsetY;
    }

    /**
     * Hits both ways (attacks and projectiles), push boxes, and the camera on the fighters'
     * midpoint.
     */
    public final void checkCollision()
    {
        hitBoth(this, opponent);
        hitBoth(opponent, this);
        int[] a = box(this, 2);
        int[] b = box(opponent, 2);
        if ((a != null) && (b != null) && (grabbed == 0) && (opponent.grabbed == 0) && overlap(a, b))
        {
            int push = (Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]) + 1) / 2;
            int side = (posX < opponent.posX) || ((posX == opponent.posX) && (facing > 0)) ? -1 : 1;
            posX += push * side;
            opponent.posX -= push * side;
        }
        int width = (GameCanvas.sceneImage != null) ? GameCanvas.sceneImage.getWidth() : 176;
        GameCanvas.cameraX = Math.max(176 - width, Math.min(0, 88 - (posX + opponent.posX) / 2));
    }

    static final int animationFrame(Animation a)
    {
        return (a == null) ? -1 : a.currentFrame();
    }

    /**
     * Box kind (0 hurt, 1 attack, 2 push) of a frame in world pixels, or null when it has none.
     */
    static final int[] box(Fighter f, int kind)
    {
        return box(f.posX, f.posY, animationFrame(f.animation), Animation.frameBoxes[f.animation.animId], kind, f.facing);
    }

    static final int[] box(int x, int y, int frame, short[] boxes, int kind, int facing)
    {
        if ((frame < 0) || (boxes == null) || (frame * 12 + 12 > boxes.length))
            return null;
        int i = frame * 12 + kind * 4;
        if (boxes[i + 2] == 0)
            return null;
        int left = (facing > 0) ? x + boxes[i] : x - boxes[i] - boxes[i + 2];
        return new int[] {left, y + boxes[i + 1], boxes[i + 2], boxes[i + 3]};
    }

    static final boolean overlap(int[] a, int[] b)
    {
        return (a[0] < b[0] + b[2]) && (b[0] < a[0] + a[2]) && (a[1] < b[1] + b[3]) && (b[1] < a[1] + a[3]);
    }

    /**
     * The attacker's active hit and its projectiles against the defender's hurt box.
     */
    static final void hitBoth(Fighter attacker, Fighter defender)
    {
        if (attacker.battlePhase != 2)
            return;
        int[] hurt = box(defender, 0);
        if (hurt == null)
            return;
        if (attacker.hitActive)
        {
            int[] attack = box(attacker, 1);
            if ((attack != null) && overlap(attack, hurt))
            {
                attacker.hitActive = false;
                attacker.hitCounter++;
                attacker.combo++;
                attacker.pauseTime = attacker.hitParams[2];
                applyHit(attacker, defender, attacker.hitParams, 1, attacker.facing);
                addSpark(attacker.hitSparkActive, attacker.hitSparkAnims, attacker.hitSparkAge, attacker.hitSparkPos,
                        attacker.hitSparkMirrored, 0, attack, hurt, attacker.facing);
            }
        }
        for (int i = 0; i < attacker.projectileActive.length; i++)
        {
            if ((attacker.projectileActive[i] == 0) || (attacker.projectileAttacks[i] == null))
                continue;
            int[] attack = box(attacker.projectilePos[i * 2], attacker.projectilePos[i * 2 + 1],
                    animationFrame(attacker.projectileAnims[i]), attacker.projectileHitBoxes[i], 1,
                    attacker.projectileMirrored[i] ? -1 : 1);
            if ((attack != null) && overlap(attack, hurt))
            {
                attacker.combo++;
                applyHit(attacker, defender, attacker.projectileAttacks[i], 5, attacker.projectileMirrored[i] ? -1 : 1);
                addSpark(attacker.sparkActive, attacker.sparkAnims, attacker.sparkAge, attacker.sparkPos,
                        attacker.sparkMirrored, 1, attack, hurt, attacker.facing);
                attacker.projectileActive[i] = 0;
                attacker.projectileHitBoxes[i] = null;
                attacker.projectileAttacks[i] = null;
            }
        }
    }

    /**
     * p[at..at + 5] are damage, pause, stun, push, launch vy and power gain. A launch, a hit in
     * the air or a KO sends the defender into the fall (5050), any other hit into 5000.
     */
    static final void applyHit(Fighter attacker, Fighter defender, short[] p, int at, int direction)
    {
        defender.hp = Math.max(0, defender.hp - p[at]);
        defender.pauseTime = p[at + 1];
        defender.stunTime = p[at + 2];
        attacker.power = Math.min(attacker.maxPower, attacker.power + p[at + 5]);
        defender.power = Math.min(defender.maxPower, defender.power + p[at + 5] / 2);
        boolean fall = (p[at + 4] != 0) || (defender.hp <= 0) || (defender.actionInfo[0] == TYPE_AIR);
        defender.changeState(fall ? 5050 : 5000);
        defender.velX = p[at + 3] * direction;
        defender.velY = fall ? ((p[at + 4] != 0) ? p[at + 4] : -6) : 0;
        if (fall && (defender.posY >= GROUND))
            defender.posY = GROUND - 1;
        if (p[at] >= 15)
        {
            GameCanvas.shakeTime = 6;
            GameCanvas.shakeAmount = 2;
        }
    }

    static final void addSpark(int[] active, Animation[] anims, int[] age, int[] pos, boolean[] mirrored, int action,
            int[] attack, int[] hurt, int facing)
    {
        for (int i = 0; i < active.length; i++)
        {
            if (active[i] != 0)
                continue;
            active[i] = 1;
            age[i] = 0;
            anims[i] = new Animation(-1, -1, 30, action, GameCanvas.effectSheet, false);
            pos[i * 2] = (Math.max(attack[0], hurt[0]) + Math.min(attack[0] + attack[2], hurt[0] + hurt[2])) / 2;
            pos[i * 2 + 1] = (Math.max(attack[1], hurt[1]) + Math.min(attack[1] + attack[3], hurt[1] + hurt[3])) / 2;
            mirrored[i] = facing < 0;
            return;
        }
    }

    /**
     * Ends a live round by KO (hp 0) or time up and sets both fighters' finish flags.
     */
    final void checkRound()
    {
        if ((battlePhase != 2) || (opponent.battlePhase != 2))
            return;
        boolean ko = (hp <= 0) || (opponent.hp <= 0);
        if (!ko && !(GameCanvas.timerRunning && (GameCanvas.roundTime <= 0)))
            return;
        Fighter winner = null;
        if (hp > opponent.hp)
            winner = this;
        else if (opponent.hp > hp)
            winner = opponent;
        Fighter[] both = {this, opponent};
        for (int i = 0; i < 2; i++)
        {
            both[i].battlePhase = 3;
            both[i].roundFinished = 1;
            both[i].finishKo = ko ? 1 : 0;
            both[i].finishTimeUp = ko ? 0 : 1;
            both[i].finishPerfect = ((winner != null) && (winner.hp >= winner.maxHp)) ? 1 : 0;
            if (both[i] == winner)
                both[i].nextState = 180;
            else if (!ko)
                both[i].nextState = 170;
        }
        if (winner != null)
            winner.wins++;
        GameCanvas.player1.roundIndex++;
        if (ko)
            GameCanvas.stopSoundRequest = true;
    }
}
