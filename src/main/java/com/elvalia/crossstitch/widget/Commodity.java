/*
 * Fixed table of the four coin packs, each tying a store SKU to its coin count, drawable, strings
 * and cell id. Enum values are process-wide singletons, so a price set through setPrice on one
 * screen is seen by every later reader of the same constant.
 */
package com.elvalia.crossstitch.widget;

import com.elvalia.crossstitch.R;

/**
 * The coin packs of the store. The price is the store's text, filled in when the SKU details
 * arrive; the view id marks a pack's cell so one click handler can tell them apart.
 */
public enum Commodity {
    /**
     * Coin counts rise 1000, 3000, 6500, 15000; the int arguments after the count are resource
     * ids, stored by the constructor in this order.
     */
    LEVEL1("coins_level1", 1000, R.drawable.ic_coins_level1, R.string.coins_title_1, R.string.coins_msg_1, R.string.coins_discount_1, R.id.commodity_1),
    LEVEL2("coins_level2", 3000, R.drawable.ic_coins_level2, R.string.coins_title_2, R.string.coins_msg_2, R.string.coins_discount_2, R.id.commodity_2),
    LEVEL3("coins_level3", 6500, R.drawable.ic_coins_level3, R.string.coins_title_3, R.string.coins_msg_3, R.string.coins_discount_3, R.id.commodity_3),
    LEVEL4("coins_level4", 15000, R.drawable.ic_coins_level4, R.string.coins_title_4, R.string.coins_msg_4, R.string.coins_discount_4, R.id.commodity_4);

    private final String sku;
    private final int coins;
    private final int levelIcon;
    private final int title;
    private final int message;
    private final int discount;
    private final int viewId;
    /**
     * Null until setPrice is called, so a pack read before the SKU details arrive has no price
     * text.
     */
    private String price;
    private String priceDetail;

    Commodity(String sku, int coins, int levelIcon, int title, int message, int discount, int viewId) {
        this.sku = sku;
        this.coins = coins;
        this.levelIcon = levelIcon;
        this.title = title;
        this.message = message;
        this.discount = discount;
        this.viewId = viewId;
    }

    public String getSku() {
        return sku;
    }

    public int getCoins() {
        return coins;
    }

    public int getLevelIcon() {
        return levelIcon;
    }

    public int getTitle() {
        return title;
    }

    public int getMessage() {
        return message;
    }

    public int getDiscount() {
        return discount;
    }

    public int getViewId() {
        return viewId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /** The currency code of the price. */
    public void setPriceDetail(String priceDetail) {
        this.priceDetail = priceDetail;
    }
}
