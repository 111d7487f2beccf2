/*
 * Shows a scrolling grid of 7 columns by 4 rows over 91 collectible slots, records which slots are
 * filled, and grants reward items once all are filled. collect marks a slot and removes the item
 * from EquipPanel. paint loads its images on demand, then draws the grid, the blinking cursor and
 * a scrolling info line. moveCursor and resetCursor place the cursor, and rowOffset scrolls the
 * grid by whole rows. updateInfoText rebuilds the info line from ResourceLoader.infos for the slot
 * under the cursor. releaseImages, unloadImages and reset drop the images, and the next paint
 * reloads them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoragePanel {

    /**
     * Maps a display position to a record index in ResourceLoader.records and infos. The
     * constructor fills it with 0..90 in order, so position and record index match.
     */
    private Vector slotOrder = new Vector();
    /**
     * Static, so every instance shares the blink phase. paint keeps it in 1..40.
     */
    private static byte blinkTick = 0;
    private short cursorX;
    private short cursorY;
    /**
     * Slot shown in the top-left cell. moveCursor changes it only in steps of 7, within 0..63.
     */
    private short rowOffset = 0;
    /**
     * Visible cell under the cursor, 0..27. The slot it points at is cursorIndex + rowOffset.
     */
    private short cursorIndex = 0;
    private Image slotBackground = null;
    private Image itemIcons = null;
    private Image frameImage = null;
    private Image numberFont = null;
    /**
     * X position of the info text. 88 starts the text at the screen centre, and smaller values
     * scroll it left.
     */
    private short textScroll = 88;
    public int collectedCount = 0;
    /**
     * 1 marks a filled slot and 0 an empty one. The length, 91, is drawn as the total beside
     * collectedCount.
     */
    public byte[] collected = new byte[91];
    
    /**
     * Offsets from the screen centre (88,110), one per visible cell: 7 columns 21 px apart and 4
     * rows 22 px apart.
     */
    private byte[][] cellPositions = {
        {-74,-70}, {-53,-70}, {-32,-70}, {-11,-70}, {10,-70}, {31,-70}, {52,-70},
        {-74,-48}, {-53,-48}, {-32,-48}, {-11,-48}, {10,-48}, {31,-48}, {52,-48},
        {-74,-26}, {-53,-26}, {-32,-26}, {-11,-26}, {10,-26}, {31,-26}, {52,-26},
        {-74, -4}, {-53, -4}, {-32, -4}, {-11, -4}, {10, -4}, {31, -4}, {52, -4}
    };
    
    private String infoText = "";

    public final void reset() {
        for (int i = 0; i < collected.length; i++) {
            collected[i] = 0;
            slotBackground = null;
            itemIcons = null;
            frameImage = null;
            numberFont = null;
        }
        collectedCount = 0;
    }

    public final void releaseImages() {
        numberFont = null;
        itemIcons = null;
        slotBackground = null;
        frameImage = null;
    }

    public StoragePanel() {
        for (int i = 0; i < collected.length; i++) {
            collected[i] = 0;
            slotOrder.addElement(new Integer(i));
        }
    }

    public final void unloadImages() {
        slotBackground = null;
        itemIcons = null;
        frameImage = null;
        numberFont = null;
    }

    public final void paint(Graphics g) {
        try {
            if (numberFont == null) {
                numberFont = Image.createImage("/num1.png");
            }
            if (itemIcons == null) {
                itemIcons = Image.createImage("/item.png");
            }
            if (slotBackground == null) {
                slotBackground = Image.createImage("/itemmuzem.png");
            }
            if (frameImage == null) {
                frameImage = Image.createImage("/kuang.png");
            }
        } catch (Exception e) {
            // 资源加载失败
        }

        int[] numOffset = {5, 29, 25, 29};
        g.setClip(0, 0, 176, 220);
        g.drawImage(slotBackground, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        SpriteDrawer.drawNumber(g, numberFont, collectedCount, 88 + numOffset[0], 110 + numOffset[1], 20);
        SpriteDrawer.drawNumber(g, numberFont, collected.length, 88 + numOffset[2], 110 + numOffset[3], 20);

        // Only 28 cells are visible. Slot i + rowOffset fills cell i, and the bound check skips
        // cells past slot 90.
        for (int i = 0; i < 28; i++) {
            if (i + rowOffset <= collected.length - 1) {
                short cellX = (short)(88 + cellPositions[i][0]);
                short cellY = (short)(110 + cellPositions[i][1]);
                // Record columns 10 and 11 give the icon's column and row in item.png's 20-px
                // grid. Drawing the whole sheet shifted by them under a 20x21 clip shows one icon;
                // a record holding 3 and 1 draws the sheet 60 px left and 20 px up.
                short iconOffsetX = (short)(ResourceLoader.records[((Integer)slotOrder.elementAt(i + rowOffset)).intValue()][10] * 20);
                short iconOffsetY = (short)(ResourceLoader.records[((Integer)slotOrder.elementAt(i + rowOffset)).intValue()][11] * 20);
                g.setClip(cellX, cellY, 20, 21);
                // Empty slots get a solid fill behind the icon so they stand apart from filled
                // ones.
                if (collected[i + rowOffset] == 0) {
                    g.setColor(0xDC6BF1);
                    g.fillRect(cellX, cellY, 20, 21);
                }
                g.drawImage(itemIcons, cellX - iconOffsetX, cellY - iconOffsetY, 20);
            }
        }

        // The remainder of blinkTick by 4 picks one of four 20-px frames from kuang.png, so the
        // frame changes on every paint.
        if (blinkTick >= 40) {
            blinkTick = 0;
        }
        blinkTick++;
        g.setClip(cursorX, cursorY, 20, 21);
        g.drawImage(frameImage, cursorX - blinkTick % 4 * 20, cursorY, 0);

        // 滚动描述文字
        // Reference comparison. It matches the empty case because updateInfoText assigns the same
        // "" literal.
        if (infoText != "") {
            int textWidth;
            // Text wider than the 176-px screen moves left 2 px per paint, then snaps back. For a
            // width of 200 it keeps moving while textScroll ≥ −24, then returns to 88. Narrower
            // text stays at 88.
            if ((textWidth = BaseScreen.stringWidth(infoText)) > 176
                && -textScroll <= textWidth - 176) {
                textScroll -= 2;
            } else {
                textScroll = 88;
            }
            g.setClip(0, 160, 176, 26);
            g.setColor(0xE0DAB8);
            g.drawString(infoText, textScroll + 88 - 88, 162, 20);
            g.setClip(0, 0, 176, 220);
        }

        g.setClip(0, 0, 176, 220);
    }

    public final boolean collect(int itemId, int slot, boolean hasBonus) {
        System.out.println(slot);
        // An out-of-range or already-filled slot returns false and changes nothing.
        if (slot >= collected.length) {
            return false;
        }
        if (collected[slot] == 1) {
            return false;
        }
        // Only ids below EquipPanel.getItemCount() fill the slot. Other ids still return true, but
        // nothing changes.
        if (itemId < EquipPanel.getItemCount()) {
            collected[slot] = 1;
            collectedCount++;
            EquipPanel.removeItem(itemId);
        }
        // 收集完成奖励
        if (collectedCount >= collected.length) {
            if (hasBonus) {
                EquipPanel.addItem(93);
            } else {
                EquipPanel.addItem(94);
            }
            EquipPanel.addItem(95);
            EquipPanel.addItem(96);
            EquipPanel.addItem(97);
        }
        return true;
    }

    public static void drawEmptyLabel(Graphics g, Image[] frameImages) {
        // Centres the label horizontally at x = 88 − width/2 − 8, at y = 110.
        SpriteDrawer.drawLabelFrame(g, "\u041d\u0435\u0442 \u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439",
            88 - BaseScreen.stringWidth("\u041d\u0435\u0442 \u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0439") / 2 - 8, 110, frameImages);
    }

    public final void moveCursor(int direction) {
        // Restarts the info text scroll for the newly selected slot. Direction codes other than 1,
        // 2, 5 and 6 leave the indices as they are but still recompute the cursor position.
        textScroll = 88;
        switch (direction) {
            case 1: // 上
                // From the top row (cells 0..6), moving up scrolls back one row if possible and
                // leaves the cursor where it is.
                if (cursorIndex > 6) {
                    cursorIndex -= 7;
                } else if (rowOffset > 0) {
                    rowOffset -= 7;
                } else {
                    return;
                }
                break;
            case 2: // 左
                if (cursorIndex > 0) {
                    cursorIndex--;
                } else {
                    return;
                }
                break;
            case 5: // 右
                if (cursorIndex < 27) {
                    cursorIndex++;
                } else {
                    return;
                }
                break;
            case 6: // 下
                // From the bottom row (cells 21..27), moving down scrolls one row, up to (91 / 7 −
                // 4) × 7 = 63, where cells 0..27 show slots 63..90.
                if (cursorIndex < cellPositions.length - 7) {
                    cursorIndex += 7;
                } else if (rowOffset < (collected.length / 7 - 4) * 7) {
                    rowOffset += 7;
                } else {
                    return;
                }
                break;
        }
        cursorX = (short)(88 + cellPositions[cursorIndex][0]);
        cursorY = (short)(110 + cellPositions[cursorIndex][1]);
    }

    /**
     * Leaves rowOffset as it is, so the cursor goes to the top-left visible cell, which is not
     * necessarily slot 0.
     */
    public final void resetCursor() {
        cursorIndex = 0;
        cursorX = (short)(88 + cellPositions[cursorIndex][0]);
        cursorY = (short)(110 + cellPositions[cursorIndex][1]);
    }

    public final void updateInfoText() {
        // Joins the slot's three info fields with full-width commas. The empty case stores the ""
        // literal, which paint compares by reference.
        if (slotOrder.size() >= cursorIndex + 1 && slotOrder.size() > 0) {
            infoText = ResourceLoader.infos[((Integer)slotOrder.elementAt(cursorIndex + rowOffset)).intValue()][0] + "，";
            infoText = infoText + ResourceLoader.infos[((Integer)slotOrder.elementAt(cursorIndex + rowOffset)).intValue()][1] + "，";
            infoText = infoText + ResourceLoader.infos[((Integer)slotOrder.elementAt(cursorIndex + rowOffset)).intValue()][2];
        } else {
            infoText = "";
        }
    }
}
