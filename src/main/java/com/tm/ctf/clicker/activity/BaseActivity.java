/*
 * Base activity whose onCreate sets the protected token field to "9", which subclasses then
 * extend.
 */
package com.tm.ctf.clicker.activity;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    protected String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        token = "9";
    }
}
