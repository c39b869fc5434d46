/*
 * Lets the app appear over the lock screen for a few seconds when an intent carries the boolean
 * extra dismisskeyguard. Each intent gets a KeyguardDismissHelper, which sets
 * FLAG_DISMISS_KEYGUARD on the window when it is constructed. onPostResume starts it checking the
 * keyguard once a second on the main thread, and onPause cancels those checks. The flag is cleared
 * once the keyguard is unlocked or the time is up.
 */
package ch.melvatro.tickingnews.plugin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova activity.
 */
public class MainActivity extends CordovaActivity {

	private KeyguardDismissHelper mKeyguardDismissHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate runs, so any dismiss flag from the launch intent is already
		// on the window at that point.
		mKeyguardDismissHelper = new KeyguardDismissHelper(this);
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent gets its own helper, so the extra of that intent decides whether the
		// keyguard is dismissed; the previous intent's flag, whose clearing onPause dropped, goes.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		mKeyguardDismissHelper = new KeyguardDismissHelper(this, intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		mKeyguardDismissHelper.start();
	}

	@Override
	protected void onPause() {
		mKeyguardDismissHelper.stop();
		super.onPause();
	}

	public static class KeyguardDismissHelper implements Runnable {
		private final Activity mActivity;
		public static String EXTRA_DISMISS_KEYGUARD = "dismisskeyguard";
		private Handler mHandler = new Handler(Looper.getMainLooper());
		private final boolean mShouldDismissKeyguard;
		private long mStartTime;

		public KeyguardDismissHelper(Activity activity, Intent intent) {
			mActivity = activity;
			// A missing extra counts as false, and then start never begins checking.
			mShouldDismissKeyguard = intent.getBooleanExtra(EXTRA_DISMISS_KEYGUARD, false);
			if (mShouldDismissKeyguard) {
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}
		}

		public KeyguardDismissHelper(Activity activity) {
			this(activity, activity.getIntent());
		}

		@Override
		public void run() {
			// Keep the dismiss flag while the keyguard is still locked, for at most about five seconds.
			int secondsSinceStart = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
			KeyguardManager keyguardManager = (KeyguardManager) mActivity.getSystemService(Context.KEYGUARD_SERVICE);
			// Integer division truncates the elapsed time. At 5999 ms the value is 5 and checking
			// goes on; at 6000 ms it is 6 and the flag is cleared. The lock screen can therefore
			// be bypassed for up to about six seconds.
			if (keyguardManager.isKeyguardLocked() && secondsSinceStart <= 5) {
				mHandler.postDelayed(this, 1000);
			} else {
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}
		}

		public void start() {
			if (mShouldDismissKeyguard) {
				mStartTime = System.currentTimeMillis();
				run();
			}
		}

		public void stop() {
			// Only drops a check that is still waiting; the window flag stays as it is.
			mHandler.removeCallbacks(this);
		}
	}
}
