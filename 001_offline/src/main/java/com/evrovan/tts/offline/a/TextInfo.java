/*
 * Plain holder for a text and its phonetic, tone and language strings, with public fields and
 * setters that only assign.
 */
package com.evrovan.tts.offline.a;

public class TextInfo {

    public String text;
    public String phonetic;
    public String tone;
    public String language;

    public void setText(String text) {
        this.text = text;
    }

    public void setPhonetic(String phonetic) {
        this.phonetic = phonetic;
    }

    public void setTone(String tone) {
        this.tone = tone;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

}
