/*
 * Sets up the process-wide news database and the sync account when the application starts, and
 * destroys the database in onTerminate.
 */
package ch.melvatro.tickingnews.plugin;

import android.app.Application;

import ch.melvatro.tickingnews.plugin.account.Accounts;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;

public class TickingNewsApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		TickingNewsDatabase.init(this);
		Accounts.createSyncAccount(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		TickingNewsDatabase.destroy();
	}

}
