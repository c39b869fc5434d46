package ch.melvatro.tickingnews.plugin.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.account.Accounts;
import ch.melvatro.tickingnews.plugin.network.NetworkConnectivity;
import ch.melvatro.tickingnews.plugin.network.TickingNewsApi;
import ch.melvatro.tickingnews.plugin.network.TickingNewsService;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;

import retrofit.RetrofitError;

/**
 * Fetches the news from the API into the database, run by Android's sync manager for the sync
 * account.
 */
public class NewsSyncAdapter extends AbstractThreadedSyncAdapter {

    public NewsSyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        TickingNewsPreferences preferences = new TickingNewsPreferences(getContext());
        // A manual sync runs on any network; the others wait for WiFi when WLAN only is set.
        if (preferences.isSyncWlanOnly() && !extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)
                && !NetworkConnectivity.isConnectedWifi(getContext())) {
            return;
        }

        TickingNewsService service = TickingNewsApi.getService(getContext());
        if (service == null) {
            return;
        }

        try {
            // Items already stored keep their row and read mark.
            TickingNewsDatabase.insert(service.getNews());
            preferences.setLastSyncDate(System.currentTimeMillis());
        } catch (RetrofitError e) {
            syncResult.stats.numIoExceptions++;
        }
    }

    /**
     * Syncs at once, whatever the WLAN only setting.
     */
    public static void forceImmediateSync() {
        requestSync(true);
    }

    /**
     * Syncs at once, keeping to the settings.
     */
    public static void requestImmediateSync() {
        requestSync(false);
    }

    private static void requestSync(boolean manual) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, manual);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(Accounts.getSyncAccount(), Accounts.AUTHORITY, extras);
    }

    public static boolean isRunning() {
        return ContentResolver.isSyncActive(Accounts.getSyncAccount(), Accounts.AUTHORITY);
    }

    public static void cancelSync() {
        ContentResolver.cancelSync(Accounts.getSyncAccount(), Accounts.AUTHORITY);
    }
}
