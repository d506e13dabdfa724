/*
 * Holds the stored details of one design and has no logic of its own. Its fields are five Strings,
 * int counters and flags, two long time values, a long uniqueId and four boxed fields. Callers
 * fill it either through the full constructor or through the no-argument constructor followed by
 * setters.
 */
package com.elvalia.crossstitch.dao.entity;

/**
 * 十字绣详情
 */
public class Design {
    /**
     * Details of one design. rate has no setter and is set only through the full constructor.
     * firebaseVersion, crossStitchId, shared and removeAd are nullable. Counts, sizes and times are
     * primitives and default to 0.
     */
    private Long id;

    private String pixelsBitmap;

    private String fillBitmap;

    private String positionData;

    private String srcBitmap;

    private int finished;

    /**
     * Two separate long time fields; both default to 0, and the class never derives one from the
     * other.
     */
    private long time;

    private long milliseconds;

    private int price;

    private int enable;

    private int pos;

    private int copyright;

    private int rate;

    /**
     * A primitive long, unlike Group2's Integer uniqueId, so an unset value reads as 0 and cannot
     * be told apart from a real 0.
     */
    private long uniqueId;

    private int width;

    private int height;

    private int colors;

    /**
     * A null firebaseVersion is distinct from 0.
     */
    private Integer firebaseVersion;

    /**
     * Null until setCrossStitchId is called or the full constructor supplies a value.
     */
    private Long crossStitchId;

    private Integer shared;

    private Integer removeAd;

    private String fileBaseData;

    /**
     * Leaves the Strings and boxed fields null and the primitives at 0, and rate keeps that 0 for
     * the object's whole lifetime.
     */
    public Design() {
    }

    /**
     * Takes every column in field order. Null is allowed for firebaseVersion, crossStitchId,
     * shared and removeAd because they are boxed. Passing a null Integer or Long into a primitive
     * parameter throws NullPointerException on unboxing.
     */
    public Design(Long id, String pixelsBitmap, String fillBitmap, String positionData, String srcBitmap, int finished, long time, long milliseconds, int price, int enable, int pos, int copyright, int rate, long uniqueId, int width, int height, int colors, Integer firebaseVersion, Long crossStitchId, Integer shared, Integer removeAd, String fileBaseData) {
        this.id = id;
        this.pixelsBitmap = pixelsBitmap;
        this.fillBitmap = fillBitmap;
        this.positionData = positionData;
        this.srcBitmap = srcBitmap;
        this.finished = finished;
        this.time = time;
        this.milliseconds = milliseconds;
        this.price = price;
        this.enable = enable;
        this.pos = pos;
        this.copyright = copyright;
        this.rate = rate;
        this.uniqueId = uniqueId;
        this.width = width;
        this.height = height;
        this.colors = colors;
        this.firebaseVersion = firebaseVersion;
        this.crossStitchId = crossStitchId;
        this.shared = shared;
        this.removeAd = removeAd;
        this.fileBaseData = fileBaseData;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setFirebaseVersion(Integer firebaseVersion) {
        this.firebaseVersion = firebaseVersion;
    }

    public void setRemoveAd(Integer removeAd) {
        this.removeAd = removeAd;
    }

    public void setShared(Integer shared) {
        this.shared = shared;
    }

    public void setPixelsBitmap(String pixelsBitmap) {
        this.pixelsBitmap = pixelsBitmap;
    }

    public String getPixelsBitmap() {
        return pixelsBitmap;
    }

    public String getFillBitmap() {
        return fillBitmap;
    }

    public void setFillBitmap(String fillBitmap) {
        this.fillBitmap = fillBitmap;
    }

    public void setPositionData(String positionData) {
        this.positionData = positionData;
    }

    public String getPositionData() {
        return positionData;
    }

    public void setSrcBitmap(String srcBitmap) {
        this.srcBitmap = srcBitmap;
    }

    public String getSrcBitmap() {
        return srcBitmap;
    }

    public void setFileBaseData(String fileBaseData) {
        this.fileBaseData = fileBaseData;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public void setCopyright(int copyright) {
        this.copyright = copyright;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setColors(int colors) {
        this.colors = colors;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setMilliseconds(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    public void setUniqueId(long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getFinished() {
        return finished;
    }

    public long getTime() {
        return time;
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    public int getPrice() {
        return price;
    }

    public int getEnable() {
        return enable;
    }

    public int getPos() {
        return pos;
    }

    public int getCopyright() {
        return copyright;
    }

    public int getRate() {
        return rate;
    }

    public long getUniqueId() {
        return uniqueId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColors() {
        return colors;
    }

    /**
     * Returns an Integer; assigning a null result to an int throws NullPointerException, so check
     * it before unboxing.
     */
    public Integer getFirebaseVersion() {
        return firebaseVersion;
    }

    /**
     * May be null, and comparing it with a long unboxes it and throws in that case.
     */
    public Long getCrossStitchId() {
        return crossStitchId;
    }

    public void setCrossStitchId(Long crossStitchId) {
        this.crossStitchId = crossStitchId;
    }

    /**
     * Null unless set, because the field is boxed; callers comparing it with an int must guard
     * against null first.
     */
    public Integer getRemoveAd() {
        return removeAd;
    }

    /**
     * Same null rule as removeAd: the field is boxed, so unset means null rather than 0.
     */
    public Integer getShared() {
        return shared;
    }

    public String getFileBaseData() {
        return fileBaseData;
    }
}
