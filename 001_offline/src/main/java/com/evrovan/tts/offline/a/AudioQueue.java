/*
 * Holds one static, unbounded queue of audio chunks: synthesis offers each chunk, and playback
 * peeks at it, writes it out, then polls it.
 */
package com.evrovan.tts.offline.a;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 保存音频数据的缓存队列
 * 
 */
public class AudioQueue {
    private static LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

    public static void clear() {
        queue.clear();
    }
    
    public static LinkedBlockingQueue<byte[]> getQueue() { return queue; }
}
