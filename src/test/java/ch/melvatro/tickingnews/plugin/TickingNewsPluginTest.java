/*
 * Drives the Cordova plug-in through execute the way the page would, covering settings, forced
 * syncs, pending news and the news list. setUp starts MainActivity and takes the plug-in from the
 * web view's plugin manager; call then hands it one action with raw JSON arguments and captures
 * the result. Side effects are read back from Robolectric shadows: sync requests from
 * ShadowContentResolver, started services from the application shadow, and stored values from
 * TickingNewsPreferences.
 */
package ch.melvatro.tickingnews.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;

import ch.melvatro.tickingnews.plugin.account.Accounts;
import ch.melvatro.tickingnews.plugin.service.TickerOverlayService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class TickingNewsPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = Accounts.getSyncAccount();
    private CordovaPlugin plugin;
    /**
     * call resets this before each action, so an action that sends no result fails on the status
     * check.
     */
    private PluginResult result;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        plugin = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView()
                .getPluginManager().getPlugin(TickingNewsPlugin.TAG);
    }

    /** Calls the plug-in as Cordova's PluginManager does and gives the result's message. */
    private String call(String action, String rawArgs) throws Exception {
        result = null;
        boolean valid = plugin.execute(action, rawArgs, new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
        // execute returns false for an unknown action; every action tested here must be known and
        // answer with OK status.
        assertTrue(valid);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getMessage();
    }

    private int syncRequests() {
        // The third argument has the shadow create the status when absent, so a count of zero is
        // read instead of a null status.
        return ShadowContentResolver.getStatus(account, Accounts.AUTHORITY, true).syncRequests;
    }

    @Test
    public void settingsGetIsEmptyUntilDeviceIdIsStored() throws Exception {
        // With no device id stored, settings_get answers an empty JSON object.
        assertEquals("{}", call("settings_get", "[]"));
        call("settings_set", "[{\"device_id\":\"d1\",\"overlay_small\":true,\"sync_interval\":30}]");
        JSONObject settings = new JSONObject(call("settings_get", "[]"));
        assertEquals("d1", settings.getString("device_id"));
        // The boolean overlay_small comes back as overlay_type "small" and sync_interval as
        // sync_interval_minutes; article_duration, never set, reads as its default 10.
        assertEquals("small", settings.getString("overlay_type"));
        assertEquals(30, settings.getInt("sync_interval_minutes"));
        assertEquals(10, settings.getInt("article_duration"));
    }

    @Test
    public void settingsSetStoresReschedulesStartsTickerAndSyncsEmptyDatabase() throws Exception {
        call("settings_set", "[{\"api\":\"http://127.0.0.1:8080\",\"sync_interval\":30,\"sync_wlan_only\":true}]");
        TickingNewsPreferences prefs = new TickingNewsPreferences(app);
        assertEquals("http://127.0.0.1:8080", prefs.getApiEndpoint());
        assertTrue(prefs.isSyncWlanOnly());
        // The 30-minute interval becomes an 1800-second periodic sync that replaces the earlier
        // one, as the size check of 1 shows.
        assertEquals(30 * 60, ContentResolver.getPeriodicSyncs(account, Accounts.AUTHORITY).get(0).period);
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, Accounts.AUTHORITY).size());
        assertEquals(TickerOverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The database is still empty here, so settings_set requests one sync.
        assertEquals(1, syncRequests());

        TestApi.storeNews();
        call("settings_set", "[{\"overlay_enabled\":true}]");
        // With news stored, the second settings_set requests no further sync and the count stays
        // 1.
        assertEquals(1, syncRequests());
        // Consumes the ticker start of the call before, so the next check sees only what follows.
        shadowOf(app).getNextStartedService();

        call("settings_set", "[{\"overlay_enabled\":false}]");
        // Turning the overlay off starts no ticker service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void forceSyncRunsOnlyWithOverlayEnabled() throws Exception {
        call("force_sync", "[]");
        assertEquals(1, syncRequests());
        // force_sync marks its request manual, which lets the sync adapter run off WiFi even when
        // WLAN only is set.
        assertTrue(ShadowContentResolver.getStatus(account, Accounts.AUTHORITY).syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        new TickingNewsPreferences(app).setOverlayEnabled(false);
        call("force_sync", "[]");
        // With the overlay disabled, force_sync requests nothing, so the count stays 1.
        assertEquals(1, syncRequests());
    }

    @Test
    public void pendingOpenNewsIsHandedOnce() throws Exception {
        TestApi.storeNews();
        new TickingNewsPreferences(app).setPendingOpenNewsId("b");
        JSONObject news = new JSONObject(call("pending_open_news", "[]"));
        assertEquals("b", news.getString("id"));
        assertEquals("Title b", news.getJSONArray("sources").getJSONObject(0).getString("title"));
        // The pending id is handed only once: the second call finds none and answers the JSON
        // string "OK".
        assertEquals("\"OK\"", call("pending_open_news", "[]"));
    }

    @Test
    public void newsGetGivesStoredNewsUnreadAndNewestFirst() throws Exception {
        assertEquals("[]", call("news_get", "[]"));
        TestApi.storeNews();
        JSONArray news = new JSONArray(call("news_get", "[]"));
        assertEquals(3, news.length());
        // Unread b then a come newest first, and read c comes last although it is the newest item
        // of all.
        assertEquals("b", news.getJSONObject(0).getString("id"));
        assertEquals("a", news.getJSONObject(1).getString("id"));
        assertEquals("c", news.getJSONObject(2).getString("id"));
        assertEquals("Text a", news.getJSONObject(1).getJSONArray("sources").getJSONObject(0).getString("description"));
    }
}
