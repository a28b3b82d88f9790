/*
 * Serializable base for stored models. It adds createDate and updateDate columns, which xUtils
 * maps through their @Column names for every subclass table.
 */
package net.bririvan.logistics.base;

import java.io.Serializable;
import java.util.Date;

import org.xutils.db.annotation.Column;

/**
 * 描述：数据模型基类，保存创建和更新时间
 */
public class BaseModel implements Serializable {
    @Column(name = "createDate")
    private Date createDate;//创建时间
    @Column(name = "updateDate")
    private Date updateDate;//更新时间

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
