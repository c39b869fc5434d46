/*
 * Calls NewsSyncAdapter.onPerformSync directly, as the sync manager would, against a MockWebServer
 * that TestApi sets up. It then checks the request's path and headers, the stored news and its
 * order, the last-sync date in the preferences and the SyncResult stats. The cases cover a normal
 * sync, read items being kept and moved last, skipping when there is no endpoint or no Wi-Fi
 * unless the sync is manual, and a failing server.
 */
package ch.melvatro.tickingnews.plugin.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.os.Bundle;

import ch.melvatro.tickingnews.plugin.TestApi;
import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.account.Accounts;
import ch.melvatro.tickingnews.plugin.model.NewsItem;
import ch.melvatro.tickingnews.plugin.network.TickingNewsApi;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;

import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NewsSyncAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TickingNewsPreferences prefs = new TickingNewsPreferences(app);

    /** Runs the adapter as the sync manager does, manual or not. */
    private SyncResult sync(boolean manual) {
        // The manual flag travels in the extras under SYNC_EXTRAS_MANUAL, and the provider client
        // is passed as null.
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, manual);
        SyncResult result = new SyncResult();
        new NewsSyncAdapter(app).onPerformSync(Accounts.getSyncAccount(), extras, Accounts.AUTHORITY, null, result);
        return result;
    }

    @Test
    public void storesNewsKeepingReadMarksAndRecordsDate() throws Exception {
        // Two NEWS responses are queued, one for each sync in this test.
        MockWebServer server = TestApi.start(TestApi.NEWS, TestApi.NEWS);
        sync(false);
        RecordedRequest request = server.takeRequest();
        assertEquals("/v1/news", request.getPath());
        assertEquals("device-1", request.getHeader("X-Ticking-News-Device"));
        assertEquals(Locale.getDefault().toString(), request.getHeader("Accept-Language"));
        assertEquals(Arrays.asList("b", "a", "c"), TickingNewsDatabase.getNewsIds());
        NewsItem a = TickingNewsDatabase.getNews("a");
        assertEquals("Text a", a.getSources().get(0).getDescription());
        // The last-sync date must be within 5 s of now, so it is set during this sync.
        assertTrue(System.currentTimeMillis() - prefs.getLastSyncDate() < 5000);

        // After a is marked read, the next sync keeps the mark and moves a behind the unread
        // items: b, c, a.
        a.setRead(true);
        TickingNewsDatabase.save(a);
        sync(false);
        assertEquals(Arrays.asList("b", "c", "a"), TickingNewsDatabase.getNewsIds());
        server.shutdown();
    }

    @Test
    public void skipsWithoutEndpointAndOffWifiUnlessManual() throws Exception {
        // Clearing the static service field leaves the API without an endpoint, so even a manual
        // sync stores no date.
        TestApi.clearStatic(TickingNewsApi.class, "service");
        sync(true);
        assertEquals(0, prefs.getLastSyncDate());

        MockWebServer server = TestApi.start(TestApi.NEWS);
        prefs.setSyncWlanOnly(true);
        TestApi.setWifi(false);
        // With Wi-Fi-only sync enabled and Wi-Fi off, an automatic sync sends no request, but a
        // manual sync sends one and stores all 3 items.
        sync(false);
        assertEquals(0, server.getRequestCount());
        sync(true);
        assertEquals(1, server.getRequestCount());
        assertEquals(3, TickingNewsDatabase.getNewsCount());
        server.shutdown();
    }

    @Test
    public void serverErrorCountsAsIoErrorWithoutDate() throws Exception {
        // The result records one IO exception, and neither a date nor any news is stored.
        MockWebServer server = TestApi.start((String) null);
        assertEquals(1, sync(false).stats.numIoExceptions);
        assertEquals(0, prefs.getLastSyncDate());
        assertEquals(0, TickingNewsDatabase.getNewsCount());
        server.shutdown();
    }
}
