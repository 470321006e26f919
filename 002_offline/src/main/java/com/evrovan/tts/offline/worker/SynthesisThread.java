/*
 * Synthesizes the player's sentence list in order and feeds each PCM chunk into WavQueue, holding
 * back while the queue has 100 or more entries. It sends message 16 at the start, 18 with each
 * chunk, 17 after each sentence and 0 on failure. cancel clears running, which stops the loop at
 * its next check. Native synthesis and native release share this object's lock, so release cannot
 * happen in the middle of a synthesize call.
 */
package com.evrovan.tts.offline.worker;

import android.os.Handler;
import android.os.Message;

import com.evrovan.tts.offline.SynthesizerData;
import com.evrovan.tts.offline.SynthesizerJNI;
import com.evrovan.tts.offline.TTSPlayer;

import java.util.List;

public class SynthesisThread implements Runnable {

    private TTSPlayer player = null;
    private List<String> texts = null;
    /**
     * Volatile because cancel is called from other threads.
     */
    private volatile boolean running = false;
    private int maxQueue = 100;
    private SynthesizerJNI synthesizer = null;
    private Handler handler = null;
    private SynthesizerData result;

    public SynthesisThread(TTSPlayer player, Handler handler,
            SynthesizerJNI synthesizer) {
        this.player = player;
        this.synthesizer = synthesizer;
        this.handler = handler;
    }

    // 错误停止
    private void reportError(int errorCode) {
        // Cancelling first also suppresses the end message, since notifyEnd checks running.
        this.cancel();
        if (this.handler != null && this.player != null) {
            Message msg = this.handler.obtainMessage(0);
            msg.arg1 = errorCode;
            msg.sendToTarget();
        }
    }

    // 通知合成结果
    private void sendResult(Object result) {
        if (this.handler != null && this.player != null) {
            this.handler.obtainMessage(18, result).sendToTarget();
        }
    }

    // 通知开始合成
    private void notifyStart() {
        if (this.handler != null && this.player != null) {
            this.handler.obtainMessage(16).sendToTarget();
        }
    }

    // 通知合成结束
    private void notifyEnd() {
        // Sent only while running, so a cancelled run sends no end message and mSynthEnd stays
        // false.
        if (this.handler != null && this.player != null && running) {
            this.handler.obtainMessage(17).sendToTarget();
        }
    }

    public void cancel() {
        this.running = false;
    }

    // 释放合成器
    public void releaseSynthesizer() {
        try {
            synchronized (this) {
                if (this.synthesizer != null) {
                    this.synthesizer.release();
                    this.synthesizer = null;
                }
            }
        } catch (Exception ex) {
            // A failure during release is reported as error 5.
            this.reportError(5);
        }
    }

    // 合成所用的线程体
    public void run() {
        this.running = true;// 正在运行
        this.notifyStart();// 通知开始合成
        this.texts = this.player.getInputTexts();// 获取分句列表
        try {
            // A null sentence list throws here and is reported as error 4 by the catch below.
            for (int i = 0; i < this.texts.size(); i++) {
                if (!this.running) {
                    return;
                }

                int queueSize;
                synchronized (this.player.WavQueue) {
                    queueSize = this.player.WavQueue.size();
                }

                if (queueSize < this.maxQueue) {
                    String text = this.texts.get(i);
                    // After the first call, text becomes "", so later calls pass an empty string
                    // and receive further chunks of the same sentence until a result with
                    // zero-length wavData ends it.
                    while (this.running) {

                        synchronized (this.player.WavQueue) {
                            queueSize = this.player.WavQueue.size();
                        }

                        // When the queue is full, the loop keeps rereading the size until playback
                        // drains it below the cap.
                        if (queueSize < this.maxQueue) { // 缓冲没满
                            synchronized (this) {
                                if (this.synthesizer == null)
                                    return;
                                // Done under this object's lock, and a null synthesizer means
                                // releaseSynthesizer has already run.
                                this.result = this.synthesizer
                                        .synthesize(text);
                            }

                            // 空音频表示本句已合成完，进入下一句
                            if (this.result.wavData != null && this.result.wavData.length <= 0) {
                                break;
                            }
                            synchronized (this.player.WavQueue) {
                                // running is rechecked under the queue lock, so once a cancel is
                                // seen here, no further chunk is added.
                                if (!this.running) {
                                    return;
                                }
                                this.player.WavQueue.offer(result.wavData);
                                
                                this.sendResult(result); // 通知结果

                                text = "";// 合成完成
                            }
                        }
                    }
                } else {
                    // 缓冲已满，重试当前句
                    i--;
                    continue;
                }
                this.notifyEnd();
            }
        } catch (Exception ex) {
            this.reportError(4);// 错误
        }
    }
}
