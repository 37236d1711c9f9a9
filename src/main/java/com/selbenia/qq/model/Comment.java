package com.selbenia.qq.model;

/**
 * A comment on post pid; recipient is null unless it replies to another user.
 */
public class Comment {

    /**
     * Has only getters, so every field keeps the value set when the object was filled.
     */
    private String cid;
    private String pid;
    private String sender;
    private String recipient;
    private String content;

    public String getCid() {
        return cid;
    }

    public String getPid() {
        return pid;
    }

    public String getSender() {
        return sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getContent() {
        return content;
    }
}
