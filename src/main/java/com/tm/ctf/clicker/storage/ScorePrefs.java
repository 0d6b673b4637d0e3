/*
 * Keeps the game count and an appended text in the SharedPreferences file "MainPreferences" behind
 * static synchronized methods. The private constructor, run once by getInstance, stores the
 * context and prefs in static fields. Every other method reads prefs, so getInstance must be
 * called before any of them. Each write uses commit, which saves before returning.
 */
package com.tm.ctf.clicker.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class ScorePrefs {
    private static SharedPreferences prefs = null;

    private static Context context = null;

    private static ScorePrefs instance = null;

    private ScorePrefs(Context context_) {
        context = context_;
        prefs = context.getSharedPreferences("MainPreferences", 0);
    }

    public static ScorePrefs getInstance(Context context) {
        if (instance == null) {
            instance = new ScorePrefs(context);
        }
        return instance;
    }

    /**
     * COUNTを0にリセット.
     */
    synchronized public static void resetCount() {
        prefs.edit().putInt("COUNT", 0).commit();
    }

    /**
     * DATAに文字列を追加.
     */
    synchronized public static void appendData(String text) {
        // An absent DATA reads as empty, so the first append stores text alone.
        String data = getData();
        data += text;
        prefs.edit().putString("DATA", data).commit();
    }

    /**
     * COUNTをインクリメント
     */
    synchronized public static void incrementCount() {
        // Read and write both happen inside the class-level lock, so two concurrent calls cannot
        // both read the same old count.
        int count = getCount();
        ++count;
        prefs.edit().putInt("COUNT", count).commit();
    }

    /**
     * COUNT取得.
     */
    synchronized public static int getCount() {
        return prefs.getInt("COUNT", 0);
    }

    /**
     * DATAクリア.
     */
    synchronized public static void clearData() {
        prefs.edit().putString("DATA", "").commit();
    }

    /**
     * DATA取得.
     */
    synchronized public static String getData() {
        return prefs.getString("DATA", "");
    }
}
