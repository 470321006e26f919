/*
 * Forwards messages to the registered TTSPlayerCallback by their what code. Each handled code
 * calls one callback method, passing msg.obj as audio bytes or a Float, or msg.arg1 as an error
 * code or sentence index.
 */
package com.evrovan.tts.offline.b;

import android.os.Handler;
import android.os.Message;

import com.evrovan.tts.offline.listener.TTSPlayerCallback;
import com.evrovan.tts.offline.utils.LogUtil;

/**
 * 消息分发、分流、回调的Handler
 */
public class MessageHandler extends Handler {
    /**
     * 外部使用该库的程序会通过设置setListener(listener)让该handler与之连接起来，从而达到回调信息的效果
     */
    private TTSPlayerCallback listener = null;

    /**
     * Must be set before any handled message arrives, since handleMessage calls the listener
     * directly.
     */
    public void setListener(TTSPlayerCallback listener) {// 设置从此程序到库的联系
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Codes 2 and 9 both call pause, and 19 is accepted and ignored; unknown codes are only
        // logged.
        switch (msg.what) {
            case 18: {
                // Audio and progress messages with a null obj are dropped without reaching the
                // listener.
                if (msg.obj != null) {
                    listener.segSyn((byte[]) msg.obj);
                }
            }
                break;

            case 12: {
                listener.cancel();
            }
                break;
            case 2: {
                listener.pause();
            }
                break;
            case 9: {
                listener.pause();
            }
                break;
            case 3: {
                listener.stop();
            }
                break;
            case 16: {
                listener.init();
            }
                break;
            case 4: {
                listener.resume();
            }
                break;

            case 0: {
                listener.error(msg.arg1);
            }
                break;
            case 8: {
                if (msg.obj != null) {
                    listener.speakProgress((Float) msg.obj);
                }
            }
                break;
            case 17: {
                if (msg.obj != null) {
                    listener.synEnd((Float) msg.obj);
                }
            }
                break;
            case 22: {
                listener.sentenceIndex(msg.arg1);
            }
                break;

            case 1: {
                listener.start();
            }
                break;

            case 20: {
                listener.release();
            }
                break;
            case 21: {
                listener.end();
            }
                break;
            case 19: {
                break;
            }
            default:
                LogUtil.w("TTSMsgHandler", "unused message id = " + msg.what);
        }
    }
}
