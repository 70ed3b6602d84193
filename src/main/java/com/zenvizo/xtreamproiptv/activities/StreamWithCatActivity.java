/*
 * Titles the screen with the name of the CategoryModel passed in the "model" extra.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvizo.xtreamproiptv.models.CategoryModel;

/** The streams of the category in the "model" extra, titled with the category's name. */
public class StreamWithCatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CategoryModel model = (CategoryModel) getIntent().getSerializableExtra("model");
        // With no such extra, getSerializableExtra gives null and the manifest's title stays.
        if (model != null) {
            setTitle(model.getName());
        }
    }
}
