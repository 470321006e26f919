/*
 * Holds one synthesis result: PCM bytes, per-syllable sample counts and the text they cover.
 */
package com.evrovan.tts.offline;

public class SynthesizerData {
	public byte[] wavData;
	public short[] sylLen;
	public String curChars;
	public SynthesizerData(byte[] raw, short[] rawlen, String curTxt) {
		wavData = raw;
		sylLen   = rawlen;
		curChars = curTxt;
	}
}
