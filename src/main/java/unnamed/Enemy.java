package unnamed;

import javax.microedition.lcdui.Image;

public final class Enemy {

    public boolean visible = false;
    byte attackTimer = 0;
    byte state = 0;
    public int screenX;
    public int screenY;
    int worldX;
    int worldY;
    public Image walkImage = null;
    public Image attackImage = null;
    public Image damageDigits = null;
    public Image scoreDigits = null;
    public Image deathImage = null;
    byte direction = 1;
    byte targetIndex = -1;
    byte frame = 0;
    public int[] tile = new int[2];
    int walkWidth = 0;
    int walkHeight = 0;
    int attackWidth = 0;
    int attackHeight = 0;
    int walkOffset = 0;
    int attackOffset = 0;
    int frameTimer = 0;
    public int level = 0;
    public int steps = 0;
    boolean idle = true;
    boolean dying = false;
    boolean hurt = false;
    public boolean boss = false;
    public int kind = 0;
    private int maxHp = 0;
    int evasion = 0;
    int defense = 0;
    int attackChance = 0;
    int gold = 0;
    int experience = 0;
    int criticalChance = 0;
    int hp = 0;
    int expLevel = 0;
    int bonusA = 0;
    int bonusB = 0;
    int bonusC = 0;
    int bonusD = 0;
    int bonusE = 0;
    // Per-attack state, set and read by MazeScreen: attacking while next to the hero (facing
    // attackDirection), attackPending until the damage is dealt, damage and hitType (0 hit,
    // 1 critical, 2 miss) for the number drawn above the hero, which rises by textRise.
    boolean attacking = false;
    int attackDirection = 0;
    boolean attackPending = false;
    int damage = 0;
    int hitType = 0;
    int textRise = 0;
    // Death animation: deathFrame advances every fifth deathTimer tick at (deathX, deathY); dead
    // once it has played.
    boolean dead = false;
    int deathFrame = 0;
    int deathTimer = 0;
    int deathX = 0;
    int deathY = 0;

    public Enemy(int tileX, int tileY, int scrollX, int scrollY, 
                 String idleImagePath, String attackImagePath, int enemyKind) {
        // Tiles are 16 px. worldY is the tile's bottom pixel row because + binds before <<: tile
        // row 2 gives (3 << 4) − 1 = 47.
        worldX = tileX << 4;
        worldY = (tileY + 1 << 4) - 1;
        screenX = worldX - scrollX;
        screenY = worldY - scrollY;
        tile[0] = tileX;
        tile[1] = tileY;
        try {
            walkImage = GameCanvas.loadImage("/" + idleImagePath + ".png");
            attackImage = GameCanvas.loadImage("/" + attackImagePath + ".png");
            damageDigits = GameCanvas.loadImage("/num1.png");
            scoreDigits = GameCanvas.loadImage("/num2.png");
            deathImage = GameCanvas.loadImage("/die.png");
            walkWidth = walkImage.getWidth();
            walkHeight = walkImage.getHeight();
            attackWidth = attackImage.getWidth();
            attackHeight = attackImage.getHeight();
            // Half of how far a quarter-width frame exceeds a 16-px tile. A 96-px-wide strip gives
            // (24 − 16)/2 = 4. The attack offset uses the attack image's width.
            walkOffset = (walkWidth / 4 - 16) / 2;
            attackOffset = (attackWidth / 4 - 16) / 2;
            steps = 0;
            kind = enemyKind;
            // Stats read only if every image loaded; a failure inside this try leaves them all 0.
            maxHp = ResourceLoader.statTable[kind][0];
            evasion = ResourceLoader.statTable[kind][2];
            defense = ResourceLoader.statTable[kind][4];
            attackChance = ResourceLoader.statTable[kind][6];
            gold = ResourceLoader.statTable[kind][5];
            experience = ResourceLoader.statTable[kind][7];
            criticalChance = ResourceLoader.statTable[kind][8];
            hp = ResourceLoader.statTable[kind][10];
            expLevel = ResourceLoader.statTable[kind][21];
        } catch (Exception e) {
            // 资源加载失败
        }
    }

    public final void hit(int amount) {
        hp -= amount;
    }

    /**
     * maxHp minus target plus RandomUtil.nextRaw(maxHp / 6). A result of zero or less becomes 1,
     * so a hit always deals at least 1.
     */
    final int calcDamage(int target) {
        int dmg = maxHp - target
                + RandomUtil.nextRaw(maxHp / 6);
        if (dmg <= 0) {
            return 1;
        }
        return dmg;
    }
}
