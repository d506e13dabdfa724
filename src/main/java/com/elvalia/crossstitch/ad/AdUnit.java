/*
 * Holds one ad entry as values set once in the constructor and never changed. PromoItem reuses it
 * unchanged, and readers get the values back only through the getters.
 */
package com.elvalia.crossstitch.ad;

/**
 * One ad to show: the advertised app's package and weight, its texts and its picture.
 */
public class AdUnit {

    private final String packageName;
    /**
     * Boxed, so it may be null; nothing here checks or sorts by it.
     */
    private final Integer weight;
    private final String title;
    private final String description;
    private final int image;

    public AdUnit(String packageName, Integer weight, String title, String description, int image) {
        this.packageName = packageName;
        this.weight = weight;
        this.title = title;
        this.description = description;
        this.image = image;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getWeight() {
        return weight;
    }

    /** The picture's drawable id. */
    public int getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
