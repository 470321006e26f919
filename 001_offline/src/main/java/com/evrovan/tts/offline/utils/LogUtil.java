/*
 * Static wrapper over android.util.Log: each level method drops null or empty messages, then logs
 * only while the debug switch is on, adding a fixed prefix to the message. Single-argument
 * overloads log under a fixed tag, and two-argument overloads take the caller's tag. setDebug
 * changes the shared switch for all callers at once.
 */
package com.evrovan.tts.offline.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.text.SimpleDateFormat;

/**
 * 日志的封装类
 */
public class LogUtil {
    /** 总开关 */
    private static boolean debug = true;
    /** 日志内容前缀 */
    private static String filter = "-->";
    /** log标签 */
    private static final String TAG = "SogouTTS";
    private static BufferedWriter bw = null;
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    private static volatile boolean sCanWriteToFile = true;

    /**
     * A private constructor blocks instantiation, since every member is static.
     */
    private LogUtil() {
    }

    public static void v(String msg) {
        // A null or empty message returns before any logging, so nothing is written even when
        // debug is on.
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (debug) {
            // With msg "init", this emits "-->init" at verbose level under the fixed tag.
            Log.v(TAG, filter + msg);
        }
    }

    public static void d(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (debug) {
            Log.d(TAG, filter + msg);
        }
    }

    public static void e(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (debug) {
            Log.e(TAG, filter + msg);
        }
    }

    public static void w(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (debug) {
            Log.w(TAG, filter + msg);
        }
    }

    public static void v(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (debug) {
            Log.v(tag, filter + msg);
        }
    }

    public static void d(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (debug) {
            Log.d(tag, filter + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (debug) {
            Log.e(tag, filter + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (debug) {
            Log.w(tag, filter + msg);
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    /**
     * The new value applies from the next log call; while debug is off, messages are dropped
     * rather than buffered.
     */
    public static void setDebug(boolean debug) {
        LogUtil.debug = debug;
    }

}
