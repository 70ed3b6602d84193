/*
 * Sets up the launcher screen's drawer and puts the profile fragment in the drawer's container.
 * The action bar's home button opens and closes the start drawer through an ActionBarDrawerToggle,
 * and closeNavigationDrawer shuts it at once.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.latinoplaychile.net_direct.R;

import app.account.fragments.ProfileFragment;

/** The launcher screen: its start drawer holds the profile, opened from the action bar. */
public class DashboardActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        drawerLayout = findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_profile, R.string.close_profile);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This runs after the toggle is registered and the home button enabled, so the indicator
        // matches the drawer's current state.
        drawerToggle.syncState();
        // On recreation the fragment manager restores the fragment itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.profileContainer, ProfileFragment.Companion.getOrCreateInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void closeNavigationDrawer() {
        // false skips the animation, so the drawer counts as closed as soon as this returns.
        drawerLayout.closeDrawer(GravityCompat.START, false);
    }
}
