/**
 * The power-up chosen for the next game (0 is none). GameScreen.applyShopItem applies it when a
 * level starts and sets it back to 0.
 */
public class Shop {
    public static int selectedItem;
}
