package com.selbenia.qq.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;
import com.selbenia.qq.model.Photo;
import com.selbenia.qq.model.Post;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GsonUtilsTest {

    private final Type postList = new TypeToken<List<Post>>() {}.getType();

    @Test
    public void keepsAListOfPostsUnderAKey() {
        assertNull(GsonUtils.deserialize("posts", postList));

        Post post = new Post();
        post.setPid("5f1a2b3c4d5e6f7a8b9c0d1e");
        post.setContent("今天天气很好");
        Photo photo = new Photo();
        photo.setPid("5f1a2b3c4d5e6f7a8b9c0d1f");
        photo.setLatitude(30.5);
        post.setPhotos(Collections.singletonList(photo));
        post.getLikers().add("13812345678");
        List<Post> posts = new ArrayList<>();
        posts.add(post);
        GsonUtils.serialize("posts", posts);

        List<Post> back = GsonUtils.deserialize("posts", postList);
        assertEquals(posts, back);
        assertEquals("今天天气很好", back.get(0).getContent());
        assertEquals(30.5, back.get(0).getPhotos().get(0).getLatitude(), 0);
        assertEquals(Collections.singletonList("13812345678"), back.get(0).getLikers());
        assertNotNull(back.get(0).getComments());
    }

    @Test
    public void initDropsTheCachedFeedsButKeepsDrafts() {
        GsonUtils.serialize("posts", new ArrayList<Post>());
        GsonUtils.serialize("drafts", new ArrayList<Post>());
        GsonUtils.init();
        assertNull(GsonUtils.deserialize("posts", postList));
        assertNotNull(GsonUtils.deserialize("drafts", postList));
    }
}
