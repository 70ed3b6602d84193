package app.account.fragments;

import android.content.Context;

import com.latinoplaychile.net_direct.R;
import com.zenvizo.xtreamproiptv.utils.ToastUtils;

/** Tells the user how a movie data refresh of the profile menu ended. */
public final class ProfileFragment$RefreshCallback {

    private final Context context;

    public ProfileFragment$RefreshCallback(Context context) {
        this.context = context;
    }

    public void onSuccess(int count) {
        ToastUtils.instance.showSuccess(context.getString(R.string.refresh_success, count));
    }

    public void onFailure(String reason) {
        ToastUtils.instance.showError(context.getString(R.string.refresh_failed, reason));
    }
}
