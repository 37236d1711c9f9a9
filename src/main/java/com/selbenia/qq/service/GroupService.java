/*
 * Reads and writes groups and their memberships through SQLTemplate. The groups table holds id and
 * name, and groups_users_link holds gid and uid pairs. Each query closes its cursor before
 * returning. delete and deleteAll also remove the matching link rows.
 */
package com.selbenia.qq.service;

import android.database.Cursor;

import com.selbenia.qq.model.Group;
import com.selbenia.qq.utils.SQLTemplate;

import java.util.ArrayList;
import java.util.List;

public class GroupService {

    /**
     * Returns null when no row has this id; otherwise returns a group with the first matching
     * row's name.
     */
    public Group get(String id){
        Cursor cursor = SQLTemplate.rawQuery("select * from groups where id = ?",new String[]{id});
        Group group = null;
        if(cursor.moveToFirst()){
            String name = cursor.getString(cursor.getColumnIndex("name"));
            group = new Group();
            group.setGid(id);
            group.setName(name);
        }
        cursor.close();
        return group;
    }

    /**
     * Only the first row with this exact name is read; null is returned when no row matches.
     */
    public Group findByName(String name){
        Cursor cursor = SQLTemplate.rawQuery("select * from groups where name = ?",new String[]{name});
        Group group = null;
        if(cursor.moveToFirst()){
            String id = cursor.getString(cursor.getColumnIndex("id"));
            group = new Group();
            group.setGid(id);
            group.setName(name);
        }
        cursor.close();
        return group;
    }

    public List<Group> list(){
        List<Group> list = new ArrayList<>();
        Cursor cursor = SQLTemplate.rawQuery("select * from groups",null);
        // moveToNext starts before the first row, so this loop reads every row and yields an empty
        // list for an empty table.
        while (cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            Group group = new Group();
            group.setGid(id);
            group.setName(name);
            list.add(group);
        }
        cursor.close();
        return list;
    }

    /**
     * A plain insert with no check for an existing id; what a duplicate does depends on the
     * table's constraints.
     */
    public void save(String id, String name){
        SQLTemplate.execSQL("insert into groups(id,name) values(?,?)",new String[]{id,name});
    }

    public void update(String id, String name){
        SQLTemplate.execSQL("update groups set name = ? where id = ?",new String[]{name,id});
    }

    public void delete(String id){
        SQLTemplate.execSQL("delete from groups where id = ?",new String[]{id});
        SQLTemplate.execSQL("delete from groups_users_link where gid = ?",new String[]{id});
    }

    /**
     * Does not check that the group or user exists, or whether the pair is already linked.
     */
    public void addUser(String gid,String uid){
        SQLTemplate.execSQL("insert into groups_users_link(gid,uid) values(?,?)",new String[]{gid,uid});
    }

    public void removeUser(String gid,String uid){
        SQLTemplate.execSQL("delete from groups_users_link where gid = ? and uid = ?",new String[]{gid,uid});
    }

    public int count(){
        Cursor cursor = SQLTemplate.rawQuery("select count(*) from groups",null);
        int number = 0;
        if(cursor.moveToFirst()){
            number = cursor.getInt(0);
        }
        cursor.close();
        return number;
    }

    /**
     * Counts the link rows for one group, giving 0 when it has none.
     */
    public int countByGid(String gid){
        Cursor cursor = SQLTemplate.rawQuery("select count(*) from groups_users_link where gid = ?",new String[]{gid});
        int num = 0;
        if(cursor.moveToFirst()){
            num = cursor.getInt(0);
        }
        cursor.close();
        return  num;
    }

    public void deleteAll(){
        SQLTemplate.execSQL("delete from groups");
        SQLTemplate.execSQL("delete from groups_users_link");
    }
}
