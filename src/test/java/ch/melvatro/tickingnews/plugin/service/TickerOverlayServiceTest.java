/*
 * Drives the ticker overlay service under Robolectric with system and local broadcasts, simulated
 * touches and steps of a fake clock, then reads the result from the views the shadow window
 * manager holds. Each test starts with news stored, the keyguard locked and the service created
 * and started, and destroys the service afterwards. The main looper is paused, so a check only
 * sees what `broadcast`, `swipe` or `idleSeconds` has let run. The first window's title view
 * counts as the ticker's visible state, and no window means nothing is shown.
 */
package ch.melvatro.tickingnews.plugin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ch.melvatro.tickingnews.R;
import ch.melvatro.tickingnews.plugin.MainActivity;
import ch.melvatro.tickingnews.plugin.TestApi;
import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;
import ch.melvatro.tickingnews.plugin.service.overlay.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TickerOverlayServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TickingNewsPreferences prefs = new TickingNewsPreferences(app);
    /**
     * Shared with the tests, which flip its locked and secure flags through its shadow before
     * sending screen-on.
     */
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private ServiceController<TickerOverlayService> service;

    @Before
    public void setUp() {
        // Frames wait for the test's clock, or the ticker's animations would run it on forever;
        // a new window holds other messages back until its first frame.
        ShadowChoreographer.setPaused(true);
        // The tests expect item "b" to be the first one shown.
        TestApi.storeNews();
        // The keyguard is locked before start because the tests expect screen-on to show the
        // ticker only over a locked keyguard.
        shadowOf(keyguard).setKeyguardLocked(true);
        // Flags 0 and start id 1, as the system would pass on a first start.
        service = Robolectric.buildService(TickerOverlayService.class).create().startCommand(0, 1);
    }

    /** LocalBroadcastManager outlives the test: the service leaves it as Android stops it. */
    @After
    public void tearDown() {
        service.destroy();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Advances 50 ms of the paused clock so that the receiver and any window it adds or
        // removes have run before the caller asserts.
        idleSeconds(0.05);
    }

    private List<View> windows() {
        // Lists the views currently added through the window manager, which is where the service
        // puts the ticker.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** The title that the ticker shows, or null when it shows nothing. */
    private String shownTitle() {
        // Returns null rather than failing when no ticker window exists, so tests can assert that
        // it is gone.
        return windows().isEmpty() ? null : ((TextView) windows().get(0).findViewById(R.id.title)).getText().toString();
    }

    private void touch(View view, int action, float x, float y) {
        // Down and event times are both 0 and the event goes straight to the view, so no looper
        // time passes between the events of one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A gesture from (200, 50) through its midpoint to the full offset; for example swipe(-150, 0)
     * runs x 200 → 125 → 50, and swipe(0, 0) is a tap.
     */
    private void swipe(float dx, float dy) {
        View ticker = windows().get(0);
        touch(ticker, MotionEvent.ACTION_DOWN, 200, 50);
        touch(ticker, MotionEvent.ACTION_MOVE, 200 + dx / 2, 50 + dy / 2);
        touch(ticker, MotionEvent.ACTION_UP, 200 + dx, 50 + dy);
        idleSeconds(0.05);
    }

    private void idleSeconds(double seconds) {
        // Truncates to whole milliseconds: 7.4 s becomes 7400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test
    public void showsOnScreenOnOverLockedKeyguardOnly() {
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals("Title b", shownTitle());
        assertEquals("Text b", ((TextView) windows().get(0).findViewById(R.id.text)).getText().toString());
        broadcast(Intent.ACTION_USER_PRESENT);
        assertNull(shownTitle());

        // Each blocking condition below is set, checked and then undone, so that only one
        // condition is active at a time.
        shadowOf(keyguard).setKeyguardLocked(false);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNull(shownTitle());
        shadowOf(keyguard).setKeyguardLocked(true);

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNull(shownTitle());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);

        prefs.setOverlayEnabled(false);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNull(shownTitle());
        prefs.setOverlayEnabled(true);

        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals("Title b", shownTitle());
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(shownTitle());
    }

    @Test
    public void localBroadcastsShowAndRemove() {
        broadcast(Intent.ACTION_SCREEN_ON);
        broadcast(Intent.ACTION_USER_PRESENT);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        local.sendBroadcast(new Intent(TickerOverlayService.ACTION_SHOW_OVERLAY));
        idleSeconds(0.05);
        assertEquals("Title b", shownTitle());
        local.sendBroadcast(new Intent(TickerOverlayService.ACTION_REMOVE_OVERLAY));
        idleSeconds(0.05);
        assertNull(shownTitle());
    }

    @Test
    public void movesOnAfterShowDurationAndMarksReadAtThreeQuarters() {
        broadcast(Intent.ACTION_SCREEN_ON);
        // Together with broadcast's 50 ms, b is still unread at 7.45 s and read by 7.65 s. That
        // brackets 7.5 s, three quarters of a 10 s show time, which matches the title still being
        // b and the switch to a by 10.15 s.
        idleSeconds(7.4);
        assertTrue(!TickingNewsDatabase.getNews("b").isRead());
        idleSeconds(0.2);
        assertTrue(TickingNewsDatabase.getNews("b").isRead());
        assertEquals("Title b", shownTitle());
        idleSeconds(2.5);
        assertEquals("Title a", shownTitle());
    }

    @Test
    public void swipesChangeItemOrDismiss() {
        broadcast(Intent.ACTION_SCREEN_ON);
        // A left swipe marks the current item read and moves to the next one.
        swipe(-150, 0);
        assertTrue(TickingNewsDatabase.getNews("b").isRead());
        assertEquals("Title a", shownTitle());
        // Two right swipes go from a to c, and a stays unread, so moving right marks nothing read.
        swipe(150, 0);
        swipe(150, 0);
        assertEquals("Title c", shownTitle());
        assertTrue(!TickingNewsDatabase.getNews("a").isRead());
        // A downward swipe dismisses the ticker.
        swipe(0, 150);
        assertNull(shownTitle());
    }

    @Test
    public void doubleTapOpensAppOnItem() {
        // A secure keyguard makes the double tap ask the user to unlock instead of only opening
        // the app.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        broadcast(Intent.ACTION_SCREEN_ON);
        swipe(0, 0);
        assertEquals("Title b", shownTitle());
        // A second tap within 50 ms of fake time after the first counts as a double tap. The
        // single tap before it leaves the item unchanged.
        swipe(0, 0);

        assertEquals("b", prefs.getPendingOpenNewsId());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("dismisskeyguard", false));
        assertEquals(app.getString(R.string.please_unlock), ((TextView) windows().get(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void longPressDragMovesTickerAndSmallTypeUsesSmallLayout() {
        broadcast(Intent.ACTION_SCREEN_ON);
        View ticker = windows().get(0);
        int y = ((WindowManager.LayoutParams) ticker.getLayoutParams()).y;
        touch(ticker, MotionEvent.ACTION_DOWN, 200, 300);
        // Waits 100 ms past the long-press timeout with the finger held down, which starts the
        // drag.
        idleSeconds(Overlay.LONG_PRESS_TIMEOUT / 1000.0 + 0.1);
        // A second window exists only while the drag is active and is removed on release.
        assertEquals(2, windows().size());
        touch(ticker, MotionEvent.ACTION_MOVE, 200, 200);
        touch(ticker, MotionEvent.ACTION_UP, 200, 100);
        // Dragging from y 300 to 100 moves the ticker up by 200 px, and the new position is saved
        // in the preferences.
        assertEquals(y - 200, prefs.getOverlayPosition().y);
        assertEquals(1, windows().size());

        prefs.setOverlayType(TickingNewsPreferences.OVERLAY_TYPE_SMALL);
        // The ticker is shown again at the saved y with the small layout, which has no text view
        // and uses the small height dimension.
        broadcast(Intent.ACTION_SCREEN_ON);
        ticker = windows().get(0);
        assertEquals(y - 200, ((WindowManager.LayoutParams) ticker.getLayoutParams()).y);
        assertNull(ticker.findViewById(R.id.text));
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.tn_floating_news_ticker_small_height), ticker.getLayoutParams().height);
    }
}
