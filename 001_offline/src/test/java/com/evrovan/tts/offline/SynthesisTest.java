/*
 * Works with SynthesizerCore and SynthesizerTask without a player. The first test posts a
 * synthesis end and checks the audio time after the looper runs. The second runs a task on its own
 * thread, pauses it from inside the first postSegment call and resumes it. It then checks that
 * each sentence got one length in AudioLengths.
 */
package com.evrovan.tts.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovan.tts.offline.a.AudioLengths;
import com.evrovan.tts.offline.a.SentenceList;
import com.evrovan.tts.offline.d.SynthesizerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SynthesisTest {
	@Test
	public void theSynthesisEndGivesTheAudioTime() {
		SynthesizerCore core = new SynthesizerCore(false);
		core.setListener(new Host());
		core.postSynthEnd(1.5f);
		// postSynthEnd delivers through the main looper, so getAudioTime is read only after idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1.5f, core.getAudioTime(), 0f);
	}

	@Test
	public void aPauseInsideASentenceResumesAtThatSentence() throws Exception {
		// SentenceList is static, so it is cleared first.
		SentenceList.clear();
		SentenceList.addAll(List.of("abc", "d"));
		CountDownLatch paused = new CountDownLatch(1);
		CountDownLatch ended = new CountDownLatch(1);
		// A one-element array lets the subclass reach the task, which is made after it.
		SynthesizerTask[] task = new SynthesizerTask[1];
		// Pauses right after the first piece of "abc" is queued, on the synthesis thread
		SynthesizerCore core = new SynthesizerCore(false) {
			@Override
			public void postSegment(Object piece) {
				// Only the first piece pauses; later calls find the latch already at 0.
				if (paused.getCount() > 0) {
					task[0].pause();
					paused.countDown();
				}
			}

			@Override
			public void postSynthEnd(Float duration) {
				ended.countDown();
			}
		};
		task[0] = new SynthesizerTask(core);
		new Thread(task[0]).start();
		task[0].start();
		assertTrue(paused.await(10, TimeUnit.SECONDS));
		task[0].resume();
		assertTrue(ended.await(10, TimeUnit.SECONDS));

		// a length for each sentence: 3 pieces of 3200 bytes, then 1
		assertEquals(2, AudioLengths.size());
		// 9600 is 3 × 3200, the three characters of "abc".
		assertEquals(9600, AudioLengths.get(0));
		assertEquals(3200, AudioLengths.get(1));
		task[0].release();
	}
}
