/*
 * Holds one freight order as a mutable bean. It keeps the shipper's contact details, origin and
 * destination each as a city plus a detailed address, and cargo type, weight and volume. It also
 * keeps a deposit, a quote, two integer status codes and a comment flag. Weight, volume, time,
 * deposit and quote are all strings, so any arithmetic, comparison or sorting needs parsing by the
 * caller. No accessor validates anything; each reads or writes its field directly, and the list
 * getter returns the stored reference itself.
 */
package net.bririvan.logistics.model;

import java.util.List;

/**
 * 订单
 */
public class OrderModel {
    private int orderId;//订单id
    private String orderNo;//订单号
    private String userName;//货主名称
    private String userImg;//货主头像
    private String userPhone;//货主电话
    private String userRemarks;//货主备注
    private String companyImg;//头像
    private String from;//起点城市
    private String fromDetails;//起点详细地址
    private String to;//终点城市
    private String toDetails;//终点详细地址
    private String cargoType;//货物类型
    /**
     * Kept as text, like volume, deposit and quote; a caller summing or comparing these must parse
     * them first and cope with empty or non-numeric values.
     */
    private String cargoWeight;//货物重量
    private String cargoBulk;//货物体积
    private String time;//时间
    private String deposit;//保证金
    private String offer;//报价
    /**
     * An int that defaults to 0 when never set, so an unset order and one explicitly given code 0
     * look the same.
     */
    private int type;//报价状态
    /**
     * The meaning of each code is not defined in this class; like type, it is only stored and
     * returned.
     */
    private int showCode;//订单状态
    /**
     * An int rather than a boolean; the accessors keep the underscore (getIs_comment,
     * setIs_comment), so the bean property name is is_comment.
     */
    private int is_comment;//是否评论
    /**
     * Null until setPahtList is called, so code that iterates it must check for null first.
     */
    private List<String> pahtList;//已报价的订单id

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImg() {
        return userImg;
    }

    public void setUserImg(String userImg) {
        this.userImg = userImg;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getUserRemarks() {
        return userRemarks;
    }

    public void setUserRemarks(String userRemarks) {
        this.userRemarks = userRemarks;
    }

    public String getCompanyImg() {
        return companyImg;
    }

    public void setCompanyImg(String companyImg) {
        this.companyImg = companyImg;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromDetails() {
        return fromDetails;
    }

    public void setFromDetails(String fromDetails) {
        this.fromDetails = fromDetails;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getToDetails() {
        return toDetails;
    }

    public void setToDetails(String toDetails) {
        this.toDetails = toDetails;
    }

    public String getCargoType() {
        return cargoType;
    }

    public void setCargoType(String cargoType) {
        this.cargoType = cargoType;
    }

    public String getCargoWeight() {
        return cargoWeight;
    }

    public void setCargoWeight(String cargoWeight) {
        this.cargoWeight = cargoWeight;
    }

    public String getCargoBulk() {
        return cargoBulk;
    }

    public void setCargoBulk(String cargoBulk) {
        this.cargoBulk = cargoBulk;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDeposit() {
        return deposit;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public String getOffer() {
        return offer;
    }

    public void setOffer(String offer) {
        this.offer = offer;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getShowCode() {
        return showCode;
    }

    public void setShowCode(int showCode) {
        this.showCode = showCode;
    }

    public int getIs_comment() {
        return is_comment;
    }

    public void setIs_comment(int is_comment) {
        this.is_comment = is_comment;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this order's
     * list.
     */
    public List<String> getPahtList() {
        return pahtList;
    }

    public void setPahtList(List<String> pahtList) {
        this.pahtList = pahtList;
    }
}
