/*
 * Plain data holder for one category: a Long id, a name, an Integer uniqueId and an Integer
 * loading value, with only field access and no logic.
 */
package com.elvalia.crossstitch.dao.entity;

/**
 * 分类
 */
public class Category2 {
    /**
     * Category of groups. loading has no setter and is set only through the full constructor.
     */
    private Long id;
    /**
     * 分类名称
     */
    private String name;
    /**
     * 唯一 id
     */
    private Integer uniqueId;
    private Integer loading;

    /**
     * Leaves every field null; loading then stays null for good, because only the four-argument
     * constructor assigns it.
     */
    public Category2() {
    }

    public Category2(Long id, String name, Integer uniqueId, Integer loading) {
        this.id = id;
        this.name = name;
        this.uniqueId = uniqueId;
        this.loading = loading;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Integer uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Integer getLoading() {
        return loading;
    }
}
