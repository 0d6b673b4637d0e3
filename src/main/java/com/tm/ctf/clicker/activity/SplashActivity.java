/*
 * Splash screen that resets the persisted state for a new game, setting COUNT to 0 and DATA to
 * "Q". Three seconds after each resume, LaunchMainTask extends the token field and opens
 * MainActivity.
 */
package com.tm.ctf.clicker.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.tm.ctf.clicker.R;
import com.tm.ctf.clicker.storage.ScorePrefs;

public class SplashActivity extends Activity {
    /**
     * Read and extended by LaunchMainTask, which passes it on as the "data" extra.
     */
    String token = "Q";
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getActionBar().hide();

        ScorePrefs.resetCount();
        ScorePrefs.clearData();
        ScorePrefs.appendData("Q");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The main screen opens three seconds after each resume; a pause cancels the pending task.
        handler.postDelayed(new LaunchMainTask(this) , 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }
}
