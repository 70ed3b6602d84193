/*
 * Holds static helpers for device checks, HTML parsing and formatting the account's expiry.
 */
package com.zenvizo.xtreamproiptv.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import app.account.data.AccountSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static boolean isTv(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        // The mask keeps only the device-type bits of uiMode, leaving out night mode, before
        // comparing with television.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        // This is the width in dp of the shorter screen side, so rotation does not change the
        // answer.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /** The account's expiry (seconds since 1970, as the panel gives it) as a date; null when there is none. */
    public static String getExpiryDate(Context context) {
        String expiry = AccountSession.session.getExpiry();
        // Digits only: empty, negative or decimal values give null.
        if (expiry == null || !expiry.matches("\\d+")) {
            return null;
        }
        // Converts seconds to milliseconds; the date is then formatted in the default locale and
        // time zone.
        Date date = new Date(Long.parseLong(expiry) * 1000L);
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
    }

    public static int toInt(long value) {
        return (int) value;
    }
}
