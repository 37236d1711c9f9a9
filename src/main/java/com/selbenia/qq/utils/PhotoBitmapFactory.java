/*
 * A process-wide synchronized Hashtable of bitmaps keyed by string. remove recycles the bitmap
 * before dropping it, whereas popAll only clears references and requests garbage collection.
 */
package com.selbenia.qq.utils;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Map;

public class PhotoBitmapFactory {

	private static Map<String, Bitmap> map = new Hashtable<>();

	public static void put(String t,Bitmap bitmap){
		map.put(t,bitmap);
	}
	public static Bitmap get(String t){
		return map.get(t);
	}
	public static void remove(String t){
        map.get(t).recycle();
		map.remove(t);
	}

    public static void popAll(){
        map.clear();
        System.gc();
    }
}
