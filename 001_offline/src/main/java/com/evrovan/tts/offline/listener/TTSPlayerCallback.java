/*
 * Callback contract for synthesizer events: lifecycle steps, pause, resume and stop, playback and
 * synthesis progress, sentence index, segment audio bytes and integer error codes.
 */
package com.evrovan.tts.offline.listener;

/**
 * 合成器内部回调
 */
 public interface TTSPlayerCallback {

    void init();

    void start();

    void end();

    void cancel();

    void release();

    void speakProgress(Float progress);

    void sentenceIndex(int index);

    void segSyn(byte[] data);

    void synEnd(Float progress);

    void resume();

    void pause();

    void stop();

    void error(int errCode);

}
