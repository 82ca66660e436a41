/*
 * Creates the game's activity and passes it to VoiceRecorder.init, which the voice tests rely on.
 */
package com.cocos.game;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VoiceRecorder.init(this);
    }
}
