package ch.melvatro.tickingnews.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import ch.melvatro.tickingnews.plugin.model.NewsItem;
import ch.melvatro.tickingnews.plugin.network.TickingNewsApi;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;
import ch.melvatro.tickingnews.plugin.util.GsonUtil;

import com.google.gson.reflect.TypeToken;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: a news API on mockwebserver, stored as the plug-in stores it, and static resets. */
public class TestApi {

    /** Three items as the API sends them: b is the newest, c is read. */
    public static final String NEWS = "["
            + item("a", "2026-12-01T08:00:00Z", false) + "," + item("b", "2026-12-02T08:00:00Z", false) + ","
            + item("c", "2026-12-03T08:00:00Z", true) + "]";

    private static String item(String id, String date, boolean read) {
        return "{\"id\":\"" + id + "\",\"title\":\"T" + id + "\",\"image\":\"http://127.0.0.1:9/" + id + ".png\",\"date\":\""
                + date + "\",\"read\":" + read + ",\"sources\":[{\"title\":\"Title " + id
                + "\",\"description\":\"Text " + id + "\"}]}";
    }

    /** Stores the items of NEWS in the database. */
    public static void storeNews() {
        List<NewsItem> news = GsonUtil.create().fromJson(NEWS, new TypeToken<List<NewsItem>>() {
        }.getType());
        TickingNewsDatabase.insert(news);
    }

    /** Serves the given bodies in turn and stores its address and a device id, as settings_set does. */
    public static MockWebServer start(String... bodies) throws Exception {
        MockWebServer server = new MockWebServer();
        for (String body : bodies) {
            server.enqueue(body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body));
        }
        server.start();
        TickingNewsPreferences preferences = new TickingNewsPreferences(RuntimeEnvironment.getApplication());
        preferences.setApiEndpoint("http://" + server.getHostName() + ":" + server.getPort());
        preferences.setDeviceUuid("device-1");
        clearStatic(TickingNewsApi.class, "service");
        return server;
    }

    /** Statics outlive a test, as they outlive nothing but a process on a device. */
    public static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Makes WiFi, or else a mobile network, the active network. */
    public static void setWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }
}
