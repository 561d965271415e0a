/*
 * Stand-in for the game (an Unreal Engine host that is not rebuilt here). The launcher opens it by
 * class name once the files are ready; like the real game after a clean start, it clears the
 * launcher's "ws/arranque" marker and shows that it is running.
 */
package com.epicgames.unreal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public final class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        new File(new File(getFilesDir(), "ws"), "arranque").delete();
        TextView text = new TextView(this);
        text.setText("WinterRemake (stand-in del juego)");
        setContentView(text);
    }
}
