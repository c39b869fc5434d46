/*
 * Handles the web app's calls to the native side. execute picks an action by name: read or write
 * settings, return stored news, hand over a news item queued for opening, or trigger a sync.
 * Settings go through TickingNewsPreferences, and news come from TickingNewsDatabase, turned into
 * JSON with the Gson from GsonUtil. A settings change may also start TickerOverlayService or
 * NewsSyncAdapter. For an unknown action execute returns false without calling the callback. The
 * static foreground flag follows the plugin's lifecycle callbacks.
 */
package ch.melvatro.tickingnews.plugin;

import android.content.Context;

import ch.melvatro.tickingnews.plugin.account.Accounts;
import ch.melvatro.tickingnews.plugin.model.NewsItem;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;
import ch.melvatro.tickingnews.plugin.service.TickerOverlayService;
import ch.melvatro.tickingnews.plugin.sync.NewsSyncAdapter;
import ch.melvatro.tickingnews.plugin.util.GsonUtil;

import com.google.gson.Gson;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TickingNewsPlugin extends CordovaPlugin {

	public static final String TAG = "TickingNewsPlugin";

	public static final String ACTION_GET_SETTINGS = "settings_get";
	public static final String ACTION_SET_SETTING = "settings_set";
	public static final String ACTION_FORCE_SYNC = "force_sync";
	public static final String ACTION_GET_PENDING_OPEN_NEWS = "pending_open_news";
	public static final String ACTION_GET_NEWS = "news_get";

	/**
	 * True from initialize or onResume until onPause or onDestroy; being static, it is shared by
	 * every instance in the process.
	 */
	private static boolean gForeground = false;

	private Context getApplicationContext() {
		return cordova.getActivity().getApplicationContext();
	}

	@Override
	public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
		boolean result = false;
		final TickingNewsPreferences prefs = new TickingNewsPreferences(getApplicationContext());
		if (ACTION_GET_SETTINGS.equals(action)) {
			try {
				String deviceUuid = prefs.getDeviceUuid();
				// Until a non-empty device id is stored, the reply is an empty object rather than
				// the settings.
				if (deviceUuid != null && deviceUuid.length() > 0) {
					JSONObject message = new JSONObject();
					message.put("device_id", deviceUuid);
					message.put("article_duration", prefs.getOverlayShowDurationSeconds());
					message.put("sync_interval_minutes", prefs.getSyncIntervalMinutes());
					message.put("overlay_type", getOverlayTypeString(prefs));
					callbackContext.success(message);
				} else {
					callbackContext.success(new JSONObject());
				}
				result = true;
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
		} else if (ACTION_SET_SETTING.equals(action)) {
			// Each key is applied only when present, so a call carrying just api leaves every
			// other stored setting unchanged.
			JSONObject settingsJson = data.optJSONObject(0);
			if (settingsJson.has("device_id")) {
				prefs.setDeviceUuid(settingsJson.optString("device_id"));
			}
			if (settingsJson.has("api")) {
				prefs.setApiEndpoint(settingsJson.optString("api"));
			}
			if (settingsJson.has(TickingNewsPreferences.KEY_OVERLAY_ENABLED)) {
				prefs.setOverlayEnabled(settingsJson.optBoolean(TickingNewsPreferences.KEY_OVERLAY_ENABLED));
			}
			if (settingsJson.has("overlay_small")) {
				// The boolean maps to type 2 for true and type 1 for false.
				prefs.setOverlayType(settingsJson.optBoolean("overlay_small") ? TickingNewsPreferences.OVERLAY_TYPE_SMALL : TickingNewsPreferences.OVERLAY_TYPE_NORMAL);
			}
			if (settingsJson.has(TickingNewsPreferences.KEY_SYNC_INTERVAL)) {
				int syncIntervalMinutes = settingsJson.optInt(TickingNewsPreferences.KEY_SYNC_INTERVAL);
				prefs.setSyncIntervalMinutes(syncIntervalMinutes);

				// The interval is both stored in the preferences and passed to Accounts.
				Accounts.updateSyncInterval(syncIntervalMinutes);
			}
			if (settingsJson.has(TickingNewsPreferences.KEY_SYNC_WLAN_ONLY)) {
				prefs.setSyncWlanOnly(settingsJson.optBoolean(TickingNewsPreferences.KEY_SYNC_WLAN_ONLY));
			}
			// Runs after every settings call, not only when overlay_enabled changed. When the
			// database holds no news, an immediate sync is also requested.
			if (prefs.isOverlayEnabled()) {
				TickerOverlayService.start(cordova.getActivity());

				if (TickingNewsDatabase.getNewsCount() == 0) {
					NewsSyncAdapter.forceImmediateSync();
				}
			}
			callbackContext.success();
			result = true;
		} else if (ACTION_GET_PENDING_OPEN_NEWS.equals(action)) {
			String newsId = prefs.getPendingOpenNewsId();
			if (newsId != null) {
				// The id is cleared before the lookup, so each pending id is handed out once and a
				// later call replies with no payload.
				prefs.setPendingOpenNewsId(null);
				NewsItem news = TickingNewsDatabase.getNews(newsId);
				Gson gson = GsonUtil.create();
				try {
					callbackContext.success(new JSONObject(gson.toJson(news)));
				} catch (JSONException e) {
					e.printStackTrace();
					// A conversion failure still reports success, just without a payload.
					callbackContext.success();
				}
			} else {
				callbackContext.success();
			}
			result = true;
		} else if (ACTION_GET_NEWS.equals(action)) {
			// Same order as the ticker: unread first, newest first.
			List<NewsItem> news = new ArrayList<>();
			// One database lookup per id, kept in the order getNewsIds returns them.
			for (String id : TickingNewsDatabase.getNewsIds()) {
				news.add(TickingNewsDatabase.getNews(id));
			}
			try {
				callbackContext.success(new JSONArray(GsonUtil.create().toJson(news)));
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
			result = true;
		} else if (ACTION_FORCE_SYNC.equals(action)) {
			// With the overlay disabled no sync is requested, yet success is still reported.
			if (prefs.isOverlayEnabled()) {
				NewsSyncAdapter.forceImmediateSync();
			}
			callbackContext.success();
			result = true;
		}
		return result;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		gForeground = true;
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		gForeground = false;
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		gForeground = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		gForeground = false;
	}

	private String getOverlayTypeString(TickingNewsPreferences prefs) {
		String s;
		// Every stored type other than 2, including unknown values, maps to normal.
		switch (prefs.getOverlayType()) {
			case TickingNewsPreferences.OVERLAY_TYPE_SMALL:
				s = "small";
				break;
			default:
				s = "normal";
				break;
		}
		return s;
	}
}
