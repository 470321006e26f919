/*
 * Turns worker messages into TTSPlayer state changes and listener calls, running on the looper the
 * handler was bound to. Codes 0 to 4 come from playback and errors: 0 reports the error code in
 * arg1, 1 and 4 mean playing, 2 means paused and 3 means idle. Codes 16 and 17 bracket synthesis
 * and set the player's mSynthEnd flag under the player's lock. AudioPlayThread reads that flag to
 * tell whether an empty queue means finished. Code 18 carries one synthesized chunk to the
 * listener.
 */
package com.evrovan.tts.offline;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class PlayerHandler extends Handler {

    final TTSPlayer player;

    PlayerHandler(TTSPlayer player) {
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                this.player.handleError(msg.arg1);
                break;
            case 1:
                this.player.setState(AudioState.AUDIO_ON_PLAY);
                break;
            case 2:
                this.player.setState(AudioState.AUDIO_ON_PAUSE);
                break;
            case 3:
                this.player.setState(AudioState.AUDIO_ON_IDLE);
                break;
            case 4:
                this.player.setState(AudioState.AUDIO_ON_PLAY);
                break;
            case 16:
                // The flag is written under the player's monitor, the same lock
                // AudioPlayThread.run takes to read it.
                synchronized (this.player) {
                    this.player.listener.onSynStart();
                    this.player.mSynthEnd = false;
                }
                break;
            case 17:
                Log.e("sogou", "ttsplayer syn end");
                this.player.listener.onSynEnd();
                synchronized (this.player) {
                    this.player.mSynthEnd = true;
                }
                break;
            case 18:
                SynthesizerData data = (SynthesizerData) msg.obj;
                float syllen[] = new float[data.sylLen.length];
                for (int i = 0; i < syllen.length; i++) {
                    // sylLen holds sample counts, so dividing by the 16000 rate gives seconds; for
                    // example, 8000 samples become 0.5 s.
                    syllen[i] = data.sylLen[i] / 16000.0f;//采样16K
                }
                this.player.listener.onSegSyn(data.curChars, syllen, data.wavData);
                break;
            // Code 5, which AudioPlayThread sends when its track is released, ends up here and is
            // ignored.
            default:
                break;
        }
    }
}
