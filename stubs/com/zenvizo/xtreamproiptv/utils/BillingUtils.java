package com.zenvizo.xtreamproiptv.utils;

/**
 * Stand-in for the app-store billing service, which can't be had here: it always answers unpaid.
 * Only a test's own call to setPurchasedForTest changes that.
 */
public final class BillingUtils {

    public static final BillingUtils billing = new BillingUtils();

    private boolean purchased;

    private BillingUtils() {
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchasedForTest(boolean purchased) {
        this.purchased = purchased;
    }
}
