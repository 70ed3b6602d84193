package com.zenvizo.xtreamproiptv.ndplayer.activities;

import androidx.appcompat.app.AppCompatActivity;

/** The local media screen; it opens under its title from the manifest. */
public class MainActivity extends AppCompatActivity {
}
