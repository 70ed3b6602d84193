/*
 * Swaps a button's background to the button_focused colour while it holds focus. When focus
 * leaves, it puts back the background the button had when the listener was built.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.latinoplaychile.net_direct.R;

/** Marks the button while it has focus (remote control) and restores it when focus leaves. */
public class ButtonFocusListener implements View.OnFocusChangeListener {

    private final Button button;
    private final Context context;
    private final Drawable background;

    public ButtonFocusListener(Button button, Context context) {
        this.button = button;
        this.context = context;
        // Captured once, so the listener must be made after the button's own background is set.
        this.background = button.getBackground();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            button.setBackgroundColor(ContextCompat.getColor(context, R.color.button_focused));
        } else {
            button.setBackground(background);
        }
    }
}
