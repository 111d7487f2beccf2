/*
 * Static shop logic over EquipPanel's selection and inventory. drawShop loads and centres the
 * panel image, purchaseItem charges the player for the selected slot, and sellItem credits the
 * selected item's price and then removes it. The static player must be set before buying or
 * selling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel {
	private static Image shopImage = null;
	public static Fighter player;
	public static final byte[][] buttonPositions = new byte[][]{{-75, -40}, {-54, -40}, {-33, -40}, {-75, -18}, {-54, -18}, {-33, -18}, {-75, 4}, {-54, 4}, {-33, 4}, {-75, 26}, {-54, 26}, {-33, 26}};

	public static void drawShop(Graphics g) {
		if (shopImage == null) {
			try {
				shopImage = Image.createImage("/shoppanel.png");
			} catch (Exception e) {
				System.out.println("exception at CShop");
			}
		}

		// Anchor 3 is HCENTER|VCENTER, so (88, 110) centres the image on the 176x220 screen.
		g.drawImage(shopImage, 88, 110, 3);
		EquipPanel.drawItemsOnly(g);
	}

	public static void unloadShop() {
		shopImage = null;
	}

	/**
	 * Returns 0 when the stack or bag is full, 1 when gold is short, and 2 on success or for any
	 * index outside 0 to 8. Column 13 of a ResourceLoader record serves as the price.
	 */
	public static int purchaseItem() {
		switch (EquipPanel.selectedIndex) {
			// Slots 0 to 2 are counters capped at 99, priced from records 98, 99 and 100.
			case 0:
				if (EquipPanel.countType5 >= 99) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[98][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[98][13]);
				++EquipPanel.countType5;
				break;
			case 1:
				if (EquipPanel.countType6 >= 99) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[99][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[99][13]);
				++EquipPanel.countType6;
				break;
			case 2:
				if (EquipPanel.countType7 >= 99) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[100][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[100][13]);
				++EquipPanel.countType7;
				break;
			// Slots 3 to 8 each add one item, with the bag limited to 24; e.g. slot 4 costs
			// records[0][13] and adds item 0.
			case 3:
				if (EquipPanel.getItemCount() >= 24) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[104][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[104][13]);
				EquipPanel.addItem(104);
				break;
			case 4:
				if (EquipPanel.getItemCount() >= 24) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[0][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[0][13]);
				EquipPanel.addItem(0);
				break;
			case 5:
				if (EquipPanel.getItemCount() >= 24) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[25][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[25][13]);
				EquipPanel.addItem(25);
				break;
			case 6:
				if (EquipPanel.getItemCount() >= 24) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[50][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[50][13]);
				EquipPanel.addItem(50);
				break;
			case 7:
				if (EquipPanel.getItemCount() >= 24) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[65][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[65][13]);
				EquipPanel.addItem(65);
				break;
			case 8:
				if (EquipPanel.getItemCount() >= 24) {
					return 0;
				}

				if (player.getGold() < ResourceLoader.records[80][13]) {
					return 1;
				}

				player.addGold(-ResourceLoader.records[80][13]);
				EquipPanel.addItem(80);
		}

		return 2;
	}

	public static void sellItem() {
		// The price is read while the item is still in place, so the gold goes in before the
		// removal.
		player.addGold(EquipPanel.getSelectedPrice());
		EquipPanel.removeItem(EquipPanel.getCursorIndex());
	}
}
