/*
 * Holds the progression state of one skill. level is a row index into the GameData skill tables,
 * which supply its id, costs, kind and text. Upgrading spends points from
 * Game.player.counters[11], moves level forward one row and records the spending in accumulated;
 * refund and reset move level back by points-1 rows. Every change that affects the hero calls
 * Game.player.recalcStats(2). maxLevel also serves as a 0..3 index into costs when changeSlot
 * trades slots with another skill, and SaveManager stores every field except bonus.
 */
package com.beltedor.mainsrc;

public final class SkillNode {
    public static final String[] messages = {
            "加点成功!", "技能点不够!", "等级已满!"
    };
    /**
     * These four marker values are matched against slotMasks[i][0] in changeSlot and indexed by
     * maxLevel.
     */
    public static final int[] costs;

    static {
        costs = new int[]{32, 128, 2048, 8192};
    }


    private int accumulated;
    private int bonus;

    private boolean enabled;
    private int level;
    private int maxLevel;

    private int points;
    private int range;


    /**
     * With maxLevel 5 the constructor's branch below does not apply, so the node starts disabled
     * with 0 points.
     */
    public SkillNode(final int level) {
        this(level, 5);
    }

    public SkillNode(final int level, final int maxLevel) {
        this.level = level;
        this.points = 0;
        this.enabled = false;
        this.accumulated = 0;
        this.maxLevel = maxLevel;
        this.range = 250;
        this.bonus = 0;
        // A maxLevel below 4 opens the node at once. For example, new SkillNode(7, 2) starts with
        // 1 point and is enabled.
        if (maxLevel < 4) {
            this.points = 1;
            this.enabled = true;
        }
    }

    /**
     * Builds one text line from column 1 of skillText, taken from the current row or the next row.
     * When level % 10 == 9 and the next row is asked for, a fixed message is returned instead and
     * row level+1 is never read.
     */
    private String describeLevel(final boolean next) {

        if (next && this.level % 10 == 9) {
            return "已到最高等级!";
        }
        final int row = next ? (this.level + 1) : this.level;
        final StringBuffer sb = new StringBuffer();
        sb.append(next ? "下级," : "本级,");
        sb.append(GameData.skillText[row][1]);
        return sb.toString();
    }

    /**
     * Reads column 6 of the following row, which is the same column getCost reads for the current
     * row.
     */
    private int nextLevelStat() {
        return GameData.skillInfo[this.level + 1][6];
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setMaxLevel(final int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public final int getPoints() {
        return this.points;
    }

    public final void setAccumulated(final int accumulated) {
        this.accumulated = accumulated;
    }

    public final int getMaxLevel() {
        return this.maxLevel;
    }

    public final void setLevel(final int level) {
        this.level = level;
    }

    public final int getAccumulated() {
        return this.accumulated;
    }

    public final void setPoints(final int points) {
        this.points = points;
    }

    public final int getRange() {
        return this.range;
    }

    public final void setRange(final int range) {
        this.range = range;
    }

    /**
     * The cooldown every node starts with, which setRange(getCooldown()) restores.
     */
    public final int getCooldown() {
        return 250;
    }

    public final int getBonus() {
        return this.bonus;
    }

    public final void setBonus(final int bonus) {
        this.bonus = bonus;
        // Negative bonuses are clamped to 0.
        if (this.bonus < 0) {
            this.bonus = 0;
        }
    }

    /**
     * Swaps the cost markers of the slots holding costs[slot] and costs[maxLevel], then trades
     * maxLevel with the first skill whose maxLevel is slot. Both values must be 0..3. A marker that
     * is not found leaves its index at 0.
     */
    public final void changeSlot(final int slot) {
        if (this.maxLevel != slot) {
            int ownRow = 0;
            int slotRow = 0;
            for (int i = 1; i < Game.player.slotMasks.length; ++i) {
                if (Game.player.slotMasks[i][0] == SkillNode.costs[slot]) {
                    slotRow = i;
                } else if (Game.player.slotMasks[i][0] == SkillNode.costs[this.maxLevel]) {
                    ownRow = i;
                }
            }
            Game.player.slotMasks[slotRow][0] = SkillNode.costs[this.maxLevel];
            Game.player.slotMasks[ownRow][0] = SkillNode.costs[slot];
            // Only the first skill with a matching maxLevel is traded. If none matches, this node
            // keeps its maxLevel even though the markers were already swapped.
            for (int j = 0; j < Game.player.skills.length; ++j) {
                if (Game.player.skills[j].maxLevel == slot) {
                    Game.player.skills[j].maxLevel = this.maxLevel;
                    this.maxLevel = slot;
                    return;
                }
            }
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * A value of 2 in column 1 of the current row marks the skill as special, and tryLevelUp
     * counts special and other skills separately.
     */
    public final boolean isSpecial() {
        return GameData.skillInfo[this.level][1] == 2;
    }

    public final short[] getPath() {
        return GameData.skillStats[this.level];
    }

    public final int getCost() {
        return GameData.skillInfo[this.level][6];
    }

    public final int getId() {
        return GameData.skillInfo[this.level][0];
    }

    /**
     * A disabled node shows the cost to open it and only its current level. An enabled node shows
     * the next level's cost and both level lines, all separated by '&'.
     */
    public final String getDescription() {
        final StringBuffer sb = new StringBuffer();
        if (!this.enabled) {
            sb.append("&需要");
            sb.append(this.getCost());
            sb.append("点技能点开启");
        } else {
            sb.append("&需要");
            sb.append(this.nextLevelStat());
            sb.append("点技能点");
        }
        sb.append("&");
        sb.append(this.describeLevel(false));
        if (this.enabled) {
            sb.append("&");
            sb.append(this.describeLevel(true));
        }
        return sb.toString();
    }

    public final boolean upgrade() {
        // Spends the current row's cost from counters[11] without changing level.
        if (Game.player.counters[11] >= this.getCost()) {
            Game.player.counters[11] -= this.getCost();
            ++this.points;
            this.enabled = true;
            Game.player.recalcStats((byte) 2);
            return true;
        }
        return false;
    }

    public final void reset() {
        // Moves level back to the first row; the first point opened the node without raising it.
        this.level -= Math.max(this.points - 1, 0);
        this.points = 0;
        this.enabled = false;
        Game.player.recalcStats((byte) 2);
    }

    /**
     * Unlike tryLevelUp, this performs no cost check and no recalcStats.
     */
    public final void levelUp() {
        ++this.level;
        ++this.points;
        this.enabled = true;
    }

    /**
     * Returns 0 on success, 1 when counters[11] is too low, and 2 when column 2 of the current row
     * is -1. All three nextLevelStat calls run before ++level, so they read the same row: with a
     * cost of 30 and counters[11] at 50, counters[11] becomes 20 and accumulated grows by 30.
     */
    public final int tryLevelUp() {
        int result = 0;
        if (GameData.skillInfo[this.level][2] == -1) {
            result = 2;
        } else if (Game.player.counters[11] < this.nextLevelStat()) {
            result = 1;
        } else {
            Game.player.counters[11] -= this.nextLevelStat();
            this.accumulated += this.nextLevelStat();
            ++this.level;
            ++this.points;
            Game.player.recalcStats((byte) 2);
            // After the upgrade, the loop counts skills whose row now has -1 in column 2, special
            // and other ones separately. GameTimers.isFinished is called when either count reaches
            // 4 during the scan.
            final int[] array = new int[2];
            for (int i = 0; i < Game.player.skills.length; ++i) {
                if (GameData.skillInfo[Game.player.skills[i].level][2] == -1) {
                    if (Game.player.skills[i].isSpecial()) {
                        ++array[0];
                        if (array[0] == 4) {
                            GameTimers.isFinished();
                        }
                    } else {
                        ++array[1];
                        if (array[1] == 4) {
                            GameTimers.isFinished();
                        }
                    }
                }
            }
        }
        return result;
    }

    public final short getKind() {
        return GameData.skillInfo[this.level][9];
    }

    /**
     * Gives the whole accumulated spending back to counters[11] and rolls level back by points-1
     * rows. The node stays enabled with 1 point. For example, 3 points and 50 accumulated add 50
     * to counters[11] and lower level by 2.
     */
    public final boolean refund() {
        if (this.points != 1) {
            Game.player.counters[11] += this.accumulated;
            this.accumulated = 0;
            this.level -= this.points - 1;
            this.points = 1;
            Game.player.recalcStats((byte) 2);
            return true;
        }
        return false;
    }
}
