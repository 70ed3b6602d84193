/*
 * Shows short toasts for plain and success messages and long ones for errors. All go through
 * DemoApplication's context, so no activity is needed, but calls belong on the main thread as
 * Toast requires.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.widget.Toast;

import com.zenvizo.xtreamproiptv.player.DemoApplication;

/** Toasts through the application's context. */
public final class ToastUtils {

    public static final ToastUtils instance = new ToastUtils();

    private ToastUtils() {
    }

    public static void showToast(String text) {
        Toast.makeText(DemoApplication.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void showSuccess(String text) {
        showToast(text);
    }

    public void showError(String text) {
        Toast.makeText(DemoApplication.getAppContext(), text, Toast.LENGTH_LONG).show();
    }
}
