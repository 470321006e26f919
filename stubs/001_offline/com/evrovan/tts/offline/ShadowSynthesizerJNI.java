/*
 * Stand-in for the native TTS engine behind SynthesizerJNI (001_offline): a Robolectric shadow, not
 * the engine. A model file is a UTF-8 JSON object ("name", "id", "version", "description"), a
 * dictionary any readable file. Each character of a sentence is spoken as one piece of 16 kHz
 * 16-bit mono PCM: a tone whose pitch follows the character, its length the speed and its loudness
 * the volume.
 */
package com.evrovan.tts.offline;

import android.content.res.AssetManager;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@Implements(SynthesizerJNI.class)
public class ShadowSynthesizerJNI {
	private static final int SAMPLE_RATE = 16000;
	// The JSON of each loaded model, by index
	private static final List<String> models = new ArrayList<>();
	private static final List<String> userWords = new ArrayList<>();
	private static int modelIdx = -1;
	private static int speed = 0;
	private static int volume = 5;
	private static int mulPitch = 0;
	private static float reverbVolume = 0f;
	private static float addPitch = 0f;
	private static float echoLeft = 0f;
	private static float echoRight = 0f;
	// The sentence being spoken and its next character
	private static String sentence = null;
	private static int next = 0;

	private static byte[] readFile(String path) {
		try {
			return Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readAsset(Object assetManager, String path) {
		try (InputStream in = ((AssetManager) assetManager).open(path)) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	private static String text(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	private static int load(byte[] dict, byte[] model) {
		if (dict == null || model == null) {
			return -1;
		}
		String json = text(model);
		try {
			new JSONObject(json);
		} catch (Exception e) {
			return -2;
		}
		models.add(json);
		modelIdx = models.size() - 1;
		return modelIdx;
	}

	@Implementation
	protected static int init(String dictPath, String sndPath) {
		return load(readFile(dictPath), readFile(sndPath));
	}

	@Implementation
	protected static int initFromAsset(Object assetManager, String dictPath, String sndPath) {
		return load(readAsset(assetManager, dictPath), readAsset(assetManager, sndPath));
	}

	@Implementation
	protected static int initDictFromAssetModelFromFile(Object assetManager, String dictPath, String modelPath) {
		return load(readAsset(assetManager, dictPath), readFile(modelPath));
	}

	@Implementation
	protected static String getCurrentModelInformation() {
		return modelIdx < 0 ? null : models.get(modelIdx);
	}

	@Implementation
	protected static String getInformationFromFile(String path) {
		return text(readFile(path));
	}

	@Implementation
	protected static String getInformationFromAssets(Object assetManager, String path) {
		return text(readAsset(assetManager, path));
	}

	@Implementation
	protected static int setModelIdx(int idx) {
		if (idx < 0 || idx >= models.size()) {
			return -1;
		}
		modelIdx = idx;
		return 0;
	}

	@Implementation
	protected static int getModelIdx() {
		return modelIdx;
	}

	@Implementation
	protected static int getSpeed() {
		return speed;
	}

	@Implementation
	protected static int setSpeed(int speedLevel) {
		speed = speedLevel;
		return 0;
	}

	@Implementation
	protected static int getVolume() {
		return volume;
	}

	@Implementation
	protected static int setVolume(int value) {
		volume = value;
		return 0;
	}

	@Implementation
	protected static float getReverbVolume() {
		return reverbVolume;
	}

	@Implementation
	protected static float setReverbVolume(float value) {
		reverbVolume = value;
		return 0;
	}

	@Implementation
	protected static int getMulPitch() {
		return mulPitch;
	}

	@Implementation
	protected static int setMulPitch(int value) {
		mulPitch = value;
		return 0;
	}

	@Implementation
	protected static float getAddPitch() {
		return addPitch;
	}

	@Implementation
	protected static float setAddPitch(float value) {
		addPitch = value;
		return 0;
	}

	@Implementation
	protected static int addEcho(float left, float right) {
		echoLeft = left;
		echoRight = right;
		return 0;
	}

	@Implementation
	protected static int resetEcho() {
		echoLeft = 0f;
		echoRight = 0f;
		return 0;
	}

	@Implementation
	protected static int addWord(String word) {
		if (word == null || word.isEmpty()) {
			return -1;
		}
		userWords.add(word);
		return 0;
	}

	/**
	 * Returns how many user words the dictionary holds.
	 */
	@Implementation
	protected static int buildDict() {
		return userWords.size();
	}

	@Implementation
	protected static int clearUserDict() {
		userWords.clear();
		return 0;
	}

	/**
	 * A non-empty text starts a sentence; each call returns the piece of its next character, and an
	 * empty result ends it.
	 */
	@Implementation
	protected static byte[] synthesize(String words) {
		if (words != null && !words.isEmpty()) {
			sentence = words;
			next = 0;
		}
		if (sentence == null || next >= sentence.length()) {
			sentence = null;
			return new byte[0];
		}
		char c = sentence.charAt(next++);
		// 0.1 s at speed 0, from 0.15 s at -5 down to 0.05 s at 5
		int samples = SAMPLE_RATE * (10 - Math.max(-5, Math.min(5, speed))) / 100;
		double step = 2 * Math.PI * (200 + c % 64 * 10) / SAMPLE_RATE;
		ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			pcm.putShort((short) (Math.sin(i * step) * 3000 * volume));
		}
		return pcm.array();
	}

	@Implementation
	protected static boolean release() {
		sentence = null;
		return true;
	}
}
