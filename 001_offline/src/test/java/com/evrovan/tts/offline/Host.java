/*
 * Acts as the app in the 001_offline tests. It keeps every listener callback as text in events,
 * and it writes model files that can be read both from a folder and from the app's assets. Each
 * AudioTrack write blocks in the shadow's audio listener until pumpUntil takes it from writes.
 * pumpUntil then runs the main looper's pending callbacks, adds the write's size to written and
 * releases one permit of go. So written counts exactly the bytes let through, and each callback is
 * stamped with the bytes written before it ran.
 */
package com.evrovan.tts.offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioTrack;
import android.os.Looper;

import com.evrovan.tts.offline.listener.TTSPlayerListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's part in the tests: it records the listener's callbacks, writes model files and assets,
 * pumps the main looper, and lets the AudioTracks' writes through one at a time, so that each
 * callback is known to come after `written` bytes.
 */
class Host implements TTSPlayerListener {
	/**
	 * Model JSON that takes the id twice, e.g. id "snd" gives name "Voice snd" and id "snd".
	 * ModelsTest reads these fields back.
	 */
	static final String MODEL = "{\"name\":\"Voice %s\",\"id\":\"%s\",\"version\":\"1.0\",\"description\":\"en\"}";

	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The lists are copy-on-write because other threads fill them while the test thread reads
	 * them.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();
	final List<byte[]> pieces = new CopyOnWriteArrayList<>();
	// Bytes written when each sentence progress arrived
	final List<Integer> progressAt = new CopyOnWriteArrayList<>();
	final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
	/**
	 * Data of the writes that wait for pumpUntil, in the order they arrived.
	 */
	private final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();
	/**
	 * Starts with no permits, so each write waits until pumpUntil releases one permit for it.
	 */
	private final Semaphore go = new Semaphore(0);
	/**
	 * Changed only by pumpUntil; volatile so readers on other threads see the latest count.
	 */
	volatile int written = 0;

	Host() {
		// Called for every AudioTrack write, and blocks that write. After 10 s without a permit
		// the listener returns anyway, so a test that stops pumping does not hang the writing
		// thread forever.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			tracks.add(track);
			writes.add(data);
			try {
				go.tryAcquire(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the writing thread's own code.
				Thread.currentThread().interrupt();
			}
		});
	}

	/**
	 * Writes dict.dat and a model per id ("snd" as snd.dat) into dir, and the same files into an
	 * asset path of the app.
	 */
	void models(File dir, String... ids) throws Exception {
		File zip = new File(dir, "assets.zip");
		// The try closes the zip before addAssetPath, so the archive is complete when the asset
		// manager opens it.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			put(dir, out, "dict", "dictionary".getBytes());
			for (String id : ids) {
				put(dir, out, id, String.format(MODEL, id, id).getBytes(StandardCharsets.UTF_8));
			}
		}
		// addAssetPath is reached by reflection; after it, the asset inits can open the names put
		// into the zip.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), zip.getPath());
	}

	/**
	 * Writes name.dat both as a file in dir and as an entry under assets/, so file inits and asset
	 * inits read the same bytes. putNextEntry ends the previous entry, and closing the stream ends
	 * the last one.
	 */
	private static void put(File dir, ZipOutputStream out, String name, byte[] data) throws Exception {
		Files.write(new File(dir, name + ".dat").toPath(), data);
		out.putNextEntry(new ZipEntry("assets/" + name + ".dat"));
		out.write(data);
	}

	/**
	 * Counts only events equal to the text, so count("onRelease true") ignores "onRelease false".
	 */
	int count(String event) {
		int n = 0;
		for (String e : events) {
			n += e.equals(event) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Sum of the bytes given to onSegSyn; tests compare it with written.
	 */
	int piecesBytes() {
		int n = 0;
		for (byte[] piece : pieces) {
			n += piece.length;
		}
		return n;
	}

	/**
	 * Pumps the main looper, letting each write through after the callbacks posted before it, until
	 * done holds (at most 20 s).
	 */
	void pumpUntil(BooleanSupplier done) throws InterruptedException {
		// The deadline is wall-clock time. When it passes, the assertion fails and prints the
		// events seen so far.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
			// Waits up to 20 ms for a blocked write, then checks done again.
			byte[] data = writes.poll(20, TimeUnit.MILLISECONDS);
			if (data != null) {
				// Runs the callbacks posted before this write while written still holds the older
				// total, then lets exactly this write through. E.g. a progress posted before the
				// first write of sentence 2 records only sentence 1's bytes.
				shadowOf(Looper.getMainLooper()).idle();
				written += data.length;
				go.release();
			} else {
				// With no write waiting, moves the looper's clock on 50 ms so delayed posts also
				// run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
		}
	}

	/**
	 * Keeps pumping, writes included, for millis of wall-clock time. Tests use it to show that
	 * nothing more arrives.
	 */
	void pumpFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		pumpUntil(() -> System.currentTimeMillis() >= end);
	}

	@Override
	public void onInit(boolean isFist) {
		events.add("onInit " + isFist);
	}

	@Override
	public void onRelease(boolean res) {
		events.add("onRelease " + res);
	}

	@Override
	public void onStart() {
		events.add("onStart");
	}

	@Override
	public void onPause() {
		events.add("onPause");
	}

	@Override
	public void onError(int errCode) {
		events.add("onError " + errCode);
	}

	@Override
	public void onEnd() {
		events.add("onEnd");
	}

	@Override
	public void onSpeakProgress(Float progress) {
		events.add("onSpeakProgress");
	}

	/**
	 * Keeps the synthesized bytes instead of an event, so events holds no entry per piece.
	 */
	@Override
	public void onSegSyn(byte[] data) {
		pieces.add(data);
	}

	@Override
	public void onSynEnd(Float progress) {
		events.add("onSynEnd " + progress);
	}

	@Override
	public void onSpeakSentenceProgress(List<String> sentences, int position) {
		// Stamped with the bytes let through before this callback ran.
		progressAt.add(written);
		events.add("onSpeakSentenceProgress " + sentences + " " + position);
	}
}
