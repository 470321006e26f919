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
	// Whether the engine has synthesized every sentence
	private volatile boolean synthesisEnded = false;
	// Task for synthesis
	private PlaybackTask synthesizerTask = null;
	// Task for playback
	private AudioPlayer audioPlayer = null;
	// Task manager for 线程管理
	private TaskManager taskManager = null;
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
		ensureTaskManager();
	}

	void ensureTaskManager() {
		if (taskManager == null) {
			taskManager = new TaskManager();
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
		taskManager.shutdown();
		// Every call replaces synthesizerTask and audioPlayer with fresh tasks, so only one set
		// of tasks runs at a time.
		taskManager.init();
		// The main listener to control synthesis
		synthesizerTask = new SynthesizerTask(this);
		taskManager.submit(synthesizerTask);
		// If playback is enabled, add an audio player task
		if (isEnableTone) {
			audioPlayer = new AudioPlayer(this);
			taskManager.submit(audioPlayer);
		}
	}

	@Override
	public void stop() {
		// Clear the audio queue, then stop all tasks
		AudioQueue.clear();
		// The queue is cleared first so that no leftover audio is played after the stop.
		synthesisEnded = false;
		if (synthesizerTask != null) {
			taskManager.stopAll();
			// Stops tasks and marks the state stopped only once prepareSynthesis has run.
			AudioState.markStopped();
		}
	}

	@Override
	public void pause() {
		// Send callback to notify audio is paused.
		if (listener != null) {
			// Without a listener, nothing is paused.
			taskManager.pauseAll();
			listener.onPause();
		}
	}

	@Override
	public void start() {
		// Send callback to notify audio starts.
		if (listener != null) {
			taskManager.startAll();
			listener.onStart();
		}
	}

	@Override
	public void resume() {
		// Resume all the tasks.
		taskManager.resumeAll();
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
		synthesisEnded = false;
	}

	@Override
	public void synEnd(Float ratio) {
		// Seconds of audio synthesized, read back by getAudioTime
		progress = ratio;
		// Send callback to show the synthesize process as a ratio.
		if (listener != null) {
			// The end flag is set only when a listener is present.
			synthesisEnded = true;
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
			boolean isReleased = taskManager.releaseAll();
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
		if (taskManager != null) {
			taskManager.stopAll();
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
	 * @param segment the synthesized segment contained by the message.
	 */
	public void postSegment(Object segment) {
		// The message is queued on the handler and handled asynchronously, not on the caller's
		// stack.
		handler.obtainMessage(18, segment).sendToTarget();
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
	 * Send a message with the speaking progress.
	 *
	 * @param progress seconds of audio played
	 */
	public void postSpeakProgress(float progress) {
		// Adds 0.05 before sending, so 1.0 is posted as 1.05.
		handler.obtainMessage(8, progress + 0.05f).sendToTarget();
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
		Message msgSentenceIndex = handler.obtainMessage(22);
		msgSentenceIndex.arg1 = sentenceIndex;
		msgSentenceIndex.sendToTarget();
	}

	/***
	 * Check if the synthesizer has synthesized every sentence
	 *
	 * @return whether the synthesis has ended
	 */
	public boolean isSynthesisEnded() {
		return synthesisEnded;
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
	public void setStreamType(int index) {
		// Has no effect before prepareSynthesis has created the AudioPlayer, or when playback is
		// disabled.
		if (isEnableTone && audioPlayer != null) {
			audioPlayer.setStreamType(index);
		}
	}

	/**
	 * Send a message to tell player to read next sentence
	 */
	public void postNext() {
		handler.obtainMessage(9).sendToTarget();
	}

}
