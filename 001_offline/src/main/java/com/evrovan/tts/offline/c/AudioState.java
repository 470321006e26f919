/*
 * Holds the player's state as one process-wide enum value, starting idle. The mark methods
 * overwrite it and the is methods compare against it, with no check on which transitions are
 * allowed.
 */
package com.evrovan.tts.offline.c;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 播放器状态
 * 
 */
public class AudioState {
    private static enum   State { AUDIO_ON_INITIALIZED, AUDIO_ON_PLAY, AUDIO_ON_PAUSE, AUDIO_ON_STOP, AUDIO_ON_IDLE };
    /**
     * Atomic, so a state set on the playback thread is seen by readers on other threads.
     */
    private static final AtomicReference<State> state = new AtomicReference<State>(State.AUDIO_ON_IDLE);

    public static  boolean  isInitialized() {
        return state.get() == State.AUDIO_ON_INITIALIZED;
    }

    public static boolean isPlaying() {
        return state.get() == State.AUDIO_ON_PLAY;
    }

    public static boolean isPaused() {
        return state.get() == State.AUDIO_ON_PAUSE;
    }

    public static boolean isIdle() {
        return state.get() == State.AUDIO_ON_IDLE;
    }

    public static boolean isStopped(){
        return state.get() == State.AUDIO_ON_STOP;
    }

    public static void markPlaying() {
        state.set(State.AUDIO_ON_PLAY);
    }

    public static void markInitialized() {
        state.set(State.AUDIO_ON_INITIALIZED);
    }

    public static void markPaused() {
        state.set(State.AUDIO_ON_PAUSE);
    }

    public static void markStopped(){
        state.set(State.AUDIO_ON_STOP);
    }

    public static void markIdle() {
        state.set(State.AUDIO_ON_IDLE);
    }
    
}
