/*
 * Shows the final screen only when the persisted COUNT is exactly 10000000. It appends "Nf" to the
 * "data" extra and passes the result to FlagView as that view's token. It also decodes the bundled
 * f.png asset, whose only use here is to log its size.
 */
package com.tm.ctf.clicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.tm.ctf.clicker.storage.ScorePrefs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CongraturationsActivity extends Activity {
    private static final String tag = CongraturationsActivity.class.getSimpleName();
    private static final byte[] pngSignature = { (byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a };

    FlagView gameView = null;

    private Bitmap loadFlagImage() {
        Bitmap bmp = null;
        try (InputStream in = getResources().getAssets().open("f.png")) {
            byte[] data = new byte[in.available()];
            in.read(data);
            // The eight PNG signature bytes go before the asset bytes in one buffer, and the
            // decode length covers both.
            ByteBuffer pngbuf = ByteBuffer.allocate(data.length + pngSignature.length);
            pngbuf.put(pngSignature);
            pngbuf.put(data);
            bmp = BitmapFactory.decodeByteArray(pngbuf.array(), 0, data.length + pngSignature.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();

        if (10000000 != ScorePrefs.getCount()) {
            finish();
        }

        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        // If the extra is absent, getStringExtra gives null, and the concatenation yields the text
        // "nullNf".
        data += "Nf";

        gameView = new FlagView(this, data);

        Bitmap bg = loadFlagImage();

        setContentView(gameView);

        Log.i("VirusClicker", "width=" + bg.getWidth() + ", height=" + bg.getHeight());
    }
}
