/*
 * Checks the app's manifest-registered broadcast receivers through Robolectric: a WiFi state
 * change requests or cancels a sync depending on the WLAN-only setting, the active network and the
 * time since the last sync, and boot or package replacement starts the ticker service when the
 * overlay is enabled. broadcast sends each intent and idles the main looper so the receivers run
 * before the assertions.
 */
package ch.melvatro.tickingnews.plugin.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;

import ch.melvatro.tickingnews.plugin.TestApi;
import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.account.Accounts;
import ch.melvatro.tickingnews.plugin.service.TickerOverlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TickingNewsPreferences prefs = new TickingNewsPreferences(app);

    /** Sends the broadcast as Android does, to the receivers of the manifest. */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowContentResolver.Status sync() {
        // Creating the status when absent lets the counts read zero instead of failing on null.
        return ShadowContentResolver.getStatus(Accounts.getSyncAccount(), Accounts.AUTHORITY, true);
    }

    @Test
    public void wlanChangeRequestsDueSyncOnWifiAndCancelsOffWifi() {
        prefs.setSyncWlanOnly(true);
        TestApi.setWifi(true);
        prefs.setLastSyncDate(System.currentTimeMillis() - 14 * 60 * 1000);
        broadcast("android.net.wifi.STATE_CHANGE");
        // Fourteen minutes after the last sync no sync is due yet, so none is requested.
        assertEquals(0, sync().syncRequests);

        prefs.setLastSyncDate(System.currentTimeMillis() - 16 * 60 * 1000);
        broadcast("android.net.wifi.STATE_CHANGE");
        // Sixteen minutes after the last sync, past the fifteen-minute period, a sync is
        // requested, and as a non-manual one, so the adapter still keeps to WLAN only.
        assertEquals(1, sync().syncRequests);
        assertFalse(sync().syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        prefs.setSyncWlanOnly(false);
        TestApi.setWifi(false);
        broadcast("android.net.wifi.STATE_CHANGE");
        // Off WiFi with WLAN only cleared, the change neither requests nor cancels a sync, so the
        // count stays 1.
        assertEquals(1, sync().syncRequests);

        prefs.setSyncWlanOnly(true);
        broadcast("android.net.wifi.STATE_CHANGE");
        // With WLAN only set again and still no WiFi, the broadcast cancels the pending sync and
        // the count drops to 0.
        assertEquals(0, sync().syncRequests);
    }

    @Test
    public void bootAndUpgradeStartTickerServiceWhenOverlayIsEnabled() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            prefs.setOverlayEnabled(true);
            broadcast(action);
            // Both actions go through the same checks, so boot and package replacement must behave
            // alike.
            assertEquals(TickerOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            prefs.setOverlayEnabled(false);
            broadcast(action);
            // With the overlay off, the broadcast starts no service.
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
