/*
 * Drives the profile drawer end to end under Robolectric. Each test seeds the account and
 * app_config preferences, and sometimes the stream table, then starts DashboardActivity. It checks
 * the header views, the menu rows as MenuAdapter binds them, the screens openMenuItem starts and
 * the toasts after a movie refresh. Billing state is reset after every test because the menu
 * depends on it.
 */
package app.account.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.latinoplaychile.net_direct.R;
import com.sun.net.httpserver.HttpServer;
import com.zenvizo.xtreamproiptv.activities.*;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.BillingUtils;

import app.account.data.AccountSession;
import app.account.data.AppConfig;
import app.account.data.StreamDatabase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DashboardActivity activity;

    @After
    public void tearDown() {
        // Otherwise a purchase set by one test would hide menu rows in the next.
        BillingUtils.billing.setPurchasedForTest(false);
    }

    /**
     * commit writes synchronously, so the values are in place before launch builds the screen. The
     * username is always user1 and the expiry is fixed, so only the name, password, server and
     * login type vary.
     */
    private void signIn(String name, String password, String server, String loginType) {
        app.getSharedPreferences("account", 0).edit().putString("name", name).putString("username", "user1")
                .putString("password", password).putString("server_url", server).putString("exp_date", "1893499200").commit();
        app.getSharedPreferences("app_config", 0).edit().putString("login_type", loginType).commit();
    }

    private ProfileFragment launch() {
        // setup takes the activity through create, start and resume, so the profile fragment is
        // attached and laid out before it is fetched.
        activity = Robolectric.buildActivity(DashboardActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        return ProfileFragment.getInstance();
    }

    private String text(ProfileFragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** The menu's rows as the adapter binds them. */
    private List<RecyclerView.ViewHolder> rows(ProfileFragment fragment) {
        RecyclerView list = fragment.requireView().findViewById(R.id.recyclerView);
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Holders are made and bound directly for every position rather than read from
            // laid-out children, so rows beyond the visible area are checked too.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }

    private List<String> titles(ProfileFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (RecyclerView.ViewHolder row : rows(fragment)) {
            titles.add(((TextView) row.itemView.findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void headerShowsNameOrUsernameAndHidesExpiryForM3u() {
        signIn("Ann", "pw", null, "xtream code api");
        ProfileFragment fragment = launch();
        assertEquals("Ann", text(fragment, R.id.tvName));
        assertEquals("Name: Ann", text(fragment, R.id.tvUsername));
        // The fixed exp_date from signIn is expected to show as 01 Jan 2030.
        assertEquals("Expiry date: 01 Jan 2030", text(fragment, R.id.tvURL));
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.tvManageProfile).getVisibility());

        // An empty name falls back to the username user1, and an m3u login hides the expiry line
        // and makes iv_next invisible.
        signIn("", "pw", null, "xtream code m3u");
        fragment = launch();
        assertEquals("Name: user1", text(fragment, R.id.tvUsername));
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.tvURL).getVisibility());
        assertEquals(View.INVISIBLE, fragment.requireView().findViewById(R.id.iv_next).getVisibility());
    }

    @Test
    public void menuFollowsAccountStateAndDoesNotDoubleOnNewView() throws Exception {
        signIn("Ann", "pw", null, "xtream code m3u");
        ProfileFragment fragment = launch();
        // This is the expected order on a phone with an m3u login, no purchase and no tv_archive
        // stream: fourteen rows ending in Logout.
        assertEquals(Arrays.asList("Local media", "Recording", "Playlist", "Refresh movie data", "Settings",
                "Parental control", "External player", "Player selection", "Themes", "Language", "Speed test",
                "In-app purchase", "About", "Logout"), titles(fragment));
        RecyclerView list = fragment.requireView().findViewById(R.id.recyclerView);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);

        // Detaching and attaching rebuilds the fragment's view; a count still at 14 shows the rows
        // are not added a second time.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertEquals(14, titles(fragment).size());

        // catch-up needs an "xtream code api" login and a tv_archive stream
        signIn("Ann", "pw", null, "xtream code api");
        // The stream has no stream_type, so replaceStreams stores it as tv_archive.
        new StreamDatabase(app).replaceStreams("tv_archive", "all",
                new JSONArray("[{\"stream_id\":\"5\",\"name\":\"News\",\"category_id\":\"3\"}]"));
        app.getSharedPreferences("app_config", 0).edit().putBoolean("recording_hidden", true).commit();
        BillingUtils.billing.setPurchasedForTest(true);
        // With recording hidden and the purchase set, Catch up is expected second, and About and
        // In-app purchase are expected to be gone.
        assertEquals(Arrays.asList("Local media", "Catch up", "Playlist"), titles(launch()).subList(0, 3));
        assertFalse(titles(ProfileFragment.getInstance()).contains("About"));
        assertFalse(titles(ProfileFragment.getInstance()).contains("In-app purchase"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "television")
    public void tvGetsGridWithoutLocalMedia() {
        signIn("Ann", "pw", null, "xtream code api");
        ProfileFragment fragment = launch();
        assertEquals("Recording", titles(fragment).get(0));
        RecyclerView list = fragment.requireView().findViewById(R.id.recyclerView);
        // On TV the menu is a two-column grid that starts at Recording, with no Local media row.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapOpensTheEntrysScreenAndClosesTheDrawer() {
        signIn("Ann", "pw", null, "xtream code api");
        ProfileFragment fragment = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        rows(fragment).get(4).itemView.performClick(); // Settings, id 4
        // getNextStartedActivity takes the oldest recorded start off the queue, so each assertion
        // consumes exactly one launch.
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The drawer was opened without animation and must already be shut right after the tap.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        fragment.requireView().findViewById(R.id.iv_next).performClick();
        assertEquals(AccountInfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // LinkedHashMap keeps the ids in insertion order, so each openMenuItem call is checked
        // against its own start.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(1, MainActivity.class);
        screens.put(5, ThemeActivity.class);
        screens.put(6, AboutActivity.class);
        screens.put(8, AppLanguageActivity.class);
        screens.put(9, RecordingActivity.class);
        screens.put(11, ParentalControlActivity.class);
        screens.put(12, AddedExternalPlayerActivity.class);
        screens.put(13, PlayerSelectionActivity.class);
        screens.put(14, EPGActivity.class);
        screens.put(15, SpeedTestActivity.class);
        screens.put(17, BackUpActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            fragment.openMenuItem(screen.getKey());
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(screen.getValue().getName(), started.getComponent().getClassName());
        }
        // Id 17 is opened again to check the BackUp action on its intent, and id 18 must start
        // nothing.
        fragment.openMenuItem(17);
        assertEquals("BackUp", shadowOf(app).getNextStartedActivity().getAction());
        fragment.openMenuItem(18);
        assertNull(shadowOf(app).getNextStartedActivity());

        fragment.openMenuItem(2);
        CategoryModel model = (CategoryModel) shadowOf(app).getNextStartedActivity().getSerializableExtra("model");
        // Catch up passes a CategoryModel for every category: name All, id -1, type tv_archive.
        assertEquals(Arrays.asList("All", "-1", "tv_archive"), Arrays.asList(model.getName(), model.getCategoryId(), model.getType()));
        fragment.openMenuItem(10);
        Intent playlist = shadowOf(app).getNextStartedActivity();
        assertEquals(StreamWithCatActivity.class.getName(), playlist.getComponent().getClassName());
        // Playlist goes to StreamWithCatActivity with a model of type playlist.
        assertEquals("playlist", ((CategoryModel) playlist.getSerializableExtra("model")).getType());
    }

    private long movies() {
        // Counts only movie rows, the ones a refresh replaces.
        return android.database.DatabaseUtils.queryNumEntries(new StreamDatabase(app).getReadableDatabase(),
                "streams", "category_type = 'movie'");
    }

    private String refresh(ProfileFragment fragment) throws InterruptedException {
        // Cleared first so a toast left from an earlier refresh is not mistaken for this one.
        ShadowToast.reset();
        fragment.openMenuItem(3);
        // The refresh runs on SyncHelper's thread and posts to the main looper, so idling the
        // looper every 25 ms lets that callback and its toast run. After 200 rounds, about five
        // seconds, it gives up and returns null.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refreshStoresTheServersMoviesAndKeepsThemOnFailure() throws Exception {
        // The stub panel is given the streams file and the credentials user1 and pw. Its port is
        // read back from the running server.
        HttpServer server = PanelServer.start(0, "stubs/panel/streams.json", "user1", "pw");
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            signIn("Ann", "pw", address, "xtream code api");
            ProfileFragment fragment = launch();
            // The stub's list is expected to hold three movies.
            assertEquals("Movie data refreshed: 3 movies", refresh(fragment));
            assertEquals(3, movies());

            // A wrong password must produce the refused-login message and leave the three stored
            // movies in place.
            signIn("Ann", "wrong", address, "xtream code api");
            assertEquals("Could not refresh movie data: the server refused the login", refresh(fragment));
            assertEquals(3, movies());
        } finally {
            server.stop(0);
        }
        // The server is stopped, so the same address now fails to connect, and the movies still
        // stay.
        signIn("Ann", "pw", address, "xtream code api");
        assertEquals("Could not refresh movie data: the server cannot be reached", refresh(ProfileFragment.getInstance()));
        assertEquals(3, movies());
    }

    @Test
    public void logoutLeavesNoAccountAndNoStreams() throws Exception {
        signIn("Ann", "pw", null, "xtream code api");
        new StreamDatabase(app).replaceStreams("movie", "all", new JSONArray("[{\"stream_id\":\"1\",\"name\":\"A\"}]"));
        // Id 7 signs out: the account, the login type and every stream are expected to be gone.
        launch().openMenuItem(7);
        assertNull(AccountSession.session.getUsername());
        assertNull(AppConfig.config.getLoginType());
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(new StreamDatabase(app).getReadableDatabase(), "streams"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), restart.getComponent().getClassName());
        // The CLEAR_TASK flag shows the old screens are dropped when the launcher restarts.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
