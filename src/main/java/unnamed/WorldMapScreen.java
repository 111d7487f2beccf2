/*
 * Shows a world map with six nodes, the camp and five mazes, and lets the player enter the
 * selected one. Entering a maze sets MazeScreen.tileSetName, selectedMaze and a GameMessages flag,
 * then switches to canvas.maze. Nodes 2 to 5 need an unlock flag, and nodes 3 and 5 also need a
 * BillingSms paid flag, obtained through states 1 to 4. handleKey moves from confirmation to
 * waiting, tick turns the check result into a success or failure message, and a confirm key
 * returns to browsing. load must run first, because it creates messageBox and the images.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen driven by `state`. handleKey, tick and paint each switch on it, so a new state
 * needs a case in all three.
 */
public final class WorldMapScreen extends BaseScreen {

    // ========== 资源 ==========
    private Image background = null;
    private Image cursorImage = null;
    public static int selectedMaze = 0;   // 选中的迷宫编号
    /**
     * Loaded in load() and always passed together to SpriteDrawer.drawLabelFrame for framed
     * labels.
     */
    private Image[] frameImages = new Image[3];
    /**
     * Button strip drawn by slice index. Placing slice 3 at 176 − width/10 treats the strip as ten
     * equal-width slices.
     */
    private Image actionButton = null;

    // ========== 地图节点名称 ==========
    private static final String[] locationNames = {
        "\u041b\u0430\u0433\u0435\u0440\u044c",
        "\u0422\u044f\u043d\u044c-\u043f\u0435\u0449\u0435\u0440\u0430",
        "\u0424\u043e\u0433\u0430 \u0434\u044b\u0440\u0430",
        "\u041f\u0435\u0449\u0435\u0440\u0430 \u041b\u0435\u043d\u0438",
        "\u0421\u043a\u0440\u044b\u0442\u044b\u0439 \u0445\u043e\u043b\u043c",
        "\u041b\u0435\u0434\u044f\u043d\u043e\u0439 \u0445\u0440\u0430\u043c"
    };

    // 每个节点光标相对于背景图中心的偏移量
    private static final int[][] cursorOffsets = { {-17,-17}, {-48,20}, {23,-10}, {-50,-30}, {-44,-60}, {16,-73} };

    // ========== 光标动画 ==========
    private static byte animFrame = 0;
    /**
     * Width of one cursor frame, one quarter of mapcursor.png, set in load(). Static, so it is
     * shared across instances.
     */
    private static byte cursorWidth = 0;
    private static byte cursorHeight = 0;

    // ========== 状态 ==========
    private byte selectedIndex = 0;     // 当前选中的节点 0~5
    private byte state = 0;             // 0=浏览地图  1=短信付费确认  2=等待短信结果  3=支付成功提示  4=支付失败提示
    private MessageBox messageBox = null;

    /**
     * Besides loading images, this resets the selection to node 0 in browse state and creates a
     * new MessageBox. Every entry to the screen therefore starts on the camp node.
     */
    public final void load() {
        try {
            background = Image.createImage("/world.png");
            cursorImage = Image.createImage("/mapcursor.png");
            frameImages[0] = Image.createImage("/jiao.png");
            frameImages[1] = Image.createImage("/bian0.png");
            frameImages[2] = Image.createImage("/bian1.png");
            actionButton = Image.createImage("/actionbotton.png");
        } catch (Exception e) {
            // 图片加载失败时忽略
        }
        cursorWidth = (byte)(cursorImage.getWidth() / 4);
        cursorHeight = (byte)cursorImage.getHeight();
        selectedIndex = 0;
        state = 0;
        messageBox = new MessageBox();
    }

    /**
     * Nulls messageBox too, so load must run again before the next handleKey or paint.
     */
    public final void release() {
        background = null;
        cursorImage = null;
        frameImages[0] = null;
        frameImages[1] = null;
        frameImages[2] = null;
        actionButton = null;
        messageBox = null;
        ResourceManager.clear();
        System.gc();
    }

    /**
     * Each state reads keys through keyToAction. In the codes used here, −6 and 8 confirm, −7
     * cancels, and 2 and 5 move up and down.
     */
    public final void handleKey(int keyCode) {
        switch (state) {
            case 0:
                // 浏览模式：上下选择地图节点，确认键进入
                switch (keyToAction(keyCode)) {
                    case -6: case 8:  // 左软键 / 中位键 确认
                        // Maze nodes map to selectedMaze = node − 1. The node checks even flag
                        // 2/4/6/8 to unlock, and entering sets the next odd flag. For example,
                        // node 3 with flags[4] = 1 and paidFlags[0] = 1 loads /maze2.png, sets
                        // flags[5] and selectedMaze 2.
                        switch (selectedIndex) {
                            case 0: // 营地
                                canvas.showScreen(canvas.village);
                                return;
                            case 1: // 第0迷宫
                                MazeScreen.tileSetName = "/maze0.png";
                                GameMessages.flags[1] = 1;
                                selectedMaze = 0;
                                canvas.showScreen(canvas.maze);
                                return;
                            case 2: // 第1迷宫（需解锁）
                                if (GameMessages.flags[2] == 1) {
                                    MazeScreen.tileSetName = "/maze1.png";
                                    GameMessages.flags[3] = 1;
                                    selectedMaze = 1;
                                    canvas.showScreen(canvas.maze);
                                }
                                return;
                            case 3: // 第2迷宫（需解锁 + 短信付费）
                                if (GameMessages.flags[4] != 1) return;
                                // Node 3 uses SMS slot 0 and node 5 uses slot 1. The slot selects
                                // the paidFlags entry, the app-property names and later the flag
                                // that tick sets.
                                BillingSms.smsIndex = 0;
                                if (BillingSms.paidFlags[BillingSms.smsIndex] == 0) {
                                    // 未付费，发起SMS支付
                                    BillingSms.introText = Midlet.instance.readAppProperty("SMS-Intro" + BillingSms.smsIndex);
                                    BillingSms.billingCode = Midlet.instance.readAppProperty("SMS-Billing-Code" + BillingSms.smsIndex);
                                    // The prompt is laid out now so paint can show it in state 1.
                                    // If either app property is absent, readAppProperty returns
                                    // null, the state stays 0, and the screen keeps browsing.
                                    messageBox.layoutText(BillingSms.introText, 0, 0, 176, 220, 1, 0xFFFFFF, 20);
                                    if (BillingSms.introText != null && BillingSms.billingCode != null) {
                                        BillingSms.sendSms(BillingSms.billingCode);
                                        state = 1;
                                    }
                                } else {
                                    MazeScreen.tileSetName = "/maze2.png";
                                    GameMessages.flags[5] = 1;
                                    selectedMaze = 2;
                                    canvas.showScreen(canvas.maze);
                                }
                                return;
                            case 4: // 第3迷宫（需解锁）
                                if (GameMessages.flags[6] == 1) {
                                    MazeScreen.tileSetName = "/maze3.png";
                                    GameMessages.flags[7] = 1;
                                    selectedMaze = 3;
                                    canvas.showScreen(canvas.maze);
                                }
                                return;
                            case 5: // 第4迷宫（需解锁 + 短信付费）
                                if (GameMessages.flags[8] != 1) return;
                                BillingSms.smsIndex = 1;
                                if (BillingSms.paidFlags[BillingSms.smsIndex] == 0) {
                                    BillingSms.introText = Midlet.instance.readAppProperty("SMS-Intro" + BillingSms.smsIndex);
                                    BillingSms.billingCode = Midlet.instance.readAppProperty("SMS-Billing-Code" + BillingSms.smsIndex);
                                    messageBox.layoutText(BillingSms.introText, 0, 0, 176, 220, 1, 0xFFFFFF, 20);
                                    if (BillingSms.introText != null && BillingSms.billingCode != null) {
                                        BillingSms.sendSms(BillingSms.billingCode);
                                        state = 1;
                                    }
                                } else {
                                    GameMessages.flags[9] = 1;
                                    MazeScreen.tileSetName = "/maze4.png";
                                    selectedMaze = 4;
                                    canvas.showScreen(canvas.maze);
                                }
                                return;
                        }
                        return;
                    case 2: // 上
                        // The selection wraps: up from node 0 goes to node 5, and down from node 5
                        // goes to node 0.
                        if (selectedIndex <= 0) selectedIndex = 5;
                        else selectedIndex--;
                        return;
                    case 5: // 下
                        if (selectedIndex >= 5) selectedIndex = 0;
                        else selectedIndex++;
                        return;
                }
                return;

            case 1: // 短信付费确认 → 左软键确认，右软键取消
                switch (keyToAction(keyCode)) {
                    // Cancel returns to browsing and leaves sendRequested unset, so tick has
                    // nothing to process.
                    case -7: state = 0; break;         // 右软键取消
                    // tick() needs both pending and state 2 to act; setting only one leaves the
                    // screen waiting.
                    case -6: BillingSms.sendRequested = true; state = 2; break;  // 左软键确认
                }
                return;

            // Only tick() leaves this state.
            case 2: // 等待短信结果（不处理按键）
                return;

            case 3: // 支付成功提示 → 点击返回地图
                switch (keyToAction(keyCode)) {
                    // After success, paidFlags is already set, so confirming the same node again
                    // enters the maze directly.
                    case -6: case 8: state = 0; break;
                }
                return;

            case 4: // 支付失败提示 → 点击返回地图
                switch (keyToAction(keyCode)) {
                    case -6: case 8: state = 0; return;
                }
                return;
        }
    }

    // 等待短信结果时，根据校验结果显示支付成功或失败
    public final void tick() {
        // Acts once per request: sendRequested is cleared after the result is handled, so later
        // ticks in state 3 or 4 do nothing. The smsIndex −1 guard skips recording payment when no
        // slot is selected.
        if (BillingSms.sendRequested && state == 2) {
            // The BillingSms.checkKey result decides between the success message (state 3) and the
            // failure message (state 4). Only success records the payment.
            if (BillingSms.checkKey(BillingSms.expectedKey, BillingSms.gameKey)) {
                if (BillingSms.smsIndex != -1) {
                    BillingSms.paidFlags[BillingSms.smsIndex] = 1;
                    BillingSms.setActive(true);
                }
                messageBox.layoutText("\u0423\u0441\u043f\u0435\u0445. \u041e\u0441\u043d\u043e\u0432\u0430 \u0438\u0433\u0440\u044b",
                    0, 0, 176, 220, 1, 0xFFFFFF, 20);
                state = 3;
            } else {
                messageBox.layoutText("\u041f\u0440\u043e\u0432\u0430\u043b. \u041a\u043b\u044e\u0447 \u043a \u0438\u0433\u0440\u0435",
                    0, 0, 176, 220, 1, 0xFFFFFF, 20);
                state = 4;
            }
            BillingSms.sendRequested = false;
            return;
        }
    }

    public final void paint(Graphics g) {
        // State 0 draws the full map, state 1 draws the prompt and two buttons, states 3 and 4
        // draw only the result message, and state 2 draws nothing.
        switch (state) {
            case 0:
                // 浏览地图
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(background, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                // 当前节点名称标签
                SpriteDrawer.drawLabelFrame(g, locationNames[selectedIndex],
                    88 - BaseScreen.stringWidth(locationNames[selectedIndex]) / 2 - 8, 180, frameImages);
                // 光标动画
                if (animFrame == 3) animFrame = -1;
                // animFrame cycles 1, 2, 3, 0: at 3 it is set to −1, then incremented. It is
                // static and advances once per paint in state 0.
                animFrame++;
                // Offsets are relative to the map centre (88,110); node 1 puts the cursor at
                // (40,130). Clipping to one frame and shifting the image left by animFrame ×
                // cursorWidth shows that frame; with a 12-px frame, frame 2 draws the image 24 px
                // left.
                g.setClip(88 + cursorOffsets[selectedIndex][0], 110 + cursorOffsets[selectedIndex][1],
                    cursorWidth, cursorHeight);
                g.drawImage(cursorImage,
                    88 + cursorOffsets[selectedIndex][0] - animFrame * cursorWidth,
                    110 + cursorOffsets[selectedIndex][1],
                    Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 220);
                // "确定"按钮
                switch (selectedIndex) {
                    // The unlock flags here (2, 4, 6, 8) must match the ones handleKey checks, or
                    // the button shows on a node that cannot be entered.
                    case 0: case 1:
                        // Nodes 0 and 1 always show the confirm button, slice 2, at the
                        // bottom-left corner.
                        SpriteDrawer.drawImageSlice(g, actionButton, 2, 0, 220 - actionButton.getHeight());
                        return;
                    case 2:
                        if (GameMessages.flags[2] == 1) {
                            SpriteDrawer.drawImageSlice(g, actionButton, 2, 0, 220 - actionButton.getHeight());
                        } else {
                            // A locked node shows a framed label centred on the screen at y = 110
                            // instead of the button.
                            SpriteDrawer.drawLabelFrame(g, "\u041d\u0435 \u0432\u043e\u0439\u0442\u0438",
                                88 - BaseScreen.stringWidth("\u041d\u0435 \u0432\u043e\u0439\u0442\u0438") / 2 - 8, 110, frameImages);
                        }
                        return;
                    case 3:
                        if (GameMessages.flags[4] == 1) {
                            SpriteDrawer.drawImageSlice(g, actionButton, 2, 0, 220 - actionButton.getHeight());
                        } else {
                            SpriteDrawer.drawLabelFrame(g, "\u041d\u0435 \u0432\u043e\u0439\u0442\u0438",
                                88 - BaseScreen.stringWidth("\u041d\u0435 \u0432\u043e\u0439\u0442\u0438") / 2 - 8, 110, frameImages);
                        }
                        return;
                    case 4:
                        if (GameMessages.flags[6] == 1) {
                            SpriteDrawer.drawImageSlice(g, actionButton, 2, 0, 220 - actionButton.getHeight());
                        } else {
                            SpriteDrawer.drawLabelFrame(g, "\u041d\u0435 \u0432\u043e\u0439\u0442\u0438",
                                88 - BaseScreen.stringWidth("\u041d\u0435 \u0432\u043e\u0439\u0442\u0438") / 2 - 8, 110, frameImages);
                        }
                        return;
                    case 5:
                        if (GameMessages.flags[8] == 1) {
                            SpriteDrawer.drawImageSlice(g, actionButton, 2, 0, 220 - actionButton.getHeight());
                        } else {
                            SpriteDrawer.drawLabelFrame(g, "\u041d\u0435 \u0432\u043e\u0439\u0442\u0438",
                                88 - BaseScreen.stringWidth("\u041d\u0435 \u0432\u043e\u0439\u0442\u0438") / 2 - 8, 110, frameImages);
                        }
                        return;
                }
                return;

            case 1: // 短信付费确认
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                messageBox.paint(g);
                // 左下角确认按钮
                SpriteDrawer.drawImageSlice(g, actionButton, 2, 0, 220 - actionButton.getHeight());
                // 右下角按钮
                SpriteDrawer.drawImageSlice(g, actionButton, 3, 176 - actionButton.getWidth() / 10, 220 - actionButton.getHeight());
                return;

            case 2: // 等待短信结果
                return;

            case 3: // 支付成功
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                messageBox.paint(g);
                return;

            case 4: // 支付失败
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                messageBox.paint(g);
                return;
        }
    }

    public final void keyReleased() {
    }
}
