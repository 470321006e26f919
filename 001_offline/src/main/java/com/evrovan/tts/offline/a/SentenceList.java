/*
 * Holds one static list of the sentences to speak, which synthesis walks by index.
 */
package com.evrovan.tts.offline.a;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SentenceList {
    private static List<String> sentences = new CopyOnWriteArrayList<String>();

    public static void addAll(List<String> lst) {
        // Null or empty input is ignored; any other list is appended after the existing entries.
        if (lst != null && lst.size() != 0) {
            sentences.addAll(lst);
        }
    }

    public static List<String> getSentences() {
        return sentences;
    }

    public static void clear() {
        sentences.clear();
    }
}
