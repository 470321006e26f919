/*
 * Checks the other init methods, model information, the player's settings, model switching, echo,
 * user words and sound folders. Each test writes snd and other both as files and as assets through
 * Host.models. assertLoaded resets AudioState to idle after each good init, so the next init in
 * the same test is accepted.
 */
package com.evrovan.tts.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovan.tts.offline.a.TextInfo;
import com.evrovan.tts.offline.a.TrieBuilder;
import com.evrovan.tts.offline.c.AudioState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final Host host = new Host();
	private String path;

	@Before
	public void setUp() throws Exception {
		AudioState.markIdle();
		host.models(dir.getRoot(), "snd", "other");
		path = dir.getRoot() + "/";
	}

	/**
	 * Checks one good init, then marks the state idle; without that, the next init would be
	 * refused as in InitTest.
	 */
	private void assertLoaded(int index) {
		assertTrue(index >= 0);
		assertTrue(AudioState.isInitialized());
		assertEquals("onInit true", host.events.get(host.events.size() - 1));
		AudioState.markIdle();
	}

	@Test
	public void otherInitsLoadTheModel() {
		assertLoaded(new TTSPlayer(true).initFromAssets(host.context, host, "dict.dat", "snd.dat"));
		assertLoaded(new TTSPlayer(true).initSingleModel(host.context, path, "dict.dat", "other.dat", host,
				TTSPlayer.STREAM_MUSIC));
		// With a null dictionary, a plain name is expected to be read from the assets and a path
		// from the file system.
		assertLoaded(new TTSPlayer(true).initSingleModelFromAssets(host.context, host, null, "snd.dat"));
		assertLoaded(new TTSPlayer(true).initSingleModelFromAssets(host.context, host, null, path + "other.dat"));
	}

	@Test
	public void anEmptyLibraryPathFindsTheModelInTheNativeLibraryDir() {
		// Points the app's native library folder at the folder that models filled.
		host.context.getApplicationInfo().nativeLibraryDir = dir.getRoot().getPath();
		// An empty path and empty names are expected to load from that folder.
		assertLoaded(new TTSPlayer(true).init(host.context, "", "", "", host));
		assertLoaded(new TTSPlayer(true).initSingleModel(host.context, "", "", "", host, TTSPlayer.STREAM_MUSIC));
	}

	@Test
	public void aMissingFileOrAssetFails() {
		assertTrue(new TTSPlayer(true).initFromAssets(host.context, host, "dict.dat", "none.dat") < 0);
		assertTrue(new TTSPlayer(true).initSingleModel(host.context, path, "dict.dat", "none.dat", host,
				TTSPlayer.STREAM_MUSIC) < 0);
		assertTrue(new TTSPlayer(true).initSingleModelFromAssets(host.context, host, null, "none.dat") < 0);
		assertTrue(new TTSPlayer(true).initSingleModelFromAssets(host.context, host, null, path + "none.dat") < 0);
		// The looper is not pumped here, so only the four onInit false events are expected and no
		// onError.
		assertEquals(List.of("onInit false", "onInit false", "onInit false", "onInit false"), host.events);
		assertTrue(AudioState.isIdle());
	}

	@Test
	public void modelInformationMapsTheModelJson() {
		TTSPlayer player = new TTSPlayer(true);
		player.init(host.context, path, "dict.dat", "snd.dat", host);
		TextInfo current = player.getCurrentModelInformation();
		// The fields map as name to text, id to phonetic, version to tone and description to
		// language.
		assertEquals("Voice snd", current.text);
		assertEquals("snd", current.phonetic);
		assertEquals("1.0", current.tone);
		assertEquals("en", current.language);
		assertEquals("Voice other", SynthesizerJNI.getModelFileInformation(path + "other.dat").text);
		assertEquals("other", SynthesizerJNI.getInformationFromAssets(host.context, "other.dat").phonetic);

		// An empty path gives an object whose fields are null, not null itself.
		TextInfo empty = SynthesizerJNI.getModelFileInformation("");
		assertNull(empty.text);
		assertNull(empty.language);
	}

	@Test
	public void settingsFollowTheirRules() {
		TTSPlayer player = new TTSPlayer(true);
		// Out-of-range values are ignored and the last good one is kept: 10 and -1 leave volume at
		// 7, 6 leaves pitch at -5, and -0.5 leaves reverb at 2.5.
		player.setVolume(7);
		player.setVolume(10);
		player.setVolume(-1);
		assertEquals(7f, player.getVolume(), 0f);
		player.setMulPitch(-5);
		player.setMulPitch(6);
		assertEquals(-5, player.getMulPitch());
		player.setReverbVolume(2.5f);
		player.setReverbVolume(-0.5f);
		assertEquals(2.5f, player.getReverbVolume(), 0f);
		player.setSpeed(8);
		assertEquals(8, player.getSpeed());
		player.setAddPitch(1.5f);
		assertEquals(1.5f, player.getAddPitch(), 0f);
	}

	@Test
	public void modelIndexEchoAndUserWordsReachTheEngine() {
		TTSPlayer player = new TTSPlayer(true);
		int first = player.init(host.context, path, "dict.dat", "snd.dat", host);
		// Marked idle so the second init adds a model instead of being refused; the new model gets
		// the next index.
		AudioState.markIdle();
		int second = player.init(host.context, path, "dict.dat", "other.dat", host);
		assertEquals(first + 1, second);
		assertEquals(0, player.setModelIdx(first));
		assertEquals(first, player.getModelIdx());
		assertEquals("Voice snd", player.getCurrentModelInformation().text);
		// An index past the last model is rejected with -1.
		assertEquals(-1, player.setModelIdx(second + 1));

		assertEquals(0, player.addEcho(0.5f, -0.5f));
		assertEquals(0, player.resetEcho());

		player.addWord("hello");
		player.addWord("world");
		// buildDict is expected to count the user words: 2 after two adds, 0 after clearing.
		assertEquals(2, player.buildDict());
		player.clearUserDict();
		assertEquals(0, player.buildDict());
	}

	@Test
	public void soundsAreListedInOrderAndRead() throws Exception {
		File sounds = dir.newFolder("sounds");
		Files.write(new File(sounds, "b.pcm").toPath(), new byte[] { 2, 2 });
		// Written after b.pcm yet listed first, so the names are expected in sorted order and
		// without ".pcm".
		Files.write(new File(sounds, "a.pcm").toPath(), new byte[] { 1, 2, 3 });
		// too short to hold a name and ".pcm"
		Files.write(new File(sounds, "c").toPath(), new byte[] { 3 });
		TTSPlayer player = new TTSPlayer(true);
		assertFalse(player.addSound(null));
		assertFalse(player.addSound(""));
		// null, an empty text and a missing folder all give false.
		assertFalse(player.addSound(sounds + "/none/"));
		assertTrue(player.addSound(sounds + "/"));
		assertEquals(List.of("a", "b"), player.getSounds());
		// Index 0 is the first sound in the list, a.pcm.
		assertArrayEquals(new byte[] { 1, 2, 3 }, player.readAssetsData(0));

		// A list in sorted order builds with 0; "b" before "a" gives -3.
		assertEquals(0, new TrieBuilder().build(List.of("a", "ab", "b")));
		assertEquals(-3, new TrieBuilder().build(List.of("b", "a")));
	}
}
