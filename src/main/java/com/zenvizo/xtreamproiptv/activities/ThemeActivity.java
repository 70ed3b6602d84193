package com.zenvizo.xtreamproiptv.activities;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that opens under its title from the manifest. */
public class ThemeActivity extends AppCompatActivity {
}
