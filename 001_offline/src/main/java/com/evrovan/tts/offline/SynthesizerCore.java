package com.evrovan.tts.offline;

import android.os.Message;

import com.evrovan.tts.offline.a.AudioQueue;
import com.evrovan.tts.offline.a.SentenceList;
import com.evrovan.tts.offline.b.MessageHandler;
import com.evrovan.tts.offline.c.AudioState;
import com.evrovan.tts.offline.d.AudioPlayer;
import com.evrovan.tts.offline.d.PlaybackTask;
import com.evrovan.tts.offline.d.SynthesizerTask;
import com.evrovan.tts.offline.d.TaskManager;
import com.evrovan.tts.offline.listener.TTSPlayerCallback;
import com.evrovan.tts.offline.listener.TTSPlayerListener;
import com.evrovan.tts.offline.utils.LogUtil;

/**
 * The core engine of the synthesizer
 */
public class SynthesizerCore implements TTSPlayerCallback {
	// The handler used to receive message
	private MessageHandler handler = null;
	// The listener which send callback to player
	private TTSPlayerListener listener = null;
	// The progress of engine
	private Float progress = 0f;
	// If the engine is already synthesizing
	private volatile boolean synthesizing = false;
	// Task for synthesis
	private PlaybackTask engineListener = null;
	// Task for playback
	private PlaybackTask toneController = null;
	// Task manager for 线程管理
	private TaskManager engine = null;
	// Whether the SDK plays the audio itself
	private boolean isEnableTone = true;

	public void setListener(TTSPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Constructor
	 *
	 * @param isEnableTone is sdk play tts by himself
	 */
	public SynthesizerCore(boolean isEnableTone) {
		// Must be set before prepareSynthesis, which decides from it whether to add an AudioPlayer
		// task.
		this.isEnableTone = isEnableTone;
		// Creates the handler and task manager so that post methods and prepareSynthesis work
		// right after construction.
		setup();
	}

	/**
	 * Do preparation of library
	 */
	private void setup() {
		createHandler();
		ensureEngine();
	}

	void ensureEngine() {
		if (engine == null) {
			engine = new TaskManager();
		}
	}

	/**
	 * Create a new handler
	 */
	private void createHandler() {
		handler = new MessageHandler();
		handler.setListener(this);
	}

	/**
	 * Prepare the task of synthesizing and playback
	 */
	public void prepareSynthesis() {
		// Close all the previous tasks
		engine.shutdown();
		// Every call replaces engineListener and toneController with fresh tasks, so only one set
		// of tasks runs at a time.
		engine.init();
		// The main listener to control synthesis
		engineListener = new SynthesizerTask(this);
		engine.submit(engineListener);
		// If playback is enabled, add an audio player task
		if (isEnableTone) {
			toneController = new AudioPlayer(this);
			engine.submit(toneController);
		}
	}

	@Override
	public void stop() {
		// Clear the audio queue, then stop all tasks
		AudioQueue.clear();
		// The queue is cleared first so that no leftover audio is played after the stop.
		synthesizing = false;
		if (engineListener != null) {
			engine.stopAll();
			// Stops tasks and marks the state stopped only once prepareSynthesis has run.
			AudioState.markStopped();
		}
	}

	@Override
	public void pause() {
		// Send callback to notify audio is paused.
		if (listener != null) {
			// Without a listener, nothing is paused.
			engine.pauseAll();
			listener.onPause();
		}
	}

	@Override
	public void start() {
		// Send callback to notify audio starts.
		if (listener != null) {
			engine.startAll();
			listener.onStart();
		}
	}

	@Override
	public void resume() {
		// Resume all the tasks.
		engine.resumeAll();
	}

	@Override
	public void speakProgress(Float progress) {
		// Send callback to notify the speaking progress
		if (listener != null) {
			listener.onSpeakProgress(progress);
		}
	}

	@Override
	public void init() {
		synthesizing = false;
	}

	@Override
	public void synEnd(Float ratio) {
		// Seconds of audio synthesized, read back by getAudioTime
		progress = ratio;
		// Send callback to show the synthesize process as a ratio.
		if (listener != null) {
			// The synthesizing flag is set only when a listener is present.
			synthesizing = true;
			listener.onSynEnd(ratio);
		}
	}

	@Override
	public void segSyn(byte[] segment) {
		// Send callback to show the synthesize process as a segment.
		if (listener != null) {
			listener.onSegSyn(segment);
		}
	}

	@Override
	public void sentenceIndex(int index) {
		if (listener != null && SentenceList.getSentences() != null) {
			listener.onSpeakSentenceProgress(SentenceList.getSentences(), index);
		}
	}

	@Override
	public void release() {
		if (listener != null) {
			// The state returns to idle only if every task released. Pending messages are dropped
			// so none of them act on the released engine.
			boolean isReleased = engine.releaseAll();
			listener.onRelease(isReleased);
			clearMessages();
			if (isReleased) {
				AudioState.markIdle();
			}
			AudioQueue.clear();
		}
	}

	@Override
	public void end() {
		if (listener != null) {
			listener.onEnd();
		}
	}

	@Override
	public void cancel() {

	}

	@Override
	public void error(int errCode) {
		// Stops all tasks and drops queued audio before reporting the error code.
		if (engine != null) {
			engine.stopAll();
		}
		AudioQueue.clear();
		if (listener != null) {
			listener.onError(errCode);
		}
		LogUtil.e("TTSPlayerImpl", "msg error errcode is: " + errCode);
	}

	/**
	 * Remove all the callbacks & messages in queue.
	 */
	private void clearMessages() {
		// A null token removes every pending callback and message.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Obtain a message and send its to the queue.
	 *
	 * @param object the object contained by the message.
	 */
	public void postObject(Object object) {
		// The message is queued on the handler and handled asynchronously, not on the caller's
		// stack.
		handler.obtainMessage(18, object).sendToTarget();
	}

	/**
	 * Obtain a message, and send it to the queue. This message indicates to
	 * synthesize.
	 */
	public void postSynthesize() {
		handler.obtainMessage(16).sendToTarget();
	}

	/**
	 * Send a message when the synthesize is finished.
	 *
	 * @param progress the synthesize progress
	 */
	public void postSynthEnd(Float progress) {
		handler.obtainMessage(17, progress).sendToTarget();
	}

	/**
	 * Send a message to return result of initialization.
	 *
	 * @param result the result code
	 */
	public void postInitResult(int result) {
		// arg1 carries the result code; callers use 1 for failure.
		Message msgInitResult = handler.obtainMessage(0);
		msgInitResult.arg1 = result;
		msgInitResult.sendToTarget();
	}

	/**
	 * Send a message to release the engine.
	 */
	public void postRelease() {
		handler.obtainMessage(20).sendToTarget();
	}

	/**
	 * Send a message to play .
	 */
	public void postPlay() {
		handler.obtainMessage(1).sendToTarget();
	}

	/**
	 * Send a message to change speed.
	 *
	 * @param speed systemSpeed
	 */
	public void postAdjustedSpeed(float speed) {
		// Adds 0.05 before sending, so 1.0 is posted as 1.05.
		Float newSpeed = speed + 0.05f;
		handler.obtainMessage(8, newSpeed).sendToTarget();
	}

	/**
	 * Send a message when the last audio has been written.
	 */
	public void postPlayEnd() {
		handler.obtainMessage(21).sendToTarget();
	}

	/**
	 * Send a message to resume.
	 */
	public void postResume() {
		handler.obtainMessage(4).sendToTarget();
	}

	/**
	 * Send a message to stop.
	 */
	public void postStop() {
		handler.obtainMessage(3).sendToTarget();
	}

	/**
	 * Send a message to pause.
	 */
	public void postPause() {
		handler.obtainMessage(2).sendToTarget();
	}

	/**
	 * Send a message with the index of the sentence being spoken.
	 */
	public void postSentenceIndex(int sentenceIndex) {
		// arg1 carries the sentence index.
		Message msgInitResult = handler.obtainMessage(22);
		msgInitResult.arg1 = sentenceIndex;
		msgInitResult.sendToTarget();
	}

	/***
	 * Check if it's now processing the synthesizing function
	 *
	 * @return the state of synthesizing of Synthesizer
	 */
	public boolean isSynthesizing() {
		return synthesizing;
	}

	/**
	 * Get the synthesizing progress
	 *
	 * @return progress
	 */
	public float getAudioTime() {
		return progress;
	}

	/**
	 * Set the stream type of the audio player
	 *
	 * @param index the stream type to set
	 */
	public void setToneIndex(int index) {
		// Has no effect before prepareSynthesis has created the AudioPlayer, or when playback is
		// disabled.
		if (isEnableTone && toneController != null) {
			((AudioPlayer) toneController).setStreamType(index);
		}
	}

	/**
	 * Send a message to tell player to read next sentence
	 */
	public void postNext() {
		handler.obtainMessage(9).sendToTarget();
	}

}
