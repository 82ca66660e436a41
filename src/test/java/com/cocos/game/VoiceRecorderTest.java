/*
 * Exercises VoiceRecorder's static API under Robolectric against a freshly built AppActivity.
 * Tests drive permission, recording, cancelling and playback. The microphone's output is simulated
 * by writing bytes into the cache file that stopRecord reads. MediaRecorder and MediaPlayer are
 * shadowed where a failure or the timing of playback must be controlled.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {

    private static final byte[] MIC = {1, 2, 3, 4, 5};
    /**
     * This is what stopRecord is expected to return once the cache file holds MIC, and playback
     * decodes it back to MIC.
     */
    private static final String CLIP = "data:audio/mp4;base64,AQIDBAU=";

    private AppActivity activity;

    @Before
    public void startApp() {
        // setup() runs onCreate, so VoiceRecorder.init receives this activity before every test.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Without this, stopRecord finds nothing in voice_rec.m4a and returns an empty string.
     */
    private void micGives(byte[] bytes) throws Exception {
        Files.write(new File(activity.getCacheDir(), "voice_rec.m4a").toPath(), bytes);
    }

    @Test
    public void permissionIsCheckedAndRequested() {
        assertFalse(VoiceRecorder.hasPermission());
        VoiceRecorder.requestPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects request code 9001, with RECORD_AUDIO as the only permission requested.
        assertEquals(9001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        grant();
        assertTrue(VoiceRecorder.hasPermission());
    }

    @Test
    public void recordReturnsTheClipOnce() throws Exception {
        // Starting without permission fails. After granting, a stop with nothing written yields an
        // empty string, and a clip comes back only from the first stop after it was written.
        assertFalse(VoiceRecorder.startRecord());
        grant();
        assertTrue(VoiceRecorder.startRecord());
        assertEquals("", VoiceRecorder.stopRecord());
        assertTrue(VoiceRecorder.startRecord());
        micGives(MIC);
        assertEquals(CLIP, VoiceRecorder.stopRecord());
        assertEquals("", VoiceRecorder.stopRecord());
    }

    /** A microphone that another app holds: start() fails. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Kept so the test can read the state of the recorder whose start threw.
         */
        static BusyMicrophone last;

        @Implementation
        protected void start() {
            last = this;
            throw new IllegalStateException("microphone busy");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recordThatCannotStartReleasesTheRecorder() {
        grant();
        assertFalse(VoiceRecorder.startRecord());
        // A failed start must still release the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMicrophone.last.getState());
    }

    @Test
    public void cancelLeavesNothingToStop() throws Exception {
        grant();
        assertTrue(VoiceRecorder.startRecord());
        micGives(MIC);
        // Cancelling discards the take even though the file already holds bytes.
        VoiceRecorder.cancelRecord();
        assertEquals("", VoiceRecorder.stopRecord());
    }

    @Test
    public void playDecodesPlaysAndCleansUp() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every source reports a 100 ms duration and no preparation delay, so playback ends once
        // the looper passes 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Volume 0, and a string lacking the data:audio/mp4;base64, prefix, are both expected to
        // create no player.
        VoiceRecorder.playVoice(CLIP, 0f);
        VoiceRecorder.playVoice("AQIDBAU=", 1f);
        assertTrue(players.isEmpty());

        VoiceRecorder.playVoice(CLIP, 2f);
        File[] tmp = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("voice_play"));
        assertEquals(1, tmp.length);
        assertArrayEquals(MIC, Files.readAllBytes(tmp[0].toPath()));
        ShadowMediaPlayer player = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // Volume 2 is expected to reach the player as 1.
        assertEquals(1f, player.getLeftVolume(), 0f);

        // Advancing 200 ms passes the clip's end, so completion must release the player and delete
        // its temporary file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(tmp[0].exists());
    }
}
