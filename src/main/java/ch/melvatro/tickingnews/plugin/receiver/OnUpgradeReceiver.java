package ch.melvatro.tickingnews.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.service.TickerOverlayService;

/** Receiver listening to app upgrade. When the app is updated, start the {@link ch.melvatro.tickingnews.plugin.service.TickerOverlayService} if the overlay was enabled. */
public class OnUpgradeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// This is the same check as TickerOverlayService.startIfEnabled. The intent is ignored,
		// and a disabled overlay leaves the service stopped.
		if (new TickingNewsPreferences(context).isOverlayEnabled()) {
			TickerOverlayService.start(context);
		}
	}
}
