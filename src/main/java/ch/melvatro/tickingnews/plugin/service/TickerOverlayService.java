/*
 * Shows a news ticker overlay on the lock screen, but only while the overlay is enabled in
 * preferences, no call is ringing or active, the screen is on and the keyguard is locked. One
 * inner receiver is registered with both the service context and LocalBroadcastManager under the
 * same filter. System screen and unlock broadcasts and the service's own show and remove actions
 * therefore all reach onReceivedAction, which updates mScreenIsOn and drives the Overlay. Static
 * helpers start or stop the service from outside.
 */
package ch.melvatro.tickingnews.plugin.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;
import ch.melvatro.tickingnews.plugin.service.overlay.Overlay;

/** Ticker overlay service. It is responsible to show and hide the ticker overlay depending on screen and phone state. */
public class TickerOverlayService extends Service {

	// ==================================================
	// Constants
	// ==================================================

	private static final String TAG = TickerOverlayService.class.getSimpleName();

	/**
	 * These custom actions are handled the same way whether they arrive as a local broadcast or as
	 * a system broadcast, because both registrations use the same filter.
	 */
	public static final String ACTION_SHOW_OVERLAY = "ch.melvatro.tickingnews.service.TickerOverlayService.ACTION_SHOW_OVERLAY";
	public static final String ACTION_REMOVE_OVERLAY = "ch.melvatro.tickingnews.service.TickerOverlayService.ACTION_REMOVE_OVERLAY";

	// ==================================================
	// Fields
	// ==================================================

	private TickingNewsPreferences mPreferences;

	/**
	 * Starts false and is set true only on ACTION_SCREEN_ON, so showOverlay does nothing until the
	 * screen turns on after the service is created.
	 */
	private boolean mScreenIsOn;

	private BroadcastReceiver mScreenStatusUpdateReceiver;

	private Overlay mOverlay;

	// --------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		// Used only as a started service; binding is not supported.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mScreenStatusUpdateReceiver = new ScreenStatusUpdateReceiver();
		registerReceiver();

		mOverlay = new Overlay(this);
		mPreferences = new TickingNewsPreferences(TickerOverlayService.this);
	}

	// --------------------------------------------------

	@Override
	public void onDestroy() {
		// Both unregistrations mirror the two registrations made in registerReceiver.
		unregisterReceiver(mScreenStatusUpdateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mScreenStatusUpdateReceiver);
		super.onDestroy();
	}

	// --------------------------------------------------

	private void onReceivedAction(String action) {

		// Marks the screen as off, so a later ACTION_SHOW_OVERLAY is ignored until the screen
		// turns on again.
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {

			mScreenIsOn = false;
			mOverlay.removeOverlay();
			mOverlay.removeToast();
			mOverlay.clearNewsList();

		} else if (action.equals(Intent.ACTION_USER_PRESENT)) {

			// On unlock, mScreenIsOn is left true; showOverlay would then stop at the keyguard
			// check instead.
			mOverlay.removeOverlay();
			mOverlay.removeToast();
			mOverlay.clearNewsList();

		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {

			mScreenIsOn = true;
			showOverlay();

		} else if (action.equals(ACTION_REMOVE_OVERLAY)) {

			// Unlike screen off and unlock, this path leaves any toast in place.
			mOverlay.removeOverlay();
			mOverlay.clearNewsList();

		} else if (action.equals(ACTION_SHOW_OVERLAY)) {

			showOverlay();
		}
	}

	// --------------------------------------------------

	private class ScreenStatusUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			onReceivedAction(action);
		}
	}

	// ==================================================
	// Own Methods - Private
	// ==================================================

	private void showOverlay() {

		// Each guard returns before the news list is loaded, so a blocked show costs no loading.
		if (!mPreferences.isOverlayEnabled()) {
			return;
		}

		if (isInPhoneCall()) {
			return;
		}

		if (!mScreenIsOn) {
			return;
		}

		// only shown on the lock screen
		if (!isKeyguardLocked()) {
			return;
		}

		// The list is reloaded on every show because each removal path clears it.
		mOverlay.loadNewsList();

		mOverlay.showNewsOverlay();
	}

	// --------------------------------------------------

	private void registerReceiver() {

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(ACTION_REMOVE_OVERLAY);
		intentFilter.addAction(ACTION_SHOW_OVERLAY);

		// Registering twice lets both system broadcasts and in-app LocalBroadcastManager sends
		// reach the same handler.
		registerReceiver(mScreenStatusUpdateReceiver, intentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(mScreenStatusUpdateReceiver, intentFilter);
	}

	// --------------------------------------------------

	private boolean isKeyguardLocked() {
		final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return keyguardManager.isKeyguardLocked();
	}

	// --------------------------------------------------

	private boolean isInPhoneCall() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		final int callState = tm.getCallState();
		// Both ringing and off-hook count as a call; only the idle state allows the overlay.
		return callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	// ==================================================
	// Other Methods - Public
	// ==================================================

	public static void startIfEnabled(Context context) {
		// Unlike start, this checks the overlay preference first, so a disabled overlay never
		// starts the service.
		final TickingNewsPreferences preferences = new TickingNewsPreferences(context);
		if (preferences.isOverlayEnabled()) {
			context.startService(new Intent(context, TickerOverlayService.class));
		}
	}

	public static void start(Context context) {
		context.startService(new Intent(context, TickerOverlayService.class));
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, TickerOverlayService.class));
	}

}
