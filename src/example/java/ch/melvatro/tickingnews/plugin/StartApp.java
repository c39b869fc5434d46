package ch.melvatro.tickingnews.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ch.melvatro.tickingnews.R;
import ch.melvatro.tickingnews.plugin.account.Accounts;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;
import ch.melvatro.tickingnews.plugin.service.TickerOverlayService;
import ch.melvatro.tickingnews.plugin.sync.NewsSyncService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app with Robolectric as its Android host, against the news API stub that
 * `mvn -Pstart test` runs on 127.0.0.1 at the port `news.port`. This example does the host's part
 * only and prints what the app shows. It is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private CordovaPlugin plugin;

    /** Hands one call of the page to the plug-in, as Cordova's PluginManager does. */
    private String call(String action, String rawArgs) throws Exception {
        final String[] message = new String[1];
        plugin.execute(action, rawArgs, new CallbackContext("page", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                message[0] = result.getMessage();
            }
        });
        return message[0];
    }

    @Test
    public void start() throws Exception {
        // The process starts: Android has made TickingNewsApplication from the manifest.
        Application app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true);

        // The launcher starts MainActivity, which loads the page and the plug-in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View webView = activity.findViewById(100);
        System.out.println("Launch page: " + shadowOf((WebView) webView).getLastLoadedUrl());
        plugin = ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager()
                .getPlugin(TickingNewsPlugin.TAG);

        // The page saves its settings; with no news stored, the plug-in asks for a sync.
        String api = "http://127.0.0.1:" + System.getProperty("news.port", "18080");
        call("settings_set", "[{\"api\":\"" + api + "\",\"device_id\":\"example-device\",\"overlay_enabled\":true}]");
        System.out.println("Settings: " + call("settings_get", "[]"));

        // Android's sync manager binds the sync service and runs each requested sync.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(Accounts.getSyncAccount(), Accounts.AUTHORITY);
        if (status != null && status.syncRequests > 0) {
            final CountDownLatch finished = new CountDownLatch(1);
            // The sync manager calls as the system.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(NewsSyncService.class)
                    .onBind(new Intent("android.content.SyncAdapter")));
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    System.out.println("Sync: " + result);
                    finished.countDown();
                }
            }, Accounts.AUTHORITY, Accounts.getSyncAccount(), status.syncExtras);
            // The main thread goes on serving the app while the sync runs on its own thread.
            long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
            while (finished.getCount() > 0 && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        System.out.println("Stored news items: " + TickingNewsDatabase.getNewsCount());

        // The phone is locked and its screen turned on: the ticker service that the plug-in
        // started shows the ticker.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && started.getComponent().getClassName().equals(TickerOverlayService.class.getName())) {
            Robolectric.buildService(TickerOverlayService.class, started).create().startCommand(0, 1);
        }
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        CharSequence title = "nothing";
        for (View window : windowManager.getViews()) {
            if (window.findViewById(R.id.title) != null) {
                title = ((TextView) window.findViewById(R.id.title)).getText();
            }
        }
        System.out.println("Ticker shows: " + title);
    }
}
