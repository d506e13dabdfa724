/*
 * Plain holder for a package entry: name, title, weight, image resource id and package name. It
 * also has a debug string and an emptiness test.
 */
package com.elvalia.crossstitch.bean;

import android.text.TextUtils;

public class PackageInfo {
    private String name;
    private String title;
    private int weight;
    private int img;
    private String pkg;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }

    @Override
    public String toString() {
        return "pkg:" + pkg + " img:" + img + " weight:" + weight;
    }

    public boolean isEmpty() {
        // Empty when pkg is null or has zero length, or when img is 0. An entry with a package
        // name but no image id still counts as empty.
        return TextUtils.isEmpty(pkg) || img == 0;
    }
}
