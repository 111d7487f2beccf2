/*
 * Holds the player character: its screen position plus map scroll offsets, stats and experience,
 * attack state and the images that draw it. loadStats builds a fresh character from
 * ResourceLoader.statTable, or loadImages reloads the images while keeping the current stats; the
 * image sizes read there are used by every sprite draw, so one of them must run first. Each frame,
 * onKey records input, move walks the fighter one 4-pixel step toward the next 16-pixel tile and
 * checks for blocking tiles at the start of each tile, and updateRecovery counts down the attack
 * cooldown that onKey starts. frame and frameTick are shared by the walking and attack animations,
 * and isTargetAt turns the current attack into a hit on one map tile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 玩家角色：坐标、动画帧、属性、经验等级、攻击判定以及相关贴图。
public final class Fighter {

    // 走一格剩余的步数，每步 4 像素。
    private int moveSteps = 4;
    // 地图滚动偏移。
    public int offsetX;
    public int offsetY;
    // 前方格子的标记：17 记为 1，18 记为 2。
    public byte stairs = -1;

    /**
     * Full size of the sprite sheet, which holds 4 columns of frames by 4 rows of directions, so
     * one cell is spriteWidth/4 by spriteHeight/4.
     */
    private int spriteWidth = 0;
    private int spriteHeight = 0;
    // 攻击动画图的尺寸。
    private int effectWidth = 0;
    private int effectHeight = 0;

    /**
     * Column of the sprite or effect sheet being drawn, 0 to 3; move advances it every third call
     * and drawAttack every second call, both counting in frameTick.
     */
    private int frame = 0;
    private int frameTick = 0;
    // 朝向：0上 1下 2左 3右。
    public int direction = 1;
    // 屏幕坐标；加上 offsetX/Y 才是地图坐标。
    public int posX = 0;
    /**
     * posY is the bottom edge of the visible sprite cell, because the draws anchor at BOTTOM and
     * clip the band just above posY.
     */
    public int posY = 0;
    // 伤害数字的起始坐标。
    public int flashX = 0;
    public int flashY = 0;
    // 发起攻击后置位。
    public boolean attacking = false;
    // 向下走到 126 号格时置位。
    public boolean leaving = false;
    /**
     * Picks the blocking rule: true uses GameScreen.collisionMap, false uses the grid passed to
     * move, marks tilePos in it and lets key 8 attack.
     */
    public boolean inVillage = true;
    // 是否显示伤害数字。
    public boolean showDamage = false;
    // 攻击动画播放中。
    public boolean animating = false;
    // true 为剑士，false 为弓手。
    public boolean isSwordman = true;
    // 升级动画待播放。
    public boolean levelUpPending = false;

    /**
     * Grid cell this fighter marks with -1 in the grid passed to move when inVillage is false.
     */
    private int[] tilePos = new int[2];

    // 贴图资源。
    private Image panelImage = null;
    private Image numberImage = null;
    private Image numberImageAlt = null;
    private Image titleImage = null;
    private Image spriteImage = null;
    public Image effectImage = null;
    private Image stateImage = null;
    private Image bloodImage = null;
    // 面板上显示的武器图。
    private Image weaponImage = null;
    private Image levelUpImage = null;
    /**
     * Created only for the bowman by onKey when none exists; isTargetAt resets and drops it after
     * a hit.
     */
    public Projectile bullet = null;

    /**
     * Entry level-1 is the experience needed to leave that level, so the 30 entries cover levels 1
     * to 30; level must be at least 1 wherever this is indexed.
     */
    private static int[] expTable = {400, 880, 1440, 2080, 2800, 3600, 4480, 5440, 6480, 7600, 8800, 10080, 11440, 12880, 14400, 16000, 17680, 19440, 21280, 23200, 25200, 27280, 29440, 31680, 34000, 36440, 38880, 41440, 44300, 47400};

    // 战斗
    public int attackPower = 0;
    /**
     * Base stats; drawPanel and the getters add the EquipPanel bonuses on top, and levelUp adds
     * the growth values below.
     */
    public int defensePower = 0;
    public int dodgeRate = 0;
    public int luckRate = 0;
    public int healthBonus = 0;
    public int staminaBonus = 0;
    public int speedBonus = 0;
    public int gold = 0;
    public int expPoints = 0;
    public int maxHp = 0;
    public int bonusPoints = 0;
    // 成长性
    private int growthAttack = 0;
    /**
     * Per-level increments, read from columns 12 to 20 of the class row in
     * ResourceLoader.statTable.
     */
    private int growthDefense = 0;
    private int growthDodge = 0;
    private int growthLuck = 0;
    private int growthHealth = 0;
    private int growthStamina = 0;
    private int growthSpeed = 0;
    private int growthMaxHp = 0;
    private int growthBonus = 0;

    public int level = 0;
    /**
     * Increased by addPrestige with no cap, unlike gold.
     */
    public int prestige = 0;
    /**
     * Can fall below zero through takeDamage; heal caps it at getMaxHp().
     */
    public int hp = 0;
    /**
     * Number in the attack effect and projectile file names, so skin 2 selects "/Satt_2.png" in
     * loadImages and "/bullet_2.png" in onKey.
     */
    public int skin = 0;
    public int damage = 0;
    // 伤害数字的显示方式。
    public int effectType = -1;
    // 属性面板上各数字的偏移。
    private byte[][] digitOffsets = {{84, -58},
    {84, -42},
    {84, -26},
    {84, -10},
    {84, 6},
    {84, 22},
    {84, 38},
    {84, 54},
    {84, 70}};
    /**
     * Six number slots in two rows of three, used by drawStats.
     */
    private byte[][] digitOffsetsB = {{-49, -87},
    {3, -87},
    {55, -87},
    {-49, -75},
    {3, -75},
    {55, -75}};
    // 称号图两段的裁剪偏移。
    private byte[] panelOffsets = {58, -93, 58, -77};
    // 升级动画的计时与帧号。
    private int levelUpTick = 0;
    /**
     * Which of the 7 frames in the level-up strip is drawn; levelUpTick counts 4 calls per frame.
     */
    private int levelUpFrame = 0;
    // drawPrice 的数字偏移。
    private byte[] priceOffset = {-26, -53};
    // 金钱数字的偏移。
    private byte[] goldOffset = {63, -78};
    // 伤害数字每帧上升 2 像素。
    private int damageRise = 0;
    // 攻击冷却：cooldown 计满 12 后恢复 canAttack。
    private boolean canAttack = true;
    /**
     * Starts at 0, so the first cooldown lasts 13 updateRecovery calls (0 to 12); after it ends it
     * is set to -1, so later cooldowns last 14.
     */
    private int cooldown = 0;
    /**
     * Stays true for the whole tile being walked; move clears it only at a tile boundary or when
     * the next tile blocks.
     */
    public boolean moving = false;
    // 按键计数，resetTick 清零。
    private byte actionTick = 0;

    /**
     * Drops only the three images drawPanel loads on demand, so the next drawPanel loads them
     * again.
     */
    public final void unloadPanel() {
        panelImage = null;
        titleImage = null;
        weaponImage = null;
    }

    /**
     * Clears images, stats and growth values but leaves position, scroll offsets, direction, class
     * and display flags as they are; loadStats or loadImages must run again before any sprite or
     * HUD draw.
     */
    public final void reset() {
        flashX = 0;
        flashY = 0;
        panelImage = null;
        numberImage = null;
        numberImageAlt = null;
        titleImage = null;
        spriteImage = null;
        effectImage = null;
        stateImage = null;
        bloodImage = null;
        weaponImage = null;
        levelUpImage = null;
        attackPower = 0;
        defensePower = 0;
        dodgeRate = 0;
        luckRate = 0;
        healthBonus = 0;
        staminaBonus = 0;
        speedBonus = 0;
        gold = 0;
        expPoints = 0;
        maxHp = 0;
        bonusPoints = 0;
        growthAttack = 0;
        growthDefense = 0;
        growthDodge = 0;
        growthLuck = 0;
        growthHealth = 0;
        growthStamina = 0;
        growthSpeed = 0;
        growthMaxHp = 0;
        growthBonus = 0;
        level = 0;
        prestige = 0;
        hp = 0;
        canAttack = true;
        skin = 0;
    }

    /**
     * Unlike loadStats, keeps the current stats and level and only refreshes the growth columns,
     * and it uses skin for the sword effect image. An exception is swallowed, so a failed load
     * leaves a field with its previous value, and the size reads after the try use whatever is
     * there.
     */
    public final void loadImages() {
        try {
            int classIndex;
            if (isSwordman) {
                classIndex = 0;
                spriteImage = Image.createImage("/swordman.png");
                effectImage = Image.createImage(new StringBuffer().append("/Satt_").append(skin).append(".png").toString());
                weaponImage = Image.createImage("/sword.png");
            } else {
                classIndex = 1;
                spriteImage = Image.createImage("/bowman.png");
                effectImage = Image.createImage("/Batt_0.png");
                weaponImage = Image.createImage("/bow.png");
            }
            numberImageAlt = Image.createImage("/num2.png");
            numberImage = Image.createImage("/num1.png");
            stateImage = Image.createImage("/state.png");
            bloodImage = Image.createImage("/xueping.png");
            growthAttack = ResourceLoader.statTable[classIndex][12];
            growthDefense = ResourceLoader.statTable[classIndex][13];
            growthDodge = ResourceLoader.statTable[classIndex][14];
            growthLuck = ResourceLoader.statTable[classIndex][15];
            growthHealth = ResourceLoader.statTable[classIndex][16];
            growthStamina = ResourceLoader.statTable[classIndex][17];
            growthSpeed = ResourceLoader.statTable[classIndex][18];
            growthMaxHp = ResourceLoader.statTable[classIndex][19];
            growthBonus = ResourceLoader.statTable[classIndex][20];
        } catch (Exception e) {
        }
        spriteWidth = spriteImage.getWidth();
        spriteHeight = spriteImage.getHeight();
        effectWidth = effectImage.getWidth();
        effectHeight = effectImage.getHeight();
    }

    /**
     * Starts a new character: stat columns 0 to 8, 10, 11 and 12 to 21 of the class row, with the
     * sword effect fixed at skin 0. Any exception returns at once, leaving the remaining fields
     * and the image sizes unchanged.
     */
    public final void loadStats() {
        try {
            int classIndex;
            if (isSwordman) {
                classIndex = 0;
                spriteImage = Image.createImage("/swordman.png");
                effectImage = Image.createImage("/Satt_0.png");
                weaponImage = Image.createImage("/sword.png");
            } else {
                classIndex = 1;
                spriteImage = Image.createImage("/bowman.png");
                effectImage = Image.createImage("/Batt_0.png");
                weaponImage = Image.createImage("/bow.png");
            }
            numberImageAlt = Image.createImage("/num2.png");
            numberImage = Image.createImage("/num1.png");
            stateImage = Image.createImage("/state.png");
            bloodImage = Image.createImage("/xueping.png");
            attackPower = ResourceLoader.statTable[classIndex][0];
            defensePower = ResourceLoader.statTable[classIndex][1];
            dodgeRate = ResourceLoader.statTable[classIndex][2];
            luckRate = ResourceLoader.statTable[classIndex][3];
            healthBonus = ResourceLoader.statTable[classIndex][4];
            staminaBonus = ResourceLoader.statTable[classIndex][5];
            speedBonus = ResourceLoader.statTable[classIndex][6];
            gold = ResourceLoader.statTable[classIndex][7];
            expPoints = ResourceLoader.statTable[classIndex][8];
            maxHp = ResourceLoader.statTable[classIndex][10];
            bonusPoints = ResourceLoader.statTable[classIndex][11];
            growthAttack = ResourceLoader.statTable[classIndex][12];
            growthDefense = ResourceLoader.statTable[classIndex][13];
            growthDodge = ResourceLoader.statTable[classIndex][14];
            growthLuck = ResourceLoader.statTable[classIndex][15];
            growthHealth = ResourceLoader.statTable[classIndex][16];
            growthStamina = ResourceLoader.statTable[classIndex][17];
            growthSpeed = ResourceLoader.statTable[classIndex][18];
            growthMaxHp = ResourceLoader.statTable[classIndex][19];
            growthBonus = ResourceLoader.statTable[classIndex][20];
            level = ResourceLoader.statTable[classIndex][21];
            // hp comes from the same column as maxHp, so a new character starts full before
            // equipment bonuses.
            hp = ResourceLoader.statTable[classIndex][10];
            prestige = 0;
            spriteWidth = spriteImage.getWidth();
            spriteHeight = spriteImage.getHeight();
            effectWidth = effectImage.getWidth();
            effectHeight = effectImage.getHeight();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the property panel centred on (88, 110), the middle of the 176 by 220 screen, since
     * anchor 3 is HCENTER|VCENTER; the other images and numbers are placed by offsets from that
     * centre.
     */
    public final void drawPanel(Graphics graphics) {
        // Weapon image offsets: the first pair is used for the sword, the second for the bow.
        int[] offsets = {-67, -89, -78, -75};
        try {
            if (titleImage == null) {
                if (isSwordman) {
                    titleImage = Image.createImage("/chenghao_1.png");
                } else {
                    titleImage = Image.createImage("/chenghao_2.png");
                }
            }
            if (panelImage == null) {
                panelImage = Image.createImage("/propertypanel.png");
            }
            if (weaponImage == null) {
                if (isSwordman) {
                    weaponImage = Image.createImage("/sword.png");
                } else {
                    weaponImage = Image.createImage("/bow.png");
                }
            }
        } catch (Exception e2) {
        }
        graphics.drawImage(panelImage, 88, 110, 3);
        // The 24 by 13 clip shows only the leftmost strip of the title image in the first slot.
        graphics.setClip(88 + panelOffsets[0], 110 + panelOffsets[1], 24, 13);
        graphics.drawImage(titleImage, 88 + panelOffsets[0], 110 + panelOffsets[1], 20);
        // The second title slot shows a 24-pixel strip picked by LevelManager.level; level 0 shifts
        // the image 24 pixels left, level 1 shifts it 48.
        graphics.setClip(88 + panelOffsets[2], 110 + panelOffsets[3], 24, 13);
        graphics.drawImage(titleImage, 88 + panelOffsets[2] - LevelManager.level * 24 - 24, 110 + panelOffsets[3], 20);
        // Every clip is reset to the full 176 by 220 screen so later draws are not cut.
        graphics.setClip(0, 0, 176, 220);
        if (isSwordman) {
            graphics.drawImage(weaponImage, 88 + offsets[0], 110 + offsets[1], 20);
        } else {
            graphics.drawImage(weaponImage, 88 + offsets[2], 110 + offsets[3], 20);
        }
        SpriteDrawer.drawNumber(graphics, numberImage, level, 88 + digitOffsets[0][0], 110 + digitOffsets[0][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, prestige, 88 + digitOffsets[1][0], 110 + digitOffsets[1][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, gold, 88 + digitOffsets[2][0], 110 + digitOffsets[2][1], 24);
        // Displayed stats add the equipment bonuses to the fighter's own values.
        SpriteDrawer.drawNumber(graphics, numberImage, maxHp + EquipPanel.getMaxHpBonus(), 88 + digitOffsets[3][0], 110 + digitOffsets[3][1], 24);
        // Current hp sits 30 pixels left of the max hp value in the same row, and unlike the other
        // panel numbers it gets no equipment bonus.
        SpriteDrawer.drawNumber(graphics, numberImage, hp, 88 + digitOffsets[3][0] - 30, 110 + digitOffsets[3][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, attackPower + EquipPanel.getAttackBonus(), 88 + digitOffsets[4][0], 110 + digitOffsets[4][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, dodgeRate + EquipPanel.getDodgeBonus(), 88 + digitOffsets[5][0], 110 + digitOffsets[5][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, speedBonus + EquipPanel.getSpeedBonus(), 88 + digitOffsets[6][0], 110 + digitOffsets[6][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, staminaBonus + EquipPanel.getStaminaBonus(), 88 + digitOffsets[7][0], 110 + digitOffsets[7][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, healthBonus + EquipPanel.getHealthBonus(), 88 + digitOffsets[8][0], 110 + digitOffsets[8][1], 24);
    }

    /**
     * Shows the base stats without equipment bonuses, unlike drawPanel.
     */
    public final void drawStats(Graphics graphics) {
        // Loads the digit image if nothing has set it yet, so this can draw before loadImages or
        // loadStats.
        if (numberImage == null) {
            try {
                numberImage = Image.createImage("/num1.png");
            } catch (Exception e2) {
            }
        }
        SpriteDrawer.drawNumber(graphics, numberImage, maxHp, 88 + digitOffsetsB[0][0], 110 + digitOffsetsB[0][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, attackPower, 88 + digitOffsetsB[1][0], 110 + digitOffsetsB[1][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, dodgeRate, 88 + digitOffsetsB[2][0], 110 + digitOffsetsB[2][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, speedBonus, 88 + digitOffsetsB[3][0], 110 + digitOffsetsB[3][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, staminaBonus, 88 + digitOffsetsB[4][0], 110 + digitOffsetsB[4][1], 24);
        SpriteDrawer.drawNumber(graphics, numberImage, healthBonus, 88 + digitOffsetsB[5][0], 110 + digitOffsetsB[5][1], 24);
    }

    /**
     * Each bar is 40 pixels wide; barHp is hp per pixel, so max 200 gives 5, and hp 150 draws 40 -
     * 50/5 = 30 pixels. getMaxHp() below 40 makes barHp 0 and the division throws, and level 0
     * indexes expTable at -1.
     */
    public final void drawHud(Graphics graphics) {
        int barHp = getMaxHp() / 40;
        int barExp = expTable[level - 1] / 40;
        graphics.drawImage(stateImage, 1, 1, 20);
        graphics.drawImage(bloodImage, 1, 15, 20);
        if (hp != 0) {
            graphics.setColor(255, 105, 105);
            graphics.fillRect(18, 3, 40 - (getMaxHp() - hp) / barHp, 1);
            graphics.setColor(255, 57, 57);
            graphics.fillRect(18, 4, 40 - (getMaxHp() - hp) / barHp, 1);
            graphics.setColor(255, 0, 0);
            graphics.fillRect(18, 5, 40 - (getMaxHp() - hp) / barHp, 1);
            graphics.setColor(201, 0, 0);
            graphics.fillRect(18, 6, 40 - (getMaxHp() - hp) / barHp, 1);
            graphics.setColor(144, 3, 3);
            graphics.fillRect(18, 7, 40 - (getMaxHp() - hp) / barHp, 1);
        }
        // Level 1 gives 400/40 = 10 experience per pixel, so 250 points draw a 25-pixel bar.
        if (expPoints != 0) {
            graphics.setColor(86, 192, 210);
            graphics.fillRect(18, 11, expPoints / barExp, 1);
            graphics.setColor(14, 137, 152);
            graphics.fillRect(18, 12, expPoints / barExp, 1);
        }
        // Draws the counter matching EquipPanel.selectedPotion; other values draw nothing.
        switch (EquipPanel.selectedPotion) {
            case 0:
                SpriteDrawer.drawNumber(graphics, numberImage, EquipPanel.countType5, 15, 22, 24);
                return;
            case 1:
                SpriteDrawer.drawNumber(graphics, numberImage, EquipPanel.countType6, 15, 22, 24);
                return;
            case 2:
                SpriteDrawer.drawNumber(graphics, numberImage, EquipPanel.countType7, 15, 22, 24);
                break;
            default:
                break;
        }
    }

    /**
     * Shows 7 frames of 4 calls each; on the call after the seventh frame it clears
     * levelUpPending, frees the image and draws nothing.
     */
    public final void drawLevelUp(Graphics graphics) {
        if (levelUpFrame >= 7) {
            levelUpFrame = 0;
            levelUpPending = false;
            levelUpImage = null;
            return;
        }
        try {
            if (levelUpImage == null) {
                levelUpImage = Image.createImage("/levelup.png");
            }
        } catch (Exception e) {
        }
        int width = levelUpImage.getWidth();
        int height = levelUpImage.getHeight();
        int frameW = width / 7;
        // Centres one frame over the 16-pixel fighter: a 32-pixel frame starts 8 pixels left of
        // posX, and the frame's bottom sits 2 pixels below posY.
        int left = posX - (frameW - 16) / 2;
        graphics.setClip(left, posY - height + 2, frameW, height);
        graphics.drawImage(levelUpImage, left - levelUpFrame * frameW, posY - height + 2, 20);
        if (++levelUpTick >= 4) {
            levelUpTick = 0;
            levelUpFrame++;
        }
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Returns true once hp is zero or less; hp is not clamped, so it can go negative.
     */
    public final boolean takeDamage(int amount) {
        hp -= amount;
        if (hp <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getGold() {
        return gold;
    }

    /**
     * Caps gold at 999999; a negative amount is added with no lower bound.
     */
    public final void addGold(int amount) {
        gold += amount;
        if (gold >= 999999) {
            gold = 999999;
        }
    }

    public final void addPrestige(int amount) {
        prestige += amount;
    }

    /**
     * Gives nothing at level 30 or above, or when the fighter is more than 5 levels above the
     * enemy. The factor 1 - gap/5 uses integer division: gap 0 to 4 or -1 to -4 gives 1, gap 5
     * gives 0, and level 3 against enemy 10 gives gap -7, -7/5 = -1, so double experience.
     */
    public final void gainExp(int amount, int enemyLevel) {
        if (level < 30) {
            if (level-enemyLevel <= 5) {
                expPoints += amount * (1 - (level - enemyLevel) / 5);
                // 一次获得的经验可能连升多级。
                while (expPoints >= expTable[level - 1]) {
                    expPoints -= expTable[level - 1];
                    levelUp();
                }
            }
        }
    }

    /**
     * Adds every growth value, raises maxHp, refills hp and sets levelUpPending, which drawLevelUp
     * clears after its animation.
     */
    public final void levelUp() {
        attackPower += growthAttack;
        defensePower += growthDefense;
        dodgeRate += growthDodge;
        luckRate += growthLuck;
        healthBonus += growthHealth;
        staminaBonus += growthStamina;
        speedBonus += growthSpeed;
        // Restores hp to the new maxHp plus the equipment bonus, that is, to getMaxHp().
        hp = maxHp += growthMaxHp;
        hp += EquipPanel.getMaxHpBonus();
        bonusPoints += growthBonus;
        level++;
        levelUpPending = true;
    }

    public final void drawGold(Graphics graphics) {
        SpriteDrawer.drawNumber(graphics, numberImage, gold, 88 + goldOffset[0], 110 + goldOffset[1], 24);
    }

    /**
     * Draws the price of the item selected in EquipPanel at the priceOffset position.
     */
    public final void drawPrice(Graphics graphics) {
        SpriteDrawer.drawNumber(graphics, numberImage, EquipPanel.getSelectedPrice(), 88 + priceOffset[0], 110 + priceOffset[1], 24);
    }

    /**
     * Each call while showDamage is set raises the number 2 pixels, so it hides after 10 calls
     * when damageRise reaches 20; onKey sets damageRise back to 0 on an attack.
     */
    public final void drawEffect(Graphics graphics) {
        if (showDamage) {
            damageRise += 2;
            switch (effectType) {
                case 0:
                    SpriteDrawer.drawNumber(graphics, numberImage, damage, flashX, flashY - damageRise, 20);
                    break;

                case 1:
                    // Type 1 stays at the start point and uses the alternate digit image, where
                    // one digit is a tenth of its width; type 2 always shows 0.
                    SpriteDrawer.drawNumberFixed(graphics, numberImageAlt, damage, flashX, flashY, numberImageAlt.getWidth() / 10, numberImageAlt.getHeight(), 20);
                    break;

                case 2:
                    SpriteDrawer.drawNumber(graphics, numberImage, 0, flashX, flashY - damageRise, 20);
                    break;
            }
        }
        if (damageRise >= 20) {
            showDamage = false;
        }
    }

    /**
     * The clip shows one cell just above posY; shifting the sheet's bottom by k cell heights shows
     * row 3 - k, so up uses row 0, right row 1, down row 2 and left row 3, and frame picks the
     * column.
     */
    public final void drawSprite(Graphics graphics) {
        switch (direction) {
            case 0:
                graphics.setClip(posX, posY - spriteHeight / 4, spriteWidth / 4, spriteHeight / 4);
                graphics.drawImage(spriteImage, posX - spriteWidth / 4 * frame, posY + 3 * (spriteHeight / 4), 36);
                break;
            case 1:
                graphics.setClip(posX, posY - spriteHeight / 4, spriteWidth / 4, spriteHeight / 4);
                graphics.drawImage(spriteImage, posX - spriteWidth / 4 * frame, posY + spriteHeight / 4, 36);
                break;
            case 2:
                graphics.setClip(posX, posY - spriteHeight / 4, spriteWidth / 4, spriteHeight / 4);
                graphics.drawImage(spriteImage, posX - spriteWidth / 4 * frame, posY, 36);
                break;
            case 3:
                graphics.setClip(posX, posY - spriteHeight / 4, spriteWidth / 4, spriteHeight / 4);
                graphics.drawImage(spriteImage, posX - spriteWidth / 4 * frame, posY + 2 * (spriteHeight / 4), 36);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Each frame is shown for two calls; when the frame is 3 at an advance it goes back to 0 and
     * clears animating, so one attack runs 4 frames.
     */
    public final void drawAttack(Graphics graphics) {
        if (frameTick++ >= 1) {
            if (frame >= 3) {
                frame = -1;
                animating = false;
            }
            ++frame;
            frameTick = 0;
        }
        // The effect sheet uses the same 4 by 4 layout as the sprite sheet.
        int effectWidthQ = effectWidth / 4;
        int effectHeightQ = effectHeight / 4;
        switch (direction) {
            case 0:
                graphics.setClip(posX - 7, posY - effectHeightQ, effectWidthQ, effectHeightQ);
                graphics.drawImage(effectImage, posX - 7 - effectWidthQ * frame, posY + 3 * effectHeightQ, 36);
                break;
            case 1:
                graphics.setClip(posX - 7, posY - effectHeightQ, effectWidthQ, effectHeightQ);
                graphics.drawImage(effectImage, posX - 7 - effectWidthQ * frame, posY + effectHeightQ, 36);
                break;
            case 2:
                graphics.setClip(posX - 16, posY - effectHeightQ, effectWidthQ, effectHeightQ);
                // Left uses anchor BOTTOM|RIGHT and a clip 16 pixels left of posX, so the column
                // is placed from the image's right edge instead of its left.
                graphics.drawImage(effectImage, posX + 16 - effectWidthQ * (frame - 3), posY, 40);
                break;
            case 3:
                graphics.setClip(posX, posY - effectHeightQ, effectWidthQ, effectHeightQ);
                graphics.drawImage(effectImage, posX - effectWidthQ * frame, posY + 2 * effectHeightQ, 36);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Map pixel coordinate: posX plus the absolute value of offsetX, which is posX + offsetX while
     * the offset is not negative; getDrawY does the same for y.
     */
    public final int getDrawX() {
        if (offsetX > 0) {
            return posX + offsetX;
        } else {
            return posX - offsetX;
        }
    }

    public final int getDrawY() {
        if (offsetY > 0) {
            return posY + offsetY;
        } else {
            return posY - offsetY;
        }
    }

    public final int getDirection() {
        return direction;
    }

    /**
     * These getters add the EquipPanel bonus to the base value; getSpeed divides the sum by 5 (23
     * gives 4) and getLuck divides the stamina sum by 3 (10 gives 3).
     */
    public final int getDodge() {
        return dodgeRate + EquipPanel.getDodgeBonus();
    }

    public final int getSpeed() {
        return (speedBonus + EquipPanel.getSpeedBonus()) / 5;
    }

    public final int getLuck() {
        return (staminaBonus + EquipPanel.getStaminaBonus()) / 3;
    }

    public final int getHealthBonus() {
        return healthBonus + EquipPanel.getHealthBonus();
    }

    public final int getMaxHp() {
        return maxHp + EquipPanel.getMaxHpBonus();
    }

    /**
     * Example: attackPower 40 and an equipment bonus of 5 give atk 25, so against defense 10 the
     * result is 15 + RandomUtil.nextRaw(4); the result is not clamped and can be negative.
     */
    public final int calcDamage(int targetDefense) {
        // 攻击力*0.5加上加成，减掉防御，再加一个浮动值
        int atk = attackPower / 2 + EquipPanel.getAttackBonus();
        return atk - targetDefense + RandomUtil.nextRaw((attackPower / 2 + EquipPanel.getAttackBonus()) / 6);
    }

    /**
     * The cap includes the equipment max-hp bonus.
     */
    public final void heal(int amount) {
        hp += amount;
        // An amount large enough to pass the cap leaves hp at exactly getMaxHp().
        if (hp >= getMaxHp()) {
            hp = getMaxHp();
        }
    }

    // 攻击冷却：计满后重新允许攻击。
    public final void updateRecovery() {
        if (canAttack) {
            return;
        }
        // When the count runs out, the shared animation counters and the damage number are also
        // reset.
        if (cooldown++ >= 12) {
            canAttack = true;
            cooldown = -1;
            frame = 0;
            frameTick = 0;
            showDamage = false;
        }
    }

    /**
     * Called once per tick while moving; cols and rows are the map size in tiles and only limit
     * scrolling. Blocking is checked only at the start of a tile, when moveSteps is 4, and a
     * blocked move takes no step and leaves moveSteps at 4.
     */
    public final void move(int cols, int rows, int dir, byte[][] grid) {
        if (frameTick++ >= 2) {
            if (frame >= 3) {
                frame = -1;
            }
            frame++;
            frameTick = 0;
        }
        if (moveSteps == 4) {
            boolean nextTileFree = true;
            int drawX = getDrawX();
            int drawY = getDrawY();
            if (inVillage) {
                switch (dir) {
                    case 0:
                        // collisionMap is one row-major array, col + row * mapWidth. The fighter's
                        // own row is drawY/16 - 1, so up checks row -2, down checks row drawY/16,
                        // and left and right check the column either side.
                        if (GameScreen.collisionMap[drawX / 16 + (drawY / 16 - 2) * GameScreen.mapWidth] == 127) {
                            nextTileFree = false;
                        }
                        break;

                    case 1:
                        // Tile 126 blocks like 127 but also sets leaving; this check exists only
                        // when moving down.
                        if (GameScreen.collisionMap[drawX / 16 + drawY / 16 * GameScreen.mapWidth] == 126) {
                            leaving = true;
                            nextTileFree = false;
                        } else if (GameScreen.collisionMap[drawX / 16 + drawY / 16 * GameScreen.mapWidth] == 127) {
                            nextTileFree = false;
                        }
                        break;

                    case 2:
                        if (GameScreen.collisionMap[drawX / 16 - 1 + (drawY / 16 - 1) * GameScreen.mapWidth] == 127) {
                            nextTileFree = false;
                        }
                        break;

                    case 3:
                        if (GameScreen.collisionMap[drawX / 16 + 1 + (drawY / 16 - 1) * GameScreen.mapWidth] == 127) {
                            nextTileFree = false;
                        }
                        break;
                }
            } else {
                switch (dir) {
                    case 0:
                        // In this mode any non-zero cell blocks. Cells 17 and 18 also record
                        // stairs before blocking.
                        if (grid[drawX / 16][drawY / 16 - 2] == 17) {
                            stairs = 1;
                        }
                        if (grid[drawX / 16][drawY / 16 - 2] == 18) {
                            stairs = 2;
                        }
                        if (grid[drawX / 16][drawY / 16 - 2] != 0) {
                            nextTileFree = false;
                        }
                        break;
                    case 1:
                        if (grid[drawX / 16][drawY / 16] == 17) {
                            stairs = 1;
                        }
                        if (grid[drawX / 16][drawY / 16] == 18) {
                            stairs = 2;
                        }
                        if (grid[drawX / 16][drawY / 16] != 0) {
                            nextTileFree = false;
                        }
                        break;
                    case 2:
                        if (grid[drawX / 16 - 1][drawY / 16 - 1] == 17) {
                            stairs = 1;
                        }
                        if (grid[drawX / 16 - 1][drawY / 16 - 1] == 18) {
                            stairs = 2;
                        }
                        if (grid[drawX / 16 - 1][drawY / 16 - 1] != 0) {
                            nextTileFree = false;
                        }
                        break;
                    case 3:
                        if (grid[drawX / 16 + 1][drawY / 16 - 1] == 17) {
                            stairs = 1;
                        }
                        if (grid[drawX / 16 + 1][drawY / 16 - 1] == 18) {
                            stairs = 2;
                        }
                        if (grid[drawX / 16 + 1][drawY / 16 - 1] != 0) {
                            nextTileFree = false;
                        }
                        break;
                }
            }
            if (!nextTileFree) {
                // Blocking only turns to face: action becomes -1 and moving is cleared with no
                // step taken.
                action = -1;
                moving = false;
                return;
            }
        }
        if (!inVillage) {
            // Clears the previous mark and marks the fighter's current tile, computed before this
            // step, with -1; the mark is non-zero, so the checks above would treat that cell as
            // blocked.
            grid[tilePos[0]][tilePos[1]] = 0;
            tilePos[0] = (posX + offsetX + 8) / 16;
            tilePos[1] = (posY + offsetY - 8) / 16;
            grid[tilePos[0]][tilePos[1]] = -1;
        }
        // The map scrolls while the fighter is at the screen centre (88, 110) and the map has
        // room; otherwise the sprite itself moves. With cols 20 the map is 320 pixels wide, so
        // offsetX stops at 320 - 176 = 144.
        switch (dir) {
            case 0:
                if (offsetY > 0 && posY <= 110) {
                    offsetY -= 4;
                } else {
                    posY -= 4;
                }
                break;
            case 1:
                if (offsetY < (rows << 4) - 220 && posY >= 110) {
                    offsetY += 4;
                } else {
                    posY += 4;
                }
                break;
            case 2:
                if (offsetX > 0 && posX <= 88) {
                    offsetX -= 4;
                } else {
                    posX -= 4;
                }
                break;
            case 3:
                if (offsetX < (cols << 4) - 176 && posX >= 88) {
                    offsetX += 4;
                } else {
                    posX += 4;
                }
                break;
        }
        // moving stays true until the fourth step, so a walk always ends on a tile boundary; with
        // the key held the frame keeps running, and on release it returns to standing frame 0.
        moveSteps--;
        if (!inVillage) {
            if (MazeScreen.keyHeld && moveSteps == 0) {
                moveSteps = 4;
                action = -1;
                moving = false;
            }
            if (MazeScreen.keyHeld || moveSteps != 0) {
                return;
            }
            moveSteps = 4;
            action = -1;
            frame = 0;
            frameTick = 0;
            moving = false;
        } else {
            // Same rule as above, driven by GameScreen.keyHeld instead of MazeScreen.keyHeld.
            if (!GameScreen.keyHeld || moveSteps != 0) {
                if (GameScreen.keyHeld || moveSteps != 0) {
                    return;
                }
                moveSteps = 4;
                action = -1;
                frame = 0;
                frameTick = 0;
                moving = false;
            } else {
                moveSteps = 4;
                action = -1;
                moving = false;
            }
        }
    }

    /**
     * Places the fighter at tile (col - 1, row) and picks scroll offsets that keep it at the
     * screen centre unless near a map edge.
     */
    public final void spawn(int col, int row, int mapCols, int mapRows, int dir) {
        moving = false;
        direction = dir;
        moveSteps = 4;
        col--;
        // Example: mapCols 30 (480 pixels) and col 21 give x 320; 480 - 320 = 160 is more than 88,
        // so offsetX = 232 and posX = 88.
        if (col << 4 <= 88) {
            offsetX = 0;
            posX = col << 4;
        } else if ((mapCols << 4) - (col << 4) <= 88) {
            offsetX = (mapCols << 4) - 176;
            posX = (col << 4) - offsetX;
        } else {
            offsetX = (col << 4) - 88;
            posX = (col << 4) - offsetX;
        }
        // Maps 220 pixels tall or less never scroll vertically. Example: mapRows 20 (320 pixels)
        // and row 15 give y 240; 320 - 240 = 80 <= 110, so offsetY = 100 and posY = 140.
        if (mapRows << 4 <= 220) {
            offsetY = 0;
            posY = row << 4;
        } else if (row << 4 <= 110) {
            offsetY = 0;
            posY = row << 4;
        } else if ((mapRows << 4) - (row << 4) <= 110) {
            offsetY = (mapRows << 4) - 220;
            posY = (row << 4) - offsetY;
        } else {
            offsetY = (row << 4) - 110;
            posY = (row << 4) - offsetY;
        }
    }

    /**
     * Keys 1, 6, 2 and 5 set both action and direction to 0, 1, 2 and 3; key 8 attacks; every
     * call, whatever the key, increments actionTick.
     */
    public final void onKey(int key) {
        switch (key) {
            case 1:
                action = 0;
                direction = 0;
                // Once two key events have been handled since resetTick, a further direction key
                // sets moving. actionTick is then pinned at 4, so it is 5 after this call.
                if (actionTick > 1) {
                    actionTick = 4;
                    moving = true;
                }
                break;
            case 2:
                action = 2;
                direction = 2;
                if (actionTick > 1) {
                    actionTick = 4;
                    moving = true;
                }
                break;
            case 5:
                action = 3;
                direction = 3;
                if (actionTick > 1) {
                    actionTick = 4;
                    moving = true;
                }
                break;
            case 6:
                action = 1;
                direction = 1;
                if (actionTick > 1) {
                    actionTick = 4;
                    moving = true;
                }
                break;
            case 8:
                // Attacks only when inVillage is false and the cooldown has ended. Clearing
                // canAttack starts the cooldown in updateRecovery.
                if (!inVillage && canAttack) {
                    if (!isSwordman && bullet == null) {
                        // One projectile at a time: while one exists a new attack starts the
                        // animation and cooldown but fires nothing.
                        bullet = new Projectile(direction, posX, posY, "/bullet_" + skin + ".png");
                    }
                    animating = true;
                    damageRise = 0;
                    canAttack = false;
                    attacking = true;
                }
                break;
        }
        ++actionTick;
    }

    /**
     * Starts the actionTick count again, so moving needs a fresh run of presses.
     */
    public final void resetTick() {
        actionTick = 0;
    }

    /**
     * Sets stairs to 0, not to the initial -1.
     */
    public final void stop() {
        moving = false;
        moveSteps = 4;
        stairs = 0;
    }

    // 判断给定像素坐标所在格是否被本次攻击命中；弓手按箭矢所在格判断，命中后回收箭矢。
    public final boolean isTargetAt(int pixX, int pixY) {
        // Both points are rounded to tiles the same way move computes tilePos.
        int tileX = (pixX + 8) / 16;
        int tileY = (pixY - 8) / 16;
        int fighterTileX = (posX + offsetX + 8) / 16;
        int fighterTileY = (posY + offsetY - 8) / 16;

        // The sword hits only the one tile next to the fighter in the facing direction, so a
        // fighter on tile (5, 7) facing right hits (6, 7).
        if (isSwordman) {
            switch (direction) {
                case 0:
                    if (fighterTileX == tileX && fighterTileY - 1 == tileY) {
                        return true;
                    }
                    break;
                case 1:
                    if (fighterTileX == tileX && fighterTileY + 1 == tileY) {
                        return true;
                    }
                    break;
                case 2:
                    if (fighterTileX - 1 == tileX && fighterTileY == tileY) {
                        return true;
                    }
                    break;
                case 3:
                    if (fighterTileX + 1 == tileX && fighterTileY == tileY) {
                        return true;
                    }
                    break;
            }
        } else {
            if (bullet != null) {
                try {
                    boolean hit = false;
                    // Cases 0..3 follow the direction numbering. Projectile coordinates are on screen,
                    // so the current scroll offsets are added to get map tiles.
                    switch (bullet.info[0]) {
                        case 0: {
                            int cellX = (bullet.info[1] + offsetX + 8) / 16;
                            int cellY = (bullet.info[2] - 32 + offsetY + 8) / 16;
                            hit = cellX == tileX && cellY == tileY;
                            break;
                        }
                        case 1: {
                            int cellX = (bullet.info[1] + offsetX + 8) / 16;
                            int cellY = (bullet.info[2] + offsetY + 8) / 16;
                            hit = cellX == tileX && cellY == tileY;
                            break;
                        }
                        case 2: {
                            int cellX = (bullet.info[1] - 16 + offsetX + 8) / 16;
                            int cellY = (bullet.info[2] - 16 + offsetY + 8) / 16;
                            hit = cellX == tileX && cellY == tileY;
                            break;
                        }
                        case 3: {
                            int cellX = (bullet.info[1] + 16 + offsetX + 8) / 16;
                            int cellY = (bullet.info[2] - 16 + offsetY + 8) / 16;
                            hit = cellX == tileX && cellY == tileY;
                            break;
                        }
                    }
                    // A hit returns the projectile and drops it, so one projectile counts at most
                    // one hit.
                    if (hit) {
                        bullet.reset();
                        bullet = null;
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * tilePos here uses (posX - 8)/16 and (posY - 8)/16 with no scroll offsets, so posX 40 gives
     * column 2; the next maze step in move clears the grid at that cell.
     */
    public final void setPosition(int posX, int posY, int action) {
        this.posX = posX;
        this.posY = posY;
        this.action = action;
        tilePos[0] = (this.posX - 8) / 16;
        tilePos[1] = (this.posY - 8) / 16;
    }

    /**
     * Set by onKey to the pressed direction and to -1 by move when a step ends or the next tile
     * blocks.
     */
    public int action = 1;
}
