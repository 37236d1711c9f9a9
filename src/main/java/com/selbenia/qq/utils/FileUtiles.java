package com.selbenia.qq.utils;

import android.os.Environment;

/**
 * Local photo folders, all on the same volume so files can be moved between them by renaming.
 */
public class FileUtiles {

    /**
     * The storage directory is read once, when the class loads.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory() + "/quanquan/photos/";

    /**
     * Each path ends with "/", so a file name can be appended directly.
     */
    public static String DRAFTPATH = ROOT + "draft/";
    public static String AVAPATH = ROOT + "avatar/";
    public static String MAXPATH = ROOT + "max/";
    public static String MINPATH = ROOT + "min/";
}
