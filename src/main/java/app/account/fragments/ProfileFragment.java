/*
 * Shows a profile screen with the signed-in user's name and account expiry above a menu of
 * navigation entries. When the view is created, the menu list is rebuilt from login type, device
 * kind, recording config, catch-up data and purchase state. The user info is then filled in, and a
 * RecyclerView gets an adapter that sends each tap back to openMenuItem. The numeric ids set in
 * loadMenuItems are the ones the switch in openMenuItem matches, so the two must change together.
 * Views are found through a per-fragment cache that is emptied when the view is destroyed, and a
 * static field holds one shared instance.
 */
package app.account.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.latinoplaychile.net_direct.R;
import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.BackUpActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.EPGActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.NavItem;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.BillingUtils;
import com.zenvizo.xtreamproiptv.utils.SyncHelper;
import com.zenvizo.xtreamproiptv.utils.ToastUtils;
import com.zenvizo.xtreamproiptv.utils.ViewUtils;

import app.account.adapters.MenuAdapter;
import app.account.data.AccountSession;
import app.account.data.AppConfig;
import app.account.data.StreamDatabase;
import app.account.ui.listeners.MenuItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileFragment extends Fragment {

    /**
     * Shared instance read and replaced only through getInstance and setInstance; it stays null
     * until something sets it.
     */
    @Nullable
    private static ProfileFragment instance;
    public static final Companion Companion = new Companion();
    /**
     * Maps a boxed view id to the View found for it; created on first use by findCachedView and
     * emptied in onDestroyView.
     */
    private HashMap viewCache;

    /**
     * Entries handed to the adapter in setupRecyclerView; loadMenuItems clears and refills this
     * same list.
     */
    private ArrayList<NavItem> menuItems = new ArrayList<>();

    /**
     * Appends in call order, so the order of calls in loadMenuItems is the order on screen,
     * whatever the ids are; the icon can be null when ContextCompat finds no drawable.
     */
    private final void addMenuItem(int id, String itemName, Drawable itemIcon) {
        NavItem item = new NavItem();
        item.setId(id);
        item.setTitle(itemName);
        item.setIcon(itemIcon);
        menuItems.add(item);
    }

    /**
     * Acts only on non-TV devices hosted by DashboardActivity; with no activity, on TV, or under
     * any other host it does nothing.
     */
    private final void closeDashboardDrawer() {
        FragmentActivity it = getActivity();
        if (it != null) {
            if (!ViewUtils.isTv(it) && it instanceof DashboardActivity) {
                ((DashboardActivity) it).closeNavigationDrawer();
            }
        }
    }

    // Builds the menu entries; each id is handled in openMenuItem
    private final void loadMenuItems() {
        Context it = getContext();
        // Without an attached context nothing is built and the list keeps whatever it held before.
        if (it != null) {
            // Clearing first stops repeated view creation from stacking duplicate entries.
            menuItems.clear();
            // Local media (id 1) is left out on TV devices.
            if (!ViewUtils.isTv(it)) {
                addMenuItem(1, getString(R.string.android_local_media), ContextCompat.getDrawable(it, R.drawable.ic_folder_nav));
            }
            if (!AppConfig.config.isRecordingHidden()) {
                addMenuItem(9, getString(R.string.recording), ContextCompat.getDrawable(it, R.drawable.ic_record));
            }
            // Catch-up (id 2) needs both the "xtream code api" login type and a stored stream for
            // category "-1" of type "tv_archive"; openMenuItem opens that same category and type
            // pair.
            if ("xtream code api".equals(AppConfig.config.getLoginType())) {
                StreamDatabase streamDatabase = new StreamDatabase(getContext());
                if (streamDatabase.hasStream("-1", "tv_archive", "tv_archive")) {
                    addMenuItem(2, getString(R.string.catch_up), ContextCompat.getDrawable(it, R.drawable.ic_catch_up));
                }
            }
            // From here to speed test every entry is added on each call, in this order, even
            // though the ids jump around (10, 3, 4, 11, 12, 13, 5, 8, 15).
            addMenuItem(10, getString(R.string.playlist), ContextCompat.getDrawable(it, R.drawable.ic_play_playlist_nav));
            addMenuItem(3, getString(R.string.refresh_movie_data), ContextCompat.getDrawable(it, R.drawable.ic_refresh));
            addMenuItem(4, getString(R.string.settings), ContextCompat.getDrawable(it, R.drawable.ic_data_flow));
            addMenuItem(11, getString(R.string.parental_control), ContextCompat.getDrawable(it, R.drawable.ic_password));
            addMenuItem(12, getString(R.string.external_player), ContextCompat.getDrawable(it, R.drawable.ic_play_accent));
            addMenuItem(13, getString(R.string.player_selection), ContextCompat.getDrawable(it, R.drawable.ic_player_setting));
            addMenuItem(5, getString(R.string.app_themes), ContextCompat.getDrawable(it, R.drawable.ic_theme));
            addMenuItem(8, getString(R.string.app_language), ContextCompat.getDrawable(it, R.drawable.ic_language));
            addMenuItem(15, getString(R.string.speed_test), ContextCompat.getDrawable(it, R.drawable.ic_motor));
            // The purchase entry (18) and about entry (6) appear only while billing reports no
            // purchase.
            if (!BillingUtils.billing.isPurchased()) {
                addMenuItem(18, getString(R.string.in_app_purchase), ContextCompat.getDrawable(it, R.drawable.ic_shopping_cart));
            }
            if (!BillingUtils.billing.isPurchased()) {
                addMenuItem(6, getString(R.string.about), ContextCompat.getDrawable(it, R.drawable.ic_information_white));
            }
            // Logout is added unconditionally after everything else, so it is always the last
            // entry.
            addMenuItem(7, getString(R.string.logout), ContextCompat.getDrawable(it, R.drawable.ic_logout_gray));
        }
    }

    /**
     * Starts a movie data sync for the "all" scope and hands it a RefreshCallback bound to the
     * same context to show the outcome; with no context nothing starts.
     */
    private final void refreshMovieData() {
        Context it = getContext();
        if (it != null) {
            SyncHelper.refreshMovies(it, "all", new RefreshCallback(it));
        }
    }

    private final void setupRecyclerView() {
        Context it = getContext();
        if (it != null) {
            // Layout manager is set before the adapter is attached below.
            RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.recyclerView);
            if (recyclerView != null) {
                // TV or tablet gets a two-column grid. Phones get a vertical list, not reversed.
                recyclerView.setLayoutManager(ViewUtils.isTv(it) || ViewUtils.isTablet(it) ? new GridLayoutManager(it, 2) : new LinearLayoutManager(it, RecyclerView.VERTICAL, false));
            }
            // This second lookup is answered from the cache filled by the first, so it is the same
            // view.
            RecyclerView recyclerView2 = (RecyclerView) findCachedView(R.id.recyclerView);
            if (recyclerView2 != null) {
                // Taps go to openMenuItem, whose switch expects one of the ids set in
                // loadMenuItems.
                MenuAdapter adapter = new MenuAdapter(it, menuItems, new MenuItemClickListener() {

                    @Override
                    public void onItemClick(int i) {
                        ProfileFragment.this.openMenuItem(i);
                    }
                });
                recyclerView2.setAdapter(adapter);
            }
        }
    }

    /**
     * tvName gets the raw session name, which may be null or empty. tvUsername gets a bold white
     * label followed by the name, or the username when the name is missing. tvURL gets a label
     * followed by the expiry date.
     */
    private final void showUserInfo() {
        TextView tvName = (TextView) findCachedView(R.id.tvName);
        if (tvName != null) {
            tvName.setText(AccountSession.session.getName());
        }
        String name = AccountSession.session.getName();
        // A null or empty name falls back to the username, e.g. name "" with username "u1" shows
        // "u1".
        if (name != null && name.length() != 0) {
            name = AccountSession.session.getName();
        } else {
            name = AccountSession.session.getUsername();
        }
        TextView textView = (TextView) findCachedView(R.id.tvUsername);
        if (textView != null) {
            StringBuilder append = new StringBuilder().append("<font color='#ffffff'><b>").append(getString(com.latinoplaychile.net_direct.R.string.name)).append(":</b></font> ");
            // Without this, a null username would be appended as the text "null".
            if (name == null) {
                name = "";
            }
            textView.setText(ViewUtils.fromHtml(append.append(name).toString()));
        }
        // For the "xtream code m3u" login the expiry line is hidden; its text is still set below,
        // which does not show while it is GONE.
        if ("xtream code m3u".equals(AppConfig.config.getLoginType())) {
            TextView textView2 = (TextView) findCachedView(R.id.tvURL);
            if (textView2 != null) {
                textView2.setVisibility(View.GONE);
            }
        }
        TextView textView3 = (TextView) findCachedView(R.id.tvURL);
        if (textView3 != null) {
            StringBuilder append2 = new StringBuilder().append("<font color='#ffffff'><b>").append(getString(com.latinoplaychile.net_direct.R.string.account_expiry_date)).append("</b></font> ");
            // A null expiry date leaves the label with nothing after it.
            String expiryDate = ViewUtils.getExpiryDate(getContext());
            if (expiryDate == null) {
                expiryDate = "";
            }
            textView3.setText(ViewUtils.fromHtml(append2.append(expiryDate).toString()));
        }
    }

    /**
     * Static bridge that lets the click listener in setupNextButton reach the private drawer
     * close.
     */
    public static final void closeDrawer(ProfileFragment fragment) {
        fragment.closeDashboardDrawer();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list must be filled before setupRecyclerView hands it to the adapter.
        // setupNextButton attaches its listener before the m3u check below, so for m3u logins the
        // icon keeps its listener but is not shown.
        loadMenuItems();
        showUserInfo();
        setupNextButton();
        if ("xtream code m3u".equals(AppConfig.config.getLoginType())) {
            ImageView iv_next = (ImageView) findCachedView(R.id.iv_next);
            if (iv_next != null) {
                // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
                iv_next.setVisibility(View.INVISIBLE);
            }
        }
        setupRecyclerView();
    }

    /**
     * Most cases close the drawer and start an activity. Cases 1 to 4 and 7 close the drawer
     * before any null check; the others close it only once a context or activity is present. Any
     * id without a case, such as 16, returns without doing anything.
     */
    public final void openMenuItem(int id) {
        Activity activity;
        switch (id) {
            case 1:
                closeDashboardDrawer();
                startActivity(new Intent(getContext(), MainActivity.class));
                return;
            case 2:
                closeDashboardDrawer();
                // Opens every catch-up stream as category "-1" of type "tv_archive", the key
                // checked in loadMenuItems, passed under the extra name "model".
                CategoryModel categoryModel = new CategoryModel();
                categoryModel.setName(getString(com.latinoplaychile.net_direct.R.string.all));
                categoryModel.setCategoryId("-1");
                categoryModel.setType("tv_archive");
                Intent intent = new Intent(getContext(), StreamWithCatActivity.class);
                intent.putExtra("model", categoryModel);
                startActivity(intent);
                return;
            case 3:
                closeDashboardDrawer();
                // Runs the sync in place instead of opening a screen; feedback arrives through
                // RefreshCallback.
                refreshMovieData();
                return;
            case 4:
                closeDashboardDrawer();
                // Started from the host activity rather than from the fragment, so nothing happens
                // when the fragment is detached.
                activity = getActivity();
                if (activity != null) {
                    activity.startActivity(new Intent(activity, SettingActivity.class));
                    return;
                }
                return;
            case 5:
                activity = getActivity();
                if (activity != null) {
                    closeDashboardDrawer();
                    activity.startActivity(new Intent(activity, ThemeActivity.class));
                    return;
                }
                return;
            case 6:
                FragmentActivity activity2 = getActivity();
                if (activity2 != null) {
                    closeDashboardDrawer();
                    startActivity(new Intent(activity2, AboutActivity.class));
                    return;
                }
                return;
            case 7:
                closeDashboardDrawer();
                Context it = getContext();
                if (it != null) {
                    // Logout is left to SyncHelper with this context; this fragment changes no
                    // state of its own.
                    SyncHelper.logout(it);
                    return;
                }
                return;
            case 8:
                Context it2 = getContext();
                if (it2 != null) {
                    closeDashboardDrawer();
                    it2.startActivity(new Intent(it2, AppLanguageActivity.class));
                    return;
                }
                return;
            case 9:
                Context it3 = getContext();
                if (it3 != null) {
                    closeDashboardDrawer();
                    it3.startActivity(new Intent(it3, RecordingActivity.class));
                    return;
                }
                return;
            case 10:
                Context it4 = getContext();
                if (it4 != null) {
                    closeDashboardDrawer();
                    // Same "-1" all-category model as catch-up but with type "playlist".
                    CategoryModel categoryModel2 = new CategoryModel();
                    categoryModel2.setName(getString(com.latinoplaychile.net_direct.R.string.all));
                    categoryModel2.setCategoryId("-1");
                    categoryModel2.setType("playlist");
                    Intent intent2 = new Intent(getContext(), StreamWithCatActivity.class);
                    intent2.putExtra("model", categoryModel2);
                    it4.startActivity(intent2);
                    return;
                }
                return;
            case 11:
                Context it5 = getContext();
                if (it5 != null) {
                    closeDashboardDrawer();
                    it5.startActivity(new Intent(it5, ParentalControlActivity.class));
                    return;
                }
                return;
            case 12:
                Context it6 = getContext();
                if (it6 != null) {
                    closeDashboardDrawer();
                    it6.startActivity(new Intent(it6, AddedExternalPlayerActivity.class));
                    return;
                }
                return;
            case 13:
                Context it7 = getContext();
                if (it7 != null) {
                    closeDashboardDrawer();
                    it7.startActivity(new Intent(it7, PlayerSelectionActivity.class));
                    return;
                }
                return;
            case 14:
                Context it8 = getContext();
                if (it8 != null) {
                    closeDashboardDrawer();
                    it8.startActivity(new Intent(it8, EPGActivity.class));
                    return;
                }
                return;
            case 15:
                Context it9 = getContext();
                if (it9 != null) {
                    closeDashboardDrawer();
                    it9.startActivity(new Intent(it9, SpeedTestActivity.class));
                    return;
                }
                return;
            case 17:
                Context it10 = getContext();
                if (it10 != null) {
                    closeDashboardDrawer();
                    // The intent carries the action "BackUp" in addition to the target class.
                    it10.startActivity(new Intent(it10, BackUpActivity.class).setAction("BackUp"));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Hides the manage-profile text and makes iv_next close the drawer and open
     * AccountInfoActivity. It must run only once the view exists and contains iv_next, since that
     * lookup is used without a null check.
     */
    public final void setupNextButton() {
        TextView tvManageProfile = (TextView) findCachedView(R.id.tvManageProfile);
        if (tvManageProfile != null) {
            tvManageProfile.setVisibility(View.GONE);
        }
        ((ImageView) findCachedView(R.id.iv_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ProfileFragment.closeDrawer(ProfileFragment.this);
                ProfileFragment.this.startActivity(new Intent(ProfileFragment.this.getContext(), AccountInfoActivity.class));
            }
        });
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(com.latinoplaychile.net_direct.R.layout.fragment_profile, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache here keeps a later recreated view from being served the old,
        // destroyed views.
        clearViewCache();
    }

    /**
     * Does nothing if the cache was never created.
     */
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Looks a view up once and keeps it until the view is destroyed
    public View findCachedView(int i) {
        // Returns null without caching when there is no view yet or any more. A lookup that finds
        // nothing stores null, which reads as a miss, so it is looked up again on the next call.
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(i));
        if (view == null) {
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i);
            viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    /**
     * Static-style access to the shared instance field.
     */
    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final ProfileFragment getInstance() {
            return ProfileFragment.getInstance();
        }

        /**
         * Always replaces the stored instance with a new fragment and returns it; an existing
         * instance is never reused.
         */
        @Nullable
        public final ProfileFragment getOrCreateInstance() {
            setInstance(new ProfileFragment());
            return getInstance();
        }

        public final void setInstance(@Nullable ProfileFragment profileFragment) {
            ProfileFragment.setInstance(profileFragment);
        }
    }

    @Nullable
    public static final ProfileFragment getInstance() {
        return ProfileFragment.instance;
    }

    public static final void setInstance(ProfileFragment profileFragment) {
        ProfileFragment.instance = profileFragment;
    }

    /** Tells the user how a movie data refresh of the profile menu ended. */
    public static final class RefreshCallback {

        /**
         * Used only to resolve the message strings.
         */
        private final Context context;

        public RefreshCallback(Context context) {
            this.context = context;
        }

        /**
         * count fills the format argument of refresh_success.
         */
        public void onSuccess(int count) {
            ToastUtils.instance.showSuccess(context.getString(R.string.refresh_success, count));
        }

        /**
         * reason fills the format argument of refresh_failed.
         */
        public void onFailure(String reason) {
            ToastUtils.instance.showError(context.getString(R.string.refresh_failed, reason));
        }
    }
}
