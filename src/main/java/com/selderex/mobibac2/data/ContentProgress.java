/*
 * Plain data holder for one content_progress row, built by its DAO through the full constructor
 * and read back through the getters. It holds no logic and checks nothing, so the not-null columns
 * are not enforced here.
 */
package com.selderex.mobibac2.data;

/**
 * Entity mapped to table content_progress: one row per content seen (page, sound or test
 * question) of an imcdoc of a subject. The column order is that of ContentProgressDao.
 */
public class ContentProgress {

    /**
     * Boxed Long, so it can hold null, unlike a primitive.
     */
    private Long id;
    /** Not-null */
    private java.util.Date date;
    /** Not-null */
    private String subjectId;
    /** Not-null */
    private String imcdocId;
    /** Not-null */
    private String contentId;
    /** "page", "sound" or "test" */
    private String contentType;

    public ContentProgress() {
    }

    /**
     * The three String ids share one type, so swapping them still compiles but puts each id in the
     * wrong column; keep to the column order.
     */
    public ContentProgress(Long id, java.util.Date date, String subjectId, String imcdocId, String contentId, String contentType) {
        this.id = id;
        this.date = date;
        this.subjectId = subjectId;
        this.imcdocId = imcdocId;
        this.contentId = contentId;
        this.contentType = contentType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getImcdocId() {
        return imcdocId;
    }

    public void setImcdocId(String imcdocId) {
        this.imcdocId = imcdocId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

}
