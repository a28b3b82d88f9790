/*
 * Holds one home-page filter option as a plain bean: an integer id and a display name, both set
 * and read through accessors with no checks.
 */
package net.bririvan.logistics.model;

/**
 * 首页筛选条件
 */
public class IndexSearchModel {
    private int searchId;//条件id
    private String searchName;//条件名称

    public int getSearchId() {
        return searchId;
    }

    public void setSearchId(int searchId) {
        this.searchId = searchId;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }
}
