/*
 * Runs the title flow as a state machine held in state. State 0 is the main menu, 1 the role
 * choice, 2 the scrolling intro, 3 a no-save notice, 4 a sound on/off choice, and 5 a one-tick
 * platform request. load must run before paint, because paint reads the images and the text panel
 * that load creates. handleKey moves between states and rows, tick scrolls the intro and makes the
 * request, and paint draws the current state. The intro ends in the village screen, either when it
 * scrolls out or on action -7.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends BaseScreen {
    private Image logoBack = null;
    private Image menuImage = null;
    private Image swordsmanImage = null;
    private Image bowmanImage = null;
    private Image actorBack = null;
    private Image cursorImage = null;
    /**
     * Three pieces that are always passed together to SpriteDrawer to draw framed labels and
     * boxes.
     */
    private Image[] frameImages = null;
    private Image actionButton = null;
    /**
     * Current screen state, 0 to 5. paint, tick and handleKey all switch on it.
     */
    private int state = 0;
    /**
     * Top y of the first intro line in state 2. It starts at 110 and release puts it back there.
     */
    private int listY = 110;
    /**
     * Vertical shift of menuImage so the strip for selectedRow lands in the clip window; always
     * -selectedRow * height / 7.
     */
    private int menuOffset = 0;
    private MessageBox textPanel = null;
    /**
     * One entry per screen pixel, filled in load.
     */
    private int[] overlayPixels = null;
    private String introText = null;
    /**
     * Counts paints in state 1. animTick picks the walk frame of the selected role.
     */
    private int frameCounter = 0;
    private int animTick = 0;

    /**
     * Static, so it outlives the instance. It holds the menu row (0 to 6) in state 0 and the role
     * (0 or 1) in state 1, and is reset to 0 when moving between those states.
     */
    private static int selectedRow = 0;
    private static int selectedCol = 0;

    @Override
    public final void load() {
        try {
            // 38720 is 176 × 220, the screen size. Each pixel is black with alpha 0x7F.
            this.overlayPixels = new int[38720];
            int idx = 0;
            while (idx < this.overlayPixels.length) {
                this.overlayPixels[idx] = 0x7F000000;
                idx++;
            }
            this.logoBack = Image.createImage("/logoback.png");
            this.menuImage = Image.createImage("/menu.png");
            this.swordsmanImage = Image.createImage("/Satt_0.png");
            this.bowmanImage = Image.createImage("/Batt_0.png");
            this.actorBack = Image.createImage("/actorback.png");
            this.cursorImage = GameCanvas.loadImage("/cursor0.png");
            this.frameImages = new Image[3];
            this.frameImages[0] = Image.createImage("/jiao.png");
            this.frameImages[1] = Image.createImage("/bian0.png");
            this.frameImages[2] = Image.createImage("/bian1.png");
            this.actionButton = Image.createImage("/actionbotton.png");
            // The menu opens on row 0 with offset 0, so the first strip shows.
            this.state = 0;
            selectedRow = 0;
            this.menuOffset = 0;
            this.introText = " Группа демонов меняет ход событий, меч Шихун, отец Тинь героически мертв. Панха, эпохальный герой, всё люди ждут рождения желтого императора и вы, один из героев Китая. Время идет. К западу от гор Кухолон есть много древних могил и возможно там есть секрет освобождения или какой тайный предметы... Все сумасшедшие идут туда... ...";
            BillingSms.setActive(false);
            this.textPanel = new MessageBox();
            // showText splits the intro into lines; paint in state 2 reads those line offsets back
            // from textPanel.
            this.textPanel.showText(this.introText, 2200, 0xFFFFFF, 5, false);
            canvas.sound.syncSettings(false, 0);
            canvas.sound.play(0, -1);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public final void release() {
        // Resetting listY to 110 makes a reloaded screen replay the intro from the top.
        this.introText = null;
        this.overlayPixels = null;
        this.logoBack = null;
        this.menuImage = null;
        this.swordsmanImage = null;
        this.bowmanImage = null;
        this.state = 0;
        this.frameImages = null;
        this.listY = 110;
        ResourceManager.release();
        System.gc();
    }

    @Override
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                // The clip window is one seventh of menuImage's height. Drawing at 191 +
                // menuOffset slides the selected strip into it. For example, with height 140 and
                // row 3, the offset is -60 and strip rows 60–79 show.
                g.setClip(0, 0, 176, 220);
                g.drawImage(this.logoBack, 0, 0, 20);
                g.setClip(61, 191, this.menuImage.getWidth(), this.menuImage.getHeight() / 7);
                g.drawImage(this.menuImage, 61, 191 + this.menuOffset, 20);
                return;
            case 1:
                int[] cursorPos = {-50, -20, 10, -20};
                int[] textPos = {-56, -40};
                int[] textPos2 = {-47, 4, 10, 4};
                // frameCounter runs 1, 2, 3 and then resets, so animTick advances once every third
                // paint.
                if (++this.frameCounter > 2) {
                    this.animTick++;
                    this.frameCounter = 0;
                }
                int[] rolePos = {-48, -30, 12, -30};
                // Anchor 3 centres actorBack on (88, 110). Every position array in this state is
                // an offset from that centre.
                g.drawImage(this.actorBack, 88, 110, 3);
                SpriteDrawer.drawFrame(g, this.frameImages, 88 + textPos[0], 110 + textPos[1], 110, 70);
                g.setColor(0);
                BaseScreen.drawText(g, "Самурай", 88 + textPos2[0], 110 + textPos2[1], 0);
                BaseScreen.drawText(g, "Рангер", 88 + textPos2[2], 110 + textPos2[3], 0);
                SpriteDrawer.drawLabelFrame(g, "Выбор роли", 88 - BaseScreen.stringWidth("Выбор роли") / 2 - 8, 10, this.frameImages);
                // actionButton is cut into ten equal slices. Slices 2 and 3 go in the bottom-left
                // and bottom-right corners.
                SpriteDrawer.drawImageSlice(g, this.actionButton, 2, 0, 220 - this.actionButton.getHeight());
                SpriteDrawer.drawImageSlice(g, this.actionButton, 3, 176 - this.actionButton.getWidth() / 10, 220 - this.actionButton.getHeight());
                switch (selectedRow) {
                    case 0:
                        g.drawImage(this.cursorImage, 88 + cursorPos[0], 110 + cursorPos[1], 0);
                        // Each role sheet uses 32 px cells, and -64 selects the third row. The
                        // selected role cycles through 4 frames (animTick%4 * 32 px), while the
                        // other role stays on frame 0.
                        g.setClip(88 + rolePos[0], 110 + rolePos[1], 32, 32);
                        g.drawImage(this.swordsmanImage, 88 + rolePos[0] - (animTick % 4 << 5), 110 + rolePos[1] - 64, 0);
                        g.setClip(88 + rolePos[2], 110 + rolePos[3], 32, 32);
                        g.drawImage(this.bowmanImage, 88 + rolePos[2], 110 + rolePos[3] - 64, 0);
                        return;
                    case 1:
                        g.drawImage(this.cursorImage, 88 + cursorPos[2], 110 + cursorPos[3], 0);
                        g.setClip(88 + rolePos[2], 110 + rolePos[3], 32, 32);
                        g.drawImage(this.bowmanImage, 88 + rolePos[2] - (animTick % 4 << 5), 110 + rolePos[3] - 64, 0);
                        g.setClip(88 + rolePos[0], 110 + rolePos[1], 32, 32);
                        g.drawImage(this.swordsmanImage, 88 + rolePos[0], 110 + rolePos[1] - 64, 0);
                        return;
                    default:
                        return;
                }
            case 2:
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                MessageBox mb = this.textPanel;
                g.setClip(0, 0, 176, 220);
                g.setColor(mb.textColor);
                int startX = 5;
                // Flag 1 centres the widest line within the box, and flag 4 then overrides this
                // with the box's left edge. Otherwise the text starts at x 5.
                if ((mb.alignFlags & 1) != 0) {
                    startX = mb.x + (mb.width - mb.maxLineWidth) / 2;
                }
                if ((mb.alignFlags & 4) != 0) {
                    startX = mb.x;
                }
                int y = this.listY;
                int ix = mb.firstLine;
                while (ix < mb.firstLine + mb.visibleLines && ix < mb.lineCount) {
                    String line;
                    // lineOffsets holds start/end pairs, so line ix spans text indices [2·ix,
                    // 2·ix+1].
                    int lineW = BaseScreen.stringWidth(line = mb.text.substring(mb.lineOffsets[ix << 1], mb.lineOffsets[(ix << 1) + 1]));
                    int xOff;
                    if ((mb.alignFlags & 1) != 0) {
                        // When centring, each line is centred within the widest line's width.
                        // Otherwise it is indented 2 px.
                        xOff = (mb.maxLineWidth - lineW) / 2;
                    } else {
                        xOff = 2;
                    }
                    BaseScreen.drawText(g, line, startX + xOff, y, 0x14);
                    // Lines are 17 px plus lineGap apart, starting at listY, which moves up as
                    // tick decreases it.
                    y += 17 + mb.lineGap;
                    ix++;
                }
                if (mb.scrollable && mb.lineCount > 0) {
                    // Positions are percentages of lineCount. For example, 20 lines with firstLine
                    // 0 and 5 visible give 1 and 25. The lineCount > 0 test avoids dividing by
                    // zero.
                    mb.drawScrollBar(g, mb.x + mb.width + mb.scrollWidth - 1, mb.y, mb.height, mb.firstLine * 100 / mb.lineCount + 1, mb.visibleLines * 100 / mb.lineCount);
                }
                g.setColor(0);
                // A black band over the bottom 20 px hides lines that scroll into it. The skip
                // label is anchored at its bottom-right corner (0x28).
                g.fillRect(0, 200, 176, 20);
                g.setColor(0xFFFFFF);
                g.drawString("Пропустить", 175, 219, 0x28);
                return;
            case 3:
                g.setClip(0, 0, 176, 220);
                SpriteDrawer.drawLabelFrame(g, "Нет архивов", 88 - BaseScreen.stringWidth("Нет архивов") / 2 - 8, 110, this.frameImages);
                return;
            case 4:
                int[][] cursorOffsets;
                
                g.setClip(0, 0, 176, 220);
                g.drawImage(this.logoBack, 0, 0, 20);
                g.setClip(61, 191, this.menuImage.getWidth(), this.menuImage.getHeight() / 7);
                g.drawImage(this.menuImage, 61, 191 + this.menuOffset, 20);
                g.setClip(0, 0, 176, 220);
                // Cursor offsets for sound columns 0 and 1, indexed by selectedCol.
                cursorOffsets = new int[][]{{-38, 15}, {3, 15}};
                SpriteDrawer.drawLabelFrame(g, "  开   关  ", 88 - BaseScreen.stringWidth("  开   关  ") / 2 - 8, 110, this.frameImages);
                g.drawImage(this.cursorImage, 88 + cursorOffsets[selectedCol][0], 110 + cursorOffsets[selectedCol][1], 3);
                SpriteDrawer.drawImageSlice(g, this.actionButton, 2, 0, 220 - this.actionButton.getHeight());
                SpriteDrawer.drawImageSlice(g, this.actionButton, 3, 176 - this.actionButton.getWidth() / 10, 220 - this.actionButton.getHeight());
                return;
            case 5:
                return;
            default:
                return;
        }
    }

    @Override
    public final void tick() {
        switch (this.state) {
            case 5:
                // The request runs on the first tick after row 4 is chosen. A failure is ignored,
                // and the menu comes back either way. paint draws nothing meanwhile.
                String url = Midlet.instance.readAppProperty("WAPURL");
                try {
                    Midlet.instance.platformRequest(url);
                } catch (Exception e) {
                }
                this.state = 0;
                break;
            case 4:
                return;
            case 3:
                return;
            case 2:
                int endY = 110;
                int positionDiff = this.listY - endY;
                int diff = endY - this.listY;
                // Both branches give |listY − 110| / 17, the number of whole 17 px line heights
                // scrolled. For 10 lines, the jump needs 17 heights (listY ≤ −179), which is
                // reached after about 145 ticks at 2 px each.
                if (positionDiff / 17 > 0) {
                    diff = positionDiff / 17;
                } else {
                    diff = -positionDiff / 17;
                }
                // Both this and skipping the intro go to game state 11, tutorialTimer 0, with the
                // bought minimap (shop.smsSent) cleared.
                if (diff > this.textPanel.lineCount + 6) {
                    canvas.village.state = 11;
                    canvas.village.tutorialTimer = 0;
                    canvas.shop.smsSent = false;
                    canvas.showScreen(canvas.village);
                }
                // The intro moves up 2 px per tick.
                this.listY -= 2;
                break;
        }
    }

    @Override
    public final void keyReleased() {}

    @Override
    public final void handleKey(int keyCode) {
        int cursorLeft;
        
        switch (this.state) {
            case 0:
                switch (keyToAction(keyCode)) {
                    case -6:
                    case 8:
                        // Rows in order: 0 role choice, 1 load save, 2 and 3 open the canvas
                        // dialog with true/false, 4 platform request, 5 sound choice, 6 exit.
                        switch (selectedRow) {
                            case 0:
                                selectedRow = 0;
                                this.state = 1;
                                return;
                            case 1:
                                // loadGame returning false shows the no-save notice (state 3)
                                // instead of the village.
                                if (canvas.village.loadGame()) {
                                    canvas.showScreen(canvas.village);
                                    return;
                                } else {
                                    this.state = 3;
                                    return;
                                }
                            case 2:
                                canvas.openDialog(true);
                                return;
                            case 3:
                                canvas.openDialog(false);
                                return;
                            case 4:
                                this.state = 5;
                                return;
                            case 5:
                                selectedCol = 0;
                                this.state = 4;
                                return;
                            case 6:
                                Midlet.exitApp();
                                return;
                            default:
                                return;
                        }
                    case 1:
                    case 2:
                        cursorLeft = selectedRow;
                        // Moving up from row 0 wraps to row 6. Moving down from row 6 wraps to row
                        // 0.
                        if (cursorLeft <= 0) {
                            selectedRow = 6;
                        } else {
                            selectedRow = cursorLeft - 1;
                        }
                        // This keeps menuOffset in step with the row paint will show. For example,
                        // row 6 of a 140 px image gives −120.
                        this.menuOffset = -selectedRow * this.menuImage.getHeight() / 7;
                        return;
                    case 5:
                    case 6:
                        cursorLeft = selectedRow;
                        if (cursorLeft >= 6) {
                            selectedRow = 0;
                        } else {
                            selectedRow = cursorLeft + 1;
                        }
                        this.menuOffset = -selectedRow * this.menuImage.getHeight() / 7;
                        return;
                    default:
                        return;
                }
            case 1:
                switch (keyToAction(keyCode)) {
                    case -7:
                        // Going back returns to the menu on row 0, which matches the menuOffset of
                        // 0 left from entering role choice.
                        selectedRow = 0;
                        this.state = 0;
                        return;
                    case -6:
                    case 8:
                        switch (selectedRow) {
                            case 0:
                                // The role is set before loadStats.
                                BaseCanvas.player.isSwordman = true;
                                // With the stats loaded, the intro (state 2) starts scrolling from
                                // listY.
                                BaseCanvas.player.loadStats();
                                this.state = 2;
                                return;
                            case 1:
                                BaseCanvas.player.isSwordman = false;
                                BaseCanvas.player.loadStats();
                                this.state = 2;
                                return;
                            default:
                                return;
                        }
                    case 2:
                        cursorLeft = selectedRow;
                        // There are only two roles, so there is no wrap. Switching resets the
                        // animation so the new role starts at frame 0.
                        if (cursorLeft <= 0) {
                            return;
                        } else {
                            this.animTick = 0;
                            this.frameCounter = 0;
                            selectedRow = cursorLeft - 1;
                        }
                        return;
                    case 5:
                        cursorLeft = selectedRow;
                        if (cursorLeft >= 1) {
                            return;
                        } else {
                            this.animTick = 0;
                            this.frameCounter = 0;
                            selectedRow = cursorLeft + 1;
                        }
                        return;
                    default:
                        return;
                }
            case 2:
                switch (keyToAction(keyCode)) {
                    // Skipping sets the same village state as the end of the scroll in tick.
                    case -7:
                        canvas.village.state = 11;
                        canvas.village.tutorialTimer = 0;
                        canvas.shop.smsSent = false;
                        canvas.showScreen(canvas.village);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (keyToAction(keyCode)) {
                    case -6:
                    case 8:
                        // The notice clears back to the menu, with selectedRow still 1 and its
                        // strip still shown.
                        this.state = 0;
                        return;
                    default:
                        return;
                }
            case 4:
                switch (keyToAction(keyCode)) {
                    case -7:
                        // Backing out leaves the sound settings unchanged.
                        this.state = 0;
                        return;
                    case -6:
                    case 8:
                        switch (selectedCol) {
                            case 0:
                                // Column 0 turns sound on and restarts the loop. Column 1 mutes
                                // and stops it. Both store the choice with syncSettings and return to
                                // the menu.
                                canvas.sound.resetVolume();
                                canvas.sound.setMuted(false);
                                canvas.sound.play(0, -1);
                                canvas.sound.syncSettings(true, 1);
                                this.state = 0;
                                return;
                            case 1:
                                canvas.sound.setMuted(true);
                                canvas.sound.stop();
                                canvas.sound.syncSettings(true, 0);
                                this.state = 0;
                                return;
                            default:
                                return;
                        }
                    case 2:
                        cursorLeft = selectedCol;
                        // Two columns with no wrap. Moves past either end are ignored.
                        if (cursorLeft <= 0) {
                            return;
                        } else {
                            selectedCol = cursorLeft - 1;
                        }
                        return;
                    case 5:
                        cursorLeft = selectedCol;
                        if (cursorLeft >= 1) {
                            return;
                        } else {
                            selectedCol = cursorLeft + 1;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
