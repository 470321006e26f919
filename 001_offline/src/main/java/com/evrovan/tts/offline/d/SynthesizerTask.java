/*
 * Synthesizes the sentences of SentenceList one by one on its own Looper thread. Message 1 runs
 * synthesizeAll, which calls the native synthesizer repeatedly for each sentence and queues each
 * non-empty chunk to AudioQueue for playback. At the first empty result it adds the sentence's
 * byte total to AudioLengths and moves to the next index. Control methods wait for the handler,
 * then clear running to pause or stop the loop, or post message 1 to start or resume it. The
 * sentence index survives a pause, so synthesis restarts the unfinished sentence.
 */
package com.evrovan.tts.offline.d;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.tts.offline.SynthesizerCore;
import com.evrovan.tts.offline.SynthesizerJNI;
import com.evrovan.tts.offline.a.AudioLengths;
import com.evrovan.tts.offline.a.AudioQueue;
import com.evrovan.tts.offline.a.SentenceList;
import com.evrovan.tts.offline.utils.LogUtil;

import java.util.concurrent.CompletableFuture;

/**
 * 语音合成后台任务。
 * 
 * 通过Handler串行执行合成任务，边合成边播放
 */
public class SynthesizerTask implements PlaybackTask {

	/**
	 * Counts 2 bytes per sample and 16000 samples per second, so a 32000-byte chunk adds 1.0.
	 */
	private Float duration = 0f; // 目前合成到几秒了
	private Handler handler;
	// Completed by `run` once `handler` exists; the control methods wait for this.
	private final CompletableFuture<Void> handlerCreated = new CompletableFuture<>();
	/**
	 * Kept across pause; start and release reset it to 0, and stop does so while the handler
	 * exists.
	 */
	private int sentenceIndex = 0; // 合成到第几句话
	private volatile boolean running = true; // 想要做暂停或者说停止这类的操作，就是要基于这个变量
	private volatile long bytesInSentence = 0L; // 该句话合成了多少字节的音频数据
	private SynthesizerCore callback = null;

	public void run() {
		// 首先需要为当前的非UI线程准备looper，没有looper的线程不能够创建handler
		Looper.prepare();
		// 创建与当前线程关联的handler，消息通过what标识后放入队列
		handler = new Handler(Looper.myLooper()) {
			// 在本线程中接收并处理定义好的消息
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// 一般也就是用case来处理消息了
				switch (msg.what) {
				case 1: { // 开始合成
					running = true;
					synthesizeAll(); // 执行合成操作
				}
					break;
				case 2: { // 退出消息循环
					Looper.myLooper().quit();
					handler = null;
					LogUtil.d("SynthesizerTask", "quit looper");
				}
					break;
				default:
					break;
				}
			}
		};
		handlerCreated.complete(null);
		// 开启loop，不间断地从消息队列里面取消息并处理
		Looper.loop();
	}

	public SynthesizerTask(SynthesizerCore callback) {
		running = true;
		this.callback = callback;
	}

	// 合成全部句子，在handler中操作。LinkedBlockQueue负责入队与出队列的线程安全问题
	// 合成完毕后入队，在handler中执行
	private void synthesizeAll() {

		// 开始合成一句新话的准备工作
		bytesInSentence = 0L;
		byte[] audioData = null;
		boolean sentenceUnfinished = true;
		LogUtil.d("SynthesizerTask",
				"synthesizerData(),new ArrayList<>(mInputTexts.size()),mEachSentenceSynthesizeLength = 0");
		LogUtil.d("SynthesizerTask", "文本数组长度：" + SentenceList.getSentences().size());
		callback.postSynthesize();

		try {
			while (sentenceIndex < SentenceList.getSentences().size() && running) {
				if (!running) {
					return;
				}

				String sentence = SentenceList.getSentences().get(sentenceIndex); // 根据合到了第几句，把相应的句子取出来
				sentenceUnfinished = true;
				while (sentenceUnfinished && running) { // sentenceUnfinished表示本句是否还未合成完毕
					audioData = SynthesizerJNI.synthesize(sentence);
					// Playback reads the byte total added here to report sentence changes.
					if (null == audioData || audioData.length == 0) { // 没有更多数据，本句合成完毕
						sentenceUnfinished = false;
						LogUtil.d("SynthesizerTask", "sentenceUnfinished is false");
						AudioLengths.add(bytesInSentence); // 本句话合成完毕，保存合成了多长的音频
						LogUtil.d("SynthesizerTask", "本句话合成完毕，text:" + SentenceList.getSentences().get(sentenceIndex)
								+ "    本句话音频长度：" + bytesInSentence + "   已经合成了" + AudioLengths.size() + "句话");
						bytesInSentence = 0L;
						break;
					}

					duration += audioData.length / 2.0f / 16000; // 每个short采样2个byte，每秒钟采样16000次
					// A chunk returned after running was cleared is not queued, and the sentence
					// is synthesized again on resume.
					if (!running) {
						return;
					} // 结束。

					AudioQueue.getQueue().offer(audioData);
					bytesInSentence += audioData.length; // 每次合成下一段数据，累计出来该句话的音频长度

					// Later calls pass an empty string, so the sentence text is given only on the
					// first call for each sentence.
					sentence = "";
					callback.postSegment(audioData);
				}
				// Left inside the sentence (pause or stop): the index stays, so resume starts it again.
				if (sentenceUnfinished) {
					return;
				}

				sentenceIndex++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("SynthesizerTask", "synthesize" + e.toString());
			// Any exception stops the task and reports error 4 through postInitResult.
			reportError(4);
			return;
		}

		// Synthesis end is posted only when every sentence finished, not when the loop left early.
		if (sentenceIndex == SentenceList.getSentences().size()) {
			callback.postSynthEnd(duration);
		}
	}

	private void reportError(int errorType) {
		// stop drops pending messages and clears running, so no further synthesis follows the
		// error.
		stop();
		if (callback != null) {
			callback.postInitResult(errorType);
		}
	}

	public void stop() {
		handlerCreated.join();
		running = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null); // 清除队列中尚未处理的消息
			// AudioLengths is cleared in every case, while AudioQueue is left as it is.
			sentenceIndex = 0;
		}

		AudioLengths.clear();
	}

	public void pause() {
		handlerCreated.join();
		running = false;
		// Unlike stop, the sentence index and AudioLengths are kept, so resume continues at the
		// unfinished sentence.
		handler.removeCallbacksAndMessages(null);
	}

	public void resume() {
		handlerCreated.join();
		running = true;
		// synthesizeAll resets bytesInSentence and picks up at sentenceIndex.
		handler.obtainMessage(1).sendToTarget();
	}

	public boolean release() {
		handlerCreated.join();
		try {
			if (null != handler) {
				// Synthesis stops before the engine is freed. If native release fails, returns false
				// and leaves handler and the rest of the state unchanged.
				running = false;
				if (!SynthesizerJNI.release()) {
					return false;
				}
				duration = 0f;
				sentenceIndex = 0;
				AudioQueue.clear();
				// Message 2 quits the looper and ends run; handler is cleared here, so a second
				// release skips this block.
				handler.obtainMessage(2).sendToTarget();
				handler = null;
			}

			LogUtil.e("SynthesizerTask", "begin release");
			return true;
		} catch (Exception e) {
			reportError(5);
			return false;
		}
	}

	/**
	 * 通过Handler发消息，开始整段文本的合成
	 */
	public void start() {
		handlerCreated.join();
		duration = 0f;
		// Clearing running makes a synthesizeAll in progress return; message 1 then sets running
		// again and restarts from the first sentence with the shared buffers emptied.
		running = false;
		sentenceIndex = 0;
		AudioQueue.clear();
		AudioLengths.clear();
		handler.removeCallbacksAndMessages(null);
		handler.obtainMessage(1).sendToTarget();
	}
}
