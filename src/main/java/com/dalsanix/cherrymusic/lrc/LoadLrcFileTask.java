/*
 * Reads a lyric file and an optional translation file into one list of time keys and a SparseArray
 * of text for each key, then hands both to a listener. Timed lines are keyed by whole seconds
 * taken from their tags; lines without tags, or that fail to parse, get negative keys counting
 * down from -1. Both files write into the same structures, so a translation line with the same
 * time as a lyric line is appended under it after a newline.
 */
package com.dalsanix.cherrymusic.lrc;

import android.text.TextUtils;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class LoadLrcFileTask implements Runnable {

    private String lrcPath;
    private String transPath;
    private final ArrayList<Integer> lrcTimeList;
    private final SparseArray<LrcItem> lrcMap;
    private final TaskListener listener;
    private int lrcWithoutTime;

    public LoadLrcFileTask(String lrcPath, String transPath, TaskListener listener) {
        this.lrcPath = lrcPath;
        this.transPath = transPath;
        lrcTimeList = new ArrayList<>();
        lrcMap = new SparseArray<>();
        this.listener = listener;
    }

    @Override
    public void run() {
        // Holding the task's own lock stops two threads running the same instance from filling the
        // shared list and map at the same time.
        synchronized (this) {
            handlerFile(lrcPath);
            handlerFile(transPath);
            // Called even when a file was missing or unreadable, with whatever was collected.
            listener.onTaskDone(lrcTimeList, lrcMap);
        }
    }

    private void handlerFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        try {
            File file = new File(filePath);
            if (file.exists()) {
                InputStream instream = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(instream, "utf-8");
                BufferedReader buffreader = new BufferedReader(inputreader);
                // Untimed keys restart at -1 for each file read.
                lrcWithoutTime = -1;
                String line;
                while ((line = buffreader.readLine()) != null) {
                    try {
                        handlerLine(line, lrcTimeList, lrcMap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        lrcMap.put(lrcWithoutTime, new LrcItem(line, false));
                        lrcTimeList.add(lrcWithoutTime);
                        lrcWithoutTime--;
                    }
                }

                instream.close();
                // The ascending sort places every negative key ahead of all timed keys.
                Collections.sort(lrcTimeList);
            }
        } catch (IOException e) {
            e.printStackTrace();
            listener.onException(e.getMessage());
        }

    }

    private void handlerLine(String line, ArrayList<Integer> lrcTimeList, SparseArray<LrcItem> lrcMap) {
        // Metadata tags for album, artist, title, author and offset hold no lyric and are skipped,
        // as are empty lines.
        if (TextUtils.isEmpty(line) || line.startsWith("[al:")
                || line.startsWith("[ar:") || line.startsWith("[ti:")
                || line.startsWith("[by:") || line.startsWith("[offset:")) {
            return;
        }

        int start = 0;
        if (line.startsWith("[")) {
            start = line.indexOf("[", start);
            while (start >= 0) {
                int end = line.indexOf("]", start);
                String timeText = line.substring(start + 1, end);
                String[] timeTexts = timeText.split(":");
                String second = timeTexts[1];
                if (second.contains(".")) {
                    second = second.split("\\.")[0];
                }
                // Fractions are dropped: "[01:23.45]" splits into "01" and "23", giving 1*60+23 =
                // 83 seconds.
                int time = Integer.parseInt(timeTexts[0]) * 60
                        + Integer.parseInt(second);
                // Text runs up to the next '[', skipping tags that directly follow, so
                // "[00:10][00:20]hi" stores "hi" at both 10 and 20.
                int textEnd = end;
                int nextIndex = line.indexOf("[", end);
                while (nextIndex == textEnd + 1 && line.indexOf("]", nextIndex) > nextIndex) {
                    textEnd = line.indexOf("]", nextIndex);
                    nextIndex = line.indexOf("[", textEnd);
                }
                if (nextIndex < 0) {
                    nextIndex = line.length();
                }
                String lrc = line.substring(textEnd + 1,
                        nextIndex);
                // A tag with no text after it adds nothing, so a lone time tag does not create a
                // blank entry.
                if (!TextUtils.isEmpty(lrc)) {
                    // The time is listed once even when several lines or both files share it.
                    if (!lrcTimeList.contains(time)) {
                        lrcTimeList.add(time);
                    }
                    LrcItem lrcItem = lrcMap.get(time);
                    if (lrcItem == null) {
                        lrcMap.put(time, new LrcItem(lrc, false));
                    } else {
                        lrcItem.text += "\n" + lrc;
                    }
                }

                // Resumes from the end of the current tag, so each tag in a run of adjacent tags
                // is visited in turn and gets the same text.
                start = line.indexOf("[", end);
            }
        } else {
            lrcMap.put(lrcWithoutTime, new LrcItem(line, false));
            lrcTimeList.add(lrcWithoutTime);
            lrcWithoutTime--;
        }

    }

    public interface TaskListener {
        void onTaskDone(ArrayList<Integer> lrcTimeList, SparseArray<LrcItem> lrcMap);

        void onException(String message);
    }

}
