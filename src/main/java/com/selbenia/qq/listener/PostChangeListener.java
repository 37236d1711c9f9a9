/*
 * Callback for changes to posts: delete, insert one post or many, append, refresh and update. The
 * click listeners here call updatePost after changing a post.
 */
package com.selbenia.qq.listener;

import com.selbenia.qq.model.Post;

import java.util.List;

public interface PostChangeListener {
    void delete(Post post);

    void insertPost(List<Post> posts);

    void insertPost(Post post);

    void appendPost(List<Post> posts);

    void refreshView();
    
    void updatePost(Post post);
}
