/*
 * Maps a stored share link to a row of the local "share" table through xUtils annotations, with a
 * database-generated row id and the link text.
 */
package net.bririvan.logistics.model;

import net.bririvan.logistics.base.BaseModel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 分享链接
 */
@Table(name = "share")
public class ShareModel extends BaseModel {
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "url")
    private String url;//链接

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
