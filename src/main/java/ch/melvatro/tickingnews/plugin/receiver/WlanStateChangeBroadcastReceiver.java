package ch.melvatro.tickingnews.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.network.NetworkConnectivity;
import ch.melvatro.tickingnews.plugin.sync.NewsSyncAdapter;

/** Receiver listening to Wlan state change in order to start or cancel the synchronization when it is restricted to WLAN. */
public class WlanStateChangeBroadcastReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		final TickingNewsPreferences preferences = new TickingNewsPreferences(context);
		// only synchronize over WLAN
		if (preferences.isSyncWlanOnly()) {

			// WiFi alone is not enough. A sync is requested only once the interval since the last
			// successful sync has passed.
			if (NetworkConnectivity.isConnectedWifi(context) && lastSuccessfulSyncTooLongAgo(preferences)) {
				NewsSyncAdapter.requestImmediateSync();
			} else if (!NetworkConnectivity.isConnectedWifi(context) && NewsSyncAdapter.isRunning()) {
				// Losing WiFi cancels only a sync that is running; when idle, nothing happens.
				NewsSyncAdapter.cancelSync();
			}

		}
	}

	/** Returns true if the current time is later than the last successful sync date + the sync interval. */
	private boolean lastSuccessfulSyncTooLongAgo(TickingNewsPreferences preferences) {
		final long lastSyncDate = preferences.getLastSyncDate();
		// Minutes to milliseconds, e.g. 30 min -> 30 * 60 * 1000 = 1,800,000 ms.
		final long syncIntervalMillis = preferences.getSyncIntervalMinutes() * 60 * 1000;

		// The comparison is strict, so exactly lastSyncDate + interval still counts as recent.
		return System.currentTimeMillis() > lastSyncDate + syncIntervalMillis;
	}
}
