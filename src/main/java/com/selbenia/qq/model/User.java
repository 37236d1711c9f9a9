/*
 * A mutable user record with id, username, character, state and type, plus a checked flag that is
 * set and read on its own. Type has a setter but no getter here.
 */
package com.selbenia.qq.model;

public class User {

    private String id;
    private String username;
    private String character;
    private int state;
    private int type;
    /**
     * Independent of the other fields; it starts false until setChecked is called.
     */
    private boolean checked;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
