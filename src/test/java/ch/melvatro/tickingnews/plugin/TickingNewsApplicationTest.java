/*
 * Checks what the application does when the process starts, before any activity runs: its database
 * file exists and holds no news, one account of the app's type exists, and that account syncs
 * automatically on a fifteen-minute period.
 */
package ch.melvatro.tickingnews.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;

import ch.melvatro.tickingnews.plugin.account.Accounts;
import ch.melvatro.tickingnews.plugin.persistence.TickingNewsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TickingNewsApplicationTest {

    @Test
    public void processStartOpensDatabaseAndSchedulesSync() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TickingNewsApplication);
        assertTrue(app.getDatabasePath("TICKINGNews.db").exists());
        assertEquals(0, TickingNewsDatabase.getNewsCount());

        // Index 0 relies on the application having added the account at start; without it the
        // array is empty and the test fails.
        Account account = AccountManager.get(app).getAccountsByType(Accounts.ACCOUNT_TYPE)[0];
        assertEquals(Accounts.ACCOUNT_NAME, account.name);
        assertTrue(ContentResolver.getSyncAutomatically(account, Accounts.AUTHORITY));
        // Periodic sync periods are in seconds, so 15 * 60 is 900 seconds.
        assertEquals(15 * 60, ContentResolver.getPeriodicSyncs(account, Accounts.AUTHORITY).get(0).period);
    }
}
