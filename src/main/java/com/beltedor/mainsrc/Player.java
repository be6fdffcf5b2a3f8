/*
 * Controls the player's hero. Each tick, runStateMachine turns key input into an input code,
 * either from the four direction keys or from a finished key sequence in slotTable/slotMasks, and
 * then acts on the action state in attributes[3]. setAction switches that state, charges rage,
 * starts skill countdowns and sets move speed. Hits flow from performAttack and onIdle, which test
 * hitbox overlap against the Game.actors entries listed in Game.enemyIndices and
 * Game.objectIndices, into each target's canInteract; damage to the hero arrives through this
 * class's own canInteract. Stats live in the shared counters array, and recalcStats rebuilds them
 * from class growth tables, worn equipment, special skills, the set bonus and the mount, so
 * equipping, unequipping and mount changes all end in a recalculation. Flags raised in combat are
 * consumed by render, which also runs level-ups, the combo digits and, in town, a proximity
 * indicator; onInit expects Game.heroClass to be set first, as takeHeroClass does.
 */
package com.beltedor.mainsrc;

import android.graphics.Bitmap;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Player extends SpriteActor {

    /**
     * Each of these four records whether a SpecialEffect slot is still playing: infoWindowOpen for
     * slot 2, tradeWindowOpen for slot 5, itemWindowOpen for slot 7 and statusWindowOpen for slot
     * 0. render refreshes them every frame and waits on them before spawning the next effect into
     * the same slot.
     */
    boolean infoWindowOpen = false;
    boolean tradeWindowOpen = false;
    boolean itemWindowOpen = false;
    boolean statusWindowOpen = false;
    /**
     * Full gold total as an int. counters[10] holds a short copy capped at 32767, and addGold
     * brings the two back in line before adding.
     */
    public int gold;
    public int animTick = 0;
    /**
     * True between active(true) and active(false). While it is set, runStateMachine and render
     * take a separate town path with fixed speed, no combat and the proximity indicator.
     */
    public boolean inTown;
    /**
     * Read only by active(true) to choose the town animation set: 2 gives set 68, any other value
     * gives 75.
     */
    public short gender;
    /**
     * Horizontal slide, in pixels, of the town indicator while bubbleState is 1 or 3; it eases
     * from 0 toward bubbleStartY.
     */
    int bubbleOffset = 0;
    /**
     * Enables the town distance check over nearbyActorIds in runStateMachine and the indicator
     * drawing in render.
     */
    public boolean aggroActive = false;
    /**
     * Indices into Game.actors of the town actors to measure against; -1 entries are skipped and
     * the array may be null.
     */
    public int[] nearbyActorIds;
    /**
     * Index into nearbyActorIds of an actor within 9 units, or -1. It is cleared at the start of
     * each town tick and read when input code 18 opens that actor as a chest.
     */
    public int targetIndex = 0;
    /**
     * Combo counter in units of movePeriod: the quotient is the hit count and the remainder the
     * ticks since the last hit. With movePeriod 50, a value of 120 means 2 hits and 20 ticks of
     * waiting.
     */
    public int moveAccumulator = 0;

    static boolean lootDropped;
    static boolean scoreDirty;
    /**
     * critFlag and missFlag are set as a pair by each landed hit in performAttack, critFlag when
     * the crit roll succeeds and missFlag when it fails. render turns each into an effect at
     * lastHitX/lastHitY and clears it, but holds it while the previous effect in that slot still
     * runs.
     */
    static boolean critFlag;
    static boolean missFlag;
    /**
     * Frames counted since the last level-up; render resets it on level-up and needs it nonzero
     * before levelUpPending can clear.
     */
    static int frameTick = 0;
    /**
     * setAction raises it when a skill state 11 to 14 is entered from a different state and lowers
     * it for other states; render spawns effect 67 on the hero from it once effect slot 2 is free.
     */
    static boolean attackPending = false;
    /**
     * World position of the enemy last hit in performAttack; render subtracts the camera from it
     * to place the hit effects.
     */
    static int lastHitX;
    static int lastHitY;
    /**
     * Town indicator images, loaded in active(true) and released in active(false). luopanImage is
     * the base, shan1Image blinks in bubbleState 2 and shan2Image stays up in state 4.
     */
    public static Bitmap luopanImage;
    public static Bitmap shan1Image;
    public static Bitmap shan2Image;

    /**
     * Input code for the current tick, set by updateSkillSlots: 0 for none, 1 to 4 for keys 65,
     * 4098, 260 and 1032, or the SLOT_ACTION of a finished key sequence (1 to 4 or 18 to 22).
     * Outside Game.state 4 it is 0.
     */
    private int terrainCode;
    /**
     * True for one tick when the input direction is the reverse of the current move direction;
     * walking and holding states stop to state 0 on it.
     */
    private boolean elementMatch;
    /**
     * Runs 0 to 2, and the combo state is animPhase + 5, so phases 0, 1 and 2 are states 5, 6 and
     * 7.
     */
    private int animPhase; //动作连击阶段
    /**
     * Values used: 0 hidden, 1 sliding in, 2 shown and blinking, 3 sliding out, 4 next to the
     * actor.
     */
    private byte bubbleState;//气泡状态
    /**
     * Distance to the nearest actor that is 10 to 64 units away; render blinks shan1Image every
     * bubbleDistance / 2 frames from it.
     */
    private int bubbleDistance;
    /**
     * Frames since shan1Image was last drawn in bubbleState 2.
     */
    private int bubbleTimer;

    /**
     * Right edge x of the load bar, 12 pixels in from the screen's right side.
     */
    private static final int LOAD_BAR_X = GameConstants.screenWidth - 12;

    // slotTable 每行的列下标
    public static int SLOT_STATE = 0;
    public static int SLOT_PRIORITY = 1;
    public static int SLOT_TIMER = 2;
    public static int SLOT_KIND = 3;
    public static int SLOT_ACTION = 4;
    public static int SLOT_PERIOD = 5;
    /**
     * Entries line up with equip's return codes: 0 equipped, 1 level too low, 2 gear of another
     * class, 3 already worn.
     */
    public static final String[] equipMessages = {"装备成功", "等级不够", "这是其他职业的装备", "这件装备你已经穿上了"};
    /**
     * Entries line up with useItemByKey's return codes 0 to 4: used, no such item, rage full,
     * health full, both full.
     */
    public static final String[] useMessages = {"使用成功!", "没有此物品!", "怒气值已满!", "生命值已满!", "生命值怒气值已满"};

    /**
     * Maps an action state to its animation frame index for onStateChanged; row n holds n,
     * covering states 0 to 43, and states 33 and 100 are special-cased there.
     */
    public static final short[][] animIndexTable = {new short[1], {1}, {2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}, {10},
            {11}, {12}, {13}, {14}, {15}, {16}, {17}, {18}, {19}, {20}, {21}, {22}, {23}, {24}, {25}, {26}, {27},
            {28}, {29}, {30}, {31}, {32}, {33}, {34}, {35}, {36}, {37}, {38}, {39}, {40}, {41}, {42}, {43}};
    /**
     * Filled in the static block below. Town movement reads entries 0 to 2: input codes 1 and 2
     * use sequences 2 and 1, and codes 3 and 4 both use entry 2, which stays 0.
     */
    public static final short[] attackTypes;

    /**
     * When above 0, added to moveAccumulator each counted tick instead of 1, which shortens the
     * combo timeout.
     */
    public int comboMultiplier;
    public int damageBonus;
    public int comboDamageMultiplier;
    /**
     * Experience toward the next level; render levels up once it reaches levelThreshold, which
     * recalcStats fills from growth row 11.
     */
    public int levelProgress;
    public int levelThreshold;
    /**
     * Ticks per combo unit. runStateMachine sets it to 50 each tick before the timeout check, and
     * performAttack and render divide by it.
     */
    int movePeriod;
    int spareCounter;
    /**
     * Total damage counted by canInteract, including hits held at 1 health; resetForRetry clears
     * it.
     */
    int damageTaken;
    /**
     * Highest hit count a combo reached, recorded when the combo times out; resetForRetry clears
     * it.
     */
    int maxCombo;
    /**
     * Ticks played since the stage record was last reset.
     */
    int elapsedFrames;
    int totalValue;
    int sampleCount;
    int bestAverage;
    /**
     * Set once the world map may show the hero's own position.
     */
    boolean positioned;
    public byte flags;
    public boolean completed;
    public boolean modeSelected;
    public final int layer = 2;
    /**
     * Ids recorded by markId as decimal strings, each one at most once.
     */
    public Vector markedIds = new Vector();
    /**
     * One SkillNode per even entry of the class's GameData.skillInfo row, built in onInit. Indices
     * 0 to 3 back skill states 11, 12 (and 18), 13 and 14.
     */
    SkillNode[] skills = new SkillNode[8];
    /**
     * Load bar position from 0 to 49. At 49 the bar is hidden; a landed hit sets it to 0, so
     * drawLoadBar shows it for 49 frames.
     */
    public int loadProgress = 49;
    /**
     * Stat totals from recalcStats in the same 12-entry layout as Item.getStats; the growth
     * table's 12th row goes to levelThreshold instead.
     */
    public short[] derivedStats = new short[12];
    boolean firstTick = true;
    /**
     * Starts one below Game.frameTimeUnit, so the first counted tick already regenerates rage.
     */
    int idleTimer = (int) (Game.frameTimeUnit - 1L);
    boolean hasAttacked = false;
    /**
     * Attack presses buffered during a combo swing; each one lets the next phase start when the
     * swing ends.
     */
    int queuedCombo = 0;
    /**
     * Rebuilt as a zeroed two-entry array each transform-mode frame; entry 0 is the overlay frame
     * drawn.
     */
    short[] targetStats = null;
    /**
     * Last combo / 10 value drawn as digits, so render only respawns those digits when it changes;
     * a combo timeout resets it to 0.
     */
    private int displayedLevel = 0;
    /**
     * Key masks per slotTable row, to be pressed in order; a row's last mask is the key that must
     * stay held for SLOT_KIND 1. Row 0 is empty and disabled.
     */
    public int[][] slotMasks = {{}, {0x41}, {4098}, {260}, {1032}, {0x20}, {0x80}, {2048}, {8192}, {262656}, {262656}};
    /**
     * Columns: SLOT_STATE is -2 for a disabled row, -1 for a finished sequence, otherwise the next
     * mask to press. A row in progress resets when SLOT_TIMER reaches a multiple of SLOT_PERIOD,
     * SLOT_KIND 1 keeps a finished row while its last key is down, SLOT_ACTION becomes
     * terrainCode, and SLOT_PRIORITY decides between finished rows.
     */
    public int[][] slotTable = {
            {-2, -1, 0, 1, 0, 1},
            {0, 0, 0, 1, 1, 1},
            {0, 0, 0, 1, 2, 1},
            {0, 0, 0, 1, 3, 1},
            {0, 0, 0, 1, 4, 1},
            {0, 1, 0, 0, 19, 6},
            {0, 1, 0, 0, 20, 6},
            {0, 1, 0, 0, 21, 6},
            {0, 1, 0, 0, 22, 6},
            {0, 2, 0, 0, 18, 1},
            {0, 2, 0, 1, 18, 1},
    };
    /**
     * Game.actors index of the enemy held by onIdle, or -1. A hit on the hero releases it by
     * setting that enemy to action 1.
     */
    int lockedTarget = -1;
    /**
     * Set on level-up and cleared once the level-up effect in slot 0 has finished.
     */
    boolean levelUpPending = false;
    public Hashtable equipped = new Hashtable();    // key为装备编号的字符串
    public Hashtable inventory = new Hashtable();   // key为物品编号的字符串
    public Hashtable companions = new Hashtable(6); // key为槽位编号的字符串
    public General activeMount = null;
    public int companionCount = 0;
    /**
     * Slide distance of the indicator; every branch that starts a slide resets it to 18.
     */
    int bubbleStartY = 18;
    /**
     * Index into nearbyActorIds of the actor the indicator last slid in for; a different nearest
     * actor restarts the slide-in.
     */
    public int nearestIndex = -1;

    /**
     * Countdown set to 40 by several actions and lowered once per tick outside town until it
     * reaches -1; hasNextFrame is false while it is above 0.
     */
    public static int actionCooldown = -1;
    /**
     * recalcStats adds SlotScreen.bonusStats when this is true, but only in mode 5.
     */
    public static boolean setBonusActive = false;

    static {
        // Entries 2, 3, 6 and 7 keep the default 0.
        attackTypes = new short[8];
        attackTypes[0] = 2;
        attackTypes[1] = 1;
        attackTypes[4] = 2;
        attackTypes[5] = 1;
    }

    /**
     * This copies the animation set index into Game.heroClass, which onInit reads as the
     * class. Null passes through unchanged.
     */
    public static Player takeHeroClass(Player hero) {
        if (hero != null) {
            Game.heroClass = (byte) hero.attributes[6];
        }
        return hero;
    }

    /**
     * Builds the combat counters from attribute entries 23 to 27 and the class in Game.heroClass,
     * then creates the skills and calls recalcStats mode 0, which sets level-1 stats and fills
     * health and rage. Slots 22 to 26 are set to -1 first so recalcStats finds nothing worn. State
     * 0 is written straight into attributes[3] rather than through setAction.
     */
    @Override
    public final void onInit() {
        this.counters = new short[33];
        this.counters[15] = this.attributes[23];
        this.counters[16] = this.attributes[24];
        this.counters[12] = this.attributes[25];
        this.counters[17] = this.attributes[26];
        this.counters[18] = this.attributes[27];
        this.counters[20] = Game.heroClass;
        this.counters[22] = this.counters[23] = this.counters[24] = this.counters[25] = this.counters[26] = -1;
        this.attributes[6] = Game.heroClass;
        // Skill ids sit at entries 0, 2, 4 up to 14 of the class row; odd entries are not read
        // here.
        short[] tmp = GameData.skillInfo[this.counters[20]];
        for (int i = 0; i < 8; i++) {
            this.skills[i] = new SkillNode(tmp[i * 2], i);
        }
        this.counters[0] = 1;
        this.recalcStats((byte) 0);
        this.attributes[3] = 0;
        this.aiDirection = this.attributes[15];
        this.pendingFrame = this.attributes[16];
        actionCooldown = -1;
        // Starting items go to whatever Game.player is at this point. Three adds make stacks of
        // 3.
        for (int i = 0; i < 3; i++) {
            Game.player.addToInventory(Item.create((short) 1, (short) 0), false);
            Game.player.addToInventory(Item.create((short) 1, (short) 4), false);
        }
    }

    /**
     * Runs one tick of the hero and returns false on every path. Outside town it regenerates rage,
     * counts down skills, uses potions, reads input, runs the combo timer and then acts on the
     * action state in attributes[3]. In town it only reads input, walks, updates the proximity
     * indicator and opens chests.
     */
    @Override
    public final boolean runStateMachine() {
        if (!this.inTown) {
            this.idleTimer++;
            // Rage grows by counters[18] every Game.frameTimeUnit ticks, but only in states
            // outside this attack, skill and death list, which restart the count. With
            // frameTimeUnit 20, twenty ticks in calm states give one regeneration.
            switch (this.attributes[3]) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 18:
                case 33:
                case 34:
                    this.idleTimer = 0;
                    break;
                default:
                    if (this.idleTimer % Game.frameTimeUnit == 0L) {
                        this.counters[4] += this.counters[18];
                        this.clampCounters();
                        this.idleTimer = 0;
                    }
                    break;
            }
            // setAction seeds a used skill's bonus from its range; this counts it down by one each
            // tick while the skill reports enabled.
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i].isEnabled()) {
                    this.skills[i].setBonus(this.skills[i].getBonus() - 1);
                }
            }
            // Auto potion fires at half or less: with max health 300, health 150 triggers it. Both
            // checks act on Game.player rather than on this.
            if (Game.autoPotion && Game.player.counters[2] <= Game.player.counters[3] / 2) {
                Game.player.useHealingItem((byte) 0);
            }
            if (Game.autoPotion && Game.player.counters[4] <= Game.player.counters[5] / 2) {
                Game.player.useHealingItem((byte) 1);
            }
            // Sequences advance before updateSkillSlots reads them, so one finished this tick
            // already sets terrainCode.
            if (Input.hasKeyEvent()) {
                checkSlotKeys();
            }
            updateSkillSlots();
            // The first switch sets facing from the code (odd codes 3 to 15 face 0, even codes 4
            // to 16 face 1); the second turns the code into a move direction, codes 1 to 8 and 9
            // to 16 sharing the same directions.
            this.elementMatch = false;
            switch (this.terrainCode) {
                case 3:
                case 5:
                case 7:
                case 11:
                case 13:
                case 15:
                    this.pendingFrame = 0;
                    break;
                case 4:
                case 6:
                case 8:
                case 12:
                case 14:
                case 16:
                    this.pendingFrame = 1;
                    break;
                default:
                    break;
            }
            switch (this.terrainCode) {
                case 1:
                case 9:
                    this.aiDirection = 2;
                    break;
                case 2:
                case 10:
                    this.aiDirection = 3;
                    break;
                case 3:
                case 11:
                    this.aiDirection = 0;
                    break;
                case 4:
                case 12:
                    this.aiDirection = 1;
                    break;
                case 5:
                case 13:
                    this.aiDirection = 4;
                    break;
                case 6:
                case 14:
                    this.aiDirection = 5;
                    break;
                case 7:
                case 15:
                    this.aiDirection = 6;
                    break;
                case 8:
                case 16:
                    this.aiDirection = 7;
                    break;
                default:
                    break;
            }
            // 输入方向与当前朝向相反
            if (this.aiDirection == 2 && this.attributes[15] == 3) {
                this.elementMatch = true;
            } else if (this.aiDirection == 3 && this.attributes[15] == 2) {
                this.elementMatch = true;
            } else if (this.aiDirection == 0 && this.attributes[15] == 1) {
                this.elementMatch = true;
            } else if (this.aiDirection == 1 && this.attributes[15] == 0) {
                this.elementMatch = true;
            } else if (this.aiDirection == 4 && this.attributes[15] == 7) {
                this.elementMatch = true;
            } else if (this.aiDirection == 7 && this.attributes[15] == 4) {
                this.elementMatch = true;
            } else if (this.aiDirection == 5 && this.attributes[15] == 6) {
                this.elementMatch = true;
            } else if (this.aiDirection == 6 && this.attributes[15] == 5) {
                this.elementMatch = true;
            }
            // The combo timer runs in every state but 20, and not while paused or stunned.
            if (this.attributes[3] != 20 && !this.paused && !this.stunned) {
                if (this.comboMultiplier > 0) {
                    this.moveAccumulator += this.comboMultiplier;
                } else {
                    this.moveAccumulator++;
                }
            }
            // A combo ends when the remainder reaches movePeriod - 1 without a hit. Three hits
            // leave 150; 49 ticks later it is 199, and 199 % 50 is 49, so maxCombo becomes at
            // least 3 and the counter restarts at 0.
            this.movePeriod = 50;
            if (this.moveAccumulator % this.movePeriod == this.movePeriod - 1) {
                if (this.moveAccumulator / this.movePeriod > this.maxCombo) {
                    this.maxCombo = this.moveAccumulator / this.movePeriod;
                }
                this.moveAccumulator = 0;
                this.displayedLevel = 0;
            }
            if (isAnimEnd()) {
                applyScrollOffset();
            }
            if (actionCooldown >= 0) {
                actionCooldown--;
            }
            // Per-state behaviour; most states fall back to 0 once isAnimIdle reports the
            // animation done.
            switch (this.attributes[3]) {
                case 0:
                    // Holding key 260 or 1032 goes to state 9 before any other input is read.
                    if (!Input.isKeyHeld(260) && !Input.isKeyHeld(1032)) {
                        switch (this.terrainCode) {
                            case 0:
                                this.moveBy(-1, 0, 0);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                if (this.attributes[15] != this.aiDirection) {
                                    this.updateAiDirection();
                                    this.restoreDirection();
                                }
                                setAction((short) 1);
                                break;
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                                setAction((short) 2);
                                break;
                            case 17:
                                setAction((short) 3);
                                break;
                            case 18:
                                setAction((short) 5);
                                break;
                            case 19:
                                setAction((short) 11);
                                break;
                            case 20:
                                setAction((short) 12);
                                break;
                            case 21:
                                setAction((short) 13);
                                break;
                            case 22:
                                setAction((short) 14);
                                break;
                            case 29:
                                setAction((short) 18);
                                break;
                            default:
                                break;
                        }
                    } else {
                        setAction((short) 9);
                    }
                    break;
                case 1:
                    onIdle();
                    break;
                case 2:
                    // Walking: a reversed input stops at once.
                    if (this.elementMatch) {
                        setAction((short) 0);
                        break;
                    }
                    switch (this.terrainCode) {
                        case 0:
                            // With no input the walk coasts. setAction leaves savedState at 0,
                            // each idle tick lowers it by one, and after the sixth it is -6, below
                            // -5, so the hero stands; a positive savedState is first set to -1.
                            if (this.savedState > 0) {
                                this.savedState = -1;
                            } else {
                                this.savedState--;
                            }
                            if (this.savedState < -5) {
                                setAction((short) 0);
                            }
                            this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            if (this.attributes[15] != this.aiDirection) {
                                this.updateAiDirection();
                                this.restoreDirection();
                            }
                            this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
                            break;
                        case 17:
                            setAction((short) 4);
                            break;
                        case 18:
                            this.aiDirection = isOne(this.attributes[16]);
                            this.restoreDirection();
                            setAction((short) 9);
                            break;
                        case 19:
                            setAction((short) 11);
                            break;
                        case 20:
                            setAction((short) 12);
                            break;
                        case 21:
                            setAction((short) 13);
                            break;
                        case 22:
                            setAction((short) 14);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    // Combo swings: performAttack is tried on each animation step, then the input
                    // decides the next phase.
                    if (isAnimEnd()) {
                        this.clampCounters();
                        performAttack();
                        this.aiDirection = isOne(this.attributes[16]);
                        this.restoreDirection();
                    }
                    this.moveBy(-1, 0, 0);
                    switch (this.terrainCode) {
                        case 0:
                            // With no input, a buffered press advances animPhase; beyond 2 the
                            // combo ends in state 0. Phase 1 with one buffered press moves to
                            // state 7.
                            if (isAnimIdle()) {
                                if (this.queuedCombo > 0) {
                                    this.queuedCombo--;
                                    this.animPhase++;
                                    if (this.animPhase > 2) {
                                        this.animPhase = 0;
                                        setAction((short) 0);
                                    } else {
                                        setAction((short) (this.animPhase + 5));
                                    }
                                } else {
                                    setAction((short) 0);
                                }
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (isAnimIdle()) {
                                setAction((short) 1);
                            }
                            if (this.attributes[15] != this.aiDirection) {
                                this.updateAiDirection();
                                this.restoreDirection();
                            }
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            if (isAnimIdle()) {
                                setAction((short) 2);
                            }
                            if (this.attributes[15] != this.aiDirection) {
                                this.updateAiDirection();
                                this.restoreDirection();
                            }
                            break;
                        case 17:
                            setAction((short) 3);
                            break;
                        case 18:
                            // Holding attack buffers one press per tick, so when a swing ends the
                            // phase advances, wrapping from state 7 back to state 5.
                            this.queuedCombo++;
                            if (isAnimIdle()) {
                                if (this.queuedCombo > 0) {
                                    this.queuedCombo--;
                                    this.animPhase++;
                                } else {
                                    this.animPhase = 0;
                                }
                                if (this.animPhase > 2) {
                                    this.animPhase = 0;
                                    setAction((short) (this.animPhase + 5));
                                } else {
                                    setAction((short) (this.animPhase + 5));
                                }
                            }
                            break;
                        case 19:
                            setAction((short) 11);
                            break;
                        case 20:
                            setAction((short) 12);
                            break;
                        case 21:
                            setAction((short) 13);
                            break;
                        case 22:
                            setAction((short) 14);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    // performAttack switches to this state when rage is below an attack's cost; it
                    // still steps and tries a hit before returning to 0.
                    stepAnimation();
                    performAttack();
                    if (isAnimIdle()) {
                        setAction((short) 0);
                    }
                    break;
                case 9:
                    performAttack();
                    switch (this.terrainCode) {
                        case 0:
                            if (isAnimIdle()) {
                                setAction((short) 0);
                            }
                            this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            if (isAnimIdle()) {
                                setAction((short) 2);
                            }
                            if (this.attributes[15] != this.aiDirection) {
                                this.updateAiDirection();
                                this.restoreDirection();
                            }
                            this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
                            break;
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            if (isAnimIdle()) {
                                setAction((short) 0);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    // savedState counts the ticks spent in the skill.
                    this.savedState++;
                    this.moveBy(-1, 0, 0);
                    switch (this.terrainCode) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (this.attributes[15] != this.aiDirection) {
                                this.updateAiDirection();
                                this.restoreDirection();
                            }
                            break;
                        default:
                            break;
                    }
                    performAttack();
                    if (isAnimIdle()) {
                        setAction((short) 0);
                    }
                    break;
                case 18:
                    stepAnimation();
                    // State 18 plays out and then chains into skill state 12.
                    if (isAnimIdle()) {
                        setAction((short) 12);
                    }
                    break;
                case 19:
                    if (isAnimIdle()) {
                        setAction((short) 0);
                    }
                    break;
                case 20:
                    performAttack();
                    if (isAnimIdle()) {
                        setAction((short) 0);
                    }
                    break;
                case 21:
                    // Waits for any input code above 0.
                    if (this.terrainCode > 0) {
                        setAction((short) 0);
                    }
                    break;
                case 22:
                case 23:
                case 24:
                case 25:
                    if (isAnimIdle()) {
                        setAction((short) 0);
                    }
                    this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
                    break;
                case 26:
                case 27:
                case 31:
                    if (isAnimIdle()) {
                        setAction((short) 22);
                    }
                    this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
                    break;
                case 33:
                case 34:
                    onHit();
                    break;
                case 36:
                    // Attack is pinned to 5000 on every tick of this state before hitting.
                    this.counters[6] = 5000;
                    performAttack();
                    if (isAnimIdle()) {
                        setAction((short) 0);
                    }
                    break;
                case 37:
                    // Each tick forces speed 12 and a move direction of 1, 5 or 7 from the input,
                    // then hits whatever the hitbox overlaps while moving.
                    switch (this.terrainCode) {
                        case 0:
                        case 3:
                        case 4:
                        case 11:
                        case 12:
                            this.counters[1] = 12;
                            this.aiDirection = 1;
                            this.restoreDirection();
                            break;
                        case 1:
                        case 5:
                        case 6:
                        case 9:
                        case 13:
                        case 14:
                            this.counters[1] = 12;
                            this.aiDirection = 5;
                            this.restoreDirection();
                            break;
                        case 2:
                        case 7:
                        case 8:
                        case 10:
                        case 15:
                        case 16:
                            this.counters[1] = 12;
                            this.aiDirection = 7;
                            this.restoreDirection();
                            break;
                        default:
                            break;
                    }
                    performAttack();
                    this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
                    break;
                case 38:
                    // Rage is held at max and the hero is pulled to the screen's centre x unless
                    // map layer 2 holds 1 there. On each tick where isAnimEnd and stepAnimation
                    // both hold, the screen shakes and every solid, hittable enemy is knocked back
                    // with no hitbox test for (delay - 1) * 20 extra damage, 40 at delay 3.
                    this.counters[4] = this.counters[5];
                    if (Game.map.getCell((byte) 2, Game.cameraX + GameConstants.centerX, this.attributes[9]) != 1) {
                        this.attributes[8] = (short) (Game.cameraX + GameConstants.centerX);
                    }
                    if (isAnimIdle()) {
                        setAction((short) 0);
                    }
                    if (isAnimEnd() && stepAnimation()) {
                        Game.shakeScreen(1, 400);
                        this.hasAttacked = false;
                        for (int i = 0; i < Game.enemyCount; i++) {
                            SpriteActor enemy = Game.actors[Game.enemyIndices[i]];
                            if (enemy != null && enemy.isSolid() && enemy.hasNextFrame()) {
                                enemy.pendingFrame = greaterAsShort(enemy.attributes[8], this.attributes[8]);
                                enemy.setAction((short) (getDelay() + 13));
                                enemy.canInteract(this, (Game.animations[this.attributes[6]].getDelay(this.attributes[7], this.animState[0]) - 1) * 20);
                            }
                        }
                    }
                    break;
                case 39:
                case 40:
                case 41:
                    if (isAnimIdle()) {
                        setAction((short) 0);
                    }
                    break;
                case 100:
                    onWalk();
                    break;
                default:
                    break;
            }
            // The first interactable sprite touching the hero is triggered for Game.player and
            // removed; the break means at most one is taken per tick.
            for (int i = 0; i < General.interactables.size(); i++) {
                EnemySprite sprite = (EnemySprite) General.interactables.elementAt(i);
                if (sprite != null && sprite.collidesWith(this)) {
                    sprite.onHit(Game.player);
                    General.interactables.removeElementAt(i);
                    break;
                }
            }
            // animState[1] advances by getFrameX only on animation steps where no hit landed.
            if (isAnimEnd() && !this.hasAttacked) {
                this.animState[1] += getFrameX();
            }
            return false;
        }
        // Town speed is fixed at 4; key sequences are still read so code 18 can open a chest.
        this.counters[1] = 4;
        if (Input.hasKeyEvent()) {
            checkSlotKeys();
        }
        updateSkillSlots();
        // Walks nearbyActorIds in order and stops at the first actor within 64 units: 9 or less
        // sets state 4, otherwise a new nearest actor starts a slide-in, and for the same actor
        // state 4 becomes 2 and state 0 becomes 1. Only when the last entry is out of range or -1
        // does an indicator in state 2 or 4 slide out.
        if (this.aggroActive) {
            this.targetIndex = -1;
            for (int i = 0; this.nearbyActorIds != null && i < this.nearbyActorIds.length; i++) {
                if (this.nearbyActorIds[i] == -1) {
                    if (i == this.nearbyActorIds.length - 1 && bubbleState != 0 && bubbleState != 3 && bubbleState != 1) {
                        bubbleOffset = 0;
                        bubbleStartY = 18;
                        bubbleState = 3;
                    }
                } else {
                    int dx = Game.actors[this.nearbyActorIds[i]].attributes[8] - Game.player.attributes[8];
                    int dy = Game.actors[this.nearbyActorIds[i]].attributes[9] - Game.player.attributes[9];
                    int distance = EngineUtils.sqrt(dx * dx + dy * dy);
                    if (distance <= 9) {
                        this.bubbleState = 4;
                        nearestIndex = i;
                        this.targetIndex = i;
                        break;
                    }
                    if (distance <= 64) {
                        this.bubbleDistance = distance;
                        if (nearestIndex != i) {
                            nearestIndex = i;
                            this.bubbleOffset = 0;
                            this.bubbleStartY = 18;
                            this.bubbleState = 1;
                            break;
                        }
                        if (bubbleState == 4) {
                            this.bubbleState = 2;
                            break;
                        }
                        if (bubbleState == 0) this.bubbleState = 1;
                        break;
                    }
                    if (i == this.nearbyActorIds.length - 1 && bubbleState != 0 && bubbleState != 3 && bubbleState != 1) {
                        bubbleOffset = 0;
                        bubbleStartY = 18;
                        bubbleState = 3;
                    }
                }
            }
        }
        // Town input: 0 does nothing further, 1 to 4 set the walk sequence and direction, 3 and 4
        // also set facing, and 18 opens the targeted chest.
        switch (this.terrainCode) {
            case 0:
                return false;
            case 1:
                this.attributes[7] = attackTypes[0];
                this.aiDirection = 2;
                break;
            case 2:
                this.attributes[7] = attackTypes[1];
                this.aiDirection = 3;
                break;
            case 3:
                this.attributes[7] = attackTypes[2];
                this.aiDirection = 0;
                this.pendingFrame = isGroundType(this.aiDirection);
                this.updateAiDirection();
                break;
            case 4:
                this.attributes[7] = attackTypes[2];
                this.aiDirection = 1;
                this.pendingFrame = isGroundType(this.aiDirection);
                this.updateAiDirection();
                break;
            case 18:
                if (this.aggroActive && this.targetIndex != -1) {
                    // The target is treated as an AnimFrameSet; its counters 14 to 19 give the
                    // gold, experience, item index and count, and equipment index and count copied
                    // into SlotScreen, with -1 meaning none.
                    AnimFrameSet chest = (AnimFrameSet) Game.actors[this.nearbyActorIds[this.targetIndex]];
                    SlotScreen.rewardGold = chest.counters[14];
                    SlotScreen.rewardExp = chest.counters[15];
                    if (chest.counters[16] != -1) {
                        SlotScreen.rewardItem = Item.create((short) 1, chest.counters[16]);
                        SlotScreen.rewardItemCount = chest.counters[17];
                    }
                    if (chest.counters[18] != -1) {
                        SlotScreen.rewardEquip = Item.create((short) 0, chest.counters[18]);
                        SlotScreen.rewardEquipCount = chest.counters[19];
                    }
                    // SlotScreen frame 0x19 under game state 17 presents the rewards.
                    SlotScreen.setFrame(0x19);
                    Game.setState((byte) 17);
                }
                return false;
            default:
                break;
        }
        if (this.attributes[15] != this.aiDirection) this.restoreDirection();

        this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
        return false;
    }

    /**
     * Picks the animation frame for the current action state: 100 uses 1, 33 uses 32, and the rest
     * use their animIndexTable entry, which covers states 0 to 43 only.
     */
    @Override
    public final void onStateChanged() {
        if (this.attributes[3] == 100) {
            super.setAnimFrame((short) 1);
        } else if (this.attributes[3] == 33) {
            super.setAnimFrame((short) 32);
        } else {
            super.setAnimFrame(animIndexTable[this.attributes[3]][0]);
        }
    }

    /**
     * Sets terrainCode from this tick's keys. Direct keys come first; a finished row then replaces
     * the code with its SLOT_ACTION, because any row's priority beats row 0's -1 (key 65 gives 1,
     * but row 9 finishing gives 18). A later finished row wins only with a higher priority, and
     * the row it replaces is reset. A finished row resets unless it is kind 1 with its last key
     * still down, so held rows fire every tick.
     */
    private void updateSkillSlots() {
        if (Game.state == 4) {
            this.terrainCode = 0;
            if (Input.isKeyDown(65)) this.terrainCode = 1;
            else if (Input.isKeyDown(4098)) this.terrainCode = 2;
            else if (Input.isKeyDown(260)) this.terrainCode = 3;
            else if (Input.isKeyDown(1032)) this.terrainCode = 4;
            int index = 0;
            for (int i = 0; i < this.slotTable.length; i++) {
                if (this.slotTable[i][SLOT_STATE] != -1) {
                    if (this.slotTable[i][SLOT_STATE] >= 0) {
                        this.slotTable[i][SLOT_TIMER]++;
                        if (this.slotTable[i][SLOT_TIMER] % this.slotTable[i][SLOT_PERIOD] == 0) {
                            resetSlot(i);
                        }
                    }
                } else if (terrainCode == 0) {
                    this.terrainCode = this.slotTable[i][SLOT_ACTION];
                    if (!((this.slotTable[i][SLOT_KIND] == 1) && Input.isKeyDown(this.slotMasks[i][this.slotMasks[i].length - 1]))) {
                        resetSlot(i);
                    }
                    index = i;
                } else if (this.slotTable[i][SLOT_PRIORITY] > this.slotTable[index][SLOT_PRIORITY]) {
                    resetSlot(index);
                    this.terrainCode = this.slotTable[i][SLOT_ACTION];
                    if (!((this.slotTable[i][SLOT_KIND] == 1) && Input.isKeyDown(this.slotMasks[i][this.slotMasks[i].length - 1]))) {
                        resetSlot(i);
                    }
                    index = i;
                }
            }
        } else this.terrainCode = 0;
    }

    /**
     * Advances each active row: if its next key is down, the step moves on and the timer restarts,
     * and past the last mask the row is finished (-1). A row whose next key is not down restarts
     * at step 0; disabled and finished rows are left alone.
     */
    private void checkSlotKeys() {
        for (int i = 0; i < this.slotTable.length; i++) {
            int step = this.slotTable[i][SLOT_STATE];
            if (step >= 0) {
                if (Input.isKeyDown(this.slotMasks[i][step])) {
                    this.slotTable[i][SLOT_STATE]++;
                    this.slotTable[i][SLOT_TIMER] = 0;
                    if (this.slotTable[i][SLOT_STATE] >= this.slotMasks[i].length) {
                        this.slotTable[i][SLOT_STATE] = -1;
                    }
                } else {
                    resetSlot(i);
                }
            }
        }

    }

    /**
     * Returns one row, or every row when given -1, to step 0 with a cleared timer; rows at -2 stay
     * disabled.
     */
    private void resetSlot(int row) {
        if (row == -1) {
            for (int i = 0; i < this.slotTable.length; i++) {
                if (this.slotTable[i][SLOT_STATE] != -2) {
                    this.slotTable[i][SLOT_STATE] = 0;
                    this.slotTable[i][SLOT_TIMER] = 0;
                }
            }
        } else if (this.slotTable[row][SLOT_STATE] != -2) {
            this.slotTable[row][SLOT_STATE] = 0;
            this.slotTable[row][SLOT_TIMER] = 0;
        }
    }

    /**
     * Applies the current swing only on ticks where isAnimEnd and stepAnimation both hold: it pays
     * rage, hits each hittable enemy whose rotated hitbox overlaps the enemy's mirrored one, and
     * then damages overlapping objects. Transform mode skips the range test and uses flat attack
     * as damage.
     */
    private void performAttack() {
        int dmg;
        if (isAnimEnd() && stepAnimation()) {
            // Skill states 11 to 14 play no swing sound here.
            if (attributes[3] != 11 && attributes[3] != 12 && attributes[3] != 13
                    && attributes[3] != 14) SoundManager.playSound(SoundManager.sfxMenu);
            // Costs are waived only when transform mode and active effect 4 are both on. A combo
            // swing costing 10 with a mount whose counters[21] is 30 pays 10 and gets 3 back.
            // Short of rage, the swing becomes state 8 and shows text type 9; the hit loop below
            // still runs.
            if (!Game.transformMode || !General.activeEffects[4]) {
                if (attributes[3] == 5 || attributes[3] == 6 || attributes[3] == 7) {
                    if (counters[4] < counters[17]) {
                        setAction((short) 8);
                        Game.floatingTexts.addElement(new FloatingText(9, -1, attributes[8], attributes[9]));
                    } else {
                        adjustRage(-counters[17]);
                        if (this.activeMount != null) adjustRage(activeMount.counters[21] * counters[17] / 100);
                    }
                } else if (attributes[3] == 12) {
                    if (counters[4] < skills[1].getKind()) {
                        setAction((short) 8);
                        Game.floatingTexts.addElement(new FloatingText(9, -1, attributes[8], attributes[9]));
                    } else adjustRage(-skills[1].getKind());
                }
            }
            this.hasAttacked = false;

            for (int i = 0; i < Game.enemyCount; i++) {
                SpriteActor enemy = Game.actors[Game.enemyIndices[i]];
                boolean inRange = Game.transformMode ? true : isNear(enemy);
                if (enemy != null && inRange && enemy.isSolid() && enemy.hasNextFrame()
                        && EngineUtils.rectsOverlap(getHitBoxRotated(), enemy.getHitBoxMirrored())) {
                    // An enemy in states 4 to 8 evades with a third of its counters[13] chance,
                    // any other with the full chance, so 30 gives 10% or 30%. An evading enemy
                    // goes to action 9.
                    boolean staggered = enemy.attributes[3] == 4 || enemy.attributes[3] == 5
                            || enemy.attributes[3] == 6 || enemy.attributes[3] == 7
                            || enemy.attributes[3] == 8;
                    if ((!staggered || !EngineUtils.rollPercent(enemy.counters[13] / 3))
                            && (staggered || !EngineUtils.rollPercent(enemy.counters[13]))) {
                        // PlayerUnit targets keep their action; others are knocked into 13 plus
                        // the current frame delay.
                        enemy.pendingFrame = greaterAsShort(enemy.attributes[8], attributes[8]);
                        if (!(enemy instanceof PlayerUnit)) {
                            enemy.setAction((short) (13 + getDelay()));
                        }
                        // 附加技能特效
                        int specialEffect = Game.animations[this.attributes[6]].getDelay(this.attributes[7],
                                this.animState[0]);

                        // Base damage is attack plus random(10) percent of it: attack 200 with a
                        // roll of 5 gives 210.
                        int damage = this.counters[6] + EngineUtils.random(10) * counters[6] / 100;
                        int critRate = this.counters[8];
                        // A mount of element 3 adds its counters[19] and a bonus growing with
                        // missing health. Mount level 25 gives 2 * 2 + 1 = 5; at 300 of 1000
                        // health that is 5 * 700 * 10 / 1000 = 35 more points.
                        if (activeMount != null
                                && activeMount.counters[17] == 3)
                            critRate = critRate
                                    + activeMount.counters[19]
                                    + (2 * ((activeMount.counters[0] / 10)) + 1)
                                    * (Game.player.counters[3] - Game.player.counters[2]) * 10
                                    / Game.player.counters[3];
                        if (EngineUtils.rollPercent(critRate)) {
                            critFlag = true;
                            missFlag = false;
                            if (enemy instanceof Enemy) ((Enemy) enemy).isBoosted = true;
                        } else {
                            critFlag = false;
                            missFlag = true;
                            if (enemy instanceof Enemy) ((Enemy) enemy).isBoosted = false;
                        }
                        lastHitX = enemy.attributes[8];
                        lastHitY = enemy.attributes[9];
                        // 法术系特殊攻击
                        if (this.attributes[3] >= 11
                                && this.attributes[3] <= 14) {
                            // Skill states use skills[state - 11]: a 210 roll on attack 200 with
                            // path[4] 30 and path[9] 50 gives 210 + 30 + 100 = 340.
                            dmg = damage
                                    + skills[this.attributes[3] - 11].getPath()[4]
                                    + this.counters[6]
                                    * skills[this.attributes[3] - 11].getPath()[9]
                                    / 100;
                        } else {
                            dmg = damage;
                        }
                        if (Game.transformMode) dmg = counters[6];
                        enemy.canInteract(this, dmg);
                        // A frame delay above 4 marks a heavy hit that shakes the screen.
                        if (specialEffect > 4) {
                            Game.shakeScreen(5, 400);
                        }
                        this.hasAttacked = true;

                        // A landed hit adds one combo unit and drops the remainder, restarting the
                        // timeout: 120 becomes 150. The load bar restarts too.
                        moveAccumulator += movePeriod;
                        moveAccumulator = moveAccumulator / movePeriod * movePeriod;
                        this.loadProgress = 0;
                    } else {
                        enemy.setAction((short) 9);
                    }
                }
            }
            // Objects take (delay - 1) * 20 extra damage with no evasion or crit roll, within
            // isNear range even in transform mode.
            for (int i = 0; i < Game.objectCount; i++) {
                SpriteActor target = Game.actors[Game.objectIndices[i]];
                if (target != null && isNear(target) && target.hasNextFrame() && EngineUtils.rectsOverlap(getHitBoxRotated(), target.getHitBoxMirrored())) {
                    target.canInteract(this, (Game.animations[this.attributes[6]].getDelay(this.attributes[7], this.animState[0]) - 1) * 20);
                    this.hasAttacked = true;
                }
            }
        }
    }

    /**
     * Changes one part of the hero's animation set to a variant; equip uses it to show worn gear.
     */
    private void applyGrowth(int part, int variant) {
        Game.animations[this.attributes[6]].setPart(part, variant);
    }

    /**
     * Clears the slot for the stored item's kind (counters 22 to 26 and the entry 5 above),
     * recalculates without refilling and marks the item not worn. The key must be present in
     * equipped.
     */
    private boolean unequipItem(int key) {
        Item item = (Item) this.equipped.get(String.valueOf(key));
        int slot;
        switch (item.getKind()) {
            case 0:
                slot = 22;
                break;
            case 1:
                slot = 23;
                break;
            case 2:
                slot = 24;
                break;
            case 3:
                slot = 25;
                break;
            case 4:
                slot = 26;
                break;
            default:
                slot = -1;
                break;
        }
        this.counters[slot] = -1;
        this.counters[slot + 5] = 0;
        recalcStats((byte) 1);
        item.attributes[6] = 0;
        return true;
    }

    /**
     * For icon 0 it counts equipped entries with the same index; otherwise it returns the stack
     * count of the first inventory entry with that index, or 0.
     */
    public final short countOf(Item paramItem) {
        short count = 0;
        if (paramItem.getIcon() == 0) {
            for (Enumeration e = this.equipped.elements(); e.hasMoreElements(); ) {
                if (((Item) e.nextElement()).getIndex() == paramItem.getIndex()) {
                    count++;
                }
            }
            return count;
        }
        for (Enumeration e = this.inventory.elements(); e.hasMoreElements(); ) {
            Item tmp = (Item) e.nextElement();
            if (tmp.getIndex() == paramItem.getIndex()) {
                count = tmp.attributes[2];
                break;
            }
        }
        return count;
    }

    /**
     * Rebuilds all stats from scratch. Mode 0 also refills health and rage, mode 5 adds the set
     * bonus, and other modes keep current health and rage.
     */
    public final void recalcStats(byte mode) {
        this.derivedStats = new short[12];
        short level = this.counters[0];
        for (int i = 0; i < 12; i++) {
            short c3 = GameData.unitGrowth[this.counters[20]][i][0];
            short c2 = GameData.unitGrowth[this.counters[20]][i][1];
            short c1 = GameData.unitGrowth[this.counters[20]][i][2];
            short c0 = GameData.unitGrowth[this.counters[20]][i][3];
            // Each term is truncated on its own: level 10 with coefficients 1, 20, 500 and 10000
            // gives 10 + 20 + 50 + 100 = 180.
            int value = c3 * (level * level * level) / 100 + c2 * (level * level) / 100 + level * c1 / 100 + c0 / 100;
            if (i == 11) {
                this.levelThreshold = value;
            } else {
                this.derivedStats[i] = (short) value;
            }
        }
        // Base speed before bonuses; counters[21] later records how much worn items, skills and
        // the set bonus add on top.
        this.counters[1] = this.derivedStats[7];
        // Worn items are found through the keys kept in counters 22 to 26.
        for (int i = 0; i < 5; i++) {
            if (this.counters[i + 22] != -1) {
                short[] bonus = ((Item) this.equipped.get(String.valueOf(this.counters[i + 22]))).getStats();
                for (int k = 0; k < 12; k++) {
                    this.derivedStats[k] += bonus[k];
                }
            }
        }
        for (int i = 0; i < this.skills.length; i++) {
            if (this.skills[i].getLevel() != 0 && this.skills[i].isSpecial()) {
                short[] stats = this.skills[i].getPath();
                for (int k = 0; k < 12; k++) {
                    this.derivedStats[k] += stats[k];
                }
            }
        }
        if (setBonusActive && mode == 5) {
            short[] bonus = SlotScreen.bonusStats;
            for (int i = 0; i < 12; i++) {
                this.derivedStats[i] += bonus[i];
            }
        }
        this.counters[3] = this.derivedStats[1];
        this.counters[5] = this.derivedStats[3];
        if (mode == 0) {
            this.counters[2] = this.counters[3];
            this.counters[4] = this.counters[5];
        }
        this.counters[6] = this.derivedStats[4];
        this.counters[7] = this.derivedStats[5];
        // Percent bonuses: attack 200 with derivedStats[9] of 15 becomes 230.
        this.counters[6] += this.counters[6] * this.derivedStats[9] / 100;
        this.counters[7] += this.counters[7] * this.derivedStats[10] / 100;
        this.counters[8] = this.derivedStats[6];
        this.counters[21] = (short) (this.derivedStats[7] - this.counters[1]);
        this.counters[32] = this.derivedStats[8];
        GameTimers.isFinished();
        // While Game.bgShorts[31] is 5 or less, max health and rage are 999 and canInteract keeps
        // the hero at 1 health.
        if (Game.bgShorts[31] <= 5) {
            this.counters[3] = 999;
            this.counters[5] = 999;
            if (mode == 0) {
                this.counters[2] = this.counters[3];
                this.counters[4] = this.counters[5];
            }
        }
        // Active effect 1 doubles attack and halves defense after the percent bonuses.
        if (General.activeEffects[1]) {
            this.counters[6] = (short) (this.counters[6] * 2);
            this.counters[7] = (short) (this.counters[7] / 2);
        }
        clampCounters();
    }

    /**
     * Adds health (a negative amount removes it), shows it as floating text type 0 and clamps.
     */
    @Override
    public final void addHealth(int amount) {
        this.counters[2] += amount;
        Game.floatingTexts.addElement(new FloatingText(0, amount, this.attributes[8], this.attributes[9]));
        clampCounters();
    }

    /**
     * Each call while the position is below 49 draws the frame and the fill with its first offset
     * pixels cut away, then steps one. With a 100-pixel fill at position 25, offset 50 leaves the
     * right half visible.
     */
    public final void drawLoadBar(Graphics g) {
        if (this.loadProgress % 50 < 49) {
            this.loadProgress++;
            g.drawImageAligned(Game.loadBarFrame, LOAD_BAR_X, 88, 10);
            int offset = this.loadProgress * Game.loadBarFill.getWidth() / 50;
            g.drawImageTransformed(Game.loadBarFill, offset, 0, Game.loadBarFill.getWidth() - offset,
                    Game.loadBarFill.getHeight(), 0, LOAD_BAR_X - 2, 87, 24);
        }
    }

    /**
     * Switches between town and battle. Entering town loads the indicator images, sets flags 16
     * and 8, picks the town animation set, registers the hero and centres the camera on it;
     * leaving releases the images, re-summons the mount, returns to set 0 and moves the spawn
     * point to spawnData[0].
     */
    public final void active(boolean enterTown) {
        if (enterTown) {
            this.inTown = true;
            luopanImage = EngineUtils.loadImage("luopan", luopanImage);
            shan1Image = EngineUtils.loadImage("shan1", shan1Image);
            shan2Image = EngineUtils.loadImage("shan2", shan2Image);
            setFlag(16);
            setFlag(8);
            this.attributes[6] = (this.gender == 2) ? (short) 68 : (short) 75;
            setAction((short) 0);
            onStateChanged();
            this.attributes[7] = 0;
            Game.registerActor(this);
            Game.setCamera(this.attributes[8] - GameConstants.centerX, this.attributes[9] - GameConstants.centerY);
        } else {
            luopanImage = shan1Image = shan2Image = null;
            this.inTown = false;
            summonMount();
            this.attributes[6] = 0;
            setAction((short) 0);
            this.spawnX = Game.spawnData[0][8];
            this.spawnY = Game.spawnData[0][9];
        }
    }

    /**
     * Removes count from the stack stored under key and removes the entry once nothing is left. A
     * missing key prints a message with the key's low 12 bits and returns false.
     */
    public final boolean dropItem(int key, int count) {
        Item item = (Item) this.inventory.get(String.valueOf(key));
        boolean result;
        if (item == null) {
            System.out.println("\u4e22\u5f03\u7684\u7269\u54c1\u4e0d\u5b58\u5728\uff0cid =  " + (key & 0xfff));
            result = false;
        } else {
            int remain = item.attributes[2] - count;
            if (remain > 0) {
                item.attributes[2] = (short) remain;
            } else {
                item.attributes[2] = (short) remain;
                this.inventory.remove(String.valueOf(key));
            }
            result = true;
        }
        return result;
    }

    /**
     * Kind 0 looks for item indices 0 to 3 and kind 1 for 4 to 7, lowest index first, then falls
     * back to index 8 or 9, whichever the inventory lists first. It returns true as soon as an
     * item is found, whatever useItem returns.
     */
    private boolean useHealingItem(byte kind) {
        boolean bRet = false;
        switch (kind) {
            case 0: {
                for (short s = 0; s < 4; s++) {
                    Item wanted = Item.create((short) 1, s);
                    for (Enumeration e = this.inventory.elements(); e.hasMoreElements(); ) {
                        Item held = (Item) e.nextElement();
                        if (held.getIndex() == wanted.getIndex()) {
                            useItem(held);
                            bRet = true;
                            return bRet;
                        }
                    }
                }
                Item foodIndex = Item.create((short) 1, (short) 8);
                Item meatIndex = Item.create((short) 1, (short) 9);

                for (Enumeration e = this.inventory.elements(); e.hasMoreElements(); ) {
                    Item tmp = (Item) e.nextElement();
                    if (tmp.getIndex() == foodIndex.getIndex() || tmp.getIndex() == meatIndex.getIndex()) {
                        useItem(tmp);
                        bRet = true;
                        return bRet;
                    }
                }
                break;
            }
            case 1: {
                for (short s = 4; s < 8; s++) {
                    Item wanted = Item.create((short) 1, s);
                    for (Enumeration e = this.inventory.elements(); e.hasMoreElements(); ) {
                        Item held = (Item) e.nextElement();
                        if (held.getIndex() == wanted.getIndex()) {
                            useItem(held);
                            bRet = true;
                            return bRet;
                        }
                    }
                }
                Item foodIndex = Item.create((short) 1, (short) 8);
                Item meatIndex = Item.create((short) 1, (short) 9);

                for (Enumeration e = this.inventory.elements(); e.hasMoreElements(); ) {
                    Item tmp = (Item) e.nextElement();
                    if (tmp.getIndex() == foodIndex.getIndex() || tmp.getIndex() == meatIndex.getIndex()) {
                        useItem(tmp);
                        bRet = true;
                        return bRet;
                    }
                }
                break;
            }
            default:
                break;
        }

        return bRet;
    }

    /**
     * Lowers the count of an equipped entry, or removes it when nothing is left. Negative keys and
     * worn items (attributes[6] is 1) are refused; the key must be present in equipped.
     */
    public final boolean removeEquipment(Item paramItem, int count) {
        boolean result;
        if (paramItem == null) {
            result = false;
        } else {
            short key = paramItem.getKey();
            if (key < 0) {
                result = false;
            } else {
                Item stored = (Item) this.equipped.get(String.valueOf(key));
                if (stored.attributes[6] == 1) {
                    result = false;
                } else {
                    int remain = stored.attributes[2] - count;
                    if (remain > 0) {
                        stored.attributes[2] = (short) remain;
                    } else {
                        this.equipped.remove(String.valueOf(key));
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Kinds other than 2 and 3 add count to one stack: an existing same-name entry, or
     * paramItem itself stored under its key. Kinds 2 and 3 become count category-1 items of
     * index attributes[1], added one at a time. This always returns true.
     */
    public final boolean exchange(Item paramItem, int count, boolean checkPetSlots) {
        if ((paramItem.getKind() != 3) && (paramItem.getKind() != 2)) {
            for (Enumeration e = this.inventory.keys(); e.hasMoreElements(); ) {
                String tmpStrKey = (String) e.nextElement();
                Item tmp = (Item) inventory.get(tmpStrKey);
                if (Item.isSameName(tmp, paramItem)) {
                    tmp.attributes[2] += count;
                    return true;
                }
            }
            paramItem.attributes[2] += count;
            this.inventory.put(String.valueOf(paramItem.getKey()), paramItem);
            return true;
        }
        for (int i = 0; i < count; i++) {
            Item tmp = Item.create((short) 1, paramItem.attributes[1]);
            // Item index 46 with six companions already held gives ten of item 47 instead and sets
            // the SlotScreen message.
            if (checkPetSlots && tmp.getIndex() == 46) {
                if (this.companions.size() >= 6) {
                    SlotScreen.hasMessage = true;
                    SlotScreen.messageText = "\u7531\u4e8e\u4f60\u7684\u5ba0\u7269\u680f\u5df2\u6ee1,\u9001\u4f6010\u4e2a\u5ba0\u7269\u53e3\u7cae!";
                    exchange(Item.create((short) 1, (short) 47), 10, false);
                } else {
                    addToInventory(tmp, false);
                }
            } else {
                addToInventory(tmp, false);
            }
        }
        return true;
    }

    /**
     * Stores paramItem in equipped as a single piece. Its attributes[3] is raised by 100 plus the
     * highest getKey among equipped items of the same index, or 0 if none (attributes[3] of 5
     * becomes 105), and the item is stored under its getKey. notify shows text type 5.
     */
    public final boolean addEquipment(Item paramItem, boolean notify) {
        int maxKey = 0;
        for (Enumeration e = this.equipped.elements(); e.hasMoreElements(); ) {
            Item tmp = (Item) e.nextElement();
            if (tmp.getIndex() == paramItem.getIndex()) {
                maxKey = tmp.getKey() > maxKey ? tmp.getKey() : maxKey;
            }
        }
        paramItem.attributes[3] = (short) (maxKey + 100 + paramItem.attributes[3]);
        paramItem.attributes[2] = 1;
        this.equipped.put(String.valueOf(paramItem.getKey()), paramItem);
        if (notify) {
            Game.floatingTexts.addElement(new FloatingText(5, paramItem.getName(), this.attributes[8], this.attributes[9], true));
        }
        return true;
    }

    /**
     * A companion's slot is 6 plus its element, as in General.roster; companionCount is never
     * decreased here. activeEffects is indexed by slot - 6. This returns false only for null.
     */
    public final boolean addGeneral(General pet) {
        boolean result = true;
        if (pet == null) {
            result = false;
        } else {
            pet.owned = true;
            pet.index = pet.counters[17] + 6;
            this.companions.put(String.valueOf(pet.index), pet);
            Game.floatingTexts.addElement(new FloatingText(4, pet.getGeneralName(), this.attributes[8], this.attributes[9], true));
            this.companionCount++;
        }
        return result;
    }

    public final void markId(int id) {
        if (!this.markedIds.contains(String.valueOf(id))) {
            this.markedIds.addElement(String.valueOf(id));
        }
    }

    /**
     * Lifts status flag, the death flag 16384 for a revive, and stands the hero up again.
     */
    public final void setStatus(int flag) {
        clearFlag(flag);
        setAction((short) 0);
    }

    /**
     * Keeps the outgoing state in previousAction; setAction calls it first.
     */
    private void onLeaveState() {
        this.previousAction = this.attributes[3];
    }

    /**
     * Back to a living, idle hero with full health and rage and a fresh stage record, for a retry.
     */
    public final void resetForRetry() {
        clearFlag(16384);
        recalcStats((byte) 0);
        setAction((short) 0);
        this.loadProgress = 49;
        this.maxCombo = 0;
        this.damageTaken = 0;
        this.elapsedFrames = 0;
    }

    /**
     * Enters a new action state. Each call copies pendingFrame and aiDirection into facing and
     * move direction, resets savedState, plays the state's sound, sets cooldowns and ends by
     * picking the animation and move speed. The loop repeats only when a skill is not enabled,
     * retrying as state 0.
     */
    @Override
    public final void setAction(short action) {
        while (true) {
            // 技能动作 11~14、18 对应的技能槽计算
            int slot = 4;
            onLeaveState();
            this.prevState = this.attributes[3];
            this.attributes[3] = action;
            this.savedState = 0;
            updateAiDirection();
            restoreDirection();
            // Leaving state 0 starts any combo at phase 0.
            if (this.prevState == 0) {
                this.animPhase = 0;
            }
            switch (this.attributes[3]) {
                case 1:
                    SoundManager.playSound(SoundManager.sfxBattle);
                    this.lockedTarget = -1;
                    break;
                case 5:
                    this.queuedCombo = 0;
                    this.animPhase = 0;
                    this.lockedTarget = -1;
                    break;
                case 6:
                    this.queuedCombo = 0;
                    this.animPhase = 1;
                    this.lockedTarget = -1;
                    break;
                case 7:
                    this.queuedCombo = 0;
                    this.animPhase = 2;
                    this.lockedTarget = -1;
                    break;
                // The fall-through maps states to skills: 11 to index 0, 12 and 18 to 1, 13 to 2
                // and 14 to 3. For 11, slot goes 3, 2, 1, giving index 0.
                case 11:
                    slot = 3;
                case 12:
                case 18:
                    slot--;
                case 13:
                    slot--;
                case 14: {
                    int skillIndex = slot - 1;
                    this.aiDirection = isOne(this.attributes[16]);
                    restoreDirection();
                    // A mount cuts the rage cost by its counters[21] percent: 40 with 25 becomes
                    // 30.
                    int cost = this.skills[skillIndex].getKind();
                    if (this.activeMount != null) {
                        cost -= this.activeMount.counters[21] * cost / 100;
                    }
                    if (!this.skills[skillIndex].isEnabled()) {
                        action = 0;
                        continue;
                    }
                    if (!Game.transformMode || !General.activeEffects[4]) {
                        adjustRage(-cost);
                    }
                    short reduction = this.activeMount != null ? this.activeMount.counters[26] : 0;
                    // The skill's countdown starts at its range less the mount's counters[26]
                    // percent: range 120 with 20 gives 96.
                    this.skills[skillIndex].setBonus((100 - reduction) * this.skills[skillIndex].getRange() / 100);
                    SoundManager.playSound(SoundManager.sfxSkill);
                    actionCooldown = 40;
                    break;
                }
                case 20:
                    actionCooldown = 40;
                    break;
                case 23:
                case 27:
                    SoundManager.playSound(SoundManager.sfxHit);
                    actionCooldown = 40;
                    break;
                case 33:
                    SoundManager.playSound(SoundManager.sfxDeath);
                    actionCooldown = 40;
                    break;
                case 34:
                    SoundManager.playSound(SoundManager.sfxDeath);
                    actionCooldown = 40;
                    break;
                default:
                    break;
            }
            switch (this.attributes[3]) {
                case 5:
                case 6:
                case 7:
                    attackPending = false;
                    // Without rage for the combo cost, the call recurses into state 0, which sets
                    // its own animation and speed, and returns.
                    if (this.counters[4] < this.counters[17]) {
                        setAction((short) 0);
                        Game.floatingTexts.addElement(new FloatingText(9, -1, this.attributes[8], this.attributes[9]));
                        return;
                    }
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                    if (this.prevState != action) {
                        attackPending = true;
                    }
                    break;
                default:
                    attackPending = false;
                    break;
            }
            onStateChanged();
            // Speed is half of animation length plus the speed bonus, at most 30: 16 and 4 give
            // 10.
            this.counters[1] = (short) ((getAnimDuration() + this.counters[21]) / 2);
            if (this.counters[1] > 30) {
                this.counters[1] = 30;
            }
            return;
        }
    }

    public final boolean dropItem(Item paramItem, int count) {
        return dropItem(paramItem.getKey(), count);
    }

    /**
     * Adds one to the stack of the entry with the same name, or adds one to paramItem's own count
     * and stores it under its key. Returns true on every path.
     */
    public final boolean addToInventory(Item paramItem, boolean notify) {
        for (Enumeration e = this.inventory.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            Item tmp = (Item) this.inventory.get(key);
            if (!Item.isSameName(tmp, paramItem)) {
                continue;
            }
            tmp.attributes[2]++;
            if (notify) {
                Game.floatingTexts.addElement(new FloatingText(4, paramItem.getName(), this.attributes[8], this.attributes[9], true));
            }
            return true;
        }
        paramItem.attributes[2]++;
        this.inventory.put(String.valueOf(paramItem.getKey()), paramItem);
        if (notify) {
            Game.floatingTexts.addElement(new FloatingText(4, paramItem.getName(), this.attributes[8], this.attributes[9], true));
        }
        return true;
    }

    /**
     * Makes pet the mount. It refuses null or an already summoned pet and dismisses the current
     * mount first.
     */
    public final boolean deployCompanion(General pet) {
        boolean result;
        if (pet != null && !pet.summoned) {
            if (this.activeMount != null) {
                dismissMount();
            }
            this.activeMount = pet;
            summonMount();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * For kinds 0 to 4 with something worn in that slot, returns the new item's stats minus the
     * worn ones, so attack 30 against 20 gives 10; otherwise the item's own stats.
     */
    public final short[] getItemStats(Item paramItem) {
        int slot;
        switch (paramItem.getKind()) {
            case 0:
                slot = 22;
                break;
            case 1:
                slot = 23;
                break;
            case 2:
                slot = 24;
                break;
            case 3:
                slot = 25;
                break;
            case 4:
                slot = 26;
                break;
            default:
                slot = -1;
                break;
        }
        short[] stats = paramItem.getStats();
        if (slot != -1) {
            Item worn = (Item) this.equipped.get(String.valueOf(this.counters[slot]));
            if (worn != null) {
                short[] wornStats = worn.getStats();
                short[] diff = new short[stats.length];
                for (int i = 0; i < wornStats.length; i++) {
                    diff[i] = (short) (stats[i] - wornStats[i]);
                }
                return diff;
            }
        }
        return stats;
    }

    /**
     * Wears an item already stored in equipped and returns 0 to 3 as in equipMessages. It checks
     * in order: already worn, allowed for the class in GameData.unitEquipment, level. The item
     * worn in that kind's slot comes off first, then stats are recalculated without refilling.
     */
    public final int equip(Item paramItem) {
        int result = 0;
        short key = paramItem.getKey();
        Item stored = (Item) this.equipped.get(String.valueOf(key));
        if (stored.attributes[6] == 1) {
            return 3;
        }
        short[] allowed = GameData.unitEquipment[this.counters[20]];
        boolean allowedType = false;
        for (int i = 0; i < allowed.length; i++) {
            if (stored.attributes[1] == GameData.unitEquipment[this.counters[20]][i]) {
                allowedType = true;
                break;
            }
        }
        if (!allowedType) {
            return 2;
        }
        // The required level is the item level plus Item.requiredLevels[attributes[11]].
        if (this.counters[0] < stored.getRequiredLevel()) {
            return 1;
        }
        int slot = -1;
        switch (stored.getKind()) {
            case 0:
                slot = 22;
                break;
            case 1:
                slot = 23;
                break;
            case 2:
                slot = 24;
                break;
            case 3:
                slot = 25;
                break;
            case 4:
                slot = 26;
                break;
            default:
                break;
        }
        if (this.counters[slot] != -1) {
            unequipItem(this.counters[slot]);
        }
        this.counters[slot] = key;
        this.counters[slot + 5] = stored.attributes[4];
        recalcStats((byte) 1);
        stored.attributes[6] = 1;
        // 更新角色外观
        if (!this.inTown && !Game.transformMode) {
            // Appearance changes only outside town and transform mode. The item code is parsed as
            // a decimal number, so Integer.parseInt throws on anything else; code 3412 gives
            // variant 3 from code / 1000 and 4 from code % 1000 / 100.
            int code;
            switch (stored.getKind()) {
                case 0:
                    code = Integer.parseInt(stored.getCode());
                    switch (this.counters[20]) {
                        case 0:
                            applyGrowth(1, code / 1000);
                            break;
                        case 1:
                            applyGrowth(0, code % 1000 / 100);
                            applyGrowth(2, code / 1000);
                            break;
                        case 2:
                            applyGrowth(0, code / 1000);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    code = Integer.parseInt(stored.getCode());
                    if (this.counters[20] == 0) {
                        applyGrowth(3, code / 1000);
                    }
                    break;
                case 1:
                    code = Integer.parseInt(stored.getCode());
                    if (this.counters[20] == 0) {
                        applyGrowth(5, code / 1000);
                    }
                    break;
                case 3:
                    code = Integer.parseInt(stored.getCode());
                    if (this.counters[20] == 0) {
                        applyGrowth(2, code / 1000);
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Adds rage, shows it as floating text type 1 and clamps.
     */
    public final void addRage(int amount) {
        this.counters[4] += amount;
        Game.floatingTexts.addElement(new FloatingText(1, amount, this.attributes[8], this.attributes[9]));
        clampCounters();
    }

    @Override
    public final byte[][] getFrameMap() {
        return null;
    }

    public final byte useItem(Item paramItem) {
        return useItemByKey(paramItem.getKey());
    }

    /**
     * Only adds; render performs the level-up check. Amounts of 0 or less show no text.
     */
    public final void addExperience(int amount) {
        this.levelProgress += amount;
        if (amount > 0) {
            Game.floatingTexts.addElement(new FloatingText(2, amount, this.attributes[8], this.attributes[9]));
        }
    }

    /**
     * Whether the hero can be hit, the same test performAttack and onIdle apply to enemies: health
     * not -1, flags 16 and 8 set, immunity flag 8192 clear, not in any listed attack, skill, death
     * or special state, and actionCooldown at 0 or less.
     */
    @Override
    public final boolean hasNextFrame() {
        return (this.counters == null || this.counters[2] != -1) && hasFlag(16) && hasFlag(8) && !hasFlag(8192)
                && this.attributes[3] != 33 && this.attributes[3] != 20 && this.attributes[3] != 34
                && this.attributes[3] != 23 && this.attributes[3] != 27 && this.attributes[3] != 25
                && this.attributes[3] != 11 && this.attributes[3] != 22 && this.attributes[3] != 37
                && this.attributes[3] != 39 && this.attributes[3] != 40 && this.attributes[3] != 41
                && this.attributes[3] != 38 && actionCooldown <= 0;
    }

    /**
     * The short copy saturates: 32760 plus 20 makes gold 32780 and counters[10] 32767. Only gains
     * show text.
     */
    @Override
    public final void addGold(int amount) {
        if (this.gold < this.counters[10]) {
            this.gold = this.counters[10];
        }
        this.gold += amount;
        if (this.gold < 32767) {
            this.counters[10] = (short) this.gold;
        } else {
            this.counters[10] = 32767;
        }
        if (amount > 0) {
            Game.floatingTexts.addElement(new FloatingText(3, amount, this.attributes[8], this.attributes[9]));
        }
    }

    /**
     * Applies an inventory item's stats: index 0 heals, 1 raises max health, 2 adds rage, 3 raises
     * max rage, 4 adds attack and 5 adds defense. Returns 1 for a missing or empty entry, 3 if it
     * heals at full health, 2 if it adds rage at full rage, else 0.
     */
    public final byte useItemByKey(int key) {
        Item item = (Item) this.inventory.get(String.valueOf(key));
        int result;
        if (item == null) {
            result = 1;
        } else if (item.attributes[2] > 0) {
            short[] bonus = item.getStats();
            // Items of index 8 and 9 restore health from bonus[0] and rage from bonus[2], skipping
            // whichever is full, and are refused only when both are full.
            if (item.attributes[1] != 8 && item.attributes[1] != 9) {
                for (int i = 0; i < bonus.length; i++) {
                    if (bonus[i] != 0) {
                        switch (i) {
                            case 0:
                                if (this.counters[2] == this.counters[3]) {
                                    return 3;
                                }
                                addHealth(bonus[i]);
                                break;
                            case 1: {
                                short value = bonus[i];
                                this.counters[3] += value;
                                Game.floatingTexts.addElement(new FloatingText(0, value, this.attributes[8], this.attributes[9]));
                                break;
                            }
                            case 2:
                                if (this.counters[4] == this.counters[5]) {
                                    return 2;
                                }
                                addRage(bonus[i]);
                                break;
                            case 3: {
                                short value = bonus[i];
                                this.counters[5] += value;
                                Game.floatingTexts.addElement(new FloatingText(1, value, this.attributes[8], this.attributes[9]));
                                break;
                            }
                            case 4: {
                                short value = bonus[i];
                                this.counters[6] += value;
                                Game.floatingTexts.addElement(new FloatingText(15, value, this.attributes[8], this.attributes[9]));
                                break;
                            }
                            case 5: {
                                short value = bonus[i];
                                this.counters[7] += value;
                                Game.floatingTexts.addElement(new FloatingText(14, value, this.attributes[8], this.attributes[9]));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else {
                if (this.counters[2] == this.counters[3] && this.counters[4] == this.counters[5]) {
                    return 4;
                }
                if (this.counters[2] < this.counters[3]) {
                    addHealth(bonus[0]);
                }
                if (this.counters[4] < this.counters[5]) {
                    addRage(bonus[2]);
                }
            }
            // One is taken from the stack and an emptied entry is removed.
            clampCounters();
            item.attributes[2]--;
            if (item.attributes[2] <= 0) {
                this.inventory.remove(String.valueOf(key));
            }
            result = 0;
        } else {
            result = 1;
        }
        return (byte) result;
    }

    /**
     * Draws the hero and runs frame-based work. In town it draws the sprite and the sliding
     * indicator; outside it draws the animation (plus an overlay in transform mode), the selection
     * mark, level-ups, combo digits and the crit, hit and skill effects queued by combat.
     */
    @Override
    public final void render(Graphics g, int x, int y) {
        // attributes[4] is 100 in transform mode and 0 otherwise, refreshed each frame.
        if (Game.transformMode) {
            Game.player.attributes[4] = 100;
        } else {
            Game.player.attributes[4] = 0;
        }
        animTick += Game.frameDelay;
        GameTimers.addElapsed((int) Game.frameDelay);

        if (this.inTown) {
            super.render(g, x, y);
            if (aggroActive) {
                switch (this.bubbleState) {
                    case 1:
                        g.drawImageAligned(luopanImage, GameConstants.screenWidth + this.bubbleStartY - this.bubbleOffset, 0, 24);
                        if (this.bubbleOffset != this.bubbleStartY) {
                            // The slide closes a third of the gap each frame and snaps when that
                            // third rounds to 0: offsets run 6, 10, 12, 14, 15, 16, then 18, so
                            // the image arrives in six frames.
                            this.bubbleOffset += (this.bubbleStartY - this.bubbleOffset) / 3;
                            if ((this.bubbleStartY - this.bubbleOffset) / 3 == 0) {
                                this.bubbleOffset = this.bubbleStartY;
                            }
                        }
                        if (this.bubbleOffset == this.bubbleStartY) {
                            this.bubbleState = 2;
                            this.bubbleOffset = 0;
                        }
                        break;
                    case 2:
                        this.bubbleTimer++;

                        g.drawImageAligned(luopanImage, GameConstants.screenWidth, 0, 24);
                        // The blink period is half the distance, every 20 frames at 40.
                        // bubbleDistance is only 0 or 10 to 64, so the divisor is at least 5.
                        if ((this.bubbleDistance != 0) && (this.bubbleTimer % (this.bubbleDistance / 2) != 0)) {
                            break;
                        }

                        g.drawImageAligned(shan1Image, GameConstants.screenWidth - 18, 12, 24);
                        this.bubbleTimer = 0;
                        break;
                    case 3:
                        g.drawImageAligned(luopanImage, GameConstants.screenWidth + this.bubbleOffset, 0, 24);

                        if (this.bubbleOffset != this.bubbleStartY) {
                            this.bubbleOffset += (this.bubbleStartY - this.bubbleOffset) / 3;
                            if ((this.bubbleStartY - this.bubbleOffset) / 3 == 0) {
                                this.bubbleOffset = this.bubbleStartY;
                            }
                        }
                        if (this.bubbleOffset == this.bubbleStartY) {
                            this.bubbleState = 0;
                        }
                        break;
                    case 4:
                        g.drawImageAligned(luopanImage, GameConstants.screenWidth, 0, 24);

                        g.drawImageAligned(shan2Image, GameConstants.screenWidth - 18, 15, 24);
                        break;
                    default:
                        break;
                }
            }
        } else {
            ResourceTable animation = getAnimation();
            if (animation != null) {
                if (!Game.transformMode) {
                    animation.draw(g, this.attributes[7], this.animState[0], x, y, this.attributes[16] == 0);
                } else {
                    animation.drawAlt(g, this.attributes[7], this.animState[0], x, y, this.attributes[16] == 0);
                    ResourceTable overlay = Game.animations[0x2D];
                    int animState;
                    if ((this.attributes[7] != 5) && (this.attributes[7] != 6) && (this.attributes[7] != 7) && (this.attributes[7] != 11) && (this.attributes[7] != 12) && (this.attributes[7] != 13) && (this.attributes[7] != 14)) {
                        this.targetStats = new short[2];
                        animState = 0;
                    } else {
                        this.targetStats = new short[2];
                        animState = 1;
                    }
                    // The overlay sits 60 pixels right of the hero, at y 209 when y is 80 or less,
                    // else y / 3 + 180, so y 120 gives 220.
                    if (y <= 80) {
                        overlay.drawAlt(g, animState, this.targetStats[0], x + 60, 209, false);
                    } else {
                        overlay.drawAlt(g, animState, this.targetStats[0], x + 60, y / 3 + 180, false);
                    }
                }
                if (!hasFlag(8192)) {
                    paintSelection(g, x, y - 50);
                }
                // Any excess experience is dropped: threshold 500 with 530 gained leaves 0. The
                // level rises by one, counters[11] by 2, and mode 0 refills health and rage.
                if (this.levelProgress >= this.levelThreshold) {
                    this.levelProgress = 0;
                    this.counters[11] += 2;
                    this.counters[0]++;
                    Game.levelUpTicks = 0;
                    recalcStats((byte) 0);
                    ignoreCollision = false;
                    levelUpPending = true;
                    SpecialEffect.spawn((byte) 0, Game.spriteSet, (short) 62, 0, 0, this);
                    frameTick = 0;
                }
                statusWindowOpen = (SpecialEffect.slotEffects[0] != null) && (!SpecialEffect.slotEffects[0].isFinished());
                if ((levelUpPending) && (!statusWindowOpen) && (frameTick != 0)) {
                    ignoreCollision = false;
                    levelUpPending = false;
                }
                frameTick += 1;
                if (scoreDirty) {
                    scoreDirty = false;
                    // Combo 23 shows digits 2 and 3 as frames 12 and 13 plus frame 32, and level
                    // 23 / 10 = 2 as frame 22 between frames 30 and 31. Old effects of the
                    // matching frames are cleared first.
                    String level = String.valueOf(Game.player.moveAccumulator / Game.player.movePeriod / 10);
                    if (Game.player.moveAccumulator / Game.player.movePeriod / 10 != this.displayedLevel) {
                        this.displayedLevel = (Game.player.moveAccumulator / Game.player.movePeriod / 10);
                        for (int i = 89; i >= 0; i--) {
                            if ((SpecialEffect.activeEffects[i] != null) && (SpecialEffect.activeEffects[i].frameOffset >= 20) && (SpecialEffect.activeEffects[i].frameOffset <= 31)) {
                                SpecialEffect.activeEffects[i].life = 0;
                            }
                        }
                        for (int i = 0; i < level.length(); i++) {
                            SpecialEffect.spawnDigit(Game.spriteSet, (short) (level.charAt(i) + 20 - 48), GameConstants.screenWidth - 40 - (level.length() - i) * 7, 100);
                            if (i == level.length() - 1) {
                                SpecialEffect.spawnDigit(Game.spriteSet, (short) 31, GameConstants.screenWidth - 26, 100);
                            }
                            if (i == 0) {
                                SpecialEffect.spawnDigit(Game.spriteSet, (short) 30, GameConstants.screenWidth - 50 - level.length() * 7, 100);
                            }
                        }
                    }
                    String digits = String.valueOf(this.moveAccumulator / this.movePeriod);
                    if (this.moveAccumulator / this.movePeriod != 0) {
                        for (int i = 89; i >= 0; i--) {
                            if ((SpecialEffect.activeEffects[i] != null) && (((SpecialEffect.activeEffects[i].frameOffset >= 10) && (SpecialEffect.activeEffects[i].frameOffset <= 19)) || (SpecialEffect.activeEffects[i].frameOffset == 32))) {
                                SpecialEffect.activeEffects[i].life = 0;
                            }
                        }
                        for (int i = 0; i < digits.length(); i++) {
                            SpecialEffect.spawnDigit(Game.spriteSet, (short) (digits.charAt(i) + '\n' - 48), GameConstants.screenWidth - 40 - (digits.length() - i) * 20, 70);
                            if (i == digits.length() - 1) {
                                SpecialEffect.spawnDigit(Game.spriteSet, (short) 32, GameConstants.screenWidth - 30, 70);
                            }
                        }
                    }
                }
                tradeWindowOpen = (SpecialEffect.slotEffects[5] != null) && (!SpecialEffect.slotEffects[5].isFinished());
                int effectId;
                // A crit shows effect 39 plus random(2) at the hit, effect 61 at screen centre and
                // a screen shake.
                if ((critFlag) && (!tradeWindowOpen)) {
                    effectId = EngineUtils.random(2) + 39;
                    SpecialEffect.spawn((byte) 5, Game.spriteSet, (short) effectId, lastHitX - Game.cameraX, lastHitY - Game.cameraY, null);
                    SpecialEffect.spawn((byte) 6, Game.spriteSet, (short) 61, GameConstants.centerX, GameConstants.centerY, null);
                    Game.shakeScreen(4, 400);
                    critFlag = false;
                }
                itemWindowOpen = (SpecialEffect.slotEffects[7] != null) && (!SpecialEffect.slotEffects[7].isFinished());
                if ((missFlag) && (!itemWindowOpen)) {
                    effectId = EngineUtils.random(6) + 33;
                    SpecialEffect.spawn((byte) 7, Game.spriteSet, (short) effectId, lastHitX - Game.cameraX, lastHitY - Game.cameraY, null);
                    missFlag = false;
                }
                infoWindowOpen = (SpecialEffect.slotEffects[2] != null) && (!SpecialEffect.slotEffects[2].isFinished());
                if ((attackPending) && (!infoWindowOpen)) {
                    SpecialEffect.spawn((byte) 2, Game.spriteSet, (short) 67, this.attributes[8] - Game.cameraX, this.attributes[9] - Game.cameraY, this);
                    attackPending = false;
                }
            }
        }
    }

    /**
     * State 1 handler. On an animation step with no enemy held, it grabs the first hittable
     * overlapping enemy and sets it to action 10 beside the hero; otherwise the input moves,
     * stops, starts a skill, or with code 18 triggers a touched sprite or chest, choosing state 19
     * without a mount or 5 for an attack.
     */
    @Override
    public final void onIdle() {
        if (isAnimIdle()) SoundManager.playSound(SoundManager.sfxBattle);

        if (isAnimEnd() && this.lockedTarget == -1) {
            this.lockedTarget = -1;
            boolean bInAttackRange = false;
            for (int i = 0; i < Game.enemyCount; i++) {
                if ((Game.actors[Game.enemyIndices[i]] != null) && isNear(Game.actors[Game.enemyIndices[i]])
                        && Game.actors[Game.enemyIndices[i]].isSolid() && Game.actors[Game.enemyIndices[i]].hasNextFrame()
                        && EngineUtils.rectsOverlap(getHitBoxRotated(), Game.actors[Game.enemyIndices[i]].getHitBoxMirrored())) {
                    this.lockedTarget = Game.enemyIndices[i];
                    bInAttackRange = true;
                    break;
                }
            }
            if (bInAttackRange) {
                // The held enemy faces the hero and is placed one unit in front of it and one unit
                // up.
                Game.actors[this.lockedTarget].pendingFrame = this.attributes[16] == 0 ? (short) 1 : (short) 0;
                Game.actors[this.lockedTarget].setAction((short) 10);
                if (this.attributes[16] == 0) {
                    Game.actors[this.lockedTarget].attributes[8] = (short) (this.attributes[8] - 1);
                } else {
                    Game.actors[this.lockedTarget].attributes[8] = (short) (this.attributes[8] + 1);
                }
                Game.actors[this.lockedTarget].attributes[9] = (short) (this.attributes[9] - 1);
                return;
            }
        }
        if (elementMatch) {
            SoundManager.stopSound(SoundManager.sfxBattle);
            setAction((short) 0);
            return;
        }
        if (Input.isKeyHeld(260) || Input.isKeyHeld(1032)) {
            SoundManager.stopSound(SoundManager.sfxBattle);
            setAction((short) 9);
            return;
        }
        switch (this.terrainCode) {
            case 0:
                SoundManager.stopSound(SoundManager.sfxBattle);
                setAction((short) 0);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                if (this.attributes[15] != this.aiDirection) {
                    this.updateAiDirection();
                    this.restoreDirection();
                }
                this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
                return;
            case 19:
                SoundManager.stopSound(SoundManager.sfxBattle);
                setAction((short) 11);
                break;
            case 20:
                SoundManager.stopSound(SoundManager.sfxBattle);
                setAction((short) 12);
                break;
            case 21:
                SoundManager.stopSound(SoundManager.sfxBattle);
                setAction((short) 13);
                break;
            case 22:
                SoundManager.stopSound(SoundManager.sfxBattle);
                setAction((short) 14);
                break;
            case 17:
                SoundManager.stopSound(SoundManager.sfxBattle);
                setAction((short) 3);
                break;
            case 18:
                boolean bEnemyCollide = false;
                for (int i = 0; i < General.interactables.size(); i++) {
                    EnemySprite sprite = (EnemySprite) General.interactables.elementAt(i);
                    if ((sprite != null) && (sprite.collidesWith(this))) {
                        sprite.onHit(Game.player);
                        General.interactables.removeElementAt(i);
                        bEnemyCollide = true;
                        break;
                    }
                }
                // A chest under the hero opens the same way.
                for (int i = 0; i < Game.actors.length && !bEnemyCollide; i++) {
                    if (Game.actors[i] instanceof AnimFrameSet) {
                        bEnemyCollide = ((AnimFrameSet) Game.actors[i]).open(this);
                    }
                }
                if (!bEnemyCollide) {
                    SoundManager.stopSound(SoundManager.sfxBattle);
                    setAction((short) 5);
                } else {
                    if (this.activeMount == null) {
                        SoundManager.stopSound(SoundManager.sfxBattle);
                        setAction((short) 19);
                    } else {
                        SoundManager.stopSound(SoundManager.sfxBattle);
                        setAction((short) 5);
                    }
                }
                break;
            default:
                break;
        }

    }

    /** The hero keeps its move direction in aiDirection and its facing in pendingFrame. */
    @Override
    public final void restoreDirection() {
        this.attributes[15] = this.aiDirection;
    }

    @Override
    public final void updateAiDirection() {
        this.attributes[16] = this.pendingFrame;
    }

    /**
     * State 100: walks toward targetX/targetY one axis at a time, x first, in direction 1 or 0,
     * then y in 3 or 2. A position past the target on the moving axis snaps to it. It stands in
     * nextState once there, or after four ticks where moveBy reports false, and clears flag 2048
     * while lowering pendingCount.
     */
    @Override
    public final void onWalk() {
        int direction = 1;
        if (this.attributes[8] >= this.targetX) {
            if (this.attributes[8] > this.targetX) {
                direction = 0;
            } else if (this.attributes[9] < this.targetY) {
                direction = 3;
            } else if (this.attributes[9] > this.targetY) {
                direction = 2;
            }
        }
        if (direction != this.attributes[15]) {
            setMoveDirection((short) direction);
        }
        this.pendingFrame = isGroundType((short) direction);
        updateAiDirection();

        if (!this.moveBy(this.attributes[15], 0, 0)) {
            this.stepCount += 1;
        }
        switch (this.attributes[15]) {
            case 0:
                if (this.lastX < this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 1:
                if (this.lastX > this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 2:
                if (this.lastY < this.targetY) {
                    this.attributes[9] = this.targetY;
                }
                break;
            case 3:
                if (this.lastY > this.targetY) {
                    this.attributes[9] = this.targetY;
                }
                break;
            default:
                break;
        }
        if ((this.stepCount >= 4) || ((this.attributes[8] == this.targetX) && (this.attributes[9] == this.targetY))) {
            setAction((short) 0);
            setMoveDirection(this.nextState);
            this.pendingFrame = isGroundType(this.nextState);
            updateAiDirection();
            if (hasFlag(2048)) {
                clearFlag(2048);
                this.pendingCount -= 1;
            }
        }
    }

    /**
     * Frame delay of the current animation frame; performAttack knocks enemies into 13 plus this
     * value and treats more than 4 as a heavy hit.
     */
    @Override
    public final int getDelay() {
        return Game.animations[this.attributes[6]].getDelay(this.attributes[7], this.animState[0]);
    }

    /**
     * Death states 33 and 34: once the animation is done the world is cleared and SlotScreen frame
     * 20 is shown under game state 17.
     */
    @Override
    public final void onHit() {
        if (isAnimIdle()) {
            Game.clearWorld();
            SlotScreen.setFrame(20);
            Game.setState((byte) 17);
        }
        this.moveBy(this.attributes[15], this.counters[1], this.counters[1]);
    }

    /**
     * This handles the player taking a hit, and flag 8192 makes the player immune. Damage is
     * attacker attack + extra - own defense, so 120 + 40 - 100 = 60. A result of 0 or less
     * becomes random(6).
     */
    @Override
    public final boolean canInteract(SpriteActor attacker, int extra) {
        boolean bRet;
        if (hasFlag(8192)) {
            bRet = false;
        } else {
            int dmg = attacker.counters[6] + extra - this.counters[7];
            if (dmg <= 0) dmg = EngineUtils.random(6);

            // With Game.bgShorts[31] at 5 or less, a lethal hit leaves 1 health and shows no
            // number, though damageTaken still counts it.
            if ((Game.bgShorts[31] <= 5) && (this.counters[2] <= dmg)) {
                this.counters[2] = 1;
            } else {
                this.counters[2] -= dmg;
                // Active effect 2 deals the same damage back to a living attacker.
                if (General.activeEffects[2] && attacker.counters[2] > 0) {
                    attacker.addHealth(-dmg);
                    if ((attacker instanceof Enemy) || (attacker instanceof PlayerUnit)) {
                        Game.floatingTexts.addElement(new FloatingText(13, dmg, attacker.attributes[8] - 20,
                                attacker.attributes[9]));
                    }
                }
                Game.floatingTexts.addElement(new FloatingText(13, dmg, this.attributes[8] - 20, this.attributes[9]));
            }
            this.damageTaken += dmg;
            if (this.counters[2] <= 0) {
                setAction((short) 33);
                setFlag(16384);
            }
            // Any hit releases the enemy held by onIdle.
            if (this.lockedTarget != -1) {
                Game.actors[this.lockedTarget].setAction((short) 1);
                this.lockedTarget = -1;
            }
            Game.hudDirty = true;
            bRet = true;
        }
        return bRet;
    }

    /**
     * Runs unequipItem and then equip for each worn slot, which reapplies stats and appearance.
     */
    public final void reequipAll() {
        for (int i = 0; i < 5; i++) {
            if (this.counters[i + 22] != -1) {
                Item item = (Item) this.equipped.get(String.valueOf(this.counters[i + 22]));
                unequipItem(item.getKey());
                equip(item);
            }
        }
    }

    /**
     * Takes 50000 from health unless flag 8192 is set, then enters state 33 with flag 16384 like a
     * lethal hit if health ends at 0 or less.
     */
    public final void forceKill() {
        if (!hasFlag(8192)) {
            this.counters[2] -= 50000;
            if (this.counters[2] <= 0) {
                setAction((short) 33);
                setFlag(16384);
            }
        }
    }

    /**
     * Turns off the mount's effect entry (index - 6), recalculates in mode 2 and hides the mount
     * by clearing flags 16 and 8 and setting 8192. Nothing happens without a mount.
     */
    public final void dismissMount() {
        if (this.activeMount != null) {
            this.activeMount.summoned = false;
            General.activeEffects[this.activeMount.index - 6] = false;
            recalcStats((byte) 2);
            this.activeMount.clearFlag(16);
            this.activeMount.clearFlag(8);
            this.activeMount.setFlag(8192);
            this.activeMount = null;
        }
    }

    /**
     * The mount's attributes[1] is its index in Game.actors. If that slot holds something
     * else, the mount moves to a free slot. With no free slot it returns and the mount stays
     * unsummoned.
     */
    public final void summonMount() {
        if (this.activeMount != null) {
            if (this.activeMount.attributes[1] >= Game.actors.length
                    || Game.actors[this.activeMount.attributes[1]] != this.activeMount) {
                int freeSlot = Game.findFreeSlot();
                if (freeSlot == -1) {
                    return;
                }
                Game.actors[freeSlot] = this.activeMount;
                this.activeMount.attributes[1] = (short) freeSlot;
            }
            // Reverses dismissMount, then shows the mount at the hero's position in action 1.
            this.activeMount.clearFlag(8192);
            this.activeMount.summoned = true;
            General.activeEffects[this.activeMount.index - 6] = true;
            recalcStats((byte) 2);
            this.activeMount.setFlag(16);
            this.activeMount.setFlag(8);
            this.activeMount.setAction((short) 1);
            this.activeMount.setPosition(this.attributes[8], this.attributes[9]);
        }
    }

}
