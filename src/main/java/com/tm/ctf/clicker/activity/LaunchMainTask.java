package com.tm.ctf.clicker.activity;

import android.content.Intent;

import com.tm.ctf.clicker.R;

class LaunchMainTask implements Runnable {
    final SplashActivity activity;

    LaunchMainTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, MainActivity.class);
        // The token becomes "Q2"; the splash finishes here, so the task runs once for it.
        activity.token += "2";
        intent.putExtra("data", activity.token);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
