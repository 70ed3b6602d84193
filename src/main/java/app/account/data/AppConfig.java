/*
 * Reads the login type and the recording-hidden flag from the "app_config" preferences file. The
 * player's settings object in core.app.data.prefs uses the same file.
 */
package app.account.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/** Account settings kept in SharedPreferences. */
public final class AppConfig {

    public static final AppConfig config = new AppConfig();

    private AppConfig() {
    }

    private SharedPreferences prefs() {
        return DemoApplication.getAppContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    /** How the account signed in, such as "xtream code api" or "xtream code m3u". */
    public String getLoginType() {
        return prefs().getString("login_type", null);
    }

    public boolean isRecordingHidden() {
        return prefs().getBoolean("recording_hidden", false);
    }

    public void clearLoginType() {
        // Only the login type goes; other keys of the shared file, such as the player's aspect
        // ratio index, stay.
        prefs().edit().remove("login_type").apply();
    }
}
