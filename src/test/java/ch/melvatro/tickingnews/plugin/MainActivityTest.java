/*
 * Checks that MainActivity loads its launch page and sets or clears the window's keyguard-dismiss
 * flag according to the dismisskeyguard extra and the lock state. Each test locks the shadowed
 * KeyguardManager first, then builds the activity through Robolectric, with the extra either on
 * the launch intent or delivered later through a new intent.
 */
package ch.melvatro.tickingnews.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.KEYGUARD_SERVICE);

    /**
     * True when FLAG_DISMISS_KEYGUARD is among the window attribute flags.
     */
    private static boolean dismissFlag(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0;
    }

    @Test
    public void loadsLaunchPageAndDismissesKeyguardUntilUnlocked() {
        shadowOf(keyguard).setKeyguardLocked(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("dismisskeyguard", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // View id 100 holds the activity's web view, whose shadow records the last URL it loaded.
        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(dismissFlag(activity));

        shadowOf(keyguard).setKeyguardLocked(false);
        // The flag is not checked right after unlocking; idling the main looper for a second lets
        // the activity see the unlock and clear it.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dismissFlag(activity));
    }

    @Test
    public void withoutExtraKeepsKeyguardAndNewIntentDecides() {
        shadowOf(keyguard).setKeyguardLocked(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(dismissFlag(controller.get()));

        // Pause, new intent and resume follow the order Android uses to deliver a new intent to a
        // running activity; the extra then sets the flag.
        controller.pause().newIntent(new Intent().putExtra("dismisskeyguard", true)).resume();
        assertTrue(dismissFlag(controller.get()));
    }
}
