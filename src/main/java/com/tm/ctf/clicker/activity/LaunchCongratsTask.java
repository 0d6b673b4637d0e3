/*
 * Runnable posted by MainHandler that opens CongraturationsActivity with the given string as its
 * "data" extra and finishes the main activity. It then sets a fade, which
 * overridePendingTransition applies to the switch just made.
 */
package com.tm.ctf.clicker.activity;

import android.content.Intent;

import com.tm.ctf.clicker.R;

class LaunchCongratsTask implements Runnable {
    final MainHandler handler;
    private final String data;

    LaunchCongratsTask(MainHandler handler, String data) {
        this.handler = handler;
        this.data = data;
    }

    @Override
    public void run() {
        Intent intent = new Intent(handler.activity, CongraturationsActivity.class);
        intent.putExtra("data", data);
        handler.activity.startActivity(intent);
        handler.activity.finish();
        handler.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
