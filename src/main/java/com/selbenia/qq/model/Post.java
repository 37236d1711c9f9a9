/*
 * Holds one feed post as a mutable bean: sender, type, a mime value, text, place, time and a coin
 * count, plus the likers, comments, photos and recipient ids. The four collections start empty,
 * and their getters hand out the live objects, so callers add to them in place; the two setters
 * replace a list or set outright. equals and hashCode both rest on pid alone, so hash sets and
 * maps treat posts with the same pid as one.
 */
package com.selbenia.qq.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Two posts are equal when they have the same pid; a post without pid equals only itself.
 */
public class Post {

    private String pid;
    private String sender;
    private String type;
    private String mime;
    private String content;
    private String place;
    private long time;
    private int coin;
    private List<String> likers = new ArrayList<>();
    private List<Comment> comments = new ArrayList<>();
    private List<Photo> photos = new ArrayList<>();
    private Set<String> recipients = new HashSet<>();

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getSender() {
        return sender;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public List<String> getLikers() {
        return likers;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public Set<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(Set<String> recipients) {
        this.recipients = recipients;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // A null pid returns false here even against another null-pid post, so only the identity
        // check above can match such a post.
        if (!(o instanceof Post) || pid == null)
            return false;
        return pid.equals(((Post) o).pid);
    }

    @Override
    public int hashCode() {
        // Posts without pid all hash to 0; they share a bucket but, per equals, stay distinct.
        return pid == null ? 0 : pid.hashCode();
    }
}
