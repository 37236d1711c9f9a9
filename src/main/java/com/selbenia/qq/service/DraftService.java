/*
 * Keeps Post drafts in an in-memory list, which is loaded once from the "drafts" entry through
 * GsonUtils. Each save, delete and clean writes the whole list back, so the stored copy matches
 * the list after every change made through this class.
 */
package com.selbenia.qq.service;

import com.google.gson.reflect.TypeToken;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class DraftService {

    private List<Post> posts;

    public DraftService(){
        // If deserialize returns null, an empty list is used instead, so posts is never null after
        // construction.
        posts = GsonUtils.deserialize("drafts",new TypeToken<List<Post>>(){}.getType());
        if(posts == null)
            posts = new ArrayList<>();
    }

    public int count(){
        return posts.size();
    }

    /**
     * Returns the internal list itself, so changes made by callers are stored only on the next
     * save, delete or clean.
     */
    public List<Post> list(){
        return posts;
    }

    /**
     * Drops the first draft with the same pid and then inserts at index 0, so the newest draft
     * comes first and its pid is listed once.
     */
    public void save(Post post){
        for(int i = 0; i < posts.size(); i ++){
            if(posts.get(i).getPid().equals(post.getPid())){
                posts.remove(i);
                break;
            }
        }
        posts.add(0,post);
        GsonUtils.serialize("drafts",posts);
    }

    public void delete(String pid){
        for(int i = 0; i < posts.size(); i ++){
            Post post = posts.get(i);
            if(post.getPid().equals(pid)){
                posts.remove(i);
                break;
            }
        }
        GsonUtils.serialize("drafts",posts);
    }

    public void clean(){
        posts.clear();
        GsonUtils.serialize("drafts",posts);
    }
}
