/*
 * Holds the text of one announcement in a single mutable field.
 */
package net.bririvan.logistics.model;

/**
 * 公告
 */
public class BroadcastMessageModel {
    private String content;//内容

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
