/*
 * Keeps, in synthesis order, the byte count of each finished sentence in one static copy-on-write
 * list that the synthesis and playback threads share.
 */
package com.evrovan.tts.offline.a;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 每句话合成出的音频长度（字节）数组，每合成完一句话时追加
 */

public class AudioLengths {
    private static List<Long> lengths = new CopyOnWriteArrayList<Long>();

    public static void clear() {
        lengths.clear();
    }

    public static void add(long size) {
        lengths.add(size);
    }

    public static long get(int index) {
        return lengths.get(index);
    }

    public static int size() {
        return lengths.size();
    }

}
