/*
 * Holds one whole-vehicle dispatch entry as a mutable bean: a company id, name, image, address,
 * phone, plate number, remark, type and a list of routes. Every scalar value is a string,
 * including the company id, and no accessor validates its input. Each field is read and written
 * directly, except the company id.
 */
package net.bririvan.logistics.model;

import java.util.List;

/**
 * 整车调度
 */
public class ZhengCheDiaoDuModel {
    /**
     * Write-only: there is a setter but no getter, so the id cannot be read back through this
     * class.
     */
    private String companyId;//公司id
    private String name;//名称
    private String img;//头像
    private String address;//地址
    private String phone;//电话
    private String platenum;//车牌号
    private String remark;//备注
    private String type;//类型
    /**
     * Null until set; getPahtList returns the stored list itself rather than a copy.
     */
    private List<String> pahtList;//线路

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPlatenum() {
        return platenum;
    }

    public void setPlatenum(String platenum) {
        this.platenum = platenum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<String> getPahtList() {
        return pahtList;
    }

    public void setPahtList(List<String> pahtList) {
        this.pahtList = pahtList;
    }
}
