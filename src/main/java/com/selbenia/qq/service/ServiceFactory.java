/*
 * Keeps one shared instance per service class in a static map keyed by exact runtime class. put
 * replaces any earlier instance of that class, and create returns null for a class that has none.
 */
package com.selbenia.qq.service;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {

    private static Map<Class,Object> map = new HashMap<>();

    public static void put(Object object){
        map.put(object.getClass(),object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> clazz){
        return (T)map.get(clazz);
    }

    static{
        map.put(UserService.class,new UserService());
        map.put(GroupService.class,new GroupService());
        map.put(SearchService.class,new SearchService());
        map.put(DraftService.class,new DraftService());
    }
}
