package com.elvalia.crossstitch.view;

/**
 * Receives the outcome of a purchase, one method per outcome.
 */
public interface OnPurchaseListener {

    void onPurchaseSuccess();

    void onPurchaseFailure();

    void onPurchaseCancel();

    void onPurchaseRestored();
}
