/*
 * Exposes the native speech engine as static JNI entry points and turns its model-information JSON
 * into TextInfo objects. The private constructor means the class is only used through its static
 * members. The two Java helpers route either an asset path (through the context's AssetManager) or
 * a file path to the matching native info call, then share one parser. Of all the native calls,
 * only synthesize is synchronized, so only synthesis calls from different threads run one at a
 * time on the class lock.
 */
package com.evrovan.tts.offline;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.tts.offline.a.TextInfo;

import org.json.JSONObject;

public class SynthesizerJNI {
	private SynthesizerJNI() {

	}

	public static native int init(String dictPath, String sndPath);

	public static native int initFromAsset(Object assetManager, String dictPath, String sndPath);

	public static native int initDictFromAssetModelFromFile(Object assetManager, String dictPath, String modelPath);

	public static native String getCurrentModelInformation();

	public static native String getInformationFromFile(String path);

	public static native String getInformationFromAssets(Object assetManager, String path);

	public static native boolean releaseOtherModels();

	/**
	 * 检查模型合法性*
	 */
	public static native int checkModelFile(String path);

	/**
	 * 获取底层引擎的版本号*
	 */
	public static native String getKernalVersion();

	/**
	 * 获取speed的大小，目前范围是[-5,5]*
	 */
	public static native int getSpeed();

	/**
	 * 设置speed的大小，目前范围是[-5,5]*
	 */
	public static native int setSpeed(int speedLevel);

	/**
	 * 设置切换内置模型*
	 */
	public static native int setModelIdx(int idx);

	public static native int getModelIdx();

	/**
	 * +x 为左声道 , -y 为右声道*
	 */
	public static native int addEcho(float left, float right);

	public static native int resetEcho();

	/**
	 * 往用户字典中添加词
	 */
	public static native int addWord(String word);

	/**
	 * 字典初始化相关**
	 */
	public static native int buildDict();

	/**
	 * 清除用户自定义字典
	 */
	public static native int clearUserDict();

	/**
	 * 获取并返回声音
	 */
	public static native int getVolume();

	/**
	 * 设置保存声音
	 */
	public static native int setVolume(int volume);

	/**
	 * 获取并返回合成混响声音
	 */
	public static native float getReverbVolume();

	/**
	 * 设置保存混响声音
	 */
	public static native float setReverbVolume(float volume);

	/**
	 * 获取并返回整数音调
	 */
	public static native int getMulPitch();

	/**
	 * 设置保存整数音调大小
	 */
	public static native int setMulPitch(int mulPitch);

	public static native float getAddPitch();

	public static native float setAddPitch(float addPitch);

	/**
	 * 合成具体的一条语音
	 */
	public synchronized static native byte[] synthesize(String text);

	/**
	 * 释放引擎使用资源
	 */
	public static native boolean release();

	/**
	 * 获取assets中的snd信息
	 */
	public static TextInfo getInformationFromAssets(Context context, String path) {
		// A null or empty path returns a blank TextInfo without calling native code.
		if (TextUtils.isEmpty(path))
			return new TextInfo();
		// The AssetManager is passed as a plain Object to the native overload with the same name.
		return transferSNDInfo(getInformationFromAssets(context.getAssets(), path));
	}

	/**
	 * 获取file下的snd信息
	 */
	public static TextInfo getModelFileInformation(String path) {
		// Same empty-path rule as the asset variant, but the native call reads the path from the
		// file system.
		if (TextUtils.isEmpty(path))
			return new TextInfo();
		return transferSNDInfo(getInformationFromFile(path));

	}

	/**
	 * Maps the JSON keys across: name to text, id to phonetic, version to tone, description to
	 * language.
	 */
	private static TextInfo transferSNDInfo(String json) {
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
}
