/*
 * Runs as a background thread that uploads raw files from the draft directory through
 * UploadHandler, one queue entry at a time. put renames a file set to its attachment id and
 * enqueues "pid,aid". run first enqueues bare ids for raw files already on disk, then takes
 * entries until interrupted. The shared cache counts the uploads still pending for each pid, and
 * the entry that takes a count from 1 to 0 sends the commit request for that post.
 */
package com.selbenia.qq.service;

import android.content.Context;
import android.util.Log;

import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class FileService extends Thread {

    private String tag = "FileService";
    private UploadHandler uploadHandler;
    /**
     * Bounded to 1000 entries; put blocks while the queue is full.
     */
    private BlockingQueue<String> queue = new ArrayBlockingQueue<>(1000);
    /**
     * Pending upload count per pid. Every access synchronizes on the map, because put can be
     * called from threads other than this one.
     */
    private Map<String,Integer> cache = new HashMap<>();
    private HttpRequest httpRequest;
    private App app;

    public FileService(Context context){
        httpRequest = new HttpRequest(context);
        uploadHandler = new UploadHandler(App.FILE_HOST,App.File_PORT);
        app = App.get();
    }

    public void run(){
        Log.d(tag,"线程启动");
        File directory = new File(FileUtiles.DRAFTPATH);
        if(!directory.exists())
            directory.mkdirs();
        File[] files = directory.listFiles();
        try {
            for (File file : files) {
                String name = file.getName();
                Log.d(tag,name);
                // Only names ending in raw and longer than 20 characters are taken, and the last 4
                // characters are cut off. For example, a 36-character id plus ".raw" is 40
                // characters and becomes the 36-character id.
                if(name.endsWith("raw") && name.length() > 20){
                    queue.put(name.substring(0,name.length() -4));
                }
            }
            while(true) {
                String id = queue.take();
                updload(id);
            }
        } catch (InterruptedException e) {
            Log.d(tag,e.getMessage());
        }finally {
            Log.d(tag,"线程结束");
        }
    }

    public void put(String pid,String fid, String aid){
        Log.d(tag,"发消息：" + fid + "\t" + aid);
        File max = new File(FileUtiles.DRAFTPATH + fid +".max");
        File min = new File(FileUtiles.DRAFTPATH + fid +".min");
        File raw = new File(FileUtiles.DRAFTPATH + fid +".raw");
        max.renameTo(new File(FileUtiles.MAXPATH  + aid));
        min.renameTo(new File(FileUtiles.MINPATH  + aid));
        try {
            // The count and queue entry are added only when the raw file exists and its rename
            // succeeds. The max and min files are moved to their aid names either way.
            if (raw.exists() && raw.renameTo(new File(FileUtiles.DRAFTPATH + aid + ".raw"))) {
                synchronized (cache) {
                    if(cache.containsKey(pid)){
                        cache.put(pid,cache.get(pid) + 1);
                    }else{
                        cache.put(pid,1);
                    }
                }
                queue.put(pid + "," + aid);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void updload(String id){
        Log.d(tag,"上传文件:" + id);
        // Entries are "pid,aid", or a bare "aid" for a raw file left from an earlier run, whose post
        // was already committed.
        String[] array = id.split(",");
        String pid = array[0];
        String aid = array[array.length - 1];
        File file = new File(FileUtiles.DRAFTPATH + aid + ".raw");
        boolean result = uploadHandler.upload(app.getXid(),aid,file);
        if(result)
            file.delete();
        if(array.length == 1)
            return;
        synchronized (cache) {
            int num = cache.get(pid);
            if(num == 1) {
                cache.remove(pid);
                Log.d(tag, "全部上传完成");
                httpRequest.post(App.HOST + "/post/commit", ImmutableMap.of("pid", pid), new ObjectListener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                    }
                });
            }else{
                cache.put(pid,num - 1);
            }
        }
    }
}
