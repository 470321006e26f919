package com.evrovan.tts.offline;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.tts.offline.a.SentenceList;
import com.evrovan.tts.offline.a.TextInfo;
import com.evrovan.tts.offline.a.TrieBuilder;
import com.evrovan.tts.offline.c.AudioState;
import com.evrovan.tts.offline.listener.TTSPlayerListener;
import com.evrovan.tts.offline.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 语音合成主要类 其中包括了所有要使用的到的声音
 */
public class TTSPlayer {

	public static final int STREAM_VOICE_CALL = 0;
	public static final int STREAM_SYSTEM = 1;
	public static final int STREAM_RING = 2;
	public static final int STREAM_MUSIC = 3;
	public static final int STREAM_ALARM = 4;
	public static final int STREAM_NOTIFICATION = 5;
	public static final int STREAM_DTMF = 8;
	private int streamType = STREAM_MUSIC;
	private String soundPath;
	private TrieBuilder soundCatalog = new TrieBuilder();
	// Index of each loaded model, keyed by its sound file name
	private ConcurrentHashMap<String, Integer> modelIndexMap = new ConcurrentHashMap<String, Integer>();
	List<String> soundNames = new ArrayList<>();
	Set<Character> characterSet = new HashSet<>();

	// The class which perform engine's function
	private SynthesizerCore synthesizer = null;

	public TTSPlayer(boolean isEnableTone) {
		synthesizer = new SynthesizerCore(isEnableTone);
	}

	/**
	 * Uses the stream type from the last init.
	 */
	public int init(Context context, String libraryPath, String dictName, String sndName, TTSPlayerListener listener) {
		return init(context, libraryPath, dictName, sndName, listener, streamType);
	}

	public int init(Context context, String libraryPath, String dictName, String sndName, TTSPlayerListener listener,
			int stream) {
		// All init variants refuse to run unless the shared AudioState is idle, so the caller must
		// release first.
		if (!AudioState.isIdle()) {
			LogUtil.e("TTSPlayer", "should release first");
			return -1;
		}

		if (modelIndexMap == null) {
			modelIndexMap = new ConcurrentHashMap<String, Integer>();
		}
		int i = modelIndexMap.size();

		LogUtil.e("TTSPlayer", "i is " + i);
		LogUtil.e("TTSPlayer", "toneDictHashmap.contains(sndName) is " + modelIndexMap.containsKey(sndName));

		// A sound name that is already loaded only switches the engine to its stored index.
		// Nothing is reloaded, the listener is not called and AudioState stays unchanged.
		if (modelIndexMap.containsKey(sndName)) {

			SynthesizerJNI.setModelIdx(modelIndexMap.get(sndName));
			return (modelIndexMap.get(sndName));
		} else {

			// Missing arguments post init result 1 through the handler and return -1.
			if (context == null || libraryPath == null || listener == null || synthesizer == null) {
				synthesizer.postInitResult(1);
				return -1;
			}

			streamType = stream;
			// prepareSynthesis creates the AudioPlayer, so setStreamType has to come after it to
			// reach the new player.
			synthesizer.prepareSynthesis();
			synthesizer.setListener(listener);
			synthesizer.setStreamType(streamType);

			// 初始化引擎
			if (libraryPath.isEmpty()) {
				// Paths are joined by plain concatenation, so the directory must end with a
				// separator.
				libraryPath = context.getApplicationInfo().nativeLibraryDir + "/";
			}

			LogUtil.d("TTSPlayer", libraryPath);

			long start = System.currentTimeMillis();

			// The result of the loading function
			int ret;

			// Null or empty names fall back to dict.dat and snd.dat. The map entry below still
			// uses sndName as it was passed, so an empty name is stored under "".
			ret = SynthesizerJNI.init(libraryPath + (TextUtils.isEmpty(dictName) ? "dict.dat" : dictName),
					libraryPath + (TextUtils.isEmpty(sndName) ? "snd.dat" : sndName));

			if (ret < 0) {
				synthesizer.postInitResult(1);
				if (listener != null) {
					listener.onInit(false);
				}
				if (ret > -1) {
					AudioState.markInitialized();
				}
				return ret;
			} else {

				LogUtil.d("TTSPlayer", "sndName:" + sndName + " index:" + ret);
				if (listener != null) {
					listener.onInit(true);
				}
				// A later init with the same sndName switches to this index instead of loading the
				// model again.
				modelIndexMap.put(sndName, ret);
			}
			LogUtil.d("TTSPlayer", "initial finish, cost time " + ((System.currentTimeMillis() - start) / 1000.000));
			if (ret > -1) {
				AudioState.markInitialized();
			}
			return ret;
		}

	}

	/**
	 * The names are asset paths with no directory prefix. The result is not recorded in
	 * modelIndexMap, so repeated calls load the model again.
	 */
	public int initFromAssets(Context context, TTSPlayerListener listener, String dictName, String sndName) {
		if (!AudioState.isIdle()) {
			LogUtil.e("TTSPlayer", "should release first");
			return -1;
		}

		// Tasks are rebuilt and the listener is set only when a listener is given.
		if (synthesizer != null && listener != null) {
			synthesizer.prepareSynthesis();
			synthesizer.setListener(listener);
		}
		if (TextUtils.isEmpty(dictName)) {
			dictName = "dict.dat";
		}
		if (TextUtils.isEmpty(sndName)) {
			sndName = "snd.dat";
		}
		int ret = SynthesizerJNI.initFromAsset(context.getAssets(), dictName, sndName);

		if (ret < 0) {
			synthesizer.postInitResult(1);
			if (listener != null) {
				listener.onInit(false);
			}
			return ret;
		} else {

			if (listener != null) {
				listener.onInit(true);
			}
		}
		if (ret > -1) {
			AudioState.markInitialized();
		}
		return ret;

	}

	/**
	 * Delegates to the multi-model init, not to the synchronized overload below.
	 */
	public int initSingleModel(Context context, String libraryPath, String dictName, String sndName,
			TTSPlayerListener listener) {
		return init(context, libraryPath, dictName, sndName, listener, streamType);
	}

	/**
	 * Does not read or fill modelIndexMap. Any non-negative result marks the state initialized.
	 */
	public synchronized int initSingleModel(Context context, String libraryPath, String dictName, String sndName,
			TTSPlayerListener listener, int streamType) {
		if (!AudioState.isIdle()) {
			LogUtil.e("TTSPlayer", "should release first");
			return -1;
		}

		if (context == null || libraryPath == null || synthesizer == null || listener == null) {
			synthesizer.postInitResult(1);
			return -1;
		}

		synthesizer.prepareSynthesis();
		synthesizer.setListener(listener);

		this.streamType = streamType;
		synthesizer.setStreamType(this.streamType);

		// 初始化引擎
		if (libraryPath.isEmpty()) {
			libraryPath = context.getApplicationInfo().nativeLibraryDir + "/";
		}

		LogUtil.d("TTSPlayer", libraryPath);

		long start = System.currentTimeMillis();
		if (TextUtils.isEmpty(dictName)) {
			dictName = "dict.dat";
		}
		if (TextUtils.isEmpty(sndName)) {
			sndName = "snd.dat";
		}

		// Full paths are built by concatenation, for example "/lib/" + "snd.dat" gives
		// "/lib/snd.dat".
		dictName = libraryPath + dictName;
		sndName = libraryPath + sndName;

		// The result of the loading function
		int ret;
		ret = SynthesizerJNI.init(dictName, sndName);

		if (ret < 0) {
			synthesizer.postInitResult(1);
			if (listener != null) {
				listener.onInit(false);
			}
			return ret;
		} else {
			if (listener != null) {
				listener.onInit(true);
			}
		}

		LogUtil.d("TTSPlayer", "initial finish, cost time " + ((System.currentTimeMillis() - start) / 1000.000));

		AudioState.markInitialized();
		return ret;
	}

	public int initSingleModelFromAssets(Context context, TTSPlayerListener listener, String dictName,
			String modelNameAndPath) {
		if (!AudioState.isIdle()) {
			LogUtil.e("TTSPlayer", "should release first");
			return -1;
		}

		if (TextUtils.isEmpty(modelNameAndPath)) {
			return -1;
		}

		if (synthesizer != null && listener != null) {
			synthesizer.prepareSynthesis();
			synthesizer.setListener(listener);
		}

		int ret = -1;
		// A name without '/' is loaded as an asset. With '/' it is loaded as a file path, while
		// the dictionary always comes from assets.
		if (!modelNameAndPath.contains("/")) {
			if (TextUtils.isEmpty(dictName)) {
				dictName = "dict.dat";
			}

			ret = SynthesizerJNI.initFromAsset(context.getAssets(), dictName, modelNameAndPath);

		} else {
			if (TextUtils.isEmpty(dictName)) {
				dictName = "dict.dat";
			}
			ret = SynthesizerJNI.initDictFromAssetModelFromFile(context.getAssets(), dictName, modelNameAndPath);
		}
		if (ret < 0) {
			synthesizer.postInitResult(1);
			if (listener != null) {
				listener.onInit(false);
			}
			return ret;
		} else {

			if (listener != null) {
				listener.onInit(true);
			}
		}
		if (ret > -1) {
			AudioState.markInitialized();
		}
		return ret;

	}

	/**
	 * Release all resources of the engine. If the audio is not stopped, nothing
	 * is released.
	 */
	public synchronized void release() {
		// Release is posted as message 20 and happens asynchronously. When the state is not
		// stopped, the call only logs, so the caller must stop first.
		if (AudioState.isStopped()) {
			// if the audio is stopped, we can directly release resource.
			synthesizer.postRelease();
		} else {
			LogUtil.e("TTSPlayer", "Now is playing, can not release directly");
		}
	}

	/**
	 * Let the speech synthesis engine play the text
	 * 
	 * @param textArray the list of text which to be synthesized
	 */
	public synchronized void play(List<String> textArray, String version) {
		// A null or empty list throws before any state check.
		if (textArray == null || textArray.size() < 1) {
			throw new IllegalArgumentException("textArray is null");
		}
		// A play request while playing is dropped with a warning. Idle or paused states fall
		// through silently.
		if (AudioState.isPlaying()) {
			LogUtil.w("TTSPlayer", "Now is playing!");
		} else if (AudioState.isStopped() || AudioState.isInitialized()) {
			// The engine is created if it is missing, and the sentence list is replaced as a whole
			// before play is posted.
			synthesizer.ensureTaskManager();
			SentenceList.clear();
			SentenceList.addAll(textArray);
			synthesizer.postPlay();
		}
	}

	/**
	 * If the audio is playing, it will make a pause.
	 */
	public void pause() {
		if (AudioState.isPlaying()) {
			synthesizer.postPause();
		}
	}

	/**
	 * If the audio has been paused, resume to playing.
	 */
	public void resume() {
		if (AudioState.isPaused()) {
			synthesizer.postResume();
		}
	}

	/**
	 * If the audio is playing or paused, it will make a stop.
	 */
	public void stop() {
		if (AudioState.isPlaying() || AudioState.isPaused()) {
			synthesizer.postStop();
		}
	}

	/**
	 * get the system Streamtype, the streamType means the speaker broadcast
	 * streamtype
	 */
	public int getStreamType() {
		return streamType;
	}

	/**
	 * set the system Streamtype, the streamType means the speaker broadcast
	 * streamtype
	 */
	public void setStreamType(int streamType) {
		// Only the audio player is updated; getStreamType keeps returning the value from the last
		// init.
		synthesizer.setStreamType(streamType);
	}

	/**
	 * get the speed of text to speech
	 */
	public int getSpeed() {
		return SynthesizerJNI.getSpeed();

	}

	/**
	 * set the speed of text to speech
	 */
	public void setSpeed(int speed) {
		// An out-of-range speed is logged but still passed to the engine, unlike volume and pitch,
		// which return early.
		if (speed < -5 || speed > 5) {
			LogUtil.e("TTSPlayer", "speed is illegalargumentexception for value is : " + speed);
		}
		SynthesizerJNI.setSpeed(speed);

	}

	/**
	 * get the volume of text to speech
	 */
	public float getVolume() {
		// The native int is widened to float.
		return SynthesizerJNI.getVolume();
	}

	/**
	 * set the volume of text to speech
	 */
	public void setVolume(int volume) {
		// Accepts 0 to 9 inclusive; other values are logged and ignored.
		if (volume < 0 || volume > 9) {
			LogUtil.e("TTSPlayer", "volume is illegalargumentexception for value is : " + volume);
			return;
		}
		SynthesizerJNI.setVolume(volume);
	}

	/**
	 * get the reverb volume of text to speech
	 */
	public float getReverbVolume() {
		return SynthesizerJNI.getReverbVolume();
	}

	/**
	 * set the reverb volume of text to speech
	 */
	public void setReverbVolume(float reverbVolume) {
		// Negative values are ignored; there is no upper bound.
		if (reverbVolume < 0) {
			LogUtil.e("TTSPlayer", "reverbVolume is illegalargumentexception for value is : " + reverbVolume);
			return;
		}
		SynthesizerJNI.setReverbVolume(reverbVolume);

	}

	/**
	 * get the mulPitch of text to speech
	 */
	public int getMulPitch() {
		return SynthesizerJNI.getMulPitch();
	}

	/**
	 * set the mulPitch of text to speech
	 */
	public void setMulPitch(int mulPitch) {
		// Accepts -5 to 5 inclusive; other values are ignored.
		if (mulPitch < -5 || mulPitch > 5) {
			LogUtil.e("TTSPlayer", "mulPitch is illegalargumentexception for value is : " + mulPitch);
			return;
		}
		SynthesizerJNI.setMulPitch(mulPitch);
	}

	/**
	 * set the addPitch of text to speech
	 */
	public void setAddPitch(float addPitch) {
		SynthesizerJNI.setAddPitch(addPitch);
	}

	/**
	 * get the addPitch of text to speech
	 */
	public float getAddPitch() {
		return SynthesizerJNI.getAddPitch();
	}

	/**
	 * set the model index to TTSPlayercore when init has more than 1 models
	 */
	public int setModelIdx(int idx) {
		return SynthesizerJNI.setModelIdx(idx);
	}

	/**
	 * get the model index corresponding to TTSPlayercore
	 */
	public int getModelIdx() {
		return SynthesizerJNI.getModelIdx();
	}

	/**
	 * set the echo of text to speech
	 * 
	 * @param left  the left channel
	 * @param right the right channel
	 */
	public int addEcho(float left, float right) {
		return SynthesizerJNI.addEcho(left, right);
	}

	/**
	 * reset the echo setting of text to speech
	 */
	public int resetEcho() {
		return SynthesizerJNI.resetEcho();
	}

	/**
	 * Add words to the word dictionary
	 */
	public int addWord(String word) {
		return SynthesizerJNI.addWord(word);
	}

	/**
	 * build the word dictionary
	 */
	public int buildDict() {
		return SynthesizerJNI.buildDict();
	}

	/**
	 * clear the user word dictionary
	 */
	public int clearUserDict() {
		return SynthesizerJNI.clearUserDict();
	}

	/**
	 * Uses the same JSON mapping and error handling as SynthesizerJNI.transferSNDInfo.
	 */
	public TextInfo getCurrentModelInformation() {
		String json = SynthesizerJNI.getCurrentModelInformation();
		TextInfo textInfo = new TextInfo();
		try {
			JSONObject jsonObject = new JSONObject(json);
			textInfo.setText(jsonObject.getString("name"));
			textInfo.setPhonetic(jsonObject.getString("id"));
			textInfo.setTone(jsonObject.getString("version"));
			textInfo.setLanguage(jsonObject.getString("description"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return textInfo;
	}

	/**
	 * Each regular file name loses its last 4 characters, so "a.pcm" becomes "a". Names accumulate
	 * across calls and are re-sorted before the catalog is rebuilt.
	 */
	public boolean addSound(String path) {
		if (path == null || path.equals("") || !new File(path).isDirectory()) {
			return false;
		}

		// readAssetsData joins this path with the name by concatenation, so it needs a trailing
		// separator.
		soundPath = path;
		File file = new File(path);
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {

			if (files[i].isFile() && files[i].getName().length() >= 4) {
				String filename = files[i].getName();

				LogUtil.v("TTSPlayer", "filename++++" + filename.substring(0, filename.length() - 4));
				soundNames.add(filename.substring(0, filename.length() - 4));

			}

		}
		Collections.sort(soundNames);
		soundCatalog.build(soundNames);

		return true;

	}

	public String getVersion() {
		return "20190509";
	}

	public List<String> getSounds() {

		return soundNames;
	}

	/**
	 * i indexes the sorted soundNames list. The buffer is sized by available(), and an IOException
	 * is rethrown unchecked.
	 */
	public byte[] readAssetsData(int i) {

		String filename = soundPath + soundNames.get(i) + ".pcm";

		FileInputStream fis;
		int length;
		try {
			fis = new FileInputStream(filename);
			length = fis.available();
			byte[] buffer = new byte[length];
			fis.read(buffer);
			fis.close();
			return buffer;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}

}
