/*
 * Carries one message entry as a mutable bean: an id, a title, a time kept as unparsed text and a
 * read status, with no validation in any accessor.
 */
package net.bririvan.logistics.model;

/**
 * 消息
 */
public class MessageModel {
    private int messageId;//消息id
    private String title;//标题
    private String time;//时间
    /**
     * Boxed, so it stays null when never set; unboxing it to int without a null check throws
     * NullPointerException.
     */
    private Integer readStatus;//阅读状态 1已读

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Integer getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(Integer readStatus) {
        this.readStatus = readStatus;
    }
}
