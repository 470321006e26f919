/*
 * Plays PCM chunks from the shared AudioQueue through a streaming AudioTrack on its own Looper
 * thread. Callers post messages to the handler created in run: 5 creates the track and schedules 1
 * after 200 ms, 1 resets sentence tracking and enters writeLoop, 3 resumes writing, 4 pauses and
 * releases the track, and 2 quits the looper. writeLoop writes each chunk in pieces of at most
 * bufferSize bytes and compares bytes written with AudioLengths to report sentence changes. Once
 * the queue is empty and synthesis has ended, it posts play end and a delayed stop.
 */
package com.evrovan.tts.offline.d;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.tts.offline.SynthesizerCore;
import com.evrovan.tts.offline.a.AudioLengths;
import com.evrovan.tts.offline.a.AudioQueue;
import com.evrovan.tts.offline.a.SentenceList;
import com.evrovan.tts.offline.c.AudioState;
import com.evrovan.tts.offline.utils.LogUtil;

import java.util.concurrent.CompletableFuture;

/**
 * 音频播放任务，使用AudioTrack
 */
public class AudioPlayer implements PlaybackTask {

	private Handler handler;
	// Completed by `run` once `handler` exists; the methods that post to it wait for this.
	private final CompletableFuture<Void> handlerCreated = new CompletableFuture<>();
	/**
	 * Milliseconds between posting play end and the stop message.
	 */
	private final int playDelayMs = 1000;
	private boolean started = false; // 是否已经初始化成功
	private AudioTrack audioTrack = null;
	/**
	 * Kept across pause so a resumed write continues mid-chunk. Reset when a chunk completes or
	 * playback stops.
	 */
	private int playOffset = 0;// 记录该段音频已经写到哪个字节了
	/**
	 * Half of AudioTrack's minimum buffer after initBufferSize, or -1 before; it caps each write,
	 * and the track is created with twice this.
	 */
	private int bufferSize = -1;
	/**
	 * Cleared by pause and stop from other threads and checked by writeLoop between writes, hence
	 * volatile.
	 */
	private volatile boolean playing = false;
	private int streamType = AudioManager.STREAM_MUSIC;
	private int sampleRate = 16000; // 音频16000Hz，当然有些手机不支持

	private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Seconds played so far, set by the position listener.
	 */
	private float progress = 0f;
	/**
	 * Counts bytes since the current sentence began; each finished sentence's length is
	 * subtracted.
	 */
	private volatile long bytesWritten = 0L;
	private volatile int sentenceIndex; // 当前播放到第几句
	private volatile boolean startNotified = false; // 是否已经播放第0句了
	/**
	 * Receives init errors, progress, sentence indexes and play end, and reports whether synthesis
	 * has ended.
	 */
	private SynthesizerCore callback;

	public AudioPlayer(SynthesizerCore callback) {
		this(callback, AudioManager.STREAM_MUSIC);
	}

	/**
	 * 
	 * @param callback
	 *            指向本工程SynthesizerCore的指针，便于异步调用
	 * @param streamType
	 *            音频类型，一般为AudioManager.STREAM_MUSIC
	 */
	public AudioPlayer(SynthesizerCore callback, int streamType) {
		this.callback = callback;
		this.streamType = streamType;

		// With no usable buffer size the failure is posted and started stays false, so writeLoop
		// returns at once.
		if (!initBufferSize()) {
			started = false;
			callback.postInitResult(0);
		} else {
			started = true;
		}
	}

	private boolean initBufferSize() {
		// Only computes while unset; for example, a minimum of 1280 bytes ends as a bufferSize of
		// 640.
		if (bufferSize <= 0) {
			bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

			if (bufferSize <= 0 && sampleRate == 16000) {
				// 部分手机不支持16000 HZ采样率，改用8000 HZ
				sampleRate = 8000;
				bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				if (bufferSize <= 0) {
					return false;
				}
			}
		}
		// 每次写入的最大字节数取最小缓冲区的一半
		bufferSize /= 2;
		return true;
	}

	// 初始化AudioTrack
	private boolean createAudioTrack() {

		audioTrack = null;
		audioTrack = new AudioTrack(streamType, 16000, // 采样率固定为16000Hz
				channelConfig, // 注意通道设置，如果MONO和STEREO是反的那么你的音频就会出现问题
				audioFormat, // 精度，一般为16bit。如果这里使用的精度和采集音频的精度不一致就不能正常播放。
				bufferSize * 2, // 缓冲区大小，按照Byte计算，因此要乘以二
				AudioTrack.MODE_STREAM); // 使用STREAM模式

		audioTrack.setPositionNotificationPeriod(800); // 800表示每播放800采样点触发回调
		audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onPeriodicNotification(AudioTrack track) {
				// Seconds of audio that the track has played so far
				progress = (float) track.getPlaybackHeadPosition() / track.getSampleRate();
				// For example, a head position of 8000 frames at 16000 Hz posts 0.5.
				callback.postSpeakProgress(progress);
			}

			@Override
			public void onMarkerReached(AudioTrack track) {
			}
		});

		LogUtil.d("audio track state" + audioTrack.getState() + ", it should be " + AudioTrack.STATE_INITIALIZED);
		// The caller in run reports a false result with postInitResult(0).
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) { // 判断AudioTrack是否初始化成功
			return false;
		}
		return true;
	}

	private boolean stopPlayback() {
		LogUtil.d("audio stop");
		playing = false;

		if (audioTrack != null) {
			LogUtil.d("before synchronized mAudioTrack");
			// Rechecked under the class lock that writeLoop writes under, so the track is not
			// released in the middle of a write.
			synchronized (AudioPlayer.class) {
				if (audioTrack != null) {
					LogUtil.d("before stop mAudioTrack");
					try {
						// The track is paused rather than stopped and released right after; the
						// state becomes stopped only if it was initialised.
						if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							audioTrack.pause(); // Stop playing
							AudioState.markStopped();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					LogUtil.d("AudioTask", "before release mAudioTrack");
					audioTrack.release(); // Release resources
					LogUtil.d("AudioTask", "done release mAudioTrack");
					audioTrack = null;
					LogUtil.d("AudioTask", "done send stop msg");
				}
			}
		}

		// The head chunk is only polled after it is fully written, so the next play starts it from
		// byte 0.
		progress = 0f;
		playOffset = 0;
		LogUtil.d("AudioTask", "stop audio return");
		return true;
	}

	private boolean releaseTrack() {
		LogUtil.d("AudioTask", "audio release");
		playing = false;

		// Under the lock that writeLoop writes and stopPlayback releases under
		synchronized (AudioPlayer.class) {
			if (audioTrack != null) {
				audioTrack.release(); // Release resources
				audioTrack = null;
			}
		}
		// Message 2 quits this player's looper and ends run; handler is already null if that
		// happened.
		if (handler != null) {
			handler.obtainMessage(2).sendToTarget();
		}
		return true;
	}

	private boolean pausePlayback() {
		// Runs on the caller's thread: clearing playing makes writeLoop return after its current
		// write with the head chunk still queued. The track is paused, and the state marked
		// paused, only while it is actually playing.
		playing = false;
		if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			AudioState.markPaused();
			audioTrack.pause(); // Pause and keeps the current offset
		}
		return true;
	}

	private boolean resumePlayback() {
		// Re-enters writeLoop, which plays the track again and continues from playOffset; without
		// a track nothing happens.
		if (audioTrack != null)
			writeLoop();

		return true;
	}

	/**
	 * Must run on its own thread. `start`, `stop`, `resume`, `release` and `postStart` wait until
	 * this has created `handler`.
	 */
	public void run() {
		// 以下为handler的处理逻辑，负责异步执行收到的指令
		Looper.prepare();
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// A failed track is reported with postInitResult(0), and no play is scheduled.
				case 5: {
					if (createAudioTrack()) {
						started = true;
						schedulePlay();
					} else {
						started = false;
						callback.postInitResult(0);
					}
				}
					break;
				case 1: {
					// A fresh start reports sentence 0 again and counts bytes from zero.
					startNotified = false;
					sentenceIndex = 0;
					bytesWritten = 0;
					writeLoop();
				}
					break;
				case 3: {
					resumePlayback();
				}
					break;
				case 4: {
					stopPlayback(); // 停止当前说话人的全部语音
				}
					break;
				case 2: {
					// Pending messages, including a delayed stop, are dropped before the looper
					// quits.
					handler.removeCallbacksAndMessages(null);
					handler = null;
					Looper.myLooper().quit();
				}
					break;
				default:
					break;
				}
			}
		};
		handlerCreated.complete(null);

		Looper.loop(); // 开启循环
	}

	private void writeLoop() {
		playing = true;

		// started is false when no buffer size or track could be set up, so nothing is played.
		if (!started) {
			LogUtil.d("AudioTask", "audio check" + started);
			return;
		}

		if (audioTrack == null) {
			callback.postInitResult(0);
			return;
		}

		try {
			audioTrack.play();
		} catch (Exception e) {
			e.printStackTrace();
		}

		AudioState.markPlaying();

		while (playing) { // 播放
			// With an empty queue, playback ends only if `isSynthesisEnded()` returns true. If it
			// returns false, the loop spins until data arrives or `playing` clears.
			if (AudioQueue.getQueue().isEmpty() && callback.isSynthesisEnded()) {
				LogUtil.d("AudioTask", "audio receive last data " + AudioQueue.getQueue().size() + " "
						+ callback.isSynthesisEnded());
				// 再判断一次，确认数据已全部取完
				if (AudioQueue.getQueue().isEmpty() && callback.isSynthesisEnded()) {
					try {
						// For example, 3.2 s of audio with progress 2.0 gives (int)(1.2 * 5 + 0.5)
						// = 6.
						int sleepTime = (int) ((callback.getAudioTime() - progress) * 5.0F + 0.5);
						LogUtil.w("AudioTask", "audio time:" + callback.getAudioTime() + " playProgress:" + progress);
						LogUtil.w("AudioTask", "audio sleepTime:" + sleepTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 数据已全部写入，延迟停止播放
					handler.sendMessageDelayed(handler.obtainMessage(4), playDelayMs);
					// Play end is posted as soon as the last chunk has been written, before the
					// delayed stop runs.
					callback.postPlayEnd();
					return;
				}
				continue;
			}

			if (!AudioQueue.getQueue().isEmpty()) {
				LogUtil.d("AudioTask", "audio receive data " + AudioQueue.getQueue().size());

				if (!AudioQueue.getQueue().isEmpty()) {
					// The chunk is peeked rather than taken, so leaving mid-chunk keeps it at the
					// head for the next write.
					byte[] buf = AudioQueue.getQueue().peek();
					for (; null != buf && playOffset < buf.length;) {
						LogUtil.d("AudioTask", "audio play module 1 " + playing + " " + audioTrack);

						// 保证播放期间audioTrack始终存在
						if (audioTrack == null) {
							// Message 5 is queued to create a track, but this loop runs on the
							// same handler thread, so it is handled only after the loop returns at
							// the null check below.
							postStart();
						}

						try {
							int length = -1;
							if (buf == null) {
								return;
							}

							// For example, a 3000-byte chunk with bufferSize 640 is written as
							// 640, 640, 640, 640 and 440.
							length = buf.length - playOffset > bufferSize ? bufferSize : buf.length - playOffset; // 一次最多写的数量为bufferSize，过大容易产生noSpace异常
							LogUtil.d("AudioTask", "audio play module 2 " + audioTrack + " " + playing + length);
							if (audioTrack == null || !playing) {
								return;
							}

							int count = 0;
							synchronized (AudioPlayer.class) {
								// Rechecked inside the lock because release may have taken the track
								// meanwhile.
								if (audioTrack == null) {
									return;
								}
								count = audioTrack.write(buf, playOffset, length);
								if (sentenceIndex == 0 && !startNotified) { // 播放第0句
									callback.postSentenceIndex(sentenceIndex);
									startNotified = true;
								}

								bytesWritten += count;
								
								// Tracking runs only while AudioLengths has an entry for the
								// current sentence, which synthesis adds once that sentence is
								// complete.
								if (AudioLengths.size() > 0 && sentenceIndex <= (AudioLengths.size() - 1)) {
									long size = AudioLengths.get(sentenceIndex); // 当前句的音频长度
									// For example, sentence lengths 5000 and 4000 with 5600 bytes
									// written move the index to 1 and carry 600 over; past the
									// last sentence the index still grows but nothing is
									// subtracted.
									if (bytesWritten >= size) { // 播放已经超过上句的长度，则更为下句的长度
										sentenceIndex++;

										if (sentenceIndex <= SentenceList.getSentences().size() - 1) { // 当前的播放位置未超过最后一句
											callback.postSentenceIndex(sentenceIndex);
											bytesWritten -= size;
											LogUtil.d("AudioTask", "mCount-length:" + bytesWritten);
										}
									}
								}
								LogUtil.d("AudioTask", "audio play module 3 run mAudioTrack.play()" + count);
							}

							// Both write errors are posted as postInitResult(0) and end the loop
							// with playOffset unchanged.
							if (count == AudioTrack.ERROR_INVALID_OPERATION) {
								callback.postInitResult(0);
								return;
							} else if (count == AudioTrack.ERROR_BAD_VALUE) {
								callback.postInitResult(0);
								return;
							} else {
								// A short write advances playOffset only by the bytes accepted;
								// the inner loop writes the rest.
								playOffset += count;
								LogUtil.d("AudioTask", "mPlayOffset " + playOffset);
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.e("AudioTask", "Exception:" + e.getMessage());
							callback.postInitResult(0);
							return;
						}
					}
					// The whole chunk has been written, so the next chunk starts at offset 0.
					playOffset = 0;
					if (!playing) {
						return;
					}

					// 当前这段音频已写完，出队
					AudioQueue.getQueue().poll();
				}
				LogUtil.d("AudioTask", "out of synchronized ttsPlayer.WavQueue");
			}

		}
	}

	public void start() {
		postStart();
	}

	public void stop() {
		// Cleared on the caller's thread, like pause, so that a running writeLoop returns and the
		// stop message is handled.
		playing = false;
		// Waits for run to create handler; message 4 then pauses and releases the track on the
		// player thread.
		handlerCreated.join();
		if (handler != null) {
			handler.obtainMessage(4).sendToTarget();
		}
	}

	public void pause() {
		pausePlayback();
	}

	public void resume() {
		handlerCreated.join();
		handler.obtainMessage(3).sendToTarget();
	}

	public boolean release() {
		handlerCreated.join();
		return releaseTrack();
	}

	public void postStart() {
		handlerCreated.join();
		// Message 5 creates a new track, and 200 ms later writing starts with sentence counters
		// reset.
		handler.obtainMessage(5).sendToTarget();
	}

	public void setStreamType(int streamType) {
		this.streamType = streamType;
	}

	private void schedulePlay() {
		handler.sendMessageDelayed(handler.obtainMessage(1), 200L);
	}
}
