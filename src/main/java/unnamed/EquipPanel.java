/*
 * Keeps the player's carried items and four equipped pieces in static state, and draws and drives
 * the panel that shows them on a 176 by 220 screen, placing everything by offsets from the centre
 * point (88,110). Items arrive through addItem, which counts record types 5, 6 and 7 in three
 * stacks and stores other ids in a list of at most 24, shown twelve at a time from scrollOffset.
 * The key handlers move selectedIndex and scrollOffset and recompute the cursor position. useItem
 * and handleSlotKey move pieces between the list and equippedIds while changing the shared player.
 * drawPanel or drawItemsOnly then paints that state each frame, while the bonus getters, prices
 * and tips read records through the same list indices.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipPanel
{
    /**
     * Holds Integer indices into ResourceLoader.records for carried pieces in pickup order;
     * addItem stops adding once it has 24 entries.
     */
    public static Vector items=new Vector();
    /**
     * Each image is loaded lazily on first draw and dropped by releaseImages or reset, so the next
     * draw reloads it; a failed load is swallowed and leaves the field null.
     */
    private static Image digitImage=null;
    private static Image itemImage=null;
    private static Image panelImage=null;
    private static Image frameImage=null;
    private static Image potionImage=null;
    private static Image arrowImage=null;
    /**
     * Absolute screen position of the animated cursor frame, recomputed by each key handler from
     * the selected cell's offsets.
     */
    private static short cursorX;
    private static short cursorY;
    /**
     * Frame counter advanced once per draw call and wrapped to 0 at 40; its value modulo 4 picks
     * the cursor frame.
     */
    private static byte animTick=0;
    /**
     * Its meaning depends on the active handler: a grid cell 0 to 11 for handleInventoryKey, a
     * button index for handleEquipKey, an equipped slot 0 to 3 for handleSlotKey, and a value 0 to
     * 8 for setTabTip.
     */
    public static byte selectedIndex=0;
    /**
     * Index of the first visible list entry; the handlers change it only in steps of 3 within 0 to
     * 12, so the twelve cells at offset 12 reach entry 23, the last of 24.
     */
    public static short scrollOffset=0;
    private static String tipText="";
    /**
     * Left edge of the tip text; 88 restarts the scroll, and every key handler sets it back so a
     * new tip starts from there.
     */
    private static short tipScrollX=88;
    /**
     * Stack counts for records of type 5, 6 and 7, each held in 0 to 99 by addItem and lowered by
     * one per use of the pound key.
     */
    public static byte countType5=0;
    public static byte countType6=0;
    public static byte countType7=0;
    /**
     * Set by using a type 11 item and cleared only by reset.
     */
    public static boolean returnToTown=false;
    /**
     * Must be assigned before useItem, isUsable, unequipping in handleSlotKey or the pound key
     * run, since the static block leaves it null.
     */
    public static Fighter player;
    /**
     * Four slots holding record indices taken from field 7 of the item used, with -1 for empty;
     * useItem puts types 0 and 1 in slot 0 and types 2, 3 and 4 in slots 1, 2 and 3.
     */
    public static byte[] equippedIds;
    /**
     * Twelve list cells as a grid of three columns 21 pixels apart and four rows 22 pixels apart,
     * relative to the centre; cell 4 lands at (124,92).
     */
    public static final short[][] itemSlotOffsets={{15,-40},{36,-40},{57,-40},{15,-18},{36,-18},{57,-18},{15,4},{36,4},{57,4},{15,26},{36,26},{57,26}};
    /**
     * Which of the three stacks the star key has picked, 0 to 2; the pound key and the highlight
     * box read it.
     */
    public static byte selectedPotion=0;
    /**
     * Top-left corners of the highlight box around each stack count, indexed by selectedPotion.
     */
    private static short[][] highlightOffsets={{15,-65},{36,-65},{57,-65}};
    /**
     * Draw positions of the four equipped slots, indexed like equippedIds; slot 0 sits at (75,85).
     */
    public static final short[][] equipSlotOffsets={{-13,-25},{-27,-61},{-66,-36},{-68,18}};
    /**
     * Positions of the six bonus numbers in two rows of three, in the order drawPanel uses them:
     * max hp, attack, dodge, then speed, stamina and health.
     */
    private static short[][] statSlotOffsets={{-29,-87},{23,-87},{75,-87},{-29,-75},{23,-75},{75,-75}};

    public static int getItemCount()
    {
        return items.size();
    }

    /**
     * Drops the image references; the draw methods reload each one on next use. arrowImage is not
     * cleared here.
     */
    public static void releaseImages()
    {
        digitImage=null;
        itemImage=null;
        panelImage=null;
        potionImage=null;
        frameImage=null;
    }

    /**
     * Returns the panel to its starting state: empty list and stacks, empty slots, cursor and
     * scroll at 0, and no tip. equippedIds is refilled in place, so the array built by the static
     * block is kept.
     */
    public static void reset()
    {
        digitImage=null;
        tipText=null;
        itemImage=null;
        panelImage=null;
        potionImage=null;
        frameImage=null;
        animTick=0;
        cursorY=0;
        cursorX=0;
        selectedIndex=0;
        tipScrollX=88;
        items.removeAllElements();
        scrollOffset=0;
        countType5=0;
        countType6=0;
        countType7=0;
        returnToTown=false;
        int i=0;
        while (i<equippedIds.length)
        {
            equippedIds[i]=-1;
            ++i;
        }
    }

    /**
     * Record field 10 is the item type. A full stack or a full list drops the item with no signal
     * to the caller, so a caller that must not lose an item checks first, as handleSlotKey does
     * with isFull.
     */
    public static void addItem(int itemId)
    {
        // types 5, 6 and 7 are only counted, capped at 99
        if (ResourceLoader.records[itemId][10]==5)
        {
            if (countType5>=99)
            {
                return;
            }
            ++countType5;
        }
        else
        {
            if (ResourceLoader.records[itemId][10]==6)
            {
                if (countType6>=99)
                {
                    return;
                }
                ++countType6;
            }
            else
            {
                if (ResourceLoader.records[itemId][10]==7)
                {
                    if (countType7>=99)
                    {
                        return;
                    }
                    ++countType7;
                }
                else
                {
                    // Every other type, including equipment types 0 to 4 and types 8 to 11, takes
                    // a list entry.
                    if (isFull())
                    {
                        return;
                    }
                    items.addElement(new Integer(itemId));
                }
            }
        }
    }

    /**
     * Draws the highlight box around the selected stack and the three stack counts.
     */
    private static void drawCounters(Graphics g)
    {
        // Number positions for the three stacks; the first lands at (122,58).
        byte[][] counterOffsets=new byte[][] {{(byte)34,(byte)-52},{(byte)55,(byte)-52},{(byte)76,(byte)-52}};
        try
        {
            if (digitImage==null)
            {
                // Loaded here too, because drawItemsOnly never loads digitImage before calling
                // this.
                digitImage=Image.createImage("/num1.png");
            }
        }
        catch (Exception e)
        {
        }
        g.setColor(6623909);
        // The clip is reset to the full screen because item drawing before this leaves it narrowed
        // to the last 20 by 20 cell.
        g.setClip(0,0,176,220);
        // The 19 by 20 box follows selectedPotion, so the star key moves it among the three
        // stacks.
        g.drawRect(88+highlightOffsets[selectedPotion][0],110+highlightOffsets[selectedPotion][1],19,20);
        SpriteDrawer.drawNumber(g,digitImage,countType5,88+counterOffsets[0][0],110+counterOffsets[0][1],24);
        SpriteDrawer.drawNumber(g,digitImage,countType6,88+counterOffsets[1][0],110+counterOffsets[1][1],24);
        SpriteDrawer.drawNumber(g,digitImage,countType7,88+counterOffsets[2][0],110+counterOffsets[2][1],24);
    }

    /**
     * The list limit of 24 is twice the twelve visible cells, which is why scrollOffset stops at
     * 12.
     */
    public static boolean isFull()
    {
        if (items.size()>=24)
        {
            return true;
        }
        return false;
    }

    /**
     * Does nothing on an empty list; otherwise index must be a valid position, as
     * Vector.removeElementAt throws for one out of range.
     */
    public static void removeItem(int index)
    {
        if (items.size()==0)
        {
            return;
        }
        items.removeElementAt(index);
    }

    /**
     * Each bonus getter sums one record field over the occupied equip slots. An empty slot (-1)
     * adds nothing.
     */
    public static int getAttackBonus()
    {
        int i=0;
        int j=0;
        while (j<equippedIds.length)
        {
            if (equippedIds[j]!=-1)
            {
                // Values in equippedIds index records directly, so each must be a valid record
                // index or -1.
                i+=ResourceLoader.records[equippedIds[j]][0];
            }
            ++j;
        }
        return i;
    }

    public static int getDodgeBonus()
    {
        int i=0;
        int j=0;
        while (j<equippedIds.length)
        {
            if (equippedIds[j]!=-1)
            {
                i+=ResourceLoader.records[equippedIds[j]][2];
            }
            ++j;
        }
        return i;
    }

    /**
     * Field 8 is also the field useItem adds to player.maxHp for types 8 to 10, and the one the
     * pound key passes to heal for records 98 to 100.
     */
    public static int getMaxHpBonus()
    {
        int i=0;
        int j=0;
        while (j<equippedIds.length)
        {
            if (equippedIds[j]!=-1)
            {
                i+=ResourceLoader.records[equippedIds[j]][8];
            }
            ++j;
        }
        return i;
    }

    /**
     * Fields 4, 5 and 6, read by this getter and the next two, are the same fields useItem adds to
     * healthBonus, speedBonus and staminaBonus.
     */
    public static int getHealthBonus()
    {
        int i=0;
        int j=0;
        while (j<equippedIds.length)
        {
            if (equippedIds[j]!=-1)
            {
                i+=ResourceLoader.records[equippedIds[j]][4];
            }
            ++j;
        }
        return i;
    }

    public static int getStaminaBonus()
    {
        int i=0;
        int j=0;
        while (j<equippedIds.length)
        {
            if (equippedIds[j]!=-1)
            {
                i+=ResourceLoader.records[equippedIds[j]][6];
            }
            ++j;
        }
        return i;
    }

    public static int getSpeedBonus()
    {
        int i=0;
        int j=0;
        while (j<equippedIds.length)
        {
            if (equippedIds[j]!=-1)
            {
                i+=ResourceLoader.records[equippedIds[j]][5];
            }
            ++j;
        }
        return i;
    }

    /**
     * Reads field 13 of the selected entry. A cursor past the list end, possible because scrolling
     * ignores the item count, gives 0 instead of throwing. Example: 5 items, scrollOffset 3 and
     * selectedIndex 2 give index 5, so the result is 0.
     */
    public static int getSelectedPrice()
    {
        if (selectedIndex+scrollOffset>=items.size())
        {
            return 0;
        }
        return ResourceLoader.records[(Integer)items.elementAt(selectedIndex+scrollOffset)][13];
    }

    /**
     * Unlike getSelectedPrice this has no range check, so callers must first make sure
     * getCursorIndex() is below getItemCount().
     */
    public static int getSelectedPrestige()
    {
        return ResourceLoader.records[(Integer)items.elementAt(selectedIndex+scrollOffset)][12];
    }

    /**
     * Draws tipText in a 26-pixel strip at y 160, moving it 2 pixels left per call while it is
     * wider than the 88 pixels right of centre.
     */
    private static void drawTipText(Graphics g)
    {
        // reset and an empty equip slot leave tipText null, and then nothing is drawn.
        if ((tipText=="")||(tipText==null))
        {
            return;
        }
        int width=BaseScreen.stringWidth(tipText);
        // long text scrolls left until its end is visible, then restarts
        if (width>88)
        {
            // The right end tipScrollX+width must stay at or past 88 to keep scrolling. Example:
            // width 120 runs x through 88, 86, ..., -32, -34, and at -34 the test fails and x
            // returns to 88.
            if (-tipScrollX<=width-88)
            {
                tipScrollX-=2;
            }
            else
            {
                tipScrollX=88;
            }
        }
        else
        {
            tipScrollX=88;
        }
        g.setClip(0,160,176,26);
        g.setColor(14736056);
        // Anchor 20 is Graphics.TOP|LEFT, so tipScrollX is the text's left edge.
        g.drawString(tipText,tipScrollX+88-88,160+2,20);
        g.setClip(0,0,176,220);
    }

    /**
     * Paints the whole panel in order: background, visible list cells, equipped slots, scroll
     * arrows, six bonus numbers, stacks, tip and cursor, so later parts draw over earlier ones.
     * Each call advances animTick once.
     */
    public static void drawPanel(Graphics g)
    {
        // Load failures are swallowed, leaving the image null.
        try
        {
            if (panelImage==null)
            {
                panelImage=Image.createImage("/equippanel.png");
            }
            if (frameImage==null)
            {
                frameImage=Image.createImage("/kuang.png");
            }
            if (itemImage==null)
            {
                itemImage=Image.createImage("/item.png");
            }
            if (potionImage==null)
            {
                potionImage=Image.createImage("/yaoshui.png");
            }
        }
        catch (Exception e)
        {
        }
        // Anchor 3 is Graphics.HCENTER|VCENTER, which centres the background on the screen.
        g.drawImage(panelImage,88,110,3);
        // Wrapping at 40, a multiple of 4, keeps the four-frame cursor sequence unbroken across
        // the reset.
        if (animTick>=40)
        {
            animTick=0;
        }
        if (items.size()>0)
        {
            int i=items.size();
            int j=0;
            while (j<i)
            {
                // Only the up to twelve cells from scrollOffset that have an entry are drawn.
                // Example: 20 items with scrollOffset 9 fill cells 0 to 10 with entries 9 to 19
                // and leave cell 11 empty.
                if ((j<12)&&(j+scrollOffset<=i-1))
                {
                    short slotX=(short)(88+itemSlotOffsets[j][0]);
                    short slotY=(short)(110+itemSlotOffsets[j][1]);
                    int itemId=((Integer)items.elementAt(j+scrollOffset)).intValue();
                    // types above 4 take their frame from the potion sheet
                    if (ResourceLoader.records[itemId][10]>4)
                    {
                        // The sheet column is the type minus 8, so types 8, 9, 10 and 11 use
                        // columns 0 to 3; types 5 to 7 never reach the list because addItem counts
                        // them. Example: type 9 with field 11 equal to 2 picks the frame at
                        // (20,40).
                        short srcX=(short)((ResourceLoader.records[itemId][10]-8)*20);
                        short srcY=(short)(ResourceLoader.records[itemId][11]*20);
                        // The 20 by 20 clip at the cell, with the sheet shifted back by the
                        // frame's offset, shows only that frame; 0x10|0x4 is Graphics.TOP|LEFT.
                        g.setClip(slotX,slotY,20,20);
                        g.drawImage(potionImage,slotX-srcX,slotY-srcY,0|0x10|0x4);
                    }
                    else
                    {
                        // Equipment types 0 to 4 take their column on item.png straight from the
                        // type.
                        short srcX=(short)(ResourceLoader.records[itemId][10]*20);
                        short srcY=(short)(ResourceLoader.records[itemId][11]*20);
                        g.setClip(slotX,slotY,20,20);
                        g.drawImage(itemImage,slotX-srcX,slotY-srcY,0|0x10|0x4);
                    }
                }
                ++j;
            }
        }
        int k=0;
        // All four slots draw from item.png at their equipSlotOffsets position; the switch picks
        // the offsets by slot number.
        while (k<equippedIds.length)
        {
            if (equippedIds[k]!=-1)
            {
                short srcX=(short)(ResourceLoader.records[equippedIds[k]][10]*20);
                short srcY=(short)(ResourceLoader.records[equippedIds[k]][11]*20);
                switch (k)
                {
                case 0:
                {
                    short slotX=(short)(88+equipSlotOffsets[0][0]);
                    short slotY=(short)(110+equipSlotOffsets[0][1]);
                    g.setClip(slotX,slotY,20,20);
                    g.drawImage(itemImage,slotX-srcX,slotY-srcY,0|0x10|0x4);
                    break;
                }
                case 1:
                {
                    short slotX=(short)(88+equipSlotOffsets[1][0]);
                    short slotY=(short)(110+equipSlotOffsets[1][1]);
                    g.setClip(slotX,slotY,20,20);
                    g.drawImage(itemImage,slotX-srcX,slotY-srcY,0|0x10|0x4);
                    break;
                }
                case 2:
                {
                    short slotX=(short)(88+equipSlotOffsets[2][0]);
                    short slotY=(short)(110+equipSlotOffsets[2][1]);
                    g.setClip(slotX,slotY,20,20);
                    g.drawImage(itemImage,slotX-srcX,slotY-srcY,0|0x10|0x4);
                    break;
                }
                case 3:
                {
                    short slotX=(short)(88+equipSlotOffsets[3][0]);
                    short slotY=(short)(110+equipSlotOffsets[3][1]);
                    g.setClip(slotX,slotY,20,20);
                    g.drawImage(itemImage,slotX-srcX,slotY-srcY,0|0x10|0x4);
                    break;
                }
                }
            }
            ++k;
        }
        drawScrollArrows(g);
        // Loaded here because the bonus numbers below are drawn before drawCounters, which has its
        // own load.
        if (digitImage==null)
        {
            try
            {
                digitImage=Image.createImage("/num1.png");
            }
            catch (Exception e)
            {
            }
        }
        // Bonus totals are recomputed from equippedIds on every frame.
        SpriteDrawer.drawNumber(g,digitImage,getMaxHpBonus(),88+statSlotOffsets[0][0],110+statSlotOffsets[0][1],24);
        SpriteDrawer.drawNumber(g,digitImage,getAttackBonus(),88+statSlotOffsets[1][0],110+statSlotOffsets[1][1],24);
        SpriteDrawer.drawNumber(g,digitImage,getDodgeBonus(),88+statSlotOffsets[2][0],110+statSlotOffsets[2][1],24);
        SpriteDrawer.drawNumber(g,digitImage,getSpeedBonus(),88+statSlotOffsets[3][0],110+statSlotOffsets[3][1],24);
        SpriteDrawer.drawNumber(g,digitImage,getStaminaBonus(),88+statSlotOffsets[4][0],110+statSlotOffsets[4][1],24);
        SpriteDrawer.drawNumber(g,digitImage,getHealthBonus(),88+statSlotOffsets[5][0],110+statSlotOffsets[5][1],24);
        drawCounters(g);
        drawTipText(g);
        animTick+=1;
        // The cursor frame is 20 by 21. animTick%4 shifts kuang.png left by 0, 20, 40 or 60, so
        // the clip shows one of four frames that change on each draw call.
        g.setClip(cursorX,cursorY,20,21);
        g.drawImage(frameImage,cursorX-animTick%4*20,cursorY,0);
        // Leaves the clip at full screen for whatever the caller draws next.
        g.setClip(0,0,176,220);
    }

    /**
     * Does the same as drawPanel without the background, equipped slots and bonus numbers, and
     * shares animTick, cursor and scroll state with it.
     */
    public static void drawItemsOnly(Graphics g)
    {
        try
        {
            if (frameImage==null)
            {
                frameImage=Image.createImage("/kuang.png");
            }
            if (itemImage==null)
            {
                itemImage=Image.createImage("/item.png");
            }
            if (potionImage==null)
            {
                potionImage=Image.createImage("/yaoshui.png");
            }
        }
        catch (Exception e)
        {
        }
        if (animTick>=40)
        {
            animTick=0;
        }
        if (items.size()>0)
        {
            int i=items.size();
            int j=0;
            while (j<i)
            {
                if ((j<12)&&(j+scrollOffset<=i-1))
                {
                    short slotX=(short)(88+itemSlotOffsets[j][0]);
                    short slotY=(short)(110+itemSlotOffsets[j][1]);
                    int itemId=((Integer)items.elementAt(j+scrollOffset)).intValue();
                    if (ResourceLoader.records[itemId][10]>4)
                    {
                        short srcX=(short)((ResourceLoader.records[itemId][10]-8)*20);
                        short srcY=(short)(ResourceLoader.records[itemId][11]*20);
                        g.setClip(slotX,slotY,20,20);
                        g.drawImage(potionImage,slotX-srcX,slotY-srcY,0|0x10|0x4);
                    }
                    else
                    {
                        short srcX=(short)(ResourceLoader.records[itemId][10]*20);
                        short srcY=(short)(ResourceLoader.records[itemId][11]*20);
                        g.setClip(slotX,slotY,20,20);
                        g.drawImage(itemImage,slotX-srcX,slotY-srcY,0|0x10|0x4);
                    }
                }
                ++j;
            }
        }
        drawScrollArrows(g);
        drawCounters(g);
        drawTipText(g);
        animTick+=1;
        g.setClip(cursorX,cursorY,20,21);
        g.drawImage(frameImage,cursorX-animTick%4*20,cursorY,0);
        g.setClip(0,0,176,220);
    }

    /**
     * Draws the up arrow once the list is scrolled and the down arrow while scrollOffset is below
     * 12, whether or not more items exist. The up arrow's 10 by 10 clip at (166,69) shows rows 0
     * to 9 of arrow.png. The down arrow is drawn 10 pixels above its clip at (166,148), so the
     * clip shows rows 10 to 19.
     */
    private static void drawScrollArrows(Graphics g)
    {
        if (arrowImage==null)
        {
            try
            {
                arrowImage=Image.createImage("/arrow.png");
            }
            catch (Exception e)
            {
            }
        }
        int[] arrowOffsets=new int[] {78,-41,78,38};
        if (scrollOffset>0)
        {
            g.setClip(88+arrowOffsets[0],110+arrowOffsets[1],10,10);
            g.drawImage(arrowImage,88+arrowOffsets[0],110+arrowOffsets[1],0|0x10|0x4);
        }
        if (scrollOffset<12)
        {
            g.setClip(88+arrowOffsets[2],110+arrowOffsets[3],10,10);
            g.drawImage(arrowImage,88+arrowOffsets[2],110+arrowOffsets[3]-10,0|0x10|0x4);
        }
        g.setClip(0,0,176,220);
    }

    /**
     * Drives the twelve-cell list grid. Keys 1, 6, 2 and 5 have the values of Canvas.UP, DOWN,
     * LEFT and RIGHT: up and down move one row of three, and left and right move one cell,
     * wrapping between 0 and 11. The cursor is recomputed at the end; the paths that return early
     * change nothing, so they need no update.
     */
    public static void handleInventoryKey(int key)
    {
        tipScrollX=88;
        switch (key)
        {
        case 1:
            if (selectedIndex<=2)
            {
                // top row: scroll the list instead of moving the cursor
                if (scrollOffset>0)
                {
                    // selectedIndex is kept, so the cursor stays put while the list moves a row:
                    // offset 6 becomes 3, and cell 0 now shows entry 3.
                    scrollOffset=(short)(scrollOffset-3);
                }
                else
                {
                    return;
                }
            }
            else
            {
                selectedIndex=(byte)(selectedIndex-3);
            }
            break;
        case 6:
            // itemSlotOffsets.length-3 is 9, the first cell of the bottom row.
            if (selectedIndex>=itemSlotOffsets.length-3)
            {
                // bottom row: scroll the list instead of moving the cursor
                if (scrollOffset<12)
                {
                    // Scrolling is not limited by the item count, so empty rows can come into
                    // view; 12 is the most, matching the 24-entry limit.
                    scrollOffset=(short)(scrollOffset+3);
                }
                else
                {
                    return;
                }
            }
            else
            {
                selectedIndex=(byte)(selectedIndex+3);
            }
            break;
        case 2:
            if (selectedIndex<=0)
            {
                // Left from cell 0 wraps to cell 11 without scrolling.
                selectedIndex=(byte)(itemSlotOffsets.length-1);
            }
            else
            {
                selectedIndex=(byte)(selectedIndex-1);
            }
            break;
        case 5:
            if (selectedIndex>=itemSlotOffsets.length-1)
            {
                selectedIndex=0;
            }
            else
            {
                selectedIndex=(byte)(selectedIndex+1);
            }
            break;
        // 42 and 35 equal Canvas.KEY_STAR and Canvas.KEY_POUND. The star key cycles
        // selectedPotion 0, 1, 2, 0.
        case 42:
            if (selectedPotion==2)
            {
                selectedPotion=0;
            }
            else
            {
                selectedPotion=(byte)(selectedPotion+1);
            }
            break;
        case 35:
            // Potions 0, 1 and 2 pair with countType5, 6 and 7 and with records 98, 99 and 100,
            // whose field 8 is passed to heal. An empty counter returns without effect.
            switch (selectedPotion)
            {
            case 0:
                if (countType5<=0)
                {
                    return;
                }
                player.heal(ResourceLoader.records[98][8]);
                countType5=(byte)(countType5-1);
                break;
            case 1:
                if (countType6<=0)
                {
                    return;
                }
                player.heal(ResourceLoader.records[99][8]);
                countType6=(byte)(countType6-1);
                break;
            case 2:
                if (countType7<=0)
                {
                    return;
                }
                player.heal(ResourceLoader.records[100][8]);
                countType7=(byte)(countType7-1);
                break;
            }
            break;
        }
        // selectedIndex is in 0 to 11 here, so the lookup stays in range.
        cursorX=(short)(88+itemSlotOffsets[selectedIndex][0]);
        cursorY=(short)(110+itemSlotOffsets[selectedIndex][1]);
    }

    /**
     * Moves the cursor over ShopPanel.buttonPositions as a grid three wide, with up and down
     * wrapping within a column and left and right wrapping between the first and last position.
     * selectedIndex must already be a valid position when this is called.
     */
    public static void handleEquipKey(int key)
    {
        tipScrollX=88;
        switch (key)
        {
        case 1:
            if (selectedIndex<=2)
            {
                // Example with nine positions: up from 1 goes to 9-(3-1)=7, the same column in the
                // last row.
                selectedIndex=(byte)(ShopPanel.buttonPositions.length-(3-selectedIndex));
            }
            else
            {
                selectedIndex=(byte)(selectedIndex-3);
            }
            break;
        case 6:
            if (selectedIndex>=ShopPanel.buttonPositions.length-3)
            {
                // Example with nine positions: down from 7 goes to 7-(9-3)=1, back to the top row.
                selectedIndex=(byte)(selectedIndex-(ShopPanel.buttonPositions.length-3));
            }
            else
            {
                selectedIndex=(byte)(selectedIndex+3);
            }
            break;
        case 2:
            if (selectedIndex<=0)
            {
                selectedIndex=(byte)(ShopPanel.buttonPositions.length-1);
            }
            else
            {
                selectedIndex=(byte)(selectedIndex-1);
            }
            break;
        case 5:
            if (selectedIndex>=ShopPanel.buttonPositions.length-1)
            {
                selectedIndex=0;
            }
            else
            {
                selectedIndex=(byte)(selectedIndex+1);
            }
        }
        cursorX=(short)(88+ShopPanel.buttonPositions[selectedIndex][0]);
        cursorY=(short)(110+ShopPanel.buttonPositions[selectedIndex][1]);
    }

    /**
     * The list position under the cursor; it can be at or past getItemCount() because scrolling
     * ignores the item count.
     */
    public static int getCursorIndex()
    {
        return selectedIndex+scrollOffset;
    }

    /**
     * Returns field 7 of the selected entry, the same field useItem stores in equippedIds; needs
     * getCursorIndex() below getItemCount().
     */
    public static int getSelectedItemId()
    {
        return ResourceLoader.records[(Integer)items.elementAt(selectedIndex+scrollOffset)][7];
    }

    /**
     * Joins the three info strings of the selected entry with full-width commas (U+FF0C). The
     * first test means the list has more entries than the cursor index; a cursor on an empty cell
     * gives an empty tip.
     */
    public static void setTipForSelectedItem()
    {
        if ((items.size()>=selectedIndex+scrollOffset+1)&&(items.size()>0))
        {
            tipText=new StringBuffer().append(ResourceLoader.infos[(Integer)items.elementAt(selectedIndex+scrollOffset)][0]).append("\uff0c").toString();
            tipText=new StringBuffer().append(tipText).append(ResourceLoader.infos[(Integer)items.elementAt(selectedIndex+scrollOffset)][1]).append("\uff0c").toString();
            tipText=new StringBuffer().append(tipText).append(ResourceLoader.infos[(Integer)items.elementAt(selectedIndex+scrollOffset)][2]).toString();
        }
        else
        {
            tipText="";
        }
    }

    /**
     * selectedIndex must be a slot 0 to 3 here. An empty slot sets the tip to null, which
     * drawTipText skips.
     */
    public static void setTipForEquipSlot()
    {
        if (equippedIds[selectedIndex]!=-1)
        {
            tipText=new StringBuffer().append(ResourceLoader.infos[equippedIds[selectedIndex]][0]).append("\uff0c").toString();
            tipText=new StringBuffer().append(tipText).append(ResourceLoader.infos[equippedIds[selectedIndex]][1]).append("\uff0c").toString();
            tipText=new StringBuffer().append(tipText).append(ResourceLoader.infos[equippedIds[selectedIndex]][2]).toString();
        }
        else
        {
            tipText=null;
        }
    }

    /**
     * Sets a fixed tip for each selectedIndex 0 to 8 from info records 98, 99, 100, 104, 0, 25,
     * 50, 65 and 80, joined with ASCII commas, unlike the item tips; any other value clears it.
     */
    public static void setTabTip()
    {
        switch (selectedIndex)
        {
        case 0:
            tipText=new StringBuffer().append(ResourceLoader.infos[98][0]).append(",").append(ResourceLoader.infos[98][1]).append(",").append(ResourceLoader.infos[98][2]).toString();
            break;
        case 1:
            tipText=new StringBuffer().append(ResourceLoader.infos[99][0]).append(",").append(ResourceLoader.infos[99][1]).append(",").append(ResourceLoader.infos[99][2]).toString();
            break;
        case 2:
            tipText=new StringBuffer().append(ResourceLoader.infos[100][0]).append(",").append(ResourceLoader.infos[100][1]).append(",").append(ResourceLoader.infos[100][2]).toString();
            break;
        case 3:
            tipText=new StringBuffer().append(ResourceLoader.infos[104][0]).append(",").append(ResourceLoader.infos[104][1]).append(",").append(ResourceLoader.infos[104][2]).toString();
            break;
        case 4:
            tipText=new StringBuffer().append(ResourceLoader.infos[0][0]).append(",").append(ResourceLoader.infos[0][1]).append(",").append(ResourceLoader.infos[0][2]).toString();
            break;
        case 5:
            tipText=new StringBuffer().append(ResourceLoader.infos[25][0]).append(",").append(ResourceLoader.infos[25][1]).append(",").append(ResourceLoader.infos[25][2]).toString();
            break;
        case 6:
            tipText=new StringBuffer().append(ResourceLoader.infos[50][0]).append(",").append(ResourceLoader.infos[50][1]).append(",").append(ResourceLoader.infos[50][2]).toString();
            break;
        case 7:
            tipText=new StringBuffer().append(ResourceLoader.infos[65][0]).append(",").append(ResourceLoader.infos[65][1]).append(",").append(ResourceLoader.infos[65][2]).toString();
            break;
        case 8:
            tipText=new StringBuffer().append(ResourceLoader.infos[80][0]).append(",").append(ResourceLoader.infos[80][1]).append(",").append(ResourceLoader.infos[80][2]).toString();
            break;
        default:
            tipText="";
            break;
        }
    }

    /**
     * Applies list entry index to the player and then removes it. A refused item returns before
     * anything changes, so it stays in the list. Types 0 to 4 equip into a slot and put any
     * current piece back in the list; types 8 to 10 add their fields to player stats with no
     * reversal here; type 11 sets returnToTown; any other type is only removed.
     */
    public static void useItem(int index)
    {
        short itemType=ResourceLoader.records[(Integer)items.elementAt(index)][10];
        if (player.isSwordman)
        {
            if (itemType==1)
            {
                return;
            }
        }
        else if (itemType==0)
        {
            return;
        }
        switch (itemType)
        {
        case 0:
        case 1:
            // Field 14 becomes the skin, and only slot 0 items change it.
            player.skin=ResourceLoader.records[(Integer)items.elementAt(index)][14];
            if (player.isSwordman)
            {
                try
                {
                    // The old effect image is dropped before the new one loads, so a failed load
                    // leaves it null. Example: skin 3 loads /Satt_3.png.
                    player.effectImage=null;
                    player.effectImage=Image.createImage(new StringBuffer().append("/Satt_").append(player.skin).append(".png").toString());
                }
                catch (IOException e)
                {
                }
            }
            // The replaced piece goes back into the list before the new one is stored. It is
            // appended at the end, past the 24 limit for a moment since the used item leaves the
            // list, so index still points at the used item when removeItem runs below.
            if (equippedIds[0]!=-1)
            {
                items.addElement(new Integer(equippedIds[0]));
            }
            equippedIds[0]=(byte)ResourceLoader.records[(Integer)items.elementAt(index)][7];
            break;
        case 2:
            if (equippedIds[1]!=-1)
            {
                items.addElement(new Integer(equippedIds[1]));
            }
            equippedIds[1]=(byte)ResourceLoader.records[(Integer)items.elementAt(index)][7];
            break;
        case 3:
            if (equippedIds[2]!=-1)
            {
                items.addElement(new Integer(equippedIds[2]));
            }
            equippedIds[2]=(byte)ResourceLoader.records[(Integer)items.elementAt(index)][7];
            break;
        case 4:
            if (equippedIds[3]!=-1)
            {
                items.addElement(new Integer(equippedIds[3]));
            }
            equippedIds[3]=(byte)ResourceLoader.records[(Integer)items.elementAt(index)][7];
            break;
        // Types 8, 9 and 10 make the same additions: fields 0 to 6 go to attack, defense, dodge,
        // luck, health, speed and stamina, field 8 to maxHp and field 9 to bonusPoints.
        case 8:
            player.attackPower+=ResourceLoader.records[(Integer)items.elementAt(index)][0];
            player.defensePower+=ResourceLoader.records[(Integer)items.elementAt(index)][1];
            player.dodgeRate+=ResourceLoader.records[(Integer)items.elementAt(index)][2];
            player.luckRate+=ResourceLoader.records[(Integer)items.elementAt(index)][3];
            player.healthBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][4];
            player.speedBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][5];
            player.staminaBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][6];
            player.maxHp+=ResourceLoader.records[(Integer)items.elementAt(index)][8];
            player.bonusPoints+=ResourceLoader.records[(Integer)items.elementAt(index)][9];
            break;
        case 9:
            player.attackPower+=ResourceLoader.records[(Integer)items.elementAt(index)][0];
            player.defensePower+=ResourceLoader.records[(Integer)items.elementAt(index)][1];
            player.dodgeRate+=ResourceLoader.records[(Integer)items.elementAt(index)][2];
            player.luckRate+=ResourceLoader.records[(Integer)items.elementAt(index)][3];
            player.healthBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][4];
            player.speedBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][5];
            player.staminaBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][6];
            player.maxHp+=ResourceLoader.records[(Integer)items.elementAt(index)][8];
            player.bonusPoints+=ResourceLoader.records[(Integer)items.elementAt(index)][9];
            break;
        case 10:
            player.attackPower+=ResourceLoader.records[(Integer)items.elementAt(index)][0];
            player.defensePower+=ResourceLoader.records[(Integer)items.elementAt(index)][1];
            player.dodgeRate+=ResourceLoader.records[(Integer)items.elementAt(index)][2];
            player.luckRate+=ResourceLoader.records[(Integer)items.elementAt(index)][3];
            player.healthBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][4];
            player.speedBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][5];
            player.staminaBonus+=ResourceLoader.records[(Integer)items.elementAt(index)][6];
            player.maxHp+=ResourceLoader.records[(Integer)items.elementAt(index)][8];
            player.bonusPoints+=ResourceLoader.records[(Integer)items.elementAt(index)][9];
            break;
        case 11:
            // Type 11 only sets returnToTown. Every type that gets past the usability check is
            // removed from the list below.
            returnToTown=true;
        }
        // hp is capped at player.getMaxHp() once the change is applied.
        if (player.hp>player.getMaxHp())
        {
            player.hp=player.getMaxHp();
        }
        // Removal comes last because every branch above reads the entry at index.
        removeItem(index);
    }

    /**
     * Moves over the four equipped slots with keys 6 and 1, forward and back with wrap, and
     * unequips the selected slot with -6 or 8; 8 has the value of Canvas.FIRE.
     */
    public static void handleSlotKey(int key)
    {
        tipScrollX=88;
        // Placing the cursor first means that even an early return from the unequip branch leaves
        // it on slot 0.
        if (selectedIndex==0)
        {
            cursorX=(short)(88+equipSlotOffsets[selectedIndex][0]);
            cursorY=(short)(110+equipSlotOffsets[selectedIndex][1]);
        }
        switch (key)
        {
        // Unequipping returns the piece to the list and empties the slot. Slot 0 also resets the
        // skin to 0 and, for a swordman, the effect image. An empty slot, or a full list, returns
        // without change.
        case -6:
        case 8:
            // isFull is tested first because addItem would otherwise drop the piece silently after
            // the slot is cleared.
            if (equippedIds[selectedIndex]==-1 || isFull())
            {
                return;
            }
            // addItem routes by record type, and equipment types go into the list rather than a
            // stack.
            addItem(equippedIds[selectedIndex]);
            equippedIds[selectedIndex]=-1;
            if (selectedIndex==0)
            {
                player.skin=0;
                if (player.isSwordman)
                {
                    try
                    {
                        player.effectImage=null;
                        player.effectImage=Image.createImage("/Satt_0.png");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            // hp is capped at player.getMaxHp() once the slot is empty.
            if (player.hp>player.getMaxHp())
            {
                player.hp=player.getMaxHp();
            }
            break;
        case 6:
            if (selectedIndex>=equipSlotOffsets.length-1)
            {
                selectedIndex=0;
            }
            else
            {
                selectedIndex=(byte)(selectedIndex+1);
            }
            break;
        case 1:
            if (selectedIndex<=0)
            {
                selectedIndex=(byte)(equipSlotOffsets.length-1);
            }
            else
            {
                selectedIndex=(byte)(selectedIndex-1);
            }
        }
        cursorX=(short)(88+equipSlotOffsets[selectedIndex][0]);
        cursorY=(short)(110+equipSlotOffsets[selectedIndex][1]);
    }

    /**
     * Uses the same rule as the start of useItem: a swordman cannot use type 1, and any other
     * player cannot use type 0; all other types pass. index must be a valid list position.
     */
    public static boolean isUsable(int index)
    {
        if (player.isSwordman)
        {
            if (ResourceLoader.records[(Integer)items.elementAt(index)][10]==1)
            {
                return false;
            }
        }
        else if (ResourceLoader.records[(Integer)items.elementAt(index)][10]==0)
        {
            return false;
        }
        return true;
    }

    /**
     * Centres the label on x 88 by subtracting half its width, at y 110.
     */
    public static void drawEmptyMessage(Graphics g,Image[] frameImages)
    {
        SpriteDrawer.drawLabelFrame(g,"Нет оборудования",88-BaseScreen.stringWidth("Нет оборудования")/2,110,frameImages);
    }

    /**
     * slot must be 0 to 3.
     */
    public static boolean isSlotFilled(int slot)
    {
        if (equippedIds[slot]==-1)
        {
            return false;
        }
        return true;
    }

    public static void drawEmptyLoadMessage(Graphics g,Image[] frameImages)
    {
        SpriteDrawer.drawLabelFrame(g,"Нет оборудования для выгрузки",88-BaseScreen.stringWidth("Нет оборудования для выгрузки")/2,110,frameImages);
    }

    /**
     * Places the cursor at an absolute screen position and returns to the top of the list with
     * cell 0 selected.
     */
    public static void resetCursor(int x,int y)
    {
        scrollOffset=0;
        selectedIndex=0;
        cursorX=(short)x;
        cursorY=(short)y;
    }

    static
    {
        // Runs once at class load: four empty slots and no player yet.
        equippedIds=new byte[] {-1,-1,-1,-1};
        player=null;
    }
}
