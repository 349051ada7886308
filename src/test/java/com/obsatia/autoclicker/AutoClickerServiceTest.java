/*
 * Robolectric tests of AutoClickerService, driven the way the system and the user would drive it.
 * Settings are written to the service's preferences first, and then connect() starts the service
 * and collects the overlay windows it adds. The tests rely on their order: the targets come first,
 * one per finger, followed by play and close as the last two. Helpers send synthetic touch
 * sequences to those views and read back the gestures the service dispatched through the shadow.
 * Each target's tap thread runs on its own, so the tests poll for taps and join the threads after
 * each test.
 */
package com.obsatia.autoclicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * Puts the shadow below in place of Robolectric's usual shadow for every AccessibilityService,
 * including the one under test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoClickerServiceTest.ShadowSelfDisablingService.class)
public class AutoClickerServiceTest {

    /** Robolectric's service, which also records that the service disabled itself. */
    @Implements(AccessibilityService.class)
    public static class ShadowSelfDisablingService extends ShadowAccessibilityService {
        /**
         * Set only by disableSelf(); the close test reads it to see that the service turned itself
         * off.
         */
        boolean disabled;

        @Implementation
        protected void disableSelf() {
            disabled = true;
        }
    }

    /**
     * This is the same preferences file the service reads, so values committed here before
     * connect() are the ones it uses to build its overlays.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(AutoClickerService.PREFS_NAME, Context.MODE_PRIVATE);
    private AutoClickerService service;
    private List<View> overlays;

    @After
    public void stopTapThreads() throws InterruptedException {
        if (service == null) {
            return;
        }
        // Tap threads keep running on their own. Interrupting and then joining each one means none
        // of them is still dispatching once the next test starts.
        for (Thread thread : service.listThread) {
            thread.interrupt();
            thread.join();
        }
    }

    /** What the system does once the user enables the service. */
    private void connect() {
        service = Robolectric.setupService(AutoClickerService.class);
        // setupService does not call onServiceConnected, and that is where the service adds its
        // overlays, so it is called here as the system would call it.
        service.onServiceConnected();
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // These are the views added through the window manager, in the order they were added.
        overlays = windowManager.getViews();
    }

    private ShadowSelfDisablingService shadow() {
        return Shadow.extract(service);
    }

    private View target() {
        return overlays.get(0);
    }

    private View play() {
        // Play and close are found from the end of the list, so they are found whatever the finger
        // count: with 3 fingers there are 5 views, play is at index 3 and close at index 4.
        return overlays.get(overlays.size() - 2);
    }

    private View close() {
        return overlays.get(overlays.size() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Presses a view, moving it by (dx, dy) in the given number of moves. */
    private static void drag(View view, int dx, int dy, int moves) {
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        for (int i = 1; i <= moves; i++) {
            // Integer division spreads the drag evenly: dx -200 over 10 moves gives -20, -40 and
            // so on up to -200. With 0 moves the loop is skipped, and the press and release alone
            // act as a click.
            touch(view, MotionEvent.ACTION_MOVE, dx * i / moves, dy * i / moves);
        }
        touch(view, MotionEvent.ACTION_UP, dx, dy);
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static int icon(View view) {
        // Compares icons by the resource the drawable was loaded from, so no pixels need to be
        // compared.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private int taps() {
        return shadow().getGesturesDispatched().size();
    }

    private void awaitTaps(int count) throws InterruptedException {
        // Taps come from background threads, so this polls every 5 ms for up to 5 s. It asserts at
        // least count, because more taps may already have arrived.
        long end = System.currentTimeMillis() + 5000;
        while (taps() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(taps() >= count);
    }

    /** Where a dispatched gesture touched the screen. */
    private RectF tapped(int index) {
        GestureDescription gesture = shadow().getGesturesDispatched().get(index).description();
        RectF bounds = new RectF();
        // A single-point tap path has zero-size bounds, so the rect collapses to the touch point,
        // for example (180, 190, 180, 190).
        gesture.getStroke(0).getPath().computeBounds(bounds, true);
        return bounds;
    }

    private void tapEvery(int tapSpeed, int interTime) {
        // commit() writes synchronously, so the service sees these values as soon as connect()
        // runs right after.
        prefs.edit().putInt("intTapSpeed", tapSpeed).putInt("intInterTime", interTime).commit();
    }

    @Test
    public void dragPlayPauseAndClose() throws InterruptedException {
        tapEvery(5, 5);
        connect();
        // The default is one finger, which gives one target plus the play and close buttons.
        assertEquals(3, overlays.size());

        drag(target(), 30, 40, 1);
        // The target starts at (100, 100), and a drag of (30, 40) moves it to (130, 140).
        assertEquals(130, params(target()).x);
        assertEquals(140, params(target()).y);
        // Dragging a target is what creates its tap thread.
        assertEquals(1, service.listThread.size());

        drag(play(), 0, 0, 0);
        assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, icon(play()));
        // While the service is running, the target is made untouchable, so taps pass through it to
        // the screen below.
        assertTrue((params(target()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        awaitTaps(3);

        drag(play(), 0, 0, 0);
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, icon(play()));
        // After a pause the flags go back to exactly FLAG_NOT_FOCUSABLE, which clears
        // FLAG_NOT_TOUCHABLE again.
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, params(target()).flags);
        Thread.sleep(50);
        int taps = taps();
        // The tap lands 50 px right of and below the target's corner: (130 + 50, 140 + 50) gives
        // (180, 190).
        assertEquals(new RectF(180, 190, 180, 190), tapped(taps - 1));
        Thread.sleep(50);
        // The count does not change over another 50 ms, so a pause stops the thread from
        // dispatching.
        assertEquals(taps, taps());

        drag(close(), 0, 0, 0);
        service.listThread.get(0).join(1000);
        // Closing ends the tap thread within a second, opens the settings screen again and
        // disables the service.
        assertFalse(service.listThread.get(0).isAlive());
        assertEquals(StartActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadow().disabled);
    }

    @Test
    public void declaredWithGesturesAndSpokenFeedback() {
        // The info is built from the real manifest and service config, so these checks test what
        // the app declares.
        AccessibilityServiceInfo info = Permissions.grantAccessibility();
        assertEquals(AutoClickerService.class.getName(), info.getResolveInfo().serviceInfo.name);
        assertTrue((info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0);
        assertTrue((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_SPOKEN) != 0);
        assertEquals(android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.getResolveInfo().serviceInfo.permission);
    }

    @Test
    public void oneTargetPerStoredFinger() {
        prefs.edit().putInt("intFingers", 3).commit();
        connect();
        // Three fingers give three targets plus play and close.
        assertEquals(5, overlays.size());
    }

    @Test
    public void eachTargetGetsOneTapThread() {
        prefs.edit().putInt("intFingers", 2).commit();
        connect();
        drag(overlays.get(0), 10, 0, 1);
        drag(overlays.get(0), 10, 0, 1);
        // A second drag of the same target reuses its thread; only a different target adds one.
        assertEquals(1, service.listThread.size());
        drag(overlays.get(1), 10, 0, 1);
        assertEquals(2, service.listThread.size());
    }

    @Test
    public void dragOfTenMovesOnlyMovesTheButtons() {
        connect();
        // Ten moves over (-200, 100) count as a move, not a click, so play does not start the
        // service and close does not disable it.
        drag(play(), -200, 100, 10);
        assertEquals(R.drawable.ic_play_circle_filled_black_24dp, icon(play()));
        assertFalse(service.isRunnedForGlobal);
        drag(close(), -200, 100, 10);
        assertFalse(shadow().disabled);
        assertEquals(params(play()).x, params(close()).x);
        // Both buttons get the same drag, and they end in the same column with close 150 px below
        // play.
        assertEquals(params(play()).y + 150, params(close()).y);

        // Eight moves of zero distance still count as a click, so the distance moved decides it,
        // not the number of move events.
        drag(play(), 0, 0, 8);
        assertTrue(service.isRunnedForGlobal);
    }

    @Test
    public void tapsAreClampedToTheScreenAndEveryTenthWaitsTheInterval() throws InterruptedException {
        tapEvery(1, 60000);
        connect();
        // From x = 100, a drag of -300 would give -200, but the target is clamped to x = 0, and
        // the tap lands at (50, 50).
        drag(target(), -300, -300, 1);
        drag(play(), 0, 0, 0);
        // With 1 ms between taps and a 60 s interval, nine taps arrive and then the wait starts,
        // so the count is still 9 after 100 ms.
        awaitTaps(9);
        assertEquals(new RectF(50, 50, 50, 50), tapped(0));
        assertEquals(0, params(target()).x);
        Thread.sleep(100);
        assertEquals(9, taps());
    }
}
