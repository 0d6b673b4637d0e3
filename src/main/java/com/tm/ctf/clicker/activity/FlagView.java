/*
 * Shows the congratulation text and the flag on a SurfaceView, drawn by a thread started in
 * surfaceCreated. The seed is the given token plus "MT". On every frame, drawFlagText calls
 * buildFlag, which joins the seed, "BN" and the stored DATA string and Base64-decodes the result
 * into flag. The flag is then drawn wrapped in TMCTF{ and }. surfaceDestroyed interrupts the
 * thread, clears the field the loop tests, and joins it.
 */
package com.tm.ctf.clicker.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tm.ctf.clicker.codec.Base64Decoder;
import com.tm.ctf.clicker.codec.XorCipher;
import com.tm.ctf.clicker.storage.ScorePrefs;

public class FlagView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private static final String tag = FlagView.class.getSimpleName();
    private SurfaceHolder holder;
    private volatile Thread thread = null;
    private int width;
    private int height;
    private String flag = null;
    private String seed = null;

    public FlagView(Context context, String token) {
        super(context);

        holder = getHolder();
        holder.addCallback(this);

        // token渡す
        seed = token;
        seed += "MT";

    }

    private void drawFlagText(Canvas canvas, Paint paint) {
        String text1 = "Conguraturations!";
        int textWidth = (int)paint.measureText(text1);
        canvas.drawText(text1, (width - textWidth) / 2, height / 6 * 2, paint);

        String text2 = "The flag is ...";
        textWidth = (int)paint.measureText(text2);
        canvas.drawText(text2, (width - textWidth) / 2, height / 6 * 3, paint);

        // now build flag and display it
        buildFlag();

        // The XOR result is used only for its length in the log line below; the text on screen
        // uses flag itself.
        byte[] encoded = XorCipher.transform(flag.getBytes(), "click_machine");
        String text3 = "TMCTF{" + flag + "}";
        textWidth = (int)paint.measureText(text3);
        canvas.drawText(text3, (width - textWidth) / 2, height / 6 * 4, paint);

        Log.i("VirusClicker", "length=" + encoded.length);
    }

    /**
     * Overwrites flag in full; flag stays null until the first call, so this must run before flag
     * is read.
     */
    public void buildFlag() {
        flag = seed;
        flag += "BN";
        flag += ScorePrefs.getData();
        flag = Base64Decoder.decode(flag);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch and does nothing with it.
        return true;
    }

    @Override
    public void run() {
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(40);

        long start = System.currentTimeMillis();
        long frameCount = 0;
        while (thread != null) {
            ++frameCount;

            try {
                Canvas canvas = holder.lockCanvas();
                try {
                    drawFlagText(canvas, textPaint);
                } finally {
                    // A frame that fails to draw still gives its canvas back.
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }

                // adjust fps
                long now = System.currentTimeMillis();
                // Aims at 50 ms per frame, about 20 frames a second, timed from start; frame 4
                // ending at 170 ms sleeps 30 ms.
                long interval = 50 * frameCount - (now - start);
                if (interval > 0) {
                    Thread.sleep(interval);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Thread drawing = thread;
        // 止める
        drawing.interrupt();
        thread = null;
        // Waits for the loop to end, so nothing is drawn once the surface is gone.
        try {
            drawing.join();
        } catch (InterruptedException e) {
        }
    }
}
