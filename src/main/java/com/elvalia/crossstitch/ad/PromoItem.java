/*
 * Adds no state or behaviour; every value goes straight to AdUnit's constructor.
 */
package com.elvalia.crossstitch.ad;

/**
 * An ad for one of the maker's own apps.
 */
public class PromoItem extends AdUnit {

    public PromoItem(String packageName, Integer weight, String title, String description, int image) {
        super(packageName, weight, title, description, image);
    }
}
