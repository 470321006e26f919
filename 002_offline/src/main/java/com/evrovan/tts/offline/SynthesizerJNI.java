/*
 * A single, lazily created bridge to the native ttsoff library, which the static block loads when
 * the class initializes. init must succeed before synthesize is called, and speed is shared by the
 * whole process because its accessors are static. synthesize is synchronized, so calls on the
 * shared instance run one at a time.
 */
package com.evrovan.tts.offline;

public class SynthesizerJNI {
    private SynthesizerJNI() {
        
    }
    
    public native boolean init(String dictFilePath, String sndFilePath);
    
    public native boolean release();
    
    public synchronized native SynthesizerData synthesize(String words);
    
    public native static float setSpeed(float speed);
    
    public native static float getSpeed();

    static {
        try {
            System.loadLibrary("ttsoff");// libttsoff.so
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private volatile static SynthesizerJNI synthJNI = null;
    
    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static SynthesizerJNI getInstance() {
        if (null == synthJNI) {
            synchronized (SynthesizerJNI.class) {
                if (null == synthJNI) {
                    synthJNI = new SynthesizerJNI();
                }
            }
        }
        return synthJNI;
    }
    
}
