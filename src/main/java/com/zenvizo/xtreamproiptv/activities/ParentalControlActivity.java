/*
 * Hosts the parental password form directly in the window's content view, with no layout of its
 * own.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.account.fragments.UpdateParentalPasswordFragment;

/** Shows the form that changes the parental password. */
public class ParentalControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the restored fragment is already there.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, UpdateParentalPasswordFragment.Companion.newInstance())
                    .commit();
        }
    }
}
