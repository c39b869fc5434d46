package ch.melvatro.tickingnews.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ch.melvatro.tickingnews.plugin.service.TickerOverlayService;

/**
 * Receiver used to listen to boot completed in order to start {@link ch.melvatro.tickingnews.plugin.service.TickerOverlayService}.
 */
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The intent is not inspected, so any broadcast delivered here starts the service whenever the
	 * overlay preference is enabled.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		TickerOverlayService.startIfEnabled(context);
	}

}
