/*
 * Reads the signed-in account's fields from the "account" SharedPreferences file through one
 * shared instance. Every getter returns null when its key was never written.
 */
package app.account.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/** The signed-in account, kept in the app's SharedPreferences. */
public final class AccountSession {

    public static final AccountSession session = new AccountSession();

    private AccountSession() {
    }

    private SharedPreferences prefs() {
        // The file is looked up on each call through the application context, so this works only
        // after DemoApplication.onCreate has set that context.
        return DemoApplication.getAppContext().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public String getName() {
        return prefs().getString("name", null);
    }

    public String getUsername() {
        return prefs().getString("username", null);
    }

    public String getPassword() {
        return prefs().getString("password", null);
    }

    /** The panel's address, such as http://host:port. */
    public String getServerUrl() {
        return prefs().getString("server_url", null);
    }

    /** The expiry as the panel gives it: seconds since 1970. */
    public String getExpiry() {
        return prefs().getString("exp_date", null);
    }

    public void clear() {
        // Removes every key of the file, not only the ones these getters read.
        prefs().edit().clear().apply();
    }
}
