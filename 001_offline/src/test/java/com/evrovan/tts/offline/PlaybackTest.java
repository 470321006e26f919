/*
 * Plays sentences through a loaded TTSPlayer and checks the callbacks, the bytes written to
 * AudioTracks and AudioState. This covers play, pause, resume, stop and release. Host gates every
 * write, so each test drives playback with pumpUntil or pumpFor, and written counts exactly the
 * bytes let through. setUp resets AudioState and inits snd before each test.
 */
package com.evrovan.tts.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import com.evrovan.tts.offline.c.AudioState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final Host host = new Host();
	private TTSPlayer player;

	@Before
	public void setUp() throws Exception {
		AudioState.markIdle();
		host.models(dir.getRoot(), "snd", "other");
		player = new TTSPlayer(true);
		assertTrue(player.init(host.context, dir.getRoot() + "/", "dict.dat", "snd.dat", host) >= 0);
	}

	/** Plays the sentences to their end and until the player has stopped. */
	private void playToTheEnd(String... sentences) throws InterruptedException {
		// Cleared first, so the counts and the event list cover only this play.
		host.events.clear();
		player.play(List.of(sentences), "");
		// Waits for onEnd and for the stopped state, so the next play starts from a stopped
		// player.
		host.pumpUntil(() -> host.count("onEnd") > 0 && AudioState.isStopped());
	}

	private static List<String> progressEvents(List<String> events) {
		List<String> progress = new ArrayList<>();
		for (String event : events) {
			if (event.startsWith("onSpeakSentenceProgress")) {
				progress.add(event);
			}
		}
		return progress;
	}

	@Test
	public void playSpeaksEachSentenceAndEndsOnce() throws Exception {
		playToTheEnd("ab", "cd");
		// Keeps pumping to show that no later callback or write arrives.
		host.pumpFor(300);

		// One piece per character: "ab" and "cd" give 4.
		assertEquals(4, host.pieces.size());
		assertEquals(host.piecesBytes(), host.written);
		// The five events are onStart, the two progresses, onSynEnd and onEnd, which leaves no
		// room for onSpeakProgress.
		assertEquals(5, host.events.size());
		assertEquals("onStart", host.events.get(0));
		assertEquals(List.of("onSpeakSentenceProgress [ab, cd] 0", "onSpeakSentenceProgress [ab, cd] 1"),
				progressEvents(host.events));
		// onSynEnd carries the audio length in seconds: bytes divided by 2 bytes per sample and by
		// 16000 samples per second. E.g. 12800 bytes give 0.4.
		assertTrue(host.events.contains("onSynEnd " + host.piecesBytes() / 2f / 16000));
		assertEquals("onEnd", host.events.get(4));
		assertTrue(AudioState.isStopped());

		// An empty list is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> player.play(List.of(), ""));
	}

	@Test
	public void playAfterAFailedInitSpeaksOnce() throws Exception {
		AudioState.markIdle();
		player = new TTSPlayer(true);
		// A failed init comes first; the later play must still speak once, with 4 pieces and one
		// onEnd.
		assertTrue(player.init(host.context, dir.getRoot() + "/", "dict.dat", "none.dat", host) < 0);
		assertTrue(player.init(host.context, dir.getRoot() + "/", "dict.dat", "snd.dat", host) >= 0);
		playToTheEnd("ab", "cd");
		host.pumpFor(300);
		assertEquals(4, host.pieces.size());
		assertEquals(1, host.count("onEnd"));
	}

	@Test
	public void playRightAfterInitStartsEveryTime() throws Exception {
		// 30 rounds of play, stop, release and new init, and every play must report onStart.
		for (int round = 0; round < 30; round++) {
			player.play(List.of("ab"), "");
			// At once, so that play reaches the tasks before their threads may have run
			shadowOf(Looper.getMainLooper()).idle();
			host.pumpUntil(AudioState::isPlaying);
			player.stop();
			host.pumpUntil(AudioState::isStopped);
			// Taken before release, so the wait is for one more onRelease true.
			int released = host.count("onRelease true") + 1;
			player.release();
			host.pumpUntil(() -> host.count("onRelease true") == released);
			player = new TTSPlayer(true);
			// The new init comes only after the release is done, since an initialized engine
			// refuses another init.
			assertTrue(player.init(host.context, dir.getRoot() + "/", "dict.dat", "snd.dat", host) >= 0);
		}
		assertEquals(30, host.count("onStart"));
	}

	@Test
	public void secondPlayReportsItsOwnProgress() throws Exception {
		playToTheEnd("ab", "cd");
		host.pieces.clear();
		host.progressAt.clear();
		// The bytes of the first play, so the second play's stamps are measured from here.
		int before = host.written;

		playToTheEnd("abc", "d");
		// The first sentence "abc" is three pieces of the first piece's length, e.g. 3 × 3200 =
		// 9600 bytes.
		int firstSentence = host.pieces.get(0).length * 3;
		assertEquals(2, host.progressAt.size());
		assertTrue(host.progressAt.get(0) - before > 0);
		// The progress for sentence 1 arrives after exactly the first sentence's bytes.
		assertEquals(firstSentence, host.progressAt.get(1) - before);
		assertEquals(host.piecesBytes(), host.written - before);
	}

	@Test
	public void releaseGoesIdleAndAnotherModelLoads() throws Exception {
		playToTheEnd("ab");
		player.release();
		host.pumpUntil(() -> host.events.contains("onRelease true"));
		// After release the player is idle, so init may load another model.
		assertTrue(AudioState.isIdle());

		assertTrue(player.init(host.context, dir.getRoot() + "/", "dict.dat", "other.dat", host) >= 0);
		assertEquals("Voice other", player.getCurrentModelInformation().text);
	}

	@Test
	public void pauseStopsTheWritesAndResumeWritesTheRest() throws Exception {
		player.play(List.of("ab", "cd"), "");
		host.pumpUntil(() -> host.written > 0);
		player.pause();
		host.pumpUntil(() -> host.events.contains("onPause"));
		// Lets a write already under way finish before the count is taken.
		host.pumpFor(300);
		int paused = host.written;
		host.pumpFor(300);
		// No bytes are written over another 300 ms while paused.
		assertEquals(paused, host.written);
		assertTrue(AudioState.isPaused());

		player.resume();
		host.pumpUntil(() -> host.count("onEnd") > 0);
		host.pumpFor(300);
		assertTrue(paused < host.written);
		// After resume every piece is written, and onEnd comes only once.
		assertEquals(host.piecesBytes(), host.written);
		assertEquals(1, host.count("onEnd"));
	}

	@Test
	public void stopStopsTheWritesAndTheNextPlayStartsAfresh() throws Exception {
		player.play(List.of("ab", "cd"), "");
		host.pumpUntil(() -> host.written > 0);
		player.stop();
		host.pumpUntil(AudioState::isStopped);
		int stopped = host.written;
		host.pumpFor(300);
		// Nothing is written after the stop.
		assertEquals(stopped, host.written);
		assertTrue(AudioState.isStopped());

		// The pieces are cleared and the bytes so far taken, so the next play is measured alone;
		// its progress starts again at 0.
		host.pieces.clear();
		int before = host.written;
		playToTheEnd("ef", "gh");
		host.pumpFor(300);
		assertEquals(1, host.count("onStart"));
		assertEquals(1, host.count("onEnd"));
		assertEquals(List.of("onSpeakSentenceProgress [ef, gh] 0", "onSpeakSentenceProgress [ef, gh] 1"),
				progressEvents(host.events));
		assertEquals(host.piecesBytes(), host.written - before);
	}

	@Test
	public void streamTypeReachesTheNextAudioTrack() throws Exception {
		player.setStreamType(TTSPlayer.STREAM_ALARM);
		player.play(List.of("a"), "");
		host.pumpUntil(() -> host.written > 0);
		// TTSPlayer.STREAM_ALARM is expected to show on the first track as
		// AudioManager.STREAM_ALARM.
		assertEquals(AudioManager.STREAM_ALARM, host.tracks.get(0).getAudioAttributes().getVolumeControlStream());
		// Plays to the end before the test finishes.
		host.pumpUntil(() -> host.count("onEnd") > 0);
	}
}
