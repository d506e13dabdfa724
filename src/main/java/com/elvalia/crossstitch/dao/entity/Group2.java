/*
 * Plain data holder for one group: a Long id, name and cover strings, int price, size and enabled
 * values, and three nullable Integer fields: uniqueId, firebaseVersion and date. Every field has a
 * getter and a setter, and toString is the only method with any logic.
 */
package com.elvalia.crossstitch.dao.entity;

/**
 * 分类下的子组
 */
public class Group2 {

    private Long id;
    /**
     * group name
     */
    private String name;
    /**
     * 封面图
     */
    private String cover;
    /**
     * 购买价格
     */
    private int price;
    /**
     * 图片数量
     */
    private int size;
    /**
     * 是否启用
     */
    private int enabled;
    /**
     * 唯一 id
     */
    private Integer uniqueId;
    /**
     * Firebase 版本整数
     */
    private Integer firebaseVersion;
    /**
     * Release day, as a DayUtils day index
     */
    private Integer date;

    /**
     * Leaves the strings and Integer fields null and the ints at 0.
     */
    public Group2() {
    }

    /**
     * Assigns all nine fields in declaration order; nulls are accepted for the String and boxed
     * parameters.
     */
    public Group2(Long id, String name, String cover, int price, int size, int enabled, Integer uniqueId, Integer firebaseVersion, Integer date) {
        this.id = id;
        this.name = name;
        this.cover = cover;
        this.price = price;
        this.size = size;
        this.enabled = enabled;
        this.uniqueId = uniqueId;
        this.firebaseVersion = firebaseVersion;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * price, size and enabled are plain ints, so they can never be null and default to 0.
     */
    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    /**
     * An Integer, not an int: an unset uniqueId is null, so unboxing it straight into an int
     * throws NullPointerException.
     */
    public Integer getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Integer uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Integer getFirebaseVersion() {
        return firebaseVersion;
    }

    public void setFirebaseVersion(Integer firebaseVersion) {
        this.firebaseVersion = firebaseVersion;
    }

    /**
     * Returns null when no day has been set, so callers doing day arithmetic must check it first.
     */
    public Integer getDate() {
        return date;
    }

    public void setDate(Integer date) {
        this.date = date;
    }

    /**
     * String concatenation renders null fields as the text null, so an unset name prints as
     * name='null'.
     */
    @Override
    public String toString() {
        // Prints with the label "Group" and shows enabled as "enable". date is not included.
        return "Group{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", cover='" + cover + '\'' +
                ", price=" + price +
                ", size=" + size +
                ", enable=" + enabled +
                ", uniqueId=" + uniqueId +
                ", firebaseVersion=" + firebaseVersion +
                '}';
    }
}
