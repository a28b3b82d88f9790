/*
 * Maps one freight route to a row of the local "path" table through xUtils column annotations. A
 * row holds origin, destination, estimated time, and heavy and light cargo prices, tied to a route
 * id and a company id. Prices and time are strings, and the class is Serializable, so instances
 * can be written with Java serialization.
 */
package net.bririvan.logistics.model;

import java.io.Serializable;

import net.bririvan.logistics.base.BaseModel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 线路
 */
@Table(name = "path")
public class PathModel extends BaseModel implements Serializable {
    /**
     * Local row key generated by the database on insert; it has no accessor and is separate from
     * pathId, which carries the route id.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "pathId")
    private int pathId;//线路id
    @Column(name = "companyId")
    private int companyId;//公司id
    /**
     * The Java field from is stored in column from_city, and to in to_city, so queries against the
     * table must use the column names, not the field names.
     */
    @Column(name = "from_city")
    private String from;//起点
    @Column(name = "to_city")
    private String to;//终点
    @Column(name = "time")
    private String time;//预计时间
    @Column(name = "price")
    private String price;//重货价格
    @Column(name = "gently")
    private String gently;//轻货价格

    public int getPathId() {
        return pathId;
    }

    public void setPathId(int pathId) {
        this.pathId = pathId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getGently() {
        return gently;
    }

    public void setGently(String gently) {
        this.gently = gently;
    }
}
