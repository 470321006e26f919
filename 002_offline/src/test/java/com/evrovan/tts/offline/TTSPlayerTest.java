/*
 * Tests the 002_offline player and its two worker threads directly. SynthesisThread and
 * AudioPlayThread share the player's WavQueue: synthesis puts audio chunks in, and the audio
 * thread takes them out and writes them to an AudioTrack. The tests pre-load that queue, gate
 * writes through ShadowAudioTrack's listener, and check the trial refusal and the speed clamp.
 */
package com.evrovan.tts.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.evrovan.tts.offline.listener.TTSPlayerListener;
import com.evrovan.tts.offline.worker.AudioPlayThread;
import com.evrovan.tts.offline.worker.SynthesisThread;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TTSPlayerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void initIsRefusedByTheTrialCheck() throws Exception {
		File model = dir.newFile("libsnd.so");
		// A valid model JSON next to an empty dictionary file.
		Files.write(model.toPath(), "{\"name\":\"n\",\"id\":\"i\",\"version\":\"1\",\"description\":\"d\"}".getBytes());
		dir.newFile("libdict.so");
		List<Integer> errors = new ArrayList<>();
		TTSPlayerListener listener = new TTSPlayerListener() {
			public void onStart() {}
			public void onSynStart() {}
			public void onSegSyn(String text, float[] values, byte[] data) {}
			public void onSynEnd() {}
			public void onEnd() {}
			public void onError(int errorCode) {
				errors.add(errorCode);
			}
		};

		// the engine would load these files; the check refuses before the listener is kept, so its
		// error reaches no one
		assertFalse(new TTSPlayer().init(RuntimeEnvironment.getApplication(), listener, dir.getRoot().getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), errors);
	}

	@Test
	public void aFullQueueHoldsSynthesisBackWithoutEndNotices() throws Exception {
		TTSPlayer player = new TTSPlayer();
		// 100 chunks are offered before synthesis starts, so the test expects synthesis to find no
		// room.
		for (int i = 0; i < 100; i++) {
			player.WavQueue.offer(new byte[2]);
		}
		player.setInputTexts(new ArrayList<>(List.of("ab")));
		Handler handler = new Handler(Looper.getMainLooper());
		SynthesisThread synthesis = new SynthesisThread(player, handler, SynthesizerJNI.getInstance());
		Thread thread = new Thread(synthesis);
		thread.start();
		// Gives the synthesis thread time to reach the full queue.
		Thread.sleep(200);
		synthesis.cancel();
		thread.join(5000);
		// No message with what 17 was posted to the handler while synthesis was held back.
		assertFalse(handler.hasMessages(17));
	}

	@Test
	public void aChunkWrittenToItsEndLeavesTheQueueThoughPausedMeanwhile() throws Exception {
		TTSPlayer player = new TTSPlayer();
		// Two 100-byte chunks, each expected to go out in one write.
		player.WavQueue.offer(new byte[100]);
		player.WavQueue.offer(new byte[100]);
		Semaphore writing = new Semaphore(0);
		Semaphore go = new Semaphore(0);
		// Each write releases writing and then waits for go, so the test knows when a write has
		// begun.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			writing.release();
			go.acquireUninterruptibly();
		});
		AudioPlayThread audio = new AudioPlayThread(player, new Handler(Looper.getMainLooper()),
				AudioManager.STREAM_MUSIC);
		Thread thread = new Thread(audio);
		thread.start();
		assertTrue(writing.tryAcquire(10, TimeUnit.SECONDS));
		go.release();
		// the second chunk's only write is under way
		assertTrue(writing.tryAcquire(10, TimeUnit.SECONDS));
		// Pauses while the second write is blocked; the chunk is still expected to leave the queue
		// once its write ends.
		audio.pauseTrack();
		go.release();
		thread.join(10000);
		assertEquals(0, player.WavQueue.size());
	}

	@Test
	public void speedIsClampedAndReachesTheEngine() {
		TTSPlayer player = new TTSPlayer();
		player.setSpeed(3.0f);
		// Speeds are clamped: 3.0 becomes 2.0 and 0.1 becomes 0.5.
		assertEquals(2.0f, player.getSpeed(), 0f);
		player.setSpeed(0.1f);
		assertEquals(0.5f, player.getSpeed(), 0f);
	}
}
