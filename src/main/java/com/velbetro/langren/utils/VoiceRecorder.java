/*
 * Records microphone audio as AMR into a timestamped file under the app's files directory. start
 * sets up a MediaRecorder and a thread that reports the level to the handler while the recording
 * flag holds. stop and stopAndGetDuration both go through release, which clears the flag and frees
 * the recorder; the first deletes the file and the second keeps it and measures the time.
 */
package com.velbetro.langren.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;

/**
 * Records a voice message (AMR) into the app's files. While it records it sends the handler the
 * input level (0-13) every 100 ms.
 */
public class VoiceRecorder {
    /**
     * What stopAndGetDuration answers when the recording's file is gone.
     */
    public static final int NO_RECORD = 401;

    private final Handler handler;
    /**
     * Non-null only while a recording is running; release sets it back to null.
     */
    private MediaRecorder recorder;
    /**
     * Kept after stopping, so getVoicePath still gives the last file.
     */
    private File voiceFile;
    private long startTime;
    /**
     * Read by the level thread; clearing it ends that thread's loop.
     */
    private boolean recording;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts recording into a new file named after the user and the time.
     */
    public void start(String appKey, String uid, Context context) throws Exception {
        // Stops any recording still running, so only one recorder is held at a time.
        release();
        File dir = new File(context.getFilesDir(), "voice");
        dir.mkdirs();
        // File name is the uid followed by the current time in milliseconds, so repeated
        // recordings by one user don't clash.
        voiceFile = new File(dir, uid + System.currentTimeMillis() + ".amr");
        voiceFile.createNewFile();
        recorder = new MediaRecorder();
        // MediaRecorder needs source, then format, then encoder and output file set before
        // prepare, and prepare before start; reordering these calls throws.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(8000);
        recorder.setAudioEncodingBitRate(64);
        recorder.setOutputFile(voiceFile.getAbsolutePath());
        recorder.prepare();
        recorder.start();
        recording = true;
        // Timing starts only after start succeeded; stopAndGetDuration measures from here.
        startTime = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (recording) {
                    // Read into a local, since release on another thread may set the field to null
                    // in between.
                    MediaRecorder current = recorder;
                    if (current != null) {
                        try {
                            // Scales the maximum amplitude (0 to 32767) to 0 to 13: 16384 gives
                            // 16384*13/32767 = 6.
                            handler.sendEmptyMessage(current.getMaxAmplitude() * 13 / 0x7FFF);
                        } catch (Exception e) {
                            // A recorder already released throws here, and that ends the thread.
                            return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    /**
     * Stops recording and throws the recording away (a kept one stays).
     */
    public void stop() {
        // Taken before release clears the recorder, so a file kept by stopAndGetDuration is not
        // deleted by a later stop.
        boolean active = recorder != null;
        release();
        if (active && voiceFile != null && voiceFile.exists()) {
            voiceFile.delete();
        }
    }

    /**
     * Stops recording and keeps it.
     *
     * @return its length in seconds (0 when shorter than a second, and then the file is
     * deleted), or NO_RECORD when the file is gone
     */
    public int stopAndGetDuration() {
        // With no active recording there is nothing to stop and the file is left alone.
        if (recorder == null) {
            return 0;
        }
        release();
        if (voiceFile == null || !voiceFile.isFile()) {
            return NO_RECORD;
        }
        // Whole seconds, truncated: 1.9 s gives 1, and anything under 1 s gives 0.
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (seconds == 0) {
            // voiceFile still points at the deleted file, so getVoicePath keeps returning its
            // path.
            voiceFile.delete();
        }
        return seconds;
    }

    public String getVoicePath() {
        return voiceFile == null ? null : voiceFile.getAbsolutePath();
    }

    private void release() {
        // Cleared first so the level thread stops polling.
        recording = false;
        if (recorder != null) {
            try {
                // stop throws when too little has been recorded; it is caught so release and the
                // reset still run.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }
}
