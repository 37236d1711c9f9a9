/*
 * Stores and reads search history in the search table, where type groups the entries and content
 * holds each entry.
 */
package com.selbenia.qq.service;

import android.database.Cursor;

import com.selbenia.qq.utils.SQLTemplate;

import java.util.ArrayList;

public class SearchService {

    /**
     * Returns every content value of the given type, or an empty list when there are none.
     */
    public ArrayList<String> queryTag(String type){
        ArrayList<String> tags = new ArrayList<>();
        Cursor cursor = SQLTemplate.rawQuery("select * from search where type = ?",new String[]{type});
        while (cursor.moveToNext()){
            String tag = cursor.getString(cursor.getColumnIndex("content"));
            tags.add(tag);
        }
        cursor.close();
        return tags;
    }

    public void insertTag(String type,String tag){
        SQLTemplate.execSQL("insert into search(type,content) values(?,?)",new String[]{type,tag});
    }

    /**
     * True when at least one row matches both type and content; insertTag itself does not check
     * for duplicates.
     */
    public boolean findByTypeAndContent(String type,String content){
        Cursor cursor = SQLTemplate.rawQuery("select * from search where type = ? and content = ?",new String[]{type,content});
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }
}
