/*
 * Wraps one SharedPreferences file, named after the package with the suffix _preferences, behind
 * typed getters and setters. These cover the device id, API endpoint, overlay, sync and list
 * settings, and a news id waiting to be opened. Overlay type, click action, show duration and sync
 * interval are kept as strings and parsed to int on each read; the other values use native types.
 * An instance holds no other state, so creating one per call, as the plugin does, reads the same
 * data.
 */
package ch.melvatro.tickingnews.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

/**
 * Convenience class to access settings.
 */
public class TickingNewsPreferences {

	public static final String KEY_OVERLAY_ENABLED = "overlay_enabled";
	private static final String KEY_API_ENDPOINT = "api_endpoint";
	private static final String KEY_DEVICE_UUID = "device_uuid";
	private static final String KEY_OVERLAY_POSITION_X = "overlay_x";
	private static final String KEY_OVERLAY_POSITION_Y = "overlay_y";
	public static final String KEY_OVERLAY_TYPE = "overlay_type";
	private static final String KEY_OVERLAY_OPEN_NEWS = "overlay_open_news";
	public static final String KEY_OVERLAY_SHOW_DURATION = "overlay_show_duration";
	public static final String KEY_SYNC_WLAN_ONLY = "sync_wlan_only";
	public static final String KEY_SYNC_INTERVAL = "sync_interval";
	private static final String KEY_SYNC_LAST_SYNC_DATE = "sync_last_sync_date";
	private static final String KEY_LIST_QUERY = "list_query";
	private static final String KEY_LIST_GROUPING = "list_grouping";
	private static final String KEY_PENDING_OPEN_NEWS_ID = "pending_open_news_id";

	public static final int OVERLAY_TYPE_NORMAL = 1;
	public static final int OVERLAY_TYPE_SMALL = 2;
	public static final int OVERLAY_OPEN_NEWS_SOURCE = 1;
	public static final int OVERLAY_OPEN_NEWS_TICKER = 2;

	public static final int MAIN_SCREEN_LIST = 1;
	public static final int MAIN_SCREEN_TICKER = 2;

	public static final int NO_GROUPING = 0;
	public static final int SOURCE = 1;
	public static final int CATEGORY = 2;

	private final SharedPreferences mPreferences;

	public TickingNewsPreferences(Context context) {
		// MODE_MULTI_PROCESS makes the file be reloaded when another process has changed it.
		mPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
	}

	/**
	 * @return the unique identifier of this device
	 */
	public String getDeviceUuid() {
		return mPreferences.getString(KEY_DEVICE_UUID, null);
	}

	public void setDeviceUuid(String deviceId) {
		// commit writes synchronously, unlike the apply used by most setters, so the value is
		// saved when this returns.
		mPreferences.edit().putString(KEY_DEVICE_UUID, deviceId).commit();
	}

	/**
	 * @return the API endpoint/host to connect to
	 */
	public String getApiEndpoint() {
		return mPreferences.getString(KEY_API_ENDPOINT, null);
	}

	public void setApiEndpoint(String apiEndpoint) {
		mPreferences.edit().putString(KEY_API_ENDPOINT, apiEndpoint).commit();
	}

	public void setOverlayPosition(Point point) {
		mPreferences.edit().putInt(KEY_OVERLAY_POSITION_X, point.x).putInt(KEY_OVERLAY_POSITION_Y, point.y).commit();
	}

	public Point getOverlayPosition() {
		int x = mPreferences.getInt(KEY_OVERLAY_POSITION_X, -1);
		int y = mPreferences.getInt(KEY_OVERLAY_POSITION_Y, -1);
		// -1 marks an unset coordinate. With only x stored, or with a point saved as (-1, 5), null
		// is returned.
		return (x != -1 && y != -1) ? new Point(x, y) : null;
	}

	public int getOverlayType() {
		String string = mPreferences.getString(KEY_OVERLAY_TYPE, String.valueOf(OVERLAY_TYPE_NORMAL));
		// A non-numeric stored string makes parseInt throw NumberFormatException; a missing key
		// reads as 1.
		return Integer.parseInt(string);
	}

	public void setOverlayType(int overlayType) {
		mPreferences.edit().putString(KEY_OVERLAY_TYPE, String.valueOf(overlayType)).apply();
	}

	public boolean isOverlayEnabled() {
		// The overlay counts as enabled until it is explicitly turned off.
		return mPreferences.getBoolean(KEY_OVERLAY_ENABLED, true);
	}

	public void setOverlayEnabled(boolean enabled) {
		mPreferences.edit().putBoolean(KEY_OVERLAY_ENABLED, enabled).apply();
	}

	public boolean shouldOpenNewsWhenOverlayIsClicked() {
		String string = mPreferences.getString(KEY_OVERLAY_OPEN_NEWS, String.valueOf(OVERLAY_OPEN_NEWS_SOURCE));
		int openNewsSettings = Integer.parseInt(string);
		// Only the stored value 1 returns true; 2, or any other number, gives false.
		return openNewsSettings == OVERLAY_OPEN_NEWS_SOURCE;
	}

	public int getOverlayShowDurationSeconds() {
		// Defaults to 10 seconds when unset.
		return Integer.valueOf(mPreferences.getString(KEY_OVERLAY_SHOW_DURATION, "10"));
	}

	public boolean isSyncWlanOnly() {
		return mPreferences.getBoolean(KEY_SYNC_WLAN_ONLY, false);
	}

	public void setSyncWlanOnly(boolean enable) {
		mPreferences.edit().putBoolean(KEY_SYNC_WLAN_ONLY, enable).apply();
	}

	public int getSyncIntervalMinutes() {
		// Unset reads as 15 minutes.
		return Integer.valueOf(mPreferences.getString(KEY_SYNC_INTERVAL, "15"));
	}

	public void setSyncIntervalMinutes(int intervalMinutes) {
		mPreferences.edit().putString(KEY_SYNC_INTERVAL, String.valueOf(intervalMinutes)).apply();
	}

	public void setLastSyncDate(long timeMillis) {
		mPreferences.edit().putLong(KEY_SYNC_LAST_SYNC_DATE, timeMillis).apply();
	}

	public long getLastSyncDate() {
		// 0 means no sync has been recorded.
		return mPreferences.getLong(KEY_SYNC_LAST_SYNC_DATE, 0);
	}

	public int getListGrouping() {
		// Kept as a native int, unlike the overlay type; unset reads as NO_GROUPING.
		return mPreferences.getInt(KEY_LIST_GROUPING, NO_GROUPING);
	}

	public void setListGrouping(int grouping) {
		mPreferences.edit().putInt(KEY_LIST_GROUPING, grouping).apply();
	}

	public String getListQuery() {
		return mPreferences.getString(KEY_LIST_QUERY, null);
	}

	public void setListQuery(String query) {
		mPreferences.edit().putString(KEY_LIST_QUERY, query).apply();
	}

	public void setPendingOpenNewsId(String id) {
		// Passing null removes the key, so getPendingOpenNewsId returns null afterwards.
		mPreferences.edit().putString(KEY_PENDING_OPEN_NEWS_ID, id).apply();
	}

	public String getPendingOpenNewsId() {
		return mPreferences.getString(KEY_PENDING_OPEN_NEWS_ID, null);
	}
}
