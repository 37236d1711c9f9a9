package com.selbenia.qq.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

    private static Post post(String pid) {
        Post post = new Post();
        post.setPid(pid);
        return post;
    }

    @Test
    public void aPostFromAnotherListIsFoundByItsPid() {
        List<Post> feed = new ArrayList<>();
        feed.add(new Profile());
        feed.add(post("a1"));
        feed.add(post("b2"));

        assertEquals(2, feed.indexOf(post("b2")));
        assertEquals(-1, feed.indexOf(post("c3")));
        assertEquals(-1, feed.indexOf(new Post()));
        feed.remove(post("a1"));
        assertEquals(2, feed.size());
        assertEquals(0, feed.indexOf(feed.get(0)));
    }
}
