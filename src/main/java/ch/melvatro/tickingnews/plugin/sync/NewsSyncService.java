/*
 * Binds Android's sync manager to one NewsSyncAdapter shared by every instance of this service in
 * the process.
 */
package ch.melvatro.tickingnews.plugin.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync adapter to Android's sync manager.
 */
public class NewsSyncService extends Service {

    private static NewsSyncAdapter sSyncAdapter;

    @Override
    public synchronized void onCreate() {
        super.onCreate();
        // The synchronized onCreate and this null check create the adapter only once per process;
        // onBind expects it set.
        if (sSyncAdapter == null) {
            sSyncAdapter = new NewsSyncAdapter(getApplicationContext());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
