package com.evrovan.tts.offline.listener;

import java.util.List;

/**
 * 合成引擎回调接口
 */
public interface TTSPlayerListener {

    /**
     * 初始化回调
     */
    public void onInit(boolean isFist);

    /**
     * 释放回调
     */
    public void onRelease(boolean res);

    /**
     * tts开始合成
     */
    public void onStart();

    /**
     * 合成暂停
     */
    public void onPause();

    /**
     * tts合成错误回调
     */
    public void onError(int errCode);

    /**
     * tts合成结束
     */
    public void onEnd();

    /**
     * 播放进度回调
     */
    public void onSpeakProgress(Float progress);

    /**
     * 分段合成数据回调
     */
    public void onSegSyn(byte[] data);

    /**
     * 合成完毕回调
     */
    public void onSynEnd(Float progress);

    /**
     * 句子进度回调
     */
    public void onSpeakSentenceProgress(List<String> sentences, int position);

}
