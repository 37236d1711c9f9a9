package com.selbenia.qq.utils;

public class PathUtils {
	/**
	 * Takes the first 8 hex characters as a bucket key.
	 */
	public static String to(String id){
		long key = Long.valueOf(id.substring(0,8),16);
  		// For example, "0000ffff" gives 65535, and the result is 65535%3849 + "/" + 65535%7130.
  		return key%3849 + "/" + key%7130;
	}
}
