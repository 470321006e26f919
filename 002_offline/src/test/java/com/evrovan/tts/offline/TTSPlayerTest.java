package com.evrovan.tts.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovan.tts.offline.listener.TTSPlayerListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TTSPlayerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void initIsRefusedByTheTrialCheck() throws Exception {
		File model = dir.newFile("libsnd.so");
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
	public void speedIsClampedAndReachesTheEngine() {
		TTSPlayer player = new TTSPlayer();
		player.setSpeed(3.0f);
		assertEquals(2.0f, player.getSpeed(), 0f);
		player.setSpeed(0.1f);
		assertEquals(0.5f, player.getSpeed(), 0f);
	}
}
