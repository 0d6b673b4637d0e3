/*
 * Stand-in for the device's surface, which Robolectric does not have: a shadow of SurfaceView whose
 * holder draws into one screen-sized Bitmap, and which tells the view's callbacks that the surface
 * appears when the view is attached to its window and goes when it is detached. Not part of the app.
 */
package com.tm.ctf.clicker.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

@Implements(SurfaceView.class)
public class DeviceSurface extends ShadowSurfaceView {
    public static final int WIDTH = 1080;
    public static final int HEIGHT = 1920;

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public Holder getDeviceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // The stub calls surfaceChanged before surfaceCreated, unlike Android's SurfaceView, which
        // calls surfaceCreated first.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    public static class Holder extends FakeSurfaceHolder {
        private final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        private final ReentrantLock frameLock = new ReentrantLock();
        private volatile Canvas lastFrame;
        private volatile int frames;

        Holder() {
            screen.eraseColor(Color.BLACK);
        }

        /** Waits, up to the timeout, for a frame begun after this call; false when none came. */
        public boolean awaitNewFrame(long timeoutMillis) throws InterruptedException {
            int target = frames + 2;
            for (long waited = 0; frames < target && waited < timeoutMillis; waited += 10) {
                Thread.sleep(10);
            }
            return frames >= target;
        }

        /** Hands the screen and the last frame's canvas to the reader between two frames. */
        public void read(BiConsumer<Bitmap, Canvas> reader) {
            frameLock.lock();
            try {
                reader.accept(screen, lastFrame);
            } finally {
                frameLock.unlock();
            }
        }

        @Override
        public Canvas lockCanvas() {
            frameLock.lock();
            // Each frame starts from a black screen; under Robolectric's default graphics this also
            // keeps the bitmap's record of what was drawn to one frame.
            screen.eraseColor(Color.BLACK);
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = canvas;
            frames++;
            frameLock.unlock();
        }
    }
}
