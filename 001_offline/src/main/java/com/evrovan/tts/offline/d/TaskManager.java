/*
 * Runs playback tasks on a fixed pool of two threads and keeps them in a list, so each control
 * call reaches every submitted task in submission order. init must be called before submit,
 * because submit uses the executor directly.
 */
package com.evrovan.tts.offline.d;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 管理播放及合成任务的任务管理器
 */
public class TaskManager {

    private ExecutorService executor = null;
    private List<PlaybackTask> tasks = new CopyOnWriteArrayList<>();

    /**
     * 启动线程池
     */
    public void init() {
        if (executor == null || executor.isTerminated()) {
            // Each task's run blocks in its looper, so with two threads a third submitted task
            // waits in the pool's queue until one ends.
            executor = Executors.newFixedThreadPool(2);// 2个线程
        }
    }

    /**
     * 新增任务，放入线程池
     */
    public void submit(PlaybackTask task) {
        if (null == task) {
            return;
        }
        tasks.add(task);
        // The task is listed before it executes, so control calls can reach it early; they wait
        // for its handler.
        executor.execute(task);
    }

    public void pauseAll() {
        for (PlaybackTask pt : tasks) {
            pt.pause();
        }
    }

    public void stopAll() {
        for (PlaybackTask pt : tasks) {
            pt.stop();
        }
    }

    public void startAll() {
        for (PlaybackTask pt : tasks) {
            pt.start();
        }
    }

    public void resumeAll() {
        for (PlaybackTask pt : tasks) {
            pt.resume();
        }
    }

    /**
     * 释放所有任务的资源，并把任务从线程池和列表中删除
     *
     * @return 是否释放资源成功
     */
    public boolean releaseAll() {
        boolean flag = true;
        for (PlaybackTask pt : tasks) {
            // Every task is released even after one fails; the result is false if any release
            // failed.
            if (!pt.release()) {
                flag = false;
            }
            // 从线程池队列中移除该任务
            ((ThreadPoolExecutor) executor).remove(pt);
        }
        // 删除全部任务
        tasks.clear();

        return flag;
    }

    /**
     * 关闭线程池
     */
    public void shutdown() {
        if (executor != null) {
            // Does not interrupt running loops, but drops their tasks, so that start, pause and
            // stop reach only the tasks submitted after the next `init`.
            executor.shutdown();
            executor = null;
            tasks.clear();
        }
    }
}
