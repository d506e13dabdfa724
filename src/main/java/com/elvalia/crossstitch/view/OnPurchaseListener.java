package com.elvalia.crossstitch.view;

/**
 * Receives the choice made in an offer dialog, one method per button.
 */
public interface OnPurchaseListener {

    void onAddCoins();

    void onFreeOption();

    void onPayWithCoins();

    void onSubscribe();
}
