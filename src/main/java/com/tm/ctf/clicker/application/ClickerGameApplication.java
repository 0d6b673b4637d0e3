/*
 * Hooks process startup so the score storage is given the application context before any activity
 * or receiver object is created.
 */
package com.tm.ctf.clicker.application;

import android.app.Application;
import android.util.Log;

import com.tm.ctf.clicker.storage.ScorePrefs;

public class ClickerGameApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("VirusClicker", "ClickerGameApplication :: onCreate()");
        // Return value is discarded; the call runs only for whatever setup getInstance performs.
        ScorePrefs.getInstance(getApplicationContext());
        Log.i("VirusClicker", "data===");
    }
}
