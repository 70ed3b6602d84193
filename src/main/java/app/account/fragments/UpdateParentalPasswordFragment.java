/*
 * Lets the user change the parental control password through three fields: old, new and confirm.
 * Tapping the positive button validates them, and the new value is saved to PasswordStore only
 * when all three are filled, new equals confirm, and old matches the stored password. Each failure
 * marks one field with an error, shakes it and focuses it. The save result picks a success or
 * error toast. The negative button is hidden, and views come from a per-fragment cache cleared
 * when the view is destroyed.
 */
package app.account.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.account.data.PasswordStore;

import com.latinoplaychile.net_direct.R;
import com.zenvizo.xtreamproiptv.utils.ButtonFocusListener;
import com.zenvizo.xtreamproiptv.utils.ShakeAnimationFactory;
import com.zenvizo.xtreamproiptv.utils.ToastUtils;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UpdateParentalPasswordFragment extends Fragment {

    public static final Companion Companion = new Companion();
    /**
     * Maps a boxed view id to its View; filled by findCachedView and emptied in onDestroyView.
     */
    private HashMap viewCache;

    /**
     * Without a context nothing is shown; a null field is skipped by every step.
     */
    private final void showFieldError(EditText editText, String error) {
        Context it = getContext();
        if (it != null) {
            if (editText != null) {
                editText.setError(error);
            }
            if (editText != null) {
                editText.startAnimation(ShakeAnimationFactory.instance.create(it));
            }
            if (editText != null) {
                editText.requestFocus();
            }
            if (editText != null) {
                // requestFocusFromTouch also takes focus when the device is in touch mode, where
                // requestFocus alone may not.
                editText.requestFocusFromTouch();
            }
        }
    }

    private final void updatePassword() {
        EditText oldEt = (EditText) findCachedView(R.id.etOldPassword);
        // String.valueOf on a missing field yields the text "null", not an empty string, so it
        // passes the emptiness checks below.
        String old = String.valueOf(oldEt != null ? oldEt.getText() : null);
        EditText passEt = (EditText) findCachedView(R.id.etNewPassword);
        String pass = String.valueOf(passEt != null ? passEt.getText() : null);
        EditText confirmEt = (EditText) findCachedView(R.id.etConfirmPassword);
        String confirm = String.valueOf(confirmEt != null ? confirmEt.getText() : null);
        EditText focusEt;
        String error;
        // Checks run in order and only the first failure is shown. An empty old or new password
        // marks the first empty one of the two. Then an empty confirm, then new and confirm not
        // equal. Only then is the store read.
        if (TextUtils.isEmpty(old) || TextUtils.isEmpty(pass)) {
           // E.g. old "" and new "" marks the old field; old "1" and new "" marks the new field.
           focusEt = (EditText)findCachedView(TextUtils.isEmpty(old) ? R.id.etOldPassword : R.id.etNewPassword);
            error = getString(com.latinoplaychile.net_direct.R.string.required);
            showFieldError(focusEt, error);
        } else if (TextUtils.isEmpty(confirm)) {
            focusEt = (EditText)findCachedView(R.id.etConfirmPassword);
            error = getString(com.latinoplaychile.net_direct.R.string.required);
            showFieldError(focusEt, error);
        } else if (!pass.equals(confirm)) {
            focusEt = (EditText)findCachedView(R.id.etConfirmPassword);
            error = getString(com.latinoplaychile.net_direct.R.string.mismatch);
            showFieldError(focusEt, error);
        } else {
            PasswordStore passwordManager = new PasswordStore(getContext());
            // The old entry must equal the stored password exactly, or the old field is marked and
            // nothing is saved.
            if (!old.equals(passwordManager.getPassword(""))) {
                focusEt = (EditText)findCachedView(R.id.etOldPassword);
                error = getString(com.latinoplaychile.net_direct.R.string.invalid_password);
                showFieldError(focusEt, error);
                return;
            }
            long result = passwordManager.savePassword(pass);
            // Only a positive result counts as saved; zero or a negative value gives the error
            // toast.
            if (result > 0) {
                ToastUtils.instance.showSuccess(getString(com.latinoplaychile.net_direct.R.string.password_update_success_message));
            } else {
                ToastUtils.instance.showError("Something went wrong, Please try again");
            }
        }
    }

    /**
     * Static bridge that lets the click listener reach the private updatePassword.
     */
    public static final void submitUpdate(UpdateParentalPasswordFragment fragment) {
        fragment.updatePassword();
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button button = (Button) findCachedView(R.id.btn_positive);
        if (button != null) {
            button.setText(getString(com.latinoplaychile.net_direct.R.string.update));
        }
        Context context = getContext();
        if (context != null) {
            Button button2 = (Button) findCachedView(R.id.btn_positive);
            Button button3 = (Button) findCachedView(R.id.btn_positive);
            // Both lookups return the same cached button, so the focus listener is tied to the
            // button it is set on.
            button2.setOnFocusChangeListener(new ButtonFocusListener(button3, context));
        }
        Button button4 = (Button) findCachedView(R.id.btn_positive);
        if (button4 != null) {
            button4.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UpdateParentalPasswordFragment.submitUpdate(UpdateParentalPasswordFragment.this);
                }
            });
        }
        Button button5 = (Button) findCachedView(R.id.btn_negative);
        if (button5 != null) {
            // Hiding the negative button leaves update as the only action.
            button5.setVisibility(View.GONE);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.latinoplaychile.net_direct.R.layout.fragment_update_parental_password_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing keeps a recreated view from being served the old, destroyed views.
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Looks a view up once and keeps it until the view is destroyed
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(i));
        if (view == null) {
            // Returns null without caching when there is no view; a lookup that finds nothing
            // stores null, so it is retried on the next call.
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            view = view2.findViewById(i);
            viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        @NotNull
        public final UpdateParentalPasswordFragment newInstance() {
            return new UpdateParentalPasswordFragment();
        }
    }
}
