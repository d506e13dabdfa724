package com.elvalia.crossstitch.dao.entity;

/**
 * timestamp is a primitive and is 0 when unset. status is an Integer and may be null.
 */
public class Work2 {
    private Long id;
    /**
     * 名称
     */
    private String name;
    /**
     * 时间戳
     */
    private long timestamp;
    /**
     * 作品状态
     */
    private Integer status;

    public Work2() {
    }

    public Work2(Long id, String name, long timestamp, Integer status) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
        this.status = status;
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

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
