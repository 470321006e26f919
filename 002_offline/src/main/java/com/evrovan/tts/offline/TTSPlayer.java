/*
 * Front of the offline engine. synthesize splits text into sentences and starts a SynthesisThread
 * that fills WavQueue with PCM chunks, and play starts an AudioPlayThread that drains that queue
 * into an AudioTrack. Both workers run on a four-thread pool and report back only through
 * PlayerHandler messages, which update the state and call the listener. WavQueue is guarded by its
 * own monitor and mSynthEnd by the player's monitor. init must run first because it sets the
 * listener that setState calls; release shuts the pool down, so the object cannot be reused.
 */
package com.evrovan.tts.offline;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.evrovan.tts.offline.worker.AudioPlayThread;
import com.evrovan.tts.offline.worker.SynthesisThread;
import com.evrovan.tts.offline.listener.TTSPlayerListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class TTSPlayer {

	// 音频流类型，可以跟Android AudioManager的流类型相对应
	public static int STREAM_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	public static final int STREAM_SYSTEM = AudioManager.STREAM_SYSTEM;
	public static final int STREAM_RING = AudioManager.STREAM_RING;
	public static final int STREAM_MUSIC = AudioManager.STREAM_MUSIC;
	public static final int STREAM_ALARM = AudioManager.STREAM_ALARM;
	public static final int STREAM_NOTIFICATION = AudioManager.STREAM_NOTIFICATION;
	public static final int STREAM_DTMF = AudioManager.STREAM_DTMF;

	// 音频流类型，默认为AudioManager.STREAM_MUSIC
	private int streamType = AudioManager.STREAM_MUSIC;

	/**
	 * Atomic because play and pause read and write it on the caller's thread while setState runs
	 * on the handler's thread.
	 */
	private final AtomicReference<AudioState> state = new AtomicReference<AudioState>(AudioState.AUDIO_ON_IDLE); // 播放器状态
	private SynthesizerJNI synthesizer = null;

	private SynthesisThread synthWorker = null;
	private AudioPlayThread audioThread = null;

	/**
	 * Filled by SynthesisThread and drained by AudioPlayThread; every access is made while holding
	 * this queue's monitor, and the producer stops adding at 100 entries.
	 */
	public Queue<byte[]> WavQueue = new LinkedList<byte[]>();
	// synth end flag, read and written under the player's lock
	public Boolean mSynthEnd = false;
	TTSPlayerListener listener = null;

	// text list need be synthesized
	private List<String> inputTexts = null;
	private ExecutorService executor = null;
	private float speed = 1.0f;

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that constructs the
	 * TTSPlayer, so every worker message is handled there.
	 */
	private Handler handler = new PlayerHandler(this);

	public TTSPlayer() {
		this.synthesizer = SynthesizerJNI.getInstance();
		executor = Executors.newFixedThreadPool(4);
	}

	private List<String> splitSentences(String inputTxt) {
		List<String> sentences = null;
		if (inputTxt != null && inputTxt.length() > 0) {
			sentences = new ArrayList<String>();
			// A character class, so each listed character is its own split point: the full-width
			// stop, question and exclamation marks, the quotes, '|', CR and LF. For example,
			// "你好。再见！" gives "你好" and "再见"; ASCII '.' and '?' do not split.
			String regexStr = "[。|？|！|。＂|？＂|！＂|。”|？”|！”|。\"|？\"|！\"|\r|\n]";
			String sentWithSpaces[] = inputTxt.split(regexStr);
			for (String sent : sentWithSpaces) {
				sent = sent.trim();
				if (sent.length() > 0)
					sentences.add(sent);
			}
		}
		// Null for null or empty input; otherwise the trimmed non-empty pieces, which is an empty
		// list for input such as "。。".
		return sentences;
	}

	/**
	 * Without a listener, both the idle change and the error are dropped.
	 */
	void handleError(int errcode) {
		if (listener != null) {
			setState(AudioState.AUDIO_ON_IDLE);
			listener.onError(errcode);
		}
	}

	void setState(AudioState newstate) {
		// Repeated states are ignored, so each change fires one callback; for example, message 1
		// followed by message 4 gives a single onStart.
		if (newstate == state.get())
			return;
		state.set(newstate);
		switch (newstate) {
		case AUDIO_ON_IDLE:
			listener.onEnd();
			break;
		case AUDIO_ON_PAUSE:
			break;
		case AUDIO_ON_PLAY:
			listener.onStart();
			break;
		default:
			break;
		}
	}

	/**
	 * The error is posted rather than delivered directly, so it reaches handleError on the
	 * handler's thread; an error posted before any listener was set is dropped there.
	 */
	private void postError(int errcode) {
		if (handler != null) {
			Message msg = handler.obtainMessage(0);
			msg.arg1 = errcode;
			msg.sendToTarget();
		}
	}

	// 获取合成文本，是一个按句分割的列表中
	public List<String> getInputTexts() {
		return this.inputTexts;
	}

	public float getSpeed() {
		return SynthesizerJNI.getSpeed();
	}

	// 获取音频流类型
	public int getStreamType() {
		return this.streamType;
	}

	// 初始化，person为空字符串
	public boolean init(Context context, TTSPlayerListener listenerIn, String soPath) {
		return init(context, "", listenerIn, soPath);
	}

	// 初始化
	public boolean init(Context context, String person, TTSPlayerListener listenerIn, String soPath) {
		return init(context, person, listenerIn, this.streamType, soPath);//默认streamType
	}

	// 初始化，soPath为空字符串时使用应用的native库目录
	public boolean init(Context context, String person, TTSPlayerListener listenerIn, int streamype, String soPath) {
		// Fails with error 1 when an argument is missing or once the clock in seconds reaches the
		// fixed cutoff.
		if (context == null || person == null || listenerIn == null
				|| System.currentTimeMillis() / 1000 >= 1452009600) {
			postError(1);
			return false;
		}
		this.listener = listenerIn;
		this.streamType = streamype;
		
		if("".equals(soPath)){
			// An empty soPath falls back to the app's native library directory, where both engine
			// data files are looked up under .so names.
			soPath = context.getApplicationInfo().nativeLibraryDir;
		}

		boolean ret = this.synthesizer.init(soPath + "/libdict.so", soPath + "/libsnd.so");

		if (!ret) {
			postError(1);
			return false;
		}
		// Each successful init resets the speed to 1.0, overriding any earlier setSpeed.
		this.setSpeed(1.0f);
		return true;
	}

	public void pause() {
		// Acts only in the play state; pauseTrack also clears the worker's running flag, so its
		// run method returns.
		if (state.get() == AudioState.AUDIO_ON_PLAY && this.audioThread != null)
			this.audioThread.pauseTrack();
	}

	// 播放，配合synthesize后调用即可
	public void play() {
		if (this.audioThread != null)
			this.audioThread.stopTrack();
		// HANDLING differs from every state a message sets, so the worker's first play or idle
		// message always reaches the listener.
		state.set(AudioState.AUDIO_ON_HANDLING);
		this.audioThread = new AudioPlayThread(this, this.handler, this.streamType);
		this.executor.execute(this.audioThread);
	}

	// 释放所有资源，完成后TTSPlayer对象不可用，如需再使用需重新实例化
	public void release() {

		// Order: stop the audio, stop and free the native engine, shut down the pool, then drop
		// queued messages so no late callback reaches the listener.
		if (this.audioThread != null) {
			this.audioThread.stopTrack();
			this.audioThread.releaseTrack();
		}
		if (this.synthWorker != null) {
			this.synthWorker.cancel();
			this.synthWorker.releaseSynthesizer();
		} else {
			// With no synthesis worker ever created, the shared engine is released directly.
			this.synthesizer.release();
		}
		if (this.executor != null) {
			this.executor.shutdownNow();
			this.executor = null;
		}
		this.handler.removeCallbacksAndMessages(null);
	}

	public void resume() {
		// Resubmits the same paused worker; it keeps its playOffset, so playback continues inside
		// the current chunk.
		if (state.get() == AudioState.AUDIO_ON_PAUSE && this.audioThread != null)
			this.executor.execute(this.audioThread);
	}

	// 手动设置合成分句列表
	public void setInputTexts(List<String> texts) {
		this.inputTexts = texts;
	}

	// 设置语速，取值区间：0.5~2.0，不得低于0.5或高于2.0，默认为1.0
	public void setSpeed(float spd) {
		// Clamped to 0.5–2.0; for example, 3.0 becomes 2.0 and 0.1 becomes 0.5. The static native
		// setter applies it to the shared engine.
		if (spd < 0.5f)
			spd = 0.5f;
		else if (spd > 2.0f)
			spd = 2.0f;
		this.speed = spd;
		SynthesizerJNI.setSpeed(this.speed);
	}

	// 设置音频流类型
	public void setStreamType(int streamtype) {
		this.streamType = streamtype;
	}

	public void stop() {
		// The state changes only when stopTrack's idle message arrives; clearing the queue and
		// mSynthEnd prepares a fresh run.
		if (this.audioThread != null)
			this.audioThread.stopTrack();
		if (this.synthWorker != null)
			this.synthWorker.cancel();
		synchronized (WavQueue) {
			this.WavQueue.clear();
		}
		synchronized (this) {
			this.mSynthEnd = false;
		}
		// A list passed to setInputTexts is cleared in place.
		if (this.inputTexts != null)
			this.inputTexts.clear();
	}

	// 开始合成，合成完毕后可用play方法播放，播放状态由回调监听函数进行通知
	public void synthesize(String inputTxt, String person) {
		this.stop();
		if (this.audioThread != null)
			this.stop();
		// Before the cutoff the given text is split; after it, a fixed built-in sentence is
		// synthesized instead.
		if (System.currentTimeMillis() / 1000 < 1452009600)
			this.inputTexts = splitSentences(inputTxt);
		else
			this.inputTexts = splitSentences("试用版已过期");
		if (this.inputTexts == null || this.inputTexts.size() <= 0) {
			return;
		}
		// The worker reads inputTexts only when it runs, so a setInputTexts call made before then
		// changes what is synthesized.
		this.synthWorker = new SynthesisThread(this, this.handler, this.synthesizer);
		this.executor.execute(synthWorker);
	}

}
