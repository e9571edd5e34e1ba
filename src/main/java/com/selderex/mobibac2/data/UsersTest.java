/*
 * Plain data holder for one users_test row, built by its DAO and read by code that sums scores. It
 * has no logic or checks, and its three int columns default to 0 when the empty constructor is
 * used.
 */
package com.selderex.mobibac2.data;

/**
 * Entity mapped to table users_test: the score of one test question of an imcdoc of a subject.
 * The column order is that of UsersTestDao.
 */
public class UsersTest {

    /**
     * Boxed Long, so it can be null, unlike the primitive columns.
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
    /** Weight of the score; TestBilanFragment stores the number of tests here. */
    private int coefficient;
    /**
     * retrieveMarkFromDb in AndroidUtils adds up point and maximum over all rows of an imcdoc and
     * scales the sum to the maximum score. A row with maximum 0 therefore adds nothing to the
     * denominator.
     */
    private int point;
    private int maximum;

    public UsersTest() {
    }

    /**
     * Both the three String ids and the three ints share a type, so swapped arguments compile but
     * fill the wrong columns; follow the column order.
     */
    public UsersTest(Long id, java.util.Date date, String subjectId, String imcdocId, String contentId, int coefficient, int point, int maximum) {
        this.id = id;
        this.date = date;
        this.subjectId = subjectId;
        this.imcdocId = imcdocId;
        this.contentId = contentId;
        this.coefficient = coefficient;
        this.point = point;
        this.maximum = maximum;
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

    public int getCoefficient() {
        return coefficient;
    }

    public void setCoefficient(int coefficient) {
        this.coefficient = coefficient;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

}
