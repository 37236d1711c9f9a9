/*
 * Lets a grid move an item between positions and hide one position's item.
 */
package com.selbenia.qq.adapter;

public interface DragGridBaseAdapter {

    public void reorderItems(int oldPosition, int newPosition);

    public void setHideItem(int hidePosition);

}
