/*
 * Callback contract delivering start, end and integer error events, plus text with float and byte
 * arrays.
 */
package com.evrovan.tts.offline.listener;

public interface TTSPlayerListener {
    void onStart();

    void onSynStart();

    void onSegSyn(String text, float[] values, byte[] data);

    void onSynEnd();

    void onEnd();

    void onError(int errorCode);
}
