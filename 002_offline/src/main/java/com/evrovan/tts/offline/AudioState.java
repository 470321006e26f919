/*
 * The player states that PlayerHandler sets and that TTSPlayer checks before pausing or resuming.
 */
package com.evrovan.tts.offline;

enum AudioState {
    AUDIO_ON_IDLE,
    AUDIO_ON_PAUSE,
    AUDIO_ON_PLAY,
    AUDIO_ON_HANDLING;
}
