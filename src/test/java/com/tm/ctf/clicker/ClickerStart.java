/*
 * Runs the app under Robolectric from its launcher intent, taps the top screen a chosen number of
 * times, and prints the screens passed through and the stored COUNT and DATA. settle plays the
 * clock, then opens every activity the app has started, so top always holds the newest screen.
 * Native graphics make the surface bitmap hold real pixels, so the last frame can be saved as a
 * PNG.
 */
package com.tm.ctf.clicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tm.ctf.clicker.host.DeviceSurface;
import com.tm.ctf.clicker.storage.ScorePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric as a phone would, from the manifest's launcher
 * activity, and taps the game screen -Dtaps times. Not a test; run it with
 * mvn -q test -Dtest=ClickerStart -Dtaps=N
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClickerStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Simple class names in the order the screens opened.
     */
    private final List<String> passed = new ArrayList<>();
    /**
     * The screen opened last, which the taps go to.
     */
    private Activity top;

    @Test
    public void run() throws Exception {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle(Duration.ofSeconds(3));

        // Without -Dtaps the run only opens screens and prints.
        int taps = Integer.getInteger("taps", 0);
        for (int i = 0; i < taps; i++) {
            // Looked up again on each tap, since a tap can open a new top screen.
            View view = ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 540, 960, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 540, 960, 0));
            settle(Duration.ZERO);
        }

        System.out.println("screens: " + String.join(" -> ", passed));
        System.out.println("COUNT " + ScorePrefs.getCount());
        System.out.println("DATA \"" + ScorePrefs.getData() + "\"");

        View content = ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
        // Only views shadowed by DeviceSurface have a holder to read; otherwise no image is
        // written.
        if (content != null && Shadow.extract(content) instanceof DeviceSurface) {
            DeviceSurface.Holder holder = ((DeviceSurface) Shadow.extract(content)).getDeviceHolder();
            // Its result is ignored: without a new frame, the last one drawn is saved.
            holder.awaitNewFrame(2000);
            holder.read((screen, frame) -> {
                try (OutputStream out = new FileOutputStream("target/screen.png")) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            System.out.println("top screen written to target/screen.png");
        }
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Lets the clock run, then opens each screen that the app started, as Android does. */
    private void settle(Duration time) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Intent next;
        // Drains every started intent, including those from screens opened inside this loop.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            open(next);
        }
        // Destroys screens that called finish, as the system would.
        for (ActivityController<? extends Activity> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        passed.add(type.getSimpleName());
        top = screen.get();
        // Runs what the new screen posted while it opened.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
