/*
 * Handles strings from ClickerView: "QUIT" finishes the activity. Every message, that one
 * included, gets "dH" appended and is posted as a LaunchCongratsTask with zero delay.
 */
package com.tm.ctf.clicker.activity;

import android.os.Handler;
import android.os.Message;

class MainHandler extends Handler {
    final MainActivity activity;

    MainHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (((String)msg.obj).equals("QUIT")) {
            activity.finish();
        }

        String data = (String)msg.obj;
        data += "dH";
        new Handler().postDelayed(new LaunchCongratsTask(this, data), 0);
    }
}
