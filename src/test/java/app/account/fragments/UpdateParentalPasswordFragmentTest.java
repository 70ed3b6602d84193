package app.account.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.latinoplaychile.net_direct.R;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;

import app.account.data.PasswordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateParentalPasswordFragmentTest {

    private ParentalControlActivity activity;
    private EditText old;
    private EditText pass;
    private EditText confirm;

    @Before
    public void setUp() {
        new PasswordStore(RuntimeEnvironment.getApplication()).savePassword("1234");
        activity = Robolectric.setupActivity(ParentalControlActivity.class);
        old = activity.findViewById(R.id.etOldPassword);
        pass = activity.findViewById(R.id.etNewPassword);
        confirm = activity.findViewById(R.id.etConfirmPassword);
    }

    private void submit(String oldText, String passText, String confirmText) {
        for (EditText field : new EditText[]{old, pass, confirm}) {
            field.setError(null);
        }
        old.setText(oldText);
        pass.setText(passText);
        confirm.setText(confirmText);
        activity.findViewById(R.id.btn_positive).performClick();
    }

    private String stored() {
        return new PasswordStore(activity).getPassword("");
    }

    @Test
    public void changesThePasswordOnlyWhenEveryCheckPasses() {
        assertEquals("Update", ((Button) activity.findViewById(R.id.btn_positive)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_negative).getVisibility());

        submit("1234", "5678", "5678");
        assertEquals("5678", stored());
        assertEquals("Password updated successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksRunInOrderWithTheErrorOnTheNamedField() {
        submit("", "", "");
        assertEquals("Required", old.getError().toString());
        assertTrue(old.hasFocus());
        submit("1234", "", "x");
        assertEquals("Required", pass.getError().toString());
        submit("1234", "5678", "");
        assertEquals("Required", confirm.getError().toString());
        assertNull(old.getError());
        submit("bad", "5678", "9999");
        assertEquals("Passwords do not match", confirm.getError().toString());
        submit("bad", "5678", "5678");
        assertEquals("Invalid password", old.getError().toString());
        assertEquals("1234", stored());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
