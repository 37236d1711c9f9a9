package com.selbenia.qq.model;

/**
 * A message about a post. Type 0 is a comment (a reply when recipient is set), 1 a like, 2 a vote,
 * 3 a joined event.
 */
public class Notice {

    private String nid;
    private String sender;
    /**
     * Only 0 to 3 have a meaning in this class's contract.
     */
    private int type;
    /**
     * Set only on a comment that replies to a user. It stays null on a plain comment.
     */
    private String recipient;
    private String master;
    private long time;
    private String comment;
    private String pid;
    private String thumbnail;
    private String post;

    public String getNid() {
        return nid;
    }

    public String getSender() {
        return sender;
    }

    public int getType() {
        return type;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getMaster() {
        return master;
    }

    public long getTime() {
        return time;
    }

    public String getComment() {
        return comment;
    }

    public String getPid() {
        return pid;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getPost() {
        return post;
    }
}
