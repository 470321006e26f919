/*
 * Checks the first init of a fresh engine. A good init returns index 0 and reports onInit true,
 * and a second player cannot init while the first holds the model. A missing model file fails with
 * onInit false and then onError 1, and leaves AudioState idle.
 */
package com.evrovan.tts.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.tts.offline.c.AudioState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Runs in a JVM of its own (surefire's reuseForks is off), so the engine has loaded no model yet.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		// AudioState is static, so each test sets it to idle before it runs.
		AudioState.markIdle();
		host.models(dir.getRoot(), "snd");
	}

	@Test
	public void initLoadsTheFirstModelAtIndexZeroAndOnlyOnceIdle() {
		TTSPlayer player = new TTSPlayer(true);
		assertEquals(0, player.init(host.context, dir.getRoot() + "/", "dict.dat", "snd.dat", host));
		assertEquals(List.of("onInit true"), host.events);
		assertTrue(AudioState.isInitialized());

		// No release came in between, so this second init is refused with -1.
		assertEquals(-1, new TTSPlayer(true).init(host.context, dir.getRoot() + "/", "dict.dat", "snd.dat", host));
	}

	@Test
	public void initWithAMissingModelFails() throws Exception {
		TTSPlayer player = new TTSPlayer(true);
		assertTrue(player.init(host.context, dir.getRoot() + "/", "dict.dat", "none.dat", host) < 0);
		// onError is only expected once the looper has been pumped.
		host.pumpUntil(() -> host.events.size() == 2);
		assertEquals(List.of("onInit false", "onError 1"), host.events);
		assertTrue(AudioState.isIdle());
	}
}
