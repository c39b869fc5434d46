/*
 * Sets up the one sync account that drives periodic syncing for the provider authority, and keeps
 * its schedule in line with the stored interval. createSyncAccount registers the account, turns on
 * automatic sync only when the account is newly added, and then applies the preferred interval.
 * updateSyncInterval lets later interval changes reschedule the same account.
 */
package ch.melvatro.tickingnews.plugin.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import ch.melvatro.tickingnews.plugin.TickingNewsPreferences;

public class Accounts {

    public static final String ACCOUNT_NAME = "NewsTicker";
    public static final String ACCOUNT_TYPE = "ch.melvatro.tickingnews";

    public static final String AUTHORITY = "ch.melvatro.tickingnews.sync.provider";

    @SuppressWarnings("MissingPermission")
    public static Account createSyncAccount(Context context) {
        Account newAccount = getSyncAccount();

        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists, so automatic sync is
        // switched on only when the account is first created.
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            ContentResolver.setSyncAutomatically(newAccount, AUTHORITY, true);
        }

        TickingNewsPreferences preferences = new TickingNewsPreferences(context);
        updateSyncInterval(newAccount, preferences.getSyncIntervalMinutes());

        return newAccount;
    }

    @SuppressWarnings("MissingPermission")
    public static void updateSyncInterval(int minutes) {
        updateSyncInterval(getSyncAccount(), minutes);
    }

    @SuppressWarnings("MissingPermission")
    private static void updateSyncInterval(Account account, int minutes) {
        // addPeriodicSync takes seconds, so 15 minutes becomes 900. The existing schedule with the
        // same empty extras is removed before the new one is added.
        ContentResolver.removePeriodicSync(account, AUTHORITY, Bundle.EMPTY);
        ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, 60 * minutes);
    }

    /**
     * Builds a fresh Account on each call. Account compares by name and type, so every result
     * names the same account.
     */
    public static Account getSyncAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }
}
