package com.elvalia.crossstitch.dao.entity;

/**
 * 十字绣详情
 */
public class Design {
    /**
     * Details of one design. progress has no setter and is set only through the full constructor.
     * price, groupId, sortOrder and rating are nullable. Counts, sizes and times are primitives
     * and default to 0.
     */
    private Long id;

    /**
     * 名字
     */
    private String name;

    private String thumbnail;

    private String pattern;

    private String preview;

    /**
     * columns and rows are separate fields, not derived from pattern, and are set independently.
     */
    private int columns;

    private long createdAt;

    private long updatedAt;

    private int rows;

    private int colorCount;

    private int stitchedCount;

    private int totalStitches;

    private int progress;

    private long lastOpened;

    private int zoom;

    /**
     * 记录打开时的页码
     */
    private int page;

    /**
     * 一些开关状态保存
     */
    private int flags;

    /**
     * A null price is distinct from 0.
     */
    private Integer price;

    private Long groupId;

    private Integer sortOrder;

    private Integer rating;

    private String note;

    public Design() {
    }

    public Design(Long id, String name, String thumbnail, String pattern, String preview, int columns, long createdAt, long updatedAt, int rows, int colorCount, int stitchedCount, int totalStitches, int progress, long lastOpened, int zoom, int page, int flags, Integer price, Long groupId, Integer sortOrder, Integer rating, String note) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
        this.pattern = pattern;
        this.preview = preview;
        this.columns = columns;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.rows = rows;
        this.colorCount = colorCount;
        this.stitchedCount = stitchedCount;
        this.totalStitches = totalStitches;
        this.progress = progress;
        this.lastOpened = lastOpened;
        this.zoom = zoom;
        this.page = page;
        this.flags = flags;
        this.price = price;
        this.groupId = groupId;
        this.sortOrder = sortOrder;
        this.rating = rating;
        this.note = note;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getPreview() {
        return preview;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setColorCount(int colorCount) {
        this.colorCount = colorCount;
    }

    public void setStitchedCount(int stitchedCount) {
        this.stitchedCount = stitchedCount;
    }

    public void setTotalStitches(int totalStitches) {
        this.totalStitches = totalStitches;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Holds several on/off states packed into one int.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setLastOpened(long lastOpened) {
        this.lastOpened = lastOpened;
    }

    public int getColumns() {
        return columns;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public int getRows() {
        return rows;
    }

    public int getColorCount() {
        return colorCount;
    }

    public int getStitchedCount() {
        return stitchedCount;
    }

    public int getTotalStitches() {
        return totalStitches;
    }

    public int getProgress() {
        return progress;
    }

    public long getLastOpened() {
        return lastOpened;
    }

    public int getZoom() {
        return zoom;
    }

    public int getPage() {
        return page;
    }

    public int getFlags() {
        return flags;
    }

    public Integer getPrice() {
        return price;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Integer getRating() {
        return rating;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getNote() {
        return note;
    }
}
