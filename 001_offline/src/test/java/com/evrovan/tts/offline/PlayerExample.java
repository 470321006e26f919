/*
 * Drives a whole session on the test thread. It plays, waits for onEnd, stops, waits for the
 * stopped state, releases and waits for onRelease. Callbacks delivered through the main looper run
 * only while pumpUntil idles it, and the two volatile flags set by the listener end its waits.
 * Writes are not gated here, unlike Host.
 */
package com.evrovan.tts.offline;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovan.tts.offline.c.AudioState;
import com.evrovan.tts.offline.listener.TTSPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's part for 001_offline, run by the README's command: it inits TTSPlayer(true) on the
 * model folder given as -Dmodels (dict.dat and snd.dat; default: the samples under stubs/models),
 * plays the sentences given as -Dsentences (split at '|'), prints each callback as it arrives,
 * then stops and releases.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
	/**
	 * Set by the listener and read by the pumpUntil loop.
	 */
	private volatile boolean ended = false;
	private volatile boolean released = false;

	/**
	 * Has no time limit: it loops until done holds, moving the looper's clock on 50 ms and
	 * sleeping 5 ms so other threads can run.
	 */
	private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		while (!done.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	@Test
	public void run() throws Exception {
		String models = System.getProperty("models", new File(System.getProperty("user.dir"), "../stubs/models").getPath());
		// '|' is escaped because split takes a regular expression; the default gives two
		// sentences.
		List<String> sentences = Arrays.asList(System.getProperty("sentences", "Hello there.|How are you?").split("\\|"));

		TTSPlayer player = new TTSPlayer(true);
		int index = player.init(RuntimeEnvironment.getApplication(), models + "/", "dict.dat", "snd.dat",
				new TTSPlayerListener() {
					public void onInit(boolean isFist) {
						System.out.println("onInit " + isFist);
					}

					public void onRelease(boolean res) {
						System.out.println("onRelease " + res);
						released = true;
					}

					public void onStart() {
						System.out.println("onStart");
					}

					public void onPause() {
						System.out.println("onPause");
					}

					public void onError(int errCode) {
						System.out.println("onError " + errCode);
					}

					public void onEnd() {
						System.out.println("onEnd");
						ended = true;
					}

					public void onSpeakProgress(Float progress) {
						System.out.println("onSpeakProgress " + progress);
					}

					public void onSegSyn(byte[] data) {
						System.out.println("onSegSyn " + data.length + " bytes");
					}

					public void onSynEnd(Float progress) {
						System.out.println("onSynEnd " + progress + " s");
					}

					public void onSpeakSentenceProgress(List<String> list, int position) {
						// position indexes the list given to play, so the sentence itself is
						// printed.
						System.out.println("onSpeakSentenceProgress " + position + ": " + list.get(position));
					}
				});
		System.out.println("init on " + models + ": index " + index + ", model "
				+ player.getCurrentModelInformation().text);
		// A negative index ends the run without playing.
		if (index < 0) {
			return;
		}

		player.play(sentences, "");
		pumpUntil(() -> ended);
		// stop and release come only after onEnd, and each is waited for before the next step.
		player.stop();
		pumpUntil(AudioState::isStopped);
		player.release();
		pumpUntil(() -> released);
	}
}
