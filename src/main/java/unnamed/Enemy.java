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
    public Image idleImage = null;
    public Image attackImage = null;
    public Image damageDigits = null;
    public Image scoreDigits = null;
    public Image deathImage = null;
    byte facing = 1;
    byte targetIndex = -1;
    byte animPhase = 0;
    public int[] tilePos = new int[2];
    int width = 0;
    int height = 0;
    int attackWidth = 0;
    int attackHeight = 0;
    int centerOffsetX = 0;
    int centerOffsetY = 0;
    int frameCounter = 0;
    public int level = 0;
    public int moveCount = 0;
    boolean active = true;
    boolean dying = false;
    boolean hurt = false;
    public boolean boss = false;
    public int kind = 0;
    private int maxHp = 0;
    int attack = 0;
    int defense = 0;
    int speed = 0;
    int gold = 0;
    int experience = 0;
    int dropChance = 0;
    int hp = 0;
    int magic = 0;
    int bonusA = 0;
    int bonusB = 0;
    int bonusC = 0;
    int bonusD = 0;
    int bonusE = 0;

    public Enemy(int tileX, int tileY, int scrollX, int scrollY, 
                 String idleImagePath, String attackImagePath, int enemyKind) {
        // Tiles are 16 px. worldY is the tile's bottom pixel row because + binds before <<: tile
        // row 2 gives (3 << 4) − 1 = 47.
        worldX = tileX << 4;
        worldY = (tileY + 1 << 4) - 1;
        screenX = worldX - scrollX;
        screenY = worldY - scrollY;
        tilePos[0] = tileX;
        tilePos[1] = tileY;
        try {
            idleImage = GameCanvas.loadImage("/" + idleImagePath + ".png");
            attackImage = GameCanvas.loadImage("/" + attackImagePath + ".png");
            damageDigits = GameCanvas.loadImage("/num1.png");
            scoreDigits = GameCanvas.loadImage("/num2.png");
            deathImage = GameCanvas.loadImage("/die.png");
            width = idleImage.getWidth();
            height = idleImage.getHeight();
            attackWidth = attackImage.getWidth();
            attackHeight = attackImage.getHeight();
            // Half of how far a quarter-width frame exceeds a 16-px tile. A 96-px-wide strip gives
            // (24 − 16)/2 = 4. The Y value uses the attack image's width.
            centerOffsetX = (width / 4 - 16) / 2;
            centerOffsetY = (attackWidth / 4 - 16) / 2;
            moveCount = 0;
            kind = enemyKind;
            // Stats read only if every image loaded; a failure inside this try leaves them all 0.
            maxHp = ResourceLoader.textParams[kind][0];
            attack = ResourceLoader.textParams[kind][2];
            defense = ResourceLoader.textParams[kind][4];
            speed = ResourceLoader.textParams[kind][6];
            gold = ResourceLoader.textParams[kind][5];
            experience = ResourceLoader.textParams[kind][7];
            dropChance = ResourceLoader.textParams[kind][8];
            hp = ResourceLoader.textParams[kind][10];
            magic = ResourceLoader.textParams[kind][21];
        } catch (Exception e) {
            // 资源加载失败
        }
    }

    public final void takeDamage(int amount) {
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
