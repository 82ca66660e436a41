/*
 * Records microphone audio into one cache file as mono AAC in MP4, returns it as a base64 data
 * URL, and plays such URLs back. All state is static: init must run first, sRecorder holds the
 * active recorder and sRecFile the output file. Stop and cancel detach sRecorder before touching
 * it, so repeated calls find null.
 */
package com.cocos.game;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class VoiceRecorder {

    private static Activity sActivity = null;
    private static MediaRecorder sRecorder = null;
    private static File sRecFile = null;

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static boolean hasPermission() {
        if (sActivity == null) return false;
        // Before API 23, RECORD_AUDIO is granted at install time, so no runtime check exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return sActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission() {
        // Returns without waiting for the user's answer, so callers must check hasPermission again
        // later.
        if (sActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        sActivity.runOnUiThread(() -> {
            sActivity.requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO}, 9001
            );
        });
    }

    public static boolean startRecord() {
        if (!hasPermission() || sActivity == null) return false;
        // Keeps at most one recorder alive; the fixed file name means each recording overwrites
        // the last.
        cancelRecord();
        try {
            sRecFile = new File(sActivity.getCacheDir(), "voice_rec.m4a");
            MediaRecorder rec = new MediaRecorder();
            // Stored at once, so the cancelRecord below releases a recorder whose setup fails.
            sRecorder = rec;
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 24000 bits per second is 3000 bytes per second, so 10 s gives about 30 KB, roughly
            // 40 KB after base64.
            rec.setAudioEncodingBitRate(24000);
            rec.setAudioSamplingRate(16000);
            rec.setAudioChannels(1);
            rec.setOutputFile(sRecFile.getAbsolutePath());
            // Must come after every setter and before start; a wrong order throws and lands in the
            // catch below.
            rec.prepare();
            rec.start();
            return true;
        } catch (Exception e) {
            cancelRecord();
            return false;
        }
    }

    public static String stopRecord() {
        MediaRecorder rec = sRecorder;
        sRecorder = null;
        if (rec == null) return "";
        // stop throws when no valid audio was captured, such as stopping right after start; the
        // file is then unusable.
        try { rec.stop(); } catch (Exception e) { try { rec.release(); } catch (Exception e2) {} return ""; }
        try { rec.release(); } catch (Exception e) {}
        if (sRecFile == null || !sRecFile.exists()) return "";
        try {
            FileInputStream fis = new FileInputStream(sRecFile);
            int len = (int) sRecFile.length();
            byte[] data = new byte[len];
            int read = 0;
            // A single read may return fewer bytes, so this loops until len bytes are read or the
            // stream ends.
            while (read < len) {
                int n = fis.read(data, read, len - read);
                if (n < 0) break;
                read += n;
            }
            fis.close();
            // An empty string is returned for every failure.
            return "data:audio/mp4;base64," + Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    public static void cancelRecord() {
        MediaRecorder rec = sRecorder;
        sRecorder = null;
        if (rec != null) {
            // stop throws on a recorder that never started, as after a failed setup; the exception
            // is swallowed so release still runs.
            try { rec.stop(); } catch (Exception e) {}
            try { rec.release(); } catch (Exception e) {}
        }
    }

    public static void playVoice(String base64, float volume) {
        if (sActivity == null || base64 == null) return;
        if (volume <= 0f) return;
        // Skip the data URL header up to and including the comma
        int comma = base64.indexOf(',');
        if (comma < 0) return;
        final byte[] data;
        try {
            // For "data:audio/mp4;base64,AAAA" only "AAAA" is decoded; malformed input throws and
            // playback is skipped.
            data = Base64.decode(base64.substring(comma + 1), Base64.DEFAULT);
        } catch (Exception e) {
            return;
        }
        final float playVolume = Math.min(1f, volume);
        sActivity.runOnUiThread(() -> {
            try {
                // Each call gets its own temp file, which is deleted on completion, on error or
                // when prepare fails.
                File tmp = File.createTempFile("voice_play", ".bin", sActivity.getCacheDir());
                FileOutputStream fos = new FileOutputStream(tmp);
                fos.write(data);
                fos.close();
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(tmp.getAbsolutePath());
                mp.setVolume(playVolume, playVolume);
                mp.setOnCompletionListener(m -> { m.release(); tmp.delete(); });
                // Returning true marks the error as handled, so the completion listener does not
                // also run.
                mp.setOnErrorListener((m, a, b) -> { m.release(); tmp.delete(); return true; });
                try { mp.prepare(); mp.start(); }
                catch (Exception e) { mp.release(); tmp.delete(); }
            } catch (Exception e) {}
        });
    }
}
