package com.elvalia.crossstitch.dao.entity;

/**
 * uniqueId is a primitive and is 0 when unset. shared is an Integer and may be null.
 */
public class Work2 {
    private Long id;
    /**
     * The saved picture
     */
    private String path;
    /**
     * uniqueId of the work
     */
    private long uniqueId;
    /**
     * 作品状态
     */
    private Integer shared;

    public Work2() {
    }

    public Work2(Long id, String path, long uniqueId, Integer shared) {
        this.id = id;
        this.path = path;
        this.uniqueId = uniqueId;
        this.shared = shared;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Integer getShared() {
        return shared;
    }

    public void setShared(Integer shared) {
        this.shared = shared;
    }
}
