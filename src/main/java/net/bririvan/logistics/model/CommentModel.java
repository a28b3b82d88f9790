/*
 * Serializable record of one comment: author name and avatar, time and body, plus a company avatar
 * and an order number. Time is kept as preformatted text, not as a date. Being Serializable lets a
 * whole comment be put into an Intent or Bundle.
 */
package net.bririvan.logistics.model;

import java.io.Serializable;

/**
 * 评论
 */
public class CommentModel implements Serializable {
    private String userName;//评论人
    private String userImg;//评论人头像
    private String time;//时间
    private String content;//内容
    private String companyImg;//公司头像
    private String orderNo;//订单号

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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCompanyImg() {
        return companyImg;
    }

    public String getOrderNo() {
        return orderNo;
    }
}
