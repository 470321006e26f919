/*
 * Common controls for tasks that run as Runnables on their own threads.
 */
package com.evrovan.tts.offline.d;

/**
 * 播放及合成的任务
 */
public interface PlaybackTask extends Runnable {
    void start();
    void stop();
    void pause();
    void resume();
    boolean release();
}
