/*
 * Hosts ClickerView with a MainHandler bound to this activity, and finishes when the persisted
 * COUNT is not 0.
 */
package com.tm.ctf.clicker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.tm.ctf.clicker.storage.ScorePrefs;

public class MainActivity extends BaseActivity {
    ClickerView gameView = null;

    private Handler handler = new MainHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();

        if (0 != ScorePrefs.getCount()) {
            finish();
        }

        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        token += "u";
        // The view gets the extra plus the token as it is at this point: "9" from BaseActivity,
        // then "u". The "Z2" and "dn" added in onStart and onResume come after onCreate and never
        // reach it.
        data += token;

        gameView = new ClickerView(this, handler, data);

        setContentView(gameView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        token += "dn";
    }

    @Override
    protected void onStart() {
        super.onStart();

        token += "Z2";
    }
}
