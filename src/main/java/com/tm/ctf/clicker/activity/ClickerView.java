/*
 * Draws the clicker game on a SurfaceView from its own thread and counts taps. surfaceCreated
 * starts run(), which redraws about every 16 ms from clickCount, pressed, width and height.
 * onTouchEvent, on the UI thread, updates clickCount and pressed and copies each tap into
 * ScorePrefs. surfaceChanged supplies the size that all layout math divides, and surfaceDestroyed
 * stops and joins the thread. Set counts trigger a broadcast, and reaching 10000000 sends the
 * extended token to the Handler given to the constructor.
 */
package com.tm.ctf.clicker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tm.ctf.clicker.R;
import com.tm.ctf.clicker.storage.ScorePrefs;

public class ClickerView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private Context context = null;
    private SurfaceHolder holder;
    private volatile Thread thread;
    private int width;
    private int height;
    private Handler handler = null;
    private int clickCount = 0;
    private boolean pressed = false;
    private Bitmap buttonNormal = null;
    private Rect buttonNormalRect = null;
    private Bitmap buttonPressed = null;
    private Rect buttonPressedRect = null;
    private Bitmap capsule = null;
    private Rect capsuleRect = null;
    private Bitmap virus = null;
    private Rect virusRect = null;
    /**
     * Caller's token with "Z3" appended in the constructor; onTouchEvent appends "Jh" when it
     * sends it on.
     */
    private String token = null;

    public ClickerView(Context context, Handler handler, String token) {
        super(context);

        this.context = context;

        holder = getHolder();
        holder.addCallback(this);

        clickCount = 0;
        pressed = false;

        Resources resource = getContext().getResources();
        buttonNormal = BitmapFactory.decodeResource(resource, R.drawable.button_normal);
        buttonNormalRect = new Rect(0, 0, buttonNormal.getWidth(), buttonNormal.getHeight());

        buttonPressed = BitmapFactory.decodeResource(resource, R.drawable.button_pressed);
        buttonPressedRect = new Rect(0, 0, buttonPressed.getWidth(), buttonPressed.getHeight());

        capsule = BitmapFactory.decodeResource(resource, R.drawable.capsule);
        capsuleRect = new Rect(0, 0, capsule.getWidth(), capsule.getHeight());

        virus = BitmapFactory.decodeResource(resource, R.drawable.virus);
        virusRect = new Rect(0, 0, virus.getWidth(), virus.getHeight());

        this.handler = handler;
        this.token = token;
        this.token += "Z3";

        // clickCount was just set to 0, so this fires whenever the persisted COUNT is not 0, and
        // the Handler receives "QUIT".
        if (clickCount != ScorePrefs.getCount()) {
            Message msg = Message.obtain();
            msg.obj = "QUIT";
            this.handler.sendMessage(msg);
        }
    }

    /**
     * Walks a 10 by 10 grid in row-major order and draws only the cells whose 1-based index is
     * above virusCount.
     */
    private void drawVirusGrid(int virusCount, Canvas canvas, Paint paint) {
        int count = 0;

        for (int row = 0; row < 10; ++row) {
            for (int col = 0; col < 10; ++col) {
                ++count;

                if (count > virusCount) {
                    Rect moved = new Rect(virusRect);
                    // Centres each bitmap on a step of width/11 and height/11; for width 1100 and
                    // col 0 the centre x is 100, and half the bitmap width is subtracted.
                    moved.offset(width / 11 * (col + 1) - moved.right / 2, height / 11 * (row + 1) - moved.bottom / 2);
                    canvas.drawBitmap(virus, virusRect, moved, paint);
                }
            }
        }
    }

    /**
     * Draws the score at three quarters of the height, a rule 20 px below it as wide as
     * "10000000", and that target 100 px lower. Each text is drawn in the outline paint 2 px left
     * and 2 px right, then in the fill paint on top.
     */
    private void drawScore(int scoreCount, Canvas canvas, Paint textPaint, Paint outline) {
        String scoreText = Integer.toString(scoreCount);
        int scoreWidth = (int)textPaint.measureText(scoreText);

        String countText = Integer.toString(10000000);
        int countWidth = (int)textPaint.measureText(countText);

        canvas.drawText(scoreText, (width - scoreWidth) / 2 - 2, height / 4 * 3, outline);
        canvas.drawText(scoreText, (width - scoreWidth) / 2 + 2, height / 4 * 3, outline);
        canvas.drawText(scoreText, (width - scoreWidth) / 2, height / 4 * 3, textPaint);

        canvas.drawLine((width - countWidth) / 2, height / 4 * 3 + 20, (width - countWidth) / 2 + countWidth, height / 4 * 3 + 20, textPaint);

        canvas.drawText(countText, (width - countWidth) / 2 - 2, height / 4 * 3 + 100, outline);
        canvas.drawText(countText, (width - countWidth) / 2 + 2, height / 4 * 3 + 100, outline);
        canvas.drawText(countText, (width - countWidth) / 2, height / 4 * 3 + 100, textPaint);
    }

    private void drawLabels(Canvas canvas, Paint textPaint, Paint outline) {
        String text1 = "Click Button!";
        int textWidth = (int)textPaint.measureText(text1);
        canvas.drawText(text1, (width - textWidth) / 2 - 2, height / 4 - 50, outline);
        canvas.drawText(text1, (width - textWidth) / 2 + 2, height / 4 - 50, outline);
        canvas.drawText(text1, (width - textWidth) / 2, height / 4 - 50, textPaint);

        String text2 = "Attack Virus!";
        textWidth = (int)textPaint.measureText(text2);
        canvas.drawText(text2, (width - textWidth) / 2 - 2, height / 4 + 50, outline);
        canvas.drawText(text2, (width - textWidth) / 2 + 2, height / 4 + 50, outline);
        canvas.drawText(text2, (width - textWidth) / 2, height / 4 + 50, textPaint);
    }

    private void drawButton(boolean pressed, Canvas canvas, Paint outline) {
        Bitmap button = buttonNormal;
        if (pressed) {
            button = buttonPressed;
        }

        // The normal bitmap's bounds serve as source rect for either image, so both states land in
        // the same centred rectangle, with the capsule drawn over it.
        Rect moved = new Rect(buttonNormalRect);
        moved.offset((width - moved.right) / 2, (height - moved.bottom) / 2);
        canvas.drawBitmap(button, buttonNormalRect, moved, outline);

        moved = new Rect(capsuleRect);
        moved.offset((width - moved.right) / 2, (height - moved.bottom) / 2);
        canvas.drawBitmap(capsule, capsuleRect, moved, outline);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and up change state; returning true for every event, down included, keeps the
        // matching up event arriving.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;

            case MotionEvent.ACTION_UP:
                pressed = false;
                // Each release raises both the in-memory count and the persisted COUNT by one.
                clickCount += 1;
                ScorePrefs.incrementCount();

                // Only these seven exact counts send a SCORE broadcast carrying the count.
                if (3769 == clickCount || 10007 == clickCount || 59239 == clickCount
                        || 100003 == clickCount || 495221 == clickCount
                        || 1000003 == clickCount || 9999999 == clickCount) {
                    Intent intent = new Intent("com.tm.ctf.clicker.SCORE");
                    intent.putExtra("SCORE", clickCount);
                    context.sendBroadcast(intent);
                }

                // Uses <= rather than ==, so every release at or past 10000000 sends another
                // message.
                if (10000000 <= clickCount) {
                    Message msg = Message.obtain();
                    msg.obj = token + "Jh";
                    handler.sendMessage(msg);
                }
                break;
        }

        return true;
    }

    @Override
    public void run() {
        Paint textPaint = new Paint();
        Paint outline = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFF000000);
        textPaint.setTextSize(80);

        outline.setStyle(Paint.Style.FILL);
        outline.setColor(0xFFFFFFFF);
        outline.setTextSize(80);

        long start = System.currentTimeMillis();
        long frameCount = 0;
        // Runs until surfaceDestroyed sets thread to null; the field is volatile, so this thread
        // sees that write.
        while (thread != null) {
            ++frameCount;

            // Any exception, such as the InterruptedException from sleep, is swallowed, and the
            // loop carries on until thread is null.
            try {
                Canvas canvas = holder.lockCanvas();
                canvas.drawPaint(outline);
                // Only the last two digits decide how many viruses are gone, so the grid refills
                // every 100 clicks; 137 clicks clears cells 1 to 37 and draws 63.
                drawVirusGrid(clickCount % 100, canvas, textPaint);
                drawLabels(canvas, textPaint, outline);
                drawScore(clickCount, canvas, textPaint, outline);
                drawButton(pressed, canvas, outline);
                holder.unlockCanvasAndPost(canvas);

                // adjust fps
                long now = System.currentTimeMillis();
                // Frame n should end by 16·n ms after start; if frame 3 ends at 40 ms the thread
                // sleeps 8 ms, and a late frame does not sleep, so later frames catch up.
                long interval = 16 * frameCount - (now - start);
                if (interval > 0) {
                    Thread.sleep(interval);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stores the size every draw method reads; both are 0 until the first call.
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
        if (!drawing.isInterrupted()) {
            // The interrupt wakes the thread from Thread.sleep, so the join below does not wait
            // out a frame delay.
            drawing.interrupt();
        }

        thread = null;
        // Waits for the loop to end, so nothing is drawn once the surface is gone.
        try {
            drawing.join();
        } catch (InterruptedException e) {
        }
    }
}
