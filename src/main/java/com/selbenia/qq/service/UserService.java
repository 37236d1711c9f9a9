/*
 * Serves users from the users table and keeps the signed-in user as a separate object. An LruCache
 * keeps up to 100 looked-up users. get checks the signed-in user, then the cache, then the table.
 * For an unknown id it returns a placeholder and asks the server for the details, which are stored
 * when the reply arrives. Every write evicts the id from the cache first, so the next get rereads
 * the row. init must run before that server path is reached, because it sets httpRequest.
 * synchronize builds users from the phone's contacts.
 */
package com.selbenia.qq.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.CONSTANT.CONSTANT;
import com.selbenia.qq.model.User;
import com.selbenia.qq.utils.CharacterParser;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.SQLTemplate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserService {

    /**
     * The signed-in user, created empty and filled by init; get returns it for its own id instead
     * of a table row.
     */
    private User user;
    private HttpRequest httpRequest;
    private LruCache<String,User> userCache;
    private static CharacterParser characterParser = CharacterParser.getInstance();

    public UserService(){
        userCache = new LruCache<>(100);
        user = new User();
    }

    /**
     * The username is set to a fixed display label instead of a stored name.
     */
    public void init(String id, int state, HttpRequest httpRequest){
        Log.d("UserService",id + " " + state);
        user.setId(id);
        user.setUsername("我");
        user.setState(state);
        this.httpRequest = httpRequest;
    }

    /**
     * get never returns null, because an unknown id yields a placeholder whose username is the id.
     */
    public String getUsername(String id){
        if(id.equals(user.getId()))
            return user.getUsername();
        else
            return get(id).getUsername();
    }

    public User get(String id) {
        User user;
        if(id.equals(this.user.getId()))
            user = this.user;
        else {
            user = userCache.get(id);
            // On a cache miss the row is read and cached. A missing row is not cached, so each
            // later call queries the table and posts to the server again until a reply saves the
            // user.
            if (user == null) {
                Cursor cursor = SQLTemplate.rawQuery("select * from users where id = ?", new String[]{id});
                if (cursor.moveToFirst()) {
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String character = cursor.getString(cursor.getColumnIndex("character"));
                    int state = cursor.getInt(cursor.getColumnIndex("state"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    user = new User();
                    user.setId(id);
                    user.setCharacter(character);
                    user.setState(state);
                    user.setUsername(username);
                    user.setType(type);
                    userCache.put(id,user);
                }
                cursor.close();
                // This placeholder is returned at once; the real name reaches the cache only when
                // getPublicor's reply arrives.
                if(user == null){
                    user = new User();
                    user.setId(id);
                    user.setUsername(id);
                    getPublicor(id);
                }
            }
        }
        return user;
    }

    /**
     * Checks only the cache and the table, so unlike get it does not count the signed-in user
     * unless a row or cache entry holds that id.
     */
    public boolean checkUserExist(String id){
        boolean isExist = false;
        User user = userCache.get(id);
        if(user == null){
            Cursor cursor = SQLTemplate.rawQuery("select * from users where id = ?",new String[]{id});
            if(cursor.moveToFirst())
                isExist = true;
            cursor.close();
        }else{
            isExist = true;
        }
        return isExist;
    }

    public List<User> list(){
        List<User> list = new ArrayList<>();
        // type = 0 keeps contact rows and leaves out rows saved with another type, such as those
        // that getPublicor may store.
        Cursor cursor = SQLTemplate.rawQuery("select * from users where type = 0 order by character,username",null);
        while (cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String character = cursor.getString(cursor.getColumnIndex("character"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            User user = new User();
            user.setId(id);
            user.setUsername(username);
            user.setCharacter(character);
            user.setState(state);
            list.add(user);
        }
        cursor.close();
        return list;
    }

    /**
     * Selects state 0 rows, while listInstalled takes every other state; both sort by index
     * letter, then name.
     */
    public List<User> listNotInstalled(){
        List<User> list = new ArrayList<>();
        Cursor cursor = SQLTemplate.rawQuery("select * from users where state = 0 and type = 0 order by character,username",null);
        while (cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String character = cursor.getString(cursor.getColumnIndex("character"));
            User user = new User();
            user.setId(id);
            user.setUsername(username);
            user.setCharacter(character);
            user.setState(0);
            list.add(user);
        }
        cursor.close();
        return list;
    }

    public List<User> listInstalled(){
        List<User> list = new ArrayList<>();
        Cursor cursor = SQLTemplate.rawQuery("select * from users where state != 0 and type = 0 order by character,username",null);
        while (cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String character = cursor.getString(cursor.getColumnIndex("character"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            User user = new User();
            user.setId(id);
            user.setUsername(username);
            user.setCharacter(character);
            user.setState(state);
            list.add(user);
        }
        cursor.close();
        return list;
    }

    /**
     * The phone value becomes the row id. The cached copy is evicted before the insert, and an
     * existing id is not checked here.
     */
    public void save(String phone, String username, String character,int state,int type){
        userCache.remove(phone);
        SQLTemplate.execSQL("insert into users(id,username,character,state,type) values(?,?,?,?,?)",new Object[]{phone,username,character,state,type});
    }

    public void update(String phone, String username, String character){
        userCache.remove(phone);
        SQLTemplate.execSQL("update users set username = ?,character = ? where id = ?", new String[]{username, character, phone});
    }

    public void updateState(String id,int state){
        userCache.remove(id);
        SQLTemplate.execSQL("update users set state = ? where id = ?",new Object[]{state,id});
    }

    public void delete(String id){
        userCache.remove(id);
        SQLTemplate.execSQL("delete from users where id = ?",new String[]{id});
        SQLTemplate.execSQL("delete from groups_users_link where uid = ?",new String[]{id});
    }

    public List<User> findByGroup(String gid){
        List<User> list = new ArrayList<>();
        // The join drops links whose uid has no users row, and unlike list this query does not
        // filter on type.
        Cursor cursor = SQLTemplate.rawQuery("select u.* from users u,groups_users_link l where u.id = l.uid and l.gid = ? order by u.character,username",new String[]{gid});
        while (cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String character = cursor.getString(cursor.getColumnIndex("character"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            User user = new User();
            user.setId(id);
            user.setUsername(username);
            user.setCharacter(character);
            user.setState(state);
            list.add(user);
        }
        cursor.close();
        return list;
    }

    public int count(){
        Cursor cursor = SQLTemplate.rawQuery("select count(*) from users where type = 0",null);
        int number = 0;
        if(cursor.moveToFirst()){
            number = cursor.getInt(0);
        }
        cursor.close();
        return number;
    }

    /**
     * Clears users only; groups_users_link rows stay in place.
     */
    public void deleteAll(){
        userCache.evictAll();
        SQLTemplate.execSQL("delete from users");
    }

    /**
     * Reads contacts, taking column 1 of CONSTANT.PHONE_PROJECTION as the number and column 0 as
     * the name. Returns null when the query gives no cursor. Nothing here writes the list to the
     * table.
     */
    public List<User> synchronize(Context context,String self){
        List<User> userList = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,CONSTANT.PHONE_PROJECTION, null, null, null);
        if (phoneCursor != null) {
            userList = new ArrayList<>();
            List<String> phoneList = new ArrayList<>();
            while (phoneCursor.moveToNext()) {
                User user = new User();
                String phoneNumber = phoneCursor.getString(1);
                if (TextUtils.isEmpty(phoneNumber))
                    continue;
                // Spaces are removed before the self, format and duplicate checks, so a number
                // written in groups of digits matches its unspaced form.
                phoneNumber = phoneNumber.replaceAll("\\s*", "");
                if(phoneNumber.equals(self))
                    continue;
                // Only 11 digits starting with 1 are accepted; the ^ and $ anchors make find match
                // the whole string.
                Pattern p = Pattern.compile("^1\\d{10}$");
                Matcher m = p.matcher(phoneNumber);
                if(!m.find())
                    continue;
                // The first contact seen for each number is kept, and later contacts with the same
                // number are skipped.
                if(phoneList.contains(phoneNumber))
                    continue;
                String contactName = phoneCursor.getString(0);
                user.setId(phoneNumber);
                user.setUsername(contactName);
                // The first letter of the name's spelling, uppercased, becomes the index letter;
                // anything outside A to Z is grouped under #.
                String character = characterParser.getSpelling(contactName).substring(0, 1).toUpperCase();
                if (character.matches("[A-Z]"))
                    user.setCharacter(character);
                else
                    user.setCharacter("#");
                user.setState(0);
                userList.add(user);
                phoneList.add(phoneNumber);
            }
            phoneCursor.close();
        }
        return userList;
    }

    public List<String> listPhone(){
        List<String> list = new ArrayList<>();
        Cursor cursor = SQLTemplate.rawQuery("select * from users where type = 0 order by character,username",null);
        while (cursor.moveToNext()){
            String id = cursor.getString(cursor.getColumnIndex("id"));
            list.add(id);
        }
        cursor.close();
        return list;
    }

    /**
     * Posts the pid to the server. On reply it saves a row with state 2 if none exists, then
     * caches a user with the returned name.
     */
    private void getPublicor(final String pid){
        httpRequest.post(App.HOST + "/publicor/get", ImmutableMap.of("pid", pid), new ObjectListener<Map>() {
            @Override
            public void onResponse(Map response) {
                final String username = response.get("name").toString();
                // Map values may arrive as doubles, such as 1.0; formatting with pattern "0" gives
                // "1" before parseInt.
                final int type = Integer.parseInt(new DecimalFormat("0").format(response.get("type")));
                // Locks on the pid String object, so the check and the save are not interleaved
                // with another reply for the same object.
                synchronized (pid){
                    if(!checkUserExist(pid)){
                        save(pid,username,"",2,type);
                    }
                }
                // This cached entry has no character or type, and get returns it as is until a
                // write evicts it.
                User user = new User();
                user.setId(pid);
                user.setState(2);
                user.setUsername(username);
                userCache.put(pid,user);
            }
        }, false);
    }

}
