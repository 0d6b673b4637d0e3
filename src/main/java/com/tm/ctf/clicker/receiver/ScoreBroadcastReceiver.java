/*
 * Handles broadcasts carrying an integer SCORE extra and appends a single character to stored data
 * when the score equals one of seven exact values.
 */
package com.tm.ctf.clicker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tm.ctf.clicker.storage.ScorePrefs;

public class ScoreBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra yields 0, which matches none of the values.
        int current = intent.getIntExtra("SCORE", 0);
        String s = "";
        if(10007 == current){
            s = "x";
        }else if(9999999==current){
            s = "z";
        }else if(1000003 ==current){
            s = "t";
        }else if(3769 ==current){
            s = "2";
        }else if(59239 ==current){
            s = "p";
        }else if(100003 ==current){
            s = "Y";
        }
        else if(495221 ==current){
            s = "2";
        }
        // Runs on every broadcast, so unmatched scores append the empty string.
        ScorePrefs.appendData(s);
    }

}
