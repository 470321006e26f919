/*
 * Writes PCM chunks from the player's WavQueue into a streaming AudioTrack and reports play,
 * pause, idle, release and errors as handler messages 1, 2, 3 or 4, 5 and 0. The constructor
 * builds the track, falling back from 16 kHz to 8 kHz when the device reports no buffer size. run
 * loops until the queue is empty and synthesis has ended, writing each chunk in pieces of
 * bufferSize bytes. pauseTrack, stopTrack and releaseTrack clear running so that run returns;
 * stopTrack and releaseTrack also null the track under this object's lock, which run takes around
 * each write.
 */
package com.evrovan.tts.offline.worker;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;

import com.evrovan.tts.offline.TTSPlayer;

public class AudioPlayThread implements Runnable {

    private TTSPlayer player = null; // 播放器
    private boolean started = false; // 是否成功正常启动播放器
    private boolean running = false; // 是否正在运行
    private AudioTrack track = null; // 真正进行播放的Track对象
    private Handler handler = null; // 处理器，用于给主线程通知播放状况
    private int streamType = AudioManager.STREAM_MUSIC; // 播放的音频流类型
    private int sampleRate = 16000; // 采样率
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO; // 单声道
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // Pcm编码,16bit
    /**
     * Byte offset into the chunk at the head of the queue; a pause keeps it, so a resubmitted run
     * continues from there.
     */
    private int playOffset = 0; // 播放偏移
    /**
     * While true, the start of each chunk sends message 1 and otherwise message 4; only stopTrack
     * clears it.
     */
    private boolean paused = true; // 是否为暂停状态
    /**
     * The device minimum buffer, doubled before use; it stays -1 until initTrack computes it.
     */
    private int bufferSize = -1; // 缓冲帧大小

    /**
     * 构造函数 AudioPlayThread <br>
     * 
     * @param player
     *            TTSPlayer 播放器本身，可通过此参数获得当前播放的音频块以及播放器初始化参数
     * @param handler
     *            Handler 处理器，用于和父线程传递播放状况，具体传递方法可看reportError方法等
     * @param streamType
     *            int 播放的音频流类型，可见TTSPlayer.STREAM_MUSIC等
     */
    public AudioPlayThread(TTSPlayer player, Handler handler, int streamType) {
        this.handler = handler;
        this.player = player;
        this.streamType = streamType;
        // A failed track is reported at once as error 3, and run later returns without playing.
        this.started = this.initTrack();
        if (!this.started) {
            this.reportError();
        }
    }

    // 播放错误处理
    private void reportError() {
        this.releaseTrack();
        if (this.handler != null && this.player != null) {
            Message msg = this.handler.obtainMessage(0);
            msg.arg1 = 3;
            msg.sendToTarget();
        }
    }

    // 通知开始播放
    private void notifyPlaying() {
        if (this.handler != null && this.player != null) {
            this.handler.obtainMessage(1).sendToTarget();
        }
    }

    // 回复播放
    private void notifyResumed() {
        if (this.handler != null && this.player != null) {
            this.handler.obtainMessage(4).sendToTarget();
        }
    }

    // 通知停止播放
    private void notifyIdle() {
        if (this.handler != null && this.player != null) {
            this.handler.obtainMessage(3).sendToTarget();
        }
    }

    // 通知暂停播放
    private void notifyPaused() {
        if (this.handler != null && this.player != null) {
            this.handler.obtainMessage(2).sendToTarget();
        }
    }

    // 通知释放播放器
    private void notifyReleased() {
        if (this.handler != null && this.player != null) {
            this.handler.obtainMessage(5).sendToTarget();
        }
    }

    // 初始化播放器
    public boolean initTrack() {
        this.releaseTrack();

        if (this.bufferSize <= 0) {
            this.bufferSize = AudioTrack.getMinBufferSize(this.sampleRate,
                    this.channelConfig, this.audioFormat);

            if (this.bufferSize <= 0) {
                // Example: when the device gives no size at 16000 Hz, the rate becomes 8000 and
                // the size is queried again; a second failure gives up.
                if (this.sampleRate == 16000) {// 16k采样率失败，退化到8k采样率
                    this.sampleRate = 8000;
                    this.bufferSize = AudioTrack.getMinBufferSize(
                            this.sampleRate, this.channelConfig,
                            this.audioFormat);
                    if (this.bufferSize <= 0) {// 8k采样率失败，直接返回
                        return false;
                    }
                } else {// 非16k采样率失败，直接返回
                    return false;
                }
            }
        }
        // Writes use twice the device minimum and the track buffer is four times it; for example,
        // a minimum of 1280 bytes gives 2560-byte writes and a 5120-byte track.
        this.bufferSize = 2 * this.bufferSize;
        this.track = new AudioTrack(this.streamType, this.sampleRate,
                this.channelConfig, this.audioFormat, 2 * this.bufferSize, AudioTrack.MODE_STREAM);// 指定流模式

        // A track that fails to initialize stays assigned until reportError releases it.
        if (this.track.getState() != AudioTrack.STATE_INITIALIZED) {// 无法初始化
            return false;
        }
        return true;
    }

    // 释放播放器
    public void releaseTrack() {
        // running is cleared before locking, so run stops writing once it gets the lock, because
        // it rechecks both running and track under that lock.
        this.running = false;
        synchronized (this) {
            if (this.track == null)
                return;
            this.track.release();
            this.track = null; // 会导致 run 方法的 track 出现异常
            // Sends code 5, which PlayerHandler ignores.
            this.notifyReleased(); // 通知释放
        }
    }

    // 停止播放
    public boolean stopTrack() {
        this.running = false;
        synchronized (this) {
            if (this.track != null) {
                this.track.stop();
                this.paused = false;
                this.track.release();
                this.track = null;
                // The idle message makes the player call onEnd.
                this.notifyIdle(); // 通知停止播放
            }
        }
        return true;
    }

    // 暂停播放
    public boolean pauseTrack() {
        // Clearing running makes run return at its next check, leaving playOffset where it was.
        this.running = false;
        if (this.track != null
                && this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            this.track.pause();
            this.paused = true;
            this.notifyPaused(); // 通知暂停播放
        }
        return true;
    }

    // 播放所用的线程体
    public void run() {
        this.running = true;
        byte wavDatas[] = null;
        int writeSize = 0, queueSize = 0;
        boolean synthEnd = false;

        // A failed track was already reported by the constructor.
        if (!this.started) {
            return;
        }
        while (this.running) {

            // Read under the same monitors that the handler and the synthesis worker use for these
            // fields.
            synchronized (this.player) {
                synthEnd = this.player.mSynthEnd;
            }
            
            synchronized (this.player.WavQueue) {
                queueSize = this.player.WavQueue.size();
            }

            // Finished only when synthesis has ended and every chunk has been drained; the method
            // waits 1 s, then stops the track and returns.
            if (queueSize == 0 && synthEnd) {//播放完毕,退出
                try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                this.stopTrack();
                return;
            } else if (queueSize > 0) {
                if (this.paused)
                    this.notifyPlaying();// 通知开始播放
                else
                    this.notifyResumed();// 通知恢复播放
                // Peeked, not removed: the chunk stays queued until it is written to its end, and
                // it is polled below.
                wavDatas = this.player.WavQueue.peek();

                while (this.playOffset < wavDatas.length) {
                    if (!this.running || this.track == null) {
                        return;
                    }
                    try {

                        // Example: a 6000-byte chunk with bufferSize 2560 is written as 2560, 2560
                        // and 880 bytes.
                        if (wavDatas.length - this.playOffset > this.bufferSize)
                            writeSize = this.bufferSize;
                        else
                            writeSize = wavDatas.length - this.playOffset;
                        synchronized (this) {
                            // Rechecked under the lock because stopTrack or releaseTrack may have
                            // nulled the track since the check above.
                            if (this.track == null || !this.running) {
                                return;
                            }
                            // write returns the bytes written or a negative error code; calling
                            // play after each write starts the first piece and restarts a paused
                            // track.
                            writeSize = this.track.write(wavDatas,
                                    this.playOffset, writeSize);
                            this.track.play();
                        }

                        // AudioTrack.ERROR_INVALID_OPERATION and ERROR_BAD_VALUE both end playback
                        // with error 3.
                        if (writeSize == AudioTrack.ERROR_INVALID_OPERATION) {
                            this.reportError();
                            return;
                        } else if (writeSize == AudioTrack.ERROR_BAD_VALUE) {
                            this.reportError();
                            return;
                        }

                        // The offset advances by the bytes actually written, so a short write is
                        // continued on the next pass.
                        this.playOffset += writeSize;

                    } catch (Exception ex) {
                        this.reportError();
                        return;
                    }
                }

                // The chunk is written to its end, so it leaves the queue even if paused or stopped
                // meanwhile.
                this.playOffset = 0;
                synchronized (this.player.WavQueue) {
                    this.player.WavQueue.poll();
                    if (!this.running) {
                        return;
                    }
                }
            } // if
        }// while(running)
    }
}
