/*
 * Static registry that holds one object per exact runtime class. register replaces any earlier
 * object of that class, and get returns null for a class never registered, including a supertype
 * of a registered object.
 */
package com.selbenia.qq.listener;

import java.util.HashMap;
import java.util.Map;

public class ListenerFactory {
    private static Map<Class, Object> map = new HashMap<>();

    public static <T> T get(Class<T> clazz) {
        return (T)map.get(clazz);
    }

    public static void register(Object object) {
        map.put(object.getClass(), object);
    }
}
