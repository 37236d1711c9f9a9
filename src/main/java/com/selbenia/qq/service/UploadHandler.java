/*
 * Sends one file over a blocking SocketChannel to a fixed host and port, resuming from an offset
 * that the server chooses. upload writes a header, then reads 8-byte offsets from the server and
 * streams the file from each one. It returns true once an offset equals the file length. The
 * channel field is reopened on each call, so an instance serves one upload at a time.
 */
package com.selbenia.qq.service;

import com.selbenia.qq.utils.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

public class UploadHandler {

    private String host;
    private int port;
    private SocketChannel socketChannel;

    public UploadHandler(String host,int port){
        this.host = host;
        this.port = port;
    }


    public boolean upload(String xid,String pid,File file){
        InetSocketAddress remote = new InetSocketAddress(host,port);
        try {
            socketChannel = SocketChannel.open();
            socketChannel.socket().setKeepAlive(true);
            socketChannel.socket().setTcpNoDelay(true);
            socketChannel.connect(remote);
            if(!socketChannel.socket().isConnected())
                return false;
            // header: xid, pid and the file length
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(32);
            byteBuffer.put(ByteUtils.hexToByte(xid));
            byteBuffer.put(ByteUtils.hexToByte(pid));
            byteBuffer.putLong(file.length());
            ((Buffer) byteBuffer).rewind();
            socketChannel.write(byteBuffer);
            ((Buffer) byteBuffer).clear();
            // the server answers with the offset to continue sending from
            ByteBuffer indexBuffer = ByteBuffer.allocateDirect(8);
            while (true){
                int count = socketChannel.read(indexBuffer);
                // End of stream closes the channel and leaves the loop, so the method returns
                // false.
                if(count == -1) {
                    close();
                    break;
                }
                // A read can deliver fewer than 8 bytes. Reading continues into the same buffer
                // until its position reaches 8, so the offset is never parsed from part of a
                // value.
                if(count == 0 || indexBuffer.position() < 8) continue;
                ((Buffer) indexBuffer).rewind();
                long pos = indexBuffer.getLong();
                ((Buffer) indexBuffer).clear();
                // Example: for a 5000-byte file, an answer of 5000 returns true, while an answer
                // of 2048 sends bytes 2048 to 4999 and then waits for the next offset.
                if(pos == file.length()) {
                    System.out.println("文件已经传完了");
                    close();
                    return true;
                }
                RandomAccessFile accessFile = new RandomAccessFile(file, "r");
                accessFile.seek(pos);
                FileChannel fileChannel = accessFile.getChannel();
                ByteBuffer bufer = ByteBuffer.allocateDirect(1024);
                int length;
                // clear puts the position back at 0 after each chunk, so limit(length) after
                // rewind covers exactly the bytes just read.
                while ((length = fileChannel.read(bufer)) != -1){
                    ((Buffer) bufer).rewind();
                    ((Buffer) bufer).limit(length);
                    socketChannel.write(bufer);
                    ((Buffer) bufer).clear();
                }
                accessFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void close(){
        try {
            socketChannel.close();
            System.out.println("关闭连接");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
