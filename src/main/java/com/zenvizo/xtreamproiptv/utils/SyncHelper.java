/*
 * Downloads the movie list from the account's panel and stores it, and signs the account out.
 * refreshMovies runs fetchMovies and StreamDatabase.replaceStreams on one background thread, maps
 * each failure to a message resource and posts the outcome to the main thread. fetchMovies builds
 * the player_api.php request from AccountSession and turns a refused login into its own exception.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.latinoplaychile.net_direct.R;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import app.account.data.AccountSession;
import app.account.data.AppConfig;
import app.account.data.StreamDatabase;
import app.account.fragments.ProfileFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches the account's data from its panel, and signs the account out. */
public final class SyncHelper {

    /**
     * One thread, so refreshes run one after another and never write the table at the same time.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private SyncHelper() {
    }

    /**
     * Off the main thread, replaces the stored movies of scope ("all" or a category id) with the
     * panel's list, then reports the outcome on the main thread.
     */
    public static void refreshMovies(Context context, String scope, ProfileFragment.RefreshCallback callback) {
        // The task keeps the application context rather than the caller's, which may be an
        // activity that closes first.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            int error;
            int count = 0;
            try {
                JSONArray movies = fetchMovies(scope);
                new StreamDatabase(app).replaceStreams("movie", scope, movies);
                count = movies.length();
                // Zero means success. On a failure count stays 0 and the stored movies stay: a
                // failed fetch never reaches replaceStreams, and replaceStreams rolls back on bad
                // input.
                error = 0;
            } catch (NoAccountException e) {
                error = R.string.refresh_no_account;
            } catch (LoginRefusedException e) {
                error = R.string.refresh_login_refused;
            } catch (IOException e) {
                // This also covers timeouts, bad addresses and HTTP error statuses, which
                // HttpURLConnection reports as IOException.
                error = R.string.refresh_unreachable;
            } catch (JSONException | ClassCastException e) {
                // ClassCastException comes from a reply that is valid JSON but not a list.
                error = R.string.refresh_bad_answer;
            }
            // count and error are assigned more than once, so the lambda cannot capture them;
            // these final copies carry their values to the main thread.
            int result = error;
            int stored = count;
            main.post(() -> {
                if (result == 0) {
                    callback.onSuccess(stored);
                } else {
                    callback.onFailure(app.getString(result));
                }
            });
        });
    }

    private static JSONArray fetchMovies(String scope) throws IOException, JSONException {
        AccountSession account = AccountSession.session;
        String server = account.getServerUrl();
        if (server == null || server.isEmpty() || account.getUsername() == null) {
            throw new NoAccountException();
        }
        Uri.Builder uri = Uri.parse(server.replaceAll("/+$", "") + "/player_api.php").buildUpon()
                .appendQueryParameter("username", account.getUsername())
                .appendQueryParameter("password", account.getPassword() == null ? "" : account.getPassword())
                .appendQueryParameter("action", "get_vod_streams");
        // Any scope but "all" is sent as a category filter.
        if (!"all".equals(scope)) {
            uri.appendQueryParameter("category_id", scope);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            // nextValue reads one value of any kind; an empty body throws JSONException.
            Object answer = new JSONTokener(body.toString("UTF-8")).nextValue();
            // Panels answer a wrong login with user_info.auth 0 instead of the list.
            if (answer instanceof JSONObject && ((JSONObject) answer).optJSONObject("user_info") != null
                    && ((JSONObject) answer).getJSONObject("user_info").optInt("auth", 1) == 0) {
                throw new LoginRefusedException();
            }
            // Any other object, or a string or number, fails this cast and is reported as a bad
            // answer.
            return (JSONArray) answer;
        } finally {
            connection.disconnect();
        }
    }

    /** Clears the signed-in account, its login type and its streams, and starts the launcher screen again. */
    public static void logout(Context context) {
        AccountSession.session.clear();
        AppConfig.config.clearLoginType();
        // The stores are cleared before the launcher restarts, so it opens with no account.
        new StreamDatabase(context).clear();
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops every screen
        // of the old session.
        context.startActivity(new Intent(context, DashboardActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private static final class NoAccountException extends IOException {
    }

    private static final class LoginRefusedException extends IOException {
    }
}
