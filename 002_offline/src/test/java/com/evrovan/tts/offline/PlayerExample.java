/*
 * Runs the 002_offline TTSPlayer once outside the test suite. Here init takes the folder path and
 * returns a boolean, not a model index. The listener prints only errors, so the printed init
 * result, speed and error codes are all the output.
 */
package com.evrovan.tts.offline;

import com.evrovan.tts.offline.listener.TTSPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The app's part for 002_offline, run by the README's command: it makes the player, tries init on
 * the sample files under stubs/models (as libdict.so and libsnd.so), sets the speed given as
 * -Dspeed and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
	@Test
	public void run() throws Exception {
		Path models = new File(System.getProperty("user.dir"), "../stubs/models").toPath();
		// A fresh temp folder, so Files.copy finds no file of those names and does not fail.
		Path dir = Files.createTempDirectory("tts");
		Files.copy(models.resolve("dict.dat"), dir.resolve("libdict.so"));
		Files.copy(models.resolve("snd.dat"), dir.resolve("libsnd.so"));

		TTSPlayer player = new TTSPlayer();
		boolean ok = player.init(RuntimeEnvironment.getApplication(), new TTSPlayerListener() {
			public void onStart() {}
			public void onSynStart() {}
			public void onSegSyn(String text, float[] values, byte[] data) {}
			public void onSynEnd() {}
			public void onEnd() {}
			public void onError(int errorCode) {
				System.out.println("onError " + errorCode);
			}
		}, dir.toString());
		System.out.println("init on " + dir + ": " + ok);

		// Speeds outside 0.5 to 2.0 come back clamped, as TTSPlayerTest checks.
		float speed = Float.parseFloat(System.getProperty("speed", "1.0"));
		player.setSpeed(speed);
		System.out.println("setSpeed(" + speed + "), getSpeed() = " + player.getSpeed());
		// Released even when init failed.
		player.release();
	}
}
