/*
 * Drives the app's splash, game and congratulations screens under Robolectric, with DeviceSurface
 * shadowing SurfaceView so that the game view draws into a bitmap the tests can read. Screens open
 * through open, which keeps their controllers so closeScreens can tear them down. idle moves the
 * paused main looper's clock so that delayed posts and broadcasts run. Stored state is read
 * straight from the "MainPreferences" file, so assertions check what ScorePrefs and the receiver
 * wrote. nextFrame waits for a fresh frame and turns the canvas history into a Frame.
 */
package com.tm.ctf.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tm.ctf.clicker.activity.ClickerView;
import com.tm.ctf.clicker.activity.CongraturationsActivity;
import com.tm.ctf.clicker.activity.MainActivity;
import com.tm.ctf.clicker.activity.SplashActivity;
import com.tm.ctf.clicker.application.ClickerGameApplication;
import com.tm.ctf.clicker.codec.Base64Decoder;
import com.tm.ctf.clicker.host.DeviceSurface;
import com.tm.ctf.clicker.storage.ScorePrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screens, receiver and storage, through the app's own classes as its manifest joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurface.class)
public class ClickerGameTest {
    /**
     * The "data" extra that the splash puts on the game screen's intent; the goal intent's extra
     * starts with it.
     */
    private static final String SPLASH_TOKEN = "Q2";
    private static final String MILESTONE_DATA = "Q2xpY2tz"; // "Q" and the seven milestone letters

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * texts are in drawing order; drawn is the screen bitmap's description, its record of drawn
     * resources; background is the colour of the last drawn paint, or 0 when none.
     */
    private record Frame(List<String> texts, String drawn, int background) {
        int count(String resource) {
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the
            // match count: "x drawable/virus y drawable/virus" gives 3 pieces, count 2. The \b
            // stops a name from also matching a longer one that starts with it.
            return drawn.split("drawable/" + resource + "\\b", -1).length - 1;
        }
    }

    @After
    public void closeScreens() {
        // Skips screens already destroyed, so each one is torn down once.
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        // Robolectric keeps the app's classes from one test to the next, and so ScorePrefs' static
        // singleton; a new process would open it anew through its own application.
        ReflectionHelpers.setStaticField(ScorePrefs.class, "instance", null);
    }

    /**
     * The same file that ScorePrefs writes; mode 0 is private.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("MainPreferences", 0);
    }

    /**
     * setup runs create, start, resume and makes the screen visible; the controller is kept for
     * closeScreens.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Runs every message due within time; Duration.ZERO runs only what is already due.
     */
    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Opens the splash and the game screen that it starts, with its own intent. */
    private MainActivity openGame() {
        open(SplashActivity.class, new Intent());
        // The splash starts the game three seconds after resume; the test below pins that delay.
        idle(Duration.ofSeconds(3));
        Intent intent = shadowOf(app).getNextStartedActivity();
        return open(MainActivity.class, intent);
    }

    private static ClickerView gameView(MainActivity game) {
        return (ClickerView) shadowOf(game).getContentView();
    }

    /**
     * Each tap is a down then an up; the looper runs once after all taps, so broadcasts they sent
     * are handled here.
     */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            press(view, MotionEvent.ACTION_DOWN);
            press(view, MotionEvent.ACTION_UP);
        }
        idle(Duration.ZERO);
    }

    private static void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // 540, 960 is the centre of the 1080 by 1920 surface.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 540, 960, 0));
    }

    /** Waits for a frame begun after this call and reads what it drew. */
    private static Frame nextFrame(View view) throws InterruptedException {
        DeviceSurface.Holder holder = ((DeviceSurface) Shadow.extract(view)).getDeviceHolder();
        // Fails the test when no new frame arrives within 5 seconds.
        assertTrue("no frame drawn", holder.awaitNewFrame(5000));
        // An array, since the lambda can only capture effectively final locals.
        Frame[] frame = new Frame[1];
        // read holds the frame lock, so the next frame can't begin while the canvas is read.
        holder.read((screen, canvas) -> {
            ShadowCanvas shadow = shadowOf(canvas);
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                texts.add(shadow.getDrawnTextEvent(i).text);
            }
            int background = shadow.getDrawnPaint() == null ? 0 : shadow.getDrawnPaint().getColor();
            frame[0] = new Frame(texts, shadowOf(screen).getDescription(), background);
        });
        return frame[0];
    }

    /** Brings the stored COUNT and the game view's own count to the goal's edge, then taps. */
    private Intent reachGoal(MainActivity game) {
        // One below the goal, with every milestone letter already stored.
        prefs().edit().putInt("COUNT", 9999999).putString("DATA", MILESTONE_DATA).commit();
        // The view keeps its own count apart from the stored one, so both are set; one tap takes
        // each to 10000000.
        ReflectionHelpers.setField(gameView(game), "clickCount", 9999999);
        tap(gameView(game), 1);
        // Null when the tap started no screen.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void applicationOpensScorePrefsBeforeAnyScreen() {
        assertTrue(app instanceof ClickerGameApplication);
        // 41 plus one increment reads back as 42, so the increment works on the stored value, with
        // no screen open.
        prefs().edit().putInt("COUNT", 41).commit();
        ScorePrefs.incrementCount();
        assertEquals(42, prefs().getInt("COUNT", 0));
    }

    @Test
    public void splashResetsTheScoreAndOpensTheGameThreeSecondsAfterResume() {
        // Stale values, so the splash's reset shows.
        prefs().edit().putInt("COUNT", 7).putString("DATA", "old").commit();
        SplashActivity splash = open(SplashActivity.class, new Intent());

        assertNotNull(shadowOf(splash).getContentView());
        assertFalse(splash.getActionBar().isShowing());
        assertEquals(0, prefs().getInt("COUNT", -1));
        assertEquals("Q", prefs().getString("DATA", null));

        // Nothing by 2900 ms, a start at 3000 ms: the delay is bounded on both sides.
        idle(Duration.ofMillis(2900));
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(Duration.ofMillis(100));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SPLASH_TOKEN, intent.getStringExtra("data"));
        assertTrue(splash.isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(splash).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void gameScreenCountsReleasesAndDrawsEachFrame() throws Exception {
        MainActivity game = openGame();
        ClickerView view = gameView(game);
        assertFalse(game.getActionBar().isShowing());
        assertFalse(game.isFinishing());

        Frame frame = nextFrame(view);
        assertEquals(Color.WHITE, frame.background());
        assertTrue(frame.texts().containsAll(List.of("Click Button!", "Attack Virus!", "0", "10000000")));
        assertEquals(100, frame.count("virus"));
        assertEquals(1, frame.count("button_normal"));
        assertEquals(0, frame.count("button_pressed"));
        assertEquals(1, frame.count("capsule"));

        // 101 full taps, then a down with no up: the count stays 101, so a press alone adds
        // nothing, and the frame shows the pressed button.
        tap(view, 101);
        press(view, MotionEvent.ACTION_DOWN);
        assertEquals(101, prefs().getInt("COUNT", 0));
        frame = nextFrame(view);
        assertTrue(frame.texts().contains("101"));
        // One virus fewer after 101 taps.
        assertEquals(99, frame.count("virus"));
        assertEquals(0, frame.count("button_normal"));
        assertEquals(1, frame.count("button_pressed"));
        assertEquals(1, frame.count("capsule"));
    }

    @Test
    public void gameScreenQuitsOnANonzeroStoredCount() {
        open(SplashActivity.class, new Intent());
        idle(Duration.ofSeconds(3));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Written after the splash's reset and before the game opens, so the game reads a nonzero
        // count.
        prefs().edit().putInt("COUNT", 5).commit();

        MainActivity game = open(MainActivity.class, intent);
        // Runs what the game posted while it opened.
        idle(Duration.ZERO);
        assertTrue(game.isFinishing());
        // The handler goes on after finishing, as written.
        assertEquals("QUITdH", shadowOf(app).getNextStartedActivity().getStringExtra("data"));
    }

    @Test
    public void milestoneTapIsBroadcastAndCaughtByTheReceiver() {
        MainActivity game = openGame();
        // 3768 taps add no letter; the 3769th reaches a milestone score, and the receiver appends
        // to DATA.
        tap(gameView(game), 3768);
        assertEquals("Q", prefs().getString("DATA", null));
        tap(gameView(game), 1);
        assertEquals("Q2", prefs().getString("DATA", null));
    }

    @Test
    public void receiverAppendsALetterForEachMilestoneAndNothingElse() {
        // Seven milestone scores, then 3770 and 0, which add nothing; each broadcast is handled
        // before the next is sent.
        int[] scores = {3769, 10007, 59239, 100003, 495221, 1000003, 9999999, 3770, 0};
        ScorePrefs.clearData();
        for (int score : scores) {
            app.sendBroadcast(new Intent("com.tm.ctf.clicker.SCORE").putExtra("SCORE", score));
            idle(Duration.ZERO);
        }
        assertEquals("2xpY2tz", prefs().getString("DATA", null));
    }

    @Test
    public void goalTapOpensTheCongratulationsScreen() {
        MainActivity game = openGame();
        Intent intent = reachGoal(game);

        // The goal tap also takes the stored count to exactly 10000000.
        assertEquals(10000000, prefs().getInt("COUNT", 0));
        assertEquals(CongraturationsActivity.class.getName(), intent.getComponent().getClassName());
        // The splash's token, with one more piece from each step on the way to the goal.
        assertEquals(SPLASH_TOKEN + "9u" + "Z3" + "Jh" + "dH", intent.getStringExtra("data"));
        assertTrue(game.isFinishing());
        assertEquals(R.anim.fade_in, shadowOf(game).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.fade_out, shadowOf(game).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void congratulationsScreenDrawsTheFlag() throws Exception {
        Intent intent = reachGoal(openGame());
        // Clears earlier logs, so only this screen's messages are matched.
        ShadowLog.clear();
        CongraturationsActivity congrats = open(CongraturationsActivity.class, intent);
        assertFalse(congrats.getActionBar().isShowing());
        assertFalse(congrats.isFinishing());
        assertTrue(logged("width=200, height=100"));

        String seed = intent.getStringExtra("data") + "Nf" + "MT";
        // The flag is built from the intent's extra, two more pieces and the milestone data,
        // through the app's own decoder.
        String flag = Base64Decoder.decode(seed + "BN" + MILESTONE_DATA);
        Frame frame = nextFrame(shadowOf(congrats).getContentView());
        assertEquals(List.of("Conguraturations!", "The flag is ...", "TMCTF{" + flag + "}"), frame.texts());
        // The logged length counts bytes in the platform charset, not characters.
        assertTrue(logged("length=" + flag.getBytes().length));
    }

    private static boolean logged(String message) {
        // Needs an exact message under the tag, not a substring.
        return ShadowLog.getLogsForTag("VirusClicker").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void congratulationsScreenFinishesUnlessTheCountIsExactlyTheGoal() {
        // One below and one above the goal both make the screen finish.
        for (int count : new int[] {9999999, 10000001}) {
            prefs().edit().putInt("COUNT", count).commit();
            Intent intent = new Intent(app, CongraturationsActivity.class).putExtra("data", "x");
            assertTrue(open(CongraturationsActivity.class, intent).isFinishing());
        }
    }

    @Test
    public void scorePrefsKeepsCountAndDataInMainPreferences() {
        // COUNT goes from 0 to 2 in the file as well as through the getter.
        ScorePrefs.resetCount();
        ScorePrefs.incrementCount();
        ScorePrefs.incrementCount();
        assertEquals(2, ScorePrefs.getCount());
        assertEquals(2, prefs().getInt("COUNT", 0));

        // DATA is appended in call order, from empty.
        ScorePrefs.clearData();
        ScorePrefs.appendData("ab");
        ScorePrefs.appendData("c");
        assertEquals("abc", ScorePrefs.getData());
        assertEquals("abc", prefs().getString("DATA", null));
    }
}
