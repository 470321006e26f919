/*
 * Stand-in for the native TTS engine behind SynthesizerJNI (002_offline, libttsoff): a Robolectric
 * shadow, not the engine. A model file is a UTF-8 JSON object ("name", "id", "version",
 * "description"), a dictionary any readable file. Each character of a sentence is spoken as one
 * piece of 16 kHz 16-bit mono PCM: a tone whose pitch follows the character and whose length
 * follows the speed.
 */
package com.evrovan.tts.offline;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(SynthesizerJNI.class)
public class ShadowSynthesizerJNI {
	private static final int SAMPLE_RATE = 16000;
	private static float speed = 1.0f;
	private boolean loaded = false;
	// The sentence being spoken and its next character
	private String sentence = null;
	private int next = 0;

	@Implementation
	protected boolean init(String dictFilePath, String playSoundServer) {
		try {
			Files.readAllBytes(Paths.get(dictFilePath));
			new JSONObject(new String(Files.readAllBytes(Paths.get(playSoundServer)), StandardCharsets.UTF_8));
			loaded = true;
		} catch (Exception e) {
			loaded = false;
		}
		return loaded;
	}

	@Implementation
	protected boolean release() {
		loaded = false;
		sentence = null;
		return true;
	}

	/**
	 * A non-empty text starts a sentence; each call returns the piece of its next character, and a
	 * piece with no audio ends it.
	 */
	@Implementation
	protected SynthesizerData synthesize(String words) {
		if (words != null && !words.isEmpty()) {
			sentence = words;
			next = 0;
		}
		if (!loaded || sentence == null || next >= sentence.length()) {
			sentence = null;
			return new SynthesizerData(new byte[0], new short[0], "");
		}
		char c = sentence.charAt(next++);
		// 0.1 s at speed 1.0
		int samples = (int) (SAMPLE_RATE / 10 / speed);
		double step = 2 * Math.PI * (200 + c % 64 * 10) / SAMPLE_RATE;
		ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			pcm.putShort((short) (Math.sin(i * step) * 15000));
		}
		return new SynthesizerData(pcm.array(), new short[] { (short) samples }, String.valueOf(c));
	}

	@Implementation
	protected static float setSpeed(float value) {
		speed = value;
		return speed;
	}

	@Implementation
	protected static float getSpeed() {
		return speed;
	}
}
